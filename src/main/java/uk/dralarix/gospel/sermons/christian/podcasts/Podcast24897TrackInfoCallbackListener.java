/*
 * Completes a track-info lookup for one audio item. It removes dialog 3, resets the track-info
 * state, fills the fields from the item and the optional TrackInfo, applies the views, and shows
 * dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24897TrackInfoCallbackListener
	implements TrackInfoCallback
{

	 final Podcast24897 outer;
	 final AudioItem item;

	Podcast24897TrackInfoCallbackListener(Podcast24897 podcast, AudioItem audioItem)
	{
		outer = podcast;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year; title and description are taken from the
		// item either way.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfoViews();
		outer.showingTrackInfo = true;
		// hideTrackInfoOverlay runs after the flag is set and just before the dialog is shown.
		outer.hideTrackInfoOverlay();
		outer.showDialog(2);
	}
}
