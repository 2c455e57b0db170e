/*
 * Drives the playback screen for one episode of one podcast feed. It shows the selected track's
 * title, date, description, status and position, and turns play, pause, seek and menu choices into
 * intents or direct calls on two bound services: the playback service and the download cache
 * service. onStart binds both services and registers three local broadcast receivers, and onStop
 * saves the cache, unbinds and unregisters them, so audioService and audioCache are non-null only
 * between a connection callback and a disconnect or onStop. The playlist comes from the shared
 * playlist manager, currentTrack indexes into it, and most helpers return early when either is
 * missing. Broadcasts from the playback service, the file downloader and the cache service update
 * the seek bar, status label and menus only when their file or track matches the one on screen.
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

//
// This activity is the controller for episode playback.  It manages the audio service and gives the user a UI for
// controlling that service plus showing the tracks of the current playlist.
//
public class Podcast24698_Episode extends AndromoActivity {
    /**
     * Name of this feed's own cache file. The cache service merges it into the shared cache on
     * every connect and on every later onStart. It is also one of the two file names that make the
     * cache receiver refresh the menus.
     */
    static private final String PLAYLIST_CACHE_PATH = "Podcast24698_cache.dat";

    /**
     * Static, so one gate is shared by every instance of this screen; shouldShowAds asks it with
     * the key "none".
     */
    private static AndromoActivity.AdGate adsHandler = new AndromoActivity.AdGate();

    // Audio cache service
    private boolean cacheServiceBound;
    /**
     * Set before bindService is called so that a second onStart cannot request another bind while
     * the first connection is still pending. Only onStop clears it, together with
     * cacheServiceBound.
     */
    private boolean cacheBindRequested;
    /**
     * Null until audioCacheConnection connects, and null again after a disconnect or onStop. Every
     * use checks for null. Several menu actions then fall back to sending an intent to the cache
     * service instead of calling it.
     */
    private AudioCacheService audioCache;
    /**
     * Created and registered in onStart only when it is null, then unregistered and set back to
     * null in onStop. Each start/stop pair therefore registers the receiver exactly once.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    // Audio playback service
    private boolean serviceConnected;
    /**
     * Keeps onStart from binding twice before onServiceConnected runs. startAudioService sets it
     * as well when it binds with a PLAY intent.
     */
    private boolean serviceBindRequested;
    /**
     * Taken from the binder's serviceRef in onServiceConnected. It can therefore be null even
     * after a bind request, and the code checks it before almost every use.
     */
    private AudioService audioService;
    /**
     * Registered for the five playback broadcasts in onStart; its handler is AudioServiceReceiver
     * below.
     */
    private AudioServiceReceiver audioReceiver;

    // Receiver for file download progress
    private FileDownloaderReceiver downloaderReceiver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Controller state
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, or -1 for none. loadTrack sets it only after
     * the index resolves to an item. It is saved under "Track" in the instance state and read back
     * in onCreate.
     */
    private int currentTrack = -1;
    /**
     * Flipped on every blink tick. A tick shows the time label when the flag is true and hides it
     * when it is false, so the label alternates from one tick to the next.
     */
    private boolean blinkVisible;
    /**
     * Stays -1 until onCreate looks up this feed's activity index. loadTrack passes it to
     * AppUtils.getActivityName to build the analytics category.
     */
    int cacheKey = -1;

    /**
     * Last color passed to applyThemeColors(int, int) other than -1. It is painted on the music
     * controls layout and the header layout.
     */
    private int headerColor;
    /**
     * When true, onCreateOptionsMenu forces the share item into the action bar; when false it
     * removes the item.
     */
    private boolean showShareAction = true;

    /**
     * Mode used by the play button and the play menu item. onStart reloads it from preferences
     * every time, so the STREAM default only holds until the first onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * Static flag. When false, the context menu leaves out the download offers, and
     * onPrepareOptionsMenu hides all three download-related items.
     */
    private static boolean downloadsEnabled = true;

    // Menus
    private MenuItem goToTrackMenuItem;
    /**
     * These three items, and goToTrackMenuItem, stay null until onCreateOptionsMenu runs. Every
     * visibility update therefore checks them first.
     */
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;

    // Controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The progress bar and labels below are looked up lazily with findViewById on first use.
     * onStop clears statusText and seekBar so they are looked up again after a restart.
     */
    private ProgressBar downloadProgressBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private View buttonsView;
    private SeekBar seekBar;

    // Blink
    private final Handler handler = new Handler();

    // Theme color applied to expanded controls
    private int accentColor = 0xDFFFFFFF;

    // Returns a cache status if there is one (not NONE) or a fallback value
    private CacheStatus resolveCacheStatus(String uri, CacheStatus fallback) {
        // Returns the cache's status unless it is NONE. With no cache bound the status counts as
        // NONE, so the fallback is returned. Example: during playback a file the cache marks
        // DOWNLOADED shows DOWNLOADED, while an unknown file shows the PLAYING fallback.
        CacheStatus status = (audioCache != null) ? audioCache.getStatus(uri) : CacheStatus.NONE;
        return (status != CacheStatus.NONE) ? status : fallback;
    }

    /**
     * A toolbarColor of -1 means the color comes from the toolbar theme attribute. If that
     * attribute does not resolve (the lookup returns 0), accentColor keeps its previous value. Any
     * other argument is used as the color directly.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            // Pull color from theme attribute
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                // Uses the text color of a context themed with the toolbar theme, so the overlay
                // text matches the toolbar's text.
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        }
        else {
            accentColor = toolbarColor;
        }

        // Each view is null-checked because the controls come from a ViewStub inflated in
        // onCreate, and a layout may lack some of them. SRC_IN replaces the icon's colors with
        // accentColor while keeping the icon's alpha shape.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The time, status, track and date labels all take the same accent color as the button
        // icons.
        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(accentColor);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(accentColor);
        }

        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(accentColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(accentColor);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(accentColor);
        }
    }

    // Play media button click listener
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Attached to the play button. While nothing is playing, setPlayPauseVisible also puts it on
     * the whole buttons area.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Uses playerMode, which onStart read from preferences, so a tap may stream or
            // download depending on the user's setting.
            playWithMode(playerMode);

            // Analytics
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24698");
        }
    }

    // Pause media button click listener
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Attached to the pause button. While playing, setPlayPauseVisible also puts it on the buttons
     * area.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // pausePlayback ignores the tap unless the service is on this playlist and this track.
            pausePlayback();
        }
    }

    // Starts the playback service with the given intent
    private void startAudioService(Intent intent) {
        // The service is started before it is bound, so it keeps running after onStop unbinds. If
        // no connection exists yet, it binds with the same PLAY intent and onServiceConnected
        // later calls setupSeekBar. If already connected, the seek bar is refreshed right away.
        startService(intent);

        // Make sure we're bound to the service
        if (serviceConnected == false) {
            serviceBindRequested = true;
            // Marks the bind as requested first so onStart will not issue a second bind while this
            // one is pending.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    // Plays the current track, either streaming it or downloading it first depending on the mode
    private void playWithMode(PlayMode mode) {
        // Returns silently when there is no playlist or the index is invalid. After that the
        // checks run in this order: local or asset item plays directly; live stream or
        // non-downloadable item does nothing; no cache shows a toast; a cached copy plays locally;
        // STREAM mode streams; otherwise a download starts. Each play path sends a PLAY intent
        // carrying the track index, player type 2 and the seek bar position.
        if ((playlist == null) || !playlist.isValidIndex(currentTrack)) {
            return;
        }

        // Gives the playlist to the service before the PLAY intent is sent, so that the intent's
        // TRACK_INDEX refers to this playlist. Autoplay is turned on as well.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem audioItem = playlist.getItem(currentTrack);
        if (audioItem == null) {
            return;
        }

        // Local files and assets skip every cache check, so they play even while the cache service
        // is unbound.
        if (audioItem.isLocalFile() || audioItem.isAsset()) {
            // Local items are played directly
            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // Playback starts at the slider position. If the user dragged to 90000 ms, playback
            // resumes at 1:30, and the same value is stored as the file's cache progress.
            int seekPosition = getSeekPosition();
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
            if (audioCache != null) {
                audioCache.setProgress(audioItem.uri, seekPosition);
            }
            showStatus(CacheStatus.PLAYING);
            startAudioService(playIntent);
            return;
        }

        // Live streams and items that cannot be downloaded end here. They never reach the remote
        // play or download paths below.
        if (audioItem.isLiveStream() || !audioItem.isDownloadable()) {
            return;
        }

        // Every remaining path needs the cache, either to look for a local copy or to start a
        // download, so without it the user only sees a toast.
        if (audioCache == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // A downloaded copy exists, so it plays from local storage no matter what the play mode
        // is.
        if (audioCache.hasLocalFile(audioItem.uri)) {
            // Play the downloaded file
            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
            audioCache.setProgress(audioItem.uri, seekPosition);
            // The label shows STREAMING only when the service is already streaming this same file;
            // in every other case it shows PLAYING.
            boolean isStreaming = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isStreaming();
            showStatus(isStreaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
            startAudioService(playIntent);
            return;
        }

        // STREAM mode plays the remote uri straight away instead of downloading it first.
        if (mode == PlayMode.STREAM) {
            // Stream the remote file
            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
            audioCache.setProgress(audioItem.uri, seekPosition);
            // The reverse of the choice above: the label shows PLAYING only when the service is
            // already playing this file from local storage, and STREAMING otherwise.
            boolean isLocal = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isPlayingLocalFile();
            showStatus(isLocal ? CacheStatus.PLAYING : CacheStatus.STREAMING);
            startAudioService(playIntent);
            return;
        }

        // Otherwise download the file first
        if (canDownload(audioItem.uri)) {
            String fromUri = audioItem.uri;
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    // Stores the current slider position as the file's progress before the
                    // download is requested.
                    audioCache.setProgress(audioItem.uri, getSeekPosition());
                    // A false result from startDownload is reported with a toast; nothing else
                    // changes on screen.
                    if (!audioCache.startDownload(fromUri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Controls connection to audio background service
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs once the bind completes. It records the service, refreshes the seek bar, and then
        // reconciles the activity's playlist with the one the service holds.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            // serviceRef may give back null. In that case the method returns and serviceConnected
            // stays false.
            audioService = (AudioService)binder.serviceRef.get();
            if (audioService == null) {
                return;
            }

            // We now have the service
            serviceConnected = true;

            // Called before the playlists are reconciled, so it uses whatever playlist the
            // activity held at connect time.
            setupSeekBar();

            // If the loaded playlist doesn't match the one playing, show the loaded playlist
            if (playlist != null) {
                // Three cases when the activity has a playlist: the service has none (hand ours
                // over); the service has the same one (adopt the service's instance); the service
                // has a different one that is not preparing, playing or paused (replace it with
                // ours). A different playlist that is active is left untouched.
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    // Playback service has no playlist, so we'll take ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    // Assigning the service's object means later reads of the current index and
                    // playback state come from the very instance the service updates.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Connect to background service's playlist
                        playlist = serviceList;
                    }
                    else if (serviceList.playbackState != PlaybackState.Preparing && serviceList.playbackState != PlaybackState.Playing
                            && serviceList.playbackState != PlaybackState.Paused) {
                        // Playback service is set up but not playing, so we'll take ours
                        audioService.setPlaylist(playlist);
                        // The player type is set to 2 every time this activity hands over a
                        // playlist, matching the value it sends in PLAY intents.
                        audioService.playerType = 2;
                    }
                }

                // The go-to-track item depends on whether the service holds this playlist, so the
                // options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // If the service has this track paused, update blinking
                if ((audioService != null) && (playlist.getCurrentIndex() == currentTrack)
                        && (audioService.state == PlaybackState.Paused)) {
                    // When the service is paused on exactly this item, blinking stops, matching
                    // what a Paused broadcast would do.
                    AudioItem audioItem = playlist.getCurrentItem();
                    if ((audioItem != null) && audioItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            }
            else {
                // Playlist not my own, so maybe the service is already playing one for this activity
                Playlist serviceList = audioService.getPlaylist();
                // With no playlist of its own, the activity accepts a non-empty service playlist
                // only if the player type is 2 and the playlist names this class: either an exact
                // match on activityClassName, or this class name containing ownerName.
                if (serviceList != null && serviceList.size() > 0) {
                    int audioServiceType = audioService.getPlayerType();
                    if (audioServiceType == 2) {
                        // Player type served by this activity.  If playlist matches this activity, accept it
                        String activityClassName = Podcast24698_Episode.this.getClass().getName();
                        if (activityClassName.equals(serviceList.activityClassName)
                                || activityClassName.contains(serviceList.ownerName)) {
                            playlist = serviceList;
                            // Shows the track the service's playlist marks as current, which also
                            // sets currentTrack.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // serviceBindRequested is left set. A new bind therefore only happens after onStop
            // clears the flags, or when startAudioService sees serviceConnected false.
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the caches and refreshes the status,
     * position and menus for the track on screen.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            audioCache = (AudioCacheService)binder.serviceRef.get();
            // The bound flag is set even when serviceRef gives null, so onStart will not rebind
            // until onStop clears it.
            cacheServiceBound = true;

            if (audioCache != null) {
                // Select the shared cache and the cache for this playlist
                audioCache.selectCache("audio_cache.dat");
                audioCache.loadAndMerge(PLAYLIST_CACHE_PATH);

                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null) {
                        // Update status label
                        updateCacheStatus(item.uri);

                        // True when the service is already on this playlist and this track. In
                        // that case the slider is left to setupSeekBar and the position updates,
                        // not overwritten with the stored progress.
                        boolean reloadingPlayback = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (audioService.trackIndex == currentTrack);

                        // Show the cached position unless the service is on this track
                        if (reloadingPlayback == false) {
                            // Shows the stored position, or resets the slider to 0:00 when none is
                            // stored.
                            updateDownloadProgress(item.uri);
                        }
                    }

                    // Download, cancel and delete visibility all need the cache, which has only
                    // just become available.
                    updateMenuVisibility();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCache = null;
        }
    };

    // Toggles the current time label on each tick
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is toggled only after it has been looked up; until then each tick does
            // nothing.
            if (currentTimeText != null) {
                currentTimeText.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs on the UI thread through seekBar.postDelayed. While the service is playing or paused
     * and on this track it copies the service position (in ms) to the slider and label. It only
     * posts itself again while playing, so after a pause the loop ends after one last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Nothing happens without a seek bar or service, or when the service is neither
            // playing nor paused; the loop stops in those cases.
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistActive = isPlayingThisPlaylist();
                boolean isCurrentTrack = isPlaylistActive && (audioService.trackIndex == currentTrack);
                if (isCurrentTrack) {
                    int pos = audioService.getPosition();
                    // Zero or negative positions are shown as 0:00.
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Reposts every 1000 ms, so the label moves on about once per second of playback.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    //
    // Custom view item context menu.
    //
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the context menu opened by a long press on the play, pause or buttons views. Item
        // ids 11 to 19 are the ones handled in onContextItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        int titleString = R.string.audio_context_menu_title;
        menu.setHeaderTitle(titleString);

        // Without the cache or a playlist, the menu shows only its title.
        if (audioCache == null) {
            return;
        }

        if (playlist == null) {
            return;
        }

        // The item may be null when currentTrack is -1; every check below allows for that.
        AudioItem audioItem = playlist.getItem(currentTrack);

        // Option to download and accompanying 'download and play' options
        boolean isDownloadOptionAvailable = (audioItem != null) && audioItem.isDownloadable()
                && (audioCache.hasLocalFile(getCurrentFile()) == false);
        // Download offers apply only to downloadable items that have no local copy yet. Items that
        // fail this test get a Play offer instead.
        if (isDownloadOptionAvailable) {
            // Both download choices need downloads enabled and a status that canDownload accepts.
            if (downloadsEnabled && canDownload(getCurrentFile())) {
                // Offer 'download and play' menu
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

                // Offer 'download' menu
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            // Support cancel download
            if (isQueuedOrDownloading(getCurrentFile())) {
                // Cancel is offered for queued downloads as well as running ones.
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Support streaming
            CacheStatus cacheStatus = getCacheStatus(getCurrentFile());
            // Streaming is offered only when the status is none of these five. For example NONE,
            // QUEUED, CANCELLED or ERROR still offer Stream.
            boolean invalidStatusForStreaming = (cacheStatus == CacheStatus.STREAMING) || (cacheStatus == CacheStatus.DOWNLOADING)
                    || (cacheStatus == CacheStatus.DOWNLOADED) || (cacheStatus == CacheStatus.PLAYING) || (cacheStatus == CacheStatus.PAUSED);
            boolean streamingIsSuggested = !invalidStatusForStreaming;
            if (streamingIsSuggested) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
        }
        else {
            // With a service bound, Play is offered unless it is already playing this track. With
            // no service bound, Play is always offered.
            if (audioService != null) {
                if (!isPlayingCurrentTrack() || (audioService.isPlaying() == false)) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
        }

        // Offer pause and stop menus if this is the track being played
        if ((isPlayingCurrentTrack()) && (audioService != null) && audioService.isPlaying()) {
            // Pause requires the service to be playing this playlist's on-screen track. Stop,
            // below, also accepts the paused state.
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if ((isPlayingCurrentTrack()) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            // Rewind appears whenever the slider is past zero, including a position restored from
            // the cache.
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Offer 'delete' option for anything downloaded
        if (audioCache.hasLocalFile(getCurrentFile())) {
            // Delete is offered for any file with a local copy, whatever the current playback
            // state.
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    // Adds a menu item if one does not already exist in the menu
    static private void addMenuItem(ContextMenu menu, int groupId, int titleId) {
        // The argument named groupId is used as the item id, and onContextItemSelected switches on
        // that id. The findItem check keeps one item per id even if two branches add the same one.
        MenuItem item = menu.findItem(groupId);
        if (item == null) {
            menu.add(ContextMenu.NONE, groupId, 0, titleId);
        }
    }

    //
    // Context menu item selected
    //
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // Ids match those added in onCreateContextMenu; any other id is passed on to the base
        // class.
        switch (menuItem.getItemId()) {
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        // The request code from RequestCodes.next is passed with the play
                        // PendingIntent. The platform treats pending intents with equal intents
                        // and the same request code as one and the same.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast24698.createPlayPendingIntent(this, playlist, currentTrack,
                                audioItem.title, requestCode);
                        // With the cache bound it is called directly. Otherwise a DOWNLOAD intent
                        // carries the uri, the autoplay flag and the play PendingIntent to the
                        // cache service.
                        if (audioCache != null) {
                            audioCache.startDownloadWithAutoplay(getCurrentFile(), false, true, playIntent);
                        }
                        else {
                            Intent startServiceIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                            startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);

                            startService(startServiceIntent);
                        }

                        // Analytics
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast24698");
                    }
                }
                break;

            // Plain download with autoplay off. It uses the same direct-call or intent fallback as
            // case 11.
            case 12:
                // Download
                if (audioCache != null) {
                    audioCache.startDownload(getCurrentFile(), false);
                }
                else {
                    Intent startServiceIntent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    startService(startServiceIntent);
                }
                break;

            // Cancel has no intent fallback, so nothing happens while the cache is unbound.
            case 13:
                // Cancel download
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                break;

            case 14:
                // Stream
                playWithMode(PlayMode.STREAM);

                // Analytics
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24698");
                break;

            case 15:
                // Play
                playWithMode(playerMode);

                // Analytics
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24698");
                break;

            // Pause is ignored unless the service is on this playlist and this track.
            case 16:
                // Pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;

            case 17:
                // Stop
                if (isPlayingThisPlaylist()) {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;

            case 18:
                // Rewind
                if (isPlayingThisPlaylist()) {
                    // Set audio service's track position
                    audioService.seekTo(0);

                    // Set cache service's position
                    if (audioCache != null) {
                        // The stored progress is reset for the item the playlist marks as current,
                        // which can differ from the track on screen.
                        AudioItem audioItem = (playlist != null) ? playlist.getCurrentItem() : null;
                        if (audioItem != null) {
                            audioCache.setProgress(audioItem.uri, 0);
                        }
                    }

                    // Update progress slider
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            case 19:
                // Delete
                if (audioCache != null) {
                    // Same direct-call or intent fallback as downloading, but with the DELETE
                    // action.
                    audioCache.deleteItem(getCurrentFile());
                }
                else {
                    Intent startServiceIntent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());

                    startService(startServiceIntent);
                }
                break;

            default:
                // Items not added by this screen are left to the base class.
                return super.onContextItemSelected(menuItem);
        }

        // Every handled id returns true, so the event is consumed.
        return true;
    }

    //--------------------------
    // Inherited methods
    //--------------------------

    @Override
    protected final boolean shouldShowAds() {
        // The "none" key is passed to the shared gate, which decides whether ads are shown.
        return adsHandler.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        // After the base class loads its ads, a banner is also loaded into contentAdLayout.
        super.loadAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24698_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final boolean isHomeActivity() {
        // Always true for this screen.
        return true;
    }

    /**
     * A newPosition other than -1 is used as a color: it is stored in headerColor and painted on
     * the controls and header layouts. topScroll goes to the one-argument version, where -1 means
     * take the color from the theme.
     */
    @Override
    protected final void applyThemeColors(int newPosition, int topScroll) {
        // Update header color
        if (newPosition != -1) {
            // Remember this header color
            headerColor = newPosition;

            // Update the music controls color
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(headerColor);
            }

            // Update the header color
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(headerColor);
            }
        }
        applyThemeColors(topScroll);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views and click handling, then restores the track. Service binding and
        // receiver registration wait until onStart.
        super.onCreate(savedInstanceState);

        // Must be set here, because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24698_activity_title);

        // Use the episode controls layout
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // Swaps in the episode controls layout. With NO_ID as the inflated id, the inflated root
        // keeps the id from its own layout instead of taking one from the stub.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View stubInflated = viewStub.inflate();
            if (stubInflated == null) {
                // If inflation yields no view, the stub is hidden so it takes no space.
                viewStub.setVisibility(View.GONE);
            }
        }

        // Listen for play button clicks
        if (playButton == null) {
            // The play, pause and buttons views each also open the context menu on a long press.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        // Listen for pause button clicks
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
            // The buttons area also offers the context menu
            registerForContextMenu(buttonsView);
        }

        // Look up the stored key for this podcast
        if (cacheKey == -1) {
            // Looked up only once per instance, since the field starts at -1.
            cacheKey = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24698");
        }
        // Restores the track index that onSaveInstanceState stored under "Track".
        if (savedInstanceState != null) {
            // Retrieve current track
            currentTrack = savedInstanceState.getInt("Track");

            // Populate track's content text
            if ((playlist != null) && (currentTrack != -1)) {
                loadTrack(currentTrack);
            }
        }

        // If the user opened a new instance of this page, use the playlist it specified
        if ((playlist != null) && (currentTrack == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24698_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        // Load ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // A banner is loaded into contentAdLayout here as well as in loadAds.
        AdLoader.loadBanner(this, contentAdLayout);

        // Volume keys control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize text overlay colors
        applyThemeColors(-1);
    }

    // Load page from the bundled content
    private void loadTrack(int index) {
        // Renders the item at index. It does nothing when there is no playlist or the index has no
        // item, so currentTrack only ever takes valid indexes. Order: text fields, cache status,
        // progress bar, slider range and position, menus, player state, analytics.
        if (playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null) {
            return;
        }

        currentTrack = index;

        String title = audioItem.title;
        String description = audioItem.description;
        String date = "";

        // Dates that parse become a relative span at minute resolution, with abbreviated wording.
        // Dates that fail to parse are shown raw. An empty or missing date hides the date label
        // below.
        if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
            // Format the date if possible
            Date publishDate = DateParser.parse(audioItem.date);
            Date now = new Date();
            date = (publishDate != null)
                    ? DateUtils.getRelativeTimeSpanString(
                            publishDate.getTime(),
                            now.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString()
                    : audioItem.date;
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }

        // Show the track (e.g. 8 of 15)
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if ((currentTrack != -1) && (playlist != null)) {
            // The index is shown one-based: index 7 in a 15-item playlist reads as 8 of 15.
            String xOfYText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(xOfYText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }
        else if (trackTextView != null) {
            trackTextView.setVisibility(View.GONE);
        }

        // Show the date (e.g. 'published 5 weeks ago' or dated value if date could not be parsed)
        TextView dateView = (TextView) findViewById(R.id.date_text);
        // The date label is hidden when no date text was produced.
        if ((date != null) && (date.length() > 0)) {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            // A null description is replaced by the no_description string.
            descriptionView.setText((description != null) ? description : getString(R.string.no_description));
        }

        // Show optional artist
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // Show track status: downloading? downloaded?  cancelled?  error?
        String filePath = audioItem.uri;
        // Shows the cache's status label for this file. Nothing is shown until the cache is bound.
        updateCacheStatus(filePath);

        // Hide download progress if file isn't currently downloading
        CacheStatus cacheStatus = getCacheStatus(filePath);
        boolean isBeingDownloaded = (cacheStatus == CacheStatus.DOWNLOADING);
        // The download progress bar stays only while this file is DOWNLOADING. For other files it
        // is hidden, since a previous track's progress may still be on it.
        if (isBeingDownloaded == false) {
            // Hide the download progress bar
            hideDownloadProgress();
        }

        // Set seek bar total size
        if (audioItem.duration > 0) {
            // Set the total time and seek bar range
            setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));

            if (getSeekBar() != null) {
                // The item's duration is in seconds and the slider works in ms. For example, 1800
                // s gives a range of 1,800,000.
                seekBar.setMax(audioItem.duration * 1000);
            }
        }
        // Show the cached position, if any
        updateDownloadProgress(filePath);

        // Update menus and controls
        updateGotoMenuItem();
        // The menus and the play/pause state are refreshed after currentTrack changes, since both
        // depend on it.
        updateMenuVisibility();
        // Applies the service's current state to the newly shown track without waiting for a
        // broadcast.
        syncPlayerState();

        // Analytics
        // The analytics category uses the label stored for cacheKey.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, cacheKey) + ")", "Show Track", title);
    }

    /**
     * Counts only DOWNLOADING; a QUEUED file returns false. Without the cache it is always false.
     */
    private boolean isDownloading(String uri) {
        boolean isDownloading;
        if (audioCache == null) {
            isDownloading = false;
        }
        else {
            CacheStatus status = audioCache.getStatus(uri);
            isDownloading = (status == CacheStatus.DOWNLOADING);
        }

        return isDownloading;
    }

    /**
     * Counts both QUEUED and DOWNLOADING. The context menu and onPrepareOptionsMenu use it for the
     * cancel option.
     */
    private boolean isQueuedOrDownloading(String uri) {
        boolean isQueuedOrDownloading;
        if (audioCache == null) {
            isQueuedOrDownloading = false;
        }
        else {
            CacheStatus status = audioCache.getStatus(uri);
            isQueuedOrDownloading = (status == CacheStatus.QUEUED)
                    || (status == CacheStatus.DOWNLOADING);
        }

        return isQueuedOrDownloading;
    }

    // A download can start unless the file is already queued, downloading, downloaded or playing
    private boolean canDownload(String uri) {
        // With no cache bound, downloads are refused. Any status other than the four listed is
        // allowed; for example a CANCELLED or ERROR file can be downloaded again.
        if (audioCache == null) {
            return false;
        }

        CacheStatus status = audioCache.getStatus(uri);
        return (status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING)
                && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING);
    }

    /**
     * Null and empty names never match. Since getCurrentFile returns "" when no track is loaded,
     * broadcasts are ignored until a track is shown.
     */
    private boolean isCurrentFile(String fileName) {
        return (fileName != null) && (fileName.length() > 0)
                && fileName.equals(getCurrentFile());
    }

    /**
     * Returns NONE while the cache is unbound, so callers can compare the result without a null
     * check.
     */
    private CacheStatus getCacheStatus(String uri) {
        CacheStatus status = (audioCache != null)
                ? audioCache.getStatus(uri)
                : CacheStatus.NONE;
        return status;
    }

    /**
     * Sets raw text such as buffering or byte counts, bypassing the status labels that showStatus
     * uses.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the label; every other status shows its own label from getLabel.
     */
    private void showStatus(CacheStatus status) {
        // Show download status if available
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if ((status != CacheStatus.STOPPED) && (status != CacheStatus.READY)) {
                statusText.setText(status.getLabel(this));
            }
            else {
                statusText.setText("");
            }
        }
    }

    /**
     * Does nothing while the cache is unbound, leaving the previous label in place.
     */
    private void updateCacheStatus(String uri) {
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            showStatus(status);
        }
    }

    /**
     * Sets the slider and time label from the playback position stored in the cache for uri. It
     * does nothing while the cache is unbound.
     */
    private void updateDownloadProgress(String uri) {
        if (audioCache != null) {
            int progress = audioCache.getProgress(uri);
            // Only positive stored progress moves the slider, and 0 or less resets it to the start.
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else {
                resetProgress();
            }
        }
    }

    // Sets the timer track's total duration
    private void setTotalTime(String time) {
        // The label is looked up on first use and cached in the field.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    // Sets the timer track's current time
    private void setCurrentTime(String time) {
        // Also gives startBlinking the label it needs, since blinking only starts once
        // currentTimeText is set.
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    // Returns seek bar control or null if none found in control layout
    private SeekBar getSeekBar() {
        // Callers write getSeekBar() != null and then use the seekBar field; they rely on this
        // call having filled it in.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds a playlist that isSamePlaylist reports as this one,
        // regardless of which track it is on.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isCurrentTrack() {
        // Compares with the playlist's own current index, not the service's trackIndex.
        return (playlist != null) && (playlist.getCurrentIndex() == currentTrack);
    }

    private boolean isPlayingCurrentTrack() {
        // True only when the service holds this playlist and its trackIndex equals the track on
        // screen.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
                && (audioService.trackIndex == currentTrack);
    }

    /**
     * Applies the same test as isPlayingCurrentTrack, so the pause buttons cannot pause another
     * feed or another track.
     */
    private void pausePlayback() {
        // Only pause if this is the current track
        boolean isPausable = (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == currentTrack;

        if (isPausable) {
            // Mark the cached item as paused
            if (audioCache != null) {
                // The cache entry is marked PAUSED before the PAUSE intent is sent.
                audioCache.setStatus(getCurrentFile(), CacheStatus.PAUSED);
            }

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private int getSeekPosition() {
        // Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(currentTrack);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        // Returns "" rather than null, so cache lookups and equals comparisons get a non-null
        // string.
        return "";
    }

    /**
     * Looks up the bar on first use, then hides it.
     */
    private void hideDownloadProgress() {
        // Hide the download progress bar
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    // Create menu items
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the episode menu and keeps the four items whose visibility later changes. The
        // final result comes from the base class's createOptionsMenu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        // Show the share button as an action, or remove it
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // With the share action turned off, the share item is removed from the menu.
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Visible when a track is shown, the service holds this playlist, and the playlist's current
     * index differs from currentTrack. The menu is invalidated only when the visibility actually
     * changes.
     */
    private void updateGotoMenuItem() {
        if (goToTrackMenuItem != null) {
            boolean isVisible = goToTrackMenuItem.isVisible();
            boolean newVisible = (audioService != null) && (currentTrack != -1) && isPlayingThisPlaylist() && !isCurrentTrack();

            if (isVisible != newVisible) {
                goToTrackMenuItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Each item's new visibility is compared with its old one, and the menu is invalidated once at
     * the end only if something changed. This keeps the frequent progress broadcasts from
     * rebuilding the menu every time.
     */
    private void updateMenuVisibility() {
        boolean needsInvalidate = false;

        boolean downloadsAvailable = (audioCache != null) && (playlist != null);
        if (downloadsAvailable) {
            String fileName = getCurrentFile();

            // Show download menu only if item is a downloadable file
            AudioItem audioItem = playlist.getItem(currentTrack);
            // An item counts as downloadable only while no local copy exists; once downloaded, it
            // is offered for delete instead.
            boolean downloadable = (audioItem != null) && audioItem.isDownloadable() && (audioCache.hasLocalFile(fileName) == false);

            if (downloadMenuItem != null) {
                boolean newVisible = downloadable && canDownload(fileName);
                if (downloadMenuItem.isVisible() != newVisible) {
                    downloadMenuItem.setVisible(newVisible);
                    needsInvalidate = true;
                }
            }

            // Show 'cancel download' menu if item is downloading
            if (cancelDownloadMenuItem != null) {
                // Here the cancel item follows the DOWNLOADING status alone.
                boolean queuedOrDownloading = downloadable && isDownloading(fileName);
                if (cancelDownloadMenuItem.isVisible() != queuedOrDownloading) {
                    cancelDownloadMenuItem.setVisible(queuedOrDownloading);
                    needsInvalidate = true;
                }
            }

            // Show delete menu if item is there
            if (deleteMenuItem != null) {
                // Delete is shown for downloadable items whose local copy exists.
                boolean newVisible = (audioItem != null) && audioItem.isDownloadable() && audioCache.hasLocalFile(getCurrentFile());
                if (deleteMenuItem.isVisible() != newVisible) {
                    deleteMenuItem.setVisible(newVisible);
                    needsInvalidate = true;
                }
            }
        }
        else {
            // No cache or playlist so hide download menus
            if ((downloadMenuItem != null) && (downloadMenuItem.isVisible())) {
                downloadMenuItem.setVisible(false);
                needsInvalidate = true;
            }

            if ((cancelDownloadMenuItem != null) && (cancelDownloadMenuItem.isVisible())) {
                cancelDownloadMenuItem.setVisible(false);
                needsInvalidate = true;
            }

            if ((deleteMenuItem != null) && (deleteMenuItem.isVisible())) {
                needsInvalidate = true;
                deleteMenuItem.setVisible(false);
            }
        }

        if (needsInvalidate) {
            // Make sure the update is reflected
            supportInvalidateOptionsMenu();
        }
    }

    // Shows the audio service's current state on the controls
    private void syncPlayerState() {
        // Applies the service's current state the same way a STATE_CHANGED broadcast would. Unlike
        // the broadcast, it does not check which track the service is on. In the Playing case
        // setupSeekBar runs next and shows pause only if the service is on this track.
        if (audioService == null) {
            return;
        }

        setPlayPauseVisible(audioService.isPlaying());

        PlaybackState state = audioService.getState();
        if (state == PlaybackState.Playing) {
            setupSeekBar();
            startBlinking();
            showStatus(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
        }
        else if (state == PlaybackState.Paused) {
            stopBlinking();
            showStatus(CacheStatus.PAUSED);
        }
        else if (state == PlaybackState.Stopped) {
            // Stopped resets the slider to 0:00 and blinks the time label. The status comes from
            // the cache, or is blank when the cache has none (STOPPED clears the label).
            resetProgress();
            startBlinking();
            showStatus(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
        }
        else if (state == PlaybackState.Preparing) {
            // Preparing blinks the time label. Buffering is shown only for downloadable items with
            // no local copy; local playback shows no buffering text.
            startBlinking();

            // Offer buffering feedback only if file isn't local yet
            AudioItem audioItem = (playlist != null) ? playlist.getItem(currentTrack) : null;
            if ((audioItem != null) && audioItem.isDownloadable()
                    && ((audioCache == null) || (audioCache.hasLocalFile(audioItem.uri) == false))) {
                setStatusMessage(getString(R.string.buffering));
            }
        }
    }

    // Called right before options menu is shown
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputes every item from scratch each time the menu is shown. Go-to-track is visible
        // when the service holds this playlist and its current index is set and differs. For
        // example, showing track 2 while index 5 plays makes it visible.
        if (goToTrackMenuItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isCorrectPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int otherIndex = playlist.getCurrentIndex();
                boolean isSeparateTrack = (isCorrectPlaylist)
                        && (otherIndex != -1) && (otherIndex != currentTrack);

                goToTrackMenuItem.setVisible(isSeparateTrack);
            }
            else {
                goToTrackMenuItem.setVisible(false);
            }
        }

        // Unlike updateMenuVisibility, this check also depends on downloadsEnabled.
        boolean downloadsAvailable = downloadsEnabled && (audioCache != null) && (playlist != null);
        if (downloadsAvailable) {
            String fileName = getCurrentFile();

            // Show download menu only if item is a downloadable file
            AudioItem audioItem = playlist.getItem(currentTrack);
            boolean downloadable = (audioItem != null) && audioItem.isDownloadable() && (audioCache.hasLocalFile(fileName) == false);

            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(downloadable && canDownload(fileName));
            }

            // Show 'cancel download' menu if item is queued or downloading
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(downloadable && isQueuedOrDownloading(fileName));
            }

            // Show delete menu if item is there
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible((audioItem != null) && audioItem.isDownloadable() && audioCache.hasLocalFile(getCurrentFile()));
            }
        }
        else {
            // No cache or playlist so hide download menus
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }

            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }

            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }

        // The base class's result decides whether the menu is shown.
        return super.onPrepareOptionsMenu(menu);
    }

    // Handle options menu click
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;

        // Handle the chosen menu
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Jumps to the playlist's current index. When there is none, a toast says whether
                // the playlist or the current track is missing.
                int otherIndex = -1;
                if (playlist != null) {
                    otherIndex = playlist.getCurrentIndex();
                    if (otherIndex != -1) {
                        loadTrack(otherIndex);
                        // The break skips the error toast below once a track has been loaded.
                        break;
                    }
                }

                int errorMessage = (playlist != null) ? R.string.no_current_track : R.string.error_no_playlist;
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                // Stop is sent only when the service holds this playlist.
                if (isPlayingThisPlaylist()) {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;

            case R.id.download:
                // Download options
                if (audioCache != null) {
                    // Same download path as the context menu's plain download: a direct call, or a
                    // DOWNLOAD intent with autoplay off.
                    audioCache.startDownload(getCurrentFile(), false);
                }
                else {
                    Intent startServiceIntent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    startService(startServiceIntent);
                }
                break;

            case R.id.cancel_download:
                // Cancel options
                if (audioCache != null) {
                    // Cancel acts only while the cache is bound.
                    audioCache.cancelDownload(getCurrentFile());
                }
                break;

            case R.id.rewind:
                // Works like the context menu's rewind: the service seeks to 0, the cache progress
                // of the playlist's current item is reset, and the slider too when this track is
                // playing.
                if (isPlayingThisPlaylist()) {
                    // Set audio service's track position
                    audioService.seekTo(0);

                    // Set cache service's position
                    if (audioCache != null) {
                        AudioItem audioItem = (playlist != null) ? playlist.getCurrentItem() : null;
                        if (audioItem != null) {
                            audioCache.setProgress(audioItem.uri, 0);
                        }
                    }

                    // Update progress slider
                    if ((getSeekBar()) != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            case R.id.delete:
                // Delete options
                if (audioCache != null) {
                    // Delete uses the cache directly, or sends a DELETE intent while it is
                    // unbound.
                    audioCache.deleteItem(getCurrentFile());
                }
                else {
                    Intent startServiceIntent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());

                    startService(startServiceIntent);
                }
                break;

            case R.id.share:
                // Without a playlist the activity title is shared. With one, the text is built as
                // title, optional details in parentheses, then the uri. Example: title T, artist R
                // and a parsable date give "T (R, date) uri". An item whose only detail is an
                // unparsable date gives "T () uri".
                String text = getTitle().toString();
                if (playlist != null) {
                    text = "";
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        // Add title
                        text = audioItem.title;

                        // Add artist, album name, and date if any were provided
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);
                        boolean hasDetail = hasArtist || hasAlbum || hasDate;

                        if (hasDetail) {
                            text += " (";
                            if (hasArtist) {
                                text += artist;
                                if (hasAlbum) {
                                    text += ", " + album;
                                }
                                if (hasDate) {
                                    Date publishDate = DateParser.parse(date);
                                    if (publishDate != null) {
                                        text += ", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                text += album;
                                if (hasDate) {
                                    Date publishDate = DateParser.parse(date);
                                    if (publishDate != null) {
                                        text += ", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date publishDate = DateParser.parse(date);
                                if (publishDate != null) {
                                    text += DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            text += ")";
                        }

                        // Add audio stream URI
                        text += " ";
                        text += audioItem.uri;
                    }
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is put into the listening_to string and sent as plain text
                // through ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                startActivity(intent);
                // Returns directly, without reaching the shared return at the end.
                return true;

            case R.id.preferences:
                // Opens the preferences screen. onStart reads the play mode again when this screen
                // starts again.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Needs currentTimeText already looked up, otherwise nothing happens. The label is made
     * visible at once so blinking begins from a shown state.
     */
    private void startBlinking() {
        if ((blinkTask != null) && (currentTimeText != null)) {
            blinkTask.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only stops the timer; the label keeps whatever visibility the last tick left it in.
     */
    private void stopBlinking() {
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }

    /**
     * Handles a new launch of an existing instance. setIntent makes later reads of getIntent see
     * the new TRACK_INDEX. The shared playlist replaces the current one only when it is non-null,
     * and an index of -1 leaves the shown track as it is.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        setIntent(intent);

        Playlist sharedPlaylist = Podcast24698_PlaylistManager.getCurrentPlaylist();
        if (sharedPlaylist != null) {
            playlist = sharedPlaylist;
        }

        int index = intent.getIntExtra("TRACK_INDEX", -1);
        if (index != -1) {
            loadTrack(index);
        }
    }

    @Override
    public void onStart() {
        // Loads the track, reads the play mode, binds both services and registers the receivers.
        // onStop undoes the binding and registration in reverse.
        super.onStart();

        // Takes the shared playlist only when the instance has none of its own.
        if (playlist == null) {
            // Get the shared playlist
            playlist = Podcast24698_PlaylistManager.getCurrentPlaylist();
        }

        // If a valid playlist was provided, load the selected track
        if (playlist != null) {
            // Use the current track, or else the index from the intent
            int index = currentTrack;
            // A restored or already chosen track wins over the intent's TRACK_INDEX.
            if (currentTrack != -1) {
                loadTrack(currentTrack);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Read on every start, so a mode changed in preferences applies as soon as this screen
        // starts again.
        playerMode = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service
        if (serviceConnected == false && serviceBindRequested == false) {
            // The playback service is bound with a START intent but not started here.
            // BIND_AUTO_CREATE creates it if needed, and it is only started once playWithMode
            // sends PLAY.
            serviceBindRequested = true;

            Intent startServiceIntent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(startServiceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Make sure to connect to audio cache service
        if ((cacheServiceBound == false) && (cacheBindRequested == false)) {
            // The cache service is both started and bound. Starting it keeps it running after
            // onStop unbinds, and BIND_IMPORTANT raises its priority while bound.
            cacheBindRequested = true;

            Intent startServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);

            // Start the service, then bind it to this activity
            startService(startServiceIntent);

            bindService(startServiceIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if ((cacheServiceBound == true) && (audioCache != null)) {
            // Already bound, so the caches are selected and merged again without a new connection.
            audioCache.selectCache("audio_cache.dat");
            audioCache.loadAndMerge(PLAYLIST_CACHE_PATH);
        }

        // Create audio service broadcast receiver
        if (audioReceiver == null) {
            // Listens through the local broadcast manager for state, now-playing text, position,
            // track and error broadcasts from the playback service.
            IntentFilter filter = new IntentFilter();
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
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

        // Create downloader broadcast receiver
        if (downloaderReceiver == null) {
            // Download progress, completion, cancellation and error broadcasts from the file
            // downloader.
            IntentFilter filter = new IntentFilter();
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Create cache service broadcast receiver
        if (cacheReceiver == null) {
            // Cache service broadcasts for downloads, status changes, already-cached files,
            // deletions, cancellations and errors.
            IntentFilter filter = new IntentFilter();

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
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

        // Also runs at the end of every start, so an already connected service refreshes the
        // slider.
        setupSeekBar();
    }

    /**
     * Always looks the seek bar up again and returns when there is none or no service. Then it
     * installs a new change listener (replacing the old one) and sets the play/pause buttons.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isCorrectPlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
        boolean isCorrectTrack = isCorrectPlaylist && (audioService.trackIndex == currentTrack);

        // The service's own duration and position are used only when it is prepared and on this
        // track; otherwise the stored cache position is shown.
        if (audioService.isPrepared() && isCorrectTrack) {
            // Set maximum seek range, current position, and total time
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                String positionText = TimeFormatter.format(position);
                setCurrentTime(positionText);
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            // A zero or negative duration is shown as 0:00.
            String durationText = (duration > 0) ? TimeFormatter.format(duration) : "0:00";
            setTotalTime(durationText);

            // Update position while playing
            if (audioService.isPlaying()) {
                // Starts the position loop. progressUpdater keeps reposting itself while the
                // service plays.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            // No service for this playlist.  Still load the progress bar from the cache
            AudioItem audioItem = (playlist != null) ? playlist.getItem(currentTrack) : null;
            // Without the service on this track, the slider shows the position stored in the
            // cache, or 0 when none is stored or the cache is unbound.
            if ((audioCache != null) && (audioItem != null)) {
                int position = audioCache.getProgress(audioItem.uri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
                    setCurrentTime(positionText);
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else {
                seekBar.setProgress(0);
            }
        }

        // Only moves made by the user are handled; programmatic setProgress calls have isFromUser
        // false and are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
                // Seek if this is the same playlist as is currently playing
                if (isFromUser && (audioService != null)) {
                    // The service seeks only when it holds this playlist and is on this track. For
                    // another track the new position is only remembered.
                    boolean isCorrectPlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
                    boolean isCorrectTrack = isCorrectPlaylist && (audioService.trackIndex == currentTrack);
                    if (isCorrectTrack) {
                        audioService.seekTo(progress);
                    }

                    // Whether or not the audio service is playing this track, show the new time until an
                    // update is received from the audio service
                    setCurrentTime(TimeFormatter.format(progress));

                    // Track the seek position
                    if (audioCache != null) {
                        // The dragged position is stored for the current file even when nothing is
                        // playing, so a later play starts from it.
                        audioCache.setProgress(getCurrentFile(), progress);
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

        // Show the right button state
        boolean isPlaying = audioService.isPlaying();
        // Shows pause only when the service is playing this track; otherwise play.
        setPlayPauseVisible(isPlaying && isCorrectTrack);
    }

    // Shows the pause button while playing, otherwise the play button
    private void setPlayPauseVisible(boolean isPlaying) {
        // The views are looked up lazily because this can run before onCreate's lookups have found
        // them.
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
            // Swaps the listener on the whole buttons area so a tap anywhere there toggles
            // playback.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            // Exactly one of the two buttons is visible at any time.
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    // Broadcast service state changes back to this activity
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the playback service's broadcasts. State changes update the buttons and status
         * when they concern this track; position, track and error broadcasts update the slider,
         * the shown track and the status.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                // State change intent
                String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                // Defaults to 0 when absent. Any broadcast that fails the match below, including
                // one from another player type, takes the else branch and resets this screen.
                int audioServiceType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                // The match requires the broadcast's item to be the playlist's current item, and
                // that index to be the track on screen.
                AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                if (audioServiceType == 2 &&
                    playlist != null && audioItem != null && (playlist.getCurrentIndex() == currentTrack)
                        && (audioItem.isSameAs(playlist.getCurrentItem()))) {
                    // State changes apply only if this is the specific track in the playlist

                    // Update button visibility
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    // The STATE extra must name a PlaybackState constant, because valueOf throws
                    // for anything else. Only Playing shows the pause button.
                    boolean isPlaying = (state == PlaybackState.Playing);
                    setPlayPauseVisible(isPlaying);

                    // Update song status with 'playing', 'paused', etc.
                    if (state == PlaybackState.Playing) {
                        setupSeekBar();
                        startBlinking();
                        String uri = getCurrentFile();
                        CacheStatus status = resolveCacheStatus(uri, CacheStatus.PLAYING);
                        showStatus(status);
                    }
                    else if (state == PlaybackState.Paused) {
                        stopBlinking();
                        showStatus(CacheStatus.PAUSED);
                    }
                    else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        String uri = getCurrentFile();
                        CacheStatus status = resolveCacheStatus(uri, CacheStatus.STOPPED);
                        showStatus(status);
                    }
                    else if (state == PlaybackState.Preparing) {
                        startBlinking();

                        // Offer buffering feedback only if file isn't local yet
                        AudioItem localAudioItem = (playlist != null) ? playlist.getItem(currentTrack) : null;
                        boolean bufferableAudioItem = (localAudioItem != null) && localAudioItem.isDownloadable()
                                && ((audioCache == null) || (audioCache.hasLocalFile(localAudioItem.uri) == false));
                        if (bufferableAudioItem) {
                            String message = getString(R.string.buffering);
                            setStatusMessage(message);
                        }
                    }

                    // Update menu items
                    boolean gotoMenuNeedsUpdate = (PlaybackState.valueOf(stateString) == PlaybackState.Playing);
                    // The go-to-track item is refreshed only when playback starts.
                    if (gotoMenuNeedsUpdate) {
                        updateGotoMenuItem();
                    }
                }
                else {
                    // Another track is playing so reset displays
                    resetProgress();
                    // Another track or feed is active, so this screen shows play, a 0:00 slider
                    // and a blinking time.
                    setPlayPauseVisible(false);
                    startBlinking();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position change intent
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Only positions for the file on screen are applied. The default position is 0.
                if (isCurrentFile(fileName)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    // Show the current play position
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                    // Save the position
                    if (audioCache != null) {
                        // Every position report is also stored in the cache, so the stored
                        // progress follows playback.
                        audioCache.setProgress(fileName, position);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for text changes
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // Current track change intent
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when it holds this playlist and the
                // index differs from the one shown.
                if (trackIndex != currentTrack && isPlayingThisPlaylist()) {
                    // Update the page with the new current track
                    loadTrack(trackIndex);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Shows the ERROR label only while the service is bound.
                if (audioService != null) {
                    showStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    // Receives file download progress
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles the downloader's broadcasts for the file on screen: progress text and bar,
         * cancellation and errors. Each also refreshes the menus.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download progress intent.  Compare FROM URI to make sure it is the current file
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Progress for other files is ignored, so switching tracks does not mix two
                // downloads on one bar.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // If total size is known, show progress, otherwise show status
                    if (total > 0) {
                        // With a known total, the message uses the x of y format and the bar is
                        // set. With total 0, only the downloaded size is shown.
                        String statusFormat = context.getString(R.string.downloading_x_of_y_bytesize);
                        String message = TimeFormatter.formatProgress(context, progress, total, statusFormat);
                        setStatusMessage(message);

                        // Update the progress bar
                        int progressKb = TimeFormatter.toProgressUnits(progress);
                        // The byte counts are converted with toProgressUnits before reaching the
                        // bar, whose max and progress are ints.
                        int totalKb = TimeFormatter.toProgressUnits(total);

                        // Show progress bar if there is one on the page
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(totalKb);
                            downloadProgressBar.setProgress(progressKb);
                            // The bar hides once progress reaches the total, for example on the
                            // last report where both values are equal.
                            boolean invisible = (progressKb >= totalKb);
                            downloadProgressBar.setVisibility((invisible) ? View.GONE : View.VISIBLE);
                        }
                    }
                    else {
                        // An unknown total leaves the bar as it is and shows only the byte count
                        // so far.
                        String statusFormat = context.getString(R.string.downloading_x_bytesize);
                        String message = TimeFormatter.formatProgress(context, progress, statusFormat);
                        setStatusMessage(message);
                    }

                    // Update the menu to reflect the current download status and viability
                    updateMenuVisibility();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download aborted intent.  Compare FROM URI to make sure it is the current file
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Cancellation shows CANCELLED, hides the bar and lets the menus offer the
                // download again.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    // Show the status
                    showStatus(CacheStatus.CANCELLED);

                    // Hide the download progress bar
                    hideDownloadProgress();

                    // Update menu to reflect current status and viability
                    updateMenuVisibility();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download error intent.  Compare FROM URI to make sure it is the current file
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // An error message in the broadcast is shown inside error_message; without one,
                // the generic ERROR label is used.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    // Show the status
                    String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if ((error != null) && (error.length() > 0)) {
                        String message = context.getString(R.string.error_message, error);
                        setStatusMessage(message);
                    }
                    else {
                        showStatus(CacheStatus.ERROR);
                    }

                    // Hide the download progress bar
                    hideDownloadProgress();

                    // Update menu to reflect current status and viability
                    updateMenuVisibility();
                }
            }
        }
    }

    // Receives cache updates from the cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the cache service's broadcasts for the file on screen, keeping the status label,
         * progress bar and menus in step with downloads and deletions.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Cache loaded intent
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the shared cache file and this feed's cache file lead to a menu refresh.
                if ((filename != null) && ((filename.equals("audio_cache.dat") || filename.equals(PLAYLIST_CACHE_PATH)))) {
                    updateMenuVisibility();
                }
            }

            // Current track download has commenced intent
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    updateMenuVisibility();
                }
            }

            // Current track download is complete intent
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file that was already cached are handled the same way:
                // the bar hides, the menus update and DOWNLOADED is shown.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    // Hide the download progress bar
                    hideDownloadProgress();

                    // Update menu to reflect current status and viability
                    updateMenuVisibility();

                    // Show the download status
                    showStatus(CacheStatus.DOWNLOADED);

                    // Update the item with its cache status and the current position
                    if (audioCache != null && playlist != null) {
                        // A position of -1 means the audio service is not on this track. In that
                        // case only the DOWNLOADED status is stored, so a saved position is not
                        // overwritten. Any other value is stored together with the status.
                        int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                        // For example, a download that finishes while the service is at 120000 ms
                        // on this track stores 120000 with DOWNLOADED.
                        if (position != -1) {
                            audioCache.setProgressWithStatus(fromUri, position, CacheStatus.DOWNLOADED);
                        }
                        else {
                            audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }

            // Current track deleted intent
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    // The deleted message stays for 4500 ms. Then the runnable replaces it with
                    // the playback state, or with the file's cache status, and refreshes the
                    // menus.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // Let the user read the status before changing it
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Restore the status label for the current audio item
                                if (audioService != null) {
                                    // Playing and paused take priority over the cache status. Note
                                    // this checks the service's state, not whether it is on this
                                    // track.
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showStatus(CacheStatus.PAUSED);
                                    }
                                    else if (audioCache != null) {
                                        CacheStatus status = audioCache.getStatus(getCurrentFile());
                                        showStatus(status);
                                    }
                                }
                                else {
                                    if (audioCache != null) {
                                        // Show the cache status
                                        CacheStatus status = audioCache.getStatus(getCurrentFile());
                                        showStatus(status);
                                    }
                                }

                                updateMenuVisibility();
                            }
                        }, 4500L);
                    }

                    // Brief toast message feedback while status is displayed
                    String deleted = context.getString(R.string.downloaded_file_deleted);
                    // The toast appears at once, while the status label still shows the deleted
                    // message.
                    Toast.makeText(Podcast24698_Episode.this, deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Shows CANCELLED and updates the menus, but unlike the downloader's cancel it
                // leaves the progress bar alone.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    // Show status
                    showStatus(CacheStatus.CANCELLED);

                    // Update menu to reflect current status and viability
                    updateMenuVisibility();
                }
            }

            // Current track cache error intent
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Same error display as the downloader receiver, without hiding the progress bar.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    // Show status
                    String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if ((error != null) && (error.length() > 0)) {
                        String message = context.getString(R.string.error_message, error);
                        setStatusMessage(message);
                    }
                    else {
                        showStatus(CacheStatus.ERROR);
                    }

                    // Update menu to reflect current status and viability
                    updateMenuVisibility();
                }
            }

            // Current track cache status change intent
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast carries the file under the FILE extra, not FROM_URI. The STATUS
                // extra must name a CacheStatus constant, because valueOf throws otherwise.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusStr != null) {
                        CacheStatus status = CacheStatus.valueOf(statusStr);
                        showStatus(status);
                        updateMenuVisibility();
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        // The cache is saved first, while audioCache still refers to the bound service; the unbind
        // below clears it.
        super.onStop();

        // Save the cache
        AudioCacheService.requestSaveCache(this, audioCache);

        // Release audio service when stopping
        if (serviceConnected) {
            // Both flags are cleared so the next onStart binds again. The playback service keeps
            // running if it was started by a PLAY intent.
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        // Release audio cache service when stopping
        if (cacheServiceBound) {
            // Unbinding does not stop the cache service, because onStart also started it.
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }

        // Unregister audio service broadcast receiver
        if (audioReceiver != null) {
            // Each receiver is set to null so onStart creates and registers a fresh one.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister downloader broadcast receiver
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister audio cache service broadcast receiver
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Release the label objects
        statusText = null;
        // Dropping these references makes the next start look them up again with findViewById.
        seekBar = null;
    }

    /**
     * Sets the slider and time label to the start. Stored cache progress is not touched.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        // Update seek bar
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        // Set current time
        setCurrentTime("0:00");
    }

    @Override
    public void onPause() {
        // Nothing beyond the base class; all setup and teardown happens in onStart and onStop.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the track index is saved. The playlist is taken from the shared playlist manager
        // again when the activity starts.
        super.onSaveInstanceState(outState);

        // Save current track index
        outState.putInt("Track", currentTrack);
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer before the base class finishes destroying the activity.
        blinkTask.stop();
        super.onDestroy();
    }
}
