package expo.modules.lecsyncrecorder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import java.util.Locale

/**
 * Foreground service for background recording.
 *
 * It shows a persistent foreground notification (microphone type) and holds a
 * partial WakeLock for up to 12 hours, released when the service is destroyed.
 */
internal class RecorderService : Service() {
    /**
     * Non-null only while held, so repeated start commands don't acquire a second lock.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Channel creation is idempotent. IMPORTANCE_LOW means no sound and no
        // heads-up popup.
        val channel =
            NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Recording",
                NotificationManager.IMPORTANCE_LOW,
            )
        manager.createNotificationChannel(channel)

        // Only the text is localized; any "zh" locale gets the Chinese string.
        val isChinese = Locale.getDefault().language == "zh"
        val notification =
            NotificationCompat
                .Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(applicationInfo.loadLabel(packageManager))
                .setContentText(if (isChinese) "正在录音" else "Recording")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()

        // If startForeground throws, the service must not run without its notification.
        try {
            // Declares the microphone foreground-service type.
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        } catch (_: Exception) {
            // Could not enter the foreground: don't keep the service alive.
            stopSelf()
            return START_NOT_STICKY
        }

        // Repeated start commands refresh the notification but reuse the existing lock.
        if (wakeLock == null) {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock =
                powerManager
                    .newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "valratra:recorder",
                    ).apply {
                        // Not reference counted: one release frees it however many times acquire
                        // ran.
                        setReferenceCounted(false)
                        // 12 * 60 * 60 * 1000 = 43,200,000 ms, so the lock lapses even if
                        // onDestroy never runs.
                        acquire(12 * 60 * 60 * 1000L)
                    }
        }

        // The system does not recreate the service after its process is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        wakeLock?.release()
        wakeLock = null
        super.onDestroy()
    }

    private companion object {
        const val NOTIFICATION_ID = 3518
        const val NOTIFICATION_CHANNEL_ID = "valratra_recorder"
    }
}
