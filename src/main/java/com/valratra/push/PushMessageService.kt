/*
 * Turns Getui data messages into local notifications; client-id and data events are ignored
 * without push consent. The client id is saved into the push state, while each message is parsed
 * as UTF-8 JSON, needs a non-blank msgId, and is handled inside a state update. There it is
 * checked against the binding, de-duplicated and posted on a category-based channel; tapping opens
 * PushClickActivity.
 */
package com.valratra.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.push.PushStateStore
import app.push.ResourceIds
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTTransmitMessage
import org.json.JSONObject

class PushMessageService : GTIntentService() {
    override fun onReceiveClientId(context: Context, clientid: String) {
        if (!PushStateStore.hasConsent(context)) return
        PushStateStore.updateState(context, true) { state -> state.put("cid", clientid) }
    }

    override fun onReceiveMessageData(context: Context, msg: GTTransmitMessage) {
        if (!PushStateStore.hasConsent(context)) return
        val payload = try {
            JSONObject(String(msg.payload, Charsets.UTF_8))
        } catch (_: Exception) {
            return
        }
        // optString yields an empty string for a missing key, so messages without msgId stop here.
        val messageId = payload.optString("msgId")
        if (messageId.isBlank()) return

        PushStateStore.updateState(context) { state ->
            handleMessage(payload, context, messageId, this, state)
        }
    }

    override fun onReceiveOnlineState(context: Context, online: Boolean) {
        Log.i("ValratraPush", "Connection online=$online")
    }

    companion object {
        /**
         * Ids of recently handled messages in insertion order, held only in this process's memory
         * and accessed under synchronized.
         */
        private val recentMessageIds = linkedSetOf<String>()

        private fun handleMessage(
            payload: JSONObject,
            context: Context,
            messageId: String,
            service: PushMessageService,
            state: JSONObject,
        ) {
            if (!PushStateStore.isSameBinding(state, payload)) return

            synchronized(recentMessageIds) {
                if (!recentMessageIds.add(messageId)) return
                // Evicts the oldest ids: a 65th distinct id brings the size to 65, so the
                // first-inserted id is removed, back to 64.
                while (recentMessageIds.size > 64) recentMessageIds.remove(recentMessageIds.first())
            }

            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return

            val isRecording = payload.optString("category") == "recording_processing"
            val metadata = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData
            // Recording messages use the channel id from manifest metadata, or the fixed fallback
            // id when that key is absent; every other message uses the operation channel.
            val channelId = if (isRecording) {
                metadata?.get("com.valratra.push.RECORDING_CHANNEL")?.toString()
                    ?: "mipush|${context.packageName}|165827"
            } else {
                "valratra_operation"
            }
            val manager = context.getSystemService(NotificationManager::class.java)
            val channelName = context.getString(
                if (isRecording) ResourceIds.recordingChannelName else ResourceIds.operationChannelName,
            )
            if (manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT))
            }

            val appIntent = Intent(context, PushClickActivity::class.java)
                .putExtra("pushPayload", payload.toString())
            // Using messageId.hashCode() as request code keeps PendingIntents of different
            // messages apart, while FLAG_UPDATE_CURRENT refreshes the extra when the same code
            // recurs.
            val contentIntent = PendingIntent.getActivity(
                context,
                messageId.hashCode(),
                appIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // getIdentifier returns 0 when no drawable named notification_icon exists, which
            // selects the platform info icon.
            val smallIcon = service.resources
                .getIdentifier("notification_icon", "drawable", context.packageName)
                .takeIf { it != 0 }
                ?: android.R.drawable.ic_dialog_info
            // Sound defaults to on: setSilent gets true only when the payload sets sound to false.
            val notification = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(payload.optString("title"))
                .setContentText(payload.optString("body"))
                .setStyle(NotificationCompat.BigTextStyle().bigText(payload.optString("body")))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setSilent(!payload.optBoolean("sound", true))
                .build()
            // The fixed tag plus the id's hash lets a message with the same msgId replace its
            // earlier notification; a SecurityException from notify is swallowed, so the message
            // is just not shown.
            try {
                manager.notify("valratra_push", messageId.hashCode(), notification)
            } catch (_: SecurityException) {
            }
        }
    }
}
