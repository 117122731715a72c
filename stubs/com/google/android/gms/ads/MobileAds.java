// Stand-in for the Mobile Ads SDK entry point (no ad network here): nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration config) {
    }
}
