/*
 * Stand-in for the ad SDK's ad loader: a load fails through onError when no app id or code id was
 * given; otherwise it hands over a new ad that plays locally. Listeners are called later, on the
 * main looper.
 */
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

public class TTAdNative {

    private static final int ERROR_CODE = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        String error = TTAdSdk.loadError(slot);
        if (error != null) {
            handler.post(() -> listener.onError(ERROR_CODE, error));
            return;
        }
        TTRewardVideoAd ad = new TTRewardVideoAd();
        handler.post(() -> {
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached(ad);
        });
    }

    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
        String error = TTAdSdk.loadError(slot);
        if (error != null) {
            handler.post(() -> listener.onError(ERROR_CODE, error));
            return;
        }
        TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
        handler.post(() -> {
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached(ad);
        });
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }
}
