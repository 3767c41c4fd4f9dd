/*
 * Checks CampaignParser on campaign XML strings under Robolectric, with no server or activity:
 * every field of an app element, an app without video, an empty element amid indentation, and a
 * bad repeat value.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignParserTest {

    @Test
    public void eachFieldOfAnAppIsRead() {
        Campaign campaign = new CampaignParser("<campaign>"
                + "<app><id>a1</id><package>com.game.one</package><repeat>3</repeat><image>http://h/i.png</image>"
                + "<video>http://h/v.mp4</video><headerimage>http://h/h.png</headerimage><logoimage>http://h/l.png</logoimage>"
                + "<playimage>http://h/p.png</playimage><videoresolution>1280X720</videoresolution></app>"
                + "<app><id>a2</id><package>com.game.two</package><repeat>1</repeat><image>http://h/j.png</image></app>"
                + "</campaign>").parse();

        assertEquals(2, campaign.getApps().size());
        Campaign.App app = campaign.getApps().get(0);
        assertEquals("a1", app.getId());
        assertEquals("com.game.one", app.getPackageName());
        // The repeat element becomes the display limit.
        assertEquals(3, app.getDisplayLimit());
        assertEquals("http://h/i.png", app.getImageUrl());
        assertEquals("http://h/v.mp4", app.getVideoUrl());
        assertEquals("http://h/h.png", app.getHeaderImageUrl());
        assertEquals("http://h/l.png", app.getLogoImageUrl());
        assertEquals("http://h/p.png", app.getPlayImageUrl());
        // The videoresolution value "1280X720" is split at the X into width 1280 and height 720.
        assertEquals(1280, app.getVideoWidth());
        assertEquals(720, app.getVideoHeight());
        assertTrue(app.hasVideo());

        Campaign.App second = campaign.getApps().get(1);
        assertEquals("com.game.two", second.getPackageName());
        // An app with no video element reports no video.
        assertFalse(second.hasVideo());
    }

    @Test
    public void anEmptyFieldAfterIndentationStaysEmpty() {
        Campaign campaign = new CampaignParser("<campaign>\n  <app>\n    <id>a</id>\n    <package>com.game.one</package>\n"
                + "    <repeat>1</repeat>\n    <image>http://h/i.png</image>\n    <video></video>\n  </app>\n</campaign>").parse();

        // The indentation is whitespace text between tags; the empty video element must still read
        // as empty and not as that whitespace, or hasVideo would turn true.
        assertFalse(campaign.getApps().get(0).hasVideo());
    }

    @Test
    public void aNonNumericRepeatFailsTheWholeParse() {
        // One non-numeric repeat makes parse return null for the whole campaign, which
        // CampaignLoader then reports as failure code 1.
        assertNull(new CampaignParser("<campaign><app><id>a</id><repeat>many</repeat></app></campaign>").parse());
    }
}
