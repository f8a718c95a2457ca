package com.ixmedex.doodlejumpandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.android.vending.billing.StoreBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/**
 * The host's part that Robolectric lacks (see PLAN.md): device identity, the GL driver and the GL
 * surface callbacks. Used by the start and the tests.
 */
public final class Host {

    static final String ANDROID_ID = "0123456789abcdef";

    private Host() {
    }

    static void setAndroidId() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    static final ComponentName STORE = new ComponentName(StoreBillingService.STORE_PACKAGE, StoreBillingService.class.getName());

    /** The store stand-in becomes the phone's billing service. */
    public static StoreBillingService installStore(Application app) {
        StoreBillingService store = Robolectric.buildService(StoreBillingService.class).create().get();
        Intent bind = new Intent(StoreBillingService.BIND_ACTION).setPackage(StoreBillingService.STORE_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, STORE, store.onBind(bind));
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(STORE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(STORE, new IntentFilter(StoreBillingService.BIND_ACTION));
        return store;
    }

    /** A GL10 that plays the GL driver: glGenTextures hands out names 1, 2, 3, ... */
    static GL10 gl() {
        final int[] next = {1};
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glGenTextures")) {
                        int[] names = (int[]) args[1];
                        for (int i = 0; i < (Integer) args[0]; i++) {
                            names[(Integer) args[2] + i] = next[0]++;
                        }
                    }
                    return method.getReturnType() == int.class ? 0 : null;
                });
    }

    /** The renderer that the activity's game view runs. */
    static OpenGL10Renderer renderer(BaseActivity activity) throws ReflectiveOperationException {
        Field field = OpenGLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        return (OpenGL10Renderer) field.get(activity.glView);
    }

    /** Creates the GL surface: the view's renderer gets the surface callbacks. */
    static OpenGL10Renderer createSurface(BaseActivity activity, GL10 gl) throws ReflectiveOperationException {
        OpenGL10Renderer renderer = renderer(activity);
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, activity.glView.getWidth(), activity.glView.getHeight());
        return renderer;
    }

    /** Waits until the GL thread has run every event queued before this call. */
    static void drainGl(BaseActivity activity) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        activity.glView.queueEvent(done::countDown);
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("GL thread did not run its queue");
        }
    }
}
