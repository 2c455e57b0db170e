/*
 * Callback that shows a loaded TrackInfo for one AudioItem in dialog 2, through the static
 * Podcast24877 helpers resetTrackInfoFields, updateTrackInfoViews and prepareTrackInfoDialog.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24877TrackInfoLoadCallback implements TrackInfoCallback {
	final Podcast24877 activity;
	final AudioItem item; 
	Podcast24877TrackInfoLoadCallback(Podcast24877 podcast24877, AudioItem item) {
		this.activity = podcast24877;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 shows progress, dialog 2 shows the track info.
		activity.removeDialog(3);
		Podcast24877.resetTrackInfoFields(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			// Chained assignment runs right to left: the empty string goes to trackInfoYear, then
			// album, then artist, so a null result leaves all three empty.
			activity.trackInfoArtist = 
			activity.trackInfoAlbum = 
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Podcast24877.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Podcast24877.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
