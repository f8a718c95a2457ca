package engine;

import com.ixmedex.doodlejumpandroid.Util;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native licence check: the licence server can't be had, so it always refuses.
 */
@Implements(Util.class)
public class ShadowUtil {

    @Implementation
    protected static boolean plca() {
        return false;
    }
}
