package net.hockeyapp.android;

import android.content.Context;

/**
 * Stand-in for the HockeyApp crash reporter's upload registration. The crash server can't be had:
 * sends nothing.
 */
public final class CrashManager
{
	public static void register(Context context, String appId, CrashManagerListener crashListener)
	{
	}
}
