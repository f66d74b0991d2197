/*
 * Starts the ad, TapTap and login SDKs from SplashUtil's OnFinish rather than from onCreate: the
 * ad SDK and AdsHelper first, then TapTapSdk with compliance options, then LoginManager.
 * Permission answers are handed back to SplashUtil, and AdsHelper is shut down in onDestroy.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.taptap.sdk.compilance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapRegion;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;

import login.LoginManager;

import org.cocos2dx.javascript.common.AdsConfig;
import org.cocos2dx.javascript.utils.SplashUtil;

public class AppActivity extends Activity {

    // SDK 的 Client ID 与 Client Token
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_TOKEN = "YOUR_CLIENT_TOKEN";

    /**
     * Static handle to the latest instance, assigned in onCreate right after super.onCreate.
     */
    public static AppActivity self;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        // The SDKs start only after consent and the permission step.
        SplashUtil.show(this, true, new SplashUtil.Listener() {
            @Override
            public boolean OnPrivacyReject() {
                return false;
            }

            @Override
            public boolean OnPermissionReject() {
                return true;
            }

            @Override
            public void OnFinish() {
                TTAdSdk.init(getApplicationContext(), new TTAdConfig.Builder().appId(AdsConfig.appID).build());
                AdsHelper.getInstance().init();
                // TapTapSdk and LoginManager get the same CLIENT_ID and TapTapRegion.CN, so keep
                // both calls in step when changing either.
                TapTapSdk.init(getApplicationContext(), new TapTapSdkOptions(CLIENT_ID, CLIENT_TOKEN, TapTapRegion.CN), new TapTapComplianceOptions());
                LoginManager.instance.init(CLIENT_ID, TapTapRegion.CN);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The system delivers permission results to the activity, so SplashUtil only sees them
        // through this call.
        SplashUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // AdsHelper is released before super.onDestroy, while the activity is still alive.
        AdsHelper.getInstance().onDestroy();
        super.onDestroy();
    }
}
