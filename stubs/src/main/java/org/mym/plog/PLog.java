// Stand-in for the PLog logging library (not served): only the members this app calls, logging to android.util.Log.
package org.mym.plog;

import android.util.Log;

public final class PLog {
    private static final String TAG = "PLog";

    private PLog() {
    }

    /** Logs an empty line with the caller's position. */
    public static void empty() {
        Log.d(TAG, caller());
    }

    /** Logs msg (formatted with params when there are any) as an error. */
    public static void e(Object msg, Object... params) {
        String text = String.valueOf(msg);
        if (params != null && params.length > 0) {
            StringBuilder sb = new StringBuilder(text);
            for (Object p : params) sb.append(' ').append(p);
            text = sb.toString();
        }
        Log.e(TAG, caller() + " " + text);
    }

    private static String caller() {
        StackTraceElement[] st = new Throwable().getStackTrace();
        StackTraceElement e = st.length > 2 ? st[2] : st[st.length - 1];
        return e.getFileName() + ":" + e.getLineNumber();
    }
}
