/*
 * Runnable that shows dialog 2 for one audio item with only its title and description. It
 * dismisses dialog 3 first and leaves the artist, album, year and shoutcast fields blank.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24881$17 implements Runnable {
    final Podcast24881 podcast;
    final AudioItem item;

    Podcast24881$17(Podcast24881 podcast, AudioItem audioitem)
    {
        super();
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.initialiseTrackInfo();
        // Unlike the callback path, the dialog is prepared before the fields are filled.
        podcast.prepareTrackInfoDialog();

        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
