package uk.dralarix.gospel.sermons.christian.podcasts;

final class ShowTrackInfoRunnable implements Runnable {
    final Podcast24766 podcast;
    final AudioItem item;

    ShowTrackInfoRunnable(Podcast24766 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);

        // Unlike TrackInfoLoadedCallback, refreshDialogState runs before the fields are set and
        // while showingTrackInfo has not yet been set here. Only the item's title and description
        // are shown.
        Podcast24766.clearTrackInfo(this.podcast);
        Podcast24766.refreshDialogState(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast24766.refreshTrackInfoView(this.podcast);

        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);

    }

}
