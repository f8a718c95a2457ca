/*
 * Connects the app to the store's billing service and turns its Bundle replies into IabResult,
 * Inventory and Purchase values. startSetup binds the service and fills mService, which service()
 * reads for every later remote call. Queries and consumes each run on a new thread, bracketed by
 * flagStartAsync and flagEndAsync; launchPurchaseFlow holds that same flag until
 * handleActivityResult receives the buy result. Replies pass through getResponseCode, purchase
 * data through verifyPurchase, and outcomes reach listeners through deliver, which posts them to
 * the main looper and drops them after dispose.
 */
package com.ixmedex.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3). Setup binds the service and checks that in-app
 * items are supported; queries and consumes run on a worker thread, one asynchronous operation at a time;
 * the purchase flow starts the store's buy intent and ends in handleActivityResult. Every purchase's
 * signature is checked against the base64 RSA public key given to the constructor; with no key, or a
 * signature that fails, the purchase is refused. Listeners are called on the main thread, never after
 * dispose.
 */
public class IabHelper
{
    static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes are produced by this helper itself, from the catch blocks, getResponseCode
     * and the checks on replies, so they never clash with the service's own codes.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_SERVICE_DISCONNECTED = -1012;

    /**
     * The only item type this helper asks the service about; Purchase objects are built with it
     * too.
     */
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown by flagStartAsync when an operation starts before the previous one has called
     * flagEndAsync.
     */
    public static class IabAsyncInProgressException extends Exception
    {
        public IabAsyncInProgressException(String message)
        {
            super(message);
        }
    }

    // A failed step of a query, carrying its result
    static class IabException extends Exception
    {
        final IabResult result;

        IabException(int response, String message)
        {
            super(message);
            // The code goes into the result, so the listener sees the code that caused the throw;
            // for example IabException(-1012, ...) yields a failed result whose getResponse() is
            // -1012.
            result = new IabResult(response, message);
        }
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Every listener call made through deliver is posted here, whichever thread produced the
     * result.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by the connection callbacks and dispose, read by worker threads through service();
     * volatile so each read sees the latest value. Null before connecting, after a disconnect and
     * after dispose.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Read by deliver and onServiceConnected; once true, no posted listener runs.
     */
    private volatile boolean mDisposed = false;
    /**
     * Guarded by this object's monitor through the two synchronized flag methods; true from
     * flagStartAsync until flagEndAsync, including the whole time a purchase screen is open.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    /**
     * handleActivityResult ignores results carrying any other request code.
     */
    private int mRequestCode;
    /**
     * Non-null only between a successful purchase launch and its handled result or dispose;
     * handleActivityResult uses it to tell whether a result is pending.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey)
    {
        // Keeping the application context rather than the caller's means the helper holds no
        // activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * The listener hears from onServiceConnected with the result of isBillingSupported. If no
     * service resolves the intent, or bindService refuses, it gets code 3 instead, still posted to
     * the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        // A setup again (the last one found billing unsupported) drops the old binding first
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // An explicit package restricts the bind intent to the store's own service.
        serviceIntent.setPackage("com.android.vending");
        mServiceConn = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                Log.d(TAG, "Billing service disconnected.");
                // service() now throws, so calls made after a disconnect fail with -1012 until the
                // service connects again.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // After dispose, no listener may run and mService must stay null, so a late
                // connection is ignored.
                if (mDisposed)
                    return;
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as unavailable (3), so a null interface reports no billing rather than
                // success.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try
                {
                    if (mService != null)
                        response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                }
                catch (RemoteException e)
                {
                    // A failed remote call is reported the same way as a lost connection, -1012.
                    response = IABHELPER_SERVICE_DISCONNECTED;
                }
                deliverSetup(listener, new IabResult(response, "Setup finished"));
            }
        };

        // bindService is only tried when some service resolves the intent, because || stops at the
        // first true operand.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
        {
            // Cleared so that dispose and a later startSetup do not unbind a connection that was
            // never bound.
            mServiceConn = null;
            deliverSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }

    /**
     * Listener calls still queued are dropped by deliver. A second call finds mServiceConn null
     * and skips the unbind.
     */
    public void dispose()
    {
        Log.d(TAG, "Disposing billing helper.");
        // Set before the unbind, so connection callbacks and queued deliveries that arrive
        // afterwards are ignored.
        mDisposed = true;
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Asks the service for a buy intent and starts it on act for a result. The outcome arrives in
     * the activity's onActivityResult, which must pass it to handleActivityResult; until then the
     * async flag stays set, so no query or consume can start.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException
    {
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try
        {
            // API version 3; the empty last argument is the developer payload.
            Bundle buyIntentBundle = service().getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = getResponseCode(buyIntentBundle);
            // Any non-zero code from the service ends the flow here and is reported as is.
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                failure = new IabResult(response, "Unable to buy item");
            }
            else
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the intent starts, because the result can only be matched to this
                // call through mRequestCode and mPurchaseListener.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Returns with the async flag still set; handleActivityResult clears it.
                return;
            }
        }
        catch (IntentSender.SendIntentException e)
        {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent");
        }
        catch (RemoteException e)
        {
            failure = new IabResult(IABHELPER_SERVICE_DISCONNECTED, "Billing service connection lost");
        }
        // The caller treats the operation as finished when this returns, so a failure met here reaches the listener now.
        flagEndAsync();
        // Unlike every other outcome, this failure reaches the listener directly on the calling
        // thread instead of being posted through deliver.
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Returns false for results that belong elsewhere, so the caller can handle them itself. True
     * means the result was taken and a listener call is posted. Example: requestCode 10001, with
     * mRequestCode 10001 and a pending listener, is consumed; the same code arriving again returns
     * false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any delivery, so a repeated result for the same code returns false
        // instead of notifying twice.
        mPurchaseListener = null;
        // The purchase operation ends here whatever the outcome, so new async operations can
        // start.
        flagEndAsync();

        if (data == null)
        {
            deliverPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result"), null);
            return true;
        }
        // A null extras bundle, or one without RESPONSE_CODE, counts as 0.
        int response = getResponseCode(data.getExtras());
        // Both the activity result and the service's code must be OK. Example: RESULT_OK with
        // response 7 falls to the second branch and reports code 7.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
        {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Purchase purchase = null;
            IabResult result;
            try
            {
                // Missing data is handled like unparsable data, so it ends in the -1002 branch.
                if (purchaseData == null)
                    throw new JSONException("No purchase data");
                // Parsed before verification, so a failed check still hands the purchase to the
                // listener, along with -1003.
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData);
                if (verifyPurchase(purchaseData, signature))
                {
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
                else
                {
                    Log.e(TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
                }
            }
            catch (JSONException e)
            {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data");
            }
            deliverPurchase(listener, result, purchase);
        }
        else if (resultCode == Activity.RESULT_OK)
        {
            deliverPurchase(listener, new IabResult(response, "Problem purchasing item"), null);
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            // A cancel maps to -1005 whatever response code the extras carry.
            deliverPurchase(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled"), null);
        }
        else
        {
            deliverPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response"), null);
        }
        return true;
    }

    /**
     * Owned purchases only; no SKU details are fetched.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
    {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Runs queryPurchases, then querySkuDetails for moreItemSkus when querySkuDetails is true, on
     * a new thread. The first IabException stops the query and becomes the listener's result.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
    {
        // Throws before the thread starts if another operation holds the flag; in that case the
        // listener is never called.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable()
        {
            public void run()
            {
                Inventory inventory = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
                try
                {
                    queryPurchases(inventory);
                    if (querySkuDetails)
                    {
                        querySkuDetails(ITEM_TYPE_INAPP, inventory, moreItemSkus);
                    }
                }
                catch (IabException e)
                {
                    // A partial inventory is discarded and the listener gets null, so callers must
                    // check the result before reading the inventory.
                    result = e.result;
                    inventory = null;
                }
                // Cleared before posting, so the listener may start another operation from inside
                // its callback.
                flagEndAsync();
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                deliver(new Runnable()
                {
                    public void run()
                    {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes purchase by its token on a new thread. The listener gets the service's code, -1007
     * for an empty token, or -1012 for a failed remote call.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException
    {
        flagStartAsync("consume");
        new Thread(new Runnable()
        {
            public void run()
            {
                IabResult result;
                try
                {
                    // TextUtils.isEmpty covers both null and an empty token; Purchase fills the
                    // token with optString, which yields an empty string when purchaseToken is
                    // absent.
                    if (TextUtils.isEmpty(purchase.getToken()))
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "Purchase has no token: " + purchase.getSku());
                    else
                        result = new IabResult(service().consumePurchase(3, mContext.getPackageName(), purchase.getToken()),
                                "Consume " + purchase.getSku());
                }
                catch (RemoteException e)
                {
                    result = new IabResult(IABHELPER_SERVICE_DISCONNECTED, "Billing service connection lost");
                }
                // As in the inventory query, the flag is released before the posted callback runs.
                flagEndAsync();
                final IabResult finalResult = result;
                deliver(new Runnable()
                {
                    public void run()
                    {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    // Adds the owned purchases whose signatures pass; the others are refused
    void queryPurchases(Inventory inventory) throws IabException
    {
        Bundle owned;
        try
        {
            // A null continuation token requests the first page of owned items.
            owned = service().getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        }
        catch (RemoteException e)
        {
            throw new IabException(IABHELPER_SERVICE_DISCONNECTED, "Billing service connection lost");
        }
        int response = getResponseCode(owned);
        if (response != BILLING_RESPONSE_RESULT_OK)
            throw new IabException(response, "Error refreshing inventory (querying owned items)");
        ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // Both lists are required; they are read pairwise by index, data i with signature i.
        if (dataList == null || signatureList == null)
            throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields");
        // A purchase that fails verification is logged and skipped, while one that cannot be
        // parsed aborts the whole query with -1002. Example: with three owned items where only the
        // second signature fails, the inventory holds the first and third.
        for (int i = 0; i < dataList.size(); ++i)
        {
            try
            {
                if (verifyPurchase(dataList.get(i), signatureList.get(i)))
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i)));
                else
                    Log.e(TAG, "Purchase signature verification FAILED, purchase refused: " + dataList.get(i));
            }
            catch (JSONException e)
            {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Bad purchase data");
            }
        }
    }

    /**
     * Adds details for skus to inventory; a null or empty list asks nothing of the service.
     */
    void querySkuDetails(String itemType, Inventory inventory, List<String> skus) throws IabException
    {
        if (skus == null || skus.isEmpty())
            return;
        Bundle query = new Bundle();
        // Copied because Bundle.putStringArrayList takes only an ArrayList.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details;
        try
        {
            details = service().getSkuDetails(3, mContext.getPackageName(), itemType, query);
        }
        catch (RemoteException e)
        {
            throw new IabException(IABHELPER_SERVICE_DISCONNECTED, "Billing service connection lost");
        }
        int response = getResponseCode(details);
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        // A non-OK code is reported as is, and an OK reply without DETAILS_LIST becomes -1002.
        // Example: response 0 with no list throws IabException(-1002); response 5 throws with 5,
        // whatever the list holds.
        if (response != BILLING_RESPONSE_RESULT_OK || list == null)
            throw new IabException(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Error querying SKU details");
        try
        {
            // One parse failure ends the loop; details added before it stay in the inventory,
            // which queryInventoryAsync then replaces with null.
            for (String json : list)
                inventory.addSkuDetails(new SkuDetails(json));
        }
        catch (JSONException e)
        {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Bad SKU details");
        }
    }

    // SHA1withRSA over the purchase data with the key given; no key or no signature refuses the purchase
    boolean verifyPurchase(String signedData, String signature)
    {
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
            return false;
        try
        {
            // The key is decoded and parsed on every call; a key that is not valid base64 X.509
            // RSA throws, and the catch turns that into false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            // Bad base64 in the signature makes decode throw IllegalArgumentException, which is
            // also caught below.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            // Any failure, including a malformed key or signature, counts as not verified.
            Log.e(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    // The bound service; once the connection is lost, calls fail as a lost connection (-1012)
    private IInAppBillingService service() throws RemoteException
    {
        // Read once into a local, so a concurrent disconnect cannot null it between the check and
        // the return.
        IInAppBillingService service = mService;
        if (service == null)
            throw new RemoteException("Billing service not connected");
        return service;
    }

    /**
     * Reads RESPONSE_CODE from a reply. A null bundle or a missing code counts as OK, a Number
     * gives its int value (a Long 7 gives 7), and anything else gives -1002.
     */
    int getResponseCode(Bundle b)
    {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null)
            return BILLING_RESPONSE_RESULT_OK; // the service leaves it out when OK
        if (o instanceof Number)
            return ((Number) o).intValue();
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * Synchronized with flagEndAsync, so two threads cannot both see the flag clear and start
     * together.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException
    {
        if (mAsyncInProgress)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    /**
     * Called from worker threads and from the main thread; it does not check which operation was
     * running.
     */
    synchronized void flagEndAsync()
    {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private void deliverSetup(final OnIabSetupFinishedListener listener, final IabResult result)
    {
        deliver(new Runnable()
        {
            public void run()
            {
                listener.onIabSetupFinished(result);
            }
        });
    }

    private void deliverPurchase(final OnIabPurchaseFinishedListener listener, final IabResult result, final Purchase purchase)
    {
        deliver(new Runnable()
        {
            public void run()
            {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    // Listeners run on the main thread, and not at all once the helper is disposed
    private void deliver(final Runnable call)
    {
        // post always queues, so even a result produced on the main thread reaches its listener
        // only after the current call returns.
        mMainHandler.post(new Runnable()
        {
            public void run()
            {
                // Checked when the post runs, not when it was queued, so dispose also drops calls
                // that were already waiting.
                if (!mDisposed)
                    call.run();
            }
        });
    }
}
