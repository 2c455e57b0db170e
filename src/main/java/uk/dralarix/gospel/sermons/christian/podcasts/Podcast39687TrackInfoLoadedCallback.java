/*
 * Callback that resets host's track info, fills it from the AudioItem and a loaded TrackInfo, then
 * calls loadTrackInfo and setInfoButtonStatus and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39687TrackInfoLoadedCallback implements 
		TrackInfoCallback {
	
	final Podcast39687 host;
	final AudioItem item;

	Podcast39687TrackInfoLoadedCallback(Podcast39687 host, AudioItem item) {
		this.host = host;
		this.item = item;
	}

	@Override
	public void onResult(TrackInfo trackInfo) {
		host.removeDialog(3);
		host.resetTrackInfo();
		host.trackTitle = item.title;
		// A null trackInfo yields empty artist, album and year but still shows the dialog.
		if (trackInfo != null) {
			host.trackArtist = trackInfo.artist;
			host.trackAlbum = trackInfo.album;
			host.trackYear = trackInfo.year;
		} else {
			host.trackArtist = "";
			host.trackAlbum = "";
			host.trackYear = "";
		}
		host.trackShoutcast = "";
		host.trackDescription = item.description;
		host.loadTrackInfo();
		host.trackInfoShowing = true;
		host.setInfoButtonStatus();
		host.showDialog(2);
	}
}
