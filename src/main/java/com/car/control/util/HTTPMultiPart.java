/*
 * Builds one multipart/form-data POST from the text fields and files queued by addFormField and
 * addFilePart, and sends it in a single post call. post first assembles the field section, one
 * header per file and the closing boundary. It adds their byte counts to the file lengths so the
 * exact body size is known before connecting. That size fixes the streaming length and is the
 * denominator of the percent passed to ProgressCallback while file bytes are written. Any non-2xx
 * status or exception gives null instead of throwing.
 */
package com.car.control.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST of text fields and files, reporting upload progress in percent.
 */
public class HTTPMultiPart {
    private static final String TAG = "CarSvc_HTTPMultiPart";
    private static final String CRLF = "\r\n";

    public interface ProgressCallback {
        void postProgress(int percent);
    }

    /**
     * Made once per instance from the clock, so every part of one request shares the same
     * boundary.
     */
    private final String mBoundary = "----CarControl" + System.currentTimeMillis();
    /**
     * Each entry is {name, value}, written in the order added.
     */
    private final List<String[]> mFields = new ArrayList<String[]>();
    /**
     * Each entry is {form field name, File}; the file is opened only when post streams it.
     */
    private final List<Object[]> mFiles = new ArrayList<Object[]>();

    public HTTPMultiPart() {
    }

    public void addFormField(String name, String value) {
        mFields.add(new String[]{name, value});
    }

    public void addFilePart(String field, File file) {
        mFiles.add(new Object[]{field, file});
    }

    /** The response body, or null on failure. */
    public String post(String url, ProgressCallback cb) {
        HttpURLConnection conn = null;
        try {
            StringBuilder head = new StringBuilder();
            for (String[] f : mFields) {
                head.append("--").append(mBoundary).append(CRLF)
                        .append("Content-Disposition: form-data; name=\"").append(f[0]).append("\"").append(CRLF).append(CRLF)
                        .append(f[1]).append(CRLF);
            }
            // Counted in UTF-8 bytes, not chars, because the declared length must match the bytes
            // written.
            long total = head.toString().getBytes("UTF-8").length;
            List<byte[]> fileHeads = new ArrayList<byte[]>();
            for (Object[] f : mFiles) {
                File file = (File) f[1];
                byte[] h = ("--" + mBoundary + CRLF + "Content-Disposition: form-data; name=\"" + f[0]
                        + "\"; filename=\"" + file.getName() + "\"" + CRLF
                        + "Content-Type: application/octet-stream" + CRLF + CRLF).getBytes("UTF-8");
                fileHeads.add(h);
                // A file part counts its header, the file's current length and the CRLF written
                // after the data; e.g. a 120-byte header and a 1000-byte file add 1122.
                total += h.length + file.length() + CRLF.length();
            }
            byte[] tail = ("--" + mBoundary + "--" + CRLF).getBytes("UTF-8");
            total += tail.length;

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
            // The body is streamed with exactly this length, so total must equal the bytes written
            // below.
            conn.setFixedLengthStreamingMode(total);
            long sent = 0;
            int last = -1;
            try (OutputStream out = conn.getOutputStream()) {
                byte[] h = head.toString().getBytes("UTF-8");
                out.write(h);
                sent += h.length;
                byte[] buf = new byte[16 * 1024];
                for (int i = 0; i < mFiles.size(); i++) {
                    out.write(fileHeads.get(i));
                    sent += fileHeads.get(i).length;
                    try (InputStream in = new FileInputStream((File) mFiles.get(i)[1])) {
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            sent += n;
                            // Percent of the whole body; e.g. 50,000 sent of 200,000 total gives
                            // 25. The callback fires only when the whole percent changes.
                            int p = (int) (sent * 100 / total);
                            if (p != last && cb != null) {
                                cb.postProgress(p);
                            }
                            last = p;
                        }
                    }
                    out.write(CRLF.getBytes("UTF-8"));
                }
                out.write(tail);
            }
            // The last CRLF and the tail are written after the final report, so the loop usually
            // stops below 100, and it reports nothing when there are no files; this sends a
            // closing 100.
            if (cb != null && last != 100) {
                cb.postProgress(100);
            }
            // Anything outside 200-299 is logged and returns null.
            if (conn.getResponseCode() / 100 != 2) {
                Log.w(TAG, url + " -> http " + conn.getResponseCode());
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.w(TAG, "post " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
