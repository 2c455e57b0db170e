/*
 * Shows track info built only from the item's title and description, with artist, album, year and
 * shoutcast empty. Unlike the TrackInfoCallback version, it prepares the dialog before the fields
 * are set.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24880$17
  implements Runnable
{

  Podcast24880$17(Podcast24880 podcast24880, AudioItem audiointem)
  {
    activity = podcast24880;
    item = audiointem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.resetTrackInfoState();
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.bindTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

  final Podcast24880 activity;
  final AudioItem item;
}
