/*
 * Runs once when the application process starts: it registers a fixed list of test device IDs with
 * the mobile ads SDK and initializes that SDK before any activity can request an ad. Any exception
 * from this setup is logged through ScreenshotUtil and swallowed, so a failure here does not stop
 * the application from starting.
 */
package com.lanvitix.screenshotquick;

import app.ScreenshotUtil;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends MultiDexApplication {

    @Override
    public void onCreate() {

        super.onCreate();

        try {
            // Ad requests from the listed devices are served as test ads instead of live ones.
            List<String> testDevices = new ArrayList<>();
            testDevices.add("B3EEABB8EE11C2BE770B684D95219ECB");
            testDevices.add("1702F807BF6A5ACDF91F7F031651D60B");
            testDevices.add("F64F1E548753133BD67B29ADFB61C9DE");
            // The device list goes into the configuration builder, and setRequestConfiguration
            // applies the built result after initialize has run.
            RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().setTestDeviceIds(testDevices).build();
            MobileAds.initialize(getApplicationContext());
            MobileAds.setRequestConfiguration(requestConfiguration);
            ScreenshotUtil.logInfo("MY APPLICATION Firebase and MobileAds Initialized");
        }
        catch (Exception e) {
            ScreenshotUtil.logException("ERROR IN " + "MyApplication IN " + "onCreate", e);
        }
    }

}
