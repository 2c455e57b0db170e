/*
 * Two choices, read from a preference, for playing an uncached episode.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * How an episode that is not in the cache is played (the DEFAULT_PLAY_MODE preference): streamed,
 * or downloaded first and then played from the file.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
