/*
 * Points an intent at a file and picks the URI form by Android version: a content URI from this
 * provider on N and later, a plain file URI before that.
 */
package com.mibevel.rearviewmirror.ui.main.widget.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 安装包的 FileProvider: 7.0 及以上用 content:// 并授予读(写)权限, 以下用 file://
 */
public class InstallApkFileProvider extends FileProvider {

    public static void setIntentDataAndType(Context context, Intent intent, String type, File file, boolean writeAble) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a provider declared under that name, and getUriForFile
            // throws if the file lies outside the provider's configured paths.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".installapkfileprovider", file);
            intent.setDataAndType(uri, type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (writeAble) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            intent.setDataAndType(Uri.fromFile(file), type);
        }
    }
}
