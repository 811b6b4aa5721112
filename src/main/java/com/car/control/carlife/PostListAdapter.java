/*
 * Backs a list of forum posts, turning each Post into a row that shows either an embedded web page
 * or a card with author, subject, counts, a relative post time and images loaded through Glide.
 * The type of the post's first attachment picks the row form. Row clicks lead outward: the share
 * controls hand the post and a bitmap of its thumbnail to the ShareView and make it the
 * CarLifeView's current view; the thumbnail calls jump2Detail; and the author's delete controls
 * open a confirmation that asks the Forum to delete. setShareView and setCarLifeView must be
 * called before these clicks can work. The add, remove and clear helpers edit the list without
 * redrawing it.
 */
package com.car.control.carlife;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.car.common.util.DateUtils;
import com.car.control.cloud.CloudConfig;
import com.car.control.share.Attachment;
import com.car.control.share.Forum;
import com.car.control.share.Post;
import com.mibevel.rearviewmirror.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PostListAdapter extends BaseAdapter {
	private static final String TAG = PostListAdapter.class.getSimpleName();
	private Context mContext;
	private LayoutInflater mInflater;
	private ShareView mShareView;
	/**
	 * Current user read once at construction: its authorid decides which rows offer delete, and
	 * its unionid goes with delete requests.
	 */
	private CloudConfig.LoginUser mCurUser;
	/**
	 * Set through setCarLifeView; the share and thumbnail click handlers use it, so it must be set
	 * before any row is clicked.
	 */
	private CarLifeView mCarLifeView = null;
	private ArrayList<Post> mPostList = new ArrayList<Post>();
	/**
	 * Values of Attachment.type that decide how a row is drawn.
	 */
	private static final int TYPE_VIDEO = 1;
	private static final int TYPE_PHOTO = 2;
	private static final int TYPE_WEBVIEW = 3;
	/**
	 * Scratch field written during each card bind to hold the URL handed to Glide.
	 */
	private String imageUrlThumb = "";
	private CarLifeView mRootView;
	private Forum forum;

	public PostListAdapter(Context context,Forum forum, CarLifeView view) {
		mContext = context;
		mRootView = view;
		// 将layout装载到LayoutInflater中
		mInflater = LayoutInflater.from(mContext);
		this.forum = forum;
		mCurUser = CloudConfig.curUser();
	}

	/**
	 * Takes seconds since the epoch, scales them to milliseconds for Date and formats hour and
	 * minute in the default time zone; for example, 3600 gives "01:00" when that zone is UTC.
	 */
	public static String getLocalTime(long timeSecond) {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.US);
		timeSecond *=1000;
		Date curDate = new Date(timeSecond);
		String str = formatter.format(curDate);
		return str;
	}
	
	/**
	 * Same conversion as getLocalTime with the date in front; for example, 0 gives "1970-01-01
	 * 00:00" in UTC.
	 */
	public static String getLocalTime2(long timeSecond) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		timeSecond *=1000;
		Date curDate = new Date(timeSecond);
		String str = formatter.format(curDate);
		return str;
	}
	
	/**
	 * Keeps the given list itself rather than a copy, so later addItem or delItem calls also
	 * change the caller's list.
	 */
	public void setPostList(ArrayList<Post> postlist) {
		mPostList = postlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mPostList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mPostList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The row id is just the position, so ids shift whenever posts are inserted or removed.
		return arg0;
	}

	public void setShareView(ShareView mShareViewView) {
		this.mShareView = mShareViewView;
	}
	
	public void setCarLifeView(CarLifeView carlifeview) {
		this.mCarLifeView = carlifeview;
	}
	
	/**
	 * Draws any drawable into a new bitmap at its intrinsic size. It picks RGB_565 for opaque
	 * drawables to halve memory and ARGB_8888 otherwise so transparency is kept. The intrinsic
	 * width and height must be positive, because createBitmap rejects sizes of zero or less.
	 */
	private Bitmap drawableToBitamp(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
 
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ?
                Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
 
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
 
        return bitmap;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Post post = mPostList.get(position);
		ViewHolder holder = null;
		// The holder and listeners are created only when a row is first inflated; recycled rows
		// keep them and get only new position tags and data.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.forum_postitem, null);
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.thumbnail);
			holder.videoflag = (ImageView) convertView
					.findViewById(R.id.post_video_flag);
			holder.authorimg = (ImageView) convertView
					.findViewById(R.id.authorimg);
			holder.author = (TextView) convertView.findViewById(R.id.author);
			holder.subject = (TextView) convertView.findViewById(R.id.subject);
			holder.views = (TextView) convertView.findViewById(R.id.views);
			holder.location = (TextView) convertView
					.findViewById(R.id.location);
			holder.share = (ImageView) convertView
					.findViewById(R.id.image_share);
			holder.goshare = (TextView) convertView
					.findViewById(R.id.share);
			holder.posttime = (TextView) convertView
					.findViewById(R.id.posttime);
			holder.comment = (TextView) convertView
					.findViewById(R.id.comment);
			holder.up = (TextView) convertView
					.findViewById(R.id.postup);
			holder.postContainer = (View) convertView.findViewById(R.id.post_container);
			holder.webviewContainer = (View) convertView.findViewById(R.id.webview_container);
			holder.webview = (WebView)convertView.findViewById(R.id.post_webview);
			// 3.当前视图(item)设置一个tag
			convertView.setTag(holder);
			// Tags keyed by R.id.image_share and R.id.thumbnail store the row's position. They are
			// rewritten on every reuse, so listeners made once per row act on the post the row now
			// shows.
			convertView.setTag(R.id.image_share, position);
			convertView.setTag(R.id.thumbnail, position);
			
			ImageView viewShare = (ImageView)convertView.findViewById(R.id.image_share);
			TextView viewShareText = (TextView)convertView.findViewById(R.id.share);
			final ViewHolder shareHolder = holder;
			OnConvertViewClickListener l = new OnConvertViewClickListener(convertView, R.id.image_share){
				@Override
				public void onClickCallBack(View paramView, int... params) {
					// Login is checked at click time, not at bind time, so a user who logs in
					// later can share without the row being rebuilt.
					CloudConfig.LoginUser user = CloudConfig.curUser();
					if(!user.isAccountLogined()) {
						Toast.makeText(mContext,  mContext.getString(R.string.msg_operation_need_login), Toast.LENGTH_SHORT).show();
					}else {
						Post mShareMsg = mPostList.get(params[0]);
					if(mShareMsg != null && mShareMsg.atts != null && mShareMsg.atts.size() > 0) {
						
						// The thumbnail's current drawable becomes the share image: a
						// BitmapDrawable gives its bitmap directly, a LayerDrawable is drawn into
						// a fresh ARGB_8888 bitmap at its intrinsic size, and anything else goes
						// through drawableToBitamp.
						Bitmap bitmap = null;
						Drawable d = shareHolder.thumbnail.getDrawable();
						if (d instanceof BitmapDrawable)  
						    bitmap = ((BitmapDrawable)d).getBitmap();  
						else if(d instanceof LayerDrawable) {
							LayerDrawable layerDrawable = (LayerDrawable) d;
							bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), 
									layerDrawable.getIntrinsicHeight(),Bitmap.Config.ARGB_8888);
							layerDrawable.setBounds(0, 0, layerDrawable.getIntrinsicWidth(),
									layerDrawable.getIntrinsicHeight());
							Canvas canvas = new Canvas(bitmap);  
							layerDrawable.draw(canvas);  
						}
						else
						    bitmap = drawableToBitamp(d);  
						
						// With no ShareView set, the share image is built and then nothing is
						// shown.
						if(mShareView != null) {
							mShareView.setShareMsg(mShareMsg, bitmap);
							mShareView.setVisibility(View.VISIBLE);
							mCarLifeView.setCurCarLifeView(mShareView);
						}
					}else {
						Log.e(TAG, "no attachment");
					}
					}
				}
			};
			viewShare.setOnClickListener(l);
			viewShareText.setOnClickListener(l);
			
			// Built with the image_share tag key, which holds the same position as the thumbnail
			// tag.
			OnConvertViewClickListener clickListener = new OnConvertViewClickListener(convertView, R.id.image_share){
				@Override
				public void onClickCallBack(View paramView, int... params) {
					mCarLifeView.jump2Detail(params[0]); 
				}
				
			};
			holder.thumbnail.setOnClickListener(clickListener);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
			convertView.setTag(R.id.image_share, position);
			convertView.setTag(R.id.thumbnail, position);
			
		}
		// Each post must hold at least one attachment, since the type of the first one picks the
		// row form.
		Attachment attachment = post.atts.get(0);
		
		int type = attachment.type;
		
		// Web rows hide the card and load the attachment URL with JavaScript on. A fresh
		// MyWebViewClient is set on every bind, so links open outside the list.
		if(type == TYPE_WEBVIEW) {
			holder.postContainer.setVisibility(View.GONE);
			holder.webviewContainer.setVisibility(View.VISIBLE);
			WebSettings settings = holder.webview.getSettings();
	        settings.setSaveFormData(false);
	        settings.setSupportZoom(false);
	        settings.setJavaScriptEnabled(true);
	        holder.webview.setWebViewClient(new MyWebViewClient());
	        holder.webview.loadUrl(attachment.url);
		}else{
			holder.postContainer.setVisibility(View.VISIBLE);
			holder.webviewContainer.setVisibility(View.GONE);
			// 4.绑定数据
			holder.author.setText(post.author);
			holder.subject.setText(post.subject);
			holder.views.setText(String.valueOf(post.views) + mContext.getString(R.string.post_image_video_view));
			holder.comment.setText(String.format(mContext.getString(R.string.post_image_video_comment), post.comments));
			holder.up.setText(String.format(mContext.getString(R.string.post_image_video_up), post.up));
			
			// The delete controls are looked up on every bind and are not cached in the holder.
			ImageView viewDel = (ImageView)convertView.findViewById(R.id.image_delete);
			TextView viewDelText = (TextView)convertView.findViewById(R.id.delete);
			
			// Only the post's author gets the delete controls. Other rows hide both controls,
			// which also keeps a recycled row's earlier delete listener from being clicked.
			if(mCurUser.authorid == post.authorid) {
				ImageView imageView = viewDel;
				OnConvertViewClickListener delL = new OnConvertViewClickListener(convertView, R.id.image_share){
					@Override
					public void onClickCallBack(View paramView, int... params) {
						showDelDlg(mPostList.get(params[0]).postid, params[0]);
					}
				};
				viewDel.setOnClickListener(delL);
				viewDelText.setOnClickListener(delL);
					imageView.setVisibility(View.VISIBLE);
					viewDelText.setVisibility(View.VISIBLE);
			}else {
				viewDel.setVisibility(View.GONE);
				viewDelText.setVisibility(View.GONE);
			}
	
			// Both times are in seconds. Under 120 s the row shows post_view_time_inside2, and
			// posts with a future time fall here too. Under an hour it shows whole minutes; for
			// example, 750 s gives 12 followed by the minutes suffix. After that it shows the
			// today or yesterday prefix with HH:mm, and anything older gets the full date from
			// getLocalTime2.
			long curTimestamp = System.currentTimeMillis()/1000;
			long timeInterval = curTimestamp - post.time;
			if(timeInterval < 120) {
				holder.posttime.setText(mContext.getString(R.string.post_view_time_inside2));
			}else if(timeInterval >= 120 && timeInterval < 60*60) {
				holder.posttime.setText(timeInterval/60 + mContext.getString(R.string.post_view_time_inside60));
			}else if(post.time > DateUtils.getTodayBeginTimestamp()) {
				holder.posttime.setText(mContext.getString(R.string.post_view_time_insidetoday) + getLocalTime(post.time));
			}else  if(post.time > DateUtils.getYesterdayBeginTimestamp()) {
				holder.posttime.setText(mContext.getString(R.string.post_view_time_insideyesterday) + getLocalTime(post.time));
			}else {
				holder.posttime.setText(getLocalTime2(post.time));
			}
			holder.location.setText(post.location);
			
			// A non-empty thumburl wins; otherwise photo and video rows fall back to the
			// attachment URL itself.
			if(post.thumburl != null && post.thumburl.length()> 0) {
				imageUrlThumb = post.thumburl;
			}else {
				if(type == TYPE_PHOTO) {
					imageUrlThumb = attachment.url;
				}else if(type == TYPE_VIDEO) {
					imageUrlThumb = attachment.url;
				}
			}
			// The placeholder and the error image are both the default thumbnail, and override
			// decodes the image at 640x360 instead of the view's size.
			Glide.with(mContext).load(imageUrlThumb)
					.placeholder(R.drawable.thumbnail_default)
					.error(R.drawable.thumbnail_default)
					.override(640, 360)
					.into(holder.thumbnail);
			if(type == TYPE_VIDEO) {
				holder.videoflag.setVisibility(View.VISIBLE);
			} else{
				holder.videoflag.setVisibility(View.GONE);
			}
			
			Glide.with(mContext).load(post.authorimg)
					.placeholder(R.drawable.head_img)
					.error(R.drawable.head_img)
					.override(200, 200)
					.into(holder.authorimg);
		}
		
		return convertView;
	}

	/**
	 * Child views found once at inflation and stored as the row's tag, so rebinding does not
	 * repeat findViewById.
	 */
	public final class ViewHolder {
		public ImageView thumbnail;
		public ImageView videoflag;
		public ImageView authorimg;
		public TextView author;
		public TextView subject;
		public TextView views;
		public TextView location;
		public ImageView share;
		public TextView goshare;
		public TextView posttime;
		public TextView comment;
		public TextView up;
		public ImageView delete;
		public TextView godelete;
		public View postContainer;
		public View webviewContainer;
		public WebView webview;

	}

	/**
	 * On OK this sends the current user's unionid, the post id and the row position to
	 * Forum.requestPostDel; Cancel only dismisses. The adapter's list is not changed here.
	 */
	public void showDelDlg(final int postid, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.quit_title);
        builder.setMessage(R.string.delete_postitem_confirm);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
                forum.requestPostDel(mCurUser.unionid, postid, position);
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dlg = builder.create();
        dlg.show();
    }

    /*
     * 描述：添加一条数据，packingUp表示添加到列表的末端还是指定位置
     */
   public void addItem(Post postitem, boolean packingUp, int position){
	   // Any post with the same postid is removed first, so the list never holds two copies.
	   // Because that removal shifts later items, position refers to the list after it: [A, B, C]
	   // with a new B at position 2 becomes [A, C] and then [A, C, B]. Nothing here redraws the
	   // list.
	   removeOldItem(postitem);
	   if(packingUp){
		   mPostList.add(postitem);
	    }else{
	    	mPostList.add(position, postitem);
	    }
	}
   
   /*
    * 描述：删除旧的
    */
   private Post removeOldItem(Post post){
	   Post oldpost = null;
	   // The loop stops right after the first removal, because carrying on with a for-each over a
	   // list just modified would throw ConcurrentModificationException. The method returns the
	   // removed post, or null if none matched.
	   for(Post p : mPostList){
		     if(p.postid == post.postid){
		    	 mPostList.remove(p);
		    	 oldpost = p;
		    	 break;
		     }
		}
	   return oldpost;
	}

    /*
     * 描述：清空所有数据，刷新缓存前调用
     */
   public void clearAll(){
		 // Does not notify the adapter; the caller has to redraw.
		 mPostList.clear();
    }
   
   /*
    * 描述：删除某一指定的item
    */
  public void delItem(Post post){
	   // Removes the first element equal to post by Post.equals, and does not notify the adapter.
	   mPostList.remove(post);
   }
  
   /*
    * 描述：删除某一指定的item
    */
  public Post delItem(int position){
	   // Returns the removed post and throws IndexOutOfBoundsException for a position outside the
	   // list.
	   return mPostList.remove(position);
   }
  
   /*
    * 描述：指定item的浏览数加一
    */
  public void setItemViews(Post post){
	  // Matches by Post.equals, searching from the end. The post must be in the list, because an
	  // index of -1 makes get throw.
	  int index = mPostList.lastIndexOf(post);
	  mPostList.get(index).views++;
  }
	
	
	/**
	 * Every navigation inside a row's web view opens in an outside app. Returning true keeps the
	 * web view on its current page. NEW_TASK lets a non-Activity context start the activity. If no
	 * app handles the URL, the link is logged and ignored.
	 */
	class MyWebViewClient extends WebViewClient
    {
        /**
         * 网页链接跳转
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Log.i(TAG, "shouldOverrideUrlLoading:url = " + url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "no activity for url = " + url);
            }
            return true;
        }

    }

}
