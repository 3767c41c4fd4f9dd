/*
 * Checks ShowPromotion against campaigns written into the served folder: which app is chosen,
 * which result code reaches the callback, what PromotionActivity shows and counts, and how videos
 * and failures are handled. results collects every int the callback receives, and closed counts
 * calls to the closed callback. The intent the plug-in starts becomes a real activity only when a
 * test builds it.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest extends ServedPromotionBase {
    /**
     * Holds PromotionResultEnum values: 0 loaded, 1 loaded with video, 2 failed, 3 already in
     * progress.
     */
    private final List<Integer> results = new ArrayList<>();
    private int closed;

    private void showPromotion() {
        Unity3dHelper.ShowPromotion(results::add, () -> closed++);
    }

    /**
     * Fails unless the next started activity is PromotionActivity; the returned intent carries the
     * chosen app.
     */
    private Intent shownIntent() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PromotionActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Registers media info for the served clip URL; a delay of 0 prepares at once, while -1 leaves
     * the player unprepared so a test can raise an error itself.
     */
    private void serveVideo(int preparationDelay) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.getAddress() + "/clip.mp4"),
                new ShadowMediaPlayer.MediaInfo(1000, preparationDelay));
    }

    @Test
    public void anImageCampaignShowsTheDownloadedImageAndCountsTheDisplay() throws Exception {
        serveCampaign("one com.game.one 2");
        showPromotion();
        waitFor(() -> !results.isEmpty());

        assertEquals(Arrays.asList(0), results);
        PromotionActivity shown = Robolectric.buildActivity(PromotionActivity.class, shownIntent()).setup().get();
        ImageView banner = shown.findViewById(R.id.banner_image);
        // banner.png is downloaded from the server and decoded; 320 is that file's width.
        assertEquals(320, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
        // Showing the activity raises the stored count for app one from 0 to 1.
        assertEquals(1, storedDisplayCount("one"));

        // A banner click opens the store page for the promoted package, finishes the activity and
        // calls the closed callback once.
        banner.performClick();
        assertEquals("market://details?id=com.game.one", shadowOf(shown).getNextStartedActivity().getDataString());
        assertTrue(shown.isFinishing());
        assertEquals(1, closed);
    }

    @Test
    public void anAppAtItsRepeatLimitOrInstalledIsPassedOver() throws Exception {
        serveCampaign("used com.game.used 1", "installed com.game.installed 5", "fresh com.game.fresh 5");
        // The ".promotion" preferences keep counts under "default-<id>-displayCount"; a count of 1
        // puts used at its repeat limit of 1.
        activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE)
                .edit().putInt("default-used-displayCount", 1).commit();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.game.installed";
        // An installed package is passed over even with displays left, so only fresh remains
        // eligible.
        shadowOf(activity.getPackageManager()).installPackage(installed);

        showPromotion();
        waitFor(() -> !results.isEmpty());

        assertEquals("com.game.fresh", shownIntent().getStringExtra("com.veldanix.EXTRA_PACKAGE_NAME"));
    }

    @Test
    public void noEligibleAppA404OrAMalformedCampaignFail() throws Exception {
        // No campaign file has been written yet, so this request fails.
        showPromotion();
        waitFor(() -> results.size() == 1);
        // A repeat of 0 leaves no app eligible.
        serveCampaign("done com.game.done 0");
        showPromotion();
        waitFor(() -> results.size() == 2);
        // A non-numeric repeat makes the parse fail.
        serveCampaignText("<campaign><app><id>x</id><repeat>often</repeat></app></campaign>");
        showPromotion();
        waitFor(() -> results.size() == 3);

        // All three failures give 2, and no activity is started.
        assertEquals(Arrays.asList(2, 2, 2), results);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aSecondCallWhileOneRunsIsRefused() throws Exception {
        serveCampaign("one com.game.one 2");
        // The second call comes before the first call's loading thread reports, so it gets 3 at
        // once, and the first one later gives 0.
        showPromotion();
        showPromotion();
        waitFor(() -> results.size() == 2);

        assertEquals(Arrays.asList(3, 0), results);
    }

    @Test
    public void aVideoCampaignShowsTheVideoLayoutAndTheCloseButtonClosesIt() throws Exception {
        serveCampaign("clip com.game.clip 2 clip.mp4");
        serveVideo(0);
        showPromotion();
        waitFor(() -> !results.isEmpty());

        assertEquals(Arrays.asList(1), results);
        PromotionActivity shown = Robolectric.buildActivity(PromotionActivity.class, shownIntent()).setup().get();
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.banner_image).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.video_view).getVisibility());
        // 720x1080 fitted into 92% of the 320x470 screen.
        View content = shown.findViewById(R.id.content_view);
        // 92% of 320x470 is 294.4 by 432.4; keeping the 720:1080 ratio, the height bound wins,
        // since 294 wide would need 441 tall, so 432 tall gives 432 * 720 / 1080 = 288 wide.
        assertEquals(288, content.getLayoutParams().width);
        assertEquals(432, content.getLayoutParams().height);

        // The close button calls the closed callback and finishes the activity.
        shown.findViewById(R.id.closeBtn).performClick();
        assertEquals(1, closed);
        assertTrue(shown.isFinishing());
    }

    @Test
    public void aVideoThatFailsToPrepareFallsBackToItsImage() throws Exception {
        serveCampaign("clip com.game.clip 2 clip.mp4");
        serveVideo(-1);
        // VideoLoader keeps a static current instance across calls, so the wait below looks for a
        // new instance that already has its MediaPlayer.
        final VideoLoader earlier = VideoLoader.getCurrentInstance();
        showPromotion();
        waitFor(() -> VideoLoader.getCurrentInstance() != earlier && VideoLoader.getCurrentInstance().getMediaPlayer() != null);
        // Raises the error (what 1, extra 0) that the unprepared player never reports on its own.
        shadowOf(VideoLoader.getCurrentInstance().getMediaPlayer()).invokeErrorListener(1, 0);
        waitFor(() -> !results.isEmpty());

        // After the error the promotion is reported as a plain image, 0, and the intent carries
        // the image type and a downloaded image path.
        assertEquals(Arrays.asList(0), results);
        Intent intent = shownIntent();
        assertEquals(Promotion.PromotionType.PROMOTION_TYPE_IMAGE.GetValue(), intent.getIntExtra("com.veldanix.EXTRA_PROMOTION_TYPE", -1));
        assertTrue(intent.getStringExtra("com.veldanix.EXTRA_TMP_IMAGE_PATH") != null);
    }
}
