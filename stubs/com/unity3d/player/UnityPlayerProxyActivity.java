// Stand-in for Unity's launcher activity (the engine is not served): it only makes itself
// UnityPlayer.currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerProxyActivity extends Activity
{
	@Override
	protected void onCreate ( Bundle p_savedInstanceState )
	{
		super.onCreate ( p_savedInstanceState );
		UnityPlayer.currentActivity = this;
	}
}
