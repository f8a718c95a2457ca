/*
 * Checks what MainActivity's GL view hands the engine: the configuration sent when the surface is
 * created, the touches, keys and accelerometer readings batched and passed on at the next drawn
 * frame, and the Pool that recycles objects. Each test builds a fresh activity and a GL instance
 * from Host, then reads the engine's side through Engine.last, Engine.ids and Engine.frames.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

/**
 * The device facts and the input that reach the engine through MainActivity's view.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    private MainActivity activity;
    private GL10 gl;

    @Before
    public void setUp() {
        Host.setAndroidId();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        gl = Host.gl();
    }

    @Test
    public void surfaceCreationTellsTheEngineTheDevice() throws Exception {
        Host.createSurface(activity, gl);

        // Message 0 carries the configuration: width and height come from the view, the locale
        // fields from the default Locale.
        Messages.MsgSystemConfigurationData config = (Messages.MsgSystemConfigurationData) Engine.last(0);
        assertEquals(activity.glView.getWidth(), config.screenWidth);
        assertEquals(activity.glView.getHeight(), config.screenHeight);
        assertEquals(Locale.getDefault().toString(), config.locale);
        assertEquals(Locale.getDefault().getLanguage(), config.languageCode);
        assertTrue(config.numCpuCores >= 1);
        assertEquals(1, config.version);
        assertFalse(config.ifga);

        // A renderer made after that asks the engine to restore its GL state instead.
        new OpenGL10Renderer(activity.glView, activity).onSurfaceCreated(gl, null);
        // The newest logged id is 37, not a second message 0.
        assertEquals(37, (int) Engine.ids().get(Engine.ids().size() - 1));
    }

    @Test
    public void inputReachesTheEngineAtTheNextFrame() throws Exception {
        OpenGL10Renderer renderer = Host.renderer(activity);
        long now = SystemClock.uptimeMillis();
        activity.glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        renderer.onDrawFrame(gl);
        // Before the engine is ready the down touch is dropped, not held: the first frame later
        // holds only the move and the up.
        assertTrue("nothing reaches the engine before it is ready", Engine.frames().isEmpty());

        Host.createSurface(activity, gl);
        activity.glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 30f, 40f, 0));
        activity.glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50f, 60f, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        activity.glView.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] {1f, 2f, 9f}).build());
        renderer.onDrawFrame(gl);

        Engine.Frame frame = Engine.frames().get(0);
        assertEquals(2, frame.nTouches);
        // Four floats per touch with x and y last, so the move's 30,40 and the up's 50,60 fill
        // eight entries.
        assertArrayEquals(new float[] {0, 1, 30, 40, 0, 2, 50, 60}, frame.touches, 8);
        assertEquals(1, frame.nKeys);
        assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, frame.keys[0]);
        // keys[1] stays 0, so nothing is written past nKeys.
        assertEquals(0, frame.keys[1]);
        // Rotation 0: x stays, y turns over.
        assertEquals(1, frame.nAccels);
        assertArrayEquals(new float[] {1f, -2f, 9f}, frame.accels, 3);
    }

    @Test
    public void aFrameWithMoreThanSixteenTouchesPassesSixteen() throws Exception {
        OpenGL10Renderer renderer = Host.createSurface(activity, gl);
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 20; i++) {
            activity.glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, i, i, 0));
        }
        renderer.onDrawFrame(gl);

        // Twenty moves in one frame are capped at 16 touches passed to the engine.
        assertEquals(16, Engine.frames().get(0).nTouches);
    }

    @Test
    public void theEngineMarksItselfReadyWithMinusThree() throws Exception {
        OpenGL10Renderer renderer = Host.renderer(activity);
        renderer.onDrawFrame(gl);
        assertTrue(Engine.frames().isEmpty());

        NotificationCenter.receiveMessageFromNative(-3, null, 0, 0);
        // The -3 from native is handled on the main looper, so it must be idled before the next
        // frame sees the engine as ready.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        renderer.onDrawFrame(gl);

        assertEquals(1, Engine.frames().size());
    }

    @Test
    public void thePoolHandsBackFreedObjects() {
        Pool<UIKey> pool = new Pool<UIKey>(1, UIKey::new);
        UIKey first = pool.obtain();
        UIKey second = pool.obtain();
        pool.free(first);
        pool.free(second);

        // Both objects were freed, yet only first comes back; the next obtain returns a new object
        // rather than second, so second was not kept.
        assertSame(first, pool.obtain());
        assertFalse(pool.obtain() == second);
    }

    /**
     * Compares only the first length entries, exact to 0f, because the frame's arrays may be
     * longer than what it filled.
     */
    private static void assertArrayEquals(float[] expected, float[] actual, int length) {
        for (int i = 0; i < length; i++) {
            assertEquals("at " + i, expected[i], actual[i], 0f);
        }
    }
}
