/*
 * Declares the two callbacks a podcast screen implements so that its episode-list adapter can pass
 * row touches and long-presses back as playlist indexes.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.view.ContextMenu;

/**
 * What a podcast screen does for the rows of its episode list (PlaylistAdapter).
 */
public final class EpisodeListeners {

    /**
     * Only a holder for the nested interfaces, so it is never instantiated.
     */
    private EpisodeListeners() {
    }

    public interface ItemClickListener {
        /**
         * A row was touched; the index is the episode's playlist index.
         */
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        /**
         * A row was long-pressed: fills its context menu. The screen's onContextItemSelected gets
         * the chosen entry.
         */
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }
}
