// Stand-in for the Baidu search SDK (not served): only the members this app calls.
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;

/** Keyword suggestions answered from the place data (Places); results on the main thread. */
public class SuggestionSearch {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnGetSuggestionResultListener mListener;

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener l) {
        mListener = l;
    }

    public boolean requestSuggestion(SuggestionSearchOption option) {
        if (option == null || option.mKeyword == null) {
            return false;
        }
        final SuggestionResult r = new SuggestionResult();
        r.mList = new ArrayList<SuggestionResult.SuggestionInfo>();
        // Suggestions are matched against the local place data with no network request, unlike
        // Baidu's SuggestionSearch, which queries its online service.
        for (Places.Place p : Places.find(option.mKeyword, option.mCity)) {
            SuggestionResult.SuggestionInfo si = new SuggestionResult.SuggestionInfo();
            si.key = p.name;
            si.city = p.city;
            si.district = p.district;
            si.pt = p.location;
            r.mList.add(si);
        }
        if (r.mList.isEmpty()) {
            r.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onGetSuggestionResult(r);
                }
            }
        });
        return true;
    }

    public void destroy() {
        mListener = null;
    }
}
