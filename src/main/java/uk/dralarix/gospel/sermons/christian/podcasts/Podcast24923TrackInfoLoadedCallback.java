/*
 * Completes a track-info lookup for one audio item. It removes dialog 3, resets the track info,
 * and fills the fields from the item and the optional TrackInfo. It then refreshes the views, sets
 * showingTrackInfo and prepares the dialog before showing dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24923TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Podcast24923 podcast;
	final AudioItem item;

	Podcast24923TrackInfoLoadedCallback(Podcast24923 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		// now that we've got the track info, display it in an alert dialog
		podcast.resetTrackInfo();
		podcast.trackInfoTitle = item.title;
		// A null trackInfo gives blank artist, album and year. For example, item T with no result
		// still shows title T and the item's description.
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
