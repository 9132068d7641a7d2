/*
 * Bridges a Unity game to Android push and local notifications. Google or Amazon registration
 * results are sent back to the Unity object named in the register call through UnitySendMessage.
 * ShowNotification(Context, Bundle) is the common entry for pushes and alarm broadcasts. It fills
 * in defaults, then either displays the notification now or schedules an AlarmManager broadcast to
 * BicaNotificationBroadcastReceiver. A scheduled id is recorded as a key in the
 * "BicaNotifications" shared preferences so that cancelling can find it, and displaying removes
 * that key. Many static paths need UnityPlayer.currentActivity and silently do nothing while it is
 * null.
 */
package com.taltanor.bicanotifications;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BicaNotifications
{
	private final static String _TAG = "BicaNotifications";
	
	/**
	 * Created on the first Instance call and reused afterwards. The callback object name lives on
	 * it, so Registered and RegistrationFailed reach Unity only after a Register call on this same
	 * instance.
	 */
	private static BicaNotifications _instance = null;
	
	// callback object for sending messages back to unity C#
	private String _callbackObject;
	
    // instance
    public static BicaNotifications Instance ()
    {
        if (_instance == null)
            _instance = new BicaNotifications ();
        return _instance;
    }
    
    public void RegisterGoogle ( String p_callbackObject, String p_senderId )

    {
      	// Set before the network call so that the failure path also has a target object.
      	_callbackObject = p_callbackObject;
      	try
      	{
       		GoogleCloudMessaging gcm= GoogleCloudMessaging.getInstance ( UnityPlayer.currentActivity );
           	// register() performs network I/O and blocks the calling thread. On failure, Unity is
           	// told the error.
           	String regId = gcm.register ( p_senderId );
           	Registered ( regId );
      	}
       	catch (IOException e)
       	{
       		Log.e(_TAG, "GCM exception = " + e.getMessage());
       		e.printStackTrace();
       		// Only IOException is reported to Unity. Other exceptions propagate to the caller.
       		RegistrationFailed ( e.getMessage() );
       	}
    }
    
    public void RegisterAmazon ( String p_callbackObject )
    {
      	_callbackObject = p_callbackObject;
      	
      	// Without the Amazon messaging library this returns quietly, though the callback name has
      	// already been stored.
      	if ( !IsClass ( "com.amazon.device.messaging.ADM" ) ) 
     		return;
 
      	// Registration only starts here. The id arrives later through
      	// BicaNotificationADMReceiver.onRegistered, which calls Registered.
      	UnityPlayer.currentActivity.runOnUiThread (new Runnable()
      	{
      		public void run()
      		{
	      		try
	      		{
	      			ADM admInstance = new ADM ( UnityPlayer.currentActivity );
	      			admInstance.startRegister();
	      		}
	      		catch ( Exception e )
	      		{  
	      			// Failures are only logged, so Unity gets no callback from this path.
	      			Log.e ( _TAG, e.getMessage() );
	      			e.printStackTrace();  
	      		}
      		}
      	});
    }
    
    public void UnregisterGoogle ()
    {
    	try
    	{
    		GoogleCloudMessaging gcm= GoogleCloudMessaging.getInstance ( UnityPlayer.currentActivity );
    		gcm.unregister ();
    	}
    	catch ( Exception e )
    	{
    		Log.e (_TAG, "ERROR unregistering Google: " + e.getMessage());
      		e.printStackTrace();
    	}
    }
    
    public void UnregisterAmazon ()
    {
    	if ( !IsClass ( "com.amazon.device.messaging.ADM" ) )
     		return;

      	UnityPlayer.currentActivity.runOnUiThread ( new Runnable ()
      	{
      		public void run ()
      		{
	      		try
	      		{
	      			ADM admInstance = new ADM ( UnityPlayer.currentActivity );
	      			admInstance.startUnregister();
	      		}
	      		catch ( Exception e )
	      		{  
	      			Log.e ( _TAG, e.getMessage() );  
	      			e.printStackTrace();  
	      		}
      		}
      	});
    }
    
	public void Registered ( String p_registrationId ) 
	{
        // The second argument is the C# method name invoked on the callback object, and the
        // registration id is its single argument.
        UnityPlayer.UnitySendMessage ( _callbackObject, "PushNotificationRegistered", p_registrationId );
	}
	
	public void RegistrationFailed ( String p_error ) 
	{
        UnityPlayer.UnitySendMessage ( _callbackObject, "PushNotificationRegistrationFailed", p_error );
	}
	
	public static void CancelAllNotifications () 
	{
		// Clears notifications already shown, then cancels the alarms that are still pending.
		ClearNotifications ();

		if ( UnityPlayer.currentActivity == null )
			return;
		
		SharedPreferences pendingNotifications = UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences ( "BicaNotifications", Context.MODE_PRIVATE );
		Map <String, ?> keys = pendingNotifications.getAll ();
		// Keys are written only as Integer.toString of an id, so each one parses back to the id
		// that was used for scheduling.
		for ( String key : keys.keySet() )
			CancelNotification ( Integer.parseInt ( key ) );
	}
	
	public static void ClearNotifications () 
	{
		if ( UnityPlayer.currentActivity == null )
			return;
		
		NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService ( Context.NOTIFICATION_SERVICE );
		// cancelAll removes every notification this app has posted, not only the ones created by
		// this class.
		notificationManager.cancelAll ();
	}
	
	public static void CancelNotification ( int p_id ) 
	{			
		if ( UnityPlayer.currentActivity == null )
			return;
		
		// We send the id in the action as well as via an extra, this ensures that we have a unique 
		// pendingintent for each notification and that during cancelling, we don't cancel other stuff.
		Intent i = new Intent ( UnityPlayer.currentActivity, BicaNotificationBroadcastReceiver.class );
		// PendingIntent matching uses the action, component and request code but not the extras.
		// Rebuilding the intent with the same action and request code 0 therefore finds the alarm
		// scheduled for this id.
		i.setAction ( Integer.toString ( p_id ) );
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast ( UnityPlayer.currentActivity, 0, i, PendingIntent.FLAG_CANCEL_CURRENT );
		AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService ( Context.ALARM_SERVICE );
		alarmManager.cancel ( pendingIntent );
		pendingIntent.cancel ();
	   
		// remove the alarm from the saved preferences
		SharedPreferences pendingNotifications = UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences ( "BicaNotifications", Context.MODE_PRIVATE );
		// commit writes synchronously, so the key is gone before this returns.
		pendingNotifications.edit().remove(Integer.toString(p_id)).commit();
	}

	public static void ShowNotification ( final Context p_context, Bundle p_bundle ) 
	{
		int id;
		// A random id can be negative and is not recorded anywhere, so this notification cannot be
		// cancelled by id later.
		if ( p_bundle.containsKey ( "id" ) )
			id = p_bundle.getInt ( "id" );
		else
			id = new Random().nextInt(); // seeing as we don't have and can't get access to a Notification Id, just create a random one and keep going.
 
		long time;
		if ( p_bundle.containsKey ( "time" ) )
	        time = p_bundle.getLong ( "time" );
		else
			time = System.currentTimeMillis(); // if no time is supplied, we assume the notification needs to be shown NOW.
		
        String title = "";
 		if ( p_bundle.containsKey ( "title" ) )
 			title = p_bundle.getString ( "title" );
 		else
 		{
        	PackageManager packageManager = p_context.getPackageManager();
        	ApplicationInfo ai = p_context.getApplicationInfo();
        	
        	// If no title is supplied, we use the app name.
        	title = ai.loadLabel(packageManager).toString();
    	}
	        
        String sound = p_bundle.getString ( "sound" );
        String message = p_bundle.getString ( "message" );
        String bigImage = p_bundle.getString ( "bigimage" );
        String color = p_bundle.getString ( "color" );
        String largeIcon = p_bundle.getString ( "largeicon" );
  
        // Times in the past also display at once, so an alarm that fires a little late still
        // shows. A future time with no current activity is dropped.
        if ( time <= System.currentTimeMillis () ) // the time has come, show it now
        {
        	ShowNotification ( p_context, title, message, largeIcon, bigImage, sound, color, id );
        }
        else if ( UnityPlayer.currentActivity != null ) 
        {
	        ShowNotification ( title, message, largeIcon, bigImage, sound, color, id, time );
        }
	}
	
	/**
	 * time is an absolute wall-clock time in ms, not an offset, because RTC_WAKEUP expects epoch
	 * time.
	 */
	public static void ShowNotification ( String title, String message, String largeIcon, String bigImage, String sound, String color, int id, long time ) 
	{        
        // create the parameters
        Bundle paramBundle = new Bundle ();
        // The keys match those read by ShowNotification(Context, Bundle), so the alarm broadcast
        // brings back the same values when it fires.
        paramBundle.putString ( "title", title );
        paramBundle.putString ( "message", message );
        paramBundle.putString ( "sound", sound );
        paramBundle.putLong ( "time", time ); 
        paramBundle.putInt( "id", id );
        paramBundle.putString ( "color", color );
        paramBundle.putString ( "bigimage", bigImage );
        paramBundle.putString ( "largeicon", largeIcon );
        
		// The bundle is built first, but nothing is scheduled or recorded without an activity.
		if ( UnityPlayer.currentActivity == null )
			return;
		
		Intent i = new Intent ( UnityPlayer.currentActivity,  BicaNotificationBroadcastReceiver.class );
		
		// We send the id in the action as well as via an extra, this ensures that we have a unique 
		// pendingintent for each notification and that during cancelling, we don't cancel other stuff.
		i.setAction ( Integer.toString ( id ) );
		i.putExtras ( paramBundle );
		
		// Reusing an id updates the extras, and setting an alarm with a matching PendingIntent
		// replaces the earlier alarm. Scheduling id 7 twice keeps only the second time.
		PendingIntent pendingIntent = PendingIntent.getBroadcast ( UnityPlayer.currentActivity, 0, i, PendingIntent.FLAG_UPDATE_CURRENT );
		AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService ( Context.ALARM_SERVICE );
	   
		alarmManager.set ( AlarmManager.RTC_WAKEUP, time, pendingIntent );
	   
		// Save the alarm in the preferences, as alarms are lost on restart
		SharedPreferences pendingNotifications = UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences ( "BicaNotifications", Context.MODE_PRIVATE );
		// Only the key matters for cancelling. The stored message is not read back by this class.
		pendingNotifications.edit().putString(Integer.toString(id), message).commit();
	}

	@SuppressWarnings("deprecation")
	public static void ShowNotification ( final Context p_context, String p_title, String p_message, String p_largeIcon, String p_bigImage, String p_sound, String p_color, final int p_id )
	{
		// remove the alarm from the saved preferences
		if ( UnityPlayer.currentActivity != null )
		{
			SharedPreferences pendingNotifications = UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences ( "BicaNotifications", Context.MODE_PRIVATE );
		   	// The record is removed before the foreground check, so it is cleared even when the
		   	// notification is suppressed.
		   	pendingNotifications.edit().remove ( Integer.toString ( p_id ) ).commit ();
		
		   	ActivityManager activityManager = (ActivityManager) p_context.getSystemService ( Context.ACTIVITY_SERVICE );
		   	List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses ();
		   	for ( int i = 0; i < procInfos.size (); i++ )
		   	{
		   		ActivityManager.RunningAppProcessInfo procInfo = procInfos.get ( i );
		   		// A foreground or visible process with this package name stops the notification.
		   		// When currentActivity is null, this check is skipped and the notification is
		   		// always shown.
		   		if ( procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE )
		   		{
		   			if ( procInfo.processName.equals ( p_context.getPackageName () ) )
		   				return; // only show notifications while app is not in the foreground.
		   		}
		   	}
		}
		
		Resources r = p_context.getResources ();
		String pkgName = p_context.getPackageName ();
		Intent contentIntent = new Intent ( p_context, UnityPlayerProxyActivity.class );
		// A random request code gives each notification its own PendingIntent for opening the
		// Unity activity.
		PendingIntent pendingContentIntent = PendingIntent.getActivity ( p_context, new Random().nextInt (), contentIntent, PendingIntent.FLAG_UPDATE_CURRENT );

		NotificationCompat.Builder builder = new NotificationCompat.Builder ( p_context.getApplicationContext() );
		builder.setDefaults ( Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS );
		builder.setContentIntent ( pendingContentIntent );
		builder.setContentText ( p_message );
		builder.setWhen ( System.currentTimeMillis () );
		builder.setAutoCancel ( true );
		builder.setVisibility ( NotificationCompat.VISIBILITY_PUBLIC  );
		
		// Use the title provided
		builder.setContentTitle ( p_title );
		// A big image below replaces this expanded-text style.
		builder.setStyle ( new NotificationCompat.BigTextStyle().bigText(p_message) );
       	
		builder.setPriority ( NotificationCompat.PRIORITY_HIGH );
		
		// determine the icon resource
		int iconResId = r.getIdentifier ( "ic_stat_notificationicon", "drawable", pkgName );
		if ( iconResId == 0 )
			iconResId = r.getIdentifier ( "app_icon", "drawable", pkgName );
		
		builder.setSmallIcon ( iconResId );
		
		if ( p_color != null && p_color.length() > 0 )
		{
			// The color is given without the leading '#', so "FF0000" becomes "#FF0000". Text that
			// parseColor rejects throws out of this method.
			int c = Color.parseColor ( "#" + p_color );
			builder.setColor ( c );
		}

		if ( p_largeIcon != null && p_largeIcon.length() > 0 )
		{
			// The bitmap may be null when a download fails.
			Bitmap bmp = BitmapFromPath ( p_context, p_largeIcon );
			builder.setLargeIcon ( bmp );
		}
    		
		if ( p_bigImage != null && p_bigImage.length() > 0 )
		{
	       	Bitmap bmp = BitmapFromPath ( p_context, p_bigImage );
	        builder.setStyle ( new NotificationCompat.BigPictureStyle().bigPicture(bmp) );

			// Notifications with a big picture get the highest priority.
       		builder.setPriority ( NotificationCompat.PRIORITY_MAX );
		}

		// matches requires the whole string to match, so only a single digit such as "5" selects
		// the default sound, while "5x" is looked up as a raw resource name.
		if ( p_sound != null && p_sound.length () > 0 && !p_sound.matches ( "^[0-9]" ) )
		{
			// TODO: we only support local sound files for the moment
        	int soundId = r.getIdentifier ( p_sound, "raw", pkgName );
        	Uri sound = Uri.parse ( "android.resource://" + p_context.getPackageName() + "/" + soundId );
        	builder.setSound ( sound );
		}
		else
			builder.setSound ( RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) );

        // Notify the NotificationManager with the new notification
		NotificationManager notificationManager = (NotificationManager) p_context.getSystemService ( Context.NOTIFICATION_SERVICE );
		// Posting with an id that is already shown replaces that notification.
		notificationManager.notify ( p_id, builder.build() );
	}

	private static Bitmap BitmapFromPath ( Context p_context, String p_path )
	{
		// The download runs on the calling thread. Any Throwable, including a decode failure, ends
		// with a null bitmap.
		if ( p_path.startsWith("http://") || p_path.startsWith("https://") )
		{
		    try 
		    {
		    	URL aURL = new URL ( p_path );
		        URLConnection conn = aURL.openConnection ();
		        // try-with-resources closes the stream once decoding finishes.
		        try ( InputStream is = conn.getInputStream() )
		        {
		        	return BitmapFactory.decodeStream ( is );
		        }
		    } 
		    catch (Throwable e)
		    {
		    	// no image if it can't be downloaded
		    }
		}
		else
		{
			Resources r = p_context.getResources ();
			// Anything that is not an http or https URL is treated as a drawable resource name in
			// this package.
			int iconResId = r.getIdentifier ( p_path, "drawable", p_context.getPackageName() );
			return BitmapFactory.decodeResource ( r, iconResId );
		}
		return null;
	}
	
	public boolean IsClass ( String name )
	{
		try
		{
			// Succeeds only when the class can be loaded, which tells whether the optional library
			// is present at run time.
			Class.forName ( name );
		}
		catch( ClassNotFoundException e )
		{
			return false;
		}
		
		return true;
	}
}
