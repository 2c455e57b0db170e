/*
 * Shows track info built only from an audio item. run removes dialog 3, clears the loading state
 * and sets the dialog state. It then fills the fields, refreshes the views, sets showingTrackInfo
 * and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24925ShowTrackInfoRunnable implements Runnable
{
    final Podcast24925 podcast;
    final AudioItem item;

    Podcast24925ShowTrackInfoRunnable(Podcast24925 activity,
                          AudioItem item) {
        this.podcast = activity;
        this.item = item;
    }

    @Override
    public final void run() {

        podcast.removeDialog(3);
        podcast.clearTrackInfoLoading();
        // This call comes before the fields are filled here, whereas
        // Podcast24925TrackInfoReadyCallback makes it after showingTrackInfo is set.
        podcast.showTrackInfoDialogState();

        // Only the item's title and description are known
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist ="";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.refreshTrackInfoViews();

        podcast.showingTrackInfo = true;

        podcast.showDialog(2);
    }
}
