/*
 * Loads the signed-in player's achievements off the UI thread and posts them to the game as an
 * achievements-write message. doInBackground runs the blocking load, and onPostExecute sends the
 * result from the UI thread. Each failure path still sends a message with achievements null, so
 * the receiver must treat null as no data.
 */
package com.ixmedex.doodlejumpandroid;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.concurrent.TimeUnit;

public class LoadAchievementsTask extends AsyncTask<Void,Void,Messages.MsgAchievementsStatusData> {

    /**
     * The task only reads this client's state and never connects it itself.
     */
    private GoogleApiClient mGoogleApiClient;
    final static String TAG = "DoodleJump";


    LoadAchievementsTask(GoogleApiClient apiClient) {
        this.mGoogleApiClient = apiClient;
    }

    @Override
    protected Messages.MsgAchievementsStatusData doInBackground(Void... params) {
        return loadAchievements();
    }

    @Override
    protected void onPostExecute(Messages.MsgAchievementsStatusData achievementsData) {
        // achievements status message
        NotificationCenter.sendMessageThreadSafe(Messages.Msg_Achievements_Write, achievementsData, 0, 0);
    }

    /**
     * Blocks for up to 30 seconds for the result; not connected, an error thrown by load, or a
     * non-OK status all yield achievements null rather than an empty array.
     */
    private Messages.MsgAchievementsStatusData loadAchievements() {
        Messages.MsgAchievementsStatusData msgData = new Messages.MsgAchievementsStatusData();
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            // Not signed in, so return empty status.
            msgData.achievements = null;
            return msgData;
        }

        PendingResult<Achievements.LoadAchievementsResult> p;
        try {
            // Passing true forces a reload from the server instead of cached data.
            p = Games.Achievements.load(mGoogleApiClient, true);
        } catch (Throwable t) {
            Log.w(TAG, "Error loading achievements", t);
            msgData.achievements = null;
            return msgData;
        }

        // this is a blocking call so don't call on UI thread!
        Achievements.LoadAchievementsResult r = p.await(30, TimeUnit.SECONDS);

        // A timed-out wait also ends up here, with a non-OK status.
        int status = r.getStatus().getStatusCode();
        if (status != GamesStatusCodes.STATUS_OK) {
            r.release();
            // Error situation, return empty status.
            msgData.achievements = null;
            return msgData;
        }

        AchievementBuffer buf = r.getAchievements();
        int numAchievements = buf.getCount();
        Log.d(TAG, "[Task] load achievements: numAchievements = " + String.valueOf(numAchievements));
        // One entry per achievement in buffer order, so the array has no gaps.
        msgData.achievements = new AchievementData[numAchievements];
        for (int i = 0; i < numAchievements; i++) {
            Achievement ach = buf.get(i);
            AchievementData achData = new AchievementData();
            achData.achievement = ach.getAchievementId();
            // Unlocked achievements report 100.0 whatever their type. Locked incremental ones
            // report the share of steps done on the same scale, e.g. 3 of 10 steps gives 30.0.
            // Locked standard ones leave progress unset.
            boolean achUnlocked = ach.getState() == Achievement.STATE_UNLOCKED;
            if (achUnlocked) {
                achData.progress = 100.0;
            } else if (ach.getType() == Achievement.TYPE_INCREMENTAL) {
                // Multiplying by 100.0 first makes the division floating point, so 3 of 10 steps
                // gives 30.0 instead of 0.
                achData.progress = 100.0 * ach.getCurrentSteps() / ach.getTotalSteps();
            }
            msgData.achievements[i] = achData;
        }
        // Buffer and result are released only after every entry has been copied into plain data
        // objects.
        buf.close();
        r.release();

        return msgData;
    }
}
