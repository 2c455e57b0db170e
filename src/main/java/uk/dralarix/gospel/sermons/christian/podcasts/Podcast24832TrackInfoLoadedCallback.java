/*
 * Fills the track fields for one item from a loaded TrackInfo, then swaps dialog 3 for dialog 2.
 * The shoutcast field is always blank.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24832TrackInfoLoadedCallback implements TrackInfoCallback {
    final Podcast24832 podcast;
    final AudioItem item;

    Podcast24832TrackInfoLoadedCallback(Podcast24832 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        podcast.removeDialog(3);
        Podcast24832.resetTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        // On null, artist, album and year become empty strings, and the dialog still opens with
        // the item's title and description.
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
        Podcast24832.applyTrackInfoFields(podcast);
        podcast.showingTrackInfo = true;
        // This call comes after every field is set, the reverse of the order in the item-only
        // runnable.
        Podcast24832.closeTrackInfoDialog(podcast);
        podcast.showDialog(2);
    }
}
