/*
 * Callback that removes dialog 3, fills the podcast's track info fields from the item's title and
 * description and the fetched artist, album and year, and then prepares and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24943TrackInfoCallback implements TrackInfoCallback 
{
	final Podcast24943 podcast;
	final AudioItem item;
	
	Podcast24943TrackInfoCallback(Podcast24943 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.podcast.removeDialog(3);

        this.podcast.resetTrackInfo();

        this.podcast.trackInfoTitle = this.item.title;
        // A null trackInfo sets artist, album and year to empty strings rather than null, and
        // shoutcast is set to an empty string in both cases.
        if (trackInfo != null)
        {
        	this.podcast.trackInfoArtist = trackInfo.artist;
        	this.podcast.trackInfoAlbum = trackInfo.album;
        	this.podcast.trackInfoYear = trackInfo.year;
        }
        else
        {
        	this.podcast.trackInfoArtist = "";
        	this.podcast.trackInfoAlbum = "";
        	this.podcast.trackInfoYear = "";
        }

        this.podcast.trackInfoShoutcast = "";

        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.updateTrackInfoFields();

        this.podcast.showingTrackInfo = true;

        // Unlike the show-track-info task, the dialog is prepared only after the fields have been
        // updated.
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showDialog(2);
    }
}
