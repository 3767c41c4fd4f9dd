/*
 * Shows the consent screen and records the player's choice. onCreate fills the HTML texts,
 * pre-ticks the checkbox from the status GdprHelper reads, and sizes the panel. The play button
 * saves the checkbox value under "PlayerGDPROptIn" in the ".promotion" preferences, closes the
 * screen, and passes the value to the static resultCallback that GdprHelper set before launching.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldanix.promotion.Unity3d.BoolResultCallback;

public class GdprActivity extends Activity
{
    /**
     * Static so GdprHelper can set it before starting the activity; each new window request
     * replaces it.
     */
    public static BoolResultCallback resultCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gdpr);

        // The rights text stays hidden until my_rights is clicked; INVISIBLE keeps its space in
        // the layout.
        findViewById(R.id.my_rights_description_view).setVisibility(View.INVISIBLE);

        TextView tv = findViewById(R.id.user_terms);

        tv.setText(Html.fromHtml(getResources().getString(R.string.gdpr_breaf_terms)));
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        tv = findViewById(R.id.gdpr_links);
        tv.setText(Html.fromHtml(getResources().getString(R.string.gdpr_links)));
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        TextView tv2 = findViewById(R.id.my_rights);
        tv2.setText(Html.fromHtml(getResources().getString(R.string.gdpr_know_my_rights)));

        GDPROptInStatus status = GdprHelper.getInstance().IsVeldanixGdprOptin();
        CheckBox cb = findViewById(R.id.optin_choice);

        // Also ticked on first launch, so a first-time user who just taps play opts in.
        cb.setChecked(status == GDPROptInStatus.GDPR_ACCEPTED || status == GDPROptInStatus.GDPR_FIRST_LAUNCH);

        setLayoutParams();
    }

    private void setLayoutParams()
    {
        RelativeLayout contentView = findViewById(R.id.content_view);
        // The cast requires content_view's parent in the layout to be a FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();

        final Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        // For example, a 1080 by 1920 display gives a centred panel of 918 by 1632.
        layoutParams.width = (int) (width * 0.85);
        layoutParams.height = (int) (height * 0.85);
        layoutParams.gravity = Gravity.CENTER;

        contentView.setLayoutParams(layoutParams);
    }

    /**
     * Public with a single View parameter, the form an android:onClick attribute requires.
     */
    public void OnClick(final View v)
    {
        if (v.getId() == R.id.my_rights)
        {
            findViewById(R.id.my_rights).setVisibility(View.INVISIBLE);
            findViewById(R.id.my_rights_description_view).setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.play_button)
        {
            CheckBox cb = findViewById(R.id.optin_choice);
            savePlayerPreference(cb.isChecked());

            finish();
            overridePendingTransition(0, R.anim.fade_out);

            // Runs after finish, with the same checkbox value that was saved.
            if (resultCallback != null)
                resultCallback.OnResult(cb.isChecked());
        }
    }

    private void savePlayerPreference(boolean value)
    {
        SharedPreferences app_preferences = this.getSharedPreferences(getPackageName() + ".promotion", MODE_PRIVATE);
        SharedPreferences.Editor editor = app_preferences.edit();

        editor.putBoolean("PlayerGDPROptIn", value);
        // apply updates the in-memory preferences at once and writes to disk later, so GdprHelper
        // reads the new choice right away.
        editor.apply();
    }

    @Override
    public void onBackPressed()
    {
        // Do nothing
    }


}
