/*
 * Runnable that replaces dialog 3 with dialog 2 for one item. It calls clearTrackInfoState, then
 * prepareTrackInfoDialog, then assigns the fields, then updateTrackInfoViews, and only then sets
 * showingTrackInfo and calls showDialog(2).
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Shows dialog 2 with only the item's title and description. Unlike TrackInfoLoadedCallback, the
 * dialog is prepared before the fields are set.
 */
final class Podcast24841ShowTrackInfoRunnable implements Runnable {
                final Podcast24841 owner;
                /**
                 * The item is fixed at construction and is read only when run() executes.
                 */
                private final AudioItem item;
                Podcast24841ShowTrackInfoRunnable(Podcast24841 owner, AudioItem item) {
                    this.owner = owner;
                    this.item = item;
                }
                @Override
                public final void run() {
                    owner.removeDialog(3);
                    owner.clearTrackInfoState();
                    owner.prepareTrackInfoDialog();
                    // Artist, album, year and shoutcast are set to empty strings rather than left
                    // as they were, because no downloaded info is used on this path.
                    owner.trackInfoTitle = item.title;
                    owner.trackInfoArtist = "";
                    owner.trackInfoAlbum = "";
                    owner.trackInfoYear = "";
                    owner.trackInfoShoutcast = "";
                    owner.trackInfoDescription = item.description;
                    // Every field is assigned before this call, so it reads the new title,
                    // description and blanks.
                    owner.updateTrackInfoViews();
                    owner.showingTrackInfo = true;
                    owner.showDialog(2);
                }
                
            };
