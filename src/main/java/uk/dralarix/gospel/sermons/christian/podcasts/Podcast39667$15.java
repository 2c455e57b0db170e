/*
 * A download listener bound to one owner screen and one AudioItem: it keeps the URL for two result
 * codes and passes downloaded track info back through the owner's access$2600 helper together with
 * the item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39667$15 implements Downloader.DownloadListener2 {
	
	final Podcast39667 owner;
	
	final AudioItem item;
	
	Podcast39667$15(Podcast39667 f15owner, AudioItem f15item) {
		owner = f15owner;
		item = f15item;
	}
	
	@Override
	public final void onResult(String url, int resultCode) {
		// Only codes -3 and -1 store the URL; any other code leaves the owner's trackInfoUrl
		// unchanged.
		if (resultCode == -3 || resultCode == -1) {
			owner.trackInfoUrl = url;
		}
	}
	
	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 ti) {
		Podcast39667.access$2600(owner, item, ti);
	}
}
