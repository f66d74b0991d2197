/*
 * Keeps a gatekeeper config of two feature flags in memory, stored as JSON in private
 * SharedPreferences and refreshed from a server. initialize opens the preferences once and loads
 * the stored copy. It must run before loadCache or saveCache, which throw
 * TapSdkNotInitializedException otherwise. Until a config is loaded, both flags read as enabled.
 * queryGatekeeper posts the app's platform, package name and signature in a coroutine. It replaces
 * and persists the config on success or on an invalid_client OAuth error, and only in those two
 * cases invokes the caller's callback.
 */
package gatekeeper

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import call.AwaitRequest
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import http.HttpClient
import oauth.OAuthException
import json.JsonProvider
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.decodeFromJsonElement
import log.Logger
import org.json.JSONObject
import response.CallFactory
import tap.response.JsonResponseParser
import tap.response.ResponseHandler
import signature.SignatureHelper
import java.util.concurrent.atomic.AtomicBoolean

object GatekeeperManager {

    /**
     * compareAndSet in initialize lets only the first call open the preferences and load the
     * cache. Every later call returns at once.
     */
    private val initialized = AtomicBoolean(false)
    private lateinit var gatekeeperPref: SharedPreferences
    /**
     * Both flags are true here, so a missing or unreadable cache leaves features enabled.
     */
    private val defaultConfig = GatekeeperConfig(FeatureFlags(true, true))

    private var cachedConfig: GatekeeperConfig = defaultConfig
    /**
     * The HTTP client is built on the first queryGatekeeper call, not when the object loads.
     */
    private val coreInfo by lazy {
        HttpClient.builder("TapSDKCore", "4.4.2")
            .build()
    }

    /**
     * Null or empty keys are skipped. A null value is still passed to JSONObject.put, which
     * removes the key, so a null signature leaves "package_sign" out of the body.
     */
    private fun putJsonValueIfNotNull(obj: JSONObject, key: String?, value: Any?) {
        if (key.isNullOrEmpty()) return
        obj.put(key, value)
    }

    /**
     * The initialization check sits outside the try, so its exception reaches the caller.
     * Preference and decoding errors are only logged.
     */
    private fun loadCache() {
        checkInitialized()
        try {
            val cachedConfigJsonString = gatekeeperPref.getString("key_gatekeeper", "") ?: ""
            val config = if (cachedConfigJsonString.isNotEmpty()) {
                try {
                    JsonProvider.codec().decodeFromString<GatekeeperConfig>(cachedConfigJsonString)
                } catch (e: Exception) {
                    Logger.error("TapJson", throwable = e)
                    null
                }
            } else null
            // An empty stored string or a failed decode both end in defaultConfig.
            cachedConfig = config ?: defaultConfig
        } catch (t: Throwable) {
            Logger.error("TapGatekeeperManager", throwable = t)
        }
    }

    private fun checkInitialized() {
        if (!initialized.get()) {
            throw TapSdkNotInitializedException("The TapGatekeeperManager has not been initialized successfully")
        }
    }

    /**
     * If encoding fails, putString gets null, which SharedPreferences treats as removing the key.
     * The next load then falls back to defaultConfig. apply() writes asynchronously.
     */
    private fun saveCache() {
        checkInitialized()
        try {
            gatekeeperPref.edit().putString(
                "key_gatekeeper",
                try {
                    JsonProvider.codec().encodeToString(cachedConfig)
                } catch (e: Exception) {
                    Logger.error("TapJson", throwable = e)
                    null
                }
            ).apply()
        } catch (e: Exception) {
            Logger.error("TapGatekeeperManager", throwable = e)
        }

    }

    fun getCachedConfig(): GatekeeperConfig {
        return cachedConfig
    }

    fun initialize(context: Context) {
        if (!initialized.compareAndSet(false, true)) {
            return
        }
        Logger.info("TapTapSdk", "TapGatekeeper initialize start")
        gatekeeperPref = context.getSharedPreferences("com.taptap.sdk.GATEKEEPER_SETTING", Context.MODE_PRIVATE)
        loadCache()
        Logger.info("TapTapSdk", "TapGatekeeper initialize end\nGatekeeperCache = $cachedConfig")
    }

    /**
     * This is true only when featureFlags is non-null and flagA is true. Null featureFlags gives
     * false.
     */
    fun isFlagA(): Boolean = cachedConfig.featureFlags?.flagA == true

    fun isFlagB(): Boolean = cachedConfig.featureFlags?.flagB == true

    fun queryGatekeeper(context: Context, runnable: () -> Unit) {
        val obj = JSONObject().also {
            putJsonValueIfNotNull(it, "platform", "android")
            putJsonValueIfNotNull(it, "package_name", context.packageName)
            putJsonValueIfNotNull(it, "package_sign", SignatureHelper.sign(context))
        }
        val appScope = TapTapKit.tapApplicationScope

        // The request runs in the application coroutine scope, so this method returns before any
        // response. The runnable is invoked from the coroutine.
        appScope.launch {
            val requestBuilder = coreInfo
                .request("sdk-core/v1/gatekeeper")
                .jsonBody(obj)
                .responseHandler(ResponseHandler())

            val result = AwaitRequest(
                requestBuilder,
                JsonResponseParser { json ->
                    if (json != null) {
                        try {
                            JsonProvider.codec().decodeFromJsonElement<GatekeeperConfig?>(json)
                        } catch (e: Exception) {
                            Logger.error("TapJson", throwable = e)
                            null
                        }
                    } else null
                },
                CallFactory(requestBuilder.client())
            ).awaitResult(600L)
            result
                .onSuccess {
                    setCachedConfig(it)
                    saveCache()
                    Logger.info(
                        "TapTapSdk",
                        "Refreshes the startup status of the module based on the server configuration\n${getCachedConfig()}"
                    )
                    runnable()
                }
                .onFailure { throwable ->
                    if (throwable is OAuthException) {
                        throwable.detail().let {
                            if (it.code() == "invalid_client") {
                                setCachedConfig(GatekeeperConfig())
                                saveCache()
                                Log.e("TapTapSdk", it.description() ?: "invalid_client")
                                Toast.makeText(TapTapKit.context, it.message(), Toast.LENGTH_LONG).show()
                                runnable()
                            }
                        }
                    }
                }
        }
    }

    /**
     * This changes only the in-memory value. saveCache must follow for the change to survive a
     * restart.
     */
    fun setCachedConfig(value: GatekeeperConfig) {
        this.cachedConfig = value
    }
}
