package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39668$16 implements TrackInfoCallback {
    final Podcast39668 podcast;
    final AudioItem item;
    Podcast39668$16(final Podcast39668 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    @Override
    public final void onTrackInfoReady(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.podcast.removeDialog(3);
        Podcast39668.access$4300(this.podcast);
        this.podcast.infoTitle = this.item.title;
        // Null track info leaves artist, album and comment empty rather than null. The dialog
        // still shows title and description.
        if (trackInfo != null) {
            this.podcast.infoArtist = trackInfo.artist;
            this.podcast.infoAlbum = trackInfo.album;
            this.podcast.infoComment = trackInfo.comment;
        } else {
            this.podcast.infoArtist = "";
            this.podcast.infoAlbum = "";
            this.podcast.infoComment = "";
        }
        this.podcast.infoDetails = "";
        this.podcast.infoDescription = this.item.description;
        Podcast39668.access$4000(this.podcast);
        // The flag is set before showDialog opens dialog 2.
        this.podcast.showingInfoDialog = true;
        Podcast39668.access$4500(this.podcast);
        this.podcast.showDialog(2);
    }
}
