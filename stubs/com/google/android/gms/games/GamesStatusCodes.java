package com.google.android.gms.games;

/**
 * Stand-in for the game server's status codes.
 */
public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_SNAPSHOT_ALREADY_OPEN = 1;
}
