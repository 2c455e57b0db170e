/*
 * Downloads a URL to a file on a background worker and reports each stage through local
 * broadcasts. A start intent carries the source URL, target path and options; onHandleIntent reads
 * them and calls downloadFile, which takes a Wi-Fi lock, announces the start and streams the body
 * through HttpHelper with a ProgressReporter that broadcasts progress. A cancel intent is handled
 * in onStartCommand on the main thread, which sets shared cancel flags read by the running
 * download. Every broadcast copies the extras of the intent that caused it, so receivers can match
 * it to their request.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Sent in broadcast when a download fails.
     */
    public static final String BROADCAST_ERROR = "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR";
    /**
     * Sent in broadcast when a download starts.
     */
    public static final String BROADCAST_DOWNLOADING = "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Sent in broadcast when a download completes.
     */
    public static final String BROADCAST_DOWNLOADED = "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Sent in broadcast when download progress has been made.
     */
    public static final String BROADCAST_PROGRESS = "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS";
    /**
     * Sent in broadcast for cancelled request.
     */
    public static final String BROADCAST_CANCELLED = "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED";
    /**
     * Action for cancelling download.
     */
    public static final String ACTION_CANCEL = "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.action.CANCEL";
    /**
     * URI to download.
     */
    public static final String EXTRA_FROM_URI = "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI";
    /**
     * Timestamp for download.
     */
    public static final String EXTRA_TIMESTAMP = "uk.dralarix.gospel.sermons.christian.podcasts.extra.TIMESTAMP";
    /**
     * Path where URI should be downloaded to.
     */
    public static final String EXTRA_TO_PATH = "uk.dralarix.gospel.sermons.christian.podcasts.extra.TO_PATH";

    /**
     * Long extra on progress broadcasts: the bytes received so far.
     */
    public static final String EXTRA_PROGRESS_BYTES = "uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES";

    /**
     * Long extra on progress broadcasts: the total size last passed to setTotalBytes, or 0 before
     * that.
     */
    public static final String EXTRA_TOTAL_BYTES = "uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES";

    /**
     * Passed to HttpHelper.openConnection as the accept header; may be absent.
     */
    public static final String EXTRA_ACCEPT_HEADER = "uk.dralarix.gospel.sermons.christian.podcasts.extra.ACCEPT_HEADER";

    /**
     * String list; a response whose content type HttpHelper flags against this list fails as an
     * error.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "uk.dralarix.gospel.sermons.christian.podcasts.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * When absent, onHandleIntent treats it as true, so an existing file is replaced.
     */
    public static final String EXTRA_OVERWRITE = "uk.dralarix.gospel.sermons.christian.podcasts.extra.OVERWRITE";

    /**
     * Error message if there was an error with the download.
     */
    public static final String EXTRA_ERROR_MESSAGE = "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE";
    /**
     * Volatile because the worker thread writes it and onStartCommand reads it on the main thread
     * to match cancel requests.
     */
    private volatile String fromUri;
    /**
     * Start time of the current request, 0 when the intent gave none; used to ignore cancel
     * requests older than it.
     */
    private volatile long timestamp;
    /**
     * Reporter of the current download, kept here so onStartCommand and onDestroy can set its
     * cancel flag.
     */
    ProgressReporter progressReporter;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Cleared at the start of each request and set by a matching cancel or onDestroy; checked once
     * downloadFile returns.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads file, optionally using headers and callback. Will return null on error.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        // Stays null if the parameters are missing or an IOException occurs; in that case no
        // completion broadcast follows.
        File file = null;
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // A directory target gets a file name guessed from the URL, so a path ending in a
            // folder still names one file.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            // With overwrite off and the file already present, nothing is fetched and the existing
            // file is returned as if freshly downloaded.
            if (overwrite || !toFile.exists()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in the finally block frees
                        // the lock however many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String targetPath = toFile.getAbsolutePath();

                    // Tell Android app that downloading has begun.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, targetPath);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Built for this download with a copy of the start intent, and stored in the
                    // field first so a cancel arriving now can reach it.
                    progressReporter = new ProgressReporter(fromUri, new Intent(intent));
                    // Local copy keeps this download tied to its own reporter even if the field
                    // changes.
                    ProgressReporter progressReporter = this.progressReporter;
                    // Perform download
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    } else {
                        // Timeouts of 30 000 and 60 000 ms are passed to HttpHelper.
                        HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30 * 1000, 60 * 1000);
                        // If no connection is returned, an IOException is thrown so the catch
                        // below reports an error.
                        if (connection != null) {
                            if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                                // FileNotFoundException is an IOException, so a rejected content
                                // type ends in the catch below and sends an error broadcast.
                                throw new FileNotFoundException("Unacceptable content-type.");
                            }
                            HttpHelper.download(connection, toFile, progressReporter);
                        } else {
                            throw new IOException("Unable to open connection.");
                        }
                    }
                    file = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(fromUri, e.getMessage(), intent);
                } finally {
                    // Runs on success and failure alike, so the lock never outlives the download.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                file = toFile;
            }
        }
        return file;
    }

    /**
     * Tell app there was an error. An Intent with action BROADCAST_ERROR is sent to the app. It
     * can be read with {@link #EXTRA_FROM_URI} and {@link #EXTRA_ERROR_MESSAGE}.
     *
     * @param fromUri The URI that was supposed to be downloaded.
     * @param message The error message.
     * @param intent  The intent that started the download.
     */
    private void sendError(String fromUri, String message, Intent intent) {
        // Tell Android app that there was an error.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends BROADCAST_CANCELLED with the given intent's extras and the URI, so receivers can tell
     * which request stopped.
     */
    private void sendCancelled(String fromUri, Intent intent) {
        // Tell Android app that the download was cancelled.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast path uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any running download as cancelled when the service is torn down.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel was already acted on in onStartCommand; this queued copy only needs to be
        // skipped.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Reset per request so a cancel of an earlier download does not stop this one.
        cancelled = false;
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((this.fromUri != null) && (toPath != null)) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the file result, so a cancelled download reports only cancellation
            // even if downloadFile returned a file.
            if (cancelled) {
                sendCancelled(fromUri, intent);
                return;
            }
            // A null file means an error broadcast was already sent inside downloadFile.
            if (file != null) {
                String downloadedPath = file.getAbsolutePath();

                // Tell Android app that downloading has completed.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, downloadedPath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            // Missing URL or path sends an error instead of a download.
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy, which lets a cancel reach the
        // download in progress.
        if ((intent != null) && (intent.getAction() != null)) {
            if (intent.getAction().equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel stamped earlier than the current request is stale; for example, current
                // 1000 and cancel 900 fails, while 1000 or 0 on either side passes.
                boolean timestampOk = (timestamp == 0) || (this.timestamp == 0) || (!(timestamp < this.timestamp));
                // A cancel with no URI stops whatever is running; otherwise the URI must be
                // non-empty, equal the current one and pass the timestamp check.
                if ((fromUri == null) || ((fromUri.length() > 0) && (fromUri.equals(this.fromUri)) && timestampOk)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    sendCancelled(this.fromUri, intent);
                }
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener given to HttpHelper.download for one download; it sends progress broadcasts and
     * exposes its own cancel flag.
     */
    final class ProgressReporter implements HttpHelper.ProgressListener {
        /**
         * Set from the service on cancel or destroy; once true, no progress broadcasts are sent.
         */
        boolean cancelled;
        private String url;
        private long totalBytes;
        private Intent sourceIntent;

        ProgressReporter(String url, Intent sourceIntent) {
            this.url = url;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total or 2 MB, whichever is higher.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(final long progressBytes) {
            if (!cancelled) {
                // Tell Android app that download progress has been made.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long tBytes) {
            this.totalBytes = tBytes;
        }
    }
}
