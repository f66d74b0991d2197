/*
 * Turns compliance flow events (init, start, success, fail, cancel) into business-log tracking
 * calls. Each public report method builds a string map holding func_name and usually session_id,
 * merges in the caller's params, and encodes the map to one JSON string. It then hands that string
 * to reportBizLog under a single "args" key, with the event name as the action. The service is
 * fetched from Koin on first use, and the tracking logger is built from it lazily, so nothing
 * touches the service until a report is sent.
 */
package compliance

import bizlog.ComplianceLogger
import bizservice.ComplianceService
import json.JsonProvider
import kotlinx.serialization.encodeToString
import log.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

object ComplianceReporter : KoinComponent {
    /**
     * Resolved through Koin only on first access; the synchronized lazy stops concurrent first
     * reports from resolving it twice.
     */
    private val service: ComplianceService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { get<ComplianceService>() }
    /**
     * Nullable: if createLogger yields null, reports still reach complianceLog but are not
     * tracked.
     */
    private val logger: ComplianceLogger? by lazy {
        service.createLogger(
            "TapCompliance", "4.4.2"
        )
    }

    fun reportCancel(funcName: String, sessionId: String, params: Map<String, String>) {
        val argsMap = mutableMapOf<String, String>()
        argsMap["func_name"] = funcName
        argsMap["session_id"] = sessionId
        // Caller params are merged last, so a "session_id" key in params replaces the sessionId
        // argument.
        argsMap.putAll(params)
        val arg = try {
            JsonProvider.getCodec().encodeToString<Map<String, String>>(argsMap)
        } catch (e: Exception) {
            Logger.e("TapJson", throwable = e)
            null
        } ?: "json convert error"
        reportBizLog(
            "cancel", mapOf(
                "args" to arg
            )
        )
    }

    fun reportFail(
        funcName: String, sessionId: String, params: Map<String, String>, errorCode: Int?, errorMsg: String?
    ) {
        val argsMap = mutableMapOf<String, String>()
        argsMap["func_name"] = funcName
        argsMap["session_id"] = sessionId
        argsMap.putAll(params)
        // Error fields are written after params and override entries with the same keys; a null
        // code or message leaves its key absent.
        if (errorCode != null) {
            argsMap["error_code"] = errorCode.toString()
        }
        if (errorMsg != null) {
            argsMap["error_msg"] = errorMsg
        }
        val arg = try {
            JsonProvider.getCodec().encodeToString<Map<String, String>>(argsMap)
        } catch (e: Exception) {
            Logger.e("TapJson", throwable = e)
            null
        } ?: "json convert error"
        reportBizLog(
            "fail", mapOf(
                "args" to arg
            )
        )
    }

    fun reportInit() {
        val argsMap = mutableMapOf<String, String>()
        // Init carries no session, so the JSON holds only func_name, e.g. {"func_name":"init"}.
        argsMap["func_name"] = "init"
        val arg = try {
            JsonProvider.getCodec().encodeToString<Map<String, String>>(argsMap)
        } catch (e: Exception) {
            Logger.e("TapJson", throwable = e)
            null
        } ?: "json convert error"
        reportBizLog(
            "init", mapOf(
                "args" to arg
            )
        )
    }

    fun reportStart(funcName: String, sessionId: String, params: Map<String, String> = emptyMap()) {
        val argsMap = mutableMapOf<String, String>()
        argsMap["func_name"] = funcName
        argsMap["session_id"] = sessionId
        argsMap.putAll(params)
        val arg = try {
            JsonProvider.getCodec().encodeToString<Map<String, String>>(argsMap)
        } catch (e: Exception) {
            Logger.e("TapJson", throwable = e)
            null
        } ?: "json convert error"
        reportBizLog(
            "start", mapOf(
                "args" to arg
            )
        )
    }

    fun reportSuccess(funcName: String, sessionId: String, params: Map<String, String>) {
        val argsMap = mutableMapOf<String, String>()
        argsMap["func_name"] = funcName
        argsMap["session_id"] = sessionId
        argsMap.putAll(params)
        val arg = try {
            JsonProvider.getCodec().encodeToString<Map<String, String>>(argsMap)
        } catch (e: Exception) {
            Logger.e("TapJson", throwable = e)
            null
        } ?: "json convert error"
        reportBizLog(
            "success", mapOf(
                "args" to arg
            )
        )
    }

    private fun reportBizLog(action: String, params: Map<String, String>) {
        complianceLog("reportBizLog: action=$action, params=$params")
        // The safe call skips tracking when no logger was created.
        logger?.track(action, params)
    }
}
