/*
 * Shows the track details dialog for one AudioItem once track info arrives. It removes dialog 3,
 * fills the screen's trackInfo fields from the item and, when present, from the returned artist,
 * album and year, then shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24802$16
  implements TrackInfoCallback {

    Podcast24802$16(Podcast24802 pPodcast, AudioItem audioItem)
    {
        podcast = pPodcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        Podcast24802.access$4300(podcast);
        podcast.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank, so no values carry over from an
        // earlier track.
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
        Podcast24802.access$4000(podcast);
        podcast.showingTrackInfo = true;
        Podcast24802.access$4500(podcast);
        podcast.showDialog(2);
    }

    final Podcast24802 podcast;
    final AudioItem item;
}
