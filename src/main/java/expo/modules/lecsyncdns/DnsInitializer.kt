package expo.modules.lecsyncdns

import X5.g_2
import android.app.Application
import bb.b_2

class DnsInitializer : b_2 {
    override fun a(application: Application) {
        val ctx = application.applicationContext
        // Clients built by this factory resolve hosts through DnsResolver.
        g_2.g {
            // Every client built here shares the one lazily created defaultInstance and its cache.
            g_2
                .d(ctx)
                .h(DnsResolver.defaultInstance)
                .c()
        }
    }
}
