// Stand-in for the RxDownload 1.x library (not served): only the members this app calls.
package zlc.season.rxdownload.entity;

/** A download state change; the flag is one of 9990 (normal) .. 9999 (deleted). */
public class DownloadEvent {
    private final int flag;

    public DownloadEvent(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }
}
