/*
 * Displays one episode of a podcast playlist and lets the user play, pause, seek, stream,
 * download, cancel and delete it. onStart binds to AudioService for playback and to
 * AudioCacheService for downloads and saved positions, and it registers three local broadcast
 * receivers. onStop saves the cache, unbinds and unregisters, so both service references are null
 * outside that window and callers check them first. The playlist and trackIndex fields pick the
 * displayed item: showTrack fills the views from it, and the menus, click handlers and receivers
 * compare it with the service's playlist and track before acting. Seek bar values and saved
 * progress are in milliseconds.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The base-class hooks, such as setContentLayout, shouldShowAds, loadAds and applyThemeColors, are
 * implemented below. The rest of the class connects the episode screen to the audio and cache
 * services.
 */
public class Podcast24846_Episode extends AndromoActivity {
    /**
     * Resolved once in onCreate while it is still -1. showTrack passes it to
     * AppUtils.getActivityName to label its analytics event.
     */
    int themeId = -1;
    /**
     * Index of the displayed item in playlist, or -1 while nothing is shown. Only showTrack
     * assigns a new value, and only after getItem has returned an item, so an index that finds no
     * item leaves the previous track in place. It is saved under "Track" for recreation.
     */
    private int trackIndex = -1;
    /**
     * Nothing in this class assigns it, so onCreateOptionsMenu always keeps the share item and
     * pins it to the action bar instead of removing it.
     */
    private boolean showShareAction = true;
    /**
     * Refreshed from PodcastPreferences on every onStart. The play button and the context Play
     * item use it, while the context Stream item forces STREAM.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Created with the activity, so its delayed runnables run on the thread that built it. The
     * DELETED branch of the cache receiver uses it to restore the status text later.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private int accentColor = 0xDFFFFFFF;
    private int headerColor;
    /**
     * This and the other two receiver fields are created and registered in onStart and
     * unregistered and nulled in onStop. The null checks there stop a receiver from being
     * registered twice.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * A single instance of each click listener is kept, so updatePlayPauseButtons can switch the
     * buttons area between the two.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when bindService is issued, so a second onStart before onServiceConnected does not bind
     * again. audioServiceConnected only becomes true once a non-null service arrives.
     */
    private boolean audioBindRequested;
    private boolean audioServiceConnected;
    private AudioService audioService;
    /**
     * Set as soon as the cache connection callback runs, even if the reference turns out null, so
     * onStop still unbinds. cacheBindRequested guards against a duplicate bind the same way
     * audioBindRequested does.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Visibility that the blink runnable applies on its next tick. It is flipped after every tick.
     */
    private boolean timeTextVisible;
    private Playlist playlist;
    /**
     * These menu item references stay null until onCreateOptionsMenu runs, so every method that
     * touches them checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The views below are looked up lazily with findViewById and cached. onStop clears statusText
     * and seekBar so they are looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Whether download options are offered.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Gate checked by {@link #shouldShowAds()}.
     */
    private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the service through serviceRef.get(), which can return null;
            // the check below handles that case.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            // check for null service (could happen during service recreate after orientation change)
            if (audioService == null) {
                return;
            }

            // The flag is set only when the reference is live, so code that checks
            // audioServiceConnected can rely on audioService until onStop or a disconnect clears
            // it.
            audioServiceConnected = true;

            // Fills the seek bar, time texts and play/pause buttons from the service's live state.
            // The call in onStart usually ran before the service was connected and did nothing
            // beyond the view lookup.
            setupSeekBar();

            // Hand the playlist to the service unless the service is busy with its own queue
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service queue is taken over by this playlist and tagged with
                // player type 2, the same value the PLAY intents below carry.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    // For the same playlist, the service's instance is adopted, so the current
                    // index and playbackState are read from the object the service updates. A
                    // different playlist that is preparing, playing or paused stays in the
                    // service, so isPlaylistActive stays false and the controls here leave it
                    // alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    }
                    else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // The service is idle, so replace its queue with this playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Show the options menu items based on whether there is a current track
                supportInvalidateOptionsMenu();

                if (audioService != null) {

                    // The service is paused on the displayed track
                    if (playlist.getCurrentIndex() == trackIndex
                            && audioService.state == AudioService.PlaybackState.Paused) {
                        // When the service is paused on the displayed track and its current item
                        // matches this playlist's current item, the blink timer is stopped so the
                        // time text stops toggling.
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameAs(audioService.getCurrentItem())) {
                                stopBlinking();
                            }
                        }
                    }
                }
                // Because of this return, the branch below only runs when no playlist had been
                // loaded from Podcast24846_PlaylistManager.
                return;
            }

            // Show the playlist if a media service is running and the activity that started
            // it is this activity
            Playlist servicePlaylist = audioService.getPlaylist();
            // Without a local playlist, a running queue started with player type 2 is adopted only
            // if its owner matches this screen.
            if (servicePlaylist != null && servicePlaylist.size() > 0
                    && audioService.getPlayerType() == 2) {
                // Check to see if the current running playlist is the same as the one
                // for this episode
                String activityClassName = Podcast24846_Episode.this.getClass().getName();
                // A match needs either this exact class name or an ownerName that appears anywhere
                // inside this class's fully qualified name.
                if (activityClassName.equals(servicePlaylist.activityClassName)
                        || activityClassName.contains(servicePlaylist.ownerName)) {
                    // The episode is the current one, so show the current track
                    playlist = servicePlaylist;
                    // Shows whichever track the service is on, so reopening the screen lands on
                    // the episode the service is handling.
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceConnected = false;
            // Clearing the reference makes the later null checks skip every direct service call
            // until a new connection arrives.
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // The flag is set before the null check, so onStop unbinds even when the binder held
            // no service.
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // The shared cache file is loaded first and the per-podcast file is merged into
                // it. onStart repeats the same pair when the service is already bound.
                audioCacheService.loadCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24846_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Shows the displayed item's cache status, for example downloaded or
                        // downloading, in the status text.
                        updateCacheStatus(item.uri);

                        // Only restore the cached progress when the service is not playing this track
                        boolean servicePlayingCurrent = false;
                        // When the service holds this playlist on this track, setupSeekBar already
                        // shows its live position, so the stored progress is not applied over it.
                        if (audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex) {
                            servicePlayingCurrent = true;
                        }
                        if (!servicePlayingCurrent) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    // Cache statuses are known at this point, so the download, cancel and delete
                    // items can be shown or hidden correctly.
                    updateCacheMenuItems();
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // Toggles the visibility of the current time text view
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                // The flag holds the state to show on this tick, so successive ticks alternate
                // visible and invisible. Nothing toggles until setCurrentTime has cached the view.
                currentTimeText.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    ///// Activity Lifecycle functions /////

    /**
     * Perform initialization of all fragments and loaders.
     *
     * @param savedInstanceState Bundle containing data most recently supplied in onSaveInstanceState, or null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24846_activity_title);

        // replace stub audio controls with actual layout
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by episode_controls. With View.NO_ID the inflated root keeps
            // the id declared in that layout instead of being given a new one. If inflation
            // returns no view, the stub is hidden.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            // Each control is looked up only if it is not already cached. registerForContextMenu
            // makes a long press on the play, pause or buttons view open the menu built in
            // onCreateContextMenu.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (themeId == -1) {
            // Looks up the index of the parent podcast activity by its class name. It is used only
            // for the analytics label in showTrack.
            themeId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24846");
        }

        // restore any saved state
        if (savedInstanceState != null) {
            // Restores the index written by onSaveInstanceState. onStart then shows it once the
            // playlist has been loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Take the track from the intent when no track was restored
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24846_PlaylistManager.getCurrentPlaylist();
                showTrack(requestedTrack);
            }
        }

        // Loads the banner into contentAdLayout. loadAds does the same after the base class loads
        // its ads.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 is the int value of Color.WHITE (0xFFFFFFFF), so applyAccentColor takes its white
        // branch and uses the toolbar theme's text colour.
        applyAccentColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Save current playlist track index
        savedInstanceState.putInt("Track", trackIndex);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing needs restoring here, because onCreate reads the saved "Track" value itself.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // Stops the blink timer before teardown so it no longer toggles the time text.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Get local playlist variable for the current episode
        if (playlist == null) {
            // The playlist is shared through Podcast24846_PlaylistManager, not through the intent.
            // If the manager has none, the field stays null and no track is shown.
            playlist = Podcast24846_PlaylistManager.getCurrentPlaylist();
        }

        // Show the current track, if there is one.
        if (playlist != null) {
            // A track index that is already held, from saved state or an earlier showTrack, wins
            // over the intent's TRACK_INDEX extra. A value of -1 from either source shows nothing.
            int indexToShow = trackIndex;
            if (trackIndex != -1) {
                showTrack(indexToShow);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    indexToShow = intent.getIntExtra("TRACK_INDEX", -1);
                    if (indexToShow != -1) {
                        showTrack(indexToShow);
                    }
                }
            }
        }

        // Get the configured play mode
        playbackMode = PodcastPreferences.getPlayMode(this);


        // Connect to audio service for bound communication
        if (!audioServiceConnected && !audioBindRequested) {
            // The flag is set before binding so a repeated onStart cannot queue a second bind. The
            // service is only bound here, not started; startAndBindAudioService starts it when
            // playback begins, so it keeps running after onStop unbinds.
            audioBindRequested = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while the binding lasts.
            startService(intent);

            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            // When the service is already bound, both cache files are reloaded in the same order
            // as in the connection callback.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24846_cache.dat");
        }

        // Register the audio service receiver
        if (audioServiceReceiver == null) {
            // These are the actions the audio service broadcasts locally. AudioServiceReceiver
            // decides per action whether the event concerns the displayed track.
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

        // Register the file downloader receiver
        if (fileDownloaderReceiver == null) {
            // These are the FileDownloader broadcasts for the file transfer.
            // FileDownloaderReceiver filters them by the displayed track's URI.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Register the audio cache service receiver
        if (audioCacheServiceReceiver == null) {
            // These are the cache service broadcasts. AudioCacheServiceReceiver filters them by
            // the displayed track's URI.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // With no connected service, this only looks up the seek bar. The full setup runs again
        // from onServiceConnected.
        setupSeekBar();
    }

    @Override
    public void onResume()
    {
        // Call the superclass method first
        super.onResume();

    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks the cache service to persist its state while the reference is still set. The
        // reference is null here if the service never connected.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinding happens only after a successful connection. Both flags are reset so the next
        // onStart binds again.
        if (audioServiceConnected) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // The receivers are dropped while the screen is stopped, and onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clearing seekBar also ends the progressUpdater loop, which only runs while seekBar and
        // audioService are non-null. setupSeekBar and the lazy getters look the views up again
        // after a restart.
        statusText = null;
        seekBar = null;

    }

    ///// Implemented functions from base class /////

    @Override
    protected final boolean isHomeActivity() {
        // Reported to the base class as a home activity.
        return true;
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads show is decided by the shared static gate, queried with the key "none".
        return activityHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        // After the base class loads its ads, the content banner is loaded into contentAdLayout as
        // well, as in onCreate.
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24846_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from the activity_000_classes string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    ///// Required functionality for options menu /////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references are kept so onPrepareOptionsMenu, updateGotoCurrentTrackItem and
        // updateCacheMenuItems can change their visibility later.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareAction) {
            // Show the share action (if available) on the action bar.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set the icon
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The base class adds its own items and supplies the return value.
        return super.createOptionsMenu(inflater, menu);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Example: if the service holds this playlist with current index 3 while index 1 is
        // displayed, Go to current track is shown. Displaying index 3, or a current index of -1,
        // hides it.
        if (gotoCurrentTrackItem != null) {
            // Enable and disable the options item based on whether there is a current playlist and active track index
            // for the episode
            if (playlist != null && audioService != null) {
                boolean enable = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean currentKnown = currentTrackIndex != -1;
                boolean notAlreadyDisplayed = currentTrackIndex != trackIndex;
                gotoCurrentTrackItem.setVisible(enable && currentKnown && notAlreadyDisplayed);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download, cancel and delete need the cache service and a playlist. Without either, all
        // three items are hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String fileName = getCurrentTrackUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel apply only to remote items that are not cached yet.
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isCached(fileName);
            if (downloadItem != null) {
                // Download needs a remote, uncached item whose status is not QUEUED, DOWNLOADING,
                // DOWNLOADED or PLAYING. Cancel is shown here for QUEUED as well as DOWNLOADING.
                // Example: a remote, uncached item with status QUEUED shows cancel but not
                // download.
                downloadItem.setVisible(downloadable && canDownload(fileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                // Delete appears only for remote items that the cache already holds.
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentTrackUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Act upon the user's selected menu item
        switch (item.getItemId()) {
            case R.id.preferences:
                // Opens the preferences screen. onStart reads the play mode again when the user
                // returns.
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.share:
                // The share text is the title, then artist, album and parsed date joined by ", "
                // in parentheses, then a space and the item URI. With only an album it reads
                // "Title (Album) uri". A date that DateParser cannot parse is dropped, so an item
                // whose only extra is such a date yields "Title () uri".
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        shareText = trackItem.title;

                        String artist = trackItem.artist;
                        String album = trackItem.album;
                        String date = trackItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {

                            shareText += " (";
                            if (hasArtist) {
                                shareText += artist;
                                if (hasAlbum) {
                                    shareText += ", " + album;
                                }
                                if (hasDate) {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                shareText += album;
                                if (hasDate) {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsed = DateParser.parse(date);
                                if (parsed != null) {
                                    shareText += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareText += ")";
                        }

                        shareText += " ";

                        shareText += trackItem.uri;

                    }
                    // The title is replaced whenever a playlist exists, so a missing item leaves
                    // it as the empty string. Without a playlist, the activity title is shared
                    // instead.
                    title = shareText;

                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is wrapped in the listening_to format string and sent as text/plain to
                // any app that accepts it.
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the track the playlist reports as current. A toast appears instead
                    // when there is no current track or no playlist.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                // When the cache service is bound, the download starts directly. Otherwise a
                // DOWNLOAD intent with the URI and autoplay false starts the service to do it.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentTrackUri(), false);
                } else {
                    Intent caching = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    caching.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                    caching.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(caching);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling needs a bound cache service. There is no intent fallback, so the item
                // does nothing while the service is unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentTrackUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    // Deletes directly when the service is bound. Otherwise a DELETE intent
                    // carrying the URI is sent to the cache service.
                    audioCacheService.deleteItem(getCurrentTrackUri());
                } else {
                    Intent caching = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    caching.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                    startService(caching);
                }
                return true;
            case R.id.stop:
                // Stop is sent as a STOP intent to the audio service, and only when the service
                // holds this playlist.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    // Rewind seeks the service to 0 and zeroes the stored progress of the
                    // playlist's current item. The seek bar and time text are reset only when the
                    // displayed track is the one the service is on.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem rewindItem = playlist.getCurrentItem();
                        if (rewindItem != null) {
                            audioCacheService.setProgress(rewindItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            default:
                // Items not handled here are passed to the base class.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed(){
        // finish is called before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    ///// Click handlers /////

    final class PlayClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            // Plays in the preferred mode and then logs a Play event for this podcast.
            startPlayback(playbackMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24846");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            // pausePlayback acts only when the service is on the displayed track.
            pausePlayback();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Stored as the current intent, so later getIntent calls, such as the one in onStart,
            // read the new TRACK_INDEX.
            setIntent(intent);
            Playlist freshPlaylist = Podcast24846_PlaylistManager.getCurrentPlaylist();
            if (freshPlaylist != null) {
                // If the manager has no playlist, the previous one is kept. showTrack runs only
                // when the intent carries an index other than -1.
                playlist = freshPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is rebuilt on every long press. Item ids 11 to 19 correspond to the cases in
        // onContextItemSelected.
        super.onCreateContextMenu(contextMenu, v, menuInfo);

        if (contextMenu == null) return;

        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // A remote item that is not yet cached gets the download, cancel and stream options.
            // Other items get play, pause and stop.
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isCached(getCurrentTrackUri());
            if (downloadable) {
                if (downloadsEnabled && canDownload(getCurrentTrackUri())) {
                    // Download and play (11) and download only (12) are offered together whenever
                    // a download can start.
                    addMenuItemIfMissing(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(contextMenu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentTrackUri())) {
                    addMenuItemIfMissing(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered only when the cache does not report the item as streaming,
                // downloading, downloaded, playing or paused.
                if (getCacheStatus(getCurrentTrackUri()) != CacheItem.CacheStatus.STREAMING &&
                        getCacheStatus(getCurrentTrackUri()) != CacheItem.CacheStatus.DOWNLOADING &&
                        getCacheStatus(getCurrentTrackUri()) != CacheItem.CacheStatus.DOWNLOADED &&
                        getCacheStatus(getCurrentTrackUri()) != CacheItem.CacheStatus.PLAYING &&
                        getCacheStatus(getCurrentTrackUri()) != CacheItem.CacheStatus.PAUSED) {
                    addMenuItemIfMissing(contextMenu, 14, R.string.audio_context_menu_stream);
                }
                // Pause needs the service to be playing the displayed track. Stop also accepts a
                // paused service.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // Here audioService is null, so isPlayingCurrentTrack returns false and the first
                // operand short-circuits. Play is therefore always offered, and isPlaying is never
                // reached.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears once the seek bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete appears for any item that the cache holds.
            if (audioCacheService.isCached(getCurrentTrackUri())) {
                addMenuItemIfMissing(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    private static void addMenuItemIfMissing(ContextMenu contextMenu, int id, int titleRes) {
        // Ids that are already present are skipped, so no item is added twice.
        if (contextMenu.findItem(id) == null) {
            contextMenu.add(0, id, 0, titleRes);
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem podcastItem = playlist.getItem(trackIndex);
                    if (podcastItem != null) {
                        // Each autoplay PendingIntent gets a fresh request code. Android treats
                        // PendingIntents that differ only in their extras as the same one, so the
                        // distinct code stops one download's play target from replacing another's.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast24846.buildPlayPendingIntent(Podcast24846_Episode.this,
                                playlist, trackIndex, podcastItem.title, requestCode);
                        if (audioCacheService != null) {
                            // download the file and play it when done
                            audioCacheService.startDownloadWithAutoplay(getCurrentTrackUri(),
                                    false, true, autoplayIntent);
                        } else {
                            // When the service is unbound, a DOWNLOAD intent carries autoplay true
                            // and the PendingIntent that plays the file once it is ready.
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        // The Play event is logged here even though playback only begins once the
                        // download finishes.
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast24846");
                    }
                }
                break;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentTrackUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13:
                // stop the download, if running
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentTrackUri());
                }
                break;
            case 14:
                // Stream forces PlayMode.STREAM whatever mode the preferences hold.
                startPlayback(PlayMode.STREAM);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24846");
                break;
            case 15:
                startPlayback(playbackMode);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24846");
                break;
            case 16:
                // Pauses only when the service is on the displayed track.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            case 17:
                if (isPlaylistActive()) {
                    // Stop is sent as a STOP intent to the audio service, and only when the
                    // service holds this playlist.
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case 18:
                if (isPlaylistActive()) {
                    // Same rewind steps as the options menu item: seek to 0, zero the stored
                    // progress, and reset the bar only for the playing track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem rewindItem = playlist.getCurrentItem();
                        if (rewindItem != null) {
                            audioCacheService.setProgress(rewindItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            case 19:
                if (audioCacheService != null) {
                    // Deletes directly when the service is bound. Otherwise a DELETE intent
                    // carrying the URI is sent to the cache service.
                    audioCacheService.deleteItem(getCurrentTrackUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                    startService(intent);
                }
                break;
            default:
                // Unknown ids go to the base class. Every handled case falls through to return
                // true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Display the specified track
     * @param trackIndex
     */
    private void showTrack(int trackIndex) {
        // Nothing happens unless getItem returns an item, so trackIndex and the views keep the
        // previous track otherwise.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String date = item.date;
                String formattedDate = "";
                // A parseable date is shown relative to now, abbreviated and at minute resolution.
                // A date that cannot be parsed is shown as is, and a missing or empty date hides
                // the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date parsed = DateParser.parse(date);
                    Date nowDate = new Date();
                    if (parsed != null) {
                        formattedDate = DateUtils.getRelativeTimeSpanString(
                                parsed.getTime(), nowDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        formattedDate = item.date;
                    }
                }

                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = findViewById(R.id.track_text);
                if(this.trackIndex != -1 && playlist != null) {
                    // The position is shown 1-based: index 0 in a playlist of 12 passes 1 and 12
                    // to x_of_y.
                    String trackInfo = getString(R.string.x_of_y,
                            this.trackIndex+1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackInfo);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
                TextView dateText = findViewById(R.id.date_text);
                if (formattedDate != null && formattedDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(formattedDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }
                TextView descriptionText = findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description string instead.
                    descriptionText.setText(description != null ? description : getString(R.string.no_description));
                }
                // artist starts empty and nothing assigns it, so the artist heading, line and text
                // are always hidden.
                String artist = "";
                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                updateCacheStatus(item.uri);
                // The download bar stays visible only while the cache reports DOWNLOADING for this
                // item.
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        // The item's duration is in seconds, but the seek bar works in
                        // milliseconds like the service positions, so 1800 s gives a max of
                        // 1800000. A duration of 0 leaves the previous max.
                        seekBar.setMax(item.duration * 1000);  // Convert to milliseconds
                    }
                }
                // Stored progress is applied after the max is set, because SeekBar clamps progress
                // to its current max and an older, smaller max would cut the position short.
                restoreCachedProgress(item.uri);

                // Refreshes the menu items, the buttons and the status from the service state, now
                // that the new track is displayed.
                updateGotoCurrentTrackItem();
                updateCacheMenuItems();
                syncPlaybackState();

                String itemTitle = title;

                // Track the shown episode
                Analytics.logEvent(
                        "Podcast (" + AppUtils.getActivityName(this, themeId) + ")",
                        "Show Track",
                        itemTitle);
            }
        }
    }

    private boolean isDownloading(String uri) {
        // Returns false while the cache service is unbound.
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean canDownload(String uri) {
        // An unbound service counts as not downloadable. Any status other than the four listed,
        // for example NONE, CANCELLED or ERROR, allows a new download.
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        // Returns false while the cache service is unbound.
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isCurrentFile(String uri) {
        // The length check is needed because getCurrentTrackUri falls back to an empty string when
        // nothing is shown, and an empty broadcast URI must not count as a match.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentTrackUri());
    }

    private boolean isPlaylistActive() {
        // True when the service holds this playlist, whatever track it is on.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrackIndex() {
        // Compares against the playlist's own current index, not the service's trackIndex.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlayingCurrentTrack() {
        // Stricter than isPlaylistActive: the service must also be on the displayed index.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Pause the displayed track if the service is playing it.
     */
    private void pausePlayback() {
        // The cache entry is marked PAUSED first, then the service is told to pause through a
        // PAUSE intent rather than a direct call.
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentTrackUri(), CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns milliseconds, or 0 when there is no seek bar, in which case playback starts from the
     * beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Hides (removes) the download progress bar.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            // The progress bar is looked up and cached on first use.
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void updateGotoCurrentTrackItem() {
        if (gotoCurrentTrackItem != null) {
            // Shown only when the service holds this playlist, a track is displayed, and that
            // track is not the playlist's current one.
            boolean shouldShowGoTo = audioService != null
                    && trackIndex != -1
                    && isPlaylistActive()
                    && !isCurrentTrackIndex();
            // The menu is invalidated only when the visibility actually changes.
            // onPrepareOptionsMenu then recomputes the item with its own rule.
            if (gotoCurrentTrackItem.isVisible() != shouldShowGoTo) {
                gotoCurrentTrackItem.setVisible(shouldShowGoTo);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateCacheMenuItems() {
        // When the service is unbound or there is no playlist, all three items are hidden. The
        // menu is invalidated only if one of them was visible.
        if (audioCacheService == null || playlist == null) {
            boolean needsInvalidate = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsInvalidate = true;
            }
            if (needsInvalidate) {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        String fileName = getCurrentTrackUri();
        AudioItem item = playlist.getItem(trackIndex);
        // downloadable uses the same test as onPrepareOptionsMenu. Cancel, however, is shown here
        // only while the status is DOWNLOADING.
        boolean downloadable = item != null && item.isRemote() && !audioCacheService.isCached(fileName);
        boolean needsInvalidate = false;
        if (downloadItem != null) {
            boolean visible = downloadable && canDownload(fileName);
            if (downloadItem.isVisible() != visible) {
                downloadItem.setVisible(visible);
                needsInvalidate = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean visible = downloadable && isDownloading(fileName);
            if (cancelDownloadItem.isVisible() != visible) {
                cancelDownloadItem.setVisible(visible);
                needsInvalidate = true;
            }
        }
        if (deleteItem != null) {
            boolean visible = item != null && item.isRemote() && audioCacheService.isCached(getCurrentTrackUri());
            if (deleteItem.isVisible() != visible) {
                deleteItem.setVisible(visible);
                needsInvalidate = true;
            }
        }
        // A single invalidation covers however many items changed.
        if (needsInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void syncPlaybackState() {
        // Reads the service state directly instead of waiting for a broadcast, so a newly shown
        // track reflects playback at once. The branches follow the STATE_CHANGED handling in
        // AudioServiceReceiver.
        if (audioService == null) {
            return;
        }
        updatePlayPauseButtons(audioService.isPlaying());
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startBlinking();
            // A cache status such as DOWNLOADED takes precedence over PLAYING. PLAYING is shown
            // only when the cache reports NONE.
            updateStatusText(resolveCacheStatus(getCurrentTrackUri(), CacheItem.CacheStatus.PLAYING));
            return;
        }
        if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            updateStatusText(CacheItem.CacheStatus.PAUSED);
            return;
        }
        if (state == AudioService.PlaybackState.Stopped) {
            // When stopped, the bar goes back to 0 and the time text starts blinking.
            resetProgress();
            startBlinking();
            updateStatusText(resolveCacheStatus(getCurrentTrackUri(), CacheItem.CacheStatus.STOPPED));
            return;
        }
        if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() &&
                        (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                    // The buffering message is shown only for a remote item the cache does not
                    // hold. Otherwise the status text is left as it is.
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    private void updateCacheStatus(String fileName) {
        if (audioCacheService != null) {
            // Does nothing while the cache service is unbound.
            updateStatusText(audioCacheService.getStatus(fileName));
        }
    }

    private CacheItem.CacheStatus getCacheStatus(String fileName) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fileName);
        }
        // An unbound service reports NONE, which every status check here treats as having no cache
        // state.
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Returns the cached status of the file, or the fallback when the cache has none.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileName, CacheItem.CacheStatus fallback) {
        // Example: a cached status of DOWNLOADED is returned as is, while an unbound service or a
        // NONE status yields the fallback.
        CacheItem.CacheStatus status;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileName);
        } else {
            status = CacheItem.CacheStatus.NONE;
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return fallback;
    }

    private String getCurrentTrackUri() {
        // Returns an empty string when there is no playlist or no item at trackIndex, and callers
        // pass that string on to the cache service.
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    private void startAndBindAudioService(Intent intent) {
        // Starting the service before binding keeps it alive after onStop unbinds. When the
        // service is already connected, only the seek bar is refreshed.
        startService(intent);
        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private void startPlayback(PlayMode playMode) {
        // Nothing is played without a playlist or with an index the playlist rejects.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        if (audioService != null) {
            // This playlist is handed to a connected service before the PLAY intent, so the
            // intent's TRACK_INDEX refers to it. Autoplay is switched on.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // Local files and assets play at once, without involving the cache service.
            if (item.isLocalFile() || item.isAsset()) {
                // Play directly
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                // The seek position goes both into the intent and into the stored progress, so the
                // resume point is kept either way.
                int seekTo = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, seekTo);
                }
                updateStatusText(CacheItem.CacheStatus.PLAYING);
                startAndBindAudioService(intent);
                return;
            }

            // Live streams, and items that are neither remote nor local files or assets, are not
            // played here.
            if (item.isLiveStream() || !item.isRemote()) {
                return;
            }

            // Handling network files
            if (audioCacheService == null) {
                // Playing a network file needs the cache service, so a toast is shown when it is
                // unbound.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            // If file already in cache, play from there
            if (audioCacheService.isCached(item.uri)) {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(item.uri, seekTo);
                // The status shows STREAMING only if the service's current item is this file and
                // it is streaming. Otherwise it shows PLAYING.
                updateStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                startAndBindAudioService(intent);
                return;
            }

            // Handle streaming the file
            if (playMode == PlayMode.STREAM) {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(item.uri, seekTo);
                // The reverse choice: PLAYING if the service plays this file from a local file,
                // otherwise STREAMING.
                updateStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                startAndBindAudioService(intent);
                return;
            }

            // Handle downloading the file and playing it after the download completes
            if (canDownload(item.uri)) {
                String uri = item.uri;
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                // A toast is shown and nothing starts when external storage is unavailable.
                if (!StorageUtils.isExternalStorageAvailable()) {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    return;
                }

                audioCacheService.setProgress(item.uri, getSeekPosition());   // Save seek position
                // A toast is shown if startDownload returns false.
                if (!audioCacheService.startDownload(uri, true)) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void restoreCachedProgress(String fileName) {
        if (audioCacheService != null) {
            // The position is in milliseconds, so a stored 90000 puts the seek bar at 90000.
            int position = audioCacheService.getProgress(fileName);
            // Zero means no saved position, so the seek bar is reset to the start.
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                resetProgress();
            }
        }
    }

    private void setStatusMessage(String value) {
        if (statusText == null) {
            // The status view is looked up and cached on first use.
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(value);
        }
    }

    /**
     * Update and display the status text view.
     *
     * @param cacheStatus The CacheItem status that represents the current file.
     */
    private void updateStatusText(CacheItem.CacheStatus cacheStatus) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the text. Every other status shows its own label.
            if (cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * Show either the play or the pause button.
     *
     * @param playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Find the buttons
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // Set up the listener for the button area
        if (buttonsView != null) {
            // The buttons area acts as pause while playing and as play otherwise, and exactly one
            // of the two buttons is visible.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        // Show the play or pause button based on playing
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Configure the seek bar, progress timer and buttons.
     */
    private void setupSeekBar() {
        // Looked up again on every call, because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean playlistsMatched = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = playlistsMatched && audioService.trackIndex == trackIndex;

            // Set the seek bar duration to the duration of the playing file.
            if (audioService.isPrepared() && sameTrack) {
                // When the service is prepared on this exact track, the bar takes the service's
                // duration and position in milliseconds, and both time texts fall back to "0:00"
                // for values of 0 or less.
                seekBar.setMax(audioService.getDuration());
                String timeText = "0:00";
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    timeText = TimeFormatter.format(pos);
                }
                else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(timeText);
                pos = audioService.getDuration();
                timeText = "0:00";      // Default
                if (pos > 0) {
                    timeText = TimeFormatter.format(pos);
                }
                setTotalTime(timeText);
                // Starts the once-a-second progressUpdater loop, but only while the service is
                // playing.
                if (audioService.isPlaying()) {

                    // Periodically update the play progress bar
                    seekBar.postDelayed(progressUpdater, 1 * 1000);
                }
            }
            else {
                // Otherwise the stored progress for the displayed item is shown. Without a cache
                // service only the bar is reset, and the time text is left as it is.
                AudioItem selectedItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && selectedItem != null) {
                    int restoredPosition = audioCacheService.getProgress(selectedItem.uri);
                    if (restoredPosition > 0) {
                        seekBar.setProgress(restoredPosition);
                        setCurrentTime(TimeFormatter.format(restoredPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Set up a listener to update the progress timer
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags made by the user act here. The service seeks only when it is on
                    // the displayed track; otherwise just the time text and the stored progress
                    // change, and the next play starts from there through getSeekPosition.
                    if (fromUser && audioService != null) {
                        boolean isPlayingSelected = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
                        if (isPlayingSelected) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentTrackUri(), progress);
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            // Display the play and pause buttons
            updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // The loop ends when seekBar or the service reference has been cleared, or when the
            // service is neither playing nor paused.
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                // Only update the seek bar when the service is on the displayed track
                boolean isPlayingSelected = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
                if (isPlayingSelected) {
                    int position = audioService.getPosition();
                    // Positions of 0 or less reset the bar and show "0:00".
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Call this again after one second if playing
                if (audioService.isPlaying()) {
                    // A paused service gets one last update but is not rescheduled.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void stopBlinking() {
        // Stops the blink timer. The time text keeps whichever visibility it last had.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    private void startBlinking() {
        // Does nothing until setCurrentTime has cached the time view. After starting the timer, it
        // forces the text visible.
        if(blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    ///// Time functions /////

    /**
     * Display the current time (for playing progress or rewind/forward)
     * @param time Current time - MM:SS/H:MM:SS
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            // The current time view is looked up and cached on first use.
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Display the total time of the current track
     * @param time Total time - MM:SS/H:MM:SS
     */
    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            // The total time view is looked up and cached on first use.
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Get the seek bar (progress bar)
     * @return SeekBar
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            // The seek bar is looked up and cached on first use.
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Resets the progress bar and time text views
     */
    private void resetProgress() {
        // Resets the bar to 0 and the current time text to "0:00". The total time is left
        // unchanged.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    ///// Broadcast receivers /////

    /**
     * Broadcast receiver for FileDownloader messages (for downloading from a URL).
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every branch acts only when FROM_URI matches the displayed track's URI.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0	 && uri.equals(getCurrentTrackUri())) {
                    long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows "x of y" and the bar uses the units from
                    // toProgressUnits, hiding once progress reaches the total. A total of 0, when
                    // the extra is missing or the size is unknown, shows only the bytes received.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressInt = TimeFormatter.toProgressUnits(progress);
                        int totalInt = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalInt);
                            downloadProgress.setProgress(progressInt);
                            downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Refreshes the menu so download and cancel reflect the current cache status.
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0	 && uri.equals(getCurrentTrackUri())) {
                    // Shows CANCELLED, hides the bar and refreshes the menu items.
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0	 && uri.equals(getCurrentTrackUri())) {
                    // A non-empty ERROR_MESSAGE is shown through the error_message format.
                    // Otherwise the generic ERROR label is shown.
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Broadcast receiver for audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant. valueOf throws
                // IllegalArgumentException for any other string and NullPointerException for null.
                String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // Acts only for player type 2, when the playlist's current index is the displayed
                // one and the broadcast item is the same as the playlist's current item.
                if (playerType == 2 &&
                        playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlinking();
                        String uri = getCurrentTrackUri();
                        CacheItem.CacheStatus status = resolveCacheStatus(uri, CacheItem.CacheStatus.PLAYING);
                        updateStatusText(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        String uri = getCurrentTrackUri();
                        CacheItem.CacheStatus status = resolveCacheStatus(uri, CacheItem.CacheStatus.STOPPED);
                        updateStatusText(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote() &&
                                    (audioCacheService == null ||
                                            !audioCacheService.isCached(currentItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // On Playing, Go to current track is recomputed.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGotoCurrentTrackItem();
                    }
                }
                else {
                    // A state change for another player or another track resets the progress,
                    // shows the play button and starts blinking.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // The FILE extra must match the displayed URI. The position is then mirrored to
                // the seek bar and to the stored progress.
                if (isCurrentFile(uri)) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, seekPosition);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not handled here
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the service to its new track, but only when the service holds this
                // playlist and the index differs from the displayed one.
                if (isPlaylistActive() && index != trackIndex) {
                    showTrack(index);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the service is connected.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Broadcast receiver for audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename.equals("Podcast24846_cache.dat"))) {
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUri())) {
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the progress bar is
                // hidden, the menu refreshed and DOWNLOADED shown.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0	 && fromUri.equals(getCurrentTrackUri())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    // Update the cache item status
                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        // -1 means no audio service on this track to read a position from. In that case only the
                        // status is updated and the stored position is left as it is.
                        int seekTo = -1;
                        // Example: if the service is on this track at 42000 ms,
                        // setProgressWithStatus stores 42000 together with DOWNLOADED.
                        if (isPlayingCurrentTrack()) {
                            seekTo = audioService.getPosition();
                        }
                        if (seekTo != -1) {
                            audioCacheService.setProgressWithStatus(fromUri, seekTo, CacheItem.CacheStatus.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }

            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0	&& fromUri.equals(getCurrentTrackUri())) {
                    // The deleted message is shown at once, and a toast repeats it.
                    String statusMessage = context.getString(R.string.status_deleted);
                    setStatusMessage(statusMessage);
                    if (handler != null) {
                        // Restore the regular status text after a delay
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // After 4500 ms, the status goes back to PLAYING or PAUSED from
                                // the service, or otherwise to the cache status. This can run
                                // after onStop, when both references are null and only
                                // updateCacheMenuItems does anything.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentTrackUri()));
                                    }
                                }
                                else if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getStatus(getCurrentTrackUri()));
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500L);

                    }
                    String toastMessage = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast24846_Episode.this, toastMessage, Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0	&& fromUri.equals(getCurrentTrackUri())) {
                    // Shows CANCELLED and refreshes the menu items.
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0	&& fromUri.equals(getCurrentTrackUri())) {
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // A non-empty ERROR_MESSAGE is shown through the error_message format.
                        // Otherwise the generic ERROR label is shown.
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (file != null && file.length() > 0	&& file.equals(getCurrentTrackUri())) {
                    String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusString != null) {
                        // The STATUS extra must name a CacheStatus constant, since valueOf throws
                        // for any other name.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        updateStatusText(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * The base class supplies the header and accent colours. The accent goes through
     * applyAccentColor, which also handles white.
     */
    @Override protected final void applyThemeColors(int newHeaderColor, int newAccentColor) {
        // A white header colour leaves the controls and header backgrounds as they are. The
        // accent colour is applied either way.
        if (newHeaderColor != Color.WHITE) {
            headerColor = newHeaderColor;
            // Both backgrounds are set only for a non-white header colour, and each only if its
            // view exists.
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(headerColor);
            }
            LinearLayout headerLayout = (LinearLayout)this.findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(headerColor);
            }
        }
        applyAccentColor(newAccentColor);
    }

    private void applyAccentColor(int accent) {
        if (accent == Color.WHITE) {
            // White is swapped for the text colour of the toolbar_theme attribute's theme. If that
            // attribute resolves to 0, the previous accentColor is kept.
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context toolbarColor = ThemeUtils.getThemedContext(this, themeId);
                this.accentColor = ThemeUtils.getTextColor(toolbarColor);
            }
        } else {
            this.accentColor = accent;
        }
        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN paints the icon in the accent colour while keeping the icon's own alpha
            // shape.
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The views are looked up into locals here, so the cached view fields are not filled or
        // changed.
        TextView currentTimeText = this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        TextView statusText = this.findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.accentColor);
        }
        TextView totalTimeText = this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
        TextView trackText = this.findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.accentColor);
        }
        TextView dateText = this.findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.accentColor);
        }
    }
}
