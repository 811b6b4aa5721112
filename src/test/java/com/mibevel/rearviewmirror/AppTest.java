package com.mibevel.rearviewmirror;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.car.cloud.WebSocketUtil;
import com.car.control.cloud.CloudConfig;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the app's tests share: the host grants the permissions, waits for the app's threads, and resets the start-up singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    <T extends Activity> T start(Class<T> c, Intent intent) {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        ActivityController<T> controller = Robolectric.buildActivity(c, intent);
        return controller.setup().get();
    }

    /** As on a phone, the public folders (Downloads...) lie in the external storage; Robolectric puts them beside it. */
    static void hostStorage() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                android.os.Environment.getExternalStoragePublicDirectory("Download").getParentFile().toPath());
    }

    /** As on a phone, the app is installed as its release build is signed: with the release key (the build makes stubs/target/upgrade). */
    static void hostInstall() throws Exception {
        HostPackages.signAppLike("stubs/target/upgrade/CarAssist.apk");
    }

    static final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();

    /** The host's part for services: each service of the manifest can be bound at once, and runs when it is started. */
    static final java.util.Set<Object> created = new java.util.HashSet<>();

    static void hostServices() throws Exception {
        services.clear();
        created.clear();
        Application app = RuntimeEnvironment.getApplication();
        for (android.content.pm.ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_SERVICES).services) {
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> c =
                    Robolectric.buildService(Class.forName(info.name).asSubclass(android.app.Service.class));
            services.put(info.name, c);
            Intent bind = new Intent().setClassName(app, info.name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), c.get().onBind(bind));
        }
    }

    /** Creates (once) and starts each service the app asked to start. */
    static void runServices() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> c = i.getComponent() == null ? null : services.get(i.getComponent().getClassName());
            if (c == null) continue;
            if (created.add(c)) c.create();
            c.withIntent(i).startCommand(0, 1);
        }
    }

    /** How long a wait may take: long enough for a slow, busy machine (a wait ends as soon as its condition holds). */
    static final long PATIENCE_MS = 120_000;

    /** Runs the main looper while background threads work, until the app starts an activity (or PATIENCE_MS pass). */
    Intent nextStarted() throws InterruptedException {
        for (long end = System.currentTimeMillis() + PATIENCE_MS; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    /** Runs the looper and the services the app starts until the condition holds (or PATIENCE_MS pass). */
    void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            runServices();
            return condition.getAsBoolean();
        });
    }

    /** Runs the run's host (the screens the app starts and closes, as on a phone) until the condition holds. */
    void until(Drive host, java.util.function.BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            try {
                host.settle(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return condition.getAsBoolean();
        });
    }

    /** Runs the main looper while background threads work, until the condition holds (or PATIENCE_MS pass). */
    void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + PATIENCE_MS; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    static {
        try {
            backend();
            standIn("stubs/cloud/server.py", "127.0.0.2", 8000, "target/cloud.log");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the backend stand-in (stubs/backend) for the test run, unless one already answers on its port. */
    static synchronized void backend() throws Exception {
        standIn("stubs/backend/server.py", "127.0.0.1", 443, "target/backend.log");
    }

    /** Starts a stand-in server for the test run, unless one already answers on its address. */
    static synchronized void standIn(String script, String address, int port, String log) throws Exception {
        for (int i = 0; i < 150; i++) {
            try (java.net.Socket s = new java.net.Socket(address, port)) {
                return;
            } catch (java.io.IOException e) {
                if (i == 0) {
                    Process p = new ProcessBuilder("python3", script).redirectErrorStream(true)
                            .redirectOutput(new java.io.File(log)).start();
                    Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                }
                Thread.sleep(100);
            }
        }
    }

    /** Each test has its own storage folders, while Environment and FileProvider keep the first test's. */
    @org.junit.Before
    public void storageOfThisTest() throws Exception {
        android.os.Environment.initForCurrentUser();
        hostStorage();
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** The application object is made anew for each test, while these singletons refuse a second start. */
    @After
    public void resetSingletons() throws Exception {
        WebSocketUtil cloud = WebSocketUtil.getInstance();
        Field thread = WebSocketUtil.class.getDeclaredField("mWorkThread");
        thread.setAccessible(true);
        if (cloud != null && ((Thread) thread.get(cloud)).isAlive()) {  // this test's cloud session ends, so that its account's next login does not log the next test out
            cloud.closeWebSocket();
            waitFor(() -> WebSocketUtil.getStatus() == WebSocketUtil.STATUS_CLOSED);
        }
        Field f = CloudConfig.class.getDeclaredField("sInst");
        f.setAccessible(true);
        f.set(null, null);
        WebSocketUtil.destory();
        com.car.control.dvr.RemoteCameraConnectManager.destroy();
    }
}
