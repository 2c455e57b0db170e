/*
 * Fills the track-info fields of a Podcast24774 from the AudioItem alone, sets artist, album, year
 * and shoutcast to empty strings, and then shows dialog 2 with showingTrackInfo set.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoDefaultsRunnable implements Runnable
{
	TrackInfoDefaultsRunnable(Podcast24774 a, AudioItem i)
	{
		activity = a;
		item = i;
	}

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Unlike TrackInfoReadyCallback, this calls access$4500 before filling the fields rather
        // than after.
        Podcast24774.access$4300(activity);
        Podcast24774.access$4500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Podcast24774.access$4000(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Podcast24774 activity;
    final AudioItem item;
}
