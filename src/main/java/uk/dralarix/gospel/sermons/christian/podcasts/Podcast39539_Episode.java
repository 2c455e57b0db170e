/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stop, rewind, download,
 * cancel, delete and share it. On start it binds to the playback service and the audio cache
 * service and registers three local broadcast receivers; onStop unbinds what is bound and
 * unregisters them, so these links exist only between onStart and onStop. The shown episode is the
 * pair playlist and trackIndex: loadTrack fills the views, and the seek bar, status line, buttons
 * and menus are then refreshed from service callbacks and broadcasts, each checked against the
 * shown track's URI or index. Playback requests reach the service as intents, while the cache
 * service keeps each episode's status and last position by URI, which is where playback resumes.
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

public class Podcast39539_Episode extends AndromoActivity {
    // [UI Components] Episode views + callbacks
    private class PlayClickListener implements View.OnClickListener {
        /**
         * Plays the shown track in the mode read from preferences in onStart, then logs a play
         * event.
         */
        @Override
        public void onClick(View v) {
            playWithMode(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast39539");
        }
    }

    /**
     * A click reaches the service only when it holds this playlist and is at the shown track; any
     * other click does nothing, as pausePlayback checks.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * These two listener instances are reused: setControlButtonsVisible puts one of them on the
     * whole buttons area, depending on whether this track is playing.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * View references are looked up lazily on first use. onStop clears the seek bar and status
     * text references, so they are found again after the screen restarts.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private ProgressBar downloadProgress;
    /**
     * Captured in onCreateOptionsMenu and null until the menu is first built, which is why the
     * methods that toggle them check for null first.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // UI styling
    private int layoutColor;
    private int accentColor = -536870913;
    /**
     * Visibility that the blink runnable applies next to the current-time text; it flips on each
     * tick.
     */
    private boolean titleVisible;
    /**
     * True pins the share item to the action bar; false removes it from the menu.
     */
    private boolean showShareOption = true;
    /**
     * Static, so it holds for every instance of this screen; it gates the download, cancel and
     * delete options menu items and the download entries of the context menu.
     */
    private static boolean showDownloadOptions = true;

    // Intent/service connections + receivers
    private boolean servicePending;
    private boolean serviceConnected;
    /**
     * Same pair for the cache service. cacheServiceBound is set on connection even when the binder
     * no longer holds a service.
     */
    private boolean cacheServicePending;
    private boolean cacheServiceBound;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Playlist + playback state
    private Playlist playlist;
    /**
     * Stays -1 until onCreate resolves it from the activity index; loadTrack uses it to name the
     * analytics category.
     */
    int podcastId = -1;
    /**
     * -1 means no track is shown. It is set only by loadTrack after the playlist yields an item,
     * and saved under "Track" in onSaveInstanceState.
     */
    private int trackIndex = -1;
    /**
     * Starts as STREAM and is replaced from preferences in each onStart; it decides between
     * streaming and downloading first for tracks not yet cached.
     */
    private PlayMode playMode = PlayMode.STREAM;

    // Handler + timers
    private final Handler handler = new Handler();

    // Timers + UI flow
    private final BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Toggles the current-time text between visible and invisible on each tick the BlinkTimer
        // runs; it does nothing until that view has been looked up by setCurrentTimeText.
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    // ---- Service wiring (Playback + cache) ----
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder's reference. If that reference is already gone, the
        // connection is ignored and serviceConnected stays false.
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }

            // Marks the connection before refreshing, so the seek bar and buttons show the
            // service's current track right away.
            serviceConnected = true;
            updateSeekBarAndControls();
            // When this screen already holds a playlist, it decides which list the service should
            // play.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service gets this playlist and player type 2, the type that
                // AudioServiceReceiver accepts in STATE_CHANGED.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(servicePlaylist)) {
                    // A different playlist replaces the service's list only when that list is not
                    // preparing, playing or paused, so running playback of another list is left
                    // alone.
                    if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Same playlist: the screen adopts the service's instance, so the current
                    // index and playback state it reads are the service's own.
                    playlist = servicePlaylist;
                }

                // Rebuilds the options menu, whose go-to-track and cache items depend on the
                // service being bound.
                supportInvalidateOptionsMenu();
                // If the service is paused exactly on the shown item, the current-time text stops
                // blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            stopTitleBlinking();
                        }
                    }
                }
            } else {
                // Without a local playlist the screen adopts the service's list only if that list
                // is non-empty, uses player type 2, and names this class as its activity class or
                // inside its owner name; the service's current track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null
                        && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String ownClassName = Podcast39539_Episode.this.getClass().getName();
                    if (ownClassName.equals(servicePlaylist.activityClassName) || ownClassName.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called when the service's process goes away unexpectedly; dropping the reference makes
        // the null checks elsewhere skip service calls.
        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Marks the cache as bound, then calls selectCache on the shared file and loadAndMerge on
        // this podcast's file, the same pair onStart repeats when already bound, before any status
        // is read.
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast39539_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        // Statuses can be read only now, so the shown track's cache status is
                        // displayed here.
                        refreshCacheStatus(item.uri);

                        // When the playback service is on this track, the bar follows the
                        // service's position through updateSeekBarAndControls and broadcasts, so
                        // the saved cache position is shown only in the other case.
                        boolean isSamePlaylist = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex;
                        if (!isSamePlaylist) {
                            showCachedProgress(item.uri);
                        }
                    }

                    updateCacheMenuItems();
                }
            }
        }

        // Dropping the reference makes the cache helpers fall back to their no-service answers,
        // such as NONE or false.
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // [Lifecycle] Activity setup + teardown
    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast39539_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adManager.isAllowed(this, "none");
    }

    /**
     * A color of -1 means none was given: the layout backgrounds keep their colors, and
     * applyAccentColor resolves its color from the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int color, int primaryColor) {
        if (color != -1) {
            layoutColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(layoutColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(layoutColor);
            }
        }

        applyAccentColor(primaryColor);
    }

    // ---- Ads gating ----
    private static AndromoActivity.AdGate adManager = new AndromoActivity.AdGate();

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Adds the banner into contentAdLayout after the base class has loaded its ads; onCreate also
     * loads a banner into the same layout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    /**
     * A color of -1 is resolved from the toolbar_theme attribute; if that attribute is unset (0),
     * accentColor keeps its earlier value. The color then tints the play and pause icons with
     * SRC_IN, which keeps each icon's shape and replaces its pixels with the color, and it
     * recolors the time, status, track-count and date texts.
     */
    private void applyAccentColor(int color) {
        if (color == -1) {
            int activityToolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (activityToolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, activityToolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(accentColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    /**
     * Inflates the controls, hooks up clicks and long-press menus, and resolves podcastId; the
     * playlist and both services are attached later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast39539_activity_title);

        // UI wiring for controls/menu hooks
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a stub, so the episode_controls layout is inflated into the
        // music_controls slot.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // An inflated id of -1 is View.NO_ID, which leaves the inflated root with the id its
            // own layout gives it.
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Registering the buttons for a context menu makes a long press open the menu built in
        // onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // Resolved once per instance; loadTrack uses it to build the analytics category name.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39539");
        }

        // Restores the index that onSaveInstanceState saved under "Track"; onStart loads that
        // track again.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent it = getIntent();
            if (it != null) {
                int index = it.getIntExtra("TRACK_INDEX", -1);
                Playlist currentPlaylist = Podcast39539_PlaylistManager.getCurrentPlaylist();
                playlist = currentPlaylist;
                loadTrack(index);
            }
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the accent from the toolbar theme; applyThemeColors can later replace it with a
        // given color.
        applyAccentColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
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
     * Releases what onStart acquired. The cache is saved first, while audioCacheService is still
     * set, and then both services are unbound and the three receivers are unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinds only a live connection. Clearing the pending flag as well lets the next onStart
        // bind again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            servicePending = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServicePending = false;
            audioCacheService = null;
        }

        // Setting each receiver to null is what makes onStart build and register a new one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clearing these cached views ends progressUpdater, which reposts itself only while
        // seekBar is set, and makes the next use look them up again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Runs on each return to the foreground: it picks the playlist and track, reads the play mode,
     * binds both services, registers the receivers and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Rebind to active playlist + resolve initial track
        if (playlist == null) {
            // The manager's current playlist is taken only when none is held, so a playlist
            // adopted from the service stays after a restart.
            playlist = Podcast39539_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A remembered index comes before the intent's TRACK_INDEX extra; when both are -1 the
            // views stay as they are.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent it = getIntent();

                if (it != null) {
                    int index = it.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Read again on each start, so a change made in the preferences screen applies when the
        // user comes back.
        playMode = PodcastPreferences.getPlayMode(this);

        // The extra gives player type 2, the type this screen listens for; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceConnected && !servicePending) {
            servicePending = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it; BIND_IMPORTANT raises its priority while bound. If it is already bound, the two
        // cache files are selected again.
        if (!cacheServiceBound && !cacheServicePending) {
            cacheServicePending = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39539_cache.dat");
        }

        // Each receiver is built only after onStop has cleared it, so a receiver is never
        // registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Aligns the seek bar, times and buttons with the service if it is already bound;
        // otherwise the connection callback does this when the binder arrives.
        updateSeekBarAndControls();
    }

    /**
     * Called instead of onCreate when this running screen gets a new intent. Replacing getIntent
     * makes later reads of TRACK_INDEX see the new extra, and the manager's current playlist
     * replaces the held one only when it is not null.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast39539_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so it no longer changes views of a destroyed screen.
        stopTitleBlinking();
        super.onDestroy();
    }

    // [Menus + Navigation] Context/options menu + back handling
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Ids map as follows: 11 download and play, 12 download, 13 cancel download, 14 stream, 15
     * play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are the ones added in onCreateContextMenu
        switch (item.getItemId()) {
            case 14: {
                // Stream forces STREAM for this one play, whatever the saved preference is; item
                // 15 uses the preferred mode.
                playWithMode(PlayMode.STREAM);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast39539");
                return true;
            }

            case 15: {
                playWithMode(playMode);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast39539");
                return true;
            }

            case 16: {
                // Pause applies only when the service is on this very track.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            }

            case 17: {
                // Stop sends a STOP intent whenever the service holds this playlist, even if it is
                // on another track of it.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case 18: {
                // Seeks the service's current item to 0 and zeroes that item's saved position; the
                // bar and time text reset only when that item is the shown track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);

                    if (current != null) {
                        // A new request code keeps this PendingIntent distinct, since
                        // PendingIntents with equal intents and the same request code are shared
                        // and would replace each other's extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast39539.createPlayPendingIntent(this, playlist, trackIndex, current.title, requestCode);

                        // With the cache service bound the download starts directly; otherwise a
                        // DOWNLOAD intent carrying the URI, the autoplay flag and the play intent
                        // starts the service, which does it.
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }

                        Analytics.logEvent("Podcast Episode", "Play", "Podcast39539");
                    }
                }
                return true;
            }

            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case 13: {
                // Cancelling needs the bound service; without it the item does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }

            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the long-press menu from the shown track's cache and playback state. Without a bound
     * cache service or a playlist the menu has only its title.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem current = playlist.getItem(trackIndex);
        // Two layouts: a track that cannot be cached, or is already stored locally, gets playback
        // entries; any other track gets download entries.
        boolean canCache = current != null && current.isDownloadable();
        boolean isLocal = audioCacheService.hasLocalFile(getCurrentFileUri());

        if (!canCache || isLocal) {
            // Without a service isPlayingThisTrack is false, so the condition short-circuits, Play
            // is always offered and the service is never touched.
            if (audioService == null) {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }

                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered whenever the bar is past 0, whether that position came from the
            // service or from the saved cache progress.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (isLocal) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
            return;
        }

        // Download entries appear only when the cache status allows a new download; see
        // isDownloadable.
        if (showDownloadOptions && isDownloadable(getCurrentFileUri())) {
            addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
            addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
        }

        if (isQueuedOrDownloading(getCurrentFileUri())) {
            addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
        }

        // Stream is offered unless the item is already streaming, downloading, downloaded, playing
        // or paused in the cache.
        boolean canStream = getCacheState(getCurrentFileUri()) != CacheItem.CacheStatus.STREAMING
                && getCacheState(getCurrentFileUri()) != CacheItem.CacheStatus.DOWNLOADING
                && getCacheState(getCurrentFileUri()) != CacheItem.CacheStatus.DOWNLOADED
                && getCacheState(getCurrentFileUri()) != CacheItem.CacheStatus.PLAYING
                && getCacheState(getCurrentFileUri()) != CacheItem.CacheStatus.PAUSED;

        if (canStream) {
            addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
        }

        // isPlayingThisTrack makes sure audioService is set before its state is read.
        if (isPlayingThisTrack() && audioService.isPlaying()) {
            addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
        }

        if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
        }

        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
        }

        if (isLocal) {
            addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an item with no group and default order unless one with that id is already there, so an
     * id is never listed twice.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
        }
    }

    /**
     * Inflates the options menu and keeps the items whose visibility later methods toggle; the
     * result comes from the base class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Capture menu items whose visibility is updated later
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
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

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Actions that only call services return at once; preferences sets intent and breaks, so the
     * shared tail starts that activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.share: {
                // Falls back to the screen title when no playlist is held; with a playlist but no
                // item at trackIndex, the shared name becomes empty.
                String name = getTitle().toString();

                Playlist playlist = this.playlist;
                if (playlist != null) {
                    String text = "";
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        text = track.title;
                        String author = track.artist;
                        String album = track.album;
                        String pubDate = track.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        // Builds "Title (Author, Album, date) uri", leaving out missing parts:
                        // with an album and a date but no author it gives "Title (Album, date)
                        // uri". A date DateParser cannot read is dropped while the parentheses
                        // stay, so a track whose only extra is such a date gives "Title () uri".
                        if (hasAuthor || hasAlbum || hasDate) {
                            text += " (";
                            if (hasAuthor) {
                                text += author;
                                if (hasAlbum) {
                                    text += ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        // Shows an abbreviated date without the time of day, in
                                        // the device's locale.
                                        text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                text += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            text += ")";
                        }
                        text += " ";
                        text += track.uri;
                    }
                    name = text;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The listening_to string wraps the name, and ACTION_SEND with text/plain offers
                // the text to apps that accept shared plain text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, name));
                startActivity(shareIntent);
                return true;
            }
            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    // Same steps as context item 18: service to 0, saved progress to 0, and the
                    // bar reset only when the shown track is the one playing.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }

            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }

            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }

            // Playlist actions + navigation
            case R.id.goto_current_track: {
                // Jumps the screen to the playlist's current index. The toast tells apart a
                // missing playlist and a playlist with no current track (index -1).
                Playlist playlist = this.playlist;

                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();

                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                        return true;
                    }
                }

                Toast.makeText(this, playlist != null ? R.string.no_current_track : R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        if (intent != null) {
            startActivity(intent);
        }
        return true;
    }

    /**
     * Runs before the options menu is shown and after each supportInvalidateOptionsMenu, so it
     * sets every toggled item from the current state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();

                // Shown only when the service holds this playlist and its current index is set and
                // differs from the shown track, e.g. service at index 4 while index 2 is shown.
                boolean enable = isPlaylistPlaying && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex;
                goToTrackItem.setVisible(enable);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        if (showDownloadOptions && audioCacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUri();
            AudioItem track = playlist.getItem(trackIndex);
            boolean isPlaylistTrackCacheable = track != null && track.isDownloadable();
            // Despite its name, hasLocalFile is true when the track is cacheable and has no local
            // file yet, so Download and Cancel appear only for tracks not yet stored.
            boolean hasLocalFile = isPlaylistTrackCacheable && !audioCacheService.hasLocalFile(fileUrl);
            if (downloadItem != null) {
                downloadItem.setVisible(hasLocalFile && isDownloadable(fileUrl));
            }
            if (cancelDownloadItem != null) {
                // This visibility uses isQueuedOrDownloading, so a queued download shows Cancel
                // too; updateCacheMenuItems uses isDownloading for the same item.
                cancelDownloadItem.setVisible(hasLocalFile && isQueuedOrDownloading(fileUrl));
            }
            if (deleteItem != null) {
                // Delete shows only for a cacheable track whose file is stored locally.
                deleteItem.setVisible(isPlaylistTrackCacheable && audioCacheService.hasLocalFile(getCurrentFileUri()));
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

    // [State Persistence] Instance state serialization
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the track index is saved; onStart finds the playlist again through the playlist
        // manager.
        outState.putInt("Track", trackIndex);
    }

    // [Playback Controls] Play/pause/seek actions
    private void playWithMode(PlayMode playMode) {
        // Chooses how to start the shown track, in this order: a local file or asset plays at
        // once; live streams and non-downloadable items do nothing; without the cache service a
        // toast reports it; a cached file plays; STREAM mode streams; any other mode downloads the
        // file first.
        Playlist playlist = this.playlist;
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Hands this playlist to the service with autoplay before any branch below, so even
        // branches that return without a PLAY intent leave it as the service's playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem current = playlist.getItem(trackIndex);
        if (current == null) {
            return;
        }

        boolean canPlayLocal = current.isLocalFile() || current.isAsset();
        if (canPlayLocal) {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // The bar's position is the resume point: it is sent as SEEK_TO and stored as the
            // item's cache progress. With a bar whose max is the duration times 1000, a progress
            // of 90000 restarts 90 seconds in.
            int seekTo = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

            if (audioCacheService != null) audioCacheService.setProgress(current.uri, seekTo);

            updateStatusText(CacheItem.CacheStatus.PLAYING);

            startPlaybackService(intent);
            return;
        }

        if (current.isLiveStream() || !current.isDownloadable()) {
            return;
        }

        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.hasLocalFile(current.uri)) {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

            audioCacheService.setProgress(current.uri, seekTo);

            // A cached file normally shows PLAYING, but STREAMING is kept when the service is
            // already streaming this same file.
            CacheItem.CacheStatus status = audioService != null
                    && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isStreaming()
                    ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
            updateStatusText(status);

            startPlaybackService(intent);
            return;
        }

        if (playMode == PlayMode.STREAM) {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

            audioCacheService.setProgress(current.uri, seekTo);

            // Shows PLAYING instead of STREAMING when the service is already on this file and
            // playing it from a local copy.
            CacheItem.CacheStatus status = audioService != null
                    && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isPlayingLocalFile()
                    ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
            updateStatusText(status);

            startPlaybackService(intent);
            return;
        }

        // Download-first mode runs only when the cache allows a new download, the URI is non-empty
        // and external storage is available. The position is stored before the download starts,
        // and a false return from startDownload is reported with a toast.
        if (isDownloadable(current.uri)) {
            String fileUrl = current.uri;
            if (fileUrl != null && fileUrl.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setProgress(current.uri, getSeekPosition());

                    if (!audioCacheService.startDownload(fileUrl, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Marks the cache entry PAUSED before sending PAUSE, so the status read from the cache already
     * agrees when the service reports the pause.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
            if (playing) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
                }
                startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    // [UI Updates] Labels, progress, and seek UI sync
    private void loadTrack(int trackIndex) {
        // Makes the given index the shown track and fills the views from it, then syncs status,
        // progress, menus and controls. An index for which getItem yields no item leaves the
        // screen unchanged.
        if (playlist == null) {
            return;
        }
        AudioItem track = playlist.getItem(trackIndex);

        if (track == null) {
            return;
        }

        // Set before the view updates because the helpers below find the track's URI through
        // getCurrentFileUri, which reads trackIndex.
        this.trackIndex = trackIndex;
        String title = track.title;
        String description = track.description;
        String pubDate = "";
        if (track.date != null && track.date.length() > 0) {
            Date date = DateParser.parse(track.date);
            Date now = new Date();
            if (date != null) {
                // Relative span from now at minute resolution, in abbreviated form with
                // abbreviated month names; a date DateParser cannot read is shown as given.
                pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                pubDate = track.date;
            }
        }

        TextView txtDescription;

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The number is 1-based: index 0 in a 12-item playlist shows the arguments 1 and 12.
            String trackCount = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackCount);
                trackText.setVisibility(View.VISIBLE);
            }
        } else if (trackText != null) {
            trackText.setVisibility(View.GONE);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0) {
            if (dateText != null) {
                dateText.setText(pubDate);
                dateText.setVisibility(View.VISIBLE);
            }
        } else if (dateText != null) {
            dateText.setVisibility(View.GONE);
        }

        txtDescription = (TextView) findViewById(R.id.description_text);
        if (txtDescription != null) {
            txtDescription.setText(description != null ? description : getString(R.string.no_description));
        }

        TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if ("".length() > 0) {
            if (artistHeadingText != null) {
                artistHeadingText.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText("");
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingText != null) {
                artistHeadingText.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        refreshCacheStatus(track.uri);

        // The download bar stays visible only while this track is downloading.
        if (getCacheState(track.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // The duration is in seconds and the bar's max in milliseconds: a 90-second track gives a
        // max of 90000. The int product fits for durations up to 2,147,483 seconds. A duration of
        // 0 leaves the total time and max as they were.
        if (track.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(track.duration * 1000);
            }
        }

        // Runs after the max is set, because a progress bar clamps its progress to the current max
        // and a smaller earlier max would cut the saved position.
        showCachedProgress(track.uri);

        updateGoToTrackItem();
        updateCacheMenuItems();
        // Finally aligns the buttons, blinking and status with the service's current state.
        syncPlaybackState();

        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
    }

    // ---- Caching helpers (state + progress + cached stream) ----
    private boolean isCurrentFile(String fileUrl) {
        // An empty or null URL never matches, so broadcasts without a file are ignored even when
        // no track is shown and getCurrentFileUri returns an empty string.
        return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUri());
    }

    /**
     * False without a bound cache service; true only for DOWNLOADING, not QUEUED.
     */
    private boolean isDownloading(String fileUrl) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * True for any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so for example a
     * cancelled or failed download can be started again; false without a bound cache service.
     */
    private boolean isDownloadable(String fileUrl) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Covers both a download waiting in the queue and one in progress; false without a bound cache
     * service.
     */
    private boolean isQueuedOrDownloading(String fileUrl) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
        return status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Reports NONE when the cache service is not bound, so callers treat the item as unknown to
     * the cache.
     */
    private CacheItem.CacheStatus getCacheState(String fileUrl) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fileUrl);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Returns the cache status unless it is NONE or the service is unbound, in which case the
     * fallback is used: an item the cache does not know gives PLAYING when called with PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileUrl, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileUrl);
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return fallback;
    }

    /**
     * Without a bound cache service the status line is left unchanged.
     */
    private void refreshCacheStatus(String fileUrl) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
            updateStatusText(status);
        }
    }

    /**
     * Shows free text such as buffering, download progress or an error message; updateStatusText
     * is used for plain status labels.
     */
    private void setStatusMessage(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * STOPPED and READY clear the line; any other status shows the label that CacheStatus gives
     * for it.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Only positive values are applied. Zero resets the bar to the start.
     */
    private void showCachedProgress(String fileUrl) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileUrl);

            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                String formatted = TimeFormatter.format(progress);
                setCurrentTimeText(formatted);
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Looks the view up on first use and ignores the text if the layout has no such view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Lazy lookup used before the code touches the seekBar field directly; it returns null when
     * the layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts at the beginning.
     */
    private int getSeekPosition() {
        SeekBar seekBar = getSeekBar();
        int seekTo = 0;
        if (seekBar != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; isCurrentFile
     * and the receivers never match an empty string.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Starts the service with the PLAY intent, then binds with the same intent if not connected so
     * the screen can follow the new playback; when already connected it refreshes the controls at
     * once.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);

        if (!serviceConnected) {
            servicePending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBarAndControls();
        }
    }

    /**
     * True when the service holds this playlist, on any track and whether or not it is actually
     * playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the shown index with the playlist's own current index, not with the service's.
     */
    private boolean isOnCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds this playlist at the shown index; a paused or stopped service
     * counts too.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows go-to-track only when the service plays this playlist on a different track, and
     * rebuilds the menu only when the visibility actually changes.
     */
    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            boolean visible = goToTrackItem.isVisible();
            boolean enable = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isOnCurrentTrack();
            if (visible != enable) {
                goToTrackItem.setVisible(enable);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Same rules as onPrepareOptionsMenu, but only items whose visibility differs are changed, and
     * the menu is invalidated once if any did, which avoids a rebuild on each progress broadcast.
     */
    private void updateCacheMenuItems() {
        boolean dirty = false;

        if (audioCacheService != null && playlist != null) {
            String args = getCurrentFileUri();
            AudioItem track = playlist.getItem(trackIndex);
            boolean isPlaylistTrackCacheable = track != null && track.isDownloadable();
            boolean hasLocalFile = isPlaylistTrackCacheable && !audioCacheService.hasLocalFile(args);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean enable = hasLocalFile && isDownloadable(args);
                if (visible != enable) {
                    downloadItem.setVisible(enable);
                    dirty = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean enable = hasLocalFile && isDownloading(args);
                if (visible != enable) {
                    cancelDownloadItem.setVisible(enable);
                    dirty = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean enable = isPlaylistTrackCacheable && audioCacheService.hasLocalFile(getCurrentFileUri());
                if (visible != enable) {
                    deleteItem.setVisible(enable);
                    dirty = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                dirty = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                dirty = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                dirty = true;
            }
        }

        if (dirty) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies the service's current state the same way the STATE_CHANGED branch of
     * AudioServiceReceiver does: Playing blinks the time and shows the cache status or PLAYING,
     * Paused stops the blinking, Stopped resets progress, and Preparing shows buffering for a
     * downloadable item with no local file.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            setControlButtonsVisible(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getState();
            CacheItem.CacheStatus status;
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBarAndControls();
                startTitleBlinking();
                status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                updateStatusText(status);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                stopTitleBlinking();
                status = CacheItem.CacheStatus.PAUSED;
                updateStatusText(status);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startTitleBlinking();
                status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                updateStatusText(status);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                startTitleBlinking();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null && item.isDownloadable()) {
                        boolean cacheIsReady = (audioCacheService != null && audioCacheService.hasLocalFile(item.uri));

                        if (!cacheIsReady) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the bar to 0 and shows "0:00", for example when playback stops or another track starts
     * playing.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private Runnable progressUpdater = new Runnable() {
        // Polls the service once a second while it plays; while paused it updates once and does
        // not reschedule. The bar moves only when the service is on the shown track, and the loop
        // ends when playback stops or onStop clears seekBar.
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isOnCurrentTrack = isPlaylistPlaying && audioService.trackIndex == trackIndex;

                if (isOnCurrentTrack) {
                    int position = audioService.getPosition();

                    if (position > 0) {
                        seekBar.setProgress(position);
                        String formatted = TimeFormatter.format(position);
                        setCurrentTimeText(formatted);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is shown, and a tap anywhere on the buttons area does the
     * action of the visible button.
     */
    private void setControlButtonsVisible(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always looks the seek bar up again instead of using the cached one. When the service is
     * prepared on the shown track, the bar shows the service's duration and position and
     * progressUpdater starts if it plays; otherwise the bar shows the cache's saved position for
     * the track, or 0.
     */
    private void updateSeekBarAndControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaylistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isOnCurrentTrack = isPlaylistPlaying && audioService.trackIndex == trackIndex;

            if (audioService.isPrepared() && isOnCurrentTrack) {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem track = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && track != null) {
                    int progress = audioCacheService.getProgress(track.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A user drag seeks the service only when it is on this track, but always updates the
            // time text and saved cache progress, so a later play resumes at the dragged spot
            // through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isOnCurrentTrack = isPlaylistPlaying && audioService.trackIndex == trackIndex;
                        if (isOnCurrentTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }
            });

            // Pause shows only when the service is playing the shown track.
            boolean playing = audioService.isPlaying() && isOnCurrentTrack;
            setControlButtonsVisible(playing);
        }
    }

    /**
     * Stops the blink timer; the current-time text keeps whatever visibility the last tick gave
     * it.
     */
    private void stopTitleBlinking() {
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
    }

    /**
     * Starts blinking only once the current-time view has been looked up, and makes it visible
     * first so the cycle starts from a shown state.
     */
    private void startTitleBlinking() {
        if (titleBlinker != null) {
            if (currentTimeText != null) {
                titleBlinker.start();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    // [Receivers] Service broadcasts + cache updates
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles cache broadcasts for the shown track only, matched by the FROM_URI or FILE extra
         * against getCurrentFileUri.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast39539_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the file is now local, so the
                // progress bar hides and the menu switches to delete.
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.DOWNLOADED;
                    updateStatusText(status);
                    // When a download finishes while audio plays, the service position is saved
                    // together with DOWNLOADED so playback can resume from it. The position is -1
                    // only when the playback service is not on this track.
                    if (file != null && audioCacheService != null && playlist != null) {
                        int playbackPosition = -1;
                        if (isPlayingThisTrack()) {
                            playbackPosition = audioService.getPosition();
                        }
                        if (playbackPosition != -1) {
                            audioCacheService.setProgressWithStatus(file, playbackPosition, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(file, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    // Shows a deleted message, then 4500 ms later replaces it with PLAYING or
                    // PAUSED if the service is playing or paused, or else with the cache status of
                    // the track shown at that later time.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        CacheItem.CacheStatus shownStatus = CacheItem.CacheStatus.PLAYING;
                                        updateStatusText(shownStatus);
                                    } else if (audioService.isPaused()) {
                                        CacheItem.CacheStatus shownStatus = CacheItem.CacheStatus.PAUSED;
                                        updateStatusText(shownStatus);
                                    } else if (audioCacheService != null) {
                                        CacheItem.CacheStatus shownStatus = audioCacheService.getStatus(getCurrentFileUri());
                                        updateStatusText(shownStatus);
                                    }
                                } else if (audioCacheService != null) {
                                    CacheItem.CacheStatus shownStatus = audioCacheService.getStatus(getCurrentFileUri());
                                    updateStatusText(shownStatus);
                                }

                                updateCacheMenuItems();
                            }
                        };

                        final long STATUS_RESET_DELAY = 4500;
                        handler.postDelayed(runnable, STATUS_RESET_DELAY);
                    }

                    Toast.makeText(Podcast39539_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.CANCELLED;
                    updateStatusText(status);
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        String message = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(message);
                    } else {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
                        updateStatusText(status);
                    }

                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names its file in the FILE extra. The STATUS extra must be the
                // exact name of a CacheStatus constant, since valueOf throws
                // IllegalArgumentException for any other string.
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (file != null &&
                        file.length() > 0 &&
                        file.equals(getCurrentFileUri())) {
                    String statusCode = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

                    if (statusCode != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusCode);
                        updateStatusText(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows the file downloader's progress, cancel and error broadcasts for the shown track.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    // With a known total, the status shows bytes done against the total, and the
                    // bar shows both converted to progress units, hiding once progress reaches
                    // max. With a total of 0 only the byte count is shown and the bar is not
                    // touched.
                    long position = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long bytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    if (bytes > 0) {
                        String args = TimeFormatter.formatProgress(context, position, bytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(args);

                        int progress = TimeFormatter.toProgressUnits(position);
                        int max = TimeFormatter.toProgressUnits(bytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String args = TimeFormatter.formatProgress(context, position, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(args);
                    }

                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.CANCELLED;
                    updateStatusText(status);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    String args = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (args != null && args.length() > 0) {
                        String message = context.getString(R.string.error_message, args);
                        setStatusMessage(message);
                    } else {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
                        updateStatusText(status);
                    }

                    // Any error ends the download for this track, so its bar is hidden and the
                    // menu is refreshed.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Follows the playback service: state changes, position updates, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");

                // Handle player type
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                // Get current playing item
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // Only handle events for this player type when the playlist's current item is this track
                boolean isActivePlaylist = (playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem());

                // The state extra must be the exact name of a PlaybackState constant, since
                // valueOf throws IllegalArgumentException for any other string.
                if (isActivePlaylist) {
                    AudioService.PlaybackState pState = AudioService.PlaybackState.valueOf(state);
                    boolean playing = (pState == AudioService.PlaybackState.Playing);
                    setControlButtonsVisible(playing);

                    CacheItem.CacheStatus status;
                    if (pState == AudioService.PlaybackState.Playing) {
                        updateSeekBarAndControls();
                        startTitleBlinking();
                        status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                        updateStatusText(status);
                    } else if (pState == AudioService.PlaybackState.Paused) {
                        stopTitleBlinking();
                        status = CacheItem.CacheStatus.PAUSED;
                        updateStatusText(status);
                    } else if (pState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startTitleBlinking();
                        status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                        updateStatusText(status);
                    } else if (pState == AudioService.PlaybackState.Preparing) {
                        startTitleBlinking();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null && item.isDownloadable()) {
                                boolean cacheIsReady = (audioCacheService != null && audioCacheService.hasLocalFile(item.uri));

                                if (!cacheIsReady) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    // A state change for another player type or item shows this screen as idle:
                    // bar at 0, play button shown, current time blinking.
                    resetProgress();
                    setControlButtonsVisible(false);
                    startTitleBlinking();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Moves the bar and stores the position in the cache only for the shown track's
                // file; the default of 0 is used when the extra is missing.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                // Follows the service to its new track when it holds this playlist; loadTrack
                // leaves the screen unchanged if the index yields no item.
                if (isPlaylistPlaying() && trackIndex != Podcast39539_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // A playback error is shown only while the service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

}
