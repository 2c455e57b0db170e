/*
 * Callback that fills the screen's track fields from the item and, when present, the track info,
 * then refreshes them, marks track info as showing and shows dialog 2 after removing dialog 3.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24932$16 implements TrackInfoCallback
{

    Podcast24932$16(Podcast24932 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        podcast.dismissLoading();
        podcast.trackTitle = item.title;
        // When there is no track info, artist, album and year are set to empty strings so values
        // from an earlier track are not kept.
        if(trackinfo != null)
        {
            podcast.trackArtist = trackinfo.artist;
            podcast.trackAlbum = trackinfo.album;
            podcast.trackYear = trackinfo.year;
        } else
        {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.refreshTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfo();
        podcast.showDialog(2);
    }

    final Podcast24932 podcast;
    final AudioItem item;
}
