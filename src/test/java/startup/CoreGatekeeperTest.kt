/*
 * Tests GatekeeperManager against the mock server and queued answers from CoreTestBase. Right
 * after initialize, flags A and B are both on. A query POSTs the package name to the gatekeeper
 * path and applies the reply. After resetGatekeeper, initialize alone brings the queried values
 * back. A 401 invalid_client reply turns both flags off and shows the reply's msg as a toast.
 */
package startup

import gatekeeper.GatekeeperManager
import mockwebserver3.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import testsupport.waitFor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoreGatekeeperTest : CoreTestBase() {

    /**
     * queryGatekeeper answers through a callback, so this waits until it has run before the flags
     * are read.
     */
    private fun query() {
        var ran = false
        GatekeeperManager.queryGatekeeper(app) { ran = true }
        waitFor { ran }
    }

    @Test
    fun queryStoresTheAnswerAndKeepsItAcrossRestart() {
        GatekeeperManager.initialize(app)
        assertTrue(GatekeeperManager.isFlagA() && GatekeeperManager.isFlagB())
        query()
        val request = server.takeRequest(1, TimeUnit.SECONDS)!!
        assertEquals("POST /sdk-core/v1/gatekeeper", "${request.method} ${request.url.encodedPath}")
        assertEquals(app.packageName, JSONObject(request.body!!.utf8()).getString("package_name"))
        assertFalse(GatekeeperManager.isFlagA())
        assertTrue(GatekeeperManager.isFlagB())

        // The queried values return after a reset with no new query, so they were kept in storage.
        resetGatekeeper()
        GatekeeperManager.initialize(app)
        assertFalse(GatekeeperManager.isFlagA())
        assertTrue(GatekeeperManager.isFlagB())
    }

    @Test
    fun invalidClientTurnsBothFlagsOffAndShowsTheMessage() {
        GatekeeperManager.initialize(app)
        // Queued before the query; the toast shows data.msg, not error_description.
        answers += MockResponse(
            code = 401,
            body = """{"success":false,"data":{"error":"invalid_client","error_description":"bad","msg":"Client rejected"}}"""
        )
        query()
        assertFalse(GatekeeperManager.isFlagA() || GatekeeperManager.isFlagB())
        assertEquals("Client rejected", ShadowToast.getTextOfLatestToast())

        resetGatekeeper()
        GatekeeperManager.initialize(app)
        assertFalse(GatekeeperManager.isFlagA() || GatekeeperManager.isFlagB())
    }
}
