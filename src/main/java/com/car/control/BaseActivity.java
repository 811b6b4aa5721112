/*
 * Base activity plus static helpers that style the action bar and status bar. The action-bar
 * overloads all end in the four-argument setActionBarMidtitleAndUpIndicator, which shows an up
 * arrow, puts upTitle in the normal title slot and midTitle in a centered black custom TextView;
 * resetActionBar turns the arrow and the custom view off again. The shared static DEFAULT_TITLE,
 * filled from R.string.tab_preview in onCreate, is the fallback when no upTitle is given, so it
 * stays null until some BaseActivity has been created. onCreate also makes the status bar white.
 */
package com.car.control;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mibevel.rearviewmirror.R;
import com.mibevel.rearviewmirror.base.StatusBarUtil;

public class BaseActivity extends Activity {

    /***
     * BaseActivity default Title 默认的标题
     */
    public static String DEFAULT_TITLE;

    /***
     * set ActionBar title and custom title同时设置ActionBar的主标题和自定义标题
     * @param activity current activity 当前所在Activity
     * @param midTitle custom title 自定义标题
     * @param upDrawable up icon 返回上层按钮
     */
    public static void setActionBarMidtitleAndUpIndicator(Activity activity, String midTitle, int upDrawable) {
        // Passes a null upTitle, so the bar title falls back to DEFAULT_TITLE.
        setActionBarMidtitleAndUpIndicator(activity,midTitle,null,upDrawable);
    }

    public static void setActionBarMidtitleAndUpIndicator(Activity activity,String midTitle){
        setActionBarMidtitleAndUpIndicator(activity,midTitle,R.mipmap.icon_back);
    }

    public static void setActionBarMidtitleAndUpIndicator(View root,String title){
        // root's context must itself be an Activity; a wrapped context makes this cast throw
        // ClassCastException.
        setActionBarMidtitleAndUpIndicator((Activity)root.getContext(),title,R.drawable.back);
    }
    public static void setActionBarMidtitleAndUpIndicator(View root,int resTitle ,int resUpTitle){
        String upTitle = null;
        // A negative resUpTitle, such as -1, skips the lookup, so upTitle stays null and
        // DEFAULT_TITLE is used instead.
        if (resUpTitle>=0){
            upTitle = root.getContext().getString(resUpTitle);
        }
        setActionBarMidtitleAndUpIndicator((Activity)root.getContext(),root.getContext().getString(resTitle),upTitle,R.drawable.back);
    }
    public static void setActionBarMidtitleAndUpIndicator(View root,int resTitle ){
        setActionBarMidtitleAndUpIndicator((Activity)root.getContext(),root.getContext().getString(resTitle),R.drawable.back);
    }

    public static void setActionBarMidtitleAndUpIndicator(Activity activity,String title, String upTitle) {
        setActionBarMidtitleAndUpIndicator(activity,title,upTitle,R.drawable.back);
    }
    public static void setActionBarMidtitleAndUpIndicator(Activity activity, String midTitle, String upTitle, int upDrawable) {
        ActionBar actionBar = activity.getActionBar();
        // Activities without an action bar are left unchanged.
        if (actionBar==null)return;
        actionBar.setDisplayHomeAsUpEnabled(true);
        // An upDrawable of -1 or below keeps the default up indicator, and below API 18 the icon
        // is never changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && upDrawable > -1) {
            //setHomeAsUpIndicator Only Support Above 4.3
            actionBar.setHomeAsUpIndicator(upDrawable);
        }
        if (upTitle==null){
            upTitle = DEFAULT_TITLE;
        }
        // When both upTitle and DEFAULT_TITLE are null, the bar keeps whatever title it already
        // had.
        if (upTitle!=null){
            actionBar.setTitle(upTitle);
        }
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        // A new TextView is built on every call, and setCustomView replaces the previous one
        // rather than stacking them.
        TextView title = new TextView(activity);
        title.setText(midTitle);
        title.setTextColor(0xff000000);
        // getDimension already returns pixels, so the size is applied in px to avoid scaling it
        // twice.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.getResources().getDimension(R.dimen.title_size));
        actionBar.setCustomView(title,new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        actionBar.setDisplayShowCustomEnabled(true);
    }

    public static void setActionBarTitle(View view,String newTitle){
        Context context = view.getContext();
        // A view whose context is not an Activity is ignored.
        if (context instanceof Activity){
            ActionBar actionBar = ((Activity)context).getActionBar();
            if (actionBar==null)return;
            actionBar.setTitle(newTitle);
        }
    }

    /***
     * reset ActionBar to its default state 将ActionBar重置到未设置之前的状态
     * @param activity current activity 当前所在Activity
     */
    public static void resetActionBar(Activity activity) {
        resetActionBar(activity,0);
    }

    public static void resetActionBar(Activity activity,int resTitle){
        // The menu is rebuilt before the null check, so this happens even when there is no action
        // bar.
        activity.invalidateOptionsMenu();
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        // A resTitle of 0, which the one-argument overload passes, leaves the current title
        // unchanged.
        if (resTitle!=0){
            actionBar.setTitle(resTitle);
        }
        // This only hides the custom midTitle view; it stays attached until another setCustomView
        // call replaces it.
        actionBar.setDisplayShowCustomEnabled(false);
    }

    public static void invalidateOptionsMenu(View view){
        Context context = view.getContext();
        if (context instanceof Activity){
            Activity activity = (Activity)context;
            activity.invalidateOptionsMenu();
        }
    }

    public static void simpleAlertDialog(Context context, int resMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(resMessage);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while coloring the window is only printed, so onCreate goes on to the
        // StatusBarUtil calls.
        try {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.white));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        StatusBarUtil.setColor(this,  Color.WHITE);
        StatusBarUtil.setStatusBarLightMode(this);
        // Every BaseActivity overwrites this shared static on creation, so the fallback title is
        // the same for all screens.
        DEFAULT_TITLE = getString(R.string.tab_preview);
    }
}
