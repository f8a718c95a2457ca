/*
 * Builds a translucent full-screen overlay that holds a MoPub banner with a close button above it,
 * and starts loading the banner at construction. The caller checks isReady, then show attaches the
 * overlay to the activity's content and remove detaches it; isPresented is true exactly while the
 * overlay has a parent. The close button and back press both detach it and report a dismissal to
 * the delegate. destroy reports a dismissal only if the overlay is showing, then releases the
 * views, after which show, remove and isPresented must not be called.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.drunsoft.burmaldjump.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

/**
 * Shows a MoPub banner as a dismissable full-screen overlay.
 * 
 */
public final class MopubBannerInterstitial implements View.OnClickListener, MoPubView.BannerAdListener {

    private MoPubView ad;
    private Activity activity;
    private RelativeLayout adContainer;
    private ImageButton exitButton;
    private MopubBannerInterstitialListener delegate;
    /**
     * False until the banner reports a load, and reset by a failure.
     */
    private boolean isAdvertisementAvailable = false;

    MopubBannerInterstitial(String adUnitId, Activity activity, MopubBannerInterstitialListener delegate) {
        this.activity = activity;
        this.delegate = delegate;
        isAdvertisementAvailable = false;

        ad = new MoPubView(activity);
        ad.setAdUnitId(adUnitId);
        // With autorefresh off, new content arrives only through refresh.
        ad.setAutorefreshEnabled(false);
        ad.setBannerAdListener(this);
        ad.loadAd();
        // A fixed id lets the close button's ABOVE rule refer to the banner.
        ad.setId(4501);
        
        adContainer = new RelativeLayout(activity);

        // ARGB black with alpha 0xA8, about 66% opaque, which dims the content behind the banner.
        adContainer.setBackgroundColor(0xA8000000);
        android.widget.RelativeLayout.LayoutParams paramsCenter = new android.widget.RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsCenter.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
        adContainer.addView(ad, paramsCenter);

        exitButton = new ImageButton(activity);
        exitButton.setImageResource(R.drawable.close);
        exitButton.setBackgroundColor(Color.TRANSPARENT);
        exitButton.setOnClickListener(this);
        android.widget.RelativeLayout.LayoutParams paramsRight = new android.widget.RelativeLayout.LayoutParams(		
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The button sits directly above the banner, against the right edge.
        paramsRight.addRule(android.widget.RelativeLayout.ABOVE, ad.getId());
        paramsRight.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT);
        adContainer.addView(exitButton, paramsRight);
    }

    /**
     * Sets the keywords for ad targeting.
     * 
     * @param keywords The keyword string.
     */    
    public void setKeywords(String keywords) {
    	ad.setKeywords(keywords);
    }
    
    public void destroy() {
        // Checked before remove, since isPresented turns false once the overlay is detached.
        if (isPresented() && delegate != null) {
            delegate.onMopubBannerInterstitalDismissed(this);
        }
        remove();
        if (adContainer != null) {
        	adContainer.removeAllViews();
        }
        if (ad != null) {
            ad.destroy();
            ad = null;
        }
        delegate = null;
        adContainer = null;
        exitButton = null;
        activity = null;
    }
    
    public void show() {
        // Skipping an overlay that is already attached avoids adding a view that has a parent,
        // which Android rejects with an exception.
        if (adContainer.getParent() == null) {
            exitButton.requestLayout();
            activity.addContentView(adContainer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void onBackPressed() {
        // Dismissal is reported even if the overlay was not showing.
        remove();
        if (delegate != null) {
            delegate.onMopubBannerInterstitalDismissed(this);
        }
    }

    public void onPause() {
        if (ad != null) {
            // TODO: Mopub Ad Pause
        }
    }

    public void onResume() {
        if (ad != null) {
            // TODO: Mopub Ad Resume
        }
    }

    public void onClick(View src) {
        remove();
        if (delegate != null) {
            delegate.onMopubBannerInterstitalDismissed(this);
        }
    }
    
    public void refresh() {
        if (ad != null) { 
        	// Reloads the banner; isReady keeps its old value until the next load or failure
        	// callback.
        	ad.forceRefresh();
        }
    }
    
    public void remove() {
        // Does nothing when the overlay is not attached.
        if (adContainer.getParent() != null) {
            ViewGroup parent = (ViewGroup) adContainer.getParent();
            parent.removeView(adContainer);
        }
    }
    
    public boolean isPresented() {
        return adContainer.getParent() != null;
    }

    /**
     * checks if banner advertisement is available. If this method returns true then you can display ad.
     */
    public boolean isReady() {
        return isAdvertisementAvailable;
    }

    public void onBannerLoaded(MoPubView banner) {
        isAdvertisementAvailable = true;
    }

    public void onBannerFailed(MoPubView banner, MoPubErrorCode error) {
        // Load success sets only the flag, while failure also tells the delegate, so callers learn
        // of success by polling isReady.
        isAdvertisementAvailable = false;
        if (delegate != null) {
            delegate.onMopubBannerInterstitialFailedToLoad(this);
        }
    }

    public void onBannerClicked(MoPubView banner) {
    }

    public void onBannerExpanded(MoPubView banner) {
    }

    public void onBannerCollapsed(MoPubView banner) {
    }

    public interface MopubBannerInterstitialListener {
        void onMopubBannerInterstitalDismissed(MopubBannerInterstitial sender);
        void onMopubBannerInterstitialFailedToLoad(MopubBannerInterstitial sender);
    }
}
