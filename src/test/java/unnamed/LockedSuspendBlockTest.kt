/*
 * Checks two lock helpers, the LockScope.lockedResourceBlock extension and lockedProducerTask, by
 * recording Mutex.isLocked from inside the block or the Task. Each test makes one call that
 * returns, then one that throws IllegalStateException through error(). After each call it asserts
 * the Mutex is unlocked, so the lock must be released whether the body returns or fails.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LockedSuspendBlockTest {

    @Test
    fun lockedResourceBlockHoldsLockAndReleasesOnFailure() {
        val resource = LockedResource(Mutex())
        var held = false
        runBlocking { LockScope().lockedResourceBlock(resource) { held = resource.handle.isLocked } }
        assertTrue(held)
        assertFalse(resource.handle.isLocked)

        assertThrows(IllegalStateException::class.java) {
            // runBlocking rethrows the exception from the block, so assertThrows sees the
            // IllegalStateException raised by error().
            runBlocking { LockScope().lockedResourceBlock(resource) { error("boom") } }
        }
        assertFalse(resource.handle.isLocked)
    }

    @Test
    fun lockedProducerTaskRunsTaskUnderLockAndReleasesOnFailure() {
        val worker = WorkerContext(Mutex())
        val seen = mutableListOf<Boolean>()
        runBlocking { lockedProducerTask(worker, Task { seen.add(worker.lockHandle.isLocked) }) }
        assertEquals(listOf(true), seen)
        assertFalse(worker.lockHandle.isLocked)

        assertThrows(IllegalStateException::class.java) {
            runBlocking { lockedProducerTask(worker, Task { error("boom") }) }
        }
        assertFalse(worker.lockHandle.isLocked)
    }
}
