// Stand-in for the Getui push SDK's PushManager (not served): the push client on the device. The
// push server is not rebuilt; the client part does its own work: it makes the client id once and
// keeps it, the options and the on/off switch in the SDK's own SharedPreferences, and delivers its
// events by starting the registered GTIntentService.
package com.igexin.sdk

import android.content.Context
import android.content.Intent
import java.util.UUID

class PushManager private constructor() {
    // What the SDK holds in memory for one run of the app; another application starts afresh.
    private var app: Context? = null
    private var service: Class<out GTIntentService>? = null
    private var clientId: String? = null

    fun setImsiEnable(context: Context, enable: Boolean) = option(context, "imsi", enable)

    fun setImeiEnable(context: Context, enable: Boolean) = option(context, "imei", enable)

    fun setMacEnable(context: Context, enable: Boolean) = option(context, "mac", enable)

    fun setIccIdEnable(context: Context, enable: Boolean) = option(context, "iccId", enable)

    fun setSerialNumberEnable(context: Context, enable: Boolean) = option(context, "serialNumber", enable)

    fun setAdvertisingIdEnable(context: Context, enable: Boolean) = option(context, "advertisingId", enable)

    fun setCellInfoEnable(context: Context, enable: Boolean) = option(context, "cellInfo", enable)

    fun setIpEnable(context: Context, enable: Boolean) = option(context, "ip", enable)

    fun setScenePush(context: Context, enable: Boolean) = option(context, "scenePush", enable)

    fun setEmergencyPush(context: Context, enable: Boolean) = option(context, "emergencyPush", enable)

    fun setIndividuationPush(context: Context, enable: Boolean) = option(context, "individuationPush", enable)

    fun setGuardOptions(context: Context, guard: Boolean, linkGuard: Boolean) {
        option(context, "guard", guard)
        option(context, "linkGuard", linkGuard)
    }

    fun setLinkMerge(context: Context, enable: Boolean) = option(context, "linkMerge", enable)

    fun registerPushIntentService(context: Context, serviceClass: Class<out GTIntentService>) {
        session(context).service = serviceClass
    }

    fun initialize(context: Context) {
        val prefs = prefs(context)
        val id = prefs.getString("clientId", null)
            ?: UUID.randomUUID().toString().replace("-", "").also { prefs.edit().putString("clientId", it).apply() }
        session(context).clientId = id
        deliver(context, Intent().putExtra(EXTRA_EVENT, EVENT_CLIENT_ID).putExtra(EXTRA_CLIENT_ID, id))
    }

    fun turnOnPush(context: Context) = option(context, "pushOn", true)

    fun turnOffPush(context: Context) = option(context, "pushOn", false)

    fun queryPushOnLine(context: Context) {
        // Online means initialized in this run and not turned off.
        val online = session(context).clientId != null && prefs(context).getBoolean("pushOn", true)
        deliver(context, Intent().putExtra(EXTRA_EVENT, EVENT_ONLINE_STATE).putExtra(EXTRA_ONLINE, online))
    }

    fun getClientid(context: Context): String? = session(context).clientId

    @Synchronized
    private fun session(context: Context): PushManager {
        val application = context.applicationContext
        if (app !== application) {
            app = application
            service = null
            clientId = null
        }
        return this
    }

    private fun prefs(context: Context) = context.getSharedPreferences("getui_sdk", Context.MODE_PRIVATE)

    private fun option(context: Context, name: String, value: Boolean) {
        prefs(context).edit().putBoolean(name, value).apply()
    }

    private fun deliver(context: Context, event: Intent) {
        val target = session(context).service ?: return
        context.startService(event.setClass(context, target))
    }

    companion object {
        private val instance = PushManager()

        @JvmStatic
        fun getInstance(): PushManager = instance
    }
}
