/*
 * Exercises Play Games sign-in, achievements, and snapshot save and restore by sending engine jobs
 * through NotificationCenter and watching the replies in the engine's message log. setUp adds a
 * Google account and builds MainActivity; connect sends job 58 and waits until message 60 reports
 * connected. Replies come from background tasks and from the GL thread, so fromEngine and click
 * idle the main looper and drain the GL queue after each step, and waitFor repeats both until its
 * condition holds. Tests declare the server's achievements and snapshots with
 * Games.Achievements.declare and Games.Snapshots.declare before connecting.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import com.drunsoft.burmaldjump.R;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.snapshot.Snapshot;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Play Games sign-in, achievements and saved snapshots (the config saved among them) through
 * MainActivity's GooglePlayGamesServicesManager. The device's player is its Google account.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Host.setAndroidId();
        // Sign-in uses this account; removing it later is how the test produces the add-account
        // screen and the declined sign-in.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@example.com", "com.google"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets work posted during the activity's setup run before any test step.
        idle();
    }

    @Test
    public void signInReportsItsStatusAndADeclinedSignInShowsTheFailure() throws Exception {
        connect();
        List<Messages.MsgServicesStatusData> sent = statuses();
        // The status just before connected shows connecting true and connected false.
        Messages.MsgServicesStatusData before = sent.get(sent.size() - 2);
        assertTrue(before.connecting && !before.connected);

        // Stopping the activity reports disconnected, and restarting and resuming connects again.
        controller.pause().stop();
        waitFor(() -> !status().connected);
        controller.restart().resume();
        waitFor(() -> status().connected);

        // -6 drops the client; 58 then builds and connects a new one.
        NotificationCenter.sendMessage(Messages.Msg_On_Destroy, null, 0, 0);
        fromEngine(61, null);
        assertFalse(status().connected);
        connect();

        fromEngine(59, null);
        int n = statuses().size();
        fromEngine(61, null);
        // After 59, job 61 adds exactly one status, showing neither connected nor connecting.
        assertEquals(n + 1, statuses().size());
        assertFalse(status().connected || status().connecting);

        // No Google account on the device: the sign-in asks to add one, and the user declines.
        shadowOf(AccountManager.get(activity)).removeAllAccounts();
        fromEngine(58, null);
        ShadowActivity.IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, resolution.intent.getAction());
        // Answering the add-account screen with RESULT_CANCELED sets user_declined and shows the
        // sign-in failure alert.
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> status().user_declined);
        assertEquals("There was an issue with sign in. Please try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Back from the account screen with none added: the failure that follows is reported too.
        fromEngine(58, null);
        resolution = shadowOf(activity).getNextStartedActivityForResult();
        int sentSoFar = statuses().size();
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        // With still no account, RESULT_OK leads to exactly two more statuses, the last of them
        // not connecting.
        waitFor(() -> statuses().size() == sentSoFar + 2 && !status().connecting);
    }

    @Test
    public void achievementsAskedEarlyLoadOnConnectAFailedUpdateRetriesAndTheScreenOpens() throws Exception {
        // Progress comes from state and steps: won is unlocked and reads 100, jumps at 3 of 10
        // steps reads 30, and fall is locked and reads 0.
        Games.Achievements.declare(
                new Achievement("won", Achievement.TYPE_STANDARD, Achievement.STATE_UNLOCKED, 0, 0),
                new Achievement("jumps", Achievement.TYPE_INCREMENTAL, Achievement.STATE_LOCKED, 3, 10),
                new Achievement("fall", Achievement.TYPE_STANDARD, Achievement.STATE_LOCKED, 0, 0));
        fromEngine(47, null);
        // Asked before sign-in, the load is held: nothing reaches 48 until connect.
        assertNull(Engine.last(48));
        connect();
        waitFor(() -> Engine.last(48) != null);
        AchievementData[] got = ((Messages.MsgAchievementsStatusData) Engine.last(48)).achievements;
        assertEquals(3, got.length);
        assertEquals("won", got[0].achievement);
        assertEquals(100.0, got[0].progress, 0);
        assertEquals(30.0, got[1].progress, 0);
        assertEquals(0.0, got[2].progress, 0);

        fromEngine(62, null);
        // Job 62 opens the achievements screen for a result with request code 1001.
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // The update runs only after the client is gone: it fails and queues itself again.
        List<Runnable> held = new ArrayList<Runnable>();
        // Collecting the task instead of running it lets the test stop the activity first, then
        // run the update on its own thread.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            fromEngine(49, local("fall", 100.0));
            controller.pause().stop();
            Thread worker = new Thread(held.get(0));
            worker.start();
            worker.join(5000);
        } finally {
            // Restored in finally so later tests get the normal executor even when the block
            // throws.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        waitFor(() -> Engine.last(49) != null);
        // The retried update's 49 names fall, the achievement it tried to update.
        assertEquals("fall", ((Messages.MsgAchievementsStatusData) Engine.last(49)).achievements[0].achievement);
    }

    @Test
    public void onlyAchievementsCompleteLocallyAndLockedOnTheServerAreUnlocked() throws Exception {
        Games.Achievements.declare(
                new Achievement("done", Achievement.TYPE_STANDARD, Achievement.STATE_LOCKED, 0, 0),
                new Achievement("half", Achievement.TYPE_INCREMENTAL, Achievement.STATE_LOCKED, 5, 10));
        connect();
        // done is complete locally and locked on the server, so it is unlocked; half at 50 stays
        // as the server's 5 of 10, which also reads 50.
        fromEngine(49, local("done", 100.0, "half", 50.0));
        // Tasks run one after another, so this load sees the update's unlocks.
        fromEngine(47, null);
        waitFor(() -> Engine.last(48) != null);
        AchievementData[] got = ((Messages.MsgAchievementsStatusData) Engine.last(48)).achievements;
        assertEquals(100.0, got[0].progress, 0);
        assertEquals(50.0, got[1].progress, 0);
        assertNull(Engine.last(49));
    }

    @Test
    public void configTextIsSavedIntoTheSnapshotNamedByTheDevice() throws Exception {
        // other-device has the largest possible timestamp but is not named by this device.
        Games.Snapshots.declare(new Snapshot("other-device", "other".getBytes(), Long.MAX_VALUE));
        connect();
        Messages.MsgSupportMessageData config = new Messages.MsgSupportMessageData();
        config.message_text = "{\"coins\":12}";
        // Job -21 saves the config text into the device's snapshot.
        fromEngine(-21, config);

        // Read back as the restore offer: the device's own snapshot wins over a newer one.
        fromEngine(-26, null);
        assertEquals("{\"coins\":12}", offer().user_data);

        // The offer closed the snapshot it read, so the next config is saved into it too.
        config.message_text = "{\"coins\":30}";
        fromEngine(-21, config);
        // The serial executor runs one task at a time, so once this countdown runs the save queued
        // before it has finished.
        CountDownLatch saved = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        // Destroying, reconnecting and reading again shows the 30 coins reached the saved
        // snapshot.
        NotificationCenter.sendMessage(Messages.Msg_On_Destroy, null, 0, 0);
        connect();
        fromEngine(-26, null);
        waitFor(() -> "{\"coins\":30}".equals(((Messages.MsgShowAlertDialogData) Engine.last(25)).user_data));
    }

    @Test
    public void aDeclinedRestoreIsOfferedAgainAndRestoresFromThere() throws Exception {
        // Named by Host.ANDROID_ID, this is the device's own snapshot.
        Games.Snapshots.declare(new Snapshot(Host.ANDROID_ID, "inventory".getBytes(), 5));
        connect();
        fromEngine(-26, null);
        Messages.MsgShowAlertDialogData offer = offer();
        assertEquals(1000003, offer.alert_dialog_id);
        assertEquals("inventory", offer.user_data);

        // Declining once shows the ask-again dialog and sends neither -27 nor -23.
        click(DialogInterface.BUTTON_NEGATIVE);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.popup_restore_inventory_again), shadowOf(again).getMessage().toString());
        assertNull(Engine.last(-27));
        assertNull(Engine.last(-23));

        click(DialogInterface.BUTTON_NEGATIVE);
        // The second dialog's negative button restores: -27 carries the snapshot text and is
        // logged before -23.
        assertEquals("inventory", ((Messages.MsgSupportMessageData) Engine.last(-27)).message_text);
        assertTrue(Engine.ids().indexOf(-27) < Engine.ids().indexOf(-23));
    }

    @Test
    public void withoutTheDevicesOwnSnapshotTheNewestIsOfferedAndRestored() throws Exception {
        // No snapshot is named by the device, so of the timestamps 100, 300 and 50 the phone's 300
        // wins and newest is offered.
        Games.Snapshots.declare(new Snapshot("tablet", "older".getBytes(), 100),
                new Snapshot("phone", "newest".getBytes(), 300), new Snapshot("old-phone", "oldest".getBytes(), 50));
        connect();
        fromEngine(-26, null);
        assertEquals("newest", offer().user_data);

        // The positive button on the first offer restores at once, with -27 before -23.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("newest", ((Messages.MsgSupportMessageData) Engine.last(-27)).message_text);
        assertTrue(Engine.ids().indexOf(-27) < Engine.ids().indexOf(-23));
    }

    private void connect() throws InterruptedException {
        fromEngine(58, null);
        waitFor(() -> status() != null && status().connected);
    }

    private void fromEngine(int msgId, Object data) throws InterruptedException {
        NotificationCenter.receiveMessageFromNative(msgId, data, 0, 0);
        // Main looper first, then the GL queue, so a reply that passes through both reaches the
        // engine within one call.
        idle();
        Host.drainGl(activity);
    }

    private void click(int button) throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
        Host.drainGl(activity);
    }

    private Messages.MsgShowAlertDialogData offer() throws InterruptedException {
        waitFor(() -> Engine.last(25) != null);
        return (Messages.MsgShowAlertDialogData) Engine.last(25);
    }

    /**
     * Waits, bounded, for the background tasks and the GL thread to bring the engine what is expected,
     * then lets the Java handlers take what was posted for them before the engine got it.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds; the assertTrue after the loop fails the
        // test if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
            Host.drainGl(activity);
        }
        assertTrue(done.getAsBoolean());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Messages.MsgServicesStatusData status() {
        // The newest message 60, or null before any status was sent.
        return (Messages.MsgServicesStatusData) Engine.last(60);
    }

    private static List<Messages.MsgServicesStatusData> statuses() {
        List<Messages.MsgServicesStatusData> all = new ArrayList<Messages.MsgServicesStatusData>();
        for (Engine.Sent sent : Engine.messages()) {
            if (sent.msgId == 60) {
                all.add((Messages.MsgServicesStatusData) sent.msgData);
            }
        }
        return all;
    }

    /** The engine's achievements: ids each followed by their progress. */
    private static Messages.MsgAchievementsStatusData local(Object... idsAndProgress) {
        Messages.MsgAchievementsStatusData data = new Messages.MsgAchievementsStatusData();
        // Integer division drops an odd trailing argument: five arguments give two achievements.
        data.achievements = new AchievementData[idsAndProgress.length / 2];
        for (int i = 0; i < data.achievements.length; i++) {
            data.achievements[i] = new AchievementData();
            data.achievements[i].achievement = (String) idsAndProgress[2 * i];
            // The cast to Double requires double literals such as 100.0; an int argument would
            // throw ClassCastException.
            data.achievements[i].progress = (Double) idsAndProgress[2 * i + 1];
        }
        return data;
    }
}
