/*
 * Shows dialog 2 for one audio item using only its title and description, with artist, album, year
 * and shoutcast cleared, after removing dialog 3.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39674$17 implements Runnable {

  Podcast39674$17(final Podcast39674 podcast39674, final uk.dralarix.gospel.sermons.christian.podcasts.AudioItem audioItem) {
    super();
    this.outer = podcast39674;	
    this.item = audioItem;
  }
	
  final Podcast39674 outer;
  final AudioItem item;

  
  @Override
  public void run() {
    outer.removeDialog(3);
    Podcast39674.access$4300(outer);
    // Here access$4500 runs before the track-info fields are assigned, unlike in the TrackInfo
    // callback.
    Podcast39674.access$4500(outer);
    
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Podcast39674.access$4000(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

}
