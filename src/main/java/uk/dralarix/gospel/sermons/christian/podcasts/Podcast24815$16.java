/*
 * Callback that removes dialog 3 and fills the activity's track-info fields from the item and the
 * result, then marks track info as showing and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24815$16 implements TrackInfoCallback {
    final Podcast24815 activity;
    final AudioItem item;

    Podcast24815$16(Podcast24815 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Podcast24815.access$4300(activity);
        activity.trackInfoTitle = item.title;
        // With a null result, artist, album and year are set to empty strings, so values from an
        // earlier item do not carry over.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Podcast24815.access$4000(activity);
        activity.showingTrackInfo = true;
        Podcast24815.access$4500(activity);
        activity.showDialog(2);

    }
}
