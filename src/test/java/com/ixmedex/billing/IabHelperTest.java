/*
 * Checks that IabHelper refuses a second async operation while a purchase flow is open and answers
 * 1012 once the billing service disconnects. Before each test a billing store with two products is
 * installed, and each test binds its own helper.
 */
package com.ixmedex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;
import com.ixmedex.doodlejumpandroid.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IabHelper against the store stand-in: one async operation at a time, a lost connection. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    private Application app;
    private StoreBillingService store;
    private Activity activity;
    /**
     * A one-element array lets the lambdas store the latest result, since captured locals must be
     * effectively final.
     */
    private final IabResult[] last = new IabResult[1];

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = Host.installStore(app);
        store.addProduct("a", "A", "Item a", "$1");
        store.addProduct("b", "B", "Item b", "$2");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private IabHelper setUpHelper(String key) {
        IabHelper helper = new IabHelper(activity, key);
        helper.startSetup(r -> last[0] = r);
        // The setup callback runs only once the main looper is idled, so the assertion that
        // follows sees its result.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last[0].isSuccess());
        return helper;
    }

    @Test
    public void oneAsyncOperationAtATime() throws Exception {
        IabHelper helper = setUpHelper("");
        // Request code 77 must match the code passed to handleActivityResult below, or the pending
        // flow is not ended.
        helper.launchPurchaseFlow(activity, "a", 77, (r, p) -> last[0] = r);
        try {
            helper.queryInventoryAsync((r, inv) -> last[0] = r);
            fail("a second async operation started");
        } catch (IabHelper.IabAsyncInProgressException expected) {
        }
        // A cancelled result ends the flow with IABHELPER_USER_CANCELLED and frees the helper for
        // the next operation.
        helper.handleActivityResult(77, Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IabHelper.IABHELPER_USER_CANCELLED, last[0].getResponse());
        // The test passes only if this second launch throws nothing.
        helper.launchPurchaseFlow(activity, "b", 77, (r, p) -> last[0] = r);
    }

    @Test
    public void lostConnectionAnswers1012() throws Exception {
        IabHelper helper = setUpHelper("");
        // The helper's binding is the only one made, so the first connection is its own;
        // disconnecting it drops the service.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        helper.launchPurchaseFlow(activity, "a", 77, (r, p) -> last[0] = r);
        // The callback has run without any idle, so the disconnect answer is delivered at once.
        assertEquals(IabHelper.IABHELPER_SERVICE_DISCONNECTED, last[0].getResponse());
    }
}
