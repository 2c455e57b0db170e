/*
 * When metadata arrives for one AudioItem, fills the Podcast24857 track-info fields and swaps
 * dialog 3 for dialog 2. Title and description come from the item, while artist, album and year
 * come from the metadata, or are blank when it is null. updateTrackInfoDialog runs only after
 * every field is set.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24857$16 implements TrackInfoCallback {
    final Podcast24857 podcast;
    final AudioItem item;

    Podcast24857$16(Podcast24857 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo metadata) {
        podcast.removeDialog(3);
        podcast.onTrackInfoRequestFinished();
        podcast.trackInfoTitle = item.title;
        if (metadata != null) {
            podcast.trackInfoArtist = metadata.artist;
            podcast.trackInfoAlbum = metadata.album;
            podcast.trackInfoYear = metadata.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoDialog();
        podcast.showingTrackInfo = true;
        podcast.refreshViews();
        podcast.showDialog(2);
    }
}
