package com.mopub.common;

import android.os.Handler;
import android.os.Looper;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the MoPub ad network's rewarded videos (the network is not rebuilt here). A video
 * loads at once when asked for an ad unit; shown, it plays started, completed and closed in order
 * on the main thread, and must be loaded again to be shown again. Every callback goes to the one
 * listener set last.
 */
public final class MoPub {
    private static MoPubRewardedVideoListener listener;
    private static final Set<String> loaded = new HashSet<String>();

    private MoPub() {
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void loadRewardedVideo(final String adUnitId) {
        onMainThread(() -> {
            if (adUnitId == null || adUnitId.length() == 0) {
                listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_AD_UNIT);
            } else {
                loaded.add(adUnitId);
                listener.onRewardedVideoLoadSuccess(adUnitId);
            }
        });
    }

    public static void showRewardedVideo(final String adUnitId) {
        onMainThread(() -> {
            if (!loaded.remove(adUnitId)) {
                listener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.NOT_LOADED);
                return;
            }
            listener.onRewardedVideoStarted(adUnitId);
            listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward());
            listener.onRewardedVideoClosed(adUnitId);
        });
    }

    /** Runs the callback later on the main thread, if a listener is set by then. */
    private static void onMainThread(final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                callback.run();
            }
        });
    }
}
