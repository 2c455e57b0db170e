/*
 * Shows the track-info dialog with only the bound item's title and description, leaving the
 * artist, album, year and shoutcast fields blank.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24853$17 implements Runnable {

    final Podcast24853 activity;
    final AudioItem item;

    Podcast24853$17(Podcast24853 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are set and the views are updated.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}
}
