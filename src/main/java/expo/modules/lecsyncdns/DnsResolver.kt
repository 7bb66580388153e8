/*
 * Resolves hostnames for OkHttp by racing system DNS against several DNS-over-HTTPS endpoints on a
 * shared daemon thread pool. lookup checks the cache, then submits the system lookup to a
 * completion service. The DoH lookups join when the head-start ends or system resolution fails.
 * The first successful task wins, and only DoH answers are cached; once every task has failed or
 * the deadline has passed, an UnknownHostException carrying the last error is thrown.
 */
package expo.modules.lecsyncdns

import android.util.Log
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * System DNS races DoH lookups: system resolution gets an [initialTimeout]
 * head-start. If it hasn't answered by then (or has failed), the DoH resolvers
 * launch too and the first successful answer wins; system DNS stays in the
 * race until [overallTimeout]. Answers from DoH are cached for [cacheTtl].
 */
internal class DnsResolver(
    private val system: Dns = Dns.SYSTEM,
    private val resolvers: List<Pair<String /* name */, Dns>> = defaultResolvers,
    private val initialTimeout: Long = 1500,
    private val overallTimeout: Long = 10_000,
    private val cacheTtl: Long = 180_000,
) : Dns {
    /**
     * Maps hostname to addresses plus an expiry on the nowMillis clock; expired entries stay until
     * a later DoH success overwrites them.
     */
    private val cache = ConcurrentHashMap<String, Pair<List<InetAddress>, Long /* expiresAt */>>()

    override fun lookup(hostname: String): List<InetAddress> {
        cache[hostname]?.let { (addresses, expiresAt) ->
            if (expiresAt > nowMillis()) return addresses
        }

        // A completion service per call hands back whichever task finishes first, regardless of
        // submission order.
        val completion = ExecutorCompletionService<ResolveResult>(executor)
        completion.submit { lookupSystem(this, hostname) }
        // Counts submitted tasks not yet taken from the completion service; reaching zero means
        // every lookup has failed.
        var pending = 1
        var dohStarted = false
        val deadline = nowMillis() + overallTimeout
        var lastError: Throwable? = null

        while (pending > 0) {
            try {
                // Before DoH starts, wait the full head-start; after that, wait only for what
                // remains of the deadline, which counts from the start of the call. Example with
                // defaults: DoH launched at 1500 ms leaves 8500 ms.
                val wait = if (dohStarted) deadline - nowMillis() else initialTimeout
                val done = if (wait > 0) completion.poll(wait, TimeUnit.MILLISECONDS) else null
                if (done == null) {
                    // A timeout before DoH starts is not an error: control falls through to launch
                    // the DoH lookups.
                    if (dohStarted) break // overall deadline exhausted
                } else {
                    pending--
                    try {
                        val result = done.get()
                        // A system answer has no resolver name, so it is returned without being
                        // cached.
                        result.resolverName?.let { name ->
                            Log.i("ValratraDns", "system DNS failed for $hostname, resolved via $name")
                            cache[hostname] = result.addresses to (nowMillis() + cacheTtl)
                        }
                        return result.addresses
                    } catch (e: ExecutionException) {
                        // Unwraps the task's own exception so the final UnknownHostException
                        // points at the real cause.
                        lastError = e.cause ?: e
                    }
                }
                // Reached after the head-start timeout or after a system failure, so a failure at
                // 200 ms starts DoH at once. With three resolvers, pending goes from 0 to 3, or
                // from 1 to 4 after a timeout.
                if (!dohStarted) {
                    resolvers.forEach {
                        completion.submit { lookupDoh(it.second, hostname, it.first) }
                        pending++
                    }
                    dohStarted = true
                }
            } catch (e: InterruptedException) {
                lastError = e
                // Restores the interrupt flag so callers further up still see it.
                Thread.currentThread().interrupt()
                break
            }
        }
        val exception = UnknownHostException(hostname)
        lastError?.let { exception.initCause(it) }
        throw exception
    }

    /**
     * Lookup result, tagged with the name of the DoH resolver that produced it
     * (`null` for system DNS).
     */
    private class ResolveResult(val addresses: List<InetAddress>, val resolverName: String?)

    companion object {
        /**
         * Daemon threads mean lookups still running never keep the process alive; the cached pool
         * grows as the parallel lookups need.
         */
        private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "valratra-dns").apply { isDaemon = true }
        }

        private val defaultResolvers: List<Pair<String, Dns>> by lazy { createDefaultResolvers() }
        val defaultInstance: DnsResolver by lazy { createDefaultInstance() }

        private fun lookupSystem(resolver: DnsResolver, hostname: String) =
            ResolveResult(resolver.system.lookup(hostname), null)

        private fun lookupDoh(resolver: Dns, hostname: String, name: String) =
            ResolveResult(resolver.lookup(hostname), name)

        // DoH endpoints reached through fixed bootstrap IPs; all share one client.
        private fun createDefaultResolvers(): List<Pair<String, Dns>> {
            // Caps each DoH request at 5 s total, inside the resolver's overall deadline.
            val client =
                OkHttpClient
                    .Builder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .callTimeout(5, TimeUnit.SECONDS)
                    .build()
            return listOf(
                buildDohResolver(
                    client,
                    "https://dns.alidns.com/dns-query",
                    "223.5.5.5",
                    "223.6.6.6",
                ),
                buildDohResolver(
                    client,
                    "https://cloudflare-dns.com/dns-query",
                    "1.1.1.1",
                    "1.0.0.1",
                ),
                buildDohResolver(
                    client,
                    "https://dns.google/dns-query",
                    "8.8.8.8",
                    "8.8.4.4",
                ),
            )
        }

        /**
         * Bootstrap entries are IP literals, so getByName parses them without a lookup, and the
         * DoH client reaches the endpoint without resolving its own hostname.
         */
        private fun buildDohResolver(client: OkHttpClient, url: String, vararg bootstrapIps: String) =
            url to
                DnsOverHttps
                    .Builder()
                    .client(client)
                    .url(url.toHttpUrl())
                    .bootstrapDnsHosts(bootstrapIps.map(InetAddress::getByName))
                    .build()

        private fun createDefaultInstance() = DnsResolver()
    }

    /**
     * System.nanoTime is monotonic, so deadlines and cache expiry do not shift when the wall clock
     * changes.
     */
    private fun nowMillis() = TimeUnit.NANOSECONDS.toMillis(System.nanoTime())
}
