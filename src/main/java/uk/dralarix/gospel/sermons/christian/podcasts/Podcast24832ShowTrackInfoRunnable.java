/*
 * Shows dialog 2 for one item without downloaded info, replacing dialog 3. Only the title and
 * description come from the item, and every other track field is blank.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24832ShowTrackInfoRunnable implements Runnable {
    final Podcast24832 podcast;
    final AudioItem item;

    Podcast24832ShowTrackInfoRunnable(Podcast24832 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast24832.resetTrackInfo(podcast);
        // closeTrackInfoDialog runs here before the fields are set, the reverse of the loaded
        // callback's order.
        Podcast24832.closeTrackInfoDialog(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast24832.applyTrackInfoFields(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
