/*
 * Listener tied to one Podcast24931 and one AudioItem. It hands a downloaded TrackInfo2 back to
 * the owner together with that item, and stores some messages in the owner's trackInfoMessage.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24931TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {

	final Podcast24931 owner;
	final AudioItem item;

	Podcast24931TrackInfoDownloadListener(Podcast24931 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMessage(final String msg, final int severity) {
		// Only severities -3 and -1 are kept, each replacing the previous message.
		if (severity == -3 || severity == -1) {
			owner.trackInfoMessage = msg;
		}
	}

	@Override
	public final void onTrackInfoDownloaded(final TrackInfo2 trackInfo2) {
		// The item given at construction is passed along with the result, so the owner gets both
		// in one call.
		owner.onTrackInfoDownloaded(item,trackInfo2);
	}

}
