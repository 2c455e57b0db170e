/*
 * Once track details arrive, closes the waiting dialog on the owning Podcast24931, fills its info
 * fields from the AudioItem and the TrackInfo, refreshes its view and controls, then shows the
 * info dialog.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoLoadedListener implements TrackInfoCallback {

	final Podcast24931 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Podcast24931 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.dismissProgress();
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoSpeaker = trackInfo.speaker;
			owner.infoDate = trackInfo.date;
			owner.infoSummary = trackInfo.summary;
		}
		else {
			// A null result still shows the dialog, with only the title and URL filled from the
			// item.
			owner.infoSpeaker = "";
			owner.infoDate = "";
			owner.infoSummary = "";
		}
		owner.infoNotes = "";
		owner.infoUrl = item.url;
		owner.updateTrackInfo();
		owner.trackInfoShown = true;
		owner.refreshControls();
		owner.showDialog(2);
	}

}
