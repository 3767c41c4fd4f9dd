/*
 * Gives each promotion test a fresh game activity set as UnityPlayer.currentActivity and a
 * PromotionServer serving a temporary folder, started before the test and stopped after it. The
 * folder starts with banner.png, and each test writes its campaign into it. waitFor turns the main
 * looper while the loader threads fetch, and storedDisplayCount reads back the counts the plug-in
 * keeps.
 */
package com.veldanix.promotion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import standin.PromotionServer;

/**
 * A game activity and the promotion server stand-in serving a folder that each test fills.
 */
public abstract class ServedPromotionBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected PromotionServer server;
    protected Activity activity;

    @Before
    public void startServer() throws Exception {
        // Each test gets its own folder, so campaigns and files never carry over between tests.
        server = new PromotionServer(folder.getRoot(), 0);
        // The field is static, so every test points it at its own server afresh.
        Utils.promotionServer = server.getAddress();
        // The path is relative, so tests must run from the project directory, where stubs/promo
        // holds the image every campaign entry points at.
        Files.copy(Paths.get("stubs/promo/banner.png"), new File(folder.getRoot(), "banner.png").toPath());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Serves the campaign for this app: each entry is "id package repeat [video]". */
    protected void serveCampaign(String... apps) throws Exception {
        StringBuilder xml = new StringBuilder("<campaign>");
        for (String app : apps) {
            // Fields split on single spaces; "clip com.game.clip 2 clip.mp4" gives id clip,
            // package com.game.clip, repeat 2 and a video at <server>/clip.mp4 with resolution
            // 720x1080, while fewer than three fields throw.
            String[] f = app.split(" ");
            xml.append("<app><id>").append(f[0]).append("</id><package>").append(f[1]).append("</package><repeat>")
                    .append(f[2]).append("</repeat><image>").append(server.getAddress()).append("/banner.png</image>");
            if (f.length > 3)
                xml.append("<video>").append(server.getAddress()).append('/').append(f[3]).append("</video><videoresolution>720x1080</videoresolution>");
            xml.append("</app>");
        }
        serveCampaignText(xml.append("</campaign>").toString());
    }

    protected void serveCampaignText(String xml) throws Exception {
        // The file is named after the game's package, which is the package the campaign request
        // carries.
        Files.write(new File(folder.getRoot(), activity.getPackageName() + ".xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    protected int storedDisplayCount(String appId) {
        return activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE)
                .getInt("default-" + appId + "-displayCount", 0);
    }

    /** Runs the main looper until done holds, while the loaders work on their own threads. */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Returns quietly after ten seconds; the test's own assertions then report what did not
        // happen.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last turn runs the tasks posted just as done became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
