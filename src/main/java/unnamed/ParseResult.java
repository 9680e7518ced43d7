/*
 * Immutable holder for HtmlParser's one result, the plain text, which is set only in the
 * constructor.
 */
package unnamed;

/**
 * What HtmlParser made of a piece of HTML.
 */
public final class ParseResult {
    /** The HTML as plain text: tags dropped, entities decoded, block tags as line breaks. */
    public final String text;

    public ParseResult(String text) {
        this.text = text;
    }
}
