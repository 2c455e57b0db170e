/*
 * Runnable that shows dialog 2 for an AudioItem with only its title and description, leaving
 * artist, album, year and Shoutcast empty. Unlike the callback path, it calls
 * prepareTrackInfoDialog before the fields are filled.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24699$17 implements Runnable {
    final Podcast24699 podcast;
    final AudioItem item;

    Podcast24699$17(Podcast24699 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void run() {
        podcast.removeDialog(3);
        Podcast24699.clearTrackInfoState(podcast);
        Podcast24699.prepareTrackInfoDialog(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast24699.updateTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
