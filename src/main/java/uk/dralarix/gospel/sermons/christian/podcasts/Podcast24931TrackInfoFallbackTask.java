/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone, keeping its title
 * and url and blanking speaker, date, summary and notes, then shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24931TrackInfoFallbackTask implements Runnable {

	private final Podcast24931 owner;
	private final AudioItem item;

	Podcast24931TrackInfoFallbackTask(Podcast24931 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.dismissProgress();
		owner.refreshControls();
		// Need to clear other details if not found
		owner.infoTitle = item.title;
		owner.infoSpeaker = "";
		owner.infoDate = "";
		owner.infoSummary = "";
		owner.infoNotes = "";
		owner.infoUrl = item.url;
		owner.updateTrackInfo();
		// Set before showDialog(2), so the flag is already true when that call runs.
		owner.trackInfoShown = true;
		owner.showDialog(2);

	}

}
