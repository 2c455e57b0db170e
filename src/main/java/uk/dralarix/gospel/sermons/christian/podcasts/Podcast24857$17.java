/*
 * Shows track info for one AudioItem without metadata. It closes dialog 3, ends the request, fills
 * title and description from the item and blanks the other fields before updating the dialog and
 * showing dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24857$17 implements Runnable {
    final Podcast24857 podcast;
    final AudioItem item;

    Podcast24857$17(Podcast24857 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.onTrackInfoRequestFinished();
        podcast.refreshViews();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoDialog();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
