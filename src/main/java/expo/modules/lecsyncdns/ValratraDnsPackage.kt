/*
 * Makes the Expo module system run DnsInitializer as an application lifecycle listener.
 */
package expo.modules.lecsyncdns

import android.content.Context
import expo.modules.core.interfaces.Package

class ValratraDnsPackage : Package {
    override fun createApplicationLifecycleListeners(context: Context?) = listOf(DnsInitializer())
}
