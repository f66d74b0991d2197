/*
 * Tests DataStore as the persistent event queue. takeBatch hands out pending items; commit(true)
 * puts the batch back, while commit(false) drops it. A new store opened on the same name sees what
 * the earlier one kept. When full, the store gives up its oldest item.
 */
package startup

import android.app.Application
import app.store.DataStore
import com.taptap.sdk.db.event.model.TapEventBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreEventStoreTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Every store opens the same "events" name, so a new instance reads what an earlier one kept.
     */
    private fun store(capacity: Int) = DataStore<TapEventBean>(app, "events", capacity, 64 * 1024)

    /**
     * A 2 ms sleep after each event keeps their timestamps apart, so time order is well defined.
     */
    private fun events(vararg names: String) = names.map { TapEventBean("Test", it, null).also { Thread.sleep(2) } }

    /**
     * Lists every pending name, then puts the batch back with commit(true), so listing leaves the
     * store unchanged.
     */
    private fun DataStore<TapEventBean>.names() = takeBatch().map { it.eventName }.also { commit(true) }

    @Test
    fun commitTrueReturnsPendingInTimeOrderAndFalseDropsThem() {
        val store = store(10)
        val (a, b, c) = events("a", "b", "c")
        listOf(c, a, b).forEach { store.add(it) }
        // The first batch comes in the order added (c, then a), leaving one item pending.
        assertEquals(listOf("c", "a"), store.takeBatch(2).map { it.eventName })
        assertEquals(1, store.accumulatedCount)
        store.commit(true)
        // After commit(true) returns the batch, a new store lists all three by event time, not by
        // add order.
        assertEquals(listOf("a", "b", "c"), store(10).names())

        // This batch holds a and b, the two oldest; commit(false) drops them, leaving only c.
        store.takeBatch(2)
        store.commit(false)
        assertEquals(listOf("c"), store(10).names())
    }

    @Test
    fun fullStoreGivesUpItsOldestItem() {
        val store = store(2)
        val (a, b, c) = events("a", "b", "c")
        assertNull(store.add(a))
        assertNull(store.add(b))
        // At capacity 2 the third add evicts and returns the oldest item, a; adds that fit return
        // null.
        assertSame(a, store.add(c))
        assertEquals(listOf("b", "c"), store.names())
    }
}
