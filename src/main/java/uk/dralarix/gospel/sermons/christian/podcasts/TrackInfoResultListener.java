/*
 * Takes the track info result for one audio item: it closes dialog 3, clears buffering, fills the
 * podcast's track info fields, redraws, and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoResultListener implements TrackInfoCallback
{

	private final Podcast24803 podcast;
	private final AudioItem item;
	
	TrackInfoResultListener(Podcast24803 pod, AudioItem audioItem)
	{
		podcast = pod;
		item = audioItem;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		podcast.clearPlayerBuffering();
		podcast.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year; the title and
		// description always come from the item.
		if (trackInfo != null){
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
		podcast.redrawMetadata();
		podcast.showingTrackInfo = true;
		podcast.redrawMenu();
		podcast.showDialog(2);
	}
}
