/*
 * Checks that Internet.Status reports the active connection as an Internet.Type index, both with
 * Robolectric's default connected network and with no network at all.
 */
package com.renvomex.internet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InternetTest {

    @Test
    public void statusIsWifiWhenConnectedAndNoneWithoutANetwork() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(Internet.Type.WIFI.ordinal(), new Internet().Status());

        ConnectivityManager manager = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the status must fall to NONE instead of failing.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(Internet.Type.NONE.ordinal(), new Internet().Status());
    }
}
