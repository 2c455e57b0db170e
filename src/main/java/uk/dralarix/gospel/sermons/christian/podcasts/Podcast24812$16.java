/*
 * Callback that fills the activity's track-info fields for one AudioItem and then shows dialog 2
 * after removing dialog 3. Title and description always come from the item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24812$16 implements TrackInfoCallback {

	Podcast24812$16(Podcast24812 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Podcast24812.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of leaving the cleared values.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Podcast24812.applyTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		// Here prepareTrackInfo runs after the fields are applied and the flag is set.
		Podcast24812.prepareTrackInfo(activity);
		activity.showDialog(2);
	}

	private final Podcast24812 activity;
	private final AudioItem item;
}
