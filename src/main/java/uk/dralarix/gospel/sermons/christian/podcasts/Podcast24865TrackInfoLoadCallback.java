/*
 * Listener that shows loaded TrackTags for one AudioItem in dialog 2. It closes dialog 3 and calls
 * setLayoutContent. It sets title and description from the item and artist, album and year from
 * the tags, then calls logPlayEvent. onAdLayoutReady runs only after showingTrackInfo is set,
 * later than in this activity's runnable.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Listener used to assign a callback for info load of a single audio track
 */
final class Podcast24865TrackInfoLoadCallback implements TrackTagsListener {
    /** parent class ref */
    final Podcast24865 outer;
    /** audio item */
    final AudioItem item;
    
    /** constructor */
    Podcast24865TrackInfoLoadCallback(final Podcast24865 activity,
                          final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public /* callback */ final void onTagsLoaded(final TrackTags trackInfo) {
        outer.removeDialog(3);
        outer.setLayoutContent();

        outer.trackInfoTitle = item.title;
        // Null tags still lead to the dialog, with the three tag fields set to empty strings.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.logPlayEvent();

        outer.showingTrackInfo = true;
        outer.onAdLayoutReady();
        outer.showDialog(2);
    }
}
