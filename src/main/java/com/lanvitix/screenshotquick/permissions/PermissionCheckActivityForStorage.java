/*
 * Runs one of two storage permission flows chosen by the "EXTRA" string: a runtime request for
 * WRITE_EXTERNAL_STORAGE, or opening this app's details screen in system settings. Outcomes go to
 * the storage listener held by PermissionManager. Each call passes callback, and its onHandled
 * closes the activity and removes its task. A refused runtime request shows a non-cancelable
 * rationale dialog. Its positive button reports a retry while the system would still show a
 * rationale, and otherwise reports a permanent denial.
 */
package com.lanvitix.screenshotquick.permissions;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.lanvitix.screenshotquick.R;

import androidx.appcompat.app.AppCompatActivity;

import permissionlisteners.OverlayPermissionCallback;
import permissionlisteners.PermissionManager;
import permissionlisteners.StoragePermissionListener;

import kotlin.text.StringsKt;

public final class PermissionCheckActivityForStorage extends AppCompatActivity {

    /**
     * Passed to each listener call; only its onHandled closes the activity.
     */
    public final OverlayPermissionCallback callback = new OverlayPermissionCallback() {
        @Override
        public void onHandled() {
            finishAndRemoveTask();
        }
    };

    private void onStorageResult(Boolean approved) {
        // The RequestPermission contract delivers true only when the user granted the permission.
        if (approved) {
            //check if we have any listener
            StoragePermissionListener listener = PermissionManager.getStorageListener();
            // With no listener set nothing is reported, and the activity stays open.
            if (listener != null) listener.onGranted(callback);

        } else {
            showStorageDialog();
        }
    }

    private void onAppInfoResult(ActivityResult r) {
        // The settings screen returns no useful result, so the permission is checked again
        // directly on return.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            //check if we have any listener
            StoragePermissionListener listener = PermissionManager.getStorageListener();
            if (listener != null) listener.onGranted(callback);
        } else {
            //check if we have any listener
            StoragePermissionListener listener = PermissionManager.getStorageListener();
            if (listener != null) listener.onDenied(callback);
        }
    }

    private void onRationalePositiveClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // After a refusal this returns false when the system will no longer prompt, as after
        // "don't ask again", so the listener is told the denial is permanent and settings are the
        // only way left.
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //check if we have any listener
            StoragePermissionListener listener = PermissionManager.getStorageListener();
            if (listener != null) listener.onRetry(callback);
        } else {
            //check if we have any listener
            StoragePermissionListener listener = PermissionManager.getStorageListener();
            if (listener != null) listener.onPermanentlyDenied(callback);
        }
    }

    private void onRationaleNegativeClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        //check if we have any listener
        StoragePermissionListener listener = PermissionManager.getStorageListener();
        // Cancel reports a plain denial whatever the rationale state is.
        if (listener != null) listener.onDenied(callback);
    }

    private void showStorageDialog() {
        //build dialog
        new AlertDialog.Builder(this)
                .setMessage("Screenshot Quick requires storage access to open and save screenshots.")
                .setPositiveButton(getString(R.string.permissionCheckAlertPositiveButton),
                        this::onRationalePositiveClick)
                .setNegativeButton(android.R.string.cancel,
                        this::onRationaleNegativeClick)
                .setCancelable(false)
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //check id from the intent
        String id = getIntent().getStringExtra("EXTRA");

        // An extra matching neither branch launches nothing, and the activity stays open. A
        // recreated activity does not launch again: the pending result comes back to it.
        if (StringsKt.equals(id, "STORAGE_PERMISSION", false)) {
            //setup activity result
            ActivityResultLauncher<String>
                    storageResultLauncher =
                    registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                            this::onStorageResult);
            if (savedInstanceState == null) storageResultLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        } else if (StringsKt.equals(id, "STORAGE_PERMISSION_APP_INFO", false)) {
            //setup activity result
            ActivityResultLauncher<Intent>
                    appInfoResultLauncher =
                    registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                            this::onAppInfoResult);
            if (savedInstanceState == null) appInfoResultLauncher.launch(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        }
    }
}
