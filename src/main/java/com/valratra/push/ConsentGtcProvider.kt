/*
 * Holds back the Getui provider's startup until push consent exists: its own onCreate just records
 * the instance. Base setup runs on the first call() made with consent, or through
 * initializeExisting once consent is given; without context or consent, call() returns an empty
 * Bundle.
 */
package com.valratra.push

import android.content.Context
import android.os.Bundle
import app.push.PushStateStore
import com.getui.gtc.base.GtcProvider

class ConsentGtcProvider : GtcProvider() {
    private var started = false

    override fun onCreate(): Boolean {
        instance = this
        return true
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val currentContext = context ?: return Bundle.EMPTY
        if (!PushStateStore.hasConsent(currentContext)) return Bundle.EMPTY
        initializeIfConsented()
        return super.call(method, arg, extras)
    }

    @Synchronized
    private fun initializeIfConsented() {
        val currentContext = context ?: return
        if (started || !PushStateStore.hasConsent(currentContext)) return
        super.onCreate()
        started = true
    }

    companion object {
        @Volatile
        private var instance: ConsentGtcProvider? = null

        fun initializeExisting() {
            instance?.initializeIfConsented()
        }
    }
}
