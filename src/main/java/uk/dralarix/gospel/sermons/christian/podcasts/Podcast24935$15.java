/*
 * Passes results of a track-info download for one AudioItem back to Podcast24935: a status with
 * code -3 or -1 stores its message in trackInfoError, any other code is dropped, and track info
 * goes to access$2600 together with the item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24935$15 implements TrackInfoFetcher.DownloadListener2 {
	
	final Podcast24935 this$0;
	final AudioItem val$item;
	
	@Override
	public final void onStatus(String message, int code) {
		if ((code == -3) || (code == -1)) {
			this$0.trackInfoError = message;
		}
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Podcast24935.access$2600(this$0, val$item, trackInfo);
	}
	
	Podcast24935$15(Podcast24935 podcast24935, AudioItem audioitem) {
		super();
		this$0 = podcast24935;
		val$item = audioitem;
	}
}
