/*
 * Fills the track-info fields for one audio item once info arrives. Title and description come
 * from the item, and artist, album and year come from the info, or are blank when it is null. It
 * then closes dialog 3, refreshes, and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24768$16 implements TrackInfoCallback
{
	final AudioItem item;
	final Podcast24768 podcast;
	
	Podcast24768$16(Podcast24768 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.podcast.removeDialog(3);

		this.podcast.clearTrackInfo();

		this.podcast.trackInfoTitle = this.item.title;
		if (info != null)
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
		this.podcast.showDialog(2);
	}
}
