/*
 * Runnable that removes dialog 3 and shows dialog 2 for one audio item using only its title and
 * description, with no track info involved.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39688$17
implements Runnable {
    final Podcast39688 podcast;
    final AudioItem item;

    Podcast39688$17(Podcast39688 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast39688.access$4300(this.podcast);
        Podcast39688.access$4500(this.podcast);
        this.podcast.trackTitle = this.item.title;
        // This path has no track info to read, so artist, album, year and shoutcast are all set to
        // empty strings.
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        Podcast39688.access$4000(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
