/*
 * Starts the SDK from one InitConfig and a list of option texts. The only way to get an instance
 * is initialize, and nothing runs until start is called. start begins the kit and then starts Koin
 * with the initializer, compliance, DB and GID modules. It merges the option texts into the
 * MergedSdkOptions published as current, applies the language and any OAID cert, and runs the DB,
 * GID and compliance initializers in that order. It ends by initialising and querying the
 * gatekeeper.
 */
package startup

import com.taptap.sdk.compilance.di.ComplianceModuleFactory
import com.taptap.sdk.db.event.di.DBModuleFactory
import com.taptap.sdk.gid.di.GidModuleFactory
import com.taptap.sdk.initializer.di.InitializerModuleFactory
import com.taptap.sdk.kit.internal.TapTapKit
import deviceid.OaidProvider
import gatekeeper.GatekeeperManager
import initconfig.InitConfig
import localization.LanguageSettings
import log.Logger
import modules.ModuleName
import modules.SdkComponent
import options.MergedSdkOptions
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named
import sdk.ModuleInitializer

/**
 * Starts the SDK: Koin with every module, then each module's initializer and the gatekeeper.
 */
class Bootstrap private constructor(
    private val config: InitConfig,
    private val options: List<String>
) {

    fun start() {
        val context = config.context
        TapTapKit.startInitialize(context)
        val factories = listOf(InitializerModuleFactory(), ComplianceModuleFactory(), DBModuleFactory(), GidModuleFactory())
        // startKoin throws when a global Koin is already running, so a second start in the same
        // process fails here, before any initializer runs.
        val koin = startKoin { modules(factories.map { it.create() }) }.koin
        // current is set before the initializers run, so code they call can already read the
        // merged options.
        val sdkOptions = mergeOptions().also { current = it }
        LanguageSettings.setLanguage(config.language.code)
        config.oaidCert?.let { OaidProvider.instance.storeOaidCert(it) }
        // The event store opens first, so the other modules' start-up events are kept.
        for (name in listOf(ModuleName.DB, ModuleName.GID, ModuleName.COMPLIANCE)) {
            // getOrNull returns null when no module binds a component under that name, and
            // components that are not ModuleInitializer are skipped, so a missing module is
            // silently passed over.
            val component = koin.getOrNull<SdkComponent>(named(name))
            if (component is ModuleInitializer) {
                // A failing initializer is only logged; the loop goes on, so the later modules and
                // the gatekeeper still start.
                try {
                    component.initialize(context, sdkOptions)
                } catch (e: Exception) {
                    Logger.error(TAG, "$name init failed", e)
                }
            }
        }
        GatekeeperManager.initialize(context)
        // The query's result is ignored here; the empty callback only satisfies the signature.
        GatekeeperManager.queryGatekeeper(context) {}
    }

    /**
     * The compliance flags come from the option texts that are JSON; a missing key keeps the
     * compliance options' default.
     */
    private fun mergeOptions(): MergedSdkOptions {
        // These starting values are kept when no text sets the key, and each later JSON text
        // overrides earlier ones. For example, {"useAgeRange":false}, then "abc", then
        // {"useAgeRange":true} ends with true, because "abc" is skipped.
        var showSwitchAccount = false
        var useAgeRange = true
        for (text in options) {
            val json = try {
                JSONObject(text)
            } catch (e: JSONException) {
                continue
            }
            showSwitchAccount = json.optBoolean("showSwitchAccount", showSwitchAccount)
            useAgeRange = json.optBoolean("useAgeRange", useAgeRange)
        }
        return MergedSdkOptions(
            config.clientId, config.clientToken, config.region, config.channel, config.gameVersion,
            config.autoIAPEventEnabled, config.overrideBuiltInParameters, config.properties,
            config.oaidCert, config.enableLog, config.language, useAgeRange, showSwitchAccount, false
        )
    }

    companion object {
        private const val TAG = "TapTapSdk"

        /** The merged options of the last start; null before TapTapSdk.init. */
        var current: MergedSdkOptions? = null
            private set

        /**
         * Only builds the instance; start must be called on it to do anything.
         */
        fun initialize(config: InitConfig, options: List<String>) = Bootstrap(config, options)
    }
}
