/*
 * Callback that, once track details arrive, dismisses dialog 3, fills the screen's trackInfo
 * fields and opens dialog 2 with showingTrackInfo set.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24928$16 implements TrackInfoCallback
{
    final Podcast24928 podcast;
    final AudioItem item;

    Podcast24928$16(final Podcast24928 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(final TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        Podcast24928.access$4300(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead; title and description always come from the item.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        }
        else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // Every field is assigned before access$4000, and showDialog(2) is the last call.
        Podcast24928.access$4000(this.podcast);
        this.podcast.showingTrackInfo = true;
        Podcast24928.access$4500(this.podcast);
        this.podcast.showDialog(2);
    }
}
