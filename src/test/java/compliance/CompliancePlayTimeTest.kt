/*
 * Checks play-time tracking around the heartbeat: the out-of-time and rejected-token answers,
 * storing of the played time, and the timer following the activity's lifecycle.
 */
package compliance

import mockwebserver3.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.PlayGameDurationStore
import store.PlayTimer
import store.UserStore
import testsupport.waitFor

@RunWith(RobolectricTestRunner::class)
class CompliancePlayTimeTest : ComplianceTestBase() {

    @Test
    fun heartbeatWithNoTimeLeftGives1050AndThePlayTimeIsStored() {
        // PlayTimer keeps its store for the process; this test's app gets a fresh one.
        val lazy = PlayTimer::class.java.getDeclaredField("durationStore\$delegate").apply { isAccessible = true }.get(PlayTimer)
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, PlayGameDurationStore())
        // No time left on the heartbeat is reported after 500 as 1050, with the server's texts as
        // extras.
        route(HEARTBEAT, ok("""{"remaining_seconds":0,"title":"时间到","content":"请休息"}"""))
        startup()
        awaitCodes(500, 1050)
        assertEquals(mapOf("title" to "时间到", "description" to "请休息"), extras[1050])
        assertEquals(listOf("时间到", "请休息", "退出游戏"), awaitDialog("HealthReminderDialog").texts())
        assertFalse(PlayTimer.isTiming())
        // A new store reads back user-1's duration, so the time was synced.
        assertTrue(PlayGameDurationStore().bean.userDurations.any { it.userId == "user-1" })
        // The heartbeat body carries only the SDK version.
        assertEquals("""{"sdk_version":"4.4.2"}""", requests(HEARTBEAT).single().body!!.utf8())
    }

    @Test
    fun leavingTheGameStopsTheTimerAndEnteringStartsIt() {
        startup()
        awaitCodes(500)
        waitFor { requests(HEARTBEAT).size == 1 }
        // Leaving the activity stops the timer; coming back restarts it and sends a second
        // heartbeat.
        controller.pause().stop()
        assertFalse(PlayTimer.isTiming())
        controller.start().resume()
        assertTrue(PlayTimer.isTiming())
        waitFor { requests(HEARTBEAT).size == 2 }
    }

    @Test
    fun rejectedTokenOnHeartbeatGives1000AndClearsTheUserCache() {
        // A 401 invalid_token answer gives 1000 and clears the token, the current user and the
        // timer.
        route(HEARTBEAT, MockResponse(code = 401, body = """{"success":false,"data":{"error":"invalid_token","msg":"token expired"}}"""))
        startup()
        awaitCodes(500, 1000)
        waitFor { ComplianceSettingsCache.getAccessTokenV2() == "" && UserStore.currentUser() == null && !PlayTimer.isTiming() }
    }
}
