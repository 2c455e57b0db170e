/*
 * Shows track info for an item once a TrackInfo arrives. It removes dialog 3 and takes the title
 * and description from the AudioItem. Artist, album and year come from the TrackInfo, or are empty
 * strings when it is null. showingTrackInfo is set before access$4500 runs and dialog 2 is shown.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39670$16
		implements TrackInfoCallback
{
	final AudioItem item;

	Podcast39670$16(Podcast39670 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		podcast.removeDialog(3);
		Podcast39670.access$4300(podcast);
		podcast.trackInfoTitle = item.title;
		// A null TrackInfo still opens dialog 2, with those three fields blank.
		if(trackinfo != null)
		{
			podcast.trackInfoArtist = trackinfo.artist;
			podcast.trackInfoAlbum = trackinfo.album;
			podcast.trackInfoYear = trackinfo.year;
		} else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast39670.access$4000(podcast);
		podcast.showingTrackInfo = true;
		Podcast39670.access$4500(podcast);
		podcast.showDialog(2);
	}

	final Podcast39670 podcast;
}
