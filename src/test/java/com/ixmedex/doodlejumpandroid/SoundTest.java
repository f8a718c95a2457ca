/*
 * Each test loads a sound by id with Msg_Load_Sound, then drives it through the audio message
 * entry with play, stop, volume and unload. For looping sounds, a ShadowAudioTrack listener on
 * AudioTrackManager's thread records the track, counts every byte and keeps about a tenth of a
 * second of PCM, and the tests poll it with await. Non-looping playback is read from the
 * ShadowSoundPool of the registered LSAudioManager, which handler finds in NotificationCenter's
 * static list.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * The engine's sound messages reach the platform; looping sounds as PCM through
 * android.media.AudioTrack (fed by AudioTrackManager's thread), the others through a SoundPool.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTest
{
    private static final int TENTH_SECOND = 8820; // bytes of 16-bit mono at 44.1 kHz

    /**
     * The chunk that crosses TENTH_SECOND is kept whole, so size can end above it.
     */
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    /**
     * Counts every byte written to any track; tests compare snapshots to prove data is still
     * flowing or has stopped.
     */
    private final AtomicLong bytesWritten = new AtomicLong();
    /**
     * Volatile because the writer thread sets it and the test thread reads it.
     */
    private volatile android.media.AudioTrack platformTrack;

    @Before
    public void listen()
    {
        ShadowAudioTrack.addAudioDataListener((track, data, format) ->
        {
            platformTrack = track;
            bytesWritten.addAndGet(data.length);
            if (pcm.size() < TENTH_SECOND)
            {
                pcm.write(data, 0, data.length);
            }
        });
    }

    @After
    public void stopAll()
    {
        // The manager thread outlives the test; a stopped track leaves it waiting.
        engine(Messages.Msg_Stop_All_Sound, 0, 0, 0);
    }

    @Test
    public void loopingSoundStreamsDecodedPcmAndStopsOnStop() throws Exception
    {
        load(1, "tone.ogg", true);
        engine(Messages.Msg_Play_Sound, 1, 1f, 1);

        await(() -> pcm.size() >= TENTH_SECOND);
        assertEquals(44100, platformTrack.getSampleRate());
        assertEquals(1, platformTrack.getChannelCount());
        // The 440 Hz tone changes sign 88 times in a tenth of a second.
        assertEquals(88, signChanges(pcm.toByteArray(), TENTH_SECOND / 2), 2);

        engine(Messages.Msg_Stop_Sound, 1, 0, 0);
        await(() -> platformTrack.getPlayState() == android.media.AudioTrack.PLAYSTATE_STOPPED);
        // The count must stay flat for 100 ms after STOPPED, showing the feeder stopped writing
        // and not only the play state.
        long written = bytesWritten.get();
        Thread.sleep(100);
        assertEquals(written, bytesWritten.get());

        engine(Messages.Msg_Unload_Sound, 1, 0, 0);
        await(() -> platformTrack.getState() == android.media.AudioTrack.STATE_UNINITIALIZED);
    }

    @Test
    public void volumeReachesTheTrack() throws Exception
    {
        load(1, "tone.ogg", true);
        engine(Messages.Msg_Play_Sound, 1, 0.5f, 1);
        // platformTrack stays null until the first write, hence the null check.
        await(() -> platformTrack != null && volumes(platformTrack)[0] == 0.5f);

        engine(Messages.Msg_Set_Sound_Volume, 1, 0.25f, 0);
        await(() -> volumes(platformTrack)[0] == 0.25f && volumes(platformTrack)[1] == 0.25f);
    }

    @Test
    public void nonLoopingSoundPlaysThroughSoundPool()
    {
        load(2, "tone.ogg", false);
        engine(Messages.Msg_Play_Sound, 2, 0.75f, 0);

        // The shadow's playedSounds list records each play with its volumes and loop count.
        SoundPool pool = ReflectionHelpers.getField(handler(LSAudioManager.class), "soundPool");
        List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
        assertEquals(1, played.size());
        assertEquals(0.75f, played.get(0).leftVolume, 0f);
        assertEquals(0.75f, played.get(0).rightVolume, 0f);
        assertEquals(0, played.get(0).loop);
        assertEquals(0, tracks().size());
    }

    @Test
    public void missingAssetTrackIsDroppedWithoutTouchingOthers() throws Exception
    {
        load(1, "tone.ogg", true);
        engine(Messages.Msg_Play_Sound, 1, 1f, 1);
        await(() -> bytesWritten.get() > 0);

        load(3, "missing.ogg", true);
        engine(Messages.Msg_Play_Sound, 3, 1f, 1);
        List<?> tracks = tracks();
        // The list is read under its own lock because the manager thread changes it.
        await(() -> { synchronized (tracks) { return tracks.size() == 1; } });

        long written = bytesWritten.get();
        // Track 1 must keep producing more than another tenth of a second of data after the failed
        // track.
        await(() -> bytesWritten.get() > written + TENTH_SECOND);
        assertEquals(android.media.AudioTrack.PLAYSTATE_PLAYING, platformTrack.getPlayState());
        synchronized (tracks)
        {
            assertEquals(1, tracks.size());
        }
    }

    private static void load(long id, String filename, boolean looping)
    {
        Messages.MsgLoadSoundData data = new Messages.MsgLoadSoundData();
        data.identifier = id;
        data.filename = filename;
        data.isLooping = looping;
        NotificationCenter.receiveMessageFromNative(Messages.Msg_Load_Sound, data, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void engine(int msgId, long id, float volume, int loop)
    {
        NotificationCenter.receiveAudioMessageFromNative(msgId, id, volume, loop);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 5 ms for up to 5 s without idling the main looper, so it only sees state
        // that other threads write.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    private static int signChanges(byte[] pcm, int samples)
    {
        int changes = 0;
        for (int i = 1; i < samples; i++)
        {
            // Little-endian 16-bit: the low byte is masked to 0..255 and the high byte keeps its
            // sign; bytes 0x00, 0x80 give -32768.
            short previous = (short) ((pcm[2 * i - 2] & 0xff) | (pcm[2 * i - 1] << 8));
            short current = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            // A change counts when exactly one neighbour is negative, with zero counted as
            // non-negative; samples must not exceed pcm.length / 2.
            changes += (previous < 0) != (current < 0) ? 1 : 0;
        }
        return changes;
    }

    private static float[] volumes(android.media.AudioTrack track)
    {
        return new float[] { ReflectionHelpers.getField(track, "mLeftVolume"), ReflectionHelpers.getField(track, "mRightVolume") };
    }

    private static List<?> tracks()
    {
        return ReflectionHelpers.getField(handler(AudioTrackManager.class), "tracks");
    }

    private static <T> T handler(Class<T> type)
    {
        // Returns the first registered handler of the type, or fails if there is none.
        for (Object handler : (List<?>) ReflectionHelpers.getStaticField(NotificationCenter.class, "messageHandlers"))
        {
            if (type.isInstance(handler))
            {
                return type.cast(handler);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not registered");
    }
}
