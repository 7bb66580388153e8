/*
 * Shows the progress of one DownloadManager download in a notification and keeps it current while
 * the download runs. The poller reads a saved JSON job (download id, expected size, version) from
 * the "apk-updater" preferences and queries that download's row. It builds a notification from the
 * row's status and byte count, and posts it again every second on the main thread. The first post
 * promotes the service to the foreground; later posts only update the notification. Polling stops
 * when the job or row is gone, parsing or querying throws, the download finishes, or the system
 * times the service out.
 */
package com.valratra.apkupdater

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.Locale
import org.json.JSONObject
import res.UpdaterStrings

class ApkUpdateNotificationService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single instance, so removeCallbacks can find and cancel the pending tick.
     */
    private val pollRunnable = ProgressPoller()
    /**
     * startForeground is called only once; after that, updates go through
     * NotificationManager.notify with the same id.
     */
    private var foreground = false

    override fun onCreate() {
        super.onCreate()
        running = true
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Re-creating an existing channel leaves it unchanged, so calling this on every onCreate
        // is harmless.
        manager.createNotificationChannel(NotificationChannel(
            "apk-updates", getString(UpdaterStrings.channelName), NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Cancels any scheduled tick before polling at once, so repeated start commands never run
        // two poll chains side by side.
        handler.removeCallbacks(pollRunnable)
        pollRunnable.run()
        return START_STICKY
    }

    /**
     * The system calls this when the data-sync foreground time limit runs out; the notification is
     * removed and the service stops.
     */
    override fun onTimeout(startId: Int, fgsType: Int) = shutDown(removeNotification = true)

    override fun onDestroy() {
        running = false
        handler.removeCallbacks(pollRunnable)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null

    private inner class ProgressPoller : Runnable {
        override fun run() {
            val job = getSharedPreferences("apk-updater", MODE_PRIVATE).getString("job", null)
            // With no saved job there is nothing to track.
            if (job == null) return shutDown(removeNotification = true)
            try {
                val saved = JSONObject(job)
                ((getSystemService(DOWNLOAD_SERVICE) as DownloadManager)
                    .query(DownloadManager.Query().setFilterById(saved.getLong("id")))).use { cursor ->
                    if (!cursor.moveToFirst()) return shutDown(removeNotification = true)
                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = saved.getLong("size")
                    val done = status == DownloadManager.STATUS_SUCCESSFUL
                    val failed = status == DownloadManager.STATUS_FAILED
                    val finished = done || failed
                    // held at 99% until the download is reported successful
                    val progress = (downloaded * 100 / total.coerceAtLeast(1L)).coerceIn(0L, if (done) 100L else 99L).toInt()
                    val message = when {
                        done -> getString(UpdaterStrings.downloadComplete)
                        failed -> getString(UpdaterStrings.downloadFailed)
                        status == DownloadManager.STATUS_PAUSED -> getString(UpdaterStrings.downloadPaused)
                        else -> String.format(Locale.getDefault(), "%d%% · %.1f / %.1f MB", progress,
                            downloaded / 1048576.0, total / 1048576.0)
                    }
                    val open = packageManager.getLaunchIntentForPackage(packageName)
                        ?.apply { addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP); putExtra("valratra.openApkDownload", true) }
                    val builder = NotificationCompat.Builder(this@ApkUpdateNotificationService, "apk-updates")
                        .setSmallIcon(if (done) android.R.drawable.stat_sys_download_done else android.R.drawable.stat_sys_download)
                        .setContentTitle(getString(UpdaterStrings.downloadTitle, saved.getString("version")))
                        .setContentText(message)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                        .setContentIntent(open?.let { PendingIntent.getActivity(this@ApkUpdateNotificationService, NOTIFICATION_ID, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) })
                        .setCategory("progress").setOnlyAlertOnce(true).setSilent(true).setOngoing(!finished)
                        .setAutoCancel(finished)
                    // Shows an indeterminate bar while the download is still pending.
                    if (!finished) builder.setProgress(100, progress, status == DownloadManager.STATUS_PENDING)
                    val notification = builder.build()
                    if (!foreground) { startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC); foreground = true }
                    else (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification)
                    // A finished download keeps its notification (detached, tap to dismiss) and
                    // stops polling without scheduling another tick.
                    if (finished) return shutDown(removeNotification = false)
                }
                handler.postDelayed(this, 1000L)
            } catch (e: Exception) { shutDown(removeNotification = true) }
        }
    }

    private fun shutDown(removeNotification: Boolean) {
        // DETACH leaves the notification visible after the service stops; REMOVE clears it.
        stopForeground(if (removeNotification) STOP_FOREGROUND_REMOVE else STOP_FOREGROUND_DETACH)
        stopSelf()
    }

    companion object {
        private const val NOTIFICATION_ID = 53015
        /**
         * Set in onCreate and cleared in onDestroy, and at once by stop(), since the service is
         * destroyed later. start() skips starting a second time while an instance exists.
         */
        @Volatile var running = false
            private set
        fun start(context: Context) {
            // Skipped while an instance exists, so a live service is not started a second time.
            if (!running) ContextCompat.startForegroundService(context, Intent(context, ApkUpdateNotificationService::class.java))
        }
        fun stop(context: Context) {
            // The cancel below also removes a detached, finished notification that the stopped
            // service no longer owns.
            context.stopService(Intent(context, ApkUpdateNotificationService::class.java))
            running = false
            (context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
        }
    }
}
