/*
 * Callback that shows a loaded TrackInfo for one AudioItem in dialog 2. It uses the outer
 * activity's info fields and its static helpers clearTrackInfo, updateTrackInfoView and
 * prepareTrackInfoDialog. The steps run in order: close dialog 3, clear, fill the fields, update
 * the view, set showingTrackInfo, prepare, show.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24874TrackInfoLoadedCallback implements TrackInfoCallback {

    private final Podcast24874 outer;

    private final AudioItem item;

    Podcast24874TrackInfoLoadedCallback(Podcast24874 podcast24874, AudioItem audioItem) {
        outer = podcast24874;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {

            this.outer.removeDialog(3);
            Podcast24874.clearTrackInfo(this.outer);
            this.outer.infoTitle = this.item.title;
            // A null result still shows the dialog: artist, album and year become empty strings,
            // while title and description come from the item.
            if (trackInfo != null) {
                this.outer.infoArtist = trackInfo.artist;
                this.outer.infoAlbum = trackInfo.album;
                this.outer.infoYear = trackInfo.year;
            } else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoYear = "";
            }
            this.outer.infoShoutcast = "";
            this.outer.infoDescription = this.item.description;
            Podcast24874.updateTrackInfoView(this.outer);
            this.outer.showingTrackInfo = true;
            Podcast24874.prepareTrackInfoDialog(this.outer);
            this.outer.showDialog(2);
        }

}
