/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, stop,
 * rewind, download, cancel, delete or share it. onStart binds the audio service and the cache
 * service and registers three local broadcast receivers, and onStop undoes all of that. Service
 * connections and receiver callbacks feed loadTrack, updateSeekBar, syncPlaybackState and
 * updateMenuVisibility, which redraw the title, times, seek bar, status text, play/pause buttons
 * and menu items. The shared state is the playlist and trackIndex. Most playback actions first
 * check that the service holds the same playlist (isSamePlaylist) and that its trackIndex equals
 * this one. playWithMode chooses between direct play, a local copy, streaming and download with
 * autoplay.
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
import android.view.ViewGroup;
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

/**
 * Activity to play audio
 */
public class Podcast24845_Episode extends AndromoActivity {

    /**
     * Static, so it is shared by every instance. onCreateContextMenu checks it before offering the
     * download entries, and onPrepareOptionsMenu checks it before showing the download, cancel or
     * delete options item.
     */
    private static boolean downloadsAllowed = true;

    /**
     * shouldShowAds asks this helper, with the key "none", whether banners may be shown.
     */
    private static AdGate adHelper = new AdGate(); // Shared by all instances

    // Local broadcast manager for in-process broadcasts
    private LocalBroadcastManager broadcastManager;

    /**
     * Container around the play and pause icons. updatePlayButtons gives it the pause listener
     * while playing and the play listener otherwise, so a tap anywhere on it toggles playback.
     * onCreate registers it for the context menu.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up lazily by setStatusMessage and setCacheStatus. onStop sets it to null, so the next
     * use finds the view again.
     */
    private TextView statusText;
    /**
     * Its progress comes either from the service position or from the saved cache progress.
     * loadTrack sets its max to 1000 times the item duration, and updateSeekBar sets it to the
     * service duration. updateSeekBar re-finds the view on every call, and onStop releases it.
     */
    private SeekBar seekBar;

    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Found lazily. It is shown only while a download of the current file reports progress below
     * its total.
     */
    private ProgressBar downloadProgress;

    /**
     * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex. It is used only to
     * build the analytics category in loadTrack.
     */
    int podcastId = -1;

    // Playlist and current track
    private Playlist playlist;
    /**
     * -1 means no track is shown. Only loadTrack assigns it, and only when the playlist has an
     * item at the requested index. It is saved under "Track" so it survives recreation.
     */
    private int trackIndex = -1;

    /**
     * Set from the toolbar colour in applyThemeColors and painted onto the controls and the
     * episode header.
     */
    private int backgroundColor;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon. When false,
     * the item is removed.
     */
    private boolean shareEnabled = true;

    /**
     * STREAM until onStart reads the preference. The play button and MENU_PLAY use this value;
     * MENU_STREAM always passes STREAM.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    // Posts delayed status updates within this activity
    private final Handler handler = new Handler();

    // Flag indicating whether we are bound to the audio service.
    private boolean audioConnected;

    // Receiver for audio service state change notifications
    private AudioServiceReceiver audioReceiver;

    // Bound audio service
    private AudioService audioService;

    // Bound audio cache service
    private AudioCacheService cacheService;

    // Bind requests to the cache service
    private boolean cacheServiceConnected;
    /**
     * These flags stop onStart from issuing a second bindService while an earlier request has not
     * connected yet. onStop clears them only for a connection that was established.
     */
    private boolean cacheBindRequested;
    private boolean audioBindRequested;

    private MenuItem gotoCurrentItem;

    /**
     * Kept from onCreateOptionsMenu so that updateMenuVisibility can toggle them outside the menu
     * callbacks. They are null until the options menu has been created, hence the null checks
     * everywhere.
     */
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;

    // Listeners for playback UI controls
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Created once and reused, so updatePlayButtons can swap the buttons view between the two
     * listeners without allocating new ones.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Receiver for download service status broadcasts
    private FileDownloaderReceiver downloadReceiver;

    // Receiver for cache service status broadcasts
    private AudioCacheServiceReceiver cacheReceiver;

    // Handlers for connection to the audio service
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Gets the service instance through the binder's serviceRef. Then it matches the
        // activity's playlist against the one the service already holds, so that opening an
        // episode does not interrupt another playlist that is playing.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // If the reference resolves to null, audioConnected stays false and no playlist
            // matching happens.
            if ( audioService == null ) {
                return;
            }
            audioConnected = true;
            // Called first so the seek bar, times and buttons reflect the service as soon as it
            // connects.
            updateSeekBar();
            // Set the current playlist
            if ( Podcast24845_Episode.this.playlist != null ) {
                Playlist audioServicePlaylist  = audioService.getPlaylist();
                // Four cases. If the service has no playlist or an empty one, it takes ours. If it
                // holds the same playlist, we adopt its instance so the current index and playback
                // state match after a resume. If it holds another playlist that is preparing,
                // playing or paused, it is left alone. Otherwise ours replaces it.
                if ( audioServicePlaylist == null || audioServicePlaylist.size() == 0 ) {
                    audioService.setPlaylist(Podcast24845_Episode.this.playlist);
                    // Player type 2 tags the playlist as set by this kind of player. Broadcast
                    // handling, the no-playlist takeover and playWithMode all compare against the
                    // same value.
                    audioService.playerType = 2;
                }
                else if ( Podcast24845_Episode.this.playlist.isSamePlaylist(audioServicePlaylist) ) {
                    // Synchronise after resuming
                    Podcast24845_Episode.this.playlist = audioServicePlaylist;
                }
                else if ( audioServicePlaylist.playbackState == PlaybackState.Preparing ||
                        audioServicePlaylist.playbackState == PlaybackState.Playing ||
                        audioServicePlaylist.playbackState == PlaybackState.Paused ) {
                    // Don't reset the playlist if the previous one is playing or paused
                }
                else {
                    // The service holds a different playlist that is neither preparing, playing
                    // nor paused, so this activity's playlist replaces it.
                    audioService.setPlaylist(Podcast24845_Episode.this.playlist);
                    audioService.playerType = 2;
                }
                // Menu items might be affected by playlist position
                Podcast24845_Episode.this.supportInvalidateOptionsMenu();

                // Stop blink if current track has been paused
                if ( audioService != null &&
                        Podcast24845_Episode.this.playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == PlaybackState.Paused) {
                    // The blink is stopped only when the service is paused on the same item that
                    // sits at this activity's index. Otherwise the time display keeps blinking.
                    AudioItem current = playlist.getCurrentItem();
                    if ( current != null && current.isSameAs(audioService.getCurrentItem()) ) {
                        stopBlink();
                    }
                }
            }
            else { // podcast episode activity was started without a playlist
                // Without a playlist of its own, the activity takes over the service's playlist.
                // The conditions are that it is non-empty, was set with player type 2, and that
                // its activityClassName equals this class name or this class name contains its
                // title.
                Playlist audioServicePlaylist  = audioService.getPlaylist();
                if ( audioServicePlaylist != null &&
                        audioServicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2 ) {

                    // This is the activity this playlist belongs to
                    String podcastEpisodeActivityId = getClass().getName();

                    // Take over the service's playlist and show its current track
                    if ( podcastEpisodeActivityId.equals(audioServicePlaylist.activityClassName) ||
                            podcastEpisodeActivityId.contains(audioServicePlaylist.title) ) {
                        // The adopted playlist is then shown at the service's current index
                        // through loadTrack.
                        Podcast24845_Episode.this.playlist = audioServicePlaylist;
                        loadTrack(Podcast24845_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Only the connection fields are cleared. The receivers stay registered until onStop.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            audioConnected = false;
            audioService = null;
        }
    };

    // Handlers for connection to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Gets the cache service from the binder. It selects the main download cache, merges this
        // podcast's cache into it, and then shows the status and saved progress of the displayed
        // track.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Set even when the reference resolves to null. This is why onStart's reconnect branch
            // also checks cacheService before using it.
            cacheServiceConnected = true;
            if ( cacheService != null ) {
                // Main cache (local downloads) and this podcast's cache
                cacheService.selectCache("audio_cache.dat");
                // The main cache is selected before this podcast's cache file is merged into it.
                // onStart repeats the same two calls when the connection already exists.
                cacheService.loadAndMerge("Podcast24845_cache.dat");
                if ( Podcast24845_Episode.this.playlist != null ) {
                    AudioItem ai = Podcast24845_Episode.this.playlist.getItem(trackIndex);
                    if ( ai != null ) {
                        updateCacheStatusFor(ai.uri);
                        // If audio service has some progress in preference to cache service
                        if ( audioService == null ||
                                !Podcast24845_Episode.this.playlist.isSamePlaylist(audioService.getPlaylist()) ||
                                audioService.trackIndex != trackIndex) {
                            // Saved progress from the cache is shown only when the audio service
                            // is not on this playlist and track. Otherwise the service's
                            // POSITION_CHANGED broadcasts set the bar instead.
                            updateProgress(ai.uri);
                        } // Otherwise audio service will set progress via broadcast.
                    }
                    // Update the download menu items
                    updateMenuVisibility();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            cacheServiceConnected = false;
            cacheService = null;
        }
    };

    /**
     * Blink the current time display
     */
    private boolean blinkVisible;
    /**
     * BlinkTimer calls this runnable on each tick. startBlink and stopBlink control it, and
     * onDestroy stops it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if ( currentTimeText != null ) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after each tick. It starts false, so the first tick hides the
                // time, the second shows it, and so on alternately.
                blinkVisible = ! blinkVisible;
            }
        }
    });

    //***** Show playback progress
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the seek bar's message queue. It does nothing unless the view exists and the
            // service is playing or paused.
            if ( seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {

                boolean audioServiceHasThisPlaylist = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // The bar is moved only when the service is at this playlist and this track.
                // Otherwise the bar keeps showing this episode's own position.
                boolean audioServiceIsAtThisTrack = audioServiceHasThisPlaylist && (audioService.trackIndex == trackIndex);

                if ( audioServiceIsAtThisTrack ) {
                    int progressValue = audioService.getPosition();
                    // A position of zero or less is shown as "0:00" with the bar at the start.
                    if ( progressValue > 0 ) {
                        seekBar.setProgress(progressValue);
                        setCurrentTime(TimeFormatter.format(progressValue));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // The runnable reposts itself every 1000 ms only while playing. Pausing or
                // stopping ends the loop, and updateSeekBar starts it again.
                if ( audioService.isPlaying() ) {
                    // Only continue loop if audio player is in playing state
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Get the cache state (status) of the specified file.
     * Fall back to specified default if the status is not defined.
     *
     * @param fileUri The file
     * @return The cache status for the file
     */
    private CacheItem.CacheStatus getCacheState(String fileUri, CacheItem.CacheStatus defaultState) {
        CacheItem.CacheStatus cacheStatus;
        // An unbound cache service counts as NONE, so the default is returned. For example, with
        // no service and a default of PLAYING, the result is PLAYING.
        if ( cacheService != null ) {
            cacheStatus = cacheService.getStatus(fileUri);
        }
        else {
            cacheStatus = CacheItem.CacheStatus.NONE;
        }
        // Fall back to default state if cache status is not defined
        if ( cacheStatus == CacheItem.CacheStatus.NONE ) {
            // A NONE status also falls back to the default. Any other status from the service is
            // returned as it is.
            cacheStatus = defaultState;
        }
        return cacheStatus;
    }

    @Override
    protected String getActivityType() { return "Podcast Episode"; }

    @Override
    protected boolean isHomeActivity() { return true; }

    /**
     * Applied by applyTint to the icons and texts. It stays at this value if -1 is passed and the
     * toolbar theme attribute cannot be resolved.
     */
    private int tintColor = 0xDFFFFFFF; // Default tint colour

    /**
     * Change the tint colour
     * @param tintColor The new colour to use, or -1 for the tint colour of the toolbar theme
     */
    private void applyTint(int tintColor) {
        // The parameter shadows the field. -1 asks for the text colour of the toolbar theme, and
        // every view is then tinted with this.tintColor.
        if ( tintColor == -1 ) {
            // Get the current toolbar theme from package colours (attributes)
            int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme attribute is absent, so the previous field value
            // is kept.
            if ( toolbarThemeResId != 0 ) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                this.tintColor = tintColor;
            }
        }
        else {
            this.tintColor = tintColor;
        }

        // Tint play icon
        ImageView playImage = (ImageView) findViewById(R.id.play);
        // Each view is looked up again on every call, and a view missing from the layout is
        // skipped.
        if ( playImage != null ) {
            playImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Tint pause icon
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if ( pauseImage != null ) {
            pauseImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Tint current time text
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if ( currentTimeText != null ) {
            currentTimeText.setTextColor(this.tintColor);
        }

        // Tint status text
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if ( statusText != null ) {
            statusText.setTextColor(this.tintColor);
        }

        // Tint total time text
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if ( totalTimeText != null ) {
            totalTimeText.setTextColor(this.tintColor);
        }

        // Tint track number text
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if ( trackText != null ) {
            trackText.setTextColor(this.tintColor);
        }

        // Tint date text
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if ( dateText != null ) {
            dateText.setTextColor(this.tintColor);
        }
    }

    /**
     * Start the audio service
     *
     * @param intent Intent to start the service
     */
    private void startAudioService(Intent intent) {
        // The service is started before binding, so it keeps running after the activity unbinds in
        // onStop.
        startService(intent);
        // It binds only when not yet connected. When already bound, the seek bar is refreshed
        // straight away because no connection callback will follow.
        if ( ! audioConnected ) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    @Override
    protected String getActivityTitle() { return getString(R.string.Podcast24845_activity_title); }

    // Context menu item ids

    private final static int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids are matched in onContextItemSelected. Any other id goes to the superclass.
     */
    private final static int MENU_DOWNLOAD = 12;
    private final static int MENU_CANCEL_DOWNLOAD = 13;
    private final static int MENU_STREAM = 14;
    private final static int MENU_PLAY = 15;
    private final static int MENU_PAUSE = 16;
    private final static int MENU_STOP = 17;
    private final static int MENU_REWIND = 18;
    private final static int MENU_DELETE_FILE = 19;

    /**
     * Skips an id that is already in the menu, so the several paths in onCreateContextMenu that
     * add the same entry produce it once.
     */
    private static void addMenuItem(ContextMenu contextMenu, int id, int resId) {
        MenuItem item = contextMenu.findItem(id);
        if (item == null) { contextMenu.add(0, id, 0, resId); }
    }

    // Button and menu actions
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the preferred mode read in onStart. The Play analytics event is logged after
            // the request has been sent.
            playWithMode(playerMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast24845");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    public void onNewIntent(Intent intent) {
        // The new intent replaces the old one, so a later getIntent in onStart sees its
        // TRACK_INDEX.
        if ( intent == null ) { return; }
        // Keep the new intent so that getIntent() returns it
        setIntent(intent);

        // Load the current playlist
        Playlist pl = Podcast24845_PlaylistManager.getCurrentPlaylist();
        // The playlist is replaced only when the manager currently has one. Otherwise the old
        // playlist stays.
        if ( pl != null ) {
            playlist = pl;
        }

        // Load the currently selected track
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        // The local trackIndex shadows the field. -1, meaning no extra, leaves the shown track
        // unchanged.
        if ( trackIndex != -1 ) {
            loadTrack(trackIndex);
        }
    }

    // *********** Activity lifecycle methods ***********************

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters. The broadcast manager is obtained before onStart registers receivers, and
        // the controls are inflated before the listeners, tint and ad layout look up their views.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity header
        setActivityTitle(R.string.Podcast24845_activity_title);

        // The controls layout is inflated into this stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if ( musicControls != null ) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            musicControls.setInflatedId(ViewGroup.NO_ID);
            View inflated = musicControls.inflate();
            // If inflation gives no view, the stub is hidden so that it takes no space.
            if ( inflated == null ) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Initialise layout controls
        if ( playButton == null ) { playButton = (ImageButton) findViewById(R.id.play); }
        // The play and pause buttons get click listeners and a long-press context menu.
        if ( playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if ( pauseButton == null ) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // The buttons container also opens the context menu. Its click listener is set later by
        // updatePlayButtons.
        if ( buttonsView == null ) { buttonsView = findViewById(R.id.buttons); }
        if ( buttonsView != null ) {
            registerForContextMenu(buttonsView);
        }

        // Load the current podcastId if any
        if ( podcastId == -1 ) {
            // Resolved once per instance. podcastId labels analytics events in loadTrack.
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24845");
        }

        // The restored index is kept in trackIndex, and onStart loads it once the playlist has
        // been fetched.
        if ( savedInstanceState != null ) {
            trackIndex = savedInstanceState.getInt("Track");

            if ( playlist != null && trackIndex != -1 ) {
                loadTrack(trackIndex);
            }
        }

        // Load the track requested by the intent
        if ( playlist != null && trackIndex == -1 ) {
            // Otherwise the playlist and the TRACK_INDEX extra come from the launching intent.
            Intent intent = getIntent();
            if ( intent != null ) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                Playlist pl = Podcast24845_PlaylistManager.getCurrentPlaylist();
                playlist = pl;
                loadTrack(index);
            }
        }

        // Show ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Tinting needs the inflated views, so it runs after the stub has been inflated. -1 takes
        // the tint from the toolbar theme.
        applyTint(-1);
    }

    @Override
    protected boolean shouldShowAds() {
        // Delegates the ad decision to the shared AdGate.
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void applyThemeColors(int toolbarColour, int newTintColour) {
        // Set the background colour of the controls and the header
        if ( toolbarColour != -1 ) {
            // -1 means no toolbar colour, and in that case the backgrounds are left untouched. The
            // tint is applied in either case.
            backgroundColor = toolbarColour;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if ( musicControlsLayout != null ) {
                musicControlsLayout.setBackgroundColor(backgroundColor);
            }
            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if ( episodeHeaderLayout != null ) {
                episodeHeaderLayout.setBackgroundColor(backgroundColor);
            }
        }
        // A newTintColour of -1 makes applyTint read the colour from the toolbar theme.
        applyTint(newTintColour);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only defers to the superclass. The saved track index is read back in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Stops the blink ticks so they do not keep toggling a view after the activity is
        // destroyed.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Save the current track index
     *
     * @param outState The saved instance state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The "Track" key is read back in onCreate.
        super.onSaveInstanceState(outState);

        // Save the current track
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The context menu gets entries only when both the cache service is bound and a playlist
        // is loaded. Otherwise just the header title is set.
        super.onCreateContextMenu(menu, v, menuInfo);

        // Returns before setting the header when no menu is given.
        if ( menu == null ) { return; }

        // Context menu header
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Playback controls

        if ( cacheService != null && playlist != null ) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            // This branch covers a downloadable remote item that has no local copy yet.
            if ( currentItem != null && currentItem.isDownloadable() && !cacheService.hasLocalFile(getCurrentFileUri()) ) {
                // Download entries appear only when downloads are allowed and the file is not
                // queued, downloading, downloaded or playing.
                if ( downloadsAllowed && isDownloadable(getCurrentFileUri()) ) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                // Cancel is offered for a file that is queued or downloading.
                if ( isQueuedOrDownloading(getCurrentFileUri()) ) {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused.
                CacheItem.CacheStatus status = getCacheStatus(getCurrentFileUri());
                if ( cacheService != null &&
                        status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING &&
                        status != CacheItem.CacheStatus.PAUSED ) {
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }
                // Pause and Stop need the service to be at this playlist and track.
                // isPlayingThisTrack also rules out a null service before isPlaying is called.
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else { // Local file available or not a remote file
                // This branch covers a local file or a non-downloadable item. With no service,
                // only Play is added, since isPlayingThisTrack is then false.
                if (audioService == null) {
                    if ( !isPlayingThisTrack() || !audioService.isPlaying() ) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    // Example: if the service is paused on this track, Play and Stop are added but
                    // not Pause.
                    if ( !isPlayingThisTrack() || !audioService.isPlaying() ) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered whenever the bar shows a position beyond the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever a local copy exists, in either branch.
            if (cacheService.hasLocalFile(getCurrentFileUri())) {
                addMenuItem(menu, MENU_DELETE_FILE, R.string.audio_context_menu_delete);
            }
        } // Cache service
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        // Cases that break fall through to the Play analytics event at the end. Cases that return
        // skip it.
        switch ( menuItem.getItemId() ) {

            // Single item selection
            case MENU_DOWNLOAD_AND_PLAY:
                // Start downloading with autoplay
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ( item != null ) {
                        // The request code keeps the notification's pending intent distinct. The
                        // intent reopens this playlist at trackIndex once the download finishes.
                        int notificationId = RequestCodes.next();
                        // Pending intent to start the player activity corresponding to the playlist
                        PendingIntent playPendingIntent =
                                Podcast24845.createPlayPendingIntent(this, playlist,
                                trackIndex, item.title, notificationId);
                        // If the cache service is bound, it is called directly. Otherwise the same
                        // request goes out as a DOWNLOAD intent with FROM_URI, AUTOPLAY and
                        // AUTOPLAY_INTENT extras.
                        if ( cacheService != null ) {
                            cacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, playPendingIntent);
                        }
                        else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        // Only a found item reaches this break and so logs the Play event.
                        break;
                    }
                }
                // Without a playlist or item, the selection is consumed without any action.
                return true;

            case MENU_DOWNLOAD:
                if ( cacheService != null ) {
                    // Download only - no autoplay
                    cacheService.startDownload(getCurrentFileUri(), false);
                }
                else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case MENU_CANCEL_DOWNLOAD:
                if ( cacheService != null ) {
                    // Cancel works only when the service is bound. There is no intent fallback.
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case MENU_STREAM:
                // Streams regardless of the preferred play mode.
                playWithMode(PlayMode.STREAM);
                break;

            case MENU_PLAY:
                playWithMode(playerMode);
                break;

            case MENU_PAUSE:
                // Pausing is ignored unless the service is at this playlist and track.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;

            case MENU_STOP:
                // Stop is sent when the service holds this playlist, whatever track of it is
                // playing.
                if ( isPlaylistActive() ) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case MENU_REWIND:
                if ( isPlaylistActive() ) {
                    // Rewinds the service and resets the saved progress of the playlist's current
                    // item. The bar and time are reset only when that item is this activity's
                    // track.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        // Update last point played
                        AudioItem currentItem = playlist.getCurrentItem();
                        if ( currentItem != null ) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    // getSeekBar finds the view lazily if onStop released it.
                    if ( getSeekBar() != null && isPlayingThisTrack() ) {
                        // Only update the seek bar if the audio service is at this track
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case MENU_DELETE_FILE:
                if ( cacheService != null ) {
                    cacheService.deleteItem(getCurrentFileUri());
                }
                else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Reached only by the break cases: DOWNLOAD_AND_PLAY with an item, STREAM and PLAY.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24845");
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Item references are kept so that onPrepareOptionsMenu, updateGotoMenu and
        // updateMenuVisibility can toggle them later.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        // Episode download, cancel download, delete, share
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // A shared share item is always placed on the toolbar and given the share icon.
        if ( shareEnabled ) {
            MenuItem share = menu.findItem(R.id.share);
            if ( share != null ) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( share != null ) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Removed entirely, so later lookups of R.id.share find nothing.
            menu.removeItem(R.id.share);
        }

        // The superclass adds its own items and decides the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if ( gotoCurrentItem != null ) {
            // Without a playlist or a bound service, there is no current track to jump to.
            if ( playlist == null || audioService == null ) {
                gotoCurrentItem.setVisible(false);
            }
            else {
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Shown only when the service holds this playlist and its current index is set and
                // different from the shown one. Example: showing index 2 while the current index
                // is 5 shows it; a current index of 2 hides it.
                gotoCurrentItem.setVisible(playlistIsCurrent && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
        }

        if ( downloadsAllowed && cacheService != null && playlist != null ) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // The download and cancel items need a downloadable item without a local copy.
            boolean showDownloadOptions = (item != null && item.isDownloadable() && !cacheService.hasLocalFile(fileUri));

            if (downloadItem != null) {
                downloadItem.setVisible(showDownloadOptions && isDownloadable(fileUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showDownloadOptions && isQueuedOrDownloading(fileUri));
            }

            if (deleteItem != null) {
                // Delete needs a downloadable item that already has a local copy.
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentFileUri()));
            }
        }
        else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent = null;
        // Cases that return handle the action themselves. The preferences and share cases break
        // and start the intent they built.
        switch (item.getItemId()) {

            case R.id.rewind:
                if ( isPlaylistActive() ) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        // Update last point played
                        AudioItem currentItem = playlist.getCurrentItem();
                        if ( currentItem != null ) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ( getSeekBar() != null && isPlayingThisTrack() ) {
                        // Only update the seek bar if the audio service is at this track
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.goto_current_track:
                // With no playlist the message becomes error_no_playlist. With a playlist whose
                // current index is -1 it stays no_current_track.
                int errorMessageId = R.string.no_current_track;
                if ( playlist != null ) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    // A valid current index is loaded in place and no toast is shown.
                    if ( currentTrackIndex != -1 ) {
                        // Load the current track
                        loadTrack(currentTrackIndex);
                        return true;
                    }
                }
                else {
                    errorMessageId = R.string.error_no_playlist;
                }
                // The toast appears only when there is no current track to load.
                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                return true;

            // Episode download
            case R.id.download:
                if ( cacheService != null ) {
                    // Download only - no autoplay
                    cacheService.startDownload(getCurrentFileUri(), false);
                }
                else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if ( cacheService != null ) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            // Delete file
            case R.id.delete:
                if ( cacheService != null ) {
                    cacheService.deleteItem(getCurrentFileUri());
                }
                else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            // Stop playback
            case R.id.stop:
                if ( isPlaylistActive() ) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Preferences
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.share:

                // Without a playlist, the shared subject stays the activity title.
                String txt = ""; // Text
                String subject = getTitle().toString(); // Subject

                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ( audioItem != null ) {

                        // The text is built as title, optional details in brackets, then the URI.
                        // Example: artist A, album B and a parsable date give "T (A, B, date)
                        // uri".
                        String msg = audioItem.title; // Track title

                        String artist = audioItem.artist; // Artist
                        boolean hasArtist = artist != null && artist.length() > 0;
                        String album = audioItem.album; // Album

                        // Date of first publication/broadcast
                        String date = audioItem.date;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // The brackets are added if any of artist, album or date is non-empty.
                        if ( hasArtist || hasAlbum || hasDate ) {
                            msg += " (";
                            if ( hasArtist ) {
                                msg += artist;
                                if ( hasAlbum ) {
                                    msg += ", " + album;
                                }
                                if ( hasDate ) {
                                    Date dateObject = DateParser.parse(date);
                                    if ( dateObject != null ) {
                                        msg += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else { // No artist
                                if ( hasAlbum ) {
                                    msg += album;
                                    if ( hasDate ) {
                                        Date dateObject = DateParser.parse(date);
                                        if ( dateObject != null ) {
                                            msg += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                            }
                            // Date only
                            if ( hasDate && !hasArtist && !hasAlbum ) {
                                // Date only gives "T (date) uri". An unparsable date adds nothing
                                // inside the brackets.
                                Date dateObject = DateParser.parse(date);
                                if ( dateObject != null ) {
                                    msg += DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            msg +=")";
                        }
                        // The item's URI follows the title after a single space.
                        txt = msg + " ";
                        txt += audioItem.uri; // The streaming or direct file URI
                    }
                    // With a playlist, the built text replaces the title as the subject inserted
                    // into listening_to.
                    subject = txt;
                }

                // A plain-text ACTION_SEND intent is started through startActivity below.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The subject is formatted into the listening_to string resource.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        // Starts the preferences screen or the share intent built by the break cases.
        startActivity(intent);
        return true;
    }

    @Override
    public void onStart() {

        // Order matters. The playlist and track are loaded before binding, so the connection
        // callbacks can compare the service's playlist with ours.
        super.onStart();

        // Load the current playlist
        if ( playlist == null ) {
            // The manager's current playlist is used only when no playlist is held yet.
            Playlist pl = Podcast24845_PlaylistManager.getCurrentPlaylist();
            playlist = pl;
        }

        // Load the currently selected track
        if ( playlist != null ) {
            // A restored or previously loaded index takes priority. Otherwise the intent's
            // TRACK_INDEX is used, and -1 is ignored.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Load current player mode
        playerMode = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service
        if ( !audioConnected && !audioBindRequested ) {
            // The flag is set before binding, so that a repeat onStart before the connection
            // arrives does not bind twice.
            audioBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // The audio service is only bound here, and BIND_AUTO_CREATE creates it if needed.
            // startAudioService starts it when something is played.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if ( !cacheServiceConnected  && !cacheBindRequested ) {
            // Skipped while a cache bind is pending or connected.
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, so it outlives the binding that onStop
            // removes.
            startService(intent);
            // BIND_IMPORTANT marks the service as important to this client, which raises its
            // priority.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
        }
        else if ( cacheServiceConnected && cacheService != null ) {
            // Main episode cache (for local downloads)
            cacheService.selectCache("audio_cache.dat");
            // This podcast's episode cache
            cacheService.loadAndMerge("Podcast24845_cache.dat");
        }

        // Register to receive state change broadcasts from the audio service
        if ( audioReceiver == null ) {
            // Each receiver is registered only when its field is null. onStop unregisters it and
            // sets it to null, so each start/stop cycle registers it once.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null ) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Watch for downloads
        if ( downloadReceiver == null ) {
            // Download progress, cancel and error broadcasts for the current file update the
            // status text, progress bar and menus.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if ( downloadReceiver != null ) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        // Watch for cache changes
        if ( cacheReceiver == null ) {
            // Cache broadcasts report downloads, deletions, cancellations, errors and status
            // changes for cached files.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if ( cacheReceiver != null ) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Refresh progress on seek bar etc.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // The cache save is requested before the unbind below clears cacheService, so the bound
        // instance is passed when there is one.
        super.onStop();

        // Request that the cache be saved
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbind the audio service
        if ( audioConnected ) {
            // The flags and reference are reset so the next onStart binds again.
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        // Unbind the cache service
        if ( cacheServiceConnected ) {
            // The cache service was also started, so it keeps running after this unbind.
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregister for broadcasts
        if ( audioReceiver != null ) {
            // Unregistering stops broadcast callbacks into an activity that is no longer visible.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if ( downloadReceiver != null ) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if ( cacheReceiver != null ) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Release cached views
        statusText = null;
        // Both views are released, and the lazy getters find them again. Other cached views, such
        // as the buttons, are kept.
        seekBar = null;
    }

    // ********* Utility methods *****************

    /**
     * Check whether the file can be queued for download.
     * @return Boolean indicating whether the file is not queued, downloading, downloaded or playing
     */
    private boolean isDownloadable(String fileUri) {
        // An unbound cache service reports not downloadable.
        if ( cacheService == null ) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(fileUri);
        // Any other status, for example NONE, CANCELLED or ERROR, allows a new download.
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Check whether the file is being downloaded
     * @return Downloading status
     */
    private boolean isDownloading(String fileUri) {
        if ( cacheService == null ) {
            return false;
        }
        // Only DOWNLOADING counts. QUEUED returns false here.
        return cacheService.getStatus(fileUri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Check whether the file is queued or in the process of being downloaded
     * @return Downloading status
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if ( cacheService == null ) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(fileUri);
        // Used wherever the cancel action should also cover files still waiting in the queue.
        return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Test whether this is the current track
     * @return Boolean indicating whether this track is the current one
     */
    private boolean isCurrentTrack(String fileUri) {
        // A null or empty URI never matches. This matters because getCurrentFileUri returns ""
        // when no track is loaded.
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
    }

    /**
     * Get the current cache status for the specified episode
     *
     * @return The current cache status
     */
    private CacheItem.CacheStatus getCacheStatus(String fileUri) {
        CacheItem.CacheStatus status;
        if ( cacheService != null ) {
            // Unlike getCacheState, there is no default: an unbound service yields NONE.
            status = cacheService.getStatus(fileUri);
        }
        else {
            status = CacheItem.CacheStatus.NONE;
        }
        return status;
    }

    /**
     * Get an instance of the "on screen" progress bar
     *
     * @return The instance of the progress bar
     */
    private SeekBar getSeekBar() {
        // The view is found lazily, because onStop sets the field to null.
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Hide the download progress bar
     */
    private void hideDownloadProgress() {
        // The view is found lazily. The method does nothing if the layout has no download bar.
        if ( downloadProgress == null ) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if ( downloadProgress != null ) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Set a text message describing the cache state of the current episode.
     * This may be downloading status or error status.
     *
     * @param message The status message to display
     */
    private void setStatusMessage(String message) {
        // This text view is shared with setCacheStatus, so a message and a status label replace
        // each other.
        if ( statusText == null ) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if ( statusText != null ) {
            statusText.setText(message);
        }
    }

    /**
     * Get the current episode's file URI
     *
     * @return The current file URI
     */
    private String getCurrentFileUri() {
        // Returns "" when there is no playlist or no item at trackIndex, for example before any
        // track is loaded.
        String trackFileName = "";
        if ( playlist != null ) {
            AudioItem item = playlist.getItem(trackIndex);
            if ( item != null ) {
                trackFileName = item.uri;
            }
        }
        return trackFileName;
    }

    /**
     * Show the saved playback position of the specified episode
     *
     * @param fileUri The file URI of the episode.
     */
    private void updateProgress(String fileUri) {
        if ( cacheService != null ) {
            // Only a positive saved position is shown.
            int seconds = cacheService.getProgress(fileUri);
            // Only a positive saved position is shown. Zero or no saved position resets the bar to
            // the start.
            if ( seconds > 0 && getSeekBar() != null ) {
                // An unbound cache service leaves the bar as it was.
                seekBar.setProgress(seconds);
                setCurrentTime(TimeFormatter.format(seconds));
            }
            else {
                resetProgress();
            }
        }
    }

    /**
     * Show the cache status of the specified episode.
     *
     * @param fileUri The file URI of the episode
     */
    private void updateCacheStatusFor(String fileUri) {
        if ( cacheService != null ) {
            // Does nothing while the cache service is unbound.
            CacheItem.CacheStatus status = cacheService.getStatus(fileUri);
            setCacheStatus(status);
        }
    }

    /**
     * Show the cache status of the current episode.
     *
     * @param status The status to display; stopped and ready show no text
     */
    private void setCacheStatus(CacheItem.CacheStatus status) {
        if ( statusText == null ) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if ( statusText != null ) {
            // STOPPED and READY clear the text. Every other status shows its own label.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Show the current (elapsed) playing time.
     *
     * @param text The time to display
     */
    private void setCurrentTime(String text) {
        // The view is found lazily. It is cached in the field that startBlink also needs.
        if ( currentTimeText == null ) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeText != null ) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Show the total playing time.
     *
     * @param text The time to display
     */
    private void setTotalTime(String text) {
        if ( totalTimeText == null ) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if ( totalTimeText != null ) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Load the track for this activity from the specified playlist
     *
     * @param trackIndex The index of the track to be loaded (if valid)
     */
    private void loadTrack(int trackIndex) {
        // Changes nothing, trackIndex included, unless the playlist has an item at the index.
        if ( playlist != null ) {
            AudioItem item = playlist.getItem(trackIndex);
            // After storing the index, it fills the title, track number, date and description,
            // then updates cache status, progress, menus and buttons, and finally logs analytics.
            if ( item != null ) {

                // Stored first because getCurrentFileUri, updateMenuVisibility and
                // syncPlaybackState below read the new index.
                this.trackIndex = trackIndex;

                String title = item.title;
                String description = item.description;

                String date = "";
                // A parsable date is shown as relative time with minute resolution and abbreviated
                // month. An unparsable one is shown as raw text.
                if ( item.date != null && item.date.length() > 0 ) {
                    Date d = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if ( d != null ) {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    }
                    else if ( item.date != null ) {
                        // Raw fallback when DateParser cannot read the date.
                        date = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if ( titleText != null ) {
                    titleText.setText(title);
                }

                // Show the track number as X of Y where X is the index in the playlist
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if ( this.trackIndex != -1 && playlist != null ) {
                    // Arguments are the 1-based position and the playlist size. Index 4 in a
                    // 10-item playlist gives 5 and 10.
                    String trackFraction = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if ( trackText != null ) {
                        trackText.setText(trackFraction);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( trackText != null ) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                // Date
                TextView dateText = (TextView) findViewById(R.id.date_text);
                // An empty date hides the date view instead of showing blank space.
                if ( date != null && date.length() > 0 ) {
                    if ( dateText != null ) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( dateText != null ) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView synopsisText = (TextView) findViewById(R.id.description_text);
                if ( synopsisText != null ) {
                    // A null description shows no_description. An empty string is shown as it is.
                    synopsisText.setText(description == null ? getString(R.string.no_description) : description);
                }

                String artistSpecified = "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // With artistSpecified empty as set above, the else branch runs and hides the
                // artist heading, line and text.
                if ( artistSpecified.length() > 0 ) {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if ( artistText != null ) {
                        artistText.setText(artistSpecified);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if ( artistText != null ) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The status text reflects the new track's cache state.
                updateCacheStatusFor(item.uri);

                // Hide the download progress bar unless download is in progress
                if ( getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING ) {
                    // The download bar stays only for a file that is downloading. Progress
                    // broadcasts show it again.
                    hideDownloadProgress();
                }

                // Show the total (maximum) time
                if ( item.duration > 0 ) {
                    // A duration of 0 or less leaves the previous total time and bar max in place.
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if ( getSeekBar() != null ) {
                        // Example: a duration of 1800 gives a bar max of 1800000.
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Show the playback progress bar position
                updateProgress(item.uri);

                // Handle goto current menu item
                updateGotoMenu();
                // Menu visibility follows the new track's cache state. The play and pause buttons
                // are then synced with the service.
                updateMenuVisibility();
                // Update play/pause buttons
                syncPlaybackState();

                // Track podcast episode load
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Update the 'go to current track' menu item
     */
    private void updateGotoMenu() {
        // Handle goto current menu item
        if ( gotoCurrentItem != null ) {
            // Current visibility is read so that the menu is invalidated only on a real change.
            boolean visible = gotoCurrentItem.isVisible(); // Current visibility
            // Requires a bound service, a loaded track, the service holding this playlist, and the
            // playlist's current index differing from the shown track.
            boolean requiredVisibility = (audioService != null && trackIndex != -1 &&
                    isPlaylistActive() &&
                    !isAtCurrentTrack());
            // Avoids redundant supportInvalidateOptionsMenu calls.
            if ( visible != requiredVisibility ) {
                gotoCurrentItem.setVisible(requiredVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Update menus according to item cache status
     */
    private void updateMenuVisibility() {
        if ( cacheService != null && playlist != null ) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Remote file without a local copy
            boolean isRemoteFile = (item != null && item.isDownloadable() && !cacheService.hasLocalFile(fileUri));

            // Changes from all three items are collected, and the menu is invalidated once at the
            // end.
            boolean requiresInvalidate = false;
            boolean menuVisible;

            if ( downloadItem != null ) {
                menuVisible = downloadItem.isVisible();
                // Download is shown for a remote file without a local copy that is not queued,
                // downloading, downloaded or playing.
                boolean showMenu = isRemoteFile && isDownloadable(fileUri);
                if ( menuVisible != showMenu ) {
                    downloadItem.setVisible(showMenu);
                    requiresInvalidate = true;
                }
            }

            if ( cancelDownloadItem != null ) {
                menuVisible = cancelDownloadItem.isVisible();
                // Cancel here requires DOWNLOADING status; a queued file does not count.
                boolean showMenu = isRemoteFile && isDownloading(fileUri);
                if ( menuVisible != showMenu ) {
                    cancelDownloadItem.setVisible(showMenu);
                    requiresInvalidate = true;
                }
            }

            if ( deleteItem != null ) {
                menuVisible = deleteItem.isVisible();
                // Delete is shown for a downloadable item whose local copy exists.
                boolean showMenu = item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentFileUri());
                if ( menuVisible != showMenu ) {
                    deleteItem.setVisible(showMenu);
                    requiresInvalidate = true;
                }
            }

            // The options menu is rebuilt only when at least one item changed.
            if ( requiresInvalidate ) {
                supportInvalidateOptionsMenu();
            }
        }
        else {
            // Without a cache service or playlist, every visible download item is hidden.
            boolean requiresInvalidate = false;
            if ( downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                requiresInvalidate = true;
            }
            if ( cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                requiresInvalidate = true;
            }
            if ( deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                requiresInvalidate = true;
            }
            if ( requiresInvalidate ) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Pause playback of the current track
     */
    private void pausePlayback() {
        // Ignored unless the service is at this playlist and track.
        if ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex ) {
            if ( cacheService != null ) {
                // The cache status is marked PAUSED before the pause request is sent.
                cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }
            // The pause goes through a service intent, not a direct call on the bound instance.
            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Runs in the UI thread of this activity to update the audio playback progress indicator.
     */
    private void updateSeekBar() {
        // Update the UI to allow the user to control the position of the current track
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Needs both the view and a bound service. Otherwise it returns without touching the bar
        // or buttons.
        if ( seekBar != null && audioService != null ) {

            // This playlist and track test decides whether live player values or saved cache
            // values are shown.
            boolean audioServiceHasThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean audioServiceIsAtThisTrack = audioServiceHasThisPlaylist && (audioService.trackIndex == trackIndex);

            String time;
            // Live values are used only when the player is prepared and at this track.
            if ( audioService.isPrepared() && audioServiceIsAtThisTrack ) {
                int max = audioService.getDuration();
                // The bar max is the service's duration, replacing the value loadTrack set.
                seekBar.setMax(max);
                int seekPosition = audioService.getPosition();
                if ( seekPosition > 0 ) {
                    seekBar.setProgress(seekPosition);
                    time = TimeFormatter.format(seekPosition);
                }
                else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                // A duration of 0 or less shows "0:00" as the total.
                int duration = audioService.getDuration();
                if ( duration > 0 ) {
                    time = TimeFormatter.format(duration);
                }
                else {
                    time = "0:00";
                }
                setTotalTime(time);
                // The progress loop starts only while playing.
                if ( audioService.isPlaying() ) {
                    // Only continue loop if audio player is in playing state
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // The audio player is not ready or is not at this track:
                // show the position saved in the cache.
                AudioItem item = null;
                // Otherwise the saved position of this activity's own track is shown.
                if (playlist != null) {
                    item = playlist.getItem(this.trackIndex);
                }
                // The time text is updated only in this branch.
                if (cacheService != null && item != null) {
                    int seconds = cacheService.getProgress(item.uri);
                    if (seconds > 0) {
                        seekBar.setProgress(seconds);
                        time = TimeFormatter.format(seconds);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                } else {
                    // Without a cache service or item, the bar resets but the time text is left as
                    // it was.
                    seekBar.setProgress(0);
                }
            }
            // A new listener is installed on every call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only changes made by the user act. Programmatic setProgress calls from the
                    // loop or broadcasts are ignored.
                    if ( fromUser && audioService != null ) {
                        // Only modify the audio player position if the audio service is at this track
                        boolean audioServiceHasThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean audioServiceIsAtThisTrack = audioServiceHasThisPlaylist && (audioService.trackIndex == trackIndex);

                        // Dragging while the service plays another track moves only this episode's
                        // shown and saved position, not the player.
                        if ( audioServiceIsAtThisTrack ) {
                            audioService.seekTo(progress);
                        }

                        // Display the selected time, even if the player is elsewhere
                        setCurrentTime(TimeFormatter.format(progress));

                        // The dragged position is stored as the episode's saved progress.
                        if ( cacheService != null ) {
                            // Remember the selected position
                            cacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing this playlist and track.
            updatePlayButtons(audioService.isPlaying() && audioServiceIsAtThisTrack);
        }
    }

    /**
     * Show either the play or the pause button and set the click action of the buttons view
     *
     * @param playing Boolean value indicating whether the player is playing
     */
    private void updatePlayButtons(boolean playing) {

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( buttonsView == null ) {
            buttonsView = findViewById(R.id.buttons);
        }

        // Tapping the container pauses while playing and plays otherwise.
        if ( buttonsView != null ) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if ( playButton != null ) {
            // Exactly one of the two buttons is visible at any time.
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if ( pauseButton != null ) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Synchronise the play button with the playback state
     */
    private void syncPlaybackState() {
        // Does nothing until the audio service is bound.
        if ( audioService != null ) {

            // Ensure the playback buttons reflect the current play state
            updatePlayButtons(audioService.isPlaying());

            // The buttons follow audioService.isPlaying() alone. The state then decides the blink,
            // status text and progress.
            PlaybackState playbackState = audioService.getState();

            // Playing refreshes the bar, which also restarts the progress loop, and starts the
            // blink.
            if ( playbackState == PlaybackState.Playing) {

                updateSeekBar();
                startBlink();
                // The cache status is shown if the cache knows it, with PLAYING as the fallback.
                setCacheStatus(getCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));

            }
            else if ( playbackState == PlaybackState.Paused ) {
                stopBlink();
                setCacheStatus(CacheItem.CacheStatus.PAUSED);
            }
            else if( playbackState == PlaybackState.Stopped ) {
                // A stopped player resets the bar and time to the start.
                resetProgress();
                startBlink();
                // With no cache status, the fallback is STOPPED, which setCacheStatus shows as
                // blank text.
                setCacheStatus(getCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));

            }
            else if ( playbackState == PlaybackState.Preparing ) {
                // Buffering is shown only for a downloadable item without a local copy.
                startBlink();
                // Provide feedback if local file not available
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ( item != null && item.isDownloadable() ) {
                        if ( cacheService == null || !cacheService.hasLocalFile(item.uri) ) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reset the UI progress indicators.
     */
    private void resetProgress() {
        // The view is found lazily.
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if ( seekBar != null ) {
            seekBar.setProgress(0);
        }
        // The time text is reset even when the bar view is missing.
        setCurrentTime("0:00");
    }

    /**
     * Stop the blink of the current time display.
     */
    private void stopBlink() {
        // Stops the ticks. It does not restore visibility, so the text stays as the last tick left
        // it.
        if ( blinker != null ) {
            blinker.stop();
        }
    }

    /**
     * Start the blink of the current time display.
     */
    private void startBlink() {
        // Needs currentTimeText, which setCurrentTime caches. The text is made visible after
        // starting.
        if ( blinker != null && currentTimeText != null ) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Check whether the audio service is using this activity's playlist
     *
     * @return Boolean indicating whether the playlist currently in use is the one in the audio service
     */
    private boolean isPlaylistActive() {
        // True when the service holds this playlist, whatever track it is on.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Check whether this activity's track is the playlist's current track
     *
     * @return Boolean indicating whether the track index is the playlist's current one
     */
    private boolean isAtCurrentTrack() {
        // Compares with the playlist's own current index, without asking the service.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Check whether the audio service is at this activity's track
     *
     * @return Boolean indicating whether playlist and track correspond to current player values
     */
    private boolean isPlayingThisTrack() {
        // The strictest test: the same playlist in the service and the service's trackIndex equal
        // to this one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Handle broadcasts from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The service broadcasts state, text, position, track and error changes.
            String action = intent.getAction();

            // Respond to updates from the audio service
            if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {

                // The state name, player type and current item come from the broadcast extras.
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // If this player type is current and the current track matches, update the display
                if ( playerType == 2 &&
                        playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()) ) {
                    // Enum.valueOf throws if the extra is null or names no PlaybackState.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    // The display changes only for player type 2 when the broadcast item is the
                    // playlist's current item at this index.
                    updatePlayButtons(playbackState == PlaybackState.Playing);
                    if (playbackState == PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        setCacheStatus(getCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        stopBlink();
                        setCacheStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        setCacheStatus(getCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        startBlink();
                        // Provide feedback if local file not available
                        if ( playlist != null ) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if ( currentItem != null && currentItem.isDownloadable() ) {
                                if ( cacheService == null || !cacheService.hasLocalFile(currentItem.uri) ) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The goto-current item is refreshed only on Playing.
                    if ( PlaybackState.valueOf(state) == PlaybackState.Playing ) {
                        // Handle goto current menu item
                        updateGotoMenu();
                    }
                }
                else {
                    // Another player or track is in use.
                    resetProgress();
                    // Another player or track is active: the bar resets, the play button shows and
                    // the time blinks.
                    updatePlayButtons(false);
                    startBlink();
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action) ) {
                // Playback position has changed
                String currentFileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Only the shown file's position is applied.
                if ( isCurrentTrack(currentFileUri) ) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if ( getSeekBar() != null ) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    // Save the seek time
                    if ( cacheService != null ) {
                        // Every position broadcast for this file is also stored as its saved
                        // progress.
                        cacheService.setProgress(currentFileUri, seekPosition);
                    }
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                // Now playing text is not displayed
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action) ) {
                // A missing extra gives -1. The activity follows the service's track change only
                // while the service holds this playlist.
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if ( isPlaylistActive() && newTrackIndex != trackIndex ) {
                    loadTrack(newTrackIndex);
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action) ) {
                // The error status is shown only while bound to the audio service.
                if ( audioService != null ) {
                    setCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handle broadcasts from the audio download service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Progress for other files is ignored.
            if ( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action) ) {

                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ( fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()) ) {
                    long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown, so only the downloaded byte count is
                    // shown.
                    if ( total > 0 ) {

                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Bytes are converted to progress units so they fit the ProgressBar's int
                        // range.
                        int seconds = TimeFormatter.toProgressUnits(progress);
                        int duration = TimeFormatter.toProgressUnits(total);
                        if ( downloadProgress == null ) {
                            downloadProgress = (ProgressBar) Podcast24845_Episode.this.findViewById(R.id.download_progress);
                        }
                        if ( downloadProgress != null ) {
                            downloadProgress.setMax(duration);
                            downloadProgress.setProgress(seconds);
                            // Show the progress bar until the download completes
                            downloadProgress.setVisibility(seconds < duration ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        // Unknown total: only the byte count is shown, and the progress bar stays
                        // as it was.
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Menus are refreshed on each progress report, as the cache status may have
                    // moved to downloading.
                    updateMenuVisibility();
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // A cancelled download of the shown file hides the bar and restores the download
                // menu entries.
                if ( fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()) ) {
                    setCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuVisibility();
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action) ) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ( fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()) ) {
                    // A non-empty error message from the downloader takes priority over the
                    // generic ERROR label.
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if ( message != null && message.length() > 0 ) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        setCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuVisibility();
                }
            }
        }
    }

    /**
     * Handle broadcasts from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A loaded notice for either cache file this activity uses refreshes the menus.
            if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action) ) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if ( filename != null &&
                        ( filename.equals("audio_cache.dat") || filename.equals("Podcast24845_cache.dat") ) ) {
                    // Cache loaded - update the menus
                    updateMenuVisibility();
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action) ) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ( fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()) ) {
                    updateMenuVisibility();
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Completion counts whether the file was just downloaded or already cached, as
                // long as it is the shown file.
                if ( fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()) ) {

                    // Episode downloaded successfully
                    hideDownloadProgress();

                    // Update the download and delete menu items
                    updateMenuVisibility();

                    setCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                    // The DOWNLOADED status is saved to the cache, together with the live position
                    // when the service is on this track.
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.DOWNLOADED;

                    if ( cacheService != null && playlist != null ) {
                        int progress;
                        // The live player position is used only when the service is at this
                        // playlist and track.
                        if ( isPlayingThisTrack() ) {
                            progress = audioService.getPosition();
                        }
                        else {
                            // -1 marks that there is no audio service on this track. In that case only the
                            // status is stored and the saved progress is left as it was.
                            progress = -1;
                        }
                        // Preserve time corresponding to current position
                        if ( progress != -1 ) {
                            cacheService.setProgressWithStatus(fileUri, progress, status);
                        }
                        else {
                            cacheService.setStatus(fileUri, status);
                        }
                    }
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action) ) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ( fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()) ) {
                    // The deleted notice is shown first, then replaced after the delay below.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Show the current status again after a delay
                    if ( handler != null ) {
                        // After 4500 ms the status is recomputed from the services bound at that
                        // moment, not those bound when the deletion arrived.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
                                // Playing or paused state takes priority. Otherwise the cache's
                                // status is shown.
                                if ( audioService != null ) {
                                    if ( audioService.isPlaying() ) {
                                        status = CacheItem.CacheStatus.PLAYING;
                                        setCacheStatus(status);
                                    }
                                    else if ( audioService.isPaused() ) {
                                        status = CacheItem.CacheStatus.PAUSED;
                                        setCacheStatus(status);
                                    }
                                    else if ( cacheService != null ) {
                                        status = cacheService.getStatus(getCurrentFileUri());
                                        setCacheStatus(status);
                                    }
                                }
                                else if ( cacheService != null ) {
                                    status = cacheService.getStatus(getCurrentFileUri());
                                    setCacheStatus(status);
                                }
                                // Menus are refreshed so that delete hides and download can
                                // reappear.
                                updateMenuVisibility();
                            }
                        }, 4500);
                    }
                    // The toast appears right away, independent of the delayed status.
                    Toast.makeText(Podcast24845_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action) ) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // A cancel reported by the cache for the shown file.
                if ( fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()) ) {
                    setCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateMenuVisibility();
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action) ) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ( fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()) ) {
                    // Same handling as a downloader error, but without touching the download bar.
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if ( message != null && message.length() > 0 ) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        setCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuVisibility();
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action) ) {
                // This action carries the URI in FILE rather than FROM_URI.
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if ( fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri() )) {
                    String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if ( status != null ) {
                        // valueOf throws for a status name that CacheStatus does not define.
                        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                        setCacheStatus(cacheStatus);
                        updateMenuVisibility();
                    }
                }
            }
        }
    }

    /**
     * Play the current track with the specified playback mode
     *
     * @param playerMode The player mode to use for playback of the selected track
     */
    private void playWithMode(PlayMode playerMode) {
        // Does nothing unless the playlist has a valid index.
        if ( playlist != null && playlist.isValidIndex(trackIndex) ) {
            // Set the playlist for the service
            if ( audioService != null ) {
                // The service gets this playlist before the play intent, so TRACK_INDEX in the
                // intent refers to it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                // Autoplay is enabled on the bound service before playback is requested.
                audioService.setAutoPlay(true);
            }
            // Play the track with the specified mode, using intent extras
            AudioItem track = playlist.getItem(trackIndex);
            if ( track != null ) {
                // Local files and assets play directly, without the cache service.
                if ( track.isLocalFile() || track.isAsset() ) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // The start position is the seek bar's position, which is 0 without the view.
                    // It is also saved as the last played position.
                    int progress = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                    if ( cacheService != null ) {
                        // Update the last time played.
                        cacheService.setProgress(track.uri, progress);
                    }
                    setCacheStatus(CacheItem.CacheStatus.PLAYING);
                    startAudioService(intent);
                }
                else if ( !track.isLiveStream() && track.isDownloadable() ) {
                    // Remote items, other than live streams, need the cache service. Live or
                    // non-downloadable remote items do nothing in this method.
                    if ( cacheService != null ) {
                        if ( cacheService.hasLocalFile(track.uri) ) {
                            // Play from local storage
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int progress = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                            if ( cacheService != null ) {
                                // Update the last time played.
                                cacheService.setProgress(track.uri, progress);
                            }
                            CacheItem.CacheStatus status;
                            // If the service already has this URI, its streaming state decides the
                            // label. Otherwise PLAYING is shown.
                            if ( audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) ) {
                                status = (audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                            } else {
                                status = CacheItem.CacheStatus.PLAYING;
                            }
                            setCacheStatus(status);
                            startAudioService(intent);
                        }
                        else {
                            // Without a local copy, STREAM mode plays the remote URI and any other
                            // mode downloads first.
                            if ( playerMode == PlayMode.STREAM ) {
                                // Play from a remote file
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int progress = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                                if ( cacheService != null ) {
                                    // Update the last time played.
                                    cacheService.setProgress(track.uri, progress);
                                }
                                CacheItem.CacheStatus status;
                                // Mirror of the local case: a service already on this URI playing
                                // a local file shows PLAYING, otherwise STREAMING.
                                if ( audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) ) {
                                    status = (audioService.isPlayingLocalFile()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
                                } else {
                                    status = CacheItem.CacheStatus.STREAMING;
                                }
                                setCacheStatus(status);
                                startAudioService(intent);
                            } else {
                                // Download first
                                if ( isDownloadable(track.uri) ) {
                                    // An empty or null URI skips the download.
                                    String uri = track.uri;
                                    if ( uri != null && uri.length() > 0 ) {
                                        // Downloading requires external storage. Otherwise a toast
                                        // explains the failure.
                                        if ( StorageUtils.isExternalStorageAvailable() ) {
                                            // Download with autoplay
                                            cacheService.setProgress(track.uri, getSeekPosition());
                                            // The bar position is saved before the download
                                            // starts, with autoplay requested.
                                            boolean autoplay = true;
                                            // A false result from startDownload shows the
                                            // unable-to-start toast.
                                            if ( !cacheService.startDownload(uri, autoplay) ) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Notify the user that the play action cannot be performed
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when the seek bar view cannot be found.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }
}
