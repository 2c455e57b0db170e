/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with artist,
 * album, year and shoutcast set to empty strings. It also removes dialog 3 and shows the icy popup
 * before calling showDialog(2).
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24837$17 implements Runnable {
    final Podcast24837 this$0;
    final AudioItem val$item;

    Podcast24837$17(final Podcast24837 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.setCloseButton();
        this.this$0.showIcyPopup();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showTrackURL();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
