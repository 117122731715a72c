// Stand-in for the ad load error: just an error code (3 = no fill).
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;

    public LoadAdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
