/*
 * Receives a TrackInfo load for one AudioItem on Podcast24801 and shows dialog 2 with it. Title
 * and description come from the item, and artist, album and year come from the TrackInfo when
 * present. Views are then updated and state reset before the dialog opens.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.Activity;

final class Podcast24801TrackInfoLoadCallback implements TrackInfoCallback{

    final Podcast24801 activity;
    final AudioItem item;

    Podcast24801TrackInfoLoadCallback(Podcast24801 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        Activity act = activity;
        act.removeDialog(3);
        Podcast24801.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // With a null info, the three metadata fields become empty strings rather than keeping an
        // older track's values; a non-null info has its fields copied as they are.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Podcast24801.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        // resetTrackInfoState runs here after showingTrackInfo is set, whereas the runnable calls
        // it before filling the fields.
        Podcast24801.resetTrackInfoState(activity);
        act.showDialog(2);

    }
}
