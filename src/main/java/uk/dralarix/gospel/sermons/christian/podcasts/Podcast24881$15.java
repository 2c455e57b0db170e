/*
 * Download listener tied to one podcast screen and one audio item. For result codes -1 and -3 it
 * stores the URL in the screen's lastHtml field, and it passes track info on to showTrackInfo for
 * this item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24881$15 implements Downloader.DownloadListener2 {
    final Podcast24881 podcast;
    final AudioItem item;

    Podcast24881$15(Podcast24881 podcast, AudioItem audioitem)
    {
        super();
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onResult(String url, int code)
    {
        String htmlContent = podcast.lastHtml;
        boolean done = false;
        // Only these two codes replace lastHtml; any other code writes back the value just read.
        if (code == -1)
        	done = true;
        else
        	if (code == -3)
        		done = true;

        if (done)
        	htmlContent = url;
        
        podcast.lastHtml = htmlContent;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        podcast.showTrackInfo(item, trackinfo2);
    }
}
