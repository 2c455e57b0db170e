/*
 * Runs one podcast's episode list screen: it shows the playlist in a RecyclerView, drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads, and reacts to local
 * broadcasts from both services and from Podcast24801_PlaylistManager. onCreate either asks the
 * playlist manager to load the saved JSON playlist or builds the list straight from resource
 * arrays. The manager's replies arrive in PlaylistManagerReceiver, which installs the playlist,
 * aligns it with whatever the player is running and refreshes the adapter. onStart binds both
 * services and registers four receivers, onStop saves, unbinds and unregisters them, and the
 * service connection callbacks start CacheSyncTask to reconcile download state. Row context menus,
 * option items and transport buttons turn user actions into service intents, and a staged
 * permission flow sets a track as a ringtone, notification or alarm sound.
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
import android.content.res.Resources;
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
import java.util.Date;

/**
 * The activity is its own click, context-menu and adapter listener, so PlaylistAdapter rows call
 * straight back into onItemClick and onCreateItemContextMenu. Most state lives in fields shared
 * between the UI thread, the service connection callbacks and CacheSyncTask. Service references
 * are null until the matching onServiceConnected has run, so nearly every path checks them before
 * use.
 */
public class Podcast24801 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
    /**
     * Passed to AppUtils.getAppName to build the fallback share text when no track text could be
     * composed.
     */
    int                                                             defaultTitleId              = -1;
    /**
     * Static, so it holds for every instance of this screen; when false the download and
     * download-and-play entries are left out of row context menus.
     */
    private static boolean                                          showCacheMenuItems          = true;
    /**
     * Remembers a ringtone request (1 ringtone, 2 notification, 3 alarm) while the write-settings
     * screen or the storage permission prompt is open; -1 means nothing is pending, and each
     * outcome resets it.
     */
    private int                                                     pendingRingtoneType         = -1;
    /**
     * Row index paired with pendingRingtoneType; it is consumed by onRequestPermissionsResult and
     * onActivityResult, and -1 means none.
     */
    private int                                                     pendingTrackIndex           = -1;

    /**
     * Static gate consulted by shouldShowAds; one instance is shared by all instances of this
     * screen.
     */
    private static AndromoActivity.AdGate                           adGate                      = new AndromoActivity.AdGate()      ;

    private PlaylistManagerReceiver                                 playlistManagerReceiver;
    private SetRingtoneReceiver                                     setRingtoneReceiver;
    private AudioServiceReceiver                                    audioServiceReceiver;
    private AudioCacheServiceReceiver                               audioCacheServiceReceiver;
    private PlayMode                                              streamMode                  = PlayMode.STREAM;
    private Toast                                                   toast                       = null;
    private int                                                     flagsA                      = -536870913;
    private int                                                     flagsB                      = -536870913;
    protected RecyclerView                                          recyclerView                ;
    protected LinearLayoutManager                                   layoutManager               ;
    private MenuItem                                                refreshMenuItem             ;
    /**
     * Set when the refresh progress should be shown but the refresh menu item does not exist yet;
     * onCreateOptionsMenu checks it and expands the action view then. It is saved across rotation.
     */
    private boolean                                                 startProgressWhenActionReady;
    /**
     * Together with the two flags below, this gates context menu groups 1, 2 and 3; when a flag is
     * false, the matching selection does nothing.
     */
    private boolean                                                 canSetRingtone              = false;
    private boolean                                                 canSetNotification          = false;
    private boolean                                                 canSetAlarm                 = false;
    private boolean                                                 contextShareEnabled         = true;
    private boolean                                                 shareMenuEnabled            = true;
    /**
     * The bound flag is set in onServiceConnected. The binding flag is set before bindService is
     * called, so a second onStart during a pending connection does not bind again. onStop clears
     * both.
     */
    private boolean                                                 audioServiceBound           = false;
    private boolean                                                 audioServiceBinding         = false;
    /**
     * Same bound and binding pair as above, for the cache service connection.
     */
    private boolean                                                 audioCacheBound             = false;
    private boolean                                                 audioCacheBinding           = false;
    private boolean                                                 blinkVisible                = false;
    private Playlist                                                playlist                    ;
    private boolean                                                 playlistExpandable          ;
    private CacheSnapshot                                           adapterItem                 ;
    private TextView                                                trackTitleView              ;
    private SeekBar                                                 seekBar                     ;
    private TextView                                                currentTimeView             ;
    private LocalBroadcastManager                                   localBroadcastManager       ;
    /**
     * Last row reported through onPositionChanged; -1 reports are ignored.
     */
    private int                                                     scrollPosition              ;
    private CacheSyncTask                                           cacheSyncTask               ;
    private View                                                    trackInfoView               ;
	/**
	 * Vertical scroll of the track info dialog's ScrollView, captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog after layout.
	 */
	int                                                             trackInfoScrollY            ;
	/**
	 * The trackInfo strings hold the text shown by dialog 2. They are saved and restored through
	 * the instance state bundle so the dialog can be refilled after a configuration change. An
	 * empty or null value hides that section.
	 */
	String                                                          trackInfoTitle              ;
	String                                                          trackInfoAlbum              ;
	String                                                          trackInfoArtist             ;
	String                                                          trackInfoYear               ;
	String                                                          trackInfoShoutcast          ;
	String                                                          trackInfoDescription        ;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog,
     * saved as "GettingTrackInfo", and cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem                                                       trackInfoItem               ;
    /**
     * The running info fetch; it is cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask                                                   trackInfoTask               ;
    /**
     * URI of the last live stream whose info page was requested, so the same stream is not fetched
     * twice in a row. It is volatile so a write made from a task callback is visible to later
     * reads on any thread.
     */
    volatile String                                                 lastBadHtml                 ;

    /**
     * True while dialog 2 should show content. It is set just before showDialog(2) and cleared by
     * the OK button or by cancelling; onPrepareDialog fills the view only while it is true.
     */
    boolean                                                         showingTrackInfo            ;
    /**
     * Decides whether the refresh item stays in the options menu; it is true for expandable
     * playlists.
     */
    private boolean                                                 needRefreshAction           ;
    /**
     * Asks refreshAdapter or the service connection to start track 0 once both playlist and player
     * are ready; it is consumed once.
     */
    private boolean                                                 autoPlayPending             ;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean                                                 retainingInstance           ;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int                                                     displayRotation             = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is played once when
     * playlist and service are both ready and then reset to -1.
     */
    private int                                                     autoPlayTrack               = -1;
    private AudioCacheService                                       audioCacheService           ;
    private String                                                  statusText                  ;
    /**
     * Self-rescheduling poller for the seek bar and the elapsed-time label. Each run reads the
     * service position and posts itself again 1000 ms later on the seek bar, but only while the
     * service reports playing, so the loop ends by itself on pause or stop. It also ends once
     * onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {@Override public void run() {
        if (audioService != null) {
            if (seekBar != null) {
                int newPosition = audioService.getPosition();
                // -1 from getPosition means there is no position, so the label shows 0:00 instead
                // of a formatted time.
                if (newPosition != -1) {
                    seekBar.setProgress(newPosition);
                    // The time view is looked up lazily because it may not exist yet when the
                    // poller first runs.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(newPosition));
                    }
                } else {
                    seekBar.setProgress(newPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    }};

    private AudioService                                            audioService                ;

    /**
     * Connection to AudioService. On connect it decides who owns the playlist, starts a cache sync
     * and fires any pending auto-play. On disconnect it only clears the bound flag, so
     * audioService keeps its last reference until onDestroy.
     */
    private ServiceConnection                                       audioServiceConnection      = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The service instance is taken from the binder's serviceRef rather than through a
            // remote interface, so this only works for an in-process service.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist runningPlaylist = audioService.getPlaylist();
                // An idle player, with no playlist or an empty one, is handed this screen's
                // playlist and marked active.
                if ( ((runningPlaylist == null) ||
                     (runningPlaylist.size() == 0)) ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // When the player already runs the same playlist, this screen adopts the
                    // player's instance so its current index and playback state match what is
                    // actually playing, and the adapter is repointed at it. A different running
                    // playlist is left untouched.
                    if (playlist.isSamePlaylist(runningPlaylist)) {
                        playlist = runningPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(runningPlaylist);
                        }
                    }
                }

                // A sync runs now because the running track's PLAYING, STREAMING or PAUSED status
                // can only be worked out once audioService is set.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit track index takes priority over the generic pending flag. Both are
                // cleared after use so a later reconnect does not replay. For example,
                // autoPlayTrack 3 plays row 3 and resets it to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override public final void onServiceDisconnected(ComponentName componentName)
        {
            audioServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It selects the shared cache, merges this podcast's cache
     * file into it, gives the adapter the cache and starts a sync. On disconnect the adapter loses
     * its cache so rows stop showing download state.
     */
    private ServiceConnection                                       audioCacheServiceConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            audioCacheBound = true;

            // The shared cache must be selected before the per-podcast file is merged into it; the
            // same pair is repeated in onStart when the service is already bound.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24801_cache.dat");

            // The player is reactivated only when it runs this same playlist.
            if ( (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) ) {
                audioService.setActive(true);
            }

            // Assumes recyclerView was set in onCreate; the adapter needs the cache to draw
            // download status on each row.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            // Syncs again because the merge above can change which tracks count as cached.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override public final void onServiceDisconnected(ComponentName componentName)
        {
            audioCacheBound = false;
            adapterItem = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot)null);
            }
        }
    };

    /**
     * Created with the no-argument constructor, so it posts to the thread that built the activity;
     * the track info code uses it to touch dialogs after the current call returns.
     */
    private final Handler                                           handler                     = new Handler();


    /**
     * Keeps the message in statusText so onSaveInstanceState can carry it across rotation. The
     * title view is looked up lazily and cached; playTrack and onStop clear the cache so the next
     * call finds the view again.
     */
    private void setStatusText(String msg)
    {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    @Override protected final boolean isHomeActivity() {return false;}

    @Override public final String[] getActivityClasses() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Loads the banner into contentAdLayout after the base class has done its own ad loading.
     */
    @Override public final void loadAds() {
        super.loadAds();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    @Override protected final String getActivityType()
    {
        return "Podcast";
    }

    @Override protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24801_activity_title);
    }

    @Override protected final boolean shouldShowAds()
    {
        return adGate.isAllowed(this, "none");
    }

    @Override protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache state of every track in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheSyncTask()
        {
        }

        @Override protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread after doInBackground and redraws every row only when at least one
         * status changed.
         */
        @Override protected final void onPostExecute(Boolean changed)
        {
            if (isCancelled()) {
                return;
            }
            if (changed == true) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Walks every playlist item and reconciles three sources: the cache record, the file on
         * disk and, when a player is bound, the player's state. The field is copied to a local
         * first because onStop can null audioCacheService while this runs. The loop stops early
         * once the task is cancelled.
         */
        @Override protected final Boolean doInBackground(Void... params)
        {
            final AudioCacheService audioCacheService = Podcast24801.this.audioCacheService;
            boolean changed = false;
            if ( (playlist != null) && (audioCacheService != null) ) {
                // When external storage is unavailable, no file can be found, so every item marked
                // available becomes unavailable and every DOWNLOADED item is reset to NONE.
                boolean haveRoot = StorageUtils.isExternalStorageAvailable();
                boolean allowed = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean playlistIsRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, items are compared with an empty item
                    // rather than that playlist's track, so no track here is treated as the
                    // running one.
                    AudioItem runningTrack = (playlistIsRunning ? audioService.getCurrentItem() : AudioItem.empty());
                    final int trackCount = playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isRunningTrack = item.isSameAs(runningTrack);

                        boolean exists = true;
                        if (audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // An available record whose file is gone is marked unavailable. A null
                            // or empty fileName counts as a missing file.
                            if (cacheItem.available) {
                                exists = false;
                                if (haveRoot) {
                                    if (audioCacheService != null) {
                                        if (cacheItem.fileName != null) {
                                            if (cacheItem.fileName.length() > 0) {
                                                String path = audioCacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(path);
                                                exists = file.exists();
                                            }
                                        }
                                    }
                                }
                                if (!exists) {
                                    audioCacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                exists = false;
                                if (haveRoot) {
                                    if (audioCacheService != null) {
                                        if (cacheItem.fileName != null) {
                                            if (cacheItem.fileName.length() > 0) {
                                                String path = audioCacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(path);
                                                exists = file.exists();
                                            }
                                        }
                                    }
                                }

                                if (exists) {
                                    audioCacheService.setAvailable(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued downloads are restarted when downloading is allowed, but only
                            // for remote items that are not live streams.
                            if (allowed && (status == CacheItem.CacheStatus.QUEUED)) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.startDownload(item.uri, false);
                                }
                            } else if ( (status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING) ) {
                                if ( (!playlistIsRunning) || (!isRunningTrack) ) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track then gets the live state: STREAMING or PLAYING while
                        // playing, depending on isStreaming, and PAUSED when paused. Because this
                        // runs after the stale check, the live state wins. It applies whether or
                        // not the item has a cache record.
                        if (playlistIsRunning) {
                            if (isRunningTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file existence checks run; PLAYING and
                    // STREAMING marks are left as they are.
                    final int trackCount = playlist.size();
                    for (int index = 0; index < trackCount; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.available) {
                                boolean exists = false;
                                if (haveRoot) {
                                    if (audioCacheService != null) {
                                        if (cacheItem.fileName != null) {
                                            if (cacheItem.fileName.length() > 0) {
                                                String path = audioCacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(path);
                                                exists = file.exists();
                                            }
                                        }
                                    }
                                }
                                if (!exists) {
                                    audioCacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean exists = false;
                                if (haveRoot) {
                                    if (audioCacheService != null) {
                                        if (cacheItem.fileName != null) {
                                            if (cacheItem.fileName.length() > 0) {
                                                String path = audioCacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(path);
                                                exists = file.exists();
                                            }
                                        }
                                    }
                                }
                                if (exists) {
                                    audioCacheService.setAvailable(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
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
     * Builds an empty playlist shell (path, source, repeat off, episode class), hands it to the
     * playlist manager through the static setCurrentPlaylist, and starts the manager's EXPAND
     * action with the resource array ids of the track data. The answer comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh progress shown here is hidden there.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast24801_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24801/podcast_playlist_407387_214224_24801";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801_Episode";
        Podcast24801_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24801_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24801_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24801_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24801_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24801_playlist.json");
        // Asks the manager to write the expanded result to the same JSON file that loadPlaylist
        // and savePlaylist use.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use and updating it later.
     * It restores the saved scroll row and then fires a pending auto-play. The cache is handed
     * over only when the cache service is bound.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24801));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                // Auto-play starts only when the player is stopped, or paused on another playlist,
                // so a track from this playlist that is already paused is not replaced. The
                // request is cleared whether or not it played. For example, autoPlayTrack 2 with
                // the player paused on this list plays nothing and resets to -1.
                if (autoPlayTrack >= 0) {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    } else if (audioService.isPaused() && !isSameList) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused() && !isSameList) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager and starts its SAVE action for the playlist JSON
     * file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.action.SAVE",
            null, this, Podcast24801_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24801_playlist.json");
        Podcast24801_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the manager's LOAD action. maxAgeMilliSecs is passed to the manager with the file
     * name; a PLAYLIST_NOT_LOADED reply makes PlaylistManagerReceiver expand the playlist afresh.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.action.LOAD",
            null, this, Podcast24801_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24801_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    // Carries the running track and player state over to a freshly loaded playlist.
    private void syncWithRunningPlaylist(Playlist newPlaylist)
    {
        // When the player's playlist is this screen's current one, the index fix-up is skipped.
        // When the player runs an unrelated playlist, the method returns without touching the
        // player. Otherwise the running track is found in the new playlist: first at the same
        // index, then by item equality, then by URI. For example, running index 4 whose item moved
        // to 5 after a refresh ends with current index 5. The player's state is copied over and
        // the new list is handed to the player. A player with no playlist simply receives the new
        // one.
        if (audioService != null && newPlaylist != null) {
            Playlist runningPlaylist = audioService.getPlaylist();
            if (runningPlaylist != null) {
                Playlist.prepare();
                if (!runningPlaylist.matches(playlist)) {
                    if (!runningPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int runningTrackIndex = runningPlaylist.getCurrentIndex();
                    if ( (runningTrackIndex == -1) ||
                         (!AudioItem.areSame(newPlaylist.getItem(runningTrackIndex),
                                                audioService.getCurrentItem())) ) {
                        AudioItem newTrack = audioService.getCurrentItem();
                        if (newTrack != null) {
                            runningTrackIndex = newPlaylist.indexOf(newTrack);
                            if (runningTrackIndex == -1) {
                                runningTrackIndex = newPlaylist.indexOfUri(newTrack.uri);
                            }
                        } else {
                            runningTrackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(runningTrackIndex)) {
                        newPlaylist.setCurrentIndex(runningTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }


    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the new playlist,
     * NOT_LOADED falls back to expanding, and ERROR_EXPANDING ends the refresh progress.
     * PLAYLIST_SAVED is registered but has no branch, so it is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, against the old list. A bound player
                // with no playlist counts as running this list, so the new list is handed to it
                // below.
                boolean playlistIsRunning = audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist otherPlaylist = Podcast24801_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    // Every loaded list gets repeat OFF and the shuffle mode from getShuffleMode,
                    // whatever the file held.
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Order matters: the running state is synced first, so the adapter draws the
                    // right current row, and the save then stores the synced list.
                    syncWithRunningPlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (playlistIsRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsRunning = audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist otherPlaylist = Podcast24801_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncWithRunningPlaylist(playlist);
                    refreshAdapter();
                    // No save here because expandPlaylist already asked the manager to save after
                    // expanding.
                    if (playlistIsRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Hidden even when the manager returned no playlist, so the spinner does not stay
                // up.
                hideRefreshAction();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String result = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
            	if (result != null) {
            		// valueOf throws IllegalArgumentException for a name that is not a
            		// PlaylistStatus constant.
            		PlaylistStatus status = PlaylistStatus.valueOf(result);
            		switch (status) {
            			case ERROR_EXPANDING:
            	            hideRefreshAction();
            				break;
            			default:
            				break;
            		}
            	}
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            // Ringtone results need no update of this screen.
        }
    }

    /**
     * Cache service broadcasts: STATUS_CHANGE redraws the rows, DELETED shows a toast, LOADED
     * resyncs for this screen's cache files and ERROR shows the message. CANCELLED is registered
     * but has no branch, so it is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ( ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)) ||
                        ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) ) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ( (fromUri != null) && (fromUri.length() > 0) ) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ( (fromUri != null) && (fromUri.length() > 0) ) {
                    if (playlist != null) {
                        // Cache broadcasts are shared by every podcast screen, so the toast
                        // appears only when the deleted URI belongs to this playlist.
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast24801.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (fileName != null) {
                    // Only the two files this screen selects and merges trigger a resync; other
                    // podcasts' cache loads are ignored.
                    if ( (fileName.equals("audio_cache.dat")) ||
                         (fileName.equals("Podcast24801_cache.dat"))) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }

                        if (recyclerView != null) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (msg != null) {
                    // Empty messages are dropped rather than shown as a blank toast.
                    if (msg.length() > 0) {
                        Toast.makeText(Podcast24801.this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Player broadcasts are ignored unless the player is running this screen's playlist.
     * NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are registered but have no branch, so they are
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is treated as 0, which shows 0:00.
                    int newPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(newPosition));
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                	// Errors go through setStatusText so they replace the track title and survive
                	// rotation.
                	setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Each tick flips the elapsed-time label between visible and invisible. blinkVisible holds the
     * state to apply on the next tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {@Override public void run() {
        if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    }});

    /**
     * Opens the episode screen for the tapped row. The playlist is passed through the manager's
     * static slot and only the index travels in the intent. CLEAR_TOP reuses an episode screen
     * already on the stack, and the start goes through the interstitial ad helper. Negative
     * positions are ignored.
     */
    @Override public final void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24801_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24801_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override protected final void onPositionChanged(int position, int requestCode)
    {
        if (position != -1) {
            scrollPosition = position;
        }
    }

    /**
     * Dialog 2 is the track info sheet, built once around an inflated view kept in trackInfoView;
     * dialog 3 is the indeterminate progress dialog shown while info is fetched. The content of
     * both is supplied in onPrepareDialog, and other ids go to the base class.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Closing the info sheet by OK or by cancel clears showingTrackInfo, so a
                        // later rotation does not reopen it.
                        @Override public void onClick(DialogInterface di, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                    	@Override public void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
            } break;

            case 3: {
            	ProgressDialog progress = new ProgressDialog(this);
            	dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and drops the pending
                        // item. removeDialog makes the next showDialog(3) build a fresh dialog,
                        // because managed dialogs are otherwise created once and reused.
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            } break;
        }

        if (dialog != null) {
        	return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Called on every showDialog and again when managed dialogs are restored after rotation. For
     * id 2 it fills each section from the trackInfo fields; for id 3 it starts the fetch for
     * trackInfoItem. A restored progress dialog therefore restarts its fetch from the saved item.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Without an active request, or before the view exists, the sheet keeps its old
            // contents.
            if ( (!showingTrackInfo) || (trackInfoView == null) ) {
                return;
            }
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if ( titleView != null ) {
                String text = "";
                if ( (trackInfoTitle == null) || (trackInfoTitle.length() == 0) ) {
                    text = getString(R.string.track_has_no_title);
                } else {
                    text = trackInfoTitle;
                }
                titleView.setText(text);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section follows one rule: the heading, divider line and text are visible only
            // for a non-empty value, and all three become GONE otherwise. showTrackInfo blanks
            // artist, album and year, so those sections hide after a fresh fetch.
            if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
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
            } else {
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
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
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
            } else {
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
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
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
            } else {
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
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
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
            } else {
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
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the new description has been laid out;
                    // scrolling earlier could be clamped by the old content height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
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
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            // Copied to a final local so the callbacks below keep the item even after
            // trackInfoItem is cleared.
            final AudioItem targetItem = trackInfoItem;

            if (targetItem != null) {
            	// Live streams get one download attempt per URI in a row. When the same stream was
            	// the last one tried, the empty info is shown at once without a download.
            	if (targetItem.type.isLiveStream()) {
                    if (isNewBadHtml(targetItem.uri)) {
                        trackInfoItem = targetItem;
                        Downloader downloader = new Downloader(
                            new TrackInfoTask.Listener() {
                                @Override public void onTrackInfo(TrackInfo2 content)
                                {
                                    // The URL is remembered whether or not the page was read, so
                                    // the next request for the same stream skips the download.
                                    lastBadHtml = targetItem.uri;
                                    showTrackInfo(targetItem, TrackInfo2.empty());
                                }
                            }
                        );
                        trackInfoTask = downloader;
                        downloader.execute(targetItem.uri);
                    } else {
                        showTrackInfo(targetItem, TrackInfo2.empty());
                    }
                } else {
                    // Files go through one of two fetchers sharing this callback, which clears
                    // lastBadHtml so a later live stream request downloads again.
                    trackInfoItem = targetItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override public void onTrackInfo(TrackInfo2 newInfo)
                        {
                            lastBadHtml = null;
                            showTrackInfo(targetItem, newInfo);
                        }
                    };
                    if (targetItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = targetItem.uri;
                            // The asset path is the playlist folder joined to the item URI. For
                            // example, folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder uses the URI alone.
                            String assetFoldername = playlist != null ? playlist.folder : null;
                            String assetFilename;
                            if ( (assetFoldername == null) || ("".equals(assetFoldername)) ) {
                                assetFilename = uri;
                            } else {
                            	assetFilename = assetFoldername + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        removeDialog(3);
                                        showAlertDialog(
                                            getString(R.string.getting_track_info_file_error,
                                            targetItem.uri),
                                            null,
                                            null
                                        );
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(targetItem.uri);
                    }
                }
            } else {
                // With no item to fetch, as when a restore lost it, the progress dialog is removed
                // and a generic error is shown.
                if (handler != null) {
                    handler.post(new Runnable(){@Override public void run() {
                        removeDialog(3);
                        showAlertDialog(getString(R.string.getting_track_info_error),
                            null,
                            null
                        );
                    }});
                }
            }

        }
    }

    /**
     * One listener serves both buttons; it tells them apart by the button value it receives (-1
     * positive, -2 negative). A null listener just dismisses the dialog.
     */
    private void showAlertDialog(String msg, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg).
            setPositiveButton(android.R.string.ok, callback).
            setNegativeButton(android.R.string.cancel, callback).
            setOnCancelListener(cancelListener).
            create().
            show();
    }

    /**
     * Clears the fetch state at once, then on the handler removes the progress dialog, turns the
     * result into dialog text and opens dialog 2. The title is the item title, with the song title
     * two line breaks below when the result has one. For example, "Sermon" and "Psalm" give
     * "Sermon", a blank line, then "Psalm".
     */
    private void showTrackInfo(final AudioItem targetItem, final TrackInfo2 newInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable(){@Override public void run() {
                removeDialog(3);
                // Compared by reference with TrackInfo2.empty(). That value means no stream
                // metadata, and the shoutcast section is then hidden.
                if ( (newInfo == null) || (newInfo == TrackInfo2.empty()) ) {
                    trackInfoTitle = targetItem.title;
                    trackInfoShoutcast = "";
                } else {
                    String lineSeparator = System.getProperty("line.separator");
                    StringBuilder sb;
                    sb = new StringBuilder();
                    if (newInfo.getSongTitle().length() > 0) {
                        sb.append(targetItem.title);
                        sb.append(lineSeparator);
                        sb.append(lineSeparator);
                        sb.append(newInfo.getSongTitle());
                        trackInfoTitle = sb.toString();
                    } else {
                        trackInfoTitle = targetItem.title;
                    }

                    // An online value of 0 shows the offline text; any other value shows online.
                    // The listener, peak, max and bitrate lines follow, one per line.
                    int status = newInfo.online;
                    sb = new StringBuilder();
                    sb.append(getString(status == 0 ?
                        R.string.metadata_status_offline :
                        R.string.metadata_status_online));
                    sb.append(lineSeparator);
                    sb.append(getString(R.string.metadata_current_listeners,
                    	newInfo.currentListeners,
                    	newInfo.uniqueListeners));
                    sb.append(lineSeparator);
                    sb.append(getString(R.string.metadata_peak_listeners,
                    	newInfo.peakListeners));
                    sb.append(lineSeparator);
                    sb.append(getString(R.string.metadata_max_listeners,
                    	newInfo.maxListeners));
                    sb.append(lineSeparator);
                    sb.append(getString(R.string.metadata_bitrate,
                    	newInfo.bitrate));
                    trackInfoShoutcast = sb.toString();
                }

                // Cleared so their sections are hidden; only the title, stream data and
                // description come from a fetch.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = targetItem.description;
                // A new result starts at the top of the scroll view.
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);
            }});
        }
    }

    /**
     * Applies the mode to the player and the playlist, stores its enum name under "REPEAT_MODE",
     * and shows the message if one is given. One Toast is reused, so quick repeated taps replace
     * the text rather than queue several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String notificationMessage)
    {
        if (audioService != null) {
        	audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
        	playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newRepeatMode.name());
                prefsEditor.commit();
            }
        }

        if ( (notificationMessage != null) && (notificationMessage.length() > 0) ) {
            if (notificationMessage != null) {
                if (notificationMessage.length() > 0) {
                    if (toast == null) {
                        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    }
                    if (toast != null) {
                        toast.setText(notificationMessage);
                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * If the refresh item exists, its action view is expanded as a progress indicator now.
     * Otherwise the request is recorded and applied by onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        boolean showProgress;

        if (refreshMenuItem != null) {
            showProgress = false;

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            showProgress = true;
        }
        startProgressWhenActionReady = showProgress;
    }

    /**
     * Stores the first fully visible row (-1, when no row is fully visible, becomes 0), the
     * playback state name and the current track index in this activity's preferences, in one
     * commit. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
    	if (layoutManager != null) {
    		int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = firstVisiblePosition == -1 ? 0 : firstVisiblePosition;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
            			prefsEditor.putString("playerState", playlist.playbackState.name());
            			prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();

                }
            }
    	}
    }

    /**
     * Scrolls to the row saved by savePlaybackState, or to row 0 when none is saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Marks the row as current, then plays it through the player. The row's saved cache progress
     * is sent as SEEK_TO so playback resumes there; a progress below 0 sends no seek. Nothing
     * plays when the adapter has no item at that index or no player is bound.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter == null ? null : (AudioItem) adapter.getItem(trackIndex);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent startServiceIntent;
                // The action string and class come from the bound service, so the intent targets
                // the same service this screen is bound to.
                startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                if (audioCacheService != null) {
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    if (progress >= 0) {
                        startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                    }
                }
                startService(startServiceIntent);

                // Forces setStatusText to look the title view up again.
                trackTitleView = null;
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Each caller passes its own request code, because PendingIntents that differ only in their
     * extras would otherwise match and share one instance.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a play intent that carries the track index, the player type, the playlist id, the
     * manager action prefix and an optional title. It also embeds a pending LOAD intent for this
     * podcast's JSON file, made with a fresh request code from RequestCodes.next().
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent result = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24801_PlaylistManager.getActionPrefix());
        if ( (title != null) && (!title.isEmpty()) ) {
            result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent loadIntent = Podcast24801_PlaylistManager.createLoadIntent(context, "Podcast24801_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return result;
    }

    /**
     * Formats share text as "title (album, artist, date) URI", leaving out empty parts, and wraps
     * it in the listening_to string. For example, title "Grace", album "Sunday", artist "Choir"
     * gives "Grace (Sunday, Choir) " followed by the URI. Without a title only the URI is used,
     * and a null item gives an empty text inside the wrapper.
     */
    private String getListeningToText(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ( (title != null) && (title.length() > 0) ) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean showAlbum = ( (album != null) && (album.length() > 0) );
                boolean showArtist = ( (artist != null) && (artist.length() > 0) );
                boolean showYear = ( (year != null) && (year.length() > 0) );

                // The parentheses are added only when at least one of album, artist or date is
                // present.
                if ( (showAlbum) || (showArtist) || (showYear) ) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (showAlbum) {
                        sb.append(album);
                        if (showArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }

                        if (showYear) {
                            sb.append(", ");
                            Date date = DateParser.parse(year);
                            // The raw date string is parsed by DateParser and shown as an
                            // abbreviated date for the device locale.
                            sb.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else {
                        if (showArtist) {
                            sb.append(artist);
                            if (showYear) {
                                sb.append(", ");
                                Date date = DateParser.parse(year);
                                sb.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            }
                        } else {
                            if (showYear) {
                                Date date = DateParser.parse(year);
                                sb.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            }
                        }
                    }

                    sb.append(")");
                    title = sb.toString();
                }

                // title is non-empty at this point, so a space always separates it from the URI.
                text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                if (audioItem.uri != null) {
                    if (audioItem.uri.length() > 0) {
                        text = audioItem.uri;
                    }
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Transport buttons. Play hands the playlist to the player and starts it at the current index,
     * or 0 without a playlist. Pause and stop go straight to the service. Previous and next act on
     * the player only while it runs this playlist; otherwise they just move this list's current
     * row and redraw. The repeat button cycles the repeat mode.
     */
    @Override public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent startServiceIntent;
                startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
                startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(startServiceIntent);

                Analytics.logEvent("Podcast", "Play", "Podcast24801");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent i;
                i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                // With no matching player, previous and next only move the highlighted row, and
                // playback is not started.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent i;
                i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                	playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with a
            // toast. Without a playlist the mode counts as OFF, so the first tap selects
            // ONE_TRACK.
            Playlist.RepeatMode newMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String message;
            switch (newMode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(newMode, message);
                    break;

                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(newMode, message);
                    break;

                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(newMode, message);
                    break;

                default:
                    break;
            }

        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
            	shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                	shuffleMode = audioService.getShuffleMode();
                } else {
                	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * True only when a player is bound, a playlist exists and the player runs the same playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return !(audioService == null ||
                 playlist == null ||
                 (!playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Before Android M writing system settings needs no grant, so true is returned; from M on the
     * system is asked.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Saves the ringtone request, then explains why write-settings access is needed. The positive
     * button opens the system screen for this package with request code 50, whose return is
     * handled in onActivityResult. Any other button or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        showAlertDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
						case -1:
				            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				            intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
				            startActivityForResult(intent, 50);
							break;

						case -2:
						default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
							break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialogInterface) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * On return from the settings screen (code 50), a granted write access continues to the
     * storage permission step with the saved request; otherwise the request is dropped. Other
     * codes fall through to the base class.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ( (pendingRingtoneType != -1) && (pendingTrackIndex != -1) ) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A null URI returns false, so no download starts; so does the URI of the last live stream
     * tried.
     */
    private boolean isNewBadHtml(String uri)
    {
        if (uri == null) {
            return false;
        }
        if (uri.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int sID = 0;
        switch (ringtoneType) {
        	case RingtoneManager.TYPE_RINGTONE:
        		sID = R.string.ringtone;
        		break;

        	case RingtoneManager.TYPE_NOTIFICATION:
        		sID = R.string.notification_sound;
        		break;

        	case RingtoneManager.TYPE_ALARM:
        		sID = R.string.alarm_sound;
        		break;

            default:
            	throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(sID);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists and that the
     * index is valid, then refuses live streams and refuses the ringtone type on devices without
     * telephony. Each failure shows its own toast. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if ( (!isPhoneCapable()) &&
                             (ringtoneType == RingtoneManager.TYPE_RINGTONE) ) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE counts as
     * incapable.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm, and the same value is used as
     * the runtime permission request code so onRequestPermissionsResult can map the answer back.
     * Without storage permission it shows a rationale or asks directly and returns, keeping the
     * pending values. With permission it acts at once and clears them.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex)
    {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showAlertDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                case -1:
                                    ActivityCompat.requestPermissions(Podcast24801.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                                default:
				                case -2:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialogInterface) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
            return;
        }

        switch (requestCode) {
			case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

            default:
				break;
        }
		pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * For codes 1 to 3, the pending track is set only when the first result is a grant. An empty
     * result array, as from an interrupted request, does nothing. The pending values are cleared
     * for every code, and other codes go to the base class.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if ( (grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ( (grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ( (grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Each entry's group id names the action and its item id is the row position, which
     * onContextItemSelected reads back. Remote items without a local file get download and stream
     * entries; everything else gets play controls and delete. Share is added last. Nothing is
     * added when the position is invalid or there is no playlist.
     */
    @Override public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if ( (playlist == null) || (!playlist.isValidIndex(position)) ) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            boolean showCacheControls = false;
            if (audioItem != null) {
                if (audioItem.isRemote()) {
                    if (!audioItem.isLocalFile()) {
                        // Cache controls are offered only for remote URIs that are not local files
                        // and have no downloaded copy.
                        if (!audioCacheService.hasLocalFile(audioItem.uri)) {
                            showCacheControls = true;
                        }
                    }
                }
            }
            if (showCacheControls) {
                if (showCacheMenuItems) {
                    String fromUri = audioItem.uri;
                    boolean canDownload = true;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
                    	// Download is offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED
                    	// or PLAYING. Download-and-play is also held back while STREAMING.
                    	if (status == CacheItem.CacheStatus.QUEUED)             { canDownload = false; }
                    	else if (status == CacheItem.CacheStatus.DOWNLOADING)  { canDownload = false; }
                    	else if (status == CacheItem.CacheStatus.DOWNLOADED)   { canDownload = false; }
                    	else if (status == CacheItem.CacheStatus.PLAYING)      { canDownload = false; }
                    }

                    if (canDownload) {
                        if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                        	contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                String fromUri = audioItem.uri;
                // Cancel appears only while the item is DOWNLOADING.
                boolean canCancel =
                	(audioCacheService != null ?
                	(audioCacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING) : false);
                if (canCancel) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered unless the item is already STREAMING, DOWNLOADING, DOWNLOADED
                // or PLAYING.
                boolean canStream = audioCacheService != null;
                if (canStream) {
                	CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
                	if (status == CacheItem.CacheStatus.STREAMING)         { canStream = false; }
                	else if (status == CacheItem.CacheStatus.DOWNLOADING)  { canStream = false; }
                	else if (status == CacheItem.CacheStatus.DOWNLOADED)   { canStream = false; }
                	else if (status == CacheItem.CacheStatus.PLAYING)      { canStream = false; }
                }
                if (canStream) {
                    contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // Player controls apply only to the row that is current in the playlist the player
                // is running.
                boolean showStop =
                	(audioService == null ?
                	false :
                	(playlist.isSamePlaylist(audioService.getPlaylist()) ?
                	playlist.isCurrentIndex(position) :
                	false));

                if (showStop) {
                    if (audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                }

                // For the active row, rewind depends on the player's live position; for other rows
                // it depends on the progress saved in the cache. Either way a value above 0 is
                // needed.
                if ( (showStop) &&
                     ( (audioService.isPlaying()) ||
                       (audioService.isPaused()) ) ) {
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if ( (audioService != null) &&
                         (audioService.getPosition() > 0) ) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                boolean showControls =
                	(audioService == null ?
                	false :
                	(playlist.isSamePlaylist(audioService.getPlaylist()) ?
                	playlist.isCurrentIndex(position) :
                	false));
                // This branch reads the playlist's recorded playbackState rather than asking the
                // player, so it relies on that state having been copied in by
                // syncWithRunningPlaylist.
                AudioService.PlaybackState status = playlist.playbackState;
                // Play is offered unless this row is both current and Playing. Pause appears while
                // Playing or Preparing, and Stop in any state but Stopped.
                if ( (!showControls) ||
                     (status != AudioService.PlaybackState.Playing) ) {
                    contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (showControls) {
                    if ( (status == AudioService.PlaybackState.Playing) ||
                         (status == AudioService.PlaybackState.Preparing) ) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (status != AudioService.PlaybackState.Stopped) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if ( (audioService != null) &&
                         (audioService.getPosition() > 0) ) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears whenever the cache holds a local file for the item.
                if ( (audioItem != null) && (audioCacheService.hasLocalFile(audioItem.uri)) ) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (contextShareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the row position and the group id the action. An id of -1 and unknown
     * groups go to the base class, and every known group reports the item as handled.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
            	default:
                	handled = super.onContextItemSelected(item);
                	break;

                // Groups 1 to 3 need their flag, then write-settings access, then storage
                // permission, in that order; a missing write access detours through the system
                // settings screen first.
                case 1: {
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
	                        requestRingtonePermission(1, position);
                        } else {
	                        requestWriteSettingsPermission(1, position);
                        }
                    }
                } break;

                case 2: {
                    if (canSetNotification) {
                        if (canWriteSettings()) {
	                        requestRingtonePermission(2, position);
                        } else {
	                        requestWriteSettingsPermission(2, position);
                        }
                    }
                } break;

                case 3: {
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
	                        requestRingtonePermission(3, position);
                        } else {
	                        requestWriteSettingsPermission(3, position);
                        }
                    }
                } break;

                // Shares the row as plain text through ACTION_SEND; a missing playlist or item
                // shows an error toast instead.
                case 4: if (contextShareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = getListeningToText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                } break;

                // Stores the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog for id 3.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                } break;

                // Download-and-play for remote, non-live items. The PendingIntent, made with a
                // fresh request code, is what plays the track after the download. The call goes
                // straight to the cache service when bound, or is sent as a DOWNLOAD intent with
                // AUTOPLAY true when not.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote() &&
                                 (!audioItem.type.isLiveStream()) ) {
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent = buildPlayPendingIntent(this,
                                    playlist,
                                    position,
                                    audioItem.title,
                                    requestCode);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownloadWithAutoplay(audioItem.uri,
                                        	false,
                                        	true,
                                        	pendingIntent);
                                    } else {
                                        Intent startServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                        startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                        startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                        startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(startServiceIntent);
                                    }

                                    Analytics.logEvent("Podcast", "Play", "Podcast24801");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } break;

                // Download-only: the same path as group 11, without the play intent and with
                // AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote() &&
                                 (!audioItem.type.isLiveStream()) ) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false);
                                } else {
                                    Intent startServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                    startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                    startService(startServiceIntent);
                                }
                            }
                        }
                    }
                } break;

                case 13: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                } break;

                // Stream and Play share playTrack; whether the track streams or plays from the
                // cache is up to the service.
                case 14:
                case 15: {
                    playTrack(position);

                    Analytics.logEvent("Podcast", "Play", "Podcast24801");
                } break;

                // Pause and stop act only when this row is the current one of the running
                // playlist; the player is marked active before the command is sent.
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlaying = ( (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            	                  (playlist.isCurrentIndex(position)) );
                            if (isPlaying) {
                                audioService.playerType = 2;
                                audioService.setActive(true);

                                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                    }
                } break;

                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlaying = ( (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            	                  (playlist.isCurrentIndex(position)) );
                            if (isPlaying) {
                                audioService.playerType = 2;
                                audioService.setActive(true);

                                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                    }
                } break;

                // Rewind on the running row seeks the player to 0 and clears the saved progress.
                // On any other row only the saved progress is cleared, which needs the cache
                // service. Rows are redrawn so the progress marks update.
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean progressReset = false;
                            boolean isPlaying = ( (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            	                  (playlist.isCurrentIndex(position)) );
                            if (isPlaying) {
                                audioService.playerType = 2;
                                audioService.setActive(true);

                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                                progressReset = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                    progressReset = true;
                                }
                            }
                            if (progressReset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                } break;

                // Deletes the cached file directly when bound, or through a DELETE intent when
                // not; the resulting DELETED broadcast shows the toast.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent startServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                startService(startServiceIntent);
                            }
                        }
                    }
                } break;

            }
        }
        return handled;
    }

    /**
     * Sets up the list, restores the track-info state and reads the auto-play request, then
     * obtains a playlist. If the manager is already loading or expanding, no second request is
     * made. An expandable list is loaded from its saved file. Otherwise the playlist is built
     * right away from the resource arrays and shown.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24801_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean skipPlaylist = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must stay the same as the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info fetch after rotation marks the playlist load as secondary, which
            // changes the age limit below.
            if (trackInfoItem != null) { skipPlaylist = true; }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setStatusText(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        if (! Podcast24801_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24801_track_types, R.array.Podcast24801_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, the same limit onRestart passes. 0
                // is passed instead while the info dialog or a pending fetch is being restored.
                long maxAgeMilliSecs = ( (! showingTrackInfo) && (! skipPlaylist) ) ?
                                        24 * 60 * 60 * 1000 :
                                        0;
                loadPlaylist(maxAgeMilliSecs);
            } else {
            	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            	expander.path = "Podcast24801/podcast_playlist_407387_214224_24801";
            	expander = expander.fromResources(this, R.array.Podcast24801_track_files, R.array.Podcast24801_track_titles, R.array.Podcast24801_track_descriptions, R.array.Podcast24801_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801_Episode";
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the refresh flags are derived from
                // the resources; after rotation the bundle values restored above are kept.
                needRefreshAction = Playlist.isExpandable(this, R.array.Podcast24801_track_types, R.array.Podcast24801_track_files);playlistExpandable = needRefreshAction;
            }
            // A running expansion gets its progress indicator back; its result arrives through the
            // receiver registered in onStart.
            if (Podcast24801_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Share becomes an always-visible action. The refresh item is kept and remembered only for
     * expandable lists, and a progress request recorded earlier is applied now that the item
     * exists. The base class finishes building the menu.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Go-to-current-track is visible only when the player runs this playlist and it has a current
     * index, the same test its handler uses.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean show = false;
            if (playlist != null && audioService != null) {
            	boolean isRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
            	if ( (isRunning) &&
            		 (trackIndex != -1) ) {
            		show = true;
                }
            }
            gotoCurrentTrackItem.setVisible(show);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            // The scroll row and playback state are saved before expanding, so the rebuilt list
            // can return to them.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                Analytics.logEvent("Podcast", "Refresh", "Podcast24801");
                handled = true;
            } break;

            // While the player is active, the text is its now-playing title (unless it is the
            // no-track text) followed by the current item's URI. Otherwise it is built from this
            // playlist's current item. An empty result falls back to the app name.
            case R.id.share: {
                String shareText = "";
                if ( (audioService != null) && (audioService.isActive()) ) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                shareText = getString(R.string.listening_to, title);
                            }
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                    	int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            shareText = getListeningToText(playlist.getCurrentItem());
                        }
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
            } break;

            // Menu changes to the repeat mode pass no message, so no toast appears.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            } break;

            case R.id.shuffle_mode_on: {
            } break;

            case R.id.shuffle_mode_off: {
            } break;

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
            } break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            } break;

            // Opens the episode screen for the running track, passing the playlist through the
            // manager; otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                Intent intent = null;

                if (playlist != null) {
                    if (audioService != null) {
                    	boolean isRunning = playlist.isSamePlaylist(audioService.getPlaylist());
	                    int trackIndex = playlist.getCurrentIndex();
	                    if ( (isRunning) &&
	                    	 (trackIndex != -1) ) {
	                        intent = new Intent(this, Podcast24801_Episode.class);
	                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                        intent.putExtra("TRACK_INDEX", trackIndex);
	                        Podcast24801_PlaylistManager.setCurrentPlaylist(playlist);
	                    }
	                }
                }

                if (intent != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
            } break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override protected void onUserLeaveHint()
    {
    }

    @Override protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override public Object onRetainCustomNonConfigurationInstance()
    {
    	retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    /**
     * When the screen returns from the background, an expandable playlist is refreshed according
     * to the manager's recorded status: EXPANDED leads to a new expansion, and SAVED leads to a
     * load with a one-day age limit. Ads are reset first.
     */
    @Override protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24801_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(86400000);
    		}
        }
    }

    @Override public void onPause()
    {
        super.onPause();
        // Saved on every pause so the scroll row and track survive even when onStop does not
        // follow.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Saves everything dialog 2 and a pending fetch need. The scroll offset is read from the live
     * dialog view only while it is showing; otherwise the last captured value is not written.
     * trackInfoItem is written only when a fetch is pending, and its presence on restore sets
     * skipPlaylist.
     */
    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) { outState.putParcelable("GettingTrackInfo", trackInfoItem); }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( (showingTrackInfo) &&
        	 (trackInfoView != null) ) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the play mode, binds the player (bound only, with BIND_AUTO_CREATE) and starts and
     * binds the cache service, or reselects and merges the caches if it is already bound. Then it
     * registers the four local receivers. Each registration is guarded by a null check, and onStop
     * unregisters and nulls them, so repeated starts never register twice.
     */
    @Override public void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayMode(this);

        if ( (!audioServiceBound) && (!audioServiceBinding) ) {
            audioServiceBinding = true;

            Intent startServiceIntent;
            startServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if ( (!audioCacheBound) && (!audioCacheBinding) ) {
            audioCacheBinding = true;

            Intent startServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is also started, not only bound, so it keeps running after onStop
            // unbinds.
            startService(startServiceIntent);
            // BIND_IMPORTANT raises the priority of the cache service's process while this screen
            // is bound.
            bindService(startServiceIntent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if ( (audioCacheBound) &&
                    (audioCacheService != null) ) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24801_cache.dat");
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24801.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart in reverse. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the sync, unbinds the player, detaches the cache from the
     * adapter, asks for a cache save and unbinds the cache, then unregisters all receivers and
     * drops cached views.
     */
    @Override public void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
        	if (!Podcast24801_PlaylistManager.isSavingOrExpanding(this)) {
        		savePlaylist();
        	}
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot)null);
        }

        // Runs before the unbind below, while audioCacheService still refers to the bound
        // instance.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            // Nulled after the unbind so later callbacks and CacheSyncTask see no cache service.
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the lazy lookups find fresh views after the screen restarts.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Collapses the refresh progress if the item exists and clears any deferred request, so
     * onCreateOptionsMenu does not show it again.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Cancels a running info fetch and drops the pending item so no callback acts on a destroyed
     * screen, and releases the player reference before the base class tears down.
     */
    @Override public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }
}
