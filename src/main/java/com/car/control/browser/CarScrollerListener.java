/*
 * Callbacks marking the start and end of a scroller's fling and bounce phases.
 */
package com.car.control.browser;

public interface CarScrollerListener {
	public void onFlingBegin();
	public void onFlingEnd();
	public void onBounceBegin();
	public void onBounceEnd();
}
