/*
 * Holds a campaign's list of promoted apps and keeps each app's display count in the
 * SharedPreferences file named after the host package plus ".promotion", the same file that stores
 * the GDPR choice. Keys take the form id-appId-suffix, so with the default id and an app id of
 * "abc" the count is stored under "default-abc-displayCount". synchronizeWithPreferences loads
 * stored counts into the App objects and writes back their id, package and limit.
 * increaseDisplayCount then raises one count, both in memory and on disk. App is an inner class,
 * so each instance belongs to a Campaign and is created through campaign.new App().
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Vector;

public class Campaign {
    /**
     * Kept in insertion order, which is the order Promotion scans when it picks the first eligible
     * app.
     */
    Vector<App> apps = new Vector<>();
    /**
     * Prefix for every preference key this class reads or writes; while it stays "default", two
     * campaigns with the same app ids share their counts.
     */
    String id = "default";

    public void addApp(App app)
    {
        apps.add(app);
    }

    /**
     * Returns the live vector, not a copy, so a caller that adds or removes entries changes the
     * campaign itself.
     */
    Vector<App> getApps()
    {
        return apps;
    }

    /**
     * Updates the display counts read from the preferences into all the apps contained in this campaign.
     */
    public void synchronizeWithPreferences(Activity activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        for(App app : apps)
        {
            // A missing key reads as 0, so an app never shown before starts at 0 and stays
            // eligible while its limit is above zero.
            int displayCount = prefs.getInt(id + "-" + app.getId() + "-displayCount", 0);

            app.setDisplayCount(displayCount);
            editor.putString(id + "-" + app.getId() + "-id", app.getId());
            editor.putString(id + "-" + app.getId() + "-package", app.getPackageName());
            editor.putInt(id + "-" + app.getId() + "-displayLimit", app.getDisplayLimit());
        }

        // commit writes to disk before returning, so every value set in the loop is stored when
        // this method ends.
        editor.commit();
    }

    public void increaseDisplayCount(Activity activity, App app)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);

        // Memory is raised first so the App and the stored value stay equal; for example, count 2
        // becomes 3, and with a display limit of 3 Promotion skips this app next time.
        app.setDisplayCount(app.getDisplayCount() + 1);

        SharedPreferences.Editor edits = prefs.edit();
        edits.putInt(id + "-" + app.getId() + "-displayCount", app.getDisplayCount());
        edits.commit();
    }

    /**
     * One promoted app as read from the campaign XML: its display rule (limit and count), the
     * target package, and the media URLs and video size that Promotion.show passes to
     * PromotionActivity.
     */
    public class App
    {
        private String id;
        private String packageName;
        private String imageUrl;
        private int    displayLimit;
        private int    displayCount;
        private String videoUrl;
        private String headerImageUrl;
        private String logoImageUrl;
        private String playImageUrl;
        private int    videoWidth;
        private int    videoHeight;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public int getDisplayLimit() {
            return displayLimit;
        }

        public void setDisplayLimit(int displayLimit) {
            this.displayLimit = displayLimit;
        }

        public int getDisplayCount() {
            return displayCount;
        }

        public void setDisplayCount(int displayCount) {
            this.displayCount = displayCount;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public String getHeaderImageUrl() {
            return headerImageUrl;
        }

        public void setHeaderImageUrl(String headerImageUrl) {
            this.headerImageUrl = headerImageUrl;
        }

        public String getLogoImageUrl() {
            return logoImageUrl;
        }

        public void setLogoImageUrl(String logoImageUrl) {
            this.logoImageUrl = logoImageUrl;
        }

        public String getPlayImageUrl() {
            return playImageUrl;
        }

        public void setPlayImageUrl(String playImageUrl) {
            this.playImageUrl = playImageUrl;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        public void setVideoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public void setVideoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
        }

        /**
         * Only the presence of a URL is checked; without one, Promotion goes straight to the
         * image.
         */
        public boolean hasVideo() {
            return videoUrl != null;
        }
    }
}
