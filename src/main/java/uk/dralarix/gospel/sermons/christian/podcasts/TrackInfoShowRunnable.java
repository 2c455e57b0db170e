/*
 * Switches the owner from its loading state to the track-info dialog for one audio item, filling
 * the title and description from the item and blanking artist, album, year and Shoutcast before
 * refreshing and showing it.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoShowRunnable implements Runnable
{
	final Podcast24859 owner;
	final AudioItem item;

	TrackInfoShowRunnable( Podcast24859 podcast24859, AudioItem item )
	{
		owner = podcast24859;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Podcast24859.clearLoadingState(owner);
		Podcast24859.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Podcast24859.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
