// Stand-in for the Mobile Ads SDK entry point (no ad network here): nothing to set up.
package c.d.b.b.a;

import android.content.Context;

public class n {
    public static void a(Context context) {
    }

    public static void c(q config) {
    }
}
