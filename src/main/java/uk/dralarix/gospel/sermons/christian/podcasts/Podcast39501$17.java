/*
 * Shows track info for one AudioItem without any TrackInfo: only title and description come from
 * the item and the other fields are blanked. Unlike the TrackInfoCallback version, access$4500
 * runs before the fields are set.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39501$17
		implements Runnable {

	final Podcast39501 podcast;
	final AudioItem item;

	Podcast39501$17(Podcast39501 activity, AudioItem i) {
		podcast = activity;
		item = i;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast39501.access$4300(podcast);
		Podcast39501.access$4500(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast39501.access$4000(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
