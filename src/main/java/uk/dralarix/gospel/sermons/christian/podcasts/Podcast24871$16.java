/*
 * When track info arrives for one audio item, swaps dialog 3 for dialog 2 and fills the track
 * fields. Title and description come from the item; artist, album and year come from the track
 * info, or are empty when it is null.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24871$16 implements TrackInfoCallback {

	Podcast24871$16(Podcast24871 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.resetTrackInfoState();
		podcast.trackTitle = item.title;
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
		podcast.trackDescription = item.description;
		podcast.updateTrackInfoView();
		podcast.trackInfoShowing = true;
		// The fields are filled before the dialog is prepared and shown, so it opens with this
		// item's details.
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}

	final Podcast24871 podcast;
	final AudioItem item;
}
