package com.ixmedex.doodlejumpandroid;

/**
 * Each ad kind is its own bit, so several kinds can be combined in one int. Any sets all the low
 * 16 bits and so matches every kind.
 */
public class AdType {
    public static final int Unknown = 0;
    public static final int Interstitial = 1;
    public static final int BannerInterstitial = 1<<1;
    public static final int VideoInterstitial = 1<<2;
    public static final int VideoGiftInterstitial = 1<<3;
    public static final int Any = 0xFFFF;

    /**
     * Check if the int contains Video
     * @param ad_type
     * @return True if ad type contains video interstitial
     */
    public static boolean HasVideoInterstitial(int ad_type)
    {
        // A nonzero AND means the bit is set. For example, Any & VideoInterstitial = 4, so this
        // returns true.
        return (ad_type & VideoInterstitial) > 0;
    }

    /**
     * Check if the int contains Video gift
     * @param ad_type
     * @return True if ad type contains video gift
     */
    public static boolean HasVideoGiftInterstitial(int ad_type)
    {
        return (ad_type & VideoGiftInterstitial) > 0;
    }

    /**
     * Check if the int contains Interstitial
     * @param ad_type
     * @return True if ad type contains interstitial
     */
    public static boolean HasInterstitial(int ad_type)
    {
        return (ad_type & Interstitial) > 0;
    }

    /**
     * Check if the int contains Banner Interstitial
     * @param ad_type
     * @return True if ad type contains banner interstitial
     */
    public static boolean HasBannerInterstitial(int ad_type)
    {
        return (ad_type & BannerInterstitial) > 0;
    }
}
