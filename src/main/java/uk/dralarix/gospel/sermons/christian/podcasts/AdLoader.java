/*
 * Static entry points that screens call for banners, interstitials and per-screen cleanup; they
 * hold no state, and the only call with any effect passes control straight back to the caller.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the outside ad service: it shows no ad. A banner leaves its layout empty, and an
 * interstitial runs its action at once.
 */
public final class AdLoader {

	/**
	 * No instances; every member is static.
	 */
	private AdLoader() {
	}

	/** Would load a banner into the screen's content ad layout; shows none. */
	public static void loadBanner(final Activity activity, final LinearLayout adLayout) {
	}

	/** Would show an interstitial before the action; runs the action at once. */
	public static void showInterstitial(final Activity activity, final Runnable action) {
		// The action runs on the caller's thread before this returns, so the caller's next steps
		// happen after it; a null action throws NullPointerException.
		action.run();
	}

	/** Would restart the interstitial count when a screen is returned to; there is none. */
	public static void reset() {
	}

	/** Would release the screen's ads when it stops; there are none. */
	public static void onActivityStop(final Activity activity) {
	}
}
