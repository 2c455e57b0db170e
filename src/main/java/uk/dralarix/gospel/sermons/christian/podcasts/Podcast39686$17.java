/*
 * Opens the track-info dialog for one item using only its title and description, leaving artist,
 * album, year and shoutcast empty.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39686$17 implements Runnable {
	
	final Podcast39686 podcast;
	final AudioItem item;

        Podcast39686$17(Podcast39686 podcast, AudioItem item) {
        	this.podcast = podcast;
        	this.item = item;
        }

        @Override
        public final void run() {
            podcast.removeDialog(3);
            Podcast39686.resetTrackInfo(podcast);
            // Here updateShowingTrackInfo runs before showingTrackInfo is set to true, whereas the
            // details callback calls it afterwards.
            Podcast39686.updateShowingTrackInfo(podcast);
            podcast.trackInfoTitle = item.title;
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
            Podcast39686.refreshTrackInfoViews(podcast);
            podcast.showingTrackInfo = true;
            podcast.showDialog(2);
        }

    }
