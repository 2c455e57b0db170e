/*
 * Callback that shows a loaded TrackInfo for one AudioItem in dialog 2. After closing dialog 3 it
 * calls access$4300 and fills the fields, with artist, album and year empty when the result is
 * null. Then it calls access$4000, sets showingTrackInfo and calls access$4500 before showing.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24866TrackInfoLoadedCallback implements TrackInfoCallback {
  final Podcast24866 owner;
  final AudioItem item;
  
  Podcast24866TrackInfoLoadedCallback(final Podcast24866 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
    owner.removeDialog(3);
    Podcast24866.access$4300(owner);
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Podcast24866.access$4000(owner);
    owner.showingTrackInfo = true;
    Podcast24866.access$4500(owner);
    owner.showDialog(2);
  }
}
