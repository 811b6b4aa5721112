package com.car.control.monitor;

import android.text.format.DateFormat;
import android.util.Log;

import com.car.cloud.Type;
import com.car.control.Config;
import com.car.control.util.DownloadTask;
import com.car.control.util.HttpDownloadManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmMsgManager {

    public static final String NO_MAPPING_KEY ="no_mapping_key";

    private static final String ROOT_PATH =Config.CARDVR_LOCK_PATH;
    private static final String ROOT_PATH_MONITOY = Config.CARDVR_MONITOR_CAPTURE_PATH;
    
    DownloadTask startDownloadTask;

    private String from = "lock";
    
    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public static interface PhotoFilePathNotifier {
        public void filePathNotifyPhoto(String... photoPath);
    }

    public static interface VideoFilePathNotifier {
        public void filePathNotifyVideo(String... videoPath);
    }

    private static AlarmMsgManager sIns;
    private static final String TAG = "AlarmMsgManager";

    /**
     * Returns null until create() has run, and create() replaces any earlier instance.
     */
    public static AlarmMsgManager instance(){
        return sIns;
    }

    public static void create() {
        sIns = new AlarmMsgManager();
    }

    public void getFilePath(final Type.MsgInfo mi, final PhotoFilePathNotifier notifierPhoto
                            , final VideoFilePathNotifier notifierVideo
                            , final HttpDownloadManager.OnDownloadListener listener){

        new Thread(new Runnable(){

            @Override
            public void run() {
                try {
                    JSONObject jso = new JSONObject(mi.content);

                    // A key that is absent yields NO_MAPPING_KEY, which is also the string the
                    // notifiers receive for that slot.
                    String photoUrlFront = jso.optString("imgurl", NO_MAPPING_KEY);
                    String photoUrlBack = jso.optString("imgurlrear",NO_MAPPING_KEY);
                    String photoUrlInside = jso.optString("imgurlinside",NO_MAPPING_KEY);
                    String videoUrlFront = jso.optString("videourl",NO_MAPPING_KEY);
                    String videoUrlBack = jso.optString("videourlrear",NO_MAPPING_KEY);
                    String videoUrlInside = jso.optString("videourlinside",NO_MAPPING_KEY);
                    Log.d(TAG, "get photoFront url:" + photoUrlFront);
                    Log.d(TAG, "get photoRear url:" + photoUrlBack);
                    Log.d(TAG, "get photoInside url:" + photoUrlInside);
                    Log.d(TAG, "get videoFront url:" + videoUrlFront);
                    Log.d(TAG, "get videoRear url:" + videoUrlBack);
                    // The video branch wins as soon as any single video key is present, and photos
                    // are then not downloaded at all.
                    if(videoUrlFront.equals(NO_MAPPING_KEY)
                            && videoUrlBack.equals(NO_MAPPING_KEY)
                            && videoUrlInside.equals(NO_MAPPING_KEY)){
                        String fileNameFront,fileNameBack,fileName3rd;
                        // startsWith("http") accepts both http and https URLs.
                        if(photoUrlFront.startsWith("http")){
                            fileNameFront = DateFormat.format("Fyyyy_MM_dd_HHmmss", new Date()).toString()+".jpg";
                            // Downloads go through the current singleton, so its from value
                            // chooses the directory, not necessarily that of the instance this
                            // method was called on.
                            sIns.startDownloadFile(photoUrlFront, fileNameFront, listener);
                        }
                        if(photoUrlBack.startsWith("http")){
                            fileNameBack = DateFormat.format("Byyyy_MM_dd_HHmmss", new Date()).toString()+".jpg";
                            sIns.startDownloadFile(photoUrlBack, fileNameBack, listener);
                        }
                        if(photoUrlInside.startsWith("http")){
                            fileName3rd = DateFormat.format("Iyyyy_MM_dd_HHmmss",new Date()).toString()+".jpg";
                            sIns.startDownloadFile(photoUrlInside,fileName3rd,listener);
                        }
                        // The notifier runs on this worker thread, after the download requests
                        // have been issued. It receives the three photo strings in front, rear,
                        // inside order.
                        if(notifierPhoto != null)
                            notifierPhoto.filePathNotifyPhoto(photoUrlFront, photoUrlBack, photoUrlInside);
                    }else{
                        // Video files are named like F + yyyy_MM_dd_HHmmss + .tstmp, formatted
                        // with Locale.US so the digits stay ASCII.
                        if(videoUrlFront.startsWith("http"))
                            sIns.startDownloadFile(videoUrlFront, "F" + new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.US).format(new Date()) + ".tstmp", listener);
                        if(videoUrlBack.startsWith("http"))
                            sIns.startDownloadFile(videoUrlBack, "B" + new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.US).format(new Date()) + ".tstmp", listener);
                        if(videoUrlInside.startsWith("http"))
                            sIns.startDownloadFile(videoUrlInside, "I" + new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.US).format(new Date()) + ".tstmp", listener);
                        if(notifierVideo != null)
                            notifierVideo.filePathNotifyVideo(videoUrlFront, videoUrlBack, videoUrlInside);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a parse failure each non-null notifier gets three NO_MAPPING_KEY entries.
                    if(notifierPhoto != null)
                        notifierPhoto.filePathNotifyPhoto(NO_MAPPING_KEY, NO_MAPPING_KEY, NO_MAPPING_KEY);
                    if(notifierVideo != null)
                        notifierVideo.filePathNotifyVideo(NO_MAPPING_KEY, NO_MAPPING_KEY, NO_MAPPING_KEY);
                }
            }
        }).start();

    }

    /**
     * Synchronized so that concurrent getFilePath threads cannot interleave the cancel-then-create
     * steps on the same file name.
     */
    private synchronized String startDownloadFile(String urlOrigin, String filePath,
                                     HttpDownloadManager.OnDownloadListener listener) {
        // Names have one-second resolution, so a second request in the same second reuses the
        // name. The earlier task is cancelled and replaced.
        DownloadTask task = HttpDownloadManager.instance().getDownloadTask(filePath);
        if (null!=task) {
            HttpDownloadManager.instance().cancelDownload(task);
        }
        if("monitor".equals(from)){
        	// startDownloadTask is overwritten on every call and only ever holds the most recent
        	// task.
        	startDownloadTask = new DownloadTask(filePath, listener, urlOrigin,ROOT_PATH_MONITOY);
        }else{
        	startDownloadTask = new DownloadTask(filePath, listener, urlOrigin, ROOT_PATH);
        }
        HttpDownloadManager.instance().requestMultiDownload(startDownloadTask);
        return filePath;
    }


}
