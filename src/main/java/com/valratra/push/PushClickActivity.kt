/*
 * Handles a tap on a push notification: parses the JSON payload from the "pushPayload" extra,
 * stores it as the latest click when it matches the current binding, and notifies listeners when
 * that update reports success. It then opens the app's launch activity and closes.
 */
package com.valratra.push

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import app.push.ListenerRegistry
import app.push.PushStateStore
import org.json.JSONObject

class PushClickActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val encodedPayload = intent?.getStringExtra("pushPayload")
        // Tries the extra as plain JSON, then URI-decoded; a missing extra becomes an empty
        // string, which fails both parses and leaves payload null.
        val payload = try {
            JSONObject(encodedPayload.orEmpty())
        } catch (_: Exception) {
            try {
                JSONObject(Uri.decode(encodedPayload.orEmpty()))
            } catch (_: Exception) {
                null
            }
        }
        if (payload != null && PushStateStore.updateState(this, true) { state -> recordClick(payload, state) }) {
            ListenerRegistry.notifyListeners()
        }
        packageManager.getLaunchIntentForPackage(packageName)?.let(::startActivity)
        finish()
    }

    companion object {
        private fun recordClick(payload: JSONObject, state: JSONObject): Boolean {
            if (!PushStateStore.isSameBinding(state, payload)) return false
            state.put("click", payload.toString())
            return true
        }
    }
}
