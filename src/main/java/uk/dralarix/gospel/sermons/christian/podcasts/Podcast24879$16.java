/*
 * Callback that shows the track info dialog for one audio item once the lookup finishes. It closes
 * dialog 3, fills the activity's track info fields from the item's title and description and from
 * the result's artist, album and year, builds the message, removes any earlier track info dialog
 * and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24879$16 implements TrackInfoCallback {
    final Podcast24879 activity;
    final AudioItem item;

    Podcast24879$16(final Podcast24879 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearDialogMessage();
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, so the message can still
        // be built.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.buildTrackInfoDialogMessage();
        this.activity.showingTrackInfo = true;
        this.activity.removeTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
