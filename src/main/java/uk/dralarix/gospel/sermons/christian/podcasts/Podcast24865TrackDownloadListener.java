package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Listener for the details of a single audio track
 */
final class Podcast24865TrackDownloadListener implements TrackDetailsFetcher.Listener {
    /** parent class ref */
    final Podcast24865 outer;

    /** audio item */
    final AudioItem item;
    
    /** constructor */
    Podcast24865TrackDownloadListener(final Podcast24865 activity,
                          final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }
    
    @Override
    public /* callback */ final void onError(final String badHtml, final int code) {
        // Only codes -3 and -1 keep the returned HTML. Other codes are ignored.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = badHtml;
        }
    }
    
    @Override
    public /* callback */ final void onDetails(final TrackDetails info) {
        // Each listener is bound to one track, so the details are shown for that item.
        outer.showTrackInfo(item, info);
    }
}
