/*
 * Callback that removes dialog 3 and fills the owner's trackInfo fields for one AudioItem, then
 * shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or become empty strings when it is null. Shoutcast is always cleared, and
 * showingTrackInfo is set before the dialog opens.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24876$16 implements TrackInfoCallback {
    final AudioItem item;
    final Podcast24876 owner;

    Podcast24876$16(Podcast24876 podcast24876, AudioItem audioItem) {
        this.owner = podcast24876;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Podcast24876.access$4300(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Podcast24876.access$4000(this.owner);
        this.owner.showingTrackInfo = true;
        Podcast24876.access$4500(this.owner);
        this.owner.showDialog(2);
    }
}
