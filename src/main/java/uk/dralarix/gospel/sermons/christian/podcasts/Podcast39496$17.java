/*
 * Fallback that fills the podcast's track fields with only the AudioItem's title and description,
 * blanking artist, album, year and trackShoutcast, then removes dialog 3, sets trackInfoShown and
 * shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39496$17 implements Runnable {
    final Podcast39496 podcast;
    final AudioItem item;

    Podcast39496$17(Podcast39496 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public void run() {
        podcast.removeDialog(3);
        Podcast39496.access$4300(podcast);
        Podcast39496.access$4500(podcast);
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        Podcast39496.access$4000(podcast);
        podcast.trackInfoShown = true;
        podcast.showDialog(2);
    }
}
