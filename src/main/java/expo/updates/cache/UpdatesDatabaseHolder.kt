/*
 * Guards one database with a coroutine Mutex so blocks passed to withDatabaseLock run one at a
 * time.
 */
package expo.updates.cache

import expo.modules.updates.db.UpdatesDatabase
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class UpdatesDatabaseHolder(private val mDatabase: UpdatesDatabase) {
  private val mutex = Mutex()

  val readyDatabase = runBlocking {
    mutex.withLock {
      mDatabase
    }
  }

  suspend fun <R> withDatabaseLock(block: suspend (UpdatesDatabase) -> R): R {
    // The Mutex is not reentrant, so a block that calls withDatabaseLock again suspends forever.
    return mutex.withLock {
      block(mDatabase)
    }
  }

  companion object {
    private val TAG = UpdatesDatabaseHolder::class.java.simpleName
  }
}
