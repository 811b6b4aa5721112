// Stand-in for the Tencent XG push "jg" part's R class (not served): only the members this app calls.
package com.tencent.jg;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f110049;
    }
}
