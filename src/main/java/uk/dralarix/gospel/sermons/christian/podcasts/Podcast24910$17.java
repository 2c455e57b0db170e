/*
 * Shows track info for an item without any tag: removes dialog 3, takes title and description from
 * the item, blanks every other trackInfo field, sets showingTrackInfo and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24910$17 implements Runnable {
    final Podcast24910 podcast;
    final AudioItem item;

    Podcast24910$17(Podcast24910 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);

        Podcast24910.access$4300(podcast);
        Podcast24910.access$4500(podcast);

        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        Podcast24910.access$4000(podcast);
        podcast.showingTrackInfo = true;

        podcast.showDialog(2);
    }

}
