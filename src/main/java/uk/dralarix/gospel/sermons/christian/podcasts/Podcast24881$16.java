/*
 * Callback that fills the track info fields for one audio item and shows them. It dismisses dialog
 * 3, resets the fields, sets the title and description from the item and the artist, album and
 * year from the callback, refreshes the views and then prepares and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24881$16 implements TrackInfoCallback {
    final Podcast24881 podcast;
    final AudioItem item;

    Podcast24881$16(Podcast24881 podcast, AudioItem audioitem)
    {
        super();
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        podcast.initialiseTrackInfo();

        podcast.trackInfoTitle = item.title;

        // A null result still shows the dialog, with blank artist, album and year.
        if (trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        // The flag is set and the dialog prepared only after the views are filled.
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();

        podcast.showDialog(2);
    }
}
