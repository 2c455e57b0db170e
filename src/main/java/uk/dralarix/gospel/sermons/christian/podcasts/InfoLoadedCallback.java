/*
 * Callback that, once track info arrives, copies the AudioItem's title and description and the
 * loaded artist, album and year into the podcast's track-info fields, binds them and shows dialog
 * 2 in place of dialog 3.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class InfoLoadedCallback implements TrackInfoCallback {
    final Podcast24920 podcast;
    final AudioItem item;

    InfoLoadedCallback(Podcast24920 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo){
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;

        // A null result still shows the dialog, with the three loaded fields set to empty strings
        // rather than null.
        if(trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }

        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.bindTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
