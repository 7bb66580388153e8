// Stand-in for React Native's OkHttpClientProvider: where React Native's networking takes its
// OkHttp client from; an app may set the factory that builds it.
package com.facebook.react.modules.network

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient

fun interface OkHttpClientFactory {
  fun createNewNetworkModuleClient(): OkHttpClient
}

object OkHttpClientProvider {
  private var factory: OkHttpClientFactory? = null
  private var client: OkHttpClient? = null

  @JvmStatic
  fun setOkHttpClientFactory(factory: OkHttpClientFactory) {
    this.factory = factory
  }

  /** The client React Native's networking uses. */
  @JvmStatic
  @Synchronized
  fun getOkHttpClient(): OkHttpClient = client ?: createClient().also { client = it }

  @JvmStatic
  fun createClient(): OkHttpClient = factory?.createNewNetworkModuleClient() ?: OkHttpClient()

  @JvmStatic
  fun createClientBuilder(context: Context): OkHttpClient.Builder =
    OkHttpClient.Builder()
      .connectTimeout(0, TimeUnit.MILLISECONDS)
      .readTimeout(0, TimeUnit.MILLISECONDS)
      .writeTimeout(0, TimeUnit.MILLISECONDS)
      .cache(Cache(File(context.cacheDir, "http-cache"), 10L * 1024 * 1024))
}
