/*
 * Callback that fills the activity's track-info fields from the item and, when present, the
 * received info. It then removes dialog 3, marks track info as showing and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class  Podcast24845$16
implements TrackInfoCallback
{
	@Override
	public void onTrackInfoReceived(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Podcast24845.access$4300(activity);
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty so values
		// from an earlier item are overwritten.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Podcast24845.access$4000(activity);
		activity.showingTrackInfo = true;
		Podcast24845.access$4500(activity);
		activity.showDialog(2);
	}

	Podcast24845$16(Podcast24845 podcast24845, AudioItem audioItem)
	{
		activity = podcast24845;
		item = audioItem;
	}

	final Podcast24845 activity;
	final AudioItem item;
}
