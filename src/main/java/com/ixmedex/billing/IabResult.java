package com.ixmedex.billing;

/**
 * The outcome of an in-app billing operation: the store's response code (0 = OK, positive codes come
 * from the billing service) or one of IabHelper's own negative codes, with a readable message.
 */
public class IabResult
{
    int mResponse;
    String mMessage;

    public IabResult(int response, String message)
    {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse()
    {
        return mResponse;
    }

    public boolean isSuccess()
    {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public String toString()
    {
        return "IabResult: " + mMessage;
    }
}
