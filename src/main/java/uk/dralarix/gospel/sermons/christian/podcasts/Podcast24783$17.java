/*
 * Runnable that fills the track-info fields from the item alone, title and description, leaving
 * every other field blank, then refreshes and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24783$17 implements Runnable
{
  final Podcast24783 activity;
  final AudioItem item;

  Podcast24783$17(Podcast24783 podcast,  AudioItem item) {
    this.activity = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
	  activity.removeDialog(3);
	  Podcast24783.clearTrackInfo(activity);
	  // Unlike the TrackInfoCallback version, this notifies listeners before the new fields are
	  // set.
	  Podcast24783.notifyTrackInfoChanged(activity);
	  activity.trackInfoTitle = item.title;
	  activity.trackInfoArtist = "";
	  activity.trackInfoAlbum = "";
	  activity.trackInfoYear = "";
	  activity.trackInfoShoutcast = "";
	  activity.trackInfoDescription = item.description;
	  Podcast24783.refreshTrackInfo(activity);
	  activity.showingTrackInfo = true;
	  activity.showDialog(2);
  }
}
