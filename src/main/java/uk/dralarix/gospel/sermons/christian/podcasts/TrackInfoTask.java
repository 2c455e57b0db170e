/*
 * Base for background lookups: a subclass supplies doInBackground to produce a TrackInfo2, and
 * this class passes that result to the listener given at construction.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.os.AsyncTask;

/**
 * Looks up a track's info off the main thread and hands it to its listener on the main thread.
 * Its kinds read a file's tags (AssetInfoTask, RemoteInfoTask) or a live stream's status page
 * (Downloader, ShoutcastInfoTask, StreamInfoTask). A cancelled task tells its listener nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo2> {

    public interface Listener {
        /**
         * TrackInfo2.empty() when the track has no info; null when a stream's status page could
         * not be read.
         */
        void onTrackInfo(TrackInfo2 trackInfo);
    }

    final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo2 trackInfo) {
        // A task built with a null listener still runs its lookup, but its result is dropped.
        if (listener != null) {
            listener.onTrackInfo(trackInfo);
        }
    }
}
