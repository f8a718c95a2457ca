package a.a.a;

import android.content.Context;

/**
 * Stand-in for the crash reporter's set-up call: finds the folder where crash dumps go.
 */
public final class a_2
{
	/** The crash dump folder, set by a(Context). */
	public static String a = null;

	public static void a(Context context)
	{
		a = context.getFilesDir().getAbsolutePath();
	}
}
