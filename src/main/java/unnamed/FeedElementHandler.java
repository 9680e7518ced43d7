/*
 * FeedParser calls matches on every start tag and then start and end on the handlers that matched.
 * The parent is compared by local name only, and namespace "" matches only elements in no
 * namespace.
 */
package unnamed;

import org.xmlpull.v1.XmlPullParser;

/**
 * Handles one kind of element: its namespace (null for any) and local name, inside a parent with
 * the given local name (null for any parent). start sees the element's attributes, end its text.
 */
public abstract class FeedElementHandler {
    final String namespace;
    final String parent;
    final String name;

    protected FeedElementHandler(String namespace, String parent, String name) {
        this.namespace = namespace;
        this.parent = parent;
        this.name = name;
    }

    final boolean matches(String elementNamespace, String elementName, String parentName) {
        return name.equals(elementName)
                && (namespace == null || namespace.equals(elementNamespace))
                && (parent == null || parent.equals(parentName));
    }

    /**
     * Both hooks do nothing by default, so a subclass overrides only the one it needs.
     */
    protected void start(XmlPullParser parser, Object target) {
    }

    protected void end(String text, Object target) {
    }
}
