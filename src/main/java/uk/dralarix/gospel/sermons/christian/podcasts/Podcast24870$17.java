/*
 * Runnable for when no track data is available: it fills the owner's fields from the item alone,
 * blanking artist, album, year and shoutcast, and shows dialog 2. Unlike the callback, it calls
 * access$4500 before the fields are set.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24870$17 implements Runnable {
	final Podcast24870 owner;
	final AudioItem item;

	Podcast24870$17(Podcast24870 podcast, AudioItem audioItem) {
		owner = podcast;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Podcast24870.access$4300(owner);
		Podcast24870.access$4500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Podcast24870.access$4000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
