/*
 * Shows dialog 2 for an AudioItem with no fetched metadata. After clearing the loading state and
 * notifying a change, it fills the activity's trackInfo fields from the item's title and
 * description and blanks the rest.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24786ShowTrackInfoRunnable implements Runnable {

    private final Podcast24786 podcast;

    private final AudioItem item;

    Podcast24786ShowTrackInfoRunnable(Podcast24786 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 shows the loading state, dialog 2 the track info
        podcast.removeDialog(3);
        // Both static helpers run before the fields change, unlike the loaded callback, which
        // calls notifyTrackInfoChanged after setting them.
        Podcast24786.clearTrackInfoLoading(podcast);
        Podcast24786.notifyTrackInfoChanged(podcast);

        podcast.trackInfoTitle = item.title;
        // Empty strings, not null, are stored for artist, album, year and shoutcast.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";

        podcast.trackInfoShoutcast = "";

        podcast.trackInfoDescription = item.description;

        // This runs once every trackInfo field holds this item's values, and showingTrackInfo is
        // raised before dialog 2 is requested.
        Podcast24786.prepareTrackInfoDialog(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
