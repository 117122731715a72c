// Stand-in for the ad listener: onAdLoaded and onAdFailedToLoad do nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public AdListener() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
