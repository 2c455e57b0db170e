/*
 * Fills the owner's track-info fields once a TrackInfo lookup finishes, then shows dialog 2. The
 * item's title and description are used in every case. The lookup supplies only artist, album and
 * year, and shoutcast is always cleared.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24888TrackInfoCallbackListener implements TrackInfoCallback {
    private final Podcast24888 owner;
    private final AudioItem item;
    
    Podcast24888TrackInfoCallbackListener(Podcast24888 owner, AudioItem item) { 
    	this.owner = owner;
    	this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.finishTrackInfoLookup();
        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;

        } else {
            // no track info found, so leave the details blank
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Every field is assigned before applyTrackInfo, the showingTrackInfo flag and
        // showDialog(2), which run in that order.
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
