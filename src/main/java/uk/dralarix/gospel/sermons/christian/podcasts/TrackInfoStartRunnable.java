/*
 * Switches the Podcast24817 screen to a track information dialog for one audio item, removing
 * dialog 3, filling the title and description from the item, and clearing the other fields.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoStartRunnable
		implements
			Runnable {

	private final Podcast24817 owner;
	private final AudioItem item;

	TrackInfoStartRunnable(Podcast24817 podcast,
			AudioItem audioItem) {
		this.owner = podcast;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Podcast24817.access$4300(owner);
		Podcast24817.access$4500(owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Podcast24817.access$4000(this.owner);
		// The flag is set before showDialog(2) so the dialog already sees it.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
