/*
 * Shows the track info dialog for an item with no fetched details: only the title and description
 * come from the item, and every other field is blanked.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24782$17 implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Podcast24782 activity;
    final AudioItem item;

    Podcast24782$17(Podcast24782 podcast, AudioItem audioitem)
    {
        activity = podcast;
        item = audioitem;
    }
}
