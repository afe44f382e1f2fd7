/*
 * Walks a feed with Android's pull parser. Each factoid element becomes a Message that is appended
 * to the caller's list, and the first attribute of the feed element is copied into the caller's
 * buffer. The input stream comes from the base class, which the constructor hands the feed URL to.
 * A Message is created at a factoid start tag, filled from its title and description children, and
 * added at the factoid end tag. Parsing stops at the feed end tag or at end of document. Any
 * failure is rethrown unchecked, so messages added before it stay in the list.
 */
package com.solveren.Weather.data.Factoid;

import android.util.Log;
import android.util.Xml;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XmlPullFeedParser extends BaseFeedParser {

    public XmlPullFeedParser(String feedUrl) {
        super(feedUrl);
    }

    @Override
    public void parse(List<Message> messages, StringBuffer sbValues) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            // auto-detect the encoding from the stream
            parser.setInput(this.getInputStream(), null);
            int eventType = parser.getEventType();
            Message currentMessage = null;
            boolean done = false;
            while (eventType != XmlPullParser.END_DOCUMENT && !done) {
                String name = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equalsIgnoreCase("feed")) {
                            // Attribute index 0 is read without checking its name, and its value
                            // is appended with no separator. A feed tag with no attributes throws
                            // here.
                            sbValues.append(parser.getAttributeValue(0));
                            Log.i("XMLPullFeedParser", parser.getAttributeName(0) +
                                    ": " + parser.getAttributeValue(0));
                        }
                        if (name.equalsIgnoreCase("factoid")) {
                            currentMessage = new Message();
                        } else if (currentMessage != null) {
                            if (name.equalsIgnoreCase("description")) {
                                // nextText consumes up to the matching end tag, so the END_TAG
                                // case never sees the closing tag of title or description.
                                currentMessage.setDescription(parser.nextText());
                            } else if (name.equalsIgnoreCase("title")) {
                                currentMessage.setTitle(parser.nextText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if (name.equalsIgnoreCase("factoid") && currentMessage != null) {
                            messages.add(currentMessage);
                        } else if (name.equalsIgnoreCase("feed")) {
                            done = true;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
