/*
 * Handles loaded TrackTags for one audio item. It removes dialog 3, calls enableSubMenuItem, and
 * fills the fields from the item and the optional tags. It then calls createTrackInfoDetail and
 * sets showingTrackInfo, then calls disableSubMenuItem just before showing dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24927TrackInfoLoadCallback implements TrackTagsListener
{
	final Podcast24927 owner;
	final AudioItem item;
	
	Podcast24927TrackInfoLoadCallback(Podcast24927 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackTags trackInfo)
	{
		owner.removeDialog(3);
		owner.enableSubMenuItem();

		owner.trackInfoTitle = item.title;
		// Null tags give empty artist, album and year. The title and description come from the
		// item in both branches.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.createTrackInfoDetail();
		owner.showingTrackInfo = true;

		owner.disableSubMenuItem();
		owner.showDialog(2);
	}
};
