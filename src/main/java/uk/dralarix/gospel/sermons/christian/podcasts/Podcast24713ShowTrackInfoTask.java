/*
 * Opens dialog 2 for an AudioItem using only the item's own title and description. It first
 * removes dialog 3, then runs the activity's access$4300 and access$4500, fills the fields, and
 * runs access$4000 before the dialog is requested.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24713ShowTrackInfoTask
        implements Runnable {

    final Podcast24713 podcast;
    final AudioItem item;

    Podcast24713ShowTrackInfoTask(Podcast24713 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {

        this.podcast.removeDialog(3);
        Podcast24713.access$4300(this.podcast);
        Podcast24713.access$4500(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so none keeps a value from a previously
        // shown track.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // This runs only after all six trackInfo fields are assigned, and showingTrackInfo is set
        // before showDialog(2) is requested.
        Podcast24713.access$4000(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
