/*
 * Runnable that opens track info dialog 2 for one AudioItem with only its title and description.
 * After closing dialog 3 it calls setLayoutContent and onAdLayoutReady before setting the fields.
 * It then calls logPlayEvent, sets showingTrackInfo and shows the dialog.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Runnable used to show track info for a single audio track
 */
final class Podcast24865ShowTrackInfoRunnable implements Runnable {
    /** parent class ref */
    private final Podcast24865 outer;
    /** audio item */
    private final AudioItem item;
    
    /** constructor */
    Podcast24865ShowTrackInfoRunnable(final Podcast24865 activity,
                          final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }
    
    @Override
    public /* runnable */ final void run() {
        outer.removeDialog(3);
        outer.setLayoutContent();
        outer.onAdLayoutReady();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // logPlayEvent runs after the fields are filled, the same place the tags callback calls
        // it.
        outer.logPlayEvent();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
