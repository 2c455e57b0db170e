/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads, track-info
 * lookups and ringtone setting for its items through two bound services. onStart binds
 * AudioService and AudioCacheService and registers four local broadcast receivers. onStop saves
 * the playlist, cancels the cache refresh, unbinds both services and unregisters the receivers.
 * The service connections fill audioService and cacheService, which most handlers check for null
 * before use. The playlist is either built from string-array resources in onCreate or loaded and
 * expanded by the Podcast39686_PlaylistManager service, whose broadcasts swap the new list in,
 * hand it to the audio service and rebuild the adapter. Buttons, the options menu and numbered
 * context-menu groups become intents or direct calls on the services, while the track-info and
 * ringtone paths share pendingItem, pendingTask, permissionRequestCode and pendingTrackIndex
 * across dialogs, permission requests and activity results.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener for list clicks, context menus and adapter events, so refreshList
 * passes this activity to the PlaylistAdapter constructor three times. The service connections and
 * the local broadcast receivers are called on the main thread, as the platform delivers them
 * there. CacheRefreshTask reads the same playlist and service fields from a background thread.
 */
public class Podcast39686 extends AndromoActivity implements View.OnClickListener,
        EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /** Whether or not to show download actions */
    private static boolean showDownloadActions = true;

    /**
     * Dialog ids for the managed-dialog calls showDialog and removeDialog. DIALOG_PROGRESS is
     * shown while track info is fetched and DIALOG_TRACK_INFO shows the result. onCreateDialog
     * builds each dialog once, and onPrepareDialog fills it again before every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Key under which setRepeatMode stores the repeat mode's enum name, for example "ALL_TRACKS".
     * It is written to the preferences file named after SoundBoardActivity, not to this activity's
     * own preferences.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in this activity's private preferences, all written by saveScrollPosition.
     * restoreScrollPosition reads back only the list index, and uses 0 when nothing has been saved
     * yet.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";

    /**
     * Handed to AppUtils.getAppName to build the fallback share text when neither the player nor
     * the playlist yields any track text.
     */
    int podcastId = -1;

    /** The saved permission request code */
    private int permissionRequestCode = -1;

    /** The saved pending track index */
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart, so a change made in the preferences
     * screen is picked up when the user returns.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * Last text passed to setText. It is saved under "StatusText" in onSaveInstanceState and shown
     * again by onCreate after the activity is recreated.
     */
    private String statusText;

    /**
     * Created on first use by setRepeatMode and then reused. Repeated presses of the repeat
     * indicator therefore replace the message already on screen instead of queuing one toast per
     * press.
     */
    private Toast toast = null;

    private int progressSentinel = -536870913;

    private int durationSentinel = -536870913;

    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound only when
     * audioConnection reports the connection. onStart checks both, so it never issues a second
     * bind while one is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;

    /**
     * The cache service uses the same pair of flags, set by onStart and cacheConnection and
     * cleared in onStop. While cacheBound is already true, onStart reloads the cache files on the
     * existing connection instead of binding again.
     */
    private boolean cacheBound;

    private boolean serviceBinding = false;

    private boolean cacheBinding;

    /**
     * The three flags gate the ringtone, notification-sound and alarm context-menu groups 1, 2 and
     * 3, in that order. While a flag is false, the matching case in onContextItemSelected does
     * nothing.
     */
    private boolean canSetRingtone = false;

    private boolean canSetNotification = false;

    private boolean canSetAlarm = false;

    /**
     * When true, onCreateItemContextMenu adds the share entry in group 4, and
     * onContextItemSelected acts on that group. When false, neither happens.
     */
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu shows the share menu item as an always-visible action with
     * the share icon. When false, the item is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Toggled on every tick of timeBlinker to alternate the current-time label between visible and
     * invisible.
     */
    private boolean timeBlinkOn = false;

    /**
     * Built while the activity is constructed on the main thread, so it posts to the main looper.
     * showTrackInfo and onPrepareDialog use it to touch dialogs from callbacks that may arrive
     * elsewhere or in the middle of a dialog call.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so every instance shares one gate. shouldShowAds asks it whether ads may be shown.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * The previous display rotation
     */
    private int displayRotation = -1;

    /**
     * The auto-play track
     */
    private int autoPlayTrack = -1;

    /// UI Elements
    private TextView timeCurrentView;

    /**
     * Looked up lazily by setText. It is set back to null after playTrack and in onStop, so the
     * next setText looks up the view again.
     */
    private TextView trackTitleView;

    /**
     * The position bar updated by progressUpdater and by POSITION_CHANGED broadcasts. Both skip
     * their work while it is null, and onStop sets it back to null.
     */
    private SeekBar seekBar;

    /**
     * The list this activity shows. onServiceConnected may replace it with the audio service's own
     * instance when both hold the same playlist, so the two then share one object and its current
     * index.
     */
    private Playlist playlist;

    /**
     * The background lookup that fills the track-info dialog. It is cancelled when the progress
     * dialog is cancelled and in onDestroy, and cleared when a result or cancel callback arrives.
     */
    TrackInfoTask pendingTask;

    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS) and read
     * in onPrepareDialog, which starts the lookup. It is saved as "GettingTrackInfo" so a lookup
     * interrupted by recreation can be started again.
     */
    AudioItem pendingItem;

    /**
     * True from showTrackInfo until the info dialog's OK button or cancel. It is saved across
     * recreation, and together with pendingItem it makes onCreate load the playlist with a maximum
     * age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The bad HMTL, if any
     */
    volatile String lastBadHtml;

    /**
     * Whether or not the playlist is expandable
     */
    private boolean playlistExpandable;

    /**
     * Whether or not to start playing the first episode
     */
    private boolean playOnStart;

    /**
     * Whether or not the configuration is changing
     */
    private boolean configChanging;

    /**
     * Whether or not the progress animation should be started once the actionbar is ready
     */
    private boolean refreshAnimating;

    /**
     * Whether or not the action bar should have a refresh action
     */
    private boolean needRefresh;

    private CacheSnapshot cacheState;

    /**
     * Found in onCreate. onStop, playTrack and the broadcast receivers then use it without a null
     * check, so those paths rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The action-bar refresh item
     */
    private MenuItem refreshItem;

    private int savedPosition;

    /**
     * Inflated each time onCreateDialog builds the info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Content of the track-info dialog, kept in fields rather than only in views.
     * onSaveInstanceState and onCreate carry them across recreation, so a dialog that was open
     * comes back with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set by cacheConnection and set back to null in onStop after unbinding. Most callers check
     * it, and some fall back to sending DOWNLOAD or DELETE intents straight to AudioCacheService
     * when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * while it is null, and unregistered and nulled in onStop. Each one is therefore registered at
     * most once per start.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Obtained in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set when audioConnection connects. It is set back to null only in onDestroy, so it can still
     * point at the service after onStop has unbound.
     */
    private AudioService audioService;

    /**
     * Checks every playlist item's cache record against the files on disk, and against the
     * player's state, on a background thread. doInBackground returns a Boolean that says whether
     * any record changed, and onPostExecute uses it to decide whether the list must be redrawn.
     */
    final class CacheRefreshTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] objects) {
            // Copies the field once, so the null check and every later call in this pass use the
            // same service object even if the main thread replaces the field meanwhile.
            AudioCacheService cacheService = Podcast39686.this.cacheService;
            boolean changed = false; // were any changes made?

            if (playlist != null && cacheService != null) {
                // Both conditions are read once for the whole pass. A storage or download-setting
                // change during the loop is picked up only by the next refresh.
                final boolean external = StorageUtils.isExternalStorageAvailable();
                final boolean auto = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    // When the service is playing some other list, currentItem is the empty item,
                    // so thisCurrent is false for every item and no play state is copied into the
                    // cache.
                    boolean playerCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playerCurrent ? audioService.getCurrentItem() : AudioItem.empty();

                    final int count = playlist.size();

                    // The loop checks isCancelled on each step, so cancel(true) from onStop or a
                    // new refresh ends the pass early with whatever changes were already made.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            boolean thisCurrent = item.isSameAs(currentItem);

                            if (cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);

                                // A record marked available whose file is gone, or whose storage
                                // is not mounted, is marked unavailable. Example: a file deleted
                                // outside the app flips its record to unavailable and sets
                                // changed.
                                if (cacheItem.available) {
                                    // The item has a local file
                                    if (!(external && cacheFileExists(cacheItem.fileName))) {
                                        // The cache file is not available
                                        cacheService.setAvailable(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // The item has a cache item which is not set as available
                                    if (external && cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setAvailable(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // See if the cache item is in the download queue or still marked as playing/streaming
                                CacheItem.CacheStatus cacheItemState = cacheItem.status;
                                // Queued downloads are restarted only when downloads are currently
                                // allowed, and only for remote items that are not live streams.
                                if (auto && cacheItemState == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        // Start it downloading again
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else if (cacheItemState == CacheItem.CacheStatus.PLAYING
                                        || cacheItemState == CacheItem.CacheStatus.STREAMING) {
                                    // A record still marked playing or streaming, but not for the
                                    // service's current item of this playlist, is left from an
                                    // earlier session and becomes STOPPED.
                                    if (!playerCurrent || !thisCurrent) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record follows the live player. It becomes
                            // STREAMING or PLAYING while playing, and PAUSED while paused. When
                            // the player is stopped, the record is left as it is.
                            if (playerCurrent && thisCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                    else
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);

                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    // playing and paused statuses look the same, so update for UI purposes
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service there is no play state to copy, so this pass only
                    // reconciles file availability, the same way as the first branch.
                    final int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);

                                if (cacheItem.available) {
                                    // The item has a local file
                                    if (!(external && cacheFileExists(cacheItem.fileName))) {
                                        // The cache file is not available
                                        cacheService.setAvailable(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // The item has a cache item which is not set as available
                                    if (external && cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setAvailable(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object taskResult) {
            Boolean changed = (Boolean) taskResult;

            // The adapter is redrawn only when the pass finished and changed something, which
            // avoids a full redraw on every cache load.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Left empty, so a cancelled pass leaves the list as it was and its partial result is
         * dropped.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The last refresh started. It is replaced on each cache load or service connection, and
     * cancelled and cleared in onStop.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Checks whether the cached file exists
     */
    private boolean cacheFileExists(String fileName) {
        AudioCacheService cacheService = this.cacheService;
        // A null or empty name, or a missing cache service, counts as absent without touching the
        // disk. Otherwise the cache service turns the name into a full path, which is checked with
        // File.exists.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stops the refresh animation
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cleared so that a later onCreateOptionsMenu does not start the animation again.
        refreshAnimating = false;
    }

    /**
     * This activity is never the app's home screen; the superclass uses the answer.
     */
    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a shared string-array resource rather than being
        // built here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the playlist manager service to write the playlist to its JSON file. The list itself is
     * handed over through a static setter, and only the action and file name travel in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39686.PlaylistManager.action.SAVE", null,
                this, Podcast39686_PlaylistManager.class);
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39686_playlist.json");

        // Set before startService, so the service finds this playlist when it handles the SAVE
        // action.
        Podcast39686_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Wraps createPlayIntent in a PendingIntent for the audio service with no flags. The caller
     * must pass a distinct request code. PendingIntents are matched by request code and intent
     * without their extras, so a reused code would return an older PendingIntent carrying stale
     * track extras.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int trackIndex,
                                                 String title,
                                                 int requestCode) {
        final int flags = 0;

        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, title), flags);
    }

    /**
     * Builds a PLAY intent for AudioService that carries the track index, player type, playlist
     * id, manager action prefix and optional title. It also nests a pending LOAD intent for the
     * same JSON file that savePlaylist writes, so whoever fires it later can reload this playlist.
     */
    private static Intent createPlayIntent(Context context,
                                           Playlist playlist,
                                           int trackIndex,
                                           String title) {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                null,
                context,
                AudioService.class);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        // Player type 2 is the same value this activity assigns to audioService.playerType every
        // time it hands the service a playlist.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);

        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39686_PlaylistManager.getActionPrefix());

        // The title extra is added only when non-empty, so an untitled item sends no title at all
        // rather than an empty string.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        // Add the intent for loading the playlist
        Intent load = Podcast39686_PlaylistManager.createLoadIntent(
                context,
                "Podcast39686_playlist.json");

        // A separate request code keeps this load PendingIntent from matching any earlier one
        // built for the same intent.
        int loadRequestCode = RequestCodes.next();

        PendingIntent loadIntent = PendingIntent.getService(
                context,
                loadRequestCode,
                load,
                0);

        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                loadIntent);

        return intent;
    }

    /**
     * Builds the "listening to" text for an item. Example: title "Ep 1", album "Series", artist
     * "Jo" and a parsable date give "Ep 1 (Series, Jo, <abbreviated date>) <uri>". Without a title
     * only the URI is used, and a null item yields the format string around an empty value.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String itemStr = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;

                // An empty string counts as absent, the same as null, for each of the three
                // metadata fields.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                boolean hasMetadata = hasAlbum || hasArtist || hasDate;

                // The metadata goes in one bracket, separated by commas, in the order album,
                // artist, date. A missing field drops out together with its comma, so artist plus
                // date alone gives "(Jo, <date>)".
                if (hasMetadata) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist)
                            title += ", " + artist;

                        if (hasDate)
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date)
                                    .getTime(), DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                    } else if (hasArtist) {
                        title += artist;

                        if (hasDate)
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date)
                                    .getTime(), DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                    } else if (hasDate)
                        title += DateUtils.formatDateTime(this, DateParser.parse(date)
                                .getTime(), DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);

                    title += ")";
                }

                if (title.length() > 0)
                    title += " ";

                // The URI follows the title text after a single space, so a shared message carries
                // both a readable name and a link.
                itemStr = title + item.uri;
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    itemStr = item.uri;
                }
            }
        }

        // Always passes through the listening_to format string, so the result still contains that
        // format's fixed text when itemStr is empty.
        return getString(R.string.listening_to, itemStr);
    }

    /**
     * Shows the refresh item's action view when the menu already exists. Before
     * onCreateOptionsMenu has run, refreshItem is null, so the request is only remembered in
     * refreshAnimating and replayed when the menu is created.
     */
    private void startRefreshAnimation() {
        final boolean deferred;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            deferred = false;
        } else
            deferred = true;

        refreshAnimating = deferred;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge as the maximum age
     * extra. onCreate passes a day normally and 0 while the info dialog is involved, and onRestart
     * passes a day. The outcome comes back through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39686.PlaylistManager.action.LOAD", null,
                this, Podcast39686_PlaylistManager.class);
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39686_playlist.json");
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Receives the result of an asset or stream lookup for a non-live item. A result or an error
     * both end in showTrackInfo, an error with empty info, and a cancel only clears the pending
     * state so the dialog flow can start again.
     */
    class DetailsCallback implements Downloader.DownloadListener2 {
        private final Podcast39686 activity;
        private final AudioItem item;

        DetailsCallback(Podcast39686 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 info) {
            activity.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String uri, int errorCode) {
            activity.showTrackInfo(item, TrackInfo2.empty());
        }

        /**
         * Clears the activity's pending lookup fields without closing any dialog. The progress
         * dialog's own cancel listener removes the dialog.
         */
        public final void onTrackInfoCancelled() {
            activity.pendingTask = null;
            activity.pendingItem = null;
        }
    }

    /**
     * Receives the result of a live-stream info request. It differs from DetailsCallback only in
     * that an error also records the stream's URI in lastBadHtml.
     */
    class RemoteTrackInfoCallback implements Downloader.DownloadListener2 {
        private final Podcast39686 activity;
        private final AudioItem item;

        RemoteTrackInfoCallback(Podcast39686 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 info) {
            activity.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String uri, int errorCode) {
            // Remember the page that could not be read so it is not requested again
            activity.lastBadHtml = item.uri;

            // Even a failed request opens the info dialog, with the title and description only, so
            // the user is never left on the progress dialog.
            activity.showTrackInfo(item, TrackInfo2.empty());
        }

        public final void onTrackInfoCancelled() {
            activity.pendingTask = null;
            activity.pendingItem = null;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart through its which argument. The
     * cancel listener covers the back key and outside taps, which press no button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears the pending lookup first, so a later cancel of the progress dialog cannot cancel a
     * task that has already finished. It then posts the dialog work to the main looper, because
     * the download callbacks that call it may run elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removed rather than dismissed, so the next showDialog(DIALOG_PROGRESS)
                    // rebuilds it through onCreateDialog.
                    removeDialog(DIALOG_PROGRESS);

                    final String trackInfoString;

                    // With real info, the title gets the current song appended after a blank line,
                    // for example "Live" and "Hymn" give "Live", a blank line, then "Hymn". The
                    // status block lists online state, listener counts and bitrate on separate
                    // lines.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineBreak = System.getProperty("line.separator");

                        // Build the track info title
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineBreak + lineBreak + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Get the Shoutcast connection status text
                        String statusStr = getString(trackInfo.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        // Get the Shoutcast listener counts
                        String listenerStr = getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.maxListeners);
                        String peakStr = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxStr = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);

                        // Get the Shoutcast bitrate
                        String bitRateStr = getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        // Build the shoutcast string
                        trackInfoString = statusStr + lineBreak
                                + listenerStr + lineBreak
                                + peakStr + lineBreak
                                + maxStr + lineBreak
                                + bitRateStr;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoString = "";
                    }

                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // their rows, and the scroll offset restarts at the top for every new result.
                    trackInfoShoutcast = trackInfoString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first call builds the dialog through onCreateDialog. Every call then
                    // runs onPrepareDialog, which copies the fields set above into the views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist when they exist, and always stores it
     * in preferences. A toast appears only when a message is given, so the options-menu items,
     * which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        // Save the setting to the soundboard's preferences
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored as the enum constant's name so it can be read back with
                // RepeatMode.valueOf.
                editor.putString(PREF_REPEAT_MODE, mode.name());

                // commit writes to disk synchronously on the main thread, unlike apply.
                editor.commit();
            }
        }

        // The one toast instance is reused: its text is replaced and it is shown again.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast != null) {
                    toast.setText(message);

                    toast.show();
                }
            }
        }
    }

    /**
     * True for any non-null URI other than the last one whose live-stream lookup failed. Example:
     * after a failure on stream A, A gives false and stream B gives true.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Second step of setting a sound, run once write-settings access is known. It stores the
     * request code (1 ringtone, 2 notification, 3 alarm) and the track index, then explains and
     * asks, asks directly, or starts at once if storage access is already granted. A request's
     * answer arrives in onRequestPermissionsResult under the same code.
     */
    private void requestStorageForRingtone(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog is shown only when the platform says the user has refused
                // before without choosing not to be asked again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    // The stored code is reused as the permission request code, so
                                    // onRequestPermissionsResult can tell ringtone, notification
                                    // and alarm apart.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Query for the permission
                                        ActivityCompat.requestPermissions(
                                                Podcast39686.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    // Declining clears the pending request, so a later permission
                                    // result or settings return does not act on a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button is treated like
                                // declining.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, just request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // Access is already granted, so the stored code is mapped straight to its
            // RingtoneManager type and the sound is set now.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Nothing is pending after a direct start.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows text in the track-title view, looking the view up again when the cached reference was
     * cleared, and remembers the text for state saving even when the view is missing.
     */
    private void setText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * First step of setting a sound on systems that gate system-settings writes. After the user
     * confirms, it opens this app's page of the write-settings screen. onActivityResult with code
     * 50 continues with requestStorageForRingtone if access was granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Start the settings screen for permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                // Code 50 is the value onActivityResult checks to recognise the
                                // return from this settings screen.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index and the item's type, and shows
     * a toast for the first check that fails. A ringtone also needs telephony. When every check
     * passes, SetRingtoneService is given the item, the playlist folder and the type, and reports
     * back through broadcasts to SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null) {
                    // A live stream has no fixed file to copy, so it cannot become a sound; the
                    // toast names the sound type that was refused.
                    if (item.type.isLiveStream()) {
                        String format = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));

                        Toast.makeText(this, format, Toast.LENGTH_LONG)
                                .show();
                    } else if (!isTelephonyAvailable() &&
                            type == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The item travels as an intent extra, so AudioItem must be parcelable or
                        // serializable for this to work.
                        Intent setIntent = new Intent(this, SetRingtoneService.class);

                        setIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String format = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));

            Toast.makeText(this, format, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Makes index the playlist's current track, then has the audio service play it, resuming at
     * any progress the cache recorded. The current index changes even when nothing plays because
     * there is no adapter, item or service.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is taken from the adapter, which shows the same playlist, so index must be a
        // position in that list.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // The action comes from the service itself, and the class from the running instance,
            // so the intent reaches the bound service.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

            if (cacheService != null) {
                // A negative progress means nothing is recorded and no seek extra is sent.
                // Example: a stored progress of 90000 sends SEEK_TO 90000, so playback resumes
                // there.
                final int seekTo = cacheService.getProgress(selectedItem.uri);
                if (seekTo >= 0)
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
            }

            startService(intent);

            trackTitleView = null;

            // Started services survive without a binding, but binding here lets this activity
            // reach the service right after playback begins if onStart's bind had not happened.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for error toasts. Any other
     * value throws IllegalArgumentException, so callers pass only those constants.
     */
    private String getSoundTypeName(int type) {
        final int res;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(res);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it
     * afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR, and both stop the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        /// Expand the playlist using the intent for the expanding service
        final Intent expandIntent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39686.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast39686_PlaylistManager.class);

        // The expander here gets only path, modes and item class, not the resource items. It
        // describes the list shell, and the service fills it from the resource ids sent below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Podcast39686/podcast_playlist_407387_214224_39686";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39686_Episode";

        // The shell is handed over statically before startService, so the service finds it when it
        // handles EXPAND.
        Podcast39686_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four arrays are read index by index, so entry i of files, titles, descriptions and
        // types describes the same track.
        expandIntent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast39686_track_files);

        expandIntent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast39686_track_titles);

        expandIntent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast39686_track_descriptions);

        expandIntent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast39686_track_types);

        expandIntent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39686_playlist.json");

        // The expanded list is saved by the service itself, which is why the EXPANDED branch of
        // the receiver does not call savePlaylist.
        expandIntent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        /// Start the refresh animation when using a refresh action button
        // in the action bar
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list view, creating the adapter on first use, and restores
     * the saved scroll position. It then plays a requested track if the service is idle. Without a
     * recyclerView it does nothing at all, including the auto-play step.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        // Set up the list
        if (recyclerView.getAdapter() == null) {
            // The activity passes itself for all three listener roles. cacheService may still be
            // null here, in which case cacheConnection sets the cache on the adapter later.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast39686));
        } else {
            // Reusing the existing adapter keeps its listeners and only swaps in the new list and,
            // when bound, the cache service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCache(cacheService);
            }
        }
        // The position is restored from preferences on every rebuild, so a refresh started from
        // the menu comes back where saveScrollPosition left it.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // An explicit auto-play track from the launching intent wins over playOnStart, and
            // both requests are consumed whether or not playback starts.
            if (autoPlayTrack >= 0) {
                boolean cPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Plays only when the service is stopped, or paused on another list. Example: with
                // autoPlayTrack 3 and the service paused on this same list, nothing starts, yet
                // autoPlayTrack is still reset.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !cPlaylist)) {
                    // The service is waiting for something to play
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                playOnStart = false;
            } else if (playOnStart) {
                // Same idle check as above, but it starts from the first track.
                boolean cPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !cPlaylist)) {
                    // The service is waiting for something to play
                    playTrack(0);
                }

                playOnStart = false;
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, taking over the current track of the
     * service's playlist if it is the same list
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();

                // matches compares the service's list with the playlist field, which both callers
                // have just set to newPlaylist. A different list entirely makes the method return
                // early, so the service keeps playing its own playlist.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = currentPlaylist.getCurrentIndex();

                    // The service playlist's own index is trusted only if that slot of the new
                    // list still holds the service's current item. Otherwise the item is looked
                    // up in the new list, first as an item and then by URI. The index is set only
                    // if it is valid there, so -1 leaves the new list's index unchanged.
                    if (index == -1
                            || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                            index = -1;
                    }

                    // Example: the service's index is 4, but item 4 of newPlaylist is another
                    // episode. The service's current item is found at 5, so 5 becomes current. If
                    // neither lookup finds it, the index stays -1 and isValidIndex rejects it.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The service's playback state is copied whenever the service has a playlist, so
                // the adapter and the context menu can read it from the list.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist, or held the same list, so the service now
            // uses this instance and player type 2.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Opens the tapped episode's own screen rather than playing it. Negative positions, which
        // do not name an item, are ignored.
        if (index < 0)
            return;

        // CLEAR_TOP finishes any activities above an existing episode screen in the task instead
        // of stacking a second copy of it.
        Intent intent = new Intent(this, Podcast39686_Episode.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("TRACK_INDEX", index);

        // The episode screen reads the list from this static slot, so it must be set before the
        // launch.
        Podcast39686_PlaylistManager.setCurrentPlaylist(playlist);

        // The launch is wrapped in an IntentLauncher, so AdLoader can show an interstitial first
        // and start the episode screen afterwards.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Supplies the shuffle mode given to playlists built in onCreate and expandPlaylist, and to
     * lists received by PlaylistManagerReceiver.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;

        if (order == null) {
            if (playlist != null)
                order = playlist.shuffleMode;
            else if (audioService != null)
                order = audioService.getShuffleMode();
            else
                order = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Records the list position the superclass reports. A group position of -1 leaves the previous
     * value in place.
     */
    @Override
    protected final void onPositionChanged(int savedGroupPosition, int savedChildPosition) {
        if (savedGroupPosition != -1)
            savedPosition = savedGroupPosition;
    }

    /**
     * Scrolls to the list index stored by saveScrollPosition. On first launch the index defaults
     * to 0, the top of the list.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index
     * when a playlist exists. NO_POSITION, for example while the list is empty, is stored as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Delegates to the shared AdGate with the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    /**
     * Returns the activity title
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast39686_activity_title);
    }

    /**
     * Returns the name of an analytics category to use for tracking
     *
     * @return The name to use for the analytics category
     */
    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    /**
     * Sets the content view to R.layout.audio_main
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the banner into contentAdLayout after the superclass's ads. onCreate loads the same
     * banner directly as well.
     */
    @Override
    public final void loadAds() {
        super.loadAds();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the player buttons. Play, pause and stop go to the audio service only while it is
     * bound. Previous and next go to the service when it is playing this list, and otherwise move
     * this list's current index and redraw it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                // Play hands this playlist to the service first, so the button always plays this
                // list even if the service held another one.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    // Without a playlist the index sent is 0.
                    final int index = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                    startService(intent);


                    Analytics.logEvent("Podcast", "Play", "Podcast39686");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Only when the service is on this same playlist do previous and next act on
                // playback; otherwise they move the selection shown in the list.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                } else {
                    // The index moves locally without starting playback, and the redraw shows the
                    // new current row.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
            } else if (id == R.id.indicator_repeat) {
                // The indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // for each step. With no playlist the cycle starts from OFF, so the first press
                // always selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;

                        setRepeatMode(mode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;

                        setRepeatMode(mode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;

                        setRepeatMode(mode,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Code 50 is the return from the write-settings screen. Access is decided by checking
     * canWriteSettings again rather than by resultCode. The ringtone flow continues only when a
     * request code and track index are still pending.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (reqCode == 50) {
            // Check if permission is granted or not
            if (canWriteSettings()) {
                // Both values must still be set, since any decline or cancel on the way resets
                // them to -1.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageForRingtone(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every other request code goes to the superclass as well.
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Called to create the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu options) {
        // Builds the options menu from podcast_list_options_menu. The share item is shown or
        // removed according to showShareAction, and the refresh item is kept only when needRefresh
        // is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, options);

        if (showShareAction) {
            MenuItem share = options.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            options.removeItem(R.id.share);
        }

        // refreshItem is captured here so that start and stop of the animation have a menu item to
        // act on.
        if (needRefresh) {
            refreshItem = options.findItem(R.id.refresh);

            // Replays an animation that was requested before the menu existed, such as a load
            // already running when the activity was recreated.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;

            options.removeItem(R.id.refresh);
        }

        // Finishes through the superclass's createOptionsMenu with the same inflater, which adds
        // the superclass's own entries.
        return super.createOptionsMenu(inflater, options);
    }

    /**
     * Called to display the context menu for a position in the list
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one row. Each entry's group id names the action and its
        // item id is the row position, which onContextItemSelected decodes. Playback and download
        // entries appear only while the cache service is bound, and share depends on shareEnabled.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // A remote item with no local copy gets download and streaming entries judged by its
            // cache status. Local and cached items get playback entries judged by the playlist's
            // recorded state.
            if (cacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
                    if (showDownloadActions) {
                        String fromUri = item.uri;
                        boolean canDownloadAndPlay = false;
                        if (cacheService != null) {
                            final CacheItem.CacheStatus cacheStatus;

                            cacheStatus = cacheService.getStatus(fromUri);

                            // Example: status NONE or STOPPED allows download, while QUEUED,
                            // DOWNLOADING, DOWNLOADED or PLAYING hide it.
                            canDownloadAndPlay = cacheStatus != CacheItem.CacheStatus.QUEUED
                                    && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                                    && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                                    && cacheStatus != CacheItem.CacheStatus.PLAYING;
                        }

                        if (canDownloadAndPlay) {
                            // Download-and-play is left out while the item streams, because it is
                            // already being played. A plain download is still offered.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    String fromUri = item.uri;
                    boolean canCancel = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fromUri);
                        // Cancel appears only while the download is actually running, not while it
                        // waits in the queue.
                        canCancel = cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
                    }

                    if (canCancel) {
                        menu.add(13, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    String itemUri = item.uri;
                    boolean canStream = false;

                    if (cacheService != null) {
                        CacheItem.CacheStatus cacheStatus = cacheService.getStatus(itemUri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = cacheStatus != CacheItem.CacheStatus.STREAMING
                                && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                                && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                                && cacheStatus != CacheItem.CacheStatus.PLAYING;
                    }

                    if (canStream) {
                        menu.add(14, position, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // For remote items, current means the service plays this list and this row is
                    // its current index. Pause and stop then follow the service's live state.
                    boolean isCurrent = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop appears while playing or paused, and rewind only once the service has
                    // moved past position 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0,
                                R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // The item is not playing or is not current
                        if (cacheService.getProgress(item.uri) > 0) {
                            // For a row that is not current, rewind appears when the cache
                            // recorded progress. Choosing it resets that stored position to the
                            // start.
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Local or cached items use the playback state that attachPlaylistToService
                    // copied into the playlist, rather than asking the service.
                    boolean cPlaylist = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this row is the current one and already playing.
                    if (!cPlaylist || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0,
                                R.string.audio_context_menu_play);
                    }

                    // Pause covers Preparing too, so playback can be paused before it has actually
                    // started.
                    if (cPlaylist) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0,
                                    R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // The item is not playing or is not current
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only when the cache holds a local file for this item.
                    if (item != null && cacheService.hasLocalFile(item.uri)) {
                        menu.add(19, position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for every valid row, independent of the cache service.
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when a context menu option is selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes a context-menu choice: the group id picks the action and the item id is the
        // playlist position set in onCreateItemContextMenu. Groups it does not handle, and items
        // with id -1, go to the superclass.
        boolean handled = false;

        boolean validItem = item.getItemId() != -1;
        if (validItem) {
            int index = item.getItemId();

            int group = item.getGroupId();

            Intent intent;

            // Whether or not playback was requested, for tracking
            boolean played = false;

            switch (group) {
                // Download and play: builds a play PendingIntent for this row and asks the cache
                // service to download with autoplay. When the service is not bound, the same
                // request goes to AudioCacheService as a DOWNLOAD intent with the pending intent
                // attached.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null
                                && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = createPlayPendingIntent(
                                    this,
                                    playlist,
                                    index,
                                    selectedItem.title,
                                    requestCode);

                            // A null PendingIntent means the play request could not be built, so
                            // an error toast replaces the download.
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownloadWithAutoplay(selectedItem.uri, false,
                                            true,
                                            playIntent);
                                } else {
                                    Intent download = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                    download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);

                                    startService(download);
                                }

                                // Counts as playback for the analytics event logged below.
                                played = true;
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                // Download only: a direct call while the cache service is bound, otherwise a
                // DOWNLOAD intent with autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null
                                && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent download = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                                startService(download);
                            } else {
                                cacheService.startDownload(selectedItem.uri, false);
                            }
                        }
                    }
                    break;
                // Cancel works only through the bound cache service; without it, the choice does
                // nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Stream and play share one path; playTrack resumes from any cached progress.
                case 14:
                case 15:
                    playTrack(index);
                    played = true;
                    break;
                // Pause and stop act only on the service's current track of this playlist, so an
                // old menu on another row cannot pause unrelated playback.
                case 16:
                    boolean isCurrentTrack = audioService != null && playlist != null
                            &&
                            playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);

                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    isCurrentTrack = audioService != null && playlist != null
                            &&
                            playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);

                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewind: the current track seeks to 0 and its stored progress is cleared. Any
                // other row only has its stored progress cleared. The list is redrawn in both
                // cases, so progress marks update.
                case 18:
                    if (audioService != null && playlist != null) {
                        isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);

                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(index), 0);
                        } else {
                            // isCurrentTrack is reused here to mean the stored progress changed,
                            // which triggers the redraw below.
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                isCurrentTrack = true;
                            }
                        }

                        if (isCurrentTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete: a direct call while the cache service is bound, otherwise a DELETE
                // intent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            if (cacheService == null) {
                                Intent delete = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);

                                startService(delete);
                            } else {
                                cacheService.deleteItem(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 1 to 3 share one flow. Without write-settings access, the settings step
                // runs first and onActivityResult continues it; with access, the flow goes
                // straight to the storage-permission step.
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Share sends the row's "listening to" text and URI as plain text through the
                // system chooser flow for ACTION_SEND.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);

                            if (selectedItem != null) {
                                String message = buildNowPlayingText(selectedItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                // Track info stores the item, then showDialog runs onPrepareDialog, which starts
                // the lookup for it.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            // Save the item for later
                            pendingItem = selectedItem;

                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Unknown groups return at once, so they are neither logged as playback nor marked
                // handled.
                default:
                    return super.onContextItemSelected(item);
            }

            // Logged once per choice that started playback, in groups 11, 14 and 15.
            if (played) {

                Analytics.logEvent("Podcast", "Play", "Podcast39686");
            }

            handled = true;
        }

        // Return early if handled
        if (handled)
            return true;

        return super.onContextItemSelected(item);
    }

    /**
     * True only when both the service and a playlist exist and the service holds the same
     * playlist, whatever its play state.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playing;
    }

    /**
     * Write-settings access must be granted at runtime only from Android M on; older versions are
     * always treated as allowed.
     */
    private boolean canWriteSettings() {
        final boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as available, and only PHONE_TYPE_NONE, as on a device
     * without a phone radio, counts as unavailable.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean mobile = telephony == null
                || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return mobile;
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so read-only or shared storage is treated as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        boolean external = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());

        return external;
    }

    /**
     * Called after the activity is created or recreated, just before starting to run
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Always call the super class implementation first
        super.onCreate(savedInstanceState);

        // Sets up the list, restores saved state and reads the auto-play extra. It then either
        // asks the playlist manager to load, or builds the playlist from resources and shows it at
        // once. If the manager is already busy, it only restores the refresh flags and animation.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast39686_activity_title);

        // Set up RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size lets RecyclerView skip re-measuring itself when item content changes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasShowingTrackInfo = false;

        // Restore state if necessary
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState exactly, including its
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An interrupted lookup counts as showing info too, which lowers the load's maximum
            // age to 0.
            wasShowingTrackInfo = showingTrackInfo || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setText(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // AutoPlayTrack is a list position; -1, the default, means no track was requested.
        if (intent != null) {
            // Get the auto-play track, if any
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack",
                    -1);

            boolean fromNotification = intent.getBooleanExtra(
                    "fromNotification",
                    false);
        }

        // Set false before any playlist work, so only an explicit auto-play track can start
        // playback from onCreate's path.
        playOnStart = false;

        // Check if the playlist service is loading
        if (!Podcast39686_PlaylistManager.isLoadingOrExpanding(this)) {
            // Checked only when no load or expand is running, so a recreated activity does not
            // start a second one.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39686_track_types,
                    R.array.Podcast39686_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Example: a fresh launch passes DAY_IN_MILLIS. Recreation while the info dialog
                // was open or its lookup was pending passes 0.
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo
                        ? DateUtils.DAY_IN_MILLIS
                        : 0L);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Podcast39686/podcast_playlist_407387_214224_39686";
                // fromResources returns the expander to keep using, filled from the four parallel
                // arrays, so the result must be reassigned.
                expander = expander.fromResources(this, R.array.Podcast39686_track_files,
                        R.array.Podcast39686_track_titles, R.array.Podcast39686_track_descriptions,
                        R.array.Podcast39686_track_types);

                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;

                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39686_Episode";

                // Built synchronously on the main thread, so refreshList can show the list before
                // any service connects.
                playlist = expander.build();

                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here. After recreation they were already
            // restored from the saved bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast39686_track_types,
                        R.array.Podcast39686_track_files);
                needRefresh = playlistExpandable;
            }

            // The service is loading, check if it's expanding
            if (Podcast39686_PlaylistManager.isExpanding(this)) {
                // Start the refresh animation when using a refresh action button
                // in the action bar
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Records the rotation the activity started with.
        Display display = wm.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Builds the managed dialogs. The info dialog's OK and cancel both clear showingTrackInfo. The
     * progress dialog is indeterminate, and cancelling it cancels any running lookup. Other ids go
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);

                // Inflated without a parent because the AlertDialog supplies the container.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder adb =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });

                dialog = adb.create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task yet, for example an asset that failed to open, cancel
                        // leaves the pending fields alone.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Cancels any running lookup and drops the item and service references so callbacks after
     * destruction find nothing to act on.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called before every showing. For the info dialog it copies the stored fields into the views,
     * hiding each row whose text is empty. For the progress dialog it starts the lookup for
     * pendingItem, chosen by the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView tv;

        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            // An empty or missing title shows the track_has_no_title string instead of a blank
            // line.
            String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle
                    : getString(R.string.track_has_no_title);

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (tv != null)
                tv.setText(title);

            View artistHeading;
            View artistLine;
            TextView artistTextView;

            String artistText = trackInfoArtist;

            artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            artistLine = trackInfoView.findViewById(R.id.artist_line);
            artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Heading, divider line and text are shown or hidden together, so a missing value
            // leaves no empty section behind. The same pattern repeats for album, year, status and
            // description.
            if (artistText != null && artistText.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);

                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);

                if (artistTextView != null) {
                    artistTextView.setText(artistText);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);

                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);

                if (artistTextView != null)
                    artistTextView.setVisibility(View.GONE);
            }

            View albumHeading;
            View albumLine;
            TextView albumTextView;

            String albumText = trackInfoAlbum;

            albumHeading = trackInfoView.findViewById(R.id.album_heading);
            albumLine = trackInfoView.findViewById(R.id.album_line);
            albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (albumText != null && albumText.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);

                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);

                if (albumTextView != null) {
                    albumTextView.setText(albumText);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);

                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);

                if (albumTextView != null)
                    albumTextView.setVisibility(View.GONE);
            }

            View yearHeading;
            View yearLine;
            TextView yearTextView;

            String yearText = trackInfoYear;

            yearHeading = trackInfoView.findViewById(R.id.year_heading);
            yearLine = trackInfoView.findViewById(R.id.year_line);
            yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (yearText != null && yearText.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);

                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);

                if (yearTextView != null) {
                    yearTextView.setText(yearText);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);

                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);

                if (yearTextView != null)
                    yearTextView.setVisibility(View.GONE);
            }

            View shoutcastHeading;
            View shoutcastLine;
            TextView shoutcastTextView;

            String shoutcastText = trackInfoShoutcast;

            shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (shoutcastText != null && shoutcastText.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);

                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);

                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(shoutcastText);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);

                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);

                if (shoutcastTextView != null)
                    shoutcastTextView.setVisibility(View.GONE);
            }

            View descriptionHeading;
            View descriptionLine;
            TextView descriptionTextView;

            String descriptionText = trackInfoDescription;

            descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            descriptionLine = trackInfoView.findViewById(R.id.description_line);
            descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (descriptionText != null && descriptionText.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);

                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);

                if (descriptionTextView != null) {
                    descriptionTextView.setText(descriptionText);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new description text has been laid
                    // out; before layout, the saved offset would be clamped.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);

                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);

                if (descriptionTextView != null)
                    descriptionTextView.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams use the remote downloader, except a stream whose last lookup
                // failed, which opens the dialog at once with empty info.
                if (item.type.isLiveStream()) {
                    boolean isNewHtml = isNewHtml(item.uri);

                    if (isNewHtml) {
                        pendingItem = item;
                        RemoteTrackInfoCallback trackInfoCallback =
                                new RemoteTrackInfoCallback(this, item);
                        Downloader trackInfoTask =
                                new Downloader(trackInfoCallback);

                        pendingTask = trackInfoTask;

                        trackInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Other items use a DetailsCallback: assets are read through a file
                    // descriptor, and everything else through a stream lookup by URI.
                    pendingItem = item;
                    DetailsCallback callback = new DetailsCallback(this, item);

                    // Assets inside a playlist folder are opened relative to it. Example: folder
                    // "sermons" and URI "ep1.mp3" open "sermons/ep1.mp3", while an empty folder
                    // opens "ep1.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);

                        pendingTask = task;
                        try {
                            final String uri = item.uri;

                            // Get the playlist folder
                            String folder = playlist != null ? playlist.folder : null;

                            // The asset path to open
                            String path;

                            // If the folder is specified, add it
                            if (folder != null && !"".equals(folder))
                                // A folder has been specified, prepend it
                                path = folder + "/" + uri;
                            else
                                // The asset is not within a folder
                                path = uri;

                            AssetFileDescriptor fda = getAssets().openFd(path);

                            task.execute(fda);
                        } catch (IOException e) {
                            // An asset that cannot be opened still ends in the info dialog, with
                            // empty info, posted so it runs after this prepare call returns.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);

                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Nothing to look up, so the dialog is removed on the next turn of the main loop,
                // after this prepare call has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles the options menu. Repeat items change the mode silently and only when a playlist
     * exists. Refresh saves the scroll position, then expands the list again. Share, stop,
     * go-to-current and preferences are handled in place, and anything unhandled goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            // The position is saved first because refreshList restores it when the expanded list
            // arrives.
            case R.id.refresh:
                // Save the scroll position
                saveScrollPosition();

                // Refresh the list
                expandPlaylist();


                Analytics.logEvent("Podcast", "Refresh", "Podcast39686");

                handled = true;
                break;
            // Stop is reported handled even when the service is not bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String message = "";

                // While the service is active, its now-playing text is shared, unless it is empty
                // or the no_track string, and the current item's URI is appended after a space.
                if (audioService != null && audioService.isActive()) {
                    // Something is playing
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (message.length() > 0)
                            message += " ";

                        // Append the URI of the current item
                        message += currentItem.uri;
                    }
                } else {
                    // Nothing is playing, check if there is a playlist
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // With nothing playing, the playlist's current item is shared instead,
                        // formatted by buildNowPlayingText.
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Fallback when neither source gave text: "listening to" followed by the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // Opens the episode screen for the service's current track, and only when the
                // service plays this list; otherwise a toast says there is no current track.
                if (playlist != null && audioService != null
                        &&
                        playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.getCurrentIndex() != -1) {
                    int position = playlist.getCurrentIndex();

                    Intent intent = new Intent(this, Podcast39686_Episode.class);

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intent.putExtra("TRACK_INDEX", position);

                    Podcast39686_PlaylistManager.setCurrentPlaylist(playlist);

                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }
                handled = true;
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
        }

        // Short-circuits, so the superclass sees only items this method left unhandled.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shows "go to current track" only in the same case onOptionsItemSelected can act on it: the
     * service plays this list with a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem goToCurrent = menu.findItem(R.id.goto_current_track);
        if (goToCurrent != null) {
            boolean visible;

            visible = playlist != null && audioService != null
                    &&
                    playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.getCurrentIndex() != -1;

            goToCurrent.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list position and playlist state on every pause, so onCreate or refreshList can
     * restore them, and resets configChanging.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        configChanging = false;
    }

    /**
     * Finishes the storage-permission step for the ringtone flow. Codes 1, 2 and 3 set the
     * matching sound for pendingTrackIndex when the first result is a grant. Other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // An empty result array means the request was interrupted, which the length
                    // check treats like a refusal.
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including refusals and codes passed to the superclass, so a
        // later request always starts clean.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reloads an expandable playlist when the activity returns from the background, based on the
     * manager's recorded status. EXPANDED leads to another expand, SAVED to a load that accepts a
     * file up to a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload the playlist, flagged as stale if not accessed recently
        if (playlistExpandable) {
            AdLoader.reset();

            // The status is read from the manager, so the choice follows its last completed
            // operation rather than this activity's flags.
            PlaylistStatus status = Podcast39686_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Don't reload here, it's done in onRestart.
    }

    /**
     * Marks configChanging when the platform retains state across a configuration change; onPause
     * resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state under the keys onCreate reads back. pendingItem is saved
     * only when a lookup is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise the last
        // stored value is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();

                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service without starting it, and both starts and binds the cache service so
     * it keeps running after unbinding. It then registers every receiver that is not already
     * registered. When the cache service is already bound, its cache files are loaded again on the
     * existing connection.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayMode(this);

        // The bind intent carries the START action and player type 2; onServiceConnected does the
        // rest of the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Start the service with the intent
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_NOT_FOREGROUND keeps this binding from raising the cache service's scheduling
            // priority to the foreground level.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
        } else if (cacheBound) {
            if (cacheService != null) {
                // The shared cache file is selected first and this podcast's own file is merged
                // into it. Each load is reported as a LOADED broadcast, which starts a new
                // CacheRefreshTask.
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast39686_cache.dat");
            }
        }

        // Broadcast receivers - caller must cancel registration
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Broadcast receivers - caller must cancel registration
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Broadcast receivers - caller must cancel registration
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Broadcast receivers - caller must cancel registration
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39686.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39686.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39686.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache refresh, unbinds both services, unregisters the receivers and stops the
     * refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean saving = Podcast39686_PlaylistManager.isSavingOrExpanding(this);

            if (!saving) {
                savePlaylist();
            }
        }

        // Cancelled before unbinding, so a running pass stops using the cache service whose
        // reference is about to be dropped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Clear the cache state from the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter stops reading from the cache service before the binding goes away.
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // First, tell the service to save its cache
        AudioCacheService.requestSaveCache(this, cacheService);

        // Now unbind from the service
        if (cacheBound) {
            // requestSaveCache runs just before this step, while cacheService is still set;
            // afterwards the reference is null.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;

            // Service reference no longer valid
            cacheService = null;
        }

        // Receiver
        if (cacheReceiver != null) {
            // Each receiver is set back to null after unregistering, so the next onStart creates
            // and registers a fresh one.
            broadcastManager.unregisterReceiver(cacheReceiver);

            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Clear all state information
        trackTitleView = null;
        // Dropped view references are looked up again on next use.
        seekBar = null;

        // Stop the refresh animation
        stopRefreshAnimation();
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED swap in the new list, hand it
     * to the audio service, rebuild the adapter and refresh the menu. NOT_LOADED falls back to
     * expanding from resources. An expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39686.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous playlist. A service with no list counts as playing.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Every loaded list starts with repeat off and the shuffle mode from getPlayOrder,
                // whatever was stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast39686_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Called after the field is set, because attachPlaylistToService compares the
                    // service's list with the playlist field.
                    attachPlaylistToService(playlist);

                    // Notify the adapter that the data has changed
                    refreshList();

                    // The loaded list is saved again through the manager, so its file records any
                    // index taken over from the service.
                    savePlaylist();

                    // When the service held no list or the same one, it is pointed at the new
                    // instance.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39686.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if a playlist is already playing
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same steps as the LOADED branch, but without savePlaylist, since the expand
                // request already asked the service to save.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist newPlaylist = Podcast39686_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    // Notify the adapter that the data has changed
                    refreshList();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stops the animation even when no new list came back.
                stopRefreshAnimation();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39686.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39686.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra holds a PlaylistStatus constant name; only ERROR_EXPANDING
                    // has an effect here.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service. Status changes redraw it, a deleted file that
     * belongs to this playlist shows a toast, and a loaded cache file starts a new
     * CacheRefreshTask. Errors with a message are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // The toast appears only when the deleted URI is in this playlist, since other
                // podcasts share the cache service.
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    // Check if the item is in the playlist
                    int position = playlist.indexOfUri(fromUri);

                    if (position != -1) {
                        // The deleted item was in the playlist
                        Toast.makeText(Podcast39686.this
                                , R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // Only the shared cache and this podcast's own cache trigger a refresh; loads for
                // other podcasts' files are ignored.
                if (fileName != null
                        &&
                        (fileName.equals("audio_cache.dat")
                                || fileName.equals("Podcast39686_cache.dat"))) {
                    // Refresh the cache states of the list
                    cacheTask = new CacheRefreshTask();
                    // The immediate redraw shows the loaded records at once, and the task may
                    // redraw again after checking the files.
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Do nothing
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                // Errors without a message are not shown.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast39686.this, errorMessage, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Keeps the UI in step with the audio service. State changes redraw the list, position updates
     * move the seek bar and time label, and errors show their message as the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Service actions only affect the UI while the service plays this activity's playlist
            if (!isPlayingPlaylist()) {
                // Broadcasts about other playlists are dropped, so this screen never reflects a
                // different list's playback.
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                        0);

                // Notify the adapter that the data has changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar, position updates are ignored altogether, including the time
                // label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    if (timeCurrentView == null)
                        timeCurrentView = (TextView) findViewById(R.id.time_current);

                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                // An error with no message leaves the current status text in place.
                if (message != null) {
                    setText(message);
                }
            }
        }
    }

    /**
     * Receives the audio service on connection, adopts its playlist when both hold the same one,
     * or hands it this playlist when it has none. It then starts a cache refresh and any requested
     * auto-play.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, which is read once here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                final boolean samePlaylist;

                Playlist serviceList;
                serviceList = audioService.getPlaylist();

                // A list with items is taken as being played. An empty or missing list lets this
                // activity hand over its own.
                if (serviceList != null && serviceList.size() != 0) {
                    // A playlist is being played

                    // Is it the same playlist as this activity's playlist?
                    samePlaylist = playlist.isSamePlaylist(serviceList);

                    // The service's instance replaces this activity's playlist, so both see the
                    // same current index and state.
                    if (samePlaylist) {
                        // Use the service's instance of the playlist
                        playlist = serviceList;
                        audioService.playerType = 2;

                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Set the playlist for these items
                    audioService.setPlaylist(playlist);
                    // When the service plays some other non-empty list, nothing is handed over, so
                    // its playback continues.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Runs once the audio service is known, so the refresh can copy its play state
                // into the cache records.
                cacheTask = new CacheRefreshTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // Unlike refreshList, this plays without checking whether the service is idle, and
                // the request is consumed in the same way.
                if (autoPlayTrack >= 0) {
                    // Play the item
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    playOnStart = false;
                } else {
                    if (playOnStart) {
                        // Play the item
                        playTrack(0);

                        playOnStart = false;
                    }
                }
            }

            // Invalidate options to update the Shuffle mode state
            supportInvalidateOptionsMenu();
        }

        // Called when the service's process dies; only serviceBound is cleared here.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, loads the shared and per-podcast cache files, gives the adapter
     * the cache and starts a refresh of the item states.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The connection is considered bound as soon as the service reference is read.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Load the cache for this activity
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast39686_cache.dat");

            // The audio service is marked active again when it plays this list.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Set the cache for this adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // A new refresh replaces cacheTask, so onStop cancels this latest one.
            cacheTask = new CacheRefreshTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        // Called when the service's process dies; the adapter stops reading from it and the stored
        // snapshot is dropped.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheState = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * On each tick the current-time label is shown or hidden according to timeBlinkOn, and the
     * flag flips. Without a label the flag stays as it is.
     */
    private final BlinkTimer timeBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(
                                timeBlinkOn ? View.VISIBLE : View.INVISIBLE);

                        timeBlinkOn = !timeBlinkOn;
                    }
                }
            });

    /**
     * Copies the service's position into the seek bar and time label. It posts itself again one
     * second later while the service is playing, so updates stop by themselves once playback
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service has no position; the label then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);

                        if (timeCurrentView == null)
                            timeCurrentView = (TextView) findViewById(R.id.time_current);

                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);

                        if (timeCurrentView == null)
                            timeCurrentView = (TextView) findViewById(R.id.time_current);

                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    // Posted on the seek bar, so the repeat stops when no seek bar exists.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Registered in onStart for both results of SetRingtoneService, but takes no action on either
     * here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do in this activity
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do in this activity
            }
        }
    }
}
