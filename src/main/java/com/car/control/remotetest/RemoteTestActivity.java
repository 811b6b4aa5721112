/*
 * Runs a self-test screen for a connected car camera device. Requests go out as JSON over the
 * websocket through HttpRequestManager, and results come back as colour-coded views: green, red or
 * gray. Device replies arrive on CarWebSocketClient callbacks, and each callback posts its view
 * work to mHandler. That same handler runs a one-second MSG_REFRESH loop, started in onResume and
 * stopped in onPause, which polls device data and notices when a device connects, changes or
 * disappears. Satellite NMEA text goes into the shared NmeaParser, whose update listener calls
 * setSatelliteStatus to redraw the signal chart. Wake locks and the parser listener are taken on
 * create and restart and dropped on stop and destroy, unless the run-in-background preference
 * keeps the CPU lock and the listener alive.
 */
package com.car.control.remotetest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.car.cloud.CloudStorage;
import com.car.control.BaseActivity;
import com.car.control.CarWebSocketClient;
import com.car.control.browser.FileInfo;
import com.car.control.dvr.AboutFragment;
import com.car.control.dvr.CameraView;
import com.car.control.dvr.RemoteCameraConnectManager;
import com.car.control.dvr.UserItem;
import com.car.control.util.HttpRequestManager;
import com.car.control.util.NetworkListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.mibevel.rearviewmirror.R;
import com.mibevel.rearviewmirror.app.MyApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the websocket callback sink for the test screen. It registers in onCreate when a client
 * already exists, registers again when the refresh loop first sees a device, and unregisters in
 * onDestroy.
 */
public class RemoteTestActivity extends BaseActivity implements CarWebSocketClient.CarWebSocketClientCallback,
        android.view.View.OnClickListener {
    private static final String TAG = "RemoteTestActivity";
    WifiManager mWifiManager;
    private final static boolean LOCAL_TEST = false;
    private final int MSG_REFRESH = 100;
    private static final String SHARED_PREF_KEY_BG = "RunInBG";
    private static final String ALLOW_SIM_LOCK = "AllowSimLock";
    /**
     * RSSI threshold for the version view colour. A reading of -50 or higher, such as -45, paints
     * it green; -51 or lower paints it red.
     */
    private static final int MIN_WIFI_DBM = -50;
    /**
     * Read once in onCreate. When true, onStop keeps the CPU wake lock and the NMEA update
     * listener, and onRestart does not re-add the listener.
     */
    private boolean mIsRunInBg = false;
    /**
     * Persisted under ALLOW_SIM_LOCK in the default shared preferences. While false, the SIM lock
     * button asks for a password instead of running its test.
     */
    private boolean mAllowSimLock = false;

    private CameraView mCameraView;
    private TextView mGsensor;
    private Button mReset;
    private Button mSimLock;
    private Switch mGpsSwitch;
    private TextView mMagSensor;
    private TextView mGySensor;
    private TextView mBluetooth;
    private TextView mRecordTime;
    private TextView mAccOn;
    private TextView mVersionInfo;
    /**
     * Device seen on the previous refresh tick, or null if none. A change from null, or a
     * different serialNo, restarts preview and tests.
     */
    private NetworkListener.ServerInfo mLastConnectedDevice;
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddhhmmss");

    private SatelSignalChartView mSignalView = null;
    private NmeaListenClass mNmeaListener = null;

    private LocationManager mLocationManager = null;
    private YgpsWakeLock     mYgpsWakeLock = null;
    private String mStatus = "";
    private Toast mPrompt = null;
    private Toast mStatusPrompt = null;

    private AlertDialog mBarcodeDialog = null;
    private static final int BLACK = 0xff000000;
    private static final int WHITE = 0xFFFFFFFF;
    private View barcodeDialogView;

    /**
     * Becomes true only after the ACC label was showing "ACC OFF" and an ACC-on report arrives.
     * onResume and a disconnect reset it, so each session needs a fresh OFF-to-ON transition.
     */
    private boolean mAccTestOK = false;

    private SatelliteInfoManager mSatelInfoManager = null;
    private NmeaParser mNmeaParser = null;

    private NmeaParser.NmeaUpdateViewListener mNmeaUpdateListener = null;

    private boolean mNmeaFixed  = false;
    private long mLastGpsTimestamp = 0;
    /**
     * Updated by getWifiInfo on every version refresh. The starting -100 keeps the version view
     * red until a real reading arrives.
     */
    private int mLastWiFiDbm = -100;

    public RemoteTestActivity() {
        super();
    }

    /**
     * Scans the characters and returns "UTF-8" as soon as one is above 0xFF. Otherwise it returns
     * null, which leaves the charset hint unset. For example, an all-digit IMEI yields null.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Encodes the text as a CODE_128 barcode with ZXing and copies the resulting BitMatrix into an
     * ARGB bitmap. It returns null for null input or when encoding throws; callers then keep
     * whatever image was shown before.
     */
    private static Bitmap createBarcodeBitmap(String contents, int width, int height) {
        String contentsToEncode = contents;
        if (contentsToEncode == null) {
            return null;
        }
        String encodeFormat = guessAppropriateEncoding(contents);
        Map<EncodeHintType,Object> hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
        if (encodeFormat != null) {
            hints.put(EncodeHintType.CHARACTER_SET, encodeFormat);
        }
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(contentsToEncode, BarcodeFormat.CODE_128, width, height, hints);
        } catch (Exception e) {
            Log.w(TAG, "createQREncodeBitmap", e);
            return null;
        }
        // The matrix size, not the requested width and height, sets the bitmap size, so the loops
        // read the writer's actual output dimensions.
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Pixels are stored row-major: x,y maps to y*w+x. With w=720, row 2 starts at index
            // 1440.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Calling getWifiInfo here also refreshes mLastWiFiDbm, which the refresh loop reads for its
     * colour. A null version returns early and leaves the old RSSI in place.
     */
    private void refreshVersionInfo(String ver) {
        if (mVersionInfo == null) {
            return;
        }

        if (ver == null) {
            return;
        }

        mVersionInfo.setText(ver + "\n" + getWifiInfo());
    }

    /**
     * A null adapter clears the manager's satellites; otherwise the adapter's data is merged in.
     * Fix state comes from isUsedInFix(-1). Satellites are counted by PRN: 32 or below as GPS, 201
     * or above as BeiDou. PRNs 33 to 200 fall in neither count, so PRNs 5, 12, 40 and 203 give
     * gps=2 and bd=1.
     */
    public void setSatelliteStatus(SatelliteInfoAdapter satelliteInfo) {
        Log.v(TAG, "Enter setSatelliteStatus function");


        if (null == satelliteInfo) {
            mSatelInfoManager.clearSatelInfos();
        } else {
            mSatelInfoManager.updateSatelliteInfo(satelliteInfo);
        }

        Log.v(TAG, mSatelInfoManager.toString());
        mNmeaFixed = mSatelInfoManager.isUsedInFix(-1);

        if(mNmeaFixed){
            mStatus = getString(R.string.gps_status_available);
        }else{
            mStatus = getString(R.string.gps_status_unavailable);
        }

        Log.d(TAG, "SatelliteStatus: "+ mStatus);
        // Replaces the shared countList field with the manager's current list before counting.
        countList = mSatelInfoManager.getSatelInfoList();
        int gpsCount = 0;
        int bdCount = 0;
        for (int i = 0; i < countList.size(); i++) {
            if (countList.get(i).prn <= 32) {
                gpsCount++;
            } else if (countList.get(i).prn >= 201) {
                bdCount++;
            }
        }
        mSignalView.requestUpdate(mSatelInfoManager);
        mSignalView.setSatCount(gpsCount, bdCount, mNmeaFixed);
    }

    private List<SatelliteInfo> countList = new ArrayList<SatelliteInfo>();

    @Override
    public void onClick(View v1) {
        // Dispatches on view id. Views whose ids are not listed fall through to default and do
        // nothing.
        switch (v1.getId()) {
            case R.id.record_time:
                // One view has two uses: it starts preview while the play button shows, and
                // switches camera once preview is running.
                if (mCameraView.isPlayButtonVisibile()) {
                    mCameraView.startPreview();
                } else {
                    mCameraView.switchCamera();
                }
                break;
            case R.id.test_mic:
                // The mic test needs an open websocket. Otherwise only a toast is shown and
                // nothing is sent.
                if (CarWebSocketClient.instance() == null || !CarWebSocketClient.instance().isOpen()) {
                    Toast.makeText(this, "请先在局域网连接设备再开始测试", Toast.LENGTH_LONG).show();
                    break;
                }
                Toast.makeText(this, "录音5秒后自动播放", Toast.LENGTH_LONG).show();
                // The volume request is sent before the mic self-test request, over the same
                // websocket path.
                setVolume(100);
                test("mic");
                break;
            case R.id.reset:
                mCameraView.startPreview();
                break;
            case R.id.sim_lock:
                // The first press goes through verifyPassword. On success, verifyPassword sets
                // mAllowSimLock and clicks this button again, which then reaches the test call.
                if (mAllowSimLock == false) {
                    verifyPassword();
                    break;
                }
                test("sim_lock");
                break;

            case R.id.signal_view:
            {
                Log.d(TAG, "set mGpsSwitch visible");
                // No code in this class hides the switch again once it is shown.
                mGpsSwitch.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.cpu_info:
            case R.id.signal_strength:
            case R.id.signal_title:
            case R.id.acc:
                // All four of these views open the same IMEI/SN/ICCID barcode dialog.
                showBarcodeDialog();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "Enter onCreate  function of Main Activity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_test);
        // Read from the default preferences, while the run-in-background flag below comes from a
        // separate named preferences file.
        mAllowSimLock = android.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ALLOW_SIM_LOCK, false);
        mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mSignalView = (SatelSignalChartView) findViewById(R.id.signal_view);
        mSignalView.setOnClickListener(this);
        mCameraView = (CameraView) findViewById(R.id.camera_view);
        mGsensor = (TextView) findViewById(R.id.gsensor);
        mAccOn = (TextView) findViewById(R.id.acc);
        mVersionInfo = (TextView) findViewById(R.id.software_version);
        mGsensor.setBackgroundColor(Color.GRAY);
        mAccOn.setBackgroundColor(Color.GRAY);
        mVersionInfo.setBackgroundColor(Color.GRAY);
        mRecordTime = (TextView) findViewById( R.id.record_time);
        mRecordTime.setOnClickListener(this);
        mRecordTime.setClickable(true);
        findViewById( R.id.test_mic).setOnClickListener(this);
        mReset = (Button) findViewById( R.id.reset);
        mReset.setOnClickListener(this);
        mSimLock = (Button) findViewById( R.id.sim_lock);
        mSimLock.setOnClickListener(this);
        mGpsSwitch = (Switch) findViewById( R.id.gps_switch);
        // Each checked change sends gps_enable to the device. onSatellites calls setChecked too,
        // so a device-reported state that differs from the switch fires this listener and echoes
        // the same value back.
        mGpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                openGPS(isChecked);
            }
        });

        // The acquire calls do nothing if a lock is already held, so calling them again in
        // onRestart does not stack locks.
        mYgpsWakeLock = new YgpsWakeLock();
        mYgpsWakeLock.acquireScreenWakeLock(this);
        mYgpsWakeLock.acquireCpuWakeLock(this);

        mNmeaListener = new NmeaListenClass();
        // The location manager only sets the initial status text here. Satellite data reaches the
        // screen through NmeaParser.
        try {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if(mLocationManager != null){
                mStatus = getString(R.string.gps_status_unknown);
            }else{
                Log.w(TAG, "new mLocationManager failed");
            }
        } catch (SecurityException e1) {
            Toast.makeText(this, "security exception", Toast.LENGTH_LONG).show();
            Log.w(TAG, "Exception: " + e1.getMessage());
        } catch (IllegalArgumentException e2) {
            Log.w(TAG, "Exception: " + e2.getMessage());
        }

        // The file name and the key are both SHARED_PREF_KEY_BG.
        SharedPreferences runInBackground = getSharedPreferences(SHARED_PREF_KEY_BG, MODE_PRIVATE);
        if (runInBackground.getBoolean(SHARED_PREF_KEY_BG, false)) {
            mIsRunInBg = true;
        } else {
            mIsRunInBg = false;
        }

        mSatelInfoManager = new SatelliteInfoManager();

        // NmeaParser is a shared instance from getNMEAParser. The listener added here is removed
        // in removeNmeaParser and re-added in onRestart.
        if (mNmeaParser == null) {
            mNmeaParser = NmeaParser.getNMEAParser();
        }

        mNmeaUpdateListener = new NmeaParser.NmeaUpdateViewListener() {
            @Override
            public void onViewupdateNotify() {
                Log.d(TAG, "NmeaParser onViewupdateNotify");
                // Each parser update is wrapped in an adapter and pushed through
                // setSatelliteStatus to refresh the chart and counts.
                setSatelliteStatus(new NmeaSatelliteAdapter(mNmeaParser.getSatelliteList()));
            }
        };
        mNmeaParser.addSVUpdateListener(mNmeaUpdateListener);

        // If no client exists yet, registration waits until the refresh loop first sees a
        // connected device.
        if (RemoteCameraConnectManager.supportWebsocket() && CarWebSocketClient.instance() != null) {
            CarWebSocketClient.instance().registerCallback(this);
        }
        findViewById(R.id.cpu_info).setOnClickListener(this);
        findViewById(R.id.signal_strength).setOnClickListener(this);
        findViewById(R.id.signal_title).setOnClickListener(this);
        findViewById(R.id.acc).setOnClickListener(this);

        NetworkListener.ServerInfo currentDevice = RemoteCameraConnectManager.getCurrentServerInfo();
        if (currentDevice != null) {
            // Starts an asynchronous cloud lookup keyed by the device serial number.
            CloudStorage.fetchImeiIccidAsync(currentDevice.serialNo);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "Enter onPause function");
        // Preview and the refresh loop stop together here and restart in onResume.
        mCameraView.stopPreview();
        mHandler.removeMessages(MSG_REFRESH);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "Enter onResume function");
        mCameraView.hideControlBar();
        // The first poll runs one second after resume.
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 1000);
        // When a device is already connected, preview, the gsensor test and the cloud ID label
        // start right away instead of waiting for the refresh loop.
        if (RemoteCameraConnectManager.getCurrentServerInfo() != null) {
            mCameraView.startPreview();
            test("gsensor");
            showCloudID();
        }
        mAccTestOK = false;
    }

    /**
     * Detaches this screen's listener from the shared parser and empties the parser's satellite
     * list.
     */
    private void removeNmeaParser() {
        Log.d(TAG, "removeNmeaParser()");
        mNmeaParser.removeSVUpdateListener(mNmeaUpdateListener);
        mNmeaParser.clearSatelliteList();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "mbRunInBG " + mIsRunInBg);
        // Without background mode, the CPU lock and the NMEA listener are dropped here. The screen
        // lock is always released.
        if (mIsRunInBg == false) {
            mYgpsWakeLock.releaseCpuWakeLock();
            removeNmeaParser();
        }
        mYgpsWakeLock.releaseScreenWakeLock();

        if (null != mPrompt) {
            mPrompt.cancel();
        }
        if (null != mStatusPrompt) {
            mStatusPrompt.cancel();
        }
    }

    @Override
    protected void onRestart() {
        Log.v(TAG, "mbRunInBG " + mIsRunInBg);
        // Re-adds the listener only in the case where onStop removed it, and resets the status
        // text to unknown.
        if (mIsRunInBg == false) {
            mStatus = getString(R.string.gps_status_unknown);
            mNmeaParser.addSVUpdateListener(mNmeaUpdateListener);
        }
        if (null != mYgpsWakeLock) {
            mYgpsWakeLock.acquireScreenWakeLock(this);
            mYgpsWakeLock.acquireCpuWakeLock(this);
        } else {
            Log.d(TAG, "mYGPSWakeLock is null");
        }
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "enter onDestroy function");
        // Sends the gsensor_end self-test item before tearing down.
        test("gsensor_end");
        mLocationManager.removeNmeaListener(mNmeaListener);
        if (CarWebSocketClient.instance() != null) {
            CarWebSocketClient.instance().unregisterCallback(this);
        }
        removeNmeaParser();

        // Passing null removes every pending MSG_REFRESH and every posted runnable, so no queued
        // work touches views after destroy.
        mHandler.removeCallbacksAndMessages(null);
        mYgpsWakeLock.releaseCpuWakeLock();

        super.onDestroy();
    }

    // api start

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.i(TAG, "WebSocket onOpen");

    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.i(TAG, "WebSocket onClose");
    }

    @Override
    public void onError(Exception ex) {
        Log.i(TAG, "WebSocket onError: " + ex);
    }

    /**
     * Empty until onMobileStatus reports a non-empty ICCID, or until showBarcodeDialog fills it
     * from preferences.
     */
    private String mICCID = "";

    @Override
    public void onMobileStatus(final String imei, String iccid, String sn, final boolean inited, final int level, boolean premit, boolean adjust, int appusage, long netusage, final boolean registered, final String registerFail) {
        if (iccid != null && iccid.length() > 0) {
            mICCID = iccid;
        }
        mSN = sn;
        mHandler.post(new Runnable() {
            public void run() {
                TextView mobileText = (TextView) findViewById(R.id.signal_strength);
                if (mobileText != null) {
                    // Label format: IMEI followed by a comma when present, then the signal level,
                    // for example " 8612,  -70 dBm".
                    String content = " ";
                    if (imei != null && imei.length() > 0) {
                        content += imei + ",  ";
                        mIMEI = imei;
                        // The label keeps the full IMEI, but mIMEI, used for the barcode, is cut
                        // before the first "(". For example, "8612(x)" becomes "8612".
                        if (imei.contains("(")) {
                            mIMEI = imei.substring(0, imei.indexOf("("));
                        }
                    }
                    content += level + " dBm";
                    mobileText.setText(content);
                }
                if (registered) {
                    mSimLock.setBackgroundResource(R.drawable.btn_green);
                } else {
                    mSimLock.setBackgroundResource(R.drawable.btn_red);
                }
                // Keeps only the first space-separated word of the button label and appends the
                // newest failure text. So "SIM err1" with registerFail "err2" becomes "SIM err2"
                // rather than growing each time.
                if (registerFail != null && registerFail.length() > 0) {
                    String simTest = mSimLock.getText().toString();
                    String[] simTests = simTest.split(" ");
                    simTest = simTests[0] + " " + registerFail;
                    mSimLock.setText(simTest);
                }
            }
        });
    }

    /**
     * Created as an activity field, so it is bound to the UI thread's looper. Runnables posted
     * from callbacks therefore run on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH) {
                // Dropping any queued tick before scheduling the next keeps exactly one pending
                // MSG_REFRESH, one second apart.
                removeMessages(MSG_REFRESH);
                sendEmptyMessageDelayed(MSG_REFRESH, 1000);
                try {
                    // Polls with {"f":"get","what":["cpuinfo","mobile","bondlist"]}. Replies come
                    // back through onCpuInfo and onMobileStatus.
                    JSONObject jso = new JSONObject();
                    jso.put("f", "get");
                    JSONArray array = new JSONArray();
                    array.put("cpuinfo");
                    array.put("mobile");
                    array.put("bondlist");
                    jso.put("what", array);
                    HttpRequestManager.instance().requestWebSocket(jso.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                refreshVersionInfo(RemoteCameraConnectManager.instance().getSoftwareVersion());

                NetworkListener.ServerInfo currentDevice = RemoteCameraConnectManager.getCurrentServerInfo();
                if (currentDevice != null) {
                    // First sighting of a device. Besides starting preview and tests, it
                    // unregisters and re-registers the callback, so a client created after
                    // onCreate gets this activity without a duplicate registration.
                    if (mLastConnectedDevice == null) {
                        mCameraView.startPreview();
                        test("gsensor");
                        showCloudID();
                        if (CarWebSocketClient.instance() != null) {
                            CarWebSocketClient.instance().unregisterCallback(RemoteTestActivity.this);
                            CarWebSocketClient.instance().registerCallback(RemoteTestActivity.this);
                        }
                    } else if (!mLastConnectedDevice.serialNo.equals(currentDevice.serialNo)) {
                        mCameraView.startPreview();
                        test("gsensor");
                        showCloudID();
                    }
                    mLastConnectedDevice = currentDevice;
                    // Uses the RSSI stored by refreshVersionInfo earlier in this same tick.
                    if (mLastWiFiDbm >= MIN_WIFI_DBM){
                        mVersionInfo.setBackgroundColor(Color.GREEN);
                    }else{
                        mVersionInfo.setBackgroundColor(Color.RED);
                    }
                } else {
                    // With no device, sensor and ACC views return to gray placeholders and
                    // mLastConnectedDevice is cleared, so the next connection counts as new.
                    mCameraView.stopPreview();
                    mGsensor.setBackgroundColor(Color.GRAY);
                    mGsensor.setText("重力感应");
                    mAccOn.setBackgroundColor(Color.GRAY);
                    mAccOn.setText("ACC");
                    mAccTestOK = false;
                    mRecordTime.setText(R.string.no_connect);
                    mLastConnectedDevice = null;
		    mVersionInfo.setBackgroundColor(Color.GRAY);
                }
            }
        }
    };
    private String mIMEI = "";
    private String mDeviceID = "";
    private String mSN = "";

    @Override
    public void onSatellites(final boolean status, final int total, long utc, String nmea) {
        mHandler.post(new Runnable() {
            public void run() {
                if (status) {
                    mGpsSwitch.setChecked(true);
                } else {
                    mGpsSwitch.setChecked(false);
                }
            }
        });

        if (utc != 0) {
            NmeaParser nmeaParser = NmeaParser.getNMEAParser();
            nmeaParser.parse(nmea);
        }
    }

    @Override
    public void onUpdate(final int percent, final String version) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshVersionInfo(version);
            }
        });
    }

    @Override
    public void onCpuInfo(double temp, double ptemp, int core, int freq, boolean full, final boolean accOn) {
        // Builds the CPU label. For example, temp 45.5, ptemp 40.0, core 4, freq 1200 and
        // full=true give "45.5:40.0, core=4, freq=1200, isFull=1".
        final String tip = (float)temp + ":" + ptemp + ", core=" + core + ", freq=" + freq + ", isFull=" + (full ? 1 : 0);
        Log.d(TAG, "onCpuInfo: " + tip);
        mHandler.post(new Runnable() {
            public void run() {
                TextView cpuText = (TextView) findViewById(R.id.cpu_info);
                if (cpuText != null) {
                    cpuText.setText(tip);
                }
                if (mAccOn != null) {
                    // ACC on shows green only after "ACC OFF" was seen earlier; an ACC that is on
                    // from the start stays gray. ACC off always shows red.
                    if (accOn) {
                        if (mAccOn.getText().toString().equals("ACC OFF")) {
                            mAccTestOK = true;
                        }
                        if (mAccTestOK) {
                            mAccOn.setBackgroundColor(Color.GREEN);
                        } else {
                            mAccOn.setBackgroundColor(Color.GRAY);
                        }
                        mAccOn.setText("ACC ON");
                    } else {
                        mAccOn.setBackgroundColor(Color.RED);
                        mAccOn.setText("ACC OFF");
                    }
                }
            }
        });
    }

    // 0: gsensor; 1: mag sensor; 2: gy sensor
    @Override
    public void onGsensor(final int type, final float x, final float y, final float z, final boolean ret) {
        // mMagSensor, mGySensor and mBluetooth stay null until the barcode dialog is first built.
        // Readings of type 1 and 2 are dropped until then. Green or red follows the device's ret
        // flag.
        mHandler.post(new Runnable() {
            public void run() {
                if (mGsensor != null && type == 0) {
                    mGsensor.setText("X=" + x + "\nY=" + y + "\nZ=" + z);
                    if (ret) {
                        mGsensor.setBackgroundColor(Color.GREEN);
                    } else {
                        mGsensor.setBackgroundColor(Color.RED);
                    }
                }
                if (mMagSensor != null && type == 1) {
                    mMagSensor.setText("X=" + x + "\nY=" + y + "\nZ=" + z);
                    if (ret) {
                        mMagSensor.setBackgroundColor(Color.GREEN);
                    } else {
                        mMagSensor.setBackgroundColor(Color.RED);
                    }
                }
                if (mGySensor != null && type == 2) {
                    mGySensor.setText("X=" + x + "\nY=" + y + "\nZ=" + z);
                    if (ret) {
                        mGySensor.setBackgroundColor(Color.GREEN);
                    } else {
                        mGySensor.setBackgroundColor(Color.RED);
                    }
                }
            }
        });
    }

    @Override
    public void onBluetooth(final boolean ret) {
        // Like the magnetometer and gyroscope views, this has no effect until initBarcodeDialog
        // has created mBluetooth.
        mHandler.post(new Runnable() {
            public void run() {
                if (mBluetooth != null) {
                    if (ret) {
                        mBluetooth.setBackgroundColor(Color.GREEN);
                    } else {
                        mBluetooth.setBackgroundColor(Color.RED);
                    }
                }
            }
        });
    }

    /**
     * These interface callbacks change nothing on this screen and are left empty.
     */
    @Override
    public void onSetSerialNo(String serialNo) {}
    @Override
    public void onSetAbilityStatue(String ability) {}
    @Override
    public void onSetVolumeStatue(int min, int max, int cur) {}
    @Override
    public void onSetBrightnessStatue(int min, int max, int cur) {}
    @Override
    public void onSetWakeUpStatue(int recordTime) {}
    @Override
    public void onSetVoicePromptStatue(boolean isOpen) {}
    @Override
    public void onSetDVRRecordStatus(boolean isRecording) {}
    @Override
    public void onSetDVRSDcardStatus(boolean isSdcardMount) {}

    // dvr
    @Override
    public void onDirDVRFiles(String path, JSONArray fileList) {}
    @Override
    public void onDeleteDVRFile(boolean success) {}

    @Override
    public void onSyncFile(String srcPath, String destDir, List<FileInfo> fileList) {
    }

    @Override
    public void onTakePicture(boolean success)
    {
    }

    @Override
    public void onSetBrightnessPercent(int mPercent)
    {
    }

    @Override
    public void onSetDvrSlowTime(int time)
    {
    }

    @Override
    public void onSetAutoSleepTime(int time)
    {
    }

    @Override
    public void onSetEDogMode(int mode)
    {
    }

    @Override
    public void onGsensorSensity(int sensity)
    {
    }

    @Override
    public void onGsensorWakeup(int enable)
    {
    }

    @Override
    public void onGsensorLock(int enable)
    {
    }

    @Override
    public void onSoftApConfig(String ssid, String passwd)
    {
    }

    @Override
    public void onAdas(String key, boolean value)
    {
    }

    @Override
    public void onDvrSaveTime(int time) {
    }

    @Override
    public void onDvrMode(String mode) {
    }

    @Override
    public void onDvrMute(boolean enable)
    {
    }

    @Override
    public void onDvrGps(boolean enable) {
    }

    @Override
    public void onUserList(String serialNo, int cloudStatus, ArrayList<UserItem> userList) {
        // Any user list report refreshes the cloud ID on the reset button, which reads cloudID
        // from the current server info.
        Log.d(TAG, "onUserList, cloudID:" + cloudStatus);
        mHandler.post(new Runnable() {
            public void run() {
                showCloudID();
            }
        });
    }

    @Override
    public void onSdcardSize(long total, long free, long dvrTotal) {
    }

    @Override
    public void onRecordStatus(final boolean recording, final int cameras, final int seconds){
        mHandler.post(new Runnable() {
            public void run() {
                // A cameras value of 1 selects the rear label and 2 the both label; any other
                // value selects the front label. The recorded seconds are appended through
                // AboutFragment.secondsToTime.
                if (recording) {
                    int text = R.string.record_front;
                    if (cameras == 1) {
                        text = R.string.record_rear;
                    } else if (cameras == 2) {
                        text = R.string.record_both;
                    }
                    mRecordTime.setText(getResources().getString(text) + AboutFragment.secondsToTime(seconds));
                } else {
                    mRecordTime.setText(R.string.record_stop);
                }
            }
        });
    }

    @Override
    public void onBtKbEnabled(int success)
    {
    }


    @Override
    public void onBtKbInvisible(boolean success)
    {
    }
    // end api

    private void test(String what) {
        // Sends {"action":"self_test","item":what} only when websocket support is reported;
        // otherwise the call does nothing.
        if (RemoteCameraConnectManager.supportWebsocket())
        {
            try {
                JSONObject jso = new JSONObject();
                jso.put("action", "self_test");
                JSONObject jsp = new JSONObject();
                jso.put("item", what);
                jsp.toString();
                Log.i(TAG, "jso.toString() = " + jso.toString());
                HttpRequestManager.instance().requestWebSocket(jso.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private String getWifiInfo() {
        // Records the RSSI as a side effect before building the "SSID RSSIdBm" text.
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        mLastWiFiDbm = wifiInfo.getRssi();
        String ret = wifiInfo.getSSID() + " " + mLastWiFiDbm + "dBm";
        Log.d(TAG, ret);
        return ret;
    }

    private void setVolume(int percent) {
        try {
            // Sends {"action":"set","list":{"Setting.Status.Volume":percent}}.
            JSONObject jso = new JSONObject();
            jso.put("action", "set");
            JSONObject jsp = new JSONObject();
            jsp.put("Setting.Status.Volume", percent);
            jso.put("list", jsp);
            Log.i(TAG, "jso.toString() = " + jso.toString());
            HttpRequestManager.instance().requestWebSocket(jso.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void openGPS(boolean enable)
    {
        try {
            // Uses the "f":"set" form with a "generic" object, unlike setVolume's "action" form.
            // enable=true sends gps_enable 1.
            JSONObject jso = new JSONObject();
            jso.put("f", "set");
            JSONObject jsp = new JSONObject();
            jsp.put("gps_enable", enable ? 1 : 0);
            jso.put("generic", jsp);
            Log.i(TAG, "jso.toString() = " + jso.toString());
            HttpRequestManager.instance().requestWebSocket(jso.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showCloudID() {
        // Rebuilds the reset button label from its first word, so repeated calls replace the ID
        // rather than append. For example, "Reset 12" with cloudID 34 becomes "Reset 34". An ID of
        // 0 or less leaves only the first word.
        String[] original = mReset.getText().toString().split(" ");
        String text = original[0];
        NetworkListener.ServerInfo currentDevice = RemoteCameraConnectManager.getCurrentServerInfo();
        if (currentDevice != null && currentDevice.cloudID > 0) {
            text += " " + currentDevice.cloudID;
        }
        mReset.setText(text);
    }

    private void verifyPassword() {
        // Compares the entered text with a fixed string. On a match it saves the flag with a
        // synchronous commit, sets mAllowSimLock, and calls performClick so onClick now runs the
        // SIM lock test. Cancel does nothing.
        final EditText et = new EditText(this);

        new AlertDialog.Builder(this)
                .setTitle("请输入锁卡密码")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(et)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String msg ;
                        if (et.getText().toString().equals("lock")) {
                            msg = "密码校验成功";
                            SharedPreferences sp = android.preference.PreferenceManager.
                                    getDefaultSharedPreferences(RemoteTestActivity.this);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean(ALLOW_SIM_LOCK, true);
                            editor.commit();
                            mAllowSimLock = true;

                            mSimLock.performClick();
                        } else {
                            msg = "密码错误";
                        }
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Inflates the dialog layout once and assigns the magnetometer, gyroscope and Bluetooth views
     * that the sensor callbacks write to. Tapping anywhere on the content dismisses the dialog.
     */
    private void initBarcodeDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        barcodeDialogView = inflater.inflate(R.layout.barcode_dialog, null);

        mMagSensor = ((TextView) barcodeDialogView.findViewById(R.id.mag_sensor));
        mGySensor = ((TextView) barcodeDialogView.findViewById(R.id.gy_sensor));
        mBluetooth = ((TextView) barcodeDialogView.findViewById(R.id.bluetooth));

        mMagSensor.setBackgroundColor(Color.GRAY);
        mGySensor.setBackgroundColor(Color.GRAY);
        mBluetooth.setBackgroundColor(Color.GRAY);

        mBarcodeDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setView(barcodeDialogView).create();
        barcodeDialogView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mBarcodeDialog.dismiss();
            }
        });
    }

    /**
     * Builds the dialog on first use. Each section is filled only when its value is non-empty, so
     * an empty value leaves the previous image and text in place.
     */
    private void showBarcodeDialog() {
        if (mBarcodeDialog == null) {
            initBarcodeDialog();
        }
        ImageView barcodeImage = (ImageView) barcodeDialogView.findViewById(R.id.imei_image);
        TextView barcodeText = (TextView) barcodeDialogView.findViewById(R.id.imei_text);
        if (mIMEI.length() > 0) {
            Bitmap bitmap = createBarcodeBitmap(mIMEI, 720, 180);
            if (bitmap != null) {
                barcodeImage.setImageBitmap(bitmap);
            }
            barcodeText.setText("IMEI: " + mIMEI);
        }

        ImageView barcodeDeviceIDImage = (ImageView) barcodeDialogView.findViewById(R.id.device_id_image);
        TextView barcodeDeviceIDText = (TextView) barcodeDialogView.findViewById(R.id.device_id_text);
        // The SN reported by the device wins. Without it, the current device's serial number is
        // copied into mDeviceID and shown as the device ID.
        if (mSN.isEmpty()) {
            NetworkListener.ServerInfo currentDevice = RemoteCameraConnectManager.getCurrentServerInfo();
            if (currentDevice != null) {
                mDeviceID = currentDevice.serialNo;
            }

            if (mDeviceID.length() > 0) {
                Bitmap barcodeDeviceIDBitmap = createBarcodeBitmap(mDeviceID, 720, 180);
                if (barcodeDeviceIDBitmap != null) {
                    barcodeDeviceIDImage.setImageBitmap(barcodeDeviceIDBitmap);
                }
                barcodeDeviceIDText.setText("设备ID: " + mDeviceID);
            }
        } else {
            Bitmap barcodeDeviceIDBitmap = createBarcodeBitmap(mSN, 720, 180);
            if (barcodeDeviceIDBitmap != null) {
                barcodeDeviceIDImage.setImageBitmap(barcodeDeviceIDBitmap);
            }
            barcodeDeviceIDText.setText("设备SN: " + mSN);
        }

        // Falls back to the stored ICCID only when the stored serial equals mDeviceID. mDeviceID
        // is set only in the branch where no SN has been reported.
        if (mICCID.length() == 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
            String sn = sp.getString("currentDeviceSn", "");
            if (mDeviceID.equals(sn)) {
                mICCID = sp.getString("currentDeviceIccid", "");
            }
        }

        ImageView barcodeIccidImage = (ImageView) barcodeDialogView.findViewById(R.id.iccid_image);
        TextView barcodeIccidText = (TextView) barcodeDialogView.findViewById(R.id.iccid_text);
        if (mICCID.length() > 0) {
            Bitmap barcodeIccidBitmap = createBarcodeBitmap(mICCID, 720, 180);
            if (barcodeIccidBitmap != null) {
                barcodeIccidImage.setImageBitmap(barcodeIccidBitmap);
            }
            barcodeIccidText.setText("ICCID: " + mICCID);
        }

        mBarcodeDialog.show();
    }

    /**
     * Holds at most one screen lock and one CPU lock. Acquire returns early while a lock is held,
     * and release clears the field so the lock can be acquired again later.
     */
    class YgpsWakeLock{
        private PowerManager.WakeLock mScreenWakeLock = null;
        private PowerManager.WakeLock mCpuWakeLock = null;

        void acquireCpuWakeLock(Context context) {
            Log.v(TAG, "Acquiring cpu wake lock");
            if (null != mCpuWakeLock) {
                return;
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mCpuWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                    |PowerManager.PARTIAL_WAKE_LOCK, TAG);
            mCpuWakeLock.acquire();
        }

        void acquireScreenWakeLock(Context context) {
            Log.v(TAG, "Acquiring screen wake lock");
            if (null != mScreenWakeLock) {
                return;
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mScreenWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.FULL_WAKE_LOCK, TAG);
            mScreenWakeLock.acquire();
        }

        void releaseScreenWakeLock() {
            Log.v(TAG, "Releasing wake lock");
            if (null != mScreenWakeLock) {
                mScreenWakeLock.release();
                mScreenWakeLock = null;
            }
        }

        void releaseCpuWakeLock() {
            Log.v(TAG, "Releasing cpu wake lock");
            if (null != mCpuWakeLock) {
                mCpuWakeLock.release();
                mCpuWakeLock = null;
            }
        }
    }

    /**
     * Passes each raw NMEA sentence to the shared parser, whose update listener then refreshes the
     * satellite view.
     */
    public class NmeaListenClass implements GpsStatus.NmeaListener {
        @Override
        public void onNmeaReceived(long timestamp, String nmeaLog) {
            NmeaParser.getNMEAParser().parse(nmeaLog);
        }
    }
}
