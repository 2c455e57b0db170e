/*
 * Callback that fills the activity's track-info fields from a received TrackInfo plus the item's
 * own title and description, then removes dialog 3 and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24842$16 implements TrackInfoCallback {
        @Override
        public final void trackInfoReceived(TrackInfo trackInfo) {
            podcast.removeDialog(3);
            Podcast24842.resetTrackInfo(podcast);
            
            podcast.trackInfoTitle = item.title;
            
            // A null TrackInfo still opens the dialog, with artist, album and year set to empty
            // strings rather than null.
            if (trackInfo != null) {
                podcast.trackInfoArtist = trackInfo.artist;
                podcast.trackInfoAlbum = trackInfo.album;
                podcast.trackInfoYear = trackInfo.year;
            }
            else {
                podcast.trackInfoArtist = "";
                podcast.trackInfoAlbum = "";
                podcast.trackInfoYear = "";
            }
            
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
            
            // All fields are set before updateTrackInfo and notifyTrackInfoChanged run, so both
            // see the new values.
            Podcast24842.updateTrackInfo(podcast);
            podcast.showingTrackInfo = true;
            Podcast24842.notifyTrackInfoChanged(podcast);
            podcast.showDialog(2);
        }
    
    final Podcast24842 podcast;
    final AudioItem item;

    Podcast24842$16(Podcast24842 podcast2, AudioItem audioitem) {
        podcast = podcast2;
        item = audioitem;
    }
}
