/*
 * Shows dialog 2 for an AudioItem with no fetched metadata: only title and description come from
 * the item, the other track fields are blanked.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39665$17 implements Runnable {
	final Podcast39665 owner;

	final AudioItem item;

	Podcast39665$17(Podcast39665 podcast, AudioItem audioItem) {
		owner = podcast;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.dismissProgress();
		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// Views refresh before dialog 2 opens.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
