package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

// Handler runnable which displays error message that track info couldn't be retrieved
final class Podcast24884$18 implements Runnable {

	final Podcast24884 owner;
	
	Podcast24884$18(final Podcast24884 owner) {
		this.owner = owner; 
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the failure toast appears.
		owner.removeDialog(3);
		// The owner serves as the Context the toast needs.
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
}
