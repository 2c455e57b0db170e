/*
 * A Runnable that shows dialog 2 with only the item's title and description, and blanks the
 * artist, album, year and shoutcast fields.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24882$17 implements Runnable {
    final Podcast24882 podcast;
    final AudioItem item;

    Podcast24882$17(Podcast24882 _pcls, AudioItem _it) {
        podcast = _pcls;
        item = _it;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast24882.access$4300(podcast);
        // Here access$4500 runs before the fields are set and before trackInfoShowing is set,
        // whereas Podcast24882$16 calls it just before showDialog.
        Podcast24882.access$4500(podcast);
        
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        Podcast24882.access$4000(podcast);
        podcast.trackInfoShowing = true;
        podcast.showDialog(2);
    }
}
