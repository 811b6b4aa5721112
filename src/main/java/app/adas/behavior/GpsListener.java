/*
 * Handles GPS provider callbacks for BehaviorDetector. A new fix only resets the detector's
 * location age counter, because DetectLoop reads the fix itself from the location manager. Status
 * and provider changes are only logged with a timestamp.
 */
package app.adas.behavior;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import com.drarilio.adas.AppUtils;

class GpsListener implements LocationListener {
    final BehaviorDetector detector;

    GpsListener(BehaviorDetector detector) {
        this.detector = detector;
    }

    @Override
    public void onLocationChanged(Location location) {
        detector.locationAgeTicks = 0;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Status codes other than the three cases below are logged only by this line.
        AppUtils.log("status " + extras);
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                AppUtils.log("status 当前GPS状态为服务区外状态:" + System.currentTimeMillis());
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                AppUtils.log("status 当前GPS状态为暂停服务状态:" + System.currentTimeMillis());
                break;
            case LocationProvider.AVAILABLE:
                AppUtils.log("status 当前GPS状态为可见状态:" + System.currentTimeMillis());
                break;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        AppUtils.log("status onProviderEnabled" + provider + " :" + System.currentTimeMillis());
    }

    @Override
    public void onProviderDisabled(String provider) {
        AppUtils.log("status onProviderDisabled" + provider + " :" + System.currentTimeMillis());
    }
}
