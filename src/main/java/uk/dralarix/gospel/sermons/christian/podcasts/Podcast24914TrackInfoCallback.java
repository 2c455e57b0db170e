/*
 * Fills the track-info fields of Podcast24914 from the fetched info and the item's own title and
 * description, then shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24914TrackInfoCallback implements TrackInfoCallback {

    final Podcast24914 podcast;
    private final AudioItem item;

    Podcast24914TrackInfoCallback(Podcast24914 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(3);
        podcast.hideProgressBar();
        podcast.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from a previous track are not
        // shown.
        if(info != null) {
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
        podcast.showNotice();
        podcast.showingTrackInfo = true;
        podcast.showProgressBar();
        // The fields are all set before this call, so the dialog sees this item's values.
        podcast.showDialog(2);
    }
}
