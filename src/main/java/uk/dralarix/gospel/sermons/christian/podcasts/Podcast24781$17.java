/*
 * Shows dialog 2 for the item with only its title and description, after removing dialog 3. It
 * clears artist, album, year and the Shoutcast field. Unlike Podcast24781$16, it calls access$4500
 * before setting the fields and showingTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24781$17 implements Runnable
{
	final Podcast24781 podcast;
	final AudioItem item;
  Podcast24781$17(Podcast24781 paramPodcast24781, AudioItem paramAudioItem)
  {
    podcast = paramPodcast24781;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    Podcast24781.access$4300(podcast);
    Podcast24781.access$4500(podcast);
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    Podcast24781.access$4000(podcast);
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
