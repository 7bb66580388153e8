package support

import android.os.Bundle

/**
 * Turns a map of values as JavaScript passes them into a [Bundle].
 */
object BundleConverter {
    /**
     * Whole numbers stay Int or Long, other numbers become Double, nested maps become bundles
     * and lists become an ArrayList; values of any other type are left out.
     */
    @Suppress("UNCHECKED_CAST")
    fun mapToBundle(map: Map<String, Any?>): Bundle =
        Bundle().apply {
            for ((key, value) in map) {
                when (value) {
                    null -> putString(key, null)
                    is String -> putString(key, value)
                    is Boolean -> putBoolean(key, value)
                    is Int -> putInt(key, value)
                    is Long -> putLong(key, value)
                    is Number -> putDouble(key, value.toDouble())
                    is Map<*, *> -> putBundle(key, mapToBundle(value as Map<String, Any?>))
                    is List<*> -> putSerializable(key, ArrayList(value.map(::listItem)))
                }
            }
        }

    // In a list, maps become bundles and numbers doubles; strings, booleans and null stay as they are.
    @Suppress("UNCHECKED_CAST")
    private fun listItem(item: Any?): Any? =
        when (item) {
            is Map<*, *> -> mapToBundle(item as Map<String, Any?>)
            is Number -> item.toDouble()
            else -> item
        }
}
