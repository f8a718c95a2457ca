package engine;

import com.ixmedex.doodlejumpandroid.NotificationCenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Stand-in for the native engine's side of NotificationCenter: messages and frames go to Engine.
 */
@Implements(NotificationCenter.class)
public class ShadowNotificationCenter {

    @Implementation
    protected static int sendMessageNative(int msgId, Object msgData, int target, int sender) {
        return Engine.receive(msgId, msgData, target, sender);
    }

    @Implementation
    protected static int runGameLoopNative(int n_touches, float[] touches, int n_accels, float[] accels, int n_keys, int[] keys) {
        return Engine.frame(n_touches, touches, n_accels, accels, n_keys, keys);
    }

    /**
     * Robolectric keeps the app's classes between tests: clears what the engine recorded and the
     * static state that a new app process starts without. EngineReset calls it after each test.
     */
    public static void reset() {
        Engine.clear();
        NotificationCenter.mSurfaceView = null;
        NotificationCenter.mUIThreadHandler = null;
        NotificationCenter.assetManager = null;
        com.google.firebase.FirebaseApp.reset();
        try {
            ((List<?>) field(NotificationCenter.class, "messageHandlers").get(null)).clear();
            field(Class.forName("com.ixmedex.doodlejumpandroid.OpenGL10Renderer"), "didDispatchSystemConfigurationMessage").setBoolean(null, false);
            field(Class.forName("com.ixmedex.doodlejumpandroid.OpenGL10Renderer"), "nativeEnvironmentReady").setBoolean(null, false);
            field(Class.forName("com.ixmedex.doodlejumpandroid.UtilityMessageHandler"), "activity").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
