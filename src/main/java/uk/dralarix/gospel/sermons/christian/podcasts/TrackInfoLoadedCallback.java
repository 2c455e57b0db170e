/*
 * When the lookup finishes, closes dialog 3, takes artist, album and year from the TrackInfo and
 * title and description from the item, then shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Podcast24701 podcast;
	final AudioItem item;

	TrackInfoLoadedCallback(Podcast24701 activity, AudioItem audioItem)
	{
		podcast = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo i)
	{
		podcast.removeDialog(3);
		Podcast24701.access$4300(podcast);
		podcast.trackInfoTitle = item.title;
		// A null result still shows the dialog, with those three fields blank.
		if(i != null)
		{
			podcast.trackInfoArtist = i.artist;
			podcast.trackInfoAlbum = i.album;
			podcast.trackInfoYear = i.year;
		} else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast24701.access$4000(podcast);
		podcast.showingTrackInfo = true;
		Podcast24701.access$4500(podcast);
		podcast.showDialog(2);
	}
}
