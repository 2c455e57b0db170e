/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services: the audio player (AudioService) and the download cache (AudioCacheService). The
 * playlist either comes from the playlist manager service, which loads saved JSON or expands the
 * resource arrays and reports back by local broadcast, or is built straight from resource arrays
 * when expansion is not possible. onStart binds both services and registers four local receivers,
 * and onStop saves the playlist, cancels the sync task, unbinds and unregisters. After each bind
 * or cache reload, a background CacheSyncTask brings each track's cache status into line with
 * storage and the player. Buttons, the options menu and per-row context menus send action intents
 * to the services, and ringtone actions first pass a write-settings step and a storage-permission
 * step.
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
 * Acts as the row click, row context menu and adapter listener, which is why refreshPlaylistView
 * passes this activity to the PlaylistAdapter constructor three times.
 */
public class Podcast24874 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{

    @Override
    protected boolean isHomeActivity()
    {
        return false;
    }

    @Override
    public String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitle()
    {
        return getString(R.string.Podcast24874_activity_title);
    }

    @Override
	protected boolean shouldShowAds()
	{
        // The answer comes from the static appGate, which every instance of this activity shares,
        // queried with the key "none".
        return appGate.isAllowed(this,"none");
	}

    @Override
    protected void setContentLayout()
    {
        // audio_main must hold the recycler id, which onCreate uses without a null check. The
        // track_title, time_current and contentAdLayout views are looked up by id and checked
        // before use.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void loadAds()
    {
        super.loadAds();

        // The banner goes into contentAdLayout after the base class has done its own ad setup.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    //==============================================================================================
    // CLASS MEMBERS
    //==============================================================================================
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so every instance shares it. When it is false, onCreateItemContextMenu leaves out
     * both download entries.
     */
    private static boolean downloadEnabled = true;
    private static AndromoActivity.AdGate appGate = new AndromoActivity.AdGate();

    /**
     * The text last shown in the track_title view. It is stored even when the view is missing,
     * saved under "StatusText", and reapplied in onCreate so that an error message survives
     * recreation.
     */
    private String statusText;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept, and null before the menu
     * exists. While it is null, showRefreshSpinner records the request in startProgressWhenReady
     * instead.
     */
    private MenuItem refreshItem;

    /**
     * Looked up lazily by setStatusText and setTimeText. onStop and playTrack set titleView back
     * to null so that the next status update finds the view again.
     */
    private TextView titleView, timeCurrentView;
    /**
     * progressUpdater and the POSITION_CHANGED branch move this bar, and both fall back to
     * refreshSeekBar while it is null.
     */
    private SeekBar seekBar;

    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills its children, and
     * onSaveInstanceState reads its scroll view.
     */
    private View infoView;
    /**
     * A local broadcast manager, so the receivers below only get broadcasts sent within this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each of the four receivers is created and registered in onStart only while its field is
     * null, and onStop unregisters it and sets it back to null, so a start/stop pair registers
     * each one once.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Holds the most recently started sync task. onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * setRepeatMode reuses this one toast, so rapid taps replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Updated by applyThemeColors whenever a real header colour arrives.
     */
    private int lastHeaderColor;
    /**
     * True when the playlist manager can build this playlist. It is saved under
     * "PlaylistIsExpandable", and it decides whether onStop saves the playlist and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it whenever
     * expansion is possible.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the options menu existed, so that onCreateOptionsMenu
     * can show the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * A request to start at track 0 once the audio service is bound. onServiceConnected and
     * refreshPlaylistView clear it after acting on it, so it fires at most once.
     */
    private boolean pendingAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * The track index from the AUTO_PLAY_TRACK launch extra, or -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView sees it first consumes it and resets it to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Null until audioConnection connects. It keeps its reference after a disconnect, when only
     * serviceBound turns false.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects and set back to null in onStop after unbinding. The
     * background sync task copies it once so that it keeps one consistent value for the whole run.
     */
    private AudioCacheService cacheService;

    private CacheSnapshot cacheSource;

    /**
     * serviceBinding marks a bind that is still in flight, so a second onStart before
     * onServiceConnected does not bind again. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Works like the audio pair above, but for the cache service.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    // Audio track parsing task
    boolean showingTrackInfo;

    /**
     * The visibility that the next blink applies to the time label.
     */
    private boolean labelVisible = false;

    /**
     * The scroll offset of the track info dialog's scroll view. It is captured in
     * onSaveInstanceState, applied in onPrepareDialog, and reset to 0 whenever a new result is
     * shown.
     */
    int infoScrollY;
    private int defaultMaskA = -536870913;
    private int defaultMaskB = -536870913;
    /**
     * Filled by fillTrackInfo and saved each under its own key. In onPrepareDialog, any section
     * whose string is null or empty is hidden.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;

    /**
     * The playlist shown in the list. Manager broadcasts replace it, and onServiceConnected swaps
     * in the service's object when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Passed as it is to AppUtils.getAppName when share text is built with nothing better to say.
     */
    int fallbackLabel = -1;

    /**
     * Compared with a live stream's URI before fetching its info. When the two match, the download
     * task is skipped and empty info is shown. It is saved under "LastBad7Html", and onCreate must
     * read that same key.
     */
    volatile String lastBadHtml;

    // Audio context menu group ids; the ringtone groups double as permission request codes
    private static final int GROUP_RINGTONE = 1, GROUP_NOTIFICATION = 2, GROUP_ALARM = 3, GROUP_SHARE = 4,
            GROUP_TRACK_INFO = 6, GROUP_DOWNLOAD = 11, GROUP_DOWNLOAD_ONLY = 12, GROUP_CANCEL_DOWNLOAD = 13,
            GROUP_PLAY = 14, GROUP_PLAY_ONLY = 15, GROUP_PAUSE = 16, GROUP_STOP = 17, GROUP_REWIND = 18,
            GROUP_DELETE_CACHE = 19;

    /**
     * The item whose info is being fetched. It is set before showDialog(3) and saved under
     * "GettingTrackInfo", so a recreated activity knows a fetch was under way. onCreate then loads
     * the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info loader. Cancelling the progress dialog cancels it.
     */
    TrackInfoTask infoTask;

    /**
     * Each share and ringtone-style action in onContextItemSelected does nothing while its flag is
     * false.
     */
    private boolean shareEnabled = true;
    private boolean shareIconVisible = true;
    private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false;

    /**
     * The context menu group and track position waiting on a permission or settings screen, or -1
     * for none. Every outcome, granted, refused or cancelled, resets both to -1.
     */
    private int pendingPermissionGroup = -1, pendingPermissionTrack = -1;

    /**
     * Bound in onStart and, when needed, again in playTrack. On connect it settles which playlist
     * object the service and this screen share, then starts the cache sync and any pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service comes from the binder's serviceRef and may be null, which the check
            // below handles.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshSeekBar();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty playlist, this screen only joins it
                // if it is the same playlist. A service busy with some other playlist keeps it,
                // and this screen keeps its own.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopt the service's copy of our playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        // refreshControls returns true, so this marks the service as active.
                        audioService.setActive(refreshControls());
                        refreshControls();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist or an empty one, so it takes this screen's
                    // playlist and becomes active.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(refreshControls());
                }

                refreshControls();
                // The cache sync compares the playlist with the service, so it only runs once the
                // playlist question above is settled.
                startCacheSync();

                // An explicit index from the launch intent wins over pendingAutoPlay. Both are
                // cleared, so auto-play happens at most once per creation.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Rebuilds the menu so that onPrepareOptionsMenu can show goto_current_track now that
            // the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes here. audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect it loads the cache data, gives the cache to the adapter and starts a sync. On
     * disconnect it takes the cache away from the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, and then this podcast's own file is merged
            // into it. The LOADED broadcast for either name starts a new sync.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24874_cache.dat");

            refreshControls();

            // When the service already plays this playlist, mark it active now that download state
            // can be shown.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                // The adapter uses the cache service to draw each row's download state.
                adapter.setCache(cacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Rows lose their cache state at once, so nothing is drawn from a service that is
            // gone.
            cacheBound = false;
            cacheSource = null;

            refreshControls();

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setCache(null);
            }
        }
    };

    // Blinks the current time label
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each run flips the time label. With labelVisible false it hides the label and sets the
        // flag to true, so the next run shows it again.
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (labelVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                labelVisible = !labelVisible;
            }
        }
    });

    // Moves the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself every 1000 ms only while the service reports it is playing. Once
        // playback stops, the loop ends until something posts it again.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the player has none, so the bar gets -1 and the label
                    // reads "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Podcast24874.this.progressUpdater, 1000L);
                    }

                    return;
                }

                refreshSeekBar();
            }
        }
    };

    //==============================================================================================
    // METHODS
    //==============================================================================================
    private boolean canWriteSettings()
    {
        // From Android M on, changing system sound settings needs the special write-settings
        // grant. Before M, the manifest permission is enough, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return(Settings.System.canWrite(this));
        }
        else
        {
            return(true);
        }
    }

    private boolean isPhoneDevice()
    {
        // A null TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, a device without a
        // phone radio, returns false, and setRingtone then refuses the ringtone type (1).
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showRefreshSpinner()
    {
        // Expands the refresh item's action view as a spinner. Without the item, the request waits
        // in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshItem!=null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshItem!=null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cleared even when the item is missing, so a later menu creation does not start a spinner
        // that is no longer wanted.
        startProgressWhenReady = false;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts. Read-only or removed storage makes setRingtone refuse.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static boolean refreshSeekBar()
    {
        return false;
    }

    private static boolean refreshNowPlaying()
    {
        return false;
    }

    private static boolean refreshControls()
    {
        return true;
    }

    private static boolean refreshAlbumArt()
    {
        return false;
    }

    private void startCacheSync()
    {
        // An AsyncTask instance can run only once, so each sync needs a fresh task.
        cacheTask = new CacheSyncTask();

        if (cacheTask !=null)
        {
            cacheTask.execute();
        }
    }

    private boolean cachedFileExists(String fileName)
    {
        AudioCacheService cacheService = this.cacheService;
        // False when the cache service is not bound or the name is null or empty. Otherwise it
        // checks that the file at the cache's path for that name exists. The field is read once
        // into a local, so the background task sees one consistent value.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        // Only present while a track info fetch is in progress. onCreate sets hasInfo from it.
        if (trackInfoItem != null)
        {
            savedState.putParcelable("GettingTrackInfo",trackInfoItem);
        }

        savedState.putString("LastBad7Html",lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo",showingTrackInfo);

        // The dialog's scroll offset is only captured while the dialog is up. Otherwise the last
        // stored infoScrollY is not written.
        if (showingTrackInfo && infoView!=null)
        {
            View sv = infoView.findViewById(R.id.scrollview);

            if (sv!=null)
            {
                infoScrollY = sv.getScrollY();
                savedState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle",infoTitle);

        savedState.putString("TrackInfoAlbum",infoAlbum);
        savedState.putString("TrackInfoArtist",infoArtist);
        savedState.putString("TrackInfoYear",infoYear);
        savedState.putString("TrackInfoShoutcast",infoShoutcast);
        savedState.putString("TrackInfoDescription",infoDescription);

        // Every key written here has a matching read in onCreate, so renaming one breaks the
        // restore.
        savedState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);

        savedState.putBoolean("NeedRefreshAction",needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        savedState.putString("StatusText",statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        // The saved values are read back in onCreate from the same bundle. This override only
        // passes the bundle on to the base class.
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Get layout elements
        setActivityTitle(R.string.Podcast24874_activity_title);

        // Fixed size is set because changes to the adapter's contents do not change the
        // RecyclerView's own size, which saves a relayout on every notifyDataSetChanged.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a saved bundle shows a track info fetch was under way. The playlist
        // load below then ignores the saved playlist's age.
        boolean hasInfo = false;

        // Retrieve dynamic data from saved state if possible
        if (savedState !=null)
        {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");

            if (trackInfoItem!=null) hasInfo = true;

            infoTitle = savedState.getString("TrackInfoTitle");

            infoAlbum = savedState.getString("TrackInfoAlbum");
            infoArtist = savedState.getString("TrackInfoArtist");
            infoYear = savedState.getString("TrackInfoYear");
            infoShoutcast = savedState.getString("TrackInfoShoutcast");
            infoDescription = savedState.getString("TrackInfoDescription");

            infoScrollY = savedState.getInt("TrackInfoScrollY",0);

            statusText = savedState.getString("StatusText");

            // Puts a saved error or status message back into the title view straight away.
            if (statusText!=null) setStatusText(statusText);

            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // Fetch data from extras
        Intent request = getIntent();

        if (request !=null)
        {
            // An index of -1 when the launch intent has no AUTO_PLAY_TRACK extra.
            autoPlayIndex = request.getIntExtra(AUTO_PLAY_TRACK,-1);
            request.getBooleanExtra(EXTRA_FROM_NOTIFICATION,false);
        }

        // Suppress auto-play setting
        pendingAutoPlay = false;

        // While the manager is already loading or expanding, for example across a rotation,
        // nothing new is started. Its result arrives by broadcast, and only the flags and spinner
        // are restored.
        if (!Podcast24874_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast24874_track_types, R.array.Podcast24874_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // On a fresh start with no track info pending, a saved playlist up to
                // DAY_IN_MILLIS (86,400,000 ms) old is accepted. When recreated with track info
                // shown or in progress, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !hasInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylist(maxAge);
            }
            else
            {
                // Expansion is not possible so build the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path, source, modes and item class are used by expandPlaylist, so both
                // ways of building the playlist produce the same kind of list.
                expander.path = "Podcast24874/podcast_playlist_407387_214224_24874";

                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Podcast24874_track_files,
                        R.array.Podcast24874_track_titles, R.array.Podcast24874_track_descriptions,
                        R.array.Podcast24874_track_types);

                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874_Episode";

                // Built synchronously from the four resource arrays. No manager broadcast follows,
                // so the list is set up at once.
                playlist = tracks.build();

                // Set up adapter
                refreshPlaylistView();
            }
        }
        else
        {
            // After a recreation, the saved flags are kept. Only a cold start recomputes them.
            if (savedState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast24874_track_types, R.array.Podcast24874_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner only for an expansion. A plain load runs without one.
            if (Podcast24874_PlaylistManager.isExpanding(this)) showRefreshSpinner();
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Need to know initial orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display!=null)
        {
            // Kept as displayRotation. The value stays -1 if no display is returned.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist, so events from
     * another podcast's playback do not touch this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) return;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",0);

                // Refresh the list in case the active item has changed state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter!=null)
                {
                    // The service's state changed, so every row is redrawn to refresh the active
                    // item's state.
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION",0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }

                refreshSeekBar();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                refreshNowPlaying();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (errorMessage!=null)
                {
                    // Service errors appear in the title view through setStatusText, which also
                    // saves the text for recreation.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Calls refreshControls for every cache broadcast, then handles each action. The cache is
     * shared by several podcasts, so some branches check that the URI belongs to this playlist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshControls();

            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter!=null)
                {
                    // A status change can affect any row's download badge, so the whole list is
                    // redrawn.
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri!=null && fromUri.length()>0)
                {
                    if (playlist!=null) playlist.indexOfUri(fromUri);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri!=null && fromUri.length()>0)
                {
                    // The toast only appears when the deleted URI is in this playlist. Deletions
                    // made for other podcasts' entries stay silent.
                    int index = playlist!=null ? playlist.indexOfUri(fromUri) : -1;

                    if (index!=-1)
                    {
                        Toast.makeText(Podcast24874.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // Only the two cache files this screen selects and merges trigger a resync. Loads
                // of other podcasts' cache files are ignored.
                if (filename!=null &&
                        (filename.equals("audio_cache.dat") || filename.equals("Podcast24874_cache.dat")))
                {
                    // Cache updated; re-sync
                    startCacheSync();

                    // Ask the list view to redraw
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter!=null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // No status update
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (errorMessage!=null && errorMessage.length()>0)
                {
                    // Errors are shown only when they carry a non-empty message.
                    Toast.makeText(Podcast24874.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives results from the playlist manager. Loaded or expanded playlists replace the current
     * one and are handed to the audio service when it should follow. A load failure turns into an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced. It is true when the service has no
                // playlist or still holds the old version of this one, so the service should move
                // to the new object.
                boolean playing = (audioService!=null) &&
                        (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The repeat and shuffle modes are applied to the new object, overriding whatever
                // it was loaded with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Read from the manager's static holder, which the manager filled before
                // broadcasting.
                Playlist newPlaylist = Podcast24874_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist!=null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // attachPlaylist carries the service's current track over to the new object.
                    // After that, the list is redrawn and the result saved back to the JSON file.
                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    refreshAlbumArt();
                    refreshSeekBar();
                    refreshControls();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The saved playlist could not be loaded, so it is rebuilt through the manager
                // instead. The spinner runs until PLAYLIST_EXPANDED or ERROR arrives.
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, with no savePlaylist here, because expandPlaylist
                // already asks the manager to save once expanding ends.
                boolean playing = (audioService!=null) &&
                        (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast24874_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist!=null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);
                    refreshPlaylistView();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    refreshControls();
                    supportInvalidateOptionsMenu();
                }

                // Runs even when no playlist came back, so the spinner never stays stuck after an
                // expansion finishes.
                stopRefreshSpinner();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (status!=null)
                {
                    // Enum valueOf throws IllegalArgumentException for a string that names no
                    // PlaylistStatus constant. Of the statuses, only ERROR_EXPANDING has any
                    // effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read afresh each start, so a change made in the preferences screen is picked up when the
        // user comes back.
        playMode = PodcastPreferences.getPlayMode(this);

        // Connect to play service
        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind twice.
            serviceBinding = true;

            // Player type 2 is the value this class uses for every service request and every
            // playerType assignment.
            Intent bindIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",null,this,AudioService.class);
            bindIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",2);
            bindService(bindIntent,audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding)
        {
            // Connect to the audio cache service
            cacheBinding = true;

            Intent bindIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",null,
                    getApplicationContext(),AudioCacheService.class);

            // Started as well as bound, so the cache service keeps running, and can keep
            // downloading, after onStop unbinds. The intent is built on the application context.
            startService(bindIntent);

            bindService(bindIntent,cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService !=null)
        {
            // Already bound across a stop and start, so only the cache files are reselected and
            // merged again. A fresh connection does this in onServiceConnected instead.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24874_cache.dat");
        }

        // Register to receive messages
        if (cacheReceiver ==null)
        {
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");

            // Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match.
            // Broadcasts with no category match either way.
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver !=null)
            {
                broadcastManager.registerReceiver(cacheReceiver,cacheFilter);
            }
        }

        if (audioReceiver ==null)
        {
            // The actions registered here must match the strings AudioServiceReceiver tests, or
            // those broadcasts never reach it.
            IntentFilter audioFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");

            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver !=null)
            {
                broadcastManager.registerReceiver(audioReceiver,audioFilter);
            }
        }

        if (ringtoneReceiver==null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver !=null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver,ringtoneFilter);
            }
        }


        if (playlistReceiver==null)
        {
            // Lists the five manager results that PlaylistManagerReceiver handles.
            IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver!=null)
            {
                broadcastManager.registerReceiver(playlistReceiver,playlistFilter);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves only when the manager is idle, so a load or expansion still running is not
        // overwritten with an older playlist.
        if (playlistExpandable && !Podcast24874_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Save the playlist for reuse
            savePlaylist();
        }

        // Abort any cache sync task in progress
        if (cacheTask !=null)
        {
            // Cancelled with interruption. The task's loop also checks isCancelled between tracks,
            // and onPostExecute skips the redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Clear the cache in the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter!=null)
        {
            adapter.setCache(null);
        }

        // Called while cacheService is still set, since the block below sets it to null.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;

            cacheService = null;
        }

        if (cacheReceiver !=null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver !=null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver!=null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver!=null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release
        titleView = null;
        seekBar = null;

        // Collapses the spinner and drops any pending spinner request, so the next menu creation
        // starts without one.
        stopRefreshSpinner();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When coming back from the stopped state, the manager's last saved status decides the
        // next step: EXPANDED expands again, SAVED loads the file with a one-day max age, and any
        // other status does nothing.
        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Podcast24874_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the first fully visible row, the playback state and the current track whenever the
        // screen leaves the foreground.
        saveScrollPosition();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the system is keeping state across a configuration change. onPause clears the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the one requestWriteSettings uses for the system write-settings screen.
     * If the grant was given there, the flow continues to the storage permission step with the
     * saved group and track. Otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the "modify system settings" screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionGroup != -1 && pendingPermissionTrack != -1)
                {
                    checkStoragePermission(pendingPermissionGroup, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionGroup = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request codes are the context menu group ids. GROUP_RINGTONE (1), GROUP_NOTIFICATION
        // (2) and GROUP_ALARM (3) map to ringtone types 1, 2 and 4, so a granted alarm request on
        // track 5 calls setRingtone(5, 4).
        switch (requestCode)
        {
            case GROUP_RINGTONE:
                // grantResults is empty when the request was interrupted, so the length check
                // keeps that case from counting as a grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionTrack, 1);
                }
                break;

            case GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionTrack, 2);
                }
                break;

            case GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every request code, including ones passed to the base class.
        pendingPermissionGroup = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When shareIconVisible is set, the share item is pinned to the action bar with its icon.
        // Otherwise it is removed.
        if (shareIconVisible)
        {
            MenuItem share = menu.findItem(R.id.share);

            if (share!=null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share!=null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Add refresh to action bar if playlist can be loaded from XML resources
        if (needRefreshAction)
        {
            // The refresh item is kept only when the playlist can be expanded. A spinner requested
            // earlier is shown now that the item exists.
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Handed on to the base class's createOptionsMenu together with the inflater.
        return(super.createOptionsMenu(inflater, menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.share:
            {
                // When the service is active, the text is listening_to with the now-playing title,
                // then a space and the track URI. With no usable title, only the URI is used.
                // Otherwise describeTrack is used for this playlist's current item, and the app
                // name is the last fallback.
                String shareSubject = "";

                if (audioService!=null && audioService.isActive())
                {
                    String songTitle = audioService.getNowPlayingText();

                    // The no_track text counts as no title, so it is never shared as a song name.
                    if (songTitle!=null && songTitle.length()>0 && !songTitle.equals(getString(R.string.no_track)))
                    {
                        shareSubject = getString(R.string.listening_to,songTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    if (track!=null)
                    {
                        if (shareSubject.length()>0) shareSubject += " ";
                        shareSubject += track.uri;
                    }
                }
                else if (playlist!=null && playlist.getCurrentIndex()!=-1)
                {
                    shareSubject = describeTrack(playlist.getCurrentItem());
                }

                if (shareSubject.length()==0)
                {
                    shareSubject = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackLabel));
                }

                Intent shareIntent = new Intent (Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,shareSubject);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.goto_current_track:
                if (playlist !=null && audioService !=null)
                {
                    // The episode screen opens only when the service holds this playlist and it
                    // has a current index. Otherwise the code falls through to the
                    // no_current_track toast.
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();

                    if (playing && currentIndex !=-1)
                    {
                        intent = new Intent(this,Podcast24874_Episode.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(TRACK_INDEX,currentIndex);

                        // The episode screen gets its playlist through the manager's static
                        // holder, so this must be set before startActivity.
                        Podcast24874_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist!=null)
                {
                    // The menu choices change the mode without a toast, while the repeat button
                    // passes a message.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                break;

            case R.id.refresh:
                // Saving the scroll first lets restoreScrollPosition return to the same row once
                // the expanded list is shown.
                saveScrollPosition();

                expandPlaylist();
                handled = true; // this needs to be true or default handler will be tried instead

                Analytics.logEvent("Podcast", "Refresh", "Podcast24874");
                break;

            case R.id.stop:
                if (audioService!=null)
                {
                    // The stop action string comes from the service itself, and the intent is sent
                    // to the service's own class.
                    startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
                }

                handled = true;
                break;

            default:
                break;
        }

        return(handled || super.onOptionsItemSelected(item));
    }

    private void setStatusText(String statusText)
    {
        // Stored even when the view cannot be found, so the text is still saved and restored.
        this.statusText = statusText;

        if (titleView==null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView!=null)
        {
            titleView.setText(statusText);
        }
    }

    private void setTimeText(String timeText)
    {
        if (timeCurrentView==null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView!=null)
        {
            timeCurrentView.setText(timeText);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                // When the service plays this playlist, the service moves tracks. Otherwise only
                // the local cursor moves and the list is redrawn, and with no playlist a toast
                // explains why.
                case R.id.prev:
                    if (isCurrentPlaylistPlaying())
                    {
                        startService(new Intent(audioService.getPreviousAction(),null,this,audioService.getClass()));
                    }
                    else if (playlist!=null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter!=null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, a
                    // tap while on ONE_TRACK sets ALL_TRACKS and shows the repeating_all_songs
                    // message. With no playlist, the cycle starts from getRepeatMode's OFF.
                    switch (playlist != null ? playlist.repeatMode : getRepeatMode())
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;

                case R.id.play:
                    if (audioService!=null)
                    {
                        // The service is given this playlist first, so the play intent's index
                        // refers to this list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                        // Start or resume playback
                        Intent playIntent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());

                        // Uses the playlist's current index, which may be -1. Index 0 is used only
                        // when there is no playlist.
                        int trackIndex = playlist !=null ? playlist.getCurrentIndex() : 0;

                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                        startService(playIntent);

                        Analytics.logEvent("Podcast", "Play", "Podcast24874");
                    }
                    break;

                case R.id.pause:
                    if (audioService !=null)
                    {
                        startService(new Intent(audioService.getPauseAction(),null,this,audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService !=null)
                    {
                        startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
                    }
                    break;

                case R.id.next:
                    if (isCurrentPlaylistPlaying())
                    {
                        startService(new Intent(audioService.getNextAction(),null,this,audioService.getClass()));
                    }
                    else if (playlist!=null)
                    {
                        // Advances with reason MANUAL, and the list is redrawn to move the
                        // highlight.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter!=null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    break;

                default:
                    break;
            }
        }
    }

    private void expandPlaylist()
    {
        // Built on the application context, like the other requests to the manager.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.action.EXPAND",null,
                getApplicationContext(),Podcast24874_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24874/podcast_playlist_407387_214224_24874";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874_Episode";

        // Seeds the manager's static holder with an empty playlist that carries the path, source,
        // modes and item class. The manager fills it from the resource ids below and reports back
        // with PLAYLIST_EXPANDED.
        Podcast24874_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",  R.array.Podcast24874_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24874_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Podcast24874_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Podcast24874_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME","Podcast24874_playlist.json");
        // The manager saves the expanded playlist to the JSON file itself, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);

        startService(intent);

        showRefreshSpinner();
    }

    private void savePlaylist()
    {
        // Get an intent to save the playlist
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.action.SAVE",null,this,Podcast24874_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME","Podcast24874_playlist.json");

        // The manager reads the playlist from its static holder, so the holder must be set before
        // the SAVE intent is sent.
        Podcast24874_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True when the service holds the same playlist as this screen, whether or not it is
        // playing at the moment.
        return (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    //==============================================================================================
    // CUSTOM IMPLEMENTATION
    //==============================================================================================
    private void loadPlaylist(long maxAge)
    {
        // Get an intent to load the playlist; maxAge=0 means ignore "last updated" stamp
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874.PlaylistManager.action.LOAD",null,this,Podcast24874_PlaylistManager.class);
        // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes this
        // screen expand the playlist instead.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME","Podcast24874_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAge);

        startService(intent);
    }

    private void restoreScrollPosition()
    {
        // Uses this activity's own private preferences, the same file saveScrollPosition writes
        // to. Row 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs!=null)
        {
            int listIndex = prefs.getInt("listIndex",0);

            if (layoutManager!=null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager!=null)
        {
            // -1 means no row is fully visible, for example in an empty list. That case is stored
            // as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs!=null)
            {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit!=null)
                {
                    edit.putInt("listIndex",listIndex);

                    if (playlist!=null)
                    {
                        // Also records the playback state's enum name and the current track index
                        // next to the scroll row.
                        edit.putString("playerState",playlist.playbackState.name());
                        edit.putInt("currentTrack",playlist.getCurrentIndex());
                    }

                    // commit writes the file synchronously, so the values are on disk before
                    // onPause returns.
                    edit.commit();
                }
            }
        }
    }

    private static Playlist.RepeatMode getRepeatMode()
    {
        // Loaded and expanded playlists take this value, so each reload starts with repeat off.
        return(Playlist.RepeatMode.OFF);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // mode starts as SEQUENTIAL, so this method returns SEQUENTIAL.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode==null)
        {
            if (playlist!=null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService!=null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return(mode);
    }

    private void setRepeatMode(Playlist.RepeatMode toMode, String msg)
    {
        if (audioService !=null)
        {
            // The mode is applied to the service and to the local playlist, so both stay the same
            // whichever of them is asked next.
            audioService.setRepeatMode(toMode);
        }

        if (playlist!=null)
        {
            playlist.repeatMode = toMode;
        }

        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (prefs!=null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit!=null)
            {
                // The enum name is stored under REPEAT_MODE in a named shared preferences file,
                // not this activity's private one.
                edit.putString("REPEAT_MODE", toMode.name());
                edit.commit();
            }
        }

        if (msg!=null && msg.length()>0)
        {
            if (toast==null)
            {
                // Created once with empty text and reused from then on, so each change replaces
                // the text of the toast already on screen.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast!=null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Runs on a background thread and walks the playlist. It marks cached files that are missing
     * as unavailable and marks files found again as available. It starts queued downloads when
     * downloads are allowed, and copies the player's state onto the playing item. It returns true
     * when anything changed, so onPostExecute redraws.
     */
    final class CacheSyncTask extends AsyncTask<Object, AudioItem, Boolean>
    {
        public CacheSyncTask()
        {
            super();
        }

        @Override
        protected Boolean doInBackground(Object[] objects)
        {
            // The cache service and playlist are copied at the start so that onStop setting the
            // fields to null during the run cannot affect the null check.
            AudioCacheService cacheService = Podcast24874.this.cacheService;
            // Synchronize cache service state with the playlist and the player
            boolean updated = false;

            Playlist playlist = Podcast24874.this.playlist;

            if (playlist ==null || cacheService ==null)
            {
                return updated;
            }

            // Storage availability and download permission are read once per run and used for
            // every track.
            boolean storageReady = StorageUtils.isExternalStorageAvailable();
            boolean autoManage = StorageUtils.isDownloadAllowed();

            if (audioService!=null)
            {
                // When the service plays another playlist, each item is compared with
                // AudioItem.empty() instead of a real current item, and the player-state block
                // below is skipped.
                boolean usePlaying = Podcast24874.this.playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem playing = usePlaying ? audioService.getCurrentItem() : AudioItem.empty();
                int nTracks = Podcast24874.this.playlist.size();

                // Stops between tracks once the task is cancelled, leaving the rest of the list
                // for the next sync.
                for (int i=0; i<nTracks && !isCancelled(); i++)
                {
                    AudioItem audioItem = Podcast24874.this.playlist.getItem(i);

                    if (audioItem ==null) continue;

                    String uri = audioItem.uri;
                    boolean isPlayingItem = audioItem.isSameAs(playing);

                    if (cacheService.isCached(uri))
                    {
                        CacheItem item = cacheService.getItem(uri);

                        // With storage gone or the file missing, an item marked available becomes
                        // unavailable. A DOWNLOADED item that is not yet available becomes
                        // available if its file exists, and is reset to NONE otherwise.
                        if (item.available)
                        {
                            // Drop the download if its file is gone
                            if (!(storageReady && cachedFileExists(item.fileName)))
                            {
                                cacheService.setAvailable(uri,false);
                                updated = true;
                            }
                        }
                        else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
                        {
                            if (storageReady && cachedFileExists(item.fileName))
                            {
                                cacheService.setAvailable(uri,true);
                            }
                            else
                            {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }

                            updated = true;
                        }

                        CacheItem.CacheStatus status = item.status;

                        // Only QUEUED items that are remote and not live streams start
                        // downloading, and only when downloads are allowed.
                        if (autoManage && status== CacheItem.CacheStatus.QUEUED)
                        {
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                            {
                                // Start downloading it
                                cacheService.startDownload(audioItem.uri,false);
                            }
                        }
                        else if ((status== CacheItem.CacheStatus.PLAYING || status== CacheItem.CacheStatus.STREAMING)
                                && (!usePlaying || !isPlayingItem))
                        {
                            // Not the player's track, so it is no longer playing
                            cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                            // An item the cache marks as PLAYING or STREAMING that is not the
                            // service's current track, or any such item while the service plays
                            // another playlist, was set to STOPPED just above.
                            updated = true;
                        }
                    }

                    if (usePlaying && isPlayingItem)
                    {
                        if (audioService.isPlaying())
                        {
                            // The current track gets STREAMING or PLAYING depending on how the
                            // service is playing it, or PAUSED when paused. When it is neither
                            // playing nor paused, it is left alone and does not count as a change.
                            cacheService.setStatus(uri,audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                        }
                        else
                        {
                            if (!audioService.isPaused())
                            {
                                continue;
                            }

                            cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                        }

                        updated = true;
                    }
                }
            }
            else
            {
                // Without a service, only availability is checked. Playing states are left as they
                // are.
                int nTracks = Podcast24874.this.playlist.size();

                for (int i=0; i<nTracks && !isCancelled(); i++)
                {
                    AudioItem audioItem = Podcast24874.this.playlist.getItem(i);

                    if (audioItem ==null) continue;

                    String uri = audioItem.uri;

                    if (cacheService.isCached(uri))
                    {
                        CacheItem item = cacheService.getItem(uri);

                        // An available item whose file is still there is skipped without counting
                        // as a change. Any other cached item reaching the end of this block
                        // counts.
                        if (item.available)
                        {
                            if (storageReady && cachedFileExists(item.fileName))
                            {
                                continue;
                            }

                            cacheService.setAvailable(uri,false);
                        }
                        else
                        {
                            // Only DOWNLOADED items are rechecked. Every other status is skipped.
                            if (item.status != CacheItem.CacheStatus.DOWNLOADED)
                            {
                                continue;
                            }

                            if (storageReady && cachedFileExists(item.fileName))
                            {
                                cacheService.setAvailable(uri,true);
                            }
                            else
                            {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                        }

                        updated = true;
                    }
                }
            }

            return(updated);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // onPostExecute runs on the UI thread. It redraws only when the task was not cancelled
            // and something changed.
            if (!isCancelled() && result && recyclerView !=null)
            {
                // Ask for redraw in case any statuses changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter!=null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track
    private void attachPlaylist(Playlist newPlaylist)
    {
        // Nothing happens until the service is bound and a new playlist exists. When the service
        // holds no playlist, the new one is handed over directly at the end.
        if (audioService!=null && newPlaylist!=null)
        {
            Playlist current = audioService.getPlaylist();

            if (current!=null)
            {
                Playlist.prepare();

                // At both call sites the field playlist has already been replaced by newPlaylist.
                // This test therefore asks whether the service still holds an older copy; the very
                // same object needs no index transfer.
                if (!current.matches(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        // The service is playing an unrelated playlist, so it keeps it, and the
                        // new object is not attached.
                        return;
                    }

                    // Prefer the service playlist's cursor. If it has none, or the new playlist's
                    // item there differs from what the service reports as current, the service's
                    // current item is looked up in the new playlist, first with indexOf and then
                    // by URI.
                    int index = current.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem!=null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // For example, the service is at index 4 and a new episode was added at the
                    // top. The item at 4 now differs, so the service's current item is looked up
                    // and found at 5, and the cursor moves to 5.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new object takes the service's playback state, so rows drawn from it show
                // the right state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void refreshPlaylistView()
    {
        // Does nothing before onCreate has found the recycler view.
        if (recyclerView== null) return;

        if (recyclerView.getAdapter()==null)
        {
            // The first call creates the adapter with this activity as all three listeners. Later
            // calls keep it and only swap in the playlist and, when bound, the cache service.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast24874));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter!=null)
            {
                adapter.setPlaylist(playlist);

                // If cache service is available, set track cache
                if (cacheService!=null)
                {
                    adapter.setCache(cacheService);
                }
            }
        }

        // Return to the same position in list
        restoreScrollPosition();

        if (playlist!=null && audioService !=null)
        {
            if (autoPlayIndex >= 0)
            {
                // Start playing the track with the saved index
                boolean restore = playlist.isSamePlaylist(audioService.getPlaylist());

                // Plays only when the service is stopped, or paused on a different playlist. A
                // track paused in this same playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !restore))
                {
                    playTrack(autoPlayIndex);
                }

                // Cancel flag so will not be processed again (even on error)
                autoPlayIndex = -1;
            }
            else
            {
                // With no explicit index and no pending request, there is nothing to play, and the
                // flag stays as it is.
                if (!pendingAutoPlay)
                {
                    return;
                }

                // No request to restore playback position, so start playing at track 0
                boolean restore = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !restore))
                {
                    playTrack(0);
                }
            }

            // Cancel flag so will not be processed again (even on error)
            pendingAutoPlay = false;
        }
    }

    private void playTrack(int position)
    {
        if (playlist !=null)
        {
            // Moves the cursor before anything else, so that the service given this playlist below
            // starts from this position.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The item comes from the adapter, so nothing plays before refreshPlaylistView has created
        // one.
        AudioItem playItem = adapter !=null ? (AudioItem) adapter.getItem(position) : null;

        if (playItem !=null && audioService !=null)
        {
            // Attach the current playlist to the service and start playing
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);

            // Resume from the cached position if there is one
            if (cacheService !=null)
            {
                // A saved position of 0 or more becomes the SEEK_TO extra, so the track resumes
                // where it stopped. Rewind sets it to 0, so the track then starts over.
                int currentPosition = cacheService.getProgress(playItem.uri);

                if (currentPosition >=0)
                {
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", currentPosition);
                }
            }

            startService(playIntent);

            // Set to null so the next status update looks the view up again.
            titleView = null;

            // Binds with the same play intent when not yet bound, so onServiceConnected runs once
            // the service is up.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent,audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes, such as a missing position, are ignored.
        if (index < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast24874_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(TRACK_INDEX,index);

        // The episode screen reads the playlist from the manager's static holder. It is launched
        // only after the interstitial step, through IntentLauncher.
        Podcast24874_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    protected void applyThemeColors(int headerColor, int accentColor)
    {
        // -1 means no header colour, so lastHeaderColor keeps the last one.
        if (headerColor!=-1)
        {
            lastHeaderColor = headerColor;
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Positions outside the playlist get no menu at all.
        if (playlist==null || !playlist.isValidIndex(position)) return;

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem!=null)
        {
            menu.setHeaderTitle(audioItem.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The download and playback entries need the cache service. Without it, only the share
        // entry can be added.
        if (cacheService !=null)
        {
            // Figure out if item is downloadable
            boolean isPlayable = (audioItem!=null && audioItem.isRemote() &&
                    !audioItem.isLocalFile() && !cacheService.hasLocalFile(audioItem.uri));

            // The first branch is for remote tracks with no local copy, which can be downloaded or
            // streamed. The else branch is for local files and downloaded copies, and offers play
            // and delete.
            if (isPlayable)
            {
                if (downloadEnabled)
                {
                    boolean notDownloaded = false;

                    if (cacheService !=null)
                    {
                        CacheItem.CacheStatus cacheStatus = cacheService.getStatus(audioItem.uri);
                        // Download is offered unless the status is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING. While STREAMING, only the plain download entry is added,
                        // without download-and-play.
                        notDownloaded = (cacheStatus != CacheItem.CacheStatus.QUEUED &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                cacheStatus != CacheItem.CacheStatus.PLAYING);
                    }

                    if (notDownloaded)
                    {
                        if (cacheService.getStatus(audioItem.uri)!= CacheItem.CacheStatus.STREAMING)
                        {
                            menu.add(GROUP_DOWNLOAD,position,0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(GROUP_DOWNLOAD_ONLY,position,0, R.string.audio_context_menu_download);
                    }
                }

                boolean downloading = false;

                if (cacheService !=null)
                {
                    // Cancel is offered only while the status is DOWNLOADING.
                    downloading = cacheService.getStatus(audioItem.uri)== CacheItem.CacheStatus.DOWNLOADING;
                }

                if (downloading)
                {
                    menu.add(GROUP_CANCEL_DOWNLOAD,position,0, R.string.audio_context_menu_cancel_download);
                }

                boolean notCached = false;

                if (cacheService !=null)
                {
                    CacheItem.CacheStatus cacheStatus = cacheService.getStatus(audioItem.uri);
                    // Stream is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING, so a QUEUED item can still be streamed.
                    notCached = (cacheStatus != CacheItem.CacheStatus.STREAMING &&
                            cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            cacheStatus != CacheItem.CacheStatus.PLAYING);
                }

                if (notCached)
                {
                    menu.add(GROUP_PLAY,position,0,R.string.audio_context_menu_stream);
                }

                // Add "pause, stop" controls if item is currently selected
                boolean pausable = ((audioService!=null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(position));

                // Pause and stop are offered only for the service's current row in this playlist.
                // Rewind appears when the player is past 0, or for other rows when a saved
                // position above 0 exists.
                if (pausable && audioService.isPlaying())
                {
                    menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }

                if (pausable && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

                    if (audioService!=null && audioService.getPosition()>0)
                    {
                        menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (cacheService.getProgress(audioItem.uri)>0)
                {
                    menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                boolean pausable = ((audioService!=null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(position));

                // Here the choices come from the playlist's stored playback state instead of
                // questions to the service.
                AudioService.PlaybackState state = playlist.playbackState;

                // Play is offered unless this row is the current one and already Playing.
                if (!pausable || state != AudioService.PlaybackState.Playing)
                {
                    menu.add(GROUP_PLAY_ONLY,position,0,R.string.audio_context_menu_play);
                }

                if (pausable)
                {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (state != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService!=null && audioService.getPosition()>0)
                    {
                        menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (cacheService.getProgress(audioItem.uri)>0)
                {
                    // A saved position exists, so offer to start over
                    menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only when the cache holds a local file for the URI.
                if (audioItem!=null && cacheService.hasLocalFile(audioItem.uri))
                {
                    menu.add(GROUP_DELETE_CACHE,position,0,R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) menu.add(GROUP_SHARE,position,0,R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Each entry's item id is the list position it was added for, and its group id picks the
        // action.
        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case GROUP_TRACK_INFO:
                if (playlist!=null)
                {
                    AudioItem trackInfo = playlist.getItem(position);

                    if (trackInfo!=null)
                    {
                        trackInfoItem = trackInfo;
                        // Dialog 3 is the progress dialog. Its onPrepareDialog starts the info
                        // fetch for trackInfoItem.
                        showDialog(3);
                    }
                }
                break;

            case GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    // The write-settings grant is checked first and the storage permission second.
                    // The break skips the settings request when the grant is already held.
                    if (canWriteSettings())
                    {
                        checkStoragePermission(GROUP_RINGTONE, position);
                        break;
                    }

                    requestWriteSettings(GROUP_RINGTONE, position);
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(GROUP_NOTIFICATION, position);
                        break;
                    }

                    requestWriteSettings(GROUP_NOTIFICATION, position);
                }
                break;

            case GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(GROUP_ALARM, position);
                        break;
                    }

                    requestWriteSettings(GROUP_ALARM, position);
                }
                break;

            case GROUP_SHARE:
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist!=null)
                    {
                        AudioItem shareItem = playlist.getItem(position);

                        if (shareItem!=null)
                        {
                            String shareSubject = describeTrack(shareItem);

                            if (shareSubject.length()==0)
                            {
                                // describeTrack's text is never empty because of the listening_to
                                // wrapper, so this fallback only covers an empty format result.
                                shareSubject = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackLabel));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,shareSubject);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent!=null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case GROUP_DOWNLOAD:
                // Download, then play when done
                if (playlist!=null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem!=null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code for each PendingIntent keeps one download's
                        // auto-play intent from replacing another's, since the extras are not part
                        // of PendingIntent identity.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = buildPlayPendingIntent(this,playlist, position,
                                audioItem.title,requestCode);

                        if (pendingIntent!=null)
                        {
                            // When bound, the call goes straight to the service. Otherwise a
                            // DOWNLOAD intent carries the URI, the auto-play flag and the pending
                            // intent.
                            if (cacheService !=null)
                            {
                                cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            Analytics.logEvent("Podcast", "Play", "Podcast24874");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GROUP_DOWNLOAD_ONLY:
                if (playlist!=null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem!=null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // When unbound, a DOWNLOAD intent with auto-play off asks the cache
                        // service to start. When bound, the method is called directly.
                        if (cacheService==null)
                        {
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            cacheService.startDownload(audioItem.uri,false);
                        }
                    }
                }
                break;

            case GROUP_CANCEL_DOWNLOAD:
                if (playlist!=null && cacheService !=null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem!=null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case GROUP_PLAY:
            case GROUP_PLAY_ONLY:
                playTrack(position);

                Analytics.logEvent("Podcast", "Play", "Podcast24874");
                break;

            case GROUP_PAUSE:
                // Acts only when this row is the service's current track in this playlist, so
                // pausing from a stale menu does nothing.
                if (audioService!=null && playlist!=null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    startService(new Intent(audioService.getPauseAction(),null,this,audioService.getClass()));
                }
                break;

            case GROUP_STOP:
                if (audioService!=null && playlist!=null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
                }
                break;

            case GROUP_REWIND:
                if (audioService!=null && playlist!=null)
                {
                    boolean rewound = false;

                    // For the current row, the player seeks to 0 and the saved position is reset.
                    // For other rows only the saved position is reset, so playTrack then starts
                    // them from 0.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        // Replace the seek-to position in the cache
                        if (cacheService !=null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }

                        rewound = true;
                    }
                    else if (cacheService !=null)
                    {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }

                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter!=null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case GROUP_DELETE_CACHE:
                if (playlist!=null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem!=null)
                    {
                        // Without a bound cache service, deletion goes through a DELETE intent.
                        // The DELETED broadcast then shows the toast.
                        if (cacheService==null)
                        {
                            Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        }
                        else
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Returns true for every group handled here, even when its checks meant nothing was done.
        return true;
    }

    private void checkStoragePermission(int group, int position)
    {
        // Saved first, so that the permission result and the dialog callbacks know which action
        // and track are waiting.
        pendingPermissionGroup = group;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, the request waits for the user to accept the
            // confirm dialog. The request code is the group id, which onRequestPermissionsResult
            // maps back to a ringtone type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    ActivityCompat.requestPermissions(Podcast24874.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionGroup);
                                    return;
                                }

                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
            return;
        }

        // The permission is already held, so the ringtone is set at once: group 1 gives type 1,
        // group 2 type 2 and group 3 type 4.
        switch (group)
        {
            case GROUP_RINGTONE:
                setRingtone(position, 1);
                break;

            case GROUP_NOTIFICATION:
                setRingtone(position, 2);
                break;

            case GROUP_ALARM:
                setRingtone(position, 4);
                break;

            default:
                break;
        }

        pendingPermissionGroup = -1;
        pendingPermissionTrack = -1;
    }

    private void requestWriteSettings(int group, int position)
    {
        pendingPermissionGroup = group;
        pendingPermissionTrack = position;

        // Accepting opens the system write-settings screen for this package with request code 50,
        // and onActivityResult continues from there. Declining or cancelling clears the pending
        // pair.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                            startActivityForResult(intent, 50);
                            return;
                        }

                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles both buttons and tells them apart by BUTTON_POSITIVE. Back or
        // a touch outside goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void setRingtone(int position, int ringtoneType)
    {
        // Checked in this order: storage mounted, playlist present, index valid, item not a live
        // stream, and for the ringtone type a phone device. Each failure shows its own toast and
        // stops.
        if (isExternalStorageMounted())
        {
            if (playlist!=null)
            {
                AudioItem audioItem;

                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                else
                {
                    audioItem = null;
                }

                if (audioItem!=null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneDevice() && ringtoneType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The work is done by SetRingtoneService, which gets the item, the playlist's
                    // folder and the type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;

        // Only 1, 2 and 4 have names. Any other type, for example 3, throws
        // IllegalArgumentException with "Invalid type: 3".
        switch (ringtoneType)
        {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(resId);
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        // Both are cleared at once, so a late cancel of the progress dialog finds no task to
        // cancel.
        infoTask = null;
        trackInfoItem = null;

        if (handler!=null)
        {
            // The dialog work is posted to the main-thread handler. It removes progress dialog 3,
            // fills the fields, resets the scroll and shows dialog 2.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    fillTrackInfo(audioItem, trackInfo);

                    infoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
    {
        String shoutcast;

        // TrackInfo2.empty() is compared by reference. Only a real result adds the song title and
        // the status block.
        if (trackInfo != null && trackInfo != TrackInfo2.empty())
        {
            String newLine = System.getProperty("line.separator");

            // For example, title "Episode 1" with song title "Live" gives "Episode 1", two line
            // separators, then "Live". An empty song title leaves just the item title.
            if (trackInfo.getSongTitle().length() > 0)
            {
                infoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
            }
            else
            {
                infoTitle = audioItem.title;
            }

            // The status block has five lines: online or offline according to whether online is
            // non-zero, current and unique listeners, peak, maximum and bitrate.
            shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else
        {
            infoTitle = audioItem.title;
            shoutcast = "";
        }

        infoShoutcast = shoutcast;
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
        // The description comes from the item.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = audioItem.description;
    }

    private boolean isDifferentFromLastBad(String newUri)
    {
        // A null URI counts as not different.
        return newUri != null && !newUri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // These are managed dialogs: showDialog creates each id once and calls onPrepareDialog
        // every time it is shown, while removeDialog forces the next showDialog to create it
        // again.
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                infoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Closing the info dialog either way clears showingTrackInfo, so
                                // it is not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only an open fetch is cancelled. Its item is cleared and the dialog
                        // removed, so the next request creates a new one.
                        if (infoTask!=null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;

                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = pd;
                break;

            default:
                dialog =super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id,dialog);

        if (id==2)
        {
            // Each section is shown only when its string is non-empty and hidden otherwise. The
            // title falls back to track_has_no_title.
            if (showingTrackInfo && infoView!=null)
            {
                TextView titleText = (TextView) infoView.findViewById(R.id.title_text);

                if (titleText!=null)
                {
                    titleText.setText(infoTitle !=null && infoTitle.length()>0 ? infoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);

                if (infoArtist!=null && infoArtist.length()>0)
                {
                    if (artistHeading!=null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine!=null) artistLine.setVisibility(View.VISIBLE);

                    if (artistText!=null)
                    {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading!=null) artistHeading.setVisibility(View.GONE);
                    if (artistLine!=null) artistLine.setVisibility(View.GONE);
                    if (artistText!=null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoView.findViewById(R.id.album_text);

                if (infoAlbum !=null && infoAlbum.length()>0)
                {
                    if (albumHeading !=null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine !=null) albumLine.setVisibility(View.VISIBLE);

                    if (albumText !=null)
                    {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading !=null) albumHeading.setVisibility(View.GONE);
                    if (albumLine !=null) albumLine.setVisibility(View.GONE);
                    if (albumText !=null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoView.findViewById(R.id.year_text);

                if (infoYear !=null && infoYear.length()>0)
                {
                    if (yearHeading !=null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine !=null) yearLine.setVisibility(View.VISIBLE);

                    if (yearText !=null)
                    {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading !=null) yearHeading.setVisibility(View.GONE);
                    if (yearLine !=null) yearLine.setVisibility(View.GONE);
                    if (yearText !=null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);

                if (infoShoutcast !=null && infoShoutcast.length()>0)
                {
                    if (shoutcastHeading !=null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine !=null) shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText !=null)
                    {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading !=null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine !=null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText !=null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);

                if (infoDescription !=null && infoDescription.length()>0)
                {
                    if (descriptionHeading !=null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine !=null) descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText !=null)
                    {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView sv = (ScrollView) infoView.findViewById(R.id.scrollview);

                        if (sv !=null)
                        {
                            // Posted so that the scroll happens after the new text has been laid
                            // out. Scrolling earlier would be limited to the old content height.
                            sv.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    sv.scrollTo(0,infoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading !=null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine !=null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText !=null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id==3)
        {
            // Showing the progress dialog starts the fetch. A Downloader handles live streams, an
            // AssetInfoTask handles bundled assets, and a RemoteInfoTask handles everything else,
            // and each reports back through showTrackInfo.
            AudioItem audioItem = trackInfoItem;

            if (audioItem!=null)
            {
                if (audioItem.type.isLiveStream())
                {
                    String uri = audioItem.uri;

                    // A live stream whose URI equals lastBadHtml skips the network fetch and shows
                    // empty info at once.
                    if (!isDifferentFromLastBad(uri))
                    {
                        // Short circuit the task
                        showTrackInfo(audioItem, TrackInfo2.empty());
                        return;
                    }

                    trackInfoItem = audioItem;

                    TrackInfoTask.Listener callbacks = new DownloadCallback(this, audioItem);
                    Downloader downloader = new Downloader(callbacks);
                    infoTask = downloader;

                    downloader.execute(audioItem.uri);
                }
                else
                {
                    trackInfoItem = audioItem;

                    TrackInfoTask.Listener callbacks = new TrackInfoLoadedCallback(this, audioItem);

                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                        infoTask = assetTask;

                        try
                        {
                            String checkUri = audioItem.uri;
                            String resourceFolder = playlist != null ? playlist.folder : null;

                            // For example, folder "audio" and URI "a.mp3" open "audio/a.mp3". A
                            // null or empty folder opens the URI as it is.
                            checkUri = resourceFolder != null && !"".equals(resourceFolder)
                                    ? resourceFolder + "/" + checkUri : checkUri;

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(checkUri);
                            assetTask.execute(assetFileDescriptor);
                        }
                        catch (IOException ioe)
                        {
                            // When the asset cannot be opened, the fetch is dropped and empty info
                            // is posted for the item, which replaces the progress dialog.
                            ioe.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler!=null)
                            {
                                handler.post(new TrackInfoResetTask(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callbacks);
                        infoTask = remoteTask;
                        remoteTask.execute(audioItem.uri);
                    }
                }
            }
            else
            {
                if (handler!=null)
                {
                    // With no item to look up, for example after a recreation without one, the
                    // posted task just removes the progress dialog.
                    handler.post(new TrackInfoFailureTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);

        if (gotoCurrentTrack!=null)
        {
            boolean visible = false;

            // Uses the same test as the goto_current_track handler: the service holds this
            // playlist and it has a current index.
            if (playlist != null && audioService!=null)
            {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                if (playing && currentIndex !=-1)
                {
                    visible = true;
                }
            }

            gotoCurrentTrack.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    static PendingIntent buildPlayPendingIntent(Context context, Playlist audioItems,
                                                int trackIndex, String trackTitle,int requestCode)
    {
        Intent playIntent = buildPlayIntent(context,audioItems,trackIndex,trackTitle);

        // Flag 0, so a PendingIntent matching an earlier one with the same request code is reused.
        // Callers pass a fresh code from RequestCodes.next().
        return(PendingIntent.getService(context,requestCode,playIntent,0));
    }

    private static Intent buildPlayIntent(Context context, Playlist audioItems,
                                          int trackIndex, String trackTitle)
    {
        // A PLAY request to AudioService with the track index, player type 2, the playlist id when
        // there is a playlist, the manager's action prefix and a non-empty title.
        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",null,context,AudioService.class);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",trackIndex);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (audioItems!=null)
        {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID",audioItems.id);
        }

        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24874_PlaylistManager.getActionPrefix());

        if (trackTitle!=null && !trackTitle.isEmpty())
        {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE",trackTitle);
        }

        Intent loadPlaylistIntent = Podcast24874_PlaylistManager.createLoadIntent(context,"Podcast24874_playlist.json");

        // Adds a PendingIntent, under its own fresh request code, for the manager's load of this
        // podcast's saved JSON playlist.
        PendingIntent resumeIntent = PendingIntent.getService(context,RequestCodes.next(),loadPlaylistIntent,0);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",resumeIntent);

        return(playIntent);
    }

    private String describeTrack(AudioItem audioItem)
    {
        String description = "";

        if (audioItem!=null)
        {
            if (audioItem.title !=null && audioItem.title.length()>0)
            {
                boolean hasAlbum = (audioItem.album !=null && audioItem.album.length()>0);
                boolean hasArtist = (audioItem.artist !=null && audioItem.artist.length()>0);
                boolean hasDate = (audioItem.date !=null && audioItem.date.length()>0);

                description = audioItem.title;

                // Title "T" with album "A", artist "R" and a date gives "T (A, R, <date>) <uri>".
                // Without an album it gives "T (R, <date>) <uri>", and with no title only the URI
                // remains. The result is wrapped in listening_to.
                if (hasAlbum || hasArtist || hasDate)
                {
                    description += " (";

                    if (hasAlbum)
                    {
                        description += audioItem.album;

                        if (hasArtist)
                        {
                            description += ", " + audioItem.artist;
                        }

                        if (hasDate)
                        {
                            Date d = DateParser.parse(audioItem.date);
                            // The date string is parsed by DateParser and shown with an
                            // abbreviated date and no time.
                            description += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist)
                    {
                        description += audioItem.artist;

                        if (hasDate)
                        {
                            Date d = DateParser.parse(audioItem.date);
                            description += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate)
                    {
                        Date d = DateParser.parse(audioItem.date);
                        description += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    description += ")";
                }

                if (description.length() > 0) description += " ";

                description += audioItem.uri;
            }
            else if (audioItem.uri !=null && audioItem.uri.length()>0)
            {
                description += audioItem.uri;
            }
        }

        return(getString(R.string.listening_to, description));
    }

    /**
     * TRACK_INDEX is the extra that the episode screen receives the chosen index under.
     */
    private static final String TRACK_INDEX = "TRACK_INDEX";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Forwards the live stream fetch result to showTrackInfo together with the item it was started
     * for.
     */
    private class DownloadCallback implements TrackInfoTask.Listener
    {
        Podcast24874 activity;
        AudioItem audioItem;

        DownloadCallback(Podcast24874 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(TrackInfo2 trackInfo)
        {
            activity.showTrackInfo(audioItem,trackInfo);
        }
    }

    /**
     * Forwards an asset or remote fetch result to showTrackInfo together with the item it was
     * started for.
     */
    private class TrackInfoLoadedCallback implements TrackInfoTask.Listener
    {
        Podcast24874 activity;
        AudioItem audioItem;

        TrackInfoLoadedCallback(Podcast24874 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(TrackInfo2 trackInfo)
        {
            activity.showTrackInfo(audioItem,trackInfo);
        }
    }

    /**
     * Posted when an asset cannot be opened. It shows the item's info with TrackInfo2.empty(),
     * which fillTrackInfo treats as no result.
     */
    private class TrackInfoResetTask implements Runnable
    {
        Podcast24874 activity;
        AudioItem audioItem;

        TrackInfoResetTask(Podcast24874 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void run()
        {
            activity.showTrackInfo(audioItem,TrackInfo2.empty());
        }
    }

    /**
     * Posted when there is no item to look up. It only removes progress dialog 3, and no info
     * dialog follows.
     */
    private class TrackInfoFailureTask implements Runnable
    {
        Podcast24874 activity;

        TrackInfoFailureTask(Podcast24874 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.removeDialog(3);
        }
    }
}
