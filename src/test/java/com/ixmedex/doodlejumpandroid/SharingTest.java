/*
 * Each test builds a MainActivity, sends engine messages through
 * NotificationCenter.receiveMessageFromNative, then checks what the activity started, which files
 * it wrote, or the status fields set on the message object. Sharing (56) is read from the chooser
 * intent Robolectric records, after three packages are registered for a text/plain ACTION_SEND.
 * Image generation (57) runs as an AsyncTask, so tests either wait on the serial executor or
 * capture the task and run it themselves. Texture messages 21 and 63 get status 0 when sent before
 * the surface exists, and succeed when queued to the GL thread afterwards, taking texture names
 * from Host.gl.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowResolveInfo;

/**
 * The engine's 56, 57, 21 and 63 reach AndroidSharingManager as MainActivity
 * registers it and the renderer of its game view.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest
{
    private MainActivity activity;

    @Before
    public void setUp()
    {
        Host.setAndroidId();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void scoreShareStartsChooserWithOneIntentPerApp() throws Exception
    {
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // Mode 0 is Context.MODE_PRIVATE; the file goes into the app's files directory under the
        // name the share message refers to.
        try (FileOutputStream out = activity.openFileOutput("share.png", 0))
        {
            out.write(image);
        }
        // No package resolves the send intent yet, so this first share must start nothing.
        share("12345", Messages.MsgShareMessageData.typeScore, "share.png");
        assertNull(shadowOf(activity).getNextStartedActivity());

        Map<String, Intent> sent = shareWithApps("12345", Messages.MsgShareMessageData.typeScore, "share.png");
        // The attachment is expected as a content URI under the app's provider naming the same
        // file, not as a file path.
        Uri stream = Uri.parse("content://com.lima.doodlejump.share/files/share.png");
        Intent twitter = sent.get("com.twitter.android");
        assertEquals("*/*", twitter.getType());
        // The value "12345" appears as "12,345" in the texts.
        assertEquals(String.format(AndroidSharingManager.share_score_twitter, "12,345"), twitter.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(stream, twitter.getParcelableExtra(Intent.EXTRA_STREAM));

        Intent facebook = sent.get("com.facebook.katana");
        assertEquals("image/*", facebook.getType());
        assertFalse(facebook.hasExtra(Intent.EXTRA_TEXT));
        assertEquals(stream, facebook.getParcelableExtra(Intent.EXTRA_STREAM));

        Intent other = sent.get("org.example.mail");
        assertEquals("image/*", other.getType());
        assertEquals(String.format(AndroidSharingManager.share_score_default, "12,345"), other.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(AndroidSharingManager.share_score_title, other.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(stream, other.getParcelableExtra(Intent.EXTRA_STREAM));

        // Each app that takes the share opens the attachment through the app's provider.
        for (Intent intent : sent.values())
        {
            try (InputStream in = activity.getContentResolver().openInputStream(intent.getParcelableExtra(Intent.EXTRA_STREAM)))
            {
                // The buffer has one spare byte, so a read must return exactly image.length for
                // the assertion to pass.
                byte[] read = new byte[image.length + 1];
                assertEquals(image.length, in.read(read));
                assertArrayEquals(image, Arrays.copyOf(read, image.length));
            }
        }
    }

    @Test
    public void levelShareTextsDependOnTheApp()
    {
        // An empty image name means no attachment, while the texts still differ per package as
        // they do for scores.
        Map<String, Intent> sent = shareWithApps("7", Messages.MsgShareMessageData.typeLevelUp, "");

        assertEquals(String.format(AndroidSharingManager.share_levelup_twitter, "7"), sent.get("com.twitter.android").getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(sent.get("com.facebook.katana").hasExtra(Intent.EXTRA_TEXT));
        assertEquals(String.format(AndroidSharingManager.share_levelup_default, "7"), sent.get("org.example.mail").getStringExtra(Intent.EXTRA_TEXT));
        for (Intent intent : sent.values())
        {
            assertFalse(intent.hasExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void shareImageIsTheThemePopupWrittenToTheAppFiles() throws Exception
    {
        File file = generateImage("share.png");
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head(file, 4));

        Bitmap image = BitmapFactory.decodeFile(file.getPath());
        // The decoded image must be 640 by 360.
        assertEquals(640, image.getWidth());
        assertEquals(360, image.getHeight());

        // A missing doodler or theme popup leaves no file; the task, run here, ends normally.
        for (String[] themeAndDoodler : new String[][] {{"classic", "none.png"}, {"none", "doodler.png"}})
        {
            // overrideExecutor makes the next AsyncTask land in this list instead of running.
            // held.get(0) then runs it on the test thread, so the file check that follows sees the
            // finished task.
            List<Runnable> held = new ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            try
            {
                requestImage(themeAndDoodler[0], themeAndDoodler[1], "lost.png");
                held.get(0).run();
            }
            finally
            {
                // Passing null restores the default executor even if the request throws, so no
                // capturing executor is left for later tests.
                ShadowPausedAsyncTask.overrideExecutor(null);
            }
            assertFalse(activity.getFileStreamPath("lost.png").exists());
        }
    }

    @Test
    public void imageFileTypeFollowsTheExtension() throws Exception
    {
        // The .jpg name gets leading bytes that differ from the .png ones; the .gif name still
        // creates a file, but leaves it empty.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, head(generateImage("share.jpg"), 3));
        File unknown = generateImage("share.gif");
        assertTrue(unknown.exists());
        assertEquals(0, unknown.length());
    }

    @Test
    public void texturesNeedTheSurfaceAndGetGlNames() throws Exception
    {
        Messages.MsgGenerateScoremarkerTextureData marks = new Messages.MsgGenerateScoremarkerTextureData();
        marks.width = 128;
        marks.height = 256;
        marks.texture_multiplier = 1;
        marks.local_names = new String[] {"ann", "a very long name"};
        marks.recent_names = new String[] {"bob"};
        Messages.MsgGenerateCurrencyTextureData coins = new Messages.MsgGenerateCurrencyTextureData();
        coins.width = 256;
        coins.height = 128;
        coins.texture_multiplier = 1;
        coins.texts = new String[] {"100", "2,500"};

        NotificationCenter.receiveMessageFromNative(21, marks, 0, 0);
        NotificationCenter.receiveMessageFromNative(63, coins, 0, 0);
        assertEquals(0, marks.status);
        assertEquals(0, coins.status);

        // Host.gl hands out names 1, 2, 3 in order, so the first glGenTextures call (message 21)
        // gets 1 and the second (message 63) gets 2.
        Host.createSurface(activity, Host.gl());
        // One runnable keeps 21 before 63 on the GL thread; drainGl then waits until it has run.
        activity.glView.queueEvent(() -> {
            NotificationCenter.receiveMessageFromNative(21, marks, 0, 0);
            NotificationCenter.receiveMessageFromNative(63, coins, 0, 0);
        });
        Host.drainGl(activity);
        assertEquals(1, marks.status);
        assertEquals(1, marks.texture_id);
        assertEquals(1, coins.status);
        assertEquals(2, coins.texture_id);
    }

    private static void share(String value, int type, String image)
    {
        Messages.MsgShareMessageData d = new Messages.MsgShareMessageData();
        d.value = value;
        d.shareType = type;
        d.image = image;
        NotificationCenter.receiveMessageFromNative(56, d, 0, 0);
        // Idling the main looper runs whatever the handler posted, so a started chooser is
        // recorded before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Three apps take text/plain; returns the chooser's intents by package. */
    private Map<String, Intent> shareWithApps(String value, int type, String image)
    {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        for (String app : new String[] {"com.twitter.android", "com.facebook.katana", "org.example.mail"})
        {
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, ShadowResolveInfo.newResolveInfo(app + " app", app, app + ".Send"));
        }
        share(value, type, image);

        // The chooser carries one target in EXTRA_INTENT and the rest in EXTRA_INITIAL_INTENTS;
        // both are merged into one map by package name.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Map<String, Intent> sent = new HashMap<>();
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        sent.put(first.getComponent().getPackageName(), first);
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        {
            sent.put(((Intent) p).getComponent().getPackageName(), (Intent) p);
        }
        assertEquals(3, sent.size());
        // Only one activity may start: a single chooser covers all three packages.
        assertNull(shadowOf(activity).getNextStartedActivity());
        return sent;
    }

    /** Sends 57 and waits for the task: the serial executor runs the marker after it. */
    private File generateImage(String name) throws Exception
    {
        requestImage("classic", "doodler.png", name);

        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The returned File may not exist if the task wrote nothing, which the callers check.
        assertTrue("image task did not finish", done.await(20, TimeUnit.SECONDS));
        return activity.getFileStreamPath(name);
    }

    private static void requestImage(String theme, String doodler, String name)
    {
        Messages.MsgNewHighScoreShareImageData d = new Messages.MsgNewHighScoreShareImageData();
        d.theme_asset_path = theme;
        d.doodler_asset_path = doodler;
        d.font_asset_path = "font.png";
        d.font_color = new int[] {200, 30, 120};
        // One glyph: destination (40, 40)-(100, 100), source (0, 0)-(32, 32) stored bottom first.
        d.font_chars = new float[] {40, 40, 0, 32, 100, 100, 32, 0};
        d.generated_file_path = name;
        NotificationCenter.receiveMessageFromNative(57, d, 0, 0);
        // Idling after the send runs anything the handler posted before the caller waits on, or
        // runs, the task.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] head(File file, int n) throws Exception
    {
        byte[] bytes = new byte[n];
        try (InputStream in = new FileInputStream(file))
        {
            // A single read must return all n bytes, so a shorter file fails here.
            assertEquals(n, in.read(bytes));
        }
        return bytes;
    }
}
