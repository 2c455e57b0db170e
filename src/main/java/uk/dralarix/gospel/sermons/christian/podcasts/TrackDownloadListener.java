package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackDownloadListener implements Downloader.DownloadListener2 {
     final Podcast24705 podcast;
     final AudioItem item;

    TrackDownloadListener(Podcast24705 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadError(String result, int statusCode) {
        // Keeps the response body only for status codes -3 and -1; any other error is ignored.
        if (statusCode == -3 || statusCode == -1) {
            podcast.lastBadHtml = result;
        }
    }

    @Override
    public final void onDownloadComplete(TrackInfo2 info) {
        Podcast24705.showTrackInfoDialog(podcast, item, info);
    }
}
