/*
 * Runnable that removes dialog 3 and shows dialog 2 using only the AudioItem's title and
 * description. Artist, album, year and shoutcast are set to empty strings.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class FallbackTrackInfoTask implements Runnable
{
	
	final AudioItem item;
	final Podcast24772 podcast;

	FallbackTrackInfoTask(Podcast24772 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		
		Podcast24772.access$4300(this.podcast);
		// Unlike TrackInfoLoadCallback, this runs access$4500 before the fields are set rather
		// than after access$4000.
		Podcast24772.access$4500(this.podcast);
						
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		Podcast24772.access$4000(this.podcast);
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
