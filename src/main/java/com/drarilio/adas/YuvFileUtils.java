/*
 * Turns raw frame files into other files on disk: compressFile gzips any file into a sibling ".gz"
 * file, and convertYuvFileToJpeg reads one YV12 frame, reorders it into NV21 with yv12ToNv21,
 * encodes it as JPEG through YuvImage and writes those bytes to a sibling file also suffixed
 * ".gz". Each method deletes its source only after the output has been written and both streams
 * closed.
 */
package com.drarilio.adas;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class YuvFileUtils {

    /**
     * yv12转nv21
     */
    private static void yv12ToNv21(byte[] yv12bytes, byte[] nv21bytes, int width, int height) {
        System.currentTimeMillis();
        // The Y plane is width*height bytes and each chroma plane a quarter of that; nLenV is the
        // offset of the second chroma plane, so for 4x2 nLenY=8, nLenU=2, nLenV=10 and the frame
        // is 12 bytes.
        int nLenY = width * height;
        int nLenU = nLenY / 4;
        int nLenV = nLenY * 5 / 4;
        System.arraycopy(yv12bytes, 0, nv21bytes, 0, width * height);
        // YV12 keeps V then U as separate planes while NV21 interleaves them as VU pairs; for 4x2,
        // nv21[8..11] receives yv12[8], yv12[10], yv12[9], yv12[11].
        for (int i = 0; i < nLenU; i++) {
            nv21bytes[nLenY + (2 * i)] = yv12bytes[nLenY + i];
            nv21bytes[nLenY + (2 * i) + 1] = yv12bytes[nLenV + i];
        }
    }

    public static void compressFile(File inf) throws IOException {
        BufferedInputStream instream = new BufferedInputStream(new FileInputStream(inf));
        try {
            String gzfilepath = inf.getAbsolutePath() + ".gz";
            BufferedOutputStream outstream = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(gzfilepath)));
            try {
                int count;
                byte data[] = new byte[512];
                while ((count = instream.read(data, 0, 512)) != -1) {
                    outstream.write(data, 0, count);
                }
            } finally {
                // Closing finishes the gzip stream and writes its trailer, so it has to happen
                // before the source is deleted.
                outstream.close();
            }
        } finally {
            instream.close();
        }
        // Reached only when the copy and both closes succeed, so a thrown IOException leaves the
        // original file in place.
        inf.delete();
    }

    /**
     * 根据文件名获取宽高, 将yuv转为jpeg
     * yuv/**_**.yuv  --->   **_**.yuv.gz
     *
     * @param yuvPath
     */
    public static void convertYuvFileToJpeg(File yuvPath) throws IOException {
        String jpegpath = yuvPath.getAbsolutePath() + ".gz";
        // Width and height come from the fifth and sixth underscore-separated fields, so
        // a_b_c_d_640_480_x.yuv gives 640x480; fewer fields throws, and a sixth field such as
        // "480.yuv" fails to parse.
        String[] sv = yuvPath.getName().split("_");
        int width = Integer.parseInt(sv[4]);
        int height = Integer.parseInt(sv[5]);
        BufferedInputStream instream = new BufferedInputStream(new FileInputStream(yuvPath));
        BufferedOutputStream outstream = new BufferedOutputStream(new FileOutputStream(jpegpath));
        try {
            // A 4:2:0 frame takes 1.5 bytes per pixel, so 640x480 needs 460800 bytes.
            int LEN = width * height * 3 / 2;
            byte tag[] = new byte[LEN];
            byte temp[] = new byte[LEN];
            // Only the first frame is read; -1 means an empty file, in which case nothing is
            // encoded and the source file is kept.
            int num = instream.read(temp, 0, temp.length);
            if (num != -1) {
                AppUtils.log("yuvFileToJpeg", "yuv2jpeg");
                YuvImage image = null;
                // The literal comparison is always true, so the input is always treated as YV12
                // and converted into tag.
                if ("YV12".equals("YV12")) {
                    yv12ToNv21(temp, tag, width, height);
                    image = new YuvImage(tag, ImageFormat.NV21, width, height, null);
                } else if ("YV12".equals("NV21")) {
                    image = new YuvImage(temp, ImageFormat.NV21, width, height, null);
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Encodes the whole frame at quality 100; the output file receives these plain
                // JPEG bytes with no gzip step.
                image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100, stream);
                outstream.write(stream.toByteArray());
                outstream.flush();
                stream.close();
                AppUtils.log("yuvFileToJpeg", "ok");
                instream.close();
                outstream.close();
                yuvPath.delete();
            } else {
                instream.close();
                outstream.close();
            }
        } finally {
            instream.close();
            outstream.close();
        }

    }

}
