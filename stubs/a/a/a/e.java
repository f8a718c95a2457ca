package a.a.a;

import android.content.Context;

/**
 * Stand-in for the crash reporter's registration with its server, which can't be had: sends
 * nothing.
 */
public final class e
{
	public static void a(Context context, String appId)
	{
	}
}
