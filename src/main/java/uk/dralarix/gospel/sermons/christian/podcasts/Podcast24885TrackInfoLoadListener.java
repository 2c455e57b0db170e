/*
 * Turns a loaded TrackInfo into the podcast's track-info fields and opens dialog 2. The title and
 * description always come from the audio item. Artist, album and year come from the TrackInfo when
 * one is given, and shoutcast is always cleared.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24885TrackInfoLoadListener implements TrackInfoCallback {
    private final AudioItem item;

    private final Podcast24885 podcast;

    public Podcast24885TrackInfoLoadListener(Podcast24885 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        podcast.removeDialog(3);
        podcast.hideLoadingState();
        podcast.trackInfoTitle = item.title;
        // With a null info, artist, album and year become empty strings, so values from an earlier
        // track are not left behind. For example, an item titled T with a null info ends with
        // title T and three empty fields.
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.resetTrackInfoDialog();
        podcast.showDialog(2);
    }
}
