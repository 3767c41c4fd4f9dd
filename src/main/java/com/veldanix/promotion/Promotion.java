/*
 * Chooses, loads and shows one cross-promotion interstitial. loadAndShow builds a single Promotion
 * and fetches the campaign through CampaignLoader. It picks the first app that is under its
 * display limit and not installed, then loads that app's video with VideoLoader or its image with
 * PhotoLoader, falling back to the image when the video errors or times out. When the media is
 * ready the listener fires, and show opens PromotionActivity with the app's data as extras and
 * counts the display in the campaign. The static promotion field allows only one such flow at a
 * time.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Promotion implements VideoLoader.Listener {

    private static final String TAG = Promotion.class.getSimpleName();


    /**
     * Non-null while a loadAndShow flow runs; cleared on failure, or once show has been called
     * after a successful load.
     */
    static Promotion promotion = null;

    public enum PromotionType {
        PROMOTION_TYPE_IMAGE(0),
        PROMOTION_TYPE_VIDEO(1);

        private final int value;
        private PromotionType(int value)
        {
            this.value = value;
        }

        public int GetValue()
        {
            return value;
        }

        public static PromotionType FromInt(int value)
        {
            // Uses the ordinal, so 0 is image and 1 is video; any other value throws
            // ArrayIndexOutOfBoundsException.
            return PromotionType.values()[value];
        }
    }

    private Activity activity;
    private Listener listener;
    /**
     * Set only once media is ready; show does nothing until then.
     */
    private boolean loaded;
    private Campaign.App app;
    private CampaignLoader campaignLoader;
    private PhotoLoader photoLoader;
    private String tmpImagePath;
    private Campaign campaign;
    /**
     * Passed unchanged to VideoLoader; the public loadAndShow uses 5000.
     */
    private long videoTimeout;
    public VideoLoader videoLoader;

    public PromotionType promotionType;

    public interface Listener {
        void onPromotionLoaded(Promotion promotion);
        void onPromotionFailedToLoad(Promotion promotion, PromotionLoadCallback.PromotionLoadError errReason);
    }

    public Promotion(Activity activity, long videoTimeout) {
        this.activity = activity;
        this.listener = null;
        this.loaded = false;
        this.app = null;
        this.campaignLoader = null;
        this.photoLoader = null;
        this.tmpImagePath = null;
        this.videoTimeout = videoTimeout;
    }

    public String getImagePromotionPath()
    {
        return tmpImagePath;
    }

    public String getPackageName()
    {
        return app != null ? app.getPackageName() : null;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void loadCampaign(String campaignLink) {
        campaignLoader = new CampaignLoader(activity, campaignLink, new CampaignLoader.Listener() {
            @Override
            public void onCampaignLoaded(Campaign campaign)
            {
                Promotion.this.onCampaignLoaded(campaign);
                // Dropped once its result is handled, since each loader serves one request.
                campaignLoader = null;
            }

            @Override
            public void onCampaignFailedToLoad(int errCode) {
                Log.e(TAG, "Campaign Failed to Load");

                if (listener != null) {
                    // Posted to the UI thread so the listener runs there as in the other paths.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           listener.onPromotionFailedToLoad(Promotion.this, PromotionLoadCallback.PromotionLoadError.UNDEFINED_ERROR);
                        }
                    });
                }

                campaignLoader = null;
            }
        });

        campaignLoader.load();
    }

    private void onCampaignLoaded(Campaign campaign)
    {
        this.campaign = campaign;

        // try to find an app
        for (int i = 0; i < campaign.getApps().size(); i++) {
            final Campaign.App candidate = campaign.getApps().get(i);

            if (candidate.getDisplayCount() < candidate.getDisplayLimit()
                    && !Utils.isAppInstalled(activity, candidate.getPackageName())) {
                app = candidate;
                break;
            }
        }


        // hasVideo only checks that a URL exists; if the video then fails, onVideoError falls back
        // to the image.
        if (app != null) {
            if (app.hasVideo()) {
                loadVideoPromotion();
            }
            else {
                loadImagePromotion();
            }
        } else {
           if (listener != null)
           {
               activity.runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       listener.onPromotionFailedToLoad(Promotion.this, PromotionLoadCallback.PromotionLoadError.UNDEFINED_ERROR);
                   }
               });
           }
        }
    }

    private void loadVideoPromotion()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built on the UI thread; VideoLoader reports back through onVideoPrepared,
                // onVideoError or onVideoTimedOut below.
                videoLoader = new VideoLoader(videoTimeout, app.getVideoUrl());
                videoLoader.setListener(Promotion.this);
                videoLoader.start();
            }
        });
    }

    private void loadImagePromotion()
    {
        // One thread suffices for a single image; PhotoLoader already calls back on the UI thread,
        // so the listener is called directly here.
        photoLoader = new PhotoLoader(activity, 1, new PhotoLoader.Listener() {
            @Override
            public void onPhotoLoaded(String url, String tmpPath) {
                Promotion.this.onPhotoLoaded(url, tmpPath);
                // Shut down after its single result, as the loader is not reused.
                photoLoader.shutdown();
                photoLoader = null;
            }

            @Override
            public void onPhotoFailedToLoad(String url, int errCode) {
                if (listener != null)
                    listener.onPromotionFailedToLoad(Promotion.this, PromotionLoadCallback.PromotionLoadError.UNDEFINED_ERROR);
                photoLoader.shutdown();
                photoLoader = null;
            }
        });

        photoLoader.load(app.getImageUrl());
    }

    private void onPhotoLoaded(String url, String tmpPath) {

        loaded = true;
        tmpImagePath = tmpPath;
        // This is also the path after a video fallback, so the type reflects what actually loaded.
        promotionType = PromotionType.PROMOTION_TYPE_IMAGE;

        if (listener != null)
            listener.onPromotionLoaded(this);
    }


    /**
     * True as soon as an app is chosen, before its media has loaded and even if loading then
     * fails.
     */
    public boolean hasPromotion()
    {
        return app != null;
    }

    /**
     * Opens PromotionActivity on the loaded app and counts the display.
     */
    public void show()
    {
        if (!loaded)
            return;

        Intent intent = new Intent(activity, PromotionActivity.class);
        // tmpImagePath is set only by the image path, so it is null for a video promotion.
        intent.putExtra("com.veldanix.EXTRA_TMP_IMAGE_PATH", tmpImagePath);
        intent.putExtra("com.veldanix.EXTRA_PACKAGE_NAME", app.getPackageName());
        intent.putExtra("com.veldanix.EXTRA_IMAGE_URL", app.getImageUrl());
        intent.putExtra("com.veldanix.EXTRA_VIDEO_URL", app.getVideoUrl());
        intent.putExtra("com.veldanix.EXTRA_HEADER_IMAGE_PATH", app.getHeaderImageUrl());
        intent.putExtra("com.veldanix.EXTRA_LOGO_IMAGE_PATH", app.getLogoImageUrl());
        intent.putExtra("com.veldanix.EXTRA_PLAY_IMAGE_PATH", app.getPlayImageUrl());
        intent.putExtra("com.veldanix.EXTRA_PROMOTION_TYPE", promotionType.GetValue());
        // Without a video resolution in the campaign, the activity's own defaults stand.
        if (app.getVideoWidth() > 0 && app.getVideoHeight() > 0) {
            intent.putExtra("com.veldanix.EXTRA_VIDEO_WIDTH", app.getVideoWidth());
            intent.putExtra("com.veldanix.EXTRA_VIDEO_HEIGHT", app.getVideoHeight());
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, 0);

        // Counted after the activity starts and stored at once, so an app stops being chosen after
        // repeat displays.
        campaign.increaseDisplayCount(activity, app);
    }

    @Override
    public void onVideoPrepared(VideoLoader loader) {

        loaded = true;
        promotionType = PromotionType.PROMOTION_TYPE_VIDEO;

        if (listener != null)
        {
            // Posted to the UI thread, matching the image path where PhotoLoader delivers on that
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onPromotionLoaded(Promotion.this);
                }
            });
        }

    }

    @Override
    public void onVideoError(VideoLoader loader, int errno)
    {
        // Both error and timeout fall back to the image, so a campaign app needs a working image
        // URL even when it has a video.
        loadImagePromotion();
    }

    @Override
    public void onVideoTimedOut(VideoLoader loader)
    {
        loadImagePromotion();
    }


    private static void loadAndShow(final Activity activity,
                                    final long videoTimeout,
                                    final String campaignLink,
                                    final PromotionLoadCallback callback,
                                    PromotionActivity.PromotionClosedCallback promoClosedCallback)
    {
        // A second call while one is running fails at once with ALREADY_IN_PROGRESS and leaves the
        // first untouched.
        if (promotion != null)
        {
            if (callback != null)
                callback.OnPromotionFailedToLoad(PromotionLoadCallback.PromotionLoadError.ALREADY_IN_PROGRESS);

            return;
        }

        promotion = new Promotion(activity, videoTimeout);
        promotion.setListener(new Listener() {
            @Override
            public void onPromotionLoaded(Promotion promo) {
                if (promo.hasPromotion()) {
                    // Listener calls arrive on the UI thread in both load paths, and runOnUiThread
                    // runs immediately there, so show runs before the callback below.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            promo.show();
                            Promotion.promotion = null;
                        }
                    });
                } else {
                    Promotion.promotion = null;
                }

                if (callback != null) {
                    // isVideo is true only when the video path loaded; an image fallback reports
                    // false.
                    callback.OnPromotionLoaded(promo.promotionType == PromotionType.PROMOTION_TYPE_VIDEO);
                }
            }

            @Override
            public void onPromotionFailedToLoad(Promotion promo, PromotionLoadCallback.PromotionLoadError errReason) {
                Log.e(TAG, "loadAndShow - onPromotionFailedToLoad");
                Promotion.promotion = null;
                if (callback != null)
                    callback.OnPromotionFailedToLoad(errReason);
            }
        });

        // Static, so each call replaces the closed callback set by the previous one.
        PromotionActivity.onPromotionClosedCallback = promoClosedCallback;

        promotion.loadCampaign(campaignLink);
    }

    public static void loadAndShow(Activity activity,
                                   PromotionLoadCallback callback,
                                   PromotionActivity.PromotionClosedCallback promoClosedCallback)
    {
        // The campaign address is built from Utils.promotionServer and this app's package name,
        // with a video timeout of 5000.
        loadAndShow(activity, 5000, Utils.promotionServer + "/crosspromo/interstitiel_android.php?app=" + Utils.getPackageName(activity), callback, promoClosedCallback);
    }



    /**
     * Outcome callback for loadAndShow: OnPromotionLoaded after show has been called, saying
     * whether the promotion was a video, or OnPromotionFailedToLoad with the reason.
     */
    public interface PromotionLoadCallback
    {
        enum PromotionLoadError
        {
            UNDEFINED_ERROR,
            ALREADY_IN_PROGRESS
        }

        void OnPromotionLoaded(boolean isVideo);
        void OnPromotionFailedToLoad(PromotionLoadError error);
    }
}
