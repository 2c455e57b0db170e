/*
 * Runnable that shows track info for one AudioItem using only the item's title and description,
 * with every other field blanked, after removing dialog 3.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24812$17 implements Runnable {

	Podcast24812$17(Podcast24812 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Podcast24812.clearTrackInfo(activity);
		// Unlike the callback variant, prepareTrackInfo runs before the fields are filled and
		// applied.
		Podcast24812.prepareTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Podcast24812.applyTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	private final Podcast24812 activity;
	private final AudioItem item;
}
