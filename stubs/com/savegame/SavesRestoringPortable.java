package com.savegame;

import android.content.Context;

/**
 * Stand-in for an outside saves restorer: restores nothing.
 */
public final class SavesRestoringPortable
{
	public static void DoSmth(Context context)
	{
	}
}
