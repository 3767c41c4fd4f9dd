/*
 * Checks that Purchase binds to the billing service routed through Robolectric. It also checks
 * that each purchase hands the activity a buy IntentSender carrying the requested product and the
 * game's package.
 */
package com.renvomex.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.BillingService;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Test
    public void aPurchaseLaunchesTheStoresBuyIntentForTheProduct() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Purchase gets the game's package through UnityPlayer.currentActivity, so this must be
        // set before Initialize.
        UnityPlayer.currentActivity = activity;
        // The Play Store's part: the billing bind reaches the billing service stand-in.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.IInAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), new BillingService(activity));

        Purchase.Initialize();
        // The bind completes only when the main looper runs, and that is when Purchase.service
        // gets set.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Purchase.service);

        // A second purchase asks for its own product, not the first one's.
        for (String product : new String[] {"a.product", "another.product"}) {
            Purchase.Purchase(product);
            ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
            // Every purchase uses the same request code, 2.
            assertEquals(2, request.requestCode);
            // Sending the IntentSender starts the buy intent on the activity, where
            // getNextStartedActivity reads it along with the extras the billing service put in.
            request.send();
            Intent buy = shadowOf(activity).getNextStartedActivity();
            assertEquals(product, buy.getStringExtra("productId"));
            // The package must be the activity's own, since Internal.getPackageName takes it from
            // the current activity.
            assertEquals(activity.getPackageName(), buy.getStringExtra("packageName"));
        }
    }
}
