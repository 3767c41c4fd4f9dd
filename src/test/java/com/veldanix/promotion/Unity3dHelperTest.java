/*
 * Tests the static Unity3dHelper entry points under Robolectric: the GDPR opt-in status read from
 * shared preferences, GDPR country detection from the configured locale, the cross-promo URL built
 * from the package name, and error reporting through errorCallback. Before each test a fresh
 * activity is set as UnityPlayer.currentActivity, and errorCallback is cleared after each test.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayer;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Unity3dHelperTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The helper gets its activity from this static field, so it must be set before any entry
        // point is called.
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void tearDown() {
        // errorCallback is static, so clearing it keeps one test's callback from collecting errors
        // from later tests.
        Unity3dHelper.errorCallback = null;
    }

    private void storeChoice(boolean optIn) {
        // commit writes synchronously, so the next status check sees the stored choice at once.
        activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE)
                .edit().putBoolean("PlayerGDPROptIn", optIn).commit();
    }

    @Test
    public void optInStatusFollowsTheStoredChoice() {
        // With nothing stored the status is 2, a stored true gives 0, and a stored false gives 1.
        assertEquals(2, Unity3dHelper.IsVeldanixGdprOptin());
        storeChoice(true);
        assertEquals(0, Unity3dHelper.IsVeldanixGdprOptin());
        storeChoice(false);
        assertEquals(1, Unity3dHelper.IsVeldanixGdprOptin());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void aListedCountryIsGdpr() {
        assertTrue(Unity3dHelper.IsVeldanixCountryGdpr());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void anUnlistedCountryIsNotGdpr() {
        assertFalse(Unity3dHelper.IsVeldanixCountryGdpr());
    }

    @Test
    public void crossPromoUrlCarriesThePackage() {
        assertEquals("http://www.veldanix.org/crosspromo/interstitiel_android.php?app=" + activity.getPackageName(),
                Unity3dHelper.GetCrossPromoURL());
    }

    @Test
    public void anEntryPointsExceptionIsReportedThenRethrown() {
        final List<String> errors = new ArrayList<>();
        Unity3dHelper.errorCallback = errors::add;
        // With no activity the entry point throws a NullPointerException, which must reach the
        // callback once and still propagate to the caller.
        UnityPlayer.currentActivity = null;
        try {
            Unity3dHelper.GetCrossPromoURL();
            fail("expected the exception to be rethrown");
        } catch (NullPointerException expected) {
            assertNotNull(expected);
        }
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("Native SDK Unhandled Exception !"));
    }
}
