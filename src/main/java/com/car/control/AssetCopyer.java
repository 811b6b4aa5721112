/*
 * Copies the files in the app's "sound" asset folder into a "sound" directory under
 * Config.CARDVR_CACHE_PATH on a background thread, and reports that directory's path. initialize
 * builds the one static instance, whose constructor reads a default shared-preferences flag and
 * starts the copy only when the flag is false. getMusicPath goes through that static instance, so
 * initialize must run first or it throws a NullPointerException. Each file is written to a ".tmp"
 * sibling and renamed only after a full copy, so a file under its final name is a finished copy.
 */
package com.car.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopyer {
    private static final String TAG = "CarSvc_AssetCopyer";
    /**
     * The constructor only reads this key; if it is stored as true, copying is skipped.
     */
    private static final String KEY_ASSET_COPY = "key_asset_copy";
    private static final String DIR_NAME = "sound";
    /**
     * Each call to initialize replaces this instance and may start another copy thread.
     */
    private static AssetCopyer mAssetCopyer;
    private Context mContext;

    private AssetCopyer(Context context){
        mContext = context;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean copyed= sp.getBoolean(KEY_ASSET_COPY,false);
        if (!copyed){
            copyAsset2SD();
        }
    }

    public static void initialize(Context context){
        mAssetCopyer = new AssetCopyer(context);
    }

    public static String getMusicPath(){
        return mAssetCopyer.getDiskCacheDir(mAssetCopyer.mContext, DIR_NAME).getAbsolutePath();
    }

    private void copyAsset2SD() {
        Thread copyth = new Thread() {
            @Override
            public void run() {
                File dir = getDiskCacheDir(mContext, DIR_NAME);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                AssetManager am = mContext.getAssets();
                InputStream is;
                OutputStream os;
                try {
                    // Names are relative to the "sound" asset folder, so each is opened below as
                    // "sound/<name>".
                    String[] mp3names = am.list(DIR_NAME);
                    for (String mp3name : mp3names) {
                        File musicfilest = new File(dir, mp3name);
                        // Files already present under their final name are skipped, so a later run
                        // copies only what is missing or was left unfinished.
                        if (!musicfilest.exists()) {
                            // copy to a temporary file first, then rename once complete
                            File musicfileend = new File(dir, mp3name + ".tmp");
                            is = am.open(DIR_NAME + File.separator + mp3name);
                            try {
                                os = new FileOutputStream(musicfileend);
                            } catch (IOException e) {
                                // The asset stream is closed here because copyFile, which normally
                                // closes it, will not run; the rethrow reaches the outer catch,
                                // which logs it and ends the loop for all remaining files.
                                is.close();
                                throw e;
                            }
                            if (copyFile(is, os)) {
                                musicfileend.renameTo(musicfilest);
                            }
                            // After a successful rename the temp file is gone, so this delete runs
                            // only when the copy failed or renameTo returned false.
                            if (musicfileend.exists()) {
                                musicfileend.delete();
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "IOException" + e);
                }
            }
        };
        copyth.start();
    }

    private File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath =Config.CARDVR_CACHE_PATH;
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, and closes both streams in the finally
     * block whether or not the copy worked. It returns false for a null stream, without closing
     * either, or for any exception during copying, and true otherwise.
     */
    private boolean copyFile(InputStream in, OutputStream out) {
        if (in == null || out == null) {
            return false;
        }
        byte[] buffer = new byte[1024];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Log.i(TAG,"Exception:"+e);
            e.printStackTrace();
            return false;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
