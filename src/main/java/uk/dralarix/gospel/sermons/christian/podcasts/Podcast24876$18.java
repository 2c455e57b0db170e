/*
 * Runnable that removes dialog 3 and shows a long Toast with the unable_to_get_track_info string,
 * so the user gets a failure message instead of track details.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24876$18 implements Runnable {
    final Podcast24876 owner;

    Podcast24876$18(Podcast24876 podcast24876) {
        this.owner = podcast24876;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
