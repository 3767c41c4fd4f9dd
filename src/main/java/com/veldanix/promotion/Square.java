/*
 * Shows one cross-promotion as a square in its own application window over an activity, playing a
 * video through a texture view or showing an image, with a base image drawn above either. The
 * constructor builds the children and adds the window off-screen. LoadSquare asks a Promotion for
 * a campaign and, in its listener, wires up the video or image and reports the result through
 * OnSquareLoadedCallback. SetTransform places, sizes and rotates the window, Show and Hide move
 * the content in or out and resume or pause the video, and Destroy detaches the video and removes
 * the window.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

public class Square extends ViewGroup {

    /*
     * Variables
     */
    private Context context  = null;
    private WindowManager windowManager = null;
    private Activity activity = null;
    /**
     * Assigned a Promotion only in LoadSquare and cleared by Destroy; while it is non-null,
     * LoadSquare does nothing and clicks open the store.
     */
    private Promotion promotion = null;
    private TextureView textureView = null;

    private float scaleX   = 1.0f;
    private float scaleY   = 1.0f;
    private float rotation = 0.0f;

    private Rect layoutRect = new Rect();

    public Square(Context ctx) {
        super(ctx);

        context = ctx;
        activity = (Activity)context;

        // The texture view is the video target and is shrunk to 95% so the base image's edges
        // frame it.
        textureView = new TextureView(context);
        textureView.setX(0);
        textureView.setY(0);
        textureView.setScaleX(0.95f);
        textureView.setScaleY(0.95f);
        addView(textureView);

        ImageView base = new ImageView(context);
        base.setX(0);
        base.setY(0);
        base.setScaleType(ImageView.ScaleType.FIT_XY);
        base.setImageResource(R.drawable.square_base);
        // A Z of 1 draws the base image above children with the default Z, including an image view
        // added later by LoadSquare.
        base.setZ(1.0f);
        addView(base);

        windowManager = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);

        // Setup window manager.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                PixelFormat.TRANSLUCENT
        );
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Until SetTransform replaces these params, the 350x350 window sits just outside the
        // top-left corner of the screen.
        params.x = -350;
        params.y = -350;
        params.width = 350;
        params.height = 350;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;

        // Resets the view's own transform; SetTransform later changes rotation and scale on this
        // view, not on the window.
        setRotation(0.0f);
        setScaleX(1.0f);
        setScaleY(1.0f);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (promotion != null) {
                    // The click opens the store for the promotion's package, so before LoadSquare
                    // creates a promotion a click does nothing.
                    Utils.openStore(activity, promotion.getPackageName());
                }
            }
        });

        // The window is added here, so every constructed Square keeps a window until Destroy
        // removes it.
        windowManager.addView(this, params);

        // Hide square by default.
        setX(-9999);
        setY(-9999);
    }

    /*
     * Set the position, size and rotation for this square.
     */
    public void SetTransform(int px, int py, int sx, int sy, float r) {
        // Builds fresh params on each call, so every field set in the constructor is repeated here
        // with the caller's position and size.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                PixelFormat.TRANSLUCENT
        );
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = px;
        params.y = py;
        params.width = sx;
        params.height = sy;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;

        // Shrink the content as it rotates towards 45 degrees so its corners stay inside the window.
        float scale = 1.0f - (float)Math.sqrt((1.0f / 45.0f) * (45.0f - Math.abs(Math.abs(r) % 90.0f - 45.0f))) * 0.3f;

        // Resetting X and Y to 0 undoes the -9999 offset left by the constructor or Hide;
        // visibility is not touched, so a square made INVISIBLE by Hide stays invisible.
        setX(0);
        setY(0);
        setScaleX(scale);
        setScaleY(scale);
        // The rotation uses the view's default pivot at its centre, which keeps the scaled content
        // centred in the window.
        setRotation(r);

        // Updating the layout needs the window added in the constructor to still be attached.
        windowManager.updateViewLayout(this, params);

        Log.e("PromoNativeSDK", "Set Transform.");
        Log.e("PromoNativeSDK", "Rotation : " + r);
        Log.e("PromoNativeSDK", "Scale : " + scale);

        invalidate();
    }

    /*
     * Lays out every visible child over the whole square.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each child that is not GONE gets the same bounds, so the texture view, the base image
        // and any image added by LoadSquare overlap exactly. Their own 0.95 scales then set the
        // visible margins.
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                layoutRect.left = l;
                layoutRect.right = r;
                layoutRect.top = t;
                layoutRect.bottom = b;
                child.layout(layoutRect.left, layoutRect.top, layoutRect.right, layoutRect.bottom);
            }
        }
    }

    /*
     * Shows this square.
     */
    public void Show() {
        setX(0);
        setY(0);

        setVisibility(VISIBLE);

        // The video is resumed only when the promotion has a video loader whose player exists and
        // is not already playing.
        if (promotion != null && promotion.videoLoader != null) {
            MediaPlayer mp = promotion.videoLoader.getMediaPlayer();
            if (mp != null) {
                if (!mp.isPlaying()) {
                    mp.start();
                }
            }
        }
    }

    /*
     * Hides this square.
     */
    public void Hide() {
        setX(-9999);
        setY(-9999);

        // Besides the off-screen offset, INVISIBLE stops drawing while the window stays attached,
        // so Show can bring the square back without re-adding it.
        setVisibility(INVISIBLE);

        if (promotion != null && promotion.videoLoader != null) {
            MediaPlayer mp = promotion.videoLoader.getMediaPlayer();
            if (mp != null) {
                // A playing video is paused, so that Show can start it again.
                if (mp.isPlaying()) {
                    mp.pause();
                }
            }
        }
    }

    public void Destroy() {
        if (promotion != null) {
            if (promotion.videoLoader != null) {
                MediaPlayer mp = promotion.videoLoader.getMediaPlayer();

                if (mp != null) {
                    // Clearing the display detaches the player from the texture view's surface
                    // before the window holding that view is removed. The player is paused, not
                    // released, so it stays with the promotion's video loader.
                    mp.setDisplay(null);
                    if (mp.isPlaying()) {
                        mp.pause();
                    }
                }
            }
        }

        // Clearing the promotion before removing the window stops later clicks or Show calls from
        // reaching the old promotion.
        promotion = null;
        if (windowManager != null) {
            windowManager.removeView(this);
        }
    }

    /*
     * Callback interface for square loading.
     */
    public interface OnSquareLoadedCallback {
        /**
         * LOAD_VIDEO and LOAD_IMAGE tell the caller which content was wired up; LOAD_FAILED covers
         * both a failed load and a loaded campaign without a promotion.
         */
        enum SquareLoadResult {
            LOAD_IMAGE, LOAD_VIDEO, LOAD_FAILED
        }

        void OnSquareLoaded(SquareLoadResult result);
    }

    /*
     * Loads a cross promotion square.
     */
    public void LoadSquare(final OnSquareLoadedCallback callback) {
        // The work is posted to the UI thread because it creates views and touches the texture
        // view.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A call while a promotion already exists does nothing and never invokes its
                // callback.
                if (promotion == null) {
                    ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    // With no connected network no request is made and the callback is not invoked
                    // either.
                    if (networkInfo != null && networkInfo.isConnected()) {
                        // The request names this app's package so the server can choose a campaign
                        // for it.
                        final String url = Utils.promotionServer + "/crosspromo/interstitiel_android.php?app=" + Utils.getPackageName(activity);

                        // Create promotion object.
                        promotion = new Promotion(activity, 5000);
                        // The listener is set before loadCampaign, so a result delivered during or
                        // after loading reaches this code.
                        promotion.setListener(new Promotion.Listener() {
                            @Override
                            public void onPromotionLoaded(Promotion prom) {
                                if (prom.hasPromotion()) {
                                    if (prom.promotionType == Promotion.PromotionType.PROMOTION_TYPE_VIDEO) {
                                        final MediaPlayer mp = prom.videoLoader.getMediaPlayer();
                                        // A texture view has a surface texture only once it has
                                        // been attached and drawn, so the player gets its surface
                                        // either now or from the listener when it becomes
                                        // available.
                                        SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
                                        if (surfaceTexture != null) {
                                            mp.setSurface(new Surface(surfaceTexture));
                                        }
                                        else {
                                            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                                                @Override
                                                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                                                    mp.setSurface(new Surface(surface));
                                                }

                                                @Override
                                                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                                                }

                                                @Override
                                                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                                                    // Returning true lets the texture view release
                                                    // the surface texture.
                                                    return true;
                                                }

                                                @Override
                                                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                                                }
                                            });
                                        }

                                        // Both channels are set to 0, so the video always plays
                                        // muted.
                                        mp.setVolume(0,0);
                                        if (!mp.isPlaying()) {
                                            // Playback starts on load even before Show; Hide
                                            // pauses it and Show resumes it.
                                            mp.start();
                                        }

                                        callback.OnSquareLoaded(OnSquareLoadedCallback.SquareLoadResult.LOAD_VIDEO);
                                    }
                                    else {
                                        final String imagePath = prom.getImagePromotionPath();

                                        // The texture view is hidden so the new image and the base
                                        // image are the only visible content.
                                        textureView.setVisibility(View.INVISIBLE);

                                        ImageView imageView = new ImageView(context);
                                        imageView.setX(0);
                                        imageView.setY(0);
                                        // The same 0.95 scale as the texture view keeps the image
                                        // inside the base image's frame.
                                        imageView.setScaleX(0.95f);
                                        imageView.setScaleY(0.95f);
                                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                        Bitmap bmp = Utils.getBitmap(imagePath);
                                        // A missing bitmap still leaves an empty image view in
                                        // place and still reports LOAD_IMAGE.
                                        if (bmp != null) {
                                            imageView.setImageBitmap(bmp);
                                        }
                                        else {
                                            Log.e("PromoNativeSDK", "Could not load image at : " + imagePath);
                                        }
                                        // The image view is added after the base image, but its
                                        // default Z keeps it drawn below the base image.
                                        addView(imageView);

                                        callback.OnSquareLoaded(OnSquareLoadedCallback.SquareLoadResult.LOAD_IMAGE);
                                    }
                                }
                                else {
                                    Log.wtf("PromoNativeSDK", "No promotion ?");
                                    callback.OnSquareLoaded(OnSquareLoadedCallback.SquareLoadResult.LOAD_FAILED);
                                }
                            }

                            @Override
                            public void onPromotionFailedToLoad(Promotion prom, Promotion.PromotionLoadCallback.PromotionLoadError code) {
                                Log.e("PromoNativeSDK", "Promotion failed to load.");

                                callback.OnSquareLoaded(OnSquareLoadedCallback.SquareLoadResult.LOAD_FAILED);
                            }
                        });
                        promotion.loadCampaign(url);
                    }
                }
            }
        });
    }
}
