// Stand-in for the Getui push SDK's MiuiPushReceiver (not served): receives Xiaomi push's command
// results as broadcasts and hands each to onReceiveRegisterResult or onCommandResult. The intent
// carries the extras "command" (String), "resultCode" (Long), "commandArguments" (string array
// list) and "registerResult" (Boolean, true for the result of a register).
package com.igexin.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.xiaomi.mipush.sdk.MiPushCommandMessage

open class MiuiPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val message = MiPushCommandMessage(
            intent.getStringExtra("command"),
            intent.getLongExtra("resultCode", -1L),
            intent.getStringArrayListExtra("commandArguments"),
        )
        if (intent.getBooleanExtra("registerResult", false)) {
            onReceiveRegisterResult(context, message)
        } else {
            onCommandResult(context, message)
        }
    }

    open fun onCommandResult(context: Context, message: MiPushCommandMessage) {}

    open fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {}
}
