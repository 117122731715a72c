/*
 * Asks for the draw-over-other-apps permission by opening the system settings screen for this
 * package, then reports the outcome to the listener held by PermissionManager. On return, a
 * granted permission calls onGranted. Otherwise a non-cancelable dialog lets the user retry or
 * cancel, which calls onRetry or onDenied. Each call passes callback, and its onHandled closes the
 * activity and removes its task, so the listener decides when this screen goes away.
 */
package com.lanvitix.screenshotquick.permissions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.lanvitix.screenshotquick.R;

import androidx.appcompat.app.AppCompatActivity;

import permissionlisteners.OverlayPermissionCallback;
import permissionlisteners.OverlayPermissionListener;
import permissionlisteners.PermissionManager;

public final class PermissionCheckActivityForOverlay extends AppCompatActivity {

    /**
     * Handed to every listener call; the activity closes only when the listener calls onHandled.
     */
    public final OverlayPermissionCallback callback = new OverlayPermissionCallback() {
        @Override
        public void onHandled() {
            finishAndRemoveTask();
        }
    };

    private void onOverlayResult(ActivityResult r) {
        // Settings.canDrawOverlays exists from API 23. The result launcher is registered only on
        // such versions, so below that this code is never reached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(getApplicationContext())) {
            //check if we have any listener
            OverlayPermissionListener listener = PermissionManager.getOverlayListener();
            // With no listener registered nothing is called, and the activity stays open.
            if (listener != null) listener.onGranted(callback);

        } else {
            // A refusal, or leaving settings without granting, shows the retry dialog instead of
            // closing.
            showOverlayDialog();
        }
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        //check if we have any listener
        OverlayPermissionListener listener = PermissionManager.getOverlayListener();
        // Retrying is up to the listener, for example by starting this activity again.
        if (listener != null) listener.onRetry(callback);
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        //check if we have any listener
        OverlayPermissionListener listener = PermissionManager.getOverlayListener();
        if (listener != null) listener.onDenied(callback);
    }

    private void showOverlayDialog() {
        //build msg
        String msg = getString(R.string.app_name) + " " + getString(R.string.permissionRequiresPermission);

        //build dialog
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(getString(R.string.permissionCheckAlertPositiveButton),
                        this::onPositiveClick)
                .setNegativeButton(android.R.string.cancel,
                        this::onNegativeClick)
                .setCancelable(false)
                .show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below API 23 nothing is launched. The launcher is registered in onCreate because
        // registration must happen before the activity is started. A recreated activity does not
        // launch again: the pending result comes back to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //setup activity result
            ActivityResultLauncher<Intent>
                    overlayResultLauncher =
                    registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                            this::onOverlayResult);
            if (savedInstanceState == null) overlayResultLauncher.launch(new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
    }
}
