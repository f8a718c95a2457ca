/*
 * Runs the game's in-app billing work through IabHelper: setup, product-detail queries, purchases,
 * consumption and purchase restores. handleMessage turns each request into a JobRequest and queues
 * it, with a setup job placed first whenever the helper is missing or not set up.
 * manageNextRequest then starts the jobs one at a time. Each helper callback forwards to an
 * overload that receives the active job, reports the outcome to the game as a NotificationCenter
 * message, and calls completeRequest, which clears the active slot and starts the next job. The
 * helper, its setup flag and the cached inventory are shared state, and both destroy and a
 * disconnected-service result reset them.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.ixmedex.billing.IabHelper;
import com.ixmedex.billing.IabResult;
import com.ixmedex.billing.Inventory;
import com.ixmedex.billing.Purchase;
import com.ixmedex.billing.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

public class GooglePlayBillingManager implements IabHelper.OnConsumeFinishedListener, IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, MessageHandler
{
	
	// Debug tag, for logging
	
	static final String TAG = "DoodleJump";
	/**
	 * handleMessage queues this ahead of other jobs when the helper is missing or not set up, so
	 * manageNextRequest runs setup first and later jobs find the helper ready.
	 */
	public static final int Msg_IAP_SetupIAB = -2000;

	/**
	 * Used to launch the purchase flow and to read the package version for analytics events; the
	 * same object is kept as mContext for building the helper.
	 */
	private Activity mActivity = null;
	private Context mContext = null;
	
	// The helper object

	private IabHelper mIabHelper = null;
	/**
	 * Holds the most recent inventory from a product query or restore. Either job clears it when
	 * it starts. It is read when a purchase reports the item as already owned, to recover the
	 * prior Purchase for consumption.
	 */
	private Inventory mInventory = null;

	/**
	 * True only after setup reported success; destroy and any disconnected-service result reset
	 * it, so the next request queues a new setup job.
	 */
	private boolean isHelperSetup = false;
	
	// Request code for the purchase flow
	
	public static final int ACTIVITY_REQUEST_CODE = 3100;
	
	/**
	 * A Pending job may be started; Active marks a job already handed to the helper, so repeated
	 * calls to manageNextRequest do not start it twice.
	 */
	static enum Status
	{
	    Pending, Active
	}
	
	/**
	 * Waiting jobs in arrival order; activeRequest holds the one whose helper call is running, or
	 * null when idle, which keeps helper async operations from overlapping through this class.
	 */
	LinkedList<JobRequest> requestQueue = new LinkedList<JobRequest>();
	JobRequest activeRequest = null;
	
	/**
	 * One unit of billing work: msgId picks the branch in manageNextRequest, and msgData carries
	 * the payload that is cast there and in the callbacks to the type that message uses.
	 */
	private class JobRequest 
	{
	    public int msgId;
	    public Object msgData;
	    public Status status;
	    
	    JobRequest(int msgId, Object msgData)
	    {
	        this.msgId = msgId;
	        this.msgData = msgData;
	        this.status = Status.Pending;
	    }
	}
	
	
	/**
	 * The helper is not built here; the first setup job creates it.
	 */
	public GooglePlayBillingManager(Activity activity)
	{
	    mActivity = activity;
	    mContext = activity;
	    mIabHelper = null;
	}
	
	/**
	 * Tears down all billing state: pending and active jobs are dropped so nothing else starts,
	 * errors from dispose are ignored, and the helper and inventory are released. Because
	 * isHelperSetup becomes false, a later request queues setup again.
	 */
	public void destroy()
	{
        Log.d(TAG, "Destroying helper.");
        
        requestQueue.clear();
        activeRequest = null;
        
        isHelperSetup = false; 

        if (mIabHelper != null)
        {
        	try
        	{
        		mIabHelper.dispose();
        	} catch(Exception e) {}
        	mIabHelper = null;
        }
        mInventory = null;
	}
	
	/**
	 * Any SKU not listed in GoogleConstants.NonConsumableSkus counts as consumable, so an unknown
	 * or null SKU returns true; a SKU found in that list returns false and is never consumed after
	 * purchase.
	 */
	public boolean isSkuConsumableItem(String sku) 
	{
	    for(String nc : GoogleConstants.NonConsumableSkus)
	        if(nc.equals(sku))
	            return false;
	    
	    return true;
	}

	/**
	 * Hands the activity result to the helper so a launched purchase flow can finish and call
	 * onIabPurchaseFinished; returns false without a set-up helper, so the caller treats the
	 * result as not handled.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    if(mIabHelper != null && isHelperSetup)
	        return mIabHelper.handleActivityResult(requestCode, resultCode, data);
	    
	    return false;
	}
	
	/**
	 * Shows a one-button alert by sending the dialog message; only the positive button is set,
	 * with empty text, while the other two buttons are null.
	 */
	private void showErrorMsg(String msg)
	{
	    Messages.MsgShowAlertDialogData msgData = new Messages.MsgShowAlertDialogData();
        msgData.alert_dialog_id = -1;
        msgData.message = msg;
        msgData.positive_button_text = "";
        msgData.negative_button_text = null;
        msgData.neutral_button_text = null;
        msgData.title = "Attention";
        msgData.user_data = 0;
        NotificationCenter.sendMessage(Messages.Msg_Show_Alert_Dialog, msgData, 0, 0);
	}

	// Listener that's called when the helper setup is finished
    @Override
    public void onIabSetupFinished(IabResult result) 
    {
       // Like the other listener methods that follow, this forwards to an overload that also
       // receives the job currently being run.
       onIabSetupFinished(result, activeRequest);
    }

    
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
    {
       onQueryInventoryFinished(result, inventory, activeRequest);
    }
    
    // Callback for when a purchase is finished
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase)
    {
        onIabPurchaseFinished(result, purchase, activeRequest);
        
    }
    
    // Callback for when consume purchase is finished 
    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result)
    {
        onConsumeFinished(purchase, result, activeRequest);
    }

    
    public void onRestoreInventoryFinished(IabResult result, Inventory inventory)
    {
        // Not part of the helper interfaces; the anonymous listener created for restore jobs calls
        // it.
        onRestoreInventoryFinished(result, inventory, activeRequest);    
    }
    
    // Listener that's called when the helper setup is finished
    public void onIabSetupFinished(IabResult result, JobRequest jobrequest) 
    {
        // A disconnected service leaves the helper unusable, so it is disposed and dropped, and
        // the next request builds a new helper and runs setup again. The job completes on success
        // and failure alike.
        isHelperSetup = result.isSuccess();
        
        if (result.getResponse() == IabHelper.IABHELPER_SERVICE_DISCONNECTED)
        {
        	if(mIabHelper != null)
        	{
	        	try
	        	{
	        		mIabHelper.dispose();
	        	} catch(Exception e) {}
        	}
        	
        	mIabHelper = null;
        	isHelperSetup = false; 
        }
            
        completeRequest(jobrequest);
    }
    
    // Listener that's called when we finish querying the items we own for a restore
    public void onRestoreInventoryFinished(IabResult result, Inventory inventory, JobRequest jobrequest) 
    {
        // Each purchased item is replayed. Consumables are appended as purchase jobs that run
        // after this one, and non-consumables are reported at once as successful transactions.
        if(result.isSuccess())
        {
            mInventory = inventory;
            for(Purchase p : inventory.getAllPurchases())
            {
            	if(p.getPurchaseState() != 0) 	// 0 = Purchased, 1 = Cancelled, 2 = Refunded
            		continue;
            	
                if(isSkuConsumableItem(p.getSku()))
                {
                    Messages.MsgIAPPurchaseItemData msgData = new Messages.MsgIAPPurchaseItemData();
                    msgData.sku = p.getSku();
                    requestQueue.addLast(new JobRequest(Messages.Msg_IAP_PurchaseItem, msgData));
                }
                else
                {
	                Messages.MsgIAPTransactionData msgDataTransaction = new Messages.MsgIAPTransactionData();
	                msgDataTransaction.sku = p.getSku();
	                msgDataTransaction.status = 0;
	    			NotificationCenter.sendMessage(Messages.Msg_IAP_Transaction, msgDataTransaction, 0, 0);
                }
            }
        }
        
        // Completing the restore job here starts any purchase jobs just appended.
        completeRequest(jobrequest);	
    }

    // Listener that's called when we finish querying the product details
    public void onQueryInventoryFinished(IabResult result, Inventory inventory, JobRequest jobrequest) 
    {
        // Sends one ProductSkuStatus message. On success it has status 0 and one SkuData per
        // requested SKU. Otherwise skus is null and status is 1 while the helper is still set up,
        // or 3 when it is not.
        Log.d(TAG, "Query finished: " + result);
        
        boolean isSuccess = result.isSuccess();
        
        Messages.MsgProductSkuStatusData msgData = new Messages.MsgProductSkuStatusData();
        
        if(isSuccess)
        {
        	 // Success query results.
            mInventory = inventory;
            // The SKU list comes from the job that started the query, so this overload relies on
            // being given that job.
            String[] skus = ((Messages.MsgQueryProductSkusData)jobrequest.msgData).skus;
            isSuccess = skus != null && skus.length > 0;
            
            if(isSuccess)
            {
                msgData.skus = new SkuData[skus.length];
                // The loop stops at the first SKU without details; for {a, b, c} with b missing,
                // isSuccess turns false at b, c is never read, and the whole list is dropped
                // below.
                for(int index = 0; index < skus.length && isSuccess; ++index)
                {
                    msgData.skus[index] = new SkuData();
                    
                    isSuccess = inventory.hasDetails(skus[index]);
                    if(isSuccess)
                    {
                        SkuDetails details = inventory.getSkuDetails(skus[index]);
                        msgData.skus[index].sku = details.getSku();
                        msgData.skus[index].title = details.getTitle();
                        msgData.skus[index].description = details.getDescription();
                        msgData.skus[index].price = details.getPrice();
                    }
                    else
                    {
                        Log.e("DoodleJump", "Inventory missing details for SKU: " + skus[index]);
                    }
                }
            }           
        }
        else
        {
            // Same reset as in setup: a disconnected helper is discarded, so isHelperSetup stays
            // false and the status below becomes 3.
            if (result.getResponse() == IabHelper.IABHELPER_SERVICE_DISCONNECTED)
            {
                isHelperSetup = false; 
                if(mIabHelper != null)
                {
                    try {
                        mIabHelper.dispose();
                    } catch(Exception e) {}
                    mIabHelper = null;
                }
            }
        }
        
        if(isSuccess)
        {
            msgData.status = 0;
        }
        else
        {
            msgData.skus = null;
            msgData.status = isHelperSetup ? 1 : 3;
        }
        
        NotificationCenter.sendMessage(Messages.Msg_IAP_ProductSkuStatus, msgData, 0, 0);
            
        completeRequest(jobrequest);
    }
    
   
    
  
    
    // Callback for when a purchase is finished
    public void onIabPurchaseFinished(IabResult result, Purchase purchase, JobRequest jobrequest)
    {

        // A successful consumable is consumed, and onConsumeFinished reports it later; a
        // successful non-consumable is reported at once. Response 7 tries to recover the owned
        // purchase and consume it, or reports a non-consumable as owned without charge. Other
        // failures fall through to the status mapping at the end.
        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
       
        String productSku = null;

        boolean isSuccess = result.isSuccess();
        if (isSuccess) // we successfully bought the item
        {
            Log.d(TAG, "Purchase was successful.");
                            
            if(isSkuConsumableItem(purchase.getSku()))
            {
                try
                {
                	// Purchase was successful. 
                    // We need to consume the purchase and then wait for onConsumeFinished callback
                    mIabHelper.consumeAsync(purchase, this);
                } catch (IabHelper.IabAsyncInProgressException e) {
                	
                	sendFlurryExceptionMessage("Error consuming item. Another async operation in progress.");
                }
            }
            else
            {
            	// Notify success where it did not have to consume the purchase
	        	Messages.MsgIAPTransactionData msgData = new Messages.MsgIAPTransactionData();
	            msgData.sku = purchase.getSku();
	            msgData.status = 0;
	    		NotificationCenter.sendMessage(Messages.Msg_IAP_Transaction, msgData, 0, 0);
	    		
	    		completeRequest(jobrequest);
            }
        }
        else if (result.getResponse() == 7)
        {
        	// BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
        	Log.d(TAG, "Purchase failed. Product is already owned.");
        	
        	// The SKU comes from the purchase when there is one, otherwise from the purchase job's
        	// payload.
        	if(purchase != null)
        		productSku = purchase.getSku();
        	else if(jobrequest != null)
        		productSku = ((Messages.MsgIAPPurchaseItemData)jobrequest.msgData).sku; 
        	
        	isSuccess = productSku != null;
        	if(isSuccess) // Attempt to consume previous item.
        	{
                // Purchase was not successful. However the user already owns item. 

        		if(purchase == null)
        		{
        			// Will try getting prior purchase in order to get the purchase object. 
        			// This is needed in order to consume the item.
        			if(mInventory != null)
        			{
        				Log.d(TAG, "Product found in inventory.");
        				// consumeAsync needs a Purchase object, which the inventory cached by the
        				// last query or restore can supply.
        				purchase = mInventory.getPurchase(productSku);
        			}
        			else 
        			{
        				Log.d(TAG, "Inventory is null so prior purchase cannot be acquired.");
        			}
        		}
        		
    			// Attempt to consume prior purchase.
        		isSuccess = purchase != null && isSkuConsumableItem(productSku);
        		if(isSuccess)
        		{
                    Log.d(TAG, "Attempting to re-consume product: " + productSku);
	
        			try
        			{
        				mIabHelper.consumeAsync(purchase, this);
        			} catch (IabHelper.IabAsyncInProgressException e) {
        				sendFlurryExceptionMessage("Error consuming item. Another async operation in progress.");
        			}
        		}
        		
            	// Reached when nothing could be consumed. A non-consumable SKU still counts as
            	// success because the user owns it. A consumable without a Purchase falls to the
            	// failure report below with status 4.
            	if(!isSuccess)
            	{
            		// Was not able to consume the purchase. 
            		// This may because the item has already been purchased and it is not consumable.
            		isSuccess = productSku != null && !isSkuConsumableItem(productSku); 
            		if(isSuccess)	
            		{
            			// Cannot purchase non-consumable item again.
            			// Notify user item cannot be purchased again. 
            			showErrorMsg("You have previously purchased this item.  You will not be charged.");
                		
            			Messages.MsgIAPTransactionData msgData = new Messages.MsgIAPTransactionData();
                		msgData.sku = productSku;
                		msgData.status = 0;
                		NotificationCenter.sendMessage(Messages.Msg_IAP_Transaction, msgData, 0, 0);
                		
                		completeRequest(jobrequest);
            		}
            	}
        	}
        }
        else if (result.getResponse() == IabHelper.IABHELPER_SERVICE_DISCONNECTED)
        {
            // Only resets the helper; the failure report below still sends a transaction status
            // and completes the job.
            isHelperSetup = false; 
            if(mIabHelper != null)
            {
                try {
                    mIabHelper.dispose();
                } catch(Exception e) {}
                mIabHelper = null;
            }
        }
       
        // Each unresolved outcome sends one Transaction message; its SKU falls back from the
        // purchase to the job payload, then to an empty string.
        if(!isSuccess)
        {
	        Messages.MsgIAPTransactionData msgData = new Messages.MsgIAPTransactionData();
	        if(purchase != null)
	        	msgData.sku = purchase.getSku();
	        else if(jobrequest != null)
	        	msgData.sku = ((Messages.MsgIAPPurchaseItemData)jobrequest.msgData).sku;
	        else
	        	msgData.sku = "";
	        // Maps the response to the game's status codes: 2 for cancelled (helper cancel or
	        // response 1), 3 for billing unavailable, 4 for already owned, and 1 for anything
	        // else.
	        switch(result.getResponse())
	        {
	        case IabHelper.IABHELPER_USER_CANCELLED:
	        case 1:
	            Log.d(TAG, "BILLING: PURCHASE CANCELLED");
	            msgData.status = 2;
	            break;
	        case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
	            Log.d(TAG, "BILLING: BILLING UNAVAILABLE");
	            msgData.status = 3;
	            break;
	        case 7:
	            Log.d(TAG, "BILLING: BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
	            msgData.status = 4;
	            break;
	        default:
	            Log.d(TAG, "BILLING: UNKNOWN PURCHASE ERROR");
	            msgData.status = 1;
	            break;
	        }
	        
	        NotificationCenter.sendMessage(Messages.Msg_IAP_Transaction, msgData, 0, 0);
	        
	        completeRequest(jobrequest);
        }
        
    }
    
    
    // Callback for when consume purchase is finished 
    public void onConsumeFinished(Purchase purchase, IabResult result, JobRequest jobrequest)
    {
        // Reports the consume result as a Transaction with status 0 or 1, whether the consume came
        // from a fresh purchase or from the already-owned path.
        Log.d(TAG, "Consumed purchase finished: " + result);
        
        String productSku = null;
        
    	if(purchase != null)
        	productSku = purchase.getSku();
    	
    	// Falls back to the job payload when the purchase carries no SKU, and to the literal
    	// "undefined" when neither has one, so the message always carries a SKU.
    	if(productSku == null)
    		productSku = ((Messages.MsgIAPPurchaseItemData)jobrequest.msgData).sku;

    	if(productSku == null)
    	{
            Log.d(TAG, "Attempt to consume product failed. SKU could not be retrieved.");
            
    		productSku = "undefined";
    	}
        
        Messages.MsgIAPTransactionData msgData = new Messages.MsgIAPTransactionData();
        msgData.sku = productSku;
        msgData.status = result.isSuccess() ? 0 : 1;
		NotificationCenter.sendMessage(Messages.Msg_IAP_Transaction, msgData, 0, 0);
		
		completeRequest(jobrequest);
    }
    
    /**
     * Every job path must end here, directly or through a callback; otherwise activeRequest stays
     * set and manageNextRequest starts nothing more.
     */
    private void completeRequest(JobRequest jobrequest)
    {
        activeRequest = null;
        manageNextRequest();
    }
    
    private void manageNextRequest()
    {
        // A new job is taken from the queue only when none is active.
        if(activeRequest == null && requestQueue.isEmpty() == false)  
            activeRequest = requestQueue.removeFirst();
        
        // The status check keeps a job already handed to the helper from starting again when new
        // messages call this while it runs.
        if(activeRequest != null && activeRequest.status == Status.Pending)  
        {
            activeRequest.status = Status.Active;
            
            switch(activeRequest.msgId)
            {
            case Msg_IAP_SetupIAB:
        		// The helper is built once and reused, with its public key assembled from the
        		// GoogleConstants pieces.
        		if(mIabHelper == null)
        		{
        		    String base64EncodedPublicKey = "" +
        		            GoogleConstants.SXR("",1) +
        		            GoogleConstants.SXR("",2) +
        		            GoogleConstants.SXR("",3) +
        		            GoogleConstants.SXR("",4) +
        		            GoogleConstants.SXR("",5) +
        		            GoogleConstants.SXR("",6);
        		    mIabHelper = new IabHelper(mContext, base64EncodedPublicKey);
                }
                
                // If setup already succeeded, the job ends at once; otherwise onIabSetupFinished
                // completes it.
                if (isHelperSetup == false && mIabHelper != null)
                {
                    // initialize the helper
                    mIabHelper.startSetup(this);
                }
                else
                {
                    completeRequest(activeRequest);
                }
                break;
                    
            case Messages.Msg_IAP_QueryProductSkus:
                {
                	// Cleared first so a failed query cannot leave details from an older inventory
                	// in use.
                	mInventory = null;
                    if(isHelperSetup)
                    {
                        Messages.MsgQueryProductSkusData msgData = (Messages.MsgQueryProductSkusData)activeRequest.msgData;
                        
                        try
                        {
                        	// The SKU array is copied into a new list and an empty second list is
                        	// passed; onQueryInventoryFinished completes the job.
                        	mIabHelper.queryInventoryAsync(true, new ArrayList<String>(Arrays.asList(msgData.skus)), new ArrayList<String>(), this);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                    		sendFlurryExceptionMessage("Error querying inventory. Another async operation in progress.");
                		}
                    }   
                    else
                    {
                        // Without a set-up helper the query fails at once with status 3, and the
                        // queue moves on.
                        Messages.MsgProductSkuStatusData msgData = new Messages.MsgProductSkuStatusData();
                        msgData.status = isHelperSetup ? 1 : 3;
                        
                        NotificationCenter.sendMessage(Messages.Msg_IAP_ProductSkuStatus, msgData, 0, 0);
                        
                        completeRequest(activeRequest);
                    } 
                }
                break;
                
            case Messages.Msg_IAP_RestorePurchases:
            	mInventory = null;
                if(isHelperSetup)
                {	
                	try
                	{
                		// The anonymous listener stores this manager through Init, which returns
                		// the listener itself so it can be built and passed in one expression. It
                		// routes the result to onRestoreInventoryFinished rather than the
                		// product-query handler.
                		mIabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener(){
                			public GooglePlayBillingManager manager = null;
                			@Override
                			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                				manager.onRestoreInventoryFinished(result, inventory);
                			}
                			public IabHelper.QueryInventoryFinishedListener Init(GooglePlayBillingManager manager){
                				this.manager = manager;
                				return this;
                			}
                		}.Init(this));
                	} catch (IabHelper.IabAsyncInProgressException e) {
                		sendFlurryExceptionMessage("Error querying inventory. Another async operation in progress.");
            		}
                }   
                else
                {
                    // Without a set-up helper the restore is skipped without any message.
                    completeRequest(activeRequest);
                }
                break;
                
            case Messages.Msg_IAP_PurchaseItem:
                if(isHelperSetup)
                {	
                    Messages.MsgIAPPurchaseItemData msgData = (Messages.MsgIAPPurchaseItemData)activeRequest.msgData;
                    // Kept so the check after the call can compare it with whatever job is active
                    // then.
                    JobRequest purchaseRequest = activeRequest;
                    try
                    {
                    	mIabHelper.launchPurchaseFlow(mActivity, msgData.sku, ACTIVITY_REQUEST_CODE, this);
                	} catch (IabHelper.IabAsyncInProgressException e) {
                		sendFlurryExceptionMessage("Error launching purchase flow. Another async operation in progress.");
            		}
                    // A failure met at once has completed this request through the listener already.
                    if(activeRequest == purchaseRequest)
                    	completeRequest(activeRequest);
                }   
                else
                {
                    // Without a set-up helper the purchase fails at once with a null SKU and
                    // status 3.
                    Messages.MsgIAPTransactionData msgData = new Messages.MsgIAPTransactionData();
                    msgData.sku = null;
                    msgData.status = isHelperSetup ? 1 : 3;
                    
                    NotificationCenter.sendMessage(Messages.Msg_IAP_Transaction, msgData, 0, 0);
                    
                    completeRequest(activeRequest);
                } 
                break;
                
            default:
                // Unknown job ids are logged and completed so the queue is not blocked.
                Log.e("ERROR", "No billing handler for msgId: " + activeRequest.msgId);
                completeRequest(activeRequest);
            }
        }
    }
    
    /**
     * Logs the message and sends it as an analytics event with the app's version code. Any
     * failure, such as a package lookup error, is swallowed so reporting never throws into the
     * billing code.
     */
    void sendFlurryExceptionMessage(String message)
    {
        Log.d(TAG, "BillingManager Exception: " + message);
        
    	try
		{
			PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(),0);
    		Messages.MsgFlurryLogEventData msgData = new Messages.MsgFlurryLogEventData();
    		msgData.event = "BillingManager Exception";
    		msgData.params = new String[] { "info", message, "buildCode", String.valueOf(pInfo.versionCode)};
    		NotificationCenter.sendMessage(Messages.Msg_Flurry_Log_Event, msgData, 0, 0);
		}catch(Exception e){}	
    }

    @Override
    public int handleMessage(int msgId, Object msgData, int sender) {
        // Billing requests are queued behind a setup job when needed, and the queue is then
        // started; the return value is 0 for every message.
        switch(msgId)
        {
            case Messages.Msg_On_Destroy:
              destroy();
                break;
                
            case Messages.Msg_IAP_QueryProductSkus:
            case Messages.Msg_IAP_PurchaseItem:
            case Messages.Msg_IAP_RestorePurchases:
            	// isHelperSetup is forced false when the helper is gone, so the queued setup job
            	// rebuilds the helper and starts it.
            	if(isHelperSetup == false || mIabHelper == null)
                {
                    isHelperSetup = false; 
                    requestQueue.addLast(new JobRequest(Msg_IAP_SetupIAB, null));
                }
                requestQueue.addLast(new JobRequest(msgId, msgData));
                
                manageNextRequest();
                break;
                
            case Messages.Msg_Native_Environment_Ready:
            	// Restore previous purchases
            	if(isHelperSetup == false || mIabHelper == null)
                {
                    isHelperSetup = false; 
                    requestQueue.addLast(new JobRequest(Msg_IAP_SetupIAB, null));
                }
            	
                // Queues a restore with no payload so prior purchases are replayed once the native
                // environment is ready.
                requestQueue.addLast(new JobRequest(Messages.Msg_IAP_RestorePurchases, null));
              
                manageNextRequest();
                break;
                
        }
        
        return 0;
    }
}
