/*
 * Shows the track-info dialog using only the item's title and description, with every other field
 * blank. Unlike the TrackInfoCallback version, it calls access$4500 before setting the fields.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24862$17 implements Runnable {
    final Podcast24862 podcast;
    final AudioItem item;

    Podcast24862$17(Podcast24862 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(0x3);
        Podcast24862.access$4300(podcast);
        Podcast24862.access$4500(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast24862.access$4000(podcast);
        // Set before showDialog, matching the callback version.
        podcast.showingTrackInfo = true;
        podcast.showDialog(0x2);
    }
}
