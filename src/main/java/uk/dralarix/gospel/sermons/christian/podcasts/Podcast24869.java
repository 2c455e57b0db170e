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
 * The activity is its own click, item, context-menu and adapter listener; refreshList passes it
 * three times to the PlaylistAdapter constructor, so row taps and long presses come back to
 * onItemClick and onCreateItemContextMenu here.
 */
public class Podcast24869 extends AndromoActivity implements
        View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * The playlist shown in the list. It is replaced as a whole when the manager broadcasts a load
     * or expansion. After onServiceConnected finds that the service holds the same playlist, this
     * field points at the service's own instance, so index and playback state changes made by the
     * service show up here directly.
     */
    private Playlist playlist;

    /**
     * Static, so the value is shared by every instance of this activity; it gates the download and
     * download-and-play entries of the long-press menu.
     */
    private static boolean showDownloadActions = true;

    /**
     * Static gate consulted by shouldShowAds with this activity as context; shared across
     * instances so its decision is not reset when the activity is recreated.
     */
    private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();

    private int lastHeaderColor;

    /**
     * Looked up once in onCreate. Service callbacks, receivers and playTrack read its adapter
     * directly, so it has to be set before any of them can run; onCreate sets it before onStart
     * binds anything.
     */
    protected RecyclerView recyclerView;
    /**
     * Built in onCreate; saveScrollPosition and restoreScrollPosition read and move its first
     * visible row to keep the list position across refreshes and restarts.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * All four receivers are registered with this in-process manager, so only broadcasts sent
     * through LocalBroadcastManager inside this app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers one only when its field is null, and onStop unregisters it and sets the field
     * back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * progressUpdater and the POSITION_CHANGED branch of AudioServiceReceiver both skip their work
     * while this is null; onStop clears it.
     */
    private SeekBar seekBar;
    /**
     * The most recent sync task. A new task replaces this reference when either service connects
     * or a cache file finishes loading, and onStop cancels only the task the field holds at that
     * moment.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Passed as the second argument to AppUtils.getAppName when the share text falls back to a
     * generic listening-to line.
     */
    int lastPosition = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected or refreshList first has both a playlist and the service plays it and
     * resets the field to -1, so the track starts at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * When set and no explicit index is pending, track 0 is played once the service and playlist
     * are both ready; onCreate clears it before any check reads it.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource arrays describe a playlist that the manager service has to expand. It
     * decides whether onCreate loads from file, whether onStop saves, whether onRestart reloads
     * and whether the refresh action exists.
     */
    private boolean playlistExpandable;

    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set, and null again when that
     * method removes the refresh item; showRefreshProgress defers its request through
     * startProgressWhenReady while this is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can expand
     * the refresh action once it has found the item; it is saved in the instance state so the
     * spinner comes back after recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set in onCreate for expandable playlists
     * and restored from the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Reused by setRepeatMode so repeated taps on the repeat indicator replace the text of one
     * toast instead of queuing a new toast per tap.
     */
    private Toast toast = null;

    /**
     * True while the track info dialog (id 2) should be on screen. The trackInfo fields below hold
     * its contents and are written to the instance state, so after recreation onPrepareDialog can
     * fill the rebuilt dialog from them.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Uri of the last live-stream status page whose download failed, set by DownloadCallback and
     * read by isNewBadHtml on the main thread; volatile so the read sees the latest write.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
     * to start the lookup, and saved as GettingTrackInfo so that a lookup interrupted by
     * recreation makes onCreate force a fresh playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * Last text shown by showStatusText, kept so onSaveInstanceState can store it and onCreate can
     * show it again.
     */
    private String statusText;
    /**
     * The running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by startTrackInfoLoad once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Written by onPause and onRetainCustomNonConfigurationInstance.
     */
    private boolean activityPaused;
    /**
     * Which sound type is waiting for permission (one of the PERMISSION_REQUEST codes) and for
     * which track, or -1 for none. The pair outlives the confirm dialog and the system settings
     * screen and is cleared on deny, cancel or a finished result.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Request codes passed to requestPermissions and kept in pendingPermissionRequest. Their
     * values equal the matching menu group ids below, though onContextItemSelected names the
     * request constant explicitly for each group.
     */
    static final int RINGTONE_PERMISSION_REQUEST = 1;
    static final int ALARM_PERMISSION_REQUEST = 3;
    static final int NOTIFICATION_PERMISSION_REQUEST = 2;

    /**
     * Group ids tag each context menu entry with its action, while the entry's item id carries the
     * track index; onContextItemSelected switches on the group and reads the index from the item
     * id.
     */
    static final int RINGTONE_MENU_GROUP = 1;
    static final int ALARM_MENU_GROUP = 3;
    static final int NOTIFICATION_MENU_GROUP = 2;
    static final int SHARE_MENU_GROUP = 4;
    static final int TRACK_INFO_GROUP = 6;
    static final int CONTEXT_PLAY_GROUP = 15;
    static final int CONTEXT_FULL_PLAYER_GROUP = 14;
    static final int CONTEXT_PAUSE_GROUP = 16;
    static final int CONTEXT_STOP_GROUP = 17;
    static final int CONTEXT_REWIND_GROUP = 18;
    static final int CONTEXT_DELETE_GROUP = 19;
    static final int DOWNLOAD_GROUP = 12;
    static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    static final int CONTEXT_CANCEL_DOWNLOAD_GROUP = 13;
    /**
     * Read from the podcast preferences in every onStart, so a change made on the preferences
     * screen is picked up when the activity returns.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * Flipped by currentTimeBlinker on each run, so the time view alternates between visible and
     * invisible.
     */
    private boolean currentTimeVisible;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here
     * (track info results, lookup failures and the no-track notice) run on the UI thread.
     */
    private final Handler handler = new Handler();

    private AudioCacheServiceReceiver audioCacheReceiver;

    private int lastScrollFlags = -536870913;
    private int lastScrollFlags2 = -536870913;

    /**
     * Set when a bind of the audio service has been issued and cleared with serviceBound in
     * onStop, so onStart does not bind a second time while a connection is still on its way.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    /**
     * Obtained through the binder in onServiceConnected. It is cleared in onDestroy and not in
     * onStop, so code that runs between onStop and onDestroy can still read the last service
     * reference.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared in onStop; CacheSyncTask copies it into a
     * local at the start of each background run.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * Set when the cache service is started and bound, so an onStart that comes before the
     * connection does not start and bind it again; onStop clears it together with audioCacheBound.
     */
    private boolean audioCacheStarting;
    /**
     * These flags gate menu handling: the ringtone, alarm and notification groups in
     * onContextItemSelected act only when their flag is set.
     */
    private boolean showRingtoneAction = false;
    private boolean showAlarmAction = false;
    private boolean showNotificationAction = false;
    /**
     * Controls both adding the share entry to the long-press menu and acting on it when chosen.
     */
    private boolean showShareAction = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is shown in the action bar or removed
     * from the options menu.
     */
    private boolean showShareOption = true;
    /**
     * Looked up lazily by showStatusText; cleared in onStop and after each playTrack so the next
     * use looks it up in the current layout.
     */
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Rotation of the default display, recorded in onCreate; stays -1 when the window manager has
     * no default display.
     */
    private int displayRotation = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot trackInfoSource;

    /**
     * Each run flips the current-time view between shown and hidden, so while the blinker keeps
     * running the time flashes; without the view the run does nothing.
     */
    private BlinkTimer currentTimeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    /**
     * Copies the audio service's position into the seek bar and the current-time label, then
     * schedules itself one second later only while the service is playing, so updates stop on
     * their own at pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            // A result of -1 means the service has no position; the seek bar still receives -1 and
            // the label is set to 0:00 instead of a formatted time.
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    // Looked up lazily because the time view may not exist in every layout; a null
                    // result simply skips the label update.
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(seekPosition));
                }
            } else {
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }
            if (audioService.isPlaying()) {
                // Posted on the seek bar's own queue, one second ahead; when isPlaying is false
                // nothing is rescheduled, so a later play has to start the updater again.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Connection for the audio service. On connect it reconciles this activity's playlist with the
     * service's, starts a cache sync and honours a pending auto-play; on disconnect it only
     * records that the binding is gone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef yields the service; the cast assumes
            // the bound service is an AudioService, which matches the intent built in onStart.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this activity's playlist. A service already holding the
                // same playlist keeps it, and its instance replaces this activity's so the adapter
                // shows the service's current index and state. A service holding a different
                // non-empty playlist is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this activity uses in every assignment and in
                    // every intent it sends to the audio service.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Runs a cache sync now that the service can say which track is current, so the
                // row states for playing, streaming and paused are brought up to date.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // A pending auto-play is played here once the service is bound; refreshList
                // handles the same fields when the playlist arrives after the service, and each
                // path resets them so the track starts at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The go-to-current-track item's visibility depends on the service, so the options
            // menu is prepared again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service: it selects and merges the cache files, hands the service
     * to the adapter for download status, and starts a sync; on disconnect the adapter's cache is
     * removed.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            // Selects the shared cache file and merges this podcast's own cache file into it;
            // onStart repeats these two calls on later starts while the service is still bound.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24869_cache.dat");
            // When the audio service already plays this playlist it is marked active again, so
            // share and menu checks that ask isActive see it.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter receives the cache service as its CacheSnapshot and uses it to draw
            // download status per row.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            // A sync after connecting marks records whose files vanished and resumes queued
            // downloads.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Removes the cache from the adapter so rows stop reading from a service that is no
            // longer bound.
            audioCacheBound = false;
            trackInfoSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The cast to CacheSnapshot picks which setCache overload receives the null.
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Builds the AudioService intent that plays trackIndex of list. The title extra is added only
     * when non-empty, the playlist id only when a list is given, and the intent carries a
     * PendingIntent that starts the playlist manager's load of the saved playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist list, int trackIndex, String psbtitle) {
        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (list != null) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", list.id);
        }
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24869_PlaylistManager.getActionPrefix());
        if (psbtitle != null && !psbtitle.isEmpty()) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", psbtitle);
        }
        Intent loadIntent = Podcast24869_PlaylistManager.createLoadIntent(context, "Podcast24869_playlist.json");
        // RequestCodes.next gives this PendingIntent its own request code, so the system does not
        // match it with an earlier PendingIntent built from an equal intent.
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Wraps the play intent for deferred use; DOWNLOAD_AND_PLAY hands the result to the cache
     * service together with the download request.
     */
    static PendingIntent createPlaybackPendingIntent(Context context, Playlist list, int trackIndex, String psbtitle, int requestCode) {
        Intent playIntent = createPlayIntent(context, list, trackIndex, psbtitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Expands the refresh action view as a progress indicator. If the menu is not built yet, the
     * request is stored in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action when it exists and always clears any deferred request, so a
     * later menu build does not show the spinner again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager reads the playlist from the static handoff set by setCurrentPlaylist, so that
     * call has to come before startService; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24869.PlaylistManager.action.SAVE", null, Podcast24869.this, Podcast24869_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24869_playlist.json");
        Podcast24869_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds; onCreate passes 0 when track info is showing or a lookup was
     * pending and one day otherwise, and onRestart passes one day. The manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver start an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24869.PlaylistManager.action.LOAD", null, Podcast24869.this, Podcast24869_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24869_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row after an interstitial ad. Only the index travels
     * in the intent; the playlist goes through the manager's static handoff, and negative
     * positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(Podcast24869.this, Podcast24869_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24869_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(Podcast24869.this, new IntentLauncher(Podcast24869.this, intent));
    }

    /**
     * Builds the long-press menu for one row. Without the cache service only the share entry can
     * appear. A remote track with no local copy gets download, stream, pause, stop, rewind and
     * cancel entries driven by its cache status; any other track gets play, pause, stop and rewind
     * from the playlist's playback state, plus delete when a local copy exists.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // True only when the service holds this playlist and the row is its current track;
                // service-side pause, stop and rewind entries are offered only in that case.
                boolean isThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (track != null && track.isRemote() && !track.isLocalFile() && !audioCacheService.hasLocalFile(track.uri)) {
                    if (showDownloadActions) {
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(track.uri);
                            // No download entries while the track is queued, downloading,
                            // downloaded or playing. Download-and-play is also hidden while it is
                            // streaming, so a streaming track offers only a plain download.
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING) {
                            } else {
                                if (audioCacheService.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING) {
                                    menu.add(DOWNLOAD_AND_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download);
                            }
                        }
                    }
                    // Cancel is offered only while the cache service reports DOWNLOADING for this
                    // uri.
                    if (audioCacheService != null && audioCacheService.getStatus(track.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(CONTEXT_CANCEL_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(track.uri);
                        // The stream entry is hidden while the track is streaming, downloading,
                        // downloaded or playing, since each of those states already has its own
                        // entries.
                        if (status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING) {
                        } else {
                            menu.add(CONTEXT_FULL_PLAYER_GROUP, position, 0, R.string.audio_context_menu_stream);
                        }
                    }
                    if (isThisPlaylist && audioService.isPlaying()) {
                        menu.add(CONTEXT_PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for the current track while it plays or is paused. Rewind needs
                    // a service position above 0 for the current track, or a saved cache progress
                    // above 0 for any other track.
                    if (isThisPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(track.uri) > 0) {
                        menu.add(CONTEXT_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless the row is this playlist's current track and the
                    // playlist's state is Playing.
                    if (!isThisPlaylist || !playlist.isCurrentIndex(position) || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_PLAY_GROUP, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isThisPlaylist && playlist.isCurrentIndex(position)) {
                        // Pause is offered while the current track is Playing or Preparing, and
                        // stop for any state other than Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null) {
                            if (audioService.getPosition() > 0) {
                                menu.add(CONTEXT_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else if (audioCacheService.getProgress(track.uri) > 0) {
                        menu.add(CONTEXT_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (track != null) {
                        // Delete appears only when the cache service has a local file for the uri.
                        if (audioCacheService.hasLocalFile(track.uri)) {
                            menu.add(CONTEXT_DELETE_GROUP, position, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }
            // Share is added for any valid row, whether or not the cache service is bound.
            if (showShareAction) {
                menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * -1 means no header colour, so lastHeaderColor keeps the last one.
     */
    @Override
    protected void applyThemeColors(int headerColor, int accentColor) {
        if (headerColor != -1) {
            lastHeaderColor = headerColor;
        }
    }

    @Override
    protected boolean isHomeActivity() {
        // Not the home screen, as reported to the base activity.
        return false;
    }

    @Override
    public String[] getActivityClasses() {
        // Activity class names from the resource array, returned to the base activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        // Type string reported to the base activity.
        return "Podcast";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast24869_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        // Asks the shared gate whether ads are allowed for this activity.
        return activityHelper.isAllowed(Podcast24869.this, "none");
    }

    @Override
    protected void setContentLayout() {
        // Inflates the audio_main layout; onCreate reads the recycler view from it after the base
        // class has set it.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void loadAds() {
        super.loadAds();
        // Runs the base loading and then fills the banner container in this layout.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the text so onSaveInstanceState can keep it, then shows it in the track title view
     * when the layout has one.
     */
    private void showStatusText(String pbPlayerState) {
        statusText = pbPlayerState;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(pbPlayerState);
        }
    }

    /**
     * Second stage of setting a sound. It stores the request and index, then sets the sound at
     * once when write-external-storage is granted, or asks for it, through a rationale dialog
     * first when the system says one should be shown. A later answer comes back in
     * onRequestPermissionsResult, which reads the stored index.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = trackIndex;
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field rather than the parameter because the
                                // dialog is answered later; the field still holds the request code
                                // set above.
                                ActivityCompat.requestPermissions(Podcast24869.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any other button clears the pending pair, so a late result does
                                // not act on this request.
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held. Example: RINGTONE_PERMISSION_REQUEST with index 4 calls
            // setAsSound(4, TYPE_RINGTONE) immediately and then clears the pending pair.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a back press
     * or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(confirmMessage).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * First stage when the system refuses writes to settings: explains the need in a dialog, then
     * opens the system's manage-write-settings screen for this app's package with request code 50,
     * which onActivityResult checks on return.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        Podcast24869.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    private static boolean isExternalStorageMounted() {
        // Compares the storage state with the literal "mounted", which is the value of
        // Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Name of a sound type for messages; any value other than the three RingtoneManager types
     * throws IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(resId);
    }

    /**
     * Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as lacking telephony;
     * when no manager is available the device is treated as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so the check passes; from API 23
     * the system's canWrite answer decides.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Final stage of setting a sound. It checks storage, playlist, index and track type, then
     * hands the track, the playlist folder and the sound type to SetRingtoneService, whose results
     * arrive as local broadcasts for SetRingtoneReceiver. Live streams are refused for every type,
     * and ringtones are refused on devices without telephony.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        AudioItem track;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                } else {
                    track = null;
                }
                if (track != null) {
                    // A live stream has no file to copy, so it is refused with a message that
                    // names the sound type.
                    if (track.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE
     * in a private preferences file. The toast appears only for a non-empty message, so the
     * options-menu path passes null to change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences pref = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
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

    /**
     * Return from the write-settings screen (request code 50). If writing is now allowed, the
     * remembered request continues to the storage permission stage; otherwise the pending pair is
     * dropped. Every result, including code 50, is also passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    handleStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Saves the list position on each pause so it can be restored after a refresh or restart.
        super.onPause();
        saveScrollPosition();
        activityPaused = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service exists and holds the same playlist as this activity.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Transport buttons. Play, pause and stop go to the service. Previous and next go to the
     * service only while it holds this playlist; otherwise they only move the playlist's current
     * index and redraw the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if(id == R.id.play) {
            if (audioService != null) {
                // The service receives this playlist before the intent, so the track index in the
                // intent refers to this list; a null playlist plays index 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, Podcast24869.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(intent);
                Analytics.logEvent("Podcast", "Play", "Podcast24869");
            }
        } else if(id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.prev) {
            // While the service plays another playlist, previous and next only move the selection
            // in this list without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast24869.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.next) {
            if (isPlayingThisPlaylist()) {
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
                    Toast.makeText(Podcast24869.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.indicator_shuffle) {
        } else if(id == R.id.indicator_repeat) {
            // A null playlist counts as OFF, so the first tap selects ONE_TRACK and the mode goes
            // to the service and preferences.
            Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode) {
                case OFF:
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the track index and the group id the action, as set up in
     * onCreateItemContextMenu. An item id of -1 marks an item this class did not create, so the
     * base class handles it; unknown groups also go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            // Stores the track and shows the progress dialog; onPrepareDialog for id 3 starts the
            // actual lookup from pendingTrackItem.
            case TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            case RINGTONE_MENU_GROUP:
                if (showRingtoneAction) {
                    // Permission chain: write-settings first, then storage, then setAsSound; each
                    // stage keeps the request code and track index in the pending fields.
                    if (canWriteSettings()) {
                        handleStoragePermission(RINGTONE_PERMISSION_REQUEST, trackIndex);
                    } else {
                        requestWriteSettings(RINGTONE_PERMISSION_REQUEST, trackIndex);
                    }
                }
                break;
            case ALARM_MENU_GROUP:
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        handleStoragePermission(ALARM_PERMISSION_REQUEST, trackIndex);
                    } else {
                        requestWriteSettings(ALARM_PERMISSION_REQUEST, trackIndex);
                    }
                }
                break;
            case NOTIFICATION_MENU_GROUP:
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        handleStoragePermission(NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                    } else {
                        requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                    }
                }
                break;
            case SHARE_MENU_GROUP:
                if (showShareAction) {
                    intent = null;
                    String message;
                    String body;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            // The share body is built from the chosen row's track, not from what
                            // the service is playing; an empty body falls back to a generic
                            // listening-to line.
                            body = buildTrackLabel(track);
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to, AppUtils.getAppName(this, lastPosition));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_PLAY_GROUP:
            case CONTEXT_FULL_PLAYER_GROUP:
                // Play and stream both go through playTrack, which also sends any saved progress
                // as the start position.
                playTrack(trackIndex);
                Analytics.logEvent("Podcast", "Play", "Podcast24869");
                break;
            case CONTEXT_PAUSE_GROUP:
                if (audioService != null && playlist != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean positionOk = playlist.isCurrentIndex(trackIndex);
                    // Pause acts only when the chosen row is the current track of the playlist the
                    // service holds.
                    if (isThisPlaylist && positionOk) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, Podcast24869.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_STOP_GROUP:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean positionOk = playlist.isCurrentIndex(trackIndex);
                        // Stop has the same guard as pause: this playlist and its current track.
                        if (isThisPlaylist && positionOk) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null, Podcast24869.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // For the current track the service seeks to 0 and the saved progress is cleared; for
            // any other track only the saved progress is cleared, which needs the cache service.
            // The list is redrawn only when something was reset.
            case CONTEXT_REWIND_GROUP:
                if (audioService != null && playlist != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean positionOk = playlist.isCurrentIndex(trackIndex);
                    boolean rewound = false;
                    if (isThisPlaylist && positionOk) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        rewound = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            rewound = true;
                        }
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DOWNLOAD_AND_PLAY_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Live streams and local tracks are not downloaded; for them the entry
                        // does nothing.
                        if (track.isRemote() && !track.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            // The play intent is handed to the cache service with the download, so
                            // the service can start playback when it chooses; without a bound
                            // cache service the same request goes out as a DOWNLOAD intent with
                            // the AUTOPLAY extras.
                            PendingIntent pending = createPlaybackPendingIntent(this, playlist, trackIndex, track.title, requestCode);
                            if (pending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownloadWithAutoplay(track.uri, false, true, pending);
                                } else {
                                    // Started with the application context so the request does not
                                    // depend on this activity's lifetime.
                                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }
                                Analytics.logEvent("Podcast", "Play", "Podcast24869");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (track.isRemote() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Same download without autoplay, sent directly to the bound
                                // service or as an intent.
                                audioCacheService.startDownload(track.uri, false);
                            } else {
                                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_CANCEL_DOWNLOAD_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Cancelling needs the bound cache service; without it the entry does
                        // nothing.
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case CONTEXT_DELETE_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (audioCacheService != null) {
                            // Deleting uses the bound service when present; otherwise a DELETE
                            // intent starts the cache service to do it.
                            audioCacheService.deleteItem(track.uri);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Shared end point of every info lookup. It clears the pending task and track at once, so a
     * recreation after this point does not restart the lookup, then posts to the main thread to
     * remove the progress dialog, fill the trackInfo fields and show dialog 2.
     */
    private void startTrackInfoLoad(final AudioItem track, final TrackInfo2 info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String line;
                    // TrackInfo2.empty() is compared by identity, so a result counts as empty only
                    // when it is that same object or null; then only the title and description are
                    // shown.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = track.title;
                        line = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: track title "Episode 5" with song title "Hymn" gives
                            // "Episode 5", two line separators, then "Hymn".
                            trackInfoTitle = track.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // The status block lists online state, current and unique listeners, peak
                        // and maximum listeners and bitrate, one line each, joined by the platform
                        // line separator.
                        line = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        line = line + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        line = line + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        line = line + getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        line = line + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = line;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A new result opens the description at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from the uri of the last failed status page;
     * onPrepareDialog uses it to skip a download already known to fail.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds share text: the title, then a bracketed list of artist, album and formatted date
     * where present, then the uri, all wrapped in the listening_to string. Without a title only
     * the uri is used, and a null track gives the wrapped empty string. Example: title "Sermon",
     * no artist, album "Psalms" and a date give "Sermon (Psalms, date) uri".
     */
    private String buildTrackLabel(AudioItem track) {
        String label = "";
        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                label = track.title;
                String artist = track.artist;
                String album = track.album;
                String year = track.date;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of artist, album or date is
                // non-empty, and its entries are separated by commas.
                if (haveArtist || haveAlbum || haveYear) {
                    label = label + " (";
                    if (haveArtist) {
                        label = label + artist;
                        if (haveAlbum) {
                            label = label + ", " + album;
                        }
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            // The date is shown as a date only, with month and weekday names
                            // abbreviated.
                            label = label + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        label = label + album;
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            label = label + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        Date date = DateParser.parse(year);
                        label = label + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    label = label + ")";
                }
                if (label.length() > 0) {
                    label = label + " ";
                }
                label = label + track.uri;
            } else if (track.uri != null && track.uri.length() > 0) {
                label = track.uri;
            }
        }
        label = getString(R.string.listening_to, label);
        return label;
    }

    /**
     * Sets up the list, restores track-info and refresh state, then gets the playlist one of two
     * ways. If the manager service is idle, an expandable playlist is requested from the saved
     * file, while a fixed one is built from the resource arrays and shown at once. If the manager
     * is busy, only the refresh flags and spinner are restored and the playlist arrives later by
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24869_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row sizes do not change the recycler's own size, so layout passes after adapter changes
        // stay cheap.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean load7job = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup was still pending at recreation, so load7job makes the load below use a max
            // age of 0.
            if (pendingTrackItem != null) {
                load7job = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is put back on screen at once, not only kept in the field.
            if (statusText != null) {
                showStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra, so nothing plays automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromnotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        boolean started = Podcast24869_PlaylistManager.isLoadingOrExpanding(this);
        if (!started) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24869_track_types, R.array.Podcast24869_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge 0 when track info is showing or a lookup was pending, otherwise one day
                // (DateUtils.DAY_IN_MILLIS).
                loadPlaylist(showingTrackInfo || load7job ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A fixed playlist is built here from the four resource arrays with manual source,
                // the fixed shuffle mode, repeat off and the episode class name, and is shown at
                // once by refreshList.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast24869/podcast_playlist_407387_214224_24869";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Podcast24869_track_files, R.array.Podcast24869_track_titles, R.array.Podcast24869_track_descriptions, R.array.Podcast24869_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24869_Episode";
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Only a fresh start computes the flags; after recreation they come from the saved
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24869_track_types, R.array.Podcast24869_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way shows its progress now; the result arrives through
            // PlaylistManagerReceiver.
            if (Podcast24869_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track info dialog; its view is kept in trackInfoView so onPrepareDialog can
     * fill it each time it is shown. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the running lookup. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so a closed dialog is not
                        // reopened after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the managed instance, so the next
                            // showDialog(3) creates a fresh one and onPrepareDialog starts a new
                            // lookup.
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items according to the
     * flags, and replays a deferred refresh spinner once the refresh item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always sits in the action bar with
                // its own icon.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The item is stored so later show and hide calls can expand and collapse it as a
            // progress indicator.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends with the base activity's own menu step and returns its result.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so it does not deliver a result to a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items. Shuffle items, repeat items without a playlist and unknown
     * ids count as unhandled and go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    // Opening the current track needs the service to hold this playlist and a
                    // current index other than -1; otherwise a no-current-track toast appears.
                    if (isThisPlaylist && trackIndex != -1) {
                        Intent intent = new Intent(Podcast24869.this, Podcast24869_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast24869_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(Podcast24869.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast24869.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.share: {
                String message = "";
                // Prefers what the active service is playing: its now-playing text unless it
                // equals the no-track placeholder, then the current item's uri. Otherwise the
                // list's current track is used, and failing both a generic listening-to line with
                // the app name.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message = message + currentTrack.uri;
                    }
                } else if (playlist == null || playlist.getCurrentIndex() == -1) {
                } else {
                    AudioItem track = playlist.getCurrentItem();
                    message = buildTrackLabel(track);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, lastPosition));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;
            }
            case R.id.stop:
                Intent stopIntent;
                if (audioService != null) {
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            // The scroll position is saved first so refreshList can restore it after the expanded
            // playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24869");
                break;
            case R.id.preferences:
                // Opens the podcast preferences; onStart reads the play mode again on return.
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * For dialog 2 it fills each section from the trackInfo fields and hides heading, divider and
     * text of any empty section. For dialog 3 it starts the lookup for pendingTrackItem: live
     * streams fetch a status page unless that uri failed last time, assets are read from the app's
     * assets under the playlist folder, and other tracks are fetched remotely. Each path ends in
     * startTrackInfoLoad.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title is replaced by the no-title string, so the title line is
                        // never left blank.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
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
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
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
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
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
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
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
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has been laid out
                            // and the ScrollView knows its content height, putting the description
                            // back at the saved offset.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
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
            }
        } else if (id == 3) {
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A uri that failed before skips the download, and the dialog shows the title
                    // and description without a status block.
                    if (isNewBadHtml(track.uri)) {
                        pendingTrackItem = track;
                        DownloadCallback callback = new DownloadCallback(Podcast24869.this, track);
                        Downloader downloader = new Downloader(callback);
                        pendingTask = downloader;
                        downloader.execute(track.uri);
                        return;
                    }
                    startTrackInfoLoad(track, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = track;
                InfoCallback callback = new InfoCallback(Podcast24869.this, track);
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;
                    try {
                        String url = track.uri;
                        if (playlist != null && playlist.folder != null) {
                            if (!"".equals(playlist.folder)) {
                                // Example: folder "f" and uri "a.mp3" open asset "f/a.mp3"; a null
                                // or empty folder leaves the uri as it is.
                                url = playlist.folder + '/' + url;
                            }
                        }
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor; that path still ends with the dialog showing empty info
                        // through TrackInfoFailure.
                        AssetFileDescriptor assetFd = getAssets().openFd(url);
                        assetTask.execute(assetFd);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFailure(Podcast24869.this, track));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                pendingTask = remoteTask;
                remoteTask.execute(track.uri);
                return;
            }
            // With no pending track, the progress dialog is removed and a could-not-get-item toast
            // is shown.
            if (handler != null) {
                handler.post(new NoTrackRunnable(Podcast24869.this));
            }
        }
    }

    /**
     * The go-to-current-track item is visible only when the service holds this playlist and that
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1;
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The result carries only the request code, so the track comes from the stored
     * pendingPermissionIndex. Denied or empty results do nothing, unknown codes go to the base
     * class, and in every case the pending pair is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ringtoneType = -1;
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, ringtoneType);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, ringtoneType);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Restoring is done in onCreate from the same bundle; this only calls the base class.
        super.onRestoreInstanceState(state);
    }

    /**
     * Back from the background with an expandable playlist: if the manager's saved status is
     * EXPANDED the playlist is expanded again, and if it is SAVED it is reloaded with a one-day
     * max age. Ad state is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24869_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending track is saved only while a lookup runs, so onCreate can tell whether to
        // force a fresh load.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so the description reopens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent, and starts then binds the cache service, each
     * at most once per bound period. When the cache is already bound it reselects and merges the
     * cache files instead. Then each receiver is registered if its field is still null.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayMode(Podcast24869.this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheStarting) {
            audioCacheStarting = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // Starting the cache service before binding keeps it running after onStop unbinds it,
            // and BIND_IMPORTANT raises its priority while bound.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (audioCacheBound) {
                if (audioCacheService != null) {
                    audioCacheService.selectCache("audio_cache.dat");
                    audioCacheService.loadAndMerge("Podcast24869_cache.dat");
                }
            }
        }
        if (audioCacheReceiver == null) {
            // The cache receiver listens for download, status, delete, load, cancel and error
            // broadcasts from the cache service.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter serviceFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // The playlist receiver listens for the manager's loaded, not-loaded, saved, expanded
            // and error broadcasts for this podcast.
            IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24869.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24869.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24869.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, stops the sync task, unbinds both services, detaches the cache from the adapter,
     * asks for the cache to be saved and unregisters all four receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean started = Podcast24869_PlaylistManager.isSavingOrExpanding(this);
            if (!started) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Both flags are cleared so the next onStart binds again.
            serviceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter drops the cache before the service is unbound below, so rows do not read
            // from an unbound service.
            adapter.setCache((CacheSnapshot) null);
        }
        // Called while audioCacheService still holds the service, since the field is set to null a
        // few lines below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarting = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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
        titleView = null;
        seekBar = null;
        // Collapses any refresh spinner and clears the deferred request, so a stale spinner is not
        // shown after the restart.
        hideRefreshProgress();
    }

    /**
     * Creates the adapter on first use or gives the current playlist and cache to the existing
     * one, restores the saved scroll position, then runs a pending auto-play if the service is
     * there. Auto-play starts only when the service is stopped, or paused on another playlist, so
     * a paused track of this playlist or anything playing is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24869);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter podcastAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (podcastAdapter != null) {
                podcastAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    podcastAdapter.setCache(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        // Returning here leaves autoPlayTrack set, so onServiceConnected can still play it once
        // the service binds.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                playTrack(autoPlayTrack);
            }
            // The request is consumed even when playback was not started because the service was
            // busy.
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private void restoreScrollPosition() {
        // listIndex defaults to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int first = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(first);
            }
        }
    }

    /**
     * Called when the activity is about to be recreated for a configuration change; the base
     * result is returned unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), under
     * listIndex in this activity's preferences, together with the playlist's playback state name
     * and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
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
     * Marks the track current, sends a play intent with its index and, when the cache service has
     * one, its saved progress as SEEK_TO, then binds if not yet bound. Without a matching adapter
     * item or a service, only the current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast24869.this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int seekTime = audioCacheService.getProgress(track.uri);
                // Only a negative saved progress is left out, so a progress of 0 still starts the
                // track from the beginning explicitly.
                if (seekTime >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTime);
                }
            }
            startService(intent);
            // Cleared so the next status update looks the title view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // Binding with the same intent lets onServiceConnected reconcile the playlist when
                // playback was started before the service was bound.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds an empty template playlist with fixed path, source, modes and episode class, hands it
     * to the manager through setCurrentPlaylist and asks it to expand from the four resource
     * arrays and save to the playlist file afterwards. The result returns as PLAYLIST_EXPANDED or
     * ERROR, and the refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24869.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24869_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24869/podcast_playlist_407387_214224_24869";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24869_Episode";
        Podcast24869_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24869_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24869_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24869_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24869_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24869_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    // The shuffle mode is fixed to sequential, so the fallbacks below are never taken.
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    // Hands a newly loaded playlist to the audio service, keeping the track the service is playing.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Without both a service and a new playlist nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the shown one but is the same list as
                // the new one, the playing track is located in the new list: by the service's
                // index if the item there is the same, else by item, else by uri. Example: the
                // service plays index 3, the new list gained one episode in front, so index 3
                // holds a different item and indexOf finds it at 4.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A different playlist altogether is left with the service unchanged.
                        return;
                    }
                    int playing = servicePlaylist.getCurrentIndex();
                    if (playing == -1 || !AudioItem.areSame(newPlaylist.getItem(playing), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            playing = newPlaylist.indexOf(currentTrack);
                            if (playing == -1) {
                                playing = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            playing = -1;
                        }
                    }
                    // The index is applied only when valid, so a track missing from the new list
                    // leaves its current index as it is.
                    if (newPlaylist.isValidIndex(playing)) {
                        newPlaylist.setCurrentIndex(playing);
                    }
                }
                // The service's playback state is copied so rows draw play and pause correctly for
                // the new list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both take the manager's current playlist,
     * force repeat OFF and the fixed shuffle mode, attach it to the service and refresh the list;
     * LOADED also saves it. NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isThisPlaylist = true;
                // Computed against the old playlist before it is replaced: true when the service
                // holds no playlist or the same one, false when there is no service or a different
                // playlist.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isThisPlaylist = false;
                }
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = currentShuffleMode();
                Playlist p = Podcast24869_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    // Saving right after loading passes the adopted playlist back to the manager
                    // through its static handoff.
                    savePlaylist();
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24869.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isThisPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isThisPlaylist = false;
                }
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = currentShuffleMode();
                Playlist p = Podcast24869_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24869.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24869.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf needs the exact enum name; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings cache records in line with the files on disk and with what the
     * service is playing, returning whether anything changed so the list is redrawn on the main
     * thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            // A local copy, so the loop keeps one reference even if onStop clears the field while
            // it runs.
            AudioCacheService audioCacheService = Podcast24869.this.audioCacheService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean isConnected = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist AudioItem.empty() is compared instead, so isSameAs
                    // against it marks no row as current.
                    AudioItem currentTrack = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String fromUri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if (audioCacheService.isCached(fromUri)) {
                                CacheItem fileInfo = audioCacheService.getItem(fromUri);
                                // Available records whose file is gone become unavailable;
                                // DOWNLOADED records not marked available become available when
                                // the file exists, or are reset to NONE when it does not.
                                if (fileInfo.available) {
                                    boolean localExists = storageAvailable && audioCacheService != null && fileInfo.fileName != null && fileInfo.fileName.length() > 0 && new File(audioCacheService.getFilePath(fileInfo.fileName)).exists();
                                    if (!localExists) {
                                        audioCacheService.setAvailable(fromUri, false);
                                        changed = true;
                                    }
                                } else if (fileInfo.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean localExists = storageAvailable && audioCacheService != null && fileInfo.fileName != null && fileInfo.fileName.length() > 0 && new File(audioCacheService.getFilePath(fileInfo.fileName)).exists();
                                    if (localExists) {
                                        audioCacheService.setAvailable(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = fileInfo.status;
                                // Queued downloads are restarted only when downloads are allowed,
                                // and only for remote tracks that are not live streams.
                                if (isConnected && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        audioCacheService.startDownload(track.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!isThisPlaylist || !isCurrentTrack) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it untouched.
                            if (isThisPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run: play states are left alone and
                    // queued downloads are not resumed.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String fromUri = track.uri;
                            if (audioCacheService.isCached(fromUri)) {
                                CacheItem fileInfo = audioCacheService.getItem(fromUri);
                                if (fileInfo.available) {
                                    boolean localExists = storageAvailable && audioCacheService != null && fileInfo.fileName != null && fileInfo.fileName.length() > 0 && new File(audioCacheService.getFilePath(fileInfo.fileName)).exists();
                                    if (localExists) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(fromUri, false);
                                } else if (fileInfo.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean localExists = storageAvailable && audioCacheService != null && fileInfo.fileName != null && fileInfo.fileName.length() > 0 && new File(audioCacheService.getFilePath(fileInfo.fileName)).exists();
                                    if (localExists) {
                                        audioCacheService.setAvailable(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    continue;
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
        protected void onPostExecute(Boolean changed) {
            // A cancelled task or an unchanged cache does not redraw the list.
            if (!isCancelled() && changed && recyclerView != null) {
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

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes redraw the
     * list, position updates move the seek bar and time label, and errors become status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerTypeCode = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A position broadcast without the extra moves the seek bar to 0.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (error != null) {
                    showStatusText(error);
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the list, deletions of this
     * playlist's tracks show a toast, a loaded cache file used here starts a new sync, and errors
     * with text show a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // The toast appears only when the deleted uri belongs to this playlist.
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast24869.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this activity selects and merges trigger a resync.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24869_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast24869.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Gets a live stream's status page for the track info dialog. A page that could not be had or
     * read (ERROR_DOWNLOAD, ERROR_PAGE) is kept in lastBadHtml, so isNewBadHtml skips it next time.
     */
    static final class DownloadCallback implements Downloader.DownloadListener2 {

        private final Podcast24869 outer;
        private final AudioItem item;

        DownloadCallback(Podcast24869 owner, AudioItem audioItem) {
            outer = owner;
            item = audioItem;
        }

        @Override
        public final void onError(String uri, int errorCode) {
            // Any other error code leaves lastBadHtml unchanged, so that uri is tried again next
            // time.
            if (errorCode == Downloader.ERROR_PAGE || errorCode == Downloader.ERROR_DOWNLOAD) {
                outer.lastBadHtml = uri;
            }
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            // The result goes to startTrackInfoLoad, which posts its UI work to the activity's
            // handler.
            outer.startTrackInfoLoad(item, trackInfo);
        }
    }

    /**
     * Gets the tags of an asset or a remote file for the track info dialog.
     */
    static final class InfoCallback implements TrackInfoTask.Listener {

        private final Podcast24869 outer;
        private final AudioItem item;

        InfoCallback(Podcast24869 owner, AudioItem audioItem) {
            outer = owner;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            // Asset and remote results take the same path as live-stream results.
            outer.startTrackInfoLoad(item, trackInfo);
        }
    }

    /**
     * Posted when an asset cannot be opened; shows the dialog with empty info so the title and
     * description still appear.
     */
    static final class TrackInfoFailure implements Runnable {

        private final Podcast24869 outer;
        private final AudioItem item;

        TrackInfoFailure(Podcast24869 owner, AudioItem audioItem) {
            outer = owner;
            item = audioItem;
        }

        @Override
        public final void run() {
            // TrackInfo2.empty() is the same object that startTrackInfoLoad compares by identity,
            // so the status block is left out.
            outer.startTrackInfoLoad(item, TrackInfo2.empty());
        }
    }

    /**
     * Posted when there is no item to look up: removes the progress dialog and says so.
     */
    static final class NoTrackRunnable implements Runnable {

        private final Podcast24869 outer;

        NoTrackRunnable(Podcast24869 owner) {
            outer = owner;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }
}
