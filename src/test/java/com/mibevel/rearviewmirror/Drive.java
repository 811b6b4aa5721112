package com.mibevel.rearviewmirror;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, not a test: boots the app under Robolectric from its launcher intent and lets a user
 * drive it with one action a line, from the file named in the first argument or from standard input:
 * tap ID [FX FY] (an id name, a platform id as button1, or a class name; at that point of the view; a view not shown or disabled takes none) | type ID TEXT (sms:PHONE types the code last sent to PHONE) | pick ID N | scroll ID N (a finger drags the list until item N shows) | back | wait MS | show | png FILE | start (the app again) | wechat CODE (WeChat approves the login)
 * | wifi SSID|off (joins the dashcam's Wi-Fi) | swipe ID DX (drags a finger across) | cloud WHAT K=V... (the cloud's other side) | hold ID N|FX FY (long-presses item N, or the view at that point)
 * | open CLASS (another app starts that activity) | share CLASS FILE... (another app shares files to it) | push FILE [DIR] (copies FILE onto the phone's storage) | pull ID DY (pulls a list down to refresh) | forum FUNC JSON (another phone calls the forum) | notification (taps the newest) | menu ID (picks an options-menu item)
 * | sensor accel|gyro X Y Z [N] | fix LAT LON SPEED | adas PART (AdasCaller) | dashcam PART (DashcamCaller) | camera FILE (the back camera sees the image in FILE)
 * | wxshare ERR (WeChat answers the app's share: 0 sent, -2 cancelled) | friend LAT LNG (the friend shares a position in the mini program) | location LAT LNG|off (the phone's position)
 * | wxpay (WeChat answers a pay request: cancelled) | js ID OBJECT.METHOD [ARG] (the page in that WebView calls the app's JavaScript interface) | datacard (plays the caller of the data-card page)
 * | ads splash|tap|list|later MIN|WHAT K=V (AdsCaller: the splash ad's caller, the ad stand-in) | upgrade WHAT K=V (the upgrade stand-in) | quit.
 * After each action it prints the current activity, any dialog or toast, and the visible views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Drive.HostCamera.class, HostYuvImage.class, HostVideo.class, HostVideo.Playback.class, HostPackages.class})
public class Drive {
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("drive.script", args[0]);
        org.junit.runner.Result result = JUnitCore.runClasses(Drive.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) System.out.println("! " + f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void drive() throws Exception {
        String script = System.getProperty("drive.script");
        android.app.Application app = RuntimeEnvironment.getApplication();
        AppTest.hostStorage();
        AppTest.hostServices();
        AppTest.hostInstall();
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);  // Robolectric's own runner fails on the root view that the cloud pages animate
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        HostCamera.install();
        HostVideo.install();
        // the native graphics set up their JNI constants (the NIO buffers' too) on this thread, before the app's threads decode images
        Bitmap warm = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        warm.compress(Bitmap.CompressFormat.PNG, 100, new java.io.ByteArrayOutputStream());
        warm.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        launch();
        BufferedReader in = new BufferedReader(script == null ? new InputStreamReader(System.in) : new FileReader(script));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" ", 3);
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            try {
                if (!act(w)) break;
                settle(300);
            } catch (Exception | Error e) {
                System.out.println("! " + e);
            }
            print();
        }
    }

    /** Starts the app from its launcher intent, as tapping its icon does. */
    void launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        start(launch.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        settle(500);
        print();
    }

    boolean act(String[] w) throws Exception {
        switch (w[0]) {
            case "tap": tap(find(w[1]), w.length > 2 ? w[2].split(" ") : null); break;
            case "type": ((TextView) find(w[1])).setText(w.length < 3 ? "" : w[2].startsWith("sms:") ? sms(w[2].substring(4)) : w[2]); break;
            case "pick": pick(find(w[1]), Integer.parseInt(w[2])); break;
            case "scroll": scroll(find(w[1]), Integer.parseInt(w[2])); break;
            case "back": if (dialog() != null) dialog().onBackPressed(); else top().onBackPressed(); break;
            case "wait": settle(Long.parseLong(w[1])); break;
            case "show": break;
            case "png": png(w[1]); break;
            case "start": launch(); break;
            case "wechat": wechat(w[1]); break;
            case "wxshare": wxshare(Integer.parseInt(w[1])); break;
            case "location": location(w[1], w.length > 2 ? w[2] : null); break;
            case "friend": System.out.println("= " + backend("/stub/friend?latitude=" + w[1] + "&longitude=" + w[2])); break;
            case "trip": System.out.println("= trip " + backend("/stub/trip?" + w[1])); break;
            case "camera": camera(top(), w[1]); break;
            case "cloud": cloud(w[1], w.length < 3 ? "" : w[2]); break;
            case "wifi": wifi(w[1]); break;
            case "swipe": swipe(find(w[1]), Integer.parseInt(w[2])); break;
            case "open": start(new Intent().setClassName(RuntimeEnvironment.getApplication(), w[1])); break;
            case "menu": top().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(top().getResources().getIdentifier(w[1], "id", top().getPackageName()))); break;
            case "hold": if (w[2].contains(" ")) touch(find(w[1]), w[2].split(" "), 1000); else hold((AdapterView<?>) find(w[1]), Integer.parseInt(w[2])); break;
            case "sensor": case "fix": case "adas": AdasCaller.act(w); break;
            case "dashcam": DashcamCaller.act(top(), w[1], w.length > 2 ? w[2] : ""); break;
            case "share": share(w[1], w[2].split(" ")); break;
            case "push": push(w[1], w.length > 2 ? w[2] : "Music"); break;
            case "pull": pull(find(w[1]), Integer.parseInt(w[2])); break;
            case "forum": System.out.println("= forum " + ForumTest.forum(w[1], w[2])); break;
            case "notification": notification(); break;
            case "js": js(find(w[1]), w[2]); break;
            case "wxpay": wxpay(); break;
            case "datacard": ((com.car.control.cloud.CarCloudView) byClass(top().getWindow().getDecorView(), "CarCloudView")).showDataCardManagerPage(); break;
            case "ads": case "upgrade": AdsCaller.act(this, w); break;
            case "quit": return false;
            default: System.out.println("! unknown action " + w[0]);
        }
        return true;
    }

    /**
     * Starts a screen as the phone does: CLEAR_TASK closes all the others first; a singleTask screen already on the
     * stack, or a singleTop one (mode or flag) on top, comes forward with onNewIntent, closing the screens above it.
     */
    void start(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        int mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) while (!stack.isEmpty()) close(stack.size() - 1);
        int at = stack.size() - 1;
        if (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
            while (at >= 0 && stack.get(at).get().getClass() != c) at--;
        } else if (mode != ActivityInfo.LAUNCH_SINGLE_TOP && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) at = -1;
        if (at >= 0 && stack.get(at).get().getClass() == c) {
            boolean resumed = at == stack.size() - 1;
            while (stack.size() - 1 > at) close(stack.size() - 1);
            if (resumed) stack.get(at).pause().newIntent(intent).resume();
            else stack.get(at).newIntent(intent).restart().resume();
            return;
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        stack.add(Robolectric.buildActivity(c, intent).setup());
    }

    /** Closes the screen at i; the ones below the top are stopped already. */
    void close(int i) {
        ActivityController<? extends Activity> c = stack.remove(i);
        if (i == stack.size()) c.pause().stop();
        c.destroy();
    }

    /** The WeChat mini program's part (a friend shares a position with the pickup) and other stand-in answers. */
    static String backend(String path) throws Exception {
        try (java.io.InputStream in = new java.net.URL("https://gw-gateway.vendor.example" + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** The latest code the backend stand-in sent to this phone, as the user reads it off the SMS. */
    static String sms(String phone) throws Exception {
        java.net.URL url = new java.net.URL("https://gw-gateway.vendor.example/stub/sms?phone=" + phone);
        try (java.io.InputStream in = url.openStream()) {
            String code = new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8")).optString("code");
            System.out.println("= sms to " + phone + ": " + code);
            return code;
        }
    }

    /** The cloud's other side (stubs/cloud): a device, another phone or the operator does WHAT (text, online, system, login). */
    static String cloud(String what, String args) throws Exception {
        StringBuilder query = new StringBuilder();
        for (String kv : args.split(" ")) query.append(kv.replaceFirst("=.*", "")).append('=').append(java.net.URLEncoder.encode(kv.replaceFirst("^[^=]*=?", ""), "UTF-8")).append('&');
        java.net.URL url = new java.net.URL("http://cloud-server.example:8000/stub/" + what + "?" + query);
        try (java.io.InputStream in = url.openStream()) {
            String reply = new String(in.readAllBytes(), "UTF-8");
            System.out.println("= cloud " + what + ": " + reply);
            return reply;
        }
    }

    /**
     * The host's stand-in for the WeChat app (a sign-in service that can't be had here): the user approves the
     * login, and it answers the app's auth request with a code for a stand-in user, through the WeChat SDK's own
     * channel to the app's wxapi.WXEntryActivity.
     */
    static void wechat(String code) {
        com.tencent.mm.opensdk.modelmsg.SendAuth.Resp resp = new com.tencent.mm.opensdk.modelmsg.SendAuth.Resp();
        resp.code = code;
        resp.state = "wechat_sdk_demo_test";
        answer(resp, null);
    }

    /** The WeChat stand-in's answer to the app's share: the user sent the card (0) or backed out (-2). */
    static void wxshare(int errCode) {
        com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Resp resp = new com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Resp();
        resp.errCode = errCode;
        answer(resp, null);
    }

    /** WeChat's answer to a pay request: a pay service can't be had here, so the user cancelled it (nothing paid). */
    static void wxpay() {
        com.tencent.mm.opensdk.modelpay.PayResp resp = new com.tencent.mm.opensdk.modelpay.PayResp();
        resp.errCode = com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_USER_CANCEL;
        answer(resp, ".wxapi.WXPayEntryActivity");
    }

    /** Sends WeChat's answer to the app's wxapi entry (WXEntryActivity unless named). */
    static void answer(com.tencent.mm.opensdk.modelbase.BaseResp resp, String entry) {
        android.os.Bundle bundle = new android.os.Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        com.tencent.mm.opensdk.channel.MMessageActV2.Args args = new com.tencent.mm.opensdk.channel.MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        if (entry != null) args.targetClassName = args.targetPkgName + entry;
        args.bundle = bundle;
        com.tencent.mm.opensdk.channel.MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
    }

    /** The host's location service: a fix at LAT LNG from the GPS and network providers; "off" switches both off. */
    static void location(String lat, String lng) {
        android.location.LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class);
        for (String provider : new String[] {android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, !lat.equals("off"));
            if (lat.equals("off")) continue;
            android.location.Location fix = new android.location.Location(provider);
            fix.setLatitude(Double.parseDouble(lat));
            fix.setLongitude(Double.parseDouble(lng));
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(fix);
        }
    }

    /** The phone's back camera (a device): the app opens it; {@link #camera} shows it an image. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        static Camera opened;

        @Implementation
        protected static Camera open(int id) {
            return opened = ShadowCamera.open(id);
        }

        static void install() {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            back.orientation = 90;
            ShadowCamera.addCameraInfo(0, back);
        }
    }

    static final Set<SurfaceHolder> surfaces = new HashSet<>();

    /** The screen's preview surfaces come up, and the open camera's next preview frame (NV21) shows the image in FILE. */
    static void camera(Activity activity, String file) throws Exception {
        createSurfaces(activity.getWindow().getDecorView());
        Camera camera = HostCamera.opened;
        if (camera == null || !shadowOf(camera).isPreviewing()) throw new IllegalStateException("the camera is not on");
        BufferedImage image = ImageIO.read(new File(file));
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height, iw = image.getWidth(), ih = image.getHeight();
        double k = Math.min((double) w / iw, (double) h / ih);
        byte[] nv21 = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = (int) ((x - (w - iw * k) / 2) / k), sy = (int) ((y - (h - ih * k) / 2) / k);
                int rgb = sx >= 0 && sy >= 0 && sx < iw && sy < ih ? image.getRGB(sx, sy) : 0xFFFFFF;
                nv21[y * w + x] = (byte) ((299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000);
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    static void createSurfaces(View v) {
        if (v instanceof SurfaceView && surfaces.add(((SurfaceView) v).getHolder())) {
            for (SurfaceHolder.Callback c : shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(((SurfaceView) v).getHolder());
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) createSurfaces(((ViewGroup) v).getChildAt(i));
    }

    /** The web page in the WebView calls the app's JavaScript interface, as its script does: OBJECT.METHOD [ARG] (its answer is printed). */
    static void js(View web, String call) throws Exception {
        String[] c = call.split(" ", 2);
        Object bridge = shadowOf((android.webkit.WebView) web).getJavascriptInterface(c[0].substring(0, c[0].indexOf('.')));
        String method = c[0].substring(c[0].indexOf('.') + 1);
        Object answer = c.length > 1 ? bridge.getClass().getMethod(method, String.class).invoke(bridge, c[1]) : bridge.getClass().getMethod(method).invoke(bridge);
        if (answer != null) System.out.println("= js " + answer);
    }

    /** Another app shares FILES to the app's screen CLASS (SEND, or SEND_MULTIPLE for several), as file:// streams. */
    void share(String cls, String... files) throws Exception {
        ArrayList<android.net.Uri> uris = new ArrayList<>();
        for (String f : files) uris.add(android.net.Uri.fromFile(new java.io.File(f)));
        Intent i = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
                .setType(java.net.URLConnection.guessContentTypeFromName(files[0])).setClassName(RuntimeEnvironment.getApplication(), cls);
        if (uris.size() > 1) i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        else i.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        start(i);
    }

    /** The user copies FILE onto the phone's storage (as over USB), into its folder DIR. */
    static void push(String file, String dir) throws Exception {
        File to = new File(android.os.Environment.getExternalStoragePublicDirectory(dir), new File(file).getName());
        to.getParentFile().mkdirs();
        java.nio.file.Files.copy(new File(file).toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        System.out.println("= pushed " + to);
    }

    /** The phone joins the Wi-Fi SSID, whose access point (the dashcam stand-in) is this machine; "off" leaves it. */
    static void wifi(String ssid) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
        dhcp.gateway = ssid.equals("off") ? 0 : 0x0100007F;
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setDhcpInfo(dhcp);
        shadowOf(wm).setConnectionInfo(info);
        app.sendBroadcast(new Intent(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /** A finger taps the view (at FX FY if given): as on a phone, a view that isn't shown or is disabled takes no tap. */
    static void tap(View v, String[] at) {
        if (!v.isShown()) System.out.println("= not shown");
        else if (!v.isEnabled()) System.out.println("= disabled");
        else if (at != null) touch(v, at, 80);
        else v.performClick();
    }

    /** A finger touches the view at FX FY (fractions of its width and height) for ms: a tap (a calendar's day) or a long press (a map). */
    static void touch(View v, String[] at, long ms) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() * Float.parseFloat(at[0]), y = v.getHeight() * Float.parseFloat(at[1]);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger drags across the view's middle by dx pixels (past the touch slop first). */
    static void swipe(View v, int dx) {
        long t = android.os.SystemClock.uptimeMillis();
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f, slop = Math.signum(dx) * 60;
        float[] xs = {x, x + slop, x + slop + dx, x + slop + dx};
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 50, actions[i], xs[i], y, 0));
    }

    Activity top() { return stack.get(stack.size() - 1).get(); }

    /** The dialog that shows: the latest one of the top screen (a closed screen's dialog goes with it). */
    Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.content.Context owner = shown.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof android.content.ContextWrapper) owner = ((android.content.ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && !stack.isEmpty() && owner == top()) return shown.get(i);
        }
        return null;
    }

    /** Lets time pass for the main looper and background threads; starts and finishes activities as the app asks. */
    void settle(long ms) throws Exception {
        for (long t = 0; t <= ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            AppTest.runServices();
            Thread.sleep(50);
            for (List<Intent> started = new ArrayList<>(); started.isEmpty(); ) {  // also those that the started screens start
                for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started.add(0, next);
                if (started.isEmpty()) break;  // Robolectric hands out the newest first
                for (Intent next : started) {
                    if (next.getComponent() == null || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) System.out.println("= intent " + next + " " + next.getExtras());
                    else start(next);
                }
                started.clear();
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    Activity done = stack.get(i).get();
                    close(i);
                    if (i > 0) result(stack.get(i - 1).get(), done);
                    if (i == stack.size() && i > 0) stack.get(i - 1).restart().resume();
                }
            }
            if (stack.isEmpty()) { System.out.println("= the app has closed"); return; }
        }
    }

    View root() { return dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView(); }

    /** The view with that id name (the app's, else the platform's, as a dialog's button1), else the first of that class. */
    View find(String name) {
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        if (id == 0) id = top().getResources().getIdentifier(name, "id", "android");
        View v = id != 0 ? root().findViewById(id) : byClass(root(), name);
        if (v == null) throw new IllegalArgumentException("no view " + name);
        return v;
    }

    static View byClass(View v, String name) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getClass().getSimpleName().equals(name)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byClass(((ViewGroup) v).getChildAt(i), name);
            if (found != null) return found;
        }
        return null;
    }

    /** Hands a closed screen's result to the screen below it, when that one asked for a result. */
    static void result(Activity caller, Activity done) {
        try {
            shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        } catch (RuntimeException notAskedFor) {
            // started without a request code: nothing goes back
        }
    }

    void pick(View list, int n) {
        if (list instanceof com.handmark.pulltorefresh.library.PullToRefreshBase) list = ((com.handmark.pulltorefresh.library.PullToRefreshBase<?>) list).getRefreshableView();
        if (list instanceof AdapterView) {
            AdapterView<?> a = (AdapterView<?>) list;
            a.performItemClick(a.getChildAt(n - a.getFirstVisiblePosition()), n, a.getItemIdAtPosition(n));
        } else if (list instanceof com.engine.sdk.library.wheelview.WheelView) {
            wheel((com.engine.sdk.library.wheelview.WheelView) list, n);
        } else if (list instanceof RecyclerView) {
            ((RecyclerView) list).scrollToPosition(n);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            ((RecyclerView) list).findViewHolderForAdapterPosition(n).itemView.performClick();
        } else {
            ((ViewGroup) list).getChildAt(n).performClick();
        }
    }

    /**
     * A finger drags the list (or the page that scrolls it) up or down, stroke by stroke, until its item n is wholly on
     * screen or it goes no further, and lifts: the rows come as a finger brings them, and the list hears it.
     */
    static void scroll(View list, int n) {
        if (list instanceof com.handmark.pulltorefresh.library.PullToRefreshBase) list = ((com.handmark.pulltorefresh.library.PullToRefreshBase<?>) list).getRefreshableView();
        View pane = list;  // where the finger drags: the outermost view that scrolls up or down (the list, or the page it lies in)
        for (View v = list; v.getParent() instanceof View; ) if ((v = (View) v.getParent()).canScrollVertically(1) || v.canScrollVertically(-1)) pane = v;
        android.graphics.Rect r = new android.graphics.Rect();
        for (int stroke = 0; stroke < 100 && !shown(row(list, n)); stroke++) {
            View root = list.getRootView();
            root.draw(new android.graphics.Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));  // a frame, as the display draws (Robolectric draws none): a page still sliding in comes to rest
            View row = row(list, n);
            int[] at = new int[2];
            if (row != null) row.getLocationInWindow(at);
            pane.getGlobalVisibleRect(r);
            boolean below = row == null ? list instanceof AdapterView && n > ((AdapterView<?>) list).getLastVisiblePosition() : at[1] + row.getHeight() > r.bottom;
            boolean more = false;
            for (View v = list; !more && v != pane.getParent(); v = (View) v.getParent()) more = v.canScrollVertically(below ? 1 : -1);
            if (!more) return;
            long t = android.os.SystemClock.uptimeMillis();
            float x = r.exactCenterX(), y = below ? r.bottom - r.height() / 5f : r.top + r.height() / 5f;
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i * 10 < r.height() * 3 / 5 && !shown(row(list, n)); i++) root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y += below ? -10 : 10, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_MOVE, x, y, 0));  // it rests before it lifts: no fling
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /** Item n of the list as laid out now (null when it is not). */
    static View row(View list, int n) {
        return list instanceof AdapterView ? ((AdapterView<?>) list).getChildAt(n - ((AdapterView<?>) list).getFirstVisiblePosition()) : ((ViewGroup) list).getChildAt(n);
    }

    static boolean shown(View row) {
        android.graphics.Rect r = new android.graphics.Rect();
        return row != null && row.getGlobalVisibleRect(r) && r.height() == row.getHeight();
    }

    /** A finger drags the wheel up or down, a few pixels a move, until item n sits in its middle, and lifts. */
    static void wheel(com.engine.sdk.library.wheelview.WheelView w, int n) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = w.getWidth() / 2f, y = w.getHeight() / 2f, dy = Math.signum(w.getCurrentItem() - n) * 5;
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i < 5000 && w.getCurrentItem() != n; i++) w.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y += dy, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 50000, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The user taps the newest notification of the phone's notification bar. */
    static void notification() throws Exception {
        List<android.app.Notification> all = shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
        android.app.Notification n = all.get(all.size() - 1);
        System.out.println("= notification " + n.extras.get(android.app.Notification.EXTRA_TITLE) + ": " + n.extras.get(android.app.Notification.EXTRA_TEXT));
        n.contentIntent.send();
    }

    /** A finger pulls the view down by dy pixels from near its top (pull to refresh). */
    static void pull(View v, int dy) {
        long t = android.os.SystemClock.uptimeMillis();
        float[] ys = {10, 70, 70 + dy / 3f, 70 + dy * 2 / 3f, 70 + dy, 70 + dy};  // a list that takes over the drag sees its later moves
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 6; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], v.getWidth() / 2f, ys[i], 0));
    }

        /** A long press on item n of a list. */
    static void hold(AdapterView<?> a, int n) {
        a.getOnItemLongClickListener().onItemLongClick(a, a.getChildAt(n - a.getFirstVisiblePosition()), n, a.getItemIdAtPosition(n));
    }

    void png(String file) throws Exception {
        View v = root();
        Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
        java.lang.reflect.Field info = View.class.getDeclaredField("mAttachInfo");
        info.setAccessible(true);
        Object attach = info.get(v);
        java.lang.reflect.Field time = attach.getClass().getDeclaredField("mDrawingTime");
        time.setAccessible(true);
        for (int i = 0; i < 4; i++) {  // the screen's animations run as frames are drawn, at the frame's time: let them end
            if (i > 0) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
            time.setLong(attach, android.os.SystemClock.uptimeMillis());
            v.draw(new android.graphics.Canvas(b));
        }
        try (FileOutputStream out = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("= saved " + file);
    }

    void print() {
        if (stack.isEmpty()) return;
        StringBuilder below = new StringBuilder();
        for (ActivityController<? extends Activity> c : stack) below.append(c == stack.get(stack.size() - 1) ? "" : c.get().getClass().getSimpleName() + " < ");
        System.out.println("= activity " + top().getClass().getSimpleName() + (below.length() > 0 ? " (above: " + below + ")" : ""));
        if (dialog() != null) System.out.println("= dialog " + dialog().getClass().getSimpleName());
        if (ShadowToast.getLatestToast() != null) System.out.println("= toast " + ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        views(root(), "  ");
    }

    void views(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String name = v.getId() > 0 ? idName(v.getId()) : null;
        String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : null;
        if (name != null || (text != null && !text.isEmpty())) {
            System.out.println(indent + v.getClass().getSimpleName() + (name != null ? " #" + name : "")
                    + (text != null ? " \"" + text + "\"" : "") + (v instanceof Checkable ? " checked=" + ((Checkable) v).isChecked() : "")
                    + (v.isEnabled() ? "" : " disabled") + (v instanceof android.webkit.WebView ? " url=" + ((android.webkit.WebView) v).getUrl() : "") + (v instanceof EditText && ((EditText) v).getHint() != null ? " hint=" + ((EditText) v).getHint() : ""));
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), indent + " ");
    }

    String idName(int id) {
        try {
            return top().getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }
}
