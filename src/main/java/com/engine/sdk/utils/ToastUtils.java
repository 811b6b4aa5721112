/*
 * Shows custom-layout toasts from any thread by posting messages to a Handler singleton on the
 * main looper. The show overloads skip empty text, resolve string resources, and pack the duration
 * into what, the gravity into arg1 and the text into obj. dispatchMessage then cancels any
 * previous toast, inflates layout_toast, sets text and duration, centres the toast and shows it.
 */
package com.engine.sdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.engine.sdk.app.BaseApplication;
import com.engine.sdk.core.R;

public class ToastUtils extends Handler {
   /**
    * Bound to the main looper, so toasts are built on the UI thread whichever thread calls show.
    */
   private final static ToastUtils toastTool = new ToastUtils(Looper.getMainLooper());
   private Toast mToast;
   private TextView textView;

   @Override
   public void dispatchMessage(Message msg) {
      super.dispatchMessage(msg);
      //判断Toast是否为空
      if (mToast == null) {
         // The else branch passes LENGTH_LONG, but setDuration below overrides the duration with
         // msg.what in both branches.
         mToast = Toast.makeText(BaseApplication.baseApplication, msg.obj.toString(), msg.what);
         View layout = LayoutInflater.from(BaseApplication.baseApplication).inflate(R.layout.layout_toast, null);
         textView = (TextView) layout.findViewById(R.id.tv_toast);
         mToast.setView(layout);
      } else {
         // Cancelling the old toast first makes the new text replace the one on screen instead of
         // queuing behind it.
         mToast.cancel();
         mToast = Toast.makeText(BaseApplication.baseApplication, msg.obj.toString(), Toast.LENGTH_LONG);
         View layout = LayoutInflater.from(BaseApplication.baseApplication).inflate(R.layout.layout_toast, null);
         textView = (TextView) layout.findViewById(R.id.tv_toast);
         mToast.setView(layout);
      }
      mToast.setDuration(msg.what);
      textView.setText(msg.obj.toString());
      // Gravity values 0, 1 and 2 all centre the toast; any other value keeps the default
      // position.
      switch (msg.arg1) {
         case 0://居中
            mToast.setGravity(Gravity.CENTER, 0, 0);
            break;
         case 1: //居中
            mToast.setGravity(Gravity.CENTER, 0, 0);
            break;
         case 2://居中
            mToast.setGravity(Gravity.CENTER, 0, 0);
            break;
      }
      //显示Toast
      mToast.show();
   }

   private ToastUtils(Looper looper) {
      super(looper);
   }

   public static void show(int msgId) {
      // Resolved through the application instance, so BaseApplication.baseApplication must be set
      // before any call.
      show(BaseApplication.baseApplication.getResources().getString(msgId));
   }

   public static void show(CharSequence msg) {
      //默认短时间
      show(msg, Toast.LENGTH_SHORT);
   }

   public static void show(CharSequence msg, int duration) {
      //默认居中显示
      show(msg, duration, 0);
   }

   public static void show(int msgId, int duration) {
      show(BaseApplication.baseApplication.getString(msgId), duration, 0);
   }

   /**
    * 消息弹出
    *
    * @param msg
    * @param toastLength
    * @param gravity
    */
   public static void show(CharSequence msg, int toastLength, int gravity) {
      if (TextUtils.isEmpty(msg)) return;
      // Message.obtain takes a pooled message with what set to the duration, arg1 to the gravity
      // and obj to the text.
      toastTool.sendMessage(Message.obtain(toastTool, toastLength, gravity, 0, msg));

   }
}
