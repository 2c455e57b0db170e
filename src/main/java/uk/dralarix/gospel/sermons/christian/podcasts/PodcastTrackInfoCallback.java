/*
 * Fills the podcast screen's track-info fields from one audio item plus an optional TrackInfo
 * result, then replaces dialog 3 with dialog 2 showing them. Title and description always come
 * from the audio item, while artist, album and year come from TrackInfo when it is present.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class PodcastTrackInfoCallback
        implements TrackInfoCallback
{
    final Podcast24821 podcast;

    final AudioItem audioItem;

    PodcastTrackInfoCallback(final Podcast24821 podcast,
                             final AudioItem audioItem)
    {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        podcast.removeDialog(3);

        // The reset runs before the fields are assigned, so it cannot wipe them.
        podcast.resetTrackInfo();

        podcast.trackTitle = audioItem.title;

        // A null result blanks artist, album and year rather than keeping the previous track's
        // values.
        if (trackInfo != null)
        {
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            podcast.trackYear = trackInfo.year;
        }
        else
        {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }

        podcast.trackShoutcast = "";
        podcast.trackDescription = audioItem.description;

        podcast.refreshTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
