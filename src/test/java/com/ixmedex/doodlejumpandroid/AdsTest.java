/*
 * Drives MainActivity's ad handling the way the engine does: each test starts the activity with or
 * without the storage permission, sends 30 and 31 through NotificationCenter as native messages,
 * idles the main looper so posted shows run, then reads the status fields and the ad messages 32
 * to 35 the engine received. The expected sequences fix the order of will-appear (32),
 * did-disappear (33), failed (34) and rewarded (35) events.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubView;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Ads: the engine asks MainActivity's MoPubManager for the ad status (30) and to show an ad
 * (31); the ad networks are the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final int VIDEOS = AdType.VideoInterstitial | AdType.VideoGiftInterstitial;

    private MainActivity activity;

    /**
     * Granting before the build matters: with the permission, the manager's profile holds the
     * video kinds from the start.
     */
    private void start(boolean storageGranted) {
        Host.setAndroidId();
        if (storageGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Messages.MsgAdStatusData status() {
        Messages.MsgAdStatusData data = new Messages.MsgAdStatusData();
        // Message 30 is answered within this call, so the fields can be read without idling.
        NotificationCenter.receiveMessageFromNative(30, data, 0, 0);
        return data;
    }

    private static int show(int adType) {
        Messages.MsgShowAdData data = new Messages.MsgShowAdData();
        data.adType = adType;
        // The status is set synchronously; the idle then runs the show that MoPubManager posted to
        // the UI thread.
        NotificationCenter.receiveMessageFromNative(31, data, 0, 0);
        idle();
        return data.status;
    }

    private View topView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Overlays are added last, so the top view is the newest one.
        return content.getChildAt(content.getChildCount() - 1);
    }

    /** The ad messages (32 to 35) that reached the engine, in order. */
    private List<Integer> adMessages() throws InterruptedException {
        idle();
        Host.drainGl(activity);
        List<Integer> ids = new ArrayList<Integer>();
        // Only ids 32 to 35 are kept, so other engine traffic does not disturb the order checks.
        for (int id : Engine.ids()) {
            if (id >= 32 && id <= 35) {
                ids.add(id);
            }
        }
        return ids;
    }

    @Test
    public void offersShowsAndReportsEachKind() throws Exception {
        start(true);
        Messages.MsgAdStatusData status = status();
        assertEquals(1, status.status);
        assertEquals(AdType.BannerInterstitial | VIDEOS, status.adTypesAvailable);
        // Available is Banner|VideoInterstitial|VideoGiftInterstitial, and its lowest bit, Banner,
        // is the selection.
        assertEquals(AdType.BannerInterstitial, status.adTypeSelected);

        // Any lets firstReady try each kind in KINDS order, and the banner comes first.
        assertEquals(1, show(AdType.Any));
        ViewGroup overlay = (ViewGroup) topView();
        assertTrue(overlay.getChildAt(0) instanceof MoPubView);
        // The overlay's second child dismisses it, and the dismissal handler puts the cover on
        // top.
        overlay.getChildAt(1).performClick();
        assertTrue(topView() instanceof UIInterstitialAdCover);

        assertEquals(1, show(AdType.VideoInterstitial));
        assertEquals(1, show(AdType.VideoGiftInterstitial));
        // Banner 32 at show and 33 on dismissal; the AdColony video 32 at show and 33 when it
        // ends; the rewarded video 32 on start, 35 on completion, 33 on close.
        assertEquals(Arrays.asList(32, 33, 32, 33, 32, 35, 33), adMessages());
        // Each shown ad is loaded again.
        assertEquals(AdType.BannerInterstitial | VIDEOS, status().adTypesAvailable);
    }

    @Test
    public void theFullGameProfileOffersNoBanner() throws Exception {
        start(true);
        // The profile MainActivity gives when the full game is installed: the two low bits cleared.
        MoPubManager manager = new MoPubManager(activity, AdType.Any & ~AdType.BannerInterstitial & ~AdType.Interstitial);
        idle();

        Messages.MsgAdStatusData status = new Messages.MsgAdStatusData();
        manager.handleMessage(30, status, 0);
        // No banner object is made for this profile, so only the videos are offered and the lowest
        // video bit is selected.
        assertEquals(VIDEOS, status.adTypesAvailable);
        assertEquals(AdType.VideoInterstitial, status.adTypeSelected);
        Messages.MsgShowAdData show = new Messages.MsgShowAdData();
        show.adType = AdType.BannerInterstitial | AdType.Interstitial;
        manager.handleMessage(31, show, 0);
        // Banner|Interstitial masked with the profile gives 0, so firstReady returns Unknown and
        // the status is 0.
        assertEquals(0, show.status);
    }

    @Test
    public void videosWaitForTheStoragePermission() throws Exception {
        start(false);
        assertEquals(AdType.BannerInterstitial, status().adTypesAvailable);
        // Without the permission the profile lacks both video bits, so the show fails.
        assertEquals(0, show(VIDEOS));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The permission result restores the video kinds and starts loading them.
        activity.onRequestPermissionsResult(1034, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(AdType.BannerInterstitial | VIDEOS, status().adTypesAvailable);
        assertEquals(Collections.emptyList(), adMessages());
    }

    @Test
    public void backDismissesTheBannerUnderACover() throws Exception {
        start(false);
        assertEquals(1, show(AdType.BannerInterstitial));
        activity.onBackPressed();
        View cover = topView();
        assertTrue(cover instanceof UIInterstitialAdCover);
        // Nothing left to dismiss: the engine gets no second 33.
        activity.onBackPressed();

        // Within 1.2 seconds the cover has removed itself from the view tree.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertNull(cover.getParent());
        assertEquals(Arrays.asList(32, 33), adMessages());
    }

    @Test
    public void rewardedVideoEventsReachOnlyTheirAdUnit() throws Exception {
        start(true);
        MoPub.loadRewardedVideo("another-unit");
        MoPub.showRewardedVideo("another-unit");
        // Events of another ad unit are not routed to MoPubManager, so the engine gets none.
        assertEquals(Collections.emptyList(), adMessages());

        // The second show finds no video loaded yet, and fails.
        MoPub.showRewardedVideo(MoPubManager.REWARDED_AD_UNIT_ID);
        MoPub.showRewardedVideo(MoPubManager.REWARDED_AD_UNIT_ID);
        // The first show gives 32, 35, 33; the close reloads, but the second show comes before
        // that load finishes and fails with 34.
        assertEquals(Arrays.asList(32, 35, 33, 34), adMessages());
    }
}
