/*
 * Shared fixture of the compliance tests. Each test starts a MockWebServer with scripted answers
 * per path, points the SDK at it, initialises the SDK with compliance options and a fresh
 * Activity, and registers a listener that records codes and extras. Helpers start the flow, wait
 * for codes, dialogs, toasts and tracked events, and read the recorded requests. After each test
 * the session, login state, Koin and the server are torn down.
 */
package compliance

import account.AccessToken
import account.LoginUser
import android.app.Activity
import android.app.DialogFragment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.taptap.sdk.compilance.R
import com.taptap.sdk.compilance.option.TapTapComplianceOptions
import com.taptap.sdk.core.TapTapRegion
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import listener.ComplianceMessageListener
import login.LoginManager
import login.UserSession
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import testsupport.eventsInStore
import testsupport.waitFor
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque

/** Starts the SDK (region CN) against a local server and registers one listener of the flow. */
abstract class ComplianceTestBase {
    private val server = MockWebServer()
    /**
     * Holds a queue of answers for each path; the last answer is never removed.
     */
    private val routes = ConcurrentHashMap<String, LinkedBlockingDeque<MockResponse>>()
    /**
     * Only requests to routed paths are recorded; other paths get 404 and are not recorded.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    lateinit var controller: ActivityController<Activity>
    val activity: Activity get() = controller.get()

    @Before
    fun startSdk() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val queue = routes[request.url.encodedPath] ?: return MockResponse(code = 404)
                requests.add(request)
                // Polls while more than one answer remains, then keeps peeking, so the last answer
                // repeats: route(P, a, b) gives a, b, b, and so on.
                return if (queue.size > 1) queue.poll()!! else queue.peek()!!
            }
        }
        // Port 0 lets the system pick a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The base URL is set through this system property before init, so the SDK's calls go to
        // the local server.
        System.setProperty(BASE_URL, "http://127.0.0.1:${server.port}/")
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("client-1", "token-1", TapTapRegion.CN), TapTapComplianceOptions())
        TapComplianceInternal.registerCallback(listener)
        // codes lives in the companion and outlives a test, so it is emptied here.
        codes.clear()
        // onMain must start true, because the listener can only lower it.
        onMain = true
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        // The default answers give an adult with an unrestricted result and an hour left on the
        // heartbeat; tests replace single paths with route.
        route(CONFIG, ok("""{"tap_login_enabled":false}"""))
        route(REMOTE, ok(pass("T1")))
        route(AGE, ok(ADULT))
        route(USER_CONFIG, ok(USER_CONFIG_JSON))
        route(RESULT, ok("""{"restricted":false}"""))
        route(HEARTBEAT, ok("""{"remaining_seconds":3600}"""))
    }

    @After
    fun stopSdk() {
        TapComplianceInternal.onLogoutInternal()
        // LoginManager's initialized flag is static, so it is reset by reflection for the next
        // test.
        LoginManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        UserSession.setCurrentAccount(null)
        // Stopping Koin lets the next TapTapSdk.init start a fresh container.
        stopKoin()
        server.close()
    }

    /** Answers of a path in turn; the last one repeats. */
    fun route(path: String, vararg answers: MockResponse) {
        // Replaces any earlier answers for the path.
        routes[path] = LinkedBlockingDeque(answers.toList())
    }

    /**
     * Wraps data in the success envelope the SDK parses.
     */
    fun ok(data: String) = MockResponse(body = """{"success":true,"data":$data}""")

    fun pass(token: String) = """{"status":"pass","anti_addiction_token":"$token"}"""

    fun requests(path: String) = requests.filter { it.url.encodedPath == path }

    fun startup(user: String = "user-1") = TapComplianceInternal.startup(activity, user)

    fun login() {
        // Marks LoginManager as initialised without calling init(), then sets a user whose mac key
        // M1 signs TapTap requests.
        LoginManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, true)
        UserSession.setCurrentAccount(LoginUser(AccessToken("K1", "K1", "M1"), "open-1"))
    }

    fun awaitCodes(vararg expected: Int) {
        // Waits for at least as many codes, then requires exactly these, in order, all delivered
        // on the main looper.
        waitFor { codes.size >= expected.size }
        assertEquals(expected.toList(), codes)
        assertTrue(onMain)
    }

    fun awaitDialog(tag: String): DialogFragment {
        var dialog: DialogFragment? = null
        waitFor {
            // A dialog counts only once it is added, not being removed, and has its view created.
            dialog = activity.fragmentManager.findFragmentByTag(tag) as DialogFragment?
            dialog?.isAdded == true && dialog?.isRemoving == false && dialog?.view != null
        }
        return dialog!!
    }

    /**
     * Text views are collected depth-first, in child order.
     */
    fun DialogFragment.texts(): List<String> = textViews(view!!).map { it.text.toString() }

    /**
     * Clicks the first view with exactly this text; if none matches, first throws.
     */
    fun DialogFragment.click(label: String) = textViews(view!!).first { it.text.toString() == label }.performClick()

    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun awaitToast(text: String) = waitFor {
        // Matches the message view of the SDK's own toast layout.
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tv_toast_message)?.text?.toString() == text
    }

    /** Actions of the compliance events stored by the tracker, oldest first. */
    fun tracked(count: Int): List<String> {
        val compliance = { eventsInStore(RuntimeEnvironment.getApplication()).filter { it.eventType == "TapCompliance" } }
        // Waits for at least count events, then returns all matching ones.
        waitFor { compliance().size >= count }
        return compliance().map { it.eventName!! }
    }

    companion object {
        const val BASE_URL = "tapsdk.http.baseUrl"
        const val CONFIG = "/real-name/v1/get-global-config"
        const val REMOTE = "/real-name/v1/anti-addiction-token"
        const val TAPTAP = "/real-name/v1/anti-addiction-token-taptap"
        const val MANUAL = "/real-name/v1/anti-addiction-token-manual"
        const val UPGRADE = "/real-name/v1/anti-addiction-token-upgrade"
        const val AGE = "/anti-addiction/v1/check-age"
        const val USER_CONFIG = "/anti-addiction/v1/get-config-by-token"
        const val RESULT = "/anti-addiction/v1/compliance-result"
        const val HEARTBEAT = "/anti-addiction/v1/heartbeat"
        const val ADULT = """{"age_info":{"code":-1,"adult":true},"time_limit":{"minutes":120},"adult_check":{"passed":true}}"""
        const val MINOR = """{"age_info":{"code":-1,"adult":false},"time_limit":{"minutes":60},"adult_check":{"passed":true}}"""
        const val USER_CONFIG_JSON = """{"local_config":{"ui_config":{"limit_tips":{"time_up_tip":{"title":"时间到了","description":"今日时长已用完"},
            "remaining_tip":{"title":"剩余时间","description":"还剩 # ${'$'}{remaining} # 分钟"}}}},"holidays":["2024-10-01"]}"""
        /**
         * Shared with the listener below, which is static, so the same instance is registered in
         * every test.
         */
        val codes = CopyOnWriteArrayList<Int>()
        val extras = ConcurrentHashMap<Int, Map<String, Any?>>()
        @Volatile
        var onMain = true
        private val listener = ComplianceMessageListener { code, extra ->
            onMain = onMain && Looper.myLooper() == Looper.getMainLooper()
            // Only the last extra for each code is kept.
            extra?.let { extras[code] = it }
            codes.add(code)
        }
    }
}
