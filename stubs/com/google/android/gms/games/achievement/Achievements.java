/*
 * Holds whatever declare, a method the library lacks, was given; load hands out copies, so a
 * loaded buffer keeps its old state after unlock.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game server's achievements service: the player's achievements, which a run or
 * test declares, kept in memory; unlocking changes their state.
 */
public class Achievements {

    public static class LoadAchievementsResult {
        private final AchievementBuffer achievements;

        LoadAchievementsResult(AchievementBuffer achievements) {
            this.achievements = achievements;
        }

        public Status getStatus() {
            // Always success here, while the library's load can report failure.
            return new Status(GamesStatusCodes.STATUS_OK);
        }

        public AchievementBuffer getAchievements() {
            return achievements;
        }

        public void release() {
            achievements.close();
        }
    }

    private final List<Achievement> achievements = new ArrayList<Achievement>();

    /** Stand-in method for a run or test: the player's achievements are these and no others. */
    public synchronized void declare(Achievement... declared) {
        achievements.clear();
        for (Achievement a : declared) {
            achievements.add(a);
        }
    }

    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        checkConnected(client);
        List<Achievement> copies = new ArrayList<Achievement>();
        for (Achievement a : achievements) {
            copies.add(new Achievement(a.getAchievementId(), a.getType(), a.state, a.getCurrentSteps(), a.getTotalSteps()));
        }
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new AchievementBuffer(copies)));
    }

    public synchronized void unlock(GoogleApiClient client, String id) {
        checkConnected(client);
        for (Achievement a : achievements) {
            if (a.getAchievementId().equals(id)) {
                a.state = Achievement.STATE_UNLOCKED;
            }
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
    }
}
