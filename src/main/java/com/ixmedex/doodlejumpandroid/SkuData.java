package com.ixmedex.doodlejumpandroid;

/**
 * One product as the engine gets it in message 39, filled by GooglePlayBillingManager from SkuDetails.
 */
public class SkuData
{
    public String sku;
    public String title;
    public String description;
    public String price;
}
