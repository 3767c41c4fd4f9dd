package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/*
 * Helper class for square promotions.
 */
public class SquareHelper {

    /*
     * Variables
     */
    private static SquareHelper instance = null;
    private Square square = null;
    private Activity activity = null;

    /*
     * Returns the shared instance of SquareHelper.
     */
    public static SquareHelper GetInstance() {
        if (instance == null) {
            instance = new SquareHelper();
        }
        return instance;
    }

    /*
     * Sets the activity for performing UI-operations and creating UI-elements.
     */
    public void SetActivity(Activity a) { activity = a; }

    public boolean CheckActivity() {
        if (activity == null) {
            Log.e("PromoNativeSDK", "Activity not set !");
            return false;
        }

        return true;
    }

    /*
     * Fetches a square from the server and stores it.
     */
    public void FetchSquare(Context ctx, final Square.OnSquareLoadedCallback callback) {
        if (CheckActivity()) {
            // Release and creation are both posted to the UI thread in this order, so the old
            // square is destroyed before the new one is built.
            ReleaseCurrentSquare();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The square is created here on the UI thread because its constructor builds
                    // views and adds a window.
                    square = new Square(activity);
                    square.LoadSquare(callback);
                }
            });
        }
    }

    /*
     * Makes the current square visible.
     */
    public void ShowSquare() {
        if (CheckActivity()) {
            if (square != null) {
                // The square can still be released before the posted task runs, so the task
                // checks it again.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (square != null) square.Show();
                    }
                });
            }
        }
    }

    /*
     * Sets the current square transform.
     */
    public void SetSquareTransform(final int x, final int y, final int width, final int height, final float rotation) {
        if (CheckActivity()) {
            if (square != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (square != null) square.SetTransform(x, y, width, height, rotation);
                    }
                });
            }
        }
    }

    /*
     * Hides and destroys the current square.
     */
    public void DestroySquare() {
        if (CheckActivity()) {
            if (square != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hiding first pauses a playing video. Release then posts a second task that
                        // removes the window and clears the field.
                        if (square != null) square.Hide();
                        ReleaseCurrentSquare();
                    }
                });
            }
        }
    }

    /*
     * Destroys the current square.
     */
    private void ReleaseCurrentSquare() {
        if (CheckActivity()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This runs on the UI thread, so it reads the square field after any earlier
                    // posted tasks have finished.
                    if (square != null) {
                        square.Destroy();
                    }
                    square = null;
                }
            });
        }
    }
}
