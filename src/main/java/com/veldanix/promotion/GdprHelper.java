/*
 * Singleton entry point for the consent flow, and setActivity has to be called first: without an
 * activity, the status and country checks throw and the window request only logs and returns.
 * OpenVeldanixGdprWindow launches GdprActivity with a callback. IsVeldanixGdprOptin turns the
 * stored "PlayerGDPROptIn" flag into a GDPROptInStatus, and IsVeldanixCountryGdpr tests the
 * country of the device locale.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.veldanix.promotion.Unity3d.BoolResultCallback;

public class GdprHelper
{
    private static final String TAG = GdprHelper.class.getSimpleName();

    private static GdprHelper instance = null;
    /**
     * Static, so every caller shares the last Activity passed to setActivity.
     */
    private static Activity activity = null;

    private GdprHelper() {}

    public void setActivity(Activity _activity)
    {
        activity = _activity;
    }

    public static GdprHelper getInstance()
    {
        if (instance == null)
            instance = new GdprHelper();

        return instance;
    }

    public void OpenVeldanixGdprWindow(BoolResultCallback callback)
    {
        if (activity == null)
        {
            // The callback is not invoked on this path.
            Log.e(TAG, "Activity is not set.. Please set the activity");
            return;
        }

        // The callback travels through a static field because an Intent cannot carry it.
        GdprActivity.resultCallback = callback;
        Intent intent = new Intent(activity.getApplicationContext(), GdprActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, 0);
    }

    public GDPROptInStatus IsVeldanixGdprOptin()
    {
        if (activity == null)
        {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
        GDPROptInStatus result;

        // The absence of the key, not its value, marks first launch; after GdprActivity saves
        // either choice, the status is accepted or refused.
        if (!prefs.contains("PlayerGDPROptIn"))
        {
            result = GDPROptInStatus.GDPR_FIRST_LAUNCH;
        } else
        {
            boolean optInSettings = prefs.getBoolean("PlayerGDPROptIn", false);

            if (optInSettings)
                result = GDPROptInStatus.GDPR_ACCEPTED;
            else
                result = GDPROptInStatus.GDPR_REFUSED;
        }

        return result;
    }

    public boolean IsVeldanixCountryGdpr()
    {
        if (activity == null)
        {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }

        Context context = activity.getApplicationContext();

        // Country code of the configuration locale, such as "FR" for French in France; an empty
        // code matches nothing, so the result is false.
        String locale = context.getResources().getConfiguration().locale.getCountry();
        Log.d("VeldanixNativeSDK", "Current Locale : " + locale);
        // True for 28 two-letter country codes, each compared by exact, case-sensitive match.
        return (   locale.equals("FR") || locale.equals("AT") || locale.equals("BE") || locale.equals("BG")
                || locale.equals("HR") || locale.equals("CY") || locale.equals("CZ") || locale.equals("DK")
                || locale.equals("EE") || locale.equals("FI") || locale.equals("DE") || locale.equals("LU")
                || locale.equals("GR") || locale.equals("HU") || locale.equals("IE") || locale.equals("IT")
                || locale.equals("LV") || locale.equals("LT") || locale.equals("MT") || locale.equals("NL")
                || locale.equals("PL") || locale.equals("PT") || locale.equals("RO") || locale.equals("SK")
                || locale.equals("SI") || locale.equals("ES") || locale.equals("GB") || locale.equals("SE"));
    }
}
