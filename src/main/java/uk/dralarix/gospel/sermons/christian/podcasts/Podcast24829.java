/*
 * Shows one podcast's episode list and lets the user play, download, stream, share or otherwise
 * act on each episode, with playback run by a bound AudioService and downloads by a bound
 * AudioCacheService. onStart binds both services and registers four local broadcast receivers;
 * onStop saves state, unbinds the services and unregisters the receivers, so every service call
 * here checks for a null service reference. The playlist is built directly from resource arrays,
 * or, when it is expandable, requested from the playlist manager service, whose broadcasts hand
 * back a playlist that replaces the field and is pushed into the adapter. CacheSyncTask runs on a
 * background thread to bring each item's cache status in line with the files on storage and with
 * what the player is doing. Row context menus encode the action as the menu group id and the track
 * index as the item id, and onContextItemSelected dispatches on that group id.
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
import java.util.Date;

public class Podcast24829 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Static, so it holds for every instance; when false the context menu leaves out the download
     * and download-and-play entries.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Gate consulted by shouldShowAds with the key "none" to decide whether ads appear on this
     * screen.
     */
    private static AndromoActivity.AdGate preferenceHelper = new AndromoActivity.AdGate();

    /**
     * Last status or error message shown in the track title view; kept here so onSaveInstanceState
     * can store it and onCreate can show it again after recreation.
     */
    private String statusText;

    /**
     * Playlist shown in the list; it can be replaced by the service's own instance when both
     * describe the same playlist, or by the manager's playlist after a load or expand broadcast.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheSnapshot cacheInfo;
    /**
     * Service taken from the binder on connect; it is set back to null only in onDestroy, so
     * callers test it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection callback and onStop or a disconnect.
     */
    private boolean cacheBound;
    /**
     * Set as soon as the cache bind is requested, so onStart does not bind a second time while the
     * connection is still pending; reset in onStop.
     */
    private boolean cacheStarted;
    /**
     * Bound cache service; set on connect and cleared in onStop after the cache save request.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager used to register and unregister all four receivers; obtained in
     * onCreate, before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Most recent sync task; syncCacheStatus replaces it on each call and onStop cancels whatever
     * it holds.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, restored after recreation and reset to 0 each time
     * new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog; all are saved and restored with the instance state so
     * the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Resource id passed to AppUtils.getAppName to build share text when there is nothing else to
     * describe; -1 here.
     */
    int fallbackTitleRes = -1;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows; it is parcelled
     * into the saved state so a fetch can be resumed after recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose info fetch returned nothing, so onPrepareDialog skips
     * asking it again; volatile so a write from any thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager service rather than straight from resources;
     * it decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Ringtone request in progress: type 1 ringtone, 2 notification, 3 alarm, with -1 meaning
     * none; it survives the permission and settings round trips until they finish or are declined.
     */
    private int pendingRequestType = -1;
    /**
     * Track index for the pending ringtone request, or -1 when none is pending.
     */
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean configChanging;
    /**
     * Latest non -1 position reported to onPositionChanged.
     */
    private int seekPosition;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded to show progress; null until the menu is
     * inflated, or when the menu removed it because no refresh is needed.
     */
    private MenuItem refreshItem;
    /**
     * Records that progress was requested before the refresh item existed, so onCreateOptionsMenu
     * can start it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog (id 2) is meant to be visible; saved so it reopens after
     * recreation.
     */
    boolean showingTrackInfo;
    private int unsetFlagsA = -536870913;
    private int unsetFlagsB = -536870913;
    /**
     * True only between the playback connection callback and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Marks a playback bind as already requested so onStart and playTrack do not bind twice before
     * the connection arrives; reset in onStop.
     */
    private boolean serviceStarted = false;

    /**
     * Each flag gates one context action group (1 ringtone, 2 notification, 3 alarm); while false,
     * selecting that group is consumed without starting the permission flow.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Adds the share entry to every row's context menu and allows group 4 to build a share intent.
     */
    private boolean showShareAction = true;
    /**
     * When true the share menu item is pinned to the action bar with an icon; when false it is
     * removed from the menu.
     */
    private boolean showShareIcon = true;
    /**
     * Flipped on each blink tick to alternate the current time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread; info task callbacks post through it so dialog
     * changes happen on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the "AutoPlayTrack" intent extra; -1 means none, and it is reset
     * once a play attempt has been made.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, syncs the playlist with the service: if the service already holds a non-empty
     * playlist, the activity adopts the service's instance when both are the same playlist so the
     * list shows live state, and leaves the service alone otherwise; if the service has none, the
     * activity's playlist is handed to it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder carries a reference to the service; the result is checked for null before
            // use below.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A different non-empty playlist in the service is left in place, so whatever it
                // is playing keeps going and this screen does not take it over.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Adopting the service's instance means the list shares its current index
                        // and playback state instead of keeping a separate copy.
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // The service had no playlist or an empty one, so it takes this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Cache status can now be compared with the player state, so a sync runs with the
                // service known.
                syncCacheStatus();

                // An explicit track from the intent wins over playing the first track; both
                // requests are cleared so the auto-play happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The "go to current track" item depends on the service, so the menu is rebuilt now
            // that it is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flag is cleared; the service reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the shared cache file, merges this podcast's own cache file into it,
     * hands the service to the adapter so rows can show download status, and starts a status sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;

            // The shared cache is selected first so the merge of this podcast's cache file lands
            // in it; onStart repeats the same pair of calls when already bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24829_cache.dat");

            // Marks the player active again when it is already playing this playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // The adapter exists only after refreshList has run; if the playlist arrives later,
            // refreshList passes the cache service to the new adapter itself.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            syncCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Clears the bound flag and snapshot; cacheService itself is set to null only in
            // onStop.
            cacheBound = false;
            cacheInfo = null;

            // Detaches the cache from the adapter so rows stop reading status from a service that
            // is gone.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot)null);
            }
        }
    };

    /**
     * Each tick shows or hides the current time view and flips the flag, making the time blink;
     * nothing happens while the view has not been looked up.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and time label; a position of -1 means none,
     * which sets the bar to -1 and the label to "0:00". It stops by itself when playback is not
     * running or when onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating once a second while playing.
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the next tick to that view, and the
                        // seekBar null check above ends the chain once the view is dropped.
                        seekBar.postDelayed(Podcast24829.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background pass over the playlist that marks cached items available or unavailable according
     * to whether their files exist, restarts queued downloads, and, when the player is known,
     * corrects PLAYING, STREAMING and PAUSED flags; it returns whether anything changed so
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {}

        @Override
        protected final Object doInBackground(Object[] args) {
            // Both fields are copied to locals so the null test below still holds if onStop clears
            // the field during the run.
            AudioCacheService cacheService = Podcast24829.this.cacheService;
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // Storage state and the download setting are read once per run and used for every
                // item.
                final boolean mounted = StorageUtils.isExternalStorageAvailable();
                final boolean downloadAllowed = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // target so no item of this list counts as playing.
                    final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingTarget = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    final int playlistCount = playlist.size();
                    // isCancelled is checked on every item, so a cancel from onStop ends the pass
                    // part way through.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isPlayingItem = item.isSameAs(playingTarget);

                            // Update status of cached items to match external storage.
                            if (cacheService.isCached(uri)) {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    // Mark the item as unavailable if its file is gone.
                                    if (!(mounted && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Mark the item as available if its file exists.
                                    if (mounted && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheStatus status = cacheItem.status;

                                // Queued items resume downloading only when downloads are allowed,
                                // and only for remote items that are not live streams.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThisPlaylist || !isPlayingItem)) {
                                    // Items marked as playing/streaming must actually be the current item,
                                    // otherwise they are marked as stopped.
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The player's current item of this playlist gets STREAMING or PLAYING
                            // while it plays and PAUSED while paused; in any other player state
                            // its status is left as it is.
                            if (playingThisPlaylist && isPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only availability is checked; the continue statements skip
                    // the changed flag when an item needs no update.
                    final int playlistCount = playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;

                            // Update status of cached items to match external storage.
                            if (cacheService.isCached(uri)) {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (mounted && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setAvailable(uri, false);
                                }
                                else {
                                    // Items that are neither available nor DOWNLOADED have nothing
                                    // to recheck.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mounted && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed into the task's Object result and unboxed in onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled run, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && changed && recyclerView != null) {
                // Refresh the list to show the new status of items.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Empty, so a cancelled run's result is simply dropped.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Each call starts a new task and replaces the field, so only the latest one is cancelled by
     * onStop.
     */
    private void syncCacheStatus() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * False when no service is bound or the name is null or empty; otherwise resolves the name to
     * a path through the cache service and checks that the file exists.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Turns a position into the text shown in the current time view.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Looks the view up on first use and quietly does nothing if the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24829_activity_title);
    }

    /**
     * Ads are shown only when the gate allows the key "none" for this activity.
     */
    @Override
    protected final boolean shouldShowAds() {
        return preferenceHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Does not call super, so any handling the base class has for leaving the app is skipped here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * After the base class loads its ads, a banner goes into this layout's content ad area.
     */
    @Override
    public final void loadAds() {
        super.loadAds();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Restores saved flags and track info, reads the auto-play request from the intent, then
     * either builds the playlist at once or asks the playlist manager for it; the list is filled
     * when refreshList runs, here or from a manager broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24829_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows never change the RecyclerView's own size, so it can skip re-measuring itself when
        // the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasTrackInfoState;
        if (savedInstanceState != null) {
            // Track info state counts as present when the dialog was showing or a fetch was in
            // progress at save time.
            hasTrackInfoState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfoState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                hasTrackInfoState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status message goes straight back into the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            hasTrackInfoState = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Playing the first track is not requested on a fresh start; only an explicit
        // AutoPlayTrack index triggers auto-play.
        autoPlayFirst = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so only flags are set; otherwise the playlist is requested or built here.
        if (!Podcast24829_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24829_track_types, R.array.Podcast24829_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age passed is DateUtils.DAY_IN_MILLIS (86,400,000 ms) when no track
                // info dialog is pending, and 0 when one is.
                loadPlaylist(!showingTrackInfo && !hasTrackInfoState ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays (files, titles, descriptions, types) and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24829/podcast_playlist_407387_214224_24829";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast24829_track_files,
                        R.array.Podcast24829_track_titles, R.array.Podcast24829_track_descriptions,
                        R.array.Podcast24829_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24829_Episode";
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // Only on a fresh start; after recreation these flags were already restored from the
            // bundle.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24829_track_types,
                        R.array.Podcast24829_track_files);
            }
            // Shows the refresh progress while an expansion is still running, or defers it until
            // the menu exists.
            if (Podcast24829_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation is read from the default display only when the window manager returns one.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestSettingsPermission;
     * when the user returns with the permission granted and a request pending, the storage
     * permission step follows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    // Request storage permission.
                    requestStoragePermission(pendingRequestType, pendingItemIndex);
                }
            }
            else {
                // Give up.
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons; play, pause and stop go to the service as intents, while
     * previous and next move the local playlist when the service is not playing it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist and told to play its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                    startService(serviceIntent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24829");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track itself; otherwise only
                // the local current index moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same rule as previous: the service advances when it owns this playlist,
                // otherwise the local index moves with a MANUAL reason.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
                // counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row; the playlist is published through the manager
     * first so that screen works on the same instance, and the launch goes through
     * AdLoader.showInterstitial wrapped in an IntentLauncher.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast24829_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the back stack rather than stacking
        // another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast24829_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    protected final void onPositionChanged(int progress, int fromUser) {
        // Positions of -1 are ignored, so the last real position is kept.
        if (progress != -1) {
            seekPosition = progress;
        }
    }

    /**
     * Builds a row's context menu, with the group id naming the action and the item id carrying
     * the row index for onContextItemSelected. Remote items without a local file get download,
     * cancel, stream, pause, stop and rewind entries based on cache status; all others get play,
     * pause, stop, rewind and delete based on the playlist's playback state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                CacheItem.CacheStatus cacheStatus;
                // Local files, items already saved locally, and a null item all take the second
                // branch.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
                    if (showDownloadOptions) {
                        String uri = item.uri;
                        // Download is offered unless the item is already queued, downloading,
                        // downloaded or playing.
                        boolean canDownload = cacheService != null
                                && (cacheStatus = cacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
                                && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                                && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                                && cacheStatus != CacheItem.CacheStatus.PLAYING;

                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                // Add download and play option if not streaming.
                                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.uri;
                    // Cancel is offered only while a download is actually running.
                    final boolean canCancel = cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (canCancel) {
                        contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    final String streamUri = item.uri;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    final boolean canStream = cacheService != null
                            && (cacheStatus = cacheService.getStatus(streamUri)) != CacheItem.CacheStatus.STREAMING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                            && cacheStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // Counts as the playing track only when the service holds this playlist and
                    // the row is its current index.
                    boolean isPlayingTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlayingTrack && audioService.isPlaying()) {
                        contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop is offered while this track plays or is paused; rewind is added only
                    // when the service reports a position above zero.
                    if (isPlayingTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        // A previous position exists from which playback would resume.
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean isPlayingTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // Uses the state copied into the playlist from the service rather than asking
                    // the service directly.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this row is the current track and it is already
                    // Playing.
                    if (!isPlayingTrack || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (isPlayingTrack) {
                        // Pause is offered while the track is Playing or still Preparing.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }

                        // Stop is offered in every state except Stopped.
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        // A previous position exists from which playback would resume.
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // If it has been already downloaded add an option to delete the file.
                    if (item != null && cacheService.hasLocalFile(item.uri)) {
                        contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added in both branches and also when no cache service is bound.
            if (showShareAction) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its name under REPEAT_MODE
     * in the shared preferences file named below, and shows the message in one reused Toast so
     * quick taps replace the text instead of queuing toasts.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the UI thread and reports success, which is
                // ignored here.
                editor.commit();
            }
        }

        // Menu callers pass null, so changing repeat from the options menu shows no toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Builds the share text as the listening_to string around "Title (details) uri", where details
     * joins artist, album and a formatted date with commas. Example: artist "A", no album and a
     * date gives "Title (A, <date>) uri"; only a date gives "Title (<date>) uri". An empty title
     * gives the uri alone and a null item gives empty text, but the result is always the wrapped
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            // The date is shown abbreviated with the date part only, formatted for
                            // the device's locale.
                            details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            details = details + DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else {
                        details = details + album;
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so a space always separates it from the uri.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Dispatches the context menu choice: the group id selects the action and the item id is the
     * row index. Every recognised group returns true even when its checks stop it from acting;
     * unknown groups and id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id != -1) {
            int groupId = menuItem.getGroupId();
            // Stores the item and shows the progress dialog; onPrepareDialog starts the actual
            // fetch.
            if (groupId == 6) {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        pendingInfoItem = item;
                        showDialog(3);
                    }
                }
            }
            else if (groupId == 1) {
                // Groups 1 to 3 pass their own number as the request type; the write-settings
                // permission is obtained first when missing, then storage, then setAsSound runs.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, id);
                    }
                    else {
                        requestSettingsPermission(1, id);
                    }
                }
            }
            else if (groupId == 2) {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, id);
                    }
                    else {
                        requestSettingsPermission(2, id);
                    }
                }
            }
            else if (groupId == 3) {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, id);
                    }
                    else {
                        requestSettingsPermission(3, id);
                    }
                }
            }
            else if (groupId == 4) {
                // Shares a text description of the selected row through any app that accepts plain
                // text.
                Intent shareIntent = null;

                if (showShareAction) {
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            String listeningTo = describeTrack(item);
                            // Falls back to the app name when the description comes out empty.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            else if (groupId == 11) {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (item.isRemote()) {
                            if (!item.type.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent separate from
                                // earlier ones, because PendingIntents whose intents differ only
                                // in extras would otherwise be treated as the same and
                                // overwritten.
                                final int playIntentRequestCode = RequestCodes.next();
                                final PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, id, item.title, playIntentRequestCode);

                                if (autoPlayIntent != null) {
                                    // With the cache service bound it is called directly;
                                    // otherwise a DOWNLOAD intent with the same data starts it, so
                                    // the request works before binding completes.
                                    if (cacheService != null) {
                                        cacheService.startDownloadWithAutoplay(item.uri, false, true, autoPlayIntent);
                                    }
                                    else {
                                        final Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(serviceIntent);
                                    }
                                    Analytics.logEvent("Podcast", "Play", "Podcast24829");
                                }
                                else {
                                    // Shown when no PendingIntent could be created.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
            else if (groupId == 12) {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (item.isRemote()) {
                            if (!item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false);
                                }
                                else {
                                    final Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                }
            }
            else if (groupId == 13) {
                if (playlist != null && cacheService != null) {
                    final AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
            }
            else if (groupId == 14 || groupId == 15) {
                playTrack(id);
                Analytics.logEvent("Podcast", "Play", "Podcast24829");
            }
            else if (groupId == 16) {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
            }
            else if (groupId == 17) {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
            }
            else if (groupId == 18) {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    boolean changed = false;
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            changed = true;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if (groupId == 19) {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        }
                        else {
                            final Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        }
                    }
                }
            }
            else {
                return super.onContextItemSelected(menuItem);
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button value it receives;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending request, then either asks for the storage permission, after a rationale
     * dialog when the platform wants one, or applies the sound at once if it is already granted.
     * The request type doubles as the permission request code, so onRequestPermissionsResult sees
     * 1, 2 or 3.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = trackIndex;
        // A result other than 0 (PERMISSION_GRANTED) means the permission is not held yet.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface ignore, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending type as it stands when OK is tapped, which
                                // matches requestType unless another request replaced it
                                // meanwhile.
                                ActivityCompat.requestPermissions(Podcast24829.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface ignore) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
            }
        }
        else {
            switch (requestType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is complete, so the pending pair is cleared.
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission; when the first result is granted
     * the pending track is set as the matching sound. The pending pair is cleared for every code,
     * including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as happens when the request is cancelled, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the user to allow system settings changes; OK opens the platform's write-settings page
     * for this package with request code 50, and onActivityResult continues from there.
     */
    private void requestSettingsPermission(final int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = trackIndex;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface ignore, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface ignored) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the sound type after
     * checking, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and a ringtone is not being set on a device without phone
     * hardware; each failed check shows its own toast.
     */
    private void setAsSound(int index, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used in this class to their display names; any other
     * value throws IllegalArgumentException, and setAsSound passes only these three.
     */
    private String soundTypeName(final int type) {
        final int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Inflates the list menu, shows or removes the share item according to showShareIcon, and
     * keeps the refresh item only when a refresh is needed, starting any progress that was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareIcon) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // Captured here so updateRefreshAction and stopProgress can expand and collapse it
            // later.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Expanding the refresh item's action view shows the progress; with no item yet, the request
     * is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else {
            // Start the progress once the refresh action exists.
            progressWhenReady = true;
        }
    }

    /**
     * Clearing progressWhenReady as well prevents a later menu inflation from starting a progress
     * that has already ended.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist and cache,
     * restores the saved scroll position, then uses up any pending auto-play request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter receives this activity as its click, context menu and cache listener,
            // along with the current playlist and cache service.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast24829));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is stopped, or
                // when it is paused on a different playlist; paused on this playlist leaves the
                // paused track alone.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played, so the request is used only once.
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Handles the options menu; an item this screen processes returns true, anything else,
     * including the shuffle items, goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean processed = false;
        Intent intent;
        switch (menuItem.getItemId()) {
            // Opens the episode screen for the service's current track, directly and without an
            // interstitial, only when the service holds this playlist and it has a current index.
            case R.id.goto_current_track:
                boolean validTrack = false;
                if (playlist != null && audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();

                    if (isPlayingThisPlaylist && currentIndex != -1) {
                        intent = new Intent(this, Podcast24829_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast24829_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                        validTrack = true;
                    }
                }

                if (!validTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;
            // Builds share text from the service's now-playing text while it is active, skipping
            // the no_track placeholder and appending the current item's uri; otherwise it
            // describes the playlist's current item, and finally falls back to the app name.
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeTrack(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleRes));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                startActivity(intent);
                processed = true;
                break;
            // Saves the scroll position first so refreshList can return to it once the expanded
            // playlist arrives.
            case R.id.refresh:
                saveScroll();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24829");
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                processed = true;
                break;
            // The repeat items change the mode silently and count as handled only when a playlist
            // exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                processed = true;
                break;
            default:
                break;
        }
        return processed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * "Go to current track" is visible only when the service holds this playlist and it has a
     * current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean show = false;
        MenuItem item;

        item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                show = isPlayingThisPlaylist && currentIndex != -1;
            }
            item.setVisible(show);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Selects the track, takes it from the adapter, and sends the service a play intent with the
     * index plus the saved position as SEEK_TO, binding afterwards if no connection exists;
     * without an adapter or a bound service nothing is played.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

            // Example: after a rewind the saved progress is 0, so SEEK_TO 0 is sent; a negative
            // value sends no seek extra.
            if (cacheService != null) {
                // Resume from the last saved position.
                final int initialPosition = cacheService.getProgress(item.uri);
                if (initialPosition >= 0) {
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", initialPosition);
                }
            }

            startService(serviceIntent);
            // Dropped so the next setStatusText looks the title view up again.
            titleView = null;

            // Binds with the play intent itself when there is no connection yet; serviceStarted
            // keeps onStart from binding a second time.
            if (!serviceBound) {
                serviceStarted = true;

                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Dialog 2 shows the track info in an inflated view kept in trackInfoView for onPrepareDialog
     * to fill; dialog 3 is an indeterminate progress dialog whose cancel stops the info fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this);
                infoBuilder.setTitle(R.string.track_info_dialog_title);
                infoBuilder.setView(trackInfoView);
                infoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int i) {
                        // Both OK and cancel clear the flag, so the dialog is not reopened after
                        // recreation.
                        showingTrackInfo = false;
                    }
                });
                infoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = infoBuilder.create();
                break;
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;

                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);

                DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling acts only while a task exists; removing the dialog makes the
                        // next showDialog(3) build a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                dlg.setOnCancelListener(progressCancelListener);

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 3 it starts the info fetch for pendingInfoItem: StreamInfoTask for live streams
     * not recorded as failing, AssetInfoTask for bundled assets, RemoteInfoTask otherwise, with
     * results reaching showTrackInfo. For dialog 2 it fills each section of the info view and
     * hides those without text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3:
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream equal to lastBadHtml skips the query and shows empty info
                        // straight away.
                        if (isNewHtml(item.uri)) {
                            pendingInfoItem = item;

                            final TrackInfoTask.Listener taskCallback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(final TrackInfo2 trackInfo) {
                                    // A failed live stream query still opens the info dialog with
                                    // empty data, while failures in the file branch below only
                                    // close the progress dialog.
                                    if (trackInfo == null) {
                                        // Remember the failing stream so it isn't queried again.
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, TrackInfo2.empty());
                                        return;
                                    }
                                    showTrackInfo(item, trackInfo);
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(taskCallback);
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    pendingInfoItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackInfo2 trackInfo) {
                            // With no info for a file, the progress dialog is removed through the
                            // handler so the change runs on the UI thread, and no info dialog
                            // opens.
                            if (trackInfo == null) {
                                infoTask = null;
                                pendingInfoItem = null;
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                                return;
                            }
                            showTrackInfo(item, trackInfo);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "f" and uri "x.mp3" open the asset "f/x.mp3"; a null
                            // or empty folder opens "x.mp3" directly.
                            String fileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(fileName));
                            return;
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    RemoteInfoTask fileTask = new RemoteInfoTask(callback);
                    infoTask = fileTask;
                    fileTask.execute(item.uri);
                    return;
                }
                // No pending item, such as after a recreation without a fetch in progress, so the
                // progress dialog is removed at once.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            case 2:
                // Fills the info view only while it is meant to be showing; each of the artist,
                // album, year, stream details and description sections shows its heading, rule and
                // text only when its text is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            // An empty title shows the track_has_no_title text instead.
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the description has
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            // Returning here ends the case the same way the break below would.
                            return;
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the fetch state at once, then on the UI thread removes the progress dialog, copies
     * the info into the dialog fields with the scroll reset to the top, and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real info, the title gets the current song after a blank line and the stream details
     * get five lines: status, current and unique listeners, peak, maximum and bitrate; otherwise
     * the plain title and empty details are used. Artist, album and year are always cleared, so
     * those sections stay hidden, and the description comes from the item.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
        String details;
        // An info object identical by reference to TrackInfo2.empty() takes the plain branch.
        if (info != null && info != TrackInfo2.empty()) {
            final String eol = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any non-zero online value picks the online label.
            details = getString(info.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + eol
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            details = "";
        }
        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null source or for the uri that last failed, so such streams are not queried
     * again.
     */
    private boolean isNewHtml(String source) {
        return source != null && !source.equals(lastBadHtml);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores everything onCreate reads back; the keys here must match the strings used there, and
     * the dialog's scroll offset is read from its view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Publishes the playlist through the manager's static slot, then asks the manager service to
     * write it to the playlist file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24829.PlaylistManager.action.SAVE", null, this, Podcast24829_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24829_playlist.json");
        Podcast24829_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager service to load the playlist file, passing the maximum age in milliseconds;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24829.PlaylistManager.action.LOAD", null, this, Podcast24829_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24829_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Wraps the play intent in a service PendingIntent with the given request code and no flags.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a play intent for AudioService carrying the track index, the playlist id when there
     * is a playlist, the manager's action prefix, an optional title, and a PendingIntent that
     * reloads the playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24829_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        // Lets the service reload the playlist if it has been discarded.
        Intent loadIntent = Podcast24829_PlaylistManager.createLoadIntent(context, "Podcast24829_playlist.json");
        // A new request code keeps this PendingIntent distinct from earlier ones with the same
        // action.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Before a new playlist replaces the service's, carries the service's current track and
     * playback state over. The new list is given to the service unless the service's list differs
     * from both the old and the new playlist, in which case the method returns without touching
     * the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so context menus built from the playlist reflect what the service is
                // doing.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist, so it simply takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Registered for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; its onReceive is
     * empty, so those results show nothing here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager: LOADED and EXPANDED adopt the manager's playlist with repeat
     * OFF, sync it with the service and refresh the list; LOADED also saves it and EXPANDED ends
     * the refresh progress. NOT_LOADED starts an expansion and ERROR stops the progress when the
     * status is ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24829.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: false with no service or a
                // service on a different playlist, true when the service has no playlist or the
                // same one, in which case the service is handed the new list below.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                repeat = Playlist.RepeatMode.OFF;
                shuffle = currentShuffleMode();
                Playlist savedPlaylist = Podcast24829_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    // The adopted playlist is written back to file through the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24829.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                repeat = Playlist.RepeatMode.OFF;
                shuffle = currentShuffleMode();
                Playlist savedPlaylist = Podcast24829_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithServicePlaylist(playlist);

                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopProgress();
            }
            else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24829.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24829.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not in the
                    // enum.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist; otherwise a state
     * change redraws the list, a position change moves the seek bar and time label when the bar is
     * set, and an error message replaces the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            }
            else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: a status change redraws the list, a deletion of an item
     * in this playlist shows a toast, loading of either cache file this screen uses triggers a
     * status sync, and errors with a message are shown as a toast.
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
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(uri) != -1) {
                            Toast.makeText(Podcast24829.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the shared cache file and this podcast's file, the two selected and merged
                // on connect, cause a re-sync.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24829_cache.dat"))) {
                    syncCacheStatus();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24829.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Flags that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the play mode, binds the playback service, starts and binds the cache service, or
     * reloads its files when already bound, and registers the four receivers; each receiver field
     * is null only after onStop, so none is registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;
                // Only bound, not started, so the playback service lives while bound unless
                // something such as a play intent starts it.
                Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            if (!cacheStarted) {
                cacheStarted = true;
                final Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                // Started as well as bound, so the cache service keeps running after onStop
                // unbinds it.
                startService(serviceIntent);
                bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        }
        else {
            if (cacheService != null) {
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast24829_cache.dat");
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            playbackFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter soundsFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            soundsFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            soundsFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, soundsFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24829.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24829.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24829.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Seeds the manager's current playlist with a freshly built template, sends the resource array
     * ids and file name with a request to save after expanding, and shows the refresh progress;
     * the EXPANDED broadcast completes the cycle.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24829.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24829_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24829/podcast_playlist_407387_214224_24829";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24829_Episode";
        Podcast24829_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24829_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24829_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24829_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24829_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24829_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Shuffle mode applied to every playlist this screen builds or adopts; as written it starts
     * with SEQUENTIAL and returns it.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row index stored under "listIndex" in this activity's private preferences, or
     * to row 0 when none is stored.
     */
    private void restoreScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), along with
     * the playlist's state name and current index; runs on every pause and before a refresh.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Below API 23 (M) writing system settings needs no runtime grant, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when the phone type is anything but PHONE_TYPE_NONE, and also when no TelephonyManager
     * is available.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already busy, cancels the
     * sync task, unbinds the playback service, detaches the cache from the adapter, requests a
     * cache save, unbinds the cache service, unregisters the receivers, drops view references and
     * ends the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast24829_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot)null);
        }

        // Must come before cacheService is set to null below, so the save request receives the
        // bound instance, or null when none was bound.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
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

        // With seekBar null, the progress updater stops rescheduling itself.
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so it survives leaving the screen.
        saveScroll();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * For expandable playlists, resets the ad loader and reads the manager's last status: EXPANDED
     * starts a new expansion and SAVED reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast24829_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * True only when the service is known, a playlist exists, and the service holds the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the track title view, looked up on
     * first use.
     */
    private void setStatusText(String newText) {
        statusText = newText;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newText);
        }
    }
}
