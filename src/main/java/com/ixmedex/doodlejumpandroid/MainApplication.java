/*
 * Loads the native DoodleJump library when the class is loaded. At application start it sets up
 * activity lifecycle tracking, native crash dumps and the message bus with its audio and utility
 * handlers. NotificationCenter is initialized with the app's assets before any handler is
 * registered with it. onResume registers the crash manager with automatic report upload.
 */
package com.ixmedex.doodlejumpandroid;

import a.a.a.e;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;

import com.savegame.SavesRestoringPortable;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class MainApplication extends Application
{	    
	/**
	 * Runs before any instance exists, so the native methods declared below are bound before
	 * onCreate calls setUpBreakpad.
	 */
	static 
	{
	    System.loadLibrary("DoodleJump");	    
	}
	
	/**
	 * Check if the phone's media system is set
	 * to use AwesomePlayer on Lollipop or later.
	 */
	public boolean isUsingAwesomePlayer(Context context) 
	{
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && 
	            SystemProperties.getBoolean("persist.sys.media.use-awesome", false);
	}
	
	@Override
    public void onCreate()
	{
        SavesRestoringPortable.DoSmth(this);
        // registerActivityLifecycleCallbacks exists on Application only from API 14, so older
        // devices skip lifecycle tracking.
        if (Build.VERSION.SDK_INT >= 14)
        {
        	registerActivityLifecycleCallbacks(new ActivityLifecycleHandler());        	
        }
        
        // loadFromContext fills Constants.FILES_PATH, so it must run before that path is passed as
        // the native dump directory.
        Constants.loadFromContext(this);
    	setUpBreakpad(Constants.FILES_PATH);
      	e.a(this, "YOUR_APP_ID");
      		
      	NotificationCenter.initialize(getResources().getAssets());
      		
      	NotificationCenter.registerMessageHandler(new AudioTrackManager(this));
      	
      	if(isUsingAwesomePlayer(this))
      	{
      		
      	}
      	
      	NotificationCenter.registerMessageHandler(new LSAudioManager(this));
      		
	    NotificationCenter.registerMessageHandler(new UtilityMessageHandler(this));	    
    }
	
    public void onResume() 
    {
      // Returning true from shouldAutoUploadCrashes sends stored crash reports without asking the
      // user.
      CrashManager.register(this, "YOUR_APP_ID", new CrashManagerListener() 
      {
        @Override
        public boolean shouldAutoUploadCrashes() 
        {
          return true;
        }
      });
    }

    public void onPause() 
    {              
    }
	
	private static native boolean initializeNativeAudio();
	private native void setUpBreakpad(String dumpPath);
}
