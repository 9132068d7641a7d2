// Stand-in for Amazon Device Messaging's handler service (not served): turns each ADM intent into
// onRegistered, onUnregistered, onRegistrationError or onMessage.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService
{
	public ADMMessageHandlerBase ( String p_name )
	{
		super ( p_name );
	}

	@Override
	protected final void onHandleIntent ( Intent p_intent )
	{
		if ( !ADM.REGISTRATION_ACTION.equals ( p_intent.getAction() ) )
			onMessage ( p_intent );
		else if ( p_intent.hasExtra ( ADM.EXTRA_ERROR ) )
			onRegistrationError ( p_intent.getStringExtra ( ADM.EXTRA_ERROR ) );
		else if ( p_intent.hasExtra ( ADM.EXTRA_UNREGISTERED ) )
			onUnregistered ( p_intent.getStringExtra ( ADM.EXTRA_UNREGISTERED ) );
		else
			onRegistered ( p_intent.getStringExtra ( ADM.EXTRA_REGISTRATION_ID ) );
	}

	protected abstract void onMessage ( Intent p_intent );

	protected abstract void onRegistered ( String p_registrationId );

	protected abstract void onUnregistered ( String p_registrationId );

	protected abstract void onRegistrationError ( String p_errorId );
}
