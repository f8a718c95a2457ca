package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshots;

/**
 * Stand-in for the game's server on Play Games services: the signed-in player's achievements and
 * saved snapshots, kept in memory.
 */
public final class Games {
    public static final String API = "games";
    public static final String SCOPE_GAMES = "games";
    public static final Achievements Achievements = new Achievements();
    public static final Snapshots Snapshots = new Snapshots();

    /** Signs the player out, which ends the client's connection. */
    public static void signOut(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
        client.disconnect();
    }
}
