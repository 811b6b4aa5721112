/*
 * Owns the shared state and lifecycle of a driving-behavior pipeline. Sensor and GPS listeners
 * write into its fields, and a worker thread running DetectLoop reads them and feeds a native
 * detector. start registers the listeners and launches the worker, and initAsync defers that call
 * to the main looper. Sensor fields are guarded by lock, which also carries the wait/notify signal
 * between listeners and worker. setListeners supplies the output callback and the optional
 * listeners that receive forwarded sensor events; each is null-checked where it is used.
 */
package app.adas.behavior;

import adas.swig.AdasDetector;
import adas.swig.DetectorOutput;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import com.drarilio.adas.AppUtils;

public class BehaviorDetector {


    private static String TAG = "adas_behavior";

    public void initAsync(Context context) {
        // start runs later on the main thread, not inside this call.
        new Handler(context.getMainLooper()).post(new InitRunnable(this, context));
    }

    public void setListeners(OutputCallback callback, SensorEventListener accel, SensorEventListener linear, SensorEventListener gyro){
        outputCallback = callback;
        accelForward = accel;
        adjustedForward = linear;
        gyroForward = gyro;
    }


    /*********************************** AdasDetector output callback *********************************************/
    public  interface OutputCallback{
        void onOutput(DetectorOutput res);
    }

    /*********************************** Android Sensors ******************************************/
    public void start(Context ctx) {
        // initialized is static, so once any instance has started, start returns at once for every
        // instance.
        if (true == initialized) return;
        if (ctx == null) {
            Log.e(TAG, "input Context ctx is null; lib not running");
            return;
        }
        appContext = ctx.getApplicationContext();
        if (appContext == null) {
            Log.e(TAG, "m_context=ctx.getApplicationContext(); lib not running");
            return;
        }
        // The flag is set before the native init and registrations, so a failure below still makes
        // later start calls return early.
        initialized = true;

        AppUtils.logTag(TAG, "adas so init 2 0");
        AdasDetector.adas_jni_init();

        AppUtils.log("adas so init 2 1");
        startGps();
        // sensorManager must be set before startAccel and startGyro, which dereference it.
        sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        startAccel();
        startGyro();

        AppUtils.log("adas so init 2 2");
        workerThread = new Thread(loopRunnable);
        // running is set before the thread starts so the loop condition holds on its first check.
        running = true;
        workerThread.start();

        AppUtils.log("adas so init 2 3");
    }

    private void startGps() {
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new GpsListener(this);
        // Updates arrive at most every 1000 ms and only after 1 m of movement; GpsListener uses
        // each fix only to reset locationAgeTicks.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
    }

    private void startGyro() {
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        gyroSensorListener = new GyroListener(this);
        sensorManager.registerListener(gyroSensorListener, gyroSensor, sensorDelay);
    }

    private void startAccel() {
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        accelSensorListener = new AccelListener(this);
        sensorManager.registerListener(accelSensorListener, accelSensor, sensorDelay);
    }

    SensorEventListener accelForward, adjustedForward, gyroForward;
    private SensorManager sensorManager;
    private Sensor accelSensor;
    private static int sensorDelay = SensorManager.SENSOR_DELAY_UI;
    private SensorEventListener accelSensorListener;
    private Sensor gyroSensor;
    private SensorEventListener gyroSensorListener;
    /********************************** Worker Thread********************************************/
    private Thread workerThread;
    boolean running;

    /**
     * DetectLoop calls the native step only when more than this many milliseconds have passed
     * since its last call, so at most about 25 steps per second.
     */
    static int detectIntervalMs = 40;

    Context appContext;

    /*********************************** SensorListener 相关  *****************************************/
    Object lock = new Object();
    double[] rawAccel = new double[3];
    double[] rawGyro= new double[3];
    boolean filterEnabled = true;
    float[] gravityEstimate = {0, 0, 0};
    double[] linearAcc = new double[3];
    /**
     * While this is above 0 the filter is still settling and DetectLoop skips every wake-up.
     */
    int stillCount = 20;
    int sampleCount = 0;
    double avgMotion = 0;

    /*********************************** Gps相关  *****************************************/
    LocationManager locationManager ;


    /*********************************** Native 相关  *****************************************/
    OutputCallback outputCallback;
    static boolean initialized = false;

    static {
        // Runs once when the class is loaded, before any of the native calls below.
        System.loadLibrary("adas_lib"); // for adas lib
    }
    /**
     * GpsListener resets this to 0 on every fix; DetectLoop reads it to zero or invalidate the
     * reported speed.
     */
    long locationAgeTicks = 0;
    double[] accelInput = new double[3];
    double[] linearInput = new double[3];
    double[] gyroInput = new double[3];
    // accuracy, accuracy, longitude, latitude, speed, validity flag
    double[] gpsData = new double[6];

    private LocationListener locationListener;

    Runnable loopRunnable=new DetectLoop(this);
}
