package expo.modules.systemaudio

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle

import androidx.core.content.ContextCompat

/**
 * Asks the user for media projection consent. With consent it starts the capture service with the
 * grant; otherwise it reports a failed status to the module. It finishes either way.
 */
class SystemAudioPermissionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the consent screen already shown delivers its result here.
        if (savedInstanceState != null) return

        val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        try {
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_PROJECTION)
        } catch (e: ActivityNotFoundException) {
            SystemAudioCaptureService.sendStatus(this, false, "PROJECTION_UNAVAILABLE")
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PROJECTION) return

        if (resultCode == RESULT_OK && data != null) {
            val intent = Intent(this, SystemAudioCaptureService::class.java).apply {
                putExtra(SystemAudioCaptureService.EXTRA_RESULT_CODE, resultCode)
                putExtra(SystemAudioCaptureService.EXTRA_DATA, data)
            }
            ContextCompat.startForegroundService(this, intent)
        } else {
            SystemAudioCaptureService.sendStatus(this, false, "PERMISSION_DENIED")
        }
        finish()
    }

    private companion object {
        const val REQUEST_PROJECTION = 4107
    }
}
