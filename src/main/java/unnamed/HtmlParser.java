/*
 * One left-to-right scan appends to a single StringBuilder; append and lineBreak collapse runs of
 * spaces and repeated block tags. The listener is called exactly once, with the trimmed text or
 * with the first error, and an error drops any text built so far.
 */
package unnamed;

/**
 * Turns a short piece of HTML, such as an episode's description, into plain text: tags are
 * dropped, block tags and br become line breaks, runs of white space become one space and
 * character references are decoded. A '&' that starts no reference stays as it is.
 */
public final class HtmlParser {
    /** A '<' whose tag is never closed by '>'. */
    public static final int ERROR_UNCLOSED_TAG = -1;
    /** Nothing to parse. */
    public static final int ERROR_EMPTY = -2;
    /** A character reference that names no known character. */
    public static final int ERROR_UNKNOWN_ENTITY = -3;

    public interface Listener {
        void onParsed(ParseResult result);

        /**
         * html is the input that failed, code one of the ERROR_ constants.
         */
        void onParseError(String html, int code);
    }

    private static final String[] BLOCK_TAGS = { "br", "p", "div", "li", "ul", "ol", "h1", "h2", "h3", "h4", "h5", "h6", "tr" };
    private static final String[] ENTITY_NAMES = { "amp", "lt", "gt", "quot", "apos", "nbsp" };
    /**
     * Matched to ENTITY_NAMES by index; nbsp gives a plain space so it collapses like other white
     * space.
     */
    private static final char[] ENTITY_CHARS = { '&', '<', '>', '"', '\'', ' ' };

    private HtmlParser() {
    }

    /**
     * Calls the listener before it returns.
     */
    public static void parse(String html, Listener listener) {
        // White-space-only input counts as empty too; input that is all tags, such as <p></p>, is
        // not an error and gives empty text.
        if (html == null || html.trim().length() == 0) {
            listener.onParseError(html, ERROR_EMPTY);
            return;
        }
        StringBuilder text = new StringBuilder();
        int i = 0;
        int length = html.length();
        while (i < length) {
            char c = html.charAt(i);
            if (c == '<') {
                int end = html.indexOf('>', i);
                if (end < 0) {
                    listener.onParseError(html, ERROR_UNCLOSED_TAG);
                    return;
                }
                if (isBlockTag(html.substring(i + 1, end)))
                    lineBreak(text);
                i = end + 1;
            } else if (c == '&') {
                // &amp; gives the name amp; in 'Tom & Jerry;' the name ' Jerry' holds a space, so
                // the '&' is kept, as it is when no ';' follows.
                int end = html.indexOf(';', i);
                String name = end > i + 1 ? html.substring(i + 1, end) : "";
                // \w allows letters, digits and underscore, so &foo; passes here and then fails
                // the whole parse as an unknown entity.
                if (!name.matches("#?\\w+")) {
                    append(text, c);
                    i++;
                    continue;
                }
                int decoded = decode(name);
                if (decoded < 0) {
                    listener.onParseError(html, ERROR_UNKNOWN_ENTITY);
                    return;
                }
                // A decoded space, from nbsp or &#32;, goes through append so it collapses; other
                // characters, even &#160;, are added as they are.
                if (decoded == ' ')
                    append(text, ' ');
                else
                    text.appendCodePoint(decoded);
                i = end + 1;
            } else {
                append(text, Character.isWhitespace(c) ? ' ' : c);
                i++;
            }
        }
        listener.onParsed(new ParseResult(text.toString().trim()));
    }

    private static boolean isBlockTag(String tag) {
        // '/p' and 'br/' lose their slash and 'P class=x' its attributes, giving p, br and p, so
        // closing tags break lines too.
        String name = tag.replaceAll("^/|/$", "").trim().split("[\\s/]", 2)[0].toLowerCase();
        for (String block : BLOCK_TAGS) {
            if (block.equals(name))
                return true;
        }
        return false;
    }

    /**
     * -1 when the reference names no known character.
     */
    private static int decode(String name) {
        try {
            int code = -1;
            // #x41 and #65 both give 'A'; #x with no digits or a number past int range throws and
            // gives -1.
            if (name.startsWith("#x") || name.startsWith("#X"))
                code = Integer.parseInt(name.substring(2), 16);
            else if (name.startsWith("#"))
                code = Integer.parseInt(name.substring(1));
            // Only numeric references return here, and code points above 0x10FFFF give -1; code
            // stays -1 for named ones, which fall through to the table.
            if (name.startsWith("#"))
                return Character.isValidCodePoint(code) ? code : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
        for (int i = 0; i < ENTITY_NAMES.length; i++) {
            if (ENTITY_NAMES[i].equals(name))
                return ENTITY_CHARS[i];
        }
        return -1;
    }

    private static void append(StringBuilder text, char c) {
        int last = text.length() - 1;
        // Drops a space at the very start, after a space, or after a line break.
        if (c == ' ' && (last < 0 || text.charAt(last) == ' ' || text.charAt(last) == '\n'))
            return;
        text.append(c);
    }

    private static void lineBreak(StringBuilder text) {
        int last = text.length() - 1;
        // Trailing spaces go first, so 'a <br> b' becomes a, line break, b.
        while (last >= 0 && text.charAt(last) == ' ')
            text.setLength(last--);
        if (last >= 0 && text.charAt(last) != '\n')
            text.append('\n');
    }
}
