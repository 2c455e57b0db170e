/*
 * Fills Podcast24935's info fields for one AudioItem once its track info has loaded, then shows
 * dialog 2. Title and description come from the item, artist, album and comment from trackInfo,
 * and notes are cleared. Dialog 3 is removed and access$4300 runs before the fields are set;
 * access$4000 and access$4500 run after.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24935$16 implements TrackInfoCallback {
	
	final Podcast24935 this$0;
	final AudioItem val$item;
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Podcast24935.access$4300(this$0);
        this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoComment = trackInfo.comment;	            
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoComment = "";
        }
        this$0.infoNotes = "";        
        this$0.infoDescription = this.val$item.description;

        Podcast24935.access$4000(this$0);
        this$0.showingInfo = true;
        Podcast24935.access$4500(this$0);
        this$0.showDialog(2);
	}
	
	Podcast24935$16(Podcast24935 podcast24935, AudioItem audioitem) {
		super();
		this$0 = podcast24935;
		val$item = audioitem;
	}
}
