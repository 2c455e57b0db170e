/*
 * Handles the result of a TrackInfo load for one AudioItem on Podcast24786. It fills the
 * activity's trackInfo fields, taking artist, album and year from the TrackInfo when one arrives,
 * then prepares the dialog, sets the flag, notifies the change and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24786TrackInfoLoadedCallback implements TrackInfoCallback {

    private final Podcast24786 podcast;

    private final AudioItem item;

    Podcast24786TrackInfoLoadedCallback(Podcast24786 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 shows the loading state, dialog 2 the track info
        podcast.removeDialog(3);
        Podcast24786.clearTrackInfoLoading(podcast);

        podcast.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, while title and description always come from
        // the item; for example, a null result for an item titled "Psalm 23" gives that title with
        // empty artist, album and year.
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }

        // Shoutcast is blanked on both paths.
        podcast.trackInfoShoutcast = "";

        podcast.trackInfoDescription = item.description;

        Podcast24786.prepareTrackInfoDialog(podcast);
        podcast.showingTrackInfo = true;
        // Unlike the runnable, this callback calls notifyTrackInfoChanged only after
        // showingTrackInfo is true.
        Podcast24786.notifyTrackInfoChanged(podcast);
        podcast.showDialog(2);
    }
}
