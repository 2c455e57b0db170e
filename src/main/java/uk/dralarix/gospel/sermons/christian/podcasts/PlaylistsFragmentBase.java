/*
 * Runs at most one feed load at a time and keeps its outcome for the screen. load starts a
 * FeedTask, whose doInBackground calls the subclass's readFeed off the main thread. onPostExecute,
 * back on the main thread, clears the task, records the items or the error, and calls the screen.
 * isLoading is true exactly while a task is held, and isLoaded stays true from the first finished
 * load on.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Headless fragment that loads a feed off the main thread and keeps what the last load gave: its
 * items, or the message of the error that stopped it. It is retained, so a running load and its
 * result survive while the activity is recreated; when a load ends, the RSSActivityBase that resumed
 * last (screen) is told through onFeedLoaded.
 */
public abstract class PlaylistsFragmentBase extends Fragment {
    /**
     * Starts empty and is only ever replaced by a list, so getItems never returns null.
     */
    private List<RSSActivityBase.FeedItem> items = new ArrayList<>();
    /**
     * Message of the error that ended the last load, null when it succeeded.
     */
    private String errorMessage;
    /**
     * True once a load has ended, whether with items or with an error.
     */
    private boolean loaded;
    private FeedTask feedTask;
    /**
     * The screen showing the feed, set by RSSActivityBase; not getActivity(), as one fragment may be
     * added to a new screen while an older screen, which detaches it when destroyed, still lives.
     */
    RSSActivityBase screen;

    /**
     * Reads and parses the feed. Runs on a background thread.
     *
     * @param url  address of the feed
     * @param type the feed's type, as RSSActivityBase.getFeedType gives it
     * @return the feed's items, in the feed's order
     */
    protected abstract List<RSSActivityBase.FeedItem> readFeed(String url, String type) throws Exception;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Starts loading the feed, unless a load is already running.
     */
    public final void load(String url, String type) {
        // feedTask is cleared only in onPostExecute, so a call while a load runs is ignored, even
        // for another address.
        if (feedTask == null) {
            feedTask = new FeedTask();
            // The url and type are passed in the order doInBackground reads them by index.
            feedTask.execute(url, type);
        }
    }

    public final boolean isLoading() {
        return feedTask != null;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public final List<RSSActivityBase.FeedItem> getItems() {
        return items;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    private final class FeedTask extends AsyncTask<String, Void, List<RSSActivityBase.FeedItem>> {
        /**
         * Set on the background thread and read in onPostExecute, which AsyncTask runs afterwards.
         */
        private String error;

        @Override
        protected List<RSSActivityBase.FeedItem> doInBackground(String... params) {
            try {
                return readFeed(params[0], params[1]);
            } catch (Exception e) {
                // Any exception from readFeed, parse errors included, ends the load here. One
                // without a message is reported by its toString, which names its class.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<RSSActivityBase.FeedItem> result) {
            feedTask = null;
            // Set even when the load failed, so the screen can tell a finished load with no items
            // from one not yet run.
            loaded = true;
            // The list shows what the last load gave: a failed load leaves no items behind.
            items = result != null ? result : new ArrayList<RSSActivityBase.FeedItem>();
            // Clears the error of an earlier load when this one succeeded, since error then stays
            // null.
            errorMessage = error;
            // While the activity is being recreated there is none; the new one shows the result
            // when it resumes.
            if (screen != null) {
                screen.onFeedLoaded();
            }
        }
    }
}
