package com.lanvitix.screenshotquick.activities

import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.activity.result.ActivityResult
import base.BaseActivity
import callback.ProjectionCallbacks
import contract.StartForResultContract
import util.ScreenshotUtils

class GetMediaProjectionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // create finish listener
        val finishListener = object : ProjectionCallbacks.OnCompleteListener {
            override fun onComplete() {
                finishAndRemoveTask()
            }
        }

        try {
            val projectionLauncher = registerForActivityResult(
                StartForResultContract()
            ) { activityResult ->
                onProjectionResult(
                    finishListener,
                    activityResult
                )
            }
            val mediaProjectionManager =
                getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // The request is launched straight from onCreate. The result callback passes the
            // returned intent data on, and that data may be null when the user declines.
            projectionLauncher.launch(mediaProjectionManager.createScreenCaptureIntent())
        } catch (e: Exception) {
            ScreenshotUtils.logError(
                "ERROR IN GetMediaProjectionActivity",
                e
            )
            // Any failure still reports to the handler through the overload without result data,
            // passing finishListener so completion can still close this activity.
            ScreenshotUtils.captureHandler?.handleProjectionResult(finishListener)
        }
    }

    companion object {
        private fun onProjectionResult(
            finishListener: ProjectionCallbacks.OnCompleteListener, result: ActivityResult
        ) {
            val fd = ScreenshotUtils.captureHandler
            fd?.handleProjectionResult(finishListener, result.data)
        }
    }
}
