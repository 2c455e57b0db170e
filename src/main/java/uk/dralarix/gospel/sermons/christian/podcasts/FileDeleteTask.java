/*
 * Runs file deletions through AsyncTask: execute passes the paths to doInBackground on a worker
 * thread, and its Boolean result reaches onPostExecute, which hands it to the callback.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback, on the main thread, whether all of
 * them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so an empty path list reports success; one failed delete makes the whole
        // result false, but the loop still tries the remaining paths.
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null callback simply drops the result.
        if (callback != null) {
            callback.onDeleted(result);
        }
    }
}
