/*
 * Pushes locally completed achievements to Google Play Games in the background. doInBackground
 * loads the player's achievements from the server, waiting up to 30 seconds. It unlocks each one
 * that is still locked on the server and has local progress 100. onPostExecute retries a failed
 * run up to 10 times by posting the same data again as an achievement update message.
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

public class UpdateAchievementsTask extends AsyncTask<Messages.MsgAchievementsStatusData, Void, Boolean> {

    static final String TAG = "DoodleJump";
    private GoogleApiClient mGoogleApiClient;
    /**
     * Static, so the retry count is shared by all task instances. It is reset to 0 only after a
     * successful run.
     */
    private static int numTry = 0;
    private Messages.MsgAchievementsStatusData dataCopy = null;

    UpdateAchievementsTask(GoogleApiClient gac) {
        mGoogleApiClient = gac;
    }

    @Override
    protected Boolean doInBackground(Messages.MsgAchievementsStatusData... params) {
        // Kept so onPostExecute can resend the same request on failure.
        dataCopy = params[0];
        return updateAchievements(params[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {

        // After 10 consecutive failures the data is no longer resent, and numTry stays at 10 until
        // some run succeeds.
        if (!success && numTry < 10) {
            NotificationCenter.sendMessageThreadSafe(Messages.Msg_Achievements_Update, dataCopy, 0, 0);
            ++numTry;
        } else if (success) {
            numTry = 0;
        }
    }

    private Boolean updateAchievements(Messages.MsgAchievementsStatusData data) {

        // Null data or a null list counts as success, so nothing is retried.
        boolean success = true;

        if (data != null && data.achievements != null) {
            Log.d(TAG, "[Task] updating achievements on remote server");

            //
            // check if client is connected
            //
            if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
                return false;
            }

            //
            // get current achievements and their statuses
            //
            PendingResult<Achievements.LoadAchievementsResult> pendingLoadResult = Games.Achievements.load(mGoogleApiClient, true);

            Achievements.LoadAchievementsResult loadResult = pendingLoadResult.await(30, TimeUnit.SECONDS); // limit to 30 seconds

            // A timed-out await also comes back with a non-OK status, which takes this path.
            if (loadResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) {
                loadResult.release();
                return false;
            }

            AchievementBuffer iter = loadResult.getAchievements();
            int iterLen = iter.getCount();

            for (int i = 0; i < iterLen; i++) {

                // skip if achievement is already unlocked on remote side
                boolean skip = false;

                Achievement a = iter.get(i);
                String achvId = a.getAchievementId();

                if (a.getState() == Achievement.STATE_UNLOCKED)
                    skip = true;

                // Only the first local entry with a matching id is considered, because of the
                // break below.
                for (AchievementData ad : data.achievements) {
                    if (ad.achievement.equals(achvId)) {
                        if (ad.progress == 100 && !skip) {
                            try {
                                Games.Achievements.unlock(mGoogleApiClient, achvId);
                            } catch (Exception err) {
                                Log.d("GoogleApiClient", "Trying to unlock achievement while client is not connected yet.");
                                // break loop, return failure
                                iter.close();
                                loadResult.release();
                                return false;
                            }
                        }

                        break;
                    }
                }
            }

            iter.close();

            loadResult.release();
        }

        return success;
    }
}
