/*
 * Drives an anti-addiction check for one game session. Startup fetches a real-name config, then
 * tries a cached access token, a token upgrade, a local token exchange or a remote lookup, and
 * falls back to an authorization dialog. Every token that is obtained goes through
 * verifyWithToken, which checks the age and play-time limit, stores the user and then requests the
 * compliance result. All outcomes end in notifyMessageInternal, which maps a numeric code to
 * changes in canPlay, dialogs, reporter events and dispatch to registered listeners. Once canPlay
 * is true, a lifecycle listener starts and stops PlayTimer and shows a test-mode overlay.
 */
package compliance

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import antiaddict.AntiAddictService
import callback.LoginCallback
import com.taptap.sdk.compilance.R
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.exception.TapTapException
import compliance.identity.ConfigApi
import compliance.identity.IdentityVerifyApi
import compliance.widget.ComplianceUIHelper
import health.HealthService
import identity.HealthReminderDialog
import identity.RealNameVerifyDialog
import identity.TapAuthorizationDialog
import lifecycle.AppLifecycleListener
import lifecycle.LifecycleRegistry
import listener.ComplianceMessageListener
import listener.DialogCallback
import listener.FastAuthListener
import listener.VerifyListener
import log.Logger
import model.AdultCheck
import model.AgeCheckResult
import model.RealNameResult
import model.UserToken
import model.VerifyConfig
import model.VerifyResult
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import store.ComplianceSession
import store.OAuthStore
import store.PlayTimer
import store.UserStore
import ui.system.randomAlphanumeric
import ui.system.runOnMain
import session.SessionUtils
import util.ViewUtils
import java.lang.ref.WeakReference

/**
 * All session state lives in this singleton, so one startup flow is in progress at a time;
 * KoinComponent lets the services below be injected lazily.
 */
internal object TapComplianceInternal : KoinComponent {
    var realNameRequired: Boolean = false

    var loginType: Int = 0

    var enabled: Boolean = true

    var accessToken = ""

    /**
     * Set only by startup; it stays empty until then, and is sent both in the stored UserToken and
     * in the anti-addict user info.
     */
    var userIdentity = ""
        private set

    /**
     * 对用户进行分级判定后，返回是否可以正常参与游戏
     */
    private var canPlay = false

    /**
     * 防沉迷待检测状态，当启动时用户状态未生效，但可进入游戏。当进入游戏时，则重启防沉迷
     */
    private var pendingCheck = false

    /**
     * 待显示的 Toast 标记
     */
    private var pendingToast = false

    /**
     * 为 true 时上报的认证类型为手动认证
     */
    private var fastVerifyFailed = false

    /**
     * Gates showTestEnvironmentTips; while it is false, no overlay view is ever added.
     */
    var testEnvironment: Boolean = false
        private set

    fun isTestMode() = testEnvironment

    /**
     * 测试提示浮层状态：-1 未显示，0 等待显示，1 已显示
     */
    @Volatile
    private var overlayState = -1

    /**
     * Activity whose window currently hosts the overlay; removeTestTips removes the view only when
     * the pausing activity is this one.
     */
    private var currentActivityRef: WeakReference<Activity>? = null
    /**
     * Latest activity that asked for the overlay; the block posted to the main thread gives up if
     * a different activity resumed in the meantime.
     */
    private var resumedActivityRef: WeakReference<Activity>? = null
    /**
     * One TextView is built and then reused across activities; it is held weakly, so it is rebuilt
     * if collected.
     */
    private var testTipsViewRef: WeakReference<View>? = null

    /**
     * All health reminders use this activity's fragment manager; once it is collected,
     * showHealthReminder silently shows nothing.
     */
    private var startupActivityRef: WeakReference<Activity>? = null

    /**
     * Per-startup id used only for reporter events; it differs from the ComplianceSession id that
     * checkAge creates and reportAntiAddictSession sends.
     */
    private var sessionId = ""

    /**
     * Additions are guarded by the synchronized registerCallback, and dispatch iterates over an
     * array copy of this list.
     */
    private val callbacks =
        ArrayList<ComplianceMessageListener>()

    /**
     * Resolved through Koin on first access, which is the setUserId call in startup.
     */
    private val healthService: HealthService by inject()

    private val antiAddictService: AntiAddictService by inject()

    /**
     * A single lazy instance, so register and unregister always refer to the same listener object.
     */
    private val lifecycleCallbacks: AppLifecycleListener by lazy {
        object : AppLifecycleListener {
            override fun onActivityResumed(activity: Activity) {
                showTestEnvironmentTips(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                removeTestTips(activity)
            }

            /**
             * startPlayTiming repeats its own user and canPlay checks, so entering the game before
             * verification does not start the timer.
             */
            override fun onGameEnter(context: Context) {
                startPlayTiming()
            }

            override fun onGameLeave(context: Context) {
                stopPlayTiming()
            }

        }
    }

    /**
     * Central outcome handler: each code updates canPlay and reports or dispatches. For example,
     * code 500 sets canPlay to true, runs handleVerifiedStatus, reports success, and then the
     * block at the end registers the lifecycle listener.
     */
    fun notifyMessageInternal(code: Int, extras: Map<String, Any?>? = null) {
        val title = extras?.get("title") as? String ?: ""
        val description = extras?.get("description") as? String ?: ""
        // fastVerifyFailed is set only in onRealName, so a fast-auth success is reported as
        // fast_verify.
        val verifyType = if (!fastVerifyFailed) "fast_verify" else "manual_verify"

        when (code) {
            500 -> {
                canPlay = true
                handleVerifiedStatus()
                ComplianceReporter.reportSuccess("startup", sessionId, mapOf("identity_verify_type" to verifyType))
            }

            // These codes go through the health dialog; only the 1095 path can later set canPlay
            // to true, when the user confirms.
            1030,
            1050,
            1095 -> {
                showComplianceDialog(code, extras, title, description)
                ComplianceReporter.reportSuccess("startup", sessionId, mapOf("identity_verify_type" to verifyType))
            }

            1100 -> {
                canPlay = false
                dispatchComplianceMessage(1100)
                ComplianceReporter.reportSuccess("startup", sessionId, mapOf("identity_verify_type" to verifyType))
            }
            // 1200 接口调用异常
            1200 -> {
                canPlay = false
                dispatchComplianceMessage(code, extras)
                ComplianceReporter.reportFail("startup", sessionId, mapOf("identity_verify_type" to verifyType),
                    code, "invalid client or network error")
            }

            // 1000 and 1001 also report the current user identity and session id before listeners
            // are told.
            1000 -> {
                canPlay = false
                reportAntiAddictSession()
                dispatchComplianceMessage(code)
            }

            1001 -> {
                canPlay = false
                reportAntiAddictSession()
                dispatchComplianceMessage(code)
            }

            // onTokenCleared calls back into this method with 1000, then clears the user cache and
            // resets the session.
            9001 -> onTokenCleared()
            // 9002 用户取消认证
            9002 -> {
                ComplianceReporter.reportCancel("startup", sessionId, mapOf("identity_verify_type" to verifyType))
                dispatchComplianceMessage(code)
            }
        }

        // Registration happens on the main thread after the branch has decided canPlay;
        // unregistering is left to resetSessionState.
        runOnMain {
            if (canPlay) {
                LifecycleRegistry.register(lifecycleCallbacks)
            }
        }
    }

    private fun startPlayTiming() {
        val currentUser = UserStore.currentUser().toString()
        Logger.logd(
            "TapComplianceLog",
            "enterGame: current user=$currentUser, is timing=${PlayTimer.isTiming()}, can play=$canPlay"
        )
        // The isTiming check keeps the timer from being started twice when both
        // handleVerifiedStatus and onGameEnter fire.
        if (UserStore.currentUser() != null && !PlayTimer.isTiming() && canPlay) {
            PlayTimer.start()
        }
    }

    private fun stopPlayTiming() {
        val currentUser = UserStore.currentUser().toString()
        Logger.logd(
            "TapComplianceLog",
            "leaveGame: current user=$currentUser, is timing=${PlayTimer.isTiming()}, can play=$canPlay"
        )
        // Unlike start, stop does not check isTiming, so it runs whenever a user exists and play
        // is allowed.
        if (UserStore.currentUser() != null && canPlay) {
            PlayTimer.stop()
        }
    }

    /**
     * 校验年龄并设置游戏时长限制
     */
    private fun checkAge(result: VerifyResult, callback: LoginCallback<VerifyResult>) {
        // The caller's callback is invoked only from the success or failure branches below.
        ConfigApi.checkAge(object : LoginCallback<AgeCheckResult> {
            override fun onSuccess(response: AgeCheckResult) {
                // If the age info or its code is missing, neither callback branch runs, so the
                // verifyWithToken chain stops here.
                val ageInfo = response.ageInfo ?: return
                val code = ageInfo.code ?: return
                // A non-negative age code is used as is; otherwise an adult gets 110 and everyone
                // else gets 100. For example, a code of -1 with adult true gives 110.
                result.code = if (code > -1) code else if (ageInfo.adult == true) 110 else 100
                // With no time limit in the response, the limit defaults to 120.
                PlayTimer.setLimit(response.timeLimit?.minutes ?: 120)

                // A new 32-character session id is saved on every check; reportAntiAddictSession
                // reads it back through ComplianceSession.sessionId().
                val sessionId = randomAlphanumeric(32)
                ComplianceSession.saveSessionId(sessionId)
                val adultCheck: AdultCheck? = response.adultCheck
                // A missing adultCheck is treated as not passed: listeners get 1100 first, then
                // the caller gets a failure.
                if (adultCheck == null || !adultCheck.passed) {
                    notifyMessageInternal(1100)
                    callback.onFailure(TapTapException("age check result: not allow"))
                } else {
                    callback.onSuccess(result)
                }
            }

            override fun onFailure(throwable: TapTapException) {
                // A network failure notifies 1200 with a retry message before the error reaches
                // the caller.
                notifyMessageInternal(1200, mapOf("description" to "网络异常，请稍后重试"))
                callback.onFailure(throwable)
            }
        })
    }

    /**
     * 快速认证成功或实名认证成功后处理
     */
    private fun handleVerifiedStatus() {
        // Runs only from code 500. If the stored user is not valid, the start is deferred and
        // restartPendingCheck later completes it.
        if (isAdultCheckPassed()) {
            dispatchComplianceMessage(500)
            reportAntiAddictSession()
            startPlayTiming()
            showPendingToast()
        } else {
            // 待进入游戏后再重启防沉迷
            pendingCheck = true
        }
    }

    /**
     * 显示防沉迷健康提示弹框
     */
    private fun showComplianceDialog(code: Int, extras: Map<String, Any?>?, title: String, description: String) {
        // title 标题、description 具体内容由防沉迷平台提供
        val style = when (code) {
            // 1030 maps to dialog style 1003 and 1050 maps to 1001; 1095 and any other code map to
            // 1004.
            1030 -> 1003
            1050 -> 1001
            else -> 1004
        }
        // 显示健康提示
        val buttonText: String
        val listener: DialogCallback?
        if (code == 1095) {
            buttonText = "进入游戏"
            listener = object : DialogCallback {
                override fun onConfirm() {
                    canPlay = true
                    // 若在启动时用户状态未生效，则重启防沉迷
                    restartPendingCheck()
                }
            }
        } else {
            // 通知后退出游戏
            dispatchComplianceMessage(code, extras)
            buttonText = "退出游戏"
            canPlay = false
            listener = null
        }
        showHealthReminder(style, title, description, "", buttonText, listener)
        // Any queued fast-auth toast is shown alongside the reminder.
        showPendingToast()
    }

    private fun subscribeAuthResult(callback: LoginCallback<Any?>?) {
        ComplianceSession.requestComplianceResult(object : LoginCallback<Pair<Boolean, RealNameResult>> {
            override fun onSuccess(result: Pair<Boolean, RealNameResult>) {
                // When the pair's first value is true, the real-name result decides the code;
                // otherwise the session is treated as passed with 500. The caller's callback runs
                // after either notification.
                if (result.first) {
                    handleRealNameResult(result.second)
                } else {
                    notifyMessageInternal(500)
                }
                callback?.onSuccess(null)
            }

            override fun onFailure(error: TapTapException) {
                // Here the caller hears of the failure before 1200 is notified.
                callback?.onFailure(error)
                notifyMessageInternal(1200, mapOf("description" to "网络异常，请稍后重试"))
            }
        })
    }

    private fun showPendingToast() {
        if (this.pendingToast) {
            // The flag is cleared before showing, so each fast-auth success produces at most one
            // toast.
            this.pendingToast = false
            ComplianceUIHelper.showToast(TapTapKit.context, R.string.a)
        }
    }

    /**
     * 使用 accessToken 完成认证并更新防沉迷状态
     */
    fun verifyWithToken(accessToken: String, callback: LoginCallback<Any?>? = null) {
        // 重置状态
        resetSessionState()
        // The first step clears any earlier session, unregistering the listener and turning off
        // canPlay. The pass result is then stored and the token cached, so the next startup can
        // resume from the cache.
        val result = VerifyResult("pass", accessToken)
        UserStore.saveResult(result)
        ComplianceSettingsCache.cacheAccessTokenV2(accessToken)
        // 防沉迷认证开始
        checkAge(result, object : LoginCallback<VerifyResult> {
            override fun onSuccess(response: VerifyResult) {
                // The user record combines the identity from startup with the age code that
                // checkAge wrote into the response.
                val user = UserToken(
                    userIdentity = userIdentity,
                    code = response.code,
                    accessToken = response.accessToken
                )
                UserStore.save(user)
                subscribeAuthResult(callback)
            }

            override fun onFailure(throwable: TapTapException) {
                callback?.onFailure(throwable)
            }
        })
    }

    private fun handleVerifyResult(activity: Activity, result: VerifyResult) {
        Logger.logd("TapComplianceLog", "handle verify result: result=$result")
        // A pass re-runs verification; waiting shows the 1002 reminder; any other status opens
        // fast auth.
        when (result.status) {
            "pass" -> verifyWithToken(result.accessToken, null)
            "waiting" -> {
                // Cancelling this reminder dispatches 9002 straight to listeners, without the
                // cancel report that notifyMessageInternal sends.
                showHealthReminder(1002, "", "", "", "",
                    object : DialogCallback {
                        override fun onCancel() {
                            dispatchComplianceMessage(9002)
                        }
                    })
            }

            else -> launchFastAuthDialog(activity)
        }
    }

    private fun launchFastAuthDialog(activity: Activity) {
        Logger.logd("TapComplianceLog", "go tap fast auth")
        // Resetting the flag here makes each dialog attempt report fast_verify unless the
        // real-name path is chosen.
        fastVerifyFailed = false
        val showDirectlyRealName = ComplianceSettingsCache.getCachedRealNameConfig()?.tapLoginEnabled == true
        // The first flag is true only when OAuth is enabled and no local token exists.
        val dialog = TapAuthorizationDialog.newInstance(
            OAuthStore.isOAuthEnabled && !OAuthStore.hasLocalAccessToken(null), showDirectlyRealName,
            object : FastAuthListener {
                override fun onSuccess(identifyState: VerifyResult) {
                    // Marks a toast to be shown once verification reaches a status handler.
                    pendingToast = true
                    verifyWithToken(identifyState.accessToken, null)
                }

                override fun onRealName(realNameRequired: Boolean) {
                    showRealNameDialog(activity)
                    // The real-name path is manual, so it is reported as manual_verify.
                    fastVerifyFailed = true
                }

                override fun onSkip() {
                    // Skipping goes through notifyMessageInternal, so a cancel is reported as well
                    // as dispatched.
                    notifyMessageInternal(9002)
                }

                override fun onUnderReview() {
                    showUnderReviewDialog(activity)
                }
            })
        // The dialog was just created, so this check only guards against it being shown twice.
        if (!dialog.isAdded) {
            dialog.show(activity.fragmentManager, "TapAuthorizationDialog")
        }
    }


    private fun showRealNameDialog(activity: Activity) {
        // A successful real-name check re-enters verifyWithToken with the new token; falling back
        // counts as a cancel.
        val dialog = RealNameVerifyDialog.newInstance(userIdentity, listener = object : VerifyListener {
            override fun onSuccess(result: VerifyResult) {
                verifyWithToken(result.accessToken, null)
            }

            override fun onFallback() {
                notifyMessageInternal(9002)
            }
        })
        if (!dialog.isAdded) {
            dialog.show(activity.fragmentManager, "RealNameVerifyDialog")
        }
    }

    private fun showUnderReviewDialog(activity: Activity) {
        // Unlike showHealthReminder, this dialog uses the activity passed in rather than the
        // startup activity.
        val dialog = HealthReminderDialog.newInstance(1002, listener = object : DialogCallback {
            override fun onCancel() {
                dispatchComplianceMessage(9002)
            }
        })
        if (!dialog.isAdded) {
            dialog.show(activity.fragmentManager, "UnderReviewDialog")
        }
    }

    private fun showHealthReminder(
        style: Int,
        title: String = "",
        description: String = "",
        extraText: String = "",
        buttonText: String = "",
        listener: DialogCallback? = null
    ) {
        // If the startup activity has been collected, nothing is shown and the listener is never
        // called.
        if (startupActivityRef?.get() != null) {
            val dialog = HealthReminderDialog.newInstance(style, title, description, buttonText, extraText, listener)
            if (!dialog.isAdded) {
                dialog.show(startupActivityRef?.get()?.fragmentManager, "HealthReminderDialog")
            }
        }
    }

    /**
     * 测试环境下在当前 Activity 上显示调试模式提示
     */
    private fun showTestEnvironmentTips(activity: Activity) {
        if (!testEnvironment) {
            return
        }
        // overlayState runs from -1 to 0 to 1. Any value above -1 means an overlay is pending or
        // shown, so later resumes do nothing until removeTestTips resets it.
        if (overlayState > -1) {
            return
        }
        if (currentActivityRef?.get() == activity) {
            return
        }
        // The state is marked pending before posting, so a second resume before the block runs
        // returns early.
        overlayState = 0
        resumedActivityRef = WeakReference(activity)
        runOnMain {
            // removeTestTips may reset the state to -1 before this block runs, and then the
            // overlay is not added.
            if (overlayState != 0) {
                return@runOnMain
            }
            if (currentActivityRef?.get() == activity) {
                return@runOnMain
            }
            // Gives up if another activity replaced this one as the latest one asking.
            if (resumedActivityRef != null && resumedActivityRef?.get() !== activity) {
                return@runOnMain
            }
            val wm: WindowManager = activity.windowManager
            if (testTipsViewRef?.get() == null) {
                val header = TextView(activity)
                header.setTextColor(Color.RED)
                header.text = "当前处于防沉迷调试模式"
                header.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                testTipsViewRef = WeakReference(header)
            }
            val params = WindowManager.LayoutParams()
            params.width = ViewUtils.dp(100f)
            params.height = ViewUtils.dp(50f)
            // An attached-dialog window using the decor view's token is tied to this activity's
            // window.
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
            params.token = activity.window.decorView.windowToken
            params.format = PixelFormat.TRANSPARENT
            params.dimAmount = 0f
            // 固定到右上角
            params.gravity = Gravity.END or Gravity.TOP
            // FLAG_DIM_BEHIND combined with a dimAmount of 0 gives no visible dimming; the
            // not-focusable and not-touchable flags let touches pass through to the game.
            params.flags = (WindowManager.LayoutParams.FLAG_DIM_BEHIND
                    or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            wm.addView(testTipsViewRef?.get(), params)
            // State is set only after addView returns, so a failed add leaves overlayState at 0.
            currentActivityRef = WeakReference(activity)
            overlayState = 1
            resumedActivityRef = null
        }
    }

    private fun removeTestTips(activity: Activity) {
        // Nothing is done when no overlay is pending or shown, or when the activity is already
        // destroyed.
        if (overlayState < 0 || activity.isDestroyed) {
            return
        }
        // The reset happens even if the overlay belongs to another activity, which also cancels a
        // pending add.
        overlayState = -1
        if (currentActivityRef?.get() == activity) {
            activity.windowManager.removeViewImmediate(testTipsViewRef?.get())
        }
        currentActivityRef = null
        resumedActivityRef = null
    }

    private fun handleRealNameResult(result: RealNameResult) {
        // A valid stored user counts as passed. Otherwise no remaining time gives 1030; any
        // remaining time first reports 500 and then 1095. For example, 0 seconds leads to the exit
        // dialog, and 600 seconds leads to a dialog with an enter button.
        if (UserStore.currentUser()?.valid == true) {
            notifyMessageInternal(500)
        } else {
            var code = 0
            if (result.remainingSeconds <= 0) {
                code = 1030
            } else {
                // 通知认证成功
                notifyMessageInternal(500)
                code = 1095
            }
            // buildLimitTips supplies the title and description that notifyMessageInternal reads
            // from extras.
            notifyMessageInternal(code, ComplianceSettingsCache.buildLimitTips(result.remainingSeconds, result.title, result.content))
        }
    }

    private fun handleVerifyError(activity: Activity) {
        Logger.logd("TapComplianceLog", "handle verify error")
        // Any failure to obtain a token falls back to the fast authorization dialog.
        launchFastAuthDialog(activity)
    }

    private fun restartPendingCheck() {
        // Runs at most once per deferred start, because the flag is cleared afterwards.
        if (pendingCheck) {
            dispatchComplianceMessage(500)
            reportAntiAddictSession()
            startPlayTiming()
            pendingCheck = false
        }
    }

    /**
     * 上报防沉迷用户标识和 session_id
     */
    private fun reportAntiAddictSession() {
        // Sends the startup user identity with the session id saved during the last age check.
        antiAddictService.updateUserInfo(
            mapOf(
                "anti_addict_user_identifier" to userIdentity,
                "anti_addict_session_id" to ComplianceSession.sessionId()
            )
        )
    }

    /**
     * 启动防沉迷：拉取实名配置后继续认证流程
     */
    fun startup(activity: Activity, userIdentity: String) {
        // A new reporter session id is made on every startup, so start, success, fail and cancel
        // events of one run share it.
        sessionId = SessionUtils.generateSessionId()
        ComplianceReporter.reportStart("startup", sessionId)
        startupActivityRef = WeakReference(activity)
        Logger.logd("TapComplianceLog", "startup check anti-addiction")
        healthService.setUserId(userIdentity)
        // The identity is stored before the config fetch, because the dialogs and the UserToken
        // built later read it.
        this.userIdentity = userIdentity
        ComplianceUIHelper.showLoading(activity)
        ConfigApi.fetchRealNameConfig(object : LoginCallback<VerifyConfig?> {
            override fun onFailure(error: TapTapException) {
                ComplianceUIHelper.dismissLoading()
                Logger.error("TapComplianceLog", "fetchRealNameConfig fail: cause ${error.message}", error)
                // A failed config fetch ends the flow with 1200; no token is tried.
                notifyMessageInternal(1200,
                    mapOf("description" to "应用配置参数无效"))
            }

            override fun onSuccess(result: VerifyConfig?) {
                ComplianceUIHelper.dismissLoading()
                // The fetched config is only logged; the flow continues from the cached token.
                resumeWithCachedToken(activity = activity)

                Logger.logd("TapComplianceLog", "fetchRealNameConfig success: result=$result")
            }
        })
    }

    private fun resumeWithCachedToken(activity: Activity) {
        val token = ComplianceSettingsCache.getAccessTokenV2().orEmpty()
        // A cached token is treated as a pass and verified again; an empty one moves on to a token
        // upgrade.
        if (token.isNotEmpty()) {
            Logger.logd("TapComplianceLog", "continue with cached access token v2")
            handleVerifyResult(activity, VerifyResult("pass", token))
        } else {
            tryUpgradeToken(activity)
        }
    }

    private fun tryUpgradeToken(activity: Activity) {
        Logger.logd("TapComplianceLog", "try upgrade token")
        IdentityVerifyApi.upgradeToken(object : LoginCallback<VerifyResult> {
            override fun onSuccess(result: VerifyResult) {
                handleVerifyResult(activity, result)
            }

            override fun onFailure(error: TapTapException) {
                // When the upgrade fails, the next attempt depends on whether a local OAuth token
                // exists: exchange it, or ask the server.
                if (OAuthStore.hasLocalAccessToken(null)) {
                    Logger.logd("TapComplianceLog", "has local oauth access token")
                    fetchTokenOrFail(activity)
                } else {
                    Logger.logd("TapComplianceLog", "no local access token, fetch from server")
                    fetchAuthTokenFromServer(activity)
                }
            }
        })
    }

    private fun fetchTokenOrFail(activity: Activity) {
        IdentityVerifyApi.getTokenWithTapToken(OAuthStore.localAccessToken(), object : LoginCallback<VerifyResult> {
            override fun onSuccess(result: VerifyResult) {
                handleVerifyResult(activity, result)
            }

            override fun onFailure(throwable: TapTapException) {
                handleVerifyError(activity)
            }
        })
    }

    private fun fetchAuthTokenFromServer(activity: Activity) {
        IdentityVerifyApi.requestIdentityVerifyInfoRemotely(object : LoginCallback<VerifyResult> {
            override fun onSuccess(result: VerifyResult) {
                handleVerifyResult(activity, result)
            }

            override fun onFailure(error: TapTapException) {
                handleVerifyError(activity)
            }
        })
    }

    fun onLogoutInternal() {
        // The reset runs first, and the 1001 notification then reports the session and tells
        // listeners.
        resetSessionState()
        notifyMessageInternal(1001)
    }

    private fun resetSessionState() {
        UserStore.clear()
        PlayTimer.stop()
        canPlay = false
        LifecycleRegistry.unregister(lifecycleCallbacks)
    }

    fun onTokenCleared() {
        // Listeners hear 1000 first. The user id must be read before resetSessionState, because
        // UserStore.clear removes the user.
        notifyMessageInternal(1000)
        val userId = UserStore.currentUser()?.userIdentity
        if (userId != null) {
            ComplianceSettingsCache.clearUserCache(userId)
        }
        resetSessionState()
    }

    @Synchronized
    fun registerCallback(callback: ComplianceMessageListener) {
        // Registering the same listener twice has no effect.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback)
        }
    }

    /**
     * Always delivered on the main thread, with extras passed through unchanged.
     */
    private fun dispatchComplianceMessage(code: Int, extras: Map<String, Any?>? = null) = runOnMain {
        synchronized(this) { callbacks.toTypedArray() }.forEach { it.onMessage(code, extras) }
    }

    private fun isAdultCheckPassed(): Boolean {
        // With no stored user, this returns false.
        return UserStore.currentUser()?.valid ?: false
    }
}
