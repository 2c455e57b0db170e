/*
 * Track info callback for one item. It replaces the waiting dialog with the track info dialog,
 * taking title and description from the item and artist, album and year from info, using empty
 * strings when info is null. The Shoutcast field is always cleared. The fields are filled and
 * refreshed before showDialog, so the dialog opens with the new values.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24829$16 implements TrackInfoCallback
	{
	Podcast24829$16( final Podcast24829 podcast, final AudioItem item )
		{
		this.podcast = podcast;
		this.item = item;
		}
	
	@Override
	public final void onTrackInfo( final TrackInfo info )
		{
		this.podcast.removeDialog(3);		// track info "please wait" dialog
		this.podcast.clearTrackInfo();
		this.podcast.trackInfoTitle = this.item.title;
		if ( info != null )
			{
			this.podcast.trackInfoArtist = info.artist;
			this.podcast.trackInfoAlbum = info.album;
			this.podcast.trackInfoYear = info.year;
			}
		else
			{
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
			}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.refreshTrackInfo();
		this.podcast.showingTrackInfo = true;
		this.podcast.prepareTrackInfoDialog();
		this.podcast.showDialog(2);		// track info dialog
		}
		
	final Podcast24829 podcast;
	final AudioItem item;
	}
