/*
 * Runs the startup flow against scripted answers: the adult and minor paths with their reminder
 * dialog, the failure codes for a bad age check or failing calls, the fallback to cached config
 * when offline, the order in which the anti-addiction token is sourced, and logout. Codes and
 * requests build up across startups within a test, so later assertions include earlier entries.
 */
package compliance

import mockwebserver3.MockResponse
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import storage.KeyValueStore
import store.PlayTimer
import store.UserStore
import testsupport.waitFor

@RunWith(RobolectricTestRunner::class)
class ComplianceStartupTest : ComplianceTestBase() {

    @Test
    fun adultIsVerifiedAndStartsPlaying() {
        startup()
        awaitCodes(500)
        waitFor { requests(HEARTBEAT).isNotEmpty() }
        // An adult flow calls each endpoint once, in this order.
        assertEquals(listOf(CONFIG, REMOTE, AGE, USER_CONFIG, RESULT, HEARTBEAT), requests.map { it.url.encodedPath })
        // The token from the remote endpoint signs the later calls.
        assertEquals("T1", requests(HEARTBEAT).single().headers["X-TAP-Anti-Addiction-Token"])
        assertTrue(PlayTimer.isTiming())
        waitFor { ComplianceSettingsCache.getAccessTokenV2() == "T1" }
        assertEquals(listOf("init", "start", "success"), tracked(3))
    }

    @Test
    fun minorWithTimeLeftPlaysAfterConfirmingTheReminder() {
        // With a minor who has time left, a reminder is shown and no code is sent until it is
        // confirmed.
        route(AGE, ok(MINOR))
        route(RESULT, ok("""{"restricted":true,"remaining_seconds":600,"title":"健康提示","content":"还剩 10 分钟"}"""))
        startup()
        val reminder = awaitDialog("HealthReminderDialog")
        assertEquals(listOf("健康提示", "还剩 10 分钟", "进入游戏"), reminder.texts())
        assertTrue(codes.isEmpty())
        reminder.click("进入游戏")
        awaitCodes(500)
        assertTrue(PlayTimer.isTiming())
    }

    @Test
    fun minorWithNoTimeLeftGets1030AndTheConfigTips() {
        route(AGE, ok(MINOR))
        // No server text, so the tips come from the user config.
        route(RESULT, ok("""{"restricted":true,"remaining_seconds":0}"""))
        startup()
        awaitCodes(1030)
        assertEquals(mapOf("title" to "时间到了", "description" to "今日时长已用完"), extras[1030])
        assertEquals(listOf("时间到了", "今日时长已用完", "退出游戏"), awaitDialog("HealthReminderDialog").texts())
        assertFalse(PlayTimer.isTiming())
    }

    @Test
    fun failedAgeCheckGives1100AndFailedCallsGive1200() {
        // A failed adult check gives 1100.
        route(AGE, ok("""{"age_info":{"code":-1,"adult":false},"adult_check":{"passed":false}}"""))
        startup()
        awaitCodes(1100)
        // A 500 from the age check gives 1200 with the network message; a 500 from the config
        // later gives 1200 with the config message.
        route(AGE, MockResponse(code = 500))
        startup()
        awaitCodes(1100, 1200)
        assertEquals("网络异常，请稍后重试", extras[1200]!!["description"])
        route(CONFIG, MockResponse(code = 500))
        startup()
        awaitCodes(1100, 1200, 1200)
        assertEquals("应用配置参数无效", extras[1200]!!["description"])
        // Three runs: one init, then a start plus a success or fail for each run.
        assertEquals(listOf("init", "start", "success", "start", "fail", "start", "fail"), tracked(7))
    }

    @Test
    fun cachedConfigStandsInWhileTheNetworkIsDown() {
        startup()
        awaitCodes(500)
        waitFor { ComplianceSettingsCache.loadRealNameConfig() != null }
        // Nothing listens on port 1, so every call fails.
        System.setProperty(BASE_URL, "http://127.0.0.1:1")
        startup("user-2")
        // The cached real-name config still lets the flow reach the authorization dialog, and no
        // new code is sent.
        awaitDialog("TapAuthorizationDialog")
        assertEquals(listOf(500), codes)
    }

    @Test
    fun tokenComesFromCacheThenLegacyUpgradeThenLoginThenServer() {
        KeyValueStore.putString("access_token_v2", "V2", UserScope.of("cached"))
        KeyValueStore.putString("access_token", "V1", UserScope.of("legacy"))
        KeyValueStore.putInt("age_limit", 18, UserScope.of("legacy"))
        route(UPGRADE, ok(pass("T-up")))
        route(TAPTAP, ok(pass("T-tap")))
        // Returns the token that signed the age check and the path of the second request. That
        // path shows where the token came from, since in these runs the first request is the
        // config call.
        val tokenPath = { user: String ->
            requests.clear()
            codes.clear()
            startup(user)
            awaitCodes(500)
            waitFor { requests(HEARTBEAT).isNotEmpty() }
            requests(AGE).single().headers["X-TAP-Anti-Addiction-Token"] + " " + requests[1].url.encodedPath
        }
        // A cached v2 token needs no token call, so the flow goes straight to the age check.
        assertEquals("V2 $AGE", tokenPath("cached"))
        // A legacy token with an age limit is upgraded, and the old token is sent in the body.
        assertEquals("T-up $UPGRADE", tokenPath("legacy"))
        assertEquals("""{"token":"V1"}""", requests(UPGRADE).single().body!!.utf8())
        // With nothing cached, the remote endpoint is used; with a signed-in user, the TapTap
        // endpoint.
        assertEquals("T1 $REMOTE", tokenPath("remote"))
        login()
        assertEquals("T-tap $TAPTAP", tokenPath("login"))
        // The MAC a server computes over the request it gets matches the one sent.
        val tap = requests(TAPTAP).single()
        val (ts, nonce, mac) = Regex("""MAC id="K1",ts="(\d+)",nonce="(\w+)",mac="(.+)"""").matchEntire(tap.headers["Authorization"]!!)!!.destructured
        // The signed string is the timestamp, nonce, method, path with query, host, port 443 and
        // an empty extension field, each followed by a newline.
        val signed = "$ts\n$nonce\nGET\n${tap.url.encodedPath}?${tap.url.encodedQuery}\n${ComplianceHttp.host()}\n443\n\n"
        // The key is the mac key M1 of the user set by login().
        val hmac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec("M1".toByteArray(), "HmacSHA1")) }
        assertEquals(Base64.getEncoder().encodeToString(hmac.doFinal(signed.toByteArray())), mac)
    }

    @Test
    fun logoutGives1001AndClearsTheSession() {
        startup()
        awaitCodes(500)
        TapComplianceInternal.onLogoutInternal()
        // Logout after a finished startup adds 1001, clears the user and stops the timer.
        awaitCodes(500, 1001)
        assertNull(UserStore.currentUser())
        assertFalse(PlayTimer.isTiming())
    }
}
