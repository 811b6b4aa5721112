/*
 * Shows messages in one reused toast with a custom layout, callable from any thread. The static
 * show overloads fill in defaults (short duration, type 0) and post a Message to the single
 * instance, packing duration into what, type into arg1 and the text into obj. dispatchMessage then
 * builds or updates the toast on the main thread.
 */
package com.mibevel.rearviewmirror.ui.phonefiles.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mibevel.rearviewmirror.R;
import com.mibevel.rearviewmirror.app.MyApplication;

public class ToastUtils extends Handler {

    private Toast mToast;
    /**
     * Bound to the main looper, so posted messages are handled on the UI thread no matter which
     * thread calls show.
     */
    private static final ToastUtils toastTool = new ToastUtils(Looper.getMainLooper());
    private TextView textView;

    //handle message
    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        // The toast and its TextView are created on the first message and reused; later messages
        // update the same toast and show it again.
        if (mToast == null) {
            mToast = Toast.makeText(MyApplication.getInstance(), msg.obj.toString(), msg.what);

            // 加载Toast布局
            View toastRoot = LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.my_toast_widget, null);
            textView = (TextView) toastRoot.findViewById(R.id.my_toast_text);
            mToast.setView(toastRoot);
        }
        mToast.setDuration(msg.what);

        textView.setText(msg.obj.toString());

        // Types 0, 1 and 2 all center the toast; any other value leaves the gravity as it was.
        switch (msg.arg1) {
            case 0:
                mToast.setGravity(Gravity.CENTER, 0, 0);
                break;

            case 1:
                mToast.setGravity(Gravity.CENTER, 0, 0);
                break;

            case 2:
                mToast.setGravity(Gravity.CENTER, 0, 0);
                break;
        }

        mToast.show();
    }

    private ToastUtils(Looper mainLooper) {
        super(mainLooper);
    }

    public static void show(int msg) {
        show(MyApplication.getInstance().getResources().getString(msg));
    }

    public static void show(CharSequence msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void show(CharSequence msg, int duration) {
        show(msg, duration, 0);
    }

    public static void show(int msg, int type) {
        show(MyApplication.getInstance().getString(msg), type, 0);
    }

    /**
     * 大体来说有以下几种样式
     *
     * @param msg
     * @param type 0 居中 ，1 和2 居中
     */
    public static void show(CharSequence msg, int duration, int type) {
        // Null or empty text is dropped before anything is posted. Example: show("Saved") posts
        // what=LENGTH_SHORT, arg1=0, obj="Saved", which shows a short toast in the center.
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        toastTool.sendMessage(Message.obtain(toastTool, duration, type, 0, msg));
    }
}
