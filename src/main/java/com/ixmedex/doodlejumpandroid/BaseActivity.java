package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.os.Bundle;

/**
 * Owns the game's view and tells the engine, and the Java managers, of the activity's lifecycle.
 */
public class BaseActivity extends Activity
{
	protected OpenGLSurfaceView glView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		glView = new OpenGLSurfaceView(this);
		// The view takes focus so that its onKeyDown sees the keys.
		glView.setFocusable(true);
		glView.setFocusableInTouchMode(true);
		glView.requestFocus();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		NotificationCenter.sendMessage(Messages.Msg_On_Start, null, 0, 0);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		NotificationCenter.sendMessage(Messages.Msg_On_Stop, null, 0, 0);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		glView.onPause();
		NotificationCenter.sendMessage(Messages.Msg_Pause, null, 0, 0);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		glView.onResume();
		NotificationCenter.sendMessage(Messages.Msg_Resume, null, 0, 0);
	}

	@Override
	public void onBackPressed()
	{
		// The engine decides what back does; it quits with message 36.
		NotificationCenter.sendMessage(Messages.Msg_On_Back_Pressed, null, 0, 0);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		NotificationCenter.sendMessage(Messages.Msg_On_Destroy, null, 0, 0);
		glView.destroy();
		NotificationCenter.onDestroy();
	}
}
