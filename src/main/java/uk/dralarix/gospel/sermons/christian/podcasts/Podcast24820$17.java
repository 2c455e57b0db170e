/*
 * Shows the track-info dialog for one audio item with only its title and description, blanking
 * artist, album, year and shoutcast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24820$17 implements Runnable
{
	final Podcast24820 outer;

	final AudioItem item;

	Podcast24820$17(final Podcast24820 paramPodcast24820, final AudioItem paramAudioItem)
	{
		outer = paramPodcast24820;
		item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Podcast24820.resetTrackInfo(outer);
		// Here the dialog is prepared before the fields are filled and the views updated.
		Podcast24820.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Podcast24820.updateTrackInfoViews(outer);
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}
