/*
 * Collects valid fixes in a list in memory that callers read through getTrack. Once the view
 * exists, it shows the latest fix as latitude and longitude to six decimals.
 */
package com.car.control.dvr;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.media.tool.GPSData;
import com.mibevel.rearviewmirror.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows where the video being previewed was taken: the fixes that came with it and the last one.
 */
public class QuickTrackFragment extends Fragment {
    /**
     * Grows with each valid fix and is never cleared here; getTrack hands out this same list, not
     * a copy.
     */
    private final List<GPSData> mTrack = new ArrayList<GPSData>();
    private TextView mLocationText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.quick_track_fragment, container, false);
        mLocationText = (TextView) v.findViewById(R.id.quick_track_location);
        return v;
    }

    public List<GPSData> getTrack() {
        return mTrack;
    }

    public void setVideoLocation(GPSData location) {
        // Null or invalid fixes are dropped without touching the list or the text.
        if (location == null || !location.isValid()) {
            return;
        }
        mTrack.add(location);
        // Fixes that arrive before onCreateView are stored but not shown; the text changes only
        // with the next fix.
        if (mLocationText != null) {
            mLocationText.setText(String.format("%.6f, %.6f", location.latitude, location.longitude));
        }
    }
}
