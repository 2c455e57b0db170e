/*
 * Callback that removes dialog 3 when track info arrives, fills the owner's track-info fields for
 * the captured item and then shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24942$16
    implements TrackInfoCallback
{

    final Podcast24942 podcast;
    final AudioItem item;

    Podcast24942$16(Podcast24942 outer, AudioItem audioitem)
    {
        podcast = outer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        Podcast24942.resetTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        // Title and description always come from the item; artist, album and year come from the
        // track info, or become empty strings when it is null.
        if(trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast24942.refreshTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        // Here the dialog is prepared only after the fields are set and the views refreshed.
        Podcast24942.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
    }
}
