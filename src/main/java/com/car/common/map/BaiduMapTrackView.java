/*
 * Shows a recorded GPS track and the device's own position on a Baidu TextureMapView inside a
 * MapTrackView subclass. The base class hands over a GPSDrawInfo through onDrawInfoReady. That
 * method clears the map, converts each segment's points to Baidu coordinates, draws one coloured
 * polyline per segment and animates the camera to fit them, and doDrawTrackCar then moves and
 * rotates a single car marker. A LocationClient, started and stopped by setLocationEnabled,
 * reports positions through a weakly held listener to onReceiveLocation. That method updates the
 * my-location layer and, when the base class's onReceiveMyLocation returns true, reverse geocodes
 * the fix and stores the city in the default SharedPreferences. onDestroy releases the geocoder,
 * the location client and the map and nulls mMap, after which every method that checks mMap does
 * nothing.
 */
package com.car.common.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.mibevel.rearviewmirror.R;
import com.media.tool.GPSData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Also serves as the geocoder listener and the map touch listener, both registered in initView.
 */
public class BaiduMapTrackView extends MapTrackView implements OnGetGeoCoderResultListener, BaiduMap.OnMapTouchListener
{
    public static final String LAST_LOCATION_CITY = "last_location_city";
	private TextureMapView mMapView;
	/**
	 * Counter shared by all instances; initView appends it to the inherited TAG and then
	 * increments it, so the first view logs with suffix Baidu_1 and the second with Baidu_2.
	 */
	private static int sInstanceDebugID = 1;

	private GeoCoder mSearch;		// 根据经纬度获取地址
    /**
     * The single car marker; null means it has not been added since the last map clear, and
     * doDrawTrackCar creates it on demand.
     */
    private Marker mTrackCarMar;
    private BaiduMap mMap;
    private LocationClient mLocClient;
    /**
     * Rebuilt on every onDrawInfoReady, and its current size picks the colour index of each new
     * segment.
     */
    private ArrayList<PolylineOptions> mTrackLineOverlayData = new ArrayList<>();
    /**
     * Registered with mLocClient; it holds this view only weakly, so the client does not keep the
     * view reachable.
     */
    private MyLocationListener mMyLocationListener = new MyLocationListener(this);
    /**
     * Loaded once per view and reused whenever the car marker is recreated after a clear.
     */
    private BitmapDescriptor mCarBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.car);

	public BaiduMapTrackView(Context context) {
		super(context);
		initView();
	}

    public BaiduMapTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BaiduMapTrackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

	/**
	 * Returns the input unchanged unless coordType is COORD_TYPE_GPS or COORD_TYPE_AMAP; those two
	 * go through the SDK CoordinateConverter, from its GPS or COMMON source type respectively. Any
	 * other type is taken as already being in map coordinates.
	 */
	private static final LatLng gpsToBaidu(int coordType, double latitude, double longitude) {
		LatLng ll = new LatLng(latitude, longitude);
		if (coordType == GPSData.COORD_TYPE_GPS) {
			CoordinateConverter converter  = new CoordinateConverter();
			converter.from(CoordinateConverter.CoordType.GPS);
			// 待转换坐标
			converter.coord(ll);
			ll = converter.convert();
		} else if (coordType == GPSData.COORD_TYPE_AMAP) {
			CoordinateConverter converter  = new CoordinateConverter();
			converter.from(CoordinateConverter.CoordType.COMMON);
			// 待转换坐标
			converter.coord(ll);
			ll = converter.convert();
		}
		return ll;
	}

	/**
	 * Both points go through the builder rather than being set as fixed corners, so the box covers
	 * them whichever corner each one is. No conversion is applied, so the values must already be
	 * map coordinates, as they are when they come from toStdLatLngBonds.
	 */
	private static LatLngBounds fromStdLatLngBonds(StdLatLngBounds bounds) {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(new LatLng(bounds.latitude0, bounds.longitude0));
		builder.include(new LatLng(bounds.latitude1, bounds.longitude1));
		return builder.build();
	}
	
	/**
	 * Corner 0 is the northeast and corner 1 the southwest; fromStdLatLngBonds accepts either
	 * order, so a round trip gives back the same box.
	 */
	private static StdLatLngBounds toStdLatLngBonds(LatLngBounds bounds) {
		StdLatLngBounds std = new StdLatLngBounds();
		std.latitude0 = bounds.northeast.latitude;
		std.longitude0 = bounds.northeast.longitude;
		std.latitude1 = bounds.southwest.latitude;
		std.longitude1 = bounds.southwest.longitude;
		return std;
	}
	
	/**
	 * Unlike the bounds helpers, a single point carries its own coordType and is converted.
	 */
	private static LatLng fromStdLatLng(StdLatLng latLng) {
		return gpsToBaidu(latLng.coordType, latLng.latitude, latLng.longitude);
	}
	
	/**
	 * The steps run in order: the layout is inflated before the map view can be found, and the map
	 * is obtained before listeners are attached to it. The controls are collected last, so
	 * afterInited receives views that exist. The location client is configured here but not
	 * started; setLocationEnabled(true) starts it.
	 */
	private void initView() {
		TAG = TAG + "Baidu_" + (sInstanceDebugID++);
        final LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.baidumap_track_view, this);
        mMapView = (TextureMapView) findViewById(R.id.baidumap_tarck_bmapView);
        mMap = mMapView.getMap();
        mMap.setOnMapTouchListener(this);
        mMap.setMyLocationEnabled(true);

        mMapView.showZoomControls(false);
        mMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
				setMapLoaded();
            }
        });

        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);

        mLocClient = new LocationClient(getContext());
        mLocClient.registerLocationListener(mMyLocationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		// Because the client returns bd09ll, onReceiveLocation tags each fix with
		// COORD_TYPE_BD0911.
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Requests a fix every 1000 ms, so onReceiveLocation runs about once a second while the
		// client is started.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);

		MapControls controls = new MapControls();
		controls.followMyLocView = findViewById(R.id.baidumap_tarck_follow_button);
		controls.followCarLocView = findViewById(R.id.baidumap_tarck_car_button);
		controls.zoomInView = findViewById(R.id.baidumap_tarck_zoom_in);
		controls.zoomOutView = findViewById(R.id.baidumap_tarck_zoom_out);
		controls.timeView = (TextView)findViewById(R.id.baidumap_track_time);
		super.afterInited(controls);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	}

	/**
	 * Afterwards mMap and mMapView are null, so the methods guarded by null checks become no-ops.
	 */
	@Override
	public void onDestroy() {
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		mSearch.destroy();
        mMap.setMyLocationEnabled(false);
        mLocClient.unRegisterLocationListener(mMyLocationListener);
        mLocClient.stop();
		mMapView = null;
        mMap = null;
	}

	@Override
	public void onPause() {
		if (mMapView != null) {
			mMapView.onPause();
		}
	}

	@Override
	public void onResume() {
		if (mMapView != null) {
			mMapView.onResume();
		}
	}

	/**
	 * Clearing the map removes the car marker too, so the reference is dropped and doDrawTrackCar
	 * adds a fresh marker next time.
	 */
	@Override
	protected void doMapClear() {
		if (mMapView != null) {
		    mMapView.getMap().clear();
        }
        mTrackCarMar = null;
	}
	
	/**
	 * Tests the converted point against the currently visible map area; returns false once the map
	 * is gone.
	 */
	@Override
	protected boolean isGPSInBound(GPSData data) {
		if (mMap != null) {
			LatLng ll = gpsToBaidu(data);
			LatLngBounds bound = mMap.getMapStatus().bound;
			return bound.contains(ll);
		}
		return false;
	}
	
	/**
	 * Creates the marker on first use after a clear, then moves it. Its rotation comes from the
	 * fix heading combined with the map's own rotation: angle 90 with map rotate 0 gives (360 - 90
	 * + 0) % 360 = 270, and angle 30 with map rotate 20 gives 350.
	 */
	@Override
	protected void doDrawTrackCar(GPSData data, GPSData prevData) {
		if (mMap == null) {
			Log.w(TAG, "mMap is not ready.");
			return;
		}
		Log.v(TAG, "draw car marker :" + data.time + ",corrdtype:" +data.coordType);
		LatLng ll = gpsToBaidu(data);
		if (mTrackCarMar == null) {
			OverlayOptions oo = new MarkerOptions().position(ll).icon(mCarBitmapDescriptor).zIndex(9).draggable(true);
			mTrackCarMar = (Marker) mMap.addOverlay(oo);
		} 
		
		mTrackCarMar.setPosition(ll);
		mTrackCarMar.setRotate((360 - data.angle + mMap.getMapStatus().rotate) % 360);
	}

	/**
	 * Toggles the my-location layer and the location client together, so fixes arrive only while
	 * location is enabled; does nothing after onDestroy.
	 */
	@Override
	public void setLocationEnabled(boolean enable) {
		if (mMap != null) {
			if (enable) {
				mMap.setMyLocationEnabled(true);
				mLocClient.start();
			} else {
				mMap.setMyLocationEnabled(false);
				mLocClient.stop();
			}
		}
	}

	/**
	 * Chooses one of three camera moves, and bounds take priority over latLng. A latLng with zoom
	 * 0 keeps the current zoom level. With neither bounds nor latLng, zoom 0 changes nothing, 1000
	 * and 2000 step in and out by one level, and any other value is an absolute level, e.g. 15
	 * calls zoomTo(15). Every path returns the zoom read from the map right after the call, and 0
	 * when the map is destroyed.
	 */
	@Override
	protected float doAnimateMapStatus(StdLatLngBounds bounds, StdLatLng latLng, float zoom) {
		if (mMap == null) {
			return 0;
		}
		if (bounds != null) {
			Log.v(TAG, "doAnimateMapStatus," + bounds);
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(fromStdLatLngBonds(bounds));
			mMap.animateMapStatus(u);
			return mMap.getMapStatus().zoom;
		} else if (latLng != null) {
			Log.v(TAG, "doAnimateMapStatus," + latLng + ",zoom:" + zoom);
			MapStatusUpdate u;
			if (zoom == 0) {
				u = MapStatusUpdateFactory.newLatLng(fromStdLatLng(latLng));
			} else {
				u = MapStatusUpdateFactory.newLatLngZoom(fromStdLatLng(latLng), zoom);
			}
			mMap.animateMapStatus(u);
			return mMap.getMapStatus().zoom;
		} else {
			if (zoom != 0) {
				Log.v(TAG, "doAnimateMapStatus, zoom:" + zoom);
				MapStatusUpdate u;
				if (zoom == 1000) {
					u = MapStatusUpdateFactory.zoomIn();
				} else if (zoom == 2000) {
					u = MapStatusUpdateFactory.zoomOut();
				} else {
					u = MapStatusUpdateFactory.zoomTo(zoom);
				}
				mMap.animateMapStatus(u);
			}
			return mMap.getMapStatus().zoom;
		}
	}
	/**
	 * Replaces everything on the map with the new track: the car marker is dropped so it gets
	 * recreated, each segment becomes one polyline of width 10, and every point of every segment
	 * widens one shared bounds builder.
	 */
	@Override
	protected void onDrawInfoReady(GPSDrawInfo drawInfo) {
		if (mMapView != null) {
			mMapView.getMap().clear();
		}
        mTrackCarMar = null;
		mTrackLineOverlayData.clear();
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (ArrayList<GPSData> seg : drawInfo.segements) {
			ArrayList<LatLng> points = new ArrayList<LatLng>();
			for (GPSData data : seg) {
				LatLng ll = gpsToBaidu(data);
				points.add(ll);
				builder.include(ll);
			}
			// The colour cycles through COLORS by segment index; with three colours, the fourth
			// segment reuses the first.
			PolylineOptions polylineOptions = new PolylineOptions().width(10)
					.color(COLORS[mTrackLineOverlayData.size() % COLORS.length]).points(points);
			mTrackLineOverlayData.add(polylineOptions);
		}
		// Overlays are added and the camera moved only when at least one segment exists and the
		// map is alive; any exception in this block is logged and not propagated.
		try {
			if (!mTrackLineOverlayData.isEmpty() && mMap != null) {
				for (PolylineOptions polylineOptions : mTrackLineOverlayData) {
					mMap.addOverlay(polylineOptions);
				}
				LatLngBounds bounds = builder.build();
				// Passes the combined bounds of all segments to the base class so the camera fits
				// the whole track.
				animateMapStatus(null, toStdLatLngBonds(bounds));
			}
		} catch (Exception e) {
			Log.w(TAG, "onDrawInfoReady err:" + e);
		}
	}

	/**
	 * Wraps the caller's callback in the SDK snapshot callback; when the map is destroyed it
	 * returns without ever calling back.
	 */
	@Override
	public void toBitmap(SnapshotReadyCallback callback) {
		if (mMap == null) return;
		final SnapshotReadyCallback snapshotReadyCallback = callback;
		mMap.snapshot(new BaiduMap.SnapshotReadyCallback() {
			public void onSnapshotReady(Bitmap snapshot) {
	            	  snapshotReadyCallback.onSnapshotReady(snapshot);
			  }
		});
	}

	/**
	 * Stops parent views from intercepting the gesture from finger down until up or cancel, so
	 * drags pan the map instead of scrolling a container.
	 */
	@Override
	public void onTouch(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				requestDisallowInterceptTouchEvent(false);
				break;
		}
	}

	/**
	 * Updates the my-location layer from each fix. Only when the base class's onReceiveMyLocation
	 * returns true does it start a reverse geocode, whose result arrives in
	 * onGetReverseGeoCodeResult.
	 */
	void onReceiveLocation(BDLocation location) {
		if (location == null || mMapView == null || mMap == null) {
			return;
		}
		// A fix is dropped only if both coordinates lie within 0.1 degrees of zero: (0.05, -0.08)
		// is ignored, while (0.05, 30.0) is kept.
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		// Ignore locations near (0, 0).
		if (Math.abs(lat) <= 0.1 && Math.abs(lng) <= 0.1) {
			return;
		}
		MyLocationData locData = new MyLocationData.Builder()
				.accuracy(location.getRadius())
				.direction(location.getDirection())
				.latitude(lat).longitude(lng)
				.build();
		mMap.setMyLocationData(locData);
		// Tagged with the coordinate type the client was configured to return.
		StdLatLng std = new StdLatLng(GPSData.COORD_TYPE_BD0911, lat, lng);
		if (super.onReceiveMyLocation(std)) {
			// 反Geo搜索
			mSearch.reverseGeoCode(new ReverseGeoCodeOption()
					.location(new LatLng(lat, lng)));
		}

	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

	}

	/**
	 * On a null result or an error, the previously stored city is kept. On success, the city is
	 * written under LAST_LOCATION_CITY with apply, which commits to disk asynchronously.
	 */
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
		if (reverseGeoCodeResult == null
				|| reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
			// 详情检索失败
			// result.error返回查询错误号，SearchResult.ERRORNO.NO_ERROR为检索成功，其他检索失败
			Log.d(TAG, "Can not get the detail of this address from video");
			return;
		}
		final ReverseGeoCodeResult.AddressComponent info = reverseGeoCodeResult.getAddressDetail();
		if (info != null && info.city != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(LAST_LOCATION_CITY, info.city);
            ed.apply();
		}
	}

	private LatLng gpsToBaidu(GPSData data) {
		return gpsToBaidu(data.coordType, data.latitude, data.longitude);
	}

	/**
	 * Static, so it holds no hidden reference to the outer view; once the view has been collected,
	 * incoming fixes are dropped.
	 */
	static class MyLocationListener extends BDAbstractLocationListener {
		private final WeakReference<BaiduMapTrackView> mBaiduMapTrackView;

		MyLocationListener(BaiduMapTrackView baiduMapTrackView) {
			mBaiduMapTrackView = new WeakReference<>(baiduMapTrackView);
		}

		@Override
		public void onReceiveLocation(BDLocation location) {
			BaiduMapTrackView view = mBaiduMapTrackView.get();
			if (view != null) {
				view.onReceiveLocation(location);
			}
		}
	}
}
