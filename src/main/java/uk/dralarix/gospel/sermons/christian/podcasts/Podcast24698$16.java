/*
 * Callback that, once track info for an AudioItem arrives, removes dialog 3, fills the
 * Podcast24698 track-info fields and opens dialog 2. The fields are set only after
 * clearTrackInfoState, so the clear cannot wipe them; title and description always come from the
 * item, artist, album and year come from the TrackInfo or become empty strings when it is null,
 * and the Shoutcast field is always emptied.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24698$16 implements TrackInfoCallback {
    final Podcast24698 podcast;
    final AudioItem item;

    Podcast24698$16(Podcast24698 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast24698.clearTrackInfoState(podcast);
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast24698.updateTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        Podcast24698.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
    }
}
