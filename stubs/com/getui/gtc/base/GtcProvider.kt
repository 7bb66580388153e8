// Stand-in for the Getui SDK's GtcProvider (not served): the provider through which the SDK side
// starts. onCreate starts it; call answers only once it has started (an empty Bundle before).
package com.getui.gtc.base

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

open class GtcProvider : ContentProvider() {
    private var started = false

    override fun onCreate(): Boolean {
        started = true
        return true
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (!started) return Bundle()
        return Bundle().apply {
            putBoolean("started", true)
            putString("method", method)
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        // The application context the SDK runs in, set by the app before its first SDK call.
        @Volatile
        private var sdkContext: Context? = null

        @JvmStatic
        fun setContext(context: Context) {
            sdkContext = context.applicationContext
        }
    }
}
