package com.lanvitix.screenshotquick;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.ScreenshotUtil;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the app as a user would and lets its background work and Picasso settle. */
public final class TestSupport {

    /** The device's screenshots folder, which the app uses on a first run. */
    public static File screenshotsDir() throws Exception {
        layOutStorage();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        dir.mkdirs();
        return dir;
    }

    public static File writeImage(File file, int width, int height, int color, long modified) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        file.setLastModified(modified);
        return file;
    }

    /**
     * Lays external storage out as a device does, with the public folders (Pictures...) inside its
     * root, and drops the FileProvider roots found under an earlier test's storage.
     */
    private static void layOutStorage() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Clears the app's static state left by an earlier test and readies Picasso's provider. */
    public static Application reset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        layOutStorage();
        ScreenshotUtil.pathList.clear();
        ScreenshotUtil.selectedPaths.clear();
        ScreenshotUtil.scrollPosition = ScreenshotUtil.currentPosition = 0;
        ScreenshotUtil.listener = null;
        ScreenshotUtil.backPressListener = null;
        ScreenshotUtil.mainCallbacks = null;
        ScreenshotUtil.screenshotCallback = null;
        ScreenshotUtil.widgetRunning = ScreenshotUtil.dialogShowing = ScreenshotUtil.isDeleting = false;
        ScreenshotUtil.recreateFragment = false;
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Robolectric.setupContentProvider(PicassoProvider.class);
        return app;
    }

    /** The launcher activity, started through the launcher intent with storage granted. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = reset();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        settle(() -> false, 1000);
        return controller;
    }

    /** Runs the main looper (and its clock) until done says so, or for at most millis. */
    public static boolean settle(BooleanSupplier done, long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            if (done.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }

    /** Lays the grid out so that its items are bound. */
    public static void layout(RecyclerView recycler) {
        recycler.measure(320, 470);
        recycler.layout(0, 0, 320, 470);
    }
}
