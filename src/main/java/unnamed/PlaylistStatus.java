/*
 * Loading, expanding and saving each have an in-progress, a done and an error state; loading and
 * expanding can also be cancelled.
 */
package unnamed;

/**
 * What Podcast36750_PlaylistManager did last with the shared playlist.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
