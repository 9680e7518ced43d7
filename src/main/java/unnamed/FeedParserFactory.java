/*
 * Builds the handler list a FeedParser uses for one kind of feed. addParsers puts the item handler
 * first, whose start and end open and close an item on the FeedDatabaseUpdater, then the feed's
 * own elements, then the shared media and module elements. Every handler casts its target to
 * FeedDatabaseUpdater, so the parse target must be one. Columns filled by several elements keep
 * the first non-empty value, as setItemValue decides.
 */
package unnamed;

import org.xmlpull.v1.XmlPullParser;

import java.util.List;

/**
 * The element handlers for each kind of feed. addParsers adds a feed's item elements; with media
 * support also media:content, media:thumbnail and image enclosures; with modules also the Dublin
 * Core date and content:encoded that RSS 1.0 and many RSS 2.0 feeds use.
 */
public class FeedParserFactory {
    static final String MEDIA = "http://search.yahoo.com/mrss/";
    static final String DUBLIN_CORE = "http://purl.org/dc/elements/1.1/";
    static final String CONTENT = "http://purl.org/rss/1.0/modules/content/";

    public abstract static class Feed {
        final String namespace;
        final String item;
        /**
         * Whether this kind of feed may carry media at all; addParsers ands it with its own flag.
         */
        final boolean media;

        Feed(String namespace, String item, boolean media) {
            this.namespace = namespace;
            this.item = item;
            this.media = media;
        }

        abstract void addElements(List<FeedElementHandler> list, boolean media);
    }

    /** RSS 0.9x and 2.0: elements in no namespace, images also as enclosure. */
    public static class RssFeed extends Feed {
        public RssFeed(boolean mediaSupport) {
            // The constructor's flag becomes the feed's media flag, so an RssFeed built with false
            // gets no media handlers even when addParsers is given true.
            super("", "item", mediaSupport);
        }

        @Override
        void addElements(List<FeedElementHandler> list, boolean media) {
            // Parent item keeps channel-level title and link out of the items.
            list.add(new Text(namespace, item, "title", "title"));
            list.add(new Text(namespace, item, "link", "link"));
            list.add(new Text(namespace, item, "description", "description"));
            list.add(new Text(namespace, item, "pubDate", "pubdate"));
            // An audio enclosure fails isImage, so it never becomes the media_link.
            if (media)
                list.add(new Media(namespace, item, "enclosure", "url", "media_link"));
        }
    }

    /** RSS 0.90, RDF based. */
    public static class RdfFeed extends Feed {
        public RdfFeed() {
            this("http://my.netscape.com/rdf/simple/0.9/");
        }

        RdfFeed(String namespace) {
            // Media is true here but addElements ignores it; only the shared media handlers in
            // addParsers follow it.
            super(namespace, "item", true);
        }

        @Override
        void addElements(List<FeedElementHandler> list, boolean media) {
            list.add(new Text(namespace, item, "title", "title"));
            list.add(new Text(namespace, item, "link", "link"));
            list.add(new Text(namespace, item, "description", "description"));
        }
    }

    /** RSS 1.0: RDF with its own namespace. */
    public static class Rss10Feed extends RdfFeed {
        public Rss10Feed() {
            super("http://purl.org/rss/1.0/");
        }
    }

    public static class AtomFeed extends Feed {
        public AtomFeed() {
            super("http://www.w3.org/2005/Atom", "entry", true);
        }

        @Override
        void addElements(List<FeedElementHandler> list, final boolean media) {
            list.add(new Text(namespace, item, "title", "title"));
            list.add(new Text(namespace, item, "summary", "summary"));
            list.add(new Text(namespace, item, "content", "content"));
            list.add(new Text(namespace, item, "published", "pubdate"));
            // Both map to pubdate, and the element met first in the entry wins, whatever the order
            // of this list.
            list.add(new Text(namespace, item, "updated", "pubdate"));
            list.add(new FeedElementHandler(namespace, item, "link") {
                @Override
                protected void start(XmlPullParser parser, Object target) {
                    String rel = parser.getAttributeValue(null, "rel");
                    String href = parser.getAttributeValue(null, "href");
                    // A link with no rel or with rel alternate is the item's link, the first such
                    // one winning; an image enclosure fills media_link only with media on.
                    if (rel == null || rel.equals("alternate"))
                        ((FeedDatabaseUpdater) target).setItemValue("link", href);
                    else if (media && rel.equals("enclosure") && isImage(parser))
                        ((FeedDatabaseUpdater) target).setItemValue("media_link", href);
                }
            });
        }
    }

    public void addParsers(List<FeedElementHandler> list, Feed feed, boolean mediaSupport, boolean modules) {
        boolean media = mediaSupport && feed.media;
        // Parent null lets items match at any depth, as RSS 1.0 puts items beside the channel
        // rather than in it; endItem runs at the item's end tag, after all its children ended.
        list.add(new FeedElementHandler(feed.namespace, null, feed.item) {
            @Override
            protected void start(XmlPullParser parser, Object target) {
                ((FeedDatabaseUpdater) target).startItem();
            }

            @Override
            protected void end(String text, Object target) {
                ((FeedDatabaseUpdater) target).endItem();
            }
        });
        feed.addElements(list, media);
        if (media) {
            // Parent null so these also match inside media:group; outside an item setItemValue
            // drops them.
            list.add(new Media(MEDIA, null, "content", "url", "media_link"));
            list.add(new Media(MEDIA, null, "thumbnail", "url", "thumb"));
        }
        if (modules) {
            // Limited to the item's local name in any namespace, as FeedElementHandler compares
            // parents by name.
            list.add(new Text(DUBLIN_CORE, feed.item, "date", "pubdate"));
            list.add(new Text(CONTENT, feed.item, "encoded", "content"));
        }
    }

    /** True unless the element's type or medium names something other than an image. */
    static boolean isImage(XmlPullParser parser) {
        String type = parser.getAttributeValue(null, "type");
        String medium = parser.getAttributeValue(null, "medium");
        // Missing type and medium count as an image: type audio/mpeg or medium video gives false,
        // type image/jpeg with no medium gives true.
        return (type == null || type.startsWith("image/")) && (medium == null || medium.equals("image"));
    }

    /** An element whose text fills an item column. */
    static final class Text extends FeedElementHandler {
        private final String column;

        Text(String namespace, String parent, String name, String column) {
            super(namespace, parent, name);
            this.column = column;
        }

        @Override
        protected void end(String text, Object target) {
            ((FeedDatabaseUpdater) target).setItemValue(column, text);
        }
    }

    /** An image element whose URL attribute fills an item column. */
    static final class Media extends FeedElementHandler {
        private final String attribute;
        private final String column;

        Media(String namespace, String parent, String name, String attribute, String column) {
            super(namespace, parent, name);
            this.attribute = attribute;
            this.column = column;
        }

        @Override
        protected void start(XmlPullParser parser, Object target) {
            // Attributes are only readable at the start tag, so Media works in start; a missing
            // attribute gives null, which setItemValue ignores.
            if (isImage(parser))
                ((FeedDatabaseUpdater) target).setItemValue(column, parser.getAttributeValue(null, attribute));
        }
    }
}
