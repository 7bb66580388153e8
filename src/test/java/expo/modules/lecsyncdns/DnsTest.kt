/*
 * Tests DnsResolver against fake resolvers that count calls, sleep a set time, then answer or
 * throw. The system resolver is asked first, and named DNS-over-HTTPS resolvers race it. The cases
 * fix what the constructor numbers do: DoH answers arrive no sooner than the third argument's
 * delay while the system lookup is pending. A DoH answer is reused for the last argument's
 * milliseconds, and total failure throws UnknownHostException carrying the host and the DoH error.
 */
package expo.modules.lecsyncdns

import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Dns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DnsTest {
  fun ip(n: Int) = listOf(InetAddress.getByAddress(byteArrayOf(10, 0, 0, n.toByte())))
  fun dns(ms: Long, n: AtomicInteger = AtomicInteger(), r: () -> List<InetAddress>) =
    object : Dns { override fun lookup(h: String) = n.incrementAndGet().let { Thread.sleep(ms); r() } }
  fun fail(ms: Long, m: String) = dns(ms) { throw IOException(m) }
  fun ms(t0: Long) = (System.nanoTime() - t0) / 1_000_000

  @Test fun appStart() {
    val c = OkHttpClientProvider.createClient()
    assertSame(DnsResolver.defaultInstance, c.dns)
    assertTrue(c.dns.lookup("localhost").all { it.isLoopbackAddress })
  }

  @Test fun systemFirst() {
    val s = AtomicInteger(); val d = AtomicInteger()
    val r = DnsResolver(dns(0, s) { ip(1) }, listOf("x" to dns(0, d) { ip(2) }), 5000, 9000, 60_000)
    repeat(2) { assertEquals(ip(1), r.lookup("h")) }
    // A fast system answer is used on each lookup without touching DoH, and is not cached despite
    // the 60 s last argument.
    assertEquals(listOf(2, 0), listOf(s.get(), d.get()))
  }

  @Test fun dohRaceAndCache() {
    val s = AtomicInteger(); var at = 0L
    val t0 = System.nanoTime()
    val r = DnsResolver(dns(1500, s) { ip(1) },
      listOf("slow" to dns(700) { ip(2) }, "fast" to dns(100) { at = ms(t0); ip(3) }), 300, 5000, 1000)
    assertEquals(ip(3), r.lookup("h"))
    // The fast DoH (100 ms) arrives no earlier than the 300 ms delay and still beats the 1500 ms
    // system lookup.
    assertTrue(at >= 300)
    assertEquals(ip(3), r.lookup("h"))
    // The repeat lookup comes from cache without a system call; after the 1000 ms lifetime the
    // system is asked again.
    assertEquals(1, s.get())
    Thread.sleep(1100)
    assertEquals(ip(3), r.lookup("h"))
    assertEquals(2, s.get())
    val t1 = System.nanoTime()
    assertEquals(ip(2), DnsResolver(fail(0, "s"), listOf("x" to dns(0) { ip(2) }), 9000, 9000, 0).lookup("h"))
    // An immediate system failure starts DoH at once instead of waiting out the 9000 ms delay.
    assertTrue(ms(t1) < 4000)
  }

  @Test fun failures() {
    val all = DnsResolver(fail(0, "s"), listOf("x" to fail(100, "doh")), 9000, 9000, 0)
    assertEquals("doh", assertThrows(UnknownHostException::class.java) { all.lookup("h") }.cause!!.message)
    val t0 = System.nanoTime()
    val late = DnsResolver(dns(3000) { ip(1) }, listOf("x" to fail(0, "doh")), 50, 300, 0)
    val e = assertThrows(UnknownHostException::class.java) { late.lookup("h") }
    // With a 3000 ms system lookup and a failed DoH, the lookup must fail inside 2000 ms.
    assertTrue(ms(t0) < 2000)
    assertEquals(listOf("h", "doh"), listOf(e.message, e.cause!!.message))
  }
}
