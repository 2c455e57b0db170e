/*
 * Runs when track info can't be fetched. It closes the progress dialog and shows a long toast
 * instead of the track info dialog.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

    final class Podcast24922$18 implements Runnable {
    	final Podcast24922 podcast;

    	Podcast24922$18(Podcast24922 podcast) {
    		this.podcast = podcast;
    	}

    	@Override
    	public final void run() {
    		// dialog 3: getting track info
    		podcast.removeDialog(3);
    		// The podcast is used as the toast's Context, so Podcast24922 must be a Context; the
    		// message comes from a string resource.
    		android.widget.Toast.makeText(
			                              podcast,
			                              R.string.unable_to_get_track_info,
			                              android.widget.Toast.LENGTH_LONG
            ).show();
    	}
    };
