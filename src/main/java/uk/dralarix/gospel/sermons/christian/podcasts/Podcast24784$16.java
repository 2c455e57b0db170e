/*
 * Callback that closes dialog 3 and opens dialog 2 with details for one AudioItem. Title and
 * description come from the item; artist, album and year come from the TrackInfo, or are empty
 * strings when it is null. The shoutcast field is always cleared, and showingTrackInfo is set
 * before access$4500 and showDialog(2) run.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24784$16
    implements TrackInfoCallback
{
	Podcast24784$16(Podcast24784 podcast24784, AudioItem audioitem)
    {
        podcast = podcast24784;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        Podcast24784.access$4300(podcast);
        podcast.trackInfoTitle = item.title;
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
        Podcast24784.access$4000(podcast);
        podcast.showingTrackInfo = true;
        Podcast24784.access$4500(podcast);
        podcast.showDialog(2);
    }

    final Podcast24784 podcast;
    final AudioItem item;
}
