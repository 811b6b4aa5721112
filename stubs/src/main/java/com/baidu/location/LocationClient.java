// Stand-in for the Baidu location SDK (not served): only the members this app calls.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Location from the host's LocationManager (GPS when asked for, and the network provider),
 * converted to the coordinate type of the option and, when the option asks for one, given an
 * address from the place data when a known place is near. Fixes are delivered on the main thread.
 */
public class LocationClient {
    private static final String TAG = "LocationClient";
    private final Context mContext;
    private final List<Object> mListeners = new ArrayList<Object>();
    private LocationClientOption mOption = new LocationClientOption();
    private BDLocation mLast;
    private boolean mStarted;

    private final LocationListener mHostListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void registerLocationListener(BDLocationListener l) {
        mListeners.add(l);
    }

    public void registerLocationListener(BDAbstractLocationListener l) {
        mListeners.add(l);
    }

    public void unRegisterLocationListener(BDLocationListener l) {
        mListeners.remove(l);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener l) {
        mListeners.remove(l);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public BDLocation getLastKnownLocation() {
        return mLast;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        // Baidu's client locates once when the scan span is below 1000 ms. This stub instead keeps
        // requesting updates from each enabled provider until stop, at least 1000 ms apart.
        long period = Math.max(1000, mOption.scanSpan);
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (provider.equals(LocationManager.GPS_PROVIDER) && !mOption.openGps) {
                continue;
            }
            try {
                if (!lm.isProviderEnabled(provider)) {
                    continue;
                }
                lm.requestLocationUpdates(provider, period, 0, mHostListener, Looper.getMainLooper());
                Location last = lm.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "no " + provider + " location: " + e);
            }
        }
        if (best != null) {
            final Location first = best;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mStarted) {
                        deliver(first);
                    }
                }
            });
        }
    }

    public void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeUpdates(mHostListener);
        }
    }

    private void deliver(Location location) {
        LatLng wgs = new LatLng(location.getLatitude(), location.getLongitude());
        LatLng bd = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(wgs).convert();
        LatLng ll = wgs;
        if ("bd09ll".equals(mOption.coorType)) {
            ll = bd;
        } else if ("gcj02".equals(mOption.coorType)) {
            ll = CoordinateConverter.wgsToGcj(wgs);
        }
        BDLocation bdl = new BDLocation();
        bdl.latitude = ll.latitude;
        bdl.longitude = ll.longitude;
        bdl.radius = location.hasAccuracy() ? location.getAccuracy() : 0;
        bdl.direction = location.getBearing();
        bdl.time = location.getTime();
        List<Places.Place> near = Places.near(bd);
        if (mOption.isNeedAddress && !near.isEmpty()) {
            bdl.addr = near.get(0).address;
            bdl.city = near.get(0).city;
        }
        mLast = bdl;
        for (Object l : new ArrayList<Object>(mListeners)) {
            if (l instanceof BDLocationListener) {
                ((BDLocationListener) l).onReceiveLocation(bdl);
            } else {
                ((BDAbstractLocationListener) l).onReceiveLocation(bdl);
            }
        }
    }
}
