// Stand-in for Unity's player, which is not rebuilt here: it holds only the activity that the
// game runs in, which the plug-in's static calls use.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
