/*
 * FeedParser throws it with the XML parser's exception as cause.
 */
package unnamed;

/**
 * The feed could not be read as XML.
 */
public class FeedParseException extends Exception {
    public FeedParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
