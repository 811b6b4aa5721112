// Stand-in for the vendor media library com.media.tool (not served): only the members this app calls.
package com.media.tool.interfaces;

/** Player events. onInfo type 20: GPS frame bytes in param3; type 30: recorded seconds in param1. */
public interface Callback {
    void onBuffering(boolean isBuffering, int percent);

    void onInfo(int type, int param1, int param2, Object param3);

    void onMediaPrepared();

    void onMediaSeekComplete();

    void onPlaybackComplete();

    void onClick();

    void onDoubleClick();

    void onFirstFrame();
}
