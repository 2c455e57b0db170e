/*
 * A Runnable that rebuilds the Podcast24874 track-info dialog for one AudioItem. It removes dialog
 * 3, clears and prepares the info state, and fills the title and description from the item,
 * leaving the other fields blank. It then refreshes the view, marks track info as showing and
 * opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoResetTask implements Runnable {
    private final AudioItem item;
    private final Podcast24874 outer;

    TrackInfoResetTask(Podcast24874 podcast24874, AudioItem audioItem) {
        this.outer = podcast24874;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Podcast24874.clearTrackInfo(outer);
        Podcast24874.prepareTrackInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        Podcast24874.updateTrackInfoView(outer);
        outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
