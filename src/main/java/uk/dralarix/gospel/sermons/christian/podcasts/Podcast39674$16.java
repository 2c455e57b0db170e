/*
 * Fills the outer object's track-info fields for one audio item once its TrackInfo has loaded,
 * then removes dialog 3 and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39674$16 implements TrackInfoCallback {

  Podcast39674$16(final Podcast39674 podcast39674, final uk.dralarix.gospel.sermons.christian.podcasts.AudioItem audioItem) {
    super();
    this.outer = podcast39674;	
    this.item = audioItem;
  }
	
  final Podcast39674 outer;
  final AudioItem item;

  
  @Override
  public void onTrackInfoLoaded(final uk.dralarix.gospel.sermons.christian.podcasts.TrackInfo trackInfo) {
          outer.removeDialog(3);
          
          Podcast39674.access$4300(outer);
          
          // Title and description always come from the item, so they are set whether or not
          // trackInfo is null.
          outer.trackInfoTitle = item.title;

          if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;                    
          } else {
            // Unable to get track info, but still show the dialog
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
          }
          
          // Shoutcast text is cleared on both branches.
          outer.trackInfoShoutcast = "";
          outer.trackInfoDescription = item.description;
          Podcast39674.access$4000(outer);
          // The flag is set before access$4500 and showDialog(2) run.
          outer.showingTrackInfo = true;

          Podcast39674.access$4500(outer);
          outer.showDialog(2);
  }

}
