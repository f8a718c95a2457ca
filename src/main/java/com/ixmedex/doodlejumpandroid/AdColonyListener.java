/*
 * Relays the outcome of one video ad to the game as NotificationCenter messages. The constructor
 * registers this listener on the ad. When the ad starts or its attempt finishes, the listener
 * unregisters itself and drops the ad reference, and destroy does the same if neither callback has
 * come. The finish result is posted to a Handler, so the message is sent later from the handler's
 * looper rather than inside the ad callback.
 */
package com.ixmedex.doodlejumpandroid;

import android.os.Handler;
import android.util.Log;

import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.jirbo.adcolony.AdColonyAdListener;

public class AdColonyListener implements AdColonyAdListener {

    private AdColonyVideoAd adColonyVideoAd;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this listener, so
     * the result runnable runs there.
     */
    private final Handler mHandler = new Handler();

    public AdColonyListener(AdColonyVideoAd adColonyVideoAd)
    {
        this.adColonyVideoAd = adColonyVideoAd;
        this.adColonyVideoAd.withListener(this);
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd adColonyAd) {
        // Set ad null
        if (adColonyVideoAd != null)
            adColonyVideoAd.withListener(null);
        adColonyVideoAd = null;
    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd adColonyAd) {
        Log.d("libDoodleJump", "AdColonyListner interstitial ad dismissed.");

        // This is captured as a final local so the posted runnable can still read it after the ad
        // reference is cleared.
        final boolean success = adColonyAd.shown();

        // Set ad null
        if (adColonyVideoAd != null)
            adColonyVideoAd.withListener(null);
        adColonyVideoAd = null;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success)
                    NotificationCenter.sendMessage(Messages.Msg_Ad_DidDisappear, null, 0, 0);
                else
                    NotificationCenter.sendMessage(Messages.Msg_Ad_Failed, null, 0, 0);
            }
        });
    }

    public void destroy()
    {
        if (adColonyVideoAd != null)
        {
            adColonyVideoAd.withListener(null);
            adColonyVideoAd = null;
        }
    }
}
