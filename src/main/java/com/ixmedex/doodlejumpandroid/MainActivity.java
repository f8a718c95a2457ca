/*
 * Hosts the game's view and connects platform services to the game's message bus. onCreate creates
 * the billing, Play Games, sharing, support and permissions managers plus an ad manager and
 * registers them with NotificationCenter; onDestroy unregisters them. Most of the code drives the
 * WRITE_EXTERNAL_STORAGE permission flow. checkForPermissions either shows a suggestion dialog or
 * requests the permission, onRequestPermissionsResult reacts to the answer, and
 * openApplicationSettings comes back through onActivityResult. The preference
 * isNeverAskForPermissionSet remembers that the user blocked further prompts and decides which
 * dialog or request comes next.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.drunsoft.burmaldjump.R;

public class MainActivity extends BaseActivity
{
	private GooglePlayBillingManager googlePlayBillingManager = null;
	private GooglePlayGamesServicesManager googlePlayGamesServicesManager = null;
	private AndroidPermissionsManager androidPermissionsManager = null;	
	private AndroidSharingManager androidSharingManager = null;
	private MoPubManager moPubManager = null;
	private AndroidSupportManager androidSupportManager = null;
	/**
	 * Request codes that route results back: 1034 marks the runtime permission request and 1035
	 * the return from the app settings screen.
	 */
	private final int PERMISSIONS_REQUEST_ALL_PERMISSIONS = 1034;
    private final int START_ACTIVITY_FOR_DIALOG_PERMISSION = 1035;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		googlePlayBillingManager = new GooglePlayBillingManager(this);
		googlePlayGamesServicesManager = new GooglePlayGamesServicesManager(this);
		androidSharingManager = new AndroidSharingManager(this);
		androidSupportManager = new AndroidSupportManager(this);
		androidPermissionsManager = new AndroidPermissionsManager(this);
		
		// The ad manager must exist before its no-permission flag is set in the else branch.
		// registerMoPubManager creates it here because the field is still null on the first
		// onCreate.
		if( ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )
		{
			this.registerMoPubManager(65535);
		}
		else
		{
			this.registerMoPubManager(3);
			this.moPubManager.noPermissionsForVideoInterstitials = true;
		}
		
		// Each handler registered here is unregistered in onDestroy; the ad manager was already
		// registered inside registerMoPubManager.
		NotificationCenter.registerMessageHandler(googlePlayBillingManager);
		NotificationCenter.registerMessageHandler(googlePlayGamesServicesManager);
		NotificationCenter.registerMessageHandler(androidSharingManager);
		NotificationCenter.registerMessageHandler(androidSupportManager);
		NotificationCenter.registerMessageHandler(androidPermissionsManager);
	}
	
	/**
	 * Only one permission is ever requested, so grantResults[0] is its answer. An empty array
	 * counts as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
	{
	    switch (requestCode) 
	    {
	        case PERMISSIONS_REQUEST_ALL_PERMISSIONS:
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {
	            	// On a grant, video interstitials start and the game is told the permission
	            	// step is finished.
	            	this.moPubManager.startVideoInterstitials();	            	
	            	NotificationCenter.sendMessage(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);
	            }
	            else 
	            {
	            	SharedPreferences shared_preferences = this.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);	            	
	            	// Read before being overwritten below, so it holds the state left by the
	            	// previous denial.
	            	boolean isSetAskPermission = shared_preferences.getBoolean("isNeverAskForPermissionSet", false);
	            	
	            	SharedPreferences.Editor shared_preferences_editor = shared_preferences.edit();
	            	
	            	if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == false)
		            {
	            		// The user chose not to be asked again
		            	shared_preferences_editor.putBoolean("isNeverAskForPermissionSet", true);
		            	// The settings dialog appears only the first time a blocked prompt is
		            	// seen. On later denials the game is simply told to carry on.
		            	if(isSetAskPermission == false)
		            	{
		            		Messages.MsgShowAlertDialogData permission_deny_info = new Messages.MsgShowAlertDialogData();
		    				permission_deny_info.alert_dialog_id = Messages.Dialog_PermissionStorageDeny;
		    				permission_deny_info.message = this.getString(R.string.popup_permission_deny_info_in_settings);
		    				permission_deny_info.positive_button_text = this.getString(R.string.popup_settings);
		    				permission_deny_info.negative_button_text = this.getString(R.string.popup_no_thanks);
		    				permission_deny_info.neutral_button_text = null;
		    				permission_deny_info.user_data = 0;
		    				
		    				NotificationCenter.sendMessageThreadSafe(Messages.Msg_Show_Alert_Dialog, permission_deny_info, 0, 0);		    				
			            	
			            	// Reported at most once, through the guard inside
			            	// sendFlurryEventWithPermissionStatus.
			            	sendFlurryEventWithPermissionStatus("WRITE_EXTERNAL_STORAGE not granted");
		            	}              
		            	else
		            	{
		            		NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);
		            	}
	            	}
		            else 
		            {
		            	// A plain denial clears the flag, so the next checkForPermissions shows
		            	// the suggestion dialog again instead of requesting directly.
		            	shared_preferences_editor.putBoolean("isNeverAskForPermissionSet", false);
		            	Messages.MsgShowAlertDialogData permission_deny_info = new Messages.MsgShowAlertDialogData();
	    				permission_deny_info.alert_dialog_id = Messages.Dialog_PermissionStorageDeny;
	    				permission_deny_info.message = this.getString(R.string.popup_permission_deny_info);
	    				permission_deny_info.positive_button_text = this.getString(R.string.popup_grant_permission);
	    				permission_deny_info.negative_button_text = this.getString(R.string.popup_no_thanks);
	    				permission_deny_info.neutral_button_text = null;
	    				permission_deny_info.user_data = 0;
	    				
	    				NotificationCenter.sendMessageThreadSafe(Messages.Msg_Show_Alert_Dialog, permission_deny_info, 0, 0);
		            	sendFlurryEventWithPermissionStatus("WRITE_EXTERNAL_STORAGE not granted");
		            }
	            	// commit writes synchronously and saves whichever flag value either branch
	            	// set; without it neither putBoolean would persist.
	            	shared_preferences_editor.commit();
	            }	            
	        }
	    }
	}
	
	/**
	 * Sends at most one permission-status event while the preference is kept. The flag is saved
	 * before the message goes out, so whichever status is reported first is the only one sent.
	 */
	private void sendFlurryEventWithPermissionStatus(final String params)
	{
    	if (Build.VERSION.SDK_INT > 22) // Send the flurry analytics event only once, on android 6 or higher
        {
	    	SharedPreferences shared_preferences = this.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
	    	if (!shared_preferences.getBoolean("flurryEventForPermissionStatusWasSent", false))
	    	{
	    		SharedPreferences.Editor shared_preferences_editor = shared_preferences.edit();
	    		shared_preferences_editor.putBoolean("flurryEventForPermissionStatusWasSent", true);
	    		shared_preferences_editor.commit();	    		
	    		Messages.MsgFlurryLogEventData flurry_event_data = new Messages.MsgFlurryLogEventData();
	    		flurry_event_data.event = params;
	    		// The event carries its status text as the event name and has no parameters.
	    		flurry_event_data.params = null;
	        	NotificationCenter.sendMessage(Messages.Msg_Flurry_Log_Event, flurry_event_data, 0, 0);
	    	}
        }
	}
	
	/**
	 * Opens this app's details page in system settings. The return arrives in onActivityResult
	 * under request code 1035, where storage permission is checked again.
	 */
	public void openApplicationSettings()
    {    	
	    Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
	    startActivityForResult(appSettingsIntent, START_ACTIVITY_FOR_DIALOG_PERMISSION);
    }

	/**
	 * Creates and registers the ad manager only while the field is null; later calls do nothing.
	 * When Util.ifga returns true the two lowest bits of profile are cleared, so 65535 becomes
	 * 65532 and 3 becomes 0.
	 */
	private void registerMoPubManager(int profile)
	{
		if(moPubManager == null)
		{
			if (!Util.ifga(this))
			{
				moPubManager = new MoPubManager(this, profile);
				NotificationCenter.registerMessageHandler(moPubManager);
			}
			else
			{
				moPubManager = new MoPubManager(this, profile & ~2 & ~1);
				NotificationCenter.registerMessageHandler(moPubManager);
			}
		}
	}
	
	/**
	 * The answer comes back to onRequestPermissionsResult under request code 1034.
	 */
	public void requestPermissions()
	{
		ActivityCompat.requestPermissions(
    		    this,        
    		    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},    		 
    		    PERMISSIONS_REQUEST_ALL_PERMISSIONS);
	}
	
	/**
	 * With the flag false, the user first sees an explanation dialog that has only a continue
	 * button. With the flag true, the system request goes out directly, and its answer still runs
	 * through onRequestPermissionsResult.
	 */
	public void checkForPermissions()
	{
		if( ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
        {
        	SharedPreferences shared_preferences = this.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        	boolean isSetAskPermission = shared_preferences.getBoolean("isNeverAskForPermissionSet", false);
        	
        	if(isSetAskPermission == false)
        	{
        		Messages.MsgShowAlertDialogData permission_suggestion = new Messages.MsgShowAlertDialogData();
        		permission_suggestion.alert_dialog_id = Messages.Dialog_PermissionStorageSuggest;
        		permission_suggestion.message = this.getString(R.string.popup_permission_suggestion);
        		permission_suggestion.positive_button_text = this.getString(R.string.popup_tap_to_continue);
        		permission_suggestion.negative_button_text = null;
        		permission_suggestion.neutral_button_text = null;
        		permission_suggestion.user_data = 0;
    			
    			NotificationCenter.sendMessageThreadSafe(Messages.Msg_Show_Alert_Dialog, permission_suggestion, 0, 0);        		
        	}
        	else
        	{
        		this.requestPermissions();
        		sendFlurryEventWithPermissionStatus("WRITE_EXTERNAL_STORAGE not granted and denied to be requested");
        	}        	
        }
        else
        {
        	// Already granted: the game continues at once, and the granted status becomes the one
        	// analytics event if none was sent yet.
        	NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);
        	sendFlurryEventWithPermissionStatus("WRITE_EXTERNAL_STORAGE granted");
        }
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();		
		
		if(googlePlayGamesServicesManager != null)
		{
			googlePlayGamesServicesManager.onStart();
		}
		
		if(androidSupportManager != null)
		{
			androidSupportManager.onStart();
		}
		
		// Runs on every start rather than only in onCreate, so the inherited glView is set as the
		// content each time the activity becomes visible.
		setContentView(glView);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if(googlePlayGamesServicesManager != null)
		{
			googlePlayGamesServicesManager.onStop();
		}
		
		if(androidSupportManager != null)
		{
			androidSupportManager.onStop();
		}
	}
	
    @Override
    public void onResume()
    {
        super.onResume();
        
    	if(googlePlayGamesServicesManager != null)
		{
			googlePlayGamesServicesManager.onResume();
		}        
    }
        
	/**
	 * Unregisters the handlers from onCreate and drops most references, so the bus no longer
	 * delivers messages to this activity's managers.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		NotificationCenter.unregisterMessageHandler(googlePlayBillingManager);
		
		if(androidSharingManager != null)
		{
			NotificationCenter.unregisterMessageHandler(androidSharingManager);
		}
		
		if(androidSupportManager != null)
		{
			NotificationCenter.unregisterMessageHandler(androidSupportManager);
		}
		
		if(googlePlayGamesServicesManager != null)
		{
			NotificationCenter.unregisterMessageHandler(googlePlayGamesServicesManager);
		}
		
		if(androidPermissionsManager != null)
		{
			NotificationCenter.unregisterMessageHandler(androidPermissionsManager);
		}
		
		if(this.moPubManager != null)
		{
			NotificationCenter.unregisterMessageHandler(this.moPubManager);
		}
		
		googlePlayBillingManager = null;
		googlePlayGamesServicesManager = null;
		androidSharingManager = null;
		androidSupportManager = null;
		androidPermissionsManager = null;
	}
	
	/**
	 * Routes results by request code. Code 1035 returns from settings, and code 1001 with non-null
	 * data goes to the support manager. Any other code is offered to billing, then to Play Games;
	 * the framework gets it only if Play Games does not claim it.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(requestCode == START_ACTIVITY_FOR_DIALOG_PERMISSION)
		{
			if( ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )
	        {
				this.moPubManager.startVideoInterstitials();
	        }
			
			// Posted whether or not permission was granted in settings, so the game continues
			// either way.
			NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);			                  
		}
		else if(requestCode == 1001 && data != null)
        {
			if(androidSupportManager != null)
	        {
				androidSupportManager.sendSupportMessageToServer(data);
	        }
        }
		else
		{
	        // The billing manager's result is not used
	        if(googlePlayBillingManager != null)
			{
	        	if (googlePlayBillingManager.onActivityResult(requestCode, resultCode, data)) 
	        	{    
	        		// Processed by GooglePlayBillingManager
	        	}
			}
	        
	        // The short-circuit skips the Play Games call when the manager is null and hands the
	        // result straight to the framework.
	        if(googlePlayGamesServicesManager == null || googlePlayGamesServicesManager.onActivityResult(requestCode, resultCode, data) == false)
	        {
				super.onActivityResult(requestCode, resultCode, data);
	        }
		}
	}	
}
