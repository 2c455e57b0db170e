/*
 * Callback that shows a loaded TrackInfo for one AudioItem in dialog 2. Title and description come
 * from the item. Artist, album and year come from the result, or are empty strings when it is
 * null. The view is refreshed before showingTrackInfo is set, and the dialog is prepared and then
 * shown.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24846TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Podcast24846 podcast;
	final AudioItem item;
	Podcast24846TrackInfoLoadedCallback (Podcast24846 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded (TrackInfo trackInfo)
	{
		// Dialog 3 shows that the track info is being fetched, dialog 2 shows the track info.
		podcast.removeDialog(3);

		podcast.clearTrackInfoView();

		podcast.trackInfoTitle = this.item.title;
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
		podcast.trackInfoDescription = this.item.description;
		podcast.refreshTrackInfoView();

		podcast.showingTrackInfo = true;

		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
