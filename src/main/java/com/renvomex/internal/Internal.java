package com.renvomex.internal;

import com.unity3d.player.UnityPlayer;

public class Internal {

    /**
     * The package of the game activity Unity runs in, which is the package Play billing knows the
     * game by.
     */
    public static String getPackageName() {
        // Throws a NullPointerException until UnityPlayer.currentActivity is set.
        return UnityPlayer.currentActivity.getPackageName();
    }
}
