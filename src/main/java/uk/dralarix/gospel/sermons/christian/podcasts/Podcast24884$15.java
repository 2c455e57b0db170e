package uk.dralarix.gospel.sermons.christian.podcasts;

// Download listener which records failure messages and passes results on to the owner
final class Podcast24884$15 implements Downloader.DownloadListener2 {

	final Podcast24884 owner;
	final AudioItem item;
	
	Podcast24884$15(final Podcast24884 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item; 
	}
	
	/**
	 * Record failure message for response codes -3 and -1.
	 */
	@Override
	public final void onFailure(String msg, int responseCode) {
		// Other response codes are ignored and leave lastBadHtml unchanged.
		if(responseCode == -3 || responseCode == -1)
			owner.lastBadHtml = msg;
	}
	
	/*
	 * Create result.
	 */
	@Override
	public final void onResult(TrackInfo2 result) {
		// Result handling is delegated to the owner together with the item this listener was built
		// for.
		owner.createM3u(item, result);
	}
}
