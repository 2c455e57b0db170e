package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * A {@link Runnable} which shows a Track Info dialog, using fallback tracker title/description if we
 * can't get the data we need.
 */
final class Podcast39672TrackInfoFallbackTask implements Runnable {
	final Podcast39672 podcast;
	final AudioItem item;
	Podcast39672TrackInfoFallbackTask(Podcast39672 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void run() {
		// Uses the same dialog IDs as TrackInfoLoadedCallback. Only the title and description are
		// filled, both from item; the other fields are set empty.
		podcast.removeDialog(3);
		Podcast39672.access$4300(podcast);
		Podcast39672.access$4500(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast39672.access$4000(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
