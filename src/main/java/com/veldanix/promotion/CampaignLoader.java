package com.veldanix.promotion;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the campaign XML off the UI thread, parses it and brings its display counts up to date
 * from the preferences before reporting; the listener is called on the loading thread.
 */
public class CampaignLoader {
    static final String TAG = CampaignLoader.class.getSimpleName();

    public interface Listener {
        void onCampaignLoaded(Campaign campaign);
        void onCampaignFailedToLoad(int errCode);
    }

    private Activity activity;
    private String link;
    private Listener listener;

    public CampaignLoader(Activity activity, String link, Listener listener)
    {
        this.activity = activity;
        this.link = link;
        this.listener = listener;
    }

    /**
     * A failed fetch and an unparsable campaign both report error code 1.
     */
    public void load()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Campaign campaign = null;
                try {
                    HttpURLConnection ucon = (HttpURLConnection) new URL(link).openConnection();
                    // Both timeouts are 30 seconds, so a stalled connect or read fails the load
                    // instead of blocking this thread for good.
                    ucon.setConnectTimeout(30000);
                    ucon.setReadTimeout(30000);
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    Utils.copyStream(ucon.getInputStream(), os);
                    // The body is decoded as UTF-8, whatever charset the server declares. A parse
                    // that returns null, as for a non-numeric repeat, ends in the failure branch
                    // below.
                    campaign = new CampaignParser(os.toString("UTF-8")).parse();
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to load " + link);
                    ex.printStackTrace();
                }

                if (campaign == null) {
                    listener.onCampaignFailedToLoad(1);
                } else {
                    // Counts are synchronized only for a campaign that loaded, and always before
                    // the listener sees it.
                    campaign.synchronizeWithPreferences(activity);
                    listener.onCampaignLoaded(campaign);
                }
            }
        }).start();
    }
}
