/*
 * Sends login lifecycle events to a tracker that the injected repository creates on the first
 * report. Each public method packs its fields into a string map and serializes it to a JSON string
 * under "args". If encoding throws, a fixed error text is sent instead. The action name and params
 * then go to reportBizLog, which logs them and forwards them to the tracker.
 */
package login

import core.AccountRepository
import json.JsonProvider
import kotlinx.serialization.encodeToString
import log.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tracker.TrackerClient

internal object LoginReporter : KoinComponent {
    private val repository: AccountRepository by inject()
    /**
     * This is created once, on first access. If the repository returns null, events are only
     * logged and never sent.
     */
    private val tracker: TrackerClient? by lazy {
        repository.createTracker("TapLogin", "4.4.2")
    }

    fun reportInit() {
        val map = mutableMapOf("func_name" to "init")
        val args = try {
            JsonProvider.json.encodeToString<Map<String, String>>(map)
        } catch (e: Exception) {
            Logger.error("TapJson", throwable = e)
            null
        }
        // Unlike the other reports, init sends only the function name, with no session id.
        reportBizLog("init", mapOf("args" to (args ?: "json convert error")))
    }

    fun reportAuthorizationCodeSuccess(ctxString: String) {
        // The context string is sent as given, without JSON wrapping.
        reportBizLog("authorizationCodeSuccess", mapOf("ctx" to ctxString))
    }

    fun reportSuccess(funcName: String, sessionId: String, params: Map<String, String>) {
        val linkedHashMap = LinkedHashMap<String, String>()
        linkedHashMap["func_name"] = funcName
        linkedHashMap["session_id"] = sessionId
        // Insertion order keeps func_name and session_id first. A params entry with either key
        // replaces that value in place.
        linkedHashMap.putAll(params)
        val args = try {
            JsonProvider.json.encodeToString<Map<String, String>>(linkedHashMap)
        } catch (e: Exception) {
            Logger.error("TapJson", throwable = e)
            null
        }
        reportBizLog("success", mapOf("args" to (args ?: "json convert error")))
    }

    fun reportFail(funcName: String, sessionId: String, params: Map<String, String>, errorCode: Int?, errorMsg: String?) {
        val linkedHashMap = LinkedHashMap<String, String>()
        linkedHashMap["func_name"] = funcName
        linkedHashMap["session_id"] = sessionId
        linkedHashMap.putAll(params)
        // Error fields are added after params, so they override params entries with the same name.
        // For example, errorCode 500 is stored as "500".
        if (errorCode != null) {
            linkedHashMap["error_code"] = errorCode.toString()
        }
        if (errorMsg != null) {
            linkedHashMap["error_msg"] = errorMsg
        }
        val args = try {
            JsonProvider.json.encodeToString<Map<String, String>>(linkedHashMap)
        } catch (e: Exception) {
            Logger.error("TapJson", throwable = e)
            null
        }
        reportBizLog("fail", mapOf("args" to (args ?: "json convert error")))
    }

    fun reportCancel(funcName: String, sessionId: String, params: Map<String, String>) {
        val linkedHashMap = LinkedHashMap<String, String>()
        linkedHashMap["func_name"] = funcName
        linkedHashMap["session_id"] = sessionId
        linkedHashMap.putAll(params)
        val args = try {
            JsonProvider.json.encodeToString<Map<String, String>>(linkedHashMap)
        } catch (e: Exception) {
            Logger.error("TapJson", throwable = e)
            null
        }
        reportBizLog("cancel", mapOf("args" to (args ?: "json convert error")))
    }

    private fun reportBizLog(action: String, params: Map<String, String>) {
        Logger.info("TapLoginLog", "reportBizLog: action=$action, params=$params")
        tracker?.report(action, params)
    }
}
