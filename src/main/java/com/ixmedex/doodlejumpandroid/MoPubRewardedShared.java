/*
 * Fans the ad SDK's single rewarded-video listener out to one listener per ad unit id. One eagerly
 * created instance is installed as the SDK listener by initializeRewardedDelegate. Callers then
 * register a listener per ad unit, and each callback looks up the listener for its ad unit id and
 * forwards the event unchanged. Events for ad unit ids with no registered listener are dropped.
 */
package com.ixmedex.doodlejumpandroid;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.HashMap;
import java.util.Set;

public class MoPubRewardedShared implements MoPubRewardedVideoListener {
    /**
     * Created at class load, so every caller of getInstance shares this one object and its map.
     */
    private static MoPubRewardedShared sSharedDelegate = new MoPubRewardedShared();
    /**
     * Keyed by ad unit id, with one listener per key.
     */
    private HashMap<String, MoPubRewardedVideoListener> mRewardedListenerForAdUnit = new HashMap<String, MoPubRewardedVideoListener>();

    private boolean mIsInitialized = false;

    static public MoPubRewardedShared getInstance() {
        return sSharedDelegate;
    }

    /**
     * A second registration for the same id replaces the earlier listener.
     */
    public void registerRewardedVideoForAdUnit(String adUnitId, MoPubRewardedVideoListener listener) {
        mRewardedListenerForAdUnit.put(adUnitId, listener);
    }

    public void unregisterRewardedVideoForAdUnit(String adUnitId, MoPubRewardedVideoListener listener) {
        MoPubRewardedVideoListener registeredListener = mRewardedListenerForAdUnit.get(adUnitId);
        // Compared by identity, so an unregister from a listener that has since been replaced for
        // this id leaves the newer one registered.
        if (registeredListener == listener) {
            mRewardedListenerForAdUnit.remove(adUnitId);
        }
    }

    public void initializeRewardedDelegate() {
        // The flag keeps the SDK listener from being set more than once; registered listeners get
        // nothing through this class until this has run.
        if (!mIsInitialized) {
            MoPub.setRewardedVideoListener(this);
            mIsInitialized = true;
        }
    }

    @Override
    public void onRewardedVideoLoadSuccess(String adUnitId) {
        MoPubRewardedVideoListener listener = mRewardedListenerForAdUnit.get(adUnitId);
        // Events for an ad unit with no registered listener are dropped; the other single-id
        // callbacks below use the same lookup.
        if (listener != null) {
            listener.onRewardedVideoLoadSuccess(adUnitId);
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode moPubErrorCode) {
        MoPubRewardedVideoListener listener = mRewardedListenerForAdUnit.get(adUnitId);
        if (listener != null) {
            listener.onRewardedVideoLoadFailure(adUnitId, moPubErrorCode);
        }
    }

    @Override
    public void onRewardedVideoStarted(String adUnitId) {
        MoPubRewardedVideoListener listener = mRewardedListenerForAdUnit.get(adUnitId);
        if (listener != null) {
            listener.onRewardedVideoStarted(adUnitId);
        }
    }

    @Override
    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode moPubErrorCode) {
        MoPubRewardedVideoListener listener = mRewardedListenerForAdUnit.get(adUnitId);
        if (listener != null) {
            listener.onRewardedVideoPlaybackError(adUnitId, moPubErrorCode);
        }
    }

    @Override
    public void onRewardedVideoClosed(String adUnitId) {
        MoPubRewardedVideoListener listener = mRewardedListenerForAdUnit.get(adUnitId);
        if (listener != null) {
            listener.onRewardedVideoClosed(adUnitId);
        }
    }

    @Override
    public void onRewardedVideoClicked(String adUnitId) {
        MoPubRewardedVideoListener listener = mRewardedListenerForAdUnit.get(adUnitId);
        if (listener != null) {
            listener.onRewardedVideoClicked(adUnitId);
        }
    }

    @Override
    public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
        // One completion can name several ad units, and each registered listener receives the
        // whole set, so a listener registered under two ids in the set is called twice.
        for (String id : adUnitIds) {
            MoPubRewardedVideoListener listener = mRewardedListenerForAdUnit.get(id);
            if (listener != null) {
                listener.onRewardedVideoCompleted(adUnitIds, reward);
            }
        }
    }
}
