/*
 * Forwards download callbacks for one AudioItem to its Podcast24823: a loaded TrackInfo2 goes to
 * Podcast24823.access$2600 with the item, and a path reported with error -3 or -1 is kept in
 * lastBadHtml.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

	final class Podcast24823$15
		implements Downloader.DownloadListener2
	{
		private final AudioItem item;
		final private Podcast24823 podcast;
		
		Podcast24823$15(
				final Podcast24823 podcast,
				final AudioItem    item)
		{
			this.podcast = podcast;
			this.item    = item   ;
		}
		
		@Override
		final public void 
		onItemLoaded(TrackInfo2 trackInfo) 
		{
			Podcast24823.access$2600(podcast, item, trackInfo);
		}
		
		@Override
		final public void 
		onFilePathReceived(
				final String path, 
				final int    error)
		{
			// Any other error value leaves lastBadHtml unchanged.
			if (error == -3 ||
				error == -1)  {
				podcast.lastBadHtml = path;
			}
		}
	};
