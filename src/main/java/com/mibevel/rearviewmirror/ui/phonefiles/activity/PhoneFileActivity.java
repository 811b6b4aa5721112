/*
 * Hosts a PhoneFilesView inside the activity layout and connects it to the activity's back button,
 * bottom bar and share UI. process builds the view, wires the share, delete and back buttons, and
 * registers with EventBus, which onDestroy undoes. The view reports back through the phoneCallBack
 * field: it toggles the bottom bar and hands over the file list and MIME type that the share
 * methods later read from mShareFileUriList and mShareFileMimeType. A "showshareDialog" bus
 * message shares those files through ShareUtil, while showshareDialog shows a reusable popup with
 * per-target buttons.
 */
package com.mibevel.rearviewmirror.ui.phonefiles.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.car.common.util.FileMediaType;
import com.car.control.PhoneFilesView;
import com.car.control.share.ShareUtil;
import com.mibevel.rearviewmirror.R;
import com.mibevel.rearviewmirror.base.BaseActivity;
import com.mibevel.rearviewmirror.base.StatusBarUtil;
import com.mibevel.rearviewmirror.ui.camerapreview.event.MessageEvent;
import com.mibevel.rearviewmirror.ui.phonefiles.callback.phoneCallBack;
import com.mibevel.rearviewmirror.ui.phonefiles.utils.DialogUtil;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.File;
import java.util.ArrayList;

public class PhoneFileActivity extends BaseActivity {
    private static final String TAG = "Car_PhoneFile";
    ImageButton img_qq;
    ImageButton img_wx;
    ImageButton img_friend;
    Button bt_cancel;
    private ImageView img_del, img_shar;
    private RelativeLayout mbottomview;
    private RelativeLayout mMaincameraPhonefile;
    PopupWindow popupWindow;
    PhoneFilesView mphoneFilesview;
    ImageView img_back;
    RelativeLayout pop_main;

    /**
     * Starts as the MIME type for all files and is replaced, together with mShareFileUriList,
     * whenever the files view calls shareFiles.
     */
    private String mShareFileMimeType = FileMediaType.getOpenMIMEType(FileMediaType.TYPE_ALL);// 分享文件的MIME类型
    /**
     * Null until the files view first calls shareFiles; every share method passes it to ShareUtil
     * as it is.
     */
    private ArrayList<File> mShareFileUriList = null;

    @Override
    protected int loadContentLayout() {
        return R.layout.activity_phone_file;
    }

    @Override
    protected void process(Bundle savedInstanceState) {
        // The view is created in code and added to the container below rather than inflated from
        // the layout.
        PhoneFilesView phoneFilesview = new PhoneFilesView(this);
        mMaincameraPhonefile = (RelativeLayout) findViewById(R.id.phone_file_main);
        mbottomview = (RelativeLayout) findViewById(R.id.phone_files_bottom);
        // Setting a listener, even a null one, makes the bar clickable, so taps on it are consumed
        // instead of falling through to the views behind it.
        mbottomview.setOnClickListener(null);
        img_shar = (ImageView) findViewById(R.id.phone_file_share);
        img_shar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mphoneFilesview != null) {
                    // The files view performs the share itself; the activity only forwards the
                    // tap.
                    mphoneFilesview.share();//处理分享功能
                }
            }
        });
        img_del = (ImageView) findViewById(R.id.phone_file_delete);
        img_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show dialog
                DeleteFiles();
            }
        });
        // Hidden until the files view calls showbottomBar through phoneCallBack; INVISIBLE keeps
        // the bar's layout space.
        mbottomview.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mMaincameraPhonefile.addView(phoneFilesview, layoutParams);

        // Every click handler, onResume and onBackPressed reach the view only through this field.
        mphoneFilesview = phoneFilesview;
        phoneFilesview.onActivityCreate(savedInstanceState);
        phoneFilesview.setActivate(true);
        // From here on the view can show or hide the bottom bar and set the files to share.
        phoneFilesview.setCallBack(phoneCallBack);
        phoneFilesview.setVisibility(View.VISIBLE);
        init();
        // Pairs with the unregister in onDestroy; without it onMessageEvent is never called.
        EventBus.getDefault().register(this);

        StatusBarUtil.setColor(this, 0xFFFFFFFF);
        StatusBarUtil.setStatusBarLightMode(this);
    }

    /**
     * Delivered on the main thread whatever thread posts the event. Only the exact text
     * "showshareDialog" triggers a share, and it goes straight to shareToOthers rather than
     * opening the popup from showshareDialog; other messages are only logged.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onMessageEvent(MessageEvent messageEvent) {
        Log.i(TAG, "onMessageEvent  message is = " + messageEvent.getMessage());
        if ("showshareDialog".equals(messageEvent.getMessage())) {
            shareToOthers();
        }
    }

    private void DeleteFiles() {
        // Deletion happens only in the positive callback, through the files view; the negative
        // callback is empty.
        DialogUtil.showAlertDialog(getActivity(), R.mipmap.icon_back, getResources().getString(R.string.delete_file_title), getResources().getString(R.string.delete_file_content),
                getResources().getString(R.string.delete), getResources().getString(R.string.cancel), true, new DialogUtil.AlertDialogBtnClickListener() {
                    @Override
                    public void clickNegative() {

                    }

                    @Override
                    public void clickPositive() {
                        if (mphoneFilesview != null) {
                            mphoneFilesview.DeleteFile();
                        }
                    }
                });

    }

    private void showbottom() {
        mbottomview.setVisibility(View.VISIBLE);
    }

    private void hidebottom() {
        mbottomview.setVisibility(View.INVISIBLE);
    }

    private void init() {
        img_back = (ImageView) findViewById(R.id.phone_file_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deactivates the view before finishing, undoing the setActivate(true) made in
                // process.
                mphoneFilesview.setActivate(false);
                PhoneFileActivity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The files view gets the first chance at the back key; the activity finishes only when it
        // returns false.
        if (mphoneFilesview.onBackPressed()) {
            return;
        }

        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mphoneFilesview != null) {
            // Reloads the view's contents each time the activity comes to the foreground,
            // including the first time after process.
            mphoneFilesview.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the default bus keeps a reference to the destroyed activity and keeps
        // delivering events to it.
        EventBus.getDefault().unregister(this);
    }

    public void showshareDialog() {
        //设置contentView
        View contentView = LayoutInflater.from(this).inflate(R.layout.show_share_alert_dialog, null);

        // The popup and its button listeners are built once and reused; on later calls the newly
        // inflated contentView is not attached to anything.
        if (popupWindow == null) {
            // Full screen and focusable, so it receives touches and the back key while shown.
            popupWindow = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(null);
            //设置各个控件的点击响应
            bt_cancel = (Button) contentView.findViewById(R.id.share_dialog_cancel);
            bt_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
            img_wx = (ImageButton) contentView.findViewById(R.id.share_weixin);
            img_wx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each share button sends the current file list to one target, then dismisses
                    // the popup, which restores the window alpha through the dismiss listener.
                    shareToWechat();
                    popupWindow.dismiss();
                }
            });
            img_friend = (ImageButton) contentView.findViewById(R.id.share_friends);
            img_friend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareToPengYouQuan();
                    popupWindow.dismiss();
                }
            });
            img_qq = (ImageButton) contentView.findViewById(R.id.share_qq);
            img_qq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareToQQ();
                    popupWindow.dismiss();
                }
            });
            // Tapping the popup's root outside the buttons also closes it.
            pop_main = (RelativeLayout) contentView.findViewById(R.id.share_pop_main);
            pop_main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
        }
        //显示PopupWindow
        final int offset = 0;
        View rootView = mMaincameraPhonefile;
        popupWindow.showAtLocation(rootView, Gravity.CENTER, offset, offset);
        // Dims the activity window to half opacity while the popup is up; the dismiss listener set
        // next returns it to 1.
        BackgroudAlpha(0.5f);// 设置顶层布局的透明度
        // Each call installs a new listener in place of the previous one.
        popupWindow.setOnDismissListener(new popupwindowdismisslistener());// 设置PopupWindow消失的监听
    }

    /**
     * Restores full opacity however the popup closes: cancel, a share button, the background or an
     * outside touch.
     */
    class popupwindowdismisslistener implements PopupWindow.OnDismissListener {

        @Override
        public void onDismiss() {
            // 在dismiss中恢复透明度
            BackgroudAlpha(1f);
        }
    }

    private void BackgroudAlpha(float f) {
        // Alpha applies to the whole activity window, and the change takes effect only once the
        // attributes are passed back through setAttributes.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = f;
        getWindow().setAttributes(lp);
    }

    private void shareToWechat() {
        Log.i(TAG, "shareToWechat");
        ShareUtil.shareFileToWechat(this, mShareFileUriList, mShareFileMimeType);
    }

    private void shareToPengYouQuan() {
        Log.i(TAG, "shareToPengYouQuan");
        Log.i(TAG, "shareToPengYouQuan:mShareFileUriList=" + mShareFileUriList.toString() + ",mShareFileMimeType=" + mShareFileMimeType);
        ShareUtil.shareFileToPengYouQuan(this, mShareFileUriList, mShareFileMimeType);
    }

    private void shareToOthers() {
        Log.i(TAG, "shareToOthers");
        // Calls the one-argument overload with a null package name.
        shareToOthers(null);
    }

    private void shareToQQ() {
        Log.i(TAG, "shareToQQ");
        ShareUtil.shareFileToQQ(this, mShareFileUriList, mShareFileMimeType);
    }

    /**
     * The files view's only link back to the activity: two methods toggle the bottom bar, and
     * shareFiles just stores the list and MIME type for the share methods without sharing anything
     * itself.
     */
    private phoneCallBack phoneCallBack = new phoneCallBack() {
        @Override
        public void showbottomBar() {
            showbottom();
        }

        @Override
        public void hidebottomBar() {
            hidebottom();
        }

        @Override
        public void shareFiles(ArrayList<File> fileUri, String mime) {
            mShareFileUriList = fileUri;
            mShareFileMimeType = mime;
        }
    };

    /**
     * 分享文件
     *
     * @param packageName 目标应用的包名
     */
    private void shareToOthers(String packageName) {
        // Uses whatever list and MIME type shareFiles last stored.
        ShareUtil.shareFileToOthers(this, packageName, mShareFileUriList, mShareFileMimeType);
    }
}
