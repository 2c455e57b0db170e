/*
 * Callback that removes dialog 3, fills the podcast's track fields from the item and the loaded
 * TrackInfo, sets showingTrackInfo and then shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24905$16
    implements TrackInfoCallback
{

    Podcast24905$16(Podcast24905 podcast1, AudioItem audioitem)
    {
    	podcast = podcast1;
    	item = audioitem;
    }

    final Podcast24905 podcast;
	final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        Podcast24905.access$4300(podcast);
        podcast.trackTitle = item.title;
        // A null trackinfo still shows the dialog, with empty artist, album and year instead of
        // loaded values.
        if (trackinfo != null)
        {
            podcast.trackArtist = trackinfo.artist;
            podcast.trackAlbum = trackinfo.album;
            podcast.trackYear = trackinfo.year;
        } else
        {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        Podcast24905.access$4000(podcast);
        podcast.showingTrackInfo = true;
        Podcast24905.access$4500(podcast);
        podcast.showDialog(2);
    }
}
