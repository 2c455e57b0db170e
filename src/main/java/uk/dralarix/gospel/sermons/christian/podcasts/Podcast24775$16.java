/*
 * Callback that shows track details for one AudioItem: it removes dialog 3, fills the podcast's
 * track fields from the item and the TrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24775$16 implements TrackInfoCallback
{

    final Podcast24775 podcast;

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        Podcast24775.access$4300(podcast);
        podcast.trackTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year set to empty
        // strings rather than kept from an earlier track.
        if (trackinfo != null)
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
        Podcast24775.access$4000(podcast);
        podcast.showingTrackInfo = true;
        Podcast24775.access$4500(podcast);
        podcast.showDialog(2);
    }

    Podcast24775$16(Podcast24775 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }
}
