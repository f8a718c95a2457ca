package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony video ad network's ad (the network is not rebuilt here).
 */
public class AdColonyAd {
    boolean played = false;

    /** Whether the last attempt to show this ad played it. */
    public boolean shown() {
        return played;
    }
}
