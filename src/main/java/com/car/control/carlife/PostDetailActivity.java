/*
 * Shows one forum post passed in the launching intent, with its first attachment as a picture or
 * video, a strip of any further attachments and a paged comment list, and returns updated counts
 * when the user leaves. onCreate reads the post, clears its notifications, binds views in init,
 * fills the header in updatePostDetail and requests the first comment page. A Forum instance sends
 * the requests and reports back through the callback methods here, which add to or remove from
 * mCommentListData and refresh the adapter that shares that list. Scrolling to the bottom requests
 * the next page, keyed on the time of the last loaded comment, and live forum messages from the
 * web socket are inserted at the top. Likes are remembered per user and post in the default shared
 * preferences.
 */
package com.car.control.carlife;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.car.cloud.CloudCallback;
import com.car.cloud.Type;
import com.car.cloud.WebSocketUtil;
import com.car.common.util.DateUtils;
import com.car.control.BaseActivity;
import com.car.control.browser.PhotoActivity;
import com.car.control.cloud.CarNotificationManager;
import com.car.control.cloud.CloudConfig;
import com.car.control.share.Attachment;
import com.car.control.share.Comment;
import com.car.control.share.Forum;
import com.car.control.share.Post;
import com.mibevel.rearviewmirror.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for comment list, add and delete results, post edits, the send button
 * and the video player's fullscreen events; init registers these with mForum before any request is
 * sent.
 */
public class PostDetailActivity extends BaseActivity implements Forum.CommentListCallback,
                                                                Forum.CommentAddCallback,
                                                                Forum.CommentDelCallback,
                                                                Forum.PostEditCallback,
                                                                OnClickListener,
                                                                VideoViewPlayer.PlayerListener {
    private static final String TAG = PostDetailActivity.class.getSimpleName();

    /**
     * Flag values passed to requestPostEdit and handed back in onForumEditPostItem, so a like can
     * be told apart from a view-count increment.
     */
    private static final int FLAG_POST_UP_COUNT = 0;
    private static final int FLAG_POST_VIEWS_COUNT = 1;
    /**
     * The same object as this, set in onCreate; inner listeners use it where an Activity or
     * Context is needed.
     */
    private Activity thiz = null;
    private Post mPost = null;
    /**
     * Read from the intent; when true, a first video attachment starts playing at once instead of
     * only being prepared behind a thumbnail.
     */
    private boolean mAutoPlay = false;
    private CommentListAdapter mCommentListAdapter = null;
    /**
     * Comments in display order: added and pushed comments go to index 0, later pages are
     * appended. CommentListAdapter holds this same list, so every change must be followed by
     * notifyDataSetChanged.
     */
    private List<Comment> mCommentListData = new ArrayList<>();
    private Forum mForum = new Forum(); //服务器接口处理实例对象
    private ListView mCommentListView;
    /**
     * True while a comment page request is outstanding; it stops the scroll listener from sending
     * duplicate requests and is cleared in onCommentListResult.
     */
    private boolean mGettingCommentList = false;
    private EditText mEditNewComment;
    private Button mBtnNewComment;
    /**
     * The comment last sent by addComment; onCommentAddResult writes the server id into it and
     * shows it. Only one is held at a time.
     */
    private Comment mNewComment;
    /**
     * Author id and nickname the next comment replies to; 0 and an empty name mean a plain
     * comment. Tapping a comment sets them, and tapping the subject or sending clears them.
     */
    private long mAt = 0;
    private String mAtNickname = "";
    /**
     * Portrait height of the player, measured after the first layout so onExisFullscreen can put
     * it back.
     */
    private int mVideoViewHeight = 0;
    private ImageView mPostImage;
    private TextView mPostSubject;
    private TextView mPostViews;
    private TextView mPostUp;
    private ImageView mPostUpImage;
    private TextView mPostInfo;
    private VideoViewPlayer mVideoViewPlayer;
    private TextView mTimeText;
    private ImageView mAuthorimg;
    private TextView mLocationText;

    /**
     * Created with the activity, so runnables posted to it run on the main thread.
     */
    private Handler mHandler = new Handler();
    private String mPostImageUrl;
    private MyScrollView mMyScrollView;
    private List<Attachment> mAttachmentListData;
    private GridView mGridViewAttachment;
    private View mLayoutAttachmentList;
    /**
     * Attachment currently shown in the main image area; tapping the image opens the photo viewer
     * at its url.
     */
    private Attachment mCurrentAttachment;
    private View mViewNoData;

    @Override
   protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_postdetail);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT > 17){
                actionBar.setHomeAsUpIndicator(R.drawable.back);
            }
            actionBar.setTitle(R.string.tab_car_life);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            TextView titleTextView = new TextView(this);
            titleTextView.setText(R.string.forum_type_paipai);
            titleTextView.setTextColor(Color.WHITE);
            float titleSize = getResources().getDimension(R.dimen.title_size);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            actionBar.setCustomView(titleTextView, params);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        thiz = this;

        Bundle getMsg = getIntent().getExtras();
        if (getMsg == null) {
            return;
        }

        mPost = (Post) getMsg.get("post_list_item");
        mAutoPlay = getMsg.getBoolean("post_auto_play");
        if (mPost == null) return;

        // Clears both the app's own forum notifications for this post and the system notification
        // whose id is the post id, since the user is now reading the post.
        CarNotificationManager.instance().removeAllForumMessageNotificationByPostID(mPost.postid); //remove notification
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(mPost.postid);

        // Order matters: init binds the views and registers the mForum callbacks before
        // updatePostDetail fills those views and updateCommentData sends the first request.
        init();
        updatePostDetail();
        updateCommentData();
        // Live forum pushes arrive only while the activity exists; onDestroy unregisters the same
        // callback.
        WebSocketUtil.getInstance().registerCallback(mMyCloudCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebSocketUtil.getInstance().unregisterCallback(mMyCloudCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCommentListResult(final List<Comment> list, int history, final int err) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mGettingCommentList = false;
                if (err == 0 && list != null) {
                    for (int i = 0; i < list.size(); i ++) {
                        mCommentListData.add(list.get(i));
                    }
                }

                if (mCommentListData.size() == 0) {
                    mViewNoData.setVisibility(View.VISIBLE);
                } else {
                    mViewNoData.setVisibility(View.GONE);
                }

                mCommentListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCommentAddResult(int err, int commentid) {
        Log.d(TAG, "onCommentAddResult");
        if (err == 0) {
            if (mCommentListData.size() == 0) {
                mViewNoData.setVisibility(View.GONE);
            }
            mNewComment.commentid = commentid;
            mCommentListData.add(0, mNewComment);
            mCommentListAdapter.notifyDataSetChanged();
        } else {
            showMsg(getString(R.string.comment_add_error) + err);
        }
    }

    @Override
    public void onCommentDelResult(int err, int position) {
        if (err == 0) {
            mCommentListData.remove(position);
            mCommentListAdapter.notifyDataSetChanged();
            // 列表消除后数据集合数量为0时，让无评论布局出现
            if (mCommentListData.size() == 0) {
                mViewNoData.setVisibility(View.VISIBLE);
            }
        } else {
            showMsg(getString(R.string.comment_delete_error) + err);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.postdetail_btn_newcomment:
            addComment();
            break;
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.send_photo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			postDetailBack();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		int ori = this.getRequestedOrientation();
		if (ori == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			onExisFullscreen();
			return;
		}

		postDetailBack();
	}

	/**
	 * Hands views, likes and comment count back to the caller. postcomments is the size of
	 * mCommentListData, so it counts only the comments loaded or added on this screen.
	 */
	private void postDetailBack() {
		if (mPost == null) {
			finish();
			return;
		}
		Intent resultIntent = new Intent();
		Bundle bundleData = new Bundle();
		bundleData.putInt("postviews", mPost.views);
		bundleData.putInt("postup", mPost.up);
		bundleData.putInt("postcomments", mCommentListData.size());
		resultIntent.putExtras(bundleData);
		setResult(RESULT_OK, resultIntent);
		thiz.finish();
	}

    /**
     * Binds views and listeners, registers the four mForum callbacks, then sends one view-count
     * increment for this post under the current user's union id; onForumEditPostItem shows the +1
     * when it succeeds.
     */
    private void init() {
        mPostImage = (ImageView)findViewById(R.id.postdetail_image);
        mPostImage.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				openPhotoFiles(mCurrentAttachment);
			}
		});
        mPostSubject = (TextView)findViewById(R.id.postdetail_subject);
        mPostSubject.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Tapping the subject clears any reply target so the next comment addresses the
				// post itself, then focuses the input and opens the keyboard.
				mAt = 0;
				mAtNickname = "";
				mEditNewComment.setHint(R.string.postdetail_comment);
				mEditNewComment.requestFocus();

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEditNewComment, 0);//弹出键盘
			}
        });
        mPostViews = (TextView)findViewById(R.id.postdetail_views);

        mPostUp = (TextView)findViewById(R.id.postdetail_up);

        mPostUpImage = (ImageView)findViewById(R.id.postdetail_up_image);

        mPostInfo = (TextView)findViewById(R.id.postdetail_postinfo);

        mCommentListView = (ListView)findViewById(R.id.postdetail_commentlist);
        mViewNoData = findViewById(R.id.postdetail_layout_nodata);
        mEditNewComment = (EditText)findViewById(R.id.postdetail_edittext_newcomment);
        mBtnNewComment = (Button)findViewById(R.id.postdetail_btn_newcomment);

        mLocationText = (TextView)findViewById(R.id.detail_location);
        mTimeText = (TextView)findViewById(R.id.detail_posttime);

        mAuthorimg = (ImageView)findViewById(R.id.detail_authorimg);
        
        // Reaching the bottom of this scroll view drives comment paging through
        // mOnScrollToBottomListener.
        mMyScrollView = findViewById(R.id.postdetail_scrollview);
        mMyScrollView.setOnScrollToBottomListener(mOnScrollToBottomListener);

        mGridViewAttachment = findViewById(R.id.postdetail_attachment_grid);
        mGridViewAttachment.setOnItemClickListener(new AttachmentOnItemClickListener());
        mLayoutAttachmentList = findViewById(R.id.postdetail_layout_attachmentlist);


        mCommentListView.setOnItemClickListener(new CommentListOnItemClickListener());

        mBtnNewComment.setOnClickListener(this);

        // The adapter gets the same mForum and list, so its actions report back through the
        // callbacks registered below.
        mCommentListAdapter = new CommentListAdapter(this, mForum, mCommentListData);
        mCommentListView.setAdapter(mCommentListAdapter);

        mForum.setCommentListCallback(this);
        mForum.setCommentAddCallback(this);
        mForum.setPostEditCallback(this);
        mForum.setCommentDelCallback(this);

		mForum.requestPostEdit(CloudConfig.curUser().unionid, mPost.postid, FLAG_POST_VIEWS_COUNT);

		mVideoViewPlayer = (VideoViewPlayer)findViewById(R.id.VideoViewPlayer);
		mVideoViewPlayer.setOnPlayerListener(this);
		// Runs after the first layout pass, so getHeight returns the laid-out height rather than
		// 0.
		mVideoViewPlayer.post(new Runnable() {
			@Override
			public void run() {
				mVideoViewHeight = mVideoViewPlayer.getHeight();
			}
		});

		// Liking needs a cloud login. The preference key is the union id string followed by the
		// post id, e.g. union id "u1" and post 42 give "u142"; if that key is already true no
		// request is sent and a toast is shown instead.
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!CloudConfig.curUser().isCloudLogin()) {
					showMsg(getString(R.string.msg_operation_need_login));
					return;
				}

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(thiz);
				boolean liked = sp.getBoolean(CloudConfig.curUser().unionid + mPost.postid, false);
				if (!liked) {
					mForum.requestPostEdit(CloudConfig.curUser().unionid, mPost.postid, FLAG_POST_UP_COUNT);
				} else {
					showMsg(getString(R.string.comment_up_post_already));
				}
			}
		};
		mPostUp.setOnClickListener(listener);
		mPostUpImage.setOnClickListener(listener);
		// Reads the same key so a like stored earlier shows the pressed icon when the screen
		// opens.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(thiz);
		boolean liked = sp.getBoolean(CloudConfig.curUser().unionid + mPost.postid, false);
		if (!liked) {
			mPostUpImage.setImageResource(R.drawable.videodetail_up);
		} else {
			mPostUpImage.setImageResource(R.drawable.videodetail_up_pressed);
		}
    }

    private void updatePostDetail() {
        mPostSubject.setText(mPost.subject);
        mPostViews.setText(String.format(getString(R.string.postdetail_views), mPost.views));

        mPostUp.setText(String.valueOf(mPost.up));
        mPostInfo.setText(mPost.author);

        mLocationText.setText(mPost.location);

        // Seconds since posting, since mPost.time is in seconds. Under 120 s shows the just-now
        // text. 120 to 3599 s shows whole minutes, e.g. 725 s gives 12.
        long  postTimeInterval = System.currentTimeMillis() / 1000L-mPost.time;
        if (postTimeInterval < 2 * 60) {
            mTimeText.setText(getString(R.string.post_view_time_inside2));
        } else if (postTimeInterval >= 2 * 60 && postTimeInterval < 60 * 60) {
            mTimeText.setText((postTimeInterval/60)+getString(R.string.post_view_time_inside60));
        } else if(mPost.time > DateUtils.getTodayBeginTimestamp()) {
            mTimeText.setText(getString(R.string.post_view_time_insidetoday)+PostListAdapter.getLocalTime(mPost.time));
        } else if(mPost.time > DateUtils.getYesterdayBeginTimestamp()) {
            mTimeText.setText(getString(R.string.post_view_time_insideyesterday)+PostListAdapter.getLocalTime(mPost.time));
        } else {
            mTimeText.setText(PostListAdapter.getLocalTime2(mPost.time));
        }

        // The author avatar falls back to head_img while loading and on error, scaled to 200 by
        // 200.
        Glide.with(this).load(mPost.authorimg)
                .placeholder(R.drawable.head_img)
                .error(R.drawable.head_img)
                .override(200, 200)
                .into(mAuthorimg);

		// Only the first attachment is shown at first. Type 2 is a picture and type 1 a video; for
		// any other type both views keep their layout visibility.
		mAttachmentListData = mPost.atts;
		if (mAttachmentListData != null && mAttachmentListData.size() > 0 ) {
			Attachment attachment = mAttachmentListData.get(0);
			mCurrentAttachment = attachment;
			if (attachment.type == 2) { // picture
				mVideoViewPlayer.setVisibility(View.GONE);
				mPostImage.setVisibility(View.VISIBLE);
				mPostImageUrl = attachment.url;
				setImage(mPostImage, mPostImageUrl);
			} else if (attachment.type == 1) { // video
				mPostImage.setVisibility(View.GONE);
				mVideoViewPlayer.setVisibility(View.VISIBLE);
				// With autoplay the video starts now; otherwise it is only prepared and the post
				// thumbnail, when present, is loaded into the player's thumb view.
				if (mAutoPlay) {
					mVideoViewPlayer.startVideoURI(Uri.parse(attachment.url));
				} else {
					mVideoViewPlayer.prepareVideoURI(Uri.parse(attachment.url));
	
					if (mPost.thumburl != null && mPost.thumburl.length() > 0 ) {
			            Glide.with(this).load(mPost.thumburl)
			                    .placeholder(R.drawable.thumbnail_default)
			                    .error(R.drawable.thumbnail_default)
			                    .override(640, 360)
								.into(mVideoViewPlayer.getThumb());
		            }
				}
			}
			
			// The strip appears only for two or more attachments. The grid gets a fixed width so
			// all items sit in one row of count columns: three attachments at density 2.0 give
			// (100 + 4) * 3 * 2 = 624 px in total and 200 px per column.
			if (mAttachmentListData.size() > 1) {
				mLayoutAttachmentList.setVisibility(View.VISIBLE);
				int count = mAttachmentListData.size();
		        int gridItemWidth=100;
		        DisplayMetrics dm = new DisplayMetrics();
		        //获取屏幕信息
		        getWindowManager().getDefaultDisplay().getMetrics(dm);
		        float density = dm.density;
		        int allWidth = (int) ((gridItemWidth + 4) * count * density);
		        int itemWidth = (int) (gridItemWidth * density);
		        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(allWidth, LinearLayout.LayoutParams.FILL_PARENT);
		        mGridViewAttachment.setLayoutParams(params);//设置 添加图片区域的宽度
		        mGridViewAttachment.setColumnWidth(itemWidth); // 设置列表项宽
		        mGridViewAttachment.setHorizontalSpacing(5); // 设置列表项水平间距
		        mGridViewAttachment.setStretchMode(GridView.NO_STRETCH); // 设置为不拉伸
		        mGridViewAttachment.setNumColumns(count); // 设置列数量为所有物品个数
				GridViewAdapter adapter = new GridViewAdapter(getApplicationContext(), mAttachmentListData);
			    mGridViewAttachment.setAdapter(adapter);
			}
		}
    }

    /**
     * First page: 10 comments with cursor 0, the same cursor the scroll listener sends when
     * nothing is loaded yet; the flag set here is cleared in onCommentListResult.
     */
    private void updateCommentData() {
		if (null != mPost) {
			mGettingCommentList = true;
			mForum.requestCommentList(mPost.postid, 0, 10, 1);
		}
    }

    private void showMsg(String msg) {
        Toast.makeText(thiz, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the keyboard, refuses blank text and logged-out users, builds a Comment from the
     * current user and the reply target, and sends it; the result arrives in onCommentAddResult.
     * The input and reply target are reset right after sending, before the server answers.
     */
    private void addComment() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditNewComment.getWindowToken(),0);

        String msg = mEditNewComment.getText().toString().trim();
        if(msg.length() == 0) {
            showMsg(getString(R.string.comment_content_blank_msg));
            return;
        }

        CloudConfig.LoginUser curUser = CloudConfig.curUser();
        LOGD("curUser:" + curUser.toString());
        if(!curUser.isCloudLogin()){
            showMsg(getString(R.string.msg_operation_need_login));
            return;
        }
        
        // A reply aimed at the user's own author id is turned into a plain comment by clearing the
        // target.
        if(mAt != 0 && mAt != (long)curUser.authorid) {
        	mEditNewComment.setHint(getString(R.string.comment_at_simple)+mAtNickname);
        } else {
    		mAt = 0;
    		mAtNickname = "";
        	mEditNewComment.setHint(R.string.postdetail_comment);
        }

        if (mNewComment != null) {
            mNewComment = null;
        }

        mNewComment = new Comment();
        mNewComment.uid = curUser.unionid;
        mNewComment.authorid = curUser.authorid;
        mNewComment.author = curUser.nickname;
        mNewComment.authorimg = curUser.imageurl;
        // The forum id is fixed at 1 for every comment sent from here.
        mNewComment.forumid = 1L;
        mNewComment.postid = mPost.postid;
        mNewComment.at = mAt;
        mNewComment.atauthor = mAtNickname;
        // Time is in seconds, the same unit as Post.time and the paging cursor.
        Long tsLong = System.currentTimeMillis()/1000;
        mNewComment.time = tsLong;
        mNewComment.msg = msg;
        mForum.requestAddComment(mNewComment);

		mAt = 0;
		mAtNickname = "";
        mEditNewComment.setHint(R.string.postdetail_comment);
        mEditNewComment.setText("");
    }

    private void LOGD(String msg) {
        Log.d(TAG,msg);
    }

    /**
     * Tapping a comment makes its author the reply target. If that author id is 0 or the current
     * user's, the hint stays plain, though mAt keeps the id until addComment clears it.
     */
    public class CommentListOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            Comment comment = mCommentListData.get(position);
            if(comment == null) {
                LOGD("no comment");
                return;
            }
            mAt = comment.authorid;
            mAtNickname = comment.author;
            
            if(mAt == 0 || mAt == CloudConfig.curUser().authorid) {
            	mEditNewComment.setHint(R.string.postdetail_comment);
            } else {
            	mEditNewComment.setHint(getString(R.string.comment_at_simple)+mAtNickname);
            }
            
            mEditNewComment.requestFocus();
            
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditNewComment, 0);//弹出键盘
        }
    }

    /**
     * The cursor is the time of the last comment in the list, cast to int; e.g. if that comment
     * has time 1500, the next request asks for 10 comments with cursor 1500. The loading flag
     * blocks further requests until the page arrives.
     */
    private MyScrollView.OnScrollToBottomListener mOnScrollToBottomListener = new MyScrollView.OnScrollToBottomListener() {

        @Override
        public void onScrollBottomListener(boolean isBottom){
            if(mPost != null && isBottom && !mGettingCommentList) { //滚动到底部
                mGettingCommentList = true;

                int size = mCommentListData.size();
                int time = (size == 0) ? 0 : (int) mCommentListData.get(size - 1).time;

                mForum.requestCommentList(mPost.postid, time, 10, 1);
            }
        }
    };

    /**
     * Used for both the main picture and the grid thumbnails: default thumbnail while loading and
     * on error, scaled to 640 by 360.
     */
    private void setImage(final ImageView thumb, String url) {
        String postImageThumbnailUrl = url;

        Glide.with(this).load(postImageThumbnailUrl)
                .placeholder(R.drawable.thumbnail_default)
                .error(R.drawable.thumbnail_default)
                .override(640, 360)
                .into(thumb);
    }

    /**
     * Handles pushes whose msgType ends with "forum" and whose post id matches this post. On the
     * main handler the message is copied into a Comment, shown first, and this post's
     * notifications are cleared again because the user is already viewing it.
     */
    private CloudCallback mMyCloudCallback = new CloudCallback(){
		@Override
		public void onReceiveMsg(final Type.MsgInfo mi) {
			if(mi.msgType.endsWith("forum") && mPost != null && mPost.postid == mi.postid) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Comment comment = new Comment();
						comment.commentid = mi.commentid;
						comment.forumid = mi.forumid;
						comment.postid = mi.postid;
						comment.uid = mi.uid;
						comment.author = mi.author;
						comment.authorid = mi.authorid;
						comment.authorimg = mi.authorimg;
						comment.at = mi.at;
						comment.atauthor = mi.atauthor;
						comment.time = mi.time;
						comment.msg = mi.msg;
						
						mCommentListData.add(0, comment);
						if (mCommentListData.size() == 0) {
							mViewNoData.setVisibility(View.VISIBLE);
						} else {
							mViewNoData.setVisibility(View.GONE);
						}
						mCommentListAdapter.notifyDataSetChanged();
						CarNotificationManager.instance().removeAllForumMessageNotificationByPostID(mPost.postid); //remove notification
						NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						nm.cancel(mPost.postid);
					}
				});
			}
		}
    };

	/**
	 * Switches the main area to the tapped attachment. For a video any current playback is stopped
	 * and the new one always starts at once, whatever mAutoPlay says.
	 */
	public class AttachmentOnItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			Attachment attachment = mAttachmentListData.get(position);
			mCurrentAttachment = attachment;
			if (attachment.type == 2) { // picture
				mVideoViewPlayer.setVisibility(View.GONE);
				mPostImage.setVisibility(View.VISIBLE);
				mPostImageUrl = attachment.url;
				setImage(mPostImage, mPostImageUrl);
			} else if (attachment.type == 1) { // video
				if (mVideoViewPlayer.isPlaying()) {
					mVideoViewPlayer.stopPlayback();
				}
				mPostImage.setVisibility(View.GONE);
				mVideoViewPlayer.setVisibility(View.VISIBLE);
				mVideoViewPlayer.startVideoURI(Uri.parse(attachment.url));
			}
			
		}
		
	}
	
	//自定义Adapter
	public class GridViewAdapter extends BaseAdapter {
	  List<Attachment> list;
		Context context;

		public GridViewAdapter(Context _context, List<Attachment> _list) {
	    this.list = _list;
	    this.context = _context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids since attachments have no id of their own here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.postdetail_attachment_item, null);
				holder = new ViewHolder();
				holder.thumb = (ImageView) convertView.findViewById(R.id.attachment_thumb); 
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Attachment value = list.get(position); 
			if (value != null) {
				setImage(holder.thumb, value.url + "?imageView/1/w/320/h/240/q/85/format/jpg");
			}

			return convertView;
		}

		final class ViewHolder {
			ImageView thumb;
		}

	}

	@Override
	public void onFullscreen() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		DisplayMetrics dm = new DisplayMetrics();
		//获取屏幕信息
		getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		mVideoViewPlayer.getLayoutParams().height = dm.heightPixels;
		//隐藏actionbar
		getActionBar().hide();
		//隐藏标题评论
		findViewById(R.id.postdetail_layout_bottom).setVisibility(View.GONE);
		
		int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		if (Build.VERSION.SDK_INT >= 18) {
			newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onExisFullscreen() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		if (Build.VERSION.SDK_INT >= 18) {
			newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mVideoViewPlayer.getLayoutParams().height = mVideoViewHeight;
		//显示actionbar
		getActionBar().show();
		//显示标题评论
		findViewById(R.id.postdetail_layout_bottom).setVisibility(View.VISIBLE);
	}

	/**
	 * Opens PhotoActivity in remote mode at the given attachment's url, with the whole attachment
	 * list passed as a JSON string.
	 */
	private void openPhotoFiles(Attachment attachment) {
		Intent photoIntent = new Intent();
		photoIntent = new Intent(this, PhotoActivity.class);
		photoIntent.putExtra("key_remote", true);
		photoIntent.putExtra("key_photo_current", attachment.url);
		Bundle bd = new Bundle();
		bd.putString("key_json_string", getJsonStringForFileList(mAttachmentListData));
		photoIntent.putExtras(bd);
		startActivity(photoIntent);
	}

	/**
	 * Each attachment becomes an object whose name and url are its url, with an empty path, time
	 * -1 and a thumbnail url made with the grid's suffix. On a JSONException an empty string is
	 * returned instead.
	 */
	private String getJsonStringForFileList(List<Attachment> list) {
		JSONArray fileArray = new JSONArray();
		try {
			for(Attachment attachment : list) {
				JSONObject fobj = new JSONObject();
				fobj.put("name", attachment.url);
				fobj.put("path", "");
				fobj.put("size", attachment.size);
				fobj.put("url", attachment.url);
				fobj.put("thunbnailUrl", attachment.url + "?imageView/1/w/320/h/240/q/85/format/jpg");
				fobj.put("dir", false);
				fobj.put("time", -1);
				fobj.put("sub", 0);
				fileArray.put(fobj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		return fileArray.toString();
	}

	@Override
	public void onForumEditPostItem(int err, int flag) {
		if (err == 0) {
			if (flag == FLAG_POST_VIEWS_COUNT) {
        		mPostViews.setText(String.format(getString(R.string.postdetail_views), mPost.views + 1));
        		mPost.views += 1;
			} else if (flag == FLAG_POST_UP_COUNT) {
        		mPostUp.setText(String.valueOf(mPost.up + 1));
        		mPost.up += 1;
				mPostUpImage.setImageResource(R.drawable.videodetail_up_pressed);
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(thiz);
				SharedPreferences.Editor ed = sp.edit();
				ed.putBoolean(CloudConfig.curUser().unionid + mPost.postid, true);
				ed.commit();
			}
		}
	}
}
