/*
 * Runnable that removes dialog 3 and shows dialog 2 for one AudioItem, filling only its title and
 * description and leaving artist, album, year and shoutcast empty.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24793$17 implements Runnable {
    final Podcast24793 podcast;
    final AudioItem item;

    Podcast24793$17(Podcast24793 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast24793.clearTrackInfoState(podcast);

        // Here, unlike the load listener, the dialog is prepared before the fields are filled and
        // before showingTrackInfo is set.
        Podcast24793.prepareTrackInfoDialog(podcast);

        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        Podcast24793.updateTrackInfoUi(podcast);

        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
