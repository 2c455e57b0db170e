/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track
 * information could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24703$18
implements Runnable
{
    final Podcast24703 this$0;

    Podcast24703$18(Podcast24703 podcast24703)
    {
        this.this$0 = podcast24703;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
