package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    /**
     * Base address of the promotion server; campaigns are asked for at
     * "<server>/crosspromo/interstitiel_android.php?app=<package>".
     */
    public static String promotionServer = "https://www.promo-host.example";

    public static String getPackageName(Activity activity)
    {
        return activity.getPackageName();
    }

    public static boolean isAppInstalled(Activity activity, String packageName)
    {
        try {
            // Flags of 0 are enough, because only whether the package exists matters.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The same URL always gives the same file in the cache directory.
     */
    static File getCacheFile(Activity activity, String url)
    {
        // Example: the URL "abc" hashes to 96354, which is 0x17862, giving "promotion-17862". A
        // negative hash gives eight hex digits and no minus sign.
        return new File(activity.getCacheDir(), "promotion-" + Integer.toHexString(url.hashCode()));
    }

    static void copyStream(InputStream is, OutputStream os) throws IOException
    {
        // Reads until end of stream. Neither stream is closed here, so the caller owns both.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1)
            os.write(buffer, 0, count);
    }

    /**
     * Null when the file is missing or can't be decoded.
     */
    static Bitmap getBitmap(String path)
    {
        return BitmapFactory.decodeFile(path);
    }

    static void openStore(Activity activity, String packageName)
    {
        // With no app to handle the market scheme, startActivity throws ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
