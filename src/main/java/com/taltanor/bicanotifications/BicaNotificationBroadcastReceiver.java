package com.taltanor.bicanotifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BicaNotificationBroadcastReceiver extends WakefulBroadcastReceiver
{   
	private final static String _GOOGLE_RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
	
    @Override
    public void onReceive ( Context context, Intent intent ) 
    {
    	// Alarm broadcasts carry the notification id as their action: they are local notifications,
    	// shown here. Only GCM pushes reach the service.
    	if ( !intent.getAction().equalsIgnoreCase(_GOOGLE_RECEIVE_ACTION) )
    	{
    		BicaNotifications.ShowNotification ( context, intent.getExtras() );
    		return; // as we only want google notification to use wakefull receiver, local notifications won't
    	}

    	Intent service = new Intent();
    	service.putExtras ( intent.getExtras() );
    	ComponentName comp = new ComponentName ( context.getPackageName(), BicaNotificationIntentService.class.getName() ); 
    	service.setComponent ( comp ) ;
    	// The wake lock stays held until the service completes the wakeful intent.
    	startWakefulService ( context, service );
        setResultCode ( Activity.RESULT_OK );
    }
}
