/*
 * Download listener tied to one Podcast24847 and one AudioItem; it stores HTML for two result
 * codes on the activity and hands each TrackInfo2 result, paired with the captured item, to
 * access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

	final class Podcast24847$15
		implements Downloader.DownloadListener2
	{

    final Podcast24847 this$0;
    final AudioItem val$item;

    Podcast24847$15(Podcast24847 podcast24847, AudioItem audioitem)
    {
        this$0 = podcast24847;
        val$item = audioitem;
    }

    @Override
    public final void onResult(String html, int i)
    {
        // Keep the HTML returned with result codes -3 and -1.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        Podcast24847.access$2600(this$0, val$item, trackinfo2);
    }

}
