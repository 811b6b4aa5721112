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
            case "adas auth": auth(app).refreshUuid(); break;
            case "adas verify": verify(app, a.length > 0 ? Integer.parseInt(a[0]) : -1); break;
            case "adas post": post(app, a[0], a.length > 1 ? a[1] : ""); break;
            case "adas cloud": cloud(a[0], a.length > 1 ? a[1] : "", a.length > 2 ? a[2] : ""); break;
            case "adas events": events(a); break;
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

    static com.drarilio.adas.DeviceAuthManager auth;

    /** Device authorisation with a handler that prints what it is told (2: a uuid came; 3: a key request's answer). */
    static com.drarilio.adas.DeviceAuthManager auth(Context app) {
        phone(app);
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper(), msg -> {
            outputs.add("message " + msg.what + " " + msg.arg1);
            System.out.println("= adas auth " + (msg.what == 2 ? "uuid " + auth.getUuid()
                    : msg.what == com.drarilio.adas.KeyManager.MSG_KEY_RESULT ? "key request answered, ret " + msg.arg1 : "message " + msg.what));
            return true;
        });
        return auth = new com.drarilio.adas.DeviceAuthManager(app, handler);
    }

    /** Verifies the device, keeping beforehand a key issued DAYS ago when DAYS is given. */
    static void verify(Context app, int days) throws Exception {
        if (days >= 0) {
            com.drarilio.adas.AppUtils.writeSecretKey(app.getFilesDir() + "/SecretKey",
                    "KEY-KEPT-FROM-BEFORE," + (System.currentTimeMillis() / 1000 - days * 86400L));
        }
        auth(app).startVerification();
    }

    static void print(String what) {
        outputs.add(what);
        System.out.println("= adas " + what);
    }

    /** Posts the form (k=v&k=v) with the SDK's HTTP client and prints what its callback hears. */
    static void post(Context app, String url, String form) {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        for (String kv : form.split("&")) if (kv.contains("=")) params.put(kv.split("=", 2)[0], kv.split("=", 2)[1]);
        com.drarilio.adas.http.HttpClient2.getInstance(app).postAsync(url, new com.drarilio.adas.http.HttpCallback<String>() {
            public void onStart() { print("post started"); }
            public void onSuccess(com.drarilio.adas.http.Result<String> result) { print("post answered " + result.getData()); }
            public void onError(String s) { print("post failed " + s); }
            public void onNoNetwork(String s) { print("post: no network"); }
            public void onFinish() { print("post finished"); }
        }, params);
    }

    /** Baidu's cloud search (local QUERY | detail UID QUERY | rgc QUERY) with a listener that prints each result. */
    static void cloud(String kind, String arg, String query) {
        com.baidu.mapapi.cloud.CloudManager cloud = com.baidu.mapapi.cloud.CloudManager.getInstance();
        cloud.init(new com.baidu.mapapi.cloud.CloudListener() {
            public void onGetSearchResult(com.baidu.mapapi.cloud.CloudSearchResult r, int error) { print("cloud search " + error + " " + r.json); }
            public void onGetDetailSearchResult(com.baidu.mapapi.cloud.DetailSearchResult r, int error) { print("cloud detail " + error + " " + r.json); }
            public void onGetCloudRgcResult(com.baidu.mapapi.cloud.CloudRgcResult r, int error) { print("cloud rgc " + error + " " + r.json); }
        });
        boolean sent = kind.equals("local") ? cloud.localSearch(arg) : kind.equals("detail") ? cloud.detailSearch(arg, query) : cloud.rgcSearch(arg);
        if (!sent) print("cloud request not sent");
    }

    /**
     * Firebase's event bus (zzf, package-private: the component runtime makes it): subscribes a printing handler,
     * publishes each TEXT as an event, held back until the bus is told to deliver (zza).
     */
    static void events(String[] texts) throws Exception {
        Class<?> type = Class.forName("com.google.firebase.components.zzf");
        java.lang.reflect.Constructor<?> make = type.getDeclaredConstructor(java.util.concurrent.Executor.class);
        make.setAccessible(true);
        Object bus = make.newInstance((java.util.concurrent.Executor) Runnable::run);
        ((com.google.firebase.events.Subscriber) bus).subscribe(String.class, e -> print("event " + e.getPayload()));
        for (String text : texts) ((com.google.firebase.events.Publisher) bus).publish(new com.google.firebase.events.Event<>(String.class, text));
        print("published " + texts.length + ", delivering");
        java.lang.reflect.Method deliver = type.getDeclaredMethod("zza");
        deliver.setAccessible(true);
        deliver.invoke(bus);
    }

    /** Lists the app's files folder and the objects the OSS stand-in holds. */
    static void ls(Context app) throws Exception {
        System.out.println("= files " + new java.util.TreeSet<>(java.util.Arrays.asList(app.getFilesDir().list())));
        if (auth != null) System.out.println("= auth uuid " + auth.getUuid() + ", verify result " + auth.getVerifyResult());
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
