/*
 * Runnable that opens the track info dialog for an item with only its title and description,
 * leaving every other field blank.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39690$17 implements Runnable
{
    final Podcast39690 podcast;
    final AudioItem item;
    
    Podcast39690$17(Podcast39690 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.prepareTrackInfoDialog();
        // Unlike the callback version, this resets the track info state before the fields are
        // filled rather than after.
        podcast.resetTrackInfoState();
        podcast.trackInfoTitle = this.item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        podcast.updateTrackInfoFields();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
