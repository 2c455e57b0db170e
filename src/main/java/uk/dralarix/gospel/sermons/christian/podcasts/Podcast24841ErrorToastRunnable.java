/*
 * When run, removes the owner's dialog with id 3 and shows a long toast saying the track
 * information could not be obtained.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24841ErrorToastRunnable implements Runnable {
        final Podcast24841 owner;
        Podcast24841ErrorToastRunnable(Podcast24841 owner) {
            this.owner = owner;
        }
        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
        
    };
