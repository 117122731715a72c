package com.lanvitix.screenshotquick.activities

import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.ScreenshotUtil
import permissionlisteners.OverlayPermissionCallback

class GetMediaProjectionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // create finish listener
        val finishListener = object : OverlayPermissionCallback {
            override fun onHandled() {
                finishAndRemoveTask()
            }
        }

        try {
            val projectionLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { activityResult ->
                onProjectionResult(
                    finishListener,
                    activityResult.data
                )
            }
            val mediaProjectionManager =
                getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // The request is launched straight from onCreate. The result callback passes the
            // returned intent data on, and that data may be null when the user declines. A
            // recreated activity does not launch again: the pending result comes back to it.
            if (savedInstanceState == null) projectionLauncher.launch(mediaProjectionManager.createScreenCaptureIntent())
        } catch (e: Exception) {
            ScreenshotUtil.logException(
                "ERROR IN GetMediaProjectionActivity",
                e
            )
            // Any failure still reports a null capture to the handler, and finishListener then
            // closes this activity.
            onProjectionResult(finishListener, null)
        }
    }

    companion object {
        private fun onProjectionResult(
            finishListener: OverlayPermissionCallback, data: Intent?
        ) {
            ScreenshotUtil.screenshotCallback?.onCaptureResult(data, true)
            finishListener.onHandled()
        }
    }
}
