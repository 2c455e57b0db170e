/*
 * Callback that fills the activity's track-info fields from the AudioItem and a loaded TrackInfo,
 * then shows dialog 2, calling Podcast25016's static helpers before and after the assignments. A
 * null TrackInfo gives empty artist, album and year; shoutcast is always empty, and the
 * description always comes from the item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast25016TrackInfoLoadedCallback implements TrackInfoCallback {
	
	Podcast25016TrackInfoLoadedCallback(Podcast25016 podcast, AudioItem item) {
		activity = podcast;
		audioItem = item;
	}
	
	Podcast25016 activity;
	AudioItem audioItem;
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		
		activity.removeDialog(3);
		Podcast25016.clearTrackInfoState(activity);
		
		activity.trackInfoTitle = audioItem.title;
		if(trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Podcast25016.updateTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		Podcast25016.hideTrackInfoProgress(activity);
		activity.showDialog(2);
	}
}
