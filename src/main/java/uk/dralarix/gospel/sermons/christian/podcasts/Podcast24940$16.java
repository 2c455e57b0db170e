/*
 * Fills the podcast's track-info fields from one AudioItem and an optional TrackInfo, then swaps
 * dialog 3 for dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * A callback that shows the track information dialog.
 */
final class Podcast24940$16 implements TrackInfoCallback
{
	Podcast24940$16(Podcast24940 podcast24940, AudioItem item)
	{
		this.podcast = podcast24940;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown at the end.
		podcast.removeDialog(3);
		Podcast24940.access$4300(podcast);

		podcast.trackInfoTitle = item.title;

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

		// Always cleared, since this path has no value for it.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		Podcast24940.access$4000(podcast);
		// The flag is set before showDialog, which is the last step.
		podcast.showingTrackInfo = true;

		Podcast24940.access$4500(podcast);
		podcast.showDialog(2);
	}

	final Podcast24940 podcast;
	final AudioItem item;
}
