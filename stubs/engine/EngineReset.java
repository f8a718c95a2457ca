package engine;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Part of the native engine's stand-in: Robolectric keeps the app's classes between tests and
 * calls this after each one, so that the next starts like a fresh process. The shadows themselves
 * are listed in robolectric.properties.
 */
public class EngineReset implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        ShadowNotificationCenter.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
