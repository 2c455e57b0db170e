/*
 * Callback that fills the owner's track info fields from a loaded TrackInfo for one AudioItem and
 * opens dialog 2. It goes through the static Podcast24859 helpers clearLoadingState,
 * refreshTrackInfoViews and prepareTrackInfoDialog, passing the owner to each. A null result gives
 * empty artist, album and year.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24859TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Podcast24859 owner;
	final AudioItem item;

	Podcast24859TrackInfoLoadedCallback( Podcast24859 podcast24859, AudioItem item )
	{
		owner = podcast24859;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Podcast24859.clearLoadingState(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Podcast24859.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Podcast24859.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
