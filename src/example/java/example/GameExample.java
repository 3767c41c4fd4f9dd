/*
 * Drives the plug-in from start to finish inside Robolectric, the way a Unity game would. It sets
 * up a game activity, points promotion requests at a local PromotionServer, routes the Play
 * billing bind to a BillingService and makes every video prepare at once. Then it prints the
 * status checks, shows a promotion, fetches and moves the square, and starts a purchase. After
 * each asynchronous step, runUntil turns the main looper until a flag set by that step's callback,
 * or Purchase.service, shows the step has finished.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.renvomex.internet.Internet;
import com.renvomex.purchases.Purchase;
import com.unity3d.player.UnityPlayer;
import com.veldanix.promotion.Utils;
import com.veldanix.promotion.Unity3d.PromotionResultEnum;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.BillingService;
import standin.PromotionServer;

/**
 * Plays the Unity game's part: a plain activity is the game's player activity, and the plug-in is
 * called the way the game's scripts call it. Robolectric stands for the device and Android.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private Activity game;
    /**
     * Set by the ShowPromotion result callback and polled by runUntil; if no result arrives it
     * stays false and the wait ends at its ten-second limit.
     */
    private boolean promotionAnswered;
    /**
     * Set by the FetchSquare callback; the square calls below come only after the wait for it.
     */
    private boolean squareLoaded;

    @Test
    public void play() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Must come before any plug-in call, because Internal.getPackageName, which gives the
        // package Play billing knows the game by, reads this field.
        UnityPlayer.currentActivity = game;

        // The promotion server's part: the stand-in serves the campaign folder.
        PromotionServer server = new PromotionServer(new File(System.getProperty("promo.folder", "stubs/promo")), 8765);
        // Has to be set before ShowPromotion and FetchSquare, which ask for their campaign under
        // this base address.
        Utils.promotionServer = server.getAddress();
        // The Play Store's part: the billing bind reaches the billing service stand-in.
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.IInAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), new BillingService(game));
        // The device's part: any video prepares at once and lasts ten seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));

        // Status returns an index into Internet.Type, so it is mapped back to a constant name for
        // printing.
        System.out.println("Internet.Status() = " + Internet.Type.values()[new Internet().Status()]);
        System.out.println("IsVeldanixCountryGdpr() = " + Unity3dHelper.IsVeldanixCountryGdpr());
        System.out.println("IsVeldanixGdprOptin() = " + Unity3dHelper.IsVeldanixGdprOptin());
        System.out.println("GetCrossPromoURL() = " + Unity3dHelper.GetCrossPromoURL());

        // The result callback receives the int from PromotionResultEnum.GetValue, so the loop
        // scans every constant for the matching name; the second lambda runs when the promotion is
        // closed.
        Unity3dHelper.ShowPromotion(result -> {
            for (PromotionResultEnum value : PromotionResultEnum.values()) {
                if (value.GetValue() == result)
                    System.out.println("ShowPromotion callback: " + value);
            }
            // Set after any result, failures included, so the wait ends whether or not a promotion
            // was shown.
            promotionAnswered = true;
        }, () -> System.out.println("ShowPromotion closed callback"));
        // Loading runs on another thread, and any activity the plug-in starts is only created when
        // runUntil launches it.
        runUntil(() -> promotionAnswered);

        // The callback only comes once a square has loaded; with no eligible app it never runs and
        // the wait ends at its limit.
        Unity3dHelper.FetchSquare(() -> {
            System.out.println("FetchSquare callback: square loaded");
            squareLoaded = true;
        });
        runUntil(() -> squareLoaded);
        // The arguments are screen fractions for x, y, width and height plus an angle in degrees;
        // on a 320x470 screen they give x 224, y 23, width 80 and height 70, truncated as in
        // SquareTest.
        Unity3dHelper.SetSquareTransform(0.7f, 0.05f, 0.25f, 0.15f, 10f);
        System.out.println("SetSquareTransform(0.7, 0.05, 0.25, 0.15, 10) done");
        Unity3dHelper.ShowSquare();
        System.out.println("ShowSquare() done");
        Unity3dHelper.RemoveSquare();
        System.out.println("RemoveSquare() done");

        String product = System.getProperty("product", "com.veldanix.sample.coins");
        Purchase.Initialize();
        // Initialize only binds; Purchase.service is set when the connection is delivered on the
        // main looper, and Purchase needs it.
        runUntil(() -> Purchase.service != null);
        System.out.println("Purchase.Initialize(): billing service connected");
        Purchase.Purchase(product);
        System.out.println("Purchase.Purchase(\"" + product + "\"): buy intent launched with request code "
                + shadowOf(game).getLastIntentSenderRequest().requestCode);

        server.stop();
    }

    /**
     * Runs the main looper until done holds (ten seconds at most), launching each activity the
     * plug-in starts, as Android would.
     */
    private void runUntil(BooleanSupplier done) throws Exception {
        // The ten-second limit stops a flag that never turns true from hanging the run.
        long end = System.currentTimeMillis() + 10000;
        // The do-while turns the looper at least once, even when done already holds.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records startActivity calls; this takes the oldest unread one, so
            // each started activity is handled once.
            Intent started = shadowOf(game).getNextStartedActivity();
            // An intent with a component names an activity class that Robolectric must create
            // itself for its onCreate to run; intents without one, such as a store view by URI,
            // are only printed.
            if (started != null && started.getComponent() != null) {
                // The class is loaded by reflection and given the started intent, so the activity
                // sees its extras.
                Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                String promoted = started.getStringExtra("com.veldanix.EXTRA_PACKAGE_NAME");
                System.out.println("opened " + started.getComponent().getShortClassName() + (promoted != null ? " promoting " + promoted : ""));
            } else if (started != null) {
                System.out.println("started " + started);
            }
            // The sleep gives the loader threads time to fetch the campaign and media between
            // looper turns.
            Thread.sleep(10);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        // A final turn runs the tasks posted just as done became true, so the caller sees their
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
