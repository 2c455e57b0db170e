/*
 * Shows dialog 2 for an AudioItem using only its title and description. Dialog 3 is removed,
 * player buffering is cleared and the menu is redrawn; then the trackInfo fields are set and
 * redrawMetadata runs before the dialog is requested.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24803TrackInfoFallbackTask implements Runnable
{

	private final Podcast24803 podcast;
	private final AudioItem item;
	
	Podcast24803TrackInfoFallbackTask(Podcast24803 pod, AudioItem audioItem)
	{
		podcast = pod;
		item = audioItem;
	}
	
	@Override
	public void run()
	{
		podcast.removeDialog(3);
		podcast.clearPlayerBuffering();
		podcast.redrawMenu();
		
		podcast.trackInfoTitle = item.title;
		// The four metadata fields are emptied so none keeps a value from an earlier track.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.redrawMetadata();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
