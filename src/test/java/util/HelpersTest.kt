package util

import expo.modules.updates.db.UpdatesDatabase
import expo.updates.cache.UpdatesDatabaseHolder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.bits.BitFlags

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
  @Test fun bitFlags() = assertEquals(listOf(1, 2, 4, 8), List(4) { BitFlags.nextFlag() })

  @Test fun databaseHolder() {
    val db = UpdatesDatabase()
    val h = UpdatesDatabaseHolder(db)
    assertSame(db, h.readyDatabase)
    val log = mutableListOf<String>()
    runBlocking {
      for (n in listOf("a", "b")) launch {
        assertEquals(n, h.withDatabaseLock { assertSame(db, it); log += n; delay(50); log += n; n })
      }
    }
    assertEquals(listOf("a", "a", "b", "b"), log)
  }
}
