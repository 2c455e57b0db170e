/*
 * Opens the same track-info dialog without fetched details: dialog 3 is removed, title and
 * description come from the item, every other field is blanked, and dialog 2 is shown.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24909$17 implements Runnable {
    final AudioItem val$item;
    final Podcast24909 this$0;

    Podcast24909$17(Podcast24909 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Podcast24909.access$4300(this$0);
        // Unlike the details callback, this one calls access$4500 before the fields are filled and
        // before showingTrackInfo is set.
        Podcast24909.access$4500(this$0);
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        Podcast24909.access$4000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
