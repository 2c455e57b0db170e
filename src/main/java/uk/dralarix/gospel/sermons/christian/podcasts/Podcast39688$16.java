/*
 * Fills the owning Podcast39688's track fields for one audio item from loaded track info, then
 * removes dialog 3 and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39688$16
implements TrackInfoCallback {
    final Podcast39688 podcast;
    final AudioItem item;

    Podcast39688$16(Podcast39688 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        Podcast39688.access$4300(this.podcast);
        this.podcast.trackTitle = this.item.title;
        // With null track info, artist, album and year become empty strings, while title and
        // description still come from the item.
        if (trackInfo != null) {
            this.podcast.trackArtist = trackInfo.artist;
            this.podcast.trackAlbum = trackInfo.album;
            this.podcast.trackYear = trackInfo.year;
        } else {
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackYear = "";
        }
        // Cleared on both paths, so no value from an earlier track carries over.
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        Podcast39688.access$4000(this.podcast);
        this.podcast.showingTrackInfo = true;
        Podcast39688.access$4500(this.podcast);
        this.podcast.showDialog(2);
    }
}
