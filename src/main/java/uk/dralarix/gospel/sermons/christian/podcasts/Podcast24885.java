/*
 * Shows one podcast's episode list in a RecyclerView and connects it to a playback service
 * (AudioService) and a download cache service (AudioCacheService). The playlist is either built at
 * once from resource arrays or loaded and expanded by the Podcast24885_PlaylistManager service,
 * which hands the result over through a static setter and announces it by local broadcast.
 * PlaylistManagerReceiver then swaps the playlist in, syncs it to the playback service and
 * refreshes the adapter. onStart binds both services and registers four broadcast receivers, and
 * onStop undoes all of it. A CacheStatusTask runs after each service connection to check cache
 * entries against the files on disk. Each row's context menu offers download, stream, play, pause,
 * stop, rewind, delete and share according to cache status and playback state, and the ringtone
 * actions go through a write-settings step and then a storage-permission step.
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
import android.support.v4.content.LocalBroadcastManager;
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

import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.AdvanceReason;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.PlaylistSource;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.RepeatMode;
import uk.dralarix.gospel.sermons.christian.podcasts.Playlist.ShuffleMode;

/**
 * The activity implements the row click, row context-menu and adapter callback interfaces itself,
 * so refreshAdapter passes this same instance three times when it creates the PlaylistAdapter.
 */
public class Podcast24885
        extends AndromoActivity
        implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key renamed in one place and not
     * the other silently restores a default.
     */
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Used as the expander's itemClassName both in onCreate's resource build and in
     * expandPlaylist, so both build paths tag items the same way.
     */
    private static final String PLAYLIST_NAME =
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885_Episode";
    /**
     * The same file name goes into the SAVE, LOAD and EXPAND requests and into the LOAD
     * PendingIntent in buildPlayIntent, so all of them refer to one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Podcast24885_playlist.json";
    /**
     * Passed to loadPlaylist as the maximum age in place of ONE_DAY_MS when a track-info dialog
     * was showing or pending at the restart.
     */
    private static final long ALL_PLAYLIST_AGES = 0;
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; this is the maximum playlist age used for a
     * normal start and for onRestart.
     */
    private static final long ONE_DAY_MS = 86400000;

    /**
     * Ids for the managed dialogs; showDialog, onCreateDialog, onPrepareDialog and removeDialog
     * all key on these values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Codes 1 to 3 serve as the runtime-permission request codes and are matched again in
     * onRequestPermissionsResult and in requestRingtonePermission's granted branch.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it when the
     * user comes back.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

    // Context menu group ids
    private static final int CM_RINGTONE = 1;
    /**
     * Every entry added in onCreateItemContextMenu uses the row position as its item id, so
     * onContextItemSelected dispatches on the group id and reads the track index back from
     * getItemId.
     */
    private static final int CM_NOTIFICATION = 2;
    private static final int CM_ALARM = 3;
    private static final int CM_SHARE = 4;
    private static final int CM_TRACK_INFO = 6;
    private static final int CM_DOWNLOAD_AND_PLAY = 11;
    private static final int CM_DOWNLOAD = 12;
    private static final int CM_CANCEL_DOWNLOAD = 13;
    private static final int CM_STREAM = 14;
    private static final int CM_PLAY = 15;
    private static final int CM_PAUSE = 16;
    private static final int CM_STOP = 17;
    private static final int CM_REWIND = 18;
    private static final int CM_DELETE = 19;

    /**
     * Static gate that controls whether the download entries are added to a remote track's context
     * menu; the other entries don't depend on it.
     */
    private static boolean downloadActionsEnabled = true;

    /**
     * Shared by every instance; shouldShowAds asks it, with the key "none", whether ads may
     * appear.
     */
    private static AndromoActivity.AdGate accessChecker = new AndromoActivity.AdGate();

    /**
     * Set in audioConnection.onServiceConnected and read by nearly every playback path; each user
     * checks it for null first, because it is null until the bind completes and after onDestroy.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection.onServiceConnected and cleared in onStop after unbinding; download
     * and delete requests fall back to sending intents to the service while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * May be null until onCreate builds it or a manager broadcast delivers it, and may later be
     * swapped for the playback service's own instance when the two describe the same playlist.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the latest scan only so onStop can cancel it; each new connection or LOADED broadcast
     * replaces the reference with a fresh task.
     */
    private CacheStatusTask cacheStatusTask;

    private MenuItem refreshMenuItem;
    private String statusText;

    /**
     * Only read as the argument to AppUtils.getAppName when building the fallback share text.
     */
    int playingIndex = -1;
    private CacheSnapshot pendingCacheItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Scroll offset of the track-info description; saved from the dialog's ScrollView in
     * onSaveInstanceState and reapplied in onPrepareDialog, and reset to 0 for each new track-info
     * dialog.
     */
    int trackInfoScrollY;
    private int lastHeaderColor;

    /**
     * The pair records which ringtone action and which row are waiting on a permission or settings
     * screen; -1 in both means nothing is pending, and every outcome path resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * autoPlayPending asks for track 0 once a service and playlist exist; autoPlayTrack, read from
     * the launching intent, names a track and takes priority over it.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Records a refresh-progress request made before the refresh menu item existed;
     * onCreateOptionsMenu starts the progress then, and stopRefreshProgress clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is saved across rotation so
     * the menu matches after recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Whether the playlist must be loaded or expanded through the manager service rather than
     * built from resources; onRestart and onStop only touch the manager when it is set.
     */
    private boolean playlistExpandable;
    /**
     * The trackInfo strings are filled by startTrackInfo, shown by onPrepareDialog and saved in
     * the bundle, so an open dialog reappears with the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Inflated once when the track-info dialog is created and searched for its child views in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Reused by setRepeatMode, so quick repeat-mode changes replace the previous message instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * The item whose info is being fetched; it is saved in the bundle as "GettingTrackInfo" so a
     * fetch cut off by rotation is shown again on restore.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Holds the last live-stream URI whose info fetch failed, so isNewBadHtml can skip refetching
     * it; volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtml;

    private int lastPositionX = -536870913;
    private int lastPositionY = -536870913;

    /**
     * A "bound" flag and a separate "bind requested" flag keep onStart from calling bindService
     * again while an earlier bind is still pending; onStop clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;

    /**
     * These flags gate the ringtone, notification-sound, alarm-sound and share actions; a disabled
     * action is ignored in onContextItemSelected even if its menu entry exists.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu between showing the share item as an always-visible action
     * and removing it.
     */
    private boolean shareActionShown = true;

    /**
     * The view fields may be null and are looked up again on demand; onStop nulls titleView and
     * seekBar, and playTrack nulls titleView so setStatusText finds a fresh one.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Holds the next visibility to apply in titleBlinker's runnable.
     */
    private boolean titleVisibleToggle = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread where dialogs and views may be touched.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Captured at the end of onCreate from the default display's rotation; it stays -1 if no
     * display is returned.
     */
    private int screenRotation = -1;

    /**
     * When the playback service connects, this syncs the activity's playlist with the service's,
     * starts a cache scan and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; if its reference yields null, audioService
            // becomes null and the sync block below is skipped, although the bound flag is still
            // set.
            AudioService player = (AudioService) ((ServiceBinder) service).serviceRef.get();

            audioService = player;
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A service with no playlist, or an empty one, simply takes this activity's
                // playlist.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else {
                    Playlist list = playlist;
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance, so the current index and playback state are shared
                    // rather than copied; a different playlist is left alone.
                    boolean match = list.isSamePlaylist(serviceList);

                    if (match) {
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Rechecks each track's cache entry now that the current item can be known.
                cacheStatusTask = new CacheStatusTask();

                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // An explicit track from the launching intent wins over the generic autoplay flag,
                // and both are cleared so a later reconnect does not start playback again; for
                // example AutoPlayTrack=3 plays index 3, and with no extra but autoPlayPending set
                // it plays index 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show "go to current track" now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so later null
            // checks still pass.
            audioServiceBound = false;
        }
    };

    /**
     * When the cache service connects, it loads the cache files, hands the cache to the adapter
     * and starts a status scan; on disconnect the adapter loses the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioCacheService audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheService = audioCache;
            cacheServiceBound = true;
            // Selects the shared cache file first and then merges this podcast's own file into it;
            // onStart repeats the same pair when the service is already bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24885_cache.dat");
            // If the playback service is already on this playlist, it is marked active again.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(
                        audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                // Lets rows show download progress and status straight from the cache service.
                adapter.setCache(cacheService);
            }

            // Scans again because the merged cache may hold entries that no longer match the files
            // on disk.
            cacheStatusTask = new CacheStatusTask();

            if (cacheStatusTask != null)
            {
                cacheStatusTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the pending item and detaches the adapter, so rows stop reading a service
            // that is gone.
            cacheServiceBound = false;
            pendingCacheItem = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view between visible and invisible, which makes it
        // blink at the timer's rate.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisibleToggle) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisibleToggle = !titleVisibleToggle;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service position, then reposts itself after 1000 ms
     * only while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 shows the label as "0:00" instead of formatting the -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast24885.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected final boolean isHomeActivity() {
        // This activity is never the app's home screen.
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // Provides the activity class names from the R.array.activity_000_classes resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24885_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the static gate allows it for the key "none".
        return accessChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        // Loads the base activity's ads and then a banner into this layout's contentAdLayout.
        super.loadAds();
        AdLoader.loadBanner(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Opens the episode screen for the tapped row; negative positions, such as a row no longer in
     * the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24885_Episode.class);
        // CLEAR_TOP brings an existing episode screen forward instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The intent carries only the index, so the playlist itself is passed through the
        // manager's static current-playlist slot, which must be set before the next screen reads
        // it.
        Podcast24885_PlaylistManager.setCurrentPlaylist(playlist);
        // The interstitial ad runs first, and IntentLauncher starts the episode screen afterwards.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds a row's context menu from the item's kind, its cache status and whether the playback
     * service is on this row; with no cache service only the share entry can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isCurrent;
                // This branch covers remote, non-live tracks with no downloaded local copy; local,
                // live or already downloaded tracks take the plain play controls in the else
                // branch.
                if (item != null && item.isRemote() && !item.isLiveStream() && !cacheService.hasLocalFile(item.uri)) {
                    if (downloadActionsEnabled) {
                        CacheStatus status = cacheService.getStatus(item.uri);
                        // Download is offered only when the track is not queued, downloading,
                        // downloaded or playing; "download and play" is also left out while the
                        // track is streaming.
                        if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
                            if (cacheService.getStatus(item.uri) != CacheStatus.STREAMING) {
                                menu.add(CM_DOWNLOAD_AND_PLAY, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CM_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only during an active download.
                    if (cacheService.getStatus(item.uri) == CacheStatus.DOWNLOADING) {
                        menu.add(CM_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheStatus status = cacheService.getStatus(item.uri);
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing from cache.
                    if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
                            && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
                        menu.add(CM_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as current only when the service holds this same playlist and
                    // the playlist's current index is this row.
                    isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(CM_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the current row to be playing or paused, and rewind needs the
                    // service position past 0; a non-current row still gets rewind when the cache
                    // has saved a resume point above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CM_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CM_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(CM_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // Here the playlist's own playbackState is used instead of querying the
                    // service, which stays valid when the service has adopted this playlist
                    // instance.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this exact row is already playing, so a paused or
                    // stopped current row can be resumed.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(CM_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        // Pause is also offered while the track is still preparing.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(CM_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CM_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CM_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(CM_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when a downloaded file exists for the track.
                    if (item != null && cacheService.hasLocalFile(item.uri)) {
                        menu.add(CM_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share depends only on the flag, not on the cache service.
            if (shareEnabled) {
                menu.add(CM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the return from the write-settings screen is handled here; every result still goes
        // to super afterwards.
        switch(requestCode)
        {
            case REQUEST_CHANGE_WRITE_SETTINGS:
               // If the user granted write-settings, the stored ringtone action resumes at the
               // permission step; if not, the pending request is dropped.
               if (canWriteSettings())
               {
                   if (permissionRequestCode != -1 && permissionRequestTrack != -1)
                   {
                       requestRingtonePermission(permissionRequestCode, permissionRequestTrack);
                   }
               }
               else
               {
                   permissionRequestCode = -1;
                   permissionRequestTrack = -1;
               }
               break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the repeat indicator.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands this playlist to the service before starting it, so play always acts
                    // on this screen's list, at its current index or at 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    AndromoActivity activity = this;
                    Intent service = new Intent(audioService.getPlayAction(), null, activity, audioService.getClass());
                    service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(service);

                    // Logs an analytics event for each play request.
                    Analytics.logEvent("Podcast", "Play", "Podcast24885");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this playlist, it moves the track itself; otherwise only
                // the local cursor moves and the list is redrawn, with no playback started.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                }
                else if (id == R.id.indicator_repeat) {
                    // toggle
                    RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                        // Cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                        // naming the new mode; with no playlist the cycle starts from OFF.
                        switch (mode) {
                            case OFF: {
                                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            } break;
                            case ONE_TRACK: {
                                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            } break;
                            case ALL_TRACKS: {
                                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            } break;
                        }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position, because every entry was added with the position as
        // its id.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case CM_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Stores the item and opens the progress dialog; onPrepareDialog sees
                        // pendingItem and starts the actual fetch.
                        pendingItem = track;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
            } break;
            case CM_RINGTONE: {
                if (ringtoneEnabled)
                {
                    // With write-settings already allowed, it moves on to the storage permission;
                    // otherwise it first asks the user to open the system settings screen, which
                    // comes back through onActivityResult.
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_SET_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_RINGTONE, position);
                    }
                }
            } break;
            case CM_NOTIFICATION: {
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
            } break;
            case CM_ALARM: {
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
            } break;
            case CM_SHARE: {
                if (shareEnabled) {
                    // shareIntent stays null on either error branch, so no chooser is started
                    // after the error toast.
                    Intent shareIntent = null;
                    if (playlist == null) {
                        int resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                    else {
                        AudioItem track = playlist.getItem(position);
                        if (track == null) {
                            int resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                        else {
                            String message = describeItem(track);
                            if (message.length() == 0) {
                                // Falls back to the app's name when the item produced no
                                // description.
                                String location = AppUtils.getAppName(this, playingIndex);
                                message = getString(R.string.listening_to, location);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
            } break;
            case CM_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    // Only remote, non-live tracks can be downloaded; live streams and local items
                    // are skipped without any message.
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one for another track, which would otherwise be reused with the old
                        // extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent intent = playPendingIntent(this, playlist, position, track.title, requestCode);
                        if (intent != null) {
                            if (cacheService != null) {
                                // The bound service gets the PendingIntent to fire once the file
                                // is in place; unbound, the same request goes out as a DOWNLOAD
                                // intent with AUTOPLAY set and the PendingIntent as an extra.
                                cacheService.startDownloadWithAutoplay(track.uri, false, true, intent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                        intent);
                                startService(downloadIntent);
                            }

                            Analytics.logEvent("Podcast", "Play", "Podcast24885");
                        }
                        else {
                            // Reached only when no PendingIntent could be created.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            } break;
            case CM_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            // A plain download passes false for the same flag as download-and-play
                            // and sends no autoplay intent; the unbound fallback sets AUTOPLAY to
                            // false.
                            cacheService.startDownload(track.uri, false);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    track.uri);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            } break;
            case CM_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service, as there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(position);

                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
            } break;
            // Stream and play share one path; playTrack adds the cached resume position if there
            // is one.
            case CM_STREAM:
            case CM_PLAY: {
                playTrack(position);

                Analytics.logEvent("Podcast", "Play", "Podcast24885");
            } break;
            case CM_PAUSE: {
                // Pause and stop act only on the row the service is currently playing from this
                // playlist; on any other row the choice is accepted but does nothing.
                if (audioService != null && playlist != null
                        && isPlayingThisPlaylist()
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    AndromoActivity activity = this;
                    Intent service = new Intent(audioService.getPauseAction(), null, activity, audioService.getClass());
                    startService(service);
                }
            } break;
            case CM_STOP: {
                if (audioService != null && playlist != null
                        && isPlayingThisPlaylist()
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    AndromoActivity activity = this;
                    Intent service = new Intent(audioService.getStopAction(), null, activity, audioService.getClass());
                    startService(service);
                }
            } break;
            case CM_REWIND: {
                boolean changed = false;
                // On the current row it seeks the player to 0 and clears the saved progress; on
                // any other row it only clears the saved progress, so the next play starts from
                // the beginning.
                if (audioService != null && playlist != null) {
                    if (isPlayingThisPlaylist()
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        String uri = playlist.getUri(position);

                        cacheService.setProgress(uri, 0);
                        changed = true;
                    }

                    // Redraws so progress markers vanish from the rewound row.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } break;
            case CM_DELETE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);

                    if (track != null) {
                        // Deletes through the bound cache service if available, otherwise with a
                        // DELETE intent naming the track's URI.
                        if (cacheService != null) {
                            cacheService.deleteItem(track.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            } break;
            // Groups this switch doesn't know go to super; every known group returns true even if
            // its conditions failed.
            default: return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24885_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows don't change the RecyclerView's size, which allows it to skip full relayouts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo = false;
        boolean retainedInfo = false;

        // Restores the track-info dialog state, the status line and the menu and expansion flags
        // saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                // A saved pendingItem means a track-info fetch was under way, which affects the
                // maximum playlist age chosen below.
                retainedInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            if (statusText != null)
            {
                // Writes the restored text back into the title view.
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no track is to play automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every creation, so only an explicit AutoPlayTrack extra can autoplay from here.
        autoPlayPending = false;

        // While the manager is loading or expanding, no new request is sent; its completion
        // broadcast will deliver the playlist.
        if (!Podcast24885_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Podcast24885_track_types, R.array.Podcast24885_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally the stored playlist may be up to one day old; with a track-info dialog
                // open or pending the value ALL_PLAYLIST_AGES is passed instead, so a rotation
                // doesn't lose the dialog's playlist to a reload.
                long maxAge = ((showingInfo || retainedInfo) ? ALL_PLAYLIST_AGES : ONE_DAY_MS);
                loadPlaylist(maxAge);
            }
            else {
                // A playlist that doesn't need expanding is built on the spot from the four
                // resource arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24885/podcast_playlist_407387_214224_24885";
                expander = expander.fromResources(this,
                        R.array.Podcast24885_track_files, R.array.Podcast24885_track_titles,
                        R.array.Podcast24885_track_descriptions, R.array.Podcast24885_track_types);
                expander.source = PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.itemClassName = PLAYLIST_NAME;
                playlist = expander.build();

                refreshAdapter();
            }
        }
        else {
            // After recreation, the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24885_track_types,
                        R.array.Podcast24885_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean manager_busy = Podcast24885_PlaylistManager.isExpanding(this);

            // Shows the refresh spinner if an expansion is still running, or queues it until the
            // menu exists.
            if (manager_busy) {
                showRefreshProgress();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // OK and cancel both clear showingTrackInfo, so a later state save won't bring the
            // dialog back.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            } break;
            case DIALOG_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and removes the dialog, so the next
                        // request creates a new progress dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
            } break;
            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // After inflating, the share and refresh items are each kept or removed according to their
        // flags.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            // The refresh item is remembered so show and stop refresh progress can expand or
            // collapse its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                // Starts a spinner that was requested before this menu existed.
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base activity's createOptionsMenu adds its items last.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {

        // Cancels any running track-info fetch so it cannot post dialogs to a destroyed activity.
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
        Intent intent = null;

        switch (item.getItemId()) {
            // Opens the episode screen at the service's current track, but only when the service
            // is on this playlist; otherwise it shows a "no current track" toast.
            case R.id.goto_current_track: {
                Playlist tempPlaylist = playlist;
                int index = -1;

                if (tempPlaylist != null && audioService != null
                        && tempPlaylist.isSamePlaylist(
                        audioService.getPlaylist())) {
                    index = tempPlaylist.getCurrentIndex();
                }

                if (index == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else {
                    AndromoActivity activity = this;
                    intent = new Intent(activity,
                            Podcast24885_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);

                    Podcast24885_PlaylistManager.setCurrentPlaylist(playlist);
                }
                handled = true;
            } break;
            case R.id.preferences: {
                AndromoActivity activity = this;
                intent = new Intent(activity, PodcastPreferences.class);
            } break;
            case R.id.refresh: {
                // Saves the scroll position first, so the list returns to the same spot once the
                // expanded playlist replaces the old one.
                saveScrollState();
                expandPlaylist();

                Analytics.logEvent("Podcast", "Refresh", "Podcast24885");
                handled = true;
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
            } break;
            case R.id.share: {
                String message = "";

                // While the service is active, the share text is its now-playing line plus the
                // current track's URI; otherwise it describes the playlist's current item.
                if (audioService != null && audioService.isActive()) {
                    String text = audioService.getNowPlayingText();

                    // The placeholder "no track" text is not shared as if it were a title.
                    if (text != null && text.length() > 0 && !text.equals(
                            getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, text);
                    }
                    AudioItem track = audioService.getCurrentItem();

                    if (track != null) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }

                // Falls back to the app name when both sources gave nothing.
                if (message.length() == 0) {
                    String location = AppUtils.getAppName(this, playingIndex);
                    message = getString(R.string.listening_to, location);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(
                        shareIntent);
                handled = true;
            } break;
            case R.id.shuffle_mode_off: {
            } break;
            case R.id.shuffle_mode_on: {
            } break;
            case R.id.stop:
                if (audioService != null) {
                    AndromoActivity activity = this;
                    Intent service = new Intent(audioService.getStopAction(), null, activity, audioService.getClass());
                    startService(service);
                }
                handled = true;
            break;
        }
        // Any case that prepared an intent starts it here and counts as handled.
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();
        // Saves the scroll position and current track whenever the screen loses focus.
        saveScrollState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The track-info dialog fills its title and hides each of the artist, album, year,
        // stream-statistics and description sections whose text is null or empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty title is replaced by the "track has no title" string rather than
                    // hidden.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS) {
            // Preparing the progress dialog starts the fetch for pendingItem; with no item, as
            // after a cancelled fetch, the dialog is removed on the next pass of the main loop.
            AudioItem item = pendingItem;

            if (item == null)
            {
                if (mainHandler != null)
                {
                    mainHandler.post(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            });
                }
            }
            else if (item.type.isLiveStream())
            {
                // A live stream's info is fetched only if its URI is not the last one that failed;
                // a repeat of a failed URI opens the dialog at once with empty info.
                if (isNewBadHtml(item.uri))
                {
                    pendingItem = item;
                    final AudioItem thisItem = item;
                    Downloader.DownloadListener2 callback = new Downloader.DownloadListener2() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            // A null result counts as a failure: the URI is recorded as bad and
                            // the dialog opens with empty info, while a good result clears the
                            // record.
                            if (info == null) {
                                info = TrackInfo2.empty();
                                lastBadHtml = thisItem.uri;
                            }
                            else {
                                lastBadHtml = null;
                            }
                            startTrackInfo(thisItem, info);
                        }

                        @Override
                        public void onError(String uri, int errorCode) {
                            // On error the URI is recorded, and the progress dialog is replaced by
                            // the URI in the status line on the main thread.
                            lastBadHtml = thisItem.uri;
                            if (mainHandler != null)
                            {
                                mainHandler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_PROGRESS);
                                                pendingItem = null;
                                                pendingTask = null;
                                                setStatusText(thisItem.uri);
                                            }
                                        });
                            }
                        }
                    };
                    Downloader task = new Downloader(callback);
                    pendingTask = task;
                    task.execute(item.uri);
                }
                else
                {
                    startTrackInfo(item, TrackInfo2.empty());
                }
            }
            else
            {
                // Non-live items are read for metadata by a task matched to their source: assets
                // through a file descriptor, everything else by URI.
                pendingItem = item;
                final AudioItem thisItem = item;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info) {
                        startTrackInfo(thisItem, info);
                    }

                    public void onTrackInfoError(final String errorMessage) {
                        if (mainHandler != null)
                        {
                            mainHandler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            pendingItem = null;
                                            pendingTask = null;
                                            android.support.v7.app.AlertDialog.Builder builder =
                                                    new android.support.v7.app.AlertDialog.Builder(Podcast24885.this);
                                            builder.setMessage(errorMessage)
                                                    .setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null)
                                                    .create().show();
                                        }
                                    });
                        }
                    }
                };

                AssetInfoTask task = null;
                RemoteInfoTask remoteTask = null;

                if (item.isAsset()) {
                    task = new AssetInfoTask(callback);
                    pendingTask = task;
                    try {
                        String fullpath;
                        String assetpath = item.uri;
                            // Asset paths are relative to the playlist folder when it has one; for
                            // example folder "a" and URI "b.mp3" open "a/b.mp3".
                            if (playlist == null || playlist.folder == null || "".equals(playlist.folder))
                        {
                            fullpath = assetpath;
                        }
                            else
                        {
                            fullpath = playlist.folder + "/" + assetpath;
                        }

                        AssetFileDescriptor fd = getAssets().openFd(fullpath);
                        task.execute(fd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Podcast24885.this.removeDialog(DIALOG_PROGRESS);
                                            setStatusText(thisItem.uri);
                                        }
                                    });
                        }
                    }
                }
                else {
                    remoteTask = new RemoteInfoTask(callback);
                    pendingTask = remoteTask;
                    // Remote items are read from their URI.
                    remoteTask.execute(item.uri);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is visible only when the service is on this playlist and the
        // playlist has a current index.
        MenuItem currentItem = menu.findItem(R.id.goto_current_track);

        if (currentItem != null) {
            boolean isVisible = false;

            Playlist tempPlaylist = playlist;

            if (tempPlaylist != null && audioService != null) {
                boolean isThisPlaylist = tempPlaylist.isSamePlaylist(
                        audioService.getPlaylist());

                int index = tempPlaylist.getCurrentIndex();

                isVisible = (isThisPlaylist && index != -1);
            }
            currentItem.setVisible(isVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode)
        {
            // An empty result array means the request was cancelled, so nothing is set; a grant
            // applies the stored row with the matching ringtone type.
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        )
                {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        )
                {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        )
                {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // other requests
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Every permission result, granted or not, ends the pending request.
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After coming back, an expandable playlist is refreshed according to the manager's last
        // state: EXPANDED expands again, while SAVED reloads with the one-day limit.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus currentStatus = Podcast24885_PlaylistManager.readStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (currentStatus == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MS);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only during an active fetch, so its presence on restore means the fetch was cut
        // off.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The description scroll offset is read from the live dialog only while it is showing;
        // otherwise the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a preference change is picked up on return.
        playerType = PodcastPreferences.getPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the playback service if needed; the bound flag is
        // set later in onServiceConnected.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                        null, this, AudioService.class);

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running its downloads
            // after onStop unbinds it.
            startService(intent);
            bindService(intent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        }
        else if (cacheServiceBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24885_cache.dat");
        }

        // Each receiver is registered only if its field is null, and onStop unregisters it and
        // nulls the field, so each start/stop pair registers it once.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is busy, which would race with its own save.
        if (playlistExpandable && !Podcast24885_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops the status scan before the cache service it reads is unbound.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // The adapter lets go of the cache before it is unbound, so rows don't read a disconnected
        // service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            adapter.setCache((CacheSnapshot) null);
        }
        // Asks for the cache to be written while cacheService still holds the reference.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the views makes the next use look them up again.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The text is also kept in statusText so it survives recreation through the bundle.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and the playlist, keeps it in shared preferences and shows
     * the optional message; null or empty messages show no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences mainPrefs =
                getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);

        if (mainPrefs != null) {
            SharedPreferences.Editor prefsEdit = mainPrefs.edit();

            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before this method returns.
                prefsEdit.commit();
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
     * May be called from a task callback, so only the pending fields are cleared here and all view
     * and dialog work is posted to the main thread.
     */
    private void startTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingItem = null;
        pendingTask = null;

        if (mainHandler != null)
        {
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            // With no real info only the item title is shown; otherwise the song
                            // title is added under it, so "Episode" plus song "Song" gives
                            // "Episode", two line breaks, then "Song".
                            if (info == null || info == TrackInfo2.empty()) {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            else {
                                String lineBreak = System.getProperty("line.separator");
                                String title = "";

                                if (info.getSongTitle().length() > 0) {
                                    title = item.title + lineBreak
                                            + lineBreak + info.getSongTitle();
                                }
                                else {
                                    title = item.title;
                                }
                                trackInfoTitle = title;

                                String onlineStatus =
                                        getString(info.online
                                                == 0
                                                ? R.string.metadata_status_offline
                                                : R.string.metadata_status_online);
                                String currentListeners = getString(R.string
                                                .metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners);
                                String peakListeners = getString(R.string
                                        .metadata_peak_listeners, info.peakListeners);
                                String maxListeners = getString(R.string.metadata_max_listeners,
                                        info.maxListeners);
                                String bitrate = getString(R.string.metadata_bitrate,
                                                info.bitrate);

                                // The stream statistics become one line each: online status,
                                // current and unique listeners, peak, maximum and bitrate.
                                String shoutcast = onlineStatus + lineBreak
                                        + currentListeners + lineBreak
                                        + peakListeners + lineBreak
                                        + maxListeners + lineBreak
                                        + bitrate;

                                trackInfoShoutcast = shoutcast;
                            }
                            // Artist, album and year are always left empty here, so
                            // onPrepareDialog hides those sections.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            // Shows the dialog; onPrepareDialog fills it from the fields set
                            // above.
                            showDialog(DIALOG_TRACK_INFO);
                            isNewBadHtml(item.uri);
                        }
                    });
        }
    }

    private boolean isNewBadHtml(String url) {
        // True for any non-null URL other than the last failed one; a null URL is never refetched.
        return (url != null && !url.equals(lastBadHtml));
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service holds a playlist that isSamePlaylist reports as this
        // screen's.
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void playTrack(int trackIndex) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            // Moves the playlist cursor first, even when the service or the item is missing.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem track = null;
        RecyclerView recycler = recyclerView;

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

        if (adapter != null) {
            // The item comes from the adapter, so without an adapter nothing is played.
            track = (AudioItem) adapter.getItem(trackIndex);
        }

        if (track != null && audioService != null) {
            AudioService player = audioService;

            // The service gets this playlist before the play intent arrives, so the index in the
            // intent refers to it.
            player.setPlaylist(playlist);
            player.playerType = 2;
            player.setActive(true);

            Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

            AudioCacheService service = cacheService;

            if (service != null) {
                int seekPosition = service
                        .getProgress(track.uri);
                // A cached resume point of 0 or more is sent as SEEK_TO; for example progress
                // 90000 starts the track at that position.
                if (seekPosition >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            titleView = null;

            // If the service isn't bound yet, the play intent is also used to bind it.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Explains the write-settings request; OK opens this package's system settings screen, and the
     * result returns through onActivityResult with REQUEST_CHANGE_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = position;
        String message =
                getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // The negative button and any other choice drop the pending
                                // request.
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                }
        );
    }

    private void requestRingtonePermission(final int requestCode, int position)
    {
        permissionRequestCode = requestCode;
        permissionRequestTrack = position;
        // Without storage permission it either explains first and then asks, or asks directly; the
        // grant comes back in onRequestPermissionsResult under the same request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message =
                        getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Podcast24885.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                    }
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        permissionRequestCode = -1;
                                        permissionRequestTrack = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                            }
                        }
                );

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // With permission already granted, the ringtone is set at once and the pending request
            // is cleared.
            switch(requestCode)
            {
                case REQUEST_SET_RINGTONE:
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }


    }

    /**
     * Builds "title (artist, album, date) URI" from whichever of artist, album and date are
     * present, wrapped in the listening_to string; an item with no title gives just its URI.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one of artist, album or date exists;
                // for example artist and date give "T (A, formatted date) uri", with no empty
                // slot.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title = title + " (";
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum)
                        {
                            title = title + ", " + album;
                        }
                        if (hasYear)
                        {
                            // The date string is parsed and reformatted as an abbreviated date in
                            // the device's locale.
                            title = title + ", " +
                                        DateUtils.formatDateTime(this,
                                                DateParser.parse(year).getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                        DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasAlbum)
                    {
                        title = title + album;
                        if (hasYear)
                        {
                            title = title + ", " +
                                    DateUtils.formatDateTime(this,
                                            DateParser.parse(year).getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasYear)
                    {
                        title = title +
                                DateUtils.formatDateTime(this,
                                        DateParser.parse(year).getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL |
                                                DateUtils.FORMAT_SHOW_DATE);
                    }
                    title = title + ")";
                }
                if (title.length() > 0)
                {
                    title = title + " ";
                }
                description = title + item.uri;
            }
            else
            {
                title = item.uri;
                if (title != null && title.length() > 0)
                {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener actionListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        // OK and Cancel share one listener, which switches on the button id; dismissing the dialog
        // goes to the cancel listener instead.
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void savePlaylist()
    {
        String filename = PLAYLIST_FILENAME;

        Context context = this;
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.action.SAVE", null, context,
                Podcast24885_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        // The manager reads the playlist from its static slot, so it is set before the SAVE
        // request is sent.
        Podcast24885_PlaylistManager.setCurrentPlaylist(playlist);
        context.startService(intent);
    }

    private void setRingtone(int position, int ringtoneType)
    {
        // Setting a sound needs mounted external storage, a valid row and a non-live track, and a
        // ringtone also needs phone support; each failed check shows its own toast.
        if (isExternalStorageMounted())
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String message =
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        // The service receives the item, the playlist folder for resolving local
                        // files and the ringtone type.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(serviceIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message =
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        String result = "";

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM: result = getString(R.string.alarm_sound); break;
            case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_RINGTONE: result = getString(R.string.ringtone); break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return result;
    }

    static PendingIntent playPendingIntent(Context context, Playlist playlist,
                                           int trackIndex, String title, int requestCode)
    {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        // Wraps the play intent for delivery to the service; the caller's request code keeps it
        // distinct from other pending play intents.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
                                          String title)
    {
        // Carries the index and playlist id, plus a PendingIntent that sends a LOAD request for
        // this podcast's playlist file to the manager.
        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                context, AudioService.class);

        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24885_PlaylistManager.getPrefix());
        // The title extra is added only when it has text.
        if (title != null && !title.isEmpty())
        {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent loadIntent = Podcast24885_PlaylistManager.newLoadIntent(context, PLAYLIST_FILENAME);
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                loadPendingIntent);

        return playIntent;
    }

    private void expandPlaylist()
    {
        Context context = getApplicationContext();
        String filename = PLAYLIST_FILENAME;
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.action.EXPAND", null, context,
                Podcast24885_PlaylistManager.class);

        // The playlist handed to the manager is built without tracks; the resource ids in the
        // extras give it what to expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24885/podcast_playlist_407387_214224_24885";
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.itemClassName = PLAYLIST_NAME;
        Playlist playlist =  expander.build();

        Podcast24885_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24885_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24885_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24885_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24885_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        // The manager is asked to save the playlist after expanding it, so later loads can find
        // it.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // Shows the refresh spinner, which stops when the EXPANDED or ERROR_EXPANDING broadcast
        // arrives.
        showRefreshProgress();
    }

    private void loadPlaylist(long maxAge)
    {
        Context context = this;
        String filename = PLAYLIST_FILENAME;

        // The manager loads the file, answering with PLAYLIST_LOADED or with PLAYLIST_NOT_LOADED,
        // which starts an expansion.
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.action.LOAD", null, context,
                Podcast24885_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        context.startService(intent);
    }

    // Hands the new playlist to the audio service, keeping its current track where possible
    private void updateServicePlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist oldList = audioService.getPlaylist();
            // With no playlist in the service, the new one is handed over directly.
            if (oldList != null)
            {
                Playlist.prepare();
                // When the service's list differs from the activity's, the new list replaces it
                // only if it is the same playlist; a foreign playlist is left alone.
                if (!oldList.matches(playlist))
                {
                    if (!oldList.isSamePlaylist(newList))
                    {
                        return;
                    }
                    // The service's current index is kept while the new list has the same item
                    // there; otherwise the current item is searched for, first as an item and then
                    // by URI, so for example a track that moved from index 2 to 5 after a refresh
                    // stays current.
                    int newIndex = oldList.getCurrentIndex();
                    boolean copyIndex =
                            (newIndex == -1 || !AudioItem.areSame(
                                    newList.getItem(newIndex),
                                    audioService.getCurrentItem()));
                    if (copyIndex)
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            newIndex = newList.indexOf(item);
                            if (newIndex == -1)
                            {
                                newIndex = newList.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }
                    // A search that finds nothing gives -1, which leaves the new list's current
                    // index as it was.
                    if (newList.isValidIndex(newIndex))
                    {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                // The playback state is copied to the new list, so the row icons keep showing
                // playing or paused after the swap.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }
    }

    private void restoreScrollPosition()
    {
        SharedPreferences store = getPreferences(MODE_PRIVATE);
        if (store != null)
        {
            final int NO_ITEM = 0;
            final String LIST_INDEX = "listIndex";
            // Without a saved index the list starts at row 0.
            int index = store.getInt(LIST_INDEX, NO_ITEM);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollState()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row, or 0 when no row is fully visible, along with
            // the playlist's state and current track.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences store = getPreferences(MODE_PRIVATE);
            if (store != null)
            {
                SharedPreferences.Editor edit = store.edit();

                if (edit != null)
                {
                    final String LIST_INDEX = "listIndex";

                    edit.putInt(LIST_INDEX, index);

                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * -1 means no header colour, so lastHeaderColor keeps the last one.
     */
    @Override
    protected final void applyThemeColors(int headerColor, int accentColor)
    {
        if (headerColor != -1)
        {
            lastHeaderColor = headerColor;
        }
    }

    private void refreshAdapter()
    {
        // Creates the adapter once and afterwards just gives it the new playlist and cache, then
        // restores the scroll position.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, cacheService,
                            R.layout.podcast_list_row_podcast24885));
        }
        else {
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
            // Autoplay runs only when the service is stopped, or paused on another playlist, so it
            // never interrupts playback already going on.
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared even when autoplay was skipped.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isThisPlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            }
            else
            {
                // With no autoplay pending, this returns early.
                return;
            }
            autoPlayPending = false;
        }
    }

    private boolean canWriteSettings()
    {
        boolean result = true;

        // Before Android 6.0 no special permission is needed, so it always returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only a phone type of NONE counts
        // as no telephony.
        return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        boolean result = false;
        final String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only and other states do not.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            result = true;
        }
        return result;
    }

    private void stopRefreshProgress()
    {
        // Collapses the refresh action view and cancels any queued start.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void showRefreshProgress()
    {
        // With the menu item present, the spinner starts now; without it the start is queued for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private ShuffleMode getShuffleMode()
    {
        // Returns SEQUENTIAL, which new and reloaded playlists get.
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to cache broadcasts: redraws on status changes, notes deletions of this playlist's
     * files, rescans after a cache file loads and shows error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            RecyclerView recycler;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                recycler = Podcast24885.this.recyclerView;

                adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    Playlist list = Podcast24885.this.playlist;

                    if (list != null) {
                        list.indexOfUri(uri);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    Playlist list = Podcast24885.this.playlist;

                    if (list != null) {
                        int index = list.indexOfUri(uri);

                        // The toast appears only when the deleted file belongs to this playlist.
                        if (index != -1) {
                            String message =
                                    getString(R.string.downloaded_file_deleted);
                            Toast.makeText(Podcast24885.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(
                    action)) {
                String filename =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this screen uses trigger a rescan and redraw.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast24885_cache.dat"))) {
                    cacheStatusTask = new CacheStatusTask();

                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }
                    recycler = Podcast24885.this.recyclerView;
                    adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                // An empty error message shows no toast.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24885.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Works on a background thread, checking each track's cache entry against the file system and
     * the playback service, and redraws the list only if any entry changed.
     */
    final class CacheStatusTask
            extends AsyncTask<Object, Void, Boolean>
    {

        @Override
        protected Boolean doInBackground(Object[] params) {
            Playlist playlist = Podcast24885.this.playlist;
            AudioCacheService cache = cacheService;
            boolean changed = false;

            if (playlist != null && cache != null) {
                // Without external storage, no file can be found, so every available entry is
                // marked unavailable below.
                boolean useSdCard = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is used so that no
                    // row matches as current.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    changed = false;

                    // The loop checks isCancelled on every track so onStop can cut a long scan
                    // short.
                    for (int index = 0;
                         index < count && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);

                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean current = item
                                .isSameAs(currentItem);

                        if (cache.isCached(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);
                            CacheStatus status = cacheItem.status;

                            // An entry marked available whose file is missing, or can't be
                            // checked, becomes unavailable.
                            if (cacheItem.available) {
                                boolean exists = false;

                                if (useSdCard && cache != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    File file = new File(cache.getFilePath(cacheItem.fileName));
                                    exists = file.exists();
                                }
                                if (!exists) {
                                    cache.setAvailable(uri, false);
                                    changed = true;
                                }

                            }
                            else if (status == CacheStatus.DOWNLOADED) {
                                boolean exists = false;

                                if (useSdCard && cache != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    File file = new File(cache.getFilePath(cacheItem.fileName));
                                    exists = file.exists();
                                }
                                if (exists) {
                                    cache.setAvailable(uri, true);
                                }
                                else {
                                    cache.setStatus(uri, CacheStatus.NONE);
                                }
                                changed = true;
                            }

                            status = cacheItem.status;
                            // A queued remote, non-live track starts downloading when downloads
                            // are allowed.
                            if (downloadAllowed && (status == CacheStatus.QUEUED)) {
                                if (item.isRemote()) {
                                    if (!item.type.isLiveStream())
                                        cache.startDownload(item.uri, false);
                                }
                            }
                            else if (status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) {
                                if (!playingThisPlaylist || !current) {
                                    cache.setStatus(uri, CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's status is taken from the service: streaming, playing
                        // from file or paused.
                        if (playingThisPlaylist && current) {
                            AudioCacheService cacheAdapter;
                            CacheStatus cacheStatus = null;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheAdapter = cache;
                                    cacheStatus = CacheStatus.STREAMING;
                                }
                                else {
                                    cacheAdapter = cache;
                                    cacheStatus = CacheStatus.PLAYING;
                                }
                            }
                            else if (audioService.isPaused()) {
                                cacheAdapter = cache;
                                cacheStatus = CacheStatus.PAUSED;
                            }
                            else {
                                // A current track that is neither playing nor paused keeps its
                                // cache status unchanged.
                                continue;
                            }
                            cacheAdapter.setStatus(uri, cacheStatus);
                            changed = true;
                        }
                    }
                } else {

                    // Without the playback service only the file checks run; playback statuses are
                    // left unchanged.
                    int count = playlist.size();

                    changed = false;

                    for (int index = 0;
                         index < count && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);

                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (cache.isCached(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);
                            CacheStatus status = cacheItem.status;
                            if (cacheItem.available) {
                                boolean exists = false;

                                if (useSdCard && cache != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    File file = new File(cache.getFilePath(cacheItem.fileName));
                                    exists = file.exists();
                                }
                                if (!exists) {
                                    cache.setAvailable(uri, false);
                                    changed = true;
                                }
                            } else if (status == CacheStatus.DOWNLOADED) {
                                boolean exists = false;

                                if (useSdCard && cache != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    File file = new File(cache.getFilePath(cacheItem.fileName));
                                    exists = file.exists();
                                }
                                if (exists) {
                                    cache.setAvailable(uri, true);
                                } else {
                                    cache.setStatus(uri, CacheStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // Redraws only if the scan finished, changed something and the list still exists.
            if (!isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this list only reacts to its own
            // playback.
            boolean playingThisPlaylist = isPlayingThisPlaylist();

            if (!playingThisPlaylist) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                        0);
                // Any state change redraws the rows so their play and pause markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    // Moves the seek bar and time label to the position the service reports.
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Service errors appear in the status line in place of the title.
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Takes in the manager's loaded or expanded playlist, passes it to the service and adapter,
     * and expands when no stored playlist could be loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                Playlist list = null;
                AudioService player = audioService;
                // Computed before the swap: true when the service has no playlist or holds this
                // screen's current one, so the new list should replace it.
                boolean played = ((player != null)
                    && ( (player.getPlaylist() == null) || (player.getPlaylist().isSamePlaylist(playlist))));
                RepeatMode defaultRepeat = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

                list = Podcast24885_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    // A loaded playlist always starts with repeat off and this screen's shuffle
                    // mode.
                    playlist = list;
                    playlist.repeatMode = defaultRepeat;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded playlist is saved again at once.
                    savePlaylist();
                    // When the service was on the old list, it is given the new instance directly,
                    // even when updateServicePlaylist returned early.
                    if (played) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No stored playlist is available, so it is rebuilt from the feed.
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                Playlist list = null;
                AudioService player = audioService;
                boolean played = ((player != null)
                        && ( (player.getPlaylist() == null) || (player.getPlaylist().isSamePlaylist(playlist))));

                RepeatMode defaultRepeat = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

                list = Podcast24885_PlaylistManager.getCurrentPlaylist();

                if (list != null)
                {
                    // Same handover as for LOADED but without a save, since the expansion was
                    // asked to save; the spinner stops afterwards.
                    playlist = list;
                    playlist.repeatMode = defaultRepeat;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    if (played) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24885.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String status = intent.getStringExtra(
                         "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status name must match a PlaylistStatus constant, as valueOf throws on
                    // unknown names; only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus performStatus = PlaylistStatus.valueOf(status);
                    switch (performStatus)
                    {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                        } break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
