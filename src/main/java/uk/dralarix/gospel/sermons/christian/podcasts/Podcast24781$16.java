/*
 * When track info arrives, removes dialog 3 and fills the podcast's track-info fields. Title and
 * description come from the item. Artist, album and year come from the TrackInfo, or are empty
 * strings when it is null, and the Shoutcast field is cleared. Then it sets showingTrackInfo,
 * calls access$4500 and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24781$16 implements TrackInfoCallback
{
  final Podcast24781 podcast;
  final AudioItem item;
  Podcast24781$16(Podcast24781 paramPodcast24781, AudioItem paramAudioItem)
  {
    podcast = paramPodcast24781;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    podcast.removeDialog(3);
    Podcast24781.access$4300(podcast);
    podcast.trackInfoTitle = item.title;
    if (paramTrackInfo != null)
    {
      podcast.trackInfoArtist = paramTrackInfo.artist;
      podcast.trackInfoAlbum = paramTrackInfo.album;
      podcast.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    Podcast24781.access$4000(podcast);
    podcast.showingTrackInfo = true;
    Podcast24781.access$4500(podcast);
    podcast.showDialog(2);
  }
}
