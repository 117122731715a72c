package com.lanvitix.screenshotquick.permissions

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.ScreenshotUtil
import permissionlisteners.OverlayPermissionCallback

class PermissionCheckActivityForBatteryOptimization : AppCompatActivity() {

    @SuppressLint("BatteryLife")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager

        // The battery-optimization request action and the PowerManager query both need API 23. On
        // older versions nothing is launched and the selection flow ends at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val settingsLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { activityResult ->
                onSettingsResult(
                    powerManager,
                    this,
                    activityResult
                )
            }
            // A recreated activity does not launch again: the pending result comes back to it.
            if (savedInstanceState == null) settingsLauncher.launch(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")
                )
            )
        } else {
            ScreenshotUtil.screenshotCallback?.finishSelection()
            finishListener.onHandled()
        }
    }

    /**
     * Called after the handler is told on both outcomes. onHandled removes this activity's task.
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
            // The result code is ignored and the outcome is read back from PowerManager. Either
            // way the selection flow ends, as for BatteryOptimizationActivity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager
                    .isIgnoringBatteryOptimizations(activity.packageName)
            ) {
                ScreenshotUtil.logInfo("IGNORING BATTERY OPTIMIZATIONS")
            }
            ScreenshotUtil.screenshotCallback?.finishSelection()
            activity.finishListener.onHandled()
        }
    }
}
