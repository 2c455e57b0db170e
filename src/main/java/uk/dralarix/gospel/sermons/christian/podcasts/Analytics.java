/*
 * Static hooks that other code calls to record screen views and categorized events; every call
 * returns at once with no effect and keeps no state.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.content.Context;

/**
 * Stand-in for the outside analytics service: it records and sends nothing.
 */
public final class Analytics {

	private Analytics() {
	}

	/** Would record a screen view under its name. */
	public static void trackScreen(final Context context, final String screenName) {
	}

	/** Would record an event of a category, with its action and label. */
	public static void logEvent(final String category, final String action, final String label) {
	}
}
