/*
 * Callback run when track info is ready: it closes dialog 3, clears the pending request and fills
 * the activity's track-info fields from the item and the result, using empty strings for artist,
 * album and year when the result is null. It then refreshes the panel, marks track info as
 * showing, prepares dialog 2 and shows it.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24869$16 implements TrackInfoCallback {

	final Podcast24869 podcast;
	
	Podcast24869$16(Podcast24869 activity, AudioItem audioItem) {
		podcast = activity;
		item = audioItem;
	}
	
	final AudioItem item;	

	@Override
	public void onTrackInfoReady(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		Podcast24869.clearPendingTrackInfo(podcast);
		
		podcast.trackInfoTitle = item.title;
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
		
		Podcast24869.updateTrackInfoPanel(podcast);
		podcast.showingTrackInfo = true;
		
		Podcast24869.prepareTrackInfoDialog(podcast);
		podcast.showDialog(2);
		
	}

}
