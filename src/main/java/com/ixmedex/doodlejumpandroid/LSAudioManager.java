/*
 * Plays the engine's one-shot sounds through a single SoundPool, driven entirely by handleMessage.
 * A load records the pool's sound id under the engine's identifier; a play looks that id up and
 * records the new stream id under the same identifier, and stop, pause, resume and volume act on
 * that recorded stream. The two maps are the only state, so a sound must be loaded before any
 * other message about it has an effect.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

/**
 * Handles the sounds that don't loop (load messages with isLooping false) through one SoundPool.
 * Sound messages arrive on the UI thread.
 */
public class LSAudioManager implements MessageHandler
{
    /**
     * Streams that may sound at once; when more start, SoundPool stops a running stream chosen by
     * priority, and every play here uses priority 1.
     */
    private static final int MAX_STREAMS = 8;

    //------------------------------------------------------------------------------------------------------------
    public LSAudioManager(Context context)
    {
        // Kept only to reach the asset manager when a load message arrives.
        this.context = context;
        // The builder needs API 21; the app runs from API 14.
        soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
    }

    private Context context;
    private SoundPool soundPool;
    // SoundPool sound ids by sound identifier, for the sounds loaded here.
    private HashMap<Long, Integer> soundIds = new HashMap<Long, Integer>();
    // The stream of each sound's last play, for stop, pause, resume and volume.
    private HashMap<Long, Integer> streamIds = new HashMap<Long, Integer>();

    //------------------------------------------------------------------------------------------------------------
    /**
     * Acts on sound messages 6 to 15 for the sounds it loaded and ignores the rest.
     * @return always 0.
     */
    @Override
    public int handleMessage(int msg, Object msg_data, int wparam)
    {
        switch (msg)
        {
            case Messages.Msg_Load_Sound:
            {
                Messages.MsgLoadSoundData data = (Messages.MsgLoadSoundData) msg_data;

                // Looping sounds never enter the maps, so every later message with their
                // identifier finds nothing and does nothing here.
                if (!data.isLooping)
                {
                    try
                    {
                        // openFd needs the asset stored uncompressed, as aapt stores .ogg files.
                        AssetFileDescriptor afd = context.getAssets().openFd(data.filename);
                        // SoundPool.load returns an id at once while decoding goes on in the
                        // background; loading an identifier again replaces its entry.
                        soundIds.put(data.identifier, soundPool.load(afd, 1));
                        afd.close();
                    }
                    catch (Exception e)
                    {
                        // A missing or unreadable asset is only logged; the identifier stays
                        // absent, so its play messages are ignored.
                        Log.e("Msg_Load_Sound", "Failed to load sound: " + data.filename);
                    }
                }
            }
            break;
            case Messages.Msg_Unload_Sound:
            {
                Messages.MsgSoundIdData data = (Messages.MsgSoundIdData) msg_data;
                // remove reads and deletes in one step, so a second unload of the same identifier
                // finds null and does nothing.
                Integer soundId = soundIds.remove(data.identifier);

                if (soundId != null)
                {
                    streamIds.remove(data.identifier);
                    soundPool.unload(soundId);
                }
            }
            break;
            case Messages.Msg_Play_Sound:
            {
                Messages.MsgPlaySoundData data = (Messages.MsgPlaySoundData) msg_data;
                Integer soundId = soundIds.get(data.identifier);

                if (soundId != null)
                {
                    // Both channels get the same volume; data.loop is SoundPool's repeat count, 0
                    // playing once and -1 repeating until stopped, and rate 1.0 is normal speed.
                    int streamId = soundPool.play(soundId, data.volume, data.volume, 1, data.loop, 1.0f);
                    // Only the latest stream per identifier is kept, so after two plays of one
                    // sound these messages reach the second stream only.
                    streamIds.put(data.identifier, streamId);
                }
            }
            break;
            case Messages.Msg_Stop_Sound:
            {
                // The entry is removed here, unlike pause, so a later resume of a stopped sound
                // finds nothing.
                Integer streamId = streamIds.remove(((Messages.MsgSoundIdData) msg_data).identifier);

                if (streamId != null)
                {
                    soundPool.stop(streamId);
                }
            }
            break;
            case Messages.Msg_Pause_Sound:
            {
                // findStream leaves the entry in place so the matching resume message finds the
                // same stream.
                Integer streamId = findStream(msg_data);

                if (streamId != null)
                {
                    soundPool.pause(streamId);
                }
            }
            break;
            case Messages.Msg_Resume_Sound:
            {
                Integer streamId = findStream(msg_data);

                if (streamId != null)
                {
                    soundPool.resume(streamId);
                }
            }
            break;
            case Messages.Msg_Pause_All_Sound:
            {
                soundPool.autoPause();
            }
            break;
            case Messages.Msg_Resume_All_Sound:
            {
                // autoResume restarts only the streams that autoPause paused, so a stream paused
                // by its own message stays paused.
                soundPool.autoResume();
            }
            break;
            case Messages.Msg_Stop_All_Sound:
            {
                // Only recorded streams are stopped; the clear makes later pause, resume and
                // volume messages do nothing until the next play.
                for (Integer streamId : streamIds.values())
                {
                    soundPool.stop(streamId);
                }
                streamIds.clear();
            }
            break;
            case Messages.Msg_Set_Sound_Volume:
            {
                Messages.MsgSoundVolumeData data = (Messages.MsgSoundVolumeData) msg_data;
                Integer streamId = streamIds.get(data.identifier);

                if (streamId != null)
                {
                    soundPool.setVolume(streamId, data.volume, data.volume);
                }
            }
            break;
            default:
            {
            }
            break;
        }

        return 0; // success
    }

    //------------------------------------------------------------------------------------------------------------
    private Integer findStream(Object msg_data)
    {
        // Returns null when the sound was never played, was stopped or was unloaded.
        return streamIds.get(((Messages.MsgSoundIdData) msg_data).identifier);
    }

    //------------------------------------------------------------------------------------------------------------
}
