/*
 * Runnable that fills the podcast's track-info fields from the AudioItem alone, leaving artist,
 * album, year and shoutcast as empty strings, then binds them and shows dialog 2 after removing
 * dialog 3.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class InfoFallbackRunnable implements Runnable {
    final Podcast24920 podcast;
    final AudioItem item;

    InfoFallbackRunnable(Podcast24920 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        // The dialog is prepared before the fields are set here, while InfoLoadedCallback prepares
        // it only after binding.
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.bindTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
