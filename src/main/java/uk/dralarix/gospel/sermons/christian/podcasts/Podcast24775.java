/*
 * Drives one podcast episode-list screen. It obtains the episode playlist, shows it in a
 * RecyclerView, and passes play, pause, stop, rewind, download, delete, share and set-as-sound
 * requests to the audio and cache services, mostly as action intents sent with startService.
 * onStart binds AudioService and AudioCacheService and registers four local broadcast receivers;
 * onStop saves state, cancels the cache sync task, unbinds whichever service is bound and
 * unregisters every receiver, so the services are bound only between those two callbacks. The
 * playlist is either built directly from resource arrays in onCreate or arrives later through
 * PlaylistManagerReceiver after a LOAD or EXPAND request to Podcast24775_PlaylistManager, which
 * passes lists through its static current-playlist slot. Track info is fetched by an async task
 * behind progress dialog 3 and shown in dialog 2, and its fields survive recreation through the
 * saved instance state.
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
import java.util.Date;

/**
 * The adapter is constructed with this activity in three argument slots, so row taps and
 * long-press menus from the list call back into onItemClick and onCreateItemContextMenu here, and
 * the transport buttons use onClick.
 */
public class Podcast24775
    extends AndromoActivity
    implements View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {
    /**
     * Passed to AppUtils.getAppName to build the fallback "listening to" share text when there is
     * nothing better to describe; no shown code changes it from -1.
     */
    int selectedIndex = -1;
    /**
     * Sound type of a set-as-sound request that is waiting on a permission: 1 ringtone, 2
     * notification, 3 alarm. It is also the request code for the storage permission dialog, and it
     * is reset to -1 once the request finishes, is refused or is cancelled.
     */
    private int pendingMode = -1;
    /**
     * Playlist row of the waiting set-as-sound request. onActivityResult resumes the flow only
     * when both this and pendingMode are not -1.
     */
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart. Service intents built here still send
     * player type 2 regardless of this value.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Created lazily on first use and then reused, so repeated repeat-mode changes update the text
     * of one toast instead of creating a new toast each time.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastPlayedPosition = -536870913;
    /**
     * The list shown by this screen. It is replaced wholesale by the service's instance on connect
     * when both are the same playlist, and by the manager's list on LOADED or EXPANDED broadcasts,
     * so code must not hold on to an older reference across those events.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSource;
    /**
     * Taken from the binder's serviceRef in onServiceConnected. It is cleared only in onDestroy,
     * so a non-null value does not by itself prove the service is still bound.
     */
    private AudioService audioService;
    /**
     * Set on connect and set back to null in onStop after unbinding. Every use outside the
     * background task re-checks it for null.
     */
    private AudioCacheService cacheService;
    /**
     * Becomes true only in onServiceConnected. audioBindRequested stops onStart and playTrack from
     * issuing a second bindService while a bind is still pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;
    /**
     * Same pair of flags as for the audio service. onStop resets both when it unbinds, so the next
     * onStart binds again.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop.
     * The null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Groups 1 to 3 of the context menu act only when their flag is true. All three start false
     * and no shown code sets them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates both the Share entry in the row menu and the handling of that entry in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by blinkTask after each run, so the current-time label alternates between shown and
     * hidden.
     */
    private boolean timeVisible = false;
    /**
     * Created with the no-argument constructor while the activity is being built, so it is tied to
     * the main looper. Task callbacks post dialog changes through it so they run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Static and shared by every instance; shouldShowAds asks it whether ads may be shown.
     */
    private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();
    /**
     * Static and false unless set elsewhere. While it is false, the download and download-and-play
     * entries never appear in the row menu.
     */
    private static boolean downloadsEnabled;
    /**
     * Row from the launching intent's AutoPlayTrack extra, or -1. Whichever of the audio
     * connection callback or setupList acts on it first resets it to -1, so the track is started
     * at most once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Whether the toolbar keeps its refresh item; set when the playlist can be expanded from
     * resources, and saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Set when the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean progressPending;
    /**
     * Whether the playlist comes from expandable resources. It decides whether onStop saves the
     * list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private String statusText;
    private MenuItem refreshItem;
    /**
     * The most recently started cache sync task. onStop cancels it; tasks started before it are
     * not tracked.
     */
    private CacheSyncTask cacheTask;
    /**
     * Latest valid scroll position reported through onPositionChanged.
     */
    private int pendingScrollY;
    /**
     * Inflated by onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to find the child views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description. It is saved on recreation and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Strings shown in the track info dialog. setTrackInfo fills them, and onSaveInstanceState and
     * onCreate carry them across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch is in flight, and it is saved as
     * GettingTrackInfo so a recreated activity passes maxAge 0 to the playlist load.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * A live stream whose uri equals this value skips the network fetch and gets the title-only
     * info view. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be showing filled-in info; its OK button and its cancel listener
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * On connect, if the service already holds a non-empty list that is the same playlist, this
     * screen adopts the service's instance so both share the current index and playback state. If
     * the service holds no list or an empty one, it gets this screen's list. A different non-empty
     * list in the service is left alone. After that the cache is resynced and any pending
     * auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist mixin = audioService.getPlaylist();

                if (mixin != null && mixin.size() != 0) {

                    // Same playlist: the service's instance replaces the local one, and the
                    // adapter is pointed at it, so rows reflect the service's current track.
                    if (playlist.isSamePlaylist(mixin)) {
                        playlist = mixin;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(mixin);
                        }
                    }

                } else {
                    // The service has nothing queued, so this screen's list becomes its queue
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Resyncs cache status with the newly known player state. If the cache service is
                // not bound yet, the task finds no cache service and reports no change.
                startCacheSync();

                // A specific track from the launching intent takes priority over autoPlayFirst.
                // Both are cleared afterwards so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can decide again whether "go to
            // current track" is visible now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is reset; the audioService reference itself is kept.
            audioServiceBound = false;
        }
    };
    /**
     * On connect, selects the shared cache file, merges this screen's cache file into it, and
     * gives the adapter the cache so rows can show download state, then resyncs. onStart repeats
     * the same two cache calls, in the same order, when it finds the service already bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24775_cache.dat");

            if (audioService != null && playlist != null) {

                // The audio service is marked active only when it is already playing this screen's
                // list.
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops every cache reference the screen and adapter hold, so rows stop consulting a
            // service that has gone away.
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };
    /**
     * Toggles the current-time label on each run. The flag is applied first and then inverted, so
     * the first run hides the label, because timeVisible starts false.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {

            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Copies the player position into the seek bar and time label. It reposts itself every 1000 ms
     * only while the service reports playing, so the loop ends on its own once playback pauses or
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 is still written to the bar, but the label shows 0:00
                    // instead of a formatted -1.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final void onPositionChanged(int position, int offset) {

        if (position != -1) {
            pendingScrollY = position;
        }
    }

    /**
     * Collapses the refresh action view and clears progressPending, so a menu rebuilt later does
     * not start the animation again.
     */
    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Only the file name goes into the intent; the playlist itself is handed over through the
     * manager's static setCurrentPlaylist slot just before the SAVE service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24775.PlaylistManager.action.SAVE",
                null,
                this, Podcast24775_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24775_playlist.json");
        Podcast24775_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent with flags 0. Callers pass a fresh request
     * code from RequestCodes.next(), so different episodes get separate pending intents instead of
     * one being reused with stale extras.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int trackIndex,
                                                 String title,
                                                 int pendingIntentId) {
        return PendingIntent.getService(context, pendingIntentId,
                createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when there is a playlist, the manager's action prefix, an optional title, and a
     * PendingIntent that asks the manager to load Podcast24775_playlist.json.
     */
    private static Intent createPlayIntent(Context context,
                                           Playlist playlist,
                                           int trackIndex,
                                           String title) {
        Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                null,
                context, AudioService.class);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }

        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24775_PlaylistManager.getActionPrefix());

        // An empty or null title is left out rather than sent as an extra.
        if (title != null && !title.isEmpty()) {
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        // The load PendingIntent gets its own request code, distinct from the one the caller used
        // for the play PendingIntent.
        Intent loadIntent = Podcast24775_PlaylistManager.createLoadIntent(context, "Podcast24775_playlist.json");
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return serviceIntent;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Every playback and download entry below depends on cache status, so none appear
            // without a bound cache service.
            if (cacheService != null) {
                boolean activeTrack = true;

                // Remote item with no local file and no cached copy: the entries offered depend on
                // its cache status and on whether the service is playing this row.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !cacheService.hasLocalFile(audioItem.uri)) {

                    if (downloadsEnabled) {
                        boolean hasDownload = false;
                        CacheItem.CacheStatus status;

                        if (cacheService != null) {
                            status = cacheService.getStatus(audioItem.uri);

                            // Download is offered only when the item is not queued, downloading,
                            // downloaded or playing. For example, NONE or STOPPED qualifies, while
                            // DOWNLOADING does not.
                            if (status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING) {
                                hasDownload = true;
                            }
                        }

                        if (hasDownload) {

                            // While the item is STREAMING, only the plain download entry is added,
                            // not download-and-play.
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11,
                                        position,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12,
                                    position,
                                    0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    boolean inProgress = false;

                    // Cancel appears only during an active download, not for queued items.
                    if (cacheService != null && cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        inProgress = true;
                    }

                    if (inProgress) {
                        menu.add(13,
                                position,
                                0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    boolean hasStream = false;
                    CacheItem.CacheStatus streamStatus;

                    if (cacheService != null) {
                        streamStatus = cacheService.getStatus(audioItem.uri);

                        // Stream is offered only when the item is not already streaming,
                        // downloading, downloaded or playing; a QUEUED item still gets it.
                        if (streamStatus != CacheItem.CacheStatus.STREAMING &&
                                streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                streamStatus != CacheItem.CacheStatus.PLAYING) {
                            hasStream = true;
                        }
                    }

                    if (hasStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // activeTrack stays true only when the service holds this same playlist and
                    // the row is its current index. A true value therefore also guarantees that
                    // audioService is non-null below.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        activeTrack = false;
                    }

                    if (activeTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears while the active row is playing or paused. Rewind appears with
                    // it only once the player has moved past position 0.
                    if (activeTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }

                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        // For a row that is not active, rewind appears when the cache holds a
                        // saved resume position above 0 for it.
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                } else {

                    // Local file or cached copy: play state is read from the playlist's
                    // playbackState instead of asking the service directly.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        activeTrack = false;
                    }

                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this exact row is already Playing. For example, the
                    // active row while Paused gets Play and Stop but no Pause.
                    if (!activeTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (activeTrack) {

                        // Pause is offered while Preparing as well as Playing, so a track still
                        // buffering can be paused.
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }

                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete needs a local file known to the cache. A plain local-file item that
                    // the cache does not hold gets no delete entry.
                    if (audioItem != null && cacheService.hasLocalFile(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share does not depend on either service and is added for any valid row.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        Intent intent = new Intent(this, Podcast24775_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the task and closes anything above it,
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast24775_PlaylistManager.setCurrentPlaylist(playlist);

        IntentLauncher maker = new IntentLauncher(this, intent);
        AdLoader.showInterstitial(this, maker);
    }

    /**
     * True only when the service is known, a playlist exists and the service's queue is the same
     * playlist. Receivers, prev/next and the cache task use it to choose between talking to the
     * service and changing only the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needed no runtime grant, so the result
     * is true there; from 6.0 on it comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {

        boolean ok = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }

        return ok;
    }

    /**
     * Counts the device as a phone unless the telephony service reports PHONE_TYPE_NONE. A missing
     * TelephonyManager also counts as a phone.
     */
    private boolean hasTelephony() {
        boolean telephony = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null &&
                telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            telephony = false;
        }

        return telephony;
    }

    /**
     * Only MEDIA_MOUNTED counts. A card mounted read-only (MEDIA_MOUNTED_READ_ONLY) is reported as
     * not mounted, so no sound can be set from it.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {

                // Play first hands this screen's list to the service, so pressing play always
                // switches the service to this list, starting at the playlist's current index, or
                // 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this, audioService.getClass());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    Analytics.logEvent("Podcast", "Play", "Podcast24775");
                }
            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {

                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    // When the service is playing something else, only the highlighted row moves
                    // and nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    // MANUAL tells the playlist that the advance came from the user and not from a
                    // track ending.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no playlist
                // the cycle starts from OFF, so the first tap turns on single-track repeat.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF: {
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }

                    case ONE_TRACK: {
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }

                    case ALL_TRACKS: {
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, then persists its enum name under
     * REPEAT_MODE in the SoundBoardActivity preferences file. Menu callers pass a null message,
     * which skips the toast; the indicator passes text, which is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes to disk synchronously on the calling thread and reports success,
                // unlike apply.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {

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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            int groupId = item.getGroupId();

            // group 6 shows the track info dialog
            if (groupId != 6) {
                boolean played = false;

                switch (groupId) {
                    case 1: {

                        // Groups 1 to 3 set the item as ringtone, notification or alarm sound. The
                        // write-settings grant is checked first and storage permission second;
                        // each step stores the pending mode and row so the flow can resume after
                        // the system screen or permission dialog returns.
                        if (ringtoneAllowed) {

                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);

                            } else {
                                requestWriteSettingsPermission(1, itemId);
                            }
                        }

                        break;
                    }

                    case 2: {

                        if (notificationAllowed) {

                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);

                            } else {
                                requestWriteSettingsPermission(2, itemId);
                            }
                        }

                        break;
                    }

                    case 3: {

                        if (alarmAllowed) {

                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);

                            } else {
                                requestWriteSettingsPermission(3, itemId);
                            }
                        }

                        break;
                    }

                    case 4: {

                        if (shareEnabled) {

                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);

                                if (audioItem != null) {
                                    String description = describeItem(audioItem);

                                    if (description.length() == 0) {
                                        description = getString(R.string.listening_to,
                                                AppUtils.getAppName(this, selectedIndex));
                                    }

                                    // Sends plain text with ACTION_SEND directly, without wrapping
                                    // the intent in a chooser.
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, description);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }

                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }

                        break;
                    }

                    case 11: {

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            // Only remote, non-live items can be downloaded; other items make this
                            // entry do nothing.
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                // The play PendingIntent is given to the cache service as its
                                // autoplay action. It is passed either directly or, when the cache
                                // service is not bound, as an extra on a DOWNLOAD intent that also
                                // starts the service.
                                PendingIntent pendingIntent = createPlayPendingIntent(this,
                                        playlist, itemId, audioItem.title, requestCode);

                                if (pendingIntent != null) {

                                    if (cacheService != null) {
                                        cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pendingIntent);

                                    } else {
                                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }

                                    played = true;

                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }

                    case 12: {

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {

                                // Without a bound cache service the download is requested through
                                // a DOWNLOAD intent with AUTOPLAY false, which also starts the
                                // service.
                                if (cacheService == null) {
                                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                    startService(intent);

                                } else {
                                    cacheService.startDownload(audioItem.uri, false);
                                }
                            }
                        }
                        break;
                    }

                    case 13: {

                        // Cancel needs the bound cache service; there is no intent fallback as
                        // there is for download and delete.
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }

                        break;
                    }

                    case 14:
                    case 15: {
                        // Stream and play share playTrack, which resumes from the cache's saved
                        // position when there is one.
                        playTrack(itemId);
                        played = true;
                        break;
                    }

                    case 16: {

                        // Pause and stop act only on the row the service is currently on in this
                        // same list. Any other row is ignored without a message.
                        if (audioService != null && playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }

                        break;
                    }

                    case 17: {

                        if (audioService != null && playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent serviceIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }

                        break;
                    }

                    case 18: {

                        // Rewind on the active row seeks the player to 0 and clears the saved
                        // cache position. On any other row it clears only the saved position,
                        // which playTrack later sends as SEEK_TO. For example, a row saved at 5000
                        // next starts from 0.
                        if (audioService != null && playlist != null) {
                            boolean changed = false;

                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(itemId), 0);
                                }

                                changed = true;

                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                                changed = true;
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        break;
                    }

                    case 19: {

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {

                                // Without a bound cache service the delete is sent as a DELETE
                                // intent that also starts the service.
                                if (cacheService == null) {
                                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                    startService(intent);

                                } else {
                                    cacheService.deleteItem(audioItem.uri);
                                }
                            }
                        }

                        break;
                    }

                    default: {
                        return super.onContextItemSelected(item);
                    }
                }

                if (played) {
                    Analytics.logEvent("Podcast", "Play", "Podcast24775");
                }

            } else if (playlist != null) {
                // Group 6: remember the item and open progress dialog 3. onPrepareDialog starts
                // the info fetch for pendingItem when that dialog is shown.
                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }

            return true;

        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Second step of set-as-sound. Without WRITE_EXTERNAL_STORAGE it asks the system, first
     * showing an explanation when Android recommends a rationale, and uses the mode as the request
     * code so onRequestPermissionsResult knows the sound type. With the permission already held,
     * it sets the sound at once and clears the pending request.
     */
    private void requestStoragePermission(final int mode, final int itemId) {
        pendingMode = mode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Podcast24775.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingMode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Declining or dismissing the explanation drops the pending
                                // request, so a later grant from elsewhere cannot replay it.
                                pendingMode = -1;
                                pendingItemId = -1;
                                break;
                            }

                            default: {
                                pendingMode = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingMode = -1;
                        pendingItemId = -1;
                    }
                };

                showConfirmDialog(message, onClickListener, onCancelListener);

            } else {
                ActivityCompat.requestPermissions(Podcast24775.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mode);
            }

        } else {
            int type = -1;

            // Modes 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types;
            // any other mode does nothing.
            switch (mode) {
                case 1: {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(itemId, type);
                    break;
                }

                case 2: {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(itemId, type);
                    break;
                }

                case 3: {
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(itemId, type);
                    break;
                }
            }

            pendingMode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Checks storage, playlist, row and item type before starting SetRingtoneService with the
     * item, the playlist folder and the sound type. Each failed check shows a toast naming the
     * reason instead.
     */
    private void setAsSound(int itemId, int ringtoneType) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else {

                        // Ringtones are refused on devices without telephony. Notification and
                        // alarm sounds are still allowed there.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();

                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the failure toasts. Any other type
     * throws IllegalArgumentException, so callers must pass only the three types used here.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = -1;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(ringtoneType));
            }
        }

        return getString(resId);
    }

    /**
     * Makes index current, then, if the adapter has an item at that index and the service is
     * known, gives the service this list and sends a PLAY intent for the index. Nothing is sent
     * when either is missing, but the current index has already moved.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

            if (cacheService != null) {
                // The saved cache position becomes SEEK_TO when it is 0 or more. For example, 0
                // still sends SEEK_TO 0, while -1 sends no seek at all.
                int position = cacheService.getProgress(audioItem.uri);

                if (position >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                }
            }

            startService(intent);
            // Dropping the cached view makes the next setStatusText look the track title view up
            // again.
            trackTitleView = null;

            // If the service is not bound yet, the same PLAY intent is used to bind, so the
            // connection callback picks up the session.
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * First step of set-as-sound on Android 6.0 and later. After the explanation, OK opens the
     * system write-settings page for this package with request code 50, and onActivityResult
     * continues from there.
     */
    private void requestWriteSettingsPermission(final int mode, final int itemId) {
        pendingMode = mode;
        pendingItemId = itemId;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingMode = -1;
                        pendingItemId = -1;
                        break;
                    }

                    default: {
                        pendingMode = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingMode = -1;
                pendingItemId = -1;
            }
        };

        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            if (canWriteSettings()) {

                if (pendingMode != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingMode, pendingItemId);
                }

            } else {
                pendingMode = -1;
                pendingItemId = -1;
            }
        }

        // The superclass always runs, so other request codes still reach the base activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create().
                show();
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text as the title, then album, artist and date in parentheses leaving out empty
     * parts, then the uri, all wrapped in the listening_to string. For example, title "Grace",
     * artist "Artist", no album or date and uri "a.mp3" gives "Grace (Artist) a.mp3"; an item with
     * only a uri gives the uri alone.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            description = item.title;

            String album = item.album;
            boolean albumOk = album != null && album.length() > 0;

            String artist = item.artist;
            boolean artistOk = artist != null && artist.length() > 0;

            String dateString = item.date;
            boolean dateOk = dateString != null && dateString.length() > 0;

            if (albumOk || artistOk || dateOk) {
                description += " (";

                if (albumOk) {
                    description += album;

                    if (artistOk) {
                        description += ", " + artist;
                    }

                    if (dateOk) {
                        Date date = DateParser.parse(dateString);
                        // Dates are shown with abbreviated names and no time, as formatted for the
                        // device locale.
                        description += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                } else if (artistOk) {
                    description += artist;

                    if (dateOk) {
                        Date date = DateParser.parse(dateString);
                        description += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                } else if (dateOk) {
                    Date date = DateParser.parse(dateString);
                    description += DateUtils.formatDateTime(this, date.getTime(),
                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }

                description += ")";
            }

            if (description.length() > 0) {
                description += " ";
            }

            description += item.uri;

        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            description = item.uri;
        }

        return getString(R.string.listening_to, description);
    }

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
     * Asks the manager service to LOAD the saved playlist file, passing maxAge in milliseconds.
     * onCreate passes 0 when track info was being shown or fetched and a day otherwise, and
     * onRestart always passes a day. PlaylistManagerReceiver reacts to the LOADED and NOT_LOADED
     * broadcasts.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24775.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast24775_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24775_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * getPreferences is private to this activity class. With nothing stored, listIndex defaults to
     * 0 and the list scrolls to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int top = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }
    }

    private void saveListState() {

        if (layoutManager != null) {
            // When no row is fully visible the layout manager returns -1, which is stored as 0 so
            // the restore scrolls to the top instead of to an invalid row.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // Playback state name and current index are stored alongside the scroll row.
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
     * Creates the adapter on the first call and otherwise swaps in the current playlist and cache,
     * restores the saved scroll row, then handles auto-play. Nothing is done without a recycler
     * view.
     */
    private void setupList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, cacheService,
                    R.layout.podcast_list_row_podcast24775);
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
                boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());

                // Reads as isStopped or (isPaused and not the same list), so a paused session of
                // this same list is never restarted. For example, a service paused on another
                // podcast switches to this track.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !sameQueue) {
                    playTrack(autoPlayTrack);
                }

                // The request is consumed even when playback was not started, so it never fires
                // later.
                autoPlayTrack = -1;
            } else {

                if (!autoPlayFirst) {
                    return;
                }

                boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !sameQueue) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int ans = R.menu.podcast_list_options_menu;
        inflater.inflate(ans, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * If the refresh item does not exist yet, progressPending stays set so onCreateOptionsMenu
     * starts the animation when it builds the item.
     */
    private void startRefreshAnimation() {
        boolean unstarted = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            unstarted = false;
        }

        progressPending = unstarted;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = true;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {

                // "Go to current track" opens the episode screen only when the service is playing
                // this list and has a current row; in every other case the no-current-track toast
                // is shown.
                if (playlist != null && audioService != null) {
                    boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                    int selected = playlist.getCurrentIndex();

                    if (sameQueue && selected != -1) {
                        intent = new Intent(this, Podcast24775_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", selected);
                        Podcast24775_PlaylistManager.setCurrentPlaylist(playlist);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.refresh: {
                // The scroll row is saved before the list is rebuilt from resources, so it can be
                // restored once the expanded list arrives.
                saveListState();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24775");
                break;
            }

            case R.id.repeat_mode_all: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    done = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    done = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    done = false;
                }
                break;
            }

            case R.id.share: {
                String description = "";

                // Prefers the service's now-playing text plus the current item's uri while the
                // service is active. The generic no-track text is skipped, and an active service
                // with neither text nor item falls through to the app-name fallback.
                if (audioService != null &&
                        audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {

                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += audioItem.uri;
                    }

                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    // Used only when the service is not active: the local playlist's current row
                    // is described instead.
                    description = describeItem(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            AppUtils.getAppName(this, selectedIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                break;
            }

            case R.id.shuffle_mode_off:
                done = false;
                break;

            case R.id.shuffle_mode_on:
                done = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default: {
                done = false;
                break;
            }
        }

        if (intent != null) {
            startActivity(intent);
        }

        return done || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visible under the same condition that go-to-current-track checks: the service plays this
        // list and it has a current row.
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean visible = false;

            if (playlist != null && audioService != null) {
                boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                int selected = playlist.getCurrentIndex();

                if (sameQueue && selected != -1) {
                    visible = true;
                }
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row and playback state each time the screen leaves the foreground, so
        // restoreScrollPosition has something to read.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case 1: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
            }
        }

        pendingMode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * True when url is non-null and differs from lastBadHtml. A null url counts as not new, so it
     * never triggers a network fetch.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Rebuilds the list from resource arrays. It creates a fresh Playlist with MANUAL source,
     * repeat OFF and the episode class, publishes it through the manager's static slot, then sends
     * EXPAND with the four resource array ids and asks the manager to save after expanding. The
     * refresh animation started here is stopped by the EXPANDED broadcast or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24775.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Podcast24775_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24775/podcast_playlist_407387_214224_24775";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24775_Episode";

        Podcast24775_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24775_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24775_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24775_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24775_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24775_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the flag
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24775_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The description's scroll position is read from the live view only while the info dialog
        // is showing; otherwise the last stored value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Refresh flags are saved so a recreated screen rebuilds the same menu and resumes a
        // pending animation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24775_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean alreadyGettingTrackInfo = false;

        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                alreadyGettingTrackInfo = true;
            }

            trackTitle = state.getString("TrackInfoTitle");
            trackAlbum = state.getString("TrackInfoAlbum");
            trackArtist = state.getString("TrackInfoArtist");
            trackYear = state.getString("TrackInfoYear");
            trackShoutcast = state.getString("TrackInfoShoutcast");
            trackDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");

            if (statusText != null) {
                // A saved status message is put back into the title view right away.
                setStatusText(statusText);
            }

            progressPending = state.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (!Podcast24775_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast24775_track_types,
                    R.array.Podcast24775_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Track info was being shown or fetched, so maxAge 0 is used; otherwise a saved
                // list up to one day old is accepted.
                long maxAge = alreadyGettingTrackInfo || showingTrackInfo ?
                        0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);

            } else {
                // Non-expandable lists are built synchronously from the resource arrays and shown
                // at once, without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24775/podcast_playlist_407387_214224_24775";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Podcast24775_track_files,
                        R.array.Podcast24775_track_titles,
                        R.array.Podcast24775_track_descriptions,
                        R.array.Podcast24775_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24775_Episode";

                playlist = loaded.build();
                setupList();
            }

        } else {

            // The refresh flags are recomputed only on a fresh start; after recreation the values
            // restored from the saved state are kept.
            if (state == null) {
                refreshNeeded = Playlist.isExpandable(this,
                        R.array.Podcast24775_track_types,
                        R.array.Podcast24775_track_files);
                playlistExpandable = refreshNeeded;
            }

            // An expand already running in the manager restarts the refresh animation on the new
            // instance.
            if (Podcast24775_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared static gate with the key "none".
        return activityHelper.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24775_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                AlertDialog.Builder titled = builder.setTitle(R.string.track_info_dialog_title);
                titled.setView(trackInfoView);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };

                AlertDialog.Builder confirm = titled.setPositiveButton(android.R.string.ok, onClickListener);

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                confirm.setOnCancelListener(onCancelListener);
                dialog = confirm.create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // removeDialog rather than dismiss, so onCreateDialog builds a fresh
                            // dialog 3 next time instead of reusing this one.
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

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
     * Called from a task listener. It clears the in-flight markers at once, then posts to the
     * handler so the progress dialog is swapped for the info dialog on the UI thread, with the
     * scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        // Each field is overwritten on every call, so nothing from a previously shown item carries
        // over.
        String shoutcast;

        // TrackInfo2.empty() is compared by identity, which is how a live stream whose uri equals
        // lastBadHtml gets the plain title-only view. Example title: "Morning" plus two line
        // separators plus the stream title when one is present.
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() > 0 ? item.title + separator +
                    separator + info.getSongTitle() :
                    item.title;

            // A nonzero online value selects the online status text, and zero selects offline.
            String status = getString(info.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            // The stream block lists status, current and unique listeners, peak, maximum and
            // bitrate, one per line.
            shoutcast = status + separator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                    separator + getString(R.string.metadata_bitrate, info.bitrate);

        } else {
            trackTitle = item.title;
            shoutcast = "";
        }

        trackShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections for every item.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Looks up the title view once and caches it. playTrack and onStop clear the cache so the next
     * call looks the view up again.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the current-time label, which is never cleared once found.
     */
    private void setCurrentTimeText(String text) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                boolean prev = showingTrackInfo;

                // Sections are filled only while showingTrackInfo is set, so a dialog shown after
                // OK keeps its old contents.
                if (prev && trackInfoView != null) {

                    String title = null;
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the no-title text instead of a blank line.
                        title = trackTitle != null && trackTitle.length() > 0 ? trackTitle :
                                getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackArtist != null && trackArtist.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {

                                Runnable action = new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                // Posted so the saved scroll position is applied after the new
                                // description text has been laid out.
                                scrollView.post(action);
                            }
                        }

                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // Captured as a final local so the listeners below report the item this fetch was
                // started for, even if pendingItem changes later.
                final AudioItem pendInfo = pendingItem;

                if (pendInfo != null) {

                    if (pendInfo.type.isLiveStream()) {

                        // Live streams are fetched with Downloader unless the uri matches the last
                        // bad one, in which case the plain title-only view is shown without a
                        // fetch.
                        if (isNewBadHtml(pendInfo.uri)) {
                            pendingItem = pendInfo;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(TrackInfo2 info) {
                                    // A cancelled task reports nothing, so a late result from it
                                    // is never shown.
                                    showTrackInfo(pendInfo, info);
                                }
                            };
                            Downloader downloader = new Downloader(callback);
                            pendingTask = downloader;
                            downloader.execute(pendInfo.uri);

                        } else {
                            showTrackInfo(pendInfo, TrackInfo2.empty());
                        }

                        break;
                    }

                    pendingItem = pendInfo;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackInfo2 info) {
                            showTrackInfo(pendInfo, info);
                        }
                    };

                    // Assets are read through a file descriptor from the APK; anything else is
                    // fetched by uri with RemoteInfoTask.
                    if (pendInfo.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        pendingTask = assetInfoTask;

                        try {
                            String assetPath = pendInfo.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when it is non-empty. For example,
                            // folder "Podcast" and uri "ep1.mp3" open "Podcast/ep1.mp3".
                            String folderPath = assetFolder != null && !"".equals(assetFolder) ?
                                    assetFolder + "/" + assetPath : assetPath;
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(folderPath);
                            assetInfoTask.execute(assetFileDescriptor);

                        } catch (IOException ex) {
                            // When the asset cannot be opened, the in-flight markers are cleared
                            // and the progress dialog is removed through a post, so the removal
                            // runs after the dialog now being prepared has been shown.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }

                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(pendInfo.uri);
                    }

                } else if (handler != null) {
                    // With no pending item, for example after a cancel, the progress dialog is
                    // removed instead of waiting on a fetch.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Starts a new task on every call and keeps only the newest in cacheTask, which onStop
     * cancels; earlier tasks run to completion.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();

        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * True only with a bound cache, a non-empty name, and a file existing at the cache's path. The
     * field is read once into a local so the null check and the use see the same reference.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService cache = cacheService;
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * Background reconciliation of cache entries for every row. Entries marked available whose
     * file is gone, or whose storage is unmounted, become unavailable; DOWNLOADED entries not yet
     * available become available when the file exists and are reset to NONE otherwise. With the
     * audio service known, queued rows may start downloading and play marks follow the player. The
     * result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask
        extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // The local copy shadows the field, so the loop keeps one reference even if onStop
            // clears the field meanwhile.
            final AudioCacheService cacheService = Podcast24775.this.cacheService;

            if (playlist != null && cacheService != null) {
                boolean storageMounted = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, no row counts as current below, because
                    // every current-row check also requires playing.
                    AudioItem current = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    // isCancelled is checked for each row, so onStop's cancel ends the loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);

                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.available) {

                                    if (!(storageMounted && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    if (storageMounted && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);

                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                // Queued downloads start only when StorageUtils allows downloads,
                                // and only for remote, non-live items.
                                if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {

                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.startDownload(audioItem.uri, false);
                                    }

                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) && (!playing || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The player's current row gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused; a stopped player leaves the mark as
                            // it is.
                            if (playing && isCurrent) {

                                if (audioService.isPlaying()) {

                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }

                                    changed = true;

                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // With no audio service, only file availability is checked; play marks and
                    // queued downloads are left untouched.
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.available) {

                                    if (!(storageMounted && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    if (storageMounted && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);

                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground; rows are redrawn only when
            // something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                    null,
                    this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // The audio service is only bound here, not started; playTrack and the transport
            // buttons start it with startService.
            bindService(intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                    null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting before binding keeps the cache service running after onStop unbinds, so
            // downloads can continue in the background. BIND_IMPORTANT asks the system to treat
            // the binding as important to this screen.
            startService(intent);
            bindService(intent,
                    cacheConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24775_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast24775.AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast24775.AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast24775.SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24775.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24775.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24775.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast24775.PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Podcast24775_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        {
            // The adapter drops its cache reference before the cache service is released below, so
            // rows no longer read from it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }

        // AudioCacheService is asked to save the cache before the binding is released.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookup finds the views of the current layout.
        trackTitleView = null;
        seekBar = null;

        // Clears a pending animation too, so the next menu build does not restart it.
        stopRefreshAnimation();
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    private void syncWithService(Playlist newPlaylist) {

        // Nothing happens without both a service and a new list. Otherwise the service ends up
        // holding newPlaylist, unless the early return below applies.
        if (audioService != null && newPlaylist != null) {
            Playlist mixedIn = audioService.getPlaylist();

            if (mixedIn != null) {
                Playlist.prepare();

                // When the service's list does not match but is the same playlist, the new list is
                // positioned on the service's current track. The service's index is tried first,
                // then a search for the item, then a search by its uri. For example, a service on
                // index 4 whose item moved to index 6 in the reloaded list gets index 6.
                if (!mixedIn.matches(playlist)) {

                    if (!mixedIn.isSamePlaylist(newPlaylist)) {
                        // A different playlist leaves the service entirely untouched: no state
                        // copy and no setPlaylist.
                        return;
                    }

                    int index = mixedIn.getCurrentIndex();

                    if (index == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    // If the track cannot be found, the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the player's state, so rows show the correct play or pause
                // marks.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameQueue = false;

                // sameQueue is decided against the old list before it is replaced, and is also
                // true when the service holds no list.
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameQueue = true;
                }

                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist mixin = Podcast24775_PlaylistManager.getCurrentPlaylist();

                if (mixin != null) {
                    playlist = mixin;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    setupList();
                    savePlaylist();

                    // In that case the service is given the new list even when syncWithService
                    // returned early.
                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean sameQueue = false;

                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameQueue = true;
                }

                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist mixin = Podcast24775_PlaylistManager.getCurrentPlaylist();

                if (mixin != null) {
                    playlist = mixin;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    setupList();

                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();

            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24775.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24775.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (stateName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (playlist != null &&
                            playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast24775.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                if (filename != null) {

                    // Only the two cache files this screen uses trigger a resync; other cache
                    // files being loaded are ignored.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast24775_cache.dat")) {

                        startCacheSync();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24775.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver
        extends BroadcastReceiver {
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

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing position extra reads as 0, which moves the bar to the start and
                    // the label to the formatted zero.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }
}
