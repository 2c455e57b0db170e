/*
 * Fills the owner's track-info fields from an item that carries only a title and description,
 * blanking the other fields, then rebuilds the detail view and swaps dialog 3 for dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class EmptyTrackInfoRunnable implements Runnable
{
	final Podcast24927 owner;
	final AudioItem item;
	
	EmptyTrackInfoRunnable(Podcast24927 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.enableSubMenuItem();
		owner.disableSubMenuItem();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Called only after every field is set, so the detail is built from this item's values.
		owner.createTrackInfoDetail();
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
};
