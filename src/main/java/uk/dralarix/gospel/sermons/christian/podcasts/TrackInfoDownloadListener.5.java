package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {
    final Podcast24766 podcast;
    final AudioItem item;

    TrackInfoDownloadListener(Podcast24766 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 title) {
        this.podcast.showTrackInfo(this.item, title);
    }

    @Override
    public final void onDownloadFailed(String html, int httpStatus) {
        // Only -3 and -1 keep the HTML on the podcast as lastBadHtml. Every other failure is
        // ignored here.
        if (httpStatus == -3 || httpStatus == -1) {
            this.podcast.lastBadHtml = html;
        }
    }

}
