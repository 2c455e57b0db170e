/*
 * Runnable that removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24851$18 implements Runnable {
    final Podcast24851 owner;

    Podcast24851$18(final Podcast24851 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
