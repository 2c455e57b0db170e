/*
 * Callback that fills the Podcast24837 track-info fields for one AudioItem and then shows dialog 2
 * after removing dialog 3. The title and description come from the item, and artist, album and
 * year come from the lookup result.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24837$16 implements TrackInfoCallback {
    final Podcast24837 this$0;
    final AudioItem val$item;

    Podcast24837$16(final Podcast24837 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.setCloseButton();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still shows the dialog, with empty strings in place of the missing fields.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showTrackURL();
        this.this$0.showingTrackInfo = true;
        this.this$0.showIcyPopup();
        this.this$0.showDialog(2);
    }
}
