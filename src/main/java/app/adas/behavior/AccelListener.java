/*
 * Receives accelerometer events and stores each raw reading in the shared BehaviorDetector state.
 * A low-pass filter splits the reading into a gravity estimate and a linear acceleration. All
 * writes happen under detector.lock, and each event ends with notifyAll so the waiting DetectLoop
 * wakes. A settling counter on the same state tells DetectLoop when the gravity estimate is stable
 * enough to use. After the lock is released, the event goes to the optional raw forward listener,
 * then is rewritten with linear acceleration and passed to the optional adjusted one.
 */
package app.adas.behavior;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class AccelListener implements SensorEventListener {
    final BehaviorDetector detector;

    AccelListener(BehaviorDetector detector) {
        this.detector = detector;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (detector.lock) {
            detector.rawAccel[0] = event.values[0];
            detector.rawAccel[1] = event.values[1];
            detector.rawAccel[2] = event.values[2];

            if (detector.filterEnabled) {
                // Isolate the force of gravity with the low-pass filter.

                // TODO 添加低通滤波前加速度还原
                // filter coefficient depends on the product type
                float alpha = 0;
                // The switch subject is a constant string, so the branch whose label equals it
                // always runs and alpha ends as 0.8.
                switch ("northwind") {
                    case "contoso":
                    case "fabrikam":
                        alpha = 0.9f;
                        break;
                    case "tailspin":
                        alpha = 0.6f;
                        break;
                    case "litware":
                    case "adatum":
                        alpha = 0.8f;
                        break;
                    case "wingtip":
                        alpha = 0.65f;
                        break;
                    case "proseware":
                    case "northwind":
                    default:
                        alpha = 0.8f;
                        break;
                }
                detector.sampleCount++;
                // Exponential moving average per axis. With alpha 0.8, a previous estimate of 0
                // and a reading of 9.8, the estimate becomes 0.8*0 + 0.2*9.8 = 1.96, and the
                // subtraction below leaves 9.8 - 1.96 = 7.84 as linear acceleration.
                detector.gravityEstimate[0] =
                        alpha * detector.gravityEstimate[0] + (1 - alpha) * event.values[0];
                detector.gravityEstimate[1] =
                        alpha * detector.gravityEstimate[1] + (1 - alpha) * event.values[1];
                detector.gravityEstimate[2] =
                        alpha * detector.gravityEstimate[2] + (1 - alpha) * event.values[2];

                detector.linearAcc[0] = event.values[0] - detector.gravityEstimate[0];
                detector.linearAcc[1] = event.values[1] - detector.gravityEstimate[1];
                detector.linearAcc[2] = event.values[2] - detector.gravityEstimate[2];

                // While settling, stillCount starts at 20 and reaches 0 only after 20 samples in a
                // row where the smoothed gravity magnitude rises by less than 0.005. Any larger
                // rise resets it to 20, and once it is 0 this block is no longer entered.
                if (detector.stillCount > 0) {
                    double normG = Math.sqrt(detector.gravityEstimate[0] * detector.gravityEstimate[0]
                            + detector.gravityEstimate[1] * detector.gravityEstimate[1]
                            + detector.gravityEstimate[2] * detector.gravityEstimate[2]);

                    double previous = detector.avgMotion;
                    detector.avgMotion = 0.9 * detector.avgMotion + (1 - 0.9) * normG;
                    if (detector.avgMotion - previous < 0.005) detector.stillCount--;
                    else detector.stillCount = 20;
                }
            }

            // Wakes DetectLoop, which waits on this same monitor; gyro events notify it the same
            // way.
            detector.lock.notifyAll();
        }
        // The raw listener is called first because the event's values array is overwritten below
        // before the adjusted listener receives it.
        if (detector.accelForward != null)
            detector.accelForward.onSensorChanged(event);
        if (detector.filterEnabled && detector.adjustedForward != null) {
            event.values[0] = (float) detector.linearAcc[0];
            event.values[1] = (float) detector.linearAcc[1];
            event.values[2] = (float) detector.linearAcc[2];
            detector.adjustedForward.onSensorChanged(event);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor s, int i) {
        if (detector.accelForward != null) detector.accelForward.onAccuracyChanged(s, i);
    }
}
