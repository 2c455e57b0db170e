/*
 * Runnable that shows dialog 2 with track info from the AudioItem alone, copying title and
 * description and emptying artist, album, year and shoutcast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39687ShowTrackInfoTask implements Runnable {
	
	final AudioItem item;
	final Podcast39687 host;
	
	Podcast39687ShowTrackInfoTask(Podcast39687 host, AudioItem item) {
		this.host = host;
		this.item = item;
	}

	@Override
	public void run() {
		host.removeDialog(3);
		host.resetTrackInfo();
		host.setInfoButtonStatus();
		
		host.trackTitle = item.title;
		
		host.trackArtist = "";
		host.trackAlbum = "";
		host.trackYear = "";
		host.trackShoutcast = "";
		host.trackDescription = item.description;
		
		// Runs only after all the track fields are set.
		host.loadTrackInfo();
		host.trackInfoShowing = true;
		host.showDialog(2);
	}
}
