package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Makes the resumed activity the one that shows dialogs and urls, and passes resume and pause on
 * to the application.
 */
public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks
{
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		UtilityMessageHandler.setCurrentActivity(activity);
		((MainApplication) activity.getApplication()).onResume();
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		((MainApplication) activity.getApplication()).onPause();
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
	}
}
