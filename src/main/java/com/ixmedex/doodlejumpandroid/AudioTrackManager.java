package com.ixmedex.doodlejumpandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handles the looping sounds (load messages with isLooping true), each streamed by one AudioTrack.
 * Messages only record requests on the tracks; one thread calls run() on every track while any is
 * active, drops a track once its run() returns true and waits while none is active.
 */
public class AudioTrackManager implements MessageHandler
{
    // Loaded tracks by sound identifier. Guarded by the tracks list, like every track request.
    private final HashMap<Long, AudioTrack> tracksById = new HashMap<Long, AudioTrack>();
    // Every track the thread still runs: the loaded ones and unloaded ones not yet shut down.
    private final ArrayList<AudioTrack> tracks = new ArrayList<AudioTrack>();

    //------------------------------------------------------------------------------------------------------------
    /**
     * The tracks read their assets through the engine, so the context is not kept.
     */
    public AudioTrackManager(Context context)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                runTracks();
            }
        }, "AudioTrackManager");
        thread.setDaemon(true);
        thread.start();
    }

    //------------------------------------------------------------------------------------------------------------
    private void runTracks()
    {
        ArrayList<AudioTrack> active = new ArrayList<AudioTrack>();

        while (true)
        {
            synchronized (tracks)
            {
                active.clear();
                for (AudioTrack track : tracks)
                {
                    if (track.isActive())
                    {
                        active.add(track);
                    }
                }

                if (active.isEmpty())
                {
                    try
                    {
                        tracks.wait();
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    continue;
                }
            }

            // run() is called outside the lock: while playing it blocks in the platform track's
            // write, and messages must not wait for that.
            for (AudioTrack track : active)
            {
                if (track.run())
                {
                    synchronized (tracks)
                    {
                        tracks.remove(track);
                        // A reload may already have put another track under the same identifier.
                        tracksById.values().remove(track);
                    }
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------
    /**
     * Acts on sound messages 6 to 15 for the sounds it loaded and ignores the rest.
     * @return always 0.
     */
    @Override
    public int handleMessage(int msg, Object msg_data, int wparam)
    {
        if (msg < Messages.Msg_Load_Sound || msg > Messages.Msg_Set_Sound_Volume)
        {
            return 0;
        }

        synchronized (tracks)
        {
            switch (msg)
            {
                case Messages.Msg_Load_Sound:
                {
                    Messages.MsgLoadSoundData data = (Messages.MsgLoadSoundData) msg_data;

                    if (data.isLooping)
                    {
                        // The asset is decoded on the track's first run().
                        AudioTrack track = new AudioTrack(data.filename);
                        AudioTrack old = tracksById.put(data.identifier, track);
                        if (old != null)
                        {
                            old.destroy();
                        }
                        tracks.add(track);
                    }
                }
                break;
                case Messages.Msg_Unload_Sound:
                {
                    Messages.MsgSoundIdData data = (Messages.MsgSoundIdData) msg_data;
                    AudioTrack track = tracksById.remove(data.identifier);

                    // The thread keeps running the track until it has shut down.
                    if (track != null)
                    {
                        track.destroy();
                    }
                }
                break;
                case Messages.Msg_Play_Sound:
                {
                    Messages.MsgPlaySoundData data = (Messages.MsgPlaySoundData) msg_data;
                    AudioTrack track = tracksById.get(data.identifier);

                    if (track != null)
                    {
                        track.play(data.volume, data.loop != 0);
                    }
                }
                break;
                case Messages.Msg_Stop_Sound:
                {
                    AudioTrack track = findTrack(msg_data);

                    if (track != null)
                    {
                        track.stop();
                    }
                }
                break;
                case Messages.Msg_Pause_Sound:
                {
                    AudioTrack track = findTrack(msg_data);

                    if (track != null)
                    {
                        track.pause();
                    }
                }
                break;
                case Messages.Msg_Resume_Sound:
                {
                    AudioTrack track = findTrack(msg_data);

                    if (track != null)
                    {
                        track.resume();
                    }
                }
                break;
                case Messages.Msg_Pause_All_Sound:
                {
                    for (AudioTrack track : tracksById.values())
                    {
                        track.pause();
                    }
                }
                break;
                case Messages.Msg_Resume_All_Sound:
                {
                    for (AudioTrack track : tracksById.values())
                    {
                        track.resume();
                    }
                }
                break;
                case Messages.Msg_Stop_All_Sound:
                {
                    for (AudioTrack track : tracksById.values())
                    {
                        track.stop();
                    }
                }
                break;
                case Messages.Msg_Set_Sound_Volume:
                {
                    Messages.MsgSoundVolumeData data = (Messages.MsgSoundVolumeData) msg_data;
                    AudioTrack track = tracksById.get(data.identifier);

                    if (track != null)
                    {
                        track.setVolume(data.volume);
                    }
                }
                break;
            }

            // Wakes the thread if a track became active.
            tracks.notifyAll();
        }

        return 0; // success
    }

    //------------------------------------------------------------------------------------------------------------
    private AudioTrack findTrack(Object msg_data)
    {
        return tracksById.get(((Messages.MsgSoundIdData) msg_data).identifier);
    }

    //------------------------------------------------------------------------------------------------------------
}
