package net.hockeyapp.android;

import android.content.Context;

/**
 * Stand-in for the HockeyApp crash reporter's set-up call: finds the folder where crash dumps go.
 * The served HockeySDK refuses the placeholder app id that MainApplication passes, so the start
 * would fail with it.
 */
public final class Constants
{
	/** The crash dump folder, set by loadFromContext. */
	public static String FILES_PATH = null;

	public static void loadFromContext(Context context)
	{
		FILES_PATH = context.getFilesDir().getAbsolutePath();
	}
}
