package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoLoadListener implements TrackInfoCallback {
     final Podcast24705 podcast;
     final AudioItem item;

    TrackInfoLoadListener(Podcast24705 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        Podcast24705.resetTrackInfo(podcast);
        podcast.trackTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            podcast.trackYear = trackInfo.year;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        Podcast24705.bindTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        Podcast24705.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
    }
}
