/*
 * Tests how device identifiers resolve with no Play services and no OAID SDK present. The OAID and
 * the advertising ID both come back empty, and callers queued before the answer are each answered
 * once, on the main looper. The identifier read from the core service after SDK init is an empty
 * string. The app object comes from CoreTestBase.
 */
package startup

import android.os.Looper
import com.taptap.sdk.core.TapTapRegion
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import device.DeviceInfo.AdvertisingId
import deviceid.AdvertisingIdProvider
import deviceid.IdentifierProvider
import deviceid.OaidProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.waitFor
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class CoreDeviceIdTest : CoreTestBase() {

    @Before
    fun noPlayServices() {
        // Makes binding to the Play services advertising-ID service fail, so that lookup has
        // nothing to answer it.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
    }

    @Test
    fun oaidIsEmptyWithoutTheOaidSdkAndQueuedCallersAreAnsweredOnce() {
        assertEquals("", OaidProvider.instance.fetchOaid())
        OaidProvider.setOaid(null)
        val answers = mutableListOf<Pair<String, Boolean>>()
        repeat(2) {
            // Each answer is recorded together with whether it arrived on the main looper.
            OaidProvider.instance.requestOaid { answers += it to (Looper.myLooper() == Looper.getMainLooper()) }
        }
        waitFor { answers.size == 2 }
        assertEquals(listOf("" to true, "" to true), answers)
        // Once the OAID is known, a new request is answered synchronously, so the count is 3
        // without waiting.
        OaidProvider.instance.requestOaid { answers += it to true }
        assertEquals(3, answers.size)
    }

    @Test
    fun advertisingIdIsEmptyWithoutPlayServicesAndQueuedCallersShareIt() {
        assertNull(AdvertisingIdProvider.instance.advertisingId.id)
        val answers = mutableListOf<AdvertisingId>()
        repeat(2) {
            AdvertisingIdProvider.instance.requestAdvertisingId {
                assertSame(Looper.getMainLooper(), Looper.myLooper())
                answers += it
            }
        }
        waitFor { answers.size == 2 }
        // Both queued callers get the same AdvertisingId object, not two separate results.
        assertSame(answers[0], answers[1])
        assertNull(answers[0].id)
    }

    @Test
    fun identifierComesFromTheCoreService() {
        TapTapSdk.init(app, TapTapSdkOptions("client-1", "token-1", TapTapRegion.GLOBAL))
        // The identifier is read on a single worker thread and the test thread waits for it
        // through the Future.
        val id = Executors.newSingleThreadExecutor().submit<String> { IdentifierProvider.instance.identifier }
        assertEquals("", id.get())
    }
}
