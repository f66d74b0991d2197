/*
 * Checks LoginManager against a MockWebServer: restoring and refreshing a saved account at init,
 * the web authorization flow through TapTapLoginActivity with its PKCE exchange, each redirect
 * outcome, login with profile fetch and reporting, and the parcel and bundle forms of
 * LoginRequest. Every request is recorded, TapLogin events are captured through a DBHelper bound
 * in Koin, and callbacks become strings in outcomes. restart() clears memory while stored entries
 * remain, so init must restore from storage.
 */
package login

import account.AccessToken
import account.LoginUser
import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.webkit.WebView
import callback.LoginCallback
import com.taptap.sdk.core.TapTapRegion
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.db.event.model.TapEventBean
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.ui.TapTapLoginActivity
import compliance.identity.ComplianceProvider
import coreapi.DBHelper
import login.bean.LoginRequest
import login.bean.LoginResult
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import storage.KeyValueStore
import testsupport.waitFor
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val server = MockWebServer()
    /**
     * One answer per path, returned for every request to it.
     */
    private val routes = ConcurrentHashMap<String, MockResponse>()
    /**
     * Every request is recorded, including those answered with 404.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Filled by the DBHelper bound in start(), which keeps only TapLogin events.
     */
    private val events = CopyOnWriteArrayList<TapEventBean>()
    /**
     * Holds "success:<token>", "user:<openId>", "fail:<message>" or "cancel", in arrival order.
     */
    private val outcomes = CopyOnWriteArrayList<String>()
    private lateinit var caller: Activity

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                return routes[request.url.encodedPath] ?: MockResponse(code = 404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Points the SDK's HTTP base URL at the local server.
        System.setProperty("tapsdk.http.baseUrl", "http://127.0.0.1:${server.port}/")
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("client-1", "token-1", TapTapRegion.CN))
        // Binds a DBHelper that appends TapLogin events to events.
        loadKoinModules(module { single<DBHelper> { object : DBHelper { override fun addEvent(event: TapEventBean) { if (event.eventType == "TapLogin") events.add(event) } } } })
        // LoginManager resolves the compliance provider once per process; tests restart Koin.
        val lazy = field(LoginManager::class.java, "complianceProvider\$delegate").get(null)
        field(lazy.javaClass, "_value").set(lazy, GlobalContext.get().get<ComplianceProvider>())
        // The calling activity; the activities it starts are read through its shadow.
        caller = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stop() {
        restart()
        // The pending auth callback is a static field, so it is cleared to keep it from outliving
        // the test.
        field(LoginManager::class.java, "tokenCallback").set(null, null)
        LoginManager.setUserCallback(null)
        stopKoin()
        server.close()
    }

    @Test
    fun initRestoresTheSavedAccountRefreshesItOnceAndReports() {
        // Before init, reading currentUser throws.
        assertEquals("TapLogin has not been initialized!", assertThrows(TapTapException::class.java) { LoginManager.instance.currentUser }.message)
        // Saves an account, then forgets it in memory so that init must restore it from storage.
        UserSession.setCurrentAccount(LoginUser(AccessToken("K0", "K0", "M0", setOf("public_profile")), "O0"))
        restart()
        // Both K1 occurrences in TOKEN are changed, so the refreshed token is K2.
        routes[TOKEN_PATH] = ok(TOKEN.replace("K1", "K2"))
        routes[PROFILE_PATH] = ok(PROFILE)
        LoginManager.instance.init("client-1", 0)
        waitFor { LoginManager.instance.currentUser?.accessToken?.token == "K2" }
        assertEquals("O1", LoginManager.instance.currentUser!!.openId)
        val refresh = form(requests(TOKEN_PATH).single())
        // The refresh posts the saved token as a form with grant_type refresh_token.
        assertEquals(listOf("refresh_token", "K0", "client-1"), listOf("grant_type", "token", "client_id").map { refresh.queryParameter(it) })
        assertEquals("client-1", requests(TOKEN_PATH).single().headers["X-Tap-Client-Id"])
        // The profile fetch is signed with the new token.
        assertTrue(requests(PROFILE_PATH).single().headers["Authorization"]!!.startsWith("MAC id=\"K2\""))
        // The refreshed account is written back under taptap_account.
        waitFor { KeyValueStore.getString("taptap_account", "taptap_sharepreference")!!.contains("\"K2\"") }

        // A second init is ignored: the client id stays, a log line is written, no second refresh
        // runs and only one init event exists.
        LoginManager.instance.init("client-2", 1)
        assertEquals("client-1", LoginManager.instance.clientId)
        assertTrue(ShadowLog.getLogsForTag("TapLogin").any { it.msg == "LoginManager is already initialized, do not init again" })
        assertEquals(1, requests(TOKEN_PATH).size)
        assertEquals(listOf("init"), events.map { it.eventName })
    }

    @Test
    fun initRestoresTheOlderTokenAndProfilePairAndInvalidGrantClearsIt() {
        // The older storage keeps the token and the profile under separate keys, and init still
        // refreshes with that token.
        KeyValueStore.putString("token_data", """{"kid":"K0","access_token":"K0","mac_key":"M0"}""", PREFS)
        KeyValueStore.putString("profile", """{"openid":"O0","name":"Old"}""", PREFS)
        // An invalid_grant answer to the refresh logs the user out.
        routes[TOKEN_PATH] = MockResponse(code = 400, body = """{"success":false,"data":{"error":"invalid_grant","msg":"expired"}}""")
        LoginManager.instance.init("client-1", 0)
        waitFor { requests(TOKEN_PATH).isNotEmpty() }
        assertEquals("K0", form(requests(TOKEN_PATH).single()).queryParameter("token"))
        waitFor { LoginManager.instance.currentUser == null }
        // All three stored keys are removed.
        assertEquals(listOf(null, null, null), listOf("taptap_account", "token_data", "profile").map { KeyValueStore.getString(it, PREFS) })
    }

    @Test
    fun requestAuthorizationLoginsThroughTheWebFragmentAndExchangesTheCode() {
        LoginManager.instance.init("client-1", 0)
        routes[TOKEN_PATH] = ok(TOKEN)
        // The first request starts the login activity and stays pending.
        val intent = authorize()
        assertEquals(TapTapLoginActivity::class.java.name, intent.component!!.className)
        // A second request fails at once while the first is pending.
        LoginManager.instance.requestAuthorization(caller, arrayOf("public_profile"), false, record())
        assertEquals(listOf("fail:Another auth request is in progress"), outcomes)

        // The login screen shows a WebView in the login_fragment fragment, which loads the
        // authorize page.
        val screen = Robolectric.buildActivity(TapTapLoginActivity::class.java, intent).setup().get()
        val web = screen.fragmentManager.findFragmentByTag("login_fragment").view as WebView
        val page = shadowOf(web).lastLoadedUrl.toHttpUrl()
        assertEquals(listOf("127.0.0.1", "/oauth2/v1/authorize", "client-1", "public_profile", "embedded_web", "code"),
            listOf(page.host, page.encodedPath, page.queryParameter("client_id"), page.queryParameter("scopes"),
                page.queryParameter("tapsdk_login_type"), page.queryParameter("response_type")))
        val client = shadowOf(web).webViewClient
        // Ordinary https pages load inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://auth-cn.example/next"))
        // The tapoauth redirect carrying the page's state is intercepted and ends the screen.
        assertTrue(client.shouldOverrideUrlLoading(web, "tapoauth://authorize?code=C1&state=" + page.queryParameter("state")))
        assertTrue(screen.isFinishing)

        // The earlier failure, followed by the success of the code exchange.
        waitFor { outcomes.size == 2 }
        assertEquals("success:K1", outcomes[1])
        val exchange = form(requests(TOKEN_PATH).single())
        assertEquals(listOf("authorization_code", "C1"), listOf(exchange.queryParameter("grant_type"), exchange.queryParameter("code")))
        // The page's code_challenge is the unpadded base64url SHA-256 of the verifier sent in the
        // exchange.
        assertEquals(page.queryParameter("code_challenge"), challenge(exchange.queryParameter("code_verifier")!!))
    }

    @Test
    fun handleRedirectOutcomesAndBackReachTheAuthCallback() {
        LoginManager.instance.init("client-1", 0)
        val token = AccessToken("K9", "K9", "M9")
        // Cases in order: the cancelled flag, access_denied, another error with a code, a foreign
        // state, no data, and a token given directly.
        val cases = listOf<(String) -> LoginResult>(
            { LoginResult(it, true, null, null, null, null) },
            { LoginResult(it, false, "access_denied", null, null, null) },
            { LoginResult(it, false, "server_error", "C", null, null) },
            { LoginResult("other", false, null, "C", null, null) },
            { LoginResult(it, false, null, null, null, null) },
            { LoginResult(it, false, null, null, token, null) },
        )
        // Each case starts a new request, since the previous one has ended.
        for (case in cases) {
            val request = authorize().request()
            LoginManager.instance.handleRedirect(caller, request, case(request.state))
        }
        // access_denied counts as cancel, and a foreign state or missing data fails. Only the
        // direct token succeeds, and no case reaches the token endpoint.
        assertEquals(listOf("cancel", "cancel", "fail:server_error", "fail:Fail to login", "fail:Fail to login", "success:K9"), outcomes)
        assertTrue(requests(TOKEN_PATH).isEmpty())

        val screen = Robolectric.buildActivity(TapTapLoginActivity::class.java, authorize()).setup().get()
        // Pressing back on the login screen cancels and finishes it.
        screen.onBackPressed()
        assertEquals("cancel", outcomes.last())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun loginWithScopesSavesTheProfiledUserShowsTheTipAndReports() {
        LoginManager.instance.init("client-1", 0)
        routes[TOKEN_PATH] = ok(TOKEN)
        routes[PROFILE_PATH] = ok(PROFILE)
        LoginManager.instance.loginWithScopes(caller, arrayOf("public_profile"), record())
        val request = shadowOf(caller).nextStartedActivity.request()
        // compliance is appended to the requested scopes.
        assertEquals(listOf("public_profile", "compliance"), request.scopes.toList())
        // The redirect carries the code and a URL whose name then appears in the tip toast.
        LoginManager.instance.handleRedirect(caller, request, LoginResult(request.state, false, null, "C2", null, "tapoauth://authorize?code=C2&name=Neo"))

        waitFor { outcomes.isNotEmpty() && ShadowToast.showedToast("当前登录账号：Neo") }
        // The expected user combines the token, with its scopes from TOKEN, and the profile
        // fields.
        val user = LoginUser(AccessToken("K1", "K1", "M1", setOf("public_profile")), "O1", "Neo", "https://a/1.png", "neo", "n@x")
        assertEquals(listOf("user:O1"), outcomes)
        assertEquals(user, LoginManager.instance.currentUser)
        val profile = requests(PROFILE_PATH).single()
        assertEquals("client-1", profile.url.queryParameter("client_id"))
        assertTrue(profile.headers["Authorization"]!!.startsWith("MAC id=\"K1\""))
        waitFor { events.size == 3 }
        assertEquals(listOf("init", "authorizationCodeSuccess", "success"), events.map { it.eventName })
        // The success event records the calling function in its args.
        assertTrue(events[2].properties.getString("args").contains("\"func_name\":\"loginWithScopes\""))

        // With no answers left, only stored data can restore the user.
        routes.clear()
        restart()
        LoginManager.instance.init("client-1", 0)
        assertEquals(user, LoginManager.instance.currentUser)
    }

    @Test
    fun loginWithScopesFailureAndCancelAreReported() {
        LoginManager.instance.init("client-1", 0)
        // The token's scope list becomes empty, so public_profile is not granted.
        routes[TOKEN_PATH] = ok(TOKEN.replace("\"public_profile\"", ""))
        routes[BASIC_PATH] = MockResponse(code = 500)
        LoginManager.instance.loginWithScopes(caller, arrayOf("user_info"), record())
        var request = shadowOf(caller).nextStartedActivity.request()
        LoginManager.instance.handleRedirect(caller, request, LoginResult(request.state, false, null, "C3", null, null))
        waitFor { outcomes.isNotEmpty() }
        // Without public_profile the basic-info endpoint is used, and its 500 fails the login
        // after one call.
        assertEquals(listOf("fail:Fail to fetch profile"), outcomes)
        assertEquals(1, requests(BASIC_PATH).size)

        LoginManager.instance.loginWithScopes(caller, arrayOf("user_info"), record())
        request = shadowOf(caller).nextStartedActivity.request()
        // A denied second attempt counts as a cancel and leaves no user.
        LoginManager.instance.handleRedirect(caller, request, LoginResult(request.state, false, "access_denied", null, null, null))
        assertEquals("cancel", outcomes.last())
        assertNull(LoginManager.instance.currentUser)
        waitFor { events.size == 4 }
        // The failure event carries its message in args.
        assertEquals(listOf("init", "authorizationCodeSuccess", "fail", "cancel"), events.map { it.eventName })
        assertTrue(events[2].properties.getString("args").contains("\"error_msg\":\"Fail to fetch profile\""))
    }

    @Test
    fun loginRequestSurvivesAParcelAndItsBundleCarriesTheCodeChallenge() {
        // Region 1 with preApproved true, so the preapproved extra is set.
        LoginManager.instance.init("client-1", 1)
        val request = authorize(true).request()
        val parcel = Parcel.obtain()
        // Writes the request to a parcel; the data position must be reset to 0 before reading it
        // back.
        request.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = LoginRequest.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        assertEquals(request, copy)
        // The verifier, tracking info, region and both flags survive the parcel.
        assertEquals(listOf(request.codeVerifier, request.trackInfo, request.regionType, true, true),
            listOf(copy.codeVerifier, copy.trackInfo, copy.regionType, copy.preApproved, copy.isAuth))
        val bundle = copy.toBundle()
        // The bundle carries the S256 challenge rather than the verifier.
        assertEquals(challenge(request.codeVerifier), bundle.getString("com.taptap.sdk.request.code_challenge"))
        assertEquals("""{"preapproved":1}""", bundle.getString("com.taptap.sdk.request.extra"))
        // info ends with the preapproved flag as a query parameter.
        assertTrue(request.info.endsWith("&preapproved=1"))
    }

    private fun authorize(preApproved: Boolean = false): Intent {
        // Starts an authorization and returns the intent it launched on caller.
        LoginManager.instance.requestAuthorization(caller, arrayOf("public_profile"), preApproved, record())
        return shadowOf(caller).nextStartedActivity
    }

    /**
     * The LoginRequest travels as the "request" parcelable extra.
     */
    private fun Intent.request(): LoginRequest = getParcelableExtra("request")!!

    private fun <T> record() = object : LoginCallback<T> {
        override fun onSuccess(result: T) {
            // LoginUser results are recorded by openId; any other result is taken to be an
            // AccessToken.
            outcomes.add(if (result is LoginUser) "user:" + result.openId else "success:" + (result as AccessToken).token)
        }

        override fun onFailure(exception: TapTapException) {
            outcomes.add("fail:" + exception.message)
        }

        override fun onCancel() {
            outcomes.add("cancel")
        }
    }

    /** Forgets the in-memory login, as a restart of the app does; the stored entries stay. */
    private fun restart() {
        field(LoginManager::class.java, "initialized").set(null, false)
        UserSession.setCurrentAccount(null)
    }

    private fun field(cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }

    private fun requests(path: String) = requests.filter { it.url.encodedPath == path }

    /**
     * The token endpoint gets a form body, so prefixing a URL lets HttpUrl parse its fields.
     */
    private fun form(request: RecordedRequest) = ("http://x/?" + request.body!!.utf8()).toHttpUrl()

    private fun ok(data: String) = MockResponse(body = """{"success":true,"data":$data}""")

    /**
     * The S256 form: the SHA-256 of the verifier, base64url-encoded without padding.
     */
    private fun challenge(verifier: String) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    companion object {
        const val TOKEN_PATH = "/oauth2/v1/token"
        const val PROFILE_PATH = "/account/profile/v1"
        const val BASIC_PATH = "/account/basic-info/v1"
        const val PREFS = "taptap_sharepreference"
        const val TOKEN = """{"kid":"K1","access_token":"K1","token_type":"mac","mac_key":"M1","mac_algorithm":"hmac-sha-1","scope":["public_profile"]}"""
        const val PROFILE = """{"openid":"O1","name":"Neo","avatar":"https://a/1.png","nickname":"neo","email":"n@x"}"""
    }
}
