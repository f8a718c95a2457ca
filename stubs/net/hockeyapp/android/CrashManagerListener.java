package net.hockeyapp.android;

/**
 * Stand-in for the HockeyApp crash reporter's listener type.
 */
public abstract class CrashManagerListener
{
	public abstract boolean shouldAutoUploadCrashes();
}
