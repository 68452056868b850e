// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ads are fetched.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Empty here; the real call initializes the SDK.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
