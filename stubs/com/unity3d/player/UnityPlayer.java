/*
 * Stand-in for the Unity engine's player class (Unity's classes.jar), which the game that loads
 * this plug-in provides. Only the member the plug-in reads is here: the host sets it to the game's
 * activity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
