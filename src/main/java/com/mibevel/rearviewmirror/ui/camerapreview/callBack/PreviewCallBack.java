/*
 * Single-method callback a caller uses to ask its host to show the wifi dialog.
 */
package com.mibevel.rearviewmirror.ui.camerapreview.callBack;

public interface PreviewCallBack {
    /**
     * 弹出wifi界面
     */
    public void showwifiDialog();
}
