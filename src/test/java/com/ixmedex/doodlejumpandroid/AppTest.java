/*
 * Starts MainActivity under Robolectric and checks how the app reaches the engine: startup
 * registers the managers with NotificationCenter, lifecycle events become engine messages, and
 * destroy unregisters several managers. Utility messages from the engine (alert dialogs, text
 * files, vibration, URLs, events) are sent through NotificationCenter as if from native code, the
 * main looper is idled, and the answers are read from the reused data objects or from what Engine
 * recorded. The storage permission tests walk the request, denial, rationale and settings paths
 * down to message -12.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * The app and activity as MainApplication and MainActivity join
 * them, the utility messages and the permission dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Kept so tests can drive pause, stop and destroy after launch.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The Android id is set before any activity is built.
        Host.setAndroidId();
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The idle lets work posted during startup run before the test checks anything.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static List<MessageHandler> handlers() throws ReflectiveOperationException {
        // messageHandlers is a private static list, so it is read by reflection and field.get
        // takes null.
        Field field = NotificationCenter.class.getDeclaredField("messageHandlers");
        field.setAccessible(true);
        return (List<MessageHandler>) field.get(null);
    }

    private static boolean hasHandler(Class<?> type) throws ReflectiveOperationException {
        for (MessageHandler handler : handlers()) {
            // isInstance also matches subclasses of the given type.
            if (type.isInstance(handler)) {
                return true;
            }
        }
        return false;
    }

    private static Object fromEngine(int msgId, Object data) {
        NotificationCenter.receiveMessageFromNative(msgId, data, 0, 0);
        // The idle runs any UI work the handler posted; the same data object is returned so its
        // answer fields can be read.
        idle();
        return data;
    }

    private UtilityMessageHandler.AlertDialogResultData lastDialogResult() throws InterruptedException {
        Host.drainGl(activity);
        // Message 26 carries the dialog result back to the engine; its last recorded data is the
        // latest answer.
        return (UtilityMessageHandler.AlertDialogResultData) Engine.last(26);
    }

    @Test
    public void theAppStartsFromTheManifest() throws Exception {
        launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // Message -1 is the first the engine receives.
        assertEquals(-1, (int) Engine.ids().get(0));
        // The crash dump path given to the engine is the app's files directory.
        assertEquals(activity.getFilesDir().getAbsolutePath(), Engine.crashDumpPath());
        for (Class<?> type : Arrays.asList(AudioTrackManager.class, LSAudioManager.class, UtilityMessageHandler.class,
                GooglePlayBillingManager.class, GooglePlayGamesServicesManager.class, AndroidSharingManager.class,
                AndroidSupportManager.class, AndroidPermissionsManager.class, MoPubManager.class)) {
            assertTrue(type.getSimpleName(), hasHandler(type));
        }
        // The GL view is the first child of the content view, so later overlays sit above it.
        assertSame(activity.glView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertFalse(Util.ifga(activity));
    }

    @Test
    public void theLifecycleReachesTheEngine() throws Exception {
        launch();
        Host.createSurface(activity, Host.gl());
        activity.onBackPressed();
        controller.pause().stop();
        Host.drainGl(activity);
        controller.destroy();
        idle();

        List<Integer> ids = Engine.ids();
        // From the back press to the end the engine sees exactly -7, 28, -5, -6, in that order.
        assertEquals(Arrays.asList(-7, 28, -5, -6), ids.subList(ids.indexOf(-7), ids.size()));
        // Earlier in the list, -4 comes before 29.
        assertTrue(ids.indexOf(-4) < ids.indexOf(29));
        // Destroy unregisters these managers from NotificationCenter.
        assertFalse(hasHandler(AndroidSupportManager.class));
        assertFalse(hasHandler(GooglePlayBillingManager.class));
        assertFalse(hasHandler(MoPubManager.class));
    }

    @Test
    public void anAlertDialogReportsTheButtonChosen() throws Exception {
        launch();
        Messages.MsgShowAlertDialogData data = new Messages.MsgShowAlertDialogData();
        data.title = "Title";
        data.message = "Message";
        data.positive_button_text = "Yes";
        data.negative_button_text = "No";
        data.alert_dialog_id = 7;
        data.user_data = "mine";
        // Message 25 makes the app show a dialog with the engine's title, message and two buttons.
        fromEngine(25, data);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        UtilityMessageHandler.AlertDialogResultData result = lastDialogResult();
        // The result echoes the engine's dialog id and user_data so the engine can match it to its
        // request.
        assertEquals(7, result.alert_dialog_id);
        assertEquals("mine", result.user_data);
        assertTrue(result.negative_button_selected);

        // Back reports the last button added.
        fromEngine(25, data);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        // The negative button was added last, so cancelling reports it as chosen.
        assertTrue(lastDialogResult().negative_button_selected);
    }

    @Test
    public void aDialogWithoutButtonsGetsOk() throws Exception {
        launch();
        Messages.MsgShowAlertDialogData data = new Messages.MsgShowAlertDialogData();
        data.message = "Nothing to choose";
        fromEngine(25, data);

        Button ok = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL);
        // With no button texts given, the dialog still gets a neutral Ok button.
        assertEquals("Ok", ok.getText().toString());
    }

    @Test
    public void textFilesAreSavedLoadedAndFound() throws Exception {
        launch();
        Messages.MsgLoadTextFileData load = new Messages.MsgLoadTextFileData();
        load.filename = "tone.ogg";
        fromEngine(18, load);
        // tone.ogg is an asset, and an asset loads when nothing is saved under that name.
        assertEquals("an asset loads when no file is saved", 1, load.status);

        Messages.MsgSaveTextFileData save = new Messages.MsgSaveTextFileData();
        save.filename = "tone.ogg";
        save.text = "saved\ntext";
        fromEngine(17, save);
        assertEquals(1, save.status);
        fromEngine(18, load);
        assertEquals("savedtext", load.text);
        // The newline is dropped on load: "saved" (5) plus "text" (4) gives 9.
        assertEquals(9, load.text_size);

        // A save without text fails and keeps what was saved.
        save.text = null;
        fromEngine(17, save);
        assertEquals(0, save.status);
        fromEngine(18, load);
        // The failed save left the earlier file as it was.
        assertEquals("savedtext", load.text);

        load.filename = "missing.txt";
        fromEngine(18, load);
        assertEquals(0, load.status);
        // The load object is reused, so a null text shows that a failed load resets the text.
        assertNull(load.text);

        Messages.MsgDoesFileExistData exists = new Messages.MsgDoesFileExistData();
        exists.filename = "doodler.png";
        // doodler.png is found among the assets.
        assertTrue(((Messages.MsgDoesFileExistData) fromEngine(27, exists)).file_exists);
        exists.filename = "missing.txt";
        assertFalse(((Messages.MsgDoesFileExistData) fromEngine(27, exists)).file_exists);
    }

    @Test
    public void vibrateUrlsAndEvents() throws Exception {
        launch();
        Messages.MsgVibrateData vibrate = new Messages.MsgVibrateData();
        vibrate.milliseconds = 250;
        fromEngine(19, vibrate);
        // The vibrator receives the engine's duration unchanged.
        assertEquals(250, shadowOf((android.os.Vibrator) activity.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getMilliseconds());

        Messages.MsgNavigateUrlData url = new Messages.MsgNavigateUrlData();
        url.url = "http://example.com/page";
        // Message 46 opens the URL with an ACTION_VIEW intent.
        fromEngine(46, url);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/page", view.getDataString());

        // When it can't be opened, the engine is asked to show the "could not navigate" dialog.
        url.url = null;
        fromEngine(46, url);
        assertEquals("Could not navigate to destination.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Messages.MsgFlurryLogEventData event = new Messages.MsgFlurryLogEventData();
        event.event = "level";
        // Params are flat key, value pairs: number→3 and mode→hard.
        event.params = new String[] {"number", "3", "mode", "hard"};
        fromEngine(20, event);
        FlurryAgent.Event logged = FlurryAgent.events().get(FlurryAgent.events().size() - 1);
        assertEquals("level", logged.name);
        assertEquals("3", logged.params.get("number"));
        assertEquals("hard", logged.params.get("mode"));
    }

    @Test
    public void storageDeniedAskedThenDeniedForGoodPointsToSettings() throws Exception {
        launch();
        // With the permission missing, -11 makes the app send the engine dialog 1000001 through
        // message 25.
        fromEngine(-11, null);
        assertEquals(1000001, ((Messages.MsgShowAlertDialogData) dialogShown()).alert_dialog_id);

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts the runtime request for write access to storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Denied with "don't ask again": dialog 1000002 points to the settings, once.
        deny();
        AlertDialog toSettings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(com.drunsoft.burmaldjump.R.string.popup_permission_deny_info_in_settings), shadowOf(toSettings).getMessage().toString());
        toSettings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // Granted in the settings: the result re-checks, starts the video ads and tells the engine.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int before = Engine.ids().size();
        // The settings screen's result makes the app check the permission again.
        shadowOf(activity).receiveResult(settings, 0, null);
        idle();
        Host.drainGl(activity);
        // Only messages sent after the settings result are checked for -12.
        assertTrue(Engine.ids().subList(before, Engine.ids().size()).contains(-12));

        // A later denial for good sends -12 at once.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        before = Engine.ids().size();
        deny();
        Host.drainGl(activity);
        assertTrue(Engine.ids().subList(before, Engine.ids().size()).contains(-12));
    }

    @Test
    public void aPlainDenialOffersToGrantAndNoThanksSendsMinusTwelve() throws Exception {
        launch();
        // With the rationale flag set, a denial counts as plain, not as denied for good.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        deny();
        AlertDialog toGrant = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(com.drunsoft.burmaldjump.R.string.popup_permission_deny_info), shadowOf(toGrant).getMessage().toString());

        int before = Engine.ids().size();
        // The negative button declines the grant dialog, and the engine is told with -12.
        toGrant.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Host.drainGl(activity);
        assertTrue(Engine.ids().subList(before, Engine.ids().size()).contains(-12));
    }

    @Test
    public void storageGrantedAnswersAtOnceAndMinusNineOpensSettings() throws Exception {
        // The permission is granted before launch, so -11 needs no dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        fromEngine(-11, null);
        Host.drainGl(activity);
        assertTrue(Engine.ids().contains(-12));
        // No dialog was ever shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        fromEngine(-9, null);
        // Message -9 opens the general settings screen.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private Object dialogShown() throws InterruptedException {
        Host.drainGl(activity);
        // The last data of message 25 recorded by the engine is the dialog it was asked to show.
        return Engine.last(25);
    }

    private void deny() {
        // Request code 1034 with one denied result, as the system would deliver it; the idle lets
        // the dialog that follows appear.
        activity.onRequestPermissionsResult(1034, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
    }
}
