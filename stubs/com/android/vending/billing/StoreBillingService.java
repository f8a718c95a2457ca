package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the store app's in-app billing service (package com.android.vending, bound by the action
 * com.android.vending.billing.InAppBillingService.BIND) and for its buy screen. It answers from its own
 * state: a catalogue of in-app SKUs that a run or test fills (addProduct), the purchases it owns (none at
 * first), and a buy screen that answers cancelled, unpaid. Only a test's own call to payNextBuy makes the
 * next buy screen answer with a purchase, which the store signs (SHA1withRSA) with a key pair of its own.
 * Consuming removes an owned purchase. The host registers it with Robolectric as the phone's store service.
 */
public class StoreBillingService extends Service
{
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";
    static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";

    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    // sku -> { purchase data, signature, token }
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private final KeyPair keyPair;
    private boolean payNextBuy = false;
    private int orders = 0;

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub()
    {
        public int isBillingSupported(int apiVersion, String packageName, String type)
        {
            return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
        {
            synchronized (StoreBillingService.this)
            {
                Bundle out = new Bundle();
                ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
                if (skus == null)
                {
                    out.putInt("RESPONSE_CODE", 5); // developer error
                    return out;
                }
                ArrayList<String> details = new ArrayList<String>();
                for (String sku : skus)
                {
                    if ("inapp".equals(type) && catalogue.containsKey(sku))
                        details.add(catalogue.get(sku).toString());
                }
                out.putInt("RESPONSE_CODE", 0);
                out.putStringArrayList("DETAILS_LIST", details);
                return out;
            }
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
        {
            synchronized (StoreBillingService.this)
            {
                Bundle out = new Bundle();
                if (!"inapp".equals(type) || !catalogue.containsKey(sku))
                {
                    out.putInt("RESPONSE_CODE", 4); // item unavailable
                    return out;
                }
                if (owned.containsKey(sku))
                {
                    out.putInt("RESPONSE_CODE", 7); // item already owned
                    return out;
                }
                Intent screen = new Intent(BUY_ACTION).setPackage(STORE_PACKAGE)
                        .putExtra("packageName", packageName).putExtra("sku", sku)
                        .putExtra("developerPayload", developerPayload);
                out.putInt("RESPONSE_CODE", 0);
                out.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreBillingService.this, ++orders, screen,
                        PendingIntent.FLAG_IMMUTABLE));
                return out;
            }
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        {
            synchronized (StoreBillingService.this)
            {
                ArrayList<String> data = new ArrayList<String>();
                ArrayList<String> signatures = new ArrayList<String>();
                if ("inapp".equals(type))
                {
                    for (Map.Entry<String, String[]> e : owned.entrySet())
                    {
                        data.add(e.getValue()[0]);
                        signatures.add(e.getValue()[1]);
                    }
                }
                Bundle out = new Bundle();
                out.putInt("RESPONSE_CODE", 0);
                out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return out;
            }
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
        {
            synchronized (StoreBillingService.this)
            {
                for (Map.Entry<String, String[]> e : owned.entrySet())
                {
                    if (e.getValue()[2].equals(purchaseToken))
                    {
                        owned.remove(e.getKey());
                        return 0;
                    }
                }
                return 8; // item not owned
            }
        }
    };

    public StoreBillingService()
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /** Puts an in-app SKU in the store's catalogue. */
    public synchronized void addProduct(String sku, String title, String description, String price)
    {
        try
        {
            catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                    .put("title", title).put("description", description));
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /** A test's own call: the next buy screen answers paid, with a purchase the store signs and then owns. */
    public synchronized void payNextBuy()
    {
        payNextBuy = true;
    }

    /** What the buy screen started with this buy intent answers: cancelled, unless payNextBuy was called. */
    public synchronized Instrumentation.ActivityResult answerBuyScreen(Intent screen) throws GeneralSecurityException, JSONException
    {
        if (!payNextBuy)
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        payNextBuy = false;
        String sku = screen.getStringExtra("sku");
        String token = "token." + orders + "." + sku;
        String data = new JSONObject().put("orderId", "order." + orders).put("packageName", screen.getStringExtra("packageName"))
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", screen.getStringExtra("developerPayload")).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(sku, new String[] { data, signature, token });
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
    }
}
