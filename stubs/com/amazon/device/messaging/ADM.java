// Stand-in for Amazon Device Messaging (not served): registration and unregistration are sent to the
// app as ADM's REGISTRATION broadcast, which its ADMMessageReceiver gets as on a device.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ADM
{
	public static final String REGISTRATION_ACTION = "com.amazon.device.messaging.intent.REGISTRATION";
	public static final String RECEIVE_ACTION = "com.amazon.device.messaging.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	private final Context _context;

	public ADM ( Context p_context )
	{
		_context = p_context;
	}

	public void startRegister ()
	{
		send ( new Intent ( REGISTRATION_ACTION ).putExtra ( EXTRA_REGISTRATION_ID, registrationId () ) );
	}

	public void startUnregister ()
	{
		send ( new Intent ( REGISTRATION_ACTION ).putExtra ( EXTRA_UNREGISTERED, registrationId () ) );
	}

	/**
	 * Real ADM gets the registration id from Amazon's service; this stub builds a name-based UUID
	 * from the package name, so every call gives the same id.
	 */
	private String registrationId ()
	{
		byte[] key = ( "adm:" + _context.getPackageName() ).getBytes ( StandardCharsets.UTF_8 );
		return UUID.nameUUIDFromBytes ( key ).toString();
	}

	private void send ( Intent p_intent )
	{
		p_intent.setPackage ( _context.getPackageName() );
		p_intent.addCategory ( _context.getPackageName() );
		_context.sendBroadcast ( p_intent );
	}
}
