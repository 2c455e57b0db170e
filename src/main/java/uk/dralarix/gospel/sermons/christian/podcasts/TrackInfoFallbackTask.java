package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Shows the track dialog using only the item's title and description, with every fetched field
 * blank.
 */
final class TrackInfoFallbackTask implements Runnable {
     final Podcast24705 podcast;
      final AudioItem item;

    TrackInfoFallbackTask(Podcast24705 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast24705.resetTrackInfo(podcast);
        // Runs before the fields are assigned, unlike TrackInfoLoadListener, which runs it after
        // binding.
        Podcast24705.prepareTrackInfoDialog(podcast);
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        Podcast24705.bindTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
