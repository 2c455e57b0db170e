/*
 * Receives fetched details for one AudioItem and shows the track info dialog. It removes dialog 3
 * and calls access$4300, fills the Podcast24823 track fields from the item and the details, then
 * calls access$4000, sets showingTrackInfo and calls access$4500 before showDialog(2).
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

	final class Podcast24823$16
		implements TrackInfoCallback
	{
		private final AudioItem item;
		final private Podcast24823 podcast;
		
		Podcast24823$16(
				final Podcast24823 podcast,
				final AudioItem    item)
		{
			this.podcast = podcast;
			this.item    = item   ;
		}
		
		@Override
		final public void 
		onTrackDetailsReady(final TrackInfo details) 
		{
			// Dismiss the "fetching track" dialog.
			podcast.removeDialog(3);
			Podcast24823.access$4300(podcast);
			
			podcast.trackTitle       = item.title;
			
			// Null details set artist, album and year to empty strings, so values from an earlier
			// track are not shown.
			if (details != null)  {
				podcast.trackArtist      = details.artist;
				podcast.trackAlbum       = details.album;
				podcast.trackYear        = details.year;
			}
			else {
				podcast.trackArtist      = "";
				podcast.trackAlbum       = "";
				podcast.trackYear        = "";
			}
			podcast.trackShoutcast   = "";
			podcast.trackDescription = item.description;
			
			Podcast24823.access$4000(podcast);
			
			podcast.showingTrackInfo = true;
			
			Podcast24823.access$4500(podcast);
			
			// Show the track info dialog.
			podcast.showDialog(
				2);
		}
		
	};
