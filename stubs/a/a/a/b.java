package a.a.a;

import android.content.Context;

/**
 * Stand-in for the crash reporter's upload registration. The crash server can't be had: sends
 * nothing.
 */
public final class b
{
	public static void a(Context context, String appId, c crashListener)
	{
	}
}
