/*
 * Shows one podcast's episode list and drives playback, downloads and per-episode actions by
 * working with three services: a bound audio service, a bound audio cache service and a playlist
 * manager service. onStart binds both bound services and registers four local broadcast receivers,
 * and onStop saves state, unbinds and unregisters them, so every call into audioService or
 * cacheService must allow for null. The playlist is either built at once from resource arrays or
 * loaded or expanded in the background by the playlist manager. The manager hands it back through
 * a static slot plus a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. A background CacheSyncTask
 * reconciles each episode's cache record with the files on disk and with the audio service's
 * playing state, then redraws the list. Context-menu entries carry the action as their group id
 * and the episode index as their item id, and onContextItemSelected switches on that pair.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.Manifest;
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
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
import java.util.Date;

/**
 * Acts as its own click, item-click, context-menu and adapter listener, so the rows and buttons
 * call straight back into the methods below; refreshList creates the adapter with this activity
 * passed in three listener positions.
 */
public class Podcast24835 extends AndromoActivity implements View.OnClickListener,
        EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Static switch that gates the two download entries of the episode context menu; being static,
     * it is shared by every instance of this activity.
     */
    private static boolean offlineEnabled = true;

    /**
     * Set when the audio service connects and cleared only in onDestroy, so it can outlive the
     * binding that onStop releases; callers therefore test it for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared in onStop right after unbinding; the sync
     * task, the context menu and the adapter all treat null as no cache.
     */
    private AudioCacheService cacheService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Rotation of the default display, read once at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Raised when a non-configuration instance is handed over and lowered again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Refresh action item from the most recently inflated options menu, or null when that menu has
     * no refresh item; syncRefreshState expands its action view and stopRefreshAnimation collapses
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner start was requested while no refresh item existed yet;
     * onCreateOptionsMenu applies the request once the item is found. Saved and restored across
     * recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; only lists that come through the playlist
     * manager set it.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist is managed by the playlist manager (load, expand, save) rather than
     * built once from resources; onRestart and onStop act on the manager only when it is true.
     */
    private boolean playlistExpandable;

    /**
     * Last text passed to setTrackTitle, kept so it can be written to the saved bundle and put
     * back on the title view in onCreate.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    /**
     * Created during field initialisation on the main thread, so runnables posted from track info
     * callbacks run their dialog work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last value reported as the first argument of onPositionChanged other than -1.
     */
    private int lastPosition;
    /**
     * Controls whether the share entry is added to the episode context menu and whether choosing
     * it does anything.
     */
    private boolean shareEnabled = true;

    /**
     * Each tick flips the current-time label between visible and invisible. blinkVisible starts
     * false, so the first tick hides the label, the second shows it, and so on; nothing happens
     * until the label has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                // Toggled after applying, so the next tick applies the opposite visibility.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Passed to the app-name lookup that supplies the fallback share text; it stays -1 in this
     * activity.
     */
    int sourceId = -1;
    /**
     * The list this screen shows; it is replaced by the playlist manager's result or by the audio
     * service's own instance when both describe the same list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot currentSource;

    /**
     * True between a completed audio connection and the unbind in onStop.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called so onStart and playTrack do not bind a second time
     * while the connection is pending; onStop resets it with serviceBound.
     */
    private boolean serviceBindRequested;
    /**
     * Connects the activity to the audio service and decides whose playlist instance both sides
     * use from then on.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service; the checks below allow for get()
            // returning null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Nothing is handed over until the playlist exists; a list still being loaded reaches
            // the service later through the playlist manager receiver.
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // An idle service, with no playlist or an empty one, takes this activity's
                // playlist outright.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(activePlaylist)) {
                    playlist = activePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }
                // A fresh sync pass runs after every connect, because only now is the service's
                // current item known.
                cacheTask = new CacheSyncTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                // A track requested by the launching intent wins over playFirstOnLoad; both
                // requests are consumed here so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            // Rebuilds the options menu so entries that depend on the service, such as
            // go-to-current-track, are evaluated again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * True between a completed cache connection and the unbind in onStop; cacheBindRequested
     * guards against a second bind while one is pending.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Connects to the cache service, selects the shared cache, merges this podcast's own cache
     * file into it, reactivates the audio service for this list and starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The shared cache is selected before this podcast's file is merged; onStart repeats
            // the same two calls in the same order when the connection is already up.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24835_cache.dat");
            // Marks the audio service active again only when it is playing this activity's list.
            if (audioService != null) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            // recyclerView is set in onCreate, before onStart binds, so it is non-null here; the
            // adapter itself may not exist yet if the playlist has not arrived.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            cacheTask = new CacheSyncTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After an unexpected disconnect the adapter drops its cache reference so rows stop
            // reading from the lost service.
            cacheBound = false;
            currentSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Local receivers registered in onStart and unregistered in onStop; each is null while
     * unregistered, which is how onStart knows to register it again.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Root of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Shared across instances; shouldShowAds asks it whether ads are allowed.
     */
    private static AdGate optionsHelper = new AdGate();
    /**
     * Ringtone request code (1, 2 or 3) and episode index waiting on a permission answer; -1 means
     * nothing is pending. Both are set together and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Re-read from preferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Text and scroll offset shown in the track info dialog (id 2); the fetch callbacks fill them,
     * onSaveInstanceState stores them and onCreate reads them back so the dialog survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be shown; its OK and cancel handlers clear it,
     * and onCreate uses it to pick the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * Episode whose info is being fetched while the progress dialog (id 3) is up; saved to the
     * bundle so a recreated activity can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Fetch in flight, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Saved to and restored from the bundle; a live stream whose uri equals it is shown at once
     * with empty info instead of being fetched.
     */
    volatile String lastBadHtml;

    /**
     * Single toast reused by setRepeatMode, so repeated mode messages replace each other instead
     * of queueing up.
     */
    private Toast toast = null;
    private int positionCache = -0x20000001;
    private int durationCache = -0x20000001;
    /**
     * Copies the service position into the seek bar and time label, then reschedules itself one
     * second later only while the service is playing, so it stops on its own after a pause or
     * stop.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null && seekBar != null) {
                        int progress = audioService.getPosition();
                        // -1 means the service reports no position; the bar is then given -1,
                        // which the progress bar clamps to its minimum, and the label shows zero
                        // time.
                        if (progress != -1) {
                            seekBar.setProgress(progress);
                            if (currentTimeView == null) {
                                currentTimeView =
                                        (TextView) findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText(TimeFormatter.format(progress));
                            }
                        } else {
                            seekBar.setProgress(progress);
                            if (currentTimeView == null) {
                                currentTimeView =
                                        (TextView) findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText("0:00");
                            }
                        }
                        if (audioService.isPlaying()) {
                            // Posting on the seek bar ties the next run to that view; onStop drops
                            // the seekBar reference, so any later run stops at the null check.
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            };

    /**
     * Gates for the set-as-ringtone, notification-sound and alarm-sound actions; while false,
     * choosing the matching group does nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean showShareAction = true;
    /**
     * Most recent sync pass; replaced each time a pass is started and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Request to start the first track once both playlist and service are ready; consumed by the
     * audio connection or by refreshList.
     */
    private boolean playFirstOnLoad;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none; consumed
     * by whichever of the audio connection and refreshList first finds both playlist and service.
     */
    private int autoPlayTrack = -1;

    /**
     * Collapses the refresh action view and clears any pending spinner request, so a later menu
     * rebuild does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Reconciles each playlist entry's cache record off the UI thread. It drops the available flag
     * from entries whose file vanished, settles DOWNLOADED entries and resumes queued downloads.
     * It also copies the audio service's playing, streaming or paused state onto the current
     * entry. It returns whether anything was written, and onPostExecute then redraws the list on
     * the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {}

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object taskResult) {
            // doInBackground returns the boxed changed flag on every path, so the cast always
            // holds.
            boolean changed = (Boolean) taskResult;
            // A cancelled pass, such as one cut short by onStop, leaves the adapter alone.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Read once into a local so the whole pass works with one service object even if
            // onStop clears the field meanwhile.
            AudioCacheService cacheService = Podcast24835.this.cacheService;
            boolean changed = false;
            if (playlist == null || cacheService == null) {
            } else {
                // Both checks are taken once per pass. Every file test below also requires
                // cacheEnabled, so with storage unavailable each available entry loses its flag
                // and each downloaded one is reset to NONE.
                boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
                boolean downloadEnabled = StorageUtils.isDownloadAllowed();
                // With the audio service known the pass also reconciles playback states; otherwise
                // it runs the file checks alone.
                if (audioService != null) {
                    CacheItem.CacheStatus status;
                    boolean isCurrentItem;
                    boolean available;
                    CacheItem.CacheStatus oldStatus;
                    // When the service plays another list, AudioItem.empty() serves as the current
                    // item, so no entry here matches it.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    // The loop also stops as soon as the task is cancelled, leaving later entries
                    // for the next pass.
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            isCurrentItem = item.isSameAs(currentItem);
                            boolean changedItem = false;
                            // Entries without a cache record skip the file checks but may still
                            // receive a playback status further down.
                            if (cacheService.isCached(uri)) {
                                CacheItem itemFromCache = cacheService.getItem(uri);
                                // An entry flagged available loses the flag when storage is unavailable,
                                // when its path is empty, or when the file no longer exists.
                                if (itemFromCache.available) {
                                    // A file counts as present only when storage is available, the
                                    // entry has a non-empty path, and that path, resolved by the
                                    // cache service, exists on disk. The same test is repeated in
                                    // the other branches.
                                    boolean existsInCache =
                                            cacheEnabled && (cacheService != null && itemFromCache.fileName != null && itemFromCache.fileName.length() > 0 && new File(cacheService.getFilePath(itemFromCache.fileName)).exists());
                                    if (!existsInCache) {
                                        cacheService.setAvailable(uri, false);
                                        changedItem = true;
                                    }
                                } else if (itemFromCache.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    available =
                                            cacheEnabled && (cacheService != null && itemFromCache.fileName != null && itemFromCache.fileName.length() > 0 && new File(cacheService.getFilePath(itemFromCache.fileName)).exists());
                                    if (available) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changedItem = true;
                                }
                                oldStatus = itemFromCache.status;
                                // Queued remote, non-live entries have their download started when
                                // downloads are allowed; starting a download alone does not mark
                                // the pass as changed.
                                if (downloadEnabled && oldStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else if (oldStatus == CacheItem.CacheStatus.PLAYING || oldStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changedItem = true;
                                    }
                                }
                            }
                            // The service's live state overrides the record of its current item:
                            // playing becomes STREAMING or PLAYING depending on the source, paused
                            // becomes PAUSED, and a stopped service leaves the record as it is.
                            if (samePlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                    cacheService.setStatus(uri, status);
                                    changedItem = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changedItem = true;
                                }
                            }
                            if (changedItem) {
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only file presence is reconciled; the local named
                    // isCurrentItem in this loop holds the file-presence test.
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem itemFromCache = cacheService.getItem(uri);
                                boolean isCurrentItem;
                                if (itemFromCache.available) {
                                    isCurrentItem =
                                            cacheEnabled && (cacheService != null && itemFromCache.fileName != null && itemFromCache.fileName.length() > 0 && new File(cacheService.getFilePath(itemFromCache.fileName)).exists());
                                    // An entry flagged available whose file still exists needs no
                                    // write, so the loop moves on without setting changed.
                                    if (isCurrentItem) {
                                        continue;
                                    }
                                    cacheService.setAvailable(uri, false);
                                } else {
                                    if (itemFromCache.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        isCurrentItem =
                                                cacheEnabled && (cacheService != null && itemFromCache.fileName != null && itemFromCache.fileName.length() > 0 && new File(cacheService.getFilePath(itemFromCache.fileName)).exists());
                                        if (isCurrentItem) {
                                            cacheService.setAvailable(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                    } else {
                                        // Records that are neither available nor DOWNLOADED are
                                        // left untouched.
                                        continue;
                                    }
                                }
                                // Reached only after one of the writes above, so changed reports
                                // any write made in this loop.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
    }

    /**
     * The intent carries only the file name, so the playlist is placed in the manager's static
     * slot before the SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24835.PlaylistManager.action.SAVE",
                null, this, Podcast24835_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24835_playlist.json");
        Podcast24835_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wraps the play intent for the download-and-play path; distinct request codes keep pending
     * intents for different episodes apart, since Android treats intents that differ only in
     * extras as the same pending intent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context,
                requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY command for the audio service naming the track index, player type, playlist id
     * and the playlist manager's action prefix. It also adds a pending intent that starts the
     * manager's load of the saved playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist,
                                           int trackIndex, String title) {
        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24835_PlaylistManager.getActionPrefix());
        // A null or empty title leaves the TITLE extra out altogether.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent loadIntent =
                Podcast24835_PlaylistManager.createLoadIntent(context, "Podcast24835_playlist.json");
        // Each call draws a new request code, so every play intent carries its own load pending
        // intent.
        PendingIntent loadPendingIntent =
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                loadPendingIntent);
        return playIntent;
    }

    /**
     * Writing system sound settings needs no user grant before Android 6.0 (API 23); from then on
     * the user must have allowed it in system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Reports false only for a phone type of NONE; a missing telephony service or a phone type
     * outside the listed ones counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasService = true;
        if (telephonyManager != null) {
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasService = false;
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_CDMA:
                case TelephonyManager.PHONE_TYPE_SIP:
                    hasService = true;
                    break;
            }
        }
        return hasService;
    }

    /**
     * Compares against the literal state string that Environment.MEDIA_MOUNTED holds.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text for one episode: the title, a parenthesised list of whichever of artist,
     * album and formatted date exist, a space and the uri, all wrapped in the listening_to string.
     * For example title T, artist A, album B and no date give T (A, B) followed by a space and the
     * uri.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String dateString = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = dateString != null && dateString.length() > 0;
                // With no artist, album or date the parentheses are skipped and the text is the
                // title, a space and the uri.
                if (hasArtist || hasAlbum || hasDate) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasDate) {
                            // The date text is parsed and shown abbreviated, date only, in the
                            // device's locale format.
                            Date date = DateParser.parse(dateString);
                            description += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasDate) {
                            Date date = DateParser.parse(dateString);
                            description += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(dateString);
                        description += DateUtils.formatDateTime(this,
                                date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title = description + ")";
                }
                // title already ends with the closing parenthesis when any detail was added above.
                description = (title.length() > 0 ? title + " " : title) + item.uri;
            } else if (item.uri != null) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // The result is wrapped in every case, so callers always get a non-null string, even for a
        // null item.
        return getString(R.string.listening_to, description);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing expiry as the maximum age
     * in milliseconds; the receiver below handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * answers.
     */
    private void loadPlaylist(long expiry) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24835.PlaylistManager.action.LOAD",
                null, this, Podcast24835_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24835_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry);
        startService(intent);
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; dismissing
     * with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only when both service and playlist exist and the service holds a playlist describing
     * the same list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * Called from a live stream's info listener. It clears the pending fetch, then on the UI
     * thread closes the progress dialog, fills the dialog fields and opens the track info dialog.
     * Absent or empty info shows only the episode title and description.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            String shoutcastInfo = "";
                            if (info == null || info == TrackInfo2.empty()) {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = shoutcastInfo;
                            } else {
                                // A song title, when present, goes under the episode title after
                                // one blank line.
                                String lineSeparator = System.getProperty("line.separator");
                                if (info.getSongTitle().length() > 0) {
                                    trackInfoTitle =
                                            item.title
                                                    + lineSeparator
                                                    + lineSeparator
                                                    + info.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // Stream status lines follow in a fixed order, one per line:
                                // online state, current and unique listeners, peak listeners,
                                // maximum listeners and bitrate.
                                String statusString =
                                        getString(
                                                info.online != 0
                                                        ? R.string.metadata_status_online
                                                        : R.string.metadata_status_offline);
                                shoutcastInfo +=
                                        statusString
                                                + lineSeparator
                                                + getString(
                                                R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners)
                                                + lineSeparator
                                                + getString(
                                                R.string.metadata_peak_listeners,
                                                info.peakListeners)
                                                + lineSeparator
                                                + getString(
                                                R.string.metadata_max_listeners,
                                                info.maxListeners)
                                                + lineSeparator
                                                + getString(R.string.metadata_bitrate, info.bitrate);
                                trackInfoShoutcast = shoutcastInfo;
                            }
                            // Live streams carry no artist, album or year here, so onPrepareDialog
                            // hides those sections.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // onPrepareDialog copies the fields just set into the dialog views
                            // before it appears.
                            showDialog(2);
                            isNewBadHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null lastBadHtml makes every
     * non-null uri count as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Remembers the text and looks the view up lazily, because playTrack and onStop clear the
     * cached view.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Second step of setting a sound: checks storage write permission and asks for it, showing an
     * explanation first when the system suggests one. When the permission is already granted it
     * sets the sound at once; request codes 1, 2 and 3 become sound types 1, 2 and 4.
     */
    private void requestRingtonePermission(final int requestCode, final int itemIndex) {
        // Stored first so the rationale dialog and onRequestPermissionsResult can resume with the
        // same episode.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast24835.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative or any other button drops the pending request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Mapping example: request code 3 calls setAsSound with type 4, which getSoundTypeName
            // names as the alarm sound.
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, 1);
                    break;
                case 2:
                    setAsSound(itemIndex, 2);
                    break;
                case 3:
                    setAsSound(itemIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First step when writing settings is not yet allowed. After an explanation it opens the
     * system write-settings screen for this app with request code 50. onActivityResult then
     * continues with requestRingtonePermission if the user granted it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Validates the request in order: storage mounted, playlist present, valid index, not a live
     * stream, and phone service for ringtones. It shows a toast and stops at the first failure;
     * otherwise SetRingtoneService does the work with the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only a ringtone (type 1) needs phone service; notification and alarm sounds are
                // allowed on any device.
                boolean setsAsRingtone = hasPhoneService() || (type != 1);
                if (!setsAsRingtone) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * Moves the playlist to trackIndex, hands it to the audio service and sends PLAY, with SEEK_TO
     * set to the saved progress when the cache has one. Without a connected service or an adapter
     * item it only moves the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter, not the playlist, so nothing plays until the list
            // has an adapter.
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                int savedPosition = cacheService.getProgress(item.uri);
                // A saved position of 0 or more is sent, so playback resumes where it stopped; a
                // negative value leaves SEEK_TO out.
                if (savedPosition >= 0) {
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", savedPosition);
                }
            }
            startService(playIntent);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // With no connection yet, binding with the same intent brings one up; the flag keeps
            // onStart from binding a second time.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Starts a fresh expansion of the episode list. The manager gets a playlist with this
     * podcast's path, source and modes through its static slot, and the resource array ids through
     * the intent. It is told to save afterwards, and the spinner starts now, stopping on
     * PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24835.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24835_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        {
            builder.path = "Podcast24835/podcast_playlist_407387_214224_24835";
        }
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24835_Episode";
        Playlist newPlaylist = builder.build();
        Podcast24835_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24835_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24835_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24835_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24835_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24835_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler below does not
        // call savePlaylist, unlike PLAYLIST_LOADED.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Requests the spinner; if the menu is not built yet the request waits in refreshSpinning.
        syncRefreshState();
    }

    /**
     * Opens the episode screen for position behind an interstitial ad; the playlist goes through
     * the manager's static slot and the index through TRACK_INDEX. Negative positions, such as
     * RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24835_Episode.class);
        // If an episode screen is already in the task, the activities above it are cleared and it
        // receives this intent instead of a new one being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24835_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    protected final void onPositionChanged(int oldColor, int newColor) {
        if (oldColor != -1) {
            lastPosition = oldColor;
        }
    }

    /**
     * Builds the long-press menu for one episode; every entry's item id is the episode index,
     * which onContextItemSelected reads back. Entries that depend on the cache appear only while
     * the cache service is bound, and share appears whenever sharing is enabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                // Remote episodes without a local copy get download, cancel, stream, pause, stop
                // and rewind entries; local or already cached ones get play, pause, stop, rewind
                // and delete.
                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !cacheService.hasLocalFile(item.uri)) {
                    if (offlineEnabled) {
                        String url = item.uri;
                        boolean canDownload = false;
                        if (cacheService != null) {
                            CacheItem.CacheStatus status = cacheService.getStatus(url);
                            // Download is offered unless the episode is already queued,
                            // downloading, downloaded or playing.
                            canDownload =
                                    status != CacheItem.CacheStatus.QUEUED
                                            && status != CacheItem.CacheStatus.DOWNLOADING
                                            && status != CacheItem.CacheStatus.DOWNLOADED
                                            && status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (canDownload) {
                            boolean streaming =
                                    cacheService.getStatus(item.uri) == CacheItem.CacheStatus.STREAMING;
                            // Download-and-play is hidden while the episode streams, leaving only
                            // plain download.
                            if (!streaming) {
                                menu.add(11,
                                        itemIndex,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12,
                                    itemIndex,
                                    0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    boolean isDownloading = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                        isDownloading = status == CacheItem.CacheStatus.DOWNLOADING;
                    }
                    // Cancel is offered only while the download is running.
                    if (isDownloading) {
                        menu.add(13,
                                itemIndex,
                                0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                        // Stream is offered unless the episode is already streaming, downloading,
                        // downloaded or playing.
                        canStream =
                                status != CacheItem.CacheStatus.STREAMING
                                        && status != CacheItem.CacheStatus.DOWNLOADING
                                        && status != CacheItem.CacheStatus.DOWNLOADED
                                        && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14,
                                itemIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // The episode counts as current only when the service plays this same list and
                    // this list's current index is this episode.
                    final boolean isCurrentTrack =
                            (audioService != null)
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemIndex);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16,
                                itemIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the current episode to be playing or paused, and rewind then
                    // needs a position past 0. For any other episode rewind appears when the cache
                    // holds saved progress past 0, for example 45000.
                    if (isCurrentTrack
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17,
                                itemIndex,
                                0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18,
                                    itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progress = cacheService.getProgress(item.uri);
                        if (progress > 0) {
                            menu.add(18,
                                    itemIndex,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    final boolean isCurrentTrack =
                            (audioService != null)
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemIndex);
                    // For local or cached episodes the state comes from the playlist's own
                    // playbackState rather than from the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this is the current episode and it is already
                    // playing.
                    if (!isCurrentTrack
                            || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15,
                                itemIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16,
                                    itemIndex,
                                    0,
                                    R.string.audio_context_menu_pause);
                        }
                        // Stop is offered for the current episode in any state other than Stopped.
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17,
                                    itemIndex,
                                    0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18,
                                    itemIndex,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progress = cacheService.getProgress(item.uri);
                        if (progress > 0) {
                            menu.add(18,
                                    itemIndex,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only when the cache holds a local file for the episode.
                    if (item != null && cacheService.hasLocalFile(item.uri)) {
                        menu.add(19,
                                itemIndex,
                                0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share does not depend on the cache, so it appears even while the cache service is
            // unbound.
            if (shareEnabled) {
                menu.add(4,
                        itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        // Answers the base activity's home-screen query with false.
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        Resources resources = getResources();
        // Screen class names come from a string array resource.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24835_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads appear only when the shared gate allows them for the key none.
        return (optionsHelper.isAllowed(this, "none"));
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        // Adds this screen's content banner after the base class has loaded its ads.
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. A
     * granted permission resumes the pending request with the storage-permission step, and a
     * refusal drops it. Every result then goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop send commands to the service. Previous
     * and next command the service when it plays this list, and otherwise only move this list's
     * index and redraw. The repeat indicator cycles modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes from the playlist's current index, or 0 without a playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    // Each play from this screen is logged with the same category, action and
                    // label.
                    Analytics.logEvent("Podcast", "Play", "Podcast24835");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays another list, previous only moves this list's index, so
                // the next play starts from there.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist == null) {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (viewId == R.id.next) {
                // Same split as previous: the service advances itself when it plays this list,
                // otherwise the local index moves as a manual advance.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode; without a playlist it counts as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group id. The item id is the episode index, and -1 goes
     * straight to the base class. Every group listed here counts as handled even when its guard
     * skips the action, while unlisted groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();
        boolean handled = false;
        if (itemIndex == -1) {
            handled = super.onContextItemSelected(menuItem);
        } else {
            switch (menuItem.getGroupId()) {
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist == null) {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem item;
                            item = playlist.getItem(itemIndex);
                            if (item != null) {
                                String message = describeTrack(item);
                                // Fallback text names the app when the description is empty.
                                if (message.length() == 0) {
                                    message =
                                            getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                                }
                                // ACTION_SEND with text/plain lets the user pick any app that
                                // accepts shared text.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download without playing goes through the bound cache service when present,
                // otherwise through a DOWNLOAD intent that starts it; live streams and local
                // episodes are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false);
                            } else {
                                Intent downloadIntent;
                                downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Download and play: a pending play intent is passed to the cache with autoplay
                // set, either directly or inside a DOWNLOAD intent when the cache service is
                // unbound.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            // A fresh request code keeps this pending intent apart from ones made
                            // for other episodes.
                            int requestCode = RequestCodes.next();
                            PendingIntent playPendingIntent =
                                    createPlayPendingIntent(this, playlist, itemIndex, item.title, requestCode);
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownloadWithAutoplay(item.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent;
                                    downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                Analytics.logEvent("Podcast", "Play", "Podcast24835");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Play (15) and stream (14) both go through playTrack.
                case 15: {
                    playTrack(itemIndex);
                    Analytics.logEvent("Podcast", "Play", "Podcast24835");
                    break;
                }
                case 13:
                    if (cacheService != null && playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14: {
                    playTrack(itemIndex);
                    Analytics.logEvent("Podcast", "Play", "Podcast24835");
                    break;
                }
                // Pause and stop act only when this episode is the service's current track;
                // otherwise they do nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingThisTrack =
                                (playlist.isSamePlaylist(audioService.getPlaylist()))
                                        && playlist.isCurrentIndex(itemIndex);
                        if (playingThisTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent =
                                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingThisTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemIndex);
                        if (playingThisTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stopIntent =
                                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Rewind seeks the current episode to 0 and clears its saved progress; for any
                // other episode it only clears the saved progress, which needs the cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playingThisTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemIndex);
                        boolean isUpdated = false;
                        if (playingThisTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                // Clearing the saved progress too keeps a later playTrack from
                                // seeking back to the old point.
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            isUpdated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            isUpdated = true;
                        }
                        // The rows are redrawn so the rewind entry and progress display update.
                        if (isUpdated) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes through the bound cache service or, when unbound, a DELETE intent
                // that starts it.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            } else {
                                Intent downloadIntent;
                                downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Setting a sound takes up to two permission steps: write-settings first when it
                // is missing, then storage permission in requestRingtonePermission.
                case 3:
                    if (canSetAlarm) {
                        boolean hasPermission = canWriteSettings();
                        if (hasPermission) {
                            requestRingtonePermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        boolean hasPermission = canWriteSettings();
                        if (hasPermission) {
                            requestRingtonePermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 1:
                    if (canSetRingtone) {
                        boolean hasPermission = canWriteSettings();
                        if (hasPermission) {
                            requestRingtonePermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                // Track info stores the episode and shows the progress dialog; that dialog's
                // onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Reached by every listed group, including ones whose guard skipped the action.
            handled = true;
        }
        return handled;
    }

    /**
     * Sets up the list, restores dialog and refresh state from the bundle and reads any auto-play
     * request. It then obtains the playlist in one of three ways: wait for a load or expansion
     * already running, ask the manager to load the saved file, or build it at once from resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24835_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the list skip relayout of itself when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showingTrackInfoFromSavedState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            // Read under the same key spelling onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was running; it makes the load below
            // pass a maximum age of 0.
            if (pendingItem != null) {
                showingTrackInfoFromSavedState = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            // The saved status text is put back on the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        // A load or expansion already running will broadcast its result, so none is started here;
        // on a fresh start the refresh flags are worked out from the resource arrays.
        if (Podcast24835_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                        Playlist
                                .isExpandable(this, R.array.Podcast24835_track_types,
                                        R.array.Podcast24835_track_files);
            }
            // The spinner is requested now; if the menu is not built yet the request is kept until
            // it is.
            if ((Podcast24835_PlaylistManager.isExpanding(this))) {
                syncRefreshState();
            }
        } else {
            playlistExpandable =
                    Playlist
                            .isExpandable(this, R.array.Podcast24835_track_types,
                                    R.array.Podcast24835_track_files);
            // Managed lists load from the saved file with a maximum age of one day (24 * 60 * 60 *
            // 1000 = 86,400,000 ms); while track info is shown or being fetched the maximum age
            // passed is 0.
            if (playlistExpandable) {
                refreshNeeded = true;
                long expiry = !showingTrackInfo && !showingTrackInfoFromSavedState
                        ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(expiry);
            } else {
                // Otherwise the list is complete in the resources and is built and shown
                // synchronously.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                {
                    builder.path = "Podcast24835/podcast_playlist_407387_214224_24835";
                }
                builder = builder.fromResources(this,
                        R.array.Podcast24835_track_files,
                        R.array.Podcast24835_track_titles,
                        R.array.Podcast24835_track_descriptions,
                        R.array.Podcast24835_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24835_Episode";
                playlist = builder.build();
                refreshList();
            }
        }
        // Hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs: id 2 is the track info view and id 3 the indeterminate
     * progress shown while fetching. Android calls this once per id until removeDialog, and calls
     * onPrepareDialog before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // inflated views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog =
                        builder.setTitle(R.string.track_info_dialog_title).setView(
                                trackInfoView).setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the fetch and removes the
                                // dialog, so the next request creates it anew.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins share as an action or removes it, and keeps the refresh item
     * only when refreshNeeded is set. A spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem sharedItem = menu.findItem(R.id.share);
            if (sharedItem != null) {
                sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (sharedItem != null) {
                    sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharedItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            // Looked up on every inflation, because a rebuilt menu holds new item objects.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                syncRefreshState();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels an in-flight track info fetch and drops the item and service references before the
     * base class tears down.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is stored first so refreshList can return to it when the
                // expanded playlist arrives.
                saveListState();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24835");
                handled = true;
                break;
            }
            // Opens the episode screen at the current track, or reports that there is none when
            // the service plays another list or the index is -1.
            case R.id.goto_current_track:
                boolean playingCurrentPlaylist = false;
                int currentIndex = -1;
                if (playlist != null && audioService != null) {
                    playingCurrentPlaylist =
                            playlist.isSamePlaylist(audioService
                                    .getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                }
                if (!playingCurrentPlaylist || currentIndex == -1) {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, Podcast24835_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast24835_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                handled = true;
                break;
            // Share text comes from the service's now-playing text and current uri while it is
            // active, else from this list's current episode, else a line naming the app.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track text is never shared as a title.
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeTrack(currentItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            // Repeat changes from the menu pass no message, so no toast appears.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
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
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
        }
        // Unhandled ids, including both shuffle items, go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so a later refresh or restart returns to it.
        saveListState();
        retainingInstance = false;
    }

    /**
     * For the track info dialog, copies the trackInfo fields into its views; for the progress
     * dialog, starts the fetch that will fill them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView =
                                (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            String title = null;
                            // A missing or empty title shows the track_has_no_title text instead.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            } else {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleTextView.setText(title);
                        }
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView =
                                (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section (artist, album, year, stream status, description)
                        // shows its heading, divider and text only when its text is non-empty, and
                        // hides all three otherwise.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView =
                                (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView =
                                (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeadingView =
                                trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView =
                                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeadingView =
                                trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView =
                                trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView =
                                (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling at once would be clamped to the old content height.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Three fetch paths: live streams use Downloader unless the uri equals
                // lastBadHtml, asset files use AssetInfoTask on an opened file descriptor, and
                // other files use RemoteInfoTask. Each path ends by removing this dialog and
                // showing dialog 2.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener htmlProcessor =
                                    new TrackInfoTask.Listener() {
                                        @Override
                                        public void onTrackInfo(TrackInfo2 info) {
                                            showTrackInfo(item, info);
                                        }
                                    };
                            Downloader downloader = new Downloader(htmlProcessor);
                            pendingTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener remoteProcessor =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(final TrackInfo2 remoteItem) {
                                        // The pending fields are cleared before the dialog work is
                                        // posted to the main-thread handler.
                                        pendingTask = null;
                                        pendingItem = null;
                                        if (handler != null) {
                                            handler.post(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            removeDialog(3);
                                                            trackInfoTitle = item.title;
                                                            trackInfoAlbum = remoteItem.album;
                                                            trackInfoArtist = remoteItem.artist;
                                                            trackInfoYear = remoteItem.year;
                                                            trackInfoShoutcast = "";
                                                            trackInfoDescription = item.description;
                                                            trackInfoScrollY = 0;
                                                            showingTrackInfo = true;
                                                            showDialog(2);
                                                        }
                                                    });
                                        }
                                    }
                                };
                        // Asset paths are prefixed with the playlist folder when it is non-empty;
                        // folder a and uri b.mp3 open a/b.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask =
                                    new AssetInfoTask(remoteProcessor);
                            pendingTask = assetInfoTask;
                            try {
                                String initialUrl = item.uri;
                                String url = initialUrl;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + initialUrl;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(url);
                                assetInfoTask
                                        .execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         removeDialog(3);
                                                         trackInfoTitle = item.title;
                                                         trackInfoAlbum = "";
                                                         trackInfoArtist = "";
                                                         trackInfoYear = "";
                                                         trackInfoShoutcast = "";
                                                         trackInfoDescription = item.description;
                                                         trackInfoScrollY = 0;
                                                         showingTrackInfo = true;
                                                         showDialog(2);
                                                     }
                                                 }
                                    );
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask =
                                    new RemoteInfoTask(remoteProcessor);
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item, for instance when none was saved before recreation,
                    // the dialog is closed with a toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(
                                        uk.dralarix.gospel.sermons.christian.podcasts.Podcast24835.this,
                                        R.string.track_info_could_not_get_track_info,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                }
        }
    }

    /**
     * Shows go-to-current-track only while the service plays this list and it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean hasPlaylist = (playlist != null) && (audioService != null);
            boolean playingCurrentPlaylist = false;
            int currentIndex = -1;
            if (hasPlaylist) {
                playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                currentIndex = playlist.getCurrentIndex();
            }
            item.setVisible(playingCurrentPlaylist && currentIndex != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes a pending set-sound request after the storage permission answer: request codes 1, 2
     * and 3 become sound types 1, 2 and 4, and a denial does nothing. The pending fields are
     * cleared in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int type = -1;
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // An empty result array, which Android delivers when the request is interrupted,
                // counts as denied.
                boolean granted =
                        (grantResults.length > 0)
                                && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    switch (requestCode) {
                        case 1:
                            type = 1;
                            break;
                        case 2:
                            type = 2;
                            break;
                        case 3:
                            type = 4;
                            break;
                    }
                    setAsSound(pendingItemIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from the background a managed list is refreshed according to the manager's
     * recorded status: EXPANDED runs the expansion again, SAVED reloads the file with a one-day
     * maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24835_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause lowers
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, refresh and status state that onCreate reads back; the keys must match the
     * ones read there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the key is
        // left out and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four local receivers. Each bind is guarded by its
     * bound and requested flags so a return from the background does not bind twice, and onStop
     * clears the flags again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start, so changes made in the preferences screen apply on return.
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent =
                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the audio service if needed; the START action and player
            // type travel with the bind intent.
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startIntent =
                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(startIntent);
            bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24835_cache.dat");
        }
        // Every receiver goes through the local broadcast manager, so it only hears broadcasts
        // from this process; the null checks keep each registration single.
        if (cacheReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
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
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24835.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24835.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24835.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart in order. It saves a managed playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds the audio service, detaches the cache from the
     * adapter and requests a cache save. It then unbinds the cache service, unregisters the
     * receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Only managed lists are saved; one built from resources is rebuilt on every creation.
        if (playlistExpandable) {
            if (!Podcast24835_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling lets a running pass stop at its next loop check and skip its redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Resetting serviceBindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        // The save request is made before cacheService is cleared below, so it still receives the
        // bound instance.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        // Clearing seekBar makes a pending progress update stop at its null check.
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns the sequential shuffle mode, which every playlist built or loaded here receives.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its name under REPEAT_MODE
     * in a named preferences file, and shows message in the reused toast when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use, then restores the
     * scroll position and, when the service is connected, runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first adapter gets whatever cacheService holds now, possibly null; later calls
        // replace the cache only when one is bound, so a null never overwrites a set cache.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast24835);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);
                // Auto-play starts only when it would not interrupt: the service is stopped, or
                // paused on another list. If the service is paused on this same list, the request
                // is dropped and the paused track stays.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when it was not played.
                autoPlayTrack = -1;
            } else if (playFirstOnLoad) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Without a pending request playFirstOnLoad is already false, so nothing is left
                // to clear.
                return;
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index in the activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = 0;
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex != RecyclerView.NO_POSITION) {
                listIndex = currentIndex;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts the refresh spinner when the menu item exists; otherwise records the request in
     * refreshSpinning for onCreateOptionsMenu.
     */
    private void syncRefreshState() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Keeps the list in step with cache broadcasts: status changes and reloads of either cache
     * file redraw it, a deletion of an episode in this list is announced, and errors are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change only needs a redraw, so it returns before any uri handling.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            String uri;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        // The toast appears only when the deleted uri belongs to an episode of
                        // this list.
                        int playlistIndex = playlist.indexOfUri(uri);
                        if (playlistIndex != -1) {
                            Toast.makeText(Podcast24835.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    // Both the shared cache and this podcast's cache file affect the rows, so a
                    // reload of either triggers a new sync pass and a redraw.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast24835_cache.dat")) {
                        cacheTask = new CacheSyncTask();
                        if (cacheTask != null) {
                            cacheTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; an empty or missing message shows nothing.
                String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast24835.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to audio broadcasts only while the service plays this activity's list, so broadcasts
     * about other lists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // A state change redraws the rows so each episode's status display follows the
            // service.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int extraPlayerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position broadcasts move the seek bar and time label directly, alongside
            // progressUpdater.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // An error replaces the track title text, which is also kept in statusText for the
                // saved bundle.
                String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Both the success and the error broadcast are received and return without further work.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded list replaces the current one
     * and is synchronised with the service, a failed load falls back to expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Carries the service's current track and playback state over to a freshly loaded playlist.
        private void syncPlaylistFromService(Playlist newPlaylist) {
            // Index recovery runs only when the service's playlist is another object than the
            // playlist field (already set to newPlaylist by both callers) but describes the same
            // list as newPlaylist. If the service's playlist is unrelated to newPlaylist, the
            // method returns early, skipping both the state copy and setPlaylist.
            if (audioService != null && newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    if (!servicePlaylist.matches(playlist)) {
                        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }
                        // Example: if the service was on index 4 but item 4 of the new list is a
                        // different episode, say because one was inserted at the top, the current
                        // item is searched by identity and then by uri, and the index follows it
                        // to 5.
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = newPlaylist.indexOf(currentItem);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index that cannot be recovered leaves the new playlist's own current
                        // index untouched.
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The service's playback state is copied onto the new list so its rows show
                    // it.
                    newPlaylist.playbackState = audioService.getState();
                }
                // Also reached when the service has no playlist, in which case the new list is
                // simply handed over.
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 2;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: the service takes the
                // new list afterwards only if it had none or was playing the old one.
                boolean updateService =
                        audioService != null
                                && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSamePlaylist(playlist));
                // Loaded lists always start with repeat off and the shuffle mode from
                // getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast24835_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's index and state are copied in before refreshList, so auto-play
                    // and the rows see them, and the result is saved afterwards.
                    syncPlaylistFromService(playlist);
                    refreshList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is rebuilt by expansion.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService =
                        audioService != null
                                && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast24835_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops whether or not the manager supplied a playlist.
                stopRefreshAnimation();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24835.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24835.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // have.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only an expansion error touches the spinner; other statuses are ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
