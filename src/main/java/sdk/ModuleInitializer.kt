package sdk

import android.content.Context
import modules.SdkComponent
import options.TapTapSdkOptions2

/**
 * A component that Bootstrap initialises once with the merged options.
 */
interface ModuleInitializer : SdkComponent {
    fun initialize(context: Context, options: TapTapSdkOptions2)
}
