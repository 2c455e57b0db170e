/*
 * A callback that closes the waiting dialog, fills the podcast's track fields from the audio item
 * and the received info, and then shows the track info dialog.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24918$16 implements TrackInfoCallback {
	
	private final Podcast24918 podcast;
	private final AudioItem audioItem;

	Podcast24918$16(final Podcast24918 podcast, final AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		this.podcast.removeDialog(3); //close the waiting dialog
		this.podcast.resetTrackInfo();
        this.podcast.trackTitle = this.audioItem.title;
        // A null track sets artist, album and year to empty strings instead of keeping their old
        // values.
        if (track!=null) {
        	this.podcast.trackArtist = track.artist;
	        this.podcast.trackAlbum = track.album;
	        this.podcast.trackYear = track.year;
        } else {
        	this.podcast.trackArtist = "";
	        this.podcast.trackAlbum = "";
	        this.podcast.trackYear = "";
        }
        // The shoutcast field is always cleared, and the description always comes from the audio
        // item.
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.audioItem.description;
        this.podcast.refreshTrackInfo();
        this.podcast.showingTrackInfo = true;
		this.podcast.prepareTrackInfoDialog();
		this.podcast.showDialog(2); //track info dialog
	}
}
