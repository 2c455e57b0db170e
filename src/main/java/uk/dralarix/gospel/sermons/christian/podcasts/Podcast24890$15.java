/*
 * Listens to one item's track-detail download: a loaded result goes to the podcast screen with its
 * item, and some error codes record the failing URL.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final
class Podcast24890$15
		implements Downloader.DownloadListener2
{
	final Podcast24890 podcast;
	final AudioItem item;

	Podcast24890$15
			( Podcast24890 podcast,
			  AudioItem i )
	{
		this.podcast = podcast;
		item = i;
	}

	@Override
	public
	void onTrackError
			( final String url,
			  final int error )
	{
		// Only codes -3 and -1 store the URL in lastBadHtml; any other code is ignored.
		if ( -3 == error || -1 == error )
			podcast.lastBadHtml = url;
	}

	@Override
	public
	void onTrackLoaded
			( final TrackInfo2 trackInfo )
	{
		podcast.didLoadMoreInfo( item, trackInfo );
	}
}
