package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

/**
 * A {@link Runnable} that tells the user that the track info could not be got.
 */
final class Podcast24852TrackInfoErrorRunnable implements Runnable {

	final Podcast24852 owner;

	Podcast24852TrackInfoErrorRunnable(final Podcast24852 owner) {
		super();
		this.owner = owner;
	}

	/**
	 * Closes the progress dialog and shows an error message.
	 */
	@Override
	public final void run() {
		// Close the progress dialog
		owner.removeDialog(3);
		// The owner activity serves as the Toast's context, and the message stays for
		// Toast.LENGTH_LONG.
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}

}
