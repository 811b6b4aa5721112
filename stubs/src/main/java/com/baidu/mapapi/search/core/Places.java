// Stand-in for the Baidu search SDK (not served): the place data the geocoder, suggestion search
// and location stand-ins answer from (resource places.json beside this class, BD-09 coordinates).
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class Places {
    /** A point further than this from every known place has no address. */
    public static final double NEAR_METRES = 50000;

    public static final class Place {
        public String name, address, province, city, district, street;
        public LatLng location;
    }

    private static List<Place> sPlaces;

    public static synchronized List<Place> all() {
        if (sPlaces == null) {
            sPlaces = new ArrayList<Place>();
            try (InputStream in = Places.class.getResourceAsStream("places.json")) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                JSONArray arr = new JSONArray(bos.toString("UTF-8"));
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    Place p = new Place();
                    p.name = o.getString("name");
                    p.address = o.getString("address");
                    p.province = o.getString("province");
                    p.city = o.getString("city");
                    p.district = o.getString("district");
                    p.street = o.getString("street");
                    p.location = new LatLng(o.getDouble("lat"), o.getDouble("lng"));
                    sPlaces.add(p);
                }
            } catch (Exception e) {
                throw new IllegalStateException("places.json unreadable", e);
            }
        }
        return sPlaces;
    }

    /** Known places within NEAR_METRES of p, nearest first. */
    public static List<Place> near(final LatLng p) {
        List<Place> list = new ArrayList<Place>();
        for (Place place : all()) {
            if (DistanceUtil.getDistance(p, place.location) <= NEAR_METRES) {
                list.add(place);
            }
        }
        Collections.sort(list, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Double.compare(DistanceUtil.getDistance(p, a.location), DistanceUtil.getDistance(p, b.location));
            }
        });
        return list;
    }

    /** Places whose name, address or city contains the keyword; those in city first. */
    public static List<Place> find(String keyword, final String city) {
        List<Place> list = new ArrayList<Place>();
        if (keyword == null || keyword.trim().isEmpty()) {
            return list;
        }
        String k = keyword.trim().toLowerCase();
        for (Place place : all()) {
            if (place.name.toLowerCase().contains(k) || place.address.toLowerCase().contains(k)
                    || place.city.toLowerCase().contains(k)) {
                list.add(place);
            }
        }
        Collections.sort(list, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Boolean.compare(!a.city.equals(city), !b.city.equals(city));
            }
        });
        return list;
    }
}
