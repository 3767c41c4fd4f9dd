/*
 * Binds to the Play in-app billing service and starts buy flows for Unity callers, keeping all
 * state in static fields. Initialize creates a ServiceConnection whose callbacks route to
 * OnConnect and OnDisconnect, which set or clear the shared service field. Purchase reads that
 * field on the UI thread to request a buy intent and launch it. Initialize must have run, and the
 * connection must have come up, before Purchase is called.
 */
package com.renvomex.purchases;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.renvomex.internal.Internal;
import com.unity3d.player.UnityPlayer;

public class Purchase {

    /**
     * Null until onServiceConnected delivers the binder, and reset to null by
     * onServiceDisconnected; Purchase dereferences it without a check.
     */
    public static IInAppBillingService service;
    /**
     * Kept in a static field so the same connection object stays referenced after bindService
     * returns.
     */
    public static ServiceConnection connection;

    public static void OnConnect(IBinder binder) {
        service = IInAppBillingService.Stub.asInterface(binder);
    }

    public static void OnDisconnect() {
        service = null;
    }

    public static void Initialize() {

        connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) { OnDisconnect(); }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) { OnConnect(binder); }
        };

        // Setting the package makes the bind intent explicit to the Play Store app, so only its
        // billing service can match the action.
        Intent intent = new Intent("com.android.vending.billing.IInAppBillingService.BIND");
        intent.setPackage("com.android.vending");


        // BIND_AUTO_CREATE starts the billing service if it is not already running; the connection
        // callbacks arrive asynchronously, so service stays null until then.
        UnityPlayer.currentActivity.getApplicationContext().bindService(intent, connection , Context.BIND_AUTO_CREATE);
    }

    public static void Restore() { }

    /**
     * Starts the Play billing flow for productId. It runs on the UI thread because
     * it launches an activity for result with request code 2.
     */
    public static void Purchase(final String productId)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Requests billing API version 3 for a buy intent for productId as an "inapp"
                    // (one-time) product under this app's package name; the PendingIntent comes
                    // back under the BUY_INTENT key of the bundle.
                    Bundle bundle = service.getBuyIntent(3, Internal.getPackageName(), productId, "inapp", "");
                    PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");

                    try {
                        // An empty fill-in intent and all-zero flag arguments send the
                        // PendingIntent unchanged.
                        UnityPlayer.currentActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),2,new Intent(),0,0,0);
                    }
                    catch (IntentSender.SendIntentException e)
                    {
                        e.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
			}
		});
    }
}
