package store

import callback.LoginCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import compliance.ComplianceHttp
import compliance.TapComplianceInternal
import compliance.identity.ConfigApi
import core.TokenStore
import json.JsonProvider
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import log.Logger
import model.RealNameResult
import model.UserAntiConfig
import tap.call.ApiCall
import tap.call.ApiExecutor
import tap.response.JsonResponseParser
import tap.response.ResponseHandler
import ui.system.dispatchMain
import ui.system.runAsync

/**
 * The anti-addiction session of the verified user: its id, sent with the user info, and its
 * compliance result.
 */
object ComplianceSession {
    @Volatile
    private var sessionId = ""

    fun saveSessionId(id: String) {
        sessionId = id
    }

    fun sessionId(): String = sessionId

    /**
     * Fetches the user's anti-addiction config (limit tips, holidays) and then the compliance
     * result, unless that fetch found the token rejected (9001). The callback gets
     * (restricted, result) on the main thread.
     */
    fun requestComplianceResult(callback: LoginCallback<Pair<Boolean, RealNameResult>>) {
        ConfigApi.fetchUserAntiConfig(object : LoginCallback<UserAntiConfig> {
            override fun onSuccess(result: UserAntiConfig) {
                requestResult(callback)
            }

            override fun onFailure(exception: TapTapException) {
                requestResult(callback)
            }
        })
    }

    private fun requestResult(callback: LoginCallback<Pair<Boolean, RealNameResult>>): Job = runAsync {
        val request = ComplianceHttp.client().get("/anti-addiction/v1/compliance-result")
        if (TapComplianceInternal.isTestMode()) {
            request.addQuery("test_mode", "1")
        }
        val tokenRequest = request.addHeader("X-TAP-Anti-Addiction-Token", TokenStore.currentToken()?.token ?: "")
        val result = ApiExecutor.execute(
            ApiCall<RealNameResult>(tokenRequest, JsonResponseParser(parser = ResultParser), ResponseHandler(tokenRequest.path()))
        )
        dispatchMain {
            result.onSuccess { callback.onSuccess(it.restricted to it) }
            result.onFailure { callback.onFailure(TapTapException("compliance result failed, cause=${it.message}")) }
        }
    }

    private object ResultParser : (JsonElement?) -> RealNameResult? {
        override fun invoke(node: JsonElement?): RealNameResult? = node?.let {
            try {
                JsonProvider.json.decodeFromJsonElement<RealNameResult>(it)
            } catch (e: Exception) {
                Logger.error("TapJson", cause = e)
                null
            }
        }
    }
}
