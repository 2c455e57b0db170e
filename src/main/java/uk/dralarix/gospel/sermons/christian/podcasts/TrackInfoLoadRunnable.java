/*
 * Runnable that copies one audio item's title and description into the activity's track-info
 * fields, clears the rest, refreshes the views and replaces the progress dialog with the
 * track-info dialog.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoLoadRunnable implements Runnable {
	final Podcast24877 activity;
	final AudioItem item;
	TrackInfoLoadRunnable(Podcast24877 podcast24877, AudioItem audioitem)
	{
		this.activity = podcast24877;
		this.item = audioitem;
	}
	@Override
	public final void run() {
		// Dialog 3 shows progress, dialog 2 shows the track info.
		activity.removeDialog(3);
		Podcast24877.resetTrackInfoFields(activity);
		Podcast24877.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		// Chained assignment gives artist, album and year the same empty string, since the item
		// supplies only title and description.
		activity.trackInfoArtist = 
		activity.trackInfoAlbum = 
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Podcast24877.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
