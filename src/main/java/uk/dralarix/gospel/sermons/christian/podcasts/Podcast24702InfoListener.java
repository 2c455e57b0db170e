package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24702InfoListener implements TrackInfoTask.Listener {
    final Podcast24702 podcast;

    final AudioItem    item;

    Podcast24702InfoListener(Podcast24702 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 info) {
        podcast.removeDialog(3);
        Podcast24702.resetTrackInfo(podcast);

        podcast.trackInfoTitle = item.title;
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast24702.bindTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        Podcast24702.clearAdState(podcast);
        podcast.showDialog(2);
    }
}
