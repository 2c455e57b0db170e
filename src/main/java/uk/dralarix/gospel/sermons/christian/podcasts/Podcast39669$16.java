/*
 * Callback that, for one AudioItem, removes dialog 3, fills the outer activity's track-info fields
 * and shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or are blank when it is null, and the Shoutcast field is always blank.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39669$16 implements TrackInfoCallback
{
    final Podcast39669 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo fileInfo)
    {
        outer.removeDialog(3);
        Podcast39669.access$4300(outer);
        outer.trackInfoTitle = item.title;
        if (fileInfo != null)
        {
            outer.trackInfoArtist = fileInfo.artist;
            outer.trackInfoAlbum = fileInfo.album;
            outer.trackInfoYear = fileInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast39669.access$4000(outer);
        // The flag is set before showDialog, after the fields are filled.
        outer.trackInfoDialogShown = true;
        Podcast39669.access$4500(outer);
        outer.showDialog(2);
    }

    Podcast39669$16(Podcast39669 Podcast39669, AudioItem audioitem)
    {
        outer = Podcast39669;
        item = audioitem;

    }
}
