/*
 * Writes one string to a Google Play Games saved-game snapshot named after the device id, as a
 * blocking background task. The snapshot is opened, or created if missing, then its contents are
 * replaced, its description is set to a readable device name, and it is committed. The task
 * returns true only if both the open and the commit succeed.
 */
package com.ixmedex.doodlejumpandroid;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

public class UpdateSavedDataTask extends AsyncTask<String, Void, Boolean> {

    static final String TAG = "DoodleJump";
    /**
     * Used as the snapshot name, so each device id gets its own save slot.
     */
    private String android_id = "unknown_device";
    private GoogleApiClient mGoogleApiClient;

    UpdateSavedDataTask(GoogleApiClient gac, String id) {
        mGoogleApiClient = gac;
        android_id = id;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        boolean success = false;

        // Open Snapshot
        Snapshots.OpenSnapshotResult open;
        try {
            // The true flag creates the snapshot when none exists with this name. await() blocks
            // the background thread without a timeout.
            open = Games.Snapshots.open(mGoogleApiClient, android_id, true)
                    .await();
        } catch (Throwable e) {
            Log.w(TAG, "Error opening Google Saves Snapshot", e);
            return success;
        }

        if (!open.getStatus().isSuccess()) {
            Log.w(TAG, "Could not open Snapshot for update.");
            return success;
        }

        // Update snapshot contents
        Snapshot snapshot = open.getSnapshot();
        // Encoded with the platform default charset, replacing the whole contents with params[0].
        snapshot.getSnapshotContents().writeBytes(params[0].getBytes());

        // Build new snapshot metadata
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setDescription(getDeviceName()).build();

        // Close snapshot + commit changes
        Snapshots.CommitSnapshotResult commit;
        try {
            commit = Games.Snapshots.commitAndClose(mGoogleApiClient, snapshot,
                    metadataChange).await();
        } catch (Throwable e) {
            Log.w(TAG, "Error commiting Google Saves Snapshot", e);
            return success;
        }

        if (!commit.getStatus().isSuccess()) {
            Log.w(TAG, "Failed to commit Snapshot.");
        } else {
            success = true;
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
        }
    }

    /**
     * Returns the user-readable name of the current device.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker, e.g. manufacturer "maker" and model "maker X1" give "Maker
        // X1", while model "X1" gives "Maker X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Capitalizes the first character of the device name.
     */
    private String capitalize(String s) {
        // Null or empty input gives "", so the result is never null.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
