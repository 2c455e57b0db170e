/*
 * Fills the activity's track fields from a TrackInfo result plus the item's title and description,
 * then swaps dialog 3 for dialog 2 to show them.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24782$16 implements TrackInfoCallback
{

    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackTitle = item.title;
        // A null result blanks artist, album and year so no values from a previous track remain;
        // the shoutcast field is always blank here.
        if(trackInfo != null)
        {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // The views and flag are updated before prepareTrackInfoDialog and showDialog, so the
        // dialog opens with the new values.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Podcast24782 activity;
    final AudioItem item;

    Podcast24782$16(Podcast24782 podcast, AudioItem audioitem)
    {
        activity = podcast;
        item = audioitem;
    }
}
