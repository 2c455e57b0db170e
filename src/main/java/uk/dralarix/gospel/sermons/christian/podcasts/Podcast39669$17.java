/*
 * Runnable that, for one AudioItem, removes dialog 3 and sets the track-info title and description
 * from the item. It blanks artist, album, year and Shoutcast, marks trackInfoDialogShown and shows
 * dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39669$17 implements Runnable
{
    final Podcast39669 outer;
    final AudioItem item;

    public final void run()
    {
        outer.removeDialog(3);
        Podcast39669.access$4300(outer);
        // access$4500 runs here before the fields are set, whereas the TrackInfo callback calls it
        // after setting the flag.
        Podcast39669.access$4500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast39669.access$4000(outer);
        outer.trackInfoDialogShown = true;
        outer.showDialog(2);
    }

    Podcast39669$17(Podcast39669 Podcast39669, AudioItem audioitem)
    {
        outer = Podcast39669;
        item = audioitem;

    }
}
