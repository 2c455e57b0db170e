/*
 * Shows one podcast's episode list in a RecyclerView and controls playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or loaded and expanded in the background by
 * Podcast24822_PlaylistManager. That manager reports back through local broadcasts, and
 * PlaylistManagerReceiver adopts the result and syncs it with the player. onStart binds both
 * services and registers four receivers; onStop saves the playlist, cancels the refresh task,
 * unbinds and unregisters, so the binding and registration flags must stay paired with those
 * calls. Long-pressing a row opens a context menu whose group id picks the action and whose item
 * id carries the row position. Ringtone actions pass through a write-settings and a storage
 * permission step, which remember their target in pendingRequestCode and pendingItemIndex.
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
 * Implements the adapter's click, context-menu and cache listener interfaces, so refreshList can
 * pass this activity three times to the PlaylistAdapter constructor. Row clicks, long presses and
 * cache callbacks therefore all arrive back in this class.
 */
public class Podcast24822 extends AndromoActivity
    implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
    PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
    /**
     * Returned by getActivityType as the category name reported to the base activity.
     */
    private static final String EVENT_PREFIX = "Podcast";

    // Dialog IDs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while a track info lookup runs. onPrepareDialog starts the lookup, and
     * showTrackInfo later removes this dialog and opens DIALOG_TRACK_INFO with the results.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Used only to build the "package:" URI that opens this app's page of the system
     * write-settings screen.
     */
    private static final String PACKAGE_NAME = "uk.dralarix.gospel.sermons.christian.podcasts";

    // Intent requests
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Static, so it applies to every instance; onCreateItemContextMenu offers the two download
     * entries only while it is true.
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared by all instances; shouldShowAds asks it whether ads are allowed for the "none" key.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * A single Toast is reused by setRepeatMode, so quick repeated taps replace the text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Set when cacheConnection connects and set to null in onStop. Every use checks it for null,
     * because the cache service may not be bound yet.
     */
    private AudioCacheService cacheService;
    /**
     * cacheBinding is set before bindService and cacheBound once connected. onStart binds only
     * when both are false, so a repeated onStart does not bind twice; onStop resets both.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Filled in by audioConnection. onDestroy clears it, but a disconnect only clears audioBound,
     * so it can outlive the connection.
     */
    private AudioService audioService;
    /**
     * Same pairing as the cache flags: audioBinding marks a bind in progress and audioBound a live
     * connection. playTrack and onStart test them before calling bindService.
     */
    private boolean audioBinding = false;
    private boolean audioBound = false;
    /**
     * The list shown in the RecyclerView. It is replaced by the service's own instance when the
     * two match, and by the manager's playlist when a load or expand finishes.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private boolean showShareAction = true;
    /**
     * Only the newest refresh task is kept here, because startCacheRefresh overwrites it on each
     * call; onStop cancels that one.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Inflated in onCreateDialog for the track info dialog. onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private boolean shareEnabled = true;
    /**
     * The four receivers are created and registered in onStart and unregistered and nulled in
     * onStop. A null value means the receiver is not registered.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheInfo;
    /**
     * The refresh action item captured in onCreateOptionsMenu, or null when the menu has no
     * refresh entry. startProgress and stopProgress expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a refresh spinner was requested before the menu existed. onCreateOptionsMenu
     * replays it, and it is also saved across recreation.
     */
    private boolean showRefreshProgress;
    /**
     * Top visible row, recorded by onPositionChanged whenever the base class reports a valid
     * position.
     */
    private int lastPosition;
    /**
     * Blink phase for the current time view: the timer applies it and then flips it, so the view
     * alternates between visible and invisible on each tick.
     */
    private boolean titleVisible = false;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager. Then the refresh action is offered, the playlist is saved in onStop and status is
     * checked in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog should be visible. It is cleared by the dialog's OK and
     * cancel handlers and saved so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Compared by isNewHtml to decide whether a live-stream lookup should run; it is restored from
     * and saved to the instance state.
     */
    volatile String lastHtml;
    /**
     * The title, album, artist, year, stream statistics and description shown in the track info
     * dialog. They are set by showTrackInfo and carried across recreation in the saved state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the track info dialog. It is saved in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Request to start track 0 once both the playlist and the audio service are available. It is
     * cleared when that playback starts.
     */
    private boolean autoPlayFirst;
    /**
     * -1 means no ringtone request is waiting. Otherwise these hold the context-menu group (1
     * ringtone, 2 notification, 3 alarm) and the row position across the permission dialogs and
     * the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Passed to AppUtils.getAppName to build the fallback share text when no track can be
     * described.
     */
    int contentIndex = -1;
    /**
     * Created with the activity, so its posts run on the main thread; lookup callbacks use it to
     * change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Last status or error text shown in the title view, saved so it can be shown again after
     * recreation.
     */
    private String statusText;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is used once, either
     * when the audio service connects or when refreshList runs with a playlist and service ready,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int primaryMask = -536870913;
    private int secondaryMask = -536870913;

    /**
     * The task currently fetching the details shown in the track info dialog
     */
    TrackInfoTask currentTask;
    /**
     * The item whose details are being fetched. It is parcelled into the saved state so that
     * onCreate knows a lookup was in progress and skips the cached playlist.
     */
    AudioItem trackInfoItem;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * These three flags gate context-menu groups 1, 2 and 3: the ringtone, notification and alarm
     * actions do nothing unless their flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    @Override
    protected String getActivityTitle()
    {
        return getString(R.string.Podcast24822_activity_title);
    }

    @Override
    protected boolean isHomeActivity()
    {
        return false;
    }

    @Override
    protected boolean shouldShowAds()
    {
        // Delegates to the shared AdGate, so every instance of this screen gets the same answer
        // for the "none" key.
        return adGate.isAllowed(this, "none");
    }

    @Override
    public String[] getActivityClasses()
    {
        // Reads the class list from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType()
    {
        return EVENT_PREFIX;
    }

    @Override
    protected void setContentLayout()
    {
        // The layout must contain the recycler, contentAdLayout, time_current, track_title and
        // scrollview ids looked up elsewhere in this class.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void loadAds()
    {
        super.loadAds();
        // The banner goes into contentAdLayout after the base class has loaded its own ads.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * When the audio service connects, this either hands it this activity's playlist or adopts the
     * service's playlist if they match. It then refreshes cache statuses and performs any pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder and the service is read through its reference;
            // the null check below covers a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's list and
                // is marked active. A service already holding a different, non-matching playlist
                // is left alone so other playback is not disturbed.
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else
                {
                    if (playlist.matches(audioPlaylist))
                    {
                        // Switching to the service's own instance means the current index and
                        // playback state shown by the list are the live ones. The adapter is
                        // updated to draw from that instance too.
                        playlist = audioPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // Cache statuses depend on which track the service is playing, so they are
                // recomputed once the service is known.
                startCacheRefresh();

                // A specific auto-play track wins over autoPlayFirst, and both are cleared so a
                // later reconnect does not start playback again. For example, an AutoPlayTrack
                // extra of 3 calls playTrack(3) and then resets the field to -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }

                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Update the menu items, which may depend on the audioService
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is reset; the audioService reference is kept until onDestroy.
            audioBound = false;
        }
    };

    /**
     * When the cache service connects, this loads the cache files, marks the service active if it
     * already plays this playlist, attaches the cache to the adapter and refreshes statuses.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, and this podcast's own cache file is then
            // merged into it; merging needs the selected cache to be in place.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24822_cache.dat");

            // Check if playing the correct item for the cache
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
            {
                // The service is playing this very playlist, so it is marked active for this
                // screen.
                audioService.setActive(true);
            }

            // With the cache attached, rows can show download and progress status.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(cacheService);
            }

            // Cached statuses may be stale after loading, so they are checked against the files
            // and the player.
            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Drops the adapter's reference to the cache service so rows stop querying a service
            // that is gone.
            cacheBound = false;
            cacheInfo = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Each timer tick applies titleVisible to the current time view and then flips it, so the view
     * blinks on and off.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and time label. While the player is playing it
     * reschedules itself every 1000 ms on the seek bar, so it stops on its own once playback
     * pauses or stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // onStop sets seekBar to null, so updates stop once the activity is stopped.
            if (audioService == null || seekBar == null)
            {
                return;
            }

            int position = audioService.getPosition();
            // A position of -1 means the player has none; the bar is set to that value and the
            // label shows "0:00".
            if (position != -1)
            {
                seekBar.setProgress(position);
                if (currentTimeView == null)
                {
                    // The time view is looked up lazily and cached, because it may not have
                    // existed when the field was first needed.
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null)
                {
                    currentTimeView.setText(TimeFormatter.format(position));
                }
            }
            else
            {
                seekBar.setProgress(position);
                if (currentTimeView == null)
                {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null)
                {
                    currentTimeView.setText("0:00");
                }
            }

            if (audioService.isPlaying())
            {
                // Posting through the seek bar ties the delayed update to that view's message
                // queue.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Each call creates and starts a new CacheRefreshTask and keeps a reference only to the newest
     * one, which is the one onStop cancels.
     */
    private void startCacheRefresh()
    {
        cacheTask = new CacheRefreshTask();
        if (cacheTask != null)
        {
            cacheTask.execute();
        }
    }

    /**
     * Collapses the refresh spinner if the menu item exists and clears the deferred request, so a
     * later menu rebuild does not start it again.
     */
    private void stopProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshProgress = false;
    }

    /**
     * The static current playlist must be set before startService, because the SAVE request
     * carries only the file name and the manager saves whatever playlist it holds.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24822.PlaylistManager.action.SAVE",
            null, this, Podcast24822_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
            "Podcast24822_playlist.json");
        Podcast24822_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wraps createPlayIntent as a service PendingIntent. Callers pass a fresh request code,
     * because PendingIntents that differ only in extras would otherwise be treated as the same one
     * and replaced.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String title,
        int requestCode)
    {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, position,
            title), 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService with the track index, player type 2, the
     * playlist id when one exists, the manager's action prefix and an optional title.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int position, String title)
    {
        // Use an explicit start to ensure AudioService is used
        Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
            AudioService.class);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        // The id is added only when a playlist exists; a null playlist gives an intent without
        // PLAYLIST_ID.
        if (playlist != null)
        {
            loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast24822_PlaylistManager.getActionPrefix());
        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty())
        {
            loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        // Create a pending intent to fetch the playlist if necessary
        Intent playlistIntent =
            Podcast24822_PlaylistManager.createLoadIntent(context, "Podcast24822_playlist.json");
        // The nested PendingIntent lets the service ask the manager to load the saved playlist
        // file. It gets its own request code from RequestCodes.next() so it does not collide with
        // the outer PendingIntent.
        PendingIntent pendingPlaylistIntent =
            PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
            pendingPlaylistIntent);

        return loadIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate must run first, because the base class sets the content layout that the
        // findViewById calls below depend on.
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the local receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24822_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes do not resize the RecyclerView itself, so it can skip relayout when
        // items change.
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasTrackInfo;
        // State saved by onSaveInstanceState is read back with the same keys. hasTrackInfo becomes
        // true if the dialog was showing or a lookup item was saved.
        if (savedInstanceState != null)
        {
            hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfo;
            // The key string is used exactly as onSaveInstanceState writes it.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress counts as track info even when the dialog itself was not
            // showing.
            if (trackInfoItem != null)
            {
                hasTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status or error text back into the title view.
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            // The spinner request, refresh flag and expandability are restored, so the menu and
            // manager checks below see the previous state.
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            hasTrackInfo = false;
        }

        Intent intent = getIntent();
        // Auto-play track to start playing when this activity's list is ready to display
        if (intent != null)
        {
            // -1 means no auto-play was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Only when the playlist manager is idle does this build or load the playlist. Otherwise
        // the manager's pending broadcast will deliver it to PlaylistManagerReceiver.
        if (!Podcast24822_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The track type and file arrays decide whether the list must be expanded by the
            // manager or can be built directly.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast24822_track_types, R.array.Podcast24822_track_files);
            if (playlistExpandable)
            {
                // Expandable lists keep the refresh action in the options menu.
                refreshNeeded = true;

                // Reuse a saved playlist younger than a day unless track info is being shown
                loadPlaylist(!showingTrackInfo && !hasTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }

            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // set to manual source, the current play order and repeat off, and shown straight
                // away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24822/podcast_playlist_407387_214224_24822";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Podcast24822_track_files, R.array.Podcast24822_track_titles,
                    R.array.Podcast24822_track_descriptions, R.array.Podcast24822_track_types);
                // Source, shuffle, repeat and item class are set on the expander returned by
                // fromResources, because that is the object that builds the playlist.
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getPlayOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24822_Episode";
                playlist = resourceExpander.build();
                // Shows the new playlist and performs any auto-play the intent asked for once the
                // service is bound.
                refreshList();
            }
        }

        else
        {
            // With no saved state the expandability flags are computed now; when the manager is
            // busy after recreation they were already restored above.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24822_track_types,
                    R.array.Podcast24822_track_files);
            }

            // The spinner is shown only while the manager expands, not while it merely loads a
            // saved file.
            if (Podcast24822_PlaylistManager.isExpanding(this))
            {
                startProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // The rotation is read only when a default display exists.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. When it does not,
     * showRefreshProgress records the request so onCreateOptionsMenu can start the spinner later.
     */
    private void startProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
        showRefreshProgress = refreshItem == null;
    }

    /**
     * The adapter is created on first use with this activity as its three listeners; afterwards
     * only its playlist and cache are swapped. The saved scroll position is then restored and any
     * pending auto-play is handled.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter =
                new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24822);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // The cache is reattached only when bound, so a missing service does not clear an
            // adapter cache that is already set.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                {
                    adapter.setCache(cacheService);
                }
            }
        }

        // Scrolls to the first fully visible row saved by saveListPosition, or row 0 if nothing
        // was saved.
        restoreScrollPosition();

        // Auto-play starts only when the player is stopped, or paused on a different playlist, so
        // it does not interrupt this list's own paused playback. For example, when paused on this
        // playlist, autoPlayTrack is just cleared and nothing starts.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing was pending, so neither auto-play field needs clearing.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Sets the playlist index, then, if the adapter has an item at that position and the service
     * exists, pushes the playlist to the service and sends an explicit PLAY intent. It also binds
     * the service when it is not yet bound.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // The index is set before the playlist goes to the service, so the service sees the
            // chosen track as current.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter or an item at that position, nothing is sent to the service.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            // Ensure the service's playlist is current and compatible with this one
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // Use an explicit start to ensure AudioService is used
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
            // A saved progress of 0 or more is sent as SEEK_TO so playback resumes where it
            // stopped; for example, a stored progress of 90000 becomes SEEK_TO 90000. A negative
            // value means nothing is stored and playback starts from the beginning.
            if (cacheService != null)
            {
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0)
                {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Cleared so the next setStatusText looks the title view up again.
            titleView = null;
            // The same PLAY intent is used for binding, so the connection callback runs once the
            // service is up.
            if (!audioBound)
            {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        // A null view is ignored; the remaining branches match the transport control and indicator
        // ids.
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Replays from the playlist's current index, or from 0 when there is no playlist,
            // after pointing the service at this playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(intent);
                Analytics.logEvent("Podcast", "Play", "Podcast24822");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is playing this playlist it handles the step itself. Otherwise only
            // the highlighted row moves and the list is redrawn, and a toast appears when there is
            // no playlist.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            // Same routing as previous: the service advances when it is playing this playlist;
            // otherwise the playlist advances locally with reason MANUAL.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                return;
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap cycles repeat OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // naming the new mode. A null playlist counts as OFF, so the first tap selects
            // ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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

    /**
     * Handles the selection of a context menu item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // onCreateItemContextMenu adds entries as menu.add(group, position, ...), so the item id
        // is the row position and the group id is the action.
        int position = menuItem.getItemId();
        if (position != -1)
        {
            int type = menuItem.getGroupId();
            switch (type)
            {
                // Groups 1 to 3 are ringtone, notification and alarm. When write settings is
                // already allowed the flow goes to the storage permission step; otherwise the user
                // is first sent to the settings screen. The group number is kept as the permission
                // request code.
                case 1:
                {
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(type, position);
                        }
                        else
                        {
                            requestSettingsPermission(type, position);
                        }
                    }
                    break;
                }

                case 2:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(type, position);
                        }
                        else
                        {
                            requestSettingsPermission(type, position);
                        }
                    }
                    break;
                }

                case 3:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(type, position);
                        }
                        else
                        {
                            requestSettingsPermission(type, position);
                        }
                    }
                    break;
                }

                case 4:
                {
                    // Share sends the row's description as plain text and falls back to the app
                    // name. A null playlist or a missing item shows a toast instead and starts
                    // nothing.
                    if (!shareEnabled)
                    {
                        break;
                    }

                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            String msg = describeNowPlaying(item);
                            if (msg.length() == 0)
                            {
                                // As a fallback, just name the Podcast
                                String title = AppUtils.getAppName(this, contentIndex);
                                msg = getString(R.string.listening_to, title);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }

                        else
                        {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                    break;
                }

                // Stores the item and shows the progress dialog; onPrepareDialog then picks the
                // kind of lookup and starts it.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            trackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Download and play: builds a PendingIntent that plays this row and passes it with
                // the download, either through the bound cache service or through an explicit
                // DOWNLOAD intent. Live streams and items that cannot be downloaded are skipped.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // A fresh request code keeps each auto-play PendingIntent distinct
                            // from ones created for other rows.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent =
                                createPlayPendingIntent(this, playlist, position, item.title, requestCode);
                            if (pendingIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.startDownloadWithAutoplay(item.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    // Use an explicit intent to make sure the service is used
                                    Intent intent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        item.uri);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                    startService(intent);
                                }
                                Analytics.logEvent("Podcast", "Play", "Podcast24822");
                            }

                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Download only: the same two routes as download-and-play, but without a play
                // intent and with AUTOPLAY false.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(item.uri, false);
                            }
                            else
                            {
                                // Use an explicit intent to make sure the service is used
                                Intent intent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it the selection is still
                // reported as handled but nothing happens.
                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }

                // Stream and play both start the row through playTrack, which resumes from any
                // saved progress.
                case 14:
                case 15:
                {
                    playTrack(position);
                    Analytics.logEvent("Podcast", "Play", "Podcast24822");
                    break;
                }

                // Pause is sent only when the service plays this playlist and the row is its
                // current track; any other row is ignored.
                case 16:
                {
                    boolean doPause = false;
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(position))
                        {
                            doPause = true;
                        }
                    }

                    if (doPause)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Stop follows the same rule as pause: only the current track of this playlist can
                // be stopped from its row.
                case 17:
                {
                    boolean doStop = false;
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(position))
                        {
                            doStop = true;
                        }
                    }

                    if (doStop)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // For the current track, playback seeks to 0 and the saved progress is zeroed. For
                // other rows only the saved progress is zeroed, which needs the cache service. The
                // list is redrawn only if one of these happened.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean rewinding = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            rewinding = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            rewinding = true;
                        }

                        if (rewinding)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file, through the bound service or an explicit DELETE intent
                // carrying the URI.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(item.uri);
                            }
                            else
                            {
                                // Use an explicit intent to make sure the service is used
                                Intent intent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    // Groups not handled here, such as 5, are passed to the base class.
                    return super.onContextItemSelected(menuItem);
            }

            // Return true to indicate the selection has been handled
            return true;
        }

        // An item id of -1 carries no row, so the base class handles it.
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Handles a click on a row in the list by opening the episode screen for the selected track.
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored. CLEAR_TOP brings back an existing episode screen above
        // this one instead of stacking a new copy. The episode screen reads the playlist from the
        // manager's static slot, and the interstitial's launcher starts it afterwards.
        if (position < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast24822_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast24822_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    protected void onPositionChanged(int topPosition, int bottomPosition)
    {
        // -1 means no row is visible, so the last known top position is kept.
        if (topPosition != -1)
        {
            lastPosition = topPosition;
        }
    }

    @Override
    public void onDestroy()
    {
        // A running track info lookup is cancelled so its callback cannot reach a destroyed
        // activity.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is written to preferences whenever the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists check the manager's saved status on restart. EXPANDED triggers
        // a new expansion and SAVED reloads the file if it is less than a day old.
        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Podcast24822_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    // Reload it if it's recent
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The play mode preference is reread on every start so changes made in preferences apply.
        playerType = PodcastPreferences.getPlayMode(this);

        // Binds with a START action and player type 2, unless a bind is already live or in
        // progress.
        if (!audioBound && !audioBinding)
        {
            audioBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24822_cache.dat");
        }

        // Each receiver is registered only when its field is null, so a repeated onStart does not
        // register it twice; onStop nulls the fields after unregistering.
        if (cacheReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24822.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24822.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24822.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Expandable playlists are saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Podcast24822_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling the task stops its loop at the next isCancelled check, and onPostExecute is
        // then not called.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens only when a connection is live, and resets both audio flags so onStart
        // binds again.
        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            // Detaches the cache before the service reference is dropped below.
            adapter.setCache(null);
        }

        // The save request runs before cacheService is cleared and receives the current reference,
        // which may be null.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing seekBar makes progressUpdater return at its first check, and titleView is
        // looked up again later.
        titleView = null;
        seekBar = null;

        // Collapses any refresh spinner and clears the deferred request.
        stopProgress();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        // Writes the same keys onCreate reads back, so a renamed key must be changed in both
        // places.
        super.onSaveInstanceState(savedState);

        // The lookup item is saved only when one is pending; onCreate treats its presence as track
        // info in progress.
        if (trackInfoItem != null)
        {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedState.putString("LastBad7Html", lastHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while the dialog is showing; otherwise the last
        // stored value is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackTitle);
        savedState.putString("TrackInfoAlbum", trackAlbum);
        savedState.putString("TrackInfoArtist", trackArtist);
        savedState.putString("TrackInfoYear", trackYear);
        savedState.putString("TrackInfoShoutcast", trackShoutcast);
        savedState.putString("TrackInfoDescription", trackDescription);
        savedState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // This is called when the user long-presses or right-clicks an item in the playlist

        if (playlist == null || !playlist.isValidIndex(position))
        {
            // An invalid index or a missing playlist leaves the menu empty.
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            // The row's title heads the menu, or a generic heading when the item is null.
            menu.setHeaderTitle(item.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Hide/show options depending on the playlist and cache status

        if (cacheService != null)
        {
            // If necessary, provide options related to cached audio
            if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri))
            {
                // Remote, downloadable items without a local file get download-related entries
                // that depend on the cache status. Download-and-play is hidden while the item is
                // streaming.
                if (downloadEnabled)
                {
                    if (canDownload(item.uri))
                    {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                        {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel is offered only for an item in DOWNLOADING status.
                if (isDownloading(item.uri))
                {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only when canStream allows it, for example for an item whose
                // status is NONE.
                if (canStream(item.uri))
                {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // The row counts as current only when the service holds this playlist and the row
                // is at the playlist's current index.
                boolean isCurrentTrack = audioService != null && playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position);
                if (isCurrentTrack && audioService.isPlaying())
                {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }

                // Stop is offered while the current track is playing or paused, and rewind as well
                // once its position is past 0.
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }

                // Might have partial progress if the current track was stopped (rather than just paused)
                else if (cacheService.getProgress(item.uri) > 0)
                {
                    // A row that is not current but has saved progress can still be rewound to the
                    // start.
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }

            else
            {
                // Not cacheable: just provide playback commands

                boolean isCurrentTrack = audioService != null && playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position);
                // Items that cannot be cached use the playlist's stored playback state rather than
                // asking the service. Play is offered unless this is the current track and it is
                // Playing.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing)
                {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                if (isCurrentTrack)
                {
                    // Pause covers Preparing as well as Playing, so a track that is still starting
                    // up can be paused.
                    if (playbackState == AudioService.PlaybackState.Playing
                        || playbackState == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop is offered in every state except Stopped.
                    if (playbackState != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }

                // Might have partial progress if the current track was stopped (rather than just paused)
                else if (cacheService.getProgress(item.uri) > 0)
                {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete appears only for a file the cache service holds locally.
                if (item != null && cacheService.hasLocalFile(item.uri))
                {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added even when the cache service is not bound, and in that case it is the only
        // entry.
        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // True when the item is neither queued, downloading, downloaded nor playing
    private boolean canDownload(String uri)
    {
        // With no bound cache service nothing can be downloaded; statuses such as NONE or STOPPED
        // allow a download.
        if (cacheService == null)
        {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
            && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * False when the cache service is not bound.
     */
    private boolean isDownloading(String uri)
    {
        return cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    // True when the item is neither streaming, downloading, downloaded nor playing
    private boolean canStream(String uri)
    {
        // With no bound service streaming is not offered; QUEUED and NONE items can still be
        // streamed.
        if (cacheService == null)
        {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
            && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Applies the mode to the service and the playlist when they exist, and stores its name under
     * REPEAT_MODE in the named preferences file. A toast appears only for a non-empty message; the
     * options-menu paths pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs =
            getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the saved mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share becomes an always-visible action when enabled. The refresh item is kept and
        // captured only when refreshNeeded, and any deferred spinner is then started; otherwise
        // the item is removed and the reference cleared.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress)
            {
                startProgress();
            }
        }

        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes building the menu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go to current track is visible only when the service holds this playlist and the
        // playlist has a current index other than -1.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean enabled = false;
            if (playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                int track = playlist.getCurrentIndex();
                if (isCurrentPlaylist && track != -1)
                {
                    enabled = true;
                }
            }
            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Cases that open another screen only set intent and break; the intent is started after
        // the switch.
        Intent intent = null;
        switch (menuItem.getItemId())
        {
            case R.id.shuffle_mode_on:
            {
                break;
            }

            case R.id.shuffle_mode_off:
            {
                break;
            }

            // The repeat menu items act only with a playlist and pass no message, so they show no
            // toast.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;

            case R.id.share:
            {
                String msg = "";
                // With an active service, the text is "listening to" plus the now-playing title
                // (skipped when it equals the no_track string) followed by the current item's URI.
                // For example, title T and URI u give listening_to(T) + " u".
                if (audioService != null && audioService.isActive())
                {
                    // Share what is being played on the local device
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }

                        msg += item.uri;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Share what was just playing on the local device (although not currently playing)
                    msg = describeNowPlaying(playlist.getCurrentItem());
                }

                // When nothing could be described, the app name is shared instead.
                if (msg.length() == 0)
                {
                    // As a fallback, just name the Podcast
                    String title = AppUtils.getAppName(this, contentIndex);
                    msg = getString(R.string.listening_to, title);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                return true;
            }

            case R.id.goto_current_track:
                if (playlist != null && audioService != null)
                {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    int track = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && track != -1)
                    {
                        // The episode screen opens at the service's current track, with the
                        // playlist handed over through the manager's static slot.
                        intent = new Intent(this, Podcast24822_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", track);

                        Podcast24822_PlaylistManager.setCurrentPlaylist(playlist);
                        break;
                    }
                }

                // Reached when there is no playlist, no service, or no current track of this
                // playlist.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.refresh:
            {
                // The scroll position is saved before the list is replaced by the expanded
                // playlist.
                saveListPosition();
                refreshPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24822");
                return true;
            }

            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // The stop request goes to the service only when it exists, but the menu item
                    // counts as handled in either case.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }

            default:
                break;
        }

        if (intent != null)
        {
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private void refreshPlaylist()
    {
        // Requests a fresh expansion from the manager. A skeleton playlist with path, play order,
        // repeat off and item class is put in the manager's static slot, and the intent carries
        // the resource array ids and SAVE_AFTER_EXPANDING. The spinner runs until
        // PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        Intent intent = new Intent(
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24822.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast24822_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24822/podcast_playlist_407387_214224_24822";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24822_Episode";
        // The skeleton must be in the static slot before startService, because the EXPAND intent
        // does not carry the playlist itself.
        Podcast24822_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast24822_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast24822_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast24822_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast24822_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
            "Podcast24822_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    private Playlist.ShuffleMode getPlayOrder()
    {
        // The shuffle order given to newly built and reloaded playlists; the playlist and service
        // fallbacks are consulted only when the starting value is null.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load the saved JSON only if it is younger than maxAgeMillis;
        // DAY_IN_MILLIS is 86,400,000 ms. onCreate passes 0 when track info was in progress. The
        // result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second triggers
        // refreshPlaylist.
        Intent intent = new Intent(
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24822.PlaylistManager.action.LOAD", null,
            this, Podcast24822_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
            "Podcast24822_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Activity-private preferences; a missing value gives row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example on an empty list, and is stored as 0
            // so restoreScrollPosition never scrolls to -1.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    // The playback state name and current index are stored as well, but only when
                    // a playlist exists.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service holds a playlist that matches this activity's list.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Carries the audio service's current track and state over to a freshly loaded playlist
    private void syncWithAudioService(Playlist newPlaylist)
    {
        // The service's current index and playback state are copied onto the new list, and the
        // service then switches to it. If the service's list differs from the current playlist and
        // is not the same playlist as the new one, the method returns without changing anything.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.prepare();
                // When the service's list matches the activity's current playlist, the index
                // search below is skipped and only the state is copied.
                if (!audioPlaylist.matches((Object) playlist))
                {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Keep the current item if the current track is the same
                    int trackNumber = audioPlaylist.getCurrentIndex();
                    // The service's index is kept if the new list has the same item there.
                    // Otherwise the service's current item is searched for by identity, then by
                    // URI. For example, if an episode was added at the top and the current item
                    // moved from 4 to 5, areSame fails and indexOf returns 5.
                    if (trackNumber == -1 || !AudioItem.areSame(newPlaylist.getItem(trackNumber),
                        audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            trackNumber = newPlaylist.indexOf(item);
                            if (trackNumber == -1)
                            {
                                // Try with the uri
                                trackNumber = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            trackNumber = -1;
                        }
                    }
                    // An index of -1 from a failed search leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackNumber))
                    {
                        newPlaylist.setCurrentIndex(trackNumber);
                    }
                }

                // Copying the service's state lets rows show the correct playing or paused marker.
                newPlaylist.playbackState = audioService.getState();
            }

            // The service is switched to the new list even when it had no playlist of its own.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private boolean cachedFileExists(String fileName)
    {
        // The field is copied once, because this runs on the task's worker thread while onStop may
        // set the field to null.
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
            && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Brings cache entries in line with file presence and player state on a worker thread. It
     * returns a Boolean that tells onPostExecute whether to redraw the list.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        public CacheRefreshTask()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // A local snapshot of the service reference for the same reason as in
            // cachedFileExists.
            AudioCacheService cacheService = Podcast24822.this.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null)
            {
                // Both flags come from StorageUtils: an entry is treated as available only when
                // wifiOnly is true and its file exists, and queued entries start downloading only
                // when autoDownload is true.
                boolean wifiOnly = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays a different playlist, each item is compared against
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks for cancellation on each track, so onStop can end it early.
                    for (int track = 0; track < count && !isCancelled(); track++)
                    {
                        AudioItem item = playlist.getItem(track);
                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (cacheService.isCached(uri))
                        {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            // An entry marked available is set unavailable unless both the
                            // wifiOnly flag is true and its file exists.
                            if (cacheItem.available)
                            {
                                if (!(wifiOnly && cachedFileExists(cacheItem.fileName)))
                                {
                                    cacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                // A downloaded but unavailable entry becomes available again when
                                // the same test passes; otherwise its status is reset to NONE.
                                if (wifiOnly && cachedFileExists(cacheItem.fileName))
                                {
                                    cacheService.setAvailable(uri, true);
                                }
                                else
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued entries start downloading when autoDownload allows it, except
                            // live streams and items that cannot be downloaded.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    cacheService.startDownload(item.uri, false);
                                }
                            }
                            else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                            {
                                // A PLAYING or STREAMING entry that is not the current track of
                                // this playlist is set to STOPPED.
                                if (!isPlayingThisPlaylist || !isCurrent)
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's status follows the live player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged otherwise. This is
                        // applied even when the URI had no cache entry.
                        if (isPlayingThisPlaylist && isCurrent)
                        {
                            if (audioService.isPlaying())
                            {
                                cacheService.setStatus(uri, audioService.isStreaming()
                                    ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                changed = true;
                            }
                            else if (audioService.isPaused())
                            {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }

                else
                {
                    // Media service is not available - typically called after stopping the media service

                    int count = playlist.size();
                    // Without the audio service only file availability is reconciled; playing
                    // statuses are left as they are.
                    for (int track = 0; track < count && !isCancelled(); track++)
                    {
                        AudioItem item = playlist.getItem(track);
                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        if (cacheService.isCached(uri))
                        {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.available)
                            {
                                if (wifiOnly && cachedFileExists(cacheItem.fileName))
                                {
                                    // Entries that pass the test are skipped without setting
                                    // changed, so a pass where nothing changed causes no redraw.
                                    continue;
                                }
                                cacheService.setAvailable(uri, false);
                            }
                            else
                            {
                                // Unavailable entries other than DOWNLOADED need no change here.
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (wifiOnly && cachedFileExists(cacheItem.fileName))
                                {
                                    cacheService.setAvailable(uri, true);
                                }
                                else
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Autoboxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged result skips the redraw, and so does a missing
            // RecyclerView.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts from the audio service are ignored unless it is playing this activity's
            // playlist.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                // A state change only redraws the rows so their play markers update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position comes from SEEK_POSITION, with 0 when the extra is missing, and is
                // shown on the seek bar and the time label while the seek bar exists.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                // A playback error message replaces the title text and is kept in statusText for
                // recreation.
                String msg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    Podcast24822.this.setStatusText(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A cache status change redraws every row.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(uri);
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                // The deletion toast appears only when the URI belongs to this playlist.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (playlist != null && playlist.indexOfUri(uri) != -1)
                    {
                        Toast.makeText(Podcast24822.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files selected in cacheConnection and onStart trigger a
                // refresh of statuses and a redraw.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                    filename.equals("Podcast24822_cache.dat")))
                {
                    startCacheRefresh();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                // Cache errors with a non-empty message are shown as a long toast.
                String msg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0)
                {
                    Toast.makeText(Podcast24822.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24822.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(intentAction))
            {
                // Save the current state in order to restore it
                boolean wasPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The new list gets repeat OFF and the current play order.
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlayOrder();

                Playlist localPlaylist = Podcast24822_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null)
                {
                    playlist = localPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Syncing with the service comes before refreshList, so the redrawn rows show
                    // the service's current track; the loaded list is then saved back.
                    syncWithAudioService(playlist);
                    refreshList();
                    savePlaylist();
                    if (wasPlaying)
                    {
                        // A service that was following the old list is switched to the new one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }

            else if (
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction))
            {
                // No usable saved playlist, so it is rebuilt by expansion.
                refreshPlaylist();
            }

            else if (
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24822.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction))
            {
                // Save the current state in order to restore it
                boolean wasPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Same adoption as for a loaded playlist, without a separate save, because
                // refreshPlaylist's EXPAND request already carries SAVE_AFTER_EXPANDING.
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlayOrder();

                Playlist localPlaylist = Podcast24822_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null)
                {
                    playlist = localPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncWithAudioService(playlist);
                    refreshList();
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager's static slot held no playlist.
                stopProgress();
            }

            else if (
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24822.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction))
            {
            }

            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24822.PlaylistManager.broadcast.ERROR"
                .equals(intentAction))
            {
                String status = intent.getStringExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra is parsed by enum name, so an unknown name throws
                    // IllegalArgumentException; only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopProgress();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Uses the managed dialog API: showDialog creates each dialog once through this method,
        // removeDialog discards it, and onPrepareDialog runs before every display.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // refilled after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // An indeterminate progress dialog. Cancelling it cancels the running lookup and
                // removes the dialog so the next request builds a fresh one; with no running
                // lookup, cancelling has no extra effect.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the running track info lookup
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before every display of a managed dialog, which is why the track info lookup starts
        // here rather than in onCreateDialog.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // The views are filled only while showingTrackInfo is true.
            if (showingTrackInfo && trackInfoView != null)
            {
                // Setup dialog contents
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // A null or empty title shows the track_has_no_title string instead.
                    if (trackTitle == null || trackTitle.length() == 0)
                    {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                    else
                    {
                        titleTextView.setText(trackTitle);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider and text when it is non-empty and
                // hides all three with GONE otherwise. The same pattern repeats for album, year,
                // stream statistics and description. showTrackInfo sets artist, album and year to
                // "", so after a new lookup those three sections are hidden.
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // otherwise the content height would still be the old one.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Chooses the lookup for the pending item. A live stream uses Downloader when
            // isNewHtml accepts its URI, and otherwise shows empty info. An asset uses
            // AssetInfoTask on the asset's file descriptor, and any other item uses RemoteInfoTask
            // on its URI. Each task is stored in currentTask so the progress dialog can cancel it.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        // Keep track of the current item
                        trackInfoItem = item;
                        TrackInfoTask.Listener callbackHandler = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 info)
                            {
                                showTrackInfo(item, info);
                            }
                        };
                        Downloader downloader = new Downloader(callbackHandler);
                        currentTask = downloader;
                        downloader.execute(item.uri);
                        return;
                    }

                    // The live-stream URI equals lastHtml, so empty info is shown without a
                    // network request.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                // Keep track of the current item
                trackInfoItem = item;
                TrackInfoTask.Listener callbackHandler = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo2 info)
                    {
                        showTrackInfo(item, info);
                    }
                };

                // Read the info of an on-demand track from its metadata
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(callbackHandler);
                    currentTask = assetTask;
                    try
                    {
                        String trackUri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder, when set, is prefixed to the URI; for example,
                        // folder "audio" and URI "a.mp3" give "audio/a.mp3", and an empty folder
                        // gives "a.mp3".
                        String filename = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
                        assetTask.execute(getAssets().openFd(filename));
                        return;
                    }

                    catch (IOException exception)
                    {
                        // If the asset cannot be opened, the lookup is dropped and the progress
                        // dialog is removed through a posted runnable, outside this
                        // onPrepareDialog call.
                        exception.printStackTrace();
                        currentTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(callbackHandler);
                currentTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }

            // With no pending item, for example after recreation without a saved lookup, the
            // progress dialog is dismissed.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    private String describeNowPlaying(AudioItem item)
    {
        // Builds "title (album, artist, date) uri", leaving out empty parts. For example, title T,
        // artist A, an empty album and no date give "T (A) uri". Without a title the URI alone is
        // used, and the result is always wrapped in the listening_to string.
        String msg = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                boolean hasDetails = hasAlbum || hasArtist || hasDate;
                msg = title;
                if (hasDetails)
                {
                    msg += " (";
                    if (hasAlbum)
                    {
                        msg += album;
                        if (hasArtist)
                        {
                            msg += ", " + artist;
                        }
                        if (hasDate)
                        {
                            // The date string is parsed by DateParser and formatted as an
                            // abbreviated date for the current locale.
                            Date albumDate = DateParser.parse(date);
                            msg += ", " +
                                DateUtils.formatDateTime(this, albumDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist)
                    {
                        msg += artist;
                        if (hasDate)
                        {
                            Date albumDate = DateParser.parse(date);
                            msg += ", " +
                                DateUtils.formatDateTime(this, albumDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate)
                    {
                        Date albumDate = DateParser.parse(date);
                        // With only a date, no separator comes before it inside the parentheses.
                        msg += DateUtils.formatDateTime(this, albumDate.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    msg += ")";
                }

                if (msg.length() > 0)
                {
                    // A title is present on this path, so a space always separates it from the
                    // URI.
                    msg += " ";
                }
                msg += item.uri;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    msg = item.uri;
                }
            }
        }

        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    private String getRingtoneTypeName(int type)
    {
        String displayName;
        // Maps the three RingtoneManager types to display names and throws for any other value.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                displayName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                displayName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                displayName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return displayName;
    }

    private void setStatusText(String text)
    {
        statusText = text;
        // The title view is looked up lazily and cached; playTrack and onStop clear the cached
        // view.
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount does not.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having phone service. PHONE_TYPE_NONE, as on a
        // device without a phone radio, reports false.
        boolean hasPhoneService = telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhoneService;
    }

    private void requestStoragePermission(int requestOrigin, int position)
    {
        // The target is stored first, so the rationale dialog and onRequestPermissionsResult can
        // find it. The request code is the group number, 1 to 3, which the results callback maps
        // back to a ringtone type.
        pendingRequestCode = requestOrigin;
        pendingItemIndex = position;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionState = ContextCompat.checkSelfPermission(this, permission);
        boolean isGranted = permissionState == PackageManager.PERMISSION_GRANTED;
        if (!isGranted)
        {
            // When the system asks for a rationale, the permission is requested only after the
            // user presses OK. Cancel, the negative button or dismissing the dialog clears the
            // pending target.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                    // Uses the stored group as the request code, because the
                                    // listener runs later than this method's call.
                                    ActivityCompat.requestPermissions(Podcast24822.this,
                                        new String[]{permission}, pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
                return;
            }

            // Request the permission. The result will be received in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this,
                new String[]{permission}, requestOrigin);
            return;
        }

        // Permission is already available
        switch (requestOrigin)
        {
            // Permission already granted: the sound is set at once and the pending target is
            // cleared below.
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void requestSettingsPermission(int requestOrigin, int position)
    {
        // Stores the target and asks the user to open the system write-settings screen for this
        // package. The answer comes back in onActivityResult with request code 50.
        pendingRequestCode = requestOrigin;
        pendingItemIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + Podcast24822.PACKAGE_NAME));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    private void setAsRingtone(int position, int type)
    {
        // Checks in order that external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream, and a phone service exists when the type is ringtone.
        // Each failure shows its own toast. On success, SetRingtoneService receives the item, the
        // playlist folder and the type.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, msg, duration).show();
                        return;
                    }
                    // Only the ringtone type needs phone service; notification and alarm sounds
                    // are allowed without it.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, duration).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM",
                        item);
                    serviceIntent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                }
                else
                {
                    int errorResId = R.string.error_could_not_get_selected_item;
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, errorResId, duration).show();
                }
            }
            else
            {
                int errorResId = R.string.error_no_playlist;
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, errorResId, duration).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, msg, duration).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the context-menu groups. An empty grantResults array, as when
        // the request is interrupted, counts as a denial.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending target is cleared whatever the result, so a stale row is not used later.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
        {
            // After returning from the settings screen, if writing is now allowed, the flow
            // continues with the storage permission step for the stored target. Otherwise the
            // target is dropped.
            if (canWriteSettings())
            {
                // Start the flow that followed permission being confirmed
                if (pendingRequestCode != -1 &&
                    pendingItemIndex != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Before API 23 the write-settings permission is granted at install, so true is returned
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles both buttons, and each caller tells them apart by the which
        // argument.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void showTrackInfo(final AudioItem info, final TrackInfo2 details)
    {
        // Cleared at once, so the progress dialog's cancel handler does nothing once results have
        // arrived.
        currentTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            // The dialog work is posted to the main-thread handler, because the lookup callback
            // may arrive from another thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Without details, the dialog shows only the item's title and empty stream
                    // statistics.
                    if (details == null || details == TrackInfo.empty())
                    {
                        trackTitle = info.title;
                        trackShoutcast = "";
                    }
                    else
                    {
                        String EOL = System.getProperty("line.separator");
                        if (details.getSongTitle().length() > 0)
                        {
                            // A song title is placed on a new line after a blank line; for
                            // example, episode E and song S give "E", "", "S" on three lines.
                            trackTitle = info.title + EOL + EOL + details.getSongTitle();
                        }
                        else
                        {
                            trackTitle = info.title;
                        }

                        // The stream statistics are a status line chosen by whether online is
                        // non-zero, followed by current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        String online = getString(details.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                        trackShoutcast =
                            online + EOL +
                                getString(R.string.metadata_current_listeners, details.currentListeners,
                                    details.uniqueListeners) + EOL +
                                getString(R.string.metadata_peak_listeners, details.peakListeners) + EOL +
                                getString(R.string.metadata_max_listeners, details.maxListeners) + EOL +
                                getString(R.string.metadata_bitrate, details.bitrate);
                    }

                    // Artist, album and year are cleared so the dialog hides those sections; the
                    // description comes from the item, and the scroll starts at the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = info.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(info.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String html)
    {
        // A null value gives false; any other value gives true unless it equals lastHtml.
        return html != null && !html.equals(lastHtml);
    }
}
