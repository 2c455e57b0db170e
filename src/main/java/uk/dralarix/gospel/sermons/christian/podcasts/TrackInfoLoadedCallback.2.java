package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Podcast24766 podcast;
    final AudioItem item;

    TrackInfoLoadedCallback(Podcast24766 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.podcast.removeDialog(3);

        Podcast24766.clearTrackInfo(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year stay empty. Title and description always come
        // from the item.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        }
        else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast24766.refreshTrackInfoView(this.podcast);

        this.podcast.showingTrackInfo = true;
        // showingTrackInfo is set before refreshDialogState, so the refresh sees it as true.
        Podcast24766.refreshDialogState(this.podcast);
        this.podcast.showDialog(2);

    }

}
