/*
 * Reads productId, title, description and price from one JSON object per SKU. An absent field
 * becomes an empty string; text that is not a JSON object throws JSONException, which
 * querySkuDetails turns into -1002.
 */
package com.ixmedex.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details as the billing service lists them (a JSON object per SKU).
 */
public class SkuDetails
{
    String mSku;
    String mTitle;
    String mDescription;
    String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException
    {
        JSONObject o = new JSONObject(jsonSkuDetails);
        // Inventory keys the details by this value.
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPrice = o.optString("price");
    }

    public String getSku()
    {
        return mSku;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public String getPrice()
    {
        return mPrice;
    }
}
