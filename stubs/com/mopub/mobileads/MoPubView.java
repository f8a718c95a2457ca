package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the MoPub ad network's banner view (the network is not rebuilt here): a blank view
 * of banner height. loadAd and forceRefresh load at once: the listener hears onBannerLoaded, or
 * onBannerFailed when no ad unit is set, on the main thread. After destroy() it hears nothing.
 */
public class MoPubView extends FrameLayout {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
    }

    private String adUnitId;
    private BannerAdListener listener;

    public MoPubView(Context context) {
        super(context);
        setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** The blank banner is never refreshed by itself, so there is nothing to switch. */
    public void setAutorefreshEnabled(boolean enabled) {
    }

    /** The blank banner is not targeted, so keywords change nothing. */
    public void setKeywords(String keywords) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (adUnitId == null || adUnitId.length() == 0) {
                listener.onBannerFailed(this, MoPubErrorCode.NO_AD_UNIT);
            } else {
                listener.onBannerLoaded(this);
            }
        });
    }

    public void forceRefresh() {
        loadAd();
    }

    public void destroy() {
        listener = null;
    }
}
