/*
 * Callback that fills a Podcast24774's track-info fields from the AudioItem plus any metadata it
 * receives, then sets showingTrackInfo and shows dialog 2; the title and description always come
 * from the item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
	TrackInfoReadyCallback(Podcast24774 a, AudioItem i)
	{
		activity = a;
		item = i;
	}

    @Override
    public void onTrackInfo(TrackMetadata trackInfo)
    {
        activity.removeDialog(3);
        Podcast24774.access$4300(activity);
        activity.trackInfoTitle = item.title;
        // A null trackInfo sets artist, album and year to empty strings, the same as
        // TrackInfoDefaultsRunnable; shoutcast is always empty.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Podcast24774.access$4000(activity);
        activity.showingTrackInfo = true;
        // Called only after the fields are set, whereas TrackInfoDefaultsRunnable calls it before.
        Podcast24774.access$4500(activity);
        activity.showDialog(2);
    }

    final Podcast24774 activity;
    final AudioItem item;
}
