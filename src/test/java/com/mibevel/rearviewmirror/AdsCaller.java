package com.mibevel.rearviewmirror;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import com.car.ad.ADConfig;
import com.car.ad.ADItem;
import com.car.ad.ADManager;
import com.car.control.ad.ADCountTimeView;
import com.car.control.ad.SplashADView;

/**
 * The run's `ads` and `upgrade` actions. Nothing in the tree shows a splash ad, so `ads splash` plays that caller: it
 * lays a SplashADView with the first splash ad over the top screen, counts down, reports the play when the countdown
 * ends untapped and takes the view away; `ads tap` is the user's tap on the ad. `ads list` prints the ads ready to
 * show, `ads later MIN` lets MIN minutes pass, and `ads|upgrade WHAT K=V...` calls the ad or upgrade stand-in's /stub/WHAT.
 */
final class AdsCaller {
    static SplashADView shown;

    static void act(Drive drive, String[] w) throws Exception {
        String what = w.length > 1 ? w[1] : "state", args = w.length > 2 ? w[2] : "";
        if (w[0].equals("ads") && what.equals("splash")) splash(drive.top());
        else if (w[0].equals("ads") && what.equals("tap")) shown.performClick();
        else if (w[0].equals("ads") && what.equals("list")) System.out.println("= ads " + ADManager.instance().getADList());
        else if (w[0].equals("ads") && what.equals("later")) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(Long.parseLong(args)));
        else System.out.println("= " + w[0] + " " + what + ": " + stub(w[0].equals("ads") ? "https://api.autohelper.example" : "http://dl.upgrade.example", what, args));
    }

    /** The other side of a stand-in: GET BASE/stub/WHAT?K=V&... */
    static String stub(String base, String what, String args) throws Exception {
        StringBuilder query = new StringBuilder();
        for (String kv : args.split(" ")) query.append(kv.replaceFirst("=.*", "")).append('=').append(java.net.URLEncoder.encode(kv.replaceFirst("^[^=]*=?", ""), "UTF-8")).append('&');
        try (java.io.InputStream in = new java.net.URL(base + "/stub/" + what + "?" + query).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** A splash screen's part: the first ready splash ad, with its countdown and skip text, over the screen. */
    static void splash(Activity activity) {
        ADItem item = null;
        for (ADItem i : ADManager.instance().getADList()) if (item == null && ADConfig.POSITION_APP_SPLASH.equals(i.position)) item = i;
        if (item == null) {
            System.out.println("= ads: no splash ad ready");
            return;
        }
        final ADItem ad = item;
        final ViewGroup content = activity.findViewById(android.R.id.content);
        final SplashADView view = shown = new SplashADView(activity);
        view.setADItem(ad);
        view.startCountTime(ad.duration * 1000L, new ADCountTimeView.ADCountTimeLiserner() {
            @Override
            public void onADCountTimeStart() {
                System.out.println("= ad " + ad.adid + " shows for " + ad.duration + " s");
            }

            @Override
            public void onADCountTimeProgress(long left) {
                view.setSkipText((left + 999) / 1000 + " s" + (ad.skip != 0 ? " | Skip" : ""));
            }

            @Override
            public void onADCountTimeEnd() {
                content.removeView(view);
                if (view.getClicked() == 0) ADManager.instance().reportAD(ad.adid, 0);
                System.out.println("= ad " + ad.adid + " ended");
            }
        });
        content.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frames(view.findViewById(R.id.ad_count_time));
    }

    /** The phone's display draws the view ten times a second (Robolectric draws no frames by itself) while it is on the screen. */
    static void frames(final android.view.View v) {
        android.view.Choreographer.getInstance().postFrameCallback(new android.view.Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                if (!v.isAttachedToWindow()) return;
                v.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888)));
                android.view.Choreographer.getInstance().postFrameCallbackDelayed(this, 100);
            }
        });
    }
}
