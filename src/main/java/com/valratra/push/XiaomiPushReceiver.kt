/*
 * Records the Xiaomi vendor registration state in the push state when push consent exists, then
 * lets the Getui base receiver handle the command. Without consent both callbacks return before
 * the base receiver sees the message.
 */
package com.valratra.push

import android.content.Context
import app.push.PushStateStore
import com.igexin.sdk.MiuiPushReceiver
import com.xiaomi.mipush.sdk.MiPushCommandMessage

class XiaomiPushReceiver : MiuiPushReceiver() {
    override fun onCommandResult(context: Context, message: MiPushCommandMessage) {
        if (!PushStateStore.hasConsent(context)) return
        if (message.command == "unregister" && message.resultCode == 0L) {
            PushStateStore.updateState(context, true) { state -> state.put("vendorRegistered", false) }
        }
        super.onCommandResult(context, message)
    }

    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        if (!PushStateStore.hasConsent(context)) return
        if (message.command == "register") {
            // Registered only with result code 0 and a non-blank first argument; a success code
            // with no arguments stores false.
            val registered = message.resultCode == 0L && !message.commandArguments?.firstOrNull().isNullOrBlank()
            PushStateStore.updateState(context, true) { state -> state.put("vendorRegistered", registered) }
        }
        super.onReceiveRegisterResult(context, message)
    }
}
