/*
 * Tests TapTapSdk.init and what it starts: Koin components for the DB, GID and compliance modules,
 * the OAID certificate and a gatekeeper query. Compliance setup runs only for a region other than
 * GLOBAL. Other tests check that the preferred language is stored as its code, and that events
 * logged through OpenLogHelper and EventTracker reach the event store with user properties and
 * survive a restart. Koin is stopped between inits because a second start fails. storedEvents
 * polls the store because events are written in the background.
 */
package startup

import analytics.OpenLogHelper
import antiaddict.AntiAddictService
import app.analytics.EventTracker
import app.compliance.ComplianceInitializer
import com.taptap.sdk.compilance.option.TapTapComplianceOptions
import com.taptap.sdk.core.TapTapLanguage
import com.taptap.sdk.core.TapTapRegion
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.db.event.model.TapEventBean
import com.taptap.sdk.kit.internal.TapTapKit
import compliance.ComplianceSettings
import gatekeeper.GatekeeperManager
import health.HealthService
import localization.LanguageSettings
import modules.ModuleName
import modules.SdkComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner
import testsupport.eventsInStore
import testsupport.waitFor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoreStartupTest : CoreTestBase() {

    /**
     * oaidCert is the value later read back from OaidHelper.certInfo.
     */
    private fun options(region: Int) = TapTapSdkOptions("client-1", "token-1", region, oaidCert = "CERT")

    private fun storedEvents(count: Int): List<TapEventBean> {
        // Polls until at least count events are stored, then reads the store again, so the list
        // may hold more than count.
        waitFor { eventsInStore(app).size >= count }
        return eventsInStore(app)
    }

    @Test
    fun initStartsModulesAndComplianceOnlyOutsideGlobal() {
        // TapTapKit.context already holds the application before any init in this test.
        assertSame(app, TapTapKit.context)
        // The compliance flag is static; clearing it lets the test see whether each init sets it.
        val initialized = staticField(ComplianceInitializer::class.java, "complianceInitialized")
        initialized.setBoolean(null, false)
        TapTapSdk.init(app, options(TapTapRegion.GLOBAL))
        val koin = GlobalContext.get()
        for (name in listOf(ModuleName.DB, ModuleName.GID, ModuleName.COMPLIANCE)) {
            assertNotNull(koin.getOrNull<SdkComponent>(named(name)))
        }
        // A GLOBAL init leaves compliance uninitialized.
        assertFalse(initialized.getBoolean(null))
        assertEquals("CERT", staticField(Class.forName("deviceid.OaidHelper"), "certInfo").get(null))
        // Bootstrap queries the gatekeeper and keeps its answer.
        waitFor { !GatekeeperManager.isFlagA() && GatekeeperManager.isFlagB() }
        assertEquals("/sdk-core/v1/gatekeeper", server.takeRequest(1, TimeUnit.SECONDS)!!.url.encodedPath)
        // Stopping Koin lets the CN init below start a new context.
        stopKoin()

        TapTapSdk.init(app, options(TapTapRegion.CN), TapTapComplianceOptions(showSwitchAccount = true, useAgeRange = false))
        assertTrue(initialized.getBoolean(null))
        assertTrue(ComplianceSettings.showSwitchAccount)
        assertFalse(ComplianceSettings.withUserAgeInfo)
        assertEquals("client-1", ComplianceSettings.clientId)
        assertEquals(TapTapRegion.CN, ComplianceSettings.regionType)
        // The CN init stores exactly one TapCompliance event, and its name is init.
        val init = storedEvents(1).single { it.eventType == "TapCompliance" }
        assertEquals("init", init.eventName)

        // A second start fails inside Koin; init logs it and returns.
        TapTapSdk.init(app, options(TapTapRegion.CN))
    }

    @Test
    fun preferredLanguageIsStoredAsItsCode() {
        LanguageSettings.setLanguage("zh")
        TapTapSdk.setPreferredLanguage(TapTapLanguage.AUTO)
        // AUTO is stored as "auto", replacing the earlier "zh".
        assertEquals("auto", staticField(LanguageSettings::class.java, "code").get(null))
    }

    @Test
    fun eventsAreStoredAndKeptAcrossRestart() {
        TapTapSdk.init(app, options(TapTapRegion.GLOBAL))
        GlobalContext.get().get<HealthService>().setUserId("user-7")
        GlobalContext.get().get<AntiAddictService>().updateUserInfo(mapOf("level" to "3"))
        OpenLogHelper.instance.logEvent("open") { mapOf("k" to "v") }
        // A property block that throws still gets its event logged, just without those properties.
        OpenLogHelper.instance.logEvent("broken") { throw IllegalStateException("no properties") }
        EventTracker.INSTANCE.track("login", mapOf("k" to "w"))
        val events = storedEvents(3).associateBy { it.eventName }
        // The open event carries its own k plus the user_id set on HealthService and the level
        // from AntiAddictService.
        assertEquals(listOf("v", "user-7", "3"), listOf("k", "user_id", "level").map { events.getValue("open").properties.getString(it) })
        assertFalse(events.getValue("broken").properties.has("k"))
        // EventTracker stores names with a gid__ prefix.
        assertEquals("w", events.getValue("gid__login").properties.getString("k"))

        stopKoin()
        TapTapSdk.init(app, options(TapTapRegion.GLOBAL))
        EventTracker.INSTANCE.track("next", emptyMap())
        // After the restart, the three earlier events are still stored and the new one follows
        // them in order.
        assertEquals(listOf("open", "broken", "gid__login", "gid__next"), storedEvents(4).map { it.eventName })
    }
}
