/*
 * Runnable that opens dialog 2 for one AudioItem without any TrackInfo, after removing dialog 3;
 * only the item's title and description are kept, and the other track-info fields are emptied.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24873$17 implements Runnable {
    
    Podcast24873$17(final Podcast24873 paramPodcast24873,
            final AudioItem paramAudioItem) {
        podcast = paramPodcast24873;
        item = paramAudioItem;
    }
    
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast24873.access$4300(podcast);
        Podcast24873.access$4500(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast24873.access$4000(podcast);
        // showingTrackInfo is set only after every field is filled, just before the dialog is
        // shown.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
    
    private final Podcast24873 podcast;
    private final AudioItem item;
    
}
