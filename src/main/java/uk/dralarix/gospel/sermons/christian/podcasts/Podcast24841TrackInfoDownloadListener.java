/*
 * Receives download callbacks for one item. A status callback may record its text on the owner,
 * and a track info callback passes the item and result to owner.showTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Keeps the response body in owner.lastBadHtml only for statuses -3 and -1. Other statuses are
 * ignored.
 */
final class Podcast24841TrackInfoDownloadListener implements Downloader.DownloadListener2 {
        final Podcast24841 owner;
        final AudioItem item;
        Podcast24841TrackInfoDownloadListener(Podcast24841 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
        @Override
        public final void onResponse(String data, int status) {
            if (status == -3 || status == -1) {
                owner.lastBadHtml = data;
            }
        }
        
        @Override
        public final void onTrackInfo(TrackInfo2 ti) {
            // The item passed is the one given at construction, not one looked up at call time.
            owner.showTrackInfo(item, ti);
        }
        
    };
