/*
 * Fetches a TapTap user's profile and exchanges or refreshes OAuth access tokens over HTTPS,
 * picking hosts by region and by the kit's dev flag. Each public call launches a coroutine on the
 * shared IO scope. That coroutine runs an ApiCall through execute, with a JSON parser for the
 * expected type. Results come back only through callbacks: fetchProfile and loginWithCode report a
 * fixed TapTapException on failure, while refreshToken passes on the original throwable. Two
 * lazily built HttpClient instances split traffic between the API host and the OAuth host.
 */
package login.net

import android.net.Uri
import android.os.Build
import com.taptap.sdk.core.TapTapRegion
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.exception.TapTapException
import http.HttpClient
import tap.call.ApiExecutor.execute
import tap.call.ApiCall
import tap.response.JsonResponseParser
import tap.response.RequestBodyFactory
import tap.response.ResponseHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import callback.LoginCallback
import login.UserSession
import account.AccessToken
import login.bean.UserProfile
import device.DeviceInfo
import json.JsonProvider
import auth.RequestSigner
import log.Logger

/**
 * clientId goes out with every request, as a query parameter for profiles and as a form field for
 * tokens.
 */
class NetworkClient(
    private val clientId: String,
    private val region: Int  // 0 = CN hosts, otherwise global hosts
) {
    /**
     * The SupervisorJob lets one failed request coroutine end without cancelling others on the
     * scope; nothing here cancels the scope, so launched work outlives the client instance.
     */
    companion object {
        private const val TAG = "TapHttp"
        /**
         * Sent both as the HttpClient version and as the "version" form field in loginWithCode, so
         * changing it affects both.
         */
        private const val APP_VERSION = "4.4.2"

        // Shared by all client instances
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    /**
     * Recomputed on each call, so fetchProfile's URL follows the current isRND() value, while
     * apiClient reads the host only once.
     */
    private fun apiHost(): String {
        val isCn = region == TapTapRegion.CN
        // Dev hosts are used whenever TapTapKit.isRND() is true, whatever the region.
        return if (TapTapKit.isRND()) {
            if (isCn) "api-dev-cn.example" else "api-dev-global.example"
        } else {
            if (isCn) "api-cn.example" else "api-global.example"
        }
    }

    /**
     * Same selection as apiHost but for the OAuth server; oauthClient reads it once when first
     * built.
     */
    fun oauthHost(): String {
        val isCn = region == TapTapRegion.CN
        return if (TapTapKit.isRND()) {
            if (isCn) "auth-dev-cn.example" else "auth-dev-global.example"
        } else {
            if (isCn) "auth-cn.example" else "auth-global.example"
        }
    }

    /** GET /account/basic-info/v1 or /account/profile/v1 */
    fun fetchProfile(
        accessToken: AccessToken,
        callback: NetworkCallback<UserProfile>
    ) {
        // A token whose scopes include "public_profile" reads the profile endpoint; any other
        // token, including one with no scopes, gets basic info.
        val profilePath = if (accessToken.scopes.contains("public_profile")) {
            "/account/profile/v1"
        } else {
            "/account/basic-info/v1"
        }

        scope.launch {
            // The full URL is built here because the same string is signed below, so both must
            // match exactly.
            val url = Uri.Builder()
                .scheme("https")
                .authority(apiHost())
                .path(profilePath)
                .appendQueryParameter("client_id", clientId)
                .build()
                .toString()

            // The signature covers URL, method GET, token and macKey, so editing the URL after
            // this breaks it; a null signature is sent as an empty header value.
            val request = apiClient.newRequest(url)
                .header("Authorization", RequestSigner.sign(
                    url,
                    "GET",
                    accessToken.token,
                    accessToken.macKey,
                ) ?: "")
                .withBodyFactory(RequestBodyFactory())

            // onSuccess receives the parsed profile; the returned Result is then checked only for
            // an exception.
            val result = execute(
                call = ApiCall(
                    request = request,
                    bodyParser = JsonResponseParser { element: JsonElement? ->
                        if (element == null) {
                            null
                        } else {
                            // Decoding errors are logged under "TapJson" and become null instead
                            // of escaping the parser.
                            try {
                                JsonProvider.json.decodeFromJsonElement<UserProfile>(element)
                            } catch (e: Exception) {
                                Logger.logThrowable("TapJson", throwable = e)
                                null
                            }
                        }
                    },
                    responseHandler = ResponseHandler(request.options())
                ),
                onSuccess = { profile ->
                    callback.onSuccess(profile)
                },
            )
            // The cause is logged with TAG, then replaced by a fixed message, so the callback
            // never sees it.
            result.exceptionOrNull()?.let { e ->
                Logger.e(TAG, e)
                callback.onFailure(TapTapException("Fail to fetch profile"))
            }
        }
    }

    /** /oauth2/v1/token — exchanges an authorization code for a token */
    fun loginWithCode(
        code: String,
        codeVerifier: String,
        callback: LoginCallback<AccessToken>
    ) {
        // Form fields for the authorization-code grant; code_verifier completes the PKCE exchange
        // for this code.
        val body: Map<String, String> = HashMap<String, String>().apply {
            put("client_id", clientId)
            put("grant_type", "authorization_code")
            put("secret_type", "hmac-sha-1")
            put("code", code)
            put("redirect_uri", "appauth://authorize")
            put("code_verifier", codeVerifier)
            put("version", APP_VERSION)
            put("platform", "android")
            // device_id joins manufacturer and model with one space, e.g. "Google" and "Pixel 7"
            // give "Google Pixel 7"; the map becomes a JSON string so it fits a string form value.
            val deviceInfo = HashMap<String, String>().apply {
                put("device_id", "${Build.MANUFACTURER} ${Build.MODEL}")
                put("uuid", DeviceInfo.getUuid())
            }
            val info: String? = try {
                JsonProvider.json.encodeToString(deviceInfo)
            } catch (e: Exception) {
                Logger.logThrowable("TapJson", throwable = e)
                null
            }
            // If encoding fails, info is still sent as an empty string and the request proceeds.
            put("info", info ?: "")
        }

        scope.launch {
            // The relative path resolves against whatever host oauthClient captured on first use.
            val request = oauthClient.post("/oauth2/v1/token", body).withBodyFactory(RequestBodyFactory())
            execute(
                call = ApiCall(
                    request = request,
                    bodyParser = JsonResponseParser { element: JsonElement? ->
                        if (element == null) {
                            null
                        } else {
                            try {
                                JsonProvider.json.decodeFromJsonElement<AccessToken>(element)
                            } catch (e: Exception) {
                                Logger.logThrowable("TapJson", throwable = e)
                                null
                            }
                        }
                    },
                    responseHandler = ResponseHandler(request.options())
                ),
                onSuccess = { token ->
                    callback.onSuccess(token)
                },
            ).let { result ->
                if (result.exceptionOrNull() != null) {
                    // Only the presence of an exception matters; the cause is neither logged nor
                    // passed on.
                    callback.onFailure(TapTapException("Fail to fetch token"))
                }
            }
        }
    }

    /** /oauth2/v1/token — refreshes the current user's token */
    fun refreshToken(
        onSuccess: (AccessToken) -> Unit,
        onFail: (Throwable) -> Unit
    ) {
        // With no current account the method returns at once and neither callback runs.
        val user = UserSession.getCurrentAccount() ?: return
        val body: Map<String, String> = HashMap<String, String>().apply {
            put("client_id", clientId)
            put("grant_type", "refresh_token")
            // The current access token itself is sent as "token", hinted as an access_token.
            put("token", user.accessToken.token)
            put("token_type_hint", "access_token")
            val deviceInfo = HashMap<String, String>().apply {
                put("device_id", "${Build.MANUFACTURER} ${Build.MODEL}")
                put("uuid", DeviceInfo.getUuid())
            }
            val info: String? = try {
                JsonProvider.json.encodeToString(deviceInfo)
            } catch (e: Exception) {
                Logger.logThrowable("TapJson", throwable = e)
                null
            }
            put("info", info ?: "")
        }

        scope.launch {
            val request = oauthClient.post("/oauth2/v1/token", body).withBodyFactory(RequestBodyFactory())
            // Unlike the other calls, failures reach onFail with the original throwable.
            execute(
                call = ApiCall(
                    request = request,
                    bodyParser = JsonResponseParser { element: JsonElement? ->
                        if (element == null) {
                            null
                        } else {
                            try {
                                JsonProvider.json.decodeFromJsonElement<AccessToken>(element)
                            } catch (e: Exception) {
                                Logger.logThrowable("TapJson", throwable = e)
                                null
                            }
                        }
                    },
                    responseHandler = ResponseHandler(request.options())
                ),
                onSuccess = { token -> onSuccess(token) }
            ).let { result ->
                result.exceptionOrNull()?.let { e ->
                    onFail(e)
                }
            }
        }
    }

    /**
     * Built on first access, so the host is fixed for this client's life even if isRND() changes
     * later; both clients use the "TapLogin" name, APP_VERSION and a new ClientConfigurer.
     */
    private val apiClient: HttpClient by lazy {
        HttpClient.builder(
            "TapLogin",
            APP_VERSION,
        )
            .host(apiHost())
            .configure(ClientConfigurer())
            .build()
    }

    /**
     * Backs both token calls, resolving its host once through oauthHost().
     */
    private val oauthClient: HttpClient by lazy {
        HttpClient.builder("TapLogin", APP_VERSION)
            .host(oauthHost())
            .configure(ClientConfigurer())
            .build()
    }
}
