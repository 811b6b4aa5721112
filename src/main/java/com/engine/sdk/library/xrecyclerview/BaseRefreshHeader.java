/*
 * Contract for a pull-to-refresh header: four numbered states, drag movement, release handling and
 * completion.
 */
package com.engine.sdk.library.xrecyclerview;

/**
 * Refresh Header Base Class
 */
interface BaseRefreshHeader {


    int STATE_NORMAL = 0;
    int STATE_RELEASE_TO_REFRESH = 1;
    int STATE_REFRESHING = 2;
    int STATE_DONE = 3;
    void onMove(float delta);

    boolean releaseAction();

    void refreshComplete();
}
