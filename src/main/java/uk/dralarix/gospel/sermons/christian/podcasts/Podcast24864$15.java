/*
 * Listener for a track-details fetch tied to one audio item of a Podcast24864 instance. Loaded
 * details are passed with that item to access$2600; an error with code -3 or -1 stores its text in
 * the instance's lastBadHtml field, and other codes are ignored.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24864$15
    implements TrackDetailsFetcher.Listener
{

    final AudioItem val$a;
    final Podcast24864 this$0;

    Podcast24864$15(Podcast24864 podcast24864, AudioItem audioitem)
    {
        this$0 = podcast24864;
        val$a = audioitem;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails details)
    {
        Podcast24864.access$2600(this$0, val$a, details);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
