// Stand-in for the native ADAS key check (its library is not available): only the member this app calls.
package com.drarilio.adas;

import android.content.Context;

public class AdasJniInterface {

    /** Checks a device SecretKey: 1 valid, 0 not. This stand-in refuses every key. */
    public static int verifySecretKey(Context context, String secretKey, String passphrase) {
        return 0;
    }
}
