/*
 * Asks the system to exempt this package from battery optimizations, then closes itself when the
 * settings screen returns. onCreate launches the request. onActivityResult logs whether the
 * exemption is now in place, ends the shared screenshot callback's selection and removes the task.
 */
package com.lanvitix.screenshotquick.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import app.ScreenshotUtil;

public class BatteryOptimizationActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Compared with the code passed to onActivityResult. A result with any other code still ends
     * the selection and closes the activity.
     */
    public int requestCode = 100;
    public PowerManager powerManager;
    public String packageName;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == this.requestCode) {
            // powerManager and packageName are set in onCreate, which runs before any result can
            // arrive here.
            if(powerManager.isIgnoringBatteryOptimizations(packageName)) {
                ScreenshotUtil.logInfo("IGNORING BATTERY OPTIMIZATIONS");
            }
        }

        ScreenshotUtil.screenshotCallback.finishSelection();
        finishAndRemoveTask();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        packageName = getPackageName();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        // A recreated activity does not ask again: the pending result comes back to it.
        if (savedInstanceState == null) startActivityForResult(intent, requestCode);

    }
}
