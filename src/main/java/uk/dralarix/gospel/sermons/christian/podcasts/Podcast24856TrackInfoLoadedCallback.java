package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Callback for loaded track info.
 * Displays information in dialog
 */
final class Podcast24856TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Podcast24856 podcast;
	final AudioItem item;
	
	Podcast24856TrackInfoLoadedCallback(Podcast24856 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackInfo trackinfo) {
		
		podcast.removeDialog(3);
		
		podcast.resetTrackInfo();
		
		// track info may be null: only title and description are known then
		podcast.trackTitle = item.title;
		// A null track info gives empty strings, not nulls, so the views always get text.
		if (trackinfo != null) {
			podcast.trackArtist = trackinfo.artist;
			podcast.trackAlbum = trackinfo.album;
			podcast.trackYear = trackinfo.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		// Always empty here; only title and description come from the item.
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.refreshTrackInfoViews();
		
		// Set before the dialog is prepared and shown.
		podcast.showingTrackInfo = true;
		
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
		
	}
}
