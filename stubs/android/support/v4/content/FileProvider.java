package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Stand-in for the support library's file provider (served only as AARs without this name): gives
 * the content Uri of a file in the app's files folder under the given authority.
 */
public final class FileProvider
{
	public static Uri a(Context context, String authority, File file)
	{
		String filesDir = context.getFilesDir().getAbsolutePath();
		String path = file.getAbsolutePath();
		if (path.startsWith(filesDir + File.separator))
		{
			path = path.substring(filesDir.length() + 1);
		}
		else
		{
			throw new IllegalArgumentException("Not in the app's files folder: " + file);
		}
		return new Uri.Builder().scheme("content").authority(authority).appendPath("files").appendEncodedPath(path).build();
	}
}
