// Stand-in for the Mobile Ads SDK entry point (no ad network here): remembers init and config.
package c.d.b.b.a;

import android.content.Context;

public class n {
    private static boolean initialized;
    private static q configuration;

    public static void a(Context context) {
        initialized = true;
    }

    public static void c(q config) {
        configuration = config;
    }
}
