/*
 * Callback that, once track info arrives, fills the owning Podcast24872's track fields from the
 * held AudioItem and the result, then refreshes the UI and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24872$16
implements TrackInfoCallback {
    final Podcast24872 this$0;
    final AudioItem val$item;

    Podcast24872$16(Podcast24872 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.suspendStreamNoStop();
        this.this$0.trackTitle = this.val$item.title;
        // A null trackInfo still leads to the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // The shoutcast field is cleared whatever the result.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.updateUI();
        this.this$0.showingTrackInfo = true;
        this.this$0.displayViewControls();
        this.this$0.showDialog(2);
    }
}
