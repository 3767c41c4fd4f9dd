/*
 * Turns campaign XML text into a Campaign with a pull parser, walking the events in one pass. Each
 * <app> start tag opens a new App, and the latest text event is held in a local buffer. Each known
 * end tag (id, repeat, image, package, video, headerimage, logoimage, playimage, videoresolution)
 * stores that buffer into the current App, and </app> adds the App to the campaign. Any exception,
 * such as a bad number or a malformed resolution, stops parsing and makes parse return null, so a
 * caller gets either a whole campaign or nothing.
 */
package com.veldanix.promotion;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CampaignParser {

    /**
     * The raw XML text given at construction; parse reads it but never changes it.
     */
    String content;

    public CampaignParser(String content)
    {
        this.content = content;
    }

    public Campaign parse()
    {
        Campaign campaign = null;

        try {
            campaign = new Campaign();

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();

            InputStream targetStream = new ByteArrayInputStream(content.getBytes("UTF-8"));


            xpp.setInput(targetStream, "UTF-8");

            int eventType = xpp.getEventType();
            Campaign.App app = null;
            // This local shadows the field of the same name, so from here on content means the
            // text of the current element, not the XML source.
            String content = null;
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch(eventType)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                    {
                        // Any other start tag is ignored; fields are matched on their end tags.
                        // Text before a start tag is not the element's own, so it is dropped.
                        content = null;
                        if (xpp.getName().equals("app"))
                            app = campaign.new App();
                    }
                    break;
                    case XmlPullParser.TEXT:
                    {
                        // Whitespace between tags is also a TEXT event; the next start tag clears
                        // it, so a field element with no text of its own stays empty.
                        content = xpp.getText();
                    }
                    break;
                    case XmlPullParser.END_TAG:
                    {
                        if (xpp.getName().equals("app"))
                        {
                            assert (app != null);
                            campaign.addApp(app);
                            app = null;
                        } else if (xpp.getName().equals("id"))
                        {
                            // With assertions off, an id tag outside an <app> element throws
                            // NullPointerException at the setter, and the catch below turns that
                            // into a null campaign.
                            assert (app != null && content != null);

                            app.setId(content);
                            content = null;
                        }
                        else if (xpp.getName().equals("repeat"))
                        {
                            assert(app != null && content != null);

                            // repeat is the display limit; text that is not a plain integer, such
                            // as "3 " with a trailing space, makes parseInt throw and fails the
                            // whole campaign.
                            app.setDisplayLimit(Integer.parseInt(content));
                            content = null;
                        }
                        else if (xpp.getName().equals("image"))
                        {
                            assert(app != null && content != null);

                            app.setImageUrl(content);
                            content = null;
                        }
                        else if (xpp.getName().equals("package"))
                        {
                            assert(app != null && content != null);

                            app.setPackageName(content);
                            content = null;
                        }
                        else if (xpp.getName().equals("video"))
                        {
                            assert(app != null && content != null);

                            app.setVideoUrl(content);
                            content = null;
                        }
                        else if (xpp.getName().equals("headerimage"))
                        {
                            assert(app != null && content != null);

                            app.setHeaderImageUrl(content);
                            content = null;
                        }
                        else if (xpp.getName().equals("logoimage"))
                        {
                            assert(app != null && content != null);

                            app.setLogoImageUrl(content);
                            content = null;
                        }
                        else if (xpp.getName().equals("playimage"))
                        {
                            assert(app != null && content != null);

                            app.setPlayImageUrl(content);
                            content = null;
                        }
                        else if (xpp.getName().equals("videoresolution"))
                        {
                            assert(app != null && content != null);

                            // For example, "1280X720" becomes "1280x720" and splits into "1280"
                            // and "720", giving width 1280 and height 720; text with no x leaves
                            // one part, so the index 1 access throws and the parse fails.
                            content = content.toLowerCase();

                            String[] whSplit = content.split("x");
                            app.setVideoWidth(Integer.parseInt(whSplit[0]));
                            app.setVideoHeight(Integer.parseInt(whSplit[1]));
                            content = null;
                        }
                    }
                    break;
                }

                // next returns END_DOCUMENT once the input is used up, which ends the loop.
                eventType = xpp.next();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // A failure discards the partly built campaign rather than returning the apps read so
            // far.
            campaign = null;
        }

        return campaign;
    }
}
