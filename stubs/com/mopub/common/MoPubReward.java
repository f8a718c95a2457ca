package com.mopub.common;

/**
 * Stand-in for the MoPub ad network's reward of a completed rewarded video (the network is not
 * rebuilt here). Our code reads nothing from it.
 */
public final class MoPubReward {
}
