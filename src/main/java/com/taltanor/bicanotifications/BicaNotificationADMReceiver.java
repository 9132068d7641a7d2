package com.taltanor.bicanotifications;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

/**
 * Amazon Device Messaging handler. Pushes are shown as notifications, and registration IDs and
 * errors are forwarded to Unity.
 */
public class BicaNotificationADMReceiver extends ADMMessageHandlerBase
{
	private final static String _TAG = "BicaNotificationADMReceiver";
	
	public BicaNotificationADMReceiver ()
	{
		super ( "BicaNotificationADMReceiver" );
	}
	
	@Override
	protected void onMessage ( Intent p_intent )
	{
		final Bundle extras = p_intent.getExtras();
        // The handler service itself is the context, so this works with no Unity activity running.
        BicaNotifications.ShowNotification ( this, extras );
	}
	
	@Override
	protected void onRegistered ( String p_registrationId )
	{
	 	// The ID reaches the Unity object that RegisterAmazon stored.
	 	BicaNotifications notifications = BicaNotifications.Instance ();
	 	if ( notifications != null )
	 		notifications.Registered ( p_registrationId );
	}
	
	@Override
	protected void onUnregistered ( String p_registrationId )
	{
		// Called when this application is successfully unregistered from ADM.
	}
	
	@Override
	protected void onRegistrationError ( String p_errorId )
	{
		Log.e ( _TAG, "onRegistrationError: " + p_errorId );
		BicaNotifications.Instance ().RegistrationFailed ( p_errorId );
	}
	
	/**
	 * Manifest-facing receiver that hands ADM intents to the handler above.
	 */
	public static class Receiver extends ADMMessageReceiver
	{
		public Receiver ()
		{
			super ( BicaNotificationADMReceiver.class );
		}
	}
}
