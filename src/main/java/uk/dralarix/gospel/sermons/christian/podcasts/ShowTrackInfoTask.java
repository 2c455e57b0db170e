/*
 * Closes dialog 3, fills the activity's track-info fields from the item alone with artist, album,
 * year and shoutcast left blank, sets showingTrackInfo and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class ShowTrackInfoTask implements Runnable
{
	final Podcast24701 podcast;
	final AudioItem item;

	ShowTrackInfoTask(Podcast24701 activity, AudioItem audioItem)
	{
		podcast = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Podcast24701.access$4300(podcast);
		Podcast24701.access$4500(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast24701.access$4000(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
