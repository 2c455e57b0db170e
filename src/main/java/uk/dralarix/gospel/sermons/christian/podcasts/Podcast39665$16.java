/*
 * Fills the owner's track fields from a fetched TrackInfo and the AudioItem, then shows dialog 2
 * after removing dialog 3 and dismissing progress.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39665$16 implements TrackInfoCallback {
	final Podcast39665 owner;

	final AudioItem item;

	Podcast39665$16(Podcast39665 podcast, AudioItem audioItem) {
		owner = podcast;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.dismissProgress();
		owner.trackTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left blank.
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
