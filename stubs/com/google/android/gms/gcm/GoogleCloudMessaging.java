// Stand-in for Google Cloud Messaging (play-services-gcm is not served): registration gives an id
// computed from the app's package and the sender id, with no server involved.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging
{
	private final Context _context;

	private GoogleCloudMessaging ( Context p_context )
	{
		_context = p_context;
	}

	public static GoogleCloudMessaging getInstance ( Context p_context )
	{
		return new GoogleCloudMessaging ( p_context );
	}

	public String register ( String... p_senderIds ) throws IOException
	{
		if ( p_senderIds == null || p_senderIds.length == 0 || p_senderIds[0] == null || p_senderIds[0].isEmpty() )
			throw new IOException ( "INVALID_SENDER" );
		String key = _context.getPackageName() + ":" + String.join ( ",", p_senderIds );
		return UUID.nameUUIDFromBytes ( key.getBytes ( StandardCharsets.UTF_8 ) ).toString();
	}

	public void unregister () throws IOException
	{
	}
}
