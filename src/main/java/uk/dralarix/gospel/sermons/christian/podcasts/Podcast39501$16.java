/*
 * Fills the activity's track-info fields for one AudioItem and shows dialog 2; title and
 * description always come from the item, while a null TrackInfo leaves artist, album and year as
 * empty strings.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39501$16
		implements TrackInfoCallback {
	final Podcast39501 podcast;
	final AudioItem item;

	Podcast39501$16(Podcast39501 activity, AudioItem audioItem) {
		podcast = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);
		Podcast39501.access$4300(podcast);
		podcast.trackInfoTitle = item.title;
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast39501.access$4000(podcast);
		podcast.showingTrackInfo = true;
		Podcast39501.access$4500(podcast);
		podcast.showDialog(2);
	}
}
