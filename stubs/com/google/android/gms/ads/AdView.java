// Stand-in for the banner AdView (no ad network here): every load reports "no fill" to the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private static final int ERROR_NO_FILL = 3;

    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // The listener is read when the result arrives, so one set right after loadAd() still hears it.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdFailedToLoad(new LoadAdError(ERROR_NO_FILL));
        });
    }

    // pause and resume: no ad ever shows, so there is nothing to pause
    public void pause() {
    }

    public void resume() {
    }
}
