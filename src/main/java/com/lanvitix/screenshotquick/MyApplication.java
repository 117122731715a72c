package com.lanvitix.screenshotquick;

import app.ScreenshotUtil;

import androidx.multidex.MultiDexApplication;

import c.d.b.b.a.n;
import c.d.b.b.a.q;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends MultiDexApplication {

    @Override
    public void onCreate() {

        super.onCreate();

        // Any exception here is logged and swallowed, so a failed setup never stops the
        // application from starting.
        try {
            List<String> testDevices = new ArrayList<>();
            testDevices.add("B3EEABB8EE11C2BE770B684D95219ECB");
            testDevices.add("17D9ECD54EE51E5BC7A3134A1CC615B2");
            testDevices.add("F615E9AFC368D6540B8C41AF3336E13E");
            // The device list goes into the q builder, and n.c applies the built result after n.a
            // has run.
            q requestConfiguration = new q.a_2().b(testDevices).a();
            n.a(getApplicationContext());
            n.c(requestConfiguration);
            ScreenshotUtil.logInfo("MY APPLICATION Firebase and MobileAds Initialized");
        }
        catch (Exception e) {
            ScreenshotUtil.logException("ERROR IN " + "MyApplication IN " + "onCreate", e);
        }
    }

}
