/*
 * Fetches the real-name verification config and the per-user anti-addiction config on a background
 * coroutine, then reports each result to a LoginCallback on the main thread. Both requests go
 * through newRequest and applyTestParamsAndToken, and a parser object decodes the JSON body.
 * Successful results are written to ComplianceSettingsCache. On failure, a cached copy stands in
 * only when the error is a network error and a cache entry exists.
 */
package compliance.identity

import com.taptap.sdk.kit.internal.exception.TapTapException
import compliance.ComplianceSettingsCache
import log.Logger
import compliance.ComplianceHttp
import compliance.TapComplianceInternal
import model.AgeCheckResult
import model.RealNameResult
import model.UserAntiConfig
import model.VerifyConfig
import json.JsonProvider
import kotlinx.coroutines.Job
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import callback.LoginCallback
import tap.call.ApiExecutor
import tap.call.ApiCall
import request.BaseRequest
import tap.response.JsonResponseParser
import tap.response.ResponseHandler
import token.TokenHolder
import ui.system.dispatchMain
import ui.system.runAsync
import util.ErrorChecks

internal object ConfigApi {

  internal fun fetchRealNameConfig(callback: LoginCallback<VerifyConfig>): Job = runAsync {
    val baseRequest = newRequest("/real-name/v1/get-global-config").applyTestParamsAndToken()
    val request = ApiCall(baseRequest, JsonResponseParser(parser = RealNameConfigParser), ResponseHandler(baseRequest.url))

    val response = ApiExecutor.execute(request)

    if (response.isSuccess) {
      val data = response.getOrThrow()

      // 缓存真名配置数据
      ComplianceSettingsCache.cacheRealNameConfig(data)
      ComplianceSettingsCache.setRealNameConfig(data)

      dispatchMain { callback.onSuccess(data) }
    }

    // Success and failure are exclusive, so at most one of the two blocks runs. The cache is read
    // here on the background coroutine. Any non-network error, or a missing cache entry, ends in
    // onFailure; a null message becomes the text "null".
    response.exceptionOrNull()?.let { throwable ->
      val cached = ComplianceSettingsCache.loadRealNameConfig()
      dispatchMain {
        if (cached != null && ErrorChecks.isNetworkError(throwable)) {
          ComplianceSettingsCache.setRealNameConfig(cached)
          callback.onSuccess(cached)
        } else {
          callback.onFailure(TapTapException(throwable.message.toString()))
        }
      }
    }
  }

  internal fun fetchUserAntiConfig(callback: LoginCallback<UserAntiConfig>): Job = runAsync {
    val token = TokenHolder.getToken()

    // Logs "***" when a token exists and "null" otherwise, so the access token itself never
    // reaches the log.
    Logger.debug("fetchUserAntiConfig: token=${token?.accessToken?.let { "***" }}")

    val params = mapOf("platform" to "android")

    val baseRequest = newRequest("/anti-addiction/v1/get-config-by-token")
      .addParams(params)
      .applyTestParamsAndToken()
    val request = ApiCall(baseRequest, JsonResponseParser(parser = UserAntiConfigParser), ResponseHandler(baseRequest.url))

    val response = ApiExecutor.execute(request)

    if (response.isSuccess) {
      val data = response.getOrThrow()

      // 缓存用户反沉迷配置
      ComplianceSettingsCache.cacheUserAntiConfig(data)
      // The config is stored in both the cache and TokenHolder before the callback is queued.
      TokenHolder.updateUserAntiConfig(data)

      dispatchMain { callback.onSuccess(data) }
    }

    response.exceptionOrNull()?.let { throwable ->
      dispatchMain {
        val cached = ComplianceSettingsCache.loadUserAntiConfig()

        // An auth error takes precedence: it notifies 9001 and calls neither onSuccess nor
        // onFailure. Otherwise a network error with a cached config reports that config as
        // success.
        if (ErrorChecks.isAuthError(throwable)) {
          TapComplianceInternal.notifyMessageInternal(9001)
        } else if (ErrorChecks.isNetworkError(throwable) && cached != null) {
          callback.onSuccess(cached)
        } else {
          callback.onFailure(TapTapException("fetch user anti config error, detail=$throwable"))
        }
      }
    }
  }

  /** Checks the age of the user holding the current token. */
  internal fun checkAge(callback: LoginCallback<AgeCheckResult>): Job =
    fetchWithToken("/anti-addiction/v1/check-age", AgeCheckResult.serializer(), callback)

  /** Fetches the compliance result of the user holding the current token. */
  internal fun fetchComplianceResult(callback: LoginCallback<RealNameResult>): Job =
    fetchWithToken("/anti-addiction/v1/compliance-result", RealNameResult.serializer(), callback)

  /**
   * GETs path with the token and decodes the data; the result or the failure reaches the callback
   * on the main thread.
   */
  private fun <T : Any> fetchWithToken(path: String, serializer: KSerializer<T>, callback: LoginCallback<T>): Job = runAsync {
    val baseRequest = newRequest(path).applyTestParamsAndToken()
    val parser = { element: JsonElement? ->
      element?.let {
        try {
          JsonProvider.codec().decodeFromJsonElement(serializer, it)
        } catch (e: Exception) {
          Logger.logError("TapJson", throwable = e)
          null
        }
      }
    }
    val request = ApiCall(baseRequest, JsonResponseParser(parser = parser), ResponseHandler(baseRequest.url))

    val response = ApiExecutor.execute(request)

    dispatchMain {
      response.onSuccess { callback.onSuccess(it) }
      response.onFailure { callback.onFailure(TapTapException(it.message.toString())) }
    }
  }

  private fun newRequest(path: String): BaseRequest = ComplianceHttp.client().createRequest(path)

  // Adds every entry as a query parameter
  private fun BaseRequest.addParams(params: Map<String, String>): BaseRequest {
    for ((key, value) in params) {
      addQuery(key, value)
    }
    // Returns the same instance so the builder calls can chain.
    return this
  }

  // Adds the test mode flag when enabled and the anti-addiction token header
  private fun BaseRequest.applyTestParamsAndToken(): BaseRequest {
    if (TapComplianceInternal.isTestMode()) {
      addQuery("test_mode", "1")
    }
    // Without a token the header is still sent, with an empty value.
    val token = TokenHolder.getToken()?.accessToken ?: ""
    return addHeader("X-TAP-Anti-Addiction-Token", token)
  }

  /**
   * A null element yields null. Decode exceptions are logged under "TapJson" and turned into null
   * instead of propagating.
   */
  private object RealNameConfigParser : (JsonElement?) -> VerifyConfig?{
    override fun invoke(element: JsonElement?): VerifyConfig? {
      return element?.let {
        try {
          JsonProvider.codec().decodeFromJsonElement<VerifyConfig>(it)
        } catch (e: Exception) {
          Logger.logError("TapJson", throwable = e)
          null
        }
      }
    }
  }

  /**
   * Same contract as RealNameConfigParser: a null element or a failed decode yields null.
   */
  private object UserAntiConfigParser : (JsonElement?) -> UserAntiConfig?{
    override fun invoke(element: JsonElement?): UserAntiConfig? {
      return element?.let {
        try {
          JsonProvider.codec().decodeFromJsonElement<UserAntiConfig>(it)
        } catch (e: Exception) {
          Logger.logError("TapJson", throwable = e)
          null
        }
      }
    }
  }
}
