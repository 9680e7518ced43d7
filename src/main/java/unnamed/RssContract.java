package unnamed;

import android.net.Uri;

/**
 * The feed store's URIs: one table of channels (one row per feed URL) and one of their items.
 */
public final class RssContract {
    /**
     * This must match the authority the provider is declared with, or these URIs resolve to no
     * provider.
     */
    public static final String AUTHORITY = "com.mivorio.dev483435.app956671.rss";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private RssContract() {
    }

    public static final class Channels {
        public static final String TABLE = "channels";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE);

        private Channels() {
        }
    }

    public static final class Items {
        public static final String TABLE = "items";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE);

        private Items() {
        }
    }
}
