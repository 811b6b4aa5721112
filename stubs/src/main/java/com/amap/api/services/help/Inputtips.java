// Stand-in for the AMap search SDK (not served): only the members this app calls.
// The place search service is replaced by a small place list shipped with the stubs
// (amap-places.json); a query matches the keyword against names, addresses and districts.
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.LatLonPoint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Inputtips {
    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    /** Result code of a successful search. */
    public static final int SUCCESS = 1000;
    private static JSONArray places;

    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    /** Searches on a worker thread and answers on the main thread. */
    public void requestInputtipsAsyn() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<Tip> tips;
            int code = SUCCESS;
            try {
                tips = search();
            } catch (Exception e) {
                tips = new ArrayList<>();
                code = 1900;
            }
            final List<Tip> result = tips;
            final int rCode = code;
            main.post(() -> {
                if (listener != null) listener.onGetInputtips(result, rCode);
            });
        }, "Inputtips").start();
    }

    /**
     * Unlike AMap, whose Inputtips asks its online search service, this stub matches the
     * lower-cased keyword against the bundled place list, which is loaded once and then shared by
     * every instance. A null or blank keyword gives no tips. A failure to load or parse the list
     * reaches the listener as an empty list with code 1900.
     */
    private List<Tip> search() throws Exception {
        String kw = query.getKeyword() == null ? "" : query.getKeyword().trim().toLowerCase();
        String city = query.getCity();
        List<Tip> out = new ArrayList<>();
        for (Object o : places()) {
            JSONObject p = (JSONObject) o;
            String text = (p.getString("name") + " " + p.getString("address") + " " + p.getString("district")).toLowerCase();
            if (kw.isEmpty() || !text.contains(kw)) continue;
            if (query.getCityLimit() && city != null && !city.isEmpty() && !city.equals(p.getString("citycode"))
                    && !city.equals(p.getString("adcode")) && !p.getString("district").contains(city)) continue;
            Tip t = new Tip();
            t.setName(p.getString("name"));
            t.setAddress(p.getString("address"));
            t.setDistrict(p.getString("district"));
            t.setAdcode(p.getString("adcode"));
            t.setPoint(new LatLonPoint(p.getDoubleValue("lat"), p.getDoubleValue("lng")));
            out.add(t);
        }
        return out;
    }

    /** The city code of the listed place nearest to the point (the stand-in's reverse geocoding), or "" without a list. */
    public static String cityCodeAt(double lat, double lng) {
        String code = "";
        double best = Double.MAX_VALUE;
        try {
            for (Object o : places()) {
                JSONObject p = (JSONObject) o;
                double d = Math.pow(p.getDoubleValue("lat") - lat, 2) + Math.pow(p.getDoubleValue("lng") - lng, 2);
                if (d < best) {
                    best = d;
                    code = p.getString("citycode");
                }
            }
        } catch (Exception e) {
            return "";
        }
        return code;
    }

    private static synchronized JSONArray places() throws Exception {
        if (places == null) {
            try (InputStream in = Inputtips.class.getClassLoader().getResourceAsStream("amap-places.json")) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                places = JSON.parseArray(new String(buf.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        return places;
    }
}
