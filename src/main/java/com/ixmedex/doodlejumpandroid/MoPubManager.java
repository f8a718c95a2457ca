package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.util.Log;

import com.jirbo.adcolony.AdColonyVideoAd;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.Set;

/**
 * Answers the engine's ad requests (30, 31) with the ad kinds of its AdType profile: the banner
 * overlay, the AdColony video and the rewarded video. A kind is offered only when its bit is in
 * the profile and its ad is ready.
 */
public class MoPubManager implements MessageHandler, MopubBannerInterstitial.MopubBannerInterstitialListener, MoPubRewardedVideoListener
{
    // Placeholder ids: the ad networks are stand-ins here.
    static final String BANNER_AD_UNIT_ID = "banner-interstitial";
    static final String REWARDED_AD_UNIT_ID = "rewarded-video";
    static final String ADCOLONY_ZONE_ID = "video-interstitial";

    /**
     * The kinds in the order a show tries them. Interstitial has no ad class, so it is never ready
     * and is left out.
     */
    private static final int[] KINDS = { AdType.BannerInterstitial, AdType.VideoInterstitial, AdType.VideoGiftInterstitial };

    /**
     * Set by MainActivity when the storage permission is missing: the profile then lacks the video
     * kinds until startVideoInterstitials.
     */
    public boolean noPermissionsForVideoInterstitials = false;

    private Activity activity;
    private int adTypes;
    private MopubBannerInterstitial bannerInterstitial = null;
    private AdColonyVideoAd adColonyVideoAd = null;
    private AdColonyListener adColonyListener = null;
    private volatile boolean rewardedVideoReady = false;

    public MoPubManager(Activity activity, int adTypes)
    {
        this.activity = activity;
        this.adTypes = adTypes;

        if (AdType.HasBannerInterstitial(adTypes))
        {
            bannerInterstitial = new MopubBannerInterstitial(BANNER_AD_UNIT_ID, activity, this);
        }
        // A profile with video kinds comes with the storage permission, so they load now.
        if (AdType.HasVideoInterstitial(adTypes) || AdType.HasVideoGiftInterstitial(adTypes))
        {
            startVideoInterstitials();
        }
    }

    /**
     * Called on the main thread once the storage permission is granted. Gives the profile back the
     * video kinds it lacked for want of the permission, and starts loading them.
     */
    public void startVideoInterstitials()
    {
        if (noPermissionsForVideoInterstitials)
        {
            adTypes |= AdType.VideoInterstitial | AdType.VideoGiftInterstitial;
            noPermissionsForVideoInterstitials = false;
        }

        if (AdType.HasVideoInterstitial(adTypes) && adColonyVideoAd == null)
        {
            loadVideoInterstitial();
        }

        if (AdType.HasVideoGiftInterstitial(adTypes))
        {
            // The shared delegate hands this manager the events of its ad unit only.
            MoPubRewardedShared.getInstance().initializeRewardedDelegate();
            MoPubRewardedShared.getInstance().registerRewardedVideoForAdUnit(REWARDED_AD_UNIT_ID, this);
            MoPub.loadRewardedVideo(REWARDED_AD_UNIT_ID);
        }
    }

    /**
     * Each video ad plays once. Its AdColonyListener (made on the main thread, where it posts)
     * sends 33 or 34 when it ends.
     */
    private void loadVideoInterstitial()
    {
        adColonyVideoAd = new AdColonyVideoAd(ADCOLONY_ZONE_ID);
        adColonyListener = new AdColonyListener(adColonyVideoAd);
    }

    private boolean isReady(int adType)
    {
        switch (adType)
        {
            case AdType.BannerInterstitial:
                return bannerInterstitial != null && bannerInterstitial.isReady() && !bannerInterstitial.isPresented();
            case AdType.VideoInterstitial:
                return adColonyVideoAd != null && adColonyVideoAd.isReady();
            case AdType.VideoGiftInterstitial:
                return rewardedVideoReady;
        }
        return false;
    }

    /**
     * The first kind within ad_type that the profile holds and whose ad is ready, else Unknown.
     */
    private int firstReady(int ad_type)
    {
        for (int kind : KINDS)
        {
            if ((ad_type & adTypes & kind) != 0 && isReady(kind))
            {
                return kind;
            }
        }
        return AdType.Unknown;
    }

    /**
     * Runs on the main thread. The engine gets 32 as the ad appears: the rewarded video sends it
     * when it starts.
     */
    private void show(int adType)
    {
        // -6 may have come between the engine's request and this.
        if (activity == null)
        {
            return;
        }

        switch (adType)
        {
            case AdType.BannerInterstitial:
                bannerInterstitial.show();
                break;
            case AdType.VideoInterstitial:
                adColonyVideoAd.show();
                loadVideoInterstitial();
                break;
            case AdType.VideoGiftInterstitial:
                rewardedVideoReady = false;
                MoPub.showRewardedVideo(REWARDED_AD_UNIT_ID);
                return;
        }
        NotificationCenter.sendMessage(Messages.Msg_Ad_WillAppear, null, 0, 0);
    }

    private void destroy()
    {
        if (bannerInterstitial != null)
        {
            bannerInterstitial.destroy();
            bannerInterstitial = null;
        }
        if (adColonyListener != null)
        {
            adColonyListener.destroy();
            adColonyListener = null;
        }
        adColonyVideoAd = null;
        MoPubRewardedShared.getInstance().unregisterRewardedVideoForAdUnit(REWARDED_AD_UNIT_ID, this);
        rewardedVideoReady = false;
        activity = null;
    }

    /**
     * 30 and 31 come on the engine's thread and are answered before it goes on; the rest come on
     * the main thread.
     */
    @Override
    public int handleMessage(int msg_id, Object msg_data, int sender)
    {
        switch (msg_id)
        {
            case Messages.Msg_Request_Ad_Status:
            {
                Messages.MsgAdStatusData status = (Messages.MsgAdStatusData) msg_data;
                status.adTypesAvailable = AdType.Unknown;
                for (int kind : KINDS)
                {
                    if ((adTypes & kind) != 0 && isReady(kind))
                    {
                        status.adTypesAvailable |= kind;
                    }
                }
                // KINDS rise in bit order, so the lowest kind available is the one a show of Any picks.
                status.adTypeSelected = Integer.lowestOneBit(status.adTypesAvailable);
                status.status = status.adTypeSelected != AdType.Unknown ? 1 : 0;
            }
            break;

            case Messages.Msg_Show_Ad:
            {
                Messages.MsgShowAdData show_ad = (Messages.MsgShowAdData) msg_data;
                final int kind = firstReady(show_ad.adType);
                show_ad.status = kind != AdType.Unknown ? 1 : 0;
                if (kind != AdType.Unknown)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            show(kind);
                        }
                    });
                }
            }
            break;

            case Messages.Msg_Pause:
                if (bannerInterstitial != null)
                {
                    bannerInterstitial.onPause();
                }
                break;

            case Messages.Msg_Resume:
                if (bannerInterstitial != null)
                {
                    bannerInterstitial.onResume();
                }
                break;

            case Messages.Msg_On_Back_Pressed:
                // onBackPressed tells the listener even when the banner is not showing.
                if (bannerInterstitial != null && bannerInterstitial.isPresented())
                {
                    bannerInterstitial.onBackPressed();
                }
                break;

            case Messages.Msg_On_Destroy:
                destroy();
                break;
        }

        return 0;
    }

    @Override
    public void onMopubBannerInterstitalDismissed(MopubBannerInterstitial sender)
    {
        NotificationCenter.sendMessage(Messages.Msg_Ad_DidDisappear, null, 0, 0);
        // Taps meant for the close button must not reach the game under it.
        new UIInterstitialAdCover(activity);
        // With autorefresh off, the next show gets a new ad only through this.
        sender.refresh();
    }

    @Override
    public void onMopubBannerInterstitialFailedToLoad(MopubBannerInterstitial sender)
    {
        Log.d("MoPubManager", "banner interstitial failed to load.");
    }

    @Override
    public void onRewardedVideoLoadSuccess(String adUnitId)
    {
        rewardedVideoReady = true;
    }

    @Override
    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode moPubErrorCode)
    {
        Log.d("MoPubManager", "rewarded video failed to load: " + moPubErrorCode);
        rewardedVideoReady = false;
    }

    @Override
    public void onRewardedVideoStarted(String adUnitId)
    {
        NotificationCenter.sendMessage(Messages.Msg_Ad_WillAppear, null, 0, 0);
    }

    @Override
    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode moPubErrorCode)
    {
        NotificationCenter.sendMessage(Messages.Msg_Ad_Failed, null, 0, 0);
        MoPub.loadRewardedVideo(adUnitId);
    }

    @Override
    public void onRewardedVideoClosed(String adUnitId)
    {
        NotificationCenter.sendMessage(Messages.Msg_Ad_DidDisappear, null, 0, 0);
        MoPub.loadRewardedVideo(adUnitId);
    }

    @Override
    public void onRewardedVideoClicked(String adUnitId)
    {
    }

    @Override
    public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward)
    {
        NotificationCenter.sendMessage(Messages.Msg_Ad_Rewarded, null, 0, 0);
    }
}
