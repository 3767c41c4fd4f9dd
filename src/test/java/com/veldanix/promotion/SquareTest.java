/*
 * Checks the square, a small promotion window that FetchSquare adds through the WindowManager. It
 * covers the square's image or muted video, showing, hiding, clicking and removing it, and how
 * SetSquareTransform maps screen fractions onto the window. It also checks calls made from another
 * thread after a remove, and that a closed PromotionActivity leaves the square's video playing.
 * The After method removes the square so none outlives its test.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SquareTest extends ServedPromotionBase {
    /**
     * Counts FetchSquare callbacks; fetchSquare expects exactly one.
     */
    private int loads;

    /** The square's overlay window, or null when there is none. */
    private Square square() {
        // Robolectric's window manager keeps every view added to it, so the square is found by its
        // type.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (view instanceof Square)
                return (Square) view;
        }
        return null;
    }

    /** SquareHelper keeps its square between tests: each test takes its own away. */
    @After
    public void removeSquare() {
        Unity3dHelper.RemoveSquare();
        // The idle runs the removal, which is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Square fetchSquare() throws Exception {
        Unity3dHelper.FetchSquare(() -> loads++);
        waitFor(() -> loads > 0);
        // Exactly one callback per fetch, once the square has loaded.
        assertEquals(1, loads);
        return square();
    }

    @Test
    public void anImageSquareShowsTheImageOpensTheStoreAndIsRemoved() throws Exception {
        serveCampaign("one com.game.one 2");
        Square square = fetchSquare();

        // Child 2 holds the banner image, decoded at the file's 320-pixel width; child 0 stays
        // invisible for an image campaign.
        ImageView image = (ImageView) square.getChildAt(2);
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.INVISIBLE, square.getChildAt(0).getVisibility());

        Unity3dHelper.ShowSquare();
        // ShowSquare makes it visible, at x 0 before any transform.
        assertEquals(View.VISIBLE, square.getVisibility());
        assertEquals(0f, square.getX(), 0f);

        // Clicking the square opens the store page through the game activity.
        square.performClick();
        assertEquals("market://details?id=com.game.one", shadowOf(activity).getNextStartedActivity().getDataString());

        // Calls the After method early so the removal itself can be checked.
        removeSquare();
        assertNull(square());
    }

    @Test
    public void aVideoSquarePlaysMuted() throws Exception {
        serveCampaign("clip com.game.clip 2 clip.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.getAddress() + "/clip.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Square square = fetchSquare();

        // The square's video runs through the current VideoLoader's player, which must be playing
        // with both volumes at 0.
        MediaPlayer player = VideoLoader.getCurrentInstance().getMediaPlayer();
        assertTrue(player.isPlaying());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(0f, shadowOf(player).getRightVolume(), 0f);

        // Hidden, the video pauses; shown again, it plays on.
        square.Hide();
        assertFalse(player.isPlaying());
        square.Show();
        assertTrue(player.isPlaying());
    }

    @Test
    public void aCampaignWithNoEligibleAppCallsNothing() throws Exception {
        serveCampaign("done com.game.done 0");
        Unity3dHelper.FetchSquare(() -> loads++);
        // The campaign is synchronized just before the choice is made and reported.
        waitFor(() -> activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE).contains("default-done-id"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        // A repeat of 0 leaves no eligible app, so the callback never runs.
        assertEquals(0, loads);
    }

    @Test
    public void theTransformMovesSizesRotatesAndScalesTheWindow() throws Exception {
        serveCampaign("one com.game.one 2");
        Square square = fetchSquare();
        // On the 320x470 screen: x 0.5 * 320 = 160, y 0.25 * 470 = 117.5 kept as 117, width 0.2 *
        // 320 = 64, height 0.1 * 470 = 47, and the angle becomes the rotation.
        Unity3dHelper.SetSquareTransform(0.5f, 0.25f, 0.2f, 0.1f, 45f);

        // The default screen is 320x470.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) square.getLayoutParams();
        assertEquals(160, params.x);
        assertEquals(117, params.y);
        assertEquals(64, params.width);
        assertEquals(47, params.height);
        assertEquals(45f, square.getRotation(), 0f);
        // At 45 degrees the window is scaled to 0.7 on x.
        assertEquals(0.7f, square.getScaleX(), 1e-6f);

        // A negative angle scales as its positive one.
        Unity3dHelper.SetSquareTransform(0.5f, 0.25f, 0.2f, 0.1f, -45f);
        assertEquals(0.7f, square.getScaleX(), 1e-6f);
    }

    @Test
    public void callsFromTheGameThreadAfterARemoveFindNoSquare() throws Exception {
        serveCampaign("one com.game.one 2");
        fetchSquare();

        // Unity calls from its own thread; the tasks posted after the first remove find no square.
        Thread game = new Thread(() -> {
            // These run on a plain thread, so each call only posts a task, and nothing happens
            // until the idle below runs them in order.
            Unity3dHelper.RemoveSquare();
            Unity3dHelper.RemoveSquare();
            Unity3dHelper.ShowSquare();
            Unity3dHelper.SetSquareTransform(0.5f, 0.25f, 0.2f, 0.1f, 0f);
        });
        game.start();
        // Joining makes sure every call has been posted before the looper is turned.
        game.join();
        shadowOf(Looper.getMainLooper()).idle();

        // The second remove, the show and the transform must find no square and do nothing.
        assertNull(square());
    }

    @Test
    public void aClosedImagePromotionLeavesTheSquaresVideoPlaying() throws Exception {
        serveCampaign("clip com.game.clip 2 clip.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.getAddress() + "/clip.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The square's video player is fetched first, then an image campaign replaces the served
        // one for the promotion.
        fetchSquare();
        MediaPlayer player = VideoLoader.getCurrentInstance().getMediaPlayer();

        serveCampaign("one com.game.one 2");
        List<Integer> results = new ArrayList<>();
        Unity3dHelper.ShowPromotion(results::add, () -> { });
        waitFor(() -> !results.isEmpty());
        // Creating and destroying the PromotionActivity must not stop the player the square still
        // uses.
        Robolectric.buildActivity(PromotionActivity.class, shadowOf(activity).getNextStartedActivity()).setup().destroy();

        assertTrue(player.isPlaying());
    }
}
