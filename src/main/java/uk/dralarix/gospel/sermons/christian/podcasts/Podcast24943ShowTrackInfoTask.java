/*
 * Runnable that removes dialog 3, clears the podcast's track info, and shows dialog 2 holding only
 * the item's title and description, with artist, album, year and shoutcast set to empty strings.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24943ShowTrackInfoTask implements Runnable 
{
	final Podcast24943 podcast;
	final AudioItem item;
	
	Podcast24943ShowTrackInfoTask(Podcast24943 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
		@Override
		public final void run() 
		{
			this.podcast.removeDialog(3);

	        this.podcast.resetTrackInfo();
	        // Here the dialog is prepared before the fields are filled.
	        this.podcast.prepareTrackInfoDialog();

	        this.podcast.trackInfoTitle = this.item.title;
	        this.podcast.trackInfoArtist = "";
	        this.podcast.trackInfoAlbum = "";
	        this.podcast.trackInfoYear = "";
	        this.podcast.trackInfoShoutcast = "";

	        this.podcast.trackInfoDescription = this.item.description;
	        this.podcast.updateTrackInfoFields();

	        this.podcast.showingTrackInfo = true;
	        this.podcast.showDialog(2);
		}
}
