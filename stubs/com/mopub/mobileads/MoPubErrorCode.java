package com.mopub.mobileads;

/**
 * Stand-in for the MoPub ad network's error codes (the network is not rebuilt here): the failures
 * that its stand-ins report.
 */
public enum MoPubErrorCode {
    NO_AD_UNIT,
    NOT_LOADED
}
