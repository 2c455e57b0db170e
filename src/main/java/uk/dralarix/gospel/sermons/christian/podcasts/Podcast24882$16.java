/*
 * A callback that, once track info for one AudioItem is ready, removes dialog 3, fills the owner's
 * track fields and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24882$16 implements TrackInfoCallback {
    final Podcast24882 podcast;
    final AudioItem item;

    Podcast24882$16(Podcast24882 _pcls, AudioItem _it) {
        podcast = _pcls;
        item = _it;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast24882.access$4300(podcast);
        
        podcast.trackTitle = item.title;
        // Title and description always come from the item; artist, album and year come from
        // trackInfo, and are blank strings when it is null.
        if (trackInfo != null) {
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            podcast.trackYear = trackInfo.year;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        // The shoutcast field is always cleared for a podcast item.
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        Podcast24882.access$4000(podcast);
        podcast.trackInfoShowing = true;
        
        Podcast24882.access$4500(podcast);
        podcast.showDialog(2);
    }
}
