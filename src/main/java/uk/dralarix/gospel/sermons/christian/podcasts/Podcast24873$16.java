/*
 * Fills the Podcast24873 track-info fields for one AudioItem once a TrackInfo arrives, then
 * removes dialog 3 and shows dialog 2. Title and description always come from the item, while
 * artist, album and year come from the TrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24873$16 implements TrackInfoCallback {
    
    Podcast24873$16(final Podcast24873 paramPodcast24873,
            final AudioItem paramAudioItem) {
        podcast = paramPodcast24873;
        item = paramAudioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast24873.access$4300(podcast);
        podcast.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year emptied so that no
        // values from an earlier item remain.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast24873.access$4000(podcast);
        podcast.showingTrackInfo = true;
        Podcast24873.access$4500(podcast);
        podcast.showDialog(2);
    }
    
    private final Podcast24873 podcast;
    private final AudioItem item;
    
}
