/*
 * Downloads images on a fixed thread pool into per-URL cache files and reports each result on the
 * UI thread. load queues a task that runs downloadImage, then posts either onPhotoLoaded with the
 * cached file path or onPhotoFailedToLoad through the activity. The activity is held weakly, and
 * shutdown stops the pool from taking new work.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoLoader {
    static final String TAG = PhotoLoader.class.getSimpleName();

    public interface Listener {
        void onPhotoLoaded(String url, String photo_local_path);
        void onPhotoFailedToLoad(String url, int errCode);
    }

    /**
     * Held weakly so a queued download does not keep the activity alive.
     */
    private WeakReference<Activity> activity;
    private Listener listener;

    ExecutorService executorService;

    public PhotoLoader(Activity activity, int nThreads, Listener listener)
    {
        this.activity = new WeakReference<>(activity);
        this.listener = listener;
        executorService = Executors.newFixedThreadPool(nThreads);
    }

    void load(final String url)
    {
        executorService.submit(new Runnable() {

            @Override
            public void run() {
                final boolean ok = downloadImage(url);

                if (ok) {
                    // The same URL gives back the file downloadImage just wrote, so this path
                    // points at the fresh copy.
                    final File  tmpFile = Utils.getCacheFile(activity.get(), url);

                    // Posting to the UI thread lets listeners touch views and Promotion state
                    // without locking.
                    activity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPhotoLoaded(url, tmpFile.getAbsolutePath());
                        }
                    });
                } else {
                    activity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The error code is 1 whatever the cause of failure.
                            listener.onPhotoFailedToLoad(url, 1);
                        }
                    });
                }
            }
        });
    }

    public void shutdown()
    {
        // Tasks already queued still run; only new submissions are refused.
        executorService.shutdown();
    }

    private boolean downloadImage(String url)
    {
        boolean success = false;
        try {
            File f = Utils.getCacheFile(activity.get(), url);

            URL imageUrl = new URL(url);
            HttpURLConnection ucon = (HttpURLConnection) imageUrl.openConnection();
            // A 30 second limit applies to connecting and to each read, so a stalled server fails
            // the load instead of holding a pool thread.
            ucon.setConnectTimeout(30000);
            ucon.setReadTimeout(30000);
            ucon.setInstanceFollowRedirects(true);
            // Writes over any earlier cached copy for this URL; on an exception a partial file
            // may remain.
            try (InputStream is = ucon.getInputStream(); OutputStream os = new FileOutputStream(f)) {
                Utils.copyStream(is, os);
            }
            success = true;
        } catch (Exception ex) {
            Log.e(TAG, "Failed to download " + url);
            ex.printStackTrace();
            success = false;
        }

        return success;
    }
}
