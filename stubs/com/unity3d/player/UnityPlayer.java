// Stand-in for the Unity engine's UnityPlayer (the engine is not served): the running activity, and
// UnitySendMessage, which logs the object, method and message that Unity would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage ( String p_object, String p_method, String p_message )
	{
		Log.i ( "Unity", "UnitySendMessage " + p_object + " " + p_method + " " + p_message );
	}
}
