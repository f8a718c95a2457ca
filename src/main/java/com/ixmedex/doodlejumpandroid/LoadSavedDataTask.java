/*
 * Reads the player's saved game text from Google Play Games snapshots on a background thread, then
 * on the UI thread either offers to restore the inventory or moves on to the support-data check.
 * doInBackground blocks on the snapshot list, picks one name, opens that snapshot, reads its bytes
 * into a String and closes it without committing. Any failure along the way leaves the result as
 * the empty string. As a result, onPostExecute treats a failed load and an empty snapshot the same
 * way.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.drunsoft.burmaldjump.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;
import java.util.Iterator;

public class LoadSavedDataTask extends AsyncTask<String, Void, String>
{
	static final String TAG = "DoodleJump";
	private GoogleApiClient mGoogleApiClient = null;
	private Activity mActivity = null;
	/**
	 * Compared case-insensitively with each snapshot's unique name to find the one written by this
	 * device.
	 */
	private String android_id = "unknown_device";	
	
	LoadSavedDataTask(GoogleApiClient mGoogleApiClient, Activity mActivity, String android_id)
	{
		this.mGoogleApiClient = mGoogleApiClient;
		this.mActivity = mActivity;
		
		this.android_id = android_id;		
	}
	
	/**
	 * The varargs parameter is never read; every input comes from the constructor.
	 */
	@Override
	protected String doInBackground(String... p)
	{		
		String user_data = "";
		// Starting at zero means the first snapshot with any positive modification time becomes
		// the candidate.
		long latest_snapshot_modification_timestamp = 0;
		String latest_snapshot_unique_name = "";
		
		Snapshots.LoadSnapshotsResult load_result = null;
		
		try 
		{
			// Blocks this worker thread until the load completes; the true argument asks for a
			// fresh load instead of cached data.
			load_result = Games.Snapshots.load(mGoogleApiClient, true).await();
		}
		catch (Throwable e) 
		{
			Log.w(TAG, "Error opening Google Saves Snapshots", e);
	        // Returning the empty string sends onPostExecute down the support-data path.
	        return user_data;
		}
		
		if (load_result.getStatus().isSuccess())
		{
			Iterator<SnapshotMetadata> metadata_iterator = load_result.getSnapshots().iterator();
			
			while (metadata_iterator.hasNext())
			{
				SnapshotMetadata snapshot_metadata = metadata_iterator.next();
				
				// Prefer this device's own snapshot, otherwise take the most recently modified one
				if (android_id.equalsIgnoreCase(snapshot_metadata.getUniqueName()))
				{
					latest_snapshot_unique_name = snapshot_metadata.getUniqueName();
					// Leaving the loop here means snapshots after the match are never compared,
					// even newer ones.
					break;
				}
				
				// Example: timestamps 100, 250, 200 leave the name of the 250 snapshot. Because
				// the comparison is strict, a tie keeps the earlier one.
				if (latest_snapshot_modification_timestamp < snapshot_metadata.getLastModifiedTimestamp())
				{
					latest_snapshot_unique_name = snapshot_metadata.getUniqueName();
					latest_snapshot_modification_timestamp = snapshot_metadata.getLastModifiedTimestamp();					
				}
			}			
		}
		
		// Released on both success and failure, because only the chosen name is needed from here
		// on.
		load_result.release();
		
		// Stays empty when the load failed, the list was empty, or no snapshot matched the device
		// or had a timestamp above zero.
		if (!latest_snapshot_unique_name.isEmpty())
		{
			Snapshots.OpenSnapshotResult open_result = null;
			
			try 
			{
				// The true argument lets open create a snapshot under this name if none exists;
				// here the name comes from the list just loaded.
				open_result = Games.Snapshots.open(mGoogleApiClient, latest_snapshot_unique_name, true).await();
			}
			catch (Throwable e) 
			{
				Log.w(TAG, "Error opening Google Saves Snapshot", e);
		        return user_data;
			}
			
			if (open_result.getStatus().isSuccess())
			{
				Snapshot snapshot = open_result.getSnapshot();
				
				try
                {
					byte [] bytes_from_snapshot = snapshot.getSnapshotContents().readFully();
					// Decoded with the platform default charset. An IOException leaves user_data
					// empty, but the snapshot is still closed below.
					user_data = new String(bytes_from_snapshot);
                } 
                catch (IOException e)
                {
                    Log.e(TAG, "Error while reading Snapshot.", e);
                }
				
				// Nothing is written back, so the snapshot is closed without a commit.
				Games.Snapshots.discardAndClose(mGoogleApiClient, snapshot);
			}
		}	
		
		return user_data;		
	}
	
    @Override
    protected void onPostExecute(String user_data)
    {
    	if (!user_data.isEmpty())
    	{
    		Messages.MsgShowAlertDialogData restore_inventory_suggestion = new Messages.MsgShowAlertDialogData();
			restore_inventory_suggestion.alert_dialog_id = Messages.Dialog_RestoreInventorySuggest;
			restore_inventory_suggestion.message = mActivity.getString(R.string.popup_restore_inventory_suggestion);
			restore_inventory_suggestion.positive_button_text = mActivity.getString(R.string.popup_restore);
			restore_inventory_suggestion.negative_button_text = mActivity.getString(R.string.popup_no_thanks);
			restore_inventory_suggestion.neutral_button_text = null;
			// The snapshot text travels with the dialog message as its user data.
			restore_inventory_suggestion.user_data = user_data;
			
			NotificationCenter.sendMessageThreadSafe(Messages.Msg_Show_Alert_Dialog, restore_inventory_suggestion, 0, 0);
    	}
    	else
    	{
    		// Reached on any failure and on an empty snapshot alike.
    		NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Check_Support_Data, null, 0, 0);
    	}	    	
    }
    
}
