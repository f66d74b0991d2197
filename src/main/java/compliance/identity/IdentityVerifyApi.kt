/*
 * Wraps five compliance HTTP endpoints as background jobs that report through LoginCallback:
 * manual identity verification, TapTap-token verification, remote verification lookup, the play
 * heartbeat and the legacy token upgrade. Each method starts its work with runAsync, builds a
 * request from ComplianceHttp.client(), adds the test-mode query when needed, and attaches the
 * current anti-addiction token header. It then runs the request through ApiExecutor, with a
 * JsonResponseParser wrapping one of the nested parser objects. Most results are handed back on
 * the main thread through runOnMain. The only shared mutable state is retryCount, which
 * getTokenWithTapToken uses up and resets across its recursive retries.
 */
package compliance.identity

import callback.LoginCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import compliance.ComplianceHttp
import compliance.ComplianceSettings
import compliance.ComplianceSettingsCache
import compliance.TapComplianceInternal
import compliance.complianceLog
import core.SdkInfo
import core.TapLoginHelper
import core.TokenStore
import util.ErrorChecks.isAuthError
import json.JsonProvider
import kotlinx.coroutines.Job
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import log.Logger
import model.PlayCheckResult
import model.VerifyResult
import oauth.OAuthException
import org.json.JSONObject
import payload.HeartbeatBody
import payload.ManualBody
import payload.UpgradeBody
import tap.call.ApiCall
import tap.call.ApiExecutor
import tap.response.ResponseHandler
import tap.response.JsonResponseParser
import account.AccessToken
import ui.system.runAsync
import ui.system.runOnMain

/**
 * 实名认证接口
 */
internal object IdentityVerifyApi {

    /**
     * Holds the retries left for invalid_time failures in getTokenWithTapToken; it is read and
     * written inside runAsync blocks, and its starting value of 1 allows exactly one retry before
     * the failure is reported.
     */
    @Volatile
    private var retryCount = 1
    /**
     * 手动认证
     * @param name 姓名
     * @param idCard 身份证号
     * @param callback 回调
     */
    fun requestIdentityVerifyInfoManually(name: String, idCard: String, callback: LoginCallback<VerifyResult>?): Job {
        // The returned Job lets the caller cancel or join the work; the callback gets either the
        // decoded VerifyResult or a TapTapException carrying the underlying failure message.
        return runAsync {
            // If ManualBody cannot be serialized, the error is logged and bodyJson becomes null,
            // so the request still goes out with an empty JSON object as its body.
            val bodyJson = try {
                JsonProvider.json.encodeToString(ManualBody(name, idCard))
            } catch (e: Exception) {
                Logger.error("TapJson", cause = e)
                null
            }
            val request = ComplianceHttp.client()
                .post("/real-name/v1/anti-addiction-token-manual")
            val body = if (bodyJson != null) JSONObject(bodyJson) else JSONObject()
            // In test mode every endpoint in this object gets the query parameter test_mode=1;
            // otherwise no extra query is added.
            if (TapComplianceInternal.isTestMode()) {
                request.addQuery("test_mode", "1")
            }
            request.setBody(body)
            // 请求体含姓名与身份证号，不写入日志
            complianceLog("TapComplianceApi post: /real-name/v1/anti-addiction-token-manual")
            // When TokenStore holds no current token, the header is still sent, with an empty
            // string as its value; the other methods here do the same.
            val tokenRequest = request.addHeader("X-TAP-Anti-Addiction-Token", TokenStore.currentToken()?.token ?: "")
            val result = ApiExecutor.execute(
                ApiCall<VerifyResult>(tokenRequest, JsonResponseParser(parser = ManualJsonParser), ResponseHandler(tokenRequest.path()))
            )
            result.onSuccess {
                runOnMain {
                    callback?.onSuccess(it)
                }
            }
            result.onFailure {
                runOnMain {
                    callback?.onFailure(TapTapException("requestIdentityVerifyInfo, cause=${it.message}"))
                }
            }
        }
    }

    /**
     * 远程 taptap 登录认证
     * @param callback
     */
    fun getTokenWithTapToken(accessToken: AccessToken?, callback: LoginCallback<VerifyResult>) {
        runAsync {
            // An invalid access token ends the job before any request is built, and this failure
            // is reported directly on the runAsync thread rather than through runOnMain.
            val validToken = TapLoginHelper.isValid(accessToken)
            if (!validToken) {
                callback.onFailure(TapTapException("no valid access token found"))
                return@runAsync
            }
            // The Authorization value is signed over this full URL, which the request below sends,
            // the method, the kid and the mac key. If the token is null or signing returns null,
            // the request goes out without Authorization.
            val headers = accessToken?.let { loginToken ->
                ComplianceHttp.authorization(
                    "https://" + ComplianceHttp.host() + "/real-name/v1/anti-addiction-token-taptap?client_id=" + ComplianceSettings.clientId,
                    method = "GET", loginToken.kid, loginToken.macKey
                )?.let {
                    mapOf(
                        "Authorization" to it
                    )
                }
            } ?: mutableMapOf()
            val request = ComplianceHttp.client()
                .get("/real-name/v1/anti-addiction-token-taptap")
                .addQuery("client_id", ComplianceSettings.clientId)
            // The map holds at most the single Authorization entry built above.
            for ((key, value) in headers) {
                request.addHeader(key, value)
            }
            if (TapComplianceInternal.isTestMode()) {
                request.addQuery("test_mode", "1")
            }
            val tokenRequest = request.addHeader("X-TAP-Anti-Addiction-Token", TokenStore.currentToken()?.token ?: "")
            val result = ApiExecutor.execute(
                ApiCall<VerifyResult>(tokenRequest, JsonResponseParser(parser = TokenJsonParser), ResponseHandler(tokenRequest.path()))
            )
            result.onSuccess {
                runOnMain {
                    callback.onSuccess(it)
                }
            }
            result.onFailure {
                // 服务端返回 invalid_time 时，按剩余次数重新请求
                if (it is OAuthException && it.errorBody().error() == "invalid_time" && getRetryCount() > 0) {
                    // Example: with retryCount at 1, the first invalid_time sets it to 0 and calls
                    // this method again, which starts a new runAsync job and signs the request
                    // afresh; a second invalid_time sees 0, so it falls through to the reset and
                    // the failure is reported.
                    setRetryCount(getRetryCount() - 1)
                    // The labelled return ends this block, so the retried job alone delivers the
                    // outcome; the failure that triggered the retry never reaches the callback.
                    return@runAsync getTokenWithTapToken(accessToken, callback)
                }
                // Restores one retry for the next call once a failure is reported; a successful
                // response leaves the counter as it was.
                setRetryCount(1)
                runOnMain {
                    callback.onFailure(TapTapException(it.message ?: ""))
                }
            }
        }
    }

    /**
     * 远程实名认证
     * @param callback 回调
     */
    fun requestIdentityVerifyInfoRemotely(callback: LoginCallback<VerifyResult>): Job {
        // Sends neither a body nor a client_id, so the answer depends only on the anti-addiction
        // token header that TokenStore supplies.
        return runAsync {
            val request = ComplianceHttp.client()
                .get("/real-name/v1/anti-addiction-token")
            if (TapComplianceInternal.isTestMode()) {
                request.addQuery("test_mode", "1")
            }
            val tokenRequest = request.addHeader("X-TAP-Anti-Addiction-Token", TokenStore.currentToken()?.token ?: "")
            val result = ApiExecutor.execute(
                ApiCall<VerifyResult>(tokenRequest, JsonResponseParser(parser = RemoteJsonParser), ResponseHandler(tokenRequest.path()))
            )
            result.onSuccess {
                runOnMain {
                    callback.onSuccess(it)
                }
            }
            result.onFailure {
                runOnMain {
                    callback.onFailure(TapTapException("verify remotely failed, cause=${it.message}"))
                }
            }
        }
    }

    /**
     * checkPlay 心跳请求
     * @param callback 回调
     */
    fun checkPlay(callback: LoginCallback<PlayCheckResult>): Job {
        // Returns the Job for the heartbeat; unlike the verification methods, it decodes its
        // result into PlayCheckResult.
        return runAsync {
            val bodyJson = try {
                // The heartbeat body carries the SDK version name; if serialization fails, an
                // empty JSON object is sent, as in the other POST methods.
                JsonProvider.json.encodeToString(HeartbeatBody(SdkInfo.sdkVersionName()))
            } catch (e: Exception) {
                Logger.error("TapJson", cause = e)
                null
            }
            val request = ComplianceHttp.client()
                .post("/anti-addiction/v1/heartbeat")
            val body = if (bodyJson != null) JSONObject(bodyJson) else JSONObject()
            if (TapComplianceInternal.isTestMode()) {
                request.addQuery("test_mode", "1")
            }
            request.setBody(body)
            complianceLog("TapComplianceApi post: body=$body")
            val tokenRequest = request.addHeader("X-TAP-Anti-Addiction-Token", TokenStore.currentToken()?.token ?: "")
            val result = ApiExecutor.execute(
                ApiCall<PlayCheckResult>(tokenRequest, JsonResponseParser(parser = CheckPlayJsonParser), ResponseHandler(tokenRequest.path()))
            )
            // Results here are delivered on the runAsync thread, not through runOnMain.
            result.onSuccess { callback.onSuccess(it) }
            result.onFailure {
                // When isAuthError(it) holds, the failure goes out as notifyMessageInternal(9001) and
                // this callback is never called.
                if (isAuthError(it)) {
                    TapComplianceInternal.notifyMessageInternal(9001)
                } else {
                    callback.onFailure(TapTapException("checkPlay failed, cause=${it.message}"))
                }
            }
        }
    }

    /**
     * 升级旧版实名认证 token
     * @param callback 回调
     */
    fun upgradeToken(callback: LoginCallback<VerifyResult>): Job {
        return runAsync {
            // A null cached token is turned into an empty string, so the check below covers both
            // the missing and the empty case; the age limit is kept as read.
            val cacheV1 = ComplianceSettingsCache.getAccessTokenAndAgeLimit().let { (it.first ?: "") to it.second }
            // Either condition ends the job with no request and the failure is reported on the
            // worker thread; for example, a pair of ("abc", -1) is rejected because of its
            // negative age limit.
            if (cacheV1.first.isEmpty() || cacheV1.second < 0) {
                callback.onFailure(TapTapException("legacy token invalid"))
                return@runAsync
            }
            Logger.info("TapComplianceLog", "has cached v1 token")
            val bodyJson = try {
                JsonProvider.json.encodeToString(UpgradeBody(cacheV1.first))
            } catch (e: Exception) {
                Logger.error("TapJson", cause = e)
                null
            }
            val request = ComplianceHttp.client()
                .post("/real-name/v1/anti-addiction-token-upgrade")
            val body = if (bodyJson != null) JSONObject(bodyJson) else JSONObject()
            if (TapComplianceInternal.isTestMode()) {
                request.addQuery("test_mode", "1")
            }
            request.setBody(body)
            // 请求体含旧版 token，不写入日志
            complianceLog("TapComplianceApi post: /real-name/v1/anti-addiction-token-upgrade")
            val tokenRequest = request.addHeader("X-TAP-Anti-Addiction-Token", TokenStore.currentToken()?.token ?: "")
            val result = ApiExecutor.execute(
                ApiCall<VerifyResult>(tokenRequest, JsonResponseParser(parser = UpgradeJsonParser), ResponseHandler(tokenRequest.path()))
            )
            result.onSuccess {
                runOnMain {
                    callback.onSuccess(it)
                }
            }
            result.onFailure {
                runOnMain {
                    callback.onFailure(TapTapException("upgrade token failed, cause=${it.message}"))
                }
                // After a failed upgrade, the cached legacy token for
                // TapComplianceInternal.userIdentity is cleared; a successful upgrade leaves the
                // cache untouched.
                ComplianceSettingsCache.clearAccessToken(TapComplianceInternal.userIdentity)
            }
        }
    }

    /**
     * Decodes the response node into VerifyResult with the shared JsonProvider configuration; a
     * null node or any decoding exception yields null, and the exception is only logged.
     */
    object ManualJsonParser : (JsonElement?) -> VerifyResult? {
        override fun invoke(node: JsonElement?): VerifyResult? {
            var result: VerifyResult? = null
            node?.let {
                try {
                    result = JsonProvider.json.decodeFromJsonElement<VerifyResult>(it)
                } catch (e: Exception) {
                    Logger.error("TapJson", cause = e)
                }
            }
            return result
        }
    }

    /**
     * Used by getTokenWithTapToken, with the same decoding and null-on-failure behaviour as
     * ManualJsonParser.
     */
    object TokenJsonParser : (JsonElement?) -> VerifyResult? {
        override fun invoke(node: JsonElement?): VerifyResult? {
            var result: VerifyResult? = null
            node?.let {
                try {
                    result = JsonProvider.json.decodeFromJsonElement<VerifyResult>(it)
                } catch (e: Exception) {
                    Logger.error("TapJson", cause = e)
                }
            }
            return result
        }
    }

    /**
     * Used by requestIdentityVerifyInfoRemotely; it decodes VerifyResult and returns null on a
     * missing node or a decode error.
     */
    object RemoteJsonParser : (JsonElement?) -> VerifyResult? {
        override fun invoke(node: JsonElement?): VerifyResult? {
            var result: VerifyResult? = null
            node?.let {
                try {
                    result = JsonProvider.json.decodeFromJsonElement<VerifyResult>(it)
                } catch (e: Exception) {
                    Logger.error("TapJson", cause = e)
                }
            }
            return result
        }
    }

    /**
     * Decodes the heartbeat response into PlayCheckResult; a null node or a decode exception gives
     * null after logging.
     */
    object CheckPlayJsonParser : (JsonElement?) -> PlayCheckResult? {
        override fun invoke(node: JsonElement?): PlayCheckResult? {
            var result: PlayCheckResult? = null
            node?.let {
                try {
                    result = JsonProvider.json.decodeFromJsonElement<PlayCheckResult>(it)
                } catch (e: Exception) {
                    Logger.error("TapJson", cause = e)
                }
            }
            return result
        }
    }

    /**
     * Used by upgradeToken; it follows the same VerifyResult decoding and null-on-failure rule as
     * the other verification parsers.
     */
    object UpgradeJsonParser : (JsonElement?) -> VerifyResult? {
        override fun invoke(node: JsonElement?): VerifyResult? {
            var result: VerifyResult? = null
            node?.let {
                try {
                    result = JsonProvider.json.decodeFromJsonElement<VerifyResult>(it)
                } catch (e: Exception) {
                    Logger.error("TapJson", cause = e)
                }
            }
            return result
        }
    }

    /**
     * Lets callers set the retry budget; a value of 0 or less turns off the invalid_time retry
     * until a reported failure resets it to 1.
     */
    @JvmStatic
    fun setRetryCount(count: Int) {
        this.retryCount = count
    }

    /**
     * Read before each retry decision in getTokenWithTapToken.
     */
    @JvmStatic
    fun getRetryCount() = retryCount
}
