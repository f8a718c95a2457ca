package com.ixmedex.doodlejumpandroid;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays one decoded asset as a looping mono 16-bit 44100 Hz stream. play, stop, pause, resume and
 * setVolume only record the request; run() applies it, so changes take effect on the next run()
 * call.
 */
public final class AudioTrack 
{
	enum AudioTrackState
	{
		STOP,
		PLAY,
		PAUSE,
		SHUTDOWN
	}
    
    private InputStream audioDataStream = null;
	private android.media.AudioTrack audioTrack = null;
	private AudioTrackState state = AudioTrackState.STOP;
	private AudioTrackState lastKnownState = AudioTrackState.STOP;
	private int playbackBufferSize = 1024;

	private float volume = 1.0f;
	private float lastKnownVolume = 1.0f;
	
	private byte[] buffer = null;

	private String assetFilename = null;
	
	private boolean isAudioDataInitialized = false;
	
	
	// Sound data is loaded on the first run()
	AudioTrack(String filename) 
	{
		assetFilename = filename;
	}

	/**
	 * Returns decoded PCM bytes, or null, which shuts the track down on the first run().
	 */
	private static native byte[] readAndDecodeOgg(final String filename);
	
	public void destroy() 
	{
		state = AudioTrackState.SHUTDOWN;
	}

	public void play(float volume, boolean loop) 
	{
		this.volume = volume;
		
		// NOTE: don't (re)play currently playing sounds
		if (state != AudioTrackState.PLAY)
		{
			state = AudioTrackState.PLAY;
		}
	}

	public void stop() 
	{
		state = AudioTrackState.STOP;
	}

	public void pause() 
	{
		if (state == AudioTrackState.PLAY)
		{
			state = AudioTrackState.PAUSE;
		}
	}

	public void resume() 
	{
		if (state == AudioTrackState.PAUSE)
		{
			state = AudioTrackState.PLAY;
		}
	}

	/**
	 * True while a requested state is still unapplied, while playing, or on the run just after
	 * playback ended, so the caller keeps calling run() until changes settle.
	 */
	boolean isActive()
	{
		return (    lastKnownState != state 
				 || state == AudioTrackState.PLAY 
				 || lastKnownState == AudioTrackState.PLAY);
	}

	public void setVolume(float volume) 
	{
		this.volume = volume;
	}
	
	// Applies the requested state and volume, feeds audio data while playing
	// and releases resources on shutdown. Returns true once the track is shut down.
	public boolean run() 
	{	
		// Working copies start from what was last applied and are compared against the requested
		// state and volume.
		AudioTrackState curState = lastKnownState;
		float curVolume = lastKnownVolume;
		
		if (!isAudioDataInitialized)
		{
			byte[] audioData = readAndDecodeOgg(assetFilename);
			if (audioData != null)
			{		
	    		try 
	    		{
    				// Create audio data input stream
	                audioDataStream = new ByteArrayInputStream(audioData);
	                // The mark sits at position 0, so every reset() rewinds to the start of the
	                // whole sound.
	                audioDataStream.mark(Integer.MAX_VALUE);
	
	        		// Calculate appropriate audio track buffer size ; must be at least minimal buffer size and multiple of 2 (like doubled minimal buffer size)
	        		playbackBufferSize = 2 * android.media.AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
	
	    			// Create AudioTrack :
	    			// Music stream ; 44100Hz ; Mono ; PCM format ; buffer size ; streaming mode
	    			audioTrack = new android.media.AudioTrack(AudioManager.STREAM_MUSIC, 44100,
	    															AudioFormat.CHANNEL_OUT_MONO, 
	    															AudioFormat.ENCODING_PCM_16BIT, 
	    															playbackBufferSize, 
	    															android.media.AudioTrack.MODE_STREAM);
	    			
	    			// Effective audio track data buffer length is 1/2nd of the buffer size
	    			buffer = new byte[playbackBufferSize / 2];
	    			
	    			isAudioDataInitialized = true;
	    		} 
	    		catch (Exception e) 
	    		{
	    			// Any setup failure marks the track for shutdown, and resources are released
	    			// later in this same call.
	    			curState = AudioTrackState.SHUTDOWN;
	    		}
			}
			else
			{
    			curState = AudioTrackState.SHUTDOWN;				
			}
		}
		
		if (curState != AudioTrackState.SHUTDOWN)
		{
			if (curState != state)
			{
				// State change
				
				int playState = audioTrack.getPlayState();
				
				switch (state)
				{
					case STOP :
						if (playState != android.media.AudioTrack.PLAYSTATE_STOPPED) 
						{
							audioTrack.stop();
							try 
							{
								// Rewinding makes the next PLAY start from the beginning. STOP is
								// recorded even if the rewind fails.
								audioDataStream.reset();
								curState = state;
							} 
							catch (IOException e) 
							{
								curState = state;
							}	
						}
						else
						{
							curState = state;
						}
						break;
						
					case PLAY :
						if (playState != android.media.AudioTrack.PLAYSTATE_PLAYING) 
						{
							try
							{
								audioTrack.play();
								curState = state;
							}
							catch (IllegalStateException ex)
							{
								// Recording STOP while PLAY is still requested makes the next
								// run() retry play().
								curState = AudioTrackState.STOP;
							}
						}
						else
						{
							curState = state;
						}
						break;
						
					case PAUSE :
						// Pausing keeps the stream position, so a later PLAY continues where it
						// left off.
						if (playState == android.media.AudioTrack.PLAYSTATE_PLAYING)
							audioTrack.pause();
						curState = state;
						break;

					default :
						curState = state;
						break;
				}
			}
			
			if (curState == AudioTrackState.PLAY)
			{
				// Databuffer filling
		    	try 
		    	{
	    			int remaining = buffer.length;
	    			int offset = 0;

	    			// Read raw audio data and feed audio track (ONLY when playing)
	    			do 
	    			{
	    				// Loops until the buffer is full, rewinding when the data runs out, so
	    				// every write is a full buffer and the sound repeats.
	    				int length = audioDataStream.read(buffer, offset, remaining);

	    				if (length > 0) 
	    				{
	    					remaining -= length;
	    					offset += length;
	    				}

	    				if (audioDataStream.available() <= 0) 
	    				{
	    					// Loop sound
	    					audioDataStream.reset();
	    				}
	    			} 
	    			while (remaining > 0);
		    		
		    		// In stream mode write() blocks until the data is queued, which paces run()
		    		// while playing.
		    		audioTrack.write(buffer, 0, buffer.length);
				}
		    	catch (Exception e)
		    	{
		    		// Something got wrong, mark the track for deletion
					curState = AudioTrackState.SHUTDOWN;
						
					Log.e("Custom AudioTrack", "Failed to read/write to audio track.");
		    	}
			}
			

			if (curVolume != volume)
			{
				curVolume = volume;
				
				// The same level is applied to both channels.
				audioTrack.setStereoVolume(curVolume, curVolume);
			}
		}
		
		if (curState == AudioTrackState.SHUTDOWN)
		{
			// Clean up
			if (audioTrack != null) 
			{
				audioTrack.release();
				audioTrack = null;
			}
			
			if (audioDataStream != null) 
			{
				try 
				{
					audioDataStream.close();
				} 
				catch (IOException e) 
				{
				}
				
				audioDataStream = null;
			}
			
			buffer = null;
		}
		
		// Saving what was applied lets the next run() detect new requests. True is returned only
		// after resources were released in this call.
		lastKnownState = curState;
		lastKnownVolume = curVolume;
		return (lastKnownState == AudioTrackState.SHUTDOWN);
	}
}
