/*
 * Shows the track dialog for one AudioItem with only its title and description, leaving artist,
 * album, year and shoutcast empty.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24703$17
implements Runnable
{
    final Podcast24703 this$0;
    final AudioItem item;

    Podcast24703$17(Podcast24703 podcast24703, AudioItem audioitem)
    {
        this.this$0 = podcast24703;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // refreshTrackInfo runs right after the reset, before the fields are filled here;
        // bindTrackInfoViews runs after they are set.
        this.this$0.refreshTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.bindTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
