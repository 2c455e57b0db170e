/*
 * Runnable that shows the held AudioItem's title and description in the owning Podcast24872 with
 * empty artist, album and year, then shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24872$17
implements Runnable {
    final Podcast24872 this$0;
    final AudioItem val$item;

    Podcast24872$17(Podcast24872 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the stream suspended without stopping before the track fields
        // change, the same order as Podcast24872$16.
        this.this$0.removeDialog(3);
        this.this$0.suspendStreamNoStop();
        this.this$0.displayViewControls();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.updateUI();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
