// Stand-in for the RxDownload 1.x library (not served): only the members this app calls.
package zlc.season.rxdownload.entity;

import java.util.Locale;

/** Bytes done and total of one download (total 0 while unknown, i.e. chunked). */
public class DownloadStatus {
    public boolean isChunked;
    private final long downloadSize;
    private final long totalSize;

    public DownloadStatus(boolean isChunked, long downloadSize, long totalSize) {
        this.isChunked = isChunked;
        this.downloadSize = downloadSize;
        this.totalSize = totalSize;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /** e.g. "42.50%". */
    public String getPercent() {
        return String.format(Locale.US, "%.2f%%", totalSize > 0 ? downloadSize * 100.0 / totalSize : 0.0);
    }

    /** e.g. "1.20 MB/10.50 MB". */
    public String getFormatStatusString() {
        return format(downloadSize) + "/" + format(totalSize);
    }

    private static String format(long size) {
        String[] units = {"B", "KB", "MB", "GB"};
        double s = size;
        int i = 0;
        while (s >= 1024 && i < units.length - 1) {
            s /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f %s", s, units[i]);
    }
}
