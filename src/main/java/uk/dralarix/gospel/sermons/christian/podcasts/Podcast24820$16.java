/*
 * Fills Podcast24820's track-info fields for one audio item, then removes dialog 3 and shows
 * dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24820$16 implements TrackInfoCallback
{
	final Podcast24820 outer;

	final AudioItem item;

	Podcast24820$16(final Podcast24820 paramPodcast24820, final AudioItem paramAudioItem)
	{
		outer = paramPodcast24820;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Podcast24820.resetTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		// Title and description always come from the item; artist, album and year come from the
		// result, or are blank when it is null.
		if(trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Podcast24820.updateTrackInfoViews(outer);
		outer.trackInfoShowing = true;
		Podcast24820.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
