/*
 * When track details arrive, this callback closes dialog 3, resets and fills the podcast screen's
 * track-info fields for one audio item, refreshes their views and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39686$16 implements TrackInfoCallback {

        final Podcast39686 podcast;
        final AudioItem item;

        Podcast39686$16(Podcast39686 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onDetailsLoaded(final TrackInfo trackInfo) {
            podcast.removeDialog(3);
            Podcast39686.resetTrackInfo(podcast);
            podcast.trackInfoTitle = item.title;
            // A null TrackInfo still opens the dialog, with artist, album and year set to empty
            // strings instead of the previous item's values.
            if (trackInfo != null) {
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
            // Views are refreshed only after every field is assigned, and showingTrackInfo is set
            // before updateShowingTrackInfo reads the screen state.
            Podcast39686.refreshTrackInfoViews(podcast);
            podcast.showingTrackInfo = true;
            Podcast39686.updateShowingTrackInfo(podcast);
            podcast.showDialog(2);
        }

    }
