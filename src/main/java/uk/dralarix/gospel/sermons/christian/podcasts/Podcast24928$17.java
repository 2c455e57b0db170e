/*
 * Runnable that opens the track info dialog without fetched details, using only the item's title
 * and description and leaving the other fields empty.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24928$17 implements Runnable
{
    final Podcast24928 podcast;
    final AudioItem item;

    Podcast24928$17(final Podcast24928 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast24928.access$4300(this.podcast);
        // Unlike the details callback, access$4500 runs here before the fields are filled rather
        // than after access$4000.
        Podcast24928.access$4500(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast24928.access$4000(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
