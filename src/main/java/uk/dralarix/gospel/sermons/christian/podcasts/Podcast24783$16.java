/*
 * Callback that fills the activity's track-info fields from the audio item and the optional
 * TrackInfo, then refreshes the display, marks it showing, notifies listeners and opens dialog 2
 * after removing dialog 3.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24783$16 implements TrackInfoCallback {
	final Podcast24783 activity;
	final AudioItem item;

	Podcast24783$16(Podcast24783 podcast, AudioItem item) {
		this.activity = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Podcast24783.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always blank here, and the description always comes from the
		// item, never from the info.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Podcast24783.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		Podcast24783.notifyTrackInfoChanged(activity);
		activity.showDialog(2);
	}
}
