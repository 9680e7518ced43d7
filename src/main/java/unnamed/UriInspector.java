/*
 * Static checks and extractions on Uri values: scheme tests for app and web links, the component
 * name, a dialer URI and a display name. IntentLauncher and UriConverter share the name rule.
 */
package unnamed;

import android.net.Uri;

/**
 * Tells what kind of link a URI is and reads the parts the home page screen needs from it.
 */
public final class UriInspector {

    /** The scheme of the app's own links to its screens, such as "mivorio:Rss96205". */
    public static final String COMPONENT_SCHEME = "mivorio";

    private UriInspector() {
    }

    public static boolean isComponentUri(Uri uri) {
        return uri != null && COMPONENT_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isWebUri(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * The name a URI carries: its host ("mivorio://Rss96205", "http://example.com/a"), else the
     * first part of an opaque URI ("mivorio:Rss96205").
     */
    public static String getComponentName(Uri uri) {
        String host = uri.getHost();
        if (host != null && host.length() > 0) {
            return host;
        }
        String part = uri.getSchemeSpecificPart();
        if (part == null) {
            return "";
        }
        part = part.replaceFirst("^/+", "");
        int end = part.length();
        // The name ends at the first '/' or '?', whichever comes first: "Rss96205/x?y=1" gives
        // "Rss96205".
        for (char c : new char[] {'/', '?'}) {
            int i = part.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return part.substring(0, end);
    }

    /** A tel: URI for the dialer; "tel://555" written by some pages becomes "tel:555". */
    public static Uri getPhoneUri(Uri uri) {
        String number = uri.getEncodedSchemeSpecificPart();
        // The number stays encoded, so its escapes survive parsing again; a missing part gives
        // "tel:".
        return Uri.parse("tel:" + (number == null ? "" : number.replaceFirst("^/+", "")));
    }

    /** "my_app-name" gives "My app name". */
    public static String formatDisplayName(String name) {
        if (name == null) {
            return "";
        }
        // trim runs after the replacements, so underscores and hyphens at the ends vanish too:
        // "_a_" gives "A".
        String text = name.replace('_', ' ').replace('-', ' ').trim();
        if (text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
