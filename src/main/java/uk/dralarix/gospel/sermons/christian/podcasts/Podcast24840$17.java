/*
 * Runnable that shows the track-info dialog for an item using only its title and description,
 * blanking artist, album, year and shoutcast; it matches the null-result path of
 * TrackInfoCallbackImpl, except that controls are updated before the fields change.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class ShowTrackInfoTask implements Runnable {
    
    final Podcast24840 podcast;
    
    final AudioItem item;
    
    ShowTrackInfoTask(Podcast24840 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.updateIndicatorVisibility();
        podcast.updateControls();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.setupTrackInfoDialog();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
