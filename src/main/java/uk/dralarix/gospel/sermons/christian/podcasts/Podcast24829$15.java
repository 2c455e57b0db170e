/*
 * Download listener tied to one audio item. Errors with code -3 or -1 store the returned HTML on
 * the podcast and other codes are ignored, while track info is passed to showTrackInfo for that
 * item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24829$15 implements Downloader.DownloadListener2
	{
	Podcast24829$15( final Podcast24829 podcast, final AudioItem item )
		{
		this.podcast = podcast;
		this.item = item;
		}
	
	@Override
	public final void onError( final String badHtml, final int error )
		{
		if ( error == -3 || error == -1 )
			this.podcast.lastBadHtml = badHtml;
		}
	
	@Override
	public final void onTrackInfo( final TrackInfo2 trackInfo )
		{
		this.podcast.showTrackInfo(this.item,trackInfo);
		}
		
	final Podcast24829 podcast;
	final AudioItem item;
	}
