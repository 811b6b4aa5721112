/*
 * Callback reporting a wheel's change, with its old and new value.
 */
package com.engine.sdk.library.wheelview;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
