// Stand-in for the Tencent XG push SDK (not served): the click on a push notification.
package com.tencent.android.tpush;

public class XGPushClickedResult {
    /** Intent extra (String, the message content) set on an activity opened from a push notification. */
    public static final String EXTRA_CLICKED = "xg_push_clicked";
    private final String content;

    XGPushClickedResult(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "XGPushClickedResult{content='" + content + "'}";
    }
}
