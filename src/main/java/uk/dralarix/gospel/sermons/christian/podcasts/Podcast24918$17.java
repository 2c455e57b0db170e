/*
 * A runnable that shows the track info dialog with only the audio item's title and description,
 * clearing artist, album, year and shoutcast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24918$17 implements Runnable {
	
	private final Podcast24918 podcast;
	private final AudioItem audioItem;

	Podcast24918$17(final Podcast24918 podcast, final AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
        this.podcast.removeDialog(3); //close the waiting dialog
		this.podcast.resetTrackInfo();
		// Here the dialog is prepared before the fields are filled, whereas the TrackInfo callback
		// calls it after refreshTrackInfo.
		this.podcast.prepareTrackInfoDialog();
        this.podcast.trackTitle = this.audioItem.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.audioItem.description;
        this.podcast.refreshTrackInfo();
        this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2); //track info dialog
	}
}
