package startup

import android.app.Application
import android.content.ContentProvider
import gatekeeper.FeatureFlags
import gatekeeper.GatekeeperConfig
import gatekeeper.GatekeeperManager
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Before
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Field
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/** Starts a local server for the SDK's calls and resets the SDK's shared state around each test. */
abstract class CoreTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val server = MockWebServer()
    val answers = LinkedBlockingQueue<MockResponse>()

    @Before
    fun startServer() {
        // Android creates the manifest's provider as the app starts; Robolectric leaves it to the test.
        val provider = app.packageManager.resolveContentProvider("org.cocos2dx.javascript.TapTapKitInitProvider", 0)!!
        Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider::class.java))
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answers.poll() ?: MockResponse(body = GATEKEEPER_OK)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("tapsdk.http.baseUrl", "http://127.0.0.1:${server.port}/")
        resetGatekeeper()
    }

    @After
    fun stopServer() {
        stopKoin()
        server.close()
    }

    /** Forgets the gatekeeper's in-memory state, as a restart of the app does. */
    fun resetGatekeeper() {
        (staticField(GatekeeperManager::class.java, "initialized").get(null) as AtomicBoolean).set(false)
        GatekeeperManager.setCachedConfig(GatekeeperConfig(FeatureFlags(true, true)))
    }

    fun staticField(cls: Class<*>, name: String): Field = cls.getDeclaredField(name).apply { isAccessible = true }

    companion object {
        const val GATEKEEPER_OK = """{"success":true,"data":{"featureFlags":{"flagA":false,"flagB":true}},"meta":{"now":1}}"""
    }
}
