/*
 * Runs the no-lookup path for one item on owner. It removes dialog 3 and calls two helpers. It
 * fills the fields from the item alone, calls access$4000, sets showingTrackInfo and opens dialog
 * 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Shows dialog 2 from the item alone. Unlike TrackInfoLoadedCallback, access$4500 runs before the
 * fields are set.
 */
final class Podcast24866ShowTrackInfoTask implements Runnable {
  final Podcast24866 owner;
  final AudioItem item;
  
  Podcast24866ShowTrackInfoTask(final Podcast24866 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Podcast24866.access$4300(owner);
    Podcast24866.access$4500(owner);
    owner.trackInfoTitle = item.title;
    // No tags are read here, so artist, album, year and shoutcast are blanked and an earlier
    // track's values are not kept.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Podcast24866.access$4000(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
