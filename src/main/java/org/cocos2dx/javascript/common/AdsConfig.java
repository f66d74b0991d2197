/*
 * Holds the app ID and the banner, interstitial and reward ad unit IDs as static strings that are
 * not final, so they can be reassigned.
 */
package org.cocos2dx.javascript.common;

public class AdsConfig {

    // 应用 Appid
    public static  String appID = "YOUR_APP_ID";

    // 横幅信息流ID
    public static  String bannerID = "YOUR_BANNER_ID";

    // 插屏信息流ID
    public static  String interID = "YOUR_INTERSTITIAL_ID";

    // 激励广告ID
    public static  String rewardID = "YOUR_REWARD_ID";
}
