/*
 * Runnable that shows dialog 2 for the item with only its title and description, setting artist,
 * album, year and shoutcast to empty strings.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24894$17 implements Runnable
{
  private final Podcast24894          owner;
  private final AudioItem item;

  Podcast24894$17(Podcast24894 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.clearActionBarWaitingState();
    // Unlike Podcast24894$16, the action bar is refreshed here before showingTrackInfo becomes
    // true.
    owner.refreshActionBar();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.fillDataSources();

    owner.showingTrackInfo = true;

    owner.showDialog(2);
  }
}
