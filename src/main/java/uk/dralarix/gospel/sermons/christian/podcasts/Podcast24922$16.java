package uk.dralarix.gospel.sermons.christian.podcasts;

    final class Podcast24922$16 implements TrackInfoCallback {
        final Podcast24922 podcast;
        final AudioItem item;

        Podcast24922$16(Podcast24922 podcast, AudioItem item) {
            this.podcast       = podcast;
            this.item = item;
        }
    	
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
    		// dialog 3: getting track info, dialog 2: track info
    		podcast.removeDialog(3);
    		Podcast24922.access$4300(podcast);
    		podcast.trackTitle = item.title;
			// A null trackInfo leaves artist, album and year empty rather than null, so readers of
			// these fields never get null from this callback.
			if (trackInfo != null) {
				podcast.trackArtist   = trackInfo.artist;
				podcast.trackAlbum    = trackInfo.album;
				podcast.trackYear     = trackInfo.year;
			} else {
				podcast.trackArtist   = "";
				podcast.trackAlbum    = "";
				podcast.trackYear     = "";
			}
    		podcast.trackShoutcast = "";
    		podcast.trackDescription = item.description;
    		Podcast24922.access$4000(podcast);
    		// infoReady is set only after every track field is filled and just before dialog 2 is
    		// shown, so the dialog reads complete values.
    		podcast.infoReady = true;
    		Podcast24922.access$4500(podcast);
    		podcast.showDialog(2);
        }
    };
