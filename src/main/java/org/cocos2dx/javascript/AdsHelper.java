/*
 * Loads and shows rewarded videos and full-screen interstitials through TTAdSdk. Results go to the
 * game as strings through AdResultListener. init must run first: it builds both ad slots and
 * starts a preload of each. Each load callback stores the ad and attaches an interaction listener.
 * Closing an ad reports the result and preloads a replacement, so one ad of each kind is held at a
 * time. The reward flag is set during playback and read when the rewarded ad closes.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.common.AdsConfig;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsHelper {

    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static AdsHelper instance;
    private TTAdNative adNative;
    private AdSlot rewardSlot;
    private AdSlot interSlot;
    private AdResultListener videoListener;
    private AdResultListener fullScreenListener;
    /**
     * Null means no rewarded ad is ready. It is volatile because the delayed retry in showVideoAd
     * reads it from an executor thread.
     */
    private volatile TTRewardVideoAd rewardVideoAd;
    private TTFullScreenVideoAd fullScreenVideoAd;

    /**
     * Reset to false by each reward preload and set by onRewardArrived. Closing the ad reads it to
     * choose success 1 or 0.
     */
    private volatile boolean isRewardValid = false;

    public static AdsHelper getInstance() {
        if (instance == null) {
            instance = new AdsHelper();
        }
        return instance;
    }

    /**
     * Requires AppActivity.self to be set. Every show and preload uses adNative, so this must run
     * before them.
     */
    public void init() {
        adNative = TTAdSdk.getAdManager().createAdNative(AppActivity.self.getBaseContext());
        rewardSlot = new AdSlot.Builder()
                .setCodeId(AdsConfig.rewardID)
                .setAdLoadType(TTAdLoadType.PRELOAD)
                .build();
        interSlot = new AdSlot.Builder()
                .setCodeId(AdsConfig.interID)
                .setSupportDeepLink(true)
                .setAdLoadType(TTAdLoadType.PRELOAD)
                .build();
        preloadRewardVideoAd();
        preloadInterAd();
    }

    /**
     * Leaves adNative and the slots in place, so a later showVideoAd still falls back to
     * reloading.
     */
    public void onDestroy() {
        rewardVideoAd = null;
        videoListener = null;
        fullScreenVideoAd = null;
        fullScreenListener = null;
    }

    /**
     * With no ad loaded, nothing is shown and the listener is not called now. It is kept for the
     * close of a later ad.
     */
    public void showFullVideoAd(final AdResultListener listener) {
        fullScreenListener = listener;
        if (fullScreenVideoAd != null) {
            fullScreenVideoAd.showFullScreenVideoAd(AppActivity.self);
        } else {
            preloadInterAd();
        }
    }

    /**
     * With no ad, reports failure at once and retries the load after 3 seconds unless an ad has
     * arrived by then. shutdown still lets that delayed task run.
     */
    public void showVideoAd(AdResultListener listener) {
        videoListener = listener;
        if (rewardVideoAd == null) {
            listener.onAdOver("{\"success\":0,\"errMsg\":\"广告还未准备好\"}");
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            executor.schedule(() -> {
                if (rewardVideoAd == null) {
                    getInstance().preloadRewardVideoAd();
                }
            }, 3, TimeUnit.SECONDS);
            executor.shutdown();
        } else {
            rewardVideoAd.showRewardVideoAd(AppActivity.self);
        }
    }


    /**
     * Reward results are JSON with success 0 or 1 and sometimes errMsg. The interstitial close
     * passes plain text instead.
     */
    public interface AdResultListener {
        void onAdOver(final String result);
    }

    private void preloadRewardVideoAd() {
        // Clearing both first stops a consumed ad from being shown again while the load is
        // pending. It also stops the previous ad's reward from carrying over.
        isRewardValid = false;
        rewardVideoAd = null;
        adNative.loadRewardVideoAd(rewardSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d("findSeat", message + " 错误码：" + code);
                if (videoListener != null) {
                    // quote escapes the message, so a message containing a double quote still
                    // yields valid JSON.
                    videoListener.onAdOver("{\"success\":0,\"errMsg\":" + JSONObject.quote(message) + "}");
                }
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                Log.d("findSeat", "广告加载成功");
                // Stores the ad and attaches the listener that reports its close and rewards.
                setRewardAd(ad);
            }

            @Override
            public void onRewardVideoCached() {
                Log.d("findSeat", "取消");
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                Log.d("findSeat", "广告缓存成功");
            }
        });
    }

    private void preloadInterAd() {
        adNative.loadFullScreenVideoAd(interSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                setFullScreenVideoAd(ad);
            }

            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
            }
        });
    }

    private void setFullScreenVideoAd(TTFullScreenVideoAd ad) {
        fullScreenVideoAd = ad;
        ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
            }

            @Override
            public void onAdVideoBarClick() {
            }

            @Override
            public void onAdClose() {
                fullScreenListener.onAdOver("全屏插屏广告关闭");
                // Dropped and reloaded, so the next showFullVideoAd does not replay a consumed ad.
                fullScreenVideoAd = null;
                preloadInterAd();
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onSkippedVideo() {
            }
        });
    }

    private void setRewardAd(TTRewardVideoAd ad) {
        rewardVideoAd = ad;
        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

            @Override
            public void onAdShow() {
            }

            @Override
            public void onAdVideoBarClick() {
            }

            @Override
            public void onAdClose() {
                // Posted to the Cocos GL thread, so the listener and the reload run there rather
                // than on the ad callback thread.
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // If onRewardArrived(true) came first, the result is {"success":1}. If no
                        // reward arrived, it is success 0 with the failure errMsg.
                        int success = isRewardValid ? 1 : 0;
                        JSONObject res = new JSONObject();
                        try {
                            res.put("success", success);
                            if (!isRewardValid) {
                                res.put("errMsg", "奖励领取失败");
                            }
                        } catch (JSONException ignored) {
                        }
                        if (videoListener != null) {
                            videoListener.onAdOver(res.toString());
                        }
                        // Must come after the result is built, because preloading resets
                        // isRewardValid to false.
                        preloadRewardVideoAd();
                    }
                });
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onVideoError() {
                if (videoListener != null) {
                    videoListener.onAdOver("{\"success\":0,\"errMsg\":\"广告还未准备好\"}");
                }
                // Reloads, so a later show does not replay the failed ad.
                preloadRewardVideoAd();
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
            }

            @Override
            public void onRewardArrived(boolean rewardValid, int rewardType, Bundle extraInfo) {
                // Keeps only the latest value. It is read when the ad closes.
                isRewardValid = rewardValid;
            }

            @Override
            public void onSkippedVideo() {
            }
        });
    }
}
