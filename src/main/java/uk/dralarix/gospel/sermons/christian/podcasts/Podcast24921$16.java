/*
 * Fills the activity's track fields from an audio item and any fetched track info, then closes
 * dialog 3 and shows dialog 2. Title and description always come from the item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class ReadHtmlCallback implements TrackInfoCallback {

    private final Podcast24921 activity;
    private final AudioItem item;

    ReadHtmlCallback(Podcast24921 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);

        activity.marqueeTrackInfo();

        activity.trackTitle = item.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;

        // Called only after every field is set, so the dialog uses this item's values.
        activity.configureTrackInfoDialog();

        activity.showingTrackInfo = true;
        activity.showInfoNoProgress();
        activity.showDialog(2);
    }
}
