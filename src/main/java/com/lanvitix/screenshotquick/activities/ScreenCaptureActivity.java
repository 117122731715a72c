package com.lanvitix.screenshotquick.activities;

import android.content.Intent;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import app.ScreenshotUtil;

/**
 * Requests screen capture permission and reports the outcome to ScreenshotUtil.screenshotCallback;
 * every failure path reports a null intent.
 */
public class ScreenCaptureActivity extends androidx.appcompat.app.AppCompatActivity {

    public final int captureRequestCode = 100;

    // Hands the screen capture permission result to the capture callback
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no data, or with another request code, is reported as a null capture.
        if(requestCode == captureRequestCode && data != null) {
            if(ScreenshotUtil.screenshotCallback != null) {
                // Delivery runs 250 ms later, after finishAndRemoveTask below has already been
                // called for this activity.
                new Handler().postDelayed(() -> {

                    deliverCapture(data);

                }, 250);
            }
        }
        else {
            if(ScreenshotUtil.screenshotCallback != null) {
                ScreenshotUtil.screenshotCallback.onCaptureResult(null, true);
            }
        }
        finishAndRemoveTask();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().setStatusBarColor(Color.TRANSPARENT); 
        // Starts without restoring saved state
        super.onCreate(null);

        // A recreated activity does not ask again: the pending result comes back to it.
        if (savedInstanceState != null) return;
        //Start screen capture screen
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // Both a missing service and a launch that throws report a null capture, so the callback
        // still receives a result, and the activity closes.
        if(mediaProjectionManager != null) {
            try {
                startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), captureRequestCode);
            }
            catch (Exception e) {
                if(ScreenshotUtil.screenshotCallback != null)
                    ScreenshotUtil.screenshotCallback.onCaptureResult(null, true);
                finishAndRemoveTask();

            }
        }
        else {
            if(ScreenshotUtil.screenshotCallback != null)
                ScreenshotUtil.screenshotCallback.onCaptureResult(null, true);
            finishAndRemoveTask();
        }

    }

    private void deliverCapture(Intent data) {
        ScreenshotUtil.screenshotCallback.onCaptureResult(data, true);
    }

}
