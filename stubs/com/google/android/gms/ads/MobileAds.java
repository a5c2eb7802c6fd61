// Stand-in for the AdMob SDK's MobileAds (Google Mobile Ads is not served here and ad services are
// not rebuilt). There is no ad network: initializing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Empty here; AdMob starts its SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
