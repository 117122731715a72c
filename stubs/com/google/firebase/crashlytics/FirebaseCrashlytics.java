// Stand-in for the Crashlytics client (not available here): logs to android.util.Log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "squick";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public void recordException(Throwable t) {
        Log.e(TAG, "non-fatal", t);
    }
}
