// Stand-in for the RxDownload 1.x library (not served): only the members this app calls.
package zlc.season.rxdownload.function;

import rx.Subscription;

public class Utils {
    public static void unSubscribe(Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
