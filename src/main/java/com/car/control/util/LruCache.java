/*
 * Fixed-size cache kept in access order. get and put mark an entry most recently used, and put
 * evicts from the least recently used end until the size limit holds, reporting each dropped value
 * to the listener. remove and clear drop entries without notifying it.
 */
package com.car.control.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the maxEntries values used last; a value pushed out (or replaced) is handed to the
 * OnWeakRemoveListener, which may free it.
 */
public class LruCache<K, V> {

    public interface OnWeakRemoveListener {
        void onWeakRemove(Object object);
    }

    private final int mMaxEntries;
    /**
     * accessOrder true makes iteration start at the least recently used entry, which the eviction
     * loop in put relies on.
     */
    private final LinkedHashMap<K, V> mMap = new LinkedHashMap<K, V>(16, 0.75f, true);
    private OnWeakRemoveListener mListener;

    public LruCache(int maxEntries) {
        mMaxEntries = maxEntries;
    }

    public void setWeakRemoveListener(OnWeakRemoveListener l) {
        mListener = l;
    }

    public synchronized V get(K key) {
        return mMap.get(key);
    }

    public synchronized V put(K key, V value) {
        V old = mMap.put(key, value);
        if (old != null && old != value && mListener != null) {
            mListener.onWeakRemove(old);
        }
        Iterator<Map.Entry<K, V>> it = mMap.entrySet().iterator();
        while (mMap.size() > mMaxEntries && it.hasNext()) {
            V evicted = it.next().getValue();
            it.remove();
            // Keeps the value just inserted from being reported; e.g. with mMaxEntries 0 the new
            // entry itself is evicted silently.
            if (mListener != null && evicted != value) {
                mListener.onWeakRemove(evicted);
            }
        }
        return old;
    }

    public synchronized V remove(K key) {
        return mMap.remove(key);
    }

    public synchronized void clear() {
        mMap.clear();
    }

    public synchronized int size() {
        return mMap.size();
    }
}
