/*
 * Builds a custom share chooser for a score or level-up message. onShare asks PackageManager for
 * every activity that accepts a text/plain ACTION_SEND. For each one it builds an explicit intent
 * whose text, subject and image attachment are chosen from the package name, and it gives that
 * package read and write access to the attachment through a FileProvider URI. The first target
 * intent becomes the chooser's base intent and the rest are passed as initial intents.
 * handleMessage sends share requests to onShare and starts a task that generates the new high
 * score share image.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AndroidSharingManager implements MessageHandler {

    public static final String share_score_title = "Beat my score!";
    static final String share_levelup_title = "Beat my score!";
    /**
     * In the score templates, %s receives the value with grouping separators. In the level-up
     * templates, %s receives the raw value string.
     */
    public static final String share_score_default = "I just scored %s on doodle jump!\nfor android: http://bit.ly/1gQ2GLd\nfor ios: http://apple.co/1Gpo0iU\nfor wp8+: http://bit.ly/1LYZ48r";
    public static final String share_levelup_default = "I reached level %s in Doodle Jump!\nfor android: http://bit.ly/1gQ2GLd\nfor ios: http://apple.co/1Gpo0iU\nfor wp8+: http://bit.ly/1LYZ48r";
    public static final String share_score_twitter = "I just scored %s on doodle jump!\nfor android: http://bit.ly/1gQ2GLd\nfor ios: http://apple.co/1Gpo0iU\nfor wp8+: http://bit.ly/1LYZ48r";
    public static final String share_levelup_twitter = "I got to level %s in Doodle Jump!\nfor android: http://bit.ly/1gQ2GLd\nfor ios: http://apple.co/1Gpo0iU\nfor wp8+: http://bit.ly/1LYZ48r";
    public static final String share_score_facebook = "";
    public static final String share_levelup_facebook = "";
    public static final String share_image_score = "I just scored %s.\nCan you beat that?";
    public static final String share_image_levelup = "I just reached level %s!";

    public static final String share_images_folder = "/DJU/";
    public static final String share_chooser_title = "\"Share with...\"";

    static final String TAG = "DoodleJump";

    private Context m_Context = null;

    public AndroidSharingManager(Activity activity)
    {
        m_Context = activity;
    }

    /**
     * A package matches if its name contains any of these substrings anywhere, not only as an
     * exact package name.
     */
    private boolean isTwitter(String packageName) {
        return packageName.contains("twitter") || packageName.contains("com.twidroid")
                | packageName.contains("com.handmark.tweetcaster")
                | packageName.contains("com.thedeck.android");
    }

    private boolean isFacebook(String packageName) {
        return packageName.contains("facebook");
    }

    /**
     * Packages matched here share the facebook branch, which sends an image with empty text.
     */
    private boolean isImageOnlyApplication(String packageName) {
        return packageName.contains("kik") || packageName.contains("snapchat") || packageName.contains("whatsapp");
    }

    public void onShare(Messages.MsgShareMessageData shareMessageData)
    {
        m_Context.getResources();
        PackageManager packageManager = m_Context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");

        // "%,d" adds separators for the default locale, so a value of "12345" becomes "12,345" in
        // an English locale. Integer.parseInt throws NumberFormatException if the value is not a
        // plain decimal int. The level-up branches use the unformatted value.
        String formattedValue = String.format("%,d", Integer.parseInt(shareMessageData.value));

        // Flags of 0 list every activity that declares text/plain support, but each target intent
        // built below sets its own MIME type.
        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfos.size(); i++) {
            ResolveInfo resInfo = resInfos.get(i);
            String packageName = resInfo.activityInfo.packageName;
            // Setting an explicit component makes each labeled intent open exactly the activity it
            // was resolved from.
            Intent prepIntent = new Intent();

            // activity object which is used for sharing on supported sites
            prepIntent.setComponent(new ComponentName(packageName,
                    resInfo.activityInfo.name));

            // action of intent
            prepIntent.setAction(Intent.ACTION_SEND);

            // These stay empty when shareType is neither score nor level-up, so only an
            // attachment, if any, is added.
            String subject = "";
            String text = "";
            File attachmentFile = null;

            if (isTwitter(packageName)) {
                // The wildcard type lets these targets receive both the text and an attached
                // image.
                prepIntent.setType("*/*"); // for twitter we need to set media
                // type like this

                // prepare text which is set as default for twitter
                if (shareMessageData.shareType == Messages.MsgShareMessageData.typeScore) {
                    text = String.format(share_score_twitter, formattedValue);
                } else if (shareMessageData.shareType == Messages.MsgShareMessageData.typeLevelUp) {
                    text = String.format(share_levelup_twitter, shareMessageData.value);
                }


                // The image name is resolved to a file in the app's private files directory; an
                // empty name means no attachment. The file's existence is not checked here.
                if (shareMessageData.image.length() > 0)
                    attachmentFile = m_Context.getFileStreamPath(shareMessageData.image);
            } else if (isFacebook(packageName) || isImageOnlyApplication(packageName)) {

                // Both empty-text constants mean these targets receive only the image stream.
                prepIntent.setType("image/*");

                if (shareMessageData.shareType == Messages.MsgShareMessageData.typeScore) {
                    text = share_score_facebook;
                } else if (shareMessageData.shareType == Messages.MsgShareMessageData.typeLevelUp) {
                    text = share_levelup_facebook;
                }

                if (shareMessageData.image.length() > 0)
                    attachmentFile = m_Context.getFileStreamPath(shareMessageData.image);
            } else {
                // All other targets get the default text and a subject line.
                prepIntent.setType("image/*");
                if (shareMessageData.shareType == Messages.MsgShareMessageData.typeScore) {
                    text = String.format(share_score_default, formattedValue);
                    subject = share_score_title;
                } else if (shareMessageData.shareType == Messages.MsgShareMessageData.typeLevelUp) {
                    text = String.format(share_levelup_default, shareMessageData.value);
                    subject = share_levelup_title;
                }

                if (shareMessageData.image.length() > 0)
                    attachmentFile = m_Context.getFileStreamPath(shareMessageData.image);
            }

            // Set extras
            if (text != "")
                prepIntent.putExtra(Intent.EXTRA_TEXT, text);
            if (attachmentFile != null) {
                // getUriForFile throws IllegalArgumentException unless this authority belongs to a
                // registered FileProvider whose configured paths include the file.
                Uri attachmentUri = FileProvider.getUriForFile(m_Context, "com.lima.doodlejump.share", attachmentFile);
                // The grant is made to each target package, because the chooser launches the
                // explicit intents directly.
                m_Context.grantUriPermission(packageName, attachmentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                prepIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            }
            if (subject != "")
                prepIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            // LabeledIntent carries the target's own label and icon, so the chooser lists each app
            // under its usual name.
            intentList.add(new LabeledIntent(prepIntent, packageName, resInfo
                    .loadLabel(packageManager), resInfo.icon));
        }

        // If no activity accepts the share, the method returns without showing anything.
        if (intentList.size() > 0) {
            // The first intent is removed to serve as the chooser's base so it is not listed
            // twice. For example, three targets give one base intent and two initial intents.
            Intent chooserIntent = Intent.createChooser(intentList.remove(0),
                    share_chooser_title);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    intentList.toArray(new Parcelable[] {}));

            // Because m_Context is the constructing Activity, the chooser starts without needing
            // FLAG_ACTIVITY_NEW_TASK.
            m_Context.startActivity(chooserIntent);
        }
    }

    @Override
    public int handleMessage(int msg_id, Object msg_data, int sender) {

        switch (msg_id)
        {
            case Messages.Msg_Share_Message:
            {
                Messages.MsgShareMessageData shareMessageData = (Messages.MsgShareMessageData) msg_data;
                if (shareMessageData != null) {
                    onShare(shareMessageData);
                }
            }
            break;

            case Messages.Msg_Generate_NewHighScoreShareImage:
            {
                Messages.MsgNewHighScoreShareImageData msgData = (Messages.MsgNewHighScoreShareImageData) msg_data;
                if (msgData != null) {
                    // The task gets the context and message data. This case only starts the task
                    // and does not call onShare.
                    GenerateNewHighScoreShareImageTask task = new GenerateNewHighScoreShareImageTask(m_Context, msgData);
                    System.gc();
                    task.execute();
                }
            }
            break;
        }

        // Returns 0 for every message id.
        return 0;
    }
}
