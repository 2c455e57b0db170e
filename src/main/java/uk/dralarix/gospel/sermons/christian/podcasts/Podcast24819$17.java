/*
 * Shows dialog 2 with track info taken only from the item, leaving artist, album, year and
 * shoutcast empty.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

    final class  Podcast24819$17 implements Runnable {
        final Podcast24819 outer;
    final AudioItem item;

    Podcast24819$17(Podcast24819 podcast, AudioItem audioItem) {
        outer = podcast;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.dismissTrackInfo();
        outer.dismissAudioInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Fields are set before contentifyTrackInfo and showDialog, in the same order
        // Podcast24819$16 uses.
        outer.contentifyTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
