/*
 * Shows the track-info dialog for an item when no track info was received. The title and
 * description come from the item and every other field is set to empty.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class  Podcast24845$17
implements Runnable
{
	@Override
	public void run()
	{
		activity.removeDialog(3);
		Podcast24845.access$4300(activity);
		Podcast24845.access$4500(activity);
		// Unlike the callback that takes received info, this one calls access$4500 before the
		// fields are filled and before showingTrackInfo is set.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Podcast24845.access$4000(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Podcast24845$17(Podcast24845 podcast24845, AudioItem audioItem)
	{
		activity = podcast24845;
		item = audioItem;
	}

	final Podcast24845 activity;
	final AudioItem item;
}
