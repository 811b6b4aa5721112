/*
 * Debounces repeated actions per integer key by remembering the last accepted time for each key.
 */
package com.engine.sdk.utils;

import android.util.SparseLongArray;

public class TimeFilter {
	private static SparseLongArray map = new SparseLongArray(1);

	public static boolean filter() {
		return filter(0, 350);
	}

	public static boolean filter(int key) {
		return filter(key, 350);
	}

	public static boolean filter(int key, int time) {
		long currentTime = System.currentTimeMillis();
		long lastTime = map.get(key);
		// Drops calls within time ms of the last accepted one; with 350, calls at 0 and 200 ms
		// keep the first and drop the second. A key never seen reads as 0, so its first call
		// passes. Dropped calls do not update the stored time.
		if (currentTime - lastTime < time) {
			return true;
		}
		map.put(key, currentTime);
		return false;
	}

}
