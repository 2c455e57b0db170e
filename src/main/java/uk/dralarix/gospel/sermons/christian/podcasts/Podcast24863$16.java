package uk.dralarix.gospel.sermons.christian.podcasts;

// Callback that shows the track information obtained for an audio item
final class Podcast24863$16 implements TrackInfoCallback {
    /**
     * Shows the fields from the downloaded info when present, otherwise only the item's title and
     * description.
     */
    private final Podcast24863 podcast;
    private final AudioItem item;

    Podcast24863$16(final Podcast24863 podcast, final AudioItem currAudioItem) {
        this.podcast = podcast;
        item = currAudioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Remove the download track info dialog
        podcast.removeDialog(3);

        // Ensure any existing claims are removed
        podcast.removeTrackInfoAndSegmentClaims();

        // The title and description always come from the audio item, even when trackInfo supplies
        // other fields.
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        }
        else {
            // Fields are cleared rather than left as they were, so nothing from an earlier item
            // appears in the dialog.
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // We  might have put up the menu options too early, so make sure we remove them if they are showing
        podcast.removeMenuOptions();
        // Set before placing the claim and showing the dialog, matching the order in which the
        // info is built up.
        podcast.showingTrackInfo = true;
        podcast.placeTrackInfoClaim();
        // Show the track info dialog
        podcast.showDialog(2);
    }
}
