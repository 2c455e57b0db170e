/*
 * Runnable that shows dialog 2 with track info built from the AudioItem alone: title and
 * description are copied, while artist, album, year and shoutcast are set to empty strings.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24944TrackInfoFallbackTask implements Runnable {
    final Podcast24944 outer;
    final AudioItem item;

    Podcast24944TrackInfoFallbackTask(Podcast24944 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoView();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Called only after all six fields are assigned, and before the flag and showDialog(2).
        outer.bindTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
