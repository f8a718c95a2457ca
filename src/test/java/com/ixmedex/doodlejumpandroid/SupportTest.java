/*
 * Drives MainActivity's support features through Robolectric and checks what reaches the Firebase
 * database, SharedPreferences and the dialogs. Messages arrive as if from the native engine
 * through NotificationCenter: they open the support form, check for replies and upload a config.
 * The helpers keep a fixed order. engine posts a message and idles the main looper so its handlers
 * run before any assertion. openForm captures the FormActivity intent, form builds that activity,
 * fill and click submit it, and send hands its result back to MainActivity.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.drunsoft.burmaldjump.R;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Support form, replies and the config upload through the database. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    /**
     * At 52 characters it lies inside the range this file sees accepted, 40 to 640, so the first
     * test's body passes validation.
     */
    private static final String BODY = "The jump button stops working after the third level.";
    /**
     * Each braced placeholder must come back in the dialog as the wording asserted in
     * replyGoesToEngineAndIsShown, so one reply checks every substitution.
     */
    private static final String REPLY = "{achs},{fullgame},{gold},{coins},{eggs},{candies},{inventory}";
    /**
     * The database paths read here are keyed by this id, which start sets before the activity is
     * built.
     */
    private static final String ID = Host.ANDROID_ID;
    /**
     * Four days in milliseconds: 4 × 24 × 3600 × 1000 = 345,600,000.
     */
    private static final long FOUR_DAYS = 4L * 24 * 3600 * 1000;

    @Test
    public void formGoesToDatabaseAfterAFailedSignIn() {
        MainActivity a = start();
        // With anonymous sign-in off, the first send must fail: an Error dialog appears and
        // nothing is written under income/complains.
        FirebaseAuth.setAnonymousSignInEnabled(false);
        try {
            Intent started = openForm(a, null);
            // Opening the form with no info still passes INVENTORY, as an empty string.
            assertEquals("", started.getStringExtra("INVENTORY"));
            FormActivity f = form(started);
            fill(f, "Ann Lee", "ann@example.com", BODY, 2);
            send(a, started, f);
            assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertNull(db("income", "complains", ID).getValue());
        } finally {
            // Restored in finally so the switch is back on for later tests even if an assertion
            // above fails.
            FirebaseAuth.setAnonymousSignInEnabled(true);
        }

        // The second opening carries support info whose fields must show up unchanged in the
        // database entry below.
        Messages.MsgAndroidSupportInfoData info = new Messages.MsgAndroidSupportInfoData();
        info.inventory = "coins:5";
        info.totalPlayTime = 300;
        info.numberOfSessions = 7;
        info.numberOfAchievements = 2;
        Intent started = openForm(a, info);
        FormActivity f = form(started);
        // After the failed send the form reopens with the cached name, body and category, so it
        // can be submitted without retyping.
        assertEquals("Ann Lee", text(f, R.id.EditTextName));
        assertEquals(BODY, text(f, R.id.EditTextFeedbackBody));
        assertEquals(2, ((Spinner) f.findViewById(R.id.SpinnerFeedbackType)).getSelectedItemPosition());
        click(f);
        send(a, started, f);

        assertEquals(a.getString(R.string.feedback_success_sending),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Map<?, ?> entry = (Map<?, ?>) db("income", "complains", ID).getValue();
        assertEquals("Ann Lee", entry.get("name"));
        assertEquals("ann@example.com", entry.get("email"));
        assertEquals(BODY, entry.get("message"));
        assertEquals("coins:5", entry.get("inventory"));
        // Numbers come back from the database as Long, hence the L suffixes.
        assertEquals(300L, entry.get("totalPlayTime"));
        assertEquals(7L, entry.get("numberOfSessions"));
        assertEquals(2L, entry.get("numberOfAchievements"));
        assertEquals("en", entry.get("locale"));
        // The priority is the negated time, e.g. time 1000 gives -1000, so ordering by priority
        // lists the newest entries first.
        assertEquals(-(Long) entry.get("time"), entry.get(".priority"));
        SharedPreferences p = prefs(a);
        // The waiting flag is set only after a successful send.
        assertTrue(p.getBoolean("isWaitingForSupportResponce", false));
        // The cached message is dropped after sending while name and category stay; the category
        // is stored as 3 for spinner position 2.
        assertFalse(p.contains("cachedSupport_message"));
        assertEquals(3, p.getInt("cachedSupport_category", -1));
        assertEquals("Ann Lee", p.getString("cachedSupport_name", null));
    }

    @Test
    public void replyGoesToEngineAndIsShown() throws InterruptedException {
        MainActivity a = start();
        // With the waiting flag set, the first check reads the reply at once;
        // repliesAreCheckedEverySecondTime shows the flag-free case.
        prefs(a).edit().putBoolean("isWaitingForSupportResponce", true).commit();
        db("activeactions", ID).setValue(REPLY);

        engine(-23, null);
        // The reply reaches the engine on another thread, so engineGot polls instead of reading
        // once.
        Messages.MsgSupportMessageData reply = (Messages.MsgSupportMessageData) engineGot(-25);
        assertEquals(REPLY, reply.message_text);
        // Reading a reply moves it: the active entry is cleared and the value lands under
        // completedactions with a generated key, hence comparing values only.
        assertNull(db("activeactions", ID).getValue());
        Map<?, ?> done = (Map<?, ?>) db("completedactions", ID).getValue();
        assertEquals(Collections.singletonList(REPLY), new ArrayList<Object>(done.values()));
        assertFalse(prefs(a).getBoolean("isWaitingForSupportResponce", true));

        // Handing the reply back as message -22 shows it, each placeholder replaced by its
        // wording, e.g. {achs} becomes your achievements.
        engine(-22, reply);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Support reply", dialog.getTitle().toString());
        assertEquals("your achievements,the full game,gold,coins,eggs,candies,your inventory",
                dialog.getMessage().toString());
    }

    @Test
    public void configIsUploaded() {
        MainActivity a = start();
        // An empty config is not uploaded but still stamps configLastUploadTime, which then serves
        // as the baseline.
        config("");
        long skipped = prefs(a).getLong("configLastUploadTime", -1);
        assertTrue(skipped >= 0);
        assertNull(db("userconfigs", ID).getValue());

        // Moves the stamp back to one millisecond past four days, so the next config is due.
        prefs(a).edit().putLong("configLastUploadTime", skipped - FOUR_DAYS - 1).commit();
        config("{\"coins\":5}");
        Map<?, ?> uploaded = (Map<?, ?>) db("userconfigs", ID).getValue();
        assertEquals("{\"coins\":5}", uploaded.get("data"));
        assertEquals(prefs(a).getLong("configLastUploadTime", -1), uploaded.get("time"));
        assertTrue((Long) uploaded.get("time") >= skipped);
    }

    @Test
    public void formMarksEachBadField() {
        Application app = RuntimeEnvironment.getApplication();
        FormActivity f = form(new Intent(app, FormActivity.class).putExtra("CATEGORY", 3).putExtra("INVENTORY", ""));
        // Every field is bad at once: a two-letter name, an email without a domain, a 39-character
        // body and category 3; each view gets an error and the form stays open.
        fill(f, "Al", "ann@", "x".repeat(39), 3);
        for (int id : new int[] {R.id.EditTextName, R.id.EditTextEmail, R.id.EditTextFeedbackBody, R.id.SpinnerDescription}) {
            assertNotNull(((TextView) f.findViewById(id)).getError());
        }
        assertFalse(f.isFinishing());

        // A 641-character body is refused, so the form stays open though every other field passes.
        fill(f, "Ali", "ann@example.com", "x".repeat(641), 0);
        assertFalse(f.isFinishing());

        // 640 characters with a leading | are accepted, and the result message comes back with the
        // | removed.
        fill(f, "Ali", "ann@example.com", "|" + "x".repeat(639), 0);
        assertTrue(f.isFinishing());
        Intent result = shadowOf(f).getResultIntent();
        assertEquals("Ali", result.getStringExtra("NAME"));
        assertEquals("x".repeat(639), result.getStringExtra("MESSAGE"));
        assertEquals(0, result.getIntExtra("CATEGORY", -1));

        // Started without extras, a valid form is still sent.
        FormActivity bare = form(new Intent(app, FormActivity.class));
        // 40 characters is the shortest body these tests see accepted.
        fill(bare, "Ali", "ann@example.com", "x".repeat(40), 1);
        assertTrue(bare.isFinishing());
        assertEquals(1, shadowOf(bare).getResultIntent().getIntExtra("CATEGORY", -1));
    }

    @Test
    public void repliesAreCheckedEverySecondTime() {
        MainActivity a = start();
        // The waiting flag is not set here: after one check the counter is 1 and the reply stays,
        // after two it is 2 and the reply is taken.
        db("activeactions", ID).setValue(REPLY);

        engine(-23, null);
        assertEquals(REPLY, db("activeactions", ID).getValue());
        assertEquals(1, prefs(a).getInt("checkForSupportResponceCounter", 0));

        engine(-23, null);
        assertNull(db("activeactions", ID).getValue());
        assertEquals(2, prefs(a).getInt("checkForSupportResponceCounter", 0));
    }

    @Test
    public void configWaitsMoreThanFourDays() {
        MainActivity a = start();
        assertNull(db("userconfigs", ID).getValue());
        // Robolectric's clock starts at 1970; a phone's is far past four days from then. The first
        // config of a fresh install is sent at once.
        ShadowSystemClock.advanceBy(5, TimeUnit.DAYS);
        config("cfg");
        assertEquals("cfg", ((Map<?, ?>) db("userconfigs", ID).getValue()).get("data"));
        assertTrue(prefs(a).getLong("configLastUploadTime", -1) > 0);

        // Rewinds the stamp to one minute short of four days ago, so the next config is not yet
        // due.
        long earlier = prefs(a).getLong("configLastUploadTime", -1) - FOUR_DAYS + 60000;
        prefs(a).edit().putLong("configLastUploadTime", earlier).commit();
        config("cfg2");
        // A refused upload leaves both the stored data and the stamp untouched, so the wait is not
        // restarted.
        assertEquals("cfg", ((Map<?, ?>) db("userconfigs", ID).getValue()).get("data"));
        assertEquals(earlier, prefs(a).getLong("configLastUploadTime", -1));
    }

    private static MainActivity start() {
        // The id is set before the activity is built, since the database paths read here depend on
        // it.
        Host.setAndroidId();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void engine(int id, Object data) {
        NotificationCenter.receiveMessageFromNative(id, data, 0, 0);
        // Idling runs everything the message posted to the main looper, so callers can assert
        // right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine gets messages on the GL thread: wait a little for one. */
    private static Object engineGot(int id) throws InterruptedException {
        // Up to 300 tries 10 ms apart, about three seconds, then returns whatever Engine.last
        // holds, which may still be null.
        for (int i = 0; i < 300 && Engine.last(id) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return Engine.last(id);
    }

    private static void config(String text) {
        Messages.MsgSupportMessageData data = new Messages.MsgSupportMessageData();
        data.message_text = text;
        // Message -21 carries the config text in message_text.
        engine(-21, data);
    }

    /** The support team's own view of the database. */
    private static DatabaseReference db(String... path) {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app, FirebaseOptions.fromResource(app));
        // Each call walks from the root, so db("a", "b") is the reference at a/b.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        for (String name : path) {
            ref = ref.child(name);
        }
        return ref;
    }

    private static SharedPreferences prefs(MainActivity a) {
        // Mode 0 is MODE_PRIVATE; the file name matches the one whose values the assertions read
        // back.
        return a.getSharedPreferences("sharedPreferences", 0);
    }

    private static Intent openForm(MainActivity a, Object info) {
        engine(-24, info);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The result must come back under request code 1001, and send replays it with this same
        // intent.
        assertEquals(1001, started.requestCode);
        assertEquals(FormActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    private static FormActivity form(Intent intent) {
        return Robolectric.buildActivity(FormActivity.class, intent).setup().get();
    }

    private static String text(FormActivity f, int id) {
        return ((TextView) f.findViewById(id)).getText().toString();
    }

    private static void fill(FormActivity f, String name, String email, String body, int category) {
        ((TextView) f.findViewById(R.id.EditTextName)).setText(name);
        ((TextView) f.findViewById(R.id.EditTextEmail)).setText(email);
        ((TextView) f.findViewById(R.id.EditTextFeedbackBody)).setText(body);
        ((Spinner) f.findViewById(R.id.SpinnerFeedbackType)).setSelection(category);
        click(f);
    }

    /** Taps Send, the form's last view. */
    private static void click(FormActivity f) {
        ViewGroup form = (ViewGroup) f.findViewById(R.id.SpinnerDescription).getParent();
        // Send is reached by position, as the last child of SpinnerDescription's parent; a view
        // added after it would be clicked instead.
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    private static void send(MainActivity a, Intent started, FormActivity f) {
        // A form that failed validation is not finishing, so sending it fails here before any
        // result is delivered.
        assertTrue(f.isFinishing());
        // Delivers the form's result code and intent to MainActivity as if returning from it, then
        // idles so its handling runs.
        shadowOf(a).receiveResult(started, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
