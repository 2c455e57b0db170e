/*
 * Lists the states of a playlist manager: loading, expanding and saving each have a running state
 * and end states for success, error and cancel, and FRESH, STALE and NOT_FOUND end a load.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * The state of a podcast's playlist manager (PodcastN_PlaylistManager). The manager stores it by
 * name in its shared preferences, so that screens can read it while the service is not running,
 * and sends it by name in its ERROR broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** The saved playlist was loaded and is younger than the age asked for. */
    FRESH,
    /** The saved playlist is older than the age asked for, so it was not used. */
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
