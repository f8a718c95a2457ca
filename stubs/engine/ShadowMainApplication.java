package engine;

import com.ixmedex.doodlejumpandroid.MainApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stand-in for the native crash handler set-up: takes note of the crash dump folder, handles no
 * crashes.
 */
@Implements(MainApplication.class)
public class ShadowMainApplication extends ShadowApplication {

    @Implementation
    protected void setUpBreakpad(String dumpPath) {
        Engine.setCrashDumpPath(dumpPath);
    }
}
