/*
 * Fills the activity's track-info fields from a TrackInfo result and the bound item, removes
 * dialog 3, and then prepares and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24853$16 implements TrackInfoCallback {

    final Podcast24853 activity;
    final AudioItem item;

    Podcast24853$16(Podcast24853 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, while the title and
		// description always come from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.trackInfoShowing = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

}
