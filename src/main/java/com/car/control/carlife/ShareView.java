/*
 * Slide-in panel that shares one forum post to Facebook, WeChat chat, WeChat timeline or any app
 * that accepts plain text. The caller sets the post and thumbnail with setShareMsg, links the
 * CarLifeView with setCarLifeView, and then shows the panel. Every change of visibility animates
 * both this panel and the CarLifeView, so that link must exist first. Each button clears the
 * CarLifeView's current view, sends if a post is set, and hides the panel. Share text and links
 * are built from the post's author, subject and postid.
 */
package com.car.control.carlife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.car.control.cloud.CloudConfig;
import com.car.control.share.Post;
import com.car.control.wxapi.WXManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.mibevel.rearviewmirror.R;

public class ShareView extends RelativeLayout {

	private Context mContext;
	private Post mSharePost;
	private Bitmap mShareThumb;
	private CarLifeView mCarLifeView;
	
	public ShareView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public ShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}

	public ShareView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView();
	}
	
	private void initView()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates share_view into this layout, so the button ids below are found among this
		// view's own children.
		inflater.inflate(R.layout.share_view, this);
		findViewById(R.id.share_send_cancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShareView.this.setVisibility(View.GONE);
				mCarLifeView.setCurCarLifeView(null);
			}
		});
		// The Facebook option is hidden when the user is not logged in to Facebook; this is
		// checked only once, when the view is built.
		if(!CloudConfig.curUser().isFBLogin()) {
			findViewById(R.id.share_send_facebook).setVisibility(View.GONE);
		}
		findViewById(R.id.share_send_facebook).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCarLifeView.setCurCarLifeView(null);
				if(mSharePost != null) {
					send2Facebook();
				}
				ShareView.this.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.share_send_friend).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCarLifeView.setCurCarLifeView(null);
				if(mSharePost != null) {
					sendToWeiXin();
				}
				ShareView.this.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.share_send_friends).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCarLifeView.setCurCarLifeView(null);
				if(mSharePost != null) {
					sendToTimeline();
				}
				ShareView.this.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.share_send_other).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCarLifeView.setCurCarLifeView(null);
				send2Others(null);
				ShareView.this.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * With pkg null no target package is set, and the system picks the receiving app. The message
	 * joins the title string, the sharer's nickname or a default name, a connecting string and the
	 * post's share link. Nothing is sent when no post is set.
	 */
	void send2Others(String pkg){  
		 CloudConfig.LoginUser user = CloudConfig.curUser();
		 String sharer = "";
		 if(user == null)
		     sharer = mContext.getString(R.string.post_share_user_default);
		 else
		     sharer = user.nickname;
		 
	     if(mSharePost != null) {
	    	 Intent sendIntent = new Intent();
    		 if (pkg != null)
    			 sendIntent.setPackage(pkg);
		     sendIntent.setAction(Intent.ACTION_SEND);
		     String msgtext = mContext.getString(R.string.post_share_user_title)
				     + sharer + mContext.getString(R.string.post_share_to_msg)
				     + "http://share.example/share.html?postid=" + mSharePost.postid;
		     sendIntent.putExtra(Intent.EXTRA_TEXT, msgtext);
		     sendIntent.setType("text/plain");
		     mContext.startActivity(sendIntent);	 
	     } 
 	 }
	
	/**
	 * Must be called before the panel is shown; the thumbnail is passed as it is to both WeChat
	 * shares.
	 */
	public void setShareMsg(Post sharePost, Bitmap shareThumb) {
		mSharePost = sharePost;
		mShareThumb = shareThumb;
	}
	
	public void setCarLifeView(CarLifeView carlifeview) {
		this.mCarLifeView = carlifeview;
	}
	
	@Override
	public void setVisibility(int visibility) {
		// Returns early when visibility does not change, so repeated calls do not replay the
		// animations. Showing plays the enter animation here and root_cloudview_exit on the
		// CarLifeView; hiding plays the reverse pair.
		int lastvis = getVisibility();
		if(lastvis == visibility)
			return;
		
		if(visibility == View.VISIBLE) {
			Animation AniChild = AnimationUtils.loadAnimation(getContext(), R.anim.cloudview_enter);
			this.setAnimation(AniChild);
			Animation AniRoot = AnimationUtils.loadAnimation(getContext(), R.anim.root_cloudview_exit);
			mCarLifeView.startAnimation(AniRoot);
		} else {
			Animation AniChild = AnimationUtils.loadAnimation(getContext(), R.anim.cloudview_exit);
			this.setAnimation(AniChild);
			Animation AniRoot = AnimationUtils.loadAnimation(getContext(), R.anim.root_cloudview_enter);
			mCarLifeView.startAnimation(AniRoot);
		}
		
		super.setVisibility(visibility);
	}
	
	private void send2Facebook()
	{	
		String descript = mSharePost.author + ": " + mSharePost.subject;
		
		String title = "【"+getContext().getString(com.tencent.jg.R.string.app_name)+"】";
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(
						Uri.parse("http://share.example/share.html?postid=" + mSharePost.postid))
				.setContentTitle(title)
				.setContentDescription(descript)
				.build();
		// The cast needs the view to have been created with an Activity context, which
		// ShareDialog.show requires.
		ShareDialog.show((Activity)mContext, content);
	}
	
	/**
	 * Differs from sendToTimeline only in the boolean passed to shareWebPage and in the title,
	 * which here is the app name alone.
	 */
	private void sendToWeiXin()
	{
		String url = "http://share.example/share.html?postid=" + mSharePost.postid;
		String title = getContext().getString(com.tencent.jg.R.string.app_name);
		String descript = mSharePost.author + ": " + mSharePost.subject;
		WXManager.getInstance().shareWebPage(false, url, title, descript, mShareThumb);
	}
	
	private void sendToTimeline()
	{
		String url = "http://share.example/share.html?postid=" + mSharePost.postid;
		String descript = mSharePost.author + ": " + mSharePost.subject;
		// The timeline title puts the bracketed app name in front of the author and subject.
		String title = "【"+getContext().getString(com.tencent.jg.R.string.app_name)+"】" + descript;
		WXManager.getInstance().shareWebPage(true, url, title, descript, mShareThumb);
	}

}
