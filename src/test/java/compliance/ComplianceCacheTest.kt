/*
 * Checks ComplianceSettingsCache's tip building, holiday lookup and night-window arithmetic, its
 * per-user caching of config and token, and the name the compliance provider reports as the
 * compliance switches change.
 */
package compliance

import app.compliance.ComplianceInitializer
import compliance.identity.ComplianceProvider
import json.JsonProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import token.TokenHolder
import testsupport.waitFor
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class ComplianceCacheTest : ComplianceTestBase() {

    private fun millis(time: String) = SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time)!!.time

    @Test
    fun limitTipsComeFromTheServerTextsElseFromTheUserConfig() {
        // The tips and holidays used below come from this config's local_config and holidays
        // entries.
        TokenHolder.updateUserAntiConfig(JsonProvider.json.decodeFromString(USER_CONFIG_JSON))
        val cache = ComplianceSettingsCache
        // A non-empty server title and text win over the config.
        assertEquals(mapOf("title" to "T", "description" to "C"), cache.buildLimitTips(90, "T", "C"))
        // Zero seconds left with no server text gives the config's time-up tip.
        assertEquals(mapOf("title" to "时间到了", "description" to "今日时长已用完"), cache.buildLimitTips(0, "T", null))
        // Empty strings count as absent, and 61 s rounds up to 2 minutes in the remaining tip.
        assertEquals(mapOf("title" to "剩余时间", "description" to "还剩 2 分钟"), cache.buildLimitTips(61, "", ""))
        // Below one minute the count is shown in seconds with its own unit, and the # markers are
        // dropped.
        assertEquals("还剩 30 秒", cache.formatRemainingTime("还剩 # \${remaining} # 分钟", 30))
        assertTrue(cache.isInSpecialDateList(millis("2024-10-01 12:00")))
        assertFalse(cache.isInSpecialDateList(millis("2024-10-02 12:00")))
        // 22:30 lies inside 22:00–23:00, leaving 30 min = 1800 s; at 21:00 the window hasn't
        // begun, so the result is 0.
        assertEquals(1800, cache.getNightStrictRemainingSeconds("22:00", "23:00", millis("2024-10-01 22:30")))
        assertEquals(0, cache.getNightStrictRemainingSeconds("22:00", "23:00", millis("2024-10-01 21:00")))
        // A window past midnight ends the next morning: from 22:30 to 08:00 is 9.5 h = 34200 s,
        // and from 07:00 it is 3600 s.
        assertEquals(34200, cache.getNightStrictRemainingSeconds("22:30", "08:00", millis("2024-10-01 22:30")))
        assertEquals(3600, cache.getNightStrictRemainingSeconds("22:30", "08:00", millis("2024-10-02 07:00")))
    }

    @Test
    fun userCacheIsKeptPerUser() {
        val cache = ComplianceSettingsCache
        startup("a")
        awaitCodes(500)
        // The cache is filled asynchronously after code 500, so it is polled.
        waitFor { cache.loadUserAntiConfig() != null && cache.getAccessTokenV2() == "T1" }
        startup("b")
        // Switching user hides a's entries; a missing token reads as "".
        assertNull(cache.loadUserAntiConfig())
        assertEquals("", cache.getAccessTokenV2())
        // Once a's entries are cleared, returning to a finds nothing.
        cache.clearUserCache("a")
        startup("a")
        assertNull(cache.loadUserAntiConfig())
        assertEquals("", cache.getAccessTokenV2())
    }

    @Test
    fun loginScopeNamesComplianceWhileItIsInitialised() {
        val provider = GlobalContext.get().get<ComplianceProvider>()
        assertEquals("compliance", provider.getComplianceName())
        // With compliance disabled, the basic name is reported.
        TapComplianceInternal.enabled = false
        assertEquals("compliance_basic", provider.getComplianceName())
        TapComplianceInternal.enabled = true
        // Resetting the private static flag makes the provider act as if compliance was never
        // initialised, so it returns null.
        ComplianceInitializer::class.java.getDeclaredField("complianceInitialized").apply { isAccessible = true }.setBoolean(null, false)
        assertNull(provider.getComplianceName())
    }
}
