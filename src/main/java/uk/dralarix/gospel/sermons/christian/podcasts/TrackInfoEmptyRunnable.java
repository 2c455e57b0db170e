package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Shows the track-info dialog with only the item's title and description.
 */
final class TrackInfoEmptyRunnable implements Runnable {

    final Podcast24809 podcast;

    final AudioItem item;

    TrackInfoEmptyRunnable(final Podcast24809 aPodcast, final AudioItem aItem) {
        this.podcast = aPodcast;
        this.item = aItem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        // Unlike TrackInfoCallbackImpl, this prepares the dialog before the fields are assigned.
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoFields();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
