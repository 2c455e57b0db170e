/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * download, cancel, delete, rewind or share it. On each start the activity takes the playlist from
 * Podcast24894_PlaylistManager and picks the track from the saved trackIndex or the intent extra.
 * It then binds to AudioService and AudioCacheService and registers three local broadcast
 * receivers, all of which onStop undoes. The service connection callbacks reconcile the activity's
 * playlist with the one the audio service holds. From then on, the service broadcasts drive the
 * status text, seek bar, play and pause buttons, time blinking and menu visibility. All of that
 * state is keyed on trackIndex, from which getCurrentFileUri derives the uri that every broadcast
 * is compared against.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

import uk.dralarix.gospel.sermons.christian.podcasts.AudioService.PlaybackState;
import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

/**
 * The overrides below feed the base class its layout, theme colours, title, ads and menu handling.
 * The lifecycle methods onCreate, onStart and onStop own the service bindings and the receivers.
 * Most of the other methods are helpers that refresh one part of the UI from the current service
 * state.
 */
public class Podcast24894_Episode extends AndromoActivity
{
    /**
     * Intent extra key read in onCreate, onStart and onNewIntent. A missing extra yields -1, which
     * onStart and onNewIntent treat as "no track requested" and so leave the displayed track as it
     * is.
     */
    private static final String TRACK_INDEX_EXTRA = "TRACK_INDEX";
    /**
     * Passed to AppUtils.getActivityIndex in onCreate to find podcastIndex, which showTrack later
     * uses to name the podcast in its analytics event.
     */
    private static final String PLAYLIST_ACTIVITY_CLASS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24894";

    /**
     * The per-podcast cache file is merged into the shared cache each time the cache service is
     * bound or the activity restarts while bound. It is also one of the two names the LOADED
     * handler accepts.
     */
    private static final String SAVE_CACHE_FILENAME = "Podcast24894_cache.dat";

    // Context menu item ids
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * The ids run from 11 to 19 in steps of one. onContextItemSelected switches on them, and
     * addMenuItem looks them up so that an id is not added twice to one menu.
     */
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    // Indicates if downloads are enabled or not.
    private static boolean downloadsEnabled = true;

    /**
     * Static, so one gate is shared by every instance of this activity. shouldShowAds asks it with
     * the key "none" each time the base class checks whether ads may appear.
     */
    private static AdGate adManager = new AdGate();

    // Indicates if sharing is enabled or not.
    private boolean shareEnabled = true;

    /**
     * Package-visible and stays -1 until onCreate resolves it. showTrack reads it to build the
     * category of its analytics event.
     */
    int podcastIndex = -1;

    // The local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Menu items
    private MenuItem gotoCurrentTrackItem;
    /**
     * These are captured in onCreateOptionsMenu and stay null until the options menu is first
     * built. Because of that, onPrepareOptionsMenu, updateGotoMenuItem and updateDownloadMenuItems
     * test each one for null before touching it.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // My views
    private TextView statusText;
    /**
     * Views are looked up lazily by their setter and getter helpers on first use. onStop clears
     * statusText and seekBar so that they are looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private View buttonsView;

    // Track for the current playlist (intent's track or last service playlist)
    private int trackIndex = -1;

    /**
     * Only a default until onStart reads the user preference. playEpisode treats STREAM as "play
     * an undownloaded episode straight from its uri"; any other mode starts a download of that
     * episode instead.
     */
    private PlayMode playMode = PlayMode.STREAM;

    // Audio Service binding
    private boolean audioServiceConnected;
    /**
     * audioBindPending stops onStart from calling bindService a second time while a bind is still
     * in flight. onStop clears it together with audioServiceConnected so the next start can bind
     * again.
     */
    private boolean audioBindPending;
    private AudioService audioService;

    // Audio Cache Service binding
    private boolean cacheServiceBound;
    /**
     * Same pair of flags for the cache service. cacheServiceBound is set in the connection
     * callback, and both flags are cleared in onStop after unbinding.
     */
    private boolean cacheBindPending;
    private AudioCacheService audioCacheService;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with the local
     * broadcast manager: it is created in onStart and set back to null in onStop right after it is
     * unregistered.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // The playlist
    private Playlist playlist;

    // A simple handler to delay tasks
    private final Handler handler = new Handler();

    /**
     * Starting tint, replaced by applyColorScheme once a tint colour is supplied or resolved from
     * the toolbar theme attribute.
     */
    private int tintColor = -536870913;
    private int headerColor;

    // Play and pause button handlers
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * One instance of each listener is kept so that updatePlayPauseButtons can swap the buttons
     * container's click action between play and pause without allocating new listeners.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Connection to the audio service
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to its service that can already be empty. In that
            // case the method returns before setting audioServiceConnected, so the rest of the
            // activity keeps treating the audio service as absent.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null)
            {
                return;
            }
            // The reference and flag are set before setupSeekBar runs, because setupSeekBar
            // returns at once while audioService is null.
            audioServiceConnected = true;

            // The service is connected to us. Update the UI.
            setupSeekBar();

            // Is the service already playing?
            if (playlist != null)
            {
                // With a playlist of our own, it is reconciled with whatever the service holds.
                // Matching lists make the activity adopt the service's object. A service with no
                // list, or one that is not preparing, playing or paused, is handed ours. A busy
                // service on another list is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // If the service's playlist matches the desired playlist then use the service's playlist object
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Sharing the service's object means its current index is the one that
                        // isCurrentTrack, updateGotoMenuItem and the STATE_CHANGED handler compare
                        // with trackIndex.
                        playlist = servicePlaylist;
                    }
                    else if ((servicePlaylist.playbackState != PlaybackState.Preparing) && (servicePlaylist.playbackState != PlaybackState.Playing)
                            && (servicePlaylist.playbackState != PlaybackState.Paused))
                    {
                        // The service is idle, so hand it our playlist without starting it
                        audioService.setPlaylist(playlist);
                        // The player type 2 set here is the same value this activity puts in its
                        // start and play intents and checks in STATE_CHANGED broadcasts.
                        audioService.playerType = 2;
                    }
                }
                else
                {
                    // Set the new playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Refresh the menu since we are now bound to the service
                supportInvalidateOptionsMenu();

                // If the service is on our current track and is paused, blink the current time
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == PlaybackState.Paused))
                {
                    // Blinking starts only when the playlist sits on the displayed track and that
                    // item matches the one the service is paused on. A paused episode other than
                    // the displayed one therefore does not blink here.
                    final AudioItem currentItem = playlist.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isSameAs(audioService.getCurrentItem())))
                    {
                        startBlinking();
                    }
                }
                // Returning here skips the branch below, which adopts the service's playlist only
                // when the activity had none of its own.
                return;
            }

            // Get the service's playlist
            Playlist currentPlaylist = audioService.getPlaylist();
            // Without a playlist of our own, the service's list is adopted when it is non-empty,
            // uses player type 2 and names this activity. It names the activity either by the full
            // class name or by an owner name contained in that class name, and then its current
            // track is shown.
            if ((currentPlaylist != null) && (currentPlaylist.size() > 0) && (audioService.getPlayerType() == 2))
            {
                // If the service is playing our class, we can show content for it
                final String ourClassName = getClass().getName();

                // Either test is enough. For example, a playlist whose activityClassName is
                // another class is still adopted when its ownerName is a substring of this class's
                // full name.
                if ((ourClassName.equals(currentPlaylist.activityClassName)) || (ourClassName.contains(currentPlaylist.ownerName)))
                {
                    // Use the service's current playlist
                    playlist = currentPlaylist;

                    // Show the current track and its details...
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Android calls this when the service's process goes away unexpectedly. Clearing the
            // reference makes every method that tests audioService treat playback as absent until
            // the next bind.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // cacheServiceBound is set even when the service reference turns out to be empty, so
            // onStop still calls unbindService for this connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Ensure the service is started and loaded
            if (audioCacheService != null)
            {
                // Selecting the shared cache must come before merging this podcast's saved file
                // into it. onStart repeats the same pair of calls when the service was already
                // bound.
                audioCacheService.selectCache("audio_cache.dat");

                audioCacheService.loadAndMerge(SAVE_CACHE_FILENAME);

                if (playlist != null)
                {
                    // Get the cache item for the track
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Sync the viewable status details (in case it changed while we were backgrounded)
                        updateCacheStatus(item.uri);

                        // If the service is not playing our track then use cached progress
                        boolean usedCachedValue = false;
                        if (audioService != null)
                        {
                            // Cached progress is shown when the audio service is on another
                            // playlist or another track. In that case the service's live position
                            // belongs to a different episode than the displayed one.
                            if ((!playlist.isSamePlaylist(audioService.getPlaylist())) || (audioService.trackIndex != trackIndex))
                            {
                                usedCachedValue = true;
                            }
                        }
                        else
                        {
                            usedCachedValue = true;
                        }

                        if (usedCachedValue)
                        {
                            restoreCacheProgress(item.uri);
                        }
                    }

                    // Download, cancel and delete visibility all depend on cache state that only
                    // became readable once this service connected.
                    updateDownloadMenuItems();
                }
            } // end if (audioCacheService != null)
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing the reference makes canDownload, isQueuedOrDownloading and getCacheStatus
            // fall back to their no-service answers until the service is bound again.
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * A header colour of -1 means none was given, and the header and controls keep their current
     * background. The tint is still passed on, where -1 asks applyColorScheme to resolve it from
     * the theme.
     */
    @Override
    protected final void applyThemeColors(int headerColor, int tintColor)
    {
        // The header colour is applied to both the music controls and the episode header
        if (headerColor != -1)
        {
            this.headerColor = headerColor;

            LinearLayout listControls = findViewById(R.id.music_controls);
            if (listControls != null)
            {
                listControls.setBackgroundColor(this.headerColor);
            }

            LinearLayout episode_header = findViewById(R.id.episode_header);
            if (episode_header != null)
            {
                episode_header.setBackgroundColor(this.headerColor);
            }
        }

        applyColorScheme(tintColor);
    }

    private void applyColorScheme(int tintColor)
    {
        // If no tint colour was supplied, derive it from the toolbar theme attribute
        if (tintColor == -1)
        {
            // If the theme has no toolbar attribute, the resolved id is 0. Then this.tintColor
            // keeps whatever value it held before.
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.tintColor = tintColor;
            }
        }
        else
        {
            this.tintColor = tintColor;
        }

        // Each themed view is looked up afresh and skipped if it is missing from the layout. This
        // lets the method run both before and after the controls stub has been inflated.
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(this.tintColor);
        }
        // Ensure the status text also picks up the same tint colour as the time current text.
        TextView statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null)
        {
            statusTextView.setTextColor(this.tintColor);
        }
        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null)
        {
            timeTotalView.setTextColor(this.tintColor);
        }
        TextView titleTextView = findViewById(R.id.track_text);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(this.tintColor);
        }
        TextView dateTextView = findViewById(R.id.date_text);
        if (dateTextView != null)
        {
            dateTextView.setTextColor(this.tintColor);
        }
    }

    @Override
    protected final boolean isHomeActivity()
    {
        return true;
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24894_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // The answer comes from the static gate on every call, with no caching in this activity.
        return adManager.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds()
    {
        // The base implementation runs first. The banner is then placed into this layout's content
        // ad area, the same area onCreate fills.
        super.loadAds();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Initialise the Activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Create the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setActivityTitle(R.string.Podcast24894_activity_title);

        // Inflate the episode controls stub
        ViewStub listControlsStub = findViewById(R.id.music_controls);
        if (listControlsStub != null)
        {
            // Inflation replaces the stub with the episode controls layout. NO_ID makes the
            // inflated root keep its own layout id instead of taking the stub's id.
            listControlsStub.setLayoutResource(R.layout.episode_controls);
            listControlsStub.setInflatedId(View.NO_ID);
            View listControlsView = listControlsStub.inflate();
            if (listControlsView == null)
            {
                // The stub is hidden when inflation gives back no view, so an empty controls area
                // does not take up room.
                listControlsStub.setVisibility(View.GONE);
            }
        }

        // A button may already have been found by an earlier lazy lookup. Each control gets its
        // click listener and is registered for the context menu, so a long press shows the track
        // options.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);

            // Attach a context menu so long press can bring up the options
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);

            // Attach a context menu so long press can bring up the options
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            // Attach a context menu so long press can bring up the options
            registerForContextMenu(buttonsView);
        }

        // Find our podcast index
        if (podcastIndex == -1)
        {
            // Resolved once per instance. Later onCreate calls on the same object leave an
            // already-found index alone.
            podcastIndex = AppUtils.getActivityIndex(this, PLAYLIST_ACTIVITY_CLASS_NAME);
        }

        // Were we previously saved with any instance state?
        if (savedInstanceState != null)
        {
            // Restore our track index
            trackIndex = savedInstanceState.getInt("Track");

            // If we have a playlist, show the track
            if ((playlist != null) && (trackIndex != -1))
            {
                // On a fresh instance the playlist field is still null at this point, so onStart
                // is what shows the restored trackIndex.
                showTrack(trackIndex);
            }
        }

        // Use the active/default playlist's track if we don't have one configured
        if ((playlist != null) && (trackIndex == -1))
        {
            // Get the specified media index from the intent. This defaults to -1 if not supplied.
            final Intent intent = getIntent();
            if (intent != null)
            {
                // A missing extra gives -1, and showTrack returns early when the playlist has no
                // item at the requested index.
                final int requestedIndex = intent.getIntExtra(TRACK_INDEX_EXTRA, -1);

                // Use the active playlist
                playlist = Podcast24894_PlaylistManager.getCurrentPlaylist();

                showTrack(requestedIndex);
            }
        }

        // Do ad stuff
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Allows the volume keys to affect "media" volume when the app is running
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyColorScheme take the tint from the toolbar theme, now that the inflated
        // controls exist to receive it.
        applyColorScheme(-1);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Return true if the media player is playing our playlist
     *
     * @return True if the AudioService is playing the Activity's playlist
     */
    private boolean isPlayingPlaylist()
    {
        // Unlike isPlayingCurrentTrack, this ignores which track the service is on. It is the test
        // used before sending stop or rewind to the service.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Return true if the playlist's current track is the displayed track
     *
     * @return True if the Activity's playlist is on the displayed track
     */
    private boolean isCurrentTrack()
    {
        // Looks only at the activity's playlist index and does not ask the service. With no
        // playlist, the displayed track is never treated as current.
        if ((playlist != null) && (playlist.getCurrentIndex() == trackIndex))
        {
            return true;
        }

        return false;
    }

    /**
     * Return true if the media player is playing the playlist and it is the current track
     *
     * @return True if the AudioService is playing the Activity's playlist and the displayed track
     */
    private boolean isPlayingCurrentTrack()
    {
        // Requires the same playlist and the service's trackIndex equal to the displayed one. It
        // is false whenever the audio service is unbound.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
                && (audioService.trackIndex == trackIndex);
    }

    /**
     * Starts playback of the displayed episode when the play button is clicked.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Start the service
            playEpisode(playMode);

            // The Play event is logged even when playEpisode returned early without starting
            // playback or a download.
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24894");
        }
    }

    /**
     * Any status outside QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a download. For
     * example, NONE, STREAMING, PAUSED, ERROR and CANCELLED all pass. With no cache service the
     * answer is false, so the download options stay hidden.
     */
    private boolean canDownload(String fileUri)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        final CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
        return ((cacheStatus != CacheStatus.QUEUED) && (cacheStatus != CacheStatus.DOWNLOADING) && (cacheStatus != CacheStatus.DOWNLOADED) &&
                (cacheStatus != CacheStatus.PLAYING));
    }

    /**
     * The context menu and onPrepareOptionsMenu use this test for the cancel option.
     * updateDownloadMenuItems uses the narrower isDownloading for the same option.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        final CacheStatus cacheStatus = audioCacheService.getStatus(uri);
        return ((cacheStatus == CacheStatus.QUEUED) || (cacheStatus == CacheStatus.DOWNLOADING));
    }

    private boolean isDownloading(String uri)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        final CacheStatus cacheStatus = audioCacheService.getStatus(uri);
        return (cacheStatus == CacheStatus.DOWNLOADING);
    }

    /**
     * On start we try to bind to the services. When bound we get a callback so we can
     * show the playlist.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Only the first start loads the playlist. Later restarts keep the current object, which
        // may by then be the service's own playlist.
        if (playlist == null)
        {
            playlist = Podcast24894_PlaylistManager.getCurrentPlaylist();
        }

        // Now that the playlist is loaded, select the specified track
        if (playlist != null)
        {
            int newIndex;

            // If track is already set, from savedInstanceState, then reshow the current track
            if (trackIndex != -1)
            {
                // A trackIndex from saved state or from an earlier showTrack wins over the intent
                // extra, so returning to the activity keeps the episode last shown.
                newIndex = trackIndex;

                showTrack(newIndex);
            }
            else
            {
                // Get the specified media index from the intent. This defaults to -1 if not supplied.
                final Intent intent = getIntent();
                if (intent != null)
                {
                    // -1 means the intent named no track. Nothing is shown then, and the fields
                    // stay as they are until a track is chosen.
                    newIndex = intent.getIntExtra(TRACK_INDEX_EXTRA, -1);
                    if (newIndex != -1)
                    {
                        showTrack(newIndex);
                    }
                }
            }
        }

        // The preference is read again on every start, so a change made on the preferences screen
        // applies when the user comes back.
        playMode = PodcastPreferences.getPlayMode(this);

        // This creates the service if necessary and binds to it
        if ((!audioServiceConnected) && (!audioBindPending))
        {
            // Mark bind as pending (to avoid possible multiple binding attempts)
            audioBindPending = true;

            // The bind intent carries the START action and the player type extra. BIND_AUTO_CREATE
            // creates the audio service if it is not already running.
            final Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // If the audio cache service isn't bound or bind isn't pending, then bind to it
        if ((!cacheServiceBound) && (!cacheBindPending))
        {
            // Mark bind as pending (to avoid possible multiple binding attempts)
            cacheBindPending = true;

            final Intent audioCacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // The cache service is started as well as bound. A started service keeps running after
            // onStop unbinds, until it is stopped, so queued downloads can continue while this
            // activity is hidden.
            startService(audioCacheIntent);
            bindService(audioCacheIntent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if ((cacheServiceBound) && (audioCacheService != null))
        {
            // Already bound from an earlier start: the shared cache is reselected and the saved
            // file merged in, as the connection callback does after a fresh bind.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge(SAVE_CACHE_FILENAME);
        }

        // Wire up the audio service's receiver
        if (audioServiceReceiver == null)
        {
            // Each action listed here is one of those that AudioServiceReceiver tests.
            // Registration happens only while the receiver field is null, which prevents
            // registering twice across starts.
            IntentFilter audioFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // Local broadcasts stay inside the app and are delivered on the main thread. The
                // receivers can therefore update views directly.
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Wire up the file downloader receiver
        if (fileDownloaderReceiver == null)
        {
            IntentFilter fileDownloaderFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        // Wire up the audio cache service's receiver
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter audioCacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
            }
        }

        // Setup the seekbar and buttons handler
        setupSeekBar();
    }

    /**
     * On stop we unbind from the services
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Ask the service to save its state
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbind from the Audio Service if connected
        if (audioServiceConnected)
        {
            // Both flags are cleared along with the reference so that the next onStart issues a
            // fresh bind.
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindPending = false;
            audioService = null;
        }

        // Unbind from the Audio Service Cache if bound
        if (cacheServiceBound)
        {
            unbindService(audioCacheConnection);

            cacheServiceBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        // Unhook the audio service's receiver
        if (audioServiceReceiver != null)
        {
            // Receivers are dropped while the activity is stopped, so broadcasts sent in that time
            // are missed. On the next start, showTrack and the connection callbacks rebuild the UI
            // from current service state.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unhook the file downloader receiver
        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // Unhook the audio cache service's receiver
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Release our references to views
        this.statusText = null;
        // With seekBar null, a progressUpdater still waiting to run does nothing and does not
        // repost. The next lookup then finds the view again.
        this.seekBar = null;
    }

    /**
     * Handle the playing of the current episode.
     *
     * @param playMode
     */
    private void playEpisode(PlayMode playMode)
    {
        Intent intent;
        AudioItem item;
        int seekTo;

        if (playlist == null)
        {
            // Need a valid playlist for this to work
            return;
        }

        // Both the playlist and the displayed index must be usable before the service is touched.
        if (!playlist.isValidIndex(trackIndex))
        {
            // Need a valid AudioItem for this to work
            return;
        }

        // Ensure the playlist is ready!
        if (audioService != null)
        {
            // Handing the playlist over before the PLAY intent makes the intent's TRACK_INDEX
            // refer to this list. When the audio service is not yet bound, the intent is sent
            // without this step.
            audioService.setPlaylist(playlist);

            audioService.playerType = 2;

            audioService.setAutoPlay(true);
        }

        // Get the item for the specified index
        item = playlist.getItem(trackIndex);
        if (item == null)
        {
            return;
        }

        // Playback starts on three paths: local or asset items, remote items already downloaded,
        // and undownloaded items in STREAM mode. Undownloaded items in any other mode start a
        // download, and live streams or non-downloadable remote items do nothing.
        if ((item.isLocalFile()) || (item.isAsset()))
        {
            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // The seek bar's current value becomes the start position, so a restored cached
            // position resumes where the user left off. It falls back to 0 when there is no seek
            // bar.
            seekTo = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

            // Set the progress (for the current timers to show)
            if (audioCacheService != null) audioCacheService.setProgress(item.uri, seekTo);

            // Change the status text
            updateStatusText(CacheStatus.PLAYING);

            // Status text and cached progress are written before the service is started, so the UI
            // changes at once instead of waiting for a broadcast.
            startAudioService(intent);
        }
        else
        {
            // Remote items that are live or not downloadable fall through here with no action and
            // no message.
            if (item.isLiveStream())
            {
                // Nothing to do for a plain stream
            }
            else if (!item.isDownloadable())
            {
                // Nothing to do if the episode cannot be downloaded
            }
            else if (audioCacheService != null)
            {
                // Is it downloaded? We can play it now if so.
                if (audioCacheService.hasLocalFile(item.uri))
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    seekTo = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

                    // Set the progress (for the current timers to show)
                    audioCacheService.setProgress(item.uri, seekTo);

                    // If the service is already streaming this item show "streaming", otherwise "playing"
                    CacheStatus newStatus;
                    // If the service is already streaming this same file, the label stays
                    // STREAMING even though a local copy now exists.
                    if ((audioService != null) && (isCurrentTrackFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming()))
                    {
                        newStatus = CacheStatus.STREAMING;
                    }
                    else
                    {
                        newStatus = CacheStatus.PLAYING;
                    }
                    updateStatusText(newStatus);

                    startAudioService(intent);
                }
                else
                {
                    // Not downloaded: STREAM mode plays straight from the remote uri, and the
                    // other modes download it first.
                    if (playMode == PlayMode.STREAM)
                    {
                        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        seekTo = getSeekPosition();
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

                        // Set the progress (for the current timers to show)
                        audioCacheService.setProgress(item.uri, seekTo);

                        // If the service is already playing this item locally show "playing", otherwise "streaming"
                        CacheStatus newStatus;
                        // The mirror of the downloaded case: if the service is already playing
                        // this file from a local copy, PLAYING is shown instead of STREAMING.
                        if ((audioService != null) && (isCurrentTrackFile(audioService.getCurrentItem().uri)) && (audioService.isPlayingLocalFile()))
                        {
                            newStatus = CacheStatus.PLAYING;
                        }
                        else
                        {
                            newStatus = CacheStatus.STREAMING;
                        }
                        updateStatusText(newStatus);

                        startAudioService(intent);
                    }
                    else
                    {
                        // Ensure the episode can be downloaded at this time
                        if (canDownload(item.uri))
                        {
                            // Download mode does nothing, without any message, when canDownload
                            // refuses, for example when the file is already queued, downloading or
                            // downloaded.
                            final String filename = item.uri;
                            if ((filename != null) && (filename.length() > 0))
                            {
                                if (StorageUtils.isExternalStorageAvailable())
                                {
                                    // Set the current timers to show
                                    audioCacheService.setProgress(item.uri, getSeekPosition());

                                    // Request the download be started
                                    if (!audioCacheService.startDownload(filename, true))
                                    {
                                        // startDownload is called with true here but with false
                                        // from the menus. A false return is reported to the user
                                        // with a toast.
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Reached for a remote, downloadable item while the cache service is not bound.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startAudioService(Intent intent)
    {
        // Starting the service, rather than only binding it, keeps playback running after this
        // activity unbinds in onStop.
        startService(intent);

        // Bind it to ensure we get the broadcasts from the service
        if (!audioServiceConnected)
        {
            // Binding with the PLAY intent counts as the pending bind, which keeps onStart from
            // issuing another. When already connected, the seek bar is refreshed instead.
            audioBindPending = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else
        {
            // Setup the seekbar and buttons handler
            setupSeekBar();
        }
    }

    /**
     * Returns the value in the seek bar's units. showTrack sets those units to milliseconds by
     * using item.duration * 1000 as the maximum.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null)
        {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Pause the playback of the current episode.
     */
    private void pausePlayback()
    {
        boolean bMatched;

        // If the service is playing this playlist, then we can pause
        bMatched = false;
        // Pause is sent only when the service is on this playlist and on the displayed track.
        // Pausing from another episode's screen therefore does nothing.
        if (audioService != null)
        {
            if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
            {
                bMatched = (audioService.trackIndex == trackIndex);
            }
        }

        // Is the service playing the current track?
        if (bMatched)
        {
            // Update status to paused
            if (audioCacheService != null)
            {
                // The cache status is set to PAUSED before the service is told, using the
                // displayed track's uri.
                audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
            }

            // Change state
            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Create the options menu for our standard menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references are kept for onPrepareOptionsMenu and the update helpers. findItem
        // returns null for any id the inflated menu lacks.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Show the share option if sharing is enabled
        if (shareEnabled)
        {
            MenuItem shareItem;

            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // With sharing disabled the share item is removed entirely, and the share case in
            // onOptionsItemSelected is then unreachable from this menu.
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Show the relevant context menu items based on the state of the audio service and the track's cache status.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Don't expect an event without a menu
        if (menu == null)
        {
            // Nothing is added when the menu is null, not even the heading.
            return;
        }

        // Set the heading
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Need the cache service and a valid playlist to do anything useful here
        if ((audioCacheService != null) && (playlist != null))
        {
            AudioItem item = playlist.getItem(trackIndex);

            // This picks between two groups. If the track needs no download (no item, not
            // downloadable, or already local), play, pause and stop are offered. Otherwise
            // download, cancel and stream are offered, next to pause and stop.
            if ((item == null) || (!item.isDownloadable()) || (audioCacheService.hasLocalFile(getCurrentFileUri())))
            {
                if (audioService != null)
                {
                    if ((!isPlayingCurrentTrack()) || (!audioService.isPlaying()))
                    {
                        // Play is offered unless this exact track is playing right now. Pause
                        // appears only when it is playing, and stop when it is playing or paused.
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if ((isPlayingCurrentTrack()) && (audioService.isPlaying()))
                    {
                        addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    // Allow stopping if playing or paused
                    if ((isPlayingCurrentTrack()) && ((audioService.isPlaying()) || (audioService.isPaused())))
                    {
                        addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    if ((!isPlayingCurrentTrack()) || (!audioService.isPlaying()))
                    {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } // end ifelse (audioService != null)
            }
            else
            {
                // The download options need the static downloadsEnabled switch and a status that
                // canDownload accepts.
                if ((Podcast24894_Episode.downloadsEnabled) && (canDownload(getCurrentFileUri())))
                {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUri()))
                {
                    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Can we stream this episode? Not if it is already streaming, downloading, downloaded, playing or paused.
                boolean canStream = false;
                final String filename = getCurrentFileUri();
                if (audioCacheService != null)
                {
                    final CacheStatus status = audioCacheService.getStatus(filename);
                    // For example, a QUEUED, ERROR or NONE status allows streaming, while
                    // STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or PAUSED does not.
                    canStream = ((status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED)
                            && (status != CacheStatus.PLAYING) && (status != CacheStatus.PAUSED));
                }

                if (canStream)
                {
                    addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }

                if ((isPlayingCurrentTrack()) && (audioService.isPlaying()))
                {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                // Allow stopping if playing or paused
                if ((isPlayingCurrentTrack()) && ((audioService.isPlaying()) || (audioService.isPaused())))
                {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears whenever the seek bar is past the start, even when that progress came
            // from the cache rather than from live playback.
            if ((seekBar != null) && (seekBar.getProgress() > 0))
            {
                addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever a local copy exists, in both groups above.
            if (audioCacheService.hasLocalFile(getCurrentFileUri()))
            {
                addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        } // end if ((audioCacheService != null) && (playlist != null))
    }

    /**
     * An id already in the menu is skipped, so branches that both ask for the same item do not add
     * it twice. New items are added in call order with no group or ordering value.
     */
    private static void addMenuItem(ContextMenu menu, int menuItem, int textId)
    {
        boolean bShow;

        if (menu.findItem(menuItem) == null)
        {
            bShow = true;
        }
        else
        {
            bShow = false;
        }

        if (bShow)
        {
            menu.add(ContextMenu.NONE, menuItem, ContextMenu.NONE, textId);
        }
    }

    /**
     * Handle click on options menu items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    // -1 from getCurrentIndex means the playlist has no current track. The user is
                    // told so instead of being sent anywhere.
                    if (currentTrackIndex != -1)
                    {
                        showTrack(currentTrackIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.download:
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                }
                else
                {
                    // Without a bound cache service, the same request goes to the service as a
                    // DOWNLOAD intent. startService creates the service if it is not running.
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    // Cancel has no intent fallback, so nothing happens while the cache service is
                    // unbound.
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentFileUri());
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());

                    startService(intent);
                }
                return true;

            case R.id.share:
            {
                // Builds "title (artist, album, date) uri". Each part is added only when it is
                // non-empty, and a date that DateParser cannot parse is dropped. For example,
                // title T with artist A and an unparseable date gives "T (A) " followed by the
                // uri.
                String shareText = "";
                String downloadUrl;
                String title = getTitle().toString();
                String episodeTitle;

                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        episodeTitle = trackItem.title;

                        // Extract the artist, album and date
                        String artist = trackItem.artist;
                        String album = trackItem.album;
                        String date = trackItem.date;
                        boolean bHasArtist = ((artist != null) && (artist.length() > 0));
                        boolean bHasAlbum = ((album != null) && (album.length() > 0));
                        boolean bHasDate = ((date != null) && (date.length() > 0));

                        shareText = episodeTitle;
                        if ((bHasArtist) || (bHasAlbum) || (bHasDate))
                        {
                            shareText += " (";
                            if (bHasArtist)
                            {
                                shareText += artist;
                                if (bHasAlbum)
                                {
                                    shareText += ", " + album;
                                }
                                if (bHasDate)
                                {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                    {
                                        shareText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                } // end if (bHasDate)
                            }
                            else if (bHasAlbum)
                            {
                                shareText += album;
                                if (bHasDate)
                                {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                    {
                                        shareText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                } // end if (bHasDate)
                            }
                            else if (bHasDate)
                            {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null)
                                {
                                    shareText += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            shareText += ")";
                        }
                        shareText += " ";

                        downloadUrl = trackItem.uri;
                        shareText += downloadUrl;
                    }

                    // This runs whenever a playlist exists, so with no item at trackIndex the text
                    // handed on is the empty shareText.
                    title = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is formatted into the listening_to resource and sent as plain text to
                // whichever app handles ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }

            case R.id.stop:
                // Stop goes to the service whenever it is on this playlist, whatever track it is
                // on.
                if (isPlayingPlaylist())
                {
                    startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;

            case R.id.rewind:
                if (isPlayingPlaylist())
                {
                    // The service is seeked to the start and the cached progress of the playlist's
                    // current item is zeroed; that item can differ from the displayed one. The
                    // seek bar is reset only when the displayed track is the one playing.
                    audioService.seekTo(0);

                    // Reset the cache progress to the start position, for current item
                    if (audioCacheService != null)
                    {
                        if (playlist != null)
                        {
                            final AudioItem currentTrack = playlist.getCurrentItem();
                            if (currentTrack != null)
                            {
                                audioCacheService.setProgress(currentTrack.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null)
                    {
                        if (isPlayingCurrentTrack())
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                // The play mode changed on that screen takes effect when onStart runs on return.
                startActivity(intent);
                return true;

            default:
                break;
        }

        // No menu handler for this
        return super.onOptionsItemSelected(item);
    }

    /**
     * Enable or disable the goto current track and download items depending on the playlist and cache state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        String fileName;
        AudioItem item;
        boolean bShowDownloadOption;

        if (gotoCurrentTrackItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                // Goto is shown when the service is on this playlist and its current index is set
                // and differs from the displayed one. For example, the service on index 3 while
                // index 1 is shown makes it visible.
                boolean showGotoCurrent = ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.getCurrentIndex() != -1) && (playlist.getCurrentIndex() != trackIndex));
                gotoCurrentTrackItem.setVisible(showGotoCurrent);
            }
            else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // All three download items need the static switch, a bound cache service and a playlist;
        // otherwise they are hidden.
        if ((Podcast24894_Episode.downloadsEnabled) && (audioCacheService != null) && (playlist != null))
        {
            bShowDownloadOption = false;

            fileName = getCurrentFileUri();

            // If this AudioItem can be downloaded and is not stored locally then we should allow download
            item = playlist.getItem(trackIndex);

            if ((item != null) && (item.isDownloadable()))
            {
                if (!audioCacheService.hasLocalFile(fileName))
                {
                    bShowDownloadOption = true;
                }
            }

            if (downloadItem != null)
            {
                // Download shows only for a downloadable item with no local copy whose status
                // canDownload accepts.
                downloadItem.setVisible((bShowDownloadOption) && (canDownload(fileName)));
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible((bShowDownloadOption) && (isQueuedOrDownloading(fileName)));
            }

            if (deleteItem != null)
            {
                // Delete needs a downloadable item that already has a local copy.
                deleteItem.setVisible((item != null) && (item.isDownloadable()) && (audioCacheService.hasLocalFile(getCurrentFileUri())));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the context menu item selections
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    final AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        final int requestCode = RequestCodes.next();

                        // The PendingIntent plays this track once the download completes. A fresh
                        // request code keeps it from replacing another pending intent built from
                        // the same data.
                        PendingIntent playIntent = Podcast24894.buildPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);

                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, playIntent);
                        }
                        else
                        {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);

                            startService(intent);
                        }
                        // break falls through to the Play analytics event below. When no item is
                        // found, the case ends with return true and logs nothing.
                        break;
                    }
                }
                return true;

            case CONTEXT_MENU_DOWNLOAD:
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case CONTEXT_MENU_DELETE:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentFileUri());
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());

                    startService(intent);
                }
                return true;

            case CONTEXT_MENU_PLAY:
                // Start the service
                playEpisode(playMode);
                // PLAY and STREAM end with break rather than return, so that the Play event below
                // is logged for them.
                break;

            case CONTEXT_MENU_STREAM:
                // STREAM forces streaming whatever the saved play mode is.
                playEpisode(PlayMode.STREAM);
                break;

            case CONTEXT_MENU_PAUSE:
                // pausePlayback repeats this same test. The check here keeps a stale menu from
                // sending anything.
                if (isPlayingCurrentTrack())
                {
                    pausePlayback();
                }
                return true;

            case CONTEXT_MENU_STOP:
                if (isPlayingPlaylist())
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }
                return true;

            case CONTEXT_MENU_REWIND:
                if (isPlayingPlaylist())
                {
                    // Same sequence as the options menu rewind: seek the service, zero the cached
                    // progress of the current item, then zero the bar if the displayed track is
                    // the one playing.
                    audioService.seekTo(0);

                    // Reset the cache progress to the start position, for current item
                    if (audioCacheService != null)
                    {
                        if (playlist != null)
                        {
                            final AudioItem currentTrack = playlist.getCurrentItem();
                            if (currentTrack != null)
                            {
                                audioCacheService.setProgress(currentTrack.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null)
                    {
                        if (isPlayingCurrentTrack())
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only through the break statements above.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24894");
        return true;
    }

    @Override
    public void onDestroy()
    {
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // extras.
            setIntent(intent);

            // The manager's current playlist replaces ours only when it is non-null. Otherwise the
            // previous list is kept.
            Playlist currentPlaylist = Podcast24894_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
            {
                playlist = currentPlaylist;
            }

            int newIndex = intent.getIntExtra(TRACK_INDEX_EXTRA, -1);
            if (newIndex != -1)
            {
                showTrack(newIndex);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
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
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored under "Track" and read back in onCreate.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Update the track's data, reflecting the specified track in the activity's playlist.
     * If the index is out of range, does nothing.
     *
     * @param newTrackIndex
     */
    private void showTrack(int newTrackIndex)
    {
        AudioItem item;
        TextView textView;
        String title;
        String description;
        String date;
        Date parsedDate;
        Date today;
        String relativeDate;

        if (playlist == null)
        {
            return;
        }

        item = playlist.getItem(newTrackIndex);
        if (item == null)
        {
            return;
        }

        // trackIndex changes only after the item is found, so a request for an index with no item
        // leaves the previous episode displayed.
        trackIndex = newTrackIndex;

        title = item.title;
        description = item.description;
        relativeDate = "";
        date = item.date;
        // A parsed date is shown relative to now at minute resolution with abbreviated units. Text
        // that DateParser cannot parse is shown exactly as given.
        if ((date != null) && (date.length() > 0))
        {
            parsedDate = DateParser.parse(item.date);
            today = new Date();
            if (parsedDate != null)
            {
                relativeDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            }
            else
            {
                relativeDate = date;
            }
        }

        textView = findViewById(R.id.title_text);
        if (textView != null)
        {
            textView.setText(title);
        }
        textView = findViewById(R.id.track_text);
        if ((trackIndex != -1) && (playlist != null))
        {
            // x_of_y receives a one-based position. For example, trackIndex 0 in a 12-item
            // playlist shows as 1 of 12.
            String displayText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null)
            {
                textView.setText(displayText);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (textView != null)
            {
                textView.setVisibility(View.GONE);
            }
        }
        textView = findViewById(R.id.date_text);
        if ((relativeDate != null) && (relativeDate.length() > 0))
        {
            if (textView != null)
            {
                textView.setText(relativeDate);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (textView != null)
            {
                textView.setVisibility(View.GONE);
            }
        }
        textView = findViewById(R.id.description_text);
        if (textView != null)
        {
            // A null description shows the no_description string. An empty description is shown as
            // empty.
            textView.setText(description == null ? getString(R.string.no_description) : description);
        }

        // Display metadata for this item
        TextView artistTextView = findViewById(R.id.artist_heading);
        View artistView = findViewById(R.id.artist_line);
        TextView artistText = findViewById(R.id.artist_text);

        String artist = "";
        if (artist.length() > 0)
        {
            if (artistTextView != null)
            {
                artistTextView.setVisibility(View.VISIBLE);
            }
            if (artistView != null)
            {
                artistView.setVisibility(View.VISIBLE);
            }
            if (artistText != null)
            {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistTextView != null)
            {
                artistTextView.setVisibility(View.GONE);
            }
            if (artistView != null)
            {
                artistView.setVisibility(View.GONE);
            }
            if (artistText != null)
            {
                artistText.setVisibility(View.GONE);
            }
        }

        // Display this item's cache status details
        updateCacheStatus(item.uri);

        // We are changing track so hide the download progress (unless downloading)
        if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING)
        {
            // The bar is hidden unless this episode is downloading, so a bar left over from
            // another episode's download does not stay up.
            hideDownloadProgress();
        }

        // Set the total time.
        if (item.duration > 0)
        {
            // item.duration is in seconds while the seek bar counts milliseconds. For example, 90
            // seconds gives a maximum of 90000.
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null)
            {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Set the progress to the cached value (if any)
        restoreCacheProgress(item.uri);

        // Allow the Activity to react to the change of selected episode
        updateGotoMenuItem();

        // Allow the Activity to react to the change of selected episode (or service status update)
        updateDownloadMenuItems();

        // Runs after updateCacheStatus, so a playing, paused, stopped or buffering service can
        // replace the cache status text that was just written.
        syncPlaybackState();

        // The category names the podcast by podcastIndex, and the label is the episode title.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(Podcast24894_Episode.this, podcastIndex) + ")", "Show Track", title);
    }

    /**
     * Helper to get the Cache Status or None if no cache service.
     *
     * @param filename
     * @return
     */
    private CacheStatus getCacheStatus(String filename)
    {
        CacheStatus cacheStatus;

        if (audioCacheService != null)
        {
            cacheStatus = audioCacheService.getStatus(filename);
        }
        else
        {
            // NONE lets callers treat an unbound cache like a file the cache knows nothing about.
            cacheStatus = CacheStatus.NONE;
        }

        return cacheStatus;
    }

    /**
     * Helper to display the specified status text.
     *
     * @param text
     */
    private void setStatusText(String text)
    {
        if (statusText == null)
        {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(text);
        }
    }

    /**
     * Helper to display the text associated with the specified status. Stopped and Ready clear the text.
     *
     * @param status
     */
    private void updateStatusText(CacheStatus status)
    {
        if (statusText == null)
        {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            // STOPPED and READY clear the text; any other status shows its own label. For example,
            // PAUSED shows the PAUSED label and NONE shows the NONE label.
            if ((status != CacheStatus.STOPPED) && (status != CacheStatus.READY))
            {
                statusText.setText(status.getLabel(this));
            }
            else
            {
                statusText.setText("");
            }
        }
    }

    /**
     * Display the cache status of the specified file.
     *
     * @param filename
     */
    private void updateCacheStatus(String filename)
    {
        if (audioCacheService != null)
        {
            updateStatusText(audioCacheService.getStatus(filename));
        }
    }

    /**
     * Helper to update the buttons, blinking and status text based on the audio service's playback state.
     */
    private void syncPlaybackState()
    {
        // Mirrors the STATE_CHANGED handling in AudioServiceReceiver but reads the state from the
        // service directly. Unlike that handler, it does not check that the service is on the
        // displayed track.
        if (audioService != null)
        {
            // Update the UI based on playback state
            updatePlayPauseButtons(audioService.isPlaying());

            PlaybackState playbackState = audioService.getState();
            if (playbackState == PlaybackState.Playing)
            {
                // Show the correct values for the current track
                setupSeekBar();
                stopBlinking();

                final String filename = getCurrentFileUri();
                // A known cache status such as DOWNLOADED or STREAMING wins over the generic
                // PLAYING label.
                final CacheStatus newStatus = resolveCacheStatus(filename, CacheStatus.PLAYING);
                updateStatusText(newStatus);
            }
            else if (playbackState == PlaybackState.Paused)
            {
                startBlinking();
                // A pause writes the PAUSED label directly without asking the cache.
                updateStatusText(CacheStatus.PAUSED);
            }
            else if (playbackState == PlaybackState.Stopped)
            {
                resetProgress();
                stopBlinking();

                final String filename = getCurrentFileUri();
                final CacheStatus newStatus = resolveCacheStatus(filename, CacheStatus.STOPPED);
                updateStatusText(newStatus);
            }
            else if (playbackState == PlaybackState.Preparing)
            {
                stopBlinking();
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null)
                    {
                        // Buffering text appears only for a downloadable item with no local copy.
                        // In other Preparing cases the existing status is left as it is.
                        if ((item.isDownloadable()) && ((audioCacheService == null) || (!audioCacheService.hasLocalFile(item.uri))))
                        {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            } // end if (playbackState == Playing / Paused / Stopped / Preparing)
        } // end if (audioService != null)
    }

    /**
     * Reset the progress bar and elapsed times
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        // The time text is reset even when no seek bar is found.
        setCurrentTimeText("0:00");
    }

    /**
     * Set up the seek bar and time texts for the current state, and keep updating the progress while playing.
     */
    private void setupSeekBar()
    {
        // Looked up on every call instead of using the cached field, so the view is found again
        // after onStop cleared seekBar.
        seekBar = findViewById(R.id.seekbar);
        // Without a bound service nothing changes. The connection callback calls this method again
        // once the service is bound.
        if ((seekBar == null) || (audioService == null))
        {
            return;
        }

        // Is the service on our playlist and track?
        boolean matched;

        matched = false;
        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
        {
            // Matched means the service is on this playlist and on exactly the displayed track.
            matched = (audioService.trackIndex == trackIndex);
        }

        // If the service is ready and on the track in our UI then show its progress
        if ((audioService.isPrepared()) && (matched))
        {
            // Reset the seek bar's maximum
            seekBar.setMax(audioService.getDuration());

            // Get the current playback position within the current track.
            int newPosition = audioService.getPosition();
            // Position and duration share the seek bar's units. A position of 0 or less is shown
            // as the start.
            if (newPosition > 0)
            {
                seekBar.setProgress(newPosition);

                setCurrentTimeText(TimeFormatter.format(newPosition));
            }
            else
            {
                seekBar.setProgress(0);

                setCurrentTimeText("0:00");
            }

            // Set total time
            int duration = audioService.getDuration();
            if (duration > 0)
            {
                setTotalTimeText(TimeFormatter.format(duration));
            }
            else
            {
                setTotalTimeText("0:00");
            }

            // If the service is playing, update the seekbar after each second
            if (audioService.isPlaying())
            {
                // One update is posted a second later. progressUpdater then reposts itself while
                // the service keeps playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } // end if ((audioService.isReady()) && (matched))
        else
        {
            // Otherwise use cached progress (if any exists)
            AudioItem item = null;
            if (playlist != null)
            {
                item = playlist.getItem(trackIndex);
            }

            // Otherwise the bar shows the cached progress of the displayed item, so an episode
            // left halfway shows where it stopped.
            if ((audioCacheService != null) && (item != null))
            {
                int newPosition = audioCacheService.getProgress(item.uri);
                if (newPosition > 0)
                {
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            else
            {
                // With no cache value to read, the bar is zeroed but the time text keeps what it
                // showed before.
                seekBar.setProgress(0);
            }
        }

        // Setup our seek bar's change listener. There is only 1, so this replaces any preceding listener.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags count. setProgress calls made by this class also reach this
                // listener, but with fromUser false, and are ignored.
                if ((fromUser) && (audioService != null))
                {
                    boolean bMatched;

                    // If the service is playing this playlist and track, then we can seek to the selected position
                    bMatched = false;
                    if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        bMatched = (audioService.trackIndex == trackIndex);
                    }

                    // The service is seeked only when it is on this playlist and track. Otherwise
                    // the position is just remembered in the cache, and a later play starts there
                    // through getSeekPosition. With the audio service unbound, a drag moves the
                    // bar but nothing is remembered.
                    if (bMatched)
                    {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.format(progress));

                    // Remember the position in the audio cache service for the current episode
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Activate the correct button
        boolean bPlaying = (audioService.isPlaying()) && (matched);

        // Pause is shown only when the service is playing the displayed track, not when it plays
        // some other episode.
        updatePlayPauseButtons(bPlaying);
    }

    // Update the buttons
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            // A tap anywhere on the buttons container does the opposite of the current state:
            // pause while playing, play otherwise.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Update the activity with the progress of the service on the specified track
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int newPosition;

            // Runs on the UI thread from seekBar.postDelayed. Paused playback gets one last update
            // and is not reposted.
            if ((seekBar != null) && (audioService != null))
            {
                // Is it playing or paused?
                if ((audioService.isPlaying()) || (audioService.isPaused()))
                {
                    boolean bMatched;

                    // Is the service playing this playlist and track?
                    bMatched = false;
                    if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        bMatched = (audioService.trackIndex == trackIndex);
                    }

                    // When the service is on another track, the bar is left alone, but the chain
                    // continues while the service plays.
                    if (bMatched)
                    {
                        // Update the seek bar progress
                        newPosition = audioService.getPosition();
                        if (newPosition > 0)
                        {
                            seekBar.setProgress(newPosition);

                            setCurrentTimeText(TimeFormatter.format(newPosition));
                        }
                        else
                        {
                            seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                        }
                    }

                    // If it is playing, then update again after a set time
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                } // end if ((audioService.isPlaying()) || (audioService.isPaused()))
            } // end if ((seekBar != null) && (audioService != null))
        }
    };

    /**
     * Receives playback broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                // A state change counts as ours only for player type 2, a playlist on the
                // displayed track, and a broadcast item matching the playlist's current item.
                // Anything else resets the controls.
                AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // Only react if the service is playing our current track
                if ((playerType == 2) && (playlist != null) && (item != null) && (playlist.getCurrentIndex() == trackIndex) && (item.isSameAs(playlist.getCurrentItem())))
                {
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the STATE extra is missing.
                    PlaybackState playbackState = PlaybackState.valueOf(state);

                    // Update the UI based on playback state
                    updatePlayPauseButtons(playbackState == PlaybackState.Playing);

                    if (playbackState == PlaybackState.Playing)
                    {
                        setupSeekBar();
                        stopBlinking();

                        final String filename = getCurrentFileUri();
                        final CacheStatus newStatus = resolveCacheStatus(filename, CacheStatus.PLAYING);
                        updateStatusText(newStatus);
                    }
                    else if (playbackState == PlaybackState.Paused)
                    {
                        startBlinking();
                        updateStatusText(CacheStatus.PAUSED);
                    }
                    else if (playbackState == PlaybackState.Stopped)
                    {
                        resetProgress();
                        stopBlinking();

                        final String filename = getCurrentFileUri();
                        final CacheStatus newStatus = resolveCacheStatus(filename, CacheStatus.STOPPED);
                        updateStatusText(newStatus);
                    }
                    else if (playbackState == PlaybackState.Preparing)
                    {
                        stopBlinking();
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(trackIndex);

                            if (trackItem != null)
                            {
                                if ((trackItem.isDownloadable()) && ((audioCacheService == null) || (!audioCacheService.hasLocalFile(trackItem.uri))))
                                {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    } // end if (playbackState == Playing / Paused / Stopped / Preparing)

                    // If playing then refresh the goto menu item
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing)
                    {
                        // The goto item is refreshed only on Playing.
                        updateGotoMenuItem();
                    }
                }
                else
                {
                    // Any state broadcast that is not about this track, including one from another
                    // player type, zeroes the progress, shows the play button and stops blinking.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                // Ensure the update is for a relevant file
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Filtered by file uri rather than by playlist, so the same episode playing from
                // another list still moves this bar.
                if (isCurrentTrackFile(file))
                {
                    int newPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    // Set playback position on the seekbar
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(newPosition);

                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }

                    // Save to local cache
                    if (audioCacheService != null)
                    {
                        // Every position broadcast for this file is also saved as its cached
                        // progress, which restoreCacheProgress reads back later.
                        audioCacheService.setProgress(file, newPosition);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
                // -1 means the broadcast carried no index.
                int newIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                // If the track has changed, show the new track
                if (isPlayingPlaylist() && newIndex != trackIndex)
                {
                    // The screen follows the service to its new track only while the service plays
                    // this playlist. showTrack ignores an index with no item.
                    showTrack(newIndex);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                if (audioService != null)
                {
                    // Only the generic ERROR label is shown, and only while the audio service is
                    // bound.
                    updateStatusText(CacheStatus.ERROR);
                }
            }
        } // end public void onReceive(Context context, Intent intent)
    } // end public class AudioServiceReceiver extends BroadcastReceiver

    /**
     * Update the download status only if this is our file in progress
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Progress for other files is ignored by comparing FROM_URI with the displayed track's
            // uri. An empty name never matches.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileUri())))
                {
                    long bytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // With a known total, the text shows bytes of total and the bar is updated.
                    // With a total of 0, only the byte count is shown and the bar is left as it
                    // was.
                    if (total > 0)
                    {
                        setStatusText(TimeFormatter.formatProgress(context, bytes, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Update progress bar
                        int actualBytes = TimeFormatter.toProgressUnits(bytes);
                        int actualTotal = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null)
                        {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(actualTotal);
                            downloadProgress.setProgress(actualBytes);
                            // The bar hides itself once the converted progress reaches the
                            // converted total. For example, equal values give GONE.
                            downloadProgress.setVisibility(actualBytes < actualTotal ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusText(TimeFormatter.formatProgress(context, bytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileUri())))
                {
                    updateStatusText(CacheStatus.CANCELLED);

                    hideDownloadProgress();

                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileUri())))
                {
                    // A non-empty message from the downloader is shown inside the error_message
                    // string. Otherwise the generic ERROR label is shown.
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        updateStatusText(CacheStatus.ERROR);
                    }

                    hideDownloadProgress();

                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Receives cache broadcasts from the audio cache service so the UI follows its progress.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null)
                {
                    // Either the shared cache file or this podcast's saved file counts as a load
                    // worth refreshing the menu for.
                    if ((filename.equals("audio_cache.dat")) || (filename.equals(Podcast24894_Episode.SAVE_CACHE_FILENAME)))
                    {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileUri())))
                {
                    updateDownloadMenuItems();
                }
            }
            else if (("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action))
                    || ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
            {
                // A finished download and a file that was already cached are handled the same way.
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileUri())))
                {
                    // Hide the download progress
                    hideDownloadProgress();

                    updateDownloadMenuItems();

                    // Process completion status
                    updateStatusText(CacheStatus.DOWNLOADED);

                    if ((audioCacheService != null) && (playlist != null))
                    {
                        // Use the current position of the song, not the old cached position!
                        int position = -1;
                        // If this track is playing now, its live position is written with the
                        // DOWNLOADED status, so the cached progress is not left at an older value.
                        // -1 marks "no live position", and then only the status changes.
                        if (isPlayingCurrentTrack())
                        {
                            position = audioService.getPosition();
                        }
                        if (position != -1)
                        {
                            audioCacheService.setProgressWithStatus(filename, position, CacheStatus.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setStatus(filename, CacheStatus.DOWNLOADED);
                        }
                    }
                } // end if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileUri())))
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileUri())))
                {
                    // Show "Deleted" for a short time (4.5s) before restoring the status
                    setStatusText(context.getString(R.string.status_deleted));

                    // The Deleted text stays for 4500 ms, and then the status is rebuilt from the
                    // playback state or the cache. The rebuild reads getCurrentFileUri at that
                    // moment, so it uses whatever track is displayed then.
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Restore the status based on the playback state or the cache status
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        updateStatusText(CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        updateStatusText(CacheStatus.PAUSED);
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        final CacheStatus updatedStatus = audioCacheService.getStatus(getCurrentFileUri());
                                        updateStatusText(updatedStatus);
                                    }
                                }
                                else if (audioCacheService != null)
                                {
                                    final CacheStatus updatedStatus = audioCacheService.getStatus(getCurrentFileUri());
                                    updateStatusText(updatedStatus);
                                }

                                // Update the download menu items as necessary
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }

                    // Inform user that file has been deleted
                    Toast.makeText(Podcast24894_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileUri())))
                {
                    updateStatusText(CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileUri())))
                {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        updateStatusText(CacheStatus.ERROR);
                    }

                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileUri())))
                {
                    String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusText != null)
                    {
                        // Enum.valueOf throws IllegalArgumentException for a STATUS name the enum
                        // does not define.
                        CacheStatus status = CacheStatus.valueOf(statusText);
                        updateStatusText(status);

                        // Update the download menu items as necessary
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Hide the download progress controls
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Enable or disable the goto current track button depending on whether there is an active, different, track.
     */
    private void updateGotoMenuItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean previousVisible = gotoCurrentTrackItem.isVisible();

            // Shown when a track is displayed, the service plays this playlist, and the playlist's
            // current index is another track.
            boolean showGotoCurrent = (audioService != null) && (trackIndex != -1) && (isPlayingPlaylist()) && (!isCurrentTrack());

            // The menu is invalidated only when visibility actually flips, so repeated calls while
            // playing do not rebuild it.
            if (previousVisible != showGotoCurrent)
            {
                gotoCurrentTrackItem.setVisible(showGotoCurrent);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Helper to get the file URI.
     *
     * @return
     */
    private String getCurrentFileUri()
    {
        // Empty when there is no playlist or no item at trackIndex. The broadcast handlers reject
        // empty names first, so an empty uri matches no broadcast.
        String currentFileUri = "";

        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                currentFileUri = item.uri;
            }
        }

        return currentFileUri;
    }

    /**
     * Determines if the specified file is the displayed track's file
     *
     * @param filename
     * @return
     */
    private boolean isCurrentTrackFile(String filename)
    {
        // Null or empty names are rejected before comparing, so an undisplayed track never matches
        // an unnamed file.
        if ((filename == null) || (filename.length() == 0))
        {
            return false;
        }

        return (filename.equals(getCurrentFileUri()));
    }

    /**
     * Return the cache status of the file, or the fallback status when the cache has none.
     */
    private CacheStatus resolveCacheStatus(String filename, CacheStatus playingStatus)
    {
        // The fallback is used only when the cache reports NONE or is unbound. For example, NONE
        // with fallback STOPPED gives STOPPED, which updateStatusText shows as empty text, while
        // DOWNLOADED gives DOWNLOADED.
        final CacheStatus newStatus = ((audioCacheService != null) ? audioCacheService.getStatus(filename) : CacheStatus.NONE);
        return ((newStatus != CacheStatus.NONE) ? newStatus : playingStatus);
    }

    /**
     * Update the download menu items for the displayed track.
     */
    private void updateDownloadMenuItems()
    {
        if ((audioCacheService != null) && (playlist != null))
        {
            boolean bShowDownloadOption = false;

            final String filename = getCurrentFileUri();

            // If this AudioItem can be downloaded and is not stored locally then we should allow download
            final AudioItem item = playlist.getItem(trackIndex);

            // Records whether any item's visibility flipped, so the menu is invalidated at most
            // once per call.
            boolean showOptionsChanged = false;
            if ((item != null) && (item.isDownloadable()))
            {
                if (!audioCacheService.hasLocalFile(filename))
                {
                    bShowDownloadOption = true;
                }
            }

            if (downloadItem != null)
            {
                boolean oldVisibility = downloadItem.isVisible();
                // Same rule as onPrepareOptionsMenu: downloadable, no local copy, and a status
                // canDownload accepts.
                boolean newVisibility = ((bShowDownloadOption) && (canDownload(filename)));
                if (oldVisibility != newVisibility)
                {
                    downloadItem.setVisible(newVisibility);

                    showOptionsChanged = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean oldVisibility = cancelDownloadItem.isVisible();
                // Cancel shows only while actually downloading; a queued item does not show it
                // here.
                boolean newVisibility = ((bShowDownloadOption) && (isDownloading(filename)));
                if (oldVisibility != newVisibility)
                {
                    cancelDownloadItem.setVisible(newVisibility);

                    showOptionsChanged = true;
                }
            }

            if (deleteItem != null)
            {
                boolean oldVisibility = deleteItem.isVisible();
                // Delete needs a downloadable item with a local copy.
                boolean newVisibility = ((item != null) && (item.isDownloadable()) && (audioCacheService.hasLocalFile(getCurrentFileUri())));
                if (oldVisibility != newVisibility)
                {
                    deleteItem.setVisible(newVisibility);

                    showOptionsChanged = true;
                }
            }

            if (showOptionsChanged)
            {
                supportInvalidateOptionsMenu();
            }
        }
        else
        {
            // No cache service or no playlist: any visible download item is hidden, and the menu
            // is invalidated only if something changed.
            boolean showOptionsChanged = false;

            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    downloadItem.setVisible(false);

                    showOptionsChanged = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible())
                {
                    cancelDownloadItem.setVisible(false);

                    showOptionsChanged = true;
                }
            }

            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    deleteItem.setVisible(false);

                    showOptionsChanged = true;
                }
            }

            if (showOptionsChanged)
            {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Blinks the current time by toggling its visibility.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Do nothing if it doesn't exist!
            if (currentTimeText != null)
            {
                // Each tick flips the time text between visible and invisible. The flag is read
                // before it toggles, so the first tick with the flag at its default false hides
                // the text.
                if (blinkVisible)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Flag to detail the state of the blink.
     */
    private boolean blinkVisible;

    /**
     * Start the blinking of the current time.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            // Starting a timer that is already running is left to BlinkTimer.
            blinkTimer.start();
        }
    }

    /**
     * Stop the blinking of the current time and leave it shown.
     */
    private void stopBlinking()
    {
        // Only stop if there is an existing object
        if ((blinkTimer != null) && (currentTimeText != null))
        {
            // Runs only when the time view has been looked up. It forces the view back to VISIBLE
            // so that stopping mid-blink does not leave the time hidden.
            blinkTimer.stop();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String total)
    {
        if (totalTimeText == null)
        {
            // Looked up once and then cached; it is not cleared in onStop.
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(total);
        }
    }

    private void setCurrentTimeText(String current)
    {
        // The blink runnable uses this same field, so blinking affects only a time view that has
        // already been looked up here.
        if (currentTimeText == null)
        {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(current);
        }
    }

    /**
     * Get the seek bar, looking it up if necessary.
     *
     * @return
     */
    private SeekBar getSeekBar()
    {
        // The other helpers read the seekBar field directly after calling this, relying on it to
        // fill the field.
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Restore progress information for the item that matches the specified filename.
     *
     * @param filename
     */
    private void restoreCacheProgress(String filename)
    {
        // Only a positive cached progress is applied. A progress of 0 resets the seek bar and time
        // text to the start; no cache service leaves them as they are.
        if (audioCacheService != null)
        {
            int progress = audioCacheService.getProgress(filename);

            // Set the restored progress (if any)
            if (progress > 0)
            {
                // A cached value is applied only when the layout has a seek bar. Without one,
                // neither the bar nor the time text changes.
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(progress);

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else
            {
                resetProgress();
            }
        }
    }
}
