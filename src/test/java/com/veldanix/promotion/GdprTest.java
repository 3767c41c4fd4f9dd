/*
 * Checks the consent window the plug-in opens: its starting tick, the rights text it reveals, and
 * how a choice is stored, reported and shown again. It also checks that ShowPromotion asks first
 * on a first launch in a listed country, but loads a promotion once a choice is stored. The window
 * only exists once openedWindow builds the GdprActivity from the intent the game activity started.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GdprTest extends ServedPromotionBase {

    private GdprActivity openedWindow() {
        // Takes the activity the plug-in started; if none was started, this throws on the null
        // intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GdprActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GdprActivity.class, intent).setup().get();
    }

    private boolean ticked(GdprActivity window) {
        // Reads the opt-in checkbox, which shows the stored choice and is ticked when none is
        // stored.
        return ((CheckBox) window.findViewById(R.id.optin_choice)).isChecked();
    }

    @Test
    public void theWindowIsTickedOnFirstLaunchAndRevealsTheRights() {
        Unity3dHelper.OpenVeldanixGdprWindow(result -> { });
        GdprActivity window = openedWindow();

        assertTrue(ticked(window));
        Spanned links = (Spanned) ((TextView) window.findViewById(R.id.gdpr_links)).getText();
        // The links text must hold exactly two clickable URL spans.
        assertEquals(2, links.getSpans(0, links.length(), URLSpan.class).length);
        assertEquals(View.INVISIBLE, window.findViewById(R.id.my_rights_description_view).getVisibility());
        // Clicking my_rights hides that button and shows the rights description in its place.
        window.findViewById(R.id.my_rights).performClick();
        assertEquals(View.INVISIBLE, window.findViewById(R.id.my_rights).getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.my_rights_description_view).getVisibility());
    }

    @Test
    public void aRefusalIsStoredCalledBackAndRemembered() {
        List<Boolean> results = new ArrayList<>();
        Unity3dHelper.OpenVeldanixGdprWindow(results::add);
        GdprActivity window = openedWindow();
        ((CheckBox) window.findViewById(R.id.optin_choice)).setChecked(false);
        window.findViewById(R.id.play_button).performClick();

        // An unticked box reports false to the callback, and the window finishes.
        assertEquals(Arrays.asList(false), results);
        assertTrue(window.isFinishing());
        // After a refusal the opt-in query returns 1; after the acceptance in the country test it
        // returns 0.
        assertEquals(1, Unity3dHelper.IsVeldanixGdprOptin());

        Unity3dHelper.OpenVeldanixGdprWindow(results::add);
        // Reopening the window shows the stored refusal as an unticked box.
        assertFalse(ticked(openedWindow()));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void showPromotionAsksFirstOnAFirstLaunchInAListedCountry() {
        List<Integer> results = new ArrayList<>();
        // In the fr-rFR locale with nothing stored, ShowPromotion opens the consent window instead
        // of loading; clicking play with the default tick gives 4, __PROMOTION_GDPR_ACCEPTED.
        Unity3dHelper.ShowPromotion(results::add, () -> { });
        openedWindow().findViewById(R.id.play_button).performClick();

        assertEquals(Arrays.asList(4), results);
        assertEquals(0, Unity3dHelper.IsVeldanixGdprOptin());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void showPromotionLoadsOnceAChoiceIsStored() throws Exception {
        // A stored PlayerGDPROptIn value in the ".promotion" preferences, here a refusal, is
        // enough for ShowPromotion to skip the window.
        activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE)
                .edit().putBoolean("PlayerGDPROptIn", false).commit();
        serveCampaign("one com.game.one 2");
        List<Integer> results = new ArrayList<>();
        Unity3dHelper.ShowPromotion(results::add, () -> { });
        waitFor(() -> !results.isEmpty());

        // 0 is PROMOTION_LOADED, and the activity that was started is PromotionActivity.
        assertEquals(Arrays.asList(0), results);
        assertEquals(PromotionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
