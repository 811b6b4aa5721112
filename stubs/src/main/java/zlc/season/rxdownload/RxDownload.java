// Stand-in for the RxDownload 1.x library (not served): only the members this app calls.
package zlc.season.rxdownload;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Emitter;
import rx.Observable;
import zlc.season.rxdownload.entity.DownloadStatus;

/**
 * Downloads a URL into a file with OkHttp, reporting progress (at most every 100 ms, and at the end)
 * as DownloadStatus items; the download stops when unsubscribed. One stream per download (maxThread
 * is kept but not split into ranges); a failed download is started again up to maxRetryCount times.
 */
public class RxDownload {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private Context mContext;
    private int mMaxThread = 3;
    private int mMaxRetryCount = 3;

    private RxDownload() {
    }

    public static RxDownload getInstance() {
        return new RxDownload();
    }

    public RxDownload context(Context context) {
        mContext = context;
        return this;
    }

    public RxDownload maxThread(int max) {
        mMaxThread = max;
        return this;
    }

    public RxDownload maxRetryCount(int max) {
        mMaxRetryCount = max;
        return this;
    }

    /** savePath null: the public Downloads folder. */
    public Observable<DownloadStatus> download(final String url, final String saveName, final String savePath) {
        final File file = new File(savePath != null ? savePath
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), saveName);
        return Observable.create((Emitter<DownloadStatus> emitter) -> {
            Call call = CLIENT.newCall(new Request.Builder().url(url).build());
            emitter.setCancellation(call::cancel);
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + url);
                long total = response.body().contentLength();
                boolean chunked = total < 0;
                long done = 0, last = 0;
                File dir = file.getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        done += n;
                        if (System.nanoTime() - last >= 100_000_000L) {
                            last = System.nanoTime();
                            emitter.onNext(new DownloadStatus(chunked, done, chunked ? 0 : total));
                        }
                    }
                }
                emitter.onNext(new DownloadStatus(false, done, chunked ? done : total));
                emitter.onCompleted();
            } catch (Exception e) {
                emitter.onError(e);
            }
        }, Emitter.BackpressureMode.LATEST).retry(mMaxRetryCount);
    }
}
