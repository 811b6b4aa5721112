/*
 * Shows a recorded car track on a Google map and follows the phone's own location, as the Google
 * Maps implementation of MapTrackView. Construction inflates the layout, starts a Play services
 * client and hands the on-screen controls to the base class. The host must then forward onCreate,
 * onResume, onPause and onDestroy, and onCreate asks for the map asynchronously. Until onMapReady
 * stores the map, the drawing and camera methods return early. The base class draws whole tracks
 * through onDrawInfoReady, steps through playback with doDrawTrackCar, and moves the camera with
 * doAnimateMapStatus, which queues animations through updateCamera.
 */
package com.car.common.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mibevel.rearviewmirror.R;
import com.media.tool.GPSData;

import java.util.ArrayList;
import java.util.List;

public class GoogleMapTrackView extends MapTrackView implements OnMapReadyCallback,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener {
	/**
	 * Shared across instances and incremented once per view, so each instance gets a distinct
	 * suffix on its log tag.
	 */
	private static int sInstanceDebugID = 1;
	private GoogleMap mMap;
	private MapView mMapView;
	/**
	 * The car marker on the track. It is created lazily by doDrawTrackCar and reset to null
	 * whenever the map is cleared, so it is then recreated.
	 */
	private Marker mTrackCarMar;
	private BitmapDescriptor mCarBitmapDescriptor;

	/**
	 * Polylines from the last onDrawInfoReady call. Its growing size also picks each segment's
	 * colour.
	 */
	private List<PolylineOptions> mTrackLineOverlayData = new ArrayList<PolylineOptions>();
	private Handler mHandler = new Handler();
	/**
	 * Makes the first camera update jump instantly instead of animating.
	 */
	private boolean mFirstUpdate = true;
	private GoogleApiClient mGoogleApiClient;
	private Geocoder mSearch;
	/**
	 * Remembers the requested state so onMapReady can apply it when the map arrives after
	 * setLocationEnabled.
	 */
	private boolean mLocationEnabled;

	public GoogleMapTrackView(Context context) {
		super(context);
		initView(context);
	}

	public GoogleMapTrackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public GoogleMapTrackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * The builder takes the smallest box that holds both corners, so the corners can come in
	 * either order.
	 */
	private static LatLngBounds fromStdLatLngBonds(StdLatLngBounds sllb) {
		LatLngBounds.Builder b = new LatLngBounds.Builder();
		b.include(new LatLng(sllb.latitude0, sllb.longitude0));
		b.include(new LatLng(sllb.latitude1, sllb.longitude1));
		return b.build();
	}

	/**
	 * Northeast goes into the 0 fields and southwest into the 1 fields.
	 */
	private static StdLatLngBounds toStdLatLngBonds(LatLngBounds bounds) {
		StdLatLngBounds sllb = new StdLatLngBounds();
		sllb.latitude0 = bounds.northeast.latitude;
		sllb.longitude0 = bounds.northeast.longitude;
		sllb.latitude1 = bounds.southwest.latitude;
		sllb.longitude1 = bounds.southwest.longitude;
		return sllb;
	}

	private static LatLng fromStdLatLng(StdLatLng sll) {
		return new LatLng(sll.latitude, sll.longitude);
	}

	private void initView(Context context) {
		// The per-instance debug id is appended to the base class tag.
		TAG += "Google_" + (sInstanceDebugID++);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.googlemap_track_view, this);

		mMapView = (MapView) findViewById(R.id.map);
		Log.d(TAG, "google api client connect...");
		mGoogleApiClient = new GoogleApiClient.Builder(context)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
		// Connection is asynchronous; location updates start only in onConnected.
		mGoogleApiClient.connect();
		MapControls controls = new MapControls();
		controls.followMyLocView = findViewById(R.id.my_location);
		controls.followCarLocView = findViewById(R.id.car_location);
		controls.zoomInView = findViewById(R.id.tarck_zoom_in);
		controls.zoomOutView = findViewById(R.id.tarck_zoom_out);
		controls.timeView = (TextView) findViewById(R.id.googlemap_track_time);
		super.afterInited(controls);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		mMapView.onCreate(null);
		Log.d(TAG, "getMapAsync");
		// onMapReady is called later with the map, and only then do map operations take effect.
		mMapView.getMapAsync(this);
	}

	@Override
	public void onPause() {
		if (mMapView != null) {
			Log.d(TAG, "onPause");
			mMapView.onPause();
		} else {
			Log.w(TAG, "onPause but mMapView not ready");
		}
	}

	@Override
	public void onResume() {
		if (mMapView != null) {
			Log.d(TAG, "onResume");
			mMapView.onResume();
		} else {
			Log.w(TAG, "onResume but mMapView not ready");
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		try {
			// Turning my-location off is wrapped in a try so a failure here still lets the client
			// and map view be released below.
			if (mMap != null) {
				mMap.setMyLocationEnabled(false);
			}
		} catch (Exception e) {
			Log.w(TAG, "setMyLocationEnable false error:" + e);
		}
		// Updates can only be removed through a connected client, so the check comes before
		// disconnecting.
		if (mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		}
		mGoogleApiClient.disconnect();
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		// Clearing both references makes later calls hit their null checks and do nothing.
		mMapView = null;
		mMap = null;
	}

	@Override
	public void onMapReady(GoogleMap map) {
		Log.d(TAG, "onMapReady");
		mCarBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.car);
		mMap = map;
		UiSettings u = mMap.getUiSettings();
		u.setMyLocationButtonEnabled(false);
		// Applies a setting that may have been made before the map existed.
		setLocationEnabled(mLocationEnabled);
		// The map's own location fixes go through the same path as the fused location updates.
		mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {
				onLocationChanged(location);
			}

		});

		// Tells the base class the map can now be drawn on.
		super.setMapLoaded();
	}

	@Override
	protected void doMapClear() {
		Log.d(TAG, "map clear");
		if (mMap != null) {
			mMap.clear();
		}
		mTrackCarMar = null;
	}

	/**
	 * 绘制轨迹上的车
	 * 
	 * @param data
	 * @param prevData
	 */
	@Override
	protected void doDrawTrackCar(GPSData data, GPSData prevData) {
		if (mMap == null) {
			Log.w(TAG, "mMap is not ready.");
			return;
		}
		Log.v(TAG, "draw car marker :" + data.time + ",corrdtype:" + data.coordType);
		LatLng ll = new LatLng(data.latitude, data.longitude);
		// Reuses one marker and moves it on each step, instead of adding a new marker per point.
		if (mTrackCarMar == null) {
			MarkerOptions mo = new MarkerOptions().position(ll)
					.icon(mCarBitmapDescriptor)
					.draggable(true);
			mTrackCarMar = mMap
					.addMarker(mo);
		}
		// With a previous point, only the one new segment from it to the current point is added,
		// so the line grows step by step during playback.
		if (prevData != null) {
			LatLng prev = new LatLng(prevData.latitude, prevData.longitude);
			ArrayList<LatLng> points = new ArrayList<LatLng>();
			points.add(prev);
			points.add(ll);
			PolylineOptions polylineOptions = new PolylineOptions().width(10).color(COLORS[0])
					.addAll(points);
			mMap.addPolyline(polylineOptions);
		}
		mTrackCarMar.setPosition(ll);
		// Keeps the rotation below a full turn, for example 370 becomes 10.
		mTrackCarMar.setRotation(data.angle % 360);
	}

	@Override
	public void setLocationEnabled(boolean enable) {
		mLocationEnabled = enable;
		if (mMap != null) {
			Log.i(TAG, "setLocationEnabled(" + enable + ")");
			if (enable) {
				mMap.setMyLocationEnabled(true);
			} else {
				mMap.setMyLocationEnabled(false);
			}
		}
	}

	@Override
	protected boolean isGPSInBound(GPSData info) {
		if (mMap != null) {
			LatLng ll = new LatLng(info.latitude, info.longitude);
			LatLngBounds bound = mMap.getProjection().getVisibleRegion().latLngBounds;
			return bound.contains(ll);
		}
		// Before the map is ready, no point counts as visible.
		return false;
	}

	@Override
	protected void onDrawInfoReady(GPSDrawInfo drawInfo) {
		if (mMap != null) {
			// Redraws from scratch: the old lines and the car marker are removed, and the marker
			// is rebuilt on the next doDrawTrackCar.
			mMap.clear();
		}
		mTrackCarMar = null;
		mTrackLineOverlayData.clear();
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (ArrayList<GPSData> seg : drawInfo.segements) {
			ArrayList<LatLng> points = new ArrayList<LatLng>();
			for (GPSData data : seg) {
				LatLng ll = new LatLng(data.latitude, data.longitude);
				points.add(ll);
				// Every point of every segment widens the bounds, so the camera can fit the whole
				// track later.
				builder.include(ll);
			}
			// Colours cycle by segment index. With three colours, the fourth segment reuses
			// COLORS[0].
			PolylineOptions polylineOptions = new PolylineOptions().width(10)
					.color(COLORS[mTrackLineOverlayData.size() % COLORS.length])
					.addAll(points);
			mTrackLineOverlayData.add(polylineOptions);
		}
		// An exception while adding lines or building the bounds is printed, and the map keeps
		// whatever was drawn before it.
		try {
			if (!mTrackLineOverlayData.isEmpty() && mMap != null) {
				for (PolylineOptions opt : mTrackLineOverlayData) {
					mMap.addPolyline(opt);
				}
				LatLngBounds bounds = builder.build();
				// Moves the camera to fit all segments through the base class, which ends in
				// doAnimateMapStatus.
				animateMapStatus(null, toStdLatLngBonds(bounds));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The target of the animation still running, or null when none is running.
	 */
	private CameraUpdate mPendingUpdate;

	private final void updateCamera(final CameraUpdate u) {
		if (mFirstUpdate) {
			Log.v(TAG, "updateCamera: first move camera");
			mMap.moveCamera(u);
			mFirstUpdate = false;
		} else {
			// If an earlier animation is still running, the camera first jumps to that target, so
			// starting the new animation does not leave the old move half done.
			if (mPendingUpdate != null) {
				mMap.moveCamera(mPendingUpdate);
				Log.v(TAG, "updateCamera: move pending camera:" + mPendingUpdate);
			}
			mPendingUpdate = u;
			Log.v(TAG, "updateCamera: animate camera:" + mPendingUpdate);
			mMap.animateCamera(u, new GoogleMap.CancelableCallback() {

				@Override
				public void onFinish() {
					Log.v(TAG, "updateCamera: onfinish:" + u + "/" + mPendingUpdate);
					// Clears the pending update only if no newer update has replaced it, compared
					// by identity.
					if (mPendingUpdate == u) {
						mPendingUpdate = null;
					}
				}

				@Override
				public void onCancel() {
					Log.v(TAG, "updateCamera: oncancel:" + u + "/" + mPendingUpdate);
					if (mPendingUpdate == u) {
						mPendingUpdate = null;
					}
				}
			});
		}
	}

	@Override
	protected float doAnimateMapStatus(StdLatLngBounds bonds, StdLatLng latLng, float zoom) {
		if (mMap == null) {
			return 0;
		}
		// Bounds come first, then a point, then a zoom alone. When all are absent and zoom is 0,
		// the camera stays where it is.
		if (bonds != null) {
			Log.v(TAG, "doAnimateMapStatus bound:" + bonds);
			// Fits the bounds with 100 pixels of padding.
			CameraUpdate u = CameraUpdateFactory.newLatLngBounds(fromStdLatLngBonds(bonds), 100);
			updateCamera(u);
			// The zoom is read just after the update starts, so an animated update may not yet be
			// reflected.
			return mMap.getCameraPosition().zoom;
		} else if (latLng != null) {
			Log.v(TAG, "doAnimateMapStatus latlng:" + latLng + ",zoom:" + zoom);
			CameraUpdate u = null;
			// A zoom of 0 re-centres the camera and keeps the current zoom.
			if (zoom == 0) {
				u = CameraUpdateFactory.newLatLng(fromStdLatLng(latLng));
			} else {
				u = CameraUpdateFactory.newLatLngZoom(fromStdLatLng(latLng), zoom);
			}
			updateCamera(u);
			return mMap.getCameraPosition().zoom;
		} else if (zoom != 0) {

			Log.v(TAG, "doAnimateMapStatus, zoom:" + zoom);
			CameraUpdate u;
			// The value 1000 means zoom in one step and 2000 means zoom out one step. Any other
			// value is an absolute zoom level.
			if (zoom == 1000.0F) {
				u = CameraUpdateFactory.zoomIn();
			} else if (zoom == 2000.0F) {
				u = CameraUpdateFactory.zoomOut();
			} else {
				u = CameraUpdateFactory.zoomTo(zoom);
			}
			updateCamera(u);
		}
		// Reached when only a zoom was given, or when nothing was given.
		return mMap.getCameraPosition().zoom;
	}

	@Override
	public void toBitmap(final SnapshotReadyCallback callback) {
		// Before the map is ready, the callback is never called.
		if (mMap == null) {
			return;
		}
		mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
			@Override
			public void onSnapshotReady(Bitmap bitmap) {
				callback.onSnapshotReady(bitmap);
			}
		});
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Connected to Google Play services!
		Log.i(TAG, "GoogleApiClient connected");
		LocationRequest lr = LocationRequest.create();
		// Asks for high-accuracy fixes about once per second, given in milliseconds.
		lr.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		lr.setInterval(1000);
		try {
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, lr, this);
		} catch (SecurityException e) {
			// Thrown when location permission is missing. It is logged, and no updates are
			// requested.
			Log.d(TAG, "requestLocationUpdates:" + e);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i(TAG, "GoogleApiClient connection has been suspend");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.i(TAG, "GoogleApiClient connection has failed");
	}

	@Override
	public void onLocationChanged(Location location) {
		// Fixes that arrive before the map is ready are dropped.
		if (location == null || mMap == null) {
			return;
		}
		// Marks the fix with the GPS coordinate type before passing it to the base class.
		StdLatLng std = new StdLatLng(GPSData.COORD_TYPE_GPS, location.getLatitude(),
				location.getLongitude());
		super.onReceiveMyLocation(std);
	}
}
