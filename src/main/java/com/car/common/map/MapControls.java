/*
 * Holds the track view's control widgets, filled by a subclass and passed to afterInited.
 */
package com.car.common.map;

import android.view.View;
import android.widget.TextView;

final class MapControls {
	View followMyLocView;
	View followCarLocView;
	View zoomInView;
	View zoomOutView;
	TextView timeView;
}
