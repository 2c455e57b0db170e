/*
 * Handles the tags read for one audio item by removing dialog 3, filling the owning Podcast24864's
 * track-info fields, setting showingTrackInfo and then showing dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24864$16
    implements TrackTagsListener
{

    final AudioItem val$a;
    final Podcast24864 this$0;

    Podcast24864$16(Podcast24864 podcast24864, AudioItem audioitem)
    {
        this$0 = podcast24864;
        val$a = audioitem;
    }

    @Override
    public final void onTagsRead(TrackTags tags)
    {
        this$0.removeDialog(3);
        Podcast24864.access$4300(this$0);
        this$0.trackInfoTitle = val$a.title;
        // Without tags, artist, album and year become empty strings, so values from an earlier
        // track are not left behind.
        if (tags != null)
        {
            this$0.trackInfoArtist = tags.artist;
            this$0.trackInfoAlbum = tags.album;
            this$0.trackInfoYear = tags.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases, and the description always comes from the
        // item rather than the tags.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Podcast24864.access$4000(this$0);
        this$0.showingTrackInfo = true;
        Podcast24864.access$4500(this$0);
        this$0.showDialog(2);
    }
}
