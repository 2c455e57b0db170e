package uk.dralarix.gospel.sermons.christian.podcasts;

// The Runnable to display a description without any downloaded track info
final class Podcast24863$17 implements Runnable {
    /**
     * Same result as the callback with null track info, except that here the claim is placed
     * before the fields are filled.
     */
    private final Podcast24863 podcast;
    private final AudioItem item;

    Podcast24863$17(final Podcast24863 podcast, final AudioItem currAudioItem) {
        this.podcast = podcast;
        item = currAudioItem;
    }

    @Override
    public final void run() {
        // Remove the download track info dialog
        podcast.removeDialog(3);
        // Ensure any existing claims are removed
        podcast.removeTrackInfoAndSegmentClaims();
        // Place a claim for future reference
        podcast.placeTrackInfoClaim();
        podcast.trackInfoTitle = item.title;
        // Every field besides title and description is cleared, so no value from a previous item
        // is shown.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // We  might have put up the menu options too early, so make sure we remove them if they are showing
        podcast.removeMenuOptions();
        podcast.showingTrackInfo = true;
        // Show the track info dialog
        podcast.showDialog(2);
    }
}
