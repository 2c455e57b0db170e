/*
 * Shows dialog 2 for one AudioItem without any track info: only the item's title and description
 * are filled in and the other info fields are cleared. Unlike the TrackInfoCallback version,
 * access$4500 runs before the fields are set.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24935$17 implements Runnable {
	
	final Podcast24935 this$0;
	final AudioItem val$item;
	
	@Override
	public final void run() {
        this$0.removeDialog(3);
        Podcast24935.access$4300(this$0);
        Podcast24935.access$4500(this$0);
        this$0.infoTitle = this.val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoNotes = "";        
        this$0.infoDescription = this.val$item.description;
        
        Podcast24935.access$4000(this$0);
        this$0.showingInfo = true;
        this$0.showDialog(2);
	}
	
	Podcast24935$17(Podcast24935 podcast24935, AudioItem audioitem) {
		super();
		this$0 = podcast24935;
		val$item = audioitem;
	}
}
