/*
 * Connects in-app support features to Firebase: it opens a feedback form, uploads the submitted
 * form and a user config, and checks for replies addressed to this device. handleMessage is the
 * entry point and dispatches NotificationCenter message ids to the popup, the reply check, reply
 * display and config upload. Each network path calls initDatabase first, signs in anonymously,
 * does its reads or writes, and signs out in the callback. The check countdown, the
 * waiting-for-reply flag, the cached form fields and the config timer live in the private
 * "sharedPreferences" file, and every database path is keyed by the device's ANDROID_ID.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.drunsoft.burmaldjump.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Locale;

/**
 * Built around one Activity, which supplies preferences, resources, package info and the lifecycle
 * owner for the sign-in completion listeners.
 */
public class AndroidSupportManager implements MessageHandler
{
    static final String						TAG = "DoodleJump";

    private Activity						mActivity = null;
    
    /**
     * mAuth, mAuthListener and mDatabase are created together by initDatabase and stay null until
     * the first support or config request.
     */
    private FirebaseAuth 					mAuth = null;
    private FirebaseAuth.AuthStateListener 	mAuthListener = null;
    /**
     * Root reference; every path written or read below is built from it with child calls.
     */
    private DatabaseReference 				mDatabase = null;
    
    private Encryption 						encryption = null;
    /**
     * Read once in the constructor and used as the per-device key under activeactions,
     * completedactions, income and userconfigs.
     */
    private String 							android_id = null;
    
    
    /**
     * Sets up the default FirebaseApp, auth, a logging auth-state listener and the root database
     * reference; each piece is created only while still null, so repeated calls are cheap and
     * register the listener once.
     */
    private void initDatabase()
    {
    	if (mAuth == null)
    	{
    		try
    		{
    			// getInstance throws IllegalStateException when no default app exists, which is
    			// the signal to initialise from the options stored in the app's resources.
    			FirebaseApp.getInstance();
            } catch (IllegalStateException ex)
    		{
    			Log.d(TAG, "initDatabase: FireBase was not initialised, initialize it manually");
    			FirebaseOptions options = FirebaseOptions.fromResource(mActivity);
    			FirebaseApp.initializeApp(mActivity, options);
    		}
			
			// Initialize Firebase Auth
			mAuth = FirebaseAuth.getInstance();
		}
    	
    	if (mAuthListener == null)
    	{
			mAuthListener = new FirebaseAuth.AuthStateListener() {
			    @Override
			    public void onAuthStateChanged(FirebaseAuth firebaseAuth) 
			    {
			        FirebaseUser user = firebaseAuth.getCurrentUser();
			        if (user != null) 
			        {
			            // User is signed in
			            Log.d("Firebase", "onAuthStateChanged:signed_in:" + user.getUid());
			        } 
			        else 
			        {
			            // User is signed out
			            Log.d("Firebase", "onAuthStateChanged:signed_out");
			        }
			    }
			};
			
			// Logs each sign-in and sign-out made by the request paths below.
			mAuth.addAuthStateListener(mAuthListener);
    	}
		
		if (mDatabase == null)
		{
			mDatabase = FirebaseDatabase.getInstance().getReference();
		}
    }
	
    
    public AndroidSupportManager(Activity activity)
    {
    	mActivity = activity;
    	
    	android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    	encryption = Encryption.getDefault("Key", "Salt", new byte[16]);
    }
    

    public void onStart()
    {
    }


    /**
     * Acts only once initDatabase has run, since mAuthListener is set there; it ends any open
     * session and detaches the logging listener.
     */
    public void onStop()
    {
    	if (mAuthListener != null) 
    	{
            mAuth.signOut();
    	    mAuth.removeAuthStateListener(mAuthListener);
    	}
    }
    

    public void onResume()
    {
    }
    
    
    
    /**
     * Starts FormActivity for a result with request code 1001, pre-filled from the cached name,
     * email, message and category so that an unsent or failed submission is not lost; inventory
     * and play statistics are forwarded as extras.
     */
    public void showSupportPopup(String inventory, int totalPlayTime, int numberOfSessions, int numberOfAchievements)
    {
		SharedPreferences mPreferences = mActivity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);

		Intent activityFeedback = new Intent(mActivity.getApplicationContext(), FormActivity.class);
		
		// Pass previously cached user's feedback to new dialog
		activityFeedback.putExtra("NAME", 		mPreferences.getString("cachedSupport_name", null));
		activityFeedback.putExtra("EMAIL", 		mPreferences.getString("cachedSupport_email", null));
		activityFeedback.putExtra("MESSAGE", 	mPreferences.getString("cachedSupport_message", null));
		// With nothing cached the category defaults to numOfCategories, index 3, which is
		// "unselected".
		activityFeedback.putExtra("CATEGORY", 	mPreferences.getInt("cachedSupport_category", numOfCategories));
		activityFeedback.putExtra("INVENTORY", inventory);
		activityFeedback.putExtra("NUMBEROFSESSIONS", numberOfSessions);
		activityFeedback.putExtra("NUMBEROFACHIEVEMENTS", numberOfAchievements);
		activityFeedback.putExtra("TOTALPLAYTIME", totalPlayTime);
		mActivity.startActivityForResult(activityFeedback, 1001);
    }


    /**
     * Number of checkForSupportMessages calls per server check while no complaint is pending.
     */
    private final int numOfAppStartsBeforeCheckingIncomingMessage = 2;
    
    /**
     * A category is stored as an index into this array, and the name at that index becomes the
     * child key under "income"; valid indices are 0 to 3.
     */
    private final String[] mCategoryNames = { "bugs", "suggestions", "complains", "unselected" };
    
    // Index of the "unselected" category
    private int numOfCategories = 3;
    

    /**
     * Decides from a persisted countdown and the waiting flag whether to check, then reads this
     * device's entry under activeactions once; a non-empty entry is forwarded as a support
     * message, moved to completedactions and clears the waiting flag.
     */
    public void checkForSupportMessages()
    {
		boolean need_check = false;

		SharedPreferences mPreferences = mActivity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		// Example with the default of 2: the first call decrements to 1, skips the check unless a
		// complaint is waiting, and stores 1; the second call decrements to 0, checks, and stores
		// 2 again, so checks fall on every second call, or on every call while
		// isWaitingForSupportResponce is true.
		int i = mPreferences.getInt("checkForSupportResponceCounter", numOfAppStartsBeforeCheckingIncomingMessage);

		if (--i <= 0 || mPreferences.getBoolean("isWaitingForSupportResponce", false)) 
		{
			need_check = true;
		}

		SharedPreferences.Editor e = mPreferences.edit(); 
		        
		// When the waiting flag alone triggers the check, i is still positive and the countdown
		// keeps going down.
		if (i <= 0) 
		{
	   	 	e.putInt("checkForSupportResponceCounter", numOfAppStartsBeforeCheckingIncomingMessage);
		} 
		else 
		{
		    e.putInt("checkForSupportResponceCounter", i);
		}

		// Committed before the early return so the countdown advances even on calls that skip the
		// check.
		e.commit();

		if (!need_check) 
		{
		    return;
		}

		
		initDatabase();
		
		// The sign-in result is only logged; the read below is registered straight away rather
		// than inside this callback, and both read callbacks sign out afterwards.
		mAuth.signInAnonymously().addOnCompleteListener(mActivity, new OnCompleteListener<AuthResult>() {
	        @Override
	        public void onComplete(Task<AuthResult> task) 
	        {
	            Log.d("Firebase", "signInAnonymously:onComplete:" + task.isSuccessful());

	            if (!task.isSuccessful()) 
	            {
                    Log.w("Firebase", "signInAnonymously", task.getException());
	            }
	        }
		});
		
		// A single-value read: the listener fires once with the current value and is then
		// detached.
		mDatabase.child("activeactions").child(android_id).addListenerForSingleValueEvent(new ValueEventListener() {
		    @Override
		    public void onDataChange(DataSnapshot dataSnapshot) 
		    {
		        String message = null;
		        if (dataSnapshot.getValue() != null)
		        {
		        	message = dataSnapshot.getValue().toString();
		        }

		        // A null or empty value means no reply is queued, so nothing is sent or archived,
		        // though sign-out still runs.
		        if (message != null && !message.isEmpty())
		        {
		        	Messages.MsgSupportMessageData message_data = new Messages.MsgSupportMessageData();
					message_data.message_text = message;
					NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Support_Message, message_data, 0, 0);

					// Move the answered action to the completed list
					mDatabase.child("activeactions").child(android_id).removeValue();

					// Seconds since the epoch form the archive key, so two replies archived within
					// the same second would share one key.
					long current_time = System.currentTimeMillis()/1000;
					mDatabase.child("completedactions").child(android_id).child(Long.toString(current_time)).setValue(message);
					
			       	// Clearing the flag and resetting the counter returns checking to the
			       	// every-second-call schedule.
			       	e.putBoolean("isWaitingForSupportResponce", false);		
			       	e.putInt("checkForSupportResponceCounter", numOfAppStartsBeforeCheckingIncomingMessage);
					e.commit();
		        }

				mAuth.signOut();
		    }

		    @Override
		    public void onCancelled(DatabaseError databaseError) 
		    {
				Log.w("Firebase", "getUser:onCancelled", databaseError.toException());

				mAuth.signOut();
		    }
		});
    }

   
    /**
     * Reads the form result using the same extra keys showSupportPopup writes, caches the typed
     * fields, then after anonymous sign-in writes each field plus device and build details under
     * income/<category>/<ANDROID_ID>. Success or failure is reported by sending
     * Msg_Show_Alert_Dialog.
     */
    public void sendSupportMessageToServer(Intent intent)
    {
		SharedPreferences mPreferences = mActivity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);

    	String name 			= intent.getStringExtra("NAME");
    	String email			= intent.getStringExtra("EMAIL");
    	String message			= intent.getStringExtra("MESSAGE");
    	// A missing category falls back to 3, "unselected"; the value indexes mCategoryNames, so
    	// it must stay within 0 to 3.
    	int category			= intent.getIntExtra("CATEGORY", numOfCategories);
    	String inventory		= intent.getStringExtra("INVENTORY");
    	int numberOfSessions 	= intent.getIntExtra("NUMBEROFSESSIONS", 0);
    	int numberOfAchievements= intent.getIntExtra("NUMBEROFACHIEVEMENTS", 0);
    	int totalPlayTime 		= intent.getIntExtra("TOTALPLAYTIME", 0);
		// Example: a default locale of "en_US" becomes "en_us" and then "en"; a value with no
		// underscore, or with one at index 0, is kept whole.
		String lang 			= Locale.getDefault().toString().toLowerCase();

		if (lang != null)
		{
		    int endIndex = lang.indexOf("_");
		    if (endIndex > 0)
		    	lang = lang.substring(0, endIndex);
		}
		final String locale = lang;
		
		// The install date comes from the reflected firstInstallTime and the update date from the
		// apk file time; either lookup can return null.
		Date installDate = installTimeFromPackageManager(mActivity.getPackageManager(), mActivity.getPackageName());
		Date updateDate = apkUpdateTime(mActivity.getPackageManager(), mActivity.getPackageName());

		String cpu_architecture = System.getProperty("os.arch");
		String device_model = Build.MODEL;
		String os_version = Build.VERSION.RELEASE;
		// Fixed label written under "build" with each submission.
		String build_version = "3.10.1" + " (" + 3910309 + ")";
		long current_time = System.currentTimeMillis();
		
		// Cache the entered feedback; the message is cleared after a successful send
		SharedPreferences.Editor e = mPreferences.edit(); 

		e.putString("cachedSupport_name", name);
		e.putString("cachedSupport_email", email);
		e.putString("cachedSupport_message", message);
		e.putInt("cachedSupport_category", category);		
		// Caching happens before any network call so showSupportPopup can refill the form if
		// sending fails.
		e.commit();
		
		initDatabase();
		
		mAuth.signInAnonymously().addOnCompleteListener(mActivity, new OnCompleteListener<AuthResult>() {
	        @Override
	        public void onComplete(Task<AuthResult> task) 
	        {
	            Log.d("Firebase", "signInAnonymously:onComplete:" + task.isSuccessful());

	            if (!task.isSuccessful()) 
	            {
                    // After a failed sign-in nothing is written and the cached message stays, so
                    // the next popup shows it again.
                    Log.w("Firebase", "signInAnonymously", task.getException());
					
					// Show error dialog
					Messages.MsgShowAlertDialogData error_data = new Messages.MsgShowAlertDialogData();
					error_data.alert_dialog_id = -1;
					error_data.message = mActivity.getResources().getString(R.string.feedback_error_sending);
					error_data.positive_button_text = mActivity.getResources().getString(R.string.feedback_error_sending_button);
					error_data.negative_button_text = null;
					error_data.neutral_button_text = null;
					error_data.title = mActivity.getResources().getString(R.string.feedback_error_sending_title);
					error_data.user_data = 0;
					NotificationCenter.sendMessage(Messages.Msg_Show_Alert_Dialog, error_data, 0, 0);
	            } 
	            else
	            {
					// Each field is a separate setValue on the same node, so a new submission from
					// the same device and category overwrites the earlier entry field by field.
					mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("name").setValue(name);
					mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("email").setValue(email);
					mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("message").setValue(message);
					mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("cpu").setValue(cpu_architecture);
					mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("device").setValue(device_model);
					mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("installTime").setValue(installDate.getTime());
					mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("upgradeTime").setValue(updateDate.getTime());
					mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("totalPlayTime").setValue(totalPlayTime);
					mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("numberOfSessions").setValue(numberOfSessions);
					mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("numberOfAchievements").setValue(numberOfAchievements);
					mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("time").setValue(current_time);
					mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("locale").setValue(locale);
					mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("os").setValue(os_version);
					mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("build").setValue(build_version);
					mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("inventory").setValue(inventory);

					// Complaints wait for a support reply
					if (mCategoryNames[category].compareTo("complains") == 0)
					{
	 		    		// Makes checkForSupportMessages check on every call until a reply arrives.
	 		    		e.putBoolean("isWaitingForSupportResponce", true);
					}
					
					// Negative time as priority orders the newest entries first
					mDatabase.child("income").child(mCategoryNames[category]).child(android_id).setPriority(-current_time);
					
					// Only message and category are cleared after success; name and email stay
					// cached for the next form.
					e.putString("cachedSupport_message", null);
					e.putInt("cachedSupport_category", numOfCategories);
					e.commit();
					
					// Show confirmation dialog
					Messages.MsgShowAlertDialogData confirm_data = new Messages.MsgShowAlertDialogData();
					confirm_data.alert_dialog_id = -1;
					confirm_data.message = mActivity.getResources().getString(R.string.feedback_success_sending);
					confirm_data.positive_button_text = "ok";
					confirm_data.negative_button_text = null;
					confirm_data.neutral_button_text = null;
					confirm_data.user_data = 0;
					NotificationCenter.sendMessage(Messages.Msg_Show_Alert_Dialog, confirm_data, 0, 0);
	            }
	            
				// Runs on both branches, so every sign-in here ends with a sign-out; the Tasks
				// returned by the setValue calls above are not awaited.
				mAuth.signOut();
	        }
		});
    }
    

    /**
     * Uploads the config at most once per throttle period. With no stored time the first config
     * is sent at once; configLastUploadTime is then written here, or by the -21 empty-data path.
     */
    public void sendConfigToServer(final String data)
    {
		SharedPreferences mPreferences = mActivity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);

		final long current_time = System.currentTimeMillis();
		long config_upload_timer = mPreferences.getLong("configLastUploadTime", 0);

		// Send only if more than four days have passed since the last upload
		if (current_time - config_upload_timer > 345600000L)
		{
			// Example: a last upload three days ago gives 259200000 ms, not above 345600000, so
			// nothing happens; four days plus one millisecond triggers sign-in and upload.
			initDatabase();
			
			mAuth.signInAnonymously().addOnCompleteListener(mActivity, new OnCompleteListener<AuthResult>() {
		        @Override
		        public void onComplete(Task<AuthResult> task) 
		        {
		            Log.d("Firebase", "signInAnonymously:onComplete:" + task.isSuccessful());

		            if (!task.isSuccessful()) 
		            {
	                    Log.w("Firebase", "signInAnonymously", task.getException());
		            }
		            else
		            {
						// The uploaded time and the locally stored one both use current_time,
						// captured before sign-in rather than at the moment of the write.
						mDatabase.child("userconfigs").child(android_id).child("time").setValue(current_time);
						mDatabase.child("userconfigs").child(android_id).child("data").setValue(data);
						
						SharedPreferences.Editor e = mPreferences.edit(); 
						
						// IMPORTANT: save only when everything is fine, otherwise it'll be sent in the next session
				    	e.putLong("configLastUploadTime", current_time);
						e.commit();
		            }
		            
					// Signs out after either outcome; a failed sign-in leaves the stored time
					// unchanged, so the next call retries.
					mAuth.signOut();
		        }
			});
		}
    }    


    /* Get the date the app was installed, falling back to the apk file time.
     */
    public Date getInstallTime(final PackageManager packageManager, final String packageName) 
    { 
    	// Both lookups run before firstNonNull chooses, preferring the install time over the apk
    	// time; the result is null only if both return null.
    	return firstNonNull(installTimeFromPackageManager(packageManager, packageName), apkUpdateTime(packageManager, packageName));
    }

	/**
     * Attempt to find the apk file update time.
     * 
     * @return a date or null.
     */
	private Date apkUpdateTime(final PackageManager packageManager, final String packageName) 
    {    
        Date apkUpdate = null;
        
    	try 
        {
            // sourceDir is the path of the installed base apk; its modification time serves as the
            // last update time.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            final File file = new File(appInfo.sourceDir);
            // A missing file yields null rather than the zero time File.lastModified reports for
            // absent files.
            apkUpdate = file.exists() ? new Date(file.lastModified()) : null;
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            // Application with packageName is not installed
            apkUpdate = null;
        }

        return apkUpdate;
	}

    /**
     * Use reflection hack to find install time.
     * 
     * @return a date or null.
     */
    private Date installTimeFromPackageManager(final PackageManager packageManager, final String packageName) 
    {
	    Date install = null;
	    
	    try 
	    {
	        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
	        Field field;
	        
			// The public firstInstallTime field is looked up by name; where it is absent,
			// NoSuchFieldException is caught and each caught exception below turns into a null
			// result, so callers need only a null check.
			field = PackageInfo.class.getField("firstInstallTime");
			long timestamp = field.getLong(packageInfo);
		    install = new Date(timestamp);
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	        // Application with packageName is not installed
	        install = null;
	    } 
	    catch (IllegalAccessException e) 
	    {
	        install = null;
		}  
	    catch (NoSuchFieldException e)
	    {
	        install = null;
		} 
	    catch (IllegalArgumentException e) 
	    {
	        install = null;
		}
	    catch (SecurityException e) 
	    {
	        install = null;
		}
	    
	    return install;
    }
    
    
    /**
     * Return first non null argument or null if all are null.
     */
    private Date firstNonNull(final Date... dates) 
    {
    	// Arguments are checked in order so earlier ones win; an empty argument list returns null.
    	for (Date d : dates) 
    	{
    		if (d != null)
    		{
    			return d;
    		}
    	}
    	
    	return null;
	}

    
    /**
     * Dispatches NotificationCenter messages by id; unknown ids are ignored and the return value
     * is 0 in every case.
     */
    @Override
    public int handleMessage(int msg_id, Object msg_data, int sender)
    {
    	switch (msg_id)
    	{
    		case Messages.Msg_Android_Show_Support_Popup:
            {
                Messages.MsgAndroidSupportInfoData message_data = (Messages.MsgAndroidSupportInfoData)msg_data;
                if (message_data != null)
                {
                	showSupportPopup(message_data.inventory, message_data.totalPlayTime, message_data.numberOfSessions, message_data.numberOfAchievements);
                }
                else
                {
                	// Without a payload the form still opens, with empty inventory and zeroed
                	// statistics.
                	showSupportPopup("", 0, 0, 0);
                }
                
				break;
            }
    		
    		case Messages.Msg_Android_Check_Support_Data:
                checkForSupportMessages();
            	break;
    		
            case Messages.Msg_Android_Support_Message_Processed:
            {
                Messages.MsgSupportMessageData message_data = (Messages.MsgSupportMessageData)msg_data;
                if (message_data != null)
                {
					// Each known {token} in the server text is replaced by its localised string;
					// String.replace substitutes every occurrence, and tokens not listed here stay
					// as written. message_text must be non-null at this point.
					message_data.message_text = message_data.message_text.replace("{achs}", 		mActivity.getResources().getString(R.string.feedback_success_received_achs));
					message_data.message_text = message_data.message_text.replace("{fullgame}", 	mActivity.getResources().getString(R.string.feedback_success_received_unlock_fullgame));
					message_data.message_text = message_data.message_text.replace("{gold}", 		mActivity.getResources().getString(R.string.feedback_success_received_gold));
					message_data.message_text = message_data.message_text.replace("{coins}", 		mActivity.getResources().getString(R.string.feedback_success_received_coins));
					message_data.message_text = message_data.message_text.replace("{eggs}", 		mActivity.getResources().getString(R.string.feedback_success_received_eggs));
					message_data.message_text = message_data.message_text.replace("{candies}", 		mActivity.getResources().getString(R.string.feedback_success_received_candies));
					message_data.message_text = message_data.message_text.replace("{inventory}", 	mActivity.getResources().getString(R.string.feedback_success_received_inventory));

					Messages.MsgShowAlertDialogData confirm_data = new Messages.MsgShowAlertDialogData();
					confirm_data.alert_dialog_id = -1;
					confirm_data.message = message_data.message_text;
					confirm_data.positive_button_text = mActivity.getResources().getString(R.string.feedback_success_received_ok_button);
					confirm_data.negative_button_text = null;
					confirm_data.neutral_button_text = null;
					confirm_data.title = mActivity.getResources().getString(R.string.feedback_success_received_title);
					confirm_data.user_data = 0;
					NotificationCenter.sendMessage(Messages.Msg_Show_Alert_Dialog, confirm_data, 0, 0);
                }
                
    			break;
            }
    		
            case Messages.Msg_Android_Support_Store_Config:
            {
                Messages.MsgSupportMessageData json_data = (Messages.MsgSupportMessageData)msg_data;
                
                if (json_data != null)
                {
                	// A non-empty config goes through the four-day throttle in sendConfigToServer,
                	// while an empty one only resets the timer.
                	if (json_data.message_text.length() > 0)
                	{
                		sendConfigToServer(json_data.message_text);
                	}
                	else
                	{
                		// NOTE: we must update last config upload time even on save config skip,
                		// otherwise we'll have the wrong sending logic and it'll send config at start
                		// every time user have skipped save config.
                	
                		SharedPreferences mPreferences = mActivity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
                	
                		final long current_time = System.currentTimeMillis();
                		
                		SharedPreferences.Editor e = mPreferences.edit(); 
                		
	                	e.putLong("configLastUploadTime", current_time);
                		e.commit();
                	}
                }
                
        		break;
            }
            
    		default:
    			break;
    	}
    	
    	
    	return 0;
    }
}
