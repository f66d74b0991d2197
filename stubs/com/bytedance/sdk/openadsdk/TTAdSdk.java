/*
 * Stand-in for the ad SDK's entry point (no ad network): keeps the config that init gets, so loads
 * can fail when no app id was given.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {

    private static final TTAdManager adManager = new TTAdManager();
    private static TTAdConfig config;

    public static boolean init(Context context, TTAdConfig config) {
        TTAdSdk.config = config;
        return !isEmpty(config.getAppId());
    }

    public static TTAdManager getAdManager() {
        return adManager;
    }

    /**
     * The message of the error a load with this slot gets, or null when the load can succeed.
     */
    static String loadError(AdSlot slot) {
        if (config == null || isEmpty(config.getAppId())) {
            return "app id is empty";
        }
        if (isEmpty(slot.getCodeId())) {
            return "code id is empty";
        }
        return null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
