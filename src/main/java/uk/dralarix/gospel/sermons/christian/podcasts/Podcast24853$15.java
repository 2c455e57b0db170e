/*
 * Download listener for one activity and audio item: it passes the track-info result to
 * showTrackInfo, and stores the response data as lastErrorHtml only for codes -3 and -1.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24853$15 implements Downloader.DownloadListener2 {

    final Podcast24853 activity;
    final AudioItem item;

    Podcast24853$15(Podcast24853 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onResponse(String data, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			activity.lastErrorHtml = data;
		}

	}

	@Override
	public final void onDownloadResult(TrackInfoResponse response) {
		activity.showTrackInfo(item, response);
	}

}
