/*
 * Receives status changes and loaded track info for one audio item, and passes the item with its
 * track info back to the owning Podcast39688.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39688$15
implements Downloader.DownloadListener2 {
    final Podcast39688 podcast;
    final AudioItem item;

    Podcast39688$15(Podcast39688 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onStatusChanged(String message, int code) {
        // Only the codes -1 and -3 keep the message.
        switch (code) {
            // Any other code returns here and leaves trackInfoError unchanged; only -1 and -3 fall
            // out of the switch to the assignment.
            default: {
                return;
            }
            case -1: 
            case -3: 
        }
        this.podcast.trackInfoError = message;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
        Podcast39688.access$2600(this.podcast, this.item, trackInfo2);
    }
}
