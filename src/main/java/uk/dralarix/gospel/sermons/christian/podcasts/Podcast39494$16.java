/*
 * Callback that fills Podcast39494's track fields from the item and the received track info, then
 * replaces dialog 3 with dialog 2. A null track info blanks artist, album and year; the shoutcast
 * field is always blank, and title and description always come from the item. showingTrackInfo is
 * set before prepareTrackInfo and showDialog run.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39494$16 implements TrackInfoCallback {

    final Podcast39494 mAlarmPodcast;
    final AudioItem item;

    Podcast39494$16(Podcast39494 podcast, AudioItem audioitem) {
        mAlarmPodcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        mAlarmPodcast.removeDialog(3);
        mAlarmPodcast.clearTrackInfo();
        mAlarmPodcast.trackTitle = item.title;
        if (trackinfo != null) {
            mAlarmPodcast.trackArtist = trackinfo.artist;
            mAlarmPodcast.trackAlbum = trackinfo.album;
            mAlarmPodcast.trackYear = trackinfo.year;
        } else {
            mAlarmPodcast.trackArtist = "";
            mAlarmPodcast.trackAlbum = "";
            mAlarmPodcast.trackYear = "";
        }
        mAlarmPodcast.trackShoutcast = "";
        mAlarmPodcast.trackDescription = item.description;
        mAlarmPodcast.applyTrackInfo();
        mAlarmPodcast.showingTrackInfo = true;
        mAlarmPodcast.prepareTrackInfo();
        mAlarmPodcast.showDialog(2);
    }
}
