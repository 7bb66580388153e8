package expo.modules.lecsyncdns

import android.content.Context
import bb.g_2

class ValratraDnsPackage : g_2 {
    /**
     * Supplies a single DnsInitializer; the context argument goes unused.
     */
    override fun e(context: Context?) = listOf(DnsInitializer())
}
