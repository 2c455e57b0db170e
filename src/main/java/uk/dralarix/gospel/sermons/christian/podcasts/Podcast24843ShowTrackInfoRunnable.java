/*
 * Fallback that fills the Podcast24843 track info fields from the AudioItem alone, with no fetched
 * info, then refreshes the views and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Show track info task for Podcast24843
 */
final class Podcast24843ShowTrackInfoRunnable implements Runnable {
    final Podcast24843 podcast;
    final AudioItem item;
    Podcast24843ShowTrackInfoRunnable(Podcast24843 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    @Override
    public final void run() {
        // No track info to show, just show what we can
        podcast.removeDialog(3);
        Podcast24843.resetTrackInfo(podcast);
        Podcast24843.dismissTrackInfoProgress(podcast);
        // Only the item's own title and description are known here, so artist, album, year and
        // shoutcast are set to empty strings.
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast24843.refreshTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
