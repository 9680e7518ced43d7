/*
 * Builds the URI for a link's intent, and the http(s) equivalent of market and vnd.youtube links.
 */
package unnamed;

import android.net.Uri;

/**
 * Gives the URI an intent needs for a link, and the web form of a link that has one.
 */
public final class UriConverter {

    private UriConverter() {
    }

    /**
     * The URI that the intent for a link is built from: the link with its scheme in lower case, as
     * intent filters match it. The callers' numbers select nothing that the code shows.
     */
    public static Uri convert(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /**
     * The web form of a link: market:// gives the store page, vnd.youtube: the video page; a web
     * URI stays. Throws IllegalArgumentException for a link that has no web form.
     */
    public static Uri toWebUri(Uri uri) {
        if (UriInspector.isWebUri(uri)) {
            return uri;
        }
        String scheme = uri.getScheme();
        if ("market".equalsIgnoreCase(scheme) && uri.getHost() != null) {
            String query = uri.getEncodedQuery();
            return Uri.parse("https://play.google.com/store/apps/" + uri.getHost()
                    + (query == null ? "" : "?" + query));
        }
        if ("vnd.youtube".equalsIgnoreCase(scheme)) {
            String id = UriInspector.getComponentName(uri);
            if (!id.isEmpty()) {
                return Uri.parse("https://www.youtube.com/watch?v=" + id);
            }
        }
        throw new IllegalArgumentException("No web form for " + uri);
    }
}
