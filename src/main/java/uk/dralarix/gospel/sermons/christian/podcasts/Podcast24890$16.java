/*
 * Fills the podcast screen's track-info fields for one item from a TrackInfo result and then shows
 * dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final
class Podcast24890$16
		implements TrackInfoCallback
{
	final Podcast24890 podcast;
	final AudioItem item;

	Podcast24890$16
			( Podcast24890 podcast,
			  AudioItem i )
	{
		this.podcast = podcast;
		item = i;
	}

	@Override
	public
	void onTrackInfo
			( TrackInfo info )
	{
		// Dialog 3 is removed first so it is gone before dialog 2 appears at the end.
		podcast.removeDialog( 3 );
		podcast.hideMoreInfoButton();
		podcast.trackInfoTitle = item.title;
		// Title and description always come from the item; artist, album and year come from info
		// and become empty strings when it is null.
		if ( null != info ) {
			podcast.trackInfoArtist =		info.artist;
			podcast.trackInfoAlbum =		info.album;
			podcast.trackInfoYear =		info.year;
		}
		else {
			podcast.trackInfoArtist =		"";
			podcast.trackInfoAlbum =		"";
			podcast.trackInfoYear =		"";
		}
		podcast.trackInfoShoutcast =		"";
		podcast.trackInfoDescription =	item.description;

		// Runs only after every trackInfo field is assigned, so the screen shows this item's
		// values.
		podcast.setMoreInfoFields();

		podcast.showingTrackInfo = true;

		podcast.showMoreInfoButton();
		podcast.showDialog( 2 );
	}
}
