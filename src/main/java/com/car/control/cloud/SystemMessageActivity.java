/*
 * Lists stored messages of type system, loading them from CloudStorage in pages of
 * MSGPULL_MAX_COUNT as the list is scrolled to its end. mMsgItemList backs the adapter:
 * getMoreSystemMessage appends a page using the last item's sendTime as the cursor, and the web
 * socket callback inserts live system messages at index 0. The clear menu empties both the list
 * and the stored system messages. The socket and notification callbacks change the list and views
 * only through mHandler, and the callbacks registered in onCreate are removed in onDestroy.
 * Tapping a row opens SystemMessageDetailActivity with that row's dbRowId.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.app.AlertDialog;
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

import com.car.cloud.CloudCallback;
import com.car.cloud.CloudStorage;
import com.car.cloud.Type;
import com.car.cloud.WebSocketUtil;
import com.car.control.BaseActivity;
import com.mibevel.rearviewmirror.R;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageActivity extends BaseActivity {
    /**
     * Page size for each getMsgList call, and also the item count below which scrolling never asks
     * for more.
     */
    private static final int MSGPULL_MAX_COUNT = 15;
    private View mNoMessageView;
    private List<Type.MsgInfo> mMsgItemList = new ArrayList<Type.MsgInfo>();
    private SystemMessageAdpter mMessageAdapter;
    private ListView mMessageListView;
    /**
     * Created on the UI thread, so the runnables the callbacks post through it run there.
     */
    private Handler mHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_message);
        final ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
           actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            BaseActivity.setActionBarMidtitleAndUpIndicator(this,
                getString(R.string.system_message_title));

        }
        mNoMessageView = findViewById(R.id.system_no_message);
        mMessageListView = (ListView) findViewById(R.id.system_message_listview);
        mMessageAdapter = new SystemMessageAdpter(SystemMessageActivity.this, mMsgItemList);
        mMessageListView.setAdapter(mMessageAdapter);

        mMessageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // With fewer than 15 items no more are pulled; otherwise a pull runs whenever the
                // last row is visible, for example first 10 plus visible 5 reaching a total of 15,
                // and since onScroll can fire repeatedly at the end, storage may be queried again
                // each time.
                if (totalItemCount < MSGPULL_MAX_COUNT) return;
                if (firstVisibleItem + visibleItemCount < totalItemCount) return;
                /* pull more item*/
                getMoreSystemMessage();
            }
        });
        mMessageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores a position past the end of the list, such as a stale click after the
                // list shrank.
                if (position >= mMsgItemList.size()) {
                    return;
                }
                Type.MsgInfo msg = mMsgItemList.get(position);
                Intent intent = new Intent(SystemMessageActivity.this,
                            SystemMessageDetailActivity.class);
                intent.putExtra("key_msg_id", msg.dbRowId);
                SystemMessageActivity.this.startActivity(intent);
            }
        });

        getMoreSystemMessage();
        // Both registrations here are undone in onDestroy; keep them paired so the callbacks do
        // not outlive the activity.
        WebSocketUtil.getInstance().registerCallback(mCloudCallback);
        CarNotificationManager.instance().registEvent(mNotificationEvents);
    }

    @Override
     protected void onDestroy() {
        super.onDestroy();
        CarNotificationManager.instance().unregistEvent(mNotificationEvents);
        WebSocketUtil.getInstance().unregisterCallback(mCloudCallback);
    }
    private CloudCallback mCloudCallback = new CloudCallback() {
        @Override
        public void onReceiveMsg(Type.MsgInfo mi) {
            // The work is posted to mHandler so that list and view changes happen on the UI
            // thread; messages of any type other than system are ignored.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mi.msgType.equals("system")) {
                        // New messages go in at index 0, so the paging cursor, which is the last
                        // item's sendTime, does not change.
                        mMsgItemList.add(0, mi);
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
    private CarNotificationManager.NotificationEvents mNotificationEvents = new CarNotificationManager.NotificationEvents() {
        @Override
        public void onSystemNotificationChange() {
            // A change in system notifications only redraws the rows from the current list,
            // without reloading from storage.
            super.onSystemNotificationChange();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mMessageAdapter.notifyDataSetChanged();
                }
            });

        }

    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.system_message_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.system_message_clear) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SystemMessageActivity.this);
            alertDialog.setTitle(R.string.clear_system_message_title);
            alertDialog.setMessage(R.string.clear_system_message_message);
            alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The in-memory list is cleared first, then the stored system messages and
                    // their notifications, and a reload then starts again from cursor -1.
                    mMsgItemList.clear();
                    mMessageAdapter.notifyDataSetChanged();
                    CloudStorage cs = CloudConfig.getCloudStorage();
                    if (cs != null) {
                        cs.clearAllMsgByType("system");
                        CarNotificationManager.instance().clearAllSystemMessageNotification();
                        getMoreSystemMessage();
                    }
                }
            });
            // Cancel has no listener, so it only closes the dialog.
            alertDialog.setNeutralButton(R.string.cancel,null);
            AlertDialog dlg = alertDialog.create();
            dlg.show();
        }
        // Returns true for every item, marking all of them as handled.
        return true;
    }

    /**
     * Loads the next page, returning early with nothing changed when storage is unavailable; the
     * cursor is -1 for an empty list, otherwise the last item's sendTime, for example cursor 500
     * when the last row has sendTime 500, with up to 15 more items asked for.
     */
    private void getMoreSystemMessage() {
        CloudStorage cs = CloudConfig.getCloudStorage();
         if (cs == null) {
             return;
         }
        long fontMsgID = -1;
        if (mMsgItemList.size() == 0) {
            fontMsgID = -1;
        } else {
            fontMsgID = mMsgItemList.get(mMsgItemList.size() - 1).sendTime;
        }

       List<Type.MsgInfo> newList = cs.getMsgList(null, fontMsgID, MSGPULL_MAX_COUNT, "system");
       // Results are appended to the end; a null or empty page leaves the list as it is.
       if (newList != null && newList.size() > 0 ) {
           mMsgItemList.addAll(newList);
           mMessageAdapter.notifyDataSetChanged();
       }
       // Visibility is set again on every call, so an empty list shows the no-message view instead
       // of the list.
       if (mMsgItemList.size() > 0) {
           mMessageListView.setVisibility(View.VISIBLE);
           mNoMessageView.setVisibility(View.GONE);
       } else {
           mMessageListView.setVisibility(View.GONE);
           mNoMessageView.setVisibility(View.VISIBLE);
       }
   }
}
