/*
 * Turns integer message codes into Android platform actions, casting msg_data in each branch of
 * handleMessage to the data type that matches the code. Several branches write their results
 * (status, text, text_size, file_exists) back into that same data object, so the caller reads them
 * from it after the call returns. Alert dialog choices are reported later and asynchronously by
 * posting Msg_Alert_Dialog_Result through NotificationCenter, and a failed URL navigation posts a
 * dialog request the same way. The static activity set through setCurrentActivity is shared by
 * every instance and is needed for dialogs and navigation. The per-instance context backs file,
 * asset, vibration and news work.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Process;
import android.os.Vibrator;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.drunsoft.burmaldjump.R;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Handles utility messages: alert dialogs, highscores, Flurry events, vibration, loading and saving
 * text files, file existence checks, news requests, url navigation and process exit.
 */
public class UtilityMessageHandler implements MessageHandler
{
    /**
     * Shared by all instances and null until setCurrentActivity is called; while it is null,
     * dialog and URL requests are dropped silently, with no log and no result message.
     */
    private static Activity activity = null;
    /**
     * Replaces the shared activity for every handler instance; passing null turns off dialogs and
     * URL navigation from then on.
     */
    public static void setCurrentActivity(Activity activity)
    {
        UtilityMessageHandler.activity = activity;
    }

    //------------------------------------------------------------------------------------------------------------
    /**
     * This class is used by UtilityMessageHandler; to inform the caller of which button was selected in the
     * alert dialog.
     * @see UtilityMessageHandler handleMessage() method for the show alert dialog case.
     */
    public class AlertDialogResultData
    {
        // Id given at creation.
        public int         alert_dialog_id;
        public int         buttonId;
        public int         requestId;
        /**
         * Copied unchanged from the request's user_data, so whoever receives the result can tell
         * which request it answers.
         */
        public Object      user_data;
        /**
         * True if positive button button was selected.
         * */
        public boolean     positive_button_selected = false;
        /**
         * True if negative button button was selected.
         * */
        public boolean     negative_button_selected = false;
        /**
         * True if neutral button button was selected.
         * */
        public boolean     neutral_button_selected = false;
    }

    //------------------------------------------------------------------------------------------------------------
    public UtilityMessageHandler(Context context)
    {
        // The context is used by the file, asset, vibration and news branches; only the vibration
        // branch checks it for null.
        this.context = context;
    }

    private Context context;

    //------------------------------------------------------------------------------------------------------------
    /**
     * Process messages sent to this handler.
     * @param msg Please see MessageHandler interface.
     * @param msg_data Please see MessageHandler interface.
     * @param wparam Please see MessageHandler interface.
     * @return always 0.
     */
    @Override
    public int handleMessage(int msg, Object msg_data, int wparam)
    {
        // Handle the message.
        switch (msg)
        {
            // Builds the dialog from the request data, adds only the buttons whose text is
            // non-empty, and leaves the answer to the listeners, which post one result with
            // exactly one of the three flags set.
            case Messages.Msg_Show_Alert_Dialog:
            {
                // Declared final so the anonymous listeners below can capture it; the cast sits
                // outside the try, so a data object of the wrong type throws straight out to the
                // caller.
                final Messages.MsgShowAlertDialogData dialogData = (Messages.MsgShowAlertDialogData) msg_data;

                // Without an activity there is nothing to show the dialog on, so the request is
                // dropped and no result is ever posted.
                if (activity != null)
                {
                    try
                    {
                        // Use the app theme.
                        ContextThemeWrapper themedContext = new ContextThemeWrapper(activity, R.style.AppTheme);

                        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
                        builder.setTitle(dialogData.title);
                        builder.setMessage(dialogData.message);
                        // Stays false when all three button texts are null or empty, which
                        // triggers the default Ok button further down.
                        boolean atLeastOneButtonSet = false;

                        // An empty string counts the same as null: with positive text "" and
                        // negative text "No", only the No button is shown.
                        boolean positiveButtonSet = dialogData.positive_button_text != null &&
                                !dialogData.positive_button_text.isEmpty();
                        boolean negativeButtonSet = dialogData.negative_button_text != null &&
                                !dialogData.negative_button_text.isEmpty();
                        boolean neutralButtonSet = dialogData.neutral_button_text != null &&
                                !dialogData.neutral_button_text.isEmpty();

                        // These are local copies so the neutral text can be replaced by the
                        // default "Ok" without touching the request data.
                        String positiveButtonText = dialogData.positive_button_text;
                        String negativeButtonText = dialogData.negative_button_text;
                        String neutralButtonText = dialogData.neutral_button_text;

                        if (positiveButtonSet)
                        {
                            atLeastOneButtonSet = true;
                            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // A fresh result object is built on each click, so a listener
                                    // never reuses or changes an earlier result.
                                    AlertDialogResultData resultData = new AlertDialogResultData();
                                    resultData.positive_button_selected = true;
                                    resultData.alert_dialog_id = dialogData.alert_dialog_id;
                                    resultData.user_data = dialogData.user_data;
                                    NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, resultData, 0, 0);
                                }
                            });

                            // 'back' reports this button unless a later button replaces the listener.
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    AlertDialogResultData resultData = new AlertDialogResultData();
                                    resultData.positive_button_selected = true;
                                    resultData.alert_dialog_id = dialogData.alert_dialog_id;
                                    resultData.user_data = dialogData.user_data;

                                    NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, resultData, 0, 0);
                                }
                            });
                        }
                        // Each button that is set replaces the cancel listener, so back reports
                        // the last button added in the order positive, negative, neutral; with
                        // positive and neutral set, back reports neutral.
                        if (negativeButtonSet)
                        {
                            atLeastOneButtonSet = true;

                            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    AlertDialogResultData resultData = new AlertDialogResultData();
                                    resultData.negative_button_selected = true;
                                    resultData.alert_dialog_id = dialogData.alert_dialog_id;
                                    resultData.user_data = dialogData.user_data;

                                    NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, resultData, 0, 0);
                                }
                            });

                            // 'back' reports this button unless a later button replaces the listener.
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    AlertDialogResultData resultData = new AlertDialogResultData();
                                    resultData.negative_button_selected = true;
                                    resultData.alert_dialog_id = dialogData.alert_dialog_id;
                                    resultData.user_data = dialogData.user_data;

                                    NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, resultData, 0, 0);
                                }
                            });
                        }
                        if (neutralButtonSet)
                        {
                            atLeastOneButtonSet = true;

                            builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    AlertDialogResultData resultData = new AlertDialogResultData();
                                    resultData.neutral_button_selected = true;
                                    resultData.alert_dialog_id = dialogData.alert_dialog_id;
                                    resultData.user_data = dialogData.user_data;

                                    NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, resultData, 0, 0);
                                }
                            });

                            // 'back' reports this button.
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    AlertDialogResultData resultData = new AlertDialogResultData();
                                    resultData.neutral_button_selected = true;
                                    resultData.alert_dialog_id = dialogData.alert_dialog_id;
                                    resultData.user_data = dialogData.user_data;

                                    NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, resultData, 0, 0);
                                }
                            });
                        }

                        // When no button text was usable, a single Ok button is added so the
                        // dialog can still be dismissed and still posts a result.
                        if (!atLeastOneButtonSet)
                        {
                            Log.i("Msg_Show_Alert_Dialog", "No AlertDialog buttons set! Defaulting to Ok.");
                            neutralButtonText = "Ok";
                            // Tapping this default Ok reports the neutral button, as back does.
                            builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    AlertDialogResultData resultData = new AlertDialogResultData();
                                    resultData.neutral_button_selected = true;
                                    resultData.alert_dialog_id = dialogData.alert_dialog_id;
                                    resultData.user_data = dialogData.user_data;

                                    NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, resultData, 0, 0);
                                }
                            });

                            // 'back' reports the neutral button.
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    AlertDialogResultData resultData = new AlertDialogResultData();
                                    resultData.neutral_button_selected = true;
                                    resultData.alert_dialog_id = dialogData.alert_dialog_id;
                                    resultData.user_data = dialogData.user_data;

                                    NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, resultData, 0, 0);
                                }
                            });
                        }

                        // Any exception from building or showing the dialog is logged below, and
                        // in that case no result message is posted.
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    catch (Exception ex)
                    {
                        Log.e("Msg_Show_Alert_Dialog", "Failed to show an alert dialog!");
                        ex.printStackTrace();
                    }
                }
            }
            break;
            // Hands the request to GetHighscoresTask, which runs in the background; the request id
            // is stored on the task before it starts, and the leaderboard id is passed as its
            // argument.
            case Messages.Msg_Get_Highscores:
            {
                Messages.MsgGetHighscoresData data = (Messages.MsgGetHighscoresData) msg_data;

                try
                {
                    // execute the asynchronous get highscores task.
                    GetHighscoresTask asyncTask = new GetHighscoresTask();
                    asyncTask.requestId = data.request_id;
                    asyncTask.execute(data.leaderboard_id);
                }
                catch (Exception ex)
                {
                    // A failure to start the task is only logged; no reply is sent for this
                    // request id.
                    Log.e("Msg_Get_Highscores", "Failed to get highscores!");
                }
            }
            break;
            case Messages.Msg_Submit_Highscore:
            {
                // Builds the full score submission URL here and hands it to a background task that
                // performs the request.
                Messages.MsgSubmitHighscoreData data = (Messages.MsgSubmitHighscoreData) msg_data;

                try
                {
                    // the player name is encoded so it cannot add or change query parameters.
                    String playerName = data.player_name == null ? null : URLEncoder.encode(data.player_name, "UTF-8");
                    // A null player name is formatted as the text "null", and a name like "A B&c"
                    // arrives encoded as "A+B%26c"; each %d needs an integral value, and a
                    // mismatch throws, which is logged below and nothing is sent.
                    String url = String.format("http://scores.example/webservices/phone/insertscore.cfm?" +
                                    "n=%s&s=%d&u=%s&h=%s&tm=%d&f=%d&t=%d&v=%d",
                            playerName,
                            data.score,
                            data.dev_id,
                            data.fault_code_hash,
                            data.theme_mode,
                            data.average_fps,
                            data.game_duration,
                            data.this_version);

                    // The task receives the complete URL as its only argument.
                    SubmitHighscoreTask asyncTask = new SubmitHighscoreTask();
                    asyncTask.execute(url);
                }
                catch (Exception ex)
                {
                    Log.e("Msg_Submit_Highscore", "Failed to submit highscore!");
                }
            }
            break;
            case Messages.Msg_Flurry_Log_Event:
            {
                // This branch has no try, so any exception from the cast or from Flurry goes back
                // to the caller.
                Messages.MsgFlurryLogEventData data = (Messages.MsgFlurryLogEventData) msg_data;

                // params holds key/value pairs one after another.
                if (data.params != null && data.params.length > 0)
                {
                    HashMap<String, String> map = new HashMap<>();

                    // The array must have an even length; {"level","3","mode","easy"} becomes
                    // {level=3, mode=easy}, and when a key repeats, the later value wins in the
                    // map.
                    for (int i = 0; i < data.params.length; i += 2)
                    {
                        String key = data.params[i];
                        String val = data.params[i + 1];

                        map.put(key, val);
                    }

                    FlurryAgent.logEvent(data.event, map);
                }
                else
                {
                    // A null or empty params array logs the event with no parameters.
                    FlurryAgent.logEvent(data.event);
                }
            }
            break;
            case Messages.Msg_Vibrate:
            {
                // Nothing happens without a context.
                if (context != null)
                {
                    try
                    {
                        // Any exception here, such as a missing vibrate permission, is logged at
                        // debug level and the request is ignored.
                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

                        if (v != null)
                        {
                            Messages.MsgVibrateData data = (Messages.MsgVibrateData) msg_data;

                            // Vibrates for the requested number of milliseconds.
                            v.vibrate(data.milliseconds);
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.d("Msg_Vibrate", "Failed to vibrate device.");
                    }
                }
            }
            break;
            case Messages.Msg_Load_Text_File:
            {
                Messages.MsgLoadTextFileData data = (Messages.MsgLoadTextFileData) msg_data;
                Boolean success = false;

                // The outputs are reset first, so any failure leaves status 0, text null and
                // text_size 0.
                data.status = 0;
                data.text = null;
                data.text_size = 0;

                BufferedReader inputReader = null;

                try
                {
                    // open this filename for read purposes.
                    inputReader = new BufferedReader(
                            new InputStreamReader(context.openFileInput(data.filename)));
                }
                catch (Exception e)
                {
                    // fall back to the bundled assets.
                    try
                    {
                        AssetManager assetManager = context.getResources().getAssets();
                        // If both opens fail, the reader stays null and only that case is logged
                        // below.
                        inputReader = new BufferedReader(new InputStreamReader(assetManager.open(data.filename)));
                    }
                    catch (Exception f)
                    {

                    }
                }

                if (inputReader != null)
                {
                    String inputString;

                    try
                    {
                        StringBuilder builder = new StringBuilder();

                        // readLine strips line terminators and the lines are joined with no
                        // separator, so a file holding "a\nb" gives text "ab" with text_size 2.
                        while ((inputString = inputReader.readLine()) != null)
                        {
                            builder.append(inputString);
                        }

                        data.text = builder.toString();
                        // text_size counts characters, not bytes.
                        data.text_size = data.text.length();

                        // A read error jumps to the empty catch before text is set, leaving text
                        // null and status 0.
                        inputReader.close();
                        success = true;
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    String message = "Failed to load text file: " + data.filename;
                    Log.d("Msg_Load_Text_File", message);
                }

                // Status is 1 only when the whole file was read, and 0 otherwise.
                data.status = success ? 1 : 0;
            }
            break;
            case Messages.Msg_Save_Text_File:
            {
                Messages.MsgSaveTextFileData data = (Messages.MsgSaveTextFileData) msg_data;
                Boolean success = false;
                // Status starts at 0 and becomes 1 only after the write and close both succeed.
                data.status = 0;

                FileOutputStream out = null;

                try
                {
                    // The text is always written as UTF-8. A null text throws here, before the
                    // file is opened, so the file stays as it was and status stays 0.
                    byte[] bytes = data.text.getBytes(Charset.forName("UTF-8"));
                    // MODE_PRIVATE replaces any existing file instead of appending to it.
                    out = context.openFileOutput(data.filename, Context.MODE_PRIVATE);
                    out.write(bytes);
                    // The finally block closes the stream again, which also covers a failed write;
                    // closing a stream that is already closed has no further effect.
                    out.close();
                    success = true;
                }
                catch (Exception e)
                {
                    // If the open succeeded and the write then failed, the old contents have
                    // already been discarded by the open.
                    String message = "Failed to save text file: " + data.filename;
                    Log.e("Msg_Save_Text_File", message);
                }
                finally
                {
                    if (out != null)
                    {
                        try
                        {
                            out.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }
                }

                // Reports the outcome of the save through the data object.
                data.status = success ? 1 : 0;
            }
            break;
            case Messages.Msg_Does_File_Exist:
            {
                // Only the bundled assets are checked, so a file written with Msg_Save_Text_File
                // is not found here.
                Messages.MsgDoesFileExistData data = (Messages.MsgDoesFileExistData) msg_data;

                data.file_exists = false;
                // This lookup is outside the try, so an exception from it goes back to the caller.
                AssetManager assetManager = context.getResources().getAssets();
                InputStream is = null;

                try
                {
                    is = assetManager.open(data.filename);
                }
                catch (IOException e)
                {
                    data.file_exists = false;
                }

                // Any stream that opened counts as the file existing, and it is closed straight
                // away because only its existence matters.
                if (is != null)
                {
                    data.file_exists = true;

                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                        Log.e("Msg_Does_File_Exist", "Failed to close file!");
                    }
                }
            }
            break;
            case Messages.Msg_Navigate_Url:
            {
                // Navigation needs an activity to start from; without one, the request is dropped.
                if (activity != null)
                {
                    try
                    {
                        Messages.MsgNavigateUrlData data = (Messages.MsgNavigateUrlData) msg_data;

                        // navigate to the url.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Uri.parse does not check the text, so a bad URL or one with no app to
                        // open it fails at startActivity and falls into the catch.
                        intent.setData(Uri.parse(data.url));
                        activity.startActivity(intent);
                    }
                    catch (Exception ex)
                    {
                        // Rather than showing a dialog directly, this posts a dialog request
                        // through NotificationCenter; its only button is positive, so the result
                        // reports positive_button_selected.
                        Messages.MsgShowAlertDialogData dialogData = new Messages.MsgShowAlertDialogData();
                        dialogData.alert_dialog_id = -1;
                        dialogData.message = "Could not navigate to destination.";
                        dialogData.positive_button_text = "OK";
                        dialogData.negative_button_text = null;
                        dialogData.neutral_button_text = null;
                        dialogData.title = "Attention";
                        // Autoboxed to an Integer, since user_data is an Object.
                        dialogData.user_data = 0;

                        NotificationCenter.sendMessage(Messages.Msg_Show_Alert_Dialog, dialogData, 0, 0);
                    }
                }
            }
            break;
            case Messages.Msg_NewsPanel_Request:
            {
                Messages.MsgNewsPanelRequestData data = (Messages.MsgNewsPanelRequestData) msg_data;
                // The task gets the context together with the metadata_only flag from the request.
                DownloadNewsTask asyncTask = new DownloadNewsTask(context, data.metadata_only);
                asyncTask.execute();
            }
            break;
            case Messages.Msg_Terminate:
            {
                // exit things fast.
                Process.killProcess(Process.myPid());
            }
            break;
            // Unknown message codes are ignored, and the method still returns 0.
            default:
            {
            }
            break;
        }

        // The return value carries no outcome; callers read results from the data object or from
        // posted messages.
        return 0; // success
    }

    //------------------------------------------------------------------------------------------------------------
}
