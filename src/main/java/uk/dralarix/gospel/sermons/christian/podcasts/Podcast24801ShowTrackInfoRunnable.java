/*
 * Opens dialog 2 for an AudioItem using only its own data. Dialog 3 is removed and the activity's
 * track info is cleared and reset; then title and description come from the item and the other
 * fields are emptied before updateTrackInfoViews runs.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.Activity;

final class Podcast24801ShowTrackInfoRunnable implements Runnable {

    final Podcast24801 activity;
    final AudioItem item;

    Podcast24801ShowTrackInfoRunnable(Podcast24801 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // act and activity are the same object; the Activity-typed local is used only for the
        // dialog calls.
        Activity act = activity;
        act.removeDialog(3);
        Podcast24801.clearTrackInfo(activity);
        Podcast24801.resetTrackInfoState(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Podcast24801.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        act.showDialog(2);

    }
}
