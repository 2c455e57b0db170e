/*
 * IniPlaylistLoadListener for one AudioItem. When loading ends it removes dialog 3, fills the
 * podcast's track-info fields and shows dialog 2. Title and description always come from the item.
 * Artist, album and year come from the loaded Item, or are empty strings when it is null.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24793$16 implements uk.dralarix.gospel.sermons.christian.podcasts.IniPlaylistLoadListener {
    final Podcast24793 podcast;
    final AudioItem item;

    Podcast24793$16(Podcast24793 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onLoaded(uk.dralarix.gospel.sermons.christian.podcasts.Item ptii) {
        podcast.removeDialog(3);
        Podcast24793.clearTrackInfoState(podcast);
        podcast.trackInfoTitle = item.title;
        if (ptii != null) {
            podcast.trackInfoArtist = ptii.artist;
            podcast.trackInfoAlbum = ptii.album;
            podcast.trackInfoYear = ptii.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        // The UI is refreshed from the fields assigned above, so those assignments must come
        // first. prepareTrackInfoDialog runs only after showingTrackInfo is set.
        Podcast24793.updateTrackInfoUi(podcast);

        podcast.showingTrackInfo = true;
        Podcast24793.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
    }
}
