/*
 * Abstract map view that holds the map-independent logic: it picks and saves the map type, holds
 * camera requests until the map reports loaded, follows the phone or car location, saves the zoom
 * level, shows the car info text, and turns GPS lists into drawable segments on a background task.
 * Subclasses draw through doAnimateMapStatus, doDrawTrackCar, doMapClear and onDrawInfoReady. They
 * must call afterInited before any camera call, because it creates mPendMapStatusUpdate. They then
 * call setMapLoaded, which flushes the held request. The flags mMoveToMyLoc and mMoveToCarLoc
 * decide automatic recentering: bounds, car points and drawn tracks turn them off.
 */
package com.car.common.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.car.control.dvr.RemoteCameraConnectManager;
import com.car.control.util.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mibevel.rearviewmirror.R;
import com.media.tool.GPSData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class MapTrackView extends RelativeLayout {
    protected abstract boolean isGPSInBound(GPSData data);
    public abstract void onCreate(Bundle savedInstanceState);
    public abstract void onResume();
    public abstract void onPause();
    public abstract void onDestroy();
    protected final static int[] COLORS = new int[]{Color.BLACK, Color.RED, 0xFF9400D3};
    /**
     * Passed by the zoom buttons as the zoomDiff argument of doAnimateMapStatus; its effect is
     * decided by the subclass.
     */
    protected final static float ZoomInValue = 1000f;
    protected final static float ZoomOutValue = 2000f;
    /**
     * Upper bound on points per track; generateDrawInfo strides over and thins longer lists.
     */
    protected final static int MAX_POINT = 36000;
    // compare time
    protected final static int DIVISION_TIME = 30 * 60;
    /**
     * Zoom used when no level has been saved for this subclass.
     */
    protected final static float DefaultZoomLevel = 16f;
    protected String TAG = "Car_TrackView";
    // 当前轨迹定位信息显示控件（时间、海拔、速度）
    private TextView mTimeView;
    // 是否显示当前轨迹定位信息
    private boolean mShowCarInfoTime = true;
    /**
     * When false, updateCarInfoTextView does nothing at all; mShowCarInfoTime only removes the
     * timestamp part.
     */
    private boolean mShowCarInfo = true;
    protected MapListener mMapListener;
    /**
     * Created in afterInited and null before it, so animateMapStatus and setMapLoaded need
     * afterInited to have run.
     */
    protected PendMapUpdate mPendMapStatusUpdate;
    /**
     * Last accepted phone location, seeded from preferences in afterInited.
     */
    private StdLatLng mMyLoc = null;
    /**
     * True when the next phone fix should center the map.
     */
    private boolean mMoveToMyLoc = false;
    /**
     * True until the first car point after construction or clear(), which then centers the map.
     */
    private boolean mMoveToCarLoc = true;

    public MapTrackView(Context context) {
        super(context);
    }

    public MapTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapTrackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Values stored under the "maptype" preference; 0 there means no choice has been saved yet.
     */
    public static final int BaiduMap = 1;
    public static final int GoogleMap = 2;

    private static final String LAST_LOCATION_LATITUDE = "last_location_latitude";
    private static final String LAST_LOCATION_LONGITUDE = "last_location_longitude";
    private static final String LAST_LOCATION_TYPE = "last_location_coordtype";

	/**
	 * Writes only when nothing is saved or forceSet is true, so a default call cannot override an
	 * explicit choice.
	 */
	public static void setDefaultMap(Context ctx, int mapType, boolean forceSet) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		int saveType = pref.getInt("maptype", 0);
		if (saveType == 0 || forceSet) {
			pref.edit().putInt("maptype", mapType).apply();
		}
	}

	/**
	 * When nothing is saved, the choice is computed again on each call and not stored: a
	 * non-Chinese system with Play services gives GoogleMap, and all other cases give BaiduMap.
	 */
	public static int getDefaultMap(Context ctx) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		int saveType = pref.getInt("maptype", 0);
		if (saveType == 0) {
			//非中文系统自动根据是否有google play service选择google GoogleMap or baiduMap
            if (!Util.isChineseLanguage()) {
				GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
				Boolean hasGms = googleApi.isGooglePlayServicesAvailable(ctx.getApplicationContext()) == ConnectionResult.SUCCESS;
                saveType  = hasGms ? GoogleMap : BaiduMap;
            } else {
                saveType  = BaiduMap;
            }
		}
		return saveType;
	}

    public static boolean usingGoogleMap(Context ctx) {
        return getDefaultMap(ctx) == GoogleMap;
    }

	/**
	 * Builds the subclass for the current map type and sizes it to fill its parent.
	 */
	public static MapTrackView create(Context context) {
		MapTrackView trackView;
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if (getDefaultMap(context) == GoogleMap) {
			trackView = new GoogleMapTrackView(context);
		} else {
			trackView = new BaiduMapTrackView(context);
		}
		trackView.setLayoutParams(params);
		return trackView;
	}

    protected void afterInited(MapControls views) {
        // Restores the per-subclass zoom so the first flushed camera update uses it.
        mPendMapStatusUpdate = new PendMapUpdate(getMapZoomLevel());
        mMyLoc = getMyLastLocation();
        // With a saved location, the map is centered on it (held until load) and the first live
        // fix will not move it; otherwise the first fix centers the map.
        if (mMyLoc !=null) {
            animateMapStatus(mMyLoc, null);
            mMoveToMyLoc = false;
        } else {
            mMoveToMyLoc = true;
        }

        views.followMyLocView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Coordinates within 0.1 of zero on both axes count as no fix.
                if (mMyLoc == null || (Math.abs(mMyLoc.latitude) <= .1 && Math.abs(mMyLoc.longitude) <= .1)) {
                    return;
                }
                // Calls doAnimateMapStatus directly, so this move does not wait for isMapLoaded.
                doAnimateMapStatus(null, mMyLoc, 0f);
            }
        });

        views.followCarLocView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLastCarGPSData == null) {
                    return;
                }
                StdLatLng ll = new StdLatLng(mLastCarGPSData.coordType, mLastCarGPSData.latitude, mLastCarGPSData.longitude);
                doAnimateMapStatus(null, ll, 0f);
            }
        });

        views.zoomInView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                float zoomLevel = doAnimateMapStatus(null, null, ZoomInValue);
                // The returned level is saved and placed in the pending update, so the next
                // animateMapStatus passes it on.
                saveMapZoomLevel(zoomLevel);
                mPendMapStatusUpdate.zoom = zoomLevel;
                Log.v(TAG, "zoom changed to "+zoomLevel);
            }
        });

        views.zoomOutView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                float zoomLevel = doAnimateMapStatus(null, null, ZoomOutValue);
                saveMapZoomLevel(zoomLevel);
                Log.v(TAG, "zoom changed to "+zoomLevel);
                mPendMapStatusUpdate.zoom = zoomLevel;
            }
        });

        // Set last; until then updateCarInfoTextView returns early.
        mTimeView = views.timeView;
    }

    /**
     * @return return true if this is first Mylocation
     */
    protected boolean onReceiveMyLocation(StdLatLng latLng) {
        // Same near-zero filter as the follow button; a rejected fix changes no state.
        if (Math.abs(latLng.latitude) <= .1 && Math.abs(latLng.longitude) <= .1) {
            Log.w(TAG, "Ignore bad myloc:" + latLng);
            return false;
        }
        boolean firstMyLoc = mMyLoc == null;
        // Saved only while mMyLoc is still null, that is, when afterInited restored nothing and no
        // fix has been accepted yet.
        if (mMyLoc == null) {
            saveMyLastLocation(latLng);
        }
        mMyLoc = latLng;
		// Centers only once, and only if no saved location, bounds or car point has cleared the
		// flag.
		if (mMoveToMyLoc) {
			mMoveToMyLoc = false;
			animateMapStatus(mMyLoc, null);
		}
        return firstMyLoc;
    }

    abstract protected float doAnimateMapStatus(StdLatLngBounds latLngBounds, StdLatLng latLng, float zoomDiff);
    abstract protected void doMapClear();

    /**
     * Sends whatever was held while loading, then redraws the last car point without recentering
     * or connecting.
     */
    protected final void setMapLoaded() {
        Log.d(TAG, "map loaded now");
        mPendMapStatusUpdate.isMapLoaded = true;
        animateMapStatus(null, null);
        if (mLastCarGPSData != null) {
            drawTrackCar(mLastCarGPSData, false, false);
        }
    }

    /**
     * 当bounds和latlng其中某个参数不为null时，数据保存到pendMapUpdate
     */
    protected void animateMapStatus(StdLatLng latLng, StdLatLngBounds bounds) {
        if (latLng != null) {
            // An invalid center returns before anything is stored, so a bounds argument in the
            // same call is dropped too.
            if (!latLng.isValid()) {
                Log.w(TAG, "animateMapStatus ingore latlng:" + latLng);
                return;
            }
            mPendMapStatusUpdate.centerLatLng = latLng;
        }
        // Bounds win over a center: they clear the held center and stop both automatic moves.
        if (bounds != null) {
            if (bounds.isEmpty()) {
                Log.w(TAG, "ignore empty bounds");
                return;
            }
            mPendMapStatusUpdate.bounds = bounds;
            mMoveToMyLoc = false;
            mMoveToCarLoc = false;
            mPendMapStatusUpdate.centerLatLng = null;
        }

        // After loading, the held values are sent and reset, with zoom going back to 0. Before
        // loading, later calls overwrite fields one by one, so a later center leaves earlier
        // bounds in place and both are sent together.
        if (mPendMapStatusUpdate.isMapLoaded) {
            doAnimateMapStatus(mPendMapStatusUpdate.bounds, mPendMapStatusUpdate.centerLatLng, mPendMapStatusUpdate.zoom);
            mPendMapStatusUpdate.bounds = null;
            mPendMapStatusUpdate.centerLatLng = null;
            mPendMapStatusUpdate.zoom = 0f;
        } else {
            Log.v(TAG, "Pend animateMapStatus:"+mPendMapStatusUpdate);
        }
    }
    public final void setShowCarInfoTime(boolean b) {
        this.mShowCarInfoTime = b;
    }

    public final void setShowCarInfo(boolean b) {
        this.mShowCarInfo = b;
    }

    public void setMapListener(MapListener l) {
        this.mMapListener = l;
    }

    /**
     * A null point fades the view out; otherwise the view fades in if hidden and gets the time,
     * altitude and speed text.
     */
    public final void updateCarInfoTextView(GPSData data) {
        if (!mShowCarInfo || mTimeView == null) {
            return;
        }
        if (data == null) {
            if (mTimeView.getVisibility() == View.VISIBLE) {
                mTimeView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_dismiss));
                mTimeView.setVisibility(View.INVISIBLE);
            }
            return;
        }
        if (mTimeView.getVisibility() != View.VISIBLE) {
            mTimeView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_show));
            mTimeView.setVisibility(View.VISIBLE);
        }
        String tvInfo = "";
        // The timestamp is shown only above a fixed threshold, so zero or small times are left
        // out; time is in seconds and is scaled to milliseconds for Date.
        if (mShowCarInfoTime && data.time >= 1325347200) {
            long ts2 = data.time * 1000l;
            tvInfo += DateFormat.format("yyyy-MM-dd HH:mm:ss",
                    new Date(ts2)).toString();
        }
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.applyPattern("0.0");

        // Altitude is printed unformatted, in metres.
        tvInfo += "   "
                + getContext().getString(R.string.altitude)
                + ":" + data.altitude
                + "m";

        // Speed in m/s times 3.6 gives km/h with one decimal; for example, 10 m/s shows as
        // "36.0km/h".
        tvInfo += "   "
                + getContext().getString(R.string.speed)
                + ":"
                + decimalFormat.format(data.speed * 3.6f)
                + "km/h";

        mTimeView.setText(tvInfo);
    }
    protected abstract void onDrawInfoReady(GPSDrawInfo drawInfo);

    /**
     * The key uses the runtime subclass name, so each map implementation keeps its own zoom in the
     * "map" preferences file; failures are only logged.
     */
    protected final void saveMapZoomLevel(float value) {
        String name = getClass().getName();
        try {
            SharedPreferences sp = getContext().getSharedPreferences("map", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();
            e.putFloat(name + "-zoom", value);
            e.apply();
            Log.v(TAG, "save " + name + " map zoom level:" + value);
        }catch (Exception e) {
            Log.w(TAG, "saveMapZoomLevel error" + e);
        }
    }

	/**
	 * Reads the key written by saveMapZoomLevel and falls back to 16 when it is missing or the
	 * read fails.
	 */
	private final float getMapZoomLevel() {
		float defValue = DefaultZoomLevel;
		String name = getClass().getName();
		try {
			SharedPreferences sp = getContext().getSharedPreferences("map", Context.MODE_PRIVATE);
			defValue = sp.getFloat(name + "-zoom", DefaultZoomLevel);
		} catch (Exception e) {
			Log.w(TAG, "getMapZoomLevel error" + e);
		}
		Log.v(TAG, "load " + name + " map zoom level:" + defValue);
		return defValue;
	}

    /**
     * Coordinates are stored as strings because SharedPreferences has no double type, and Double's
     * string form keeps full precision.
     */
    private final void saveMyLastLocation(StdLatLng latLng) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(LAST_LOCATION_TYPE, latLng.coordType);
        ed.putString(LAST_LOCATION_LATITUDE, ""+latLng.latitude);
        ed.putString(LAST_LOCATION_LONGITUDE, ""+latLng.longitude);
        ed.apply();
    }

    /**
     * Returns null when either string is missing or does not parse; the coordinate type defaults
     * to 0.
     */
    private final StdLatLng getMyLastLocation() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        int coordType = sp.getInt(LAST_LOCATION_TYPE, 0);
        String lat = sp.getString(LAST_LOCATION_LATITUDE, "");
        String lng = sp.getString(LAST_LOCATION_LONGITUDE, "");
        try {
            if (!lat.isEmpty()  && !lng.isEmpty()) {
                double d_lat = Double.parseDouble(lat);
                double d_lng = Double.parseDouble(lng);
                return new StdLatLng(coordType, d_lat, d_lng);
            }
        }catch (Exception e) {
        }
        return null;
    }

    /**
     * Thinning example: 100000 points give increase 2, t 50000, remainder 14000 and division 3.
     * About 50000 indices are visited and every third one is dropped, leaving about 33334. 72000
     * points give remainder 0, so only the stride applies.
     */
    private void generateDrawInfo(List<GPSData> gdata, GPSDrawInfo drawInfo, boolean gpsOnly) {
        int increase = 1;
        int division = 0;
        if (gdata.size() > MAX_POINT) {
            int l = gdata.size();
            increase = l / MAX_POINT;
            int t = gdata.size() / increase;
            int remainder = t % MAX_POINT;
            division = remainder == 0 ? 0 : t / remainder;
        }

        Log.d(TAG, "gps count=" + gdata.size() + ",increase = " + increase
                + ",interval = " + division + ",mustGPS="+gpsOnly);
        GPSData previous = null;
        ArrayList<GPSData> datas = new ArrayList<>();
        for (int i = 0,j=1; i < gdata.size(); i += increase,j++) {
            if (division != 0 && j % division == 0) {
                continue;
            }
            GPSData gps = gdata.get(i);
            // Points at exactly 0/0, points with time 0 and, in gpsOnly mode, non-GPS points are
            // dropped.
            if (gps.latitude == 0 && gps.longitude == 0){
                continue;
            }
            if (gps.time == 0) {
                continue;
            }
            if (gpsOnly && gps.coordType != GPSData.COORD_TYPE_GPS) {
                continue;
            }

            // The gap check runs before isGoodNextPoint, so a rejected point after a long gap
            // still closes the current segment. Segments under two points are discarded, but their
            // points stay in avaliableGPS.
            if (previous != null && gps.time - previous.time > DIVISION_TIME) {
                // gps continue check
                if (datas.size() >= 2) {
                    drawInfo.segements.add(datas);
                }
                datas = new ArrayList<>();
            }
            if (previous != null && !previous.isGoodNextPoint(gps)) {
                continue;
            }
            previous = gps;
            datas.add(gps);
            drawInfo.avaliableGPS.add(gps);
        }
        if (datas.size() >= 2) {
            drawInfo.segements.add(datas);
            datas = new ArrayList<>();
        }
        // The last accepted point is added with a copy of itself as a further segment, so any
        // accepted point gives at least one drawable segment.
        if (previous != null) {
            GPSData point = new GPSData(previous);
            datas.add(previous);
            datas.add(point);
            drawInfo.segements.add(datas);
            drawInfo.avaliableGPS.add(previous);
            drawInfo.avaliableGPS.add(point);
        }
    }

    /**
     * Tries GPS-type points first and falls back to all types. No segments after the first pass
     * means no point was accepted, so reusing drawInfo adds nothing stale.
     */
    private GPSDrawInfo generateDrawInfo(List<GPSData> gdata) {
        final GPSDrawInfo drawInfo = new GPSDrawInfo();
        generateDrawInfo(gdata, drawInfo, true);
        if (drawInfo.segements.isEmpty()) {
            generateDrawInfo(gdata, drawInfo, false);
        }
        Log.i(TAG, "generateDrawInfo "+drawInfo);
        return drawInfo;
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around the background load and segment
     * build.
     */
    private class GPSDataProcessTask extends AsyncTask<Void,Void,GPSDrawInfo> {
        private final String mRemoteGPSPath;
        private final List<GPSData> mGPSData;

        public GPSDataProcessTask(String remoteGPSPath, List<GPSData> data) {
            mRemoteGPSPath = remoteGPSPath;
            mGPSData = data;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mMapListener != null) {
                mMapListener.onPreDrawLineTrack();
            }
        }
        @Override
        protected GPSDrawInfo doInBackground(Void... params) {
            final List<GPSData> gdata;
            // A remote path is used when set; otherwise the given list is used.
            if (mRemoteGPSPath != null) {
                gdata = RemoteCameraConnectManager.getRemoteGPSList(mRemoteGPSPath);
            } else {
                gdata = mGPSData;
            }

            // A null list skips onDrawInfoReady and onAfterDrawLineTrack, even though
            // onPreDrawLineTrack has already fired.
            if (gdata == null)
                return null;

            return generateDrawInfo(gdata);
        }
        @Override
        protected void onPostExecute(GPSDrawInfo drawInfo) {
            if (drawInfo == null) {
                return;
            }
            if (!drawInfo.segements.isEmpty()) {
                // A drawn track cancels a pending move to the phone location.
                mMoveToMyLoc = false;
            }
            onDrawInfoReady(drawInfo);
            if (mMapListener != null) {
                mMapListener.onAfterDrawLineTrack(drawInfo.avaliableGPS);
            }
        }
    }

    /**
     * Holds the camera request made before the map reports loaded; zoom starts as the saved level.
     */
    private static class PendMapUpdate {
        public PendMapUpdate(float mapZoomLevel) {
            this.zoom = mapZoomLevel;
        }

        private boolean isMapLoaded;
        private StdLatLngBounds bounds;
        private StdLatLng centerLatLng;
        private float zoom;

        @Override
        public String toString() {
            String s = "";
            if (bounds != null) {
                s += bounds;
            } else if (centerLatLng != null) {
                s += "center="+centerLatLng+",zoom="+zoom;
            }
            return s;
        }
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap bmp);
    }

    /**
     * Last car point drawn; used by the follow-car button and redrawn by setMapLoaded.
     */
    private GPSData mLastCarGPSData;
    public final void drawTrackCar(GPSData data, boolean centerMapScreen, boolean connectPrevious) {
        // Invalid points are ignored without touching any state.
        if (!data.isValid()) {
            return;
        }
		mMoveToMyLoc = false;
        // Centers on the first car point after construction or clear(), or whenever the caller
        // asks.
        if (mMoveToCarLoc || centerMapScreen) {
            StdLatLng ll = new StdLatLng(data.coordType, data.latitude, data.longitude);
            animateMapStatus(ll, null);
        }
        // A line to the previous point is drawn only when requested and isContinue accepts the
        // pair.
        if (connectPrevious && mLastCarGPSData != null && mLastCarGPSData.isContinue(data)) {
            doDrawTrackCar(data, mLastCarGPSData);
        } else {
            doDrawTrackCar(data, null);
        }
        mLastCarGPSData = data;
        mMoveToCarLoc = false;
    }

    public final void processRemoteGPSFile(String remoteGPSPath) {
        new GPSDataProcessTask(remoteGPSPath, null).execute();
    }
    /**
     * A null list clears the map instead of starting a task.
     */
    public final void processRawGPSData(List<GPSData> data) {
        if (data == null) {
            clear();
        } else {
            new GPSDataProcessTask(null, data).execute();
        }
    }

    public final void drawTrackCar(GPSData data) {
        drawTrackCar(data, false, false);
    }

    public final void drawTrackCar(GPSData data, boolean centerMapScreen) {
        drawTrackCar(data, centerMapScreen, false);
    }
    /**
     * Resets so the next car point recenters the map, hides the info text and clears the drawing.
     * It then centers directly on the phone location unless that location is near zero on both
     * axes.
     */
    public final void clear() {
        mLastCarGPSData = null;
        mMoveToCarLoc = true;
        updateCarInfoTextView(null);
        doMapClear();
        if (mMyLoc != null && (!(Math.abs(mMyLoc.latitude) <= .1) || !(Math.abs(mMyLoc.longitude) <= .1))) {
            doAnimateMapStatus(null, mMyLoc, 0f);
        }
    }

    public abstract void setLocationEnabled(boolean enabled);
    protected abstract void doDrawTrackCar(GPSData data, GPSData lastData);
    public abstract void toBitmap(SnapshotReadyCallback callback);

    /**
     * Both callbacks run on the UI thread from GPSDataProcessTask.
     */
    public interface MapListener {
        void onPreDrawLineTrack();
        void onAfterDrawLineTrack(List<GPSData> data);
    }
}
