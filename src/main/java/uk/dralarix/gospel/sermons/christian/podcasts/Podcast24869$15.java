/*
 * Download listener tied to one activity and one audio item. Error status codes -3 and -1 keep the
 * error message in the activity's lastBadHtml, and other codes are ignored; track info is passed
 * on to Podcast24869.startTrackInfoLoad with the same item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24869$15 implements Downloader.DownloadListener2 {

	final Podcast24869 podcast;
	
	Podcast24869$15(Podcast24869 activity, AudioItem audioItem) {
		podcast = activity;
		item = audioItem;
	}
	

	
	final AudioItem item;

	@Override
	public void onError(String errormessage, int statuscode) {
		if(statuscode == -3 || statuscode == -1) {
			podcast.lastBadHtml = errormessage;
		}
		
	}

	@Override
	public void onTrackInfo(TrackInfo2 trackInfo) {
		Podcast24869.startTrackInfoLoad(podcast, item, trackInfo);
		
	}

}
