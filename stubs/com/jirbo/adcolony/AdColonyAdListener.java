package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony video ad network's ad listener type (the network is not rebuilt here).
 */
public interface AdColonyAdListener {
    void onAdColonyAdStarted(AdColonyAd ad);

    void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
