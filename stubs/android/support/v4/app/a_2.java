package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's permission requests (served only as AARs without this name):
 * hands on to the framework.
 */
public final class a_2
{
	public static boolean a(Activity activity, String permission)
	{
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void a(Activity activity, String[] permissions, int requestCode)
	{
		activity.requestPermissions(permissions, requestCode);
	}
}
