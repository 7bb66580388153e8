/*
 * Carries one quick action's id, title, optional subtitle, icon and params between JavaScript
 * records and bundles. toBundle writes a plain Bundle and converts params with BundleConverter.
 * fromBundle reads back a PersistableBundle, defaults a missing id or title to an empty string,
 * and keeps only primitive params.
 */
package expo.modules.quickactions

import android.os.Bundle
import android.os.PersistableBundle
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import support.BundleConverter

/**
 * [ActionObject] base object to easier parameters passing
 */
internal class ActionObject(
    @Field val id: String,
    @Field val title: String,
    @Field val subtitle: String?,
    @Field val icon: String?,
    @Field val params: Map<String, Any?>?,
) : Record {
    fun toBundle(): Bundle =
        Bundle().apply {
            putString("id", id)
            putString("title", title)
            putString("subtitle", subtitle)
            putString("icon", icon)
            params?.let { putBundle("params", BundleConverter.mapToBundle(it)) }
        }

    companion object {
        // Keeps only Int, Long, Double, String and Boolean values; other entries
        // are dropped. Returns null when nothing is left.
        private fun primitiveParams(bundle: PersistableBundle): Map<String, Any?>? {
            val result = mutableMapOf<String, Any?>()
            for (key in bundle.keySet()) {
                // Nested bundles, arrays and nulls match no branch of this when and are skipped.
                when (val value = bundle.get(key)) {
                    is Int, is Long, is Double, is String, is Boolean -> result[key] = value
                }
            }
            // A params bundle holding only unsupported values therefore gives null params, the
            // same as having no params.
            return result.takeIf { it.isNotEmpty() }
        }

        fun fromBundle(bundle: PersistableBundle) =
            ActionObject(
                id = bundle.getString("id", ""),
                title = bundle.getString("title", ""),
                subtitle = bundle.getString("subtitle"),
                icon = bundle.getString("icon"),
                params =
                    bundle.getPersistableBundle("params")?.let(::primitiveParams),
            )
    }
}
