// Stand-in for the Crashlytics client (not available here): logs to android.util.Log.
package c.d.d.l;

import android.util.Log;

public class c_2 {
    private static final String TAG = "squick";
    private static final c_2 INSTANCE = new c_2();

    public static c_2 a() {
        return INSTANCE;
    }

    public void c(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public void d(Throwable t) {
        Log.e(TAG, "non-fatal", t);
    }
}
