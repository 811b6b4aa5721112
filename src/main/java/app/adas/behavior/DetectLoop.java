/*
 * A worker loop turns the shared sensor and GPS state of a BehaviorDetector into calls to the
 * native detector's step function. Each pass waits on detector.lock until a sensor listener
 * notifies and skips while the gravity filter is settling. It then copies raw acceleration, linear
 * acceleration and gyro rates into the detector's input arrays through an axis mapping. Outside
 * the lock it fills gpsData from the last known GPS fix. At most once per detectIntervalMs it runs
 * the step and posts the result to the main thread through OutputDispatcher.
 */
package app.adas.behavior;

import adas.swig.AdasDetector;
import adas.swig.DetectorOutput;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

class DetectLoop implements Runnable {
    final BehaviorDetector detector;

    DetectLoop(BehaviorDetector detector) {
        this.detector = detector;
    }

    @Override
    public void run() {
        long previousOutputMs = 0;
        long previousGpsMs = 0;
        // The running check comes before the wait, so a stop takes effect only after the next
        // notify.
        while (detector.running) {
            synchronized (detector.lock) {
                try {
                    // No condition is rechecked around the wait, so any accel or gyro notify, or a
                    // spurious wake-up, starts a pass.
                    detector.lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // skip until the gravity estimate has settled
                if (detector.filterEnabled && detector.stillCount > 0) {
                    // continue releases the lock and returns to the running check and the next
                    // wait.
                    continue;
                }
                try {
                    // The sleep happens while the lock is held, so sensor listeners trying to
                    // enter it wait up to these 5 ms.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // TODO 添加其他车型坐标系转换,以公版为参照，计算与公版的角度差，用rotate算法变换to forward
                // 看看公版x轴是否与内部车型x轴同样回前向
                switch ("northwind") {
                    case "northwind":
                    case "fabrikam":
                    case "contoso":
                        detector.accelInput[0] = -detector.rawAccel[0];
                        detector.accelInput[1] = -detector.rawAccel[1];
                        detector.accelInput[2] = detector.rawAccel[2];
                        detector.linearInput[0] = -detector.linearAcc[0];
                        detector.linearInput[1] = -detector.linearAcc[1];
                        detector.linearInput[2] = detector.linearAcc[2];
                        detector.gyroInput[0] = -detector.rawGyro[0] * 180 / Math.PI;
                        detector.gyroInput[1] = -detector.rawGyro[1] * 180 / Math.PI;
                        detector.gyroInput[2] = detector.rawGyro[2] * 180 / Math.PI;
                        break;
                    case "wingtip":
                    case "tailspin":
                        detector.accelInput[0] = detector.rawAccel[1];
                        detector.accelInput[1] = -detector.rawAccel[0];
                        detector.accelInput[2] = detector.rawAccel[2];
                        detector.linearInput[0] = detector.linearAcc[1];
                        detector.linearInput[1] = -detector.linearAcc[0];
                        detector.linearInput[2] = detector.linearAcc[2];
                        detector.gyroInput[0] = detector.rawGyro[1] * 180 / Math.PI;
                        detector.gyroInput[1] = detector.rawGyro[0] * 180 / Math.PI;
                        detector.gyroInput[2] = detector.rawGyro[2] * 180 / Math.PI;
                        break;
                    case "adatum":
                    case "litware":
                        detector.accelInput[0] = -detector.rawAccel[1];
                        detector.accelInput[1] = -detector.rawAccel[0];
                        detector.accelInput[2] = -detector.rawAccel[2];
                        detector.linearInput[0] = -detector.linearAcc[1];
                        detector.linearInput[1] = -detector.linearAcc[0];
                        detector.linearInput[2] = -detector.linearAcc[2];
                        detector.gyroInput[0] = -detector.rawGyro[1] * 180 / Math.PI;
                        detector.gyroInput[1] = -detector.rawGyro[0] * 180 / Math.PI;
                        detector.gyroInput[2] = -detector.rawGyro[2] * 180 / Math.PI;
                        break;
                    case "proseware":
                        detector.accelInput[0] = -detector.rawAccel[0];
                        detector.accelInput[1] = -detector.rawAccel[1];
                        detector.accelInput[2] = detector.rawAccel[2];
                        detector.linearInput[0] = -detector.linearAcc[0];
                        detector.linearInput[1] = -detector.linearAcc[1];
                        detector.linearInput[2] = detector.linearAcc[2];
                        detector.gyroInput[0] = -detector.rawGyro[0] * 180 / Math.PI;
                        detector.gyroInput[1] = -detector.rawGyro[1] * 180 / Math.PI;
                        detector.gyroInput[2] = detector.rawGyro[2] * 180 / Math.PI;
                        break;
                    default:
                        detector.accelInput[0] = -detector.rawAccel[0];
                        detector.accelInput[1] = -detector.rawAccel[1];
                        detector.accelInput[2] = detector.rawAccel[2];
                        detector.linearInput[0] = -detector.linearAcc[0];
                        detector.linearInput[1] = -detector.linearAcc[1];
                        detector.linearInput[2] = detector.linearAcc[2];
                        detector.gyroInput[0] = -detector.rawGyro[0] * 180 / Math.PI;
                        detector.gyroInput[1] = -detector.rawGyro[1] * 180 / Math.PI;
                        detector.gyroInput[2] = detector.rawGyro[2] * 180 / Math.PI;
                }
            }

            // Read outside the lock; each pass polls the provider's cached fix instead of taking
            // the fix from the listener callback.
            Location l = detector.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The flag defaults to invalid on each pass. It becomes 1.0 only when a fix more than
            // 500 ms newer than the last one used is found, so passes between fresh fixes send GPS
            // flagged invalid.
            detector.gpsData[5] = -1.0;
            if (l != null) {
                long time = l.getTime();
                if (time - previousGpsMs > 500) {
                    // Accuracy in meters is divided by 5 and written to both accuracy slots: 10 m
                    // gives 2.0.
                    detector.gpsData[0] = l.getAccuracy() / 5.0f;
                    detector.gpsData[1] = detector.gpsData[0];
                    detector.gpsData[2] = l.getLongitude();
                    detector.gpsData[3] = l.getLatitude();
                    if (l.hasSpeed()) {
                        detector.gpsData[4] = l.getSpeed();
                        // The age checks run in order. Above 360 the speed ends as -1, from 17 to
                        // 360 it is 0, and otherwise the reported m/s value stays.
                        if (detector.locationAgeTicks > 16) detector.gpsData[4] = 0;
                        if (detector.locationAgeTicks > 360) detector.gpsData[4] = -1;
                    } else {
                        detector.gpsData[4] = -1;
                    }
                    detector.gpsData[5] = 1.0;
                    previousGpsMs = time;
                }
            }

            long currentOutputMs = System.currentTimeMillis();
            // previousOutputMs starts at 0, so the first pass always runs a step; after that a gap
            // of more than 40 ms is required.
            if (currentOutputMs - previousOutputMs > BehaviorDetector.detectIntervalMs) {
                DetectorOutput res = AdasDetector.processStep(
                        detector.accelInput, detector.linearInput, detector.gyroInput, detector.gpsData);
                if (detector.outputCallback != null)
                    new Handler(detector.appContext.getMainLooper()).post(new OutputDispatcher(this, res));
                previousOutputMs = currentOutputMs;
            }
        }
    }
}
