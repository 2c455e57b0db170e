/*
 * Shows the track-info dialog for one audio item once its details arrive: it removes dialog 3,
 * fills the screen's track-info fields from the item and the details, marks the info as showing
 * and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24909$16 implements TrackInfoCallback {
    final AudioItem val$item;
    final Podcast24909 this$0;

    Podcast24909$16(Podcast24909 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackInfo details) {
        this$0.removeDialog(3);
        Podcast24909.access$4300(this$0);
        this$0.trackInfoTitle = this.val$item.title;
        // Null details blank the artist, album and year, so values from an earlier item never
        // carry over.
        if (details != null) {
            this$0.trackInfoArtist = details.artist;
            this$0.trackInfoAlbum = details.album;
            this$0.trackInfoYear = details.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        Podcast24909.access$4000(this$0);
        this$0.showingTrackInfo = true;
        Podcast24909.access$4500(this$0);
        this$0.showDialog(2);
    }
}
