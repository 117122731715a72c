package com.lanvitix.screenshotquick.permissions

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.result.ActivityResult
import base.BaseActivity
import contract.StartForResultContract
import permission.OverlayPermissionCallback
import permission.PermissionManager

class PermissionCheckActivityForBatteryOptimization : BaseActivity() {

    @SuppressLint("BatteryLife")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager

        // The battery-optimization request action and the PowerManager query both need API 23. On
        // older versions nothing is launched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val overlayLauncher = registerForActivityResult(
                StartForResultContract()
            ) { activityResult ->
                onSettingsResult(
                    powerManager,
                    this,
                    activityResult
                )
            }
            overlayLauncher.launch(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")
                )
            )
        }
    }

    /**
     * Passed to the request handler on both outcomes. onHandled removes this activity's task.
     */
    val finishListener: OverlayPermissionCallback = object : OverlayPermissionCallback {
        override fun onHandled() {
            finishAndRemoveTask()
        }
    }

    companion object {
        private fun onSettingsResult(
            powerManager: PowerManager,
            activity: PermissionCheckActivityForBatteryOptimization,
            result: ActivityResult
        ) {
            // The result code is ignored and the outcome is read back from PowerManager. Leaving
            // the screen without changing anything counts as denied, unless the app was already
            // exempt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager
                    .isIgnoringBatteryOptimizations(activity.packageName)
            ) {
                PermissionManager.getRequestHandler()?.onPermissionGranted(activity.finishListener)
            } else {
                PermissionManager.getRequestHandler()?.onPermissionDenied(
                    activity.finishListener
                )
            }
        }
    }
}
