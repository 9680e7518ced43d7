/*
 * Renaming a constant changes which stored setting value it matches.
 */
package unnamed;

/**
 * How Play starts an episode that isn't in the cache: streamed from its URL, or downloaded and
 * then played. The names are the values of the DEFAULT_PLAY_MODE setting.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
