/*
 * Callback that, once a TrackInfo arrives, calls stopProgress, copies title and description from
 * the AudioItem and artist, album and year from the TrackInfo, then calls updateTrackInfo and
 * refreshViews and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39673TrackInfoDialogCallback implements TrackInfoCallback {

	final Podcast39673 podcast;
	final AudioItem item;
	
	Podcast39673TrackInfoDialogCallback(Podcast39673 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
		podcast.removeDialog(3);
		podcast.stopProgress();
		podcast.trackTitle = item.title;
		// A null track gives empty artist, album and year rather than skipping the dialog.
		if (track != null) {
			podcast.trackArtist = track.artist;
			podcast.trackAlbum = track.album;
			podcast.trackYear = track.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.updateTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.refreshViews();
		podcast.showDialog(2);
	}
	
}
