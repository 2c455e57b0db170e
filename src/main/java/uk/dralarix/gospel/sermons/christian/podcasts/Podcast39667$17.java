/*
 * A Runnable that closes dialog 3 and opens dialog 2 using only the item's title and description,
 * blanking the artist, album, year and shoutcast fields.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39667$17 implements Runnable {
	
	final Podcast39667 owner;
	
	final AudioItem item;
	
	Podcast39667$17(Podcast39667 f17owner, AudioItem f17item) {
		owner = f17owner;
		item = f17item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Podcast39667.access$4300(owner);
		Podcast39667.access$4500(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Podcast39667.access$4000(owner);

		// Set after the fields are filled and before the dialog is shown, as in the TrackInfo
		// callback.
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
