/*
 * Fills the activity's info fields for one AudioItem when track info arrives, then swaps dialog 3
 * for dialog 2; title and description always come from the item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24814$16 implements uk.dralarix.gospel.sermons.christian.podcasts.TrackInfoCallback {
  Podcast24814$16(Podcast24814 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfoRetrieved(TrackInfo trackinfo) {
    podcast.removeDialog(3);
    Podcast24814.access$4300(podcast);
    podcast.infoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year set to empty strings so
    // values from an earlier item don't remain.
    if (trackinfo != null) {
    	podcast.infoArtist = trackinfo.artist;
    	podcast.infoAlbum = trackinfo.album;
    	podcast.infoYear = trackinfo.year;
    } else {
    	podcast.infoArtist = "";
    	podcast.infoAlbum = "";
    	podcast.infoYear = "";
    }
    podcast.infoComment = "";
    podcast.infoDescription = item.description;
    Podcast24814.access$4000(podcast);
    podcast.infoDialogShown = true;
    Podcast24814.access$4500(podcast);
    podcast.showDialog(2);
  }

  final AudioItem item;
  final Podcast24814 podcast;
}
