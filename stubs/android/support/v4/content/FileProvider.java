package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the support library's file provider (served only as AARs without this name): gives
 * the content Uri of a file in the app's files folder under the given authority, and, declared in
 * the manifest under that authority, opens such a Uri read-only for the app it was granted to.
 */
public final class FileProvider extends ContentProvider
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

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// a() puts the file's path under "files/" as it is, so the encoded path gives it back.
		String path = uri.getEncodedPath().substring("/files/".length());
		return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
