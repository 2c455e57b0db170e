/*
 * Runnable for Podcast24934 that opens dialog 2 for one AudioItem using only the item's title and
 * description, after removing dialog 3 and ending the request.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Same result as a load with no track info. Views refresh before the fields change.
 */
final class Podcast24934EmptyTrackInfoRunnable
    implements Runnable {

    final Podcast24934 outer;

    final AudioItem item;

    Podcast24934EmptyTrackInfoRunnable(Podcast24934 podcast, AudioItem audioItem) {
        outer = podcast;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.onTrackInfoRequestFinished();
        outer.refreshViews();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // updateTrackInfo runs only after every field is assigned, so it reads this item's values
        // rather than a previous track's.
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
