/*
 * Runs the launcher screen and ties the app's screens to the floating widget. onCreate stores this
 * activity and the display density in ScreenshotUtil's static fields, writes any missing
 * preferences, and refreshes the PURCHASED preference from the billing purchase history. It then
 * shows the screenshot grid if external storage can be written, or sends the user to
 * PermissionCheckActivityForStorage with storageListener as the listener. When that permission
 * arrives later, storageListener sets showGridOnResume and onResume adds the grid. The widget
 * switch starts or stops WidgetService, going through PermissionCheckActivityForOverlay first when
 * overlays are not allowed yet. The screens call back through the MainCallbacks methods to set the
 * title, the back arrow, the delete and donate buttons and the switch.
 */
package com.lanvitix.screenshotquick.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.BillingClientHelper;
import app.PermissionRequester;
import app.ScreenshotUtil;
import app.screenshot.FileDeleter;
import app.screenshot.callback.MainCallbacks;
import app.screenshot.list.ColorPickerFragment;
import app.screenshot.list.DonationFragment;
import app.screenshot.list.ScreenshotsFragment;

import com.lanvitix.screenshotquick.R;
import com.lanvitix.screenshotquick.permissions.PermissionCheckActivityForOverlay;
import com.lanvitix.screenshotquick.permissions.PermissionCheckActivityForStorage;
import com.lanvitix.screenshotquick.services.WidgetService;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

import permissionlisteners.OverlayPermissionCallback;
import permissionlisteners.OverlayPermissionListener;
import permissionlisteners.PermissionManager;
import permissionlisteners.StoragePermissionListener;

/**
 * The launcher: hosts the screenshot grid and the screens that replaceFragment brings, and holds
 * the toolbar with the delete action, the widget switch and the colour and donation buttons.
 */
public class MainActivity extends AppCompatActivity implements MainCallbacks,
        OverlayPermissionListener {

    /**
     * These fields are public so that ColorDonationTest can read backButton, titleView and
     * donateButton directly.
     */
    public View toolbar;
    public TextView titleView;
    public ImageView backButton, deleteButton;
    public View donateButton;
    public Switch widgetSwitch;
    public ProgressBar progressBar;
    /** Storage was granted while another screen was in front: the grid goes in on resume. */
    private boolean showGridOnResume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // WidgetService reaches this activity through ScreenshotUtil.mainCallbacks to keep the
        // switch in step with the service.
        ScreenshotUtil.density = getResources().getDisplayMetrics().density;
        ScreenshotUtil.mainCallbacks = this;
        // Only missing keys are written, so a value the user already saved stays. This runs before
        // the billing helper, so the billing result overwrites the PURCHASED default rather than
        // the other way round.
        setDefaults();
        // The history result always overwrites PURCHASED: success stores true and failure stores
        // false. A purchase left in the history is what turns PURCHASED true on the next launch.
        new BillingClientHelper(this, BillingClientHelper.BillingType.PURCHASE_HISTORY,
                new BillingClientHelper.HistoryListener() {
            @Override
            public void onHistorySuccess() {
                ScreenshotUtil.putPref(MainActivity.this, "PURCHASED", true);
            }

            @Override
            public void onHistoryFailure() {
                ScreenshotUtil.putPref(MainActivity.this, "PURCHASED", false);
            }
        });

        toolbar = findViewById(R.id.lin_main_toolbar);
        titleView = findViewById(R.id.txt_main_title);
        backButton = findViewById(R.id.iv_main_back);
        // The back arrow goes through onBackPressed, so the current screen's backPressListener
        // handles it the same way as the hardware back key.
        backButton.setOnClickListener(v -> onBackPressed());
        deleteButton = findViewById(R.id.iv_main_delete);
        deleteButton.setOnClickListener(v -> deleteSelection());
        progressBar = findViewById(R.id.progress_main);
        // Each tap builds a new fragment, so the picker always starts from the saved preferences.
        findViewById(R.id.btn_main_color).setOnClickListener(v -> replaceFragment(false, new ColorPickerFragment()));
        donateButton = findViewById(R.id.btn_main_donate);
        donateButton.setOnClickListener(v -> replaceFragment(false, new DonationFragment()));
        widgetSwitch = findViewById(R.id.switch_main_widget);
        // The switch state is set before its listener is attached, so this initial setChecked call
        // does not reach onWidgetSwitch.
        widgetSwitch.setChecked(ScreenshotUtil.widgetRunning);
        widgetSwitch.setOnCheckedChangeListener((view, isChecked) -> onWidgetSwitch(isChecked));

        // The grid is shown only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise the
        // permission screen comes first, and the grid arrives later through storageListener and
        // onResume.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            replaceFragment(false, new ScreenshotsFragment());
        } else {
            requestStorage("STORAGE_PERMISSION");
        }
    }

    /**
     * First-run values of the preferences that the screens unbox without a null check.
     */
    private void setDefaults() {
        putDefault("APP_RATED", false);
        putDefault("SS_TAKEN_TIMER", 0);
        putDefault("SS_DELETE_HF", false);
        putDefault("SHOWED_PINCH_ZOOM", false);
        putDefault("PURCHASED", false);
        putDefault("REFRESH_ALL", false);
        // This is the default overlay colour. ColorDonationTest expects OVERLAY_COLOR to still
        // hold this value after the picker is left with back.
        putDefault("OVERLAY_COLOR", 0xFF1E88E5);
        putDefault("SELECTION_LINE_X", 0);
        putDefault("SELECTION_LINE_Y", 0);
        putDefault("SS_TYPE", "jpeg");
        putDefault("SS_QUALITY", 4);
        // The default folder is the Screenshots directory under the public Pictures directory,
        // stored as an absolute path string.
        putDefault("SCREENSHOT_DIR", new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Screenshots").getAbsolutePath());
    }

    private void putDefault(String key, Object value) {
        // The key's presence is tested, not its value, so a stored false or 0 counts as set and is
        // kept.
        if (!ScreenshotUtil.hasPref(this, key)) ScreenshotUtil.putPref(this, key, value);
    }

    /**
     * Answers of PermissionCheckActivityForStorage: granted loads the grid, retry asks again, and
     * when the system no longer asks, the app details screen is the way.
     */
    public final StoragePermissionListener storageListener = new StoragePermissionListener() {
        // Every answer calls callback.onHandled() first, so the permission activity is done before
        // this activity acts again.
        @Override
        public void onGranted(OverlayPermissionCallback callback) {
            callback.onHandled();
            // The grid is not added here: while the permission activity is in front, this activity
            // is paused, and onResume adds the grid.
            showGridOnResume = true;
        }

        @Override
        public void onRetry(OverlayPermissionCallback callback) {
            callback.onHandled();
            // requestStorage registers the listener again and opens a new permission activity.
            requestStorage("STORAGE_PERMISSION");
        }

        @Override
        public void onDenied(OverlayPermissionCallback callback) {
            callback.onHandled();
            ScreenshotUtil.showLongToast(MainActivity.this, "Storage access is needed to show and save screenshots");
        }

        @Override
        public void onPermanentlyDenied(OverlayPermissionCallback callback) {
            callback.onHandled();
            // The only difference from a retry is the extra "STORAGE_PERMISSION_APP_INFO", which
            // the permission activity receives in place of "STORAGE_PERMISSION".
            requestStorage("STORAGE_PERMISSION_APP_INFO");
        }
    };

    /**
     * A grid put in while paused would miss its list, which arrives before its own onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (showGridOnResume) {
            // The flag is cleared before the replace, so a later resume does not add a second
            // grid.
            showGridOnResume = false;
            replaceFragment(false, new ScreenshotsFragment());
        }
    }

    private void requestStorage(String extra) {
        // The listener is registered before the activity starts, because the permission activity
        // answers through whatever PermissionManager holds.
        PermissionManager.setStorageListener(storageListener);
        startActivity(new Intent(this, PermissionCheckActivityForStorage.class).putExtra("EXTRA", extra));
    }

    private void onWidgetSwitch(boolean isChecked) {
        // WidgetService sets widgetRunning before calling setEnabledState. So when the service's
        // own setChecked call triggers this listener, the states already match and nothing is
        // started or stopped twice. For example, when the service starts, widgetRunning is true
        // and isChecked is true, so the method returns here.
        if (isChecked == ScreenshotUtil.widgetRunning) return;
        if (!isChecked) {
            stopService(new Intent(this, WidgetService.class));
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            startService(new Intent(this, WidgetService.class));
        } else {
            // This activity becomes the overlay listener. Its onGranted starts the service, and
            // its onDenied turns the switch back off.
            PermissionManager.setOverlayListener(this);
            startActivity(new Intent(this, PermissionCheckActivityForOverlay.class));
        }
    }

    /**
     * Deletes the selected screenshots, showing the progress and then the count deleted.
     */
    private void deleteSelection() {
        // The method does nothing while a delete is already running or when nothing is selected.
        if (ScreenshotUtil.isDeleting || ScreenshotUtil.selectedPaths.isEmpty()) return;
        // The bar's maximum is the number of selected paths. The count reported by onProgress then
        // fills it proportionally: with 4 selected, a count of 2 shows half.
        progressBar.setMax(ScreenshotUtil.selectedPaths.size());
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        new FileDeleter(new FileDeleter.DeleteCallbacks() {
            @Override
            public void onProgress(int count) {
                // runOnUiThread is used because the progress bar is a view, and views may only
                // change on the main thread.
                runOnUiThread(() -> progressBar.setProgress(count));
            }

            @Override
            public void onFinished(int deletedCount) {
                progressBar.setVisibility(View.GONE);
                // The toast joins deletedCount and two string resources with spaces. A count of 3
                // gives "3 ", then the toastScreenshot text, a space, and the toastsDeleted text.
                ScreenshotUtil.showLongToast(MainActivity.this, deletedCount + " "
                        + getString(R.string.toastScreenshot) + " " + getString(R.string.toastsDeleted));
            }

            @Override
            public void onDeleted(String[] deletedPaths) {
                // Null entries are dropped so that only real paths reach the media refresh, which
                // is tagged "DELETED".
                ScreenshotUtil.refreshMediaAll("DELETED", getApplicationContext(),
                        Arrays.stream(deletedPaths).filter(Objects::nonNull).toArray(String[]::new));
            }
        }).execute();
    }

    @Override
    public void onBackPressed() {
        // A screen that handles back sets ScreenshotUtil.backPressListener. Without one, the
        // default runs, and because replaceFragment never adds to a back stack, that default
        // finishes the activity.
        if (ScreenshotUtil.backPressListener != null) ScreenshotUtil.backPressListener.onBackPressed();
        else super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are handed to PermissionRequester by request code, so it must match each result
        // to the request code it sent.
        PermissionRequester.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public void setDeleteVisible(boolean visible) {
        // The screens call this to show the delete button only while they hold a selection.
        deleteButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * @param visibility of the donate button (the donation screen hides it while it shows)
     */
    @Override
    public void setDonateVisibility(int visibility) {
        donateButton.setVisibility(visibility);
    }

    @Override
    public void hideToolbar() {
        // Only this method changes the toolbar's visibility in this class.
        toolbar.setVisibility(View.GONE);
    }

    @Override
    public void showTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Shows the fragment in place of the current screen. No animation: a new grid must resume at
     * once to receive its list. The screens handle back themselves, so back changes nothing here.
     */
    @Override
    public void replaceFragment(boolean back, Fragment fragment) {
        // commitAllowingStateLoss lets the replace go through even after the activity's state has
        // been saved, for example when a permission answer arrives. The cost is that this
        // transaction can be lost if the activity is later restored from that saved state.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_main_container, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void attachContext(Context context) {
        // The activity is its own context: nothing to attach.
    }

    @Override
    public void showWidgetInstructions(View btnClose) {
        ScreenshotUtil.showLongToast(this, "Turn the widget on, then tap the floating button to take a screenshot");
        // The close button hides only itself; the toast is shown each time this is called.
        btnClose.setOnClickListener(v -> v.setVisibility(View.GONE));
    }

    @Override
    public void setEnabledState(boolean isChecked) {
        // setChecked triggers onWidgetSwitch, which returns early because the service has already
        // set widgetRunning to this same value.
        widgetSwitch.setChecked(isChecked);
    }

    /**
     * @param visibility of the back arrow (the colour and donation screens show it)
     */
    @Override
    public void setBackVisibility(int visibility) {
        backButton.setVisibility(visibility);
    }

    @Override
    public void onGranted(OverlayPermissionCallback callback) {
        // The service starts before onHandled, so the overlay permission just granted is used
        // while it is fresh.
        startService(new Intent(this, WidgetService.class));
        callback.onHandled();
    }

    @Override
    public void onRetry(OverlayPermissionCallback callback) {
        callback.onHandled();
        // No new registration is needed: the listener set in onWidgetSwitch is still in
        // PermissionManager.
        startActivity(new Intent(this, PermissionCheckActivityForOverlay.class));
    }

    @Override
    public void onDenied(OverlayPermissionCallback callback) {
        // Turning the switch off triggers onWidgetSwitch(false). widgetRunning is still false, so
        // the method returns and no stopService call is made.
        widgetSwitch.setChecked(false);
        callback.onHandled();
    }
}
