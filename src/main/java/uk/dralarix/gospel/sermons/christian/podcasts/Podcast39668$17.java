package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39668$17 implements Runnable {
    final Podcast39668 podcast;
    final AudioItem item;
    Podcast39668$17(final Podcast39668 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    @Override
    public final void run() {
        // Dialog 3 is closed before dialog 2 opens.
        this.podcast.removeDialog(3);
        Podcast39668.access$4300(this.podcast);
        Podcast39668.access$4500(this.podcast);
        this.podcast.infoTitle = this.item.title;
        this.podcast.infoArtist = "";
        this.podcast.infoAlbum = "";
        this.podcast.infoComment = "";
        this.podcast.infoDetails = "";
        this.podcast.infoDescription = this.item.description;
        Podcast39668.access$4000(this.podcast);
        this.podcast.showingInfoDialog = true;
        this.podcast.showDialog(2);
    }
}
