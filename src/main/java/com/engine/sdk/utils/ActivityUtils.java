/*
 * Static helpers that build an explicit Intent for an Activity class and launch it from a Context,
 * Activity or Fragment. Depending on the overload they add extras, flags or a request code. The
 * Context-based startActivity overloads all funnel into one method, which ignores a null context
 * and treats 28888 as "set no flags".
 */
package com.engine.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

/**
 * 跳转
 */

public class ActivityUtils {
    public static void startActivityNewTask(Context context, Class<? extends Activity> cls, Bundle bundle) {
        Intent in = new Intent(context, cls);
        // NEW_TASK lets the activity start from a non-Activity context; setFlags replaces any
        // flags set earlier.
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.putExtras(bundle);
        context.startActivity(in);
    }

    public static void startActivitySingleTask(Context context, Class<? extends Activity> cls) {
        Intent in = new Intent(context, cls);
        // NEW_TASK together with CLEAR_TASK clears the target task before launching, so the new
        // screen becomes that task's only activity; no extras are passed.
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(in);
    }

    /**
     * Activity 跳转
     */
    public static void startActivityForResult(Context activity, int requestCode, Class<? extends Activity> cls) {
        // The Context is cast to Activity, so passing a non-Activity context throws
        // ClassCastException.
        Intent in = new Intent();
        in.setClass(activity, cls);
        ((Activity) activity).startActivityForResult(in, requestCode);
    }

    /**
     * Activity 跳转
     */
    public static void startActivityForResult(Context activity, int requestCode, Parcelable obj, Class<? extends Activity> cls) {
        Intent in = new Intent();
        Bundle bundle = new Bundle();
        // The parcelable is stored under its runtime class's full name, so the receiver must read
        // it using that same class name as the key.
        bundle.putParcelable(obj.getClass().getName(), obj);
        in.putExtras(bundle);
        in.setClass(activity, cls);
        ((Activity) activity).startActivityForResult(in, requestCode);
    }

    /**
     * Activity 跳转
     */
    public static void startActivityForResult(Context activity, int requestCode, Bundle obj, Class<? extends Activity> cls) {
        Intent in = new Intent(activity, cls);
        in.putExtras(obj);
        ((Activity) activity).startActivityForResult(in, requestCode);
    }

    public static void startActivityForResult(Fragment fragment, int requestCode, Bundle obj, Class<? extends Activity> cls) {
        // The intent is built against the host activity but started through the fragment, so the
        // result returns to the fragment's onActivityResult.
        Intent in = new Intent(fragment.getActivity(), cls);
        in.putExtras(obj);
        fragment.startActivityForResult(in, requestCode);
    }

    /**
     * Activity 跳转
     */
    public static void startActivityForResult(Fragment fragment, int requestCode, Class<? extends Activity> cls) {
        Intent in = new Intent(fragment.getActivity(), cls);
        fragment.startActivityForResult(in, requestCode);
    }

    public static void startActivity(Context activity, Class<? extends Activity> cls) {
        // 28888 is the "no flags" sentinel, so the intent keeps its default flags.
        startActivity(activity, null, 28888, cls);
    }

    public static void startActivity(Context activity, int flag, Class<? extends Activity> cls) {
        startActivity(activity, null, flag, cls);
    }


    public static void startActivity(Context activity, Bundle obj, Class<? extends Activity> cls) {
        startActivity(activity, obj, 28888, cls);
    }

    /**
     * Shared path for the Context overloads: a null context does nothing, a null bundle adds no
     * extras, and any flag other than 28888 replaces the intent's flags.
     */
    public static void startActivity(Context activity, Bundle obj, int flag, Class<? extends Activity> cls) {
        if (activity == null) return;
        Intent intent = new Intent(activity, cls);
        if (obj != null) intent.putExtras(obj);
        // 28888 表示不设置 flag
        if (flag != 28888) intent.setFlags(flag);
        activity.startActivity(intent);
    }


}
