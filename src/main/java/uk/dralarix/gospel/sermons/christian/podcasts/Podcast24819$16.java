/*
 * Once track info for an item arrives, fills the owner's track info fields and swaps the open
 * dialogs for dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

    final class  Podcast24819$16 implements TrackInfoCallback {
        final Podcast24819 outer;
    final AudioItem item;

    Podcast24819$16(Podcast24819 podcast, AudioItem audioItem) {
        outer = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.dismissTrackInfo();
        outer.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings; title and description
        // always come from the item.
        if (null != trackInfo) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // contentifyTrackInfo runs only after every field is set, and dialog 2 is shown last.
        outer.contentifyTrackInfo();
        outer.showingTrackInfo = true;
        outer.dismissAudioInfo();
        outer.showDialog(2);
    }
}
