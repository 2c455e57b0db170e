/*
 * Shows one podcast's episode list in a RecyclerView and lets the user play, stream, download,
 * delete, rewind, share and inspect episodes, or set one as a ringtone, notification or alarm
 * sound. onStart binds AudioService and AudioCacheService and registers four local broadcast
 * receivers; onStop requests a cache save, unbinds both services and unregisters the receivers, so
 * those calls stay paired per start. The playlist is either built on the spot from resource arrays
 * or, when expandable, loaded or expanded by the Podcast24802_PlaylistManager service, whose
 * broadcasts deliver the result to PlaylistManagerReceiver. After each service connects,
 * CacheSyncTask reconciles cache entries with files on storage and with what AudioService is
 * playing, then the adapter is redrawn. Sound-setting requests pass through a write-settings check
 * and a storage permission request, carried across callbacks by pendingRequestCode and
 * pendingItemIndex.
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
 * List of podcast episodes with playback, download and sharing controls.
 */
public class Podcast24802 extends AndromoActivity
        implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
                    PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Static, so one value serves every instance of this activity. It is read only in
     * onCreateItemContextMenu: when false, the Download and Download-and-play entries are left
     * out, while Cancel download and Stream are still offered.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * One gate shared by all instances; shouldShowAds asks it with the key "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    // Context menu groups
    private final static int SET_RINGTONE_MENU_ITEM = 1;
    /**
     * These values are the group ids given to context menu entries, while each entry's item id
     * carries the playlist index, so onContextItemSelected switches on the group and reads the
     * index from the item id. The three sound values (ringtone 1, notification 2, alarm 3) also
     * serve as permission request codes that onRequestPermissionsResult switches on, so they must
     * stay distinct from REQUEST_WRITE_SETTINGS and from each other.
     */
    private final static int SET_NOTIFICATION_MENU_ITEM = 2;
    private final static int SET_ALARM_MENU_ITEM = 3;
    private final static int CONTEXT_GROUP_ITEM_SHARE = 4;
    private final static int CONTEXT_GROUP_ITEM_GET_TRACK_INFO = 6;
    private final static int CONTEXT_GROUP_ITEM_DOWNLOAD_AND_PLAY = 11;
    private final static int CONTEXT_GROUP_ITEM_DOWNLOAD = 12;
    private final static int CONTEXT_GROUP_ITEM_CANCEL_DOWNLOAD = 13;
    private final static int CONTEXT_GROUP_ITEM_STREAM = 14;
    private final static int CONTEXT_GROUP_ITEM_PLAY = 15;
    private final static int CONTEXT_GROUP_ITEM_PAUSE = 16;
    private final static int CONTEXT_GROUP_ITEM_STOP = 17;
    private final static int CONTEXT_GROUP_ITEM_RESET = 18;
    private final static int CONTEXT_GROUP_ITEM_DELETE = 19;

    /**
     * Request code for the system write-settings screen opened by requestSettingsPermission;
     * onActivityResult matches it to continue a pending sound-setting request.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Passed unchanged to AppUtils.getAppName when a share text falls back to the app name;
     * nothing in this class assigns it.
     */
    int appNameResId = -1;

    private AudioService audioService;
    /**
     * audioBound is set in onServiceConnected; audioBinding is raised before bindService so a
     * second onStart cannot bind again while the connection is still pending. onStop clears both
     * after unbinding, and playTrack raises audioBinding again when it has to bind.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    /**
     * Set from the binder in onServiceConnected and nulled in onStop after unbinding. While it is
     * null, download and delete fall back to startService intents, cancel download is skipped, and
     * the context menu shows only its header and Share entry.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * cacheBinding is the same double-bind guard for the cache service that audioBinding is for
     * the audio service.
     */
    private boolean cacheBinding;

    /**
     * The list this screen shows. When the audio service already holds the same playlist, the
     * service's instance replaces this one on connect, so both refer to one object with one
     * current index and playback state.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSyncItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView titleView;
    private String statusText;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private int seekTarget;
    /**
     * Interval for positionUpdater, which re-posts itself on the seek bar every 1000 ms only while
     * the service reports playing.
     */
    private static final int TIMER_RESOLUTION_MILLISECONDS = 1000;

    private boolean needRefresh; // the current native set of buttons includes a refresh button
    private boolean refreshInProgress; // refresh is in progress
    /**
     * Captured in onCreateOptionsMenu only when needRefresh is true, otherwise null; while null,
     * showRefreshProgress cannot expand the action view and instead sets refreshInProgress so the
     * next menu creation does it.
     */
    private MenuItem refreshMenuItem;

    private boolean autoPlayFirst;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when none. It takes
     * precedence over autoPlayFirst and is consumed once, either in refreshList or in
     * onServiceConnected, whichever first finds both the playlist and the audio service present.
     */
    private int autoPlayTrack = -1;

    private int pendingRequestCode = -1;
    /**
     * A sound action and playlist index waiting for a permission outcome; -1 in both means nothing
     * is pending. They bridge requestStoragePermission, requestSettingsPermission,
     * onActivityResult and onRequestPermissionsResult, and each refusal, cancel and completion
     * path resets both.
     */
    private int pendingItemIndex = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the track arrays need expansion by the playlist manager; it decides whether onStop
     * saves and onRestart reloads or re-expands, and it survives recreation through instance
     * state.
     */
    private boolean playlistExpandable;

    /**
     * Each sound group in onContextItemSelected acts only when its flag here is true; shareEnabled
     * also decides whether the context menu offers Share, and shareActionShown whether the toolbar
     * keeps its share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionShown = true;

    /**
     * Bound to the thread that constructs the activity, the main thread; track-info callbacks post
     * their dialog changes through it so removeDialog and showDialog run there whatever thread
     * delivers the result.
     */
    private final Handler uiHandler = new Handler();
    private boolean blinkVisible = false;

    /**
     * The most recent sync task; a new one replaces it on each service connection and on each
     * cache LOADED broadcast for this screen's files, and onStop cancels whichever is current.
     */
    private CacheSyncTask cacheSyncTask;

    private int unsetFlags = -536870913;
    private int unsetSeekPosition = -536870913;
    /**
     * Refreshed from PodcastPreferences.getPlayMode in every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private boolean retainingInstance;
    /**
     * Reused by showShortToast so a quick series of repeat-mode changes updates one toast's text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * True from the moment startTrackInfo shows the info dialog until its OK button or cancel
     * clears it; saved in instance state so the dialog contents are refilled after recreation, and
     * while true onCreate loads the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int GETTING_TRACK_INFO_DIALOG = 3;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    TrackInfoTask trackInfoTask;
    /**
     * The episode whose info is being fetched; it is parcelled under "GettingTrackInfo" so a
     * recreated activity knows a fetch was under way, and it is cleared when the fetch ends, fails
     * or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Uri of the last live stream page whose info could not be parsed, volatile so a write made in
     * the info listener is visible to the thread that later reads it. isNewHtml compares against
     * it so the same page is not downloaded again.
     */
    volatile String lastBadHtml;

    /**
     * Rotation of the default display captured at the end of onCreate; -1 until then or when no
     * display is returned.
     */
    private int initialRotation = -1; // Last rotation value at start


    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is this program's ServiceBinder, whose serviceRef yields the service
            // instance; audioService is tested for null below before any use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist _playlist = audioService.getPlaylist();
                if (_playlist != null && _playlist.size() != 0) {
                    // If the service already holds a non-empty playlist that is the same as this
                    // one, the service's instance is adopted and pushed into the adapter so both
                    // share one current index. A service holding a different non-empty playlist is
                    // left untouched, keeping its playback; only an empty or missing service
                    // playlist is replaced by this one.
                    if (playlist.isSamePlaylist(_playlist)) {
                        playlist = _playlist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(_playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Sync cache service status with actual audio cache and audio service status
                cacheSyncTask = new CacheSyncTask();
                // Both service connections start a sync, so whichever connects second runs it with
                // both services present; without the audio service, doInBackground only fixes file
                // availability, and without the cache service it does nothing.
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit track from the launch intent beats autoPlayFirst; both are cleared
                // after playing so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show "go to current track" now
            // that audioService is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy nulls it.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // loadAndMerge cache cache file if exists
            cacheService.selectCache("audio_cache.dat");
            // selectCache picks the shared "audio_cache.dat" and loadAndMerge then adds this
            // podcast's own file, in that order, both here and in onStart when already bound; a
            // LOADED broadcast naming either file triggers another sync and redraw in
            // AudioCacheServiceReceiver.
            cacheService.loadAndMerge("Podcast24802_cache.dat");

            // If service is active, also make cache active
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                // Marks the audio service active again only when it already holds this playlist;
                // the audio connection does the same when it connects first.
                audioService.setActive(true);
            }

            // Refresh the list to list track status using cache service
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            // The adapter exists only once a playlist was shown; if it is created later,
            // refreshList hands it the cache service at creation.
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // Sync cache service status with actual audio cache and audio service status
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // On disconnect the adapter is given null in place of the lost service.
            cacheBound = false;
            cacheSyncItem = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * For blinking the SeekBar indicator
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the time label between visible and invisible; nothing happens
                // while the label has not been found.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Timer task to display current play time
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                // A position of -1 is passed to the bar, which the progress bar clamps to its
                // minimum, and the label shows "0:00"; any other value moves the bar and is shown
                // through TimeFormatter.format.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);

                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);

                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText("0:00");
                }

                if (audioService.isPlaying()) {
                    // The runnable re-posts itself only while playing, so the updates stop by
                    // themselves after pause or stop and must be posted again to resume.
                    seekBar.postDelayed(positionUpdater, TIMER_RESOLUTION_MILLISECONDS);
                }
            }
        }
    };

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
        return getString(R.string.Podcast24802_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads show only when the shared gate allows them for the key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // cancel(true) also interrupts the task's worker thread; the pending item and service
        // reference are dropped before the base teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on each start so a change made in PodcastPreferences takes effect when the user
        // returns here.
        playerType = PodcastPreferences.getPlayMode(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            // The audio service is bound here but not started; it is started when play, pause,
            // stop, next or previous intents go through startService, and BIND_AUTO_CREATE creates
            // it for the binding if needed.
            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // The cache service is started and then bound, so unbinding in onStop does not by
            // itself destroy it; BIND_IMPORTANT asks the system to treat it as important as this
            // client.
            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            // When the cache is still bound from before, only its files are reloaded, in the same
            // order as in onServiceConnected.
            if (cacheBound && cacheService != null) {
                // loadAndMerge cache cache file if exists
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast24802_cache.dat");
            }
        }

        // Each receiver is created only while its field is null; onStop unregisters it and nulls
        // the field, so each start registers one instance of each. All four go through
        // LocalBroadcastManager, so only broadcasts sent inside this app process arrive.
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
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Create and register audio service receiver
        if (audioServiceReceiver == null) {
            // Playback events are acted on only while the service holds this playlist;
            // AudioServiceReceiver returns early otherwise.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create and register ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create and register playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24802.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24802.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24802.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on restart. After the ad loader is reset, an
        // EXPANDED status rebuilds the list from the resource arrays, a SAVED status reloads the
        // saved file with a maximum age of one day (24*60*60*1000 = 86,400,000 ms), and any other
        // status leaves the list as it is.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24802_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Recording the first fully visible row on every pause lets refreshList scroll back to it
        // later.
        saveListPosition();

        retainingInstance = false;
    }

    private boolean isNewHtml(String html) {
        // True for a non-null uri different from the last one that failed to parse; for example,
        // after page X failed, a new request for X gets an info dialog at once instead of a second
        // download, while a request for page Y downloads normally.
        return (html != null && !html.equals(lastBadHtml));
    }

    @Override
    public void onStop() {
        // The playlist is saved only when expandable and the manager is not already saving or
        // expanding, so a second write of Podcast24802_playlist.json is not started on top of a
        // running one.
        super.onStop();

        // The playlist is saved when expandable and no save or expansion is in progress
        if (playlistExpandable && !Podcast24802_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling stops the background loop at its next isCancelled check and keeps
        // onPostExecute from redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only when bound; the binding flag is cleared too so the next onStart
        // binds afresh.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null); // clear local snapshot copy
        }
        // The save goes through AudioCacheService.requestSaveCache with whatever service reference
        // is held, which is null if the connection never completed; it is issued before unbinding.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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

        // showStatus looks the title view up again on demand after this.
        titleView = null;
        seekBar = null;

        collapseRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework retains state across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);
        // The key "LastBad7Html" must stay identical to the one read in onCreate, as must every
        // other key written here.
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll is read from its view only while it is showing; otherwise no scroll
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        // refreshInProgress is stored under "StartProgressWhenActionReady": after recreation,
        // onCreateOptionsMenu sees it and expands the refresh action once the menu item exists.
        state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set here, because onStart, which follows onCreate, registers every receiver
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24802_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size means adapter content changes do not trigger a relayout of the RecyclerView
        // itself.
        recyclerView.setHasFixedSize(true); // improves performance
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote: the info dialog state and texts, the
            // refresh flags and the status line, which showStatus puts back on screen.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a track-info fetch was in progress, which makes the
            // saved-playlist load below use age 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                showStatus(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When not null, indicates activity was started by user pressing a notification
        Intent intent = getIntent();
        // The extra is -1 when absent, so a plain launch starts nothing; a value of 0 or more
        // plays that index once playlist and audio service are both ready.
        if (intent != null) {
            // Indicates new intent to start a specified track
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Automatic play of the first track stays off; only an explicit AutoPlayTrack starts
        // playback.
        autoPlayFirst = false;

        // When the manager is idle, the activity decides itself whether the arrays need expansion.
        // Expandable lists are loaded from the saved file, with maximum age 0 while a track-info
        // dialog is showing or being fetched and one day (86,400,000 ms) otherwise; the list then
        // arrives through PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED starts an expansion.
        if (!Podcast24802_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24802_track_types, R.array.Podcast24802_track_files);
            if (playlistExpandable) {
                // Playlist requires expansion, load the saved copy
                needRefresh = true;
                long age = showingTrackInfo || gettingTrackInfo ? 0L : 24*60*60*1000L;
                loadPlaylist(age);
            }
            else {
                // Build the playlist directly from the resource arrays
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // A non-expandable list is built synchronously from the four resource arrays of
                // files, titles, descriptions and types, with repeat off and the episode detail
                // class as item class.
                playlistExpander.path = "Podcast24802/podcast_playlist_407387_214224_24802";
                Playlist.PlaylistExpander arraysExpander = playlistExpander.fromResources(this,
                        R.array.Podcast24802_track_files,
                        R.array.Podcast24802_track_titles,
                        R.array.Podcast24802_track_descriptions,
                        R.array.Podcast24802_track_types);
                arraysExpander.source = Playlist.PlaylistSource.MANUAL;
                arraysExpander.shuffleMode = currentShuffleMode();
                arraysExpander.repeatMode = Playlist.RepeatMode.OFF;
                arraysExpander.itemClassName = Podcast24802_Episode.class.getName();

                playlist = arraysExpander.build();
                refreshList(); // also calls restoreScrollPosition() for recycler view
            }
        }
        else {
            // While the manager is still loading or expanding, no playlist is built here; it
            // arrives through the receiver. A fresh instance recomputes the refresh and expandable
            // flags, a restored one keeps its saved values, and a running expansion shows the
            // refresh progress.
            if (savedInstanceState == null) {
                // New instance launched while loading or expansion is still in progress
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24802_track_types, R.array.Podcast24802_track_files);
            }
            if (Podcast24802_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adViewLayout);

        // Capture initial orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        // TRACK_INFO_DIALOG keeps its inflated view in trackInfoView so onPrepareDialog can fill
        // it and onSaveInstanceState can read its scroll; OK and cancel both clear
        // showingTrackInfo so later saves record it as closed.
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds a new one and onPrepareDialog starts a fresh fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG); // can't let the base class handle this
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, the trackInfoShoutcast block and description) shows
        // its heading, line view and text only when its string is non-empty and hides all three
        // with GONE otherwise, so empty sections take no space; the title falls back to
        // track_has_no_title.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artist != null)
                        artist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (album != null)
                        album.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // before layout there is no content height to scroll within.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The fetch is started here, each time the progress dialog is prepared for display,
            // using pendingItem.
            final AudioItem item = pendingItem;
            // If previous task was canceled or completed, create a new task now that dialog is showing
            if (item != null) {
                // Live streams are fetched as a page with Downloader unless that exact uri already
                // failed; a null result records the uri in lastBadHtml and still ends in
                // startTrackInfo, which then shows the item's own title and description.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        final TrackInfoTask.Listener onEnd = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                if (trackInfo == null) {
                                    // remember the page that could not be parsed
                                    lastBadHtml = item.uri;
                                }
                                startTrackInfo(item, trackInfo);
                            }
                        };

                        Downloader task = new Downloader(onEnd);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        // A repeated failed uri skips the download and goes straight to an info
                        // dialog with no stream details.
                        startTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = item;

                    final TrackInfoTask.Listener onEnd = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 trackInfo) {
                            startTrackInfo(item, trackInfo);
                        }
                    };
                    // Asset items read their info through a file descriptor opened on the packaged
                    // asset, whose path is the playlist folder plus the uri: folder "audio" and
                    // uri "a.mp3" give "audio/a.mp3", while a null or empty folder uses "a.mp3" as
                    // is.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(onEnd);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(getAssets().openFd(path));
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // dialog removal, status text and toast are posted to the handler
                            // rather than done inside onPrepareDialog.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        showStatus(item.uri);
                                        Toast.makeText(Podcast24802.this, getString(R.string.track_has_no_info), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other item is treated as remote and RemoteInfoTask fetches from its
                        // uri.
                        RemoteInfoTask task = new RemoteInfoTask(onEnd);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (uiHandler != null) {
                // With no pending item, for instance when the task was already cancelled, the
                // progress dialog is removed through a post rather than directly from
                // onPrepareDialog.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share action is pinned to the toolbar with its own icon when shareActionShown is
        // true and removed otherwise.
        if (shareActionShown) {
            MenuItem share = menu.findItem(R.id.share);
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

        // The refresh entry exists only for expandable playlists. Its item is kept so
        // showRefreshProgress can expand it, and a refresh that started before the menu existed is
        // shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's createOptionsMenu receives the same inflater and menu and decides the
        // return value.
        return super.createOptionsMenu(inflater,menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Go-to-current is visible only when the service holds this playlist and the playlist has
        // a current index other than -1; onServiceConnected invalidates the menu so this runs
        // again once the service is known.
        MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoMenuItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int indexOfCurrent = playlist.getCurrentIndex();
                if (samePlaylist && indexOfCurrent != -1) {
                    enabled = true;
                }
            }
            gotoMenuItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        Intent actionIntent = null;

        switch (item.getItemId()) {
            // A manual refresh saves the list position first, so the rebuilt list scrolls back to
            // it through refreshList.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24802");
                break;
            // The three repeat entries are reported unhandled, and so passed on to the base class,
            // when there is no playlist yet.
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            // The detail screen opens on the service's current index with CLEAR_TOP, and
            // setCurrentPlaylist hands this playlist to the manager before that screen starts.
            case R.id.goto_current_track:
                boolean gotoCurrentItem = false;
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int indexOfCurrent = playlist.getCurrentIndex();
                    if (samePlaylist && indexOfCurrent != -1) {
                        gotoCurrentItem = true;

                        // Start activity with single item, using its index
                        actionIntent = new Intent(this, Podcast24802_Episode.class);
                        actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        actionIntent.putExtra("TRACK_INDEX", indexOfCurrent);
                        Podcast24802_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (!gotoCurrentItem)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Shuffle entries are reported unhandled, so they fall through to the base class.
            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }
            case R.id.share:
                String nowPlaying = "";
                // When the service is active, the share text is listening_to filled with its
                // now-playing title, unless that title is empty or equals no_track, followed by a
                // space and the current item's uri; e.g. title "Ep 1" and uri "ep1.mp3" give
                // listening_to("Ep 1") + " ep1.mp3". Otherwise the playlist's current item goes
                // through buildNowPlayingText, and an empty result falls back to listening_to with
                // the app name.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as a started intent built from its stop action and
                    // class.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.preferences:
                actionIntent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                handled = false;
        }

        if (actionIntent != null)
            startActivity(actionIntent);

        // Unhandled ids go to the base class; handled ones return true without it.
        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View button) {

        Intent actionIntent;

        if (button != null) {

            int itemId = button.getId();

            // Play hands this playlist to the service and starts it with the playlist's current
            // index, or 0 when there is no playlist.
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(actionIntent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24802");
                }
            }
            else if (itemId == R.id.pause) {
                if (audioService != null) {
                    actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
            }
            else if (itemId == R.id.stop) {
                if (audioService != null) {
                    actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
            }
            else if (itemId == R.id.prev) {
                // Previous and next act on the service only when it holds this playlist; otherwise
                // they just move the local current index and redraw without starting playback, and
                // with no playlist they show an error toast.
                if (isPlayingThisPlaylist()) {
                    actionIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (itemId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    actionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (itemId == R.id.indicator_shuffle) {
            }
            else if (itemId == R.id.indicator_repeat) {
                // OFF = none -> ONE_TRACK = one -> ALL_TRACKS = all -> OFF = none -> ...
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Tapping the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and shows a short
                // toast naming the new mode; with no playlist the cycle starts from OFF.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // An item id of -1 carries no playlist index, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        Intent actionIntent = null;
        boolean played = false;

        switch (groupId) {
            // Track info uses two dialogs: the progress dialog shown here starts the fetch for
            // pendingItem when prepared, and its result opens the info dialog.
            case CONTEXT_GROUP_ITEM_GET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case SET_RINGTONE_MENU_ITEM:
                if (ringtoneEnabled) {
                    // Setting a sound first needs system write-settings access; only once that is
                    // granted is the storage permission requested, and the sound is set after
                    // both.
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_RINGTONE_MENU_ITEM, itemId);
                    } else {
                        requestSettingsPermission(SET_RINGTONE_MENU_ITEM, itemId);
                    }
                }
                break;
            case SET_NOTIFICATION_MENU_ITEM:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_NOTIFICATION_MENU_ITEM, itemId);
                    } else {
                        requestSettingsPermission(SET_NOTIFICATION_MENU_ITEM, itemId);
                    }
                }
                break;
            case SET_ALARM_MENU_ITEM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_ALARM_MENU_ITEM, itemId);
                    } else {
                        requestSettingsPermission(SET_ALARM_MENU_ITEM, itemId);
                    }
                }
                break;
            case CONTEXT_GROUP_ITEM_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            actionIntent = sendIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (actionIntent != null)
                        startActivity(actionIntent);
                }
                break;
            case CONTEXT_GROUP_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Each download-and-play gets a fresh request code from RequestCodes,
                        // since the system shares PendingIntents whose intents are equal apart
                        // from extras and whose request codes match.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes as a DOWNLOAD intent carrying the uri, the autoplay flag and
                            // the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pendingIntent);
                            } else {
                                actionIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(actionIntent);
                            }
                            // played triggers one Play analytics event after the switch, also when
                            // only the download has been started.
                            played = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_ITEM_DOWNLOAD:
                // Downloads are not intended for streams
                if (playlist != null) {
                    // Only downloadable items that are not live streams are downloaded; others are
                    // ignored without a message.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            actionIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(actionIntent);
                        } else {
                            cacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_ITEM_CANCEL_DOWNLOAD:
                // Cancel needs a bound cache service; without one the selection is ignored.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and Play both go through playTrack, which seeks to the saved progress when
            // the cache knows one.
            case CONTEXT_GROUP_ITEM_STREAM:
            case CONTEXT_GROUP_ITEM_PLAY:
                playTrack(itemId);
                played = true;
                break;
            case CONTEXT_GROUP_ITEM_PAUSE:
                // Pause and stop act only when the service holds this playlist and the chosen
                // index is its current one; other items are ignored.
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(actionIntent);
                    }
                }
                break;
            case CONTEXT_GROUP_ITEM_STOP:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(actionIntent);
                    }
                }
                break;
            case CONTEXT_GROUP_ITEM_RESET:
                boolean reset = false;
                // Nothing happens without the audio service. Rewind on the current item seeks the
                // service to 0 and zeroes the cached progress; on any other item only the cached
                // progress is zeroed, and only when the cache service is bound. A redraw follows
                // only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_ITEM_DELETE:
                if (playlist != null) {
                    // Delete works with or without a bound cache service, falling back to a DELETE
                    // intent.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            actionIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            startService(actionIntent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to the base class, so menu entries added there still work.
            default:
                return super.onContextItemSelected(item);
        }

        if (played) {
            Analytics.logEvent("Podcast", "Play", "Podcast24802");
        }
        // Any group handled here reports true, even when its action was skipped.
        return true;
    }


    @Override
    protected final void onPositionChanged(int percentage, int byteRate) {
        // -1 is ignored; any other percentage becomes the seek target.
        if (percentage != -1) {
            seekTarget = percentage;
        }
    }

    @Override
    public final void onItemClick(int itemId) {
        // A negative id means no row, so nothing opens.
        if (itemId < 0) {
            return;
        }

        // Start activity with single item, using its index
        Intent actionIntent = new Intent(this, Podcast24802_Episode.class);
        actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        actionIntent.putExtra("TRACK_INDEX", itemId);

        // Make playlist status for detail screen
        Podcast24802_PlaylistManager.setCurrentPlaylist(playlist);

        // The intent is handed to AdLoader.showInterstitial wrapped in IntentLauncher rather than
        // started directly.
        AdLoader.showInterstitial(this, new IntentLauncher(this, actionIntent));

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {

        // The menu is built only for a valid index; otherwise it stays empty.
        if (playlist != null && playlist.isValidIndex(itemId)) {

            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) // service not connected yet, request will be ignored
            {
                // The first branch covers remote downloadable items without a local copy in the
                // cache; local files and already cached or non-downloadable items use the second
                // branch, which also offers Delete.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile() && !cacheService.hasLocalFile(audioItem.uri)) {
                    if (downloadMenuEnabled) {
                        CacheItem.CacheStatus queueStatus;
                        // Download is offered unless the item is already QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING; Download-and-play is also withheld while
                        // STREAMING. For example a STREAMING item shows Download only, while a
                        // NONE item shows both.
                        boolean queueDownload = cacheService != null
                                && (queueStatus = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
                                && queueStatus != CacheItem.CacheStatus.DOWNLOADING
                                && queueStatus != CacheItem.CacheStatus.DOWNLOADED
                                && queueStatus != CacheItem.CacheStatus.PLAYING;
                        if (queueDownload) {
                            CacheItem.CacheStatus itemStatus = cacheService.getStatus(audioItem.uri);
                            if (itemStatus != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_GROUP_ITEM_DOWNLOAD_AND_PLAY, itemId, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_GROUP_ITEM_DOWNLOAD, itemId, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel download appears only during DOWNLOADING, and Stream only when the
                    // status is none of STREAMING, DOWNLOADING, DOWNLOADED or PLAYING.
                    boolean cancelDownloadVisible = cacheService != null && cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (cancelDownloadVisible) {
                        menu.add(CONTEXT_GROUP_ITEM_CANCEL_DOWNLOAD, itemId, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    boolean streamVisible = cacheService != null
                            && (streamStatus = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (streamVisible) {
                        menu.add(CONTEXT_GROUP_ITEM_STREAM, itemId, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause, Stop and Rewind here follow the live service state: Pause while
                    // playing, Stop while playing or paused, and Rewind when the service position
                    // is above 0. For an item that is not current, Rewind appears when the cache
                    // holds saved progress above 0.
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(CONTEXT_GROUP_ITEM_PAUSE, itemId, 0, R.string.audio_context_menu_pause);
                    }

                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_GROUP_ITEM_STOP, itemId, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_GROUP_ITEM_RESET, itemId, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progressSecs = cacheService.getProgress(audioItem.uri);
                        if (progressSecs > 0) {
                            menu.add(CONTEXT_GROUP_ITEM_RESET, itemId, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    // This branch reads the playlist's stored playbackState instead of asking the
                    // service: Play unless the item is current and Playing, Pause when Playing or
                    // Preparing, Stop unless Stopped, and Rewind by the same position or
                    // saved-progress test as above.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_GROUP_ITEM_PLAY, itemId, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_GROUP_ITEM_PAUSE, itemId, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_GROUP_ITEM_STOP, itemId, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0 ) {
                            menu.add(CONTEXT_GROUP_ITEM_RESET, itemId, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        int progressSecs = cacheService.getProgress(audioItem.uri);
                        if (progressSecs > 0) {
                            menu.add(CONTEXT_GROUP_ITEM_RESET, itemId, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only when the cache reports a local file for the uri.
                    if (audioItem != null && cacheService.hasLocalFile(audioItem.uri)) {
                        menu.add(CONTEXT_GROUP_ITEM_DELETE, itemId, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added last when enabled, also when the cache service is not bound.
            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_ITEM_SHARE, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * The request code is the sound constant stored by requestStoragePermission, and the index
     * comes from pendingItemIndex because the result arrives in a separate callback; denial or an
     * empty result array sets nothing. Both pending fields are reset afterwards for every request
     * code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_MENU_ITEM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_MENU_ITEM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_MENU_ITEM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Reconciles cache entries with storage and with the audio service off the main thread; it
     * publishes no progress and returns whether any entry changed, so onPostExecute redraws only
     * then.
     */
    final class CacheSyncTask extends AsyncTask<Void, CacheItem, Boolean> {
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The service is copied to a local first, so onStop nulling the field on the main
            // thread cannot turn it null between the check and the calls below.
            AudioCacheService cacheService = Podcast24802.this.cacheService;
            Boolean changed = false;
            if (playlist != null && cacheService != null) {

                // Without external storage no file counts as found, so every cached entry marked
                // available becomes unavailable and every DOWNLOADED one not marked available is
                // reset to NONE; autoDownload decides whether QUEUED entries are started.
                boolean checkIfFileExists = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, samePlaylist is false and
                    // AudioItem.empty() is compared against, so the current-item update at the end
                    // of the loop is skipped for every item and any entry still PLAYING or
                    // STREAMING becomes STOPPED.
                    AudioItem audioService_currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        // look for each item in cache, change the cache item status based on current playlist and audio service status
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(audioService_currentItem);
                        boolean isCached = cacheService.isCached(uri);
                        if (isCached) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            // An entry marked available whose file has vanished becomes
                            // unavailable; a DOWNLOADED entry not marked available becomes
                            // available if its file exists, or falls back to NONE if it does not.
                            if (cacheItem.available) {
                                boolean foundFile = checkIfFileExists && cachedFileExists(cacheItem.fileName);
                                if (!foundFile) {
                                    cacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean foundFile = checkIfFileExists && cachedFileExists(cacheItem.fileName);
                                if (foundFile) {
                                    cacheService.setAvailable(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // QUEUED entries start downloading when auto download is allowed and
                            // the item is downloadable and not live; PLAYING or STREAMING entries
                            // that are not the service's current item become STOPPED. E.g. after
                            // the service moves from track 2 to track 3, track 2's PLAYING entry
                            // is set to STOPPED here and track 3 is updated just below.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    cacheService.startDownload(audioItem.uri, false);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
                                // was playing, but is not the current item any more
                                cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while it plays,
                        // depending on isStreaming, or PAUSED while paused; other service states
                        // leave the entry unchanged. changed is set on each such pass even when
                        // the status already matched, so a sync while something plays redraws
                        // unless cancelled.
                        if (samePlaylist && isCurrent) {
                            if (audioService.isPlaying()) {
                                CacheItem.CacheStatus status = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                cacheService.setStatus(uri, status);
                                changed = true;
                            } else if (audioService.isPaused()) {
                                CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                                cacheService.setStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the file availability checks run.
                    int itemCount = playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        // look for each item in cache, update availability of downloaded files
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCached = cacheService.isCached(uri);
                        if (isCached) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.available) {
                                boolean foundFile = checkIfFileExists && cachedFileExists(cacheItem.fileName);
                                if (!foundFile) {
                                    cacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean foundFile = checkIfFileExists && cachedFileExists(cacheItem.fileName);
                                if (foundFile) {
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
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skips the redraw after cancellation, when nothing changed, or when the list view is
            // gone.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private boolean cachedFileExists(String filename) {
        AudioCacheService service = cacheService;
        // False for a null or empty name or when no cache service is held; otherwise the service
        // resolves the name to a path, which is checked on disk.
        return service != null && filename != null && filename.length() > 0
                && new File(service.getFilePath(filename)).exists();
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showText) {
        // The mode goes to the service, the playlist and persistent preferences, in that order.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Stored as the enum's name under "REPEAT_MODE" in the private preferences file named by
        // this string, separate from the activity's own preferences that hold the list position;
        // commit writes synchronously.
        SharedPreferences sharedPreferences = this.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) { // this may happen if sharedPreferences can not be retrieved
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Only the indicator path passes text; menu selections pass null and change the mode
        // without a toast.
        if (showText != null && showText.length() > 0) {
            showShortToast(showText);
        }
    }

    private void showShortToast(String showText) {
        if (showText != null && showText.length() > 0) {
            // The toast is made once with empty text and reused, so each call replaces the text of
            // the one toast and shows it again.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(showText);
                toast.show();
            }
        }
    }

    private void showStatus(String status) {
        // The text is kept in statusText so onSaveInstanceState can restore it; the title view is
        // looked up lazily because onStop and playTrack drop it.
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    private void requestStoragePermission(int action, int itemId) {

        // The pending action and index are stored first, since both the rationale dialog and the
        // system permission result need them after this method returns.
        pendingRequestCode = action;
        pendingItemIndex = itemId;

        // Three outcomes: permission missing with a rationale due shows the confirm dialog first;
        // missing without one asks the system directly with the action as request code; already
        // granted applies the sound at once. In both asking paths the sound is applied later in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // showConfirmDialog gives the same listener to both buttons, so which
                        // tells OK (BUTTON_POSITIVE) from Cancel; only OK moves on to the system
                        // request, using the stored pendingRequestCode as request code.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Podcast24802.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed, just request permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            return;
        }

        // Requested permission is already granted, apply ringtone settings!
        switch (action) {
            case SET_RINGTONE_MENU_ITEM:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_MENU_ITEM:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_MENU_ITEM:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The granted path finishes the request here, so nothing stays pending.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void requestSettingsPermission(int action, int itemId) {
        pendingRequestCode = action;
        pendingItemIndex = itemId;
        // Unlike storage, write-settings access is granted on a system settings screen, so this
        // only explains the need and then opens that screen; the outcome is checked in
        // onActivityResult.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri names this app, so the screen opens on its entry.
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        // Started for a result under REQUEST_WRITE_SETTINGS so onActivityResult
                        // can pick up the pending action when the user returns.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted; access is re-checked with canWriteSettings. If granted and
        // an action is still pending, the flow continues with the storage permission; if not, the
        // pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    // Request write external storage permissions before applying ringtone settings
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); below that this returns true without
        // any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and telephony for ringtones only; each failed check shows its own
     * toast and stops. The result of SetRingtoneService comes back as RINGTONE_SET or ERROR
     * broadcasts to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int ringtoneType) {
        // Use set ringer sound service to copy file resource to storage directory, then register as ringtone
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder is sent with the item, as asset paths are relative to it
                    // elsewhere in this class, as in the asset info fetch.
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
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
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is 0, so a device reporting no phone radio returns false; a missing
        // TelephonyManager counts as having telephony.
        return (telephonyManager == null || 0 != telephonyManager.getPhoneType());
    }

    private String soundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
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
                // Only the three RingtoneManager types used in this class are named; any other
                // value throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STATUS_CHANGE redraws the list, DELETED toasts only when the uri belongs to this
            // playlist, LOADED for either cache file re-runs the sync and redraws, and ERROR
            // toasts a non-empty message.
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromURI = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromURI);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromURI = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromURI);
                        if (index != -1) {
                            Toast.makeText(Podcast24802.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    // Only the two files this screen loads matter; a LOADED broadcast for another
                    // cache file is ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast24802_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24802.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives broadcast from audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This receiver ignores every broadcast while the service holds another playlist or no
            // service is bound.
            boolean samePlaylist = isPlayingThisPlaylist();
            if (!samePlaylist) {
                return; // do nothing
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
                // Handle position change, shown using seek bar
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing and is shown both
                    // on the bar and, via TimeFormatter, in the time label.
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Errors from the service replace the status line; a null message leaves it
                // unchanged.
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    showStatus(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24802.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before the field is replaced, so it compares with the
                // old list: true when the service has no playlist or holds one matching the old
                // list, false with no service. Only then is the new list pushed to the service
                // again below.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The loaded list comes from Podcast24802_PlaylistManager.getCurrentPlaylist, not
                // from the intent; it gets repeat OFF and the current shuffle mode, is synced with
                // the service, shown, and saved again.
                Playlist _playlist = Podcast24802_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();

                    savePlaylist(); // save in case it changed since saved previously

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not saved, start expanding and save it
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24802.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, except that the list is not saved here, since
                // expandPlaylist already asked the manager to save after expanding; the refresh
                // spinner is collapsed whether or not a list arrived.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist _playlist = Podcast24802_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                collapseRefreshAction();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24802.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24802.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status string must be a PlaylistStatus name, as valueOf throws
                    // IllegalArgumentException for any other text; only ERROR_EXPANDING has an
                    // effect, collapsing the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    // ---------------------------------------------------------------------------------------------

    /**
     * Carries the current track and playback state of the audio service over to the given playlist
     * and hands the playlist to the service.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist _audioService_playlist = audioService.getPlaylist();
            if (_audioService_playlist != null) {
                Playlist.prepare();
                // When the service's list does not match the current field, newPlaylist must be
                // the same playlist as the service's or nothing is handed over. The service's
                // current track is then located in the new list, keeping the service's index when
                // the item there is the same and otherwise searching by item and then by uri; e.g.
                // if an episode was added at the top, index 3 now holds a different item and the
                // search finds the playing one at 4.
                if (!_audioService_playlist.matches((Object) playlist)) {
                    if (!_audioService_playlist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = _audioService_playlist.getCurrentIndex();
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
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service holds a list, and
                // the new list is handed to the service even when it held none.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Called by handlers for Play buttons in context sensitive menu and list.
     */
    private void playTrack(int index) {

        // The current index is set first, so it changes even when playback cannot start below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item is taken from the adapter, so without an adapter nothing plays.
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // Saved progress from the cache becomes the SEEK_TO extra when it is 0 or more; a
                // negative value adds no extra.
                int seekPos = cacheService.getProgress(item.uri);
                if (seekPos >= 0) {
                    actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
                }
            }
            startService(actionIntent);

            // The title view is dropped so showStatus looks it up again.
            titleView = null;

            // If the service is not yet bound, the same play intent is used to bind, and
            // onServiceConnected runs the usual setup once it connects.
            if (!audioBound) {
                audioBinding = true;
                bindService(actionIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        // With flags 0 an existing PendingIntent with the same request code and an equal intent is
        // returned unchanged, which is why callers pass a fresh code.
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        // The PLAY intent carries the index, the player type, the playlist id when a playlist is
        // given, the manager action prefix, the title when non-empty, and a PendingIntent that
        // starts the manager's load of Podcast24802_playlist.json.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24802_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent loadIntent = Podcast24802_PlaylistManager.createLoadIntent(context, "Podcast24802_playlist.json");
        // Each load PendingIntent gets its own fresh request code from RequestCodes.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with the current playlist and cache service, either of which
        // may still be null; later calls only swap in the playlist and, when bound, the cache.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24802));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        // The scroll is restored from the saved "listIndex" each time the list is refreshed.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, autoplay happens when the service is stopped,
                // or when it is paused on a different playlist; paused on this list or playing
                // anything, it is left alone. autoPlayTrack is consumed either way, while with no
                // service yet it waits for onServiceConnected.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds this playlist, whether it is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Collapses the refresh action view if the menu has one and clears refreshInProgress, so a
     * recreated menu does not reopen it.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24802.PlaylistManager.action.SAVE", null, this, Podcast24802_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24802_playlist.json");
        // The playlist itself is handed over through setCurrentPlaylist; the SAVE intent names
        // only the file.
        Podcast24802_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long ageMilliseconds) {
        Intent actionIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24802.PlaylistManager.action.LOAD", null, this, Podcast24802_PlaylistManager.class);
        actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24802_playlist.json");
        // Replies come back to PlaylistManagerReceiver: PLAYLIST_LOADED adopts the list,
        // PLAYLIST_NOT_LOADED starts an expansion.
        actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        startService(actionIntent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share onClick, so the listener must check which button it got; cancelling
        // the dialog reaches onCancel instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private void startTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Task and pending item are cleared at once, whatever thread calls this, while all dialog
        // work waits for the posted runnable.
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // Stream details are used only for a non-null result that is not the value
                    // TrackInfo2.empty() returns, compared by reference. The title then gains two
                    // line separators and the song title when one exists, e.g. item "Live" and
                    // song "Hymn" give "Live", a blank line and "Hymn"; the details list online
                    // status, current and unique listeners, peak, maximum and bitrate on five
                    // lines.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ?
                                item.title + eol + eol + trackInfo.getSongTitle() : item.title);
                        StringBuilder builder = new StringBuilder();
                        builder.append(getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol);
                        builder.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(eol);
                        builder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(eol);
                        builder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(eol);
                        builder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        trackInfoShoutcast = builder.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections;
                    // the description comes from the playlist item, and the dialog opens scrolled
                    // to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            // text = trackTitle + " (" + trackArtist + ", " + trackAlbum + ", " + trackDate + ") uri"
            String trackTitle = item.title;
            // With a title, the text is the title, optional details in parentheses, a space and
            // the uri, all wrapped in listening_to.
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackDateOrYear = item.date;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasDate = trackDateOrYear != null && trackDateOrYear.length() > 0;
                // Details join with ", " and appear only when present; e.g. title "Grace", no
                // artist, album "Hymns", no date and uri "g.mp3" give "Grace (Hymns) g.mp3". Dates
                // go through DateParser and are shown as a date with abbreviated month.
                if (hasArtist || hasAlbum || hasDate) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasDate) {
                            Date date = DateParser.parse(trackDateOrYear);
                            trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasDate) {
                            Date date = DateParser.parse(trackDateOrYear);
                            trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    else if (hasDate) {
                        Date date = DateParser.parse(trackDateOrYear);
                        trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    trackTitle += ")";
                }
                text = trackTitle;
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
            else {
                // Without a title, the uri alone is used; with neither, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Every result is wrapped in listening_to, even an empty one.
        return getString(R.string.listening_to, text);
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only mounts and removed media return false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshProgress() {
        // If the refresh item exists the spinner opens now; otherwise refreshInProgress stays true
        // so onCreateOptionsMenu opens it once the item is created.
        refreshInProgress = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            refreshInProgress = true;
        }
    }

    private void expandPlaylist() {
        Intent actionIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24802.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24802_PlaylistManager.class);
        // The builder sets only the playlist's path, source, modes and item class; the entries
        // come from the four resource arrays whose ids are sent in the intent, and the built
        // playlist is given to the manager through setCurrentPlaylist before the service starts.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Podcast24802/podcast_playlist_407387_214224_24802";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = currentShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClassName = Podcast24802_Episode.class.getName();
        Podcast24802_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24802_track_files);
        actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24802_track_titles);
        actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24802_track_descriptions);
        actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24802_track_types);

        actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24802_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to save the result to Podcast24802_playlist.json,
        // which is why the PLAYLIST_EXPANDED handler does not save again.
        actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(actionIntent);
        // Progress is shown at once; PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
        showRefreshProgress();
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to the top row when nothing has been saved.
            int scrollPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // Every build and adoption of the playlist in this class takes its shuffle mode from here,
        // which yields SEQUENTIAL.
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

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, reported when no row is fully visible,
            // such as for an empty list, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state name and current track index are saved alongside when
                        // a playlist exists; commit writes synchronously during onPause.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

}
