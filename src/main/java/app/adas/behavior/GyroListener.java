/*
 * Copies each gyroscope reading into the detector's rawGyro under the shared lock and wakes the
 * waiting DetectLoop. It then forwards the unchanged event to the optional gyro listener outside
 * the lock.
 */
package app.adas.behavior;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class GyroListener implements SensorEventListener {
    final BehaviorDetector detector;

    GyroListener(BehaviorDetector detector) {
        this.detector = detector;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (detector.lock) {
            detector.rawGyro[0] = event.values[0];
            detector.rawGyro[1] = event.values[1];
            detector.rawGyro[2] = event.values[2];
            // Each gyro event also starts a detect pass.
            detector.lock.notifyAll();
        }
        if (detector.gyroForward != null) detector.gyroForward.onSensorChanged(event);
    }

    @Override
    public void onAccuracyChanged(Sensor s, int i) {
        if (detector.gyroForward != null) detector.gyroForward.onAccuracyChanged(s, i);
    }
}
