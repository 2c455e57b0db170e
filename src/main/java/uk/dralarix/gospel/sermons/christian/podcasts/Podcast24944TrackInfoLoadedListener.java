/*
 * Callback that copies a loaded TrackInfo into outer's track-info fields and shows dialog 2. Title
 * and description always come from the AudioItem, and shoutcast is always emptied.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24944TrackInfoLoadedListener implements TrackInfoCallback {
    final Podcast24944 outer;
    final AudioItem item;

    Podcast24944TrackInfoLoadedListener(Podcast24944 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null info still shows the dialog, e.g. with the item's title and description plus
        // three empty fields.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.bindTrackInfo();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoView();
        outer.showDialog(2);
    }
}
