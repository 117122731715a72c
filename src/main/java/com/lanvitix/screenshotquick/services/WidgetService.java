/*
 * Runs the floating screenshot button in a window over other apps. onCreate registers the service
 * as ScreenshotUtil.screenshotCallback, sets widgetRunning, ticks MainActivity's switch, and adds
 * a 48 dp button at the end edge, centred vertically. The button stays hidden behind the battery
 * optimisation prompt until finishSelection. A tap hides the button and opens
 * ScreenCaptureActivity. onCaptureResult then moves the service to the foreground and hands the
 * result to a ScreenshotTask. Each ScreenshotListener outcome except onFolderCreated ends in
 * endCapture, which leaves the foreground and shows the button again. onDestroy removes the button
 * and clears the shared state in the reverse of the order onCreate set it.
 */
package com.lanvitix.screenshotquick.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import app.ScreenshotUtil;
import app.overlay.ViewUtils;
import app.screenshot.ScreenshotTask;
import app.screenshot.callback.ActionListener;
import app.screenshot.list.ScreenshotsFragment;

import com.lanvitix.screenshotquick.R;
import com.lanvitix.screenshotquick.activities.BatteryOptimizationActivity;
import com.lanvitix.screenshotquick.activities.ScreenCaptureActivity;
import com.lanvitix.screenshotquick.activities.ShowDialogActivity;

import java.io.File;

/**
 * The floating widget: a button over other apps in the overlay colour. A tap asks for screen
 * capture, and the capture result comes back through onCaptureResult.
 */
public class WidgetService extends Service implements ActionListener, ScreenshotTask.ScreenshotListener {

    /**
     * These are public fields; the button is created in onCreate and removed in onDestroy.
     */
    public WindowManager windowManager;
    public ImageView button;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and stopped, never bound, so there is no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ScreenshotUtil.screenshotCallback = this;
        // widgetRunning is set before setEnabledState, so MainActivity's switch listener finds the
        // states equal and does not start the service a second time.
        ScreenshotUtil.widgetRunning = true;
        if (ScreenshotUtil.mainCallbacks != null) ScreenshotUtil.mainCallbacks.setEnabledState(true);

        button = new ImageView(this);
        button.setImageResource(R.drawable.widget_button);
        button.setContentDescription(getString(R.string.app_name));
        // This unboxes the stored value and relies on the default that MainActivity.setDefaults
        // writes.
        setColor((Integer) ScreenshotUtil.getPref(this, "OVERLAY_COLOR"));
        button.setOnClickListener(v -> capture());
        // The size converts 48 dp to pixels: at density 2.0 it is 96, and the cast drops any
        // fraction.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        // API 26 (O) and later require TYPE_APPLICATION_OVERLAY for windows over other apps;
        // earlier versions use TYPE_PHONE. FLAG_NOT_FOCUSABLE keeps key input going to the app
        // underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(button, params);

        // Until the app is exempt from battery optimisation, the prompt comes first and the
        // button waits for finishSelection.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // isIgnoringBatteryOptimizations exists only from API 23. Below that, the button shows at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            button.setVisibility(View.GONE);
            // A service has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            startActivity(new Intent(this, BatteryOptimizationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void onDestroy() {
        // The order mirrors onCreate: the flags are cleared before setEnabledState(false), so the
        // switch listener returns early instead of calling stopService again.
        ViewUtils.removeViewSafely(windowManager, button);
        ScreenshotUtil.widgetRunning = false;
        ScreenshotUtil.screenshotCallback = null;
        if (ScreenshotUtil.mainCallbacks != null) ScreenshotUtil.mainCallbacks.setEnabledState(false);
        super.onDestroy();
    }

    private void capture() {
        // An open screenshot dialog is closed first, so it is not in the next screenshot.
        if (ScreenshotUtil.dialogShowing && ScreenshotUtil.dialogCallback != null) ScreenshotUtil.dialogCallback.onUpdate();
        // The button is hidden so it does not appear in the capture; endCapture shows it again on
        // every outcome.
        button.setVisibility(View.GONE);
        startActivity(new Intent(this, ScreenCaptureActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The capture consent result; null data (refused) ends in onFailed.
     */
    @Override
    public void onCaptureResult(Intent data, boolean isResult) {
        // The foreground start happens only when consent came back. A null result goes straight to
        // the task, which reports onFailed.
        if (data != null) startForegroundForProjection();
        // Each capture builds a new file path from ScreenshotUtil.buildFilePath, and this service
        // is both the context and the listener.
        new ScreenshotTask(this, data, ScreenshotUtil.buildFilePath(this), this);
    }

    /**
     * Android wants a foreground service of the mediaProjection type while a projection runs.
     */
    private void startForegroundForProjection() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from API 26; the notification below is built on the "widget"
            // channel.
            manager.createNotificationChannel(new NotificationChannel("widget",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, "widget")
                .setSmallIcon(R.drawable.widget_button)
                .setContentTitle(getString(R.string.app_name))
                .build();
        // From API 29 the foreground type must state mediaProjection. The same id, 1, is used on
        // both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1, notification);
        }
    }

    private void endCapture(String message) {
        // Passing true also removes the notification posted by startForegroundForProjection.
        stopForeground(true);
        button.setVisibility(View.VISIBLE);
        ScreenshotUtil.showLongToast(this, message);
    }

    @Override
    public void onSaved(String imagePath) {
        // The new path goes to the front of the shared list, so the newest screenshot comes first.
        // The flags and the IS_CREATED event tell the grid to rebuild.
        ScreenshotUtil.pathList.add(0, imagePath);
        ScreenshotUtil.screenshotAvailable = true;
        ScreenshotUtil.recreateFragment = true;
        if (ScreenshotUtil.listener != null) ScreenshotUtil.listener.onListEvent(ScreenshotsFragment.ListEvent.IS_CREATED);
        ScreenshotUtil.refreshMedia("SCREENSHOT TAKEN", getApplicationContext(), imagePath);
        // The "ssname" extra carries the saved path to the dialog activity.
        startActivity(new Intent(this, ShowDialogActivity.class).putExtra("ssname", imagePath)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        endCapture(null);
    }

    @Override
    public void onLowMemory(File imageFile) {
        endCapture("Not enough memory to take the screenshot");
    }

    @Override
    public void onUnsupported(String imagePath) {
        endCapture("This device does not support screenshots");
    }

    @Override
    public void onFailed() {
        endCapture("Screenshot not taken: screen capture was refused");
    }

    @Override
    public void onStopRequested() {
        endCapture("Screenshot not taken: the screen did not answer");
    }

    @Override
    public void onFolderCreated(File folder) {
        // This only reports where the folder is; the capture itself is not ended.
        ScreenshotUtil.showLongToast(this, "Screenshots are saved in " + folder.getAbsolutePath());
    }

    /**
     * Recolours the button (the colour picker pushes the new overlay colour here).
     */
    @Override
    public void setColor(int color) {
        // A colour filter tints the button's drawable, so the colour changes without reloading the
        // image.
        button.setColorFilter(color);
    }

    /**
     * The battery optimisation prompt has ended: the button shows.
     */
    @Override
    public void finishSelection() {
        // This is the counterpart of the hide in onCreate.
        button.setVisibility(View.VISIBLE);
    }
}
