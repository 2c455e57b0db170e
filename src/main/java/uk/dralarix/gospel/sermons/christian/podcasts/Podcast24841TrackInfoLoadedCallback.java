/*
 * Callback that runs when a TrackInfo load finishes for one item. It writes the owner's track
 * fields from the item and the result, then shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Replaces dialog 3 with dialog 2. Missing track info blanks artist, album and year, and the
 * fields and views are filled before the dialog is shown.
 */
final class Podcast24841TrackInfoLoadedCallback implements TrackInfoCallback {
        final Podcast24841 owner;
        private final AudioItem item;
        Podcast24841TrackInfoLoadedCallback(Podcast24841 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
        @Override
        public final void onTrackInfoLoaded(TrackInfo ti) {
            owner.removeDialog(3);
            // clearTrackInfoState runs first, before any track field below is written.
            owner.clearTrackInfoState();
            owner.trackInfoTitle = item.title;
            if (ti != null) {
                owner.trackInfoArtist = ti.artist;
                owner.trackInfoAlbum = ti.album;
                owner.trackInfoYear = ti.year;
                
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // Shoutcast is blanked on both paths, and the description always comes from the item
            // even when ti is not null.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            // Here prepareTrackInfoDialog comes after the fields and views are set, the reverse of
            // the item-only runnable.
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }
        
    };
