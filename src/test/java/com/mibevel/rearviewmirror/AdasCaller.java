package com.mibevel.rearviewmirror;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import app.adas.behavior.BehaviorDetector;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part for the ADAS pieces, which nothing in the tree starts: the phone's sensors and location fixes,
 * and the caller that the pieces are offered to (actions `sensor`, `fix` and `adas PART` of the run's driver).
 */
class AdasCaller {
    /** What the detector has told its listener so far, one line per change of state. */
    static final List<String> outputs = new ArrayList<>();

    static void act(String[] w) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] a = w.length < 3 ? new String[0] : w[2].split(" ");
        switch (w[0] + " " + w[1]) {
            case "sensor accel": case "sensor gyro":  // X Y Z [N]: N samples 20 ms apart
                for (int i = 0, n = a.length > 3 ? Integer.parseInt(a[3]) : 1; i < n; i++) {
                    sensor(app, w[1].equals("gyro") ? Sensor.TYPE_GYROSCOPE : Sensor.TYPE_ACCELEROMETER,
                            Float.parseFloat(a[0]), Float.parseFloat(a[1]), Float.parseFloat(a[2]));
                    Thread.sleep(20);
                }
                break;
            case "adas detect": detect(app); break;
            case "adas upload": upload(app, a); break;
            case "adas ls": ls(app); break;
            default:
                if (!w[0].equals("fix")) throw new IllegalArgumentException("no such part " + w[1]);
                fix(app, Double.parseDouble(w[1]), Double.parseDouble(a[0]), Float.parseFloat(a[1]));
        }
    }

    /** The phone's accelerometer and gyroscope, which the host's sensor service lacks until they are added. */
    static SensorManager sensors(Context app) {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE}) {
            if (sm.getDefaultSensor(type) == null) shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
        }
        return sm;
    }

    static void sensor(Context app, int type, float x, float y, float z) {
        SensorManager sm = sensors(app);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(type))
                .setValues(new float[] {x, y, z}).setTimestamp(System.nanoTime()).build(), sm.getDefaultSensor(type));
    }

    /** A GPS fix with the given speed in m/s. */
    static void fix(Context app, double lat, double lon, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** The phone's IMEI, which the host's telephony service lacks until it is set, and Android's default HTTPS host check. */
    static void phone(Context app) {
        javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(okhttp3.internal.tls.OkHostnameVerifier.INSTANCE);
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
    }

    /**
     * Puts the named data files into the app's files folder, as the native detector writes them (zd_ names carry
     * a YV12 frame's width and height in parts 4 and 5), then starts the uploader.
     */
    static void upload(Context app, String[] files) throws Exception {
        phone(app);
        for (String name : files) {
            String[] part = name.split("_");
            byte[] data = name.startsWith("zd_") ? new byte[Integer.parseInt(part[4]) * Integer.parseInt(part[5]) * 3 / 2]
                    : ("speed,accel\n" + name + ",1.5\n").getBytes("UTF-8");
            java.nio.file.Files.write(new java.io.File(app.getFilesDir(), name).toPath(), data);
        }
        // The OSS SDK asks its own DNS server, at a fixed address, for the bucket's address unless a proxy is set:
        // a proxy setting that no host goes through keeps it to this machine's hosts.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.nonProxyHosts", "*");
        new com.drarilio.adas.UploadManager(app);
    }

    /** Lists the app's files folder and the objects the OSS stand-in holds. */
    static void ls(Context app) throws Exception {
        System.out.println("= files " + new java.util.TreeSet<>(java.util.Arrays.asList(app.getFilesDir().list())));
        try (java.io.InputStream in = new java.net.URL("https://sdk.example/stub/oss").openStream()) {
            System.out.println("= oss " + new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Starts the behaviour detector with a listener that prints each change of its state. */
    static void detect(Context app) {
        sensors(app);
        BehaviorDetector detector = new BehaviorDetector();
        detector.setListeners(res -> {
            String state = res.getMotion() + " " + res.getDirection() + " " + res.getSlope();
            if (outputs.isEmpty() || !outputs.get(outputs.size() - 1).startsWith(state)) {
                outputs.add(state + String.format(" turn %.0f° safe %d", res.getTurnAngle(), res.getSafeWhenTurn()));
                System.out.println("= adas " + outputs.get(outputs.size() - 1));
            }
        }, null, null, null);
        detector.initAsync(app);
    }
}
