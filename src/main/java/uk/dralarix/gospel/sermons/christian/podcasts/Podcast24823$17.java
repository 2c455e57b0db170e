/*
 * Shows the track info dialog for one AudioItem without fetched details: after removing dialog 3,
 * only the title and description come from the item and the other track fields are blanked.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

	final class Podcast24823$17
		implements Runnable
	{
		private final AudioItem item;
		final private Podcast24823 podcast;
		
		Podcast24823$17(
				final Podcast24823 podcast,
				final AudioItem    item)
		{
			this.podcast = podcast;
			this.item    = item   ;
		}
		
		@Override
		final public void 
		run() 
		{
			// Dismiss the "fetching track" dialog.
			podcast.removeDialog(3);
			Podcast24823.access$4300(podcast);
			// Unlike the details callback, access$4500 runs here before the fields are set rather
			// than after showingTrackInfo.
			Podcast24823.access$4500(podcast);
			
			podcast.trackTitle       = item.title;
			podcast.trackArtist      = "";
			podcast.trackAlbum       = "";
			podcast.trackYear        = "";
			podcast.trackShoutcast   = "";
			podcast.trackDescription = item.description;
			
			Podcast24823.access$4000(podcast);
			
			podcast.showingTrackInfo = true;
			
			// Show the track info dialog.
			podcast.showDialog(
				2);
		}
	};
