package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Fills the track-info fields from the item and the result, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback {

    final Podcast24809 podcast;

    final AudioItem item;

    TrackInfoCallbackImpl(final Podcast24809 aPodcast, final AudioItem aItem) {
        this.podcast = aPodcast;
        this.item = aItem;
    }

    @Override
    public final void onTrackInfoReady(final TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty. Title and description always come
        // from the item.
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
        // The fields are updated before prepareTrackInfoDialog and showDialog so the dialog shows
        // the new values.
        podcast.updateTrackInfoFields();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
