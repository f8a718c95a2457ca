/*
 * Runs the native game loop once per GL frame, packing the input events taken from its delegate
 * into fixed-size arrays, and renders text textures for native code when asked through
 * NotificationCenter. On the first surface creation in the process it sends the system
 * configuration to native code; on every later creation it asks native code to rebuild its
 * graphics data. Shutdown and onDrawFrame coordinate through threadState: Shutdown requests a
 * stop, the next frame acknowledges it, and Shutdown polls briefly for that before unregistering
 * and dropping its references. The two static flags are shared by all instances.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.opengl.GLES11;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;

import com.drunsoft.burmaldjump.R;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGL10Renderer implements GLSurfaceView.Renderer, MessageHandler {

    /**
     * Static, so a renderer created later in the same process sends a rebuild instead of a second
     * configuration.
     */
    private static boolean didDispatchSystemConfigurationMessage = false;
    private static boolean nativeEnvironmentReady = false;

    private OpenGL10RendererDelegate delegate = null;
    private Context mContext;

    /**
     * Captured in onSurfaceCreated; the texture messages are skipped while it is null.
     */
    public GL10 gl10;
    
    /**
     * Transitions: NotStarted to Running on surface creation, Running to WaitForStop or NotStarted
     * to Stopped in Shutdown, and WaitForStop to Stopped on the next frame.
     */
    private enum ThreadState {
        NotStarted,
        Running,
        WaitForStop,
        Stopped
    }

    /**
     * Volatile because both the GL thread and the thread calling Shutdown read and write it.
     */
    volatile ThreadState threadState = ThreadState.NotStarted;

    public interface OpenGL10RendererDelegate {
        void exchangeInputEvents(ArrayList<UITouch> touches, ArrayList<UIAccel> accels, ArrayList<UIKey> keys);
        int getWidth();
        int getHeight();
    }

	public OpenGL10Renderer(OpenGL10RendererDelegate _delegate, Context context) {
		delegate = _delegate;
        mContext = context;
		// Registers at once, so messages are received before any surface exists.
		NotificationCenter.registerMessageHandler(this);
	}
	
	public boolean isNativeEnvironmentReady() {
		return nativeEnvironmentReady;
	}

	// Constants for native code interface
    private static final int MAX_TOUCHES = 16;
    private static final int MAX_ACCELS = 4;
    private static final int MAX_KEYS = 16;

    // Input buffers: 4 floats per touch, 3 per acceleration, 2 ints per key
    private ArrayList<UITouch> touchEvents = new ArrayList<UITouch>(MAX_TOUCHES);
    /**
     * Touch i fills indexes 4i to 4i+3 with id, event type, x and y, so the second touch takes
     * indexes 4 to 7.
     */
    private float[] touches = new float[4 * MAX_TOUCHES];
    
    private ArrayList<UIAccel> accelEvents = new ArrayList<UIAccel>(MAX_ACCELS);
    /**
     * Only the first acceleration event of a frame is packed, so just the first 3 of these 12
     * floats are used.
     */
    private float[] accels = new float[3 * MAX_ACCELS];
    
    private ArrayList<UIKey> keyEvents = new ArrayList<UIKey>(MAX_KEYS);
    /**
     * Key i fills indexes 2i and 2i+1 with key code and action.
     */
    private int[] keys = new int[2 * MAX_KEYS];

    public void onSurfaceCreated(GL10 _gl10, EGLConfig config) {
    	gl10 = _gl10;

        // Locked together with Shutdown, and only NotStarted moves to Running, so a surface
        // created after Shutdown stopped the renderer leaves it stopped.
        synchronized (this) {
            if (threadState == ThreadState.NotStarted) {
                threadState = ThreadState.Running;
            }
        }
        
        if (!didDispatchSystemConfigurationMessage) {
            Object config2send = Messages.MsgSystemConfigurationData.createSystemConfigurationMessage(mContext, delegate.getWidth(), delegate.getHeight());
    
            // Msg_System_Configuration goes straight to native code, so the configuration is
            // delivered synchronously here, before the ready flag is set.
            NotificationCenter.sendMessage(Messages.Msg_System_Configuration, config2send, 0, 0);
            didDispatchSystemConfigurationMessage = true;
            nativeEnvironmentReady = true;
        }
        else {
            // surface was recreated, native GL state has to be restored
            NotificationCenter.sendMessage(Messages.Msg_Rebuild_Graphics_Data, null, 0, 0);
        }
    }
   
    public void onDrawFrame(GL10 gl) {
    	switch (threadState) {
	        // Covers NotStarted and Running. Input is exchanged even before native code is ready,
	        // but the packing and game loop below run only once it is.
	        default:
	            if (delegate != null) {
	                delegate.exchangeInputEvents(touchEvents, accelEvents, keyEvents);
	            }
	
	            if (!nativeEnvironmentReady) {
	                break;
	            }

		        // A list holding more than 16 touches is cut to its first 16.
		        int n_touches = Math.min(touchEvents.size(), MAX_TOUCHES);        
		        int t_idx = 0;
		        for (int i = 0; i < n_touches; i++) {
		        	UITouch t = touchEvents.get(i);
		        	touches [t_idx + 0] = (float) t.id;
		        	touches [t_idx + 1] = (float) t.eventType;
		        	touches [t_idx + 2] = t.x;
		        	touches [t_idx + 3] = t.y;
		        	t_idx += 4;
		        }
		    
		        int n_accels;
		        if (!accelEvents.isEmpty()) {
		            n_accels = 1;
		        	UIAccel a = accelEvents.get(0);
			        accels[0] = a.x;
			        accels[1] = a.y;
			        accels[2] = a.z;
		        } else {
		        	n_accels = 0;
		        }
		        
		        int n_keys = Math.min(keyEvents.size(), MAX_KEYS);
		        int k_idx = 0;
		        for (int i = 0; i < n_keys; i++) {
		        	UIKey k = keyEvents.get(i);
		            keys [k_idx + 0] = k.keyCode;
		            keys [k_idx + 1] = k.action;
		            k_idx += 2;
		        }

		        // The counts tell native code how many entries are valid; entries past them keep
		        // values from earlier frames.
		        NotificationCenter.runGameLoopNative(n_touches, touches, n_accels, accels, n_keys, keys);
				
				break;
	            
	        case WaitForStop:
	            // Acknowledges Shutdown by skipping the game loop on this frame.
	            threadState = ThreadState.Stopped;
	        	break;
				
	        case Stopped:
	        	break;
	    }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES11.glViewport(0, 0, width, height);
    }

    // MessageHandler
    public int handleMessage(int msgId, Object msgData, int sender) {
        // Texture messages are in NotificationCenter's synchronous list, so they run on the native
        // caller's thread, and their GL calls work only if that thread has the GL context current.
        switch (msgId) {
        	case Messages.Msg_Native_Environment_Ready:
        		// Native code can mark itself ready here as well, apart from the configuration
        		// send.
        		nativeEnvironmentReady = true;
        		break;
        
            case Messages.Msg_Generate_Scoremarker_Texture:
                {
                    Messages.MsgGenerateScoremarkerTextureData data = (Messages.MsgGenerateScoremarkerTextureData) msgData;
                    // These failure values stay in place if the context or GL interface is gone or
                    // if drawing throws.
                    data.status = 0;
                    data.texture_id = 0;
                    if (mContext != null && gl10 != null) {
                        try {
                            GL10 gl = gl10;
                            
                            int texture_width = data.width;
                            int texture_height = data.height;
                            
                            Bitmap b = Bitmap.createBitmap(texture_width, texture_height, Bitmap.Config.ARGB_4444);
                            Canvas c = new Canvas(b);
                            // Mirrors the canvas vertically about its centre, so each y used below
                            // lands at texture_height minus y in the bitmap.
                            c.scale(1.0f, -1.0f, texture_width/2.0f, texture_height/2.0f);
                            b.eraseColor(Color.TRANSPARENT);
                            
                            Resources resources = mContext.getResources();
                            Drawable drawable = resources.getDrawable(R.drawable.blue_scoremark);
                            
                            Typeface font = Typeface.create("Helvetica", Typeface.BOLD);
                            
                            Paint p = new Paint();
                            p.setTypeface(font);
                            p.setTextSize(12*data.texture_multiplier);
                            p.setAntiAlias(true);
                            p.setARGB(255, 0, 0, 0);
                            p.setTextAlign(Align.RIGHT);
                    
                            // Rows run from the last index to the first, and row i is placed by i
                            // alone, with the same formula the recent-names loop below uses.
                            for (int i = data.local_names.length - 1; i > -1; i--) {
                                // Each marker is a strip 56 by 4 units; with texture_height 256
                                // and multiplier 2, row 1 spans x 0 to 112 and y 194 to 202 before
                                // the mirror, which is bitmap rows 54 to 62.
                                drawable.setBounds((int)(0*data.texture_multiplier), (int)(texture_height - (24 * i + 7) * data.texture_multiplier), (int)(56*data.texture_multiplier), (int)(texture_height - (24 * i + 3) * data.texture_multiplier));
                                drawable.draw(c);
                                
                                // Names longer than 8 characters are cut to their first 8, so
                                // ABCDEFGHIJ becomes ABCDEFGH.
                                String name = data.local_names[i].substring(0, (data.local_names[i].length() > 8) ? 8 : data.local_names[i].length());
                                // Right-aligned to end at x 54 units, just inside the marker's
                                // right edge at 56, with the baseline on the marker's top edge.
                                c.drawText(name, 54*data.texture_multiplier, texture_height - (24 * i + 7)*data.texture_multiplier, p);
                            }
                    
                            for (int i = data.recent_names.length - 1; i > -1; i--) {
                                drawable.setBounds((int)(0*data.texture_multiplier), (int)(texture_height - (24 * i + 7) * data.texture_multiplier), (int)(56*data.texture_multiplier), (int)(texture_height - (24 * i + 3) * data.texture_multiplier));
                                drawable.draw(c);
                                
                                String name = data.recent_names[i].substring(0, (data.recent_names[i].length() > 8) ? 8 : data.recent_names[i].length());
                                c.drawText(name, 54*data.texture_multiplier, texture_height - (24 * i + 7)*data.texture_multiplier, p);
                            }

                            int[] textureHandles = new int[1];
                            // status and texture_id are set only after the upload finishes without
                            // throwing.
                            gl.glGenTextures(1, textureHandles, 0);
                    
                            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureHandles[0]);
                            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                    
                            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);
                  
                            // texImage2D copies the pixels into GL, so the bitmap is freed right
                            // after the upload.
                            b.recycle();
                            
                            data.status = 1;
                            data.texture_id = textureHandles[0];
                    
                        } catch (Exception ex) {
                            Log.e("Msg_Generate_Scoremarker_Texture", "Failed to generate scoremarker texture!");
                            
                        }
                    }
                }
                break;	
                
            case Messages.Msg_Generate_Currency_Texture:
                {
                    Messages.MsgGenerateCurrencyTextureData data = (Messages.MsgGenerateCurrencyTextureData) msgData;
                    data.status = 0;
                    data.texture_id = 0;
                    if (mContext != null && gl10 != null) {
                        try {
                            GL10 gl = gl10;
                            
                            int texture_width = data.width;
                            int texture_height = data.height;
                            
                            Bitmap b = Bitmap.createBitmap(texture_width, texture_height, Bitmap.Config.ARGB_4444);
                            Canvas c = new Canvas(b);
                            b.eraseColor(Color.TRANSPARENT);
                            
                            Typeface font = Typeface.create("Helvetica", Typeface.BOLD);
                            
                            Paint p = new Paint();
                            p.setTypeface(font);
                            p.setTextSize(12*data.texture_multiplier);
                            p.setAntiAlias(true);
                            p.setARGB(255, 0, 0, 0);
                            p.setTextAlign(Align.CENTER);
                    
                            for (int i = 0; i < data.texts.length; i++) {
                            	// The measured height lets the middle of the text, not its
                            	// baseline, sit on the row centre.
                            	Rect bounds = new Rect();
                                p.getTextBounds(data.texts[i], 0, data.texts[i].length(), bounds);
                                
                                String text = data.texts[i];
                                // With integer division, x is 128 units for any even width: width
                                // 512 gives 256*256/512 = 128. Row i is centred at 50i+25 units,
                                // so for i 2, multiplier 1 and text height 10 the baseline is 125
                                // + 5 = 130.
                                c.drawText(text, (data.width/2)*256/data.width*data.texture_multiplier, (i*50 + 25)*data.texture_multiplier + (Math.abs(bounds.height())/2), p);
                            }

                            int[] textureHandles = new int[1];
                            gl.glGenTextures(1, textureHandles, 0);
                    
                            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureHandles[0]);
                            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                    
                            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);
                  
                            b.recycle();
                            
                            data.status = 1;
                            data.texture_id = textureHandles[0];
                    
                        } catch (Exception ex) {
                            Log.e("DoodleJump", "Failed to generate currency texture!");
                            
                        }
                    }
                }
                break;	
           
        }
        
    	return 0;
    }

	public void Shutdown() {
    	// Polls at most 4 times with an 8 ms sleep each time, so it waits about 32 ms at most for
    	// a frame to acknowledge the stop; if no frame is drawn in that time it goes on with
    	// threadState still WaitForStop.
    	for (int i = 0; i < 4; i++) {
	    	if (threadState == ThreadState.Stopped) {
	            break;
	    	}

	        synchronized (this) {
	            if (threadState == ThreadState.NotStarted) {
	                // With no surface ever created, no frame will acknowledge the stop, so the
	                // state goes straight to Stopped.
	                threadState = ThreadState.Stopped;
	            } else if (threadState == ThreadState.Running) {
	                threadState = ThreadState.WaitForStop;
	            }
	        }
	
	        if (threadState != ThreadState.Stopped) {
	            try {
	                Thread.sleep(8);
	            } catch (Exception e) {
	                // nothing
	            }
	            continue;
	        }
    	}
    	
    	// Runs whether or not the stop was acknowledged, and from then on this instance receives
    	// no more messages.
    	NotificationCenter.unregisterMessageHandler(this);
    	delegate = null;
    	mContext = null;
        gl10 = null;
	}
}
