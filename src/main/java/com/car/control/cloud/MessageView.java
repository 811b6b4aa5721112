/*
 * Shows a chat with the default cloud device as a scrolling column of message bubbles, and sends
 * new text messages to it. Becoming visible or picking a device clears the column and loads a page
 * of 10 messages from CloudStorage, sorted by send time. Scrolling to the top loads an earlier
 * page in front of them through the handler. A sent message first appears as a "Sending..."
 * placeholder, kept in mSendingList under its response id until sendMessageDone replaces it or
 * marks it failed. mMessageList holds the shown messages in drawing order, so a full redraw from
 * it rebuilds the column.
 */
package com.car.control.cloud;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.CloudStorage;
import com.car.cloud.Type;
import com.car.cloud.WebSocketUtil;
import com.car.control.CarControlActivity;
import com.mibevel.rearviewmirror.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageView extends BaseCloudView implements MyScrollView.ScrollViewListener {
    private static final String TAG = "CarSvc_MessageView";
    /**
     * Messages behind the column, oldest first after each load. The first entry's sendTime is the
     * anchor for paging earlier messages, and incoming or confirmed messages are appended at the
     * end.
     */
    private ArrayList<Type.MsgInfo> mMessageList = new ArrayList<Type.MsgInfo>();
    private EditText mEditText;
    private MyScrollView mScrollView;
    private LinearLayout mLinearLayout;
    private String mUnionid = "";
    /**
     * Placeholder rows of messages still in flight, keyed by the responseId returned by
     * sendTextMsg. Each value is the wrapper row that is a direct child of mLinearLayout, so it
     * can be removed or relabelled.
     */
    private HashMap<Long, View> mSendingList = new HashMap<Long, View>();
    /**
     * What code of the paging message, sent delayed from onScrollChanged.
     */
    private static final int MSG_GET_MORE_MESSAGE = 100;

    /**
     * Handler bound to the thread that builds the view. It runs the paging request and every
     * posted UI step: scrolling, menu refresh and the red point.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_GET_MORE_MESSAGE) {
                Log.d(TAG, "Trigger more msg");
                // Paging needs at least one loaded message, because that message's send time is
                // the anchor for the request.
                ArrayList<Type.MsgInfo> msgList = mMessageList;
                if (msgList != null && msgList.size() > 0) {
                    CloudStorage cs = CloudConfig.getCloudStorage();
                    if (cs != null) {
                        String sn = "";
                        Type.DeviceInfo device = cs.getDefaultDevice();
                        if (device != null) {
                            sn = device.serial;
                        }
                        if (!sn.equals("")) {
                            // Requests text messages with the current first entry's send time as
                            // anchor and 10 as count. The result is then sorted ascending and
                            // inserted before the existing entries.
                            List<Type.MsgInfo> morelist = cs.getMsgList(sn, msgList.get(0).sendTime, 10,
                                    "text");
                            if (morelist.size() > 0) {
                                Collections.sort(morelist, new MsgInfoComparator());
                                mMessageList.addAll(0, morelist);
                                // addMessageView can only append, so prepending is done by
                                // clearing the column and redrawing the whole list. Passing
                                // toBottom as false keeps the redraw from jumping to the end.
                                mLinearLayout.removeAllViews();
                                showMessageList(mMessageList, false);
                                // After the redraw settles, the scroll is set to y = 1 rather than
                                // 0. That keeps the position off the y == 0 value that
                                // onScrollChanged treats as a request for more.
                                mHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        mScrollView.scrollTo(0, 1);
                                    }
                                }, 200);
                            }
                        }
                    }
                }
            }

            super.handleMessage(msg);
        }
    };

    private CarNotificationManager.NotificationEvents mNotificationEvents = new CarNotificationManager.NotificationEvents() {
        @Override
        public void onChatNotificationChange() {
            super.onAlartNotificationChange();
            // Posted to the handler so the menu is invalidated on that thread, and only while this
            // view is shown.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getVisibility() == VISIBLE) {
                        invalidateOptionsMenu();
                    }
                }
            });
        }
    };

    public MessageView(Context context) {
        super(context);
        initView();
    }

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Counterpart of the registEvent call in initView, meant for the host activity's destroy step.
     */
    public void onActivityDestroy() {
        CarNotificationManager.instance().unregistEvent(mNotificationEvents);
    }

    /**
     * Appends an incoming message only while visible, and only when its sender equals the default
     * device's serial. Otherwise the message is dropped here, and the list is reloaded from
     * storage the next time the view is shown.
     */
    public void receiveMessage(Type.MsgInfo mi) {
        if (getVisibility() != VISIBLE) {
            return;
        }

        String serial = mi.from;
        CloudStorage cs = CloudConfig.getCloudStorage();
        if (cs == null) {
            return;
        }

        String sn = "";
        Type.DeviceInfo device = cs.getDefaultDevice();
        if (device != null) {
            sn = device.serial;
        }
        if (sn.equals("")) {
            return;
        }

        if (serial.equals(sn)) {
            mMessageList.add(mi);
            showReceiveMessage(mi, true);
        }
    }

    /**
     * Reply path of a send started in initView. On failure the placeholder is taken out of
     * mSendingList and its time line is set to "Send failed", but the row stays in the column. On
     * success the message is appended to mMessageList, the placeholder row is removed, and a final
     * bubble with the formatted time is drawn at the bottom.
     */
    public void sendMessageDone(Type.MsgInfo mi, boolean succeed) {
        if (!succeed) {
            View view = mSendingList.remove(mi.responseId);
            if (view != null) {
                ((TextView) view.findViewById(R.id.sendtime)).setText("Send failed");
            }
            return;
        }
        mMessageList.add(mi);
        removeMessageView(mSendingList.get(mi.responseId));
        showSendMessage(mi, true);
    }

    private void removeMessageView(View view) {
        mLinearLayout.removeView(view);
    }

    public void setUnionid(String unionid) {
        mUnionid = unionid;
    }

    /**
     * Reloads only on a real change to VISIBLE, so repeated calls with the same value keep the
     * current column. The list and views are cleared before storage and device are checked, so
     * with no storage or no default device the column is left empty.
     */
    public void setVisibility(int visibility) {
        if (getVisibility() == visibility) {
            return;
        }
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            CloudStorage cs = CloudConfig.getCloudStorage();
            mLinearLayout.removeAllViews();
            mMessageList.clear();
            if (cs != null) {
                String sn = "";
                Type.DeviceInfo device = cs.getDefaultDevice();
                if (device != null) {
                    sn = device.serial;
                }
                if (sn.equals("")) {
                    return;
                }

                // First page uses -1 in place of an anchor send time and a count of 10. Sorting
                // ascending puts the oldest message at the top and the newest at the bottom.
                List<Type.MsgInfo> list = cs.getMsgList(sn, -1, 10, "text");
                Collections.sort(list, new MsgInfoComparator());
                mMessageList.addAll(list);
                showMessageList(mMessageList, true);
            }
        }
    }

    /**
     * Inflates the message menu and, when the notification map holds entries under key 2, marks
     * the device item with a red point. The mark is posted so that it runs after this method
     * returns and the menu has been built.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.message_menu, menu);

        // 提示红点
        Map<Integer, List<Type.NotificationInfo>> map = CarNotificationManager.instance()
                .getAllNotifications();
        List<Type.NotificationInfo> chat = map.get(2);
        if (chat != null && chat.size() > 0) {
            mHandler.post(new Runnable() {
                public void run() {
                    CloudUtil.showRedPointInMenuItem(getContext(), R.id.message_device);
                }
            });
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the device chooser. On a choice the column is cleared and reloaded the same way
        // setVisibility does, reading the serial from cs.getDefaultDevice() rather than from the
        // chosen item.
        if (item.getItemId() == R.id.message_device) {
            CloudUtil.showDeviceSelectList(getContext(),
                    2, new CloudUtil.DeviceSelectListener() {
                        @Override
                        public void onDeviceSelect(DeviceItem item) {
                            mLinearLayout.removeAllViews();
                            mMessageList.clear();
                            CloudStorage cs = CloudConfig.getCloudStorage();
                            if (cs != null) {
                                String lookSN = "";
                                Type.DeviceInfo device = cs.getDefaultDevice();
                                if (device != null) {
                                    lookSN = device.serial;
                                }
                                if (lookSN.equals("")) {
                                    return;
                                }

                                List<Type.MsgInfo> list = cs.getMsgList(lookSN, -1, 10,
                                        "text");
                                Collections.sort(list, new MsgInfoComparator());
                                mMessageList.addAll(list);
                                showMessageList(mMessageList, true);
                            }
                        }
                    });
            return true;
        }
        return false;
    }

    /**
     * Inflates the layout into this view, wires the send button, looks up the input, scroll view
     * and column, and registers for notification changes. Runs at the end of each constructor.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.message_fragment, this);
        findViewById(R.id.message_send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before validation, so it closes even when the input is
                // empty or no device is found.
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

                String str = mEditText.getText().toString();
                if (str.equals("")) {
                    Toast.makeText(getContext(), R.string.tip_no_input, Toast.LENGTH_SHORT).show();
                    return;
                }

                String serial = "";
                CloudStorage cs = CloudConfig.getCloudStorage();
                if (cs != null) {
                    Type.DeviceInfo device = cs.getDefaultDevice();
                    if (device != null) {
                        serial = device.serial;
                    }
                }
                if (serial.equals("")) {
                    Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                final Type.MsgInfo mi = new Type.MsgInfo();
                mi.to = serial;
                mi.msgIndex = -1;
                mi.content = str;
                mi.msgType = "text";
                // Send times are kept in whole seconds; getSendTime multiplies by 1000 to format
                // them.
                mi.sendTime = System.currentTimeMillis() / 1000;
                // The reply handler treats a missing JSON body or a missing "ret" field as -1, so
                // only an explicit ret of 0 counts as success in sendMessageDone.
                mi.responseId = WebSocketUtil.getInstance().sendTextMsg(mi,
                        new WebSocketUtil.ReplyHandler() {
                            public void cloudReply(int progress, JSONObject jso, byte[] data) {
                                int ret = -1;
                                if (jso != null) {
                                    ret = jso.optInt("ret", -1);
                                }

                                Log.d(TAG, "SendMsg ret :" + ret);
                                sendMessageDone(mi, ret == 0);
                            }
                        });
                View view = showMessageSending(str, true);
                // Stored after sendTextMsg returns its id, so sendMessageDone can find this
                // placeholder and remove it, or mark it failed.
                mSendingList.put(mi.responseId, view);
                // Input is cleared only on a send attempt. The early returns for empty text or no
                // device keep what was typed.
                mEditText.setText("");
            }
        });
        mEditText = (EditText)findViewById(R.id.message_adit);
        mScrollView = (MyScrollView)findViewById(R.id.message_scrollview);
        mScrollView.setScrollViewListener(this);
        mLinearLayout = (LinearLayout)findViewById(R.id.message_linearlayout);

        // Registration lasts until onActivityDestroy, and each constructed view registers its own
        // listener.
        CarNotificationManager.instance().registEvent(mNotificationEvents);
    }

    /**
     * Chooses the bubble side by sender: entries whose from equals mUnionid are drawn as own
     * messages on the right, and all others as received on the left. setUnionid must be called
     * before a load for own messages to land on the right.
     */
    private void showMessageList(ArrayList<Type.MsgInfo> list, boolean toBottom) {
        if (list == null) {
            return;
        }

        for (Type.MsgInfo mi : list) {
            if (mUnionid.equals(mi.from)) {
                showSendMessage(mi, toBottom);
            } else {
                showReceiveMessage(mi, toBottom);
            }
        }
    }

    /**
     * Draws the right-aligned in-flight bubble with a "Sending..." time line and returns its
     * RelativeLayout wrapper. That wrapper is the row actually added to mLinearLayout, and it is
     * what mSendingList stores and what removeView or findViewById later act on.
     */
    private View showMessageSending(String message, boolean toBottom) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View parent = inflater.inflate(R.layout.msg_item, null);
        parent.setBackgroundResource(R.drawable.message_your);
        TextView tv = (TextView)parent.findViewById(com.engine.sdk.core.R.id.content);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tv.setText(message);
        tv.setTextSize(18);
        // Horizontal padding of 10 dp converted to pixels, for example 20 px at density 2.0.
        tv.setPadding(dip2px(10), 0, dip2px(10), 0);
        tv.setTextColor(getContext().getResources().getColor(R.color.voice_string_color));

        tv = (TextView) parent.findViewById(R.id.sendtime);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tv.setText("Sending...");
        tv.setTextSize(10);
        tv.setPadding(dip2px(10), 0, dip2px(10), 0);
        tv.setTextColor(getContext().getResources().getColor(R.color.voice_string_color));

        // 添加一个渐显
        Animation an = new AlphaAnimation(0, 1);
        an.setInterpolator(new LinearInterpolator());
        an.setDuration(500);
        parent.startAnimation(an);

        // The wrapper row gets full column width in addMessageView, so ALIGN_PARENT_RIGHT can push
        // the bubble to the right edge.
        RelativeLayout rl = new RelativeLayout(getContext());
        rl.setBackgroundDrawable(null);
        rl.setPadding(0, dip2px(5), 0, dip2px(5));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl.addView(parent, lp);
        addMessageView(rl, toBottom);
        return rl;
    }

    /**
     * Same bubble as the placeholder, but the time line shows the formatted send time, or "Send
     * failed" when sentDone equals WebSocketUtil.ERR.
     */
    private void showSendMessage(Type.MsgInfo mi, boolean toBottom) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View parent = inflater.inflate(R.layout.msg_item, null);
        parent.setBackgroundResource(R.drawable.message_your);
        TextView tv = (TextView)parent.findViewById(com.engine.sdk.core.R.id.content);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tv.setText(mi.content);
        tv.setTextSize(18);
        tv.setPadding(dip2px(10), 0, dip2px(10), 0);
        tv.setTextColor(getContext().getResources().getColor(R.color.voice_string_color));

        tv = (TextView) parent.findViewById(R.id.sendtime);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tv.setText(mi.sentDone == WebSocketUtil.ERR ? "Send failed" : getSendTime(mi.sendTime));
        tv.setTextSize(10);
        tv.setPadding(dip2px(10), 0, dip2px(10), 0);
        tv.setTextColor(getContext().getResources().getColor(R.color.voice_string_color));

        // 添加一个渐显
        Animation an = new AlphaAnimation(0, 1);
        an.setInterpolator(new LinearInterpolator());
        an.setDuration(500);
        parent.startAnimation(an);

        RelativeLayout rl = new RelativeLayout(getContext());
        rl.setBackgroundDrawable(null);
        rl.setPadding(0, dip2px(5), 0, dip2px(5));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl.addView(parent, lp);
        addMessageView(rl, toBottom);
    }

    /**
     * Converts seconds to milliseconds for Date; for example, sendTime 1500 becomes 1,500,000 ms.
     * The pattern is applied in the default locale and time zone, and a new formatter is made on
     * each call.
     */
    private String getSendTime(long sendTime) {
        SimpleDateFormat formatter;
        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formatTimeString = formatter.format(new Date(sendTime * 1000));
        return formatTimeString;
    }

    /**
     * Clears the notification for the message before drawing it, so every received message shown
     * removes its notification, including each one in a history load. The bubble is left-aligned
     * with white text.
     */
    private void showReceiveMessage(Type.MsgInfo mi, boolean toBottom) {
        CarNotificationManager.instance().removeMessageNotification(mi);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View parent = inflater.inflate(R.layout.msg_item, null);
        parent.setBackgroundResource(R.drawable.message_my);
        TextView tv = (TextView)parent.findViewById(com.engine.sdk.core.R.id.content);
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tv.setText(mi.content);
        tv.setTextSize(18);
        tv.setPadding(dip2px(10), 0, dip2px(10), 0);
        tv.setTextColor(getContext().getResources().getColor(R.color.white));

        tv = (TextView) parent.findViewById(R.id.sendtime);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tv.setText(getSendTime(mi.sendTime));
        tv.setTextSize(10);
        tv.setPadding(dip2px(10), 0, dip2px(10), 0);
        tv.setTextColor(getContext().getResources().getColor(R.color.white));

        // 添加一个渐显
        Animation an = new AlphaAnimation(0, 1);
        an.setInterpolator(new LinearInterpolator());
        an.setDuration(500);
        parent.startAnimation(an);

        RelativeLayout rl = new RelativeLayout(getContext());
        rl.setBackgroundDrawable(null);
        rl.setPadding(0, dip2px(5), 0, dip2px(5));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl.addView(parent, lp);
        addMessageView(rl, toBottom);
    }

    /**
     * Always appends at the end of the column with full width and wrapped height. toBottom only
     * decides whether to scroll to the new end.
     */
    private void addMessageView(View view, boolean toBottom) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mLinearLayout.addView(view, params);
        if (toBottom) {
            flipScrollView();
        }
    }

    /**
     * Orders by ascending sendTime: for send times 100 and 160 it returns -60, so the first sorts
     * before the second. The long difference is cast to int.
     */
    public static class MsgInfoComparator implements Comparator<Type.MsgInfo> {
        @Override
        public int compare(Type.MsgInfo c1, Type.MsgInfo c2) {
            return (int) (c1.sendTime - c2.sendTime);
        }

    }

    /**
     * Posted rather than run directly, so the scroll happens after the newly added row has been
     * laid out. Otherwise fullScroll would use the old content height.
     */
    private void flipScrollView() {
        mHandler.post(new Runnable() {
            public void run() {
                mScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Converts dp to pixels, adding 0.5 to round to nearest: 10 dp at density 1.5 gives 15.5,
     * which is cast to 15.
     */
    private int dip2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Debounces top-of-list hits: each report of y == 0 drops any pending paging message and
     * queues a new one 500 ms later. A burst of scroll events therefore triggers one load.
     */
    @Override
    public void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy) {
        Log.d(TAG, "x=" + x + ", y=" + y + ", oldx = " + oldx + ", oldy=" + oldy);
        if (y == 0) {
            mHandler.removeMessages(MSG_GET_MORE_MESSAGE);
            mHandler.sendEmptyMessageDelayed(MSG_GET_MORE_MESSAGE, 500);
        }
    }

    /**
     * Needs the context to be a CarControlActivity, or the cast throws ClassCastException. On API
     * levels below 14 nothing is refreshed.
     */
    private void invalidateOptionsMenu() {
        if (Build.VERSION.SDK_INT >= 14) {
            ((CarControlActivity)getContext()).invalidateOptionsMenu();
        }
    }
}
