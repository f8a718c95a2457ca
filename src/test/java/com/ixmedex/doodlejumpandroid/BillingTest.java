/*
 * Drives the billing path end to end: each test feeds jobs to NotificationCenter as if the engine
 * sent them, lets the main looper and the query thread run, and reads the replies from the
 * engine's message log. setUp installs a store service stocked with coins_100, builds MainActivity
 * and records how long the log already is, so sent() and await() count only this test's replies.
 * Each buy that reaches the store's screen needs answerBuyScreen before its reply can arrive.
 * tearDown takes the activity through pause, stop and destroy, so every test starts with a new
 * one.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;

import engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The engine's billing requests through MainActivity's GooglePlayBillingManager and the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private Application app;
    private StoreBillingService store;
    private ActivityController<MainActivity> controller;
    /**
     * Size of the engine's message log at the end of setUp; sent() starts reading at this index,
     * so entries that were already there never count.
     */
    private int seen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.setAndroidId();
        store = Host.installStore(app);
        // coins_100 is the product every test here queries or buys; tests add other products as
        // they need them.
        store.addProduct("coins_100", "100 coins", "A bag of coins", "$0.99");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        seen = Engine.messages().size();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void job38SendsSkuDetailsOrStatus1ForUnknownOr3WithoutStore() throws Exception {
        // With the store's intent filter removed the service cannot be resolved, so this first
        // query answers status 3.
        shadowOf(app.getPackageManager()).clearIntentFilterForService(Host.STORE);
        engine(38, skus("coins_100"));
        // Indexes count every 39 this test received, so the second query awaits two replies and
        // reads index 1, the third awaits three and reads index 2.
        assertEquals(3, ((Messages.MsgProductSkuStatusData) await(39, 1).get(0)).status);

        // Re-adding the filter lets the next job 38 reach the store and return the product's
        // details with status 0.
        shadowOf(app.getPackageManager()).addIntentFilterForService(Host.STORE, new IntentFilter(StoreBillingService.BIND_ACTION));
        engine(38, skus("coins_100"));
        Messages.MsgProductSkuStatusData ok = (Messages.MsgProductSkuStatusData) await(39, 2).get(1);
        assertEquals(0, ok.status);
        assertEquals("coins_100", ok.skus[0].sku);
        assertEquals("100 coins", ok.skus[0].title);
        assertEquals("A bag of coins", ok.skus[0].description);
        assertEquals("$0.99", ok.skus[0].price);

        // One unknown sku turns the whole answer into status 1 with a null sku list, even though
        // coins_100 exists.
        engine(38, skus("coins_100", "no_such_sku"));
        Messages.MsgProductSkuStatusData unknown = (Messages.MsgProductSkuStatusData) await(39, 3).get(2);
        assertEquals(1, unknown.status);
        assertEquals(null, unknown.skus);
    }

    @Test
    public void job40UnpaidGivesStatus2AndStoreSignedPurchaseFailsTheCheck() throws Exception {
        // Without payNextBuy the store's screen answers unpaid, and the transaction reports status
        // 2.
        engine(40, buy("coins_100"));
        answerBuyScreen();
        assertEquals(2, ((Messages.MsgIAPTransactionData) await(41, 1).get(0)).status);

        // Paid this time, yet the reply is status 1 for coins_100: the app's check of the
        // store-signed purchase refuses it.
        store.payNextBuy();
        engine(40, buy("coins_100"));
        answerBuyScreen();
        Messages.MsgIAPTransactionData paid = (Messages.MsgIAPTransactionData) await(41, 2).get(1);
        assertEquals("coins_100", paid.sku);
        assertEquals(1, paid.status);
    }

    @Test
    public void job40FailuresGiveTheirSkuAndTheOwnedBranch() throws Exception {
        store.addProduct("unlock_full_game", "Full game", "Every level", "$2.99");
        // The unknown sku fails without a buy screen, so no answerBuyScreen call is needed; its 41
        // comes before the 39 for the query sent after it, which the order list proves.
        engine(40, buy("no_such_sku"));
        engine(38, skus("coins_100"));
        Messages.MsgIAPTransactionData unknown = (Messages.MsgIAPTransactionData) await(41, 1).get(0);
        assertEquals("no_such_sku", unknown.sku);
        assertEquals(1, unknown.status);
        assertEquals(0, ((Messages.MsgProductSkuStatusData) await(39, 1).get(0)).status);
        List<Integer> order = new ArrayList<Integer>();
        for (Engine.Sent s : Engine.messages()) {
            if (s.msgId == 39 || s.msgId == 41) {
                order.add(s.msgId);
            }
        }
        assertEquals(Arrays.asList(41, 39), order);

        // The store owns both once a test's own call pays; the app's check refuses each purchase.
        for (String sku : new String[] {"coins_100", "unlock_full_game"}) {
            store.payNextBuy();
            engine(40, buy(sku));
            answerBuyScreen();
        }
        // Buying again what the store now owns: coins_100 answers status 4, while unlock_full_game
        // answers 0 and also shows the previously-purchased alert as message 25.
        engine(40, buy("coins_100"));
        engine(40, buy("unlock_full_game"));
        // Five 41 replies: index 0 is the unknown sku, 1 and 2 the refused paid buys from the
        // loop, 3 and 4 these two repeat buys.
        List<Object> got = await(41, 5);
        Messages.MsgIAPTransactionData consumable = (Messages.MsgIAPTransactionData) got.get(3);
        assertEquals("coins_100", consumable.sku);
        assertEquals(4, consumable.status);
        Messages.MsgIAPTransactionData kept = (Messages.MsgIAPTransactionData) got.get(4);
        assertEquals("unlock_full_game", kept.sku);
        assertEquals(0, kept.status);
        assertEquals("You have previously purchased this item.  You will not be charged.",
                ((Messages.MsgShowAlertDialogData) sent(25).get(0)).message);
    }

    @Test
    public void restoreWithNothingOwnedSendsNothingAndTheQueueMovesOn() throws Exception {
        engine(-3, null);
        // Job 42 restores purchases; with nothing owned it sends no 41, and the query after it
        // still gets its 39, so the queue did not stall.
        engine(42, null);
        engine(38, skus("coins_100"));
        assertEquals(0, ((Messages.MsgProductSkuStatusData) await(39, 1).get(0)).status);
        assertTrue(sent(41).isEmpty());
    }

    @Test
    public void job6DisposesTheHelperAndClearsTheQueue() throws Exception {
        engine(38, skus("coins_100"));
        // Job -6 disposes of the helper; idling lets the unbind run, leaving exactly one unbound
        // service connection.
        engine(-6, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        engine(38, skus("coins_100"));
        assertEquals(0, ((Messages.MsgProductSkuStatusData) await(39, 1).get(0)).status);
        // Only one 39 arrived in the whole test, so the query queued before -6 was dropped and
        // only the later one was answered.
        assertEquals(1, sent(39).size());
    }

    @Test
    public void jobsRunInTheOrderTheEngineSentThem() throws Exception {
        store.addProduct("gems_5", "5 gems", "A few gems", "$1.99");
        // Two queries sent back to back must be answered in send order, even though queries run
        // off the main thread.
        engine(38, skus("gems_5"));
        engine(38, skus("coins_100"));
        List<Object> got = await(39, 2);
        assertEquals("gems_5", ((Messages.MsgProductSkuStatusData) got.get(0)).skus[0].sku);
        assertEquals("coins_100", ((Messages.MsgProductSkuStatusData) got.get(1)).skus[0].sku);
    }

    private static void engine(int msgId, Object data) {
        // Uses the same entry point native code calls, so each job takes the app's normal dispatch
        // path.
        NotificationCenter.receiveMessageFromNative(msgId, data, 0, 0);
    }

    private static Messages.MsgQueryProductSkusData skus(String... skus) {
        Messages.MsgQueryProductSkusData data = new Messages.MsgQueryProductSkusData();
        data.skus = skus;
        return data;
    }

    private static Messages.MsgIAPPurchaseItemData buy(String sku) {
        Messages.MsgIAPPurchaseItemData data = new Messages.MsgIAPPurchaseItemData();
        data.sku = sku;
        return data;
    }

    /** The host answers the store's buy screen, as the store's screen would. */
    private void answerBuyScreen() throws Exception {
        // Idle first so the billing manager has started its activities; the loop skips other
        // started intents until the purchase screen, and throws NullPointerException if none was
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen;
        do {
            screen = shadowOf(app).getNextStartedActivity();
        } while (!"com.android.vending.billing.PURCHASE".equals(screen.getAction()));
        // The store builds the screen's result, which goes back through onActivityResult with the
        // billing manager's request code, as the system would deliver it.
        Instrumentation.ActivityResult answer = store.answerBuyScreen(screen);
        shadowOf(controller.get()).callOnActivityResult(GooglePlayBillingManager.ACTIVITY_REQUEST_CODE,
                answer.getResultCode(), answer.getResultData());
    }

    /** Payloads of msgId that reached the engine in this test. */
    private List<Object> sent(int msgId) {
        List<Object> out = new ArrayList<Object>();
        List<Engine.Sent> all = Engine.messages();
        // subList from seen leaves out every entry logged before this test's setUp ended.
        for (Engine.Sent s : all.subList(seen, all.size())) {
            if (s.msgId == msgId) {
                out.add(s.msgData);
            }
        }
        return out;
    }

    /** Runs the main looper until count messages msgId came (queries run on a thread, the engine gets them on the GL thread). */
    private List<Object> await(int msgId, int count) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds, before failing with
        // the count that did arrive.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (sent(msgId).size() >= count) {
                // Returns the whole list, which may hold more than count entries.
                return sent(msgId);
            }
            Thread.sleep(10);
        }
        fail("engine got " + sent(msgId).size() + " of " + count + " messages " + msgId);
        return null;
    }
}
