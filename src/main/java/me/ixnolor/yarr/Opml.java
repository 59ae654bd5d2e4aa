/*
 * Converts between OPML feed lists and the app's objects. read walks an OPML stream one
 * pull-parser event at a time and collects an Outline for each usable rss outline. write streams a
 * list of Subscriptions out as an indented OPML 2.0 document. Both use the same tag and attribute
 * constants, so a file written here carries every attribute read looks for.
 */
package me.ixnolor.yarr;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import me.ixnolor.yarr.object.Outline;
import me.ixnolor.yarr.object.Subscription;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Opml {

    private static final String VALUE_XML_ENCODING = "UTF-8";

    private static final String TAG_OPML = "opml";
    private static final String TAG_HEAD = "head";
    private static final String TAG_BODY = "body";
    private static final String TAG_TITLE = "title";
    private static final String TAG_OUTLINE = "outline";

    private static final String ATTRIBUTE_OPML_VERSION = "version";
    private static final String VALUE_OPML_VERSION = "2.0";

    private static final String ATTRIBUTE_OUTLINE_TEXT = "text";
    private static final String ATTRIBUTE_OUTLINE_TITLE = "title";
    private static final String ATTRIBUTE_OUTLINE_TYPE = "type";
    private static final String VALUE_OUTLINE_TYPE = "rss";
    private static final String ATTRIBUTE_OUTLINE_XML_URL = "xmlUrl";

    public static List<Outline> read(InputStream stream)
            throws XmlPullParserException, IOException {

        List<Outline> outlines = new ArrayList<>();

        // Outlines count only after an opml start tag has been seen, so outline elements before it
        // are ignored.
        boolean opmlEntered = false;

        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect the charset from the stream itself.
        parser.setInput(stream, null);

        // nextTag moves to the first start tag and throws if non-whitespace text comes before it.
        parser.nextTag();
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {

            // getName is null for text and other non-tag events, which are passed over.
            String name = parser.getName();

            if (name != null) {

                if (parser.getEventType() == XmlPullParser.START_TAG) {

                    if (name.equals(TAG_OPML)) {

                        opmlEntered = true;

                    } else if (opmlEntered && name.equals(TAG_OUTLINE)) {

                        String type = parser.getAttributeValue(null, ATTRIBUTE_OUTLINE_TYPE);

                        // The match ignores case, so type="RSS" also counts. Outlines with no type
                        // are skipped, but the loop still visits their child events, so feeds
                        // nested inside them are found.
                        if (type != null && type.toLowerCase().equals(VALUE_OUTLINE_TYPE)) {

                            String title = parser.getAttributeValue(null, ATTRIBUTE_OUTLINE_TITLE);

                            // The title falls back to text, so an outline with only text="News"
                            // becomes an Outline titled News.
                            if (title == null) {

                                title = parser.getAttributeValue(null, ATTRIBUTE_OUTLINE_TEXT);
                            }

                            String url = parser.getAttributeValue(null, ATTRIBUTE_OUTLINE_XML_URL);

                            // Entries missing a name or an xmlUrl are dropped without an error.
                            if (title != null && url != null) {

                                Outline outline = new Outline();
                                outline.setTitle(title);
                                outline.setLink(url);
                                outlines.add(outline);
                            }
                        }
                    }
                }
            }

            // Advancing one event at a time visits nested outlines in document order.
            parser.next();
        }

        return outlines;
    }

    public static void write(String title, List<Subscription> subscriptions, Writer writer)
            throws IOException {

        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(writer);
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        // Passing false writes standalone="no" in the XML declaration.
        serializer.startDocument(VALUE_XML_ENCODING, false);
        serializer.startTag(null, TAG_OPML);
        serializer.attribute(null, ATTRIBUTE_OPML_VERSION, VALUE_OPML_VERSION);

        serializer.startTag(null, TAG_HEAD);
        serializer.startTag(null, TAG_TITLE);
        serializer.text(title);
        serializer.endTag(null, TAG_TITLE);
        serializer.endTag(null, TAG_HEAD);

        serializer.startTag(null, TAG_BODY);

        for (int i = 0; i < subscriptions.size(); i++) {

            Subscription subscription = subscriptions.get(i);

            serializer.startTag(null, TAG_OUTLINE);
            // The subscription name fills both text and title, so read takes it from title.
            serializer.attribute(null, ATTRIBUTE_OUTLINE_TEXT, subscription.getName());
            serializer.attribute(null, ATTRIBUTE_OUTLINE_TITLE, subscription.getName());
            serializer.attribute(null, ATTRIBUTE_OUTLINE_TYPE, VALUE_OUTLINE_TYPE);
            serializer.attribute(null, ATTRIBUTE_OUTLINE_XML_URL, subscription.getLink());
            serializer.endTag(null, TAG_OUTLINE);
        }

        serializer.endTag(null, TAG_BODY);

        serializer.endTag(null, TAG_OPML);
        // endDocument closes any open tags and flushes the output. The writer itself is left open.
        serializer.endDocument();
    }
}
