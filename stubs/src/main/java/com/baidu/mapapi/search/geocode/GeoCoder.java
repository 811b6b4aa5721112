// Stand-in for the Baidu search SDK (not served): only the members this app calls.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Reverse geocoding answered from the place data (Places): the nearest known place gives the
 * address, the places nearby the POI list. Results arrive on the main thread.
 */
public class GeoCoder {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener mListener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener l) {
        mListener = l;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (option == null || option.mLocation == null) {
            return false;
        }
        final ReverseGeoCodeResult r = new ReverseGeoCodeResult();
        r.location = option.mLocation;
        // The place lookup is local and sends no request, unlike Baidu's GeoCoder, which asks its
        // online service; so this stub reports only NO_ERROR or RESULT_NOT_FOUND, never
        // NETWORK_ERROR.
        List<Places.Place> near = Places.near(option.mLocation);
        if (near.isEmpty()) {
            r.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            Places.Place p = near.get(0);
            r.address = p.address;
            r.addressDetail = new ReverseGeoCodeResult.AddressComponent();
            r.addressDetail.province = p.province;
            r.addressDetail.city = p.city;
            r.addressDetail.district = p.district;
            r.addressDetail.street = p.street;
            r.poiList = new ArrayList<PoiInfo>();
            for (Places.Place n : near) {
                PoiInfo info = new PoiInfo();
                info.name = n.name;
                info.address = n.address;
                info.city = n.city;
                info.location = n.location;
                r.poiList.add(info);
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onGetReverseGeoCodeResult(r);
                }
            }
        });
        return true;
    }

    public void destroy() {
        mListener = null;
    }
}
