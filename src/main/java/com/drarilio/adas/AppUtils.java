/*
 * Static helpers shared by the other classes: logging gated by one global flag, small read and
 * write routines for files such as Uuid and SecretKey in the app's files directory, device
 * identifiers, a connectivity check and an uppercase MD5 hex digest. The only state is
 * loggingEnabled and the lazily opened log writer, which logDebug feeds through appendLog and
 * closeLogWriter closes. The text readers and writers swallow I/O errors, so callers must treat a
 * null or empty result as absent data.
 */
package com.drarilio.adas;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class AppUtils {
    private static String TAG = AppUtils.class.getSimpleName();
    /**
     * Global switch read on every call; while false, none of the log helpers write to logcat or to
     * the log file.
     */
    public static boolean loggingEnabled = false;

    /**
     * The only helper that also writes to the log file, through appendLog, besides logging to
     * logcat at debug level.
     */
    public static void logDebug(String tag, String text) {
        if (loggingEnabled) {
            Log.d(tag, text);
            appendLog(text);
        }
    }

    public static void logInfo(String text) {
        if (loggingEnabled) {
            Log.i("Adas", text);
        }
    }

    public static void log(String text) {
        logInfo(text);
    }

    public static void log(String tag, String text) {
        if (loggingEnabled) {
            Log.i(tag, text);
        }
    }

    public static void logTag(String tag, String text) {
        logDebug(tag, text);
    }

    public static void debug(String text) {
        if (loggingEnabled) {
            Log.d("Adas", text);
        }
    }

    // 复制assets中的文件
    public static void copyAssetToFile(Context context, String fileName) throws IOException {
        // 得到data/data/应用包名/files/目录，之后都称作data路径
        String targetFileName = context.getFilesDir() + File.separator + fileName;
        logDebug(TAG, "target file name is : " + targetFileName);
        File targetFile = new File(targetFileName);
        // An existing target is kept as it is, so a changed asset is never copied again under the
        // same name.
        if (targetFile.exists()) {
            logDebug(TAG, "target file is exists!");
            return;
        }
        // Copying into a .tmp file and renaming at the end means the target name only appears once
        // the copy is complete; an interrupted copy leaves just the .tmp file, which the next call
        // truncates and rewrites.
        File tempFile = new File(targetFileName + ".tmp");
        InputStream is = context.getAssets().open(fileName); // 获得资源assets中的文件
        BufferedInputStream bis = new BufferedInputStream(is);
        // 创建临时文件，等待写入，完成后再重命名为目标文件
        ensureFileExists(tempFile.getPath());
        BufferedOutputStream bos = null;
        try {
            FileOutputStream fos = new FileOutputStream(tempFile);
            bos = new BufferedOutputStream(fos);
            byte[] buffer = new byte[4 * 1024];
            int len;
            while ((len = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, len); // 将assets文件中内容写入data文件中
            }
            bos.flush();
        } finally {
            // The nested finally closes the output even if closing the input throws.
            try {
                bis.close();
            } finally {
                if (bos != null) {
                    bos.close();
                }
            }
        }
        // renameTo reports failure by its return value, not by an exception, so it is turned into
        // an IOException here, and the .tmp file stays behind.
        if (!tempFile.renameTo(targetFile)) {
            throw new IOException("rename failed: " + tempFile.getPath());
        }
    }

    /**
     * Returns false only when the file already existed, and true otherwise, even if createNewFile
     * failed and only printed its exception.
     */
    public static boolean ensureFileExists(String path) {
        File fileName = new File(path);
        if (fileName.exists()) {
            logDebug(TAG, "target file is exists!");
            return false;
        }
        // The path must contain '/': with none, lastIndexOf gives -1 and substring throws. For a
        // path ending in "/files/Uuid", the parent is everything before "/Uuid".
        String dir = path.substring(0, path.lastIndexOf("/"));
        File fileDir = new File(dir);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        try {
            fileName.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    // 读取本地密钥key
    public static String readFileText(String filePath) {
        FileInputStream input = null; // 读缓存密钥操作
        String cachedValue = null;
        try {
            input = new FileInputStream(filePath);
            // Sizes the buffer from available() and does a single read, which suits small local
            // files; a missing file makes the constructor throw and the method return null.
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            cachedValue = new String(buffer, "UTF-8");
            logDebug(TAG, "get local secretKey is : ***");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return cachedValue;
    }

    // 把密钥key写入文件
    public static void writeSecretKey(String filePath, String msg) {
        FileWriter writer = null; // 写缓存密钥key操作
        // Parent directories are created first; FileWriter with append set to false then replaces
        // any previous content.
        ensureFileExists(filePath);
        try {
            // 保存服务器返回的密钥
            writer = new FileWriter(filePath, false);
            writer.write(msg);
            writer.close();
            logDebug(TAG, "save local secretKey is : ***");
        } catch (IOException e) {
            // Unlike logDebug, this error reaches logcat even when loggingEnabled is false.
            Log.e(TAG, "save local secretKey failed", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 往文件中写入字符串
    public static void writeFileText(String filePath, String msg) {
        FileWriter writer = null;
        ensureFileExists(filePath);
        try {
            writer = new FileWriter(filePath, false);
            writer.write(msg);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 获取文件内容字符串
    public static String readFileTextSafe(String filePath) {
        // Same read as readFileText but without the log line; it catches only I/O exceptions, so
        // runtime exceptions such as a null path reach the caller.
        FileInputStream input = null;
        String cachedValue = null;
        try {
            input = new FileInputStream(filePath);
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            cachedValue = new String(buffer, "UTF-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return cachedValue;
    }

    /**
     * Opened on the first appendLog and kept for the process; nothing is flushed explicitly, so
     * buffered lines reach the file when closeLogWriter closes it.
     */
    private static FileWriter logWriter;

    public static void appendLog(String text) {
        try {
            if (null == logWriter) {
                // Append is false, so the first line written in each process replaces the previous
                // adas.log on external storage.
                logWriter = new FileWriter(Environment.getExternalStorageDirectory().getPath() + "/adas.log", false);
            }
            // Each line gets a timestamp prefix and a CRLF ending; I/O errors are ignored so that
            // logging never breaks the caller.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = simpleDateFormat.format(new java.util.Date());
            logWriter.write(date + " " + text + "\r\n");
        } catch (IOException e) {

        }
    }

    public static void closeLogWriter() {
        if (logWriter != null) {
            try {
                logWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public static String currentDateString() {
        Date currentTime = new Date();
        // Eight digits, year then month then day; UploadManager uses it as the folder part of
        // object keys.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        String dateString = formatter.format(currentTime);
        return dateString;
    }

    /**
     * 获取设备MAC
     */
    public static String getMacAddress2(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String mac = info.getMacAddress();
        // Null or empty values become "", so callers only need to test for emptiness.
        if (TextUtils.isEmpty(mac))
            mac = "";
        return mac;
    }

    public static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String id = tm.getDeviceId();
        // As with the MAC address, a null or empty id is normalised to "".
        if (TextUtils.isEmpty(id))
            id = "";
        return id;
    }

    @SuppressWarnings("unchecked")
    public static String getSerialNumber() {
        String serial = "";
        try {
            // android.os.SystemProperties is reached through reflection; any failure in lookup or
            // invocation makes the method return "".
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // The two literals compared here differ, so equals is false and ro.serialno is read;
            // the same comparison below skips the '@' padding branch.
            serial = (String) get.invoke(c, "examplecorp".equals("samplecorp") ? "gsm.serial"
                    : "ro.serialno");
            serial = serial.trim();
            Log.i("Adas", "sn=" + serial);
            if ("examplecorp".equals("samplecorp")) {
                if (TextUtils.isEmpty(serial)) {
                    serial = "";
                } else {
                    for (int i = 0, len = 15 - serial.length(); i < len; i++) {
                        serial = "@" + serial;
                    }
                }
            } else {
                if (TextUtils.isEmpty(serial))
                    serial = "";
            }

        } catch (Exception e) {
            serial = "";
            e.getMessage();
        }

        return serial;
    }

    public static String getDeviceCode(Context context) {
        String deviceCode = "";
        // "imei".equals("imei") is true, so the result is always the IMEI from getImei and the
        // later branches are not reached.
        if ("imei".equals("imei")) {
            deviceCode = getImei(context);
        } else if ("imei".equals("mac")) {
            deviceCode = getMacAddress2(context);
        } else if ("imei".equals("sn")) {
            deviceCode = getSerialNumber();
        }
        return deviceCode;
    }

    /**
     * 判断系统网络是否连接
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // Requires an established connection; UploadManager.isNetworkConnected also accepts one
        // that is still connecting.
        return info != null && info.isConnected();
    }

    /**
     * 32位大写md5摘要
     */
    public static String md5Hex(final String content) {

        char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        try {
            // getBytes uses the platform default charset, so non-ASCII input hashes to the bytes
            // of that encoding.
            byte[] btInput = content.getBytes();
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);
            // 获得摘要
            byte[] md = mdInst.digest();
            // 把摘要转换成十六进制的字符串形式
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // byte0 is sign-extended to int, and >>> 4 followed by & 0xf keeps the high
                // nibble. For 0xAB (-85) the int is 0xFFFFFFAB, which gives 'A' here and 'B' on
                // the next line, so the 16 digest bytes become 32 uppercase hex characters.
                str[k++] = HEX_DIGITS[byte0 >>> 4 & 0xf];
                str[k++] = HEX_DIGITS[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable or content is null.
        return null;
    }
}
