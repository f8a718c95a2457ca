/*
 * Handles the game's messages about the device settings screen and the storage-permission dialogs
 * for the hosting activity. A settings request opens the system settings; if that fails, it shows
 * an alert instead. A permissions request, or a result from one of two permission dialogs, is
 * handed to MainActivity to check, request or open app settings. Paths where nothing is asked of
 * the user send Msg_Android_Permissions_Settings_Ready back through NotificationCenter. The
 * lifecycle methods do nothing.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

public class AndroidPermissionsManager implements MessageHandler {

    private Activity m_Activity = null;
    private Context m_Context = null;

    public AndroidPermissionsManager(Activity activity)
    {
        m_Activity = activity;
        m_Context = activity;
    }

    public void destroy() {

    }

    public void onStart() {

    }

    public void onResume() {

    }

    public void onStop() {

    }

    @Override
    public int handleMessage(int msg_id, Object msg_data, int sender) {

        switch (msg_id)
        {
            case Messages.Msg_Launch_Android_Settings:
            {
                // success becomes true only when an activity was given, and it is reset if
                // startActivity throws any exception, such as when no activity handles the
                // settings action.
                boolean success = false;
                try {
                    if (m_Activity != null)
                        success = true;
                    if (success)
                        m_Activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
                catch (Exception e) {
                    success = false;
                }
                if (!success) {
                    // Builds a one-button alert: only the positive text is set, the negative and
                    // neutral buttons are null, and the dialog id is -1 with user_data 0.
                    Messages.MsgShowAlertDialogData alertDialogData = new Messages.MsgShowAlertDialogData();
                    alertDialogData.alert_dialog_id = -1;
                    alertDialogData.message = "Could not load settings";
                    alertDialogData.positive_button_text = "OK";
                    alertDialogData.negative_button_text = null;
                    alertDialogData.neutral_button_text = null;
                    alertDialogData.title = "Attention";
                    alertDialogData.user_data = 0;

                    NotificationCenter.sendMessageThreadSafe(Messages.Msg_Show_Alert_Dialog, alertDialogData, 0, 0);
                }
            }
            break;

            case Messages.Msg_Launch_Android_Permissions_Settings:
            {
                // The cast throws ClassCastException if the activity is not a MainActivity; the
                // else branch runs only when the constructor was given a null activity.
                MainActivity mainActivity = (MainActivity)m_Activity;
                if (mainActivity != null)
                    mainActivity.checkForPermissions();
                else
                    NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);
            }
            break;

            case Messages.Msg_Alert_Dialog_Result:
            {
                // A null payload skips the whole case, so no dialog result is handled and nothing
                // is sent.
                UtilityMessageHandler.AlertDialogResultData alertDialogResultData = (UtilityMessageHandler.AlertDialogResultData) msg_data;

                if (alertDialogResultData != null) {

                    if (alertDialogResultData.alert_dialog_id == Messages.Dialog_PermissionStorageDeny) {
                        // Only the positive choice leads to asking again; any other choice sends
                        // the ready message without requesting anything.
                        if (alertDialogResultData.positive_button_selected) {

                            MainActivity mainActivity = (MainActivity)m_Activity;

                            if (mainActivity != null) {
                                SharedPreferences sharedPref = mainActivity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
                                // The preference defaults to false when it has never been written.
                                // When it is true, the user is sent to the app's settings page
                                // rather than shown the permission request.
                                boolean isNeverAskForPermissionSet = sharedPref.getBoolean("isNeverAskForPermissionSet", false);
                                // If the activity is null on this path, nothing is sent at all.
                                // This differs from the suggest dialog below, which reports ready
                                // in that case.
                                if (isNeverAskForPermissionSet)
                                    mainActivity.openApplicationSettings();
                                else
                                    mainActivity.requestPermissions();
                            }
                        } else {
                            NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);
                        }
                    } else if (alertDialogResultData.alert_dialog_id == Messages.Dialog_PermissionStorageSuggest) {

                        MainActivity mainActivity = (MainActivity)m_Activity;

                        if (mainActivity != null)
                            mainActivity.requestPermissions();
                        else
                            NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);
                    }
                }
            }
            break;
        }

        // Returns 0 for every message id, whether handled or not.
        return 0;
    }
}
