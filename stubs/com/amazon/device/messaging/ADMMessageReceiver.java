// Stand-in for Amazon Device Messaging's receiver (not served): hands each ADM intent to its
// handler service.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver
{
	private final Class<?> _handler;

	public ADMMessageReceiver ( Class<?> p_handler )
	{
		_handler = p_handler;
	}

	@Override
	public void onReceive ( Context p_context, Intent p_intent )
	{
		Intent service = new Intent ( p_intent );
		service.setPackage ( null );
		service.setClass ( p_context, _handler );
		p_context.startService ( service );
	}
}
