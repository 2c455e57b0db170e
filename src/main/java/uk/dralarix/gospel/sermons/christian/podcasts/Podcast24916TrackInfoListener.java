/*
 * Completes a track-info lookup for one audio item. It removes dialog 3, stops refreshing the
 * track, and sets the track fields. It then refreshes the description string, sets
 * showingTrackInfo, refreshes the track titles and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24916TrackInfoListener implements TrackInfoCallback {

	final Podcast24916 podcast;
	final AudioItem item;

	Podcast24916TrackInfoListener(Podcast24916 p, AudioItem i) {
		this.podcast = p;
		this.item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		podcast.removeDialog(3);
		podcast.stopRefreshingTrack();

		// Refresh track info dialog
		podcast.trackTitle = this.item.title;

		// A null trackInfo gives empty artist, album and year. The title and description still
		// come from the item.
		if (trackInfo != null) {
			podcast.trackArtist = trackInfo.artist;
			podcast.trackAlbum = trackInfo.album;
			podcast.trackYear = trackInfo.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}

		podcast.trackShoutcast = "";
		this.podcast.trackDescription = this.item.description;
		this.podcast.refreshTrackDescriptionString();
		this.podcast.showingTrackInfo = true;
		// This runs after showingTrackInfo is set to true and before dialog 2 is shown.
		this.podcast.refreshTrackTitlesWithLatestIfNotInTrackInfo();

		this.podcast.showDialog(2);
	}

}
