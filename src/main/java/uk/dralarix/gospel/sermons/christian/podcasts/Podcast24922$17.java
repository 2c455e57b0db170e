/*
 * A fallback for when no track info is available: the title and description come from the item,
 * and every other track field is set to empty.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

    final class Podcast24922$17 implements Runnable {
    	final Podcast24922 podcast;
    	final AudioItem item;

    	Podcast24922$17(Podcast24922 podcast, AudioItem item) {
            this.podcast       = podcast;
            this.item = item;
    	}
    	
        @Override
        public final void run() {
    		// dialog 3: getting track info, dialog 2: track info
    		podcast.removeDialog(3);
    		Podcast24922.access$4300(podcast);
    		
    		// Here access$4500 runs before the track fields are filled, while Podcast24922$16
    		// calls it after filling them.
    		Podcast24922.access$4500(podcast);
			podcast.trackTitle    = item.title;
			podcast.trackArtist   = "";
			podcast.trackAlbum    = "";
			podcast.trackYear     = "";
    		podcast.trackShoutcast = "";
    		podcast.trackDescription = item.description;
    		Podcast24922.access$4000(podcast);
    		// infoReady is set before showDialog(2), as in Podcast24922$16, so the dialog sees the
    		// filled values.
    		podcast.infoReady = true;
    		podcast.showDialog(2);
        }
    };
