/*
 * Runnable that closes dialog 3 and shows dialog 2 after blanking artist, album, year and the
 * shoutcast field.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Shows the track info dialog with only the audio item's own title and description.
 */
final class ReadHtmlCallback2 implements Runnable {

    private final Podcast24921 activity;
    private final AudioItem item;

    ReadHtmlCallback2(Podcast24921 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.marqueeTrackInfo();
        activity.showInfoNoProgress();

        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;

        // Called after every field is assigned, so the dialog is configured with this item's
        // values rather than an earlier track's.
        activity.configureTrackInfoDialog();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
