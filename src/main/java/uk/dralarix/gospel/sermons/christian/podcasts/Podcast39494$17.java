/*
 * Runnable that shows track info for an item with no downloaded details: it removes dialog 3,
 * fills only title and description from the item, blanks the other fields and shows dialog 2.
 * Unlike the callback variant, prepareTrackInfo runs here before the fields are set.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39494$17 implements Runnable {

    final Podcast39494 mAlarmPodcast;
    final AudioItem item;

    Podcast39494$17(Podcast39494 podcast, AudioItem audioitem) {
        mAlarmPodcast = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {
        mAlarmPodcast.removeDialog(3);
        mAlarmPodcast.clearTrackInfo();
        mAlarmPodcast.prepareTrackInfo();
        mAlarmPodcast.trackTitle = item.title;
        mAlarmPodcast.trackArtist = "";
        mAlarmPodcast.trackAlbum = "";
        mAlarmPodcast.trackYear = "";
        mAlarmPodcast.trackShoutcast = "";
        mAlarmPodcast.trackDescription = item.description;
        mAlarmPodcast.applyTrackInfo();
        mAlarmPodcast.showingTrackInfo = true;
        mAlarmPodcast.showDialog(2);
    }
}
