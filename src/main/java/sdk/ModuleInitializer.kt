package sdk

import android.content.Context
import modules.SdkComponent
import options.MergedSdkOptions

/**
 * A component that Bootstrap initialises once with the merged options.
 */
interface ModuleInitializer : SdkComponent {
    fun initialize(context: Context, options: MergedSdkOptions)
}
