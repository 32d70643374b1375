/*
 * Registers each created instance as UnityPlayer.currentActivity, the static slot through which
 * code outside the activity reaches it.
 */
package com.dalnonia.dynastylolita;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The game's launcher activity and the target of a tapped notification.
 */
public class DynastyLolitaInitActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
