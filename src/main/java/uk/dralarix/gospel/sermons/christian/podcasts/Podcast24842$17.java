/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * with artist, album, year and shoutcast set to empty strings.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24842$17 implements Runnable {
        @Override
        public final void run() {
            podcast.removeDialog(3);
            
            Podcast24842.resetTrackInfo(podcast);
            // Unlike the TrackInfo callback, listeners are notified here before the new title and
            // description are set.
            Podcast24842.notifyTrackInfoChanged(podcast);
            
            podcast.trackInfoTitle = item.title;
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
            
            Podcast24842.updateTrackInfo(podcast);
            podcast.showingTrackInfo = true;
            podcast.showDialog(2);
        }
    
    final Podcast24842 podcast;
    final AudioItem item;

    Podcast24842$17(Podcast24842 podcast2, AudioItem audioitem) {
        podcast = podcast2;
        item = audioitem;
    }
}
