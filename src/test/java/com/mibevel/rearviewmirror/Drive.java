package com.mibevel.rearviewmirror;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, not a test: boots the app under Robolectric from its launcher intent and lets a user
 * drive it with one action a line, from the file named in the first argument or from standard input:
 * tap ID | type ID TEXT (sms:PHONE types the code last sent to PHONE) | pick ID N | back | wait MS | show | png FILE | start (the app again) | wechat CODE (WeChat approves the login)
 * | wxshare ERR (WeChat answers the app's share: 0 sent, -2 cancelled) | friend LAT LNG (the friend shares a position in the mini program) | location LAT LNG (the phone's position; "off" turns location off) | quit.
 * After each action it prints the current activity, any dialog or toast, and the visible views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Drive {
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("drive.script", args[0]);
        System.exit(JUnitCore.runClasses(Drive.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void drive() throws Exception {
        String script = System.getProperty("drive.script");
        android.app.Application app = RuntimeEnvironment.getApplication();
        AppTest.hostStorage();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        launch();
        BufferedReader in = new BufferedReader(script == null ? new InputStreamReader(System.in) : new FileReader(script));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" ", 3);
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            try {
                if (!act(w)) break;
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            settle(300);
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
            case "tap": find(w[1]).performClick(); break;
            case "type": ((TextView) find(w[1])).setText(w.length < 3 ? "" : w[2].startsWith("sms:") ? sms(w[2].substring(4)) : w[2]); break;
            case "pick": pick(find(w[1]), Integer.parseInt(w[2])); break;
            case "back": if (dialog() != null) dialog().onBackPressed(); else top().onBackPressed(); break;
            case "wait": settle(Long.parseLong(w[1])); break;
            case "show": break;
            case "png": png(w[1]); break;
            case "start": launch(); break;
            case "wechat": wechat(w[1]); break;
            case "wxshare": wxshare(Integer.parseInt(w[1])); break;
            case "location": location(w[1], w.length > 2 ? w[2] : null); break;
            case "friend": System.out.println("= " + backend("/stub/friend?latitude=" + w[1] + "&longitude=" + w[2])); break;
            case "quit": return false;
            default: System.out.println("! unknown action " + w[0]);
        }
        return true;
    }

    /** Opens a new screen, or, for a singleTask or singleTop screen that is open, brings it up with the new intent. */
    void start(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        int mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        for (int i = stack.size() - 1; i >= 0 && mode != android.content.pm.ActivityInfo.LAUNCH_MULTIPLE; i--) {
            if (stack.get(i).get().getClass() == c) {
                while (stack.size() > i + 1) stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(i).newIntent(intent);
                return;
            }
            if (mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP) break;
        }
        stack.add(Robolectric.buildActivity(c, intent).setup());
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

    /**
     * The host's stand-in for the WeChat app (a sign-in service that can't be had here): the user approves the
     * login, and it answers the app's auth request with a code for a stand-in user, through the WeChat SDK's own
     * channel to the app's wxapi.WXEntryActivity.
     */
    static void wechat(String code) {
        com.tencent.mm.opensdk.modelmsg.SendAuth.Resp resp = new com.tencent.mm.opensdk.modelmsg.SendAuth.Resp();
        resp.code = code;
        resp.state = "wechat_sdk_demo_test";
        answer(resp);
    }

    /** The WeChat stand-in's answer to the app's share: the user sent the card (0) or backed out (-2). */
    static void wxshare(int errCode) {
        com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Resp resp = new com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Resp();
        resp.errCode = errCode;
        answer(resp);
    }

    static void answer(com.tencent.mm.opensdk.modelbase.BaseResp resp) {
        android.os.Bundle bundle = new android.os.Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        com.tencent.mm.opensdk.channel.MMessageActV2.Args args = new com.tencent.mm.opensdk.channel.MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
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

    Activity top() { return stack.get(stack.size() - 1).get(); }

    /** The newest dialog still showing (one may show over another). */
    Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** Lets time pass for the main looper and background threads; starts and finishes activities as the app asks. */
    void settle(long ms) throws Exception {
        for (long t = 0; t <= ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
            List<Intent> started = new ArrayList<>();  // Robolectric hands out the newest first
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started.add(0, next);
            for (Intent next : started) {
                if (next.getComponent() == null) System.out.println("= intent " + next);
                else start(next);
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    Activity done = stack.remove(i).pause().stop().destroy().get();
                    if (i == stack.size() && i > 0) {
                        try {  // a screen started for a result hands it back to the one below
                            shadowOf(stack.get(i - 1).get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                        } catch (RuntimeException notForResult) {
                        }
                        stack.get(i - 1).restart().resume();
                    }
                }
            }
            if (stack.isEmpty()) { System.out.println("= the app has closed"); return; }
        }
    }

    View root() { return dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView(); }

    View find(String name) {
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        View v = root().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + name);
        return v;
    }

    void pick(View list, int n) {
        if (list instanceof AdapterView) {
            AdapterView<?> a = (AdapterView<?>) list;
            a.performItemClick(a.getChildAt(n - a.getFirstVisiblePosition()), n, a.getItemIdAtPosition(n));
        } else if (list instanceof com.engine.sdk.library.wheelview.WheelView) {
            ((com.engine.sdk.library.wheelview.WheelView) list).setCurrentItem(n);
        } else {
            ((RecyclerView) list).findViewHolderForAdapterPosition(n).itemView.performClick();
        }
    }

    void png(String file) throws Exception {
        View v = root();
        Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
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
                    + (v.isEnabled() ? "" : " disabled") + (v instanceof EditText && ((EditText) v).getHint() != null ? " hint=" + ((EditText) v).getHint() : ""));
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
