/*
 * Applies the merged SDK options to the shared compliance settings when the SDK starts, unless the
 * region is global. The settings are written first. The init report is then sent, and the settings
 * are read back for the log line. Last, a static flag records success, and other code can query it
 * through the companion.
 */
package app.compliance;

import android.content.Context;

import com.taptap.sdk.core.TapTapRegion;

import compliance.ComplianceReporter;
import compliance.ComplianceSettings;

import log.Logger;

import options.MergedSdkOptions;

import sdk.ModuleInitializer;

public final class ComplianceInitializer implements ModuleInitializer {
    private static boolean complianceInitialized;
    public static final Companion Companion = new Companion();

    @Override
    public void initialize(Context context, MergedSdkOptions options) {
        // The global region is left without compliance setup
        if (options.getRegion() == TapTapRegion.GLOBAL) {
            return;
        }
        ComplianceSettings settings = ComplianceSettings.INSTANCE;
        settings.setShowSwitchAccount(options.isShowSwitchAccount());
        settings.setWithUserAgeInfo(options.isUseAgeRange());
        settings.setClientId(options.getClientId());
        settings.setRegionType(options.getRegion());
        ComplianceReporter.INSTANCE.reportInit();
        Logger.info(
                "TapComplianceLog",
                "TapCompliance init: " +
                        "showSwitchAccount=" + settings.getShowSwitchAccount() + ", " +
                        "withUserAgeInfo=" + settings.getWithUserAgeInfo() + ", " +
                        "clientId=" + settings.getClientId() + ", " +
                        "regionType=" + settings.getRegionType()
        );
        // Set only at the end of a non-global run, so it stays false for the global region and
        // whenever an earlier step throws.
        complianceInitialized = true;
    }

    public static final class Companion {
        private Companion() {}

        public final boolean getComplianceInitialized() {
            return complianceInitialized;
        }
    }
}
