/*
 * Runnable that shows dialog 2 for one AudioItem on a Podcast25016, using only the item's title
 * and description and blanking the other track info fields.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast25016ShowTrackInfoRunnable implements Runnable {
	
	Podcast25016ShowTrackInfoRunnable(Podcast25016 podcast, AudioItem item) {
		activity = podcast;
		audioItem = item;
	}
	Podcast25016 activity;
	AudioItem audioItem;
	@Override
	public final void run() {
		activity.removeDialog(3);
		Podcast25016.clearTrackInfoState(activity);
		Podcast25016.hideTrackInfoProgress(activity);
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// This runs after all six fields are set, so it reads this item's values.
		Podcast25016.updateTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
