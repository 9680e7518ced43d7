/*
 * Keeps three parallel stacks with one entry per open element: its local name, the handlers that
 * matched it and its text so far. A start tag calls the matching handlers' start and pushes; text
 * goes to the innermost element; an end tag pops and calls end with the trimmed text. Each
 * element's text holds only its own direct text, not its children's.
 */
package unnamed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an XML feed and hands each element to the handlers that match it. Setting running to
 * false stops a parse at the next element.
 */
public class FeedParser<T> {
    /**
     * Volatile so a stop set on another thread is seen; once stopped, elements still open get no
     * end call.
     */
    public volatile boolean running = true;
    private final FeedElementHandler[] handlers;

    public FeedParser(FeedElementHandler[] handlers) {
        this.handlers = handlers;
    }

    public void parse(InputStream stream, T target) throws FeedParseException, IOException {
        List<String> names = new ArrayList<String>();
        List<List<FeedElementHandler>> open = new ArrayList<List<FeedElementHandler>>();
        List<StringBuilder> texts = new ArrayList<StringBuilder>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing makes getName the local name and getNamespace the URI, so
            // media:content arrives as content in the media namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(stream, null);
            int event = parser.getEventType();
            while (running && event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // The parent is the local name of the enclosing element, null at the root.
                    String parent = names.isEmpty() ? null : names.get(names.size() - 1);
                    List<FeedElementHandler> matched = new ArrayList<FeedElementHandler>();
                    for (FeedElementHandler handler : handlers) {
                        if (handler.matches(parser.getNamespace(), parser.getName(), parent)) {
                            matched.add(handler);
                            handler.start(parser, target);
                        }
                    }
                    names.add(parser.getName());
                    open.add(matched);
                    texts.add(new StringBuilder());
                } else if (event == XmlPullParser.TEXT) {
                    if (!texts.isEmpty())
                        texts.get(texts.size() - 1).append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    int last = names.size() - 1;
                    String text = texts.remove(last).toString().trim();
                    names.remove(last);
                    for (FeedElementHandler handler : open.remove(last))
                        handler.end(text, target);
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            throw new FeedParseException(e.getMessage(), e);
        }
    }
}
