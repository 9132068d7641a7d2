package com.taltanor.bicanotifications;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows a Google push that BicaNotificationBroadcastReceiver hands on, then releases its wake lock.
 */
public class BicaNotificationIntentService extends IntentService
{
	public BicaNotificationIntentService ()
	{
		super ( "BicaNotificationIntentService" );
	}

	@Override
	protected void onHandleIntent ( Intent p_intent )
	{
		Bundle extras = p_intent.getExtras ();
		if ( extras != null && !extras.isEmpty () )
			BicaNotifications.ShowNotification ( this, extras );
		BicaNotificationBroadcastReceiver.completeWakefulIntent ( p_intent );
	}
}
