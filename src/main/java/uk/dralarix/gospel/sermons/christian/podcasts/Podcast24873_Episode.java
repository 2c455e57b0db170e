/*
 * Displays one episode from the current podcast playlist and drives its playback, streaming and
 * offline download through two bound services: an audio service that plays tracks, and a cache
 * service that downloads files and keeps a status and resume position for each file. onStart
 * resolves the playlist and track, binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them, so between those calls any
 * service reference may be null and nearly every method checks for that. Commands reach the
 * services as direct calls when bound, or otherwise as startService intents; the services answer
 * with broadcasts that the receivers turn into seek bar, play/pause button, status text and menu
 * updates. The shared state is playlist plus trackIndex: most checks compare them with the audio
 * service's playlist and track index to decide whether the player is on the episode shown.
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

/**
 * Shows a single podcast episode with its playback and download controls.
 */
public class Podcast24873_Episode extends AndromoActivity {

    /**
     * Starts playback of the shown track in the mode that onStart last read from preferences, then
     * logs an analytics event. The play button uses this listener, and setPlayPauseVisibility also
     * installs it on the buttons container whenever playback is not running.
     */
    private class PlayClickListener implements View.OnClickListener {
        public void onClick (View v)
        {
            playTrack(playbackMode);

            // Analytics
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24873");
        }
    }
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Delegates to pausePlayback, which ignores the click unless the audio service is on this
     * activity's playlist and on the shown track. setPlayPauseVisibility installs this listener on
     * the buttons container while playing.
     */
    private class PauseClickListener implements View.OnClickListener {
        public void onClick (View v)
        {
            pausePlayback();
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Position of this screen in the app's activity list, resolved once in onCreate and used to
     * build the analytics label in showTrack; -1 means it has not been resolved yet.
     */
    int podcastId = -1;

    /**
     * Index of the shown episode within playlist, where -1 means no track has been shown yet.
     * showTrack changes it only after playlist.getItem has returned an item for the new index, and
     * onSaveInstanceState stores it under the key Track.
     */
    private int trackIndex = -1;

    /**
     * audioBound and cacheBound become true only inside onServiceConnected and false again in
     * onServiceDisconnected or onStop, so they tell whether the service references below hold a
     * connected service.
     */
    private boolean audioBound;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Set just before bindService and cleared in onStop. They stop onStart and startAndBindAudio
     * from issuing a second bind while the first connection is still pending.
     */
    private boolean audioBindRequested;
    private boolean cacheBindRequested;

    /**
     * Static, so every instance of this screen shares it; when false, the download entries are
     * left out of the context menu and hidden in the options menu by onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;

    // Enable Android Share
    private boolean shareEnabled = true;

    /**
     * The audio service and the downloaders report to this screen through this in-process
     * broadcast manager; the receivers are registered on it in onStart and removed in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Captured in onCreateOptionsMenu and null until the menu is first created, so every method
     * that toggles this item or the download items below checks for null first.
     */
    private MenuItem goToCurrentItem;

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    /**
     * Views looked up lazily on first use. onStop clears statusText and seekBar so that the next
     * lookup finds the views afresh.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsContainer;

    /**
     * Decides what playTrack does with a remote file that has no local copy: STREAM plays it at
     * once, any other mode starts a download instead. onStart overwrites it from
     * PodcastPreferences on every start.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * The episode list this screen pages through. It comes from Podcast24873_PlaylistManager and,
     * once the audio service connects, may be replaced by the service's own playlist object when
     * both hold the same list.
     */
    private Playlist playlist;

    /**
     * Created on the thread that builds the activity, so the delayed status restore posted by the
     * DELETED broadcast runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Visibility to apply to the current time text on the next blink tick. It flips after each
     * tick, so the text alternates between shown and hidden while the shown track is paused.
     */
    private boolean blinkVisible;

    /** Toggles the visibility of the current time text on each tick. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks before the time view has been looked up change nothing, and blinkVisible keeps
            // its value until a view exists.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Accent color used for icons and texts when neither an explicit color nor the toolbar theme
     * supplies one.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Last background color given to applyThemeColors; it paints the controls strip and the
     * episode header.
     */
    private int backgroundColor;

    /**
     * Static and shared by every instance; shouldShowAds asks it whether ads may be shown on this
     * screen.
     */
    private static AdGate adHelper = new AdGate();

    @Override
    protected boolean shouldShowAds() {
        // The placement name none is passed through to AdGate unchanged.
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected String getActivityType() {
        // Type label reported to the base class; the same text opens the analytics category in the
        // click and context menu handlers.
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitle() {
        // Title taken from the podcast's string resource; onCreate sets the same resource through
        // setActivityTitle.
        return getString(R.string.Podcast24873_activity_title);
    }

    @Override
    protected boolean isHomeActivity() {
        return true;
    }

    @Override
    public String[] getActivityClasses() {
        // The base class receives the app's activity class list from this resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentLayout() {
        // Called by the base class to set the layout; the controls ViewStub that onCreate inflates
        // lives in this layout.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Applies the toolbar background and text colors to this activity's views.
     */
    @Override
    protected void applyThemeColors(int bgColor, int textColor) {
        // A bgColor of -1 means no background change; only the text color step below then runs.
        if (bgColor != -1) {
            backgroundColor = bgColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(backgroundColor);
            }

            LinearLayout episodeHeaderView = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderView != null) {
                episodeHeaderView.setBackgroundColor(backgroundColor);
            }
        }

        // Runs whatever bgColor was, so a textColor of -1 makes applyThemeColor resolve the color
        // from the toolbar theme.
        applyThemeColor(textColor);
    }

    /** Applies the toolbar text/icon color to all accent-colored UI elements in this activity; -1 resolves it from the theme. */
    private void applyThemeColor(int color) {
        // A color of -1 means none was given: the text color of a context themed with the
        // toolbar_theme attribute is used, and if that attribute resolves to 0 the previous
        // accentColor stays. Any other value is used as given, e.g. a white text color tints every
        // element below white.
        if (color == -1) {
            int attrResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrResId));
            }
        } else {
            this.accentColor = color;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps each icon's shape but replaces its pixels with the accent color, so the
            // play and pause glyphs match the toolbar text color.
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The time, status, track and date texts all take the same accent color; each view is
        // optional and skipped when the layout lacks it.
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

    @Override
    public void loadAds() {
        // The base class loads its own ads first; then a banner goes into the content-area layout,
        // which may be null if the layout lacks it.
        super.loadAds();

        // Initialize content-area banner ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // AdLoader receives the layout even when findViewById returned null.
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Sets the title from the same string resource that getActivityTitle returns.
        int title = R.string.Podcast24873_activity_title;
        setActivityTitle(title);

        // Inflate the playback controls
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            // The stub is replaced at runtime by the episode_controls layout; NO_ID leaves the
            // inflated root with the id declared in that layout instead of assigning one. If
            // inflation yields no view, the stub is hidden.
            controlsViewStub.setLayoutResource(R.layout.episode_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            View controlsView = controlsViewStub.inflate();
            if (controlsView == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // Setup the play/pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Set the play button click listener
        if (playButton != null) {
            // A short tap on play runs playClickListener, while a long press on play, pause or the
            // buttons container opens the menu that onCreateContextMenu builds.
            playButton.setOnClickListener(playClickListener);

            // Setup a tap-and-hold context menu for the play button
            registerForContextMenu(playButton);
        }

        // Setup the play/pause buttons
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        // Set the pause button click listener
        if (pauseButton != null) {
            // The pause button mirrors the play button: a short tap pauses, a long press opens the
            // same context menu.
            pauseButton.setOnClickListener(pauseClickListener);

            // Setup a tap-and-hold context menu for the pause button
            registerForContextMenu(pauseButton);
        }

        // Setup the buttons container
        if (buttonsContainer == null) {
            buttonsContainer = findViewById(R.id.buttons);
        }

        // Setup a tap-and-hold context menu for the buttons container background area
        if (buttonsContainer != null) {
            // The container only gets the context menu here; setPlayPauseVisibility later gives it
            // the play or pause click listener.
            registerForContextMenu(buttonsContainer);
        }

        if (podcastId == -1) {
            // Resolved only while still -1, from the fully qualified name of this podcast's main
            // activity.
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24873");
        }

        // Restore the track from the saved state
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing, but onSaveInstanceState always
            // writes it. The track is shown here only when playlist is already set; otherwise
            // onStart shows trackIndex once the playlist has been loaded.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Runs only when a playlist exists and no track was restored: the track comes from the
        // intent's TRACK_INDEX extra, and the playlist is re-read from the manager before
        // showTrack uses it.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // Read the track index from the intent
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                // Read the playlist from the PlaylistManager
                playlist = Podcast24873_PlaylistManager.getCurrentPlaylist();

                // An index of -1 or beyond the playlist leaves the view unchanged, because
                // showTrack acts only when getItem returns an item.
                showTrack(index);
            }
        }

        // Initialize content-area banner ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Also loaded by loadAds; both calls target the same content-area layout.
        AdLoader.loadBanner(this, contentAdLayout);

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the accent color from the toolbar theme
        applyThemeColor(-1);
    }

    /**
     * Runs when a new intent reaches an existing instance. setIntent lets later getIntent calls in
     * onStart see the new extras. The playlist is replaced only when the manager returns one, and
     * a missing or -1 TRACK_INDEX keeps the current track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // Update the playlist from the playlist manager
            Playlist newPlaylist = Podcast24873_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // Read the track index from the intent
            int newTrack = intent.getIntExtra("TRACK_INDEX", -1);

            // Update the track
            if (newTrack != -1) {
                showTrack(newTrack);
            }
        }
    }

    /**
     * Sends the PLAY intent with startService first, so the audio service keeps running as a
     * started service after this screen unbinds in onStop. It then binds if not yet bound; when
     * already bound no new connection callback arrives, so refreshPlayerState is called directly
     * to update the bar and buttons.
     */
    private void startAndBindAudio (Intent broadcastIntent) {
        // Start the audio service
        startService(broadcastIntent);

        // Bind to the audio service
        if (!audioBound) {
            audioBindRequested = true;
            // The connection callback will run refreshPlayerState once the service is attached.
            bindService(broadcastIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerState();
        }
    }

    /**
     * Plays the shown track by a path that depends on its source. Assets and local files are sent
     * to the audio service at once. For remote files that are not live streams, a cached copy
     * plays first; with no copy, STREAM mode streams it, and any other mode starts a download when
     * canDownload allows it. Apart from the playlist setup just below, a live stream takes no
     * branch. Each playing path passes the seek bar position as SEEK_TO and saves it as cache
     * progress, so playback starts where the bar shows.
     */
    private void playTrack (PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // When the service is already bound it gets this playlist and autoplay before the PLAY
            // intent arrives. The value 2 is the same player type this screen puts into every
            // PLAYER_TYPE extra and requires in STATE_CHANGED broadcasts.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            // Get the current item from the playlist
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Embedded or local file
                if (item.isAsset() || item.isLocalFile()) {
                    // Initialize the intent
                    Intent broadcastIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                    // Set the track index
                    broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

                    // Player type
                    broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                    // Seek To
                    int seekTo = getSeekProgress();
                    // SEEK_TO is in seek bar units; showTrack scales the bar to milliseconds
                    // (duration * 1000), so a bar at 90000 asks the player to start 90 seconds in.
                    broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

                    if (cacheService != null) {
                        // The same position is stored as cache progress, so restoreProgress shows
                        // it again if the screen is rebuilt before the player reports.
                        cacheService.setProgress(item.uri, seekTo); // Also save progress
                    }

                    // The status is set before the service answers; the next STATE_CHANGED
                    // broadcast replaces it.
                    updateStatusText(CacheItem.CacheStatus.PLAYING);

                    startAndBindAudio(broadcastIntent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    // Remote file that can be streamed or downloaded
                    if (cacheService != null) {
                        // A cached copy is checked before the play mode, so a file with a local
                        // copy takes this branch even when the preference is set to download.
                        if (cacheService.hasLocalFile(item.uri)) {
                            // Initialize the intent
                            Intent broadcastIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            // Set the track index
                            broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

                            // Player type
                            broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                            // Seek To
                            int seekTo = getSeekProgress();
                            broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

                            cacheService.setProgress(item.uri, seekTo); // Also save progress

                            // STREAMING is shown only if the bound service is already on this very
                            // file and reports streaming; otherwise the local copy is taken to be
                            // PLAYING.
                            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                            // Goes through the same start-then-bind path as local files.
                            startAndBindAudio(broadcastIntent);
                        } else if (playMode == PlayMode.STREAM) {
                            // Initialize the intent
                            Intent broadcastIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            // Set the track index
                            broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

                            // Player type
                            broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                            // Seek To
                            int seekTo = getSeekProgress();
                            // Same intent as the other paths; only the status guess below differs.
                            broadcastIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

                            cacheService.setProgress(item.uri, seekTo); // Also save progress

                            // Reverse of the cached branch: STREAMING is assumed unless the
                            // service is already on this file and playing a local copy.
                            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

                            startAndBindAudio(broadcastIntent);
                        } else if (canDownload(item.uri)) {
                            // Start the cache download
                            String fileUri = item.uri;
                            // Download mode with no local copy fetches the file instead of playing
                            // it. canDownload has already refused files that are queued,
                            // downloading, downloaded or playing; an empty URI does nothing.
                            if (fileUri != null && fileUri.length() > 0) {
                                // Check that external storage is available
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Save this position as cache progress
                                    int startWithProgress = getSeekProgress();
                                    // Saving the bar position before the download means the
                                    // episode resumes from there when the downloaded copy is
                                    // played.
                                    cacheService.setProgress(item.uri, startWithProgress);

                                    // Start the download
                                    if (!cacheService.startDownload(fileUri, true)) {
                                        // The cache service turned down the request; the user gets
                                        // a toast and the status and menus stay as they were.
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // Downloads need external storage; without it nothing is
                                    // queued and only the toast appears.
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Remote episodes need the cache service to choose between cached,
                        // streamed and downloaded playback, so until it is bound only a toast is
                        // shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            // Called for the Paused state; stopBlinking ends it for every other state.
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Both the blinker and the time view must exist; the text is then forced visible, so
        // stopping mid-blink cannot leave it hidden.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar's current progress, or 0 when the bar cannot be found; playTrack uses it as the
     * start and saved position.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * URI of the shown track, used as the cache key in every cache call and broadcast comparison.
     * Returns an empty string when there is no playlist or trackIndex has no item, and
     * isCurrentFile rejects empty names, so no broadcast matches that case.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    private boolean isDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        // Without the cache service every file counts as not downloading.
        return cacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(filename);
        // Counts a queued file as in progress too; the context menu uses this to offer Cancel.
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isCurrentFile(String filename) {
        // True only for a non-empty name equal to the shown track's URI, so null or empty names
        // from broadcasts never match.
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    private boolean canDownload(String filename) {
        // Download is refused from QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; statuses such as
        // NONE, CANCELLED or ERROR allow a new attempt. Without the cache service nothing can be
        // downloaded.
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(filename);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    private CacheItem.CacheStatus getCacheState(String filename) {
        // NONE stands in for an unbound cache service.
        return cacheService != null ? cacheService.getStatus(filename) : CacheItem.CacheStatus.NONE;
    }

    /** Queries the cache service for the status of the given file, falling back to a provided default. */
    private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus fallback) {
        // A NONE result, whether from the service or from an unbound one, is replaced by the
        // caller's fallback: a stopped track without a cache record shows STOPPED, while a
        // downloaded one still shows DOWNLOADED.
        CacheItem.CacheStatus state = cacheService != null
                ? cacheService.getStatus(filename)
                : CacheItem.CacheStatus.NONE;

        if (state == CacheItem.CacheStatus.NONE) {
            state = fallback;
        }

        return state;
    }

    /** Updates the status TextView using the CacheStatus enum for consistency. */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // STOPPED and READY clear the text instead of showing a label; every other status
            // shows the label that getLabel returns for it.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Writes free text such as buffering, download progress, deletion or error messages, bypassing
     * the status labels.
     */
    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void refreshCacheStatus(String filename) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(filename);
            // Does nothing while the cache service is unbound, leaving the previous status text.
            updateStatusText(status);
        }
    }

    /**
     * Loads the saved resume position for a file into the bar and the time text. A saved value of
     * 0 or less, including a file with no record, resets both to the start; with the cache service
     * unbound nothing changes.
     */
    private void restoreProgress(String filename) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(filename);
            // Only a positive saved position is applied. A position of 0 resets the seek bar to
            // the start.
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                resetSeekUi();
            }
        }
    }

    /**
     * Makes index the shown track and rebuilds the episode view from its AudioItem: title, track
     * counter, date, description, cache status, duration and saved position, then the menus and
     * player state. An index with no item leaves everything, including trackIndex, unchanged. It
     * runs for intents, restored state, TRACK_CHANGED broadcasts, the go-to-current item and the
     * audio service's connect callback.
     */
    private void showTrack(int index) {
        // Ensure playlist is valid
        if (playlist != null) {
            // Get the current item from the playlist
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Store the current track index
                trackIndex = index;

                // Get the item title and description
                String title = item.title;
                String description = item.description;

                // Get the publication date of the item
                String publishedDate = "";
                if (item.date != null && item.date.length() > 0) {
                    // Parse the date (returns null if can't parse)
                    Date now = new Date();
                    // DateParser returns null for text it cannot read, and that raw text is shown
                    // instead. A parsed date is shown relative to now with minute resolution and
                    // abbreviated units, so an episode from two days ago reads like 2 days ago.
                    Date date = DateParser.parse(item.date);

                    // Show a relative date, or the raw text if it can't be parsed
                    if (date != null) {
                        publishedDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        publishedDate = item.date;
                    }
                }

                // Title
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    // Titles are set as given, including null.
                    titleText.setText(title);
                }

                // Track
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The counter is 1-based: index 0 in a 12-item playlist passes 1 and 12 to the
                    // x_of_y format.
                    String trackTitle = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackTitle);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                // Date (only shown when there is a published date)
                TextView dateText = (TextView) findViewById(R.id.date_text);
                // An empty date, from a missing value or a blank raw string, hides the date line
                // instead of showing an empty one.
                if (publishedDate != null && publishedDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(publishedDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                // Artist
                String artist = "";

                // Description
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description is replaced by the no_description text; an empty string
                    // is shown as it is.
                    descriptionText.setText(description != null ? description : getString(R.string.no_description));
                }

                // Artist
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The status text is refreshed from the cache, and the download bar is hidden
                // unless this file is downloading, so a bar left from the previous track does not
                // linger.
                refreshCacheStatus(item.uri);

                CacheItem.CacheStatus state = getCacheState(item.uri);

                // If not currently downloading
                if (state != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Show the current total time
                int totalTime = item.duration;
                // duration is in seconds while the bar works in milliseconds, so the maximum is
                // scaled: a 1800-second episode gives 1,800,000. A duration of 0 or less leaves
                // the previous total text and maximum in place.
                if (totalTime > 0) {
                    // Set the total time
                    setTotalTimeText(TimeFormatter.formatSeconds(totalTime));

                    // Set the maximum length of the seekbar
                    if (getSeekBar() != null) {
                        seekBar.setMax(totalTime * 1000);
                    }
                }

                // Cache progress (initial state)
                restoreProgress(item.uri);

                // Update the main menu items
                updateGoToCurrentItem();
                // Order matters: the saved position was applied just above, then the menus update,
                // then syncWithPlayer overwrites the bar and buttons with live state when the
                // audio service is bound.
                updateDownloadMenuItems();

                // Sync with player
                syncWithPlayer();

                // Analytics
                String package_name = "Podcast";
                // The analytics category reads Podcast followed by the activity name in
                // parentheses, with the track title as the label.
                Analytics.logEvent(package_name + " (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /** Adds a context menu item only if it isn't already present. */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleRes) {
        // Several context-menu branches can add the same id, such as Pause or Stop; this check
        // keeps each entry to one copy.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleRes);
        }
    }

    private boolean isServicePlayingPlaylist() {
        // True when the bound audio service holds the same playlist as this screen, whatever track
        // it is on.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isOnCurrentTrack() {
        // Compares the playlist's own current index with the shown track; it needs no service
        // connection.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlayingCurrentTrack() {
        // Stricter than isServicePlayingPlaylist because the service must also be on trackIndex;
        // it does not check whether audio is actually running.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    private void pausePlayback () {
        // Acts only when the service is on the shown track of this playlist. The PAUSED status is
        // written to the cache before the PAUSE intent is sent.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }

            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    private void updateGoToCurrentItem() {
        if (goToCurrentItem != null) {
            boolean enabled = goToCurrentItem.isVisible();
            // The go-to-current item is visible only while the service plays this playlist on a
            // track other than the one shown; the menu is invalidated only when that visibility
            // actually flips.
            boolean shouldEnable = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isOnCurrentTrack();

            if (enabled != shouldEnable) {
                goToCurrentItem.setVisible(shouldEnable);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The lazy lookup lets this run before or after onStop clears the cached views.
     */
    private void setCurrentTimeText (String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText (String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Looks the bar up lazily because it may be hidden before any progress broadcast has touched
     * it.
     */
    private void hideDownloadProgress () {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Lazy accessor; callers use the seekBar field directly after a non-null result.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Pulls the service's current state and applies the same mapping as the STATE_CHANGED
     * receiver: Playing refreshes the bar and shows the cache status or PLAYING, Paused blinks the
     * time and shows PAUSED, Stopped resets the bar and shows the cache status or nothing, and
     * Preparing shows buffering for a remote file without a local copy. The two copies of this
     * mapping must change together. Nothing happens while the audio service is unbound.
     */
    private void syncWithPlayer() {
        if (audioService != null) {
            setPlayPauseVisibility(audioService.isPlaying());

            // Update the status text for the current playback state
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                refreshPlayerState();
                stopBlinking();
                // A downloaded file keeps showing DOWNLOADED while it plays; PLAYING is used only
                // when the cache has no record.
                updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                updateStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekUi();
                stopBlinking();
                // STOPPED falls back to an empty status text through updateStatusText.
                updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();

                // Set status to "Buffering"
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Buffering is shown only for a remote file without a local copy; a cached
                    // file prepares without that message.
                    if (item != null && item.isRemote() && (cacheService == null || !cacheService.hasLocalFile(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /** Resets the seek bar and time text to their initial state. */
    private void resetSeekUi() {
        // Zeroes the bar and shows 0:00 but keeps the bar's maximum and the total time.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /** Updates seekbar progress from the player service on a delayed runnable loop while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the seek bar's message queue. While the service is playing or paused, each
            // run copies the service position into the bar when the service is on the shown track
            // of this playlist, then reposts itself one second later only while playing, so the
            // loop ends on the first run after pause or stop. refreshPlayerState starts it.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // If active for current track, then update the progress
                boolean isPlayerFunctionalForCurrentItem = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                if (isPlayerFunctionalForCurrentItem) {
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        // A position of 0 or less shows the start rather than a negative time.
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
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

    /** Transitions the play/pause button UI to reflect playing or paused state, with appropriate visibility and click behavior. */
    private void setPlayPauseVisibility (boolean playing) {
        // Exactly one of play and pause is visible; the lazy lookups let this run before
        // onCreate's lookups or after onStop.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsContainer == null) {
            buttonsContainer = findViewById(R.id.buttons);
        }

        // The container's listener flips with the state, so a tap anywhere on it pauses while
        // playing and plays otherwise.
        if (buttonsContainer != null) {
            // Note: The click is on the buttons container because the visibility changes
            buttonsContainer.setOnClickListener((playing ? pauseClickListener : playClickListener));
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility((playing ? View.VISIBLE : View.GONE));
        }
    }

    // Receives state information from the AudioService via local broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles five actions from the audio service: STATE_CHANGED updates buttons and
            // status, POSITION_CHANGED moves the bar and saves progress, TRACK_CHANGED follows the
            // service to a new track, ERROR shows an error status, and NOW_PLAYING_TEXT_CHANGED
            // changes nothing here.
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                // Update the playlist
                AudioItem newItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // Make sure we're initialized and that the service is referring to the current track on the current playlist
                if (playerType == 2 && playlist != null && newItem != null) {
                    // A state is applied only for player type 2, when the playlist's current index
                    // is the shown track and the broadcast item matches the playlist's current
                    // item. Any other broadcast means another track or player is active, so this
                    // screen resets to the idle look with play visible.
                    if (playlist.getCurrentIndex() == trackIndex && newItem.isSameAs(playlist.getCurrentItem())) {
                        // valueOf needs the STATE extra to be the name of a PlaybackState
                        // constant; an unknown name throws IllegalArgumentException and a null one
                        // NullPointerException.
                        AudioService.PlaybackState resolvedState = AudioService.PlaybackState.valueOf(state);
                        setPlayPauseVisibility(resolvedState == AudioService.PlaybackState.Playing);
                        if (resolvedState == AudioService.PlaybackState.Playing) {
                            refreshPlayerState();
                            stopBlinking();
                            // Same mapping as syncWithPlayer, so a downloaded file keeps its
                            // DOWNLOADED label while playing.
                            updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                        } else if (resolvedState == AudioService.PlaybackState.Paused) {
                            startBlinking();
                            updateStatusText(CacheItem.CacheStatus.PAUSED);
                        } else if (resolvedState == AudioService.PlaybackState.Stopped) {
                            resetSeekUi();
                            stopBlinking();
                            updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                        } else if (resolvedState == AudioService.PlaybackState.Preparing) {
                            stopBlinking();

                            // Set status to "Buffering"
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                // As in syncWithPlayer, buffering is shown only when the file must
                                // come over the network.
                                if (item != null && item.isRemote() && (cacheService == null || !cacheService.hasLocalFile(item.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }

                        // The go-to-current item is refreshed only on Playing.
                        if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                            updateGoToCurrentItem();
                        }
                    } else {
                        // Another track is playing on the app, hide the pause button
                        resetSeekUi();
                        setPlayPauseVisibility(false);
                        stopBlinking();
                    }
                } else {
                    // Another track is playing on the app, hide the pause button
                    resetSeekUi();
                    setPlayPauseVisibility(false);
                    stopBlinking();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // The playback position has changed, update the seekbar and save it
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Positions for other files are ignored. A matching position both moves the bar
                // and is saved as cache progress, so the resume point follows playback while this
                // screen is open.
                if (isCurrentFile(filename)) {
                    int seek = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seek);
                        setCurrentTimeText(TimeFormatter.format(seek));
                    }

                    if (cacheService != null) {
                        // Save the current position to cache
                        cacheService.setProgress(filename, seek);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))  {
               // Refresh the track info
                int track = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when it plays this playlist and the
                // index differs, which avoids rebuilding the track already shown.
                if (isServicePlayingPlaylist() && track != trackIndex) {
                    showTrack(track);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))  {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * On connect, reconciles this screen's playlist with the service's. With a local playlist, an
     * empty service gets it, an identical one replaces the local object so both share it, and a
     * different one is replaced only when the service is not preparing, playing or paused. Without
     * a local playlist, the service's list is adopted when it is of player type 2 and belongs to
     * this activity class, and its current track is shown.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Get the binder
            ServiceBinder binder = (ServiceBinder) iBinder;

            // Store the service in the activity
            audioService = (AudioService) binder.serviceRef.get();
            // When the binder's reference yields null, nothing is stored and audioBound stays
            // false.
            if (audioService != null) {
                // Update state
                audioBound = true;

                // Update the player status
                refreshPlayerState();

                // Check the current playlist from the service
                if (playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        // Update the playlist on the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(serviceList)) {
                        // Use the service's playlist
                        playlist = serviceList;
                    } else if (serviceList.playbackState != AudioService.PlaybackState.Preparing && serviceList.playbackState != AudioService.PlaybackState.Playing && serviceList.playbackState != AudioService.PlaybackState.Paused) {
                        // The service is idle, so give it this playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the options menu, since go-to-current and the download items depend
                    // on the service that just connected.
                    supportInvalidateOptionsMenu();

                    // Blink the time while the current track is paused
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        // The paused blink is restored when the service is found paused on the
                        // shown track at connect time.
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                } else {
                    // Check for the playlist in the service
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            // Check if the class name matches, indicating that the playlist belongs to this activity
                            String className = Podcast24873_Episode.this.getClass().getName();
                            // A playlist counts as this activity's when its activityClassName
                            // equals this class's name, or its ownerName occurs inside that name.
                            if (className.equals(serviceList.activityClassName) || className.contains(serviceList.ownerName)) {
                                // Use the service's playlist and show its current track
                                playlist = serviceList;
                                // showTrack also runs syncWithPlayer, which sets buttons and
                                // status from the service's state.
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Runs when the service's process ends unexpectedly; dropping the reference sends
            // every check down its unbound path.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Re-reads the seek bar view, then shows either the live position and duration from the
     * service, when it is prepared and on the shown track, or the saved cache progress otherwise.
     * It also attaches the seek listener and sets the play/pause buttons. It does nothing until
     * both the bar and the audio service exist.
     */
    private void refreshPlayerState() {
        // Refresh the current track position
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Show the current position of the playing track and updates it as it changes
            boolean refresh = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && refresh) {
                // Set the total duration of the track
                seekBar.setMax(audioService.getDuration());

                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Set the total time text
                int total = audioService.getDuration();
                // An unknown duration of 0 or less is shown as 0:00.
                setTotalTimeText(total > 0 ? TimeFormatter.format(total) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the one-second progressUpdater loop; it stops itself once playback
                    // stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Current track is not playing, so show the saved progress
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                // Without the cache service or an item, the bar is zeroed but the time text is
                // left as it was.
                if (cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.uri);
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

            // Forward the seek position to the player
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBarx, int progress, boolean fromUser) {
                    // Only drags by the user are handled, so setProgress calls from broadcasts and
                    // the updater never seek. The seek reaches the player only when it is on the
                    // shown track, but the position is always saved as cache progress, so a later
                    // play starts there.
                    if (fromUser && audioService != null) {
                        // Forward the seek to the player
                        boolean refresh = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (refresh) {
                            audioService.seekTo(progress);
                        }

                        // Update the seekbar time text
                        setCurrentTimeText(TimeFormatter.format(progress));

                        // Save the position for recall when the track is replayed
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Set the play/pause visibility
            setPlayPauseVisibility(audioService.isPlaying() && refresh);
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    // Receives state information from the AudioCacheService via broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Each handler acts only when the broadcast's URI equals the shown track's URI, except
         * LOADED, which matches on the two cache file names chosen in cacheConnection.
         */
        public void onReceive(Context context, Intent intent) {
            // Obtain the action
            String action = intent.getAction();

            // Cache loaded
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Get the filename
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // These are the shared cache and this podcast's cache selected and merged in
                // cacheConnection and onStart.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24873_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            }

            // Downloading
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        // Only the menus change here; the progress bar and text come from
                        // FileDownloaderReceiver.
                        updateDownloadMenuItems();
                    }
                }
            }

            // Downloaded or already in cache
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A fresh download and a file already present both end in the DOWNLOADED status.
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        // Save the current playback position with the downloaded status
                        if (cacheService != null && playlist != null) {
                            // -1 stands for "no player position available". Without the audio
                            // service on this track only the status is written, so any saved progress is kept.
                            int progress = -1;
                            // A live player position is captured only when the service is on this
                            // playlist and track.
                            if (isPlayingCurrentTrack()) {
                                progress = audioService.getPosition();
                            }
                            if (progress != -1) {
                                // The status and the live position are written together.
                                cacheService.setProgressWithStatus(filename, progress, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(filename, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }

            // Deleted
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // The deleted message stays for 4.5 seconds; then the runnable restores a
                        // status from the live player, or from the cache when idle or unbound, and
                        // refreshes the menus.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                // The cache status is re-read at run time, after the
                                                // deletion, instead of being captured when the
                                                // runnable is posted.
                                                updateStatusText(cacheService.getStatus(getCurrentFile()));
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            updateStatusText(cacheService.getStatus(getCurrentFile()));
                                        }
                                    }

                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast uses the activity as its context rather than the receiver's
                        // context.
                        Toast.makeText(Podcast24873_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Cancelled
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Shows the CANCELLED label and lets the menus offer Download again.
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            }

            // Error
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        // A non-empty ERROR_MESSAGE is shown inside the error_message format;
                        // otherwise the plain ERROR label appears.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }

            // Status change
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))  {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        // Show the status bar text
                        String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusString != null) {
                            // The STATUS extra must be the name of a CacheStatus constant, since
                            // valueOf throws for anything else.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                            updateStatusText(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * On connect, selects the shared audio cache and merges this podcast's cache file into it,
     * then applies the shown track's status and, unless the player is already on that track, its
     * saved position, because the live position takes precedence. The same select-and-merge pair
     * runs again in onStart when the service is still bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Get the binder
            ServiceBinder binder = (ServiceBinder) iBinder;

            // Get the service
            cacheService = (AudioCacheService) binder.serviceRef.get();

            // Confirm state
            cacheBound = true;

            // Load the cache data
            if (cacheService != null) {
                // The shared cache is selected before the merge, so this podcast's records are
                // merged into it.
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast24873_cache.dat");

                if (playlist != null) {
                    // Get the current item from the playlist
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);

                        // Restore the saved progress unless the player is on this track
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex) {
                            // Runs only when the service is unbound, on another playlist or on
                            // another track.
                            restoreProgress(item.uri);
                        }
                    }

                    // Runs after the cache has loaded, so the download items reflect the merged
                    // data.
                    updateDownloadMenuItems();
                }
            }
        }

        // Called if the service crashes or is killed
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Turns byte-level download progress for the shown track into the status text and the download
     * bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            // Obtain the action
            String action = intent.getAction();

            // Progress
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))  {
                // Get the URI
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Match the file name
                    if (fromUri.equals(getCurrentFile())) {
                        // Get the bytes downloaded and total bytes
                        long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                        // A total of 0 means the size is unknown, so only the byte count is shown
                        // and the bar stays as it was. With a known total, the maximum and
                        // position come from TimeFormatter.toProgressUnits, and the bar hides
                        // itself once the position reaches the maximum.
                        if (totalBytes > 0) {
                            // Show the status bar text
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Update the download progress bar
                            int downloadPosition = TimeFormatter.toProgressUnits(progressBytes);
                            int downloadMax = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(downloadMax);
                                downloadProgress.setProgress(downloadPosition);
                                downloadProgress.setVisibility(downloadPosition < downloadMax ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // Show the status bar text
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Runs on every progress event for this file, but the menu is only rebuilt
                        // when a visibility actually changes.
                        updateDownloadMenuItems();
                    }
                }
            }

            // Cancelled
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Get the URI
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Match the file name
                    if (fromUri.equals(getCurrentFile())) {
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        // A cancelled download hides the bar and lets the menus offer Download
                        // again.
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }

            // Error
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get the URI
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Match the file name
                    if (fromUri.equals(getCurrentFile())) {
                        // Show the status bar text
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        // As with cancel, the bar is hidden and the menus refreshed after the
                        // error text is set.
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver fileDownloadReceiver;

    @Override
    public void onBackPressed() {
        // Finishes the activity, then lets the base class handle the back press.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only trackIndex is saved; the playlist itself is read again from
        // Podcast24873_PlaylistManager in onStart.
        super.onSaveInstanceState(savedInstanceState);

        // Save the current track
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Builds the long-press menu for the shown track from the current cache and player state. A
     * track that can play at once, because it is not remote or has a local copy, gets Play, Pause
     * and Stop; a remote track without a copy gets download, cancel, stream, Pause and Stop
     * entries. Rewind and Delete are added in both cases when they apply. Beyond the title, the
     * menu stays empty until both the cache service and a playlist exist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        // Context menu title
        int titleId = R.string.audio_context_menu_title;
        menu.setHeaderTitle(titleId);

        // Build the menu based on the current state
        if (cacheService != null && playlist != null) {
            // Get the current item from the playlist
            AudioItem item = playlist.getItem(trackIndex);

            if (item == null || !item.isRemote() || cacheService.hasLocalFile(getCurrentFile())) {
                // With the audio service unbound, isPlayingCurrentTrack is false, so the condition
                // is true and Play is always offered.
                if (audioService == null) {
                    // The service is not connected, so offer Play
                    if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play unless the current track is playing
                    if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }

                    // Pause while the current track is playing
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // Stop while the current track is playing or paused
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        // Stop is offered while the shown track is either playing or paused.
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                if (downloadEnabled) {
                    // Options to download and play, or just download, if not already downloaded or downloading
                    if (canDownload(getCurrentFile())) {
                        // Both download entries depend on the same canDownload check and on
                        // downloadEnabled.
                        addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                    }
                }

                // Option to cancel if downloading
                if (isQueuedOrDownloading(getCurrentFile())) {
                    // Cancel covers queued files as well as running downloads.
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Option to stream if not already streaming, downloading, downloaded, playing or paused
                boolean canStream = false;

                String filename = getCurrentFile();
                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(filename);
                    // Stream is offered only from statuses with no stream, download or playback
                    // running and no local copy; NONE, QUEUED or ERROR all allow it.
                    if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED) {
                        canStream = true;
                    }
                }

                if (canStream) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause while the current track is playing
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    // isPlayingCurrentTrack is evaluated first and is false while the service is
                    // unbound, so audioService is not dereferenced as null here.
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }

                // Stop while the current track is playing or paused
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind only available if seekbar is greater than position 0
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind depends only on the bar being past 0; onContextItemSelected acts on it
                // only when the service plays this playlist.
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete only when the file is in the local cache
            if (cacheService.hasLocalFile(getCurrentFile())) {
                // Delete appears in both branches whenever a local copy exists.
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Ids 11 to 19 match those added in onCreateContextMenu. Cases that break out of the
        // switch (Stream, Play, and Download and Play when an item exists) reach the analytics
        // event after it; the others return at once without logging.
        switch (item.getItemId()) {
            // Stream
            case 14:
                playTrack(PlayMode.STREAM);
                break;

            // Download
            case 12:
                // When the cache service is unbound, the same request goes out as a DOWNLOAD
                // intent that starts the service; AUTOPLAY false means the file is only stored.
                if (cacheService != null) {
                    // Start the download
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false); // Do not auto play

                    // Start the download
                    startService(intent);
                }

                return true;

            // Download and Play
            case 11:
                if (playlist != null) {
                    // Get the current item from the playlist
                    AudioItem currentTrackItem = playlist.getItem(trackIndex);
                    // A new request code per call keeps each PendingIntent distinct; the cache
                    // service receives it to launch playback of this track after the download.
                    if (currentTrackItem != null) {
                        // Request code
                        int requestCode = RequestCodes.next();

                        // Intent to start activity once download completes
                        PendingIntent autoplayIntent = Podcast24873.createPlayPendingIntent(this, playlist, trackIndex, currentTrackItem.title, requestCode);

                        if (cacheService != null) {
                            // Start the download and autoplay
                            cacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, autoplayIntent);
                        } else {
                            // Initialize the intent
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            // Add autoplay via pending intent
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                            // The unbound path carries the same autoplay request as extras instead
                            // of a direct call.
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);

                            // Start the download
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached only when no item exists for trackIndex, so nothing is downloaded and no
                // analytics event is logged.
                return true;

            // Cancel
            case 13:
                // Cancel needs the bound service; with it unbound the selection does nothing.
                if (cacheService != null) {
                    // Cancel the download
                    cacheService.cancelDownload(getCurrentFile());
                }

                return true;

            // Start or resume playback
            case 15:
                // Uses the stored play mode, like a tap on the play button.
                playTrack(playbackMode);
                break;

            // Pause
            case 16:
                // The same check as inside pausePlayback, so a pause for another track is ignored.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }

                return true;

            // Stop
            case 17:
                // STOP is sent whenever the service plays this playlist, even if it is on a
                // different track than the one shown.
                if (isServicePlayingPlaylist()) {
                    // Stop the current track
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;

            // Rewind
            case 18:
                // The service seeks to 0 and the cache progress of the playlist's current item,
                // which may differ from the shown track, is reset; the visible bar is zeroed only
                // when the shown track is the one playing.
                if (isServicePlayingPlaylist()) {
                    // Rewind the current track
                    audioService.seekTo(0);

                    // Save this rewinding to the cache
                    if (cacheService != null && playlist != null) {
                        AudioItem currentTrackItem = playlist.getCurrentItem();
                        if (currentTrackItem != null) {
                            cacheService.setProgress(currentTrackItem.uri, 0);
                        }
                    }

                    // Update the seekbar immediately
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // Delete
            case 19:
                // When the cache service is unbound the deletion goes out as a DELETE intent for
                // the same URI.
                if (cacheService != null) {
                    // Delete the item that contains the matching URI
                    cacheService.deleteItem(getCurrentFile());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());

                    // Start the delete
                    startService(intent);
                }
                return true;

            default:
                // Ids not handled here go to the base class.
                return super.onContextItemSelected(item);
        }

        // Analytics
        String package_name = "Podcast Episode";
        // Reached only through the break statements above, so it is logged for Stream, Play and a
        // started Download and Play.
        Analytics.logEvent(package_name, "Play", "Podcast24873");

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the current menu
        MenuInflater inflater = getMenuInflater();
        // Keeps references to the items whose visibility changes later, so updateGoToCurrentItem
        // and updateDownloadMenuItems can toggle them without inflating again.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get any menu items that need to be updated
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Check if share is enabled
        if (shareEnabled) {
            // With shareEnabled the share item is pinned to the action bar with a share icon;
            // otherwise it is removed from the menu.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Icon for share item
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The final result comes from the base class's createOptionsMenu with the same inflater
        // and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu is invalidated and recomputes the go-to-current and download items
     * from the live services. Without downloadEnabled, the cache service or a playlist, all three
     * download items are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the current track menu item state
        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                // Check if service's current playlist is the same as the activity's current playlist
                boolean enableGoToCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                // When the service plays index 4 of this playlist while index 2 is shown, the item
                // is visible; a current index of -1, or one equal to trackIndex, hides it.
                boolean canShow = enableGoToCurrent && current != -1 && current != trackIndex;
                goToCurrentItem.setVisible(canShow);
            } else {
                goToCurrentItem.setVisible(false);
            }
        }

        // Update the menu item states
        if (downloadEnabled && cacheService != null && playlist != null) {
            // Get the filename once
            String currentFile = getCurrentFile();

            // Get the current item from the playlist
            AudioItem item = playlist.getItem(trackIndex);

            // Download, cancel and delete all need a remote item. Here cancel shows for queued or
            // downloading files, while updateDownloadMenuItems shows it only during downloading.
            boolean isEmbeddedFile = item != null && item.isRemote();
            boolean isDownloaded = isEmbeddedFile && cacheService.hasLocalFile(currentFile);

            // Download visibility
            if (downloadItem != null) {
                boolean canShow = isEmbeddedFile && !isDownloaded && canDownload(currentFile);
                downloadItem.setVisible(canShow);
            }

            // Cancel visibility
            if (cancelDownloadItem != null) {
                boolean canShow = isEmbeddedFile && !isDownloaded && isQueuedOrDownloading(currentFile);
                cancelDownloadItem.setVisible(canShow);
            }

            if (deleteItem != null) {
                // Delete is shown only for a remote item that already has a local copy.
                boolean canShow = isEmbeddedFile && isDownloaded && cacheService.hasLocalFile(getCurrentFile());
                deleteItem.setVisible(canShow);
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

        // The base class then finishes preparing the menu.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Recomputes the three download items and invalidates the menu only when some visibility
     * changed, so progress broadcasts that alter nothing do not rebuild it. The invalidation runs
     * onPrepareOptionsMenu, which recomputes the same items.
     */
    private void updateDownloadMenuItems () {
        boolean isVisibilityChange = false;

        if (cacheService != null && playlist != null) {
            // Get the filename once
            String currentFile = getCurrentFile();

            // Get the current item from the playlist
            AudioItem item = playlist.getItem(trackIndex);

            boolean isEmbeddedFile = item != null && item.isRemote();
            boolean isDownloaded = isEmbeddedFile && cacheService.hasLocalFile(currentFile);

            // Download visibility
            if (downloadItem != null) {
                boolean prevVisibility = downloadItem.isVisible();
                boolean canShow = isEmbeddedFile && !isDownloaded && canDownload(currentFile);
                if (prevVisibility != canShow) {
                    downloadItem.setVisible(canShow);
                    isVisibilityChange = true;
                }
            }

            // Cancel visibility
            if (cancelDownloadItem != null) {
                boolean prevVisibility = cancelDownloadItem.isVisible();
                boolean canShow = isEmbeddedFile && !isDownloaded && isDownloading(currentFile);
                if (prevVisibility != canShow) {
                    cancelDownloadItem.setVisible(canShow);
                    isVisibilityChange = true;
                }
            }

            if (deleteItem != null) {
                boolean prevVisibility = deleteItem.isVisible();
                // The second hasLocalFile call asks about the same file as isDownloaded.
                boolean canShow = isEmbeddedFile && isDownloaded && cacheService.hasLocalFile(getCurrentFile());
                if (prevVisibility != canShow) {
                    deleteItem.setVisible(canShow);
                    isVisibilityChange = true;
                }
            }
        } else {
            // Without the cache service or a playlist, every visible download item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                isVisibilityChange = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                isVisibilityChange = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                isVisibilityChange = true;
            }
        }

        // Invalidate so the menu changes take effect
        if (isVisibilityChange) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Handle item selection
        switch (item.getItemId()) {
            // Settings
            case R.id.preferences:
                // Launch the preferences activity
                intent = new Intent(this, PodcastPreferences.class);
                // Opens the podcast preferences; onStart reads the play mode again on return.
                startActivity(intent);
                return true;

            // Download
            case R.id.download:
                // The same two routes as the context menu's Download entry: a direct call when
                // bound, a DOWNLOAD intent otherwise.
                if (cacheService != null) {
                    // Start the download
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false); // Do not auto play

                    // Start the download
                    startService(intent);
                }
                return true;

            // Cancel Download
            case R.id.cancel_download:
                // Cancel needs the bound service; with it unbound nothing happens.
                if (cacheService != null) {
                    // Cancel the download
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // Delete
            case R.id.delete:
                // Deletes through the service when bound, otherwise through a DELETE intent for
                // the same URI.
                if (cacheService != null) {
                    // Delete the current item
                    cacheService.deleteItem(getCurrentFile());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());

                    // Start the delete
                    startService(intent);
                }
                return true;

            // Stop
            case R.id.stop:
                // Same rule as the context menu: STOP is sent when the service plays this
                // playlist.
                if (isServicePlayingPlaylist()) {
                    // Stop the current track
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Rewind
            case R.id.rewind:
                // Same steps as the context menu's Rewind: seek to 0, reset the playlist's current
                // item in the cache, zero the bar if the shown track is playing.
                if (isServicePlayingPlaylist()) {
                    // Rewind the current track
                    audioService.seekTo(0);

                    // Save this rewinding to the cache
                    if (cacheService != null && playlist != null) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        if (trackItem != null) {
                            cacheService.setProgress(trackItem.uri, 0);
                        }
                    }

                    // Update the seekbar immediately
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // Share
            case R.id.share:
                String action = Intent.ACTION_SEND;
                // The share text defaults to the activity title. With a playlist it becomes the
                // track text built below: title Ep 5, artist A, album B and a parsable date give
                // Ep 5 (A, B, formatted date) followed by the URI; album without artist gives Ep 5
                // (B, formatted date); a date alone gives Ep 5 (formatted date).
                String title = getTitle().toString();

                String extra = "";
                if (playlist != null) {
                    // Check the current item
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // Get item properties
                        String name = trackItem.title;
                        String artist = trackItem.artist;
                        String album = trackItem.album;
                        String date = trackItem.date;

                        // Validate artist/album/date
                        boolean showArtist = artist != null && artist.length() > 0;
                        boolean showAlbum = album != null && album.length() > 0;
                        boolean showDate = date != null && date.length() > 0;

                        // Song info (if available)
                        if (showArtist || showAlbum || showDate) {
                            name = name + " (";
                            if (showArtist) {
                                name = name + artist;
                                if (showAlbum) {
                                    name = name + ", " + album;
                                }
                                if (showDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        // Dates that do not parse are left out instead of being
                                        // shown raw.
                                        name = name + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (showAlbum) {
                                name = name + album;
                                if (showDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        name = name + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }

                            // Date alone
                            if (showDate && !showArtist && !showAlbum) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    name = name + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            name = name + ")";
                        }

                        extra = name + " " + trackItem.uri;
                    }

                    title = extra;
                }

                intent = new Intent(action);
                intent.setType("text/plain");
                // Sends plain text through the listening_to format to whichever app the user
                // picks.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);

                return true;

            // Go to the current track
            case R.id.goto_current_track:
                if (playlist != null) {
                    // The go-to-current item jumps to the playlist's current index; -1 means
                    // nothing is current and only a toast appears.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        // Show the current track
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every return to the foreground and redoes what onStop undid: resolves the playlist
     * and track, reloads the play mode, binds both services, registers the three receivers and
     * refreshes the player view.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Update the current playlist reference
        if (playlist == null) {
            // Keeps a playlist already set, including one adopted from the audio service.
            playlist = Podcast24873_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A track already known from saved state or an earlier start takes precedence over the
            // intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    // Read the track index from the intent
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Update the play mode
        playbackMode = PodcastPreferences.getPlayMode(this);

        // Connect to the audio service
        if (!audioBound && !audioBindRequested) {
            // The audio service is bound here but not started; startService is called only in
            // startAndBindAudio when something is played.
            audioBindRequested = true;

            Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the cache service
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheBound) {
                // Reload the cache data
                if (cacheService != null) {
                    // The same select-then-merge order as in cacheConnection.
                    cacheService.selectCache("audio_cache.dat");
                    cacheService.loadAndMerge("Podcast24873_cache.dat");
                }
            }
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets it back to null, so registration and cleanup stay paired.
        if (audioReceiver == null) {
            // Create a filter that accepts only broadcast commands sent with the setAction and addCategory
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (fileDownloadReceiver == null) {
            // Create a filter that accepts only broadcast commands sent with the setAction and addCategory
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            // Progress, cancel and error from the file downloader are all handled by
            // FileDownloaderReceiver.
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            // Create a filter that accepts only broadcast commands sent with the setAction and addCategory
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            // These cache actions are dispatched by AudioCacheServiceReceiver.
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Has an effect only when the audio service is already attached; otherwise the connection
        // callback runs it later.
        refreshPlayerState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Undoes onStart in order: saves the cache while cacheService is still set, unbinds both
     * services, unregisters the receivers and drops the cached views. Clearing the bind-request
     * flags lets the next onStart bind again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the download cache
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbind from the audio service
        if (audioBound) {
            // Unbinding does not stop a service that was also started, such as the audio service
            // after a play.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        // Unbind from the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregister the receivers
        if (audioReceiver != null) {
            // All three receivers use the local broadcast manager they were registered with.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the lazy lookups find fresh views on the next use.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // The blink timer is stopped before the base class's teardown.
        blinker.stop();
        super.onDestroy();
    }
}
