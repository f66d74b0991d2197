/*
 * Drives the compliance dialogs by clicking their labels: the authorization dialog's three
 * choices, the fast path through the TapTap token endpoint, signing in first when no user exists,
 * and the real-name form with its checks and server statuses. Each startup reaches the
 * authorization dialog because the token endpoint answers "none". Closing a dialog without getting
 * a token is reported as 9002.
 */
package compliance

import account.AccessToken
import android.view.View
import android.widget.EditText
import com.taptap.sdk.compilance.R
import login.LoginManager
import login.bean.LoginRequest
import login.bean.LoginResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.waitFor

@RunWith(RobolectricTestRunner::class)
class ComplianceDialogTest : ComplianceTestBase() {

    private fun authorizationDialog() = awaitDialog("TapAuthorizationDialog")

    @Test
    fun authorizationDialogSkipsOrOpensTheRealNameEntry() {
        // Status "none" gives no token, so the authorization dialog opens.
        route(REMOTE, ok("""{"status":"none"}"""))
        startup()
        authorizationDialog().click("暂不认证")
        awaitCodes(9002)
        startup()
        authorizationDialog().click("手动输入实名信息")
        // R.id.d closes the real-name dialog without submitting, which also yields 9002.
        awaitDialog("RealNameVerifyDialog").view!!.findViewById<View>(R.id.d)!!.performClick()
        awaitCodes(9002, 9002)
        startup()
        // With tap_login_enabled false, the fast choice falls back to the real-name dialog and
        // never calls the TapTap endpoint.
        authorizationDialog().click("TapTap 快速认证")
        awaitDialog("RealNameVerifyDialog")
        assertTrue(requests(TAPTAP).isEmpty())
        // One init, then a start for each startup and a cancel for each closed run.
        assertEquals(listOf("init", "start", "cancel", "start", "cancel", "start"), tracked(6))
        awaitDialog("RealNameVerifyDialog").view!!.findViewById<View>(R.id.d)!!.performClick()
        awaitCodes(9002, 9002, 9002)
        // With the config flag turned on, a startup still ends with the real-name dialog open.
        route(CONFIG, ok("""{"tap_login_enabled":true}"""))
        startup()
        awaitDialog("RealNameVerifyDialog")
    }

    @Test
    fun fastAuthorizationExchangesTheLoginToken() {
        login()
        // With a signed-in user the token comes from this endpoint. It answers in turn: none
        // (dialog), waiting (under-review dialog after the click), none (dialog again), then pass.
        route(TAPTAP, ok("""{"status":"none"}"""), ok("""{"status":"waiting"}"""), ok("""{"status":"none"}"""), ok(pass("T-fast")))
        startup()
        authorizationDialog().click("TapTap 快速认证")
        awaitDialog("UnderReviewDialog").click("我知道了")
        awaitCodes(9002)
        startup()
        authorizationDialog().click("TapTap 快速认证")
        // The pass token lets the second run finish with 500 after the earlier 9002.
        awaitCodes(9002, 500)
        awaitToast("快速认证成功")
        assertEquals("T-fast", requests(AGE).single().headers["X-TAP-Anti-Addiction-Token"])
    }

    @Test
    fun fastAuthorizationSignsInFirstWhenNoUserIs() {
        LoginManager.instance.init("client-1", 0)
        route(REMOTE, ok("""{"status":"none"}"""))
        route(TAPTAP, ok(pass("T-auth")))
        startup()
        authorizationDialog().click("TapTap 快速认证")
        val request = shadowOf(activity).nextStartedActivity.getParcelableExtra<LoginRequest>("request")!!
        // Completes the started login with token K7, which then signs the TapTap token request.
        LoginManager.instance.handleRedirect(activity, request, LoginResult(request.state, false, null, null, AccessToken("K7", "K7", "M7"), null))
        awaitCodes(500)
        assertTrue(requests(TAPTAP).single().headers["Authorization"]!!.startsWith("MAC id=\"K7\""))
    }

    @Test
    fun realNameEntryChecksItsInputAndFollowsTheStatus() {
        route(REMOTE, ok("""{"status":"none"}"""))
        // Submissions are answered fail, then waiting, then pass for every later one.
        route(MANUAL, ok("""{"status":"fail"}"""), ok("""{"status":"waiting"}"""), ok(pass("T-manual")))
        val open = {
            startup()
            authorizationDialog().click("手动输入实名信息")
            awaitDialog("RealNameVerifyDialog")
        }
        var dialog = open()
        // Looks up the current dialog on each call, so it follows the reassignment further down.
        val view = { id: Int -> dialog.view!!.findViewById<View>(id)!! }
        // Empty fields are caught locally, and no request is sent for either missing value.
        view(R.id.j).performClick()
        awaitToast("姓名不能为空")
        (view(R.id.b) as EditText).setText("张三")
        view(R.id.j).performClick()
        awaitToast("身份信息不能为空")
        assertTrue(requests(MANUAL).isEmpty())
        (view(R.id.a) as EditText).setText("110101200001011234")
        view(R.id.j).performClick()
        awaitToast("认证未通过，请提交真实信息")
        assertEquals("""{"name":"张三","id_card":"110101200001011234"}""", requests(MANUAL).single().body!!.utf8())
        // A failed check keeps the dialog open for another try.
        assertTrue(dialog.isAdded)
        view(R.id.j).performClick()
        // The waiting answer swaps the form for the status view.
        waitFor { view(R.id.p).visibility == View.VISIBLE && view(R.id.b).visibility == View.GONE }
        // In that state the button closes the dialog.
        view(R.id.j).performClick()
        waitFor { !dialog.isAdded }

        // The last queued answer repeats, so this submission passes.
        dialog = open()
        (view(R.id.b) as EditText).setText("张三")
        (view(R.id.a) as EditText).setText("110101200001011234")
        view(R.id.j).performClick()
        awaitToast("提交成功")
        awaitCodes(500)
        assertEquals("T-manual", requests(AGE).single().headers["X-TAP-Anti-Addiction-Token"])
    }
}
