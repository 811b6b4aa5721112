/*
 * Lets the files view toggle its host's bottom bar and hand over files to share.
 */
package com.mibevel.rearviewmirror.ui.phonefiles.callback;

import java.io.File;
import java.util.ArrayList;

public interface phoneCallBack {
    void showbottomBar();
    void hidebottomBar();
    public void shareFiles(ArrayList<File> fileUri, String mime);
}
