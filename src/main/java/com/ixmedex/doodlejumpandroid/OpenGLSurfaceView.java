/*
 * Turns touch, key and accelerometer input on a full-screen OpenGL ES 1.0 view into pooled event
 * objects for the renderer to consume. Touch and key callbacks and the sensor listener write into
 * pending lists and a raw acceleration vector, all guarded by the view's own lock.
 * exchangeInputEvents, the renderer delegate method, takes that same lock, recycles the event
 * objects the caller got last time, and hands over the pending events plus one acceleration sample
 * turned into screen axes. onResume registers the sensor listener and onPause and destroy
 * unregister it.
 */
package com.ixmedex.doodlejumpandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class OpenGLSurfaceView extends GLSurfaceView implements SensorEventListener, OpenGL10Renderer.OpenGL10RendererDelegate {

    /**
     * Pending events from the UI thread, guarded by synchronized(this) and emptied by each
     * exchangeInputEvents call.
     */
    ArrayList<UITouch> touchEvents = new ArrayList<UITouch>(64);
    ArrayList<UIKey> keyEvents = new ArrayList<UIKey>(16);

    /**
     * Recycling pools, used only while holding this view's lock, because Pool has no locking of
     * its own.
     */
    Pool<UITouch> freeTouchPool;
    Pool<UIAccel> freeAccelPool;
    Pool<UIKey> freeKeyPool;

    /**
     * Each row is {x sign, y sign, source index for x, source index for y}, chosen by
     * Display.getRotation(); z is never swapped.
     */
    private static final int[][] axisSwap = {
            {1, -1, 0, 1},// rotation = 0 ROTATION_0
            {-1, -1, 1, 0},// rotation = 1 ROTATION_90
            {-1, 1, 0, 1},// rotation = 2 ROTATION_180
            {1, 1, 1, 0} // rotation = 3 ROTATION_270
    };
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    /**
     * Latest accelerometer values exactly as the sensor reported them, written by onSensorChanged
     * under the lock.
     */
    private float[] mRawAccelData = new float[3];
    private float[] mAccelData = new float[3];
    /**
     * Read once in the constructor, so later display rotations do not change the axis mapping.
     */
    private int mRotationIndex;

    private OpenGL10Renderer mRenderer = null;

    /**
     * For example, rotation 1 uses {-1, -1, 1, 0}, so screen x = -canonical[1] and screen y =
     * -canonical[0]. Rotation 0 keeps x and negates y.
     */
    private static void canonicalToScreen(int rotation, float[] canonicalVec, float[] screenVec) {
        int[] as = axisSwap[rotation];
        screenVec[0] = as[0] * canonicalVec[as[2]];
        screenVec[1] = as[1] * canonicalVec[as[3]];
        screenVec[2] = canonicalVec[2];
    }

    public OpenGLSurfaceView(Context context) {
        super(context);

        // create pools
        //
        freeTouchPool = new Pool<UITouch>(64, new Pool.PoolObjectFactory<UITouch>() {
            public UITouch createObject() {
                return new UITouch();
            }
        });

        // Two is enough because a new sample is obtained before the caller's previous one is
        // freed.
        freeAccelPool = new Pool<UIAccel>(2, new Pool.PoolObjectFactory<UIAccel>() {
            public UIAccel createObject() {
                return new UIAccel();
            }
        });

        freeKeyPool = new Pool<UIKey>(16, new Pool.PoolObjectFactory<UIKey>() {
            public UIKey createObject() {
                return new UIKey();
            }
        });

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        mRotationIndex = display.getRotation();
        // Registers this view in a static field so NotificationCenter can reach it.
        NotificationCenter.mSurfaceView = this;

        // Create an OpenGL ES 1.0 context
        //
        setEGLContextClientVersion(1);
        // Passing false asks for a config without a depth buffer.
        setEGLConfigChooser(false);

        // Set the Renderer for drawing on the GLSurfaceView
        //
        mRenderer = new OpenGL10Renderer(this, context);
        setRenderer(mRenderer);

        // Render the view continuously
        //
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        //call SetPreserveEGLContextOnPause (true) to have GL surfaces not destroyed on pause
        //
        try {
            // Looked up by reflection so that platforms without the method fall through to the
            // catch and keep default pause behaviour.
            Method preserveEGLContextOnPause = GLSurfaceView.class.getMethod("setPreserveEGLContextOnPause", boolean.class);
            preserveEGLContextOnPause.invoke(this, Boolean.TRUE);
        } catch (Throwable e) {
            Log.d("DEBUG", "No multiple GL context support."); // method not available on this platform
        }

        enableImmersiveModeIfAvailable();
    }

    /**
     * Hides the navigation and status bars with sticky immersive flags on API 19 and above; older
     * platforms are left as they are.
     */
    @SuppressLint("NewApi")
    public void enableImmersiveModeIfAvailable() {
        if (Build.VERSION.SDK_INT >= 19)
            this.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    }

    @Override
    public void onWindowFocusChanged(boolean gainFocus) {
        super.onWindowFocusChanged(gainFocus);

        //
        // if Developer Options are on, this call is required to keep
        // the immersive mode on. Calling it should have no side effect.
        //
        if (gainFocus) {
            // Focus changes can reset the system UI flags, so they are applied again whenever
            // focus returns.
            enableImmersiveModeIfAvailable();
        }
    }

    @Override
    public void onResume() {
        // Ideally a game should implement onResume() and onPause() to take
        // appropriate action when the activity loses focus
        //
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        super.onResume();
    }

    @Override
    public void onPause() {
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent m) {
        synchronized (this) {
            UITouch touchEvent = freeTouchPool.obtain();

            // For ACTION_MOVE the action index is 0, so only the first pointer's id and position
            // are queued.
            int pointIndex = m.getActionIndex();
            int pointId = m.getPointerId(pointIndex);
            touchEvent.id = pointId;
            touchEvent.x = m.getX(pointIndex);
            touchEvent.y = m.getY(pointIndex);

            // Actions other than down, move and up, such as cancel, keep -1.
            int action = -1;

            switch (m.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    action = 1;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:
                    action = 0;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    action = 2;
                    break;
            }

            touchEvent.eventType = action;

            touchEvents.add(touchEvent);

            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        synchronized (this) {
            UIKey keyEvent = freeKeyPool.obtain();

            keyEvent.keyCode = keyCode;

            // Codes are 0 for down, 1 for up and -1 for anything else.
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    keyEvent.action = 0;
                    break;
                case KeyEvent.ACTION_UP:
                    keyEvent.action = 1;
                    break;
                default:
                    keyEvent.action = -1;
                    break;
            }

            keyEvents.add(keyEvent);
        }

        // Still passes the key to the superclass so default key handling goes on after queuing.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void exchangeInputEvents(ArrayList<UITouch> touches, ArrayList<UIAccel> accels, ArrayList<UIKey> keys) {
        synchronized (this) {
            int len = touches.size();
            for (int i = 0; i < len; i++)
                freeTouchPool.free(touches.get(i));
            touches.clear();

            len = touchEvents.size();
            // Moves the references, not copies, so the queued objects now belong to the caller's
            // list.
            for (int i = 0; i < len; i++)
                touches.add(touchEvents.get(i));
            touchEvents.clear();

            // accelerometer
            //

            // Transform canonical coordinates to screen coordinates.
            //
            canonicalToScreen(mRotationIndex, mRawAccelData, mAccelData);

            UIAccel accelEvent = freeAccelPool.obtain();
            accelEvent.x = mAccelData[0];
            accelEvent.y = mAccelData[1];
            accelEvent.z = mAccelData[2];

            len = accels.size();
            for (int i = 0; i < len; i++) freeAccelPool.free(accels.get(i));

            accels.clear();
            // The caller's accel list always holds exactly one sample after this call, even if no
            // sensor event came in.
            accels.add(accelEvent);

            len = keys.size();
            for (int i = 0; i < len; i++) freeKeyPool.free(keys.get(i));
            keys.clear();

            len = keyEvents.size();
            for (int i = 0; i < len; i++) {
                keys.add(keyEvents.get(i));
            }
            keyEvents.clear();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Other sensor types are ignored. Only this listener's accelerometer is registered.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Do not alter the contents of sensor.values; Make a copy before
                // converting to canonical representation.
                //
                synchronized (this) {
                    mRawAccelData[0] = event.values[0];
                    mRawAccelData[1] = event.values[1];
                    mRawAccelData[2] = event.values[2];
                }
                return;
        }
    }

    public boolean isNativeEnvironmentReady() {
        // Reports false when there is no renderer, instead of asking it.
        return mRenderer != null ? mRenderer.isNativeEnvironmentReady() : false;
    }

    /**
     * Stops sensor updates and shuts down the renderer.
     */
    public void destroy() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mAccelerometer = null;
            mSensorManager = null;
        }

        if (mRenderer != null)
            mRenderer.Shutdown();
    }
}
