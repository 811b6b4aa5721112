package com.car.control.dvr;

import android.app.Fragment;

/**
 * The device "about" page.
 */
public class AboutFragment extends Fragment {

    /** For example 3725 gives "01:02:05". */
    public static String secondsToTime(int seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
