/*
 * Bridges the game's message bus to Google Play Games and Drive app-folder services through one
 * GoogleApiClient. Requests arrive as messages in handleMessage: login builds the client once and
 * connects, logout signs out, and other messages start background tasks that read or update
 * achievements, store support text or load saved data, or open the achievements screen. Connection
 * callbacks, the activity lifecycle hooks and onActivityResult drive reconnects and the sign-in
 * resolution, and changes of state are reported back through status messages built by sendStatus.
 * Several boolean flags are shared between these paths: a pending achievements load, a reconnect
 * owed after onStop, whether sign-in may start automatically, and whether the inventory restore
 * was already offered.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.drunsoft.burmaldjump.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;

/**
 * Registered as both connection listener and failure listener on the client it builds, so the
 * callbacks below fire for its own connect calls.
 */
public class GooglePlayGamesServicesManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        MessageHandler {

    // Client used to interact with google play games services
    private GoogleApiClient mGoogleApiClient;

    private Activity mActivity = null;
    private Context context = null;

    /**
     * Device identifier passed to the saved-data tasks; when the platform returns an empty string,
     * the fixed placeholder set in the constructor is used instead.
     */
    private String android_id=null;

    final static String TAG = "DoodleJumpServices";

    /**
     * Request code for the saved-games picker started in showSavedGamesUI.
     */
    private static final int RC_SAVED_GAMES = 9009;

    /**
     * Request code for the achievements screen; onActivityResult does not handle it and returns
     * false for it.
     */
    private int REQUEST_ACHIEVEMENTS = 1001;

    /**
     * Reads the device ID here but leaves the client null until a login message builds it.
     */
    public GooglePlayGamesServicesManager(Activity activity) {
        mActivity = activity;
        context = mActivity;
        mGoogleApiClient = null;
        android_id = Settings.Secure.getString(mActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (android_id.isEmpty()) {
            android_id="undefined_device";
        }
    }

    /**
     * Drops the client entirely, so the next login message builds a new one; the flags are cleared
     * so no pending load, reconnect or restore guard carries over to it.
     */
    public void destroy() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
        mLoadAchievementsByDemand = false;
        mWasConnected = false;
        mRestoreInventorySuggested = false;
    }

    /**
     * Only reports status; no connection is started here, since login waits for a message.
     */
    public void onStart() {
        sendStatus(false);
    }

    /**
     * Reconnects only if onStop disconnected a connected client, which also means the client
     * existed then; the flag is cleared so a second resume does not reconnect again.
     */
    public void onResume() {
        if (mWasConnected && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting() ) {
            mGoogleApiClient.connect();
            mWasConnected = false;
        }
    }

    /**
     * Disconnects while the activity is stopped and records that onResume owes a reconnect; status
     * is sent after the disconnect so listeners see connected as false.
     */
    public void onStop() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // disconnect
            mGoogleApiClient.disconnect();
            sendStatus(false);
            mWasConnected = true;
        }
    }

    // Are we currently resolving a connection failure?
    private boolean mResolvingConnectionFailure = false;

    // Set to true to start the sign in flow on the next connection failure.
    private boolean mAutoStartSignInFlow = true;

    // Set to true to load achievements as soon as the client connects.
    private boolean mLoadAchievementsByDemand = false;

    // Set to true, to reconnect google api client in onResume method, if it was connected in onStop method
    private boolean mWasConnected = false;

    // Set to true, if restore inventory dialog is already suggested
    private boolean mRestoreInventorySuggested = false;

    /**
     * Runs any achievements load requested while disconnected, then clears the request so a later
     * reconnect does not load again.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "onConnected() called. Sign in successful!");
        // load achievements by demand
        if (mLoadAchievementsByDemand) {
            LoadAchievementsTask loadAchievementTask = new LoadAchievementsTask(mGoogleApiClient);
            loadAchievementTask.execute();
            mLoadAchievementsByDemand = false;
        }
        // send services status to java code
        sendStatus(false);
    }

    /**
     * Reports the interim state and reconnects right away instead of waiting for the lifecycle
     * hooks.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "onConnectionSuspended() called. Trying to reconnect.");
        // send services status to java code
        sendStatus(false);
        mGoogleApiClient.connect();
    }

    /**
     * Only the first failure after a login message may start the sign-in UI: mAutoStartSignInFlow
     * is cleared here and set again only by Msg_Services_Login, so the user is not prompted on
     * every later failure. A later failure, or one with no resolution, just reports status.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed() called, result: " + connectionResult);

        if (mResolvingConnectionFailure) {
            // already resolving
            Log.d(TAG, "onConnectionFailed() ignoring connection failure; already resolving.");
            // send services status to java code
            sendStatus(false);
            return;
        }

        if (mAutoStartSignInFlow) {
            mAutoStartSignInFlow = false;
            if (connectionResult.hasResolution()) {
                // the error has a resolution. Start a resolution for result to prompt the user to
                // take action.
                // It will be handled in the onActivityResult method.
                try {
                    // The outcome returns through onActivityResult with RC_SIGN_IN, which
                    // reconnects on success.
                    connectionResult.startResolutionForResult(mActivity, RC_SIGN_IN);
                } catch (IntentSender.SendIntentException e) {
                    // failed to start resolution for result, retry connection
                    mGoogleApiClient.connect();
                }
            } else {
                sendStatus(false);
            }
        } else {
            sendStatus(false);
        }
    }


    /**
     * Request code of the sign in resolution started from onConnectionFailed
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * The activity must forward its results here; returns true only for the sign-in request code
     * so the caller knows the result was consumed. A cancelled or failed sign-in is the one place
     * that sends user_declined as true.
     */
    public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == RC_SIGN_IN) {
            Log.d(TAG, "onActivityResult with requestCode == RC_SIGN_IN, responseCode="
                    + responseCode + ", intent=" + intent);
            mResolvingConnectionFailure = false;
            if (responseCode == android.app.Activity.RESULT_OK
                    && mGoogleApiClient != null) {
                // connect() is asynchronous, so the status sent next may still show connecting;
                // onConnected sends the settled state.
                mGoogleApiClient.connect();
                // send services status to java code
                sendStatus(false);
            } else {
                showErrorMsg("There was an issue with sign in. Please try again later.");
                // send services status to java code
                sendStatus(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Posts a one-button alert request through the message bus instead of showing a dialog
     * directly.
     */
    private void showErrorMsg( String message) {
        Messages.MsgShowAlertDialogData data = new Messages.MsgShowAlertDialogData();
        data.alert_dialog_id = -1;
        data.message = message;
        data.positive_button_text = "OK";
        data.negative_button_text = null;
        data.neutral_button_text = null;
        data.title = "Attention";
        data.user_data = 0;
        NotificationCenter.sendMessageThreadSafe(Messages.Msg_Show_Alert_Dialog, data, 0, 0);
    }

    /**
     * Reads the client state at send time; with no client both flags are false, so before login or
     * after destroy listeners see a fully disconnected state.
     */
    private void sendStatus(boolean user_declined) {
        Messages.MsgServicesStatusData msg_data = new Messages.MsgServicesStatusData();
        if (mGoogleApiClient != null) {
            msg_data.connected = mGoogleApiClient.isConnected();
            msg_data.connecting = mGoogleApiClient.isConnecting();
        } else {
            msg_data.connected = false;
            msg_data.connecting = false;
        }
        msg_data.user_declined = user_declined;
        NotificationCenter.sendMessageThreadSafe(Messages.Msg_Services_Status, msg_data, 0, 0);
    }

    /**
     * Dispatches messages from the game; it ignores sender, returns 0 in every case, and ids not
     * listed here have no effect.
     */
    @Override
    public int handleMessage(int msg_id, Object data, int sender) {
        switch (msg_id) {
            case Messages.Msg_Achievements_Read:
                // load achievements
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    LoadAchievementsTask loadAchievementTask = new LoadAchievementsTask(mGoogleApiClient);
                    loadAchievementTask.execute();
                } else {
                    // Deferred: onConnected starts the load once a connection comes up.
                    mLoadAchievementsByDemand = true;
                }
                break;
            // Updates are dropped, not queued, while the client is not connected.
            case Messages.Msg_Achievements_Update:
                // update achievements status
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    Messages.MsgAchievementsStatusData achievementsStatusData =
                            (Messages.MsgAchievementsStatusData) data;
                    if (achievementsStatusData != null) {
                        UpdateAchievementsTask updateAchievementsTask = new UpdateAchievementsTask(mGoogleApiClient);
                        updateAchievementsTask.execute(achievementsStatusData);
                    }
                }
                break;

            case Messages.Msg_Services_Login:
                // connect game services
                if (mGoogleApiClient == null) {
                    // create connection for snapshots api
                    mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(Games.API)
                            .addScope(Games.SCOPE_GAMES)
                            .addApi(Drive.API)
                            .addScope(Drive.SCOPE_APPFOLDER)
                            .build();
                }

                // The client is reused across logins; connect is skipped while already connected
                // or connecting, and automatic sign-in is re-armed only when a connect actually
                // starts.
                if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                    mAutoStartSignInFlow = true;
                    mGoogleApiClient.connect();
                }
                sendStatus(false);
                break;

            case Messages.Msg_Services_Logout:
                // disconnect game services
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    // Signs the player out of Games before dropping the connection; the client
                    // object itself is kept for a later login.
                    Games.signOut(mGoogleApiClient);
                    mGoogleApiClient.disconnect();
                }
                // send services status to java code
                sendStatus(false);
                break;

            case Messages.Msg_Services_GetStatus:
                // send services status to java code
                sendStatus(false);
                break;

            case Messages.Msg_Services_ShowAchievementsUI:
                // Ignored without a connection, since the intent needs a connected client.
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    // show achievements UI
                    mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
                }
                break;
            case Messages.Msg_Android_Support_Store_Config:
                // handles message from Doodle Jump library with support text from user if such exists
                Messages.MsgSupportMessageData msgSupportMessageData = (Messages.MsgSupportMessageData) data;
                // Empty support text is not stored, and nothing is stored while disconnected.
                if (msgSupportMessageData != null && msgSupportMessageData.message_text.length() > 0) {
                    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                        UpdateSavedDataTask updateSavedDataTask = new UpdateSavedDataTask(mGoogleApiClient, android_id);
                        updateSavedDataTask.execute(msgSupportMessageData.message_text);
                    }
                }
                break;
            case Messages.Msg_On_Destroy:
                destroy();
                break;
            case Messages.Msg_Android_Request_Stored_Inventory:
                // show restore inventory suggestion popup
                if (!mRestoreInventorySuggested && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    mRestoreInventorySuggested = true;
                    LoadSavedDataTask loadSavedDataTask = new LoadSavedDataTask(mGoogleApiClient, mActivity, android_id);
                    loadSavedDataTask.execute();
                }
                break;
            case Messages.Msg_Alert_Dialog_Result:
                // Two-step restore prompt: on the first dialog the positive button restores,
                // otherwise a second dialog appears where the negative button (labelled restore)
                // restores and the positive one (no thanks) declines. user_data carries the stored
                // data through both dialogs and becomes the restore message text.
                UtilityMessageHandler.AlertDialogResultData resultData = (UtilityMessageHandler.AlertDialogResultData) data;
                if (resultData != null) {
                    if (resultData.alert_dialog_id == Messages.Dialog_RestoreInventorySuggest) {
                        if (resultData.positive_button_selected) {
                            Messages.MsgSupportMessageData msg_data = new Messages.MsgSupportMessageData();
                            msg_data.message_text = resultData.user_data.toString();
                            NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Restore_Stored_Inventory, msg_data, 0, 0);
                            // send flurry event
                            Messages.MsgFlurryLogEventData eventData = new Messages.MsgFlurryLogEventData();
                            eventData.event = "User has restored inventory";
                            eventData.params = null;
                            NotificationCenter.sendMessage(Messages.Msg_Flurry_Log_Event, eventData, 0, 0);
                            // After the first dialog the support-data check follows only a
                            // restore; after the second it follows either answer.
                            NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Check_Support_Data, null, 0, 0);
                        } else {
                            // suggest again
                            Messages.MsgShowAlertDialogData dialogData = new Messages.MsgShowAlertDialogData();
                            dialogData.alert_dialog_id = Messages.Dialog_RestoreInventorySuggestAgain;
                            dialogData.message = mActivity.getString(R.string.popup_restore_inventory_again);
                            dialogData.positive_button_text = mActivity.getString(R.string.popup_no_thanks);
                            dialogData.negative_button_text = mActivity.getString(R.string.popup_restore);
                            dialogData.neutral_button_text = null;
                            dialogData.user_data = resultData.user_data;
                            NotificationCenter.sendMessageThreadSafe(Messages.Msg_Show_Alert_Dialog, dialogData, 0, 0);
                        }
                    } else if (resultData.alert_dialog_id == Messages.Dialog_RestoreInventorySuggestAgain) {
                        if (resultData.negative_button_selected) {
                            Messages.MsgSupportMessageData msg_data = new Messages.MsgSupportMessageData();
                            msg_data.message_text = resultData.user_data.toString();
                            NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Restore_Stored_Inventory, msg_data, 0, 0);
                            // send flurry event
                            Messages.MsgFlurryLogEventData eventData = new Messages.MsgFlurryLogEventData();
                            eventData.event = "User has restored inventory";
                            eventData.params = null;
                            NotificationCenter.sendMessage(Messages.Msg_Flurry_Log_Event, eventData, 0, 0);
                        } else {
                            // send flurry event
                            Messages.MsgFlurryLogEventData eventData = new Messages.MsgFlurryLogEventData();
                            eventData.event = "User has declined to restore inventory";
                            eventData.params = null;
                            NotificationCenter.sendMessage(Messages.Msg_Flurry_Log_Event, eventData, 0, 0);
                        }
                        NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Check_Support_Data, null, 0, 0);
                    }
                }
                break;
        }
        return 0;
    }

    /**
     * Show the snapshot selection screen listing up to 5 saved games under the
     * App Data section of Drive.
     */
    private void showSavedGamesUI() {
        // Lists at most five snapshots and allows deleting them but not adding new ones; the
        // choice returns to the activity with RC_SAVED_GAMES.
        Intent savedGamesIntent = Games.Snapshots.getSelectSnapshotIntent(mGoogleApiClient,
                "Available restores", /*allowAddButton=*/false, /*allowDelete=*/true,
                /*maxSnapshots=*/5);
        mActivity.startActivityForResult(savedGamesIntent, RC_SAVED_GAMES);
    }
}
