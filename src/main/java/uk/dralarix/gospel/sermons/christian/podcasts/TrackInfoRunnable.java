/*
 * Fills the track-info fields of Podcast24897 from one audio item, using only its title and
 * description and blanking the rest. It applies them to the views, then replaces dialog 3 with
 * dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoRunnable
	implements Runnable
{

	  final Podcast24897 outer;
	  final AudioItem item;

	TrackInfoRunnable(Podcast24897 podcast, AudioItem audioItem)
	{
		outer = podcast;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfoState();
		outer.hideTrackInfoOverlay();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
