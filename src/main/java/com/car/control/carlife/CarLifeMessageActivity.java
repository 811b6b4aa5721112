/*
 * Shows stored "forum" messages newest first, loading them from CloudStorage in pages of up to 15
 * as the user scrolls to the end, and putting live messages from the WebSocket callback at the
 * top. Tapping a row, or a row id passed in the launching intent, asks Forum for the post's detail
 * with this activity as callback. onForumGetDetail then dismisses the progress dialog and opens
 * PostDetailActivity or shows a toast. The cloud and notification listeners registered in onCreate
 * are removed in onDestroy. The options menu, after confirmation, clears every forum message from
 * the list, storage and notifications.
 */
package com.car.control.carlife;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.car.cloud.CloudCallback;
import com.car.cloud.CloudStorage;
import com.car.cloud.Type;
import com.car.cloud.WebSocketUtil;
import com.car.control.BaseActivity;
import com.car.control.cloud.CarNotificationManager;
import com.car.control.cloud.CloudConfig;
import com.car.control.share.Forum;
import com.car.control.share.Post;
import com.mibevel.rearviewmirror.R;

import java.util.ArrayList;
import java.util.List;

public class CarLifeMessageActivity extends BaseActivity implements Forum.PostDetailCallback {

    private static final String TAG = "CarSvc_CarLifeMessageActivity";
    /**
     * Intent extra holding the long row id of a stored message to open at start; when absent the
     * default -1 means none is opened.
     */
    public static final String KEY_MSG_ID = "key_msg_id";

    /**
     * Page size for each pull and also the scroll threshold: a list shorter than 15 items never
     * pulls more from scrolling.
     */
    private static final int MSGPULL_MAX_COUNT = 15; // 最大拉取15条

    private ListView mMessageListView;
    private MessageAdapter mMessageAdapter;
    /**
     * Shared with the adapter and ordered newest first: pulled pages are appended at the end and
     * live messages are inserted at index 0.
     */
    private List<Type.MsgInfo> mMsgItemList = new ArrayList<Type.MsgInfo>();
    private View mNoMessageView;

    private ProgressDialog mProgressDialog;
    /**
     * Created with the activity, so posted runnables run on the main thread, where the list,
     * adapter and dialog are touched.
     */
    private Handler mHandler = new Handler();
    private Forum mForum = new Forum();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carlife_message);
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            setActionBarMidtitleAndUpIndicator(this, getString(R.string.carlife_message_title));
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.progress_forum_detail));

        mNoMessageView = findViewById(R.id.carlife_no_message);
        mMessageListView = (ListView)findViewById(R.id.carlife_message_listview);
        mMessageAdapter = new MessageAdapter(this, mMsgItemList);
        mMessageListView.setAdapter(mMessageAdapter);
        mMessageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Example: with 15 items, firstVisibleItem 10 and visibleItemCount 5, 10 + 5 >=
                // 15, so the next older page is requested. This runs on every scroll callback
                // while the end is in view.
                if (totalItemCount >= MSGPULL_MAX_COUNT &&
                        firstVisibleItem + visibleItemCount >= totalItemCount) {
                    getMoreCarLifeMessage();
                }
            }
        });
        mMessageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the data list are ignored.
                if (position >= mMsgItemList.size()) {
                    return;
                }
                Type.MsgInfo mi = mMsgItemList.get(position);
                // postid is narrowed to int for the request; the answer comes back through
                // onForumGetDetail.
                mForum.requestPostDetail((int)mi.postid, CarLifeMessageActivity.this);
                mProgressDialog.show();
            }
        });
        // First page: the list is empty here, so the pull starts from timestamp -1.
        getMoreCarLifeMessage();

        // Both listeners are field initializers, so they already exist when registered here.
        WebSocketUtil.getInstance().registerCallback(mCloudCallback);
        CarNotificationManager.instance().registEvent(mNotificationEvents);

        // open the message passed in the intent, e.g. from a notification
        long rowid = getIntent().getLongExtra(KEY_MSG_ID, -1);
        CloudStorage cs = CloudConfig.getCloudStorage();
        // A detail request is made only when a real id was passed and cloud storage is available.
        if (rowid != -1 && cs != null) {
            Type.MsgInfo mi = cs.getOneMsg(rowid);
            if (mi != null) {
                mForum.requestPostDetail((int)mi.postid, this);
                mProgressDialog.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CarNotificationManager.instance().unregistEvent(mNotificationEvents);
        WebSocketUtil.getInstance().unregisterCallback(mCloudCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.carlife_message_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.carlife_message_clear) {
            // clear all
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(CarLifeMessageActivity.this);
            alertDialog.setTitle(R.string.clear_carlife_message_title);
            alertDialog.setMessage(R.string.clear_carlife_message_message);
            alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int which) {
                    // The on-screen list is emptied before storage is cleared; the reload then
                    // starts from -1 and shows the empty view when nothing is left. Without
                    // storage the list stays empty and visibility is not updated.
                    mMsgItemList.clear();
                    mMessageAdapter.notifyDataSetChanged();
                    CloudStorage cs = CloudConfig.getCloudStorage();
                    if (cs != null) {
                        cs.clearAllMsgByType("forum");
                        CarNotificationManager.instance().clearAllForumMessageNotification();
                        getMoreCarLifeMessage();
                    }
                }
            });
            alertDialog.setNeutralButton(R.string.cancel, null);
            alertDialog.create().show();
        }
        return true;
    }

    private void getMoreCarLifeMessage() {
        CloudStorage cs = CloudConfig.getCloudStorage();
        if (null == cs) {
            return;
        }

        // Paging cursor: -1 for the first page, otherwise the sendTime of the last, oldest loaded
        // item, so each pull continues after what is shown.
        long timestamp = -1;
        if (mMsgItemList.size() == 0) {
            timestamp = -1;
        } else {
            Type.MsgInfo m = mMsgItemList.get(mMsgItemList.size() - 1);
            timestamp = m.sendTime;
        }

        // Asks storage for at most 15 messages of type "forum" starting from the cursor; a null or
        // empty result leaves the list unchanged.
        List<Type.MsgInfo> msgList = cs.getMsgList(null, timestamp, MSGPULL_MAX_COUNT, "forum");
        if (null != msgList && msgList.size() > 0) {
            mMsgItemList.addAll(msgList);
            mMessageAdapter.notifyDataSetChanged();
        }
        // Shows the list when it holds anything and the placeholder view otherwise, including
        // after a pull that returned nothing.
        if (mMsgItemList.size() > 0) {
            mMessageListView.setVisibility(View.VISIBLE);
            mNoMessageView.setVisibility(View.GONE);
        } else {
            mMessageListView.setVisibility(View.GONE);
            mNoMessageView.setVisibility(View.VISIBLE);
        }
    }

    private CloudCallback mCloudCallback = new CloudCallback() {
        @Override
        public void onReceiveMsg(Type.MsgInfo mi) {
            // The update is posted to mHandler so the shared list and adapter change on the main
            // thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Messages of any other type are ignored here.
                    if (mi.msgType.equals("forum")) {
                        mMsgItemList.add(0, mi);
                        // After the insert the size is at least one, so this branch always shows
                        // the list and hides the placeholder.
                        if (mMsgItemList.size() > 0) {
                            mMessageListView.setVisibility(View.VISIBLE);
                            mNoMessageView.setVisibility(View.GONE);
                        } else {
                            mMessageListView.setVisibility(View.GONE);
                            mNoMessageView.setVisibility(View.VISIBLE);
                        }
                        mMessageAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    @Override
    public void onForumGetDetail(final int err, final Post item) {
        // The result is handled on the main thread through mHandler before the dialog or activity
        // is touched.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A finishing activity gets no dialog change, toast or new activity.
                if (isFinishing()) {
                    return;
                }
                mProgressDialog.dismiss();

                // Error 500 means the post does not exist; any notifications for that post id are
                // then removed so they no longer point to it.
                if (err == 500) {
                    Toast.makeText(CarLifeMessageActivity.this, R.string.progress_forum_detail_err_no_this, Toast.LENGTH_SHORT).show();
                    // remove forum message notifications of this post
                    if (item != null) {
                        CarNotificationManager.instance().removeAllForumMessageNotificationByPostID(item.postid);
                    }
                } else if (err == 0 && item != null) {
                    Intent intent = new Intent(CarLifeMessageActivity.this, PostDetailActivity.class);
                    // The Post object is passed whole under the "post_list_item" extra for
                    // PostDetailActivity to read.
                    intent.putExtra("post_list_item", item);
                    CarLifeMessageActivity.this.startActivity(intent);
                } else {
                    // request failure
                    Toast.makeText(CarLifeMessageActivity.this, R.string.progress_forum_detail_err, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private CarNotificationManager.NotificationEvents mNotificationEvents =
            new CarNotificationManager.NotificationEvents() {
                @Override
                public void onForumNotificationChange() {
                    // After the base handling, the adapter is refreshed on the main thread so rows
                    // reflect the changed forum notifications.
                    super.onForumNotificationChange();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mMessageAdapter.notifyDataSetChanged();
                        }
                    });
                }
    };
}
