/*
 * Closes dialog 3 on the podcast screen and shows a long toast built from the string resource
 * unable_to_get_track_info.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39686$18 implements Runnable {

        final Podcast39686 podcast;
        
        Podcast39686$18(Podcast39686 podcast) {
            this.podcast = podcast;
        }

        @Override
        public final void run() {
            podcast.removeDialog(3);
            Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
