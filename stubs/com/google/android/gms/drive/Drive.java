package com.google.android.gms.drive;

/**
 * Stand-in for the Drive API as the games client asks for it: the saved games' app folder, which
 * the snapshots stand-in keeps in memory.
 */
public final class Drive {
    public static final String API = "drive";
    public static final String SCOPE_APPFOLDER = "drive.appfolder";
}
