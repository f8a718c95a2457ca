package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AdColony video ad network's video ad of one zone (the network is not rebuilt
 * here). It loads at once: made for a named zone, it is ready. show() plays it once: the listener
 * set by withListener hears started, then attempt finished, on the main thread. An ad that is not
 * ready (unnamed zone, or shown already) only finishes its attempt, with shown() false.
 */
public class AdColonyVideoAd extends AdColonyAd {
    private AdColonyAdListener listener;
    private boolean ready;

    public AdColonyVideoAd(String zoneId) {
        ready = zoneId != null && zoneId.length() > 0;
    }

    public boolean isReady() {
        return ready;
    }

    /** Sets the listener; null detaches it. */
    public void withListener(AdColonyAdListener listener) {
        this.listener = listener;
    }

    public void show() {
        // The callbacks go to the listener set now, even if it detaches itself when the ad starts.
        final AdColonyAdListener shownTo = listener;
        final boolean plays = ready;
        ready = false;
        if (shownTo == null) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        if (plays) {
            main.post(() -> shownTo.onAdColonyAdStarted(this));
        }
        main.post(() -> {
            played = plays;
            shownTo.onAdColonyAdAttemptFinished(this);
        });
    }
}
