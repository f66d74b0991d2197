/*
 * Checks how PlayGameDurationStore adds device and per-user play time, throttles its sync to
 * storage and resets, by reading back what a fresh store loads.
 */
package common

import com.taptap.sdk.kit.internal.TapTapKit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import store.PlayGameDurationStore

@RunWith(RobolectricTestRunner::class)
class PlayGameDurationStoreTest {
    /**
     * A new store reads only what was synced, so this shows the persisted state rather than the
     * in-memory sums.
     */
    private fun saved() = PlayGameDurationStore().bean.run { deviceDuration to userDurations.associate { it.userId to it.duration } }

    @Test
    fun durationsAddUpAndSyncAtMostEvery30Seconds() {
        TapTapKit.startInitialize(RuntimeEnvironment.getApplication())
        val store = PlayGameDurationStore()
        store.addPlayDuration(10)
        store.addPlayDuration(5)
        store.addUserDuration("u", 3)
        store.addUserDuration("u", 4)
        store.addUserDuration("v", 1)
        store.sync()
        // Device time is 10 + 5 = 15, and user "u" is 3 + 4 = 7.
        assertEquals(15L to mapOf("u" to 7L, "v" to 1L), saved())

        store.addPlayDuration(5)
        // Within 30 s of the last sync, an unforced sync writes nothing and 15 stays; sync(true)
        // below writes 20.
        store.sync()
        assertEquals(15L, saved().first)
        store.sync(true)
        assertEquals(20L, saved().first)

        // Resetting the user part keeps the device total.
        store.resetUserStore()
        assertEquals(20L to emptyMap<String, Long>(), saved())
        store.resetDeviceStore()
        assertEquals(0L, saved().first)
    }
}
