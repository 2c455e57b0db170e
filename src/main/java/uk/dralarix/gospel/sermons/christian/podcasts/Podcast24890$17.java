/*
 * Shows dialog 2 for one item using only its title and description, with artist, album, year and
 * shoutcast left empty.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final
class Podcast24890$17
		implements Runnable
{
	final Podcast24890 podcast;
	final AudioItem item;

	Podcast24890$17
			( Podcast24890 podcast,
			  AudioItem i )
	{
		this.podcast = podcast;
		item = i;
	}

	@Override
	public
	void run()
	{
		podcast.removeDialog( 3 );
		podcast.hideMoreInfoButton();
		podcast.showMoreInfoButton();

		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist =		"";
		podcast.trackInfoAlbum =		"";
		podcast.trackInfoYear =		"";
		podcast.trackInfoShoutcast =			"";
		podcast.trackInfoDescription =	item.description;

		// Called after all fields are assigned and before the dialog is shown, so the dialog sees
		// the blanked values.
		podcast.setMoreInfoFields();

		podcast.showingTrackInfo = true;

		podcast.showDialog( 2 );
	}
}
