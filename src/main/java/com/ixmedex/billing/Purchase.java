/*
 * Parses one purchase's JSON into its SKU, state and token, keeping the raw string for toString.
 * Missing fields read as an empty string or 0 through optString and optInt; text that is not a
 * JSON object throws JSONException.
 */
package com.ixmedex.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the signed JSON purchase data.
 */
public class Purchase
{
    String mItemType;
    String mSku;
    int mPurchaseState;
    String mToken;
    String mOriginalJson;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException
    {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSku = o.optString("productId");
        mPurchaseState = o.optInt("purchaseState");
        // consumeAsync sends this token to the service.
        mToken = o.optString("purchaseToken");
    }

    public String getSku()
    {
        return mSku;
    }

    // 0 = purchased, 1 = cancelled, 2 = refunded
    public int getPurchaseState()
    {
        return mPurchaseState;
    }

    public String getToken()
    {
        return mToken;
    }

    public String toString()
    {
        return "Purchase(type:" + mItemType + "):" + mOriginalJson;
    }
}
