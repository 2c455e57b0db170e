/*
 * Runnable that ends a track info request without details: it removes dialog 3 and shows
 * R.string.unable_to_get_track_info as a long toast, using the outer Podcast39539 as the Context.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39539$18
implements Runnable {

    final Podcast39539 this$0;
    
    Podcast39539$18(Podcast39539 podcast39539) {
        this$0 = podcast39539;
        
    }

    @Override
    public final void run() {

        // dismiss the track info progress dialog
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        
    }

}
