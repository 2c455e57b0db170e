package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Shows only the item's title and description. Every tag field is blank.
 */
final class ShowTrackInfoTask implements Runnable {
    final Podcast24838 podcast;
    final AudioItem item;

    ShowTrackInfoTask(Podcast24838 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast24838.resetTrackInfo(podcast);
        // The view is refreshed before the fields are filled. populateTrackInfo then shows the new
        // values.
        Podcast24838.refreshTrackInfoView(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast24838.populateTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
