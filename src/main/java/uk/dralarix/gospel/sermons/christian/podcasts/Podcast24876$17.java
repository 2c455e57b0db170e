/*
 * Runnable that shows track info for one AudioItem when there is no lookup result: artist, album,
 * year and shoutcast become empty strings, and title and description come from the item. It
 * follows the null path of Podcast24876$16, except that access$4500 runs before the fields are set
 * rather than after.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24876$17 implements Runnable {
    final AudioItem item;
    final Podcast24876 owner;

    Podcast24876$17(Podcast24876 podcast24876, AudioItem audioItem) {
        this.owner = podcast24876;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Podcast24876.access$4300(this.owner);
        Podcast24876.access$4500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Podcast24876.access$4000(this.owner);
        Podcast24876 podcast24876 = this.owner;
        podcast24876.showingTrackInfo = true;
        podcast24876.showDialog(2);
    }
}
