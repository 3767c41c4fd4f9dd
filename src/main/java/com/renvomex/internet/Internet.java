/*
 * Reports to Unity callers whether the device has a connected network, returned as the ordinal of
 * a Type value.
 */
package com.renvomex.internet;

import android.content.Context;
import android.net.ConnectivityManager;

import com.unity3d.player.UnityPlayer;

public class Internet {

    public enum Type {
        NONE, WIFI, CARRIER
    }

    public int Status() {
        ConnectivityManager connectivityManager = (ConnectivityManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
        // Any connected network yields WIFI's ordinal 1 and no network yields NONE's 0, so CARRIER
        // is never returned.
        return connected? Type.WIFI.ordinal() : Type.NONE.ordinal();
    }
}
