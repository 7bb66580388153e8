/*
 * Registers, when the application is created, an OkHttp client factory for React Native
 * networking, so each client keeps the default setup but resolves hostnames through the shared
 * DnsResolver instance.
 */
package expo.modules.lecsyncdns

import android.app.Application
import com.facebook.react.modules.network.OkHttpClientProvider
import expo.modules.core.interfaces.ApplicationLifecycleListener

class DnsInitializer : ApplicationLifecycleListener {
    override fun onCreate(application: Application) {
        val ctx = application.applicationContext
        // Clients built by this factory resolve hosts through DnsResolver.
        OkHttpClientProvider.setOkHttpClientFactory {
            OkHttpClientProvider
                .createClientBuilder(ctx)
                .dns(DnsResolver.defaultInstance)
                .build()
        }
    }
}
