/*
 * Fills the activity's track-info fields, taking title and description from the item and artist,
 * album and year from the TrackInfo, or empty strings when it is null. It then binds the views,
 * marks the info as showing, prepares the dialog, and shows dialog 2 after removing dialog 3.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24880$16
  implements TrackInfoCallback
{

  Podcast24880$16(Podcast24880 podcast24880, AudioItem audiointem)
  {
    activity = podcast24880;
    item = audiointem;
  }

  @Override
  public final void onTrackInfo(TrackInfo dbTi)
  {
    activity.removeDialog(3);
    activity.resetTrackInfoState();
    activity.trackInfoTitle = item.title;
    if(dbTi != null)
    {
      activity.trackInfoArtist = dbTi.artist;
      activity.trackInfoAlbum = dbTi.album;
      activity.trackInfoYear = dbTi.year;
    } else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Shoutcast text is cleared in both branches.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.bindTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }

  final Podcast24880 activity;
  final AudioItem item;

}
