/*
 * Shows a pull-to-refresh list of posts for one forum id, fetched in pages of 20 through a Forum
 * object whose callbacks arrive here and are handed to MyHandler, which updates the adapter, the
 * empty view and the footer. Pull-down, activation after a new post and the first load all ask for
 * the newest page and replace the list; pull-up, or scrolling to rest with the footer visible,
 * asks for older posts starting from the time of the last post and appends them. Tapping a post
 * opens a detail screen for result, and the counters it returns are written back into the post
 * that was opened. Each non-error list result stores the current time in default shared
 * preferences and shows it on the pull-down label. A notification listener registered in initView
 * and unregistered in onActivityDestroy rebuilds the options menu, which marks the message item
 * when forum notifications are pending.
 */
package com.car.control.carlife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.car.cloud.Type;
import com.car.control.CarControlActivity;
import com.car.control.IPagerView;
import com.car.control.cloud.CarNotificationManager;
import com.car.control.cloud.CloudUtil;
import com.car.control.share.Attachment;
import com.car.control.share.Forum;
import com.car.control.share.Post;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mibevel.rearviewmirror.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CarLifeView extends IPagerView implements Forum.PostListCallback, Forum.PostDelCallback {
	private static final String TAG = "CarLifeView";
	/**
	 * Built during field initialization, before any constructor body runs initView, so mParentView
	 * is already set when initView dereferences it; mParentView has no initializer of its own, so
	 * this value is not overwritten.
	 */
	MyHandler mHandler = new MyHandler(this);
	/**
	 * Message codes for MyHandler; list results carry the request direction in arg1 and the post
	 * list in obj.
	 */
	private static final int MSG_ON_GET_FORUMLIST = 256;
	private static final int MSG_ON_GET_FORUMLIST_NODATA = 257;
	private static final int MSG_ON_GET_FORUMLIST_NETERROR = 258;
	private static final int MSG_ON_DEL_EDIT_FORUM_OK = 259;
	private static final int MSG_ON_DEL_EDIT_FORUM_FAILED = 260;
	/**
	 * Delay in milliseconds applied only to successful list results; network errors and delete
	 * results are sent at once.
	 */
	private static final int MSG_ON_SEND_DELAY = 1000;

	/**
	 * Direction flag passed to requestPostList and returned by Forum as the history argument,
	 * which becomes arg1 of the handler message.
	 */
	private static final int ONROAD_REQUEST_NEWER = 0;    //仅获取新增发布的帖子记录
	private static final int ONROAD_REQUEST_OLDER = 1;    //仅获取更老的历史帖子记录
	private static final int ONROAD_REQUEST_COUNT = 20;   //一次获取帖子列表数目

	/**
	 * Static, so every CarLifeView shares it; each initView reassigns it to the default
	 * preferences.
	 */
	private static SharedPreferences preferences;
	private static final String UPDATED_AT = "updated_at"; //最近刷新界面的时间

	/**
	 * The single forum id used for every list request and for local file deletion.
	 */
	private static final int FORUM_ID_SCENERY = 1;
	private Forum mForum = new Forum();  //论坛交互
	private PostListAdapter mPostListAdapter;
	private Post mPost;
	private PullToRefreshListView mOnRoadListView;  //车路人
	private ShareView mShareView;
	private View mFootView;
	private TextView mFootViewText;
	private LinearLayout mEmptyView;

	private TextView mEmptyViewText;
	private ProgressBar mEmptyViewProgress;
	private View mCurCarLifeView = null; //存放点赞和回复等view对象
	private boolean mCarLifeIsOnScroll = false;  //当前View是否处于滚动状态
	/**
	 * The manager may call this off the view's thread, so the menu rebuild is posted to mHandler
	 * and runs on the thread that created this view.
	 */
	private CarNotificationManager.NotificationEvents mNotificationEvents = new CarNotificationManager.NotificationEvents() {
		@Override
		public void onForumNotificationChange() {
			super.onForumNotificationChange();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					invalidateOptionsMenu();
				}
			});
		}
	};

	public static final int REQUEST_CODE_POST_DETAIL = 1001;  //跳转到帖子界面
	/**
	 * Preference flag: when true, onActivate reloads the newest page and then clears it.
	 */
	public static final String KEY_CARFILE_POST = "key_car_file_post"; //帖子发布成功的标志

	/**
	 * Per instance: set by this view's MyHandler, so it points at the CarLifeView that owns it.
	 */
	WeakReference<CarLifeView> mParentView;
	/**
	 * Reaches the view only through the weak reference; once the view has been collected, messages
	 * are dropped.
	 */
	class MyHandler extends Handler {
		MyHandler(CarLifeView view) {
			mParentView = new WeakReference<CarLifeView>(view);
		}
		@Override
		public void handleMessage(Message msg) {
			CarLifeView theView = mParentView.get();
			if (theView == null) return;

			// Unchecked cast; for the error and delete messages obj is null, but only the list
			// case reads postList.
			ArrayList<Post> postList =  (ArrayList<Post>)msg.obj;
			switch (msg.what) {
				case MSG_ON_GET_FORUMLIST:
					theView.mEmptyView.setVisibility(View.GONE);
					theView.mOnRoadListView.setVisibility(View.VISIBLE);
					theView.mOnRoadListView.onRefreshComplete();  //完成刷新，复原当前状态
					// An older page is appended post by post; a newer page first clears the
					// adapter, re-adds each post with its index i and scrolls to the top, so
					// pull-down replaces the list rather than merging into it.
					if (msg.arg1 == ONROAD_REQUEST_OLDER) {
						for (int i = 0; i < postList.size(); i++) {
							mPostListAdapter.addItem(postList.get(i), true, 0);
						}
					} else if (msg.arg1 == ONROAD_REQUEST_NEWER) {
						mPostListAdapter.clearAll();
						for (int i = 0; i < postList.size(); i++) {
							mPostListAdapter.addItem(postList.get(i), false, i);
						}
						((ListView) (theView.mOnRoadListView.getRefreshableView())).setSelection(0); //定位到顶部
					}

					// The footer shows only from two items up, e.g. a single post keeps it hidden.
					if (mPostListAdapter.getCount() > 1) {
						mFootView.setVisibility(View.VISIBLE);
					} else {
						mFootView.setVisibility(View.GONE);
					}

					theView.mPostListAdapter.notifyDataSetChanged();
					storeRefreshTime();
					break;

				case MSG_ON_GET_FORUMLIST_NODATA:
					theView.mOnRoadListView.onRefreshComplete();  //完成刷新，复原当前状态
					// An empty page with no items shows the zero-posts text; with exactly one item
					// it shows the no-more footer; with more items the footer text changes only
					// for older-page requests.
					if (theView.mPostListAdapter.getCount() == 0) { //显示提示信息
						theView.mEmptyView.setVisibility(View.VISIBLE);
						theView.mEmptyViewText.setText(theView.getContext().getString(R.string.postlist_count_zero));
						theView.mEmptyViewProgress.setVisibility(View.GONE);
						theView.mOnRoadListView.setVisibility(View.VISIBLE);
						mFootView.setVisibility(View.GONE);
					} else if (theView.mPostListAdapter.getCount() == 1) { //显示没有更多数据信息
						mFootViewText.setText(getContext().getString(R.string.msg_pullup_carlife_more_no));
						mFootView.setVisibility(View.VISIBLE);
					} else {
						theView.mEmptyView.setVisibility(View.GONE);
						if (msg.arg1 == ONROAD_REQUEST_OLDER) {
							mFootViewText.setText(getContext().getString(R.string.msg_pullup_carlife_more_no)); //显示没有数据啦
						}
					}
					storeRefreshTime();
					break;

				// Shows the network error text in place of the progress bar and makes the list
				// visible.
				case MSG_ON_GET_FORUMLIST_NETERROR:
					theView.mEmptyView.setVisibility(View.VISIBLE);
					theView.mEmptyViewText.setText(theView.getContext().getString(R.string.post_network_error));
					theView.mEmptyViewProgress.setVisibility(View.GONE);
					theView.mOnRoadListView.setVisibility(View.VISIBLE);
					theView.mOnRoadListView.onRefreshComplete();
					break;

				// The post was already removed from the adapter in onForumDelPostItem before this
				// message was sent, so only a redraw is left.
				case MSG_ON_DEL_EDIT_FORUM_OK:				
					theView.mPostListAdapter.notifyDataSetChanged();
					//去后台删除对应本地文件 已在onForumDelPostItem里处理
					break;

				case MSG_ON_DEL_EDIT_FORUM_FAILED:
					Log.e(TAG, "del or edit post item failed");
					break;

				default:
					break;
			}

		}
	}

	/**
	 * The value goes straight to Date, which reads it as milliseconds since the epoch;
	 * storeRefreshTime passes a System.currentTimeMillis value, shown as year-month-day
	 * hour:minute.
	 */
	public static String getRefreshLastTime(long timeInSeconds) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				java.util.Locale.US);
		return df.format(new Date(timeInSeconds));
	}

	@Override
	public String getTitle() {
		return getContext().getString(R.string.tab_car_life);
	}

	@Override
	public boolean onCreateOptionsMenu(MenuInflater mi, Menu menu) {
		mi.inflate(R.menu.car_life, menu);
		// Only the notification list stored under key 3 is checked; the red point is posted so it
		// runs after this method has returned the inflated menu.
		Map<Integer, List<Type.NotificationInfo>> map = CarNotificationManager.instance().getAllNotifications();
		List<Type.NotificationInfo> forum = map.get(3);
		if (null != forum && forum.size() > 0) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					CloudUtil.showRedPointInMenuItem(getContext(), R.id.carlife_message);
				}
			});
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.carlife_message) {
			Intent intent = new Intent(getContext(), CarLifeMessageActivity.class);
			getContext().startActivity(intent);
			return true;
		}
		return false;
	}

	@Override
	public void onActivate() {
		// Consumes the post-published flag: when set, the newest page is requested and the flag is
		// reset to false so later activations do not refetch.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		sp.getBoolean("key_car_cling", false);
		boolean havePostNew = sp.getBoolean(KEY_CARFILE_POST, false);  //标记是否拉取最新帖子
		if (havePostNew) {
			mForum.requestPostList(getContext(), FORUM_ID_SCENERY, 0, ONROAD_REQUEST_COUNT, ONROAD_REQUEST_NEWER);
			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean(KEY_CARFILE_POST, false);
			ed.commit();
		}
	}

	@Override
	public void onActivityDestroy() {
		CarNotificationManager.instance().unregistEvent(mNotificationEvents);
	}

	@Override
	public boolean onBackPressed() { //点击返回按键
		// Back first hides the open overlay and consumes the event; with no overlay it returns
		// false so the host handles back.
		if (mCurCarLifeView != null) {
			mCurCarLifeView.setVisibility(View.GONE);
			setCurCarLifeView(null);
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Writes the returned view, up and comment counts into mPost, the post last opened by a
		// tap or jump2Detail, then redraws the list.
		if (requestCode == REQUEST_CODE_POST_DETAIL && resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			mPost.views = bundle.getInt("postviews");
			mPost.up = bundle.getInt("postup");
			mPost.comments = bundle.getInt("postcomments");
			mPostListAdapter.notifyDataSetChanged();
		}
	}

	public CarLifeView(Context context) {
		super(context);
		initView();
	}

	public CarLifeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CarLifeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	@Override
	public void initPageView(View mainView) {
		mShareView = (ShareView) mainView.findViewById(R.id.share_view);
		mShareView.setCarLifeView(this);
		mPostListAdapter.setShareView(mShareView);
		mPostListAdapter.setCarLifeView(this);
	}

	public void setCurCarLifeView(View view) {
		mCurCarLifeView = view;
	}
    
    
    ///////跳转到指定position的帖子详情界面
    /////////////////////////////////////////
	public void jump2Detail(int position) {
		// Same lookup as a list tap, except that the detail screen is also asked to auto play;
		// only the first attachment is checked.
		mPost = (Post)mPostListAdapter.getItem(position);
		if (mPost != null) {
            Attachment attach = mPost.atts.get(0);
			if (attach != null) {
				Intent intent = new Intent(getContext(), PostDetailActivity.class);
				intent.putExtra("post_list_item", mPost);
				intent.putExtra("post_auto_play", true);
                ((Activity) getContext()).startActivityForResult(intent, REQUEST_CODE_POST_DETAIL);
            }
		}
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the layout with this view as parent, so the children become part of this view.
		View carLifeView = inflater.inflate(R.layout.car_life_view, this);
		mEmptyViewText = (TextView)carLifeView.findViewById(android.R.id.empty);
		mEmptyViewProgress = (ProgressBar)carLifeView.findViewById(android.R.id.progress);
		mEmptyView = (LinearLayout)carLifeView.findViewById(R.id.loading);

		mFootView = inflater.inflate(R.layout.header_footer, null);
		mFootViewText = (TextView)mFootView.findViewById(R.id.header_footer_textview);
		mOnRoadListView = (PullToRefreshListView)carLifeView.findViewById(R.id.onroad_postlist);
		// Added as a non-selectable footer; it still counts in the list's own getCount, which the
		// scroll listener relies on to detect the bottom.
		mOnRoadListView.getRefreshableView().addFooterView(mFootView, null, false);
		mOnRoadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mPost =(Post)mPostListAdapter.getItem(position);
				if (mPost != null) {
                    Attachment attach = mPost.atts.get(0);
					if (attach != null) {
						Intent intent = new Intent(getContext(), PostDetailActivity.class);
						intent.putExtra("post_list_item", mPost);
						((Activity) getContext()).startActivityForResult(intent, REQUEST_CODE_POST_DETAIL);
					}
				}
			}
		});

		mPostListAdapter = new PostListAdapter(getContext(), mForum, this);
		mOnRoadListView.setAdapter(mPostListAdapter);
		// The list stays hidden until the first result or error arrives; the loading view with its
		// progress bar shows meanwhile.
		mOnRoadListView.setVisibility(View.GONE);
		mOnRoadListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				mEmptyView.setVisibility(GONE);
				mForum.requestPostList(getContext(), FORUM_ID_SCENERY, 0, ONROAD_REQUEST_COUNT, ONROAD_REQUEST_NEWER);			
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				mEmptyView.setVisibility(GONE);		
				// With an empty adapter the older-page request starts from time 0; otherwise it
				// starts from the time of the last post in the adapter.
				if (mPostListAdapter.getCount() == 0) {  //初次拉取
					mForum.requestPostList(getContext(), FORUM_ID_SCENERY, 0, ONROAD_REQUEST_COUNT, ONROAD_REQUEST_OLDER);
				} else {
					Log.d(TAG, "pull up send timestamp:"+((Post)mPostListAdapter.getItem(mPostListAdapter.getCount()-1)).time);
					mForum.requestPostList(getContext(), FORUM_ID_SCENERY, ((Post)mPostListAdapter.getItem(mPostListAdapter.getCount()-1)).time, ONROAD_REQUEST_COUNT, ONROAD_REQUEST_OLDER);
				}
			}
		});

		mOnRoadListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { //停止  滑动  抬起
				// Pull gestures are disabled while the list moves; at rest only pull-from-start
				// returns, and older posts load here when the last row, which is the footer, is
				// visible.
				if (scrollState == SCROLL_STATE_IDLE) {
					mOnRoadListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					setOnScrollState(false);
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						Log.d(TAG, "load more data...");
						if (mPostListAdapter.getCount() == 0) {  //初次拉取
							mForum.requestPostList(getContext(), FORUM_ID_SCENERY, 0, ONROAD_REQUEST_COUNT, ONROAD_REQUEST_OLDER);
						} else {
							Log.d(TAG, "pull up send timestamp:"+((Post)mPostListAdapter.getItem(mPostListAdapter.getCount()-1)).time);
							mForum.requestPostList(getContext(), FORUM_ID_SCENERY, ((Post)mPostListAdapter.getItem(mPostListAdapter.getCount()-1)).time, ONROAD_REQUEST_COUNT, ONROAD_REQUEST_OLDER);
						}
					} else {
						mPostListAdapter.notifyDataSetChanged();
					}
				} else if (scrollState == SCROLL_STATE_FLING) { //滑动
					mOnRoadListView.setMode(PullToRefreshBase.Mode.DISABLED);
					// getOnScrollState reports true only during a fling; a touch drag or rest sets
					// it back to false.
					setOnScrollState(true);
				} else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					mOnRoadListView.setMode(PullToRefreshBase.Mode.DISABLED);
					setOnScrollState(false);
					// A drag resets the footer to the load-more prompt, replacing an earlier
					// no-more text.
					mFootViewText.setText(getContext().getString(R.string.msg_pullup_carlife_more));
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// mParentView.get() is this view here, set by mHandler during field initialization.
		preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		mParentView.get().mOnRoadListView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel(getContext().getString(R.string.msg_pullup_carlife_more));

		// Callbacks are set before the first request so its result is delivered to this view.
		mForum.setPostListCallback(this);
		mForum.setPostDelCallback(this);
		mForum.requestPostList(getContext(), FORUM_ID_SCENERY, 0, ONROAD_REQUEST_COUNT, ONROAD_REQUEST_NEWER);  //立即拉取
		CarNotificationManager.instance().registEvent(mNotificationEvents);
	}


	public boolean getOnScrollState() {
		return mCarLifeIsOnScroll;
	}

	public void setOnScrollState(boolean onScroll) {
		mCarLifeIsOnScroll = onScroll;
	}

	/**
	 * Saves the current time, then sets the pull-down label to the time prefix string followed by
	 * that time formatted by getRefreshLastTime.
	 */
	private void storeRefreshTime() {
		preferences.edit().putLong(UPDATED_AT, System.currentTimeMillis()).commit();
		if (preferences.getLong(UPDATED_AT, -1) != -1) {
			mParentView.get().mOnRoadListView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel(getContext().getString(R.string.msg_pulldown_carlife_time) + getRefreshLastTime(preferences.getLong(UPDATED_AT, -1)));
		}
	}

	@Override
	public void onForumGetPostList(ArrayList<Post> list, int history, int err) {
		// err 0 sends a delayed message, NODATA for an empty list and LIST otherwise, with the
		// direction in arg1; err -1 sends the error message at once; any other value sends
		// nothing.
		if (err == 0) { 
			Message msg = new Message();
			msg.obj = list;
			msg.arg1 = history;
			if (list.size() == 0) { //没有数据啦
				msg.what = MSG_ON_GET_FORUMLIST_NODATA;
			} else {    //有数据可刷新
				msg.what = MSG_ON_GET_FORUMLIST;
			}
			mHandler.sendMessageDelayed(msg, MSG_ON_SEND_DELAY);
		} else if(err == -1) { //网络出错啦
			mHandler.sendEmptyMessage(MSG_ON_GET_FORUMLIST_NETERROR);
		}
	}

	@Override
	public void onForumDelPostItem(int err, int position) {
		if (err == 0) {  //后台删除成功
			// When delItem returns null, neither the file deletion nor the redraw message happens.
			Post item = mPostListAdapter.delItem(position); //先取出要删除的帖子信息
			if (item != null) {
				mForum.delJsonLocalFile(getContext(), FORUM_ID_SCENERY, item.updatetm); //删除对应后台帖子记录
				mHandler.sendEmptyMessage(MSG_ON_DEL_EDIT_FORUM_OK);
			}
		} else {
			mHandler.sendEmptyMessage(MSG_ON_DEL_EDIT_FORUM_FAILED);
		}
	}

	/**
	 * With an empty adapter the list is left where it is.
	 */
	public void setRoadListView2Top() {
		if (mPostListAdapter.getCount() != 0)
			mOnRoadListView.getRefreshableView().setSelection(0);
	}
	
	//邮件 提示信息
	private void invalidateOptionsMenu() {
		// Runs only on API 14 and up, and needs the context to be a CarControlActivity for the
		// cast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			((CarControlActivity)getContext()).invalidateOptionsMenu();
		}
	}

}
