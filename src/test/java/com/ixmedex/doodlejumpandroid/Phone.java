package com.ixmedex.doodlejumpandroid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import javax.microedition.khronos.opengles.GL10;

/**
 * The start: plays the phone's part. It installs the store's billing service, Robolectric creates
 * the app from the manifest and launches the launcher activity, and this creates the GL surface,
 * draws frames with a touch and a key press between them, presses back, stops and destroys the
 * activity, and prints what reached the engine.
 * Run with: mvn -q test -Dtest=Phone
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void run() throws Exception {
        Host.setAndroidId();
        Host.installStore(RuntimeEnvironment.getApplication());
        System.out.println("phone: launching the app");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("phone: creating the GL surface, " + activity.glView.getWidth() + "x" + activity.glView.getHeight());
        GL10 gl = Host.gl();
        OpenGL10Renderer renderer = Host.createSurface(activity, gl);
        renderer.onDrawFrame(gl);

        System.out.println("phone: touch and key press");
        long now = SystemClock.uptimeMillis();
        activity.glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120f, 340f, 0));
        activity.glView.dispatchTouchEvent(MotionEvent.obtain(now, now + 16, MotionEvent.ACTION_UP, 120f, 340f, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);

        System.out.println("phone: back");
        activity.onBackPressed();
        Host.drainGl(activity);

        System.out.println("phone: stopping and destroying the activity");
        controller.pause().stop();
        Host.drainGl(activity);
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("phone: the engine received, in order:");
        for (Engine.Sent sent : Engine.messages()) {
            System.out.println("  " + sent.msgId + " " + Engine.describe(sent.msgData));
        }
        System.out.println("phone: " + Engine.frames().size() + " frames ran");
    }
}
