/*
 * Deferred task that calls start on the detector with the stored context; initAsync posts it so
 * start runs on the main looper.
 */
package app.adas.behavior;

import android.content.Context;

class InitRunnable implements Runnable {
    final BehaviorDetector detector;
    final Context context;

    InitRunnable(BehaviorDetector detector, Context context) {
        this.detector = detector;
        this.context = context;
    }

    @Override
    public void run() {
        detector.start(context);
    }
}
