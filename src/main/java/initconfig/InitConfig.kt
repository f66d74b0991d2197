/*
 * Carries the values given to SDK initialization. Builder starts every field at a default, and
 * build copies them into the config. The constructor is private, so only Builder can make one.
 */
package initconfig

import android.content.Context
import com.taptap.sdk.initializer.api.model.Language
import org.json.JSONObject

/**
 * The start-up values of TapTapSdk.init, with the context they came with.
 */
class InitConfig private constructor(
    val context: Context,
    val clientId: String,
    val clientToken: String,
    val region: Int,
    val channel: String?,
    val autoIAPEventEnabled: Boolean,
    val overrideBuiltInParameters: Boolean,
    val gameVersion: String?,
    val enableLog: Boolean,
    val properties: JSONObject?,
    val language: Language,
    val oaidCert: String?
) {
    class Builder(private val context: Context) {
        /**
         * Both start empty, and build does not check them, so an unset client id or token reaches
         * the config as an empty string.
         */
        private var clientId = ""
        private var clientToken = ""
        private var region = 0
        private var channel: String? = null
        private var autoIAPEventEnabled = false
        private var overrideBuiltInParameters = false
        private var gameVersion: String? = null
        private var enableLog = false
        private var properties: JSONObject? = null
        /**
         * AUTO unless set, the same value Language.fromCode gives for an unknown code.
         */
        private var language = Language.AUTO
        private var oaidCert: String? = null

        /**
         * Each setter returns the builder, so calls chain, and a repeated call keeps the last
         * value.
         */
        fun clientId(value: String) = apply { clientId = value }
        fun clientToken(value: String) = apply { clientToken = value }
        fun region(value: Int) = apply { region = value }
        fun channel(value: String?) = apply { channel = value }
        fun autoIAPEventEnabled(value: Boolean) = apply { autoIAPEventEnabled = value }
        fun overrideBuiltInParameters(value: Boolean) = apply { overrideBuiltInParameters = value }
        fun gameVersion(value: String?) = apply { gameVersion = value }
        fun enableLog(value: Boolean) = apply { enableLog = value }
        fun properties(value: JSONObject?) = apply { properties = value }
        fun language(value: Language) = apply { language = value }
        fun oaidCert(value: String?) = apply { oaidCert = value }

        /**
         * The argument order must match the constructor's. clientId and clientToken are both
         * String, and the two flags after channel are both Boolean, so a swap would still compile.
         */
        fun build() = InitConfig(
            context, clientId, clientToken, region, channel, autoIAPEventEnabled,
            overrideBuiltInParameters, gameVersion, enableLog, properties, language, oaidCert
        )
    }
}
