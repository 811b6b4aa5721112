/*
 * Uploads rd_, ed_ and zd_ files from the app's files directory to OSS. The constructor starts a
 * looper thread through LooperRunnable and, unless more than 20 entries have built up (those files
 * are then deleted instead), schedules NetworkCheckTask. Once online, that task messages
 * OssInitHandler, which creates ossClient with tokens from requestToken and calls uploadFiles.
 * uploadStatus is shared with these classes: -1 until the first network check, 0 after it, and 1
 * or 2 once a zd_ file has been held back, which stops zd_ uploads.
 */
package com.drarilio.adas;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class UploadManager {
    OSS ossClient;
    Handler handler; // oss 初始化 回调Handler
    Context mContext;
    String TAG = UploadManager.class.getSimpleName();
    private String bucketName = "examplecorp";
    private String objectKeyPrefix;
    private String cachedValue;
    int uploadStatus = -1;

    private Runnable looperRunnable = new LooperRunnable(this);
    Thread workerThread = new Thread(looperRunnable);

    public UploadManager(Context context) {
        mContext = context;
        // The major version is the part before the first dot: "11.0.4" gives 11, so the else
        // branch runs and keys start with examplecorp/ followed by the date in the merge-merchant
        // bucket.
        if (Integer.valueOf("11.0.4".split("\\.")[0]) < 10) {
            bucketName = "examplecorp";
            objectKeyPrefix = AppUtils.currentDateString() + "/";
        } else {
            bucketName = "merge-merchant";
            objectKeyPrefix = "examplecorp/" + AppUtils.currentDateString() + "/";
        }
        workerThread.start();
        File dFile = new File(context.getFilesDir().toString());
        File[] dFiles = dFile.listFiles();
        // More than 20 entries, counting every file and directory, triggers a purge of rd_/ed_/zd_
        // files; the early return means this instance schedules no network check and no upload.
        if (dFiles.length > 20) {
            for (int j = 0; j < dFiles.length; j++) {
                File file = dFiles[j];
                if (!file.isFile()) {
                    continue;
                }
                if (file.getName().startsWith("rd_")
                        || file.getName().startsWith("ed_")
                        || file.getName().startsWith("zd_")) {
                    file.delete();
                }
            }
            return;
        }
        Timer timer = new Timer();
        // 网络连接定时器
        timer.schedule(new NetworkCheckTask(this, timer), 20 * 1000, 10 * 1000);
        cachedValue = "";
    }

    // 判断网络是否连接
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Counts a connecting network as connected, unlike AppUtils.isNetworkAvailable.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    // 获取密钥
    final String requestToken() throws IOException {
        // The device code is refreshed before it is sent; the form also carries the version,
        // merchant id and the uuid loaded by DeviceAuthManager.
        AdasInterface.sDeviceCode = AppUtils.getDeviceCode(mContext);
        List<NameValuePair> params = new ArrayList<>(); // HttpPost传递的参数
        params.add(new BasicNameValuePair("imei", AdasInterface.sDeviceCode));
        params.add(new BasicNameValuePair("version", "11.0.4"));
        params.add(new BasicNameValuePair("merchantid", "MERCHANT_ID_PLACEHOLDER"));
        params.add(new BasicNameValuePair("uuid", AdasInterface.sUuid));
        HttpPost httpPost = new HttpPost("https://sdk.example/token_requst");
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
        AppUtils.logDebug(TAG, "request params :" + EntityUtils.toString(entity));
        httpPost.setEntity(entity);
        HttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
        String retSrc;
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            AppUtils.logDebug(TAG, "HttpPost Return code : " + httpResponse.getStatusLine().getStatusCode());
            // Any status other than 200 returns "", so FederationTokenProvider fails to parse it
            // and yields no token; network errors propagate as IOException.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                retSrc = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                AppUtils.logDebug(TAG, "HttpPost response received");
            } else {
                AppUtils.logDebug(TAG, "HttpPost Error!");
                retSrc = "";
            }
        } finally {
            // Shutting down the connection manager in finally releases the client's connections
            // whether or not execute threw.
            httpClient.getConnectionManager().shutdown();
        }
        return retSrc;
    }

    public void uploadFiles(String path) {
        // One request object is reused: the file path, object key and metadata are set again for
        // each upload below.
        PutObjectRequest put = new PutObjectRequest(bucketName, "", "");
        // 文件元信息的设置是可选的
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType("application/octet-stream"); // 设置content type
        metadata.addUserMetadata("x-oss-meta-name1", "value1"); // 自定义元信息
        File dFile = new File(path);
        File[] dFiles = dFile.listFiles();
        for (int j = 0; j < dFiles.length; j++) {
            File file = dFiles[j];
            if (!file.isFile()) {
                continue;
            }
            // The first pass prepares files: zd_ names are validated and may be held back, then
            // files not ending in .gz are converted or compressed.
            if (file.getName().startsWith("rd_")
                    || file.getName().startsWith("ed_")
                    || file.getName().startsWith("zd_")) {
                // 校验文件名格式
                if (file.getName().startsWith("zd_")) {
                    String fName = file.getName();
                    if (fName.contains("_")) {
                        String[] temp = fName.split("_");
                        int length = temp.length;
                        AppUtils.logDebug(TAG, "-split length-----------------------------------" + length);
                        // A zd_ name must split into exactly six parts, with part 1 longer than 9
                        // characters and part 2 one character, e.g. zd_1234567890_3_a_b_c.
                        // Anything else, including non-digit parts 1 or 2, is deleted.
                        if (length != 6
                                || temp[1].length() <= 9
                                || temp[2].length() != 1) {
                            file.delete();
                            continue;
                        }

                        long timeLong;
                        int temp2;
                        try {
                            timeLong = Long.parseLong(temp[1]);
                            temp2 = Integer.parseInt(temp[2]);
                        } catch (NumberFormatException e) {
                            file.delete();
                            continue;
                        }
                        long nowTime = System.currentTimeMillis() / 1000L;
                        // 475200 s is 5.5 days. A zd_ file stamped 2 days ago (172800 s) is held
                        // back, and uploadStatus moves from 0 to 1, or to 2 when part 2 is 9; once
                        // uploadStatus is above 0, every later zd_ file is held back whatever its
                        // age.
                        if ((nowTime - timeLong < 475200) || uploadStatus > 0) {
                            AppUtils.logDebug(TAG, "cannt transmit image!" + file.getName());
                            if (uploadStatus == 0) {
                                uploadStatus = 1;
                            }
                            if (temp2 == 9) {
                                uploadStatus = 2;
                            }
                            continue;
                        }
                    }
                }
                // 已压缩文件不处理
                if (!file.getName().endsWith(".gz")) {
                    // zd_ files go through YuvFileUtils.convertYuvFileToJpeg and rd_/ed_ files
                    // through compressFile; failures are only printed, so the loop goes on with
                    // the next file.
                    if (file.getName().startsWith("zd_")) {
                        try {
                            YuvFileUtils.convertYuvFileToJpeg(file);
                        } catch (IOException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        try {
                            YuvFileUtils.compressFile(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // 需要重新获得list进行上传
        File dFiles1 = new File(path);
        // The directory is listed again so that the upload sees it as the first pass left it.
        File[] temp = dFiles1.listFiles();
        AppUtils.logDebug(TAG, "-----------------------------------------------------" + temp.length);
        int uploadCount = 0;
        for (int j = 0; j < temp.length; j++) {
            File file = temp[j];
            // 单次最多上传11个文件
            if (uploadCount > 10) {
                return;
            }
            // Held-back state from the first pass suppresses every zd_ upload, including zd_ files
            // that passed the age check.
            if (file.getName().startsWith("zd_") && uploadStatus > 0) {
                continue;
            }
            if (!file.isFile()) {
                continue;
            }
            // 只上传 rd_/ed_/zd_ 前缀的文件
            if (!file.getName().startsWith("rd_")
                    && !file.getName().startsWith("ed_")
                    && !file.getName().startsWith("zd_")) {
                continue;
            }
            // The count goes up before putObject, so failed uploads also use up the limit.
            uploadCount++;
            put.setUploadFilePath(file.getAbsolutePath());
            put.setObjectKey(objectKeyPrefix + file.getName());
            put.setMetadata(metadata);
            try {
                // putObject blocks; on success the local copy is deleted, and on ClientException
                // or ServiceException it is kept for a later run.
                ossClient.putObject(put);
                AppUtils.logInfo("UploadSuccess");
                // 上传成功后删除
                AppUtils.logInfo("-delete" + temp.length);
                file.delete();
            } catch (ClientException e) {
                e.printStackTrace();
            } catch (ServiceException e) {
                e.printStackTrace();
            }
            AppUtils.logDebug(TAG, "transmit image!" + file.getName());
        }
    }

    public int getUploadStatus() {
        return uploadStatus;
    }
}
