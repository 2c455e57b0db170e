/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete or share it. The playlist comes from Podcast24882_PlaylistManager, and
 * the track index comes from the TRACK_INDEX extra or the saved "Track" value. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers; onStop saves
 * the cache, unbinds and unregisters them, so the UI reacts to services only between those calls.
 * Each receiver ignores events that don't concern the shown track, then updates the status text,
 * seek bar, play/pause buttons and menu visibility. The state they share is playlist, trackIndex,
 * the two service references and the views that are looked up lazily.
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

import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

/**
 * Activity for a single episode. trackIndex selects the item inside playlist. Every display helper
 * reads the track through playlist.getItem(trackIndex), and getCurrentTrackUri turns that item
 * into the URI used to match broadcasts and cache entries.
 */
public class Podcast24882_Episode extends AndromoActivity
{
    /**
     * Shared by every instance and never changed here. It gates the download entries of the
     * context menu and the download, cancel and delete items in onPrepareOptionsMenu.
     * updateMenuItems does not read it.
     */
    private static boolean allowDownload = true;

    /**
     * A single gate object shared by all instances of this screen. shouldShowAds asks it with the
     * key "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Receives AudioService broadcasts through LocalBroadcastManager. It handles state changes,
     * position ticks, track changes and errors, and applies each one only when it refers to what
     * this screen shows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                                                    0);
                AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // A state change counts for this screen only if it has player type 2, names the
                // same item as the playlist's current item, and that current index equals
                // trackIndex. For example, if track 3 is shown while track 5 plays, the else
                // branch resets the controls to the idle look.
                if (playerType == 2 &&
                        playlist != null && audioItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioItem.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                    // constant, so the sender must always supply a valid constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    // It stays null for Preparing, and for any state not listed, so the status
                    // line then keeps its text or shows only the buffering message.
                    CacheStatus status = null;
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlinking();
                        String fileName = getCurrentTrackUri();
                        // getCacheStatus returns the cache entry's status and uses PLAYING only
                        // when the cache reports NONE or no cache service is bound. A cached track
                        // therefore shows its cache label, such as DOWNLOADED, while it plays.
                        status = getCacheStatus(fileName, CacheStatus.PLAYING);
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        status = CacheStatus.PAUSED;
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        String fileName = getCurrentTrackUri();
                        status = getCacheStatus(fileName, CacheStatus.STOPPED);
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            // Buffering text appears only for a remote item that has no local
                            // copy. An unbound cache service counts as "not cached", so a remote
                            // item always shows buffering in that case.
                            if (item != null && item.isRemote() &&
                                    (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
                                // streaming, not cached; something is being buffered
                                showStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    if (status != null) {
                        showCacheStatus(status);
                    }
                    // The go-to-current-track item is re-evaluated only when playback starts,
                    // because that is when the service's current index settles on a track.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    // Playback belongs to another track, another playlist or another player type.
                    // The seek bar and time go back to zero, the play button shows and the time
                    // starts blinking.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // isCurrentFile rejects a null or empty FILE extra, so ticks for other files, and
                // ticks with no file, are dropped.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    // getSeekBar looks the view up again if onStop cleared it, and the field it
                    // fills is then used directly.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    }
                    if (audioCacheService != null) {
                        // The position is also stored per URI in the cache service, so
                        // restoreProgress and setupSeekBar can later show it when this track is
                        // not the one playing.
                        audioCacheService.setProgress(file, position);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // not used here
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // The screen follows the player to a new track only when its own playlist is the
                // one loaded in the service. A broadcast whose index equals the track already
                // shown causes no redraw.
                if (isPlaylistPlaying() && newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound. It does not
                // check which track failed.
                if (audioService != null) {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives AudioCacheService broadcasts about cache loading, downloads, deletion,
     * cancellation, errors and status changes. Each branch acts only when the URI in the broadcast
     * equals the shown track's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // These are the two cache file names that onStart and the cache connection load.
                // Once either one is in memory, the download, cancel and delete items can be
                // decided.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                         fileName.equals("Podcast24882_cache.dat"))) {
                    // now that cache file is loaded, update download menu
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // An empty URI is rejected before comparing, so broadcasts without FROM_URI never
                // touch this screen.
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentTrackUri())) {
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentTrackUri())) {
                    // The order matters. The bar is hidden and the menu swaps Download for Delete,
                    // then DOWNLOADED is shown, and markAsDownloaded finally writes DOWNLOADED
                    // into the cache entry.
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheStatus.DOWNLOADED);
                    markAsDownloaded(fromUri);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentTrackUri())) {
                    // The "deleted" text stays for 4500 ms. The posted task then replaces it with
                    // the live status.
                    showStatusText(context.getString(R.string.status_deleted));
                    if (mainHandler != null) {
                        // The task re-reads both service references when it runs, because onStop
                        // may have cleared them during the delay. With neither service bound it
                        // only refreshes the menu.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) { // if playing
                                        showCacheStatus(CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused()) { // if paused
                                        showCacheStatus(CacheStatus.PAUSED);
                                    }
                                    else if (audioCacheService != null) { // not playing
                                        showCacheStatus(audioCacheService.getStatus(getCurrentTrackUri()));
                                    }
                                }
                                else if (audioCacheService != null) { // not playing
                                    showCacheStatus(audioCacheService.getStatus(getCurrentTrackUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast is shown at once, even when the delayed refresh could not be
                    // posted.
                    Toast.makeText(Podcast24882_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentTrackUri())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentTrackUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A non-empty message from the cache service is shown through
                    // R.string.error_message. Otherwise the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (file != null && file.length() > 0 &&
                        file.equals(getCurrentTrackUri())) {
                    String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws for a name that is not a CacheStatus constant. A missing
                        // STATUS extra is skipped by the null check above.
                        CacheStatus status = CacheStatus.valueOf(statusName);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives byte-level download progress, cancellation and errors from the file downloader for
     * the shown track. It drives the status text and the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentTrackUri())) {
                    long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // When the total size is known, the text reads "x of y" and the bar is
                    // updated. For example, with progress 5 MB and total 20 MB the bar shows a
                    // quarter. When the total is 0 (unknown), only the received byte count appears
                    // and the bar is left as it was.
                    if (total > 0) {
                        String status = TimeFormatter.formatProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusText(status);
                        showDownloadProgress(progress, total);
                    }
                    else {
                        String status = TimeFormatter.formatProgress(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                        showStatusText(status);
                    }
                    // This runs on every progress tick. updateMenuItems invalidates the menu only
                    // when an item's visibility actually changes, so most ticks cost no menu
                    // rebuild.
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentTrackUri())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentTrackUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    private Playlist playlist;
    /**
     * -1 means no track is shown yet. showTrack sets it only for an index the playlist returns an
     * item for, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * Always true here. In onCreateOptionsMenu it makes the share item a toolbar action instead of
     * removing it.
     */
    private boolean showShareAction = true;

    /**
     * Holds the last theme background that applyThemeColors applied to the controls bar and the
     * episode header.
     */
    private int backgroundColor;
    /**
     * Phase of the blink. Each BlinkTimer tick sets the visibility from it and then flips it.
     */
    private boolean blinkOn;
    // toggles the current time text while blinking
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks do nothing until showCurrentTime has found the time view. After that, the text
            // is shown on one tick and hidden on the next.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * These menu references are filled by onCreateOptionsMenu and stay null until it runs. Until
     * then updateGotoTrackItem, updateMenuItems and onPrepareOptionsMenu skip them.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView totalTimeText;
    private TextView statusText;
    private TextView currentTimeText;
    /**
     * Cleared in onStop and found again through getSeekBar or setupSeekBar. Code that may run
     * before a lookup must go through getSeekBar.
     */
    private SeekBar seekBar;
    /**
     * Found on first use. It shows byte progress in the units that TimeFormatter.toProgressUnits
     * returns.
     */
    private ProgressBar downloadProgress;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * One instance of each listener is reused, so updatePlayPauseButtons can swap buttonsView's
     * click handler between play and pause without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Defaults to STREAM and is replaced in onStart from PodcastPreferences. The play button and
     * context item 15 use it, while item 14 always streams.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Links this screen to AudioService once it is bound, and decides whose playlist the service
     * and the screen should use.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. If that reference is empty, the
            // connection is ignored and audioServiceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceConnected = true;
            setupSeekBar(); // update seek bar, current position
            if (playlist != null) {
                Playlist asPlaylist = audioService.getPlaylist();
                // There are three cases. If the service has no playlist or an empty one, it takes
                // this one. If the playlists match, this screen adopts the service's instance so
                // it sees the service's current index and state. If they differ, this playlist
                // replaces the service's only when that one is not preparing, playing or paused.
                if (asPlaylist == null || asPlaylist.size() == 0) {
                    // service has no playlist, give it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(asPlaylist)) {
                    // playlist is playing/loaded, show it
                    playlist = asPlaylist;
                }
                else {
                    // replace the service playlist only if it is not loaded
                    boolean playlistLoaded = asPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                                             asPlaylist.playbackState == AudioService.PlaybackState.Playing ||
                                             asPlaylist.playbackState == AudioService.PlaybackState.Paused;
                    // Example: another podcast is paused in the service, so its playlistLoaded is
                    // true and it is kept. If it had stopped, this playlist would replace it.
                    if (!playlistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The menu is rebuilt so onPrepareOptionsMenu can judge the go-to-current-track
                // item now that the service is known.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // When the shown track is the paused one, blinking stops so the paused
                    // position stays steady on screen.
                    if (playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem thisItem = playlist.getCurrentItem();
                        if (thisItem != null && thisItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            }
            else {
                // Without a playlist of its own, the screen adopts the service's non-empty
                // playlist for player type 2. This happens only when that playlist's
                // activityClassName equals this class's name or this class's name contains its
                // ownerName. The screen then shows the service's current track.
                Playlist asPlaylist = audioService.getPlaylist();
                if (asPlaylist != null && asPlaylist.size() > 0) {
                    int playerType = audioService.getPlayerType();
                    if (playerType == 2) {
                        // use the service playlist if it belongs to this media module
                        String launcherName = getClass().getName();
                        if (launcherName.equals(asPlaylist.activityClassName) ||
                                launcherName.contains(asPlaylist.ownerName)) {
                            playlist = asPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the references are cleared. Every method checks audioService for null, so they
            // all fall back to their unbound paths.
            audioServiceConnected = false;
            audioService = null;
        }
    };
    /**
     * Set before bindService is called, so a second onStart, or startPlayerService, doesn't bind
     * again while the first bind is pending. onStop clears it.
     */
    private boolean audioBindRequested;
    private boolean audioServiceConnected;
    private AudioService audioService;
    /**
     * The connection object is built once by createAudioCacheServiceConnection when the activity
     * is constructed.
     */
    private ServiceConnection audioCacheServiceConnection = createAudioCacheServiceConnection();
    /**
     * Set in the cache connection callback. With cacheBindRequested it decides in onStart whether
     * to bind, or to reload the cache files into an already bound service.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Obtained in onCreate and used for all three receivers, so they only hear broadcasts sent
     * inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Created on the thread that constructs the activity, which is the main thread. Delayed UI
     * refreshes such as the one after a deletion therefore run where views may be touched.
     */
    private final Handler mainHandler = new Handler();

    /**
     * -1 until onCreate looks up the index of the Podcast24882 activity. showTrack turns it into
     * the activity name used in the analytics category.
     */
    int storedOption = -1;

    @Override
    protected String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast24882_activity_title);
    }

    /**
     * A color of -1 leaves the layout backgrounds as they are. The text color is passed on, and
     * there -1 means the color should come from the toolbar theme.
     */
    @Override
    protected void applyThemeColors(int color, int textColor) {
        if (color != -1) {
            backgroundColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(backgroundColor);
            }
        }
        // text color
        applyColors(textColor);
    }

    /**
     * Kept unchanged when textColor is -1 and the theme has no toolbar_theme attribute.
     */
    private int accentColor = 0xdfffffff;

    private void applyColors(int textColor) {
        if (textColor == -1) {
            // resolveAttribute returns 0 when the attribute is absent. In that case the branch is
            // skipped and accentColor keeps its previous value.
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        }
        else {
            accentColor = textColor;
        }

        // set text colors below the toolbar (everything except title is colored here)
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN draws the accent color only where the icon has pixels, so the icon's shape is
            // kept and its color replaced.
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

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

        // colored below-toolbar texts
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(accentColor);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean shouldShowAds() {
        // The shared gate decides whether this screen shows ads.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isHomeActivity() {
        return true;
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void loadAds() {
        super.loadAds();
        // After the base ads load, a banner is placed into contentAdLayout.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the layout, buttons and context menus, and reads the saved track index. The playlist
     * and the services are attached later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24882_activity_title);

        // add audio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by episode_controls. With the inflated id set to NO_ID, the
        // inflated view keeps the id from its own layout. If inflation returns nothing, the stub
        // is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // get buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Tapping play starts the episode. A long press on play, pause or the buttons area opens
        // the context menu built in onCreateContextMenu.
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

        if (storedOption == -1) {
            // The index is looked up only once, because storedOption keeps it after the first
            // call.
            storedOption = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24882");
        }

        // In a newly created instance nothing has assigned playlist yet. The restored index is
        // kept in trackIndex, and onStart shows it once the playlist manager has supplied the
        // playlist.
        if (savedInstanceState != null) {
            // restore saved track
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24882_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // While this screen is in front, the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // colorize
        applyColors(-1);
    }

    @Override
    public void onDestroy()
    {
        // Stopping the timer first ends the time-text toggling before the activity is torn down.
        stopBlinking();
        super.onDestroy();
    }

    // called when new intent delivered to already running activity
    @Override
    public void onNewIntent(Intent intent) {
        // The new intent replaces the stored one, so later getIntent calls see its TRACK_INDEX.
        // The playlist is refreshed only if the manager has one, and an index of -1 keeps the
        // shown track.
        if (intent != null) {
            setIntent(intent);

            // reload playlist from playlist manager
            Playlist newPlaylist = Podcast24882_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Builds the long-press menu from the cache and playback state. The ids are: 11
     * download-and-play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind
     * and 19 delete. Nothing is added unless both the cache service and the playlist exist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers a remote track with no local copy, where downloading and
            // streaming make sense.
            if (item != null && item.isRemote() &&
                !audioCacheService.hasLocalFile(getCurrentTrackUri())) {
                // remote file, not in cache
                if (allowDownload && isDownloadable(getCurrentTrackUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentTrackUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String fileName = getCurrentTrackUri();
                boolean streamable = false;
                if (audioCacheService != null) {
                    CacheStatus status = audioCacheService.getStatus(fileName);
                    // Streaming is offered for every status except STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING and PAUSED. A QUEUED track is therefore offered both
                    // Cancel (13) and Stream (14).
                    streamable = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && 
                            status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && 
                            status != CacheStatus.PAUSED;
                }
                if (streamable) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isPlayingThisTrack is false when audioService is null, so the right side is
                // evaluated only with a bound service.
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null) {
                // With no service, isPlayingThisTrack is false, so the condition stops at its
                // first part and Play (15) is always offered.
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                // local file or local file in cache
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    // A local file, or a remote one already cached, with a bound player. Play is
                    // offered unless this track is playing, Pause only while it plays, and Stop
                    // while it plays or is paused.
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only when the seek bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Unlike the options menu, Delete here is offered for any item that has a local file,
            // whether the item is remote or not.
            if (audioCacheService.hasLocalFile(getCurrentTrackUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Carries out the context entries. Each action goes to the bound service directly when one is
     * available, and otherwise starts the service with an action intent. playSelected marks the
     * entries that count as a play for analytics.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent serviceIntent;
        boolean result = false;
        boolean playSelected = false;
        switch (item.getItemId()) {
            // Download-and-play gives the cache service a PendingIntent that starts playback of
            // this track once the download ends. RequestCodes.next() gives each PendingIntent its
            // own request code.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast24882.buildPlayPendingIntent(this,
                                playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentTrackUri(), false, true,
                                    autoplayIntent);
                        }
                        else {
                            // With no bound cache service, the same request is sent as a DOWNLOAD
                            // start command carrying the URI, the autoplay flag and the
                            // PendingIntent.
                            serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(serviceIntent);
                        }
                        playSelected = true;
                    }
                }
                result = true;
                break;
            // Same request as item 11 but without autoplay, so the file is only stored.
            case 12: {
                // download now
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentTrackUri(), false);
                }
                else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                result = true;
                break;
            }
            case 13:
                // Cancelling needs a bound cache service. Without one this entry does nothing and
                // still reports the item as handled.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentTrackUri());
                }
                result = true;
                break;
            case 14:
                result = true;
                playSelected = true;
                // Streams no matter what play mode the preferences set.
                playEpisode(PlayMode.STREAM);
                break;
            case 15:
                result = true;
                playSelected = true;
                // Uses the play mode from the preferences. With a mode other than STREAM, an
                // uncached remote track is downloaded instead of played.
                playEpisode(playMode);
                break;
            case 16:
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                result = true;
                break;
            case 17:
                // Stop is sent only when this playlist is the one loaded in the service, whichever
                // of its tracks is playing.
                if (isPlaylistPlaying()) {
                    serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                result = true;
                break;
            case 18:
                // Rewind restarts the service's current item and clears that item's stored
                // progress. The seek bar moves only if that item is the shown track. Example: with
                // track 2 shown and track 4 playing, track 4 restarts and this screen's bar is
                // left as it was.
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
                        showCurrentTime("0:00");
                    }
                }
                result = true;
                break;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentTrackUri());
                }
                else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                    startService(intent);
                }
                result = true;
                break;
            default:
				// Ids not listed here go to the base activity.
				result = super.onContextItemSelected(item);
		}

        // Only entries 11, 14 and 15 log a play. Entry 11 logs only when the playlist had an item
        // at trackIndex.
        if (playSelected) {
            // Track Play, Stream selected option
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24882");
        }

		return result;
    }

    /**
     * Inflates the options menu and keeps references to the items whose visibility changes while
     * the screen is in use.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // add share action
        if (showShareAction) {
            // The share item is pinned as a toolbar action and given the share icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // call base method
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Handles the toolbar and overflow items. Download, cancel, delete, rewind and stop behave
     * like their context menu counterparts.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent serviceIntent;
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.download: {
                // download now
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentTrackUri(), false);
                }
                else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                result = true;
                break;
            }
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentTrackUri());
                }
                result = true;
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentTrackUri());
                }
                else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // The playlist's current index is the track the player is on. -1 means none,
                    // which produces a toast instead of a jump.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        result = true;
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        result = true;
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    result = true;
                }
                break;
            case R.id.preferences:
                serviceIntent = new Intent(this, PodcastPreferences.class);
                startActivity(serviceIntent);
                result = true;
                break;
            case R.id.rewind:
                // Same steps as context item 18. The service's current item restarts, and the bar
                // moves only when that item is the shown track.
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
                        showCurrentTime("0:00");
                    }
                }
                result = true;
                break;
            // Builds "Title (artist, album, date) uri" wrapped in R.string.listening_to. For
            // example, title "Ep 1", artist "A" and album "B" with no date give "Ep 1 (A, B) "
            // followed by the URI. With no playlist, the activity title is shared instead.
            case R.id.share:
                // build share Intent
                String shareText = "";
                String what = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        what = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = " (";
                            Date dateTime;
                            if (hasArtist) {
                                details += artist;
                                if (hasAlbum) {
                                    details += ", " + album;
                                }
                                if (hasDate) {
                                    // An unparseable date adds nothing to the details. A track
                                    // whose only detail is a bad date therefore gets " ()".
                                    dateTime = DateParser.parse(date);
                                    if (dateTime != null) {
                                        details += ", " + DateUtils.formatDateTime(this,
                                                dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                details += album;
                                if (hasDate) {
                                    dateTime = DateParser.parse(date);
                                    if (dateTime != null) {
                                        details += ", " + DateUtils.formatDateTime(this,
                                                dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                dateTime = DateParser.parse(date);
                                if (dateTime != null) {
                                    details += DateUtils.formatDateTime(this, dateTime.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            details += ")";
                            what += details;
                        }
                        what += " ";
                        shareText = what + audioItem.uri;
                    }
                    // When the playlist has no item at trackIndex, shareText is still empty here
                    // and replaces the title.
                    what = shareText;
                }
                serviceIntent = new Intent(Intent.ACTION_SEND);
                serviceIntent.setType("text/plain");
                serviceIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, what));
                startActivity(serviceIntent);
                result = true;
                break;
            case R.id.stop:
                // Sends STOP only when this screen's playlist is loaded in the service.
                if (isPlaylistPlaying()) {
                    serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                result = true;
                break;
            default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
    }

    /**
     * Go-to-current-track is visible only when this playlist is the service's and its current
     * index is neither -1 nor the shown track. For example, with track 4 current and track 2 shown
     * it is visible. The download, cancel and delete items are then set as described in the
     * comment below.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isPlaylistPlaying && currentIndex != -1 && currentIndex != trackIndex);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download and cancel are considered only for a remote track without a local copy, delete
        // for one with a local copy, and only while downloads are allowed.
        if (allowDownload && audioCacheService != null && playlist != null) {
            String fileName = getCurrentTrackUri();
            boolean remoteFileWithNoLocalFile = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote()) {
                remoteFileWithNoLocalFile = !audioCacheService.hasLocalFile(fileName);
            }
            if (downloadItem != null) {
                downloadItem.setVisible(remoteFileWithNoLocalFile && isDownloadable(fileName));
            }
            if (cancelDownloadItem != null) {
                // Here Cancel is visible for a QUEUED track as well as a DOWNLOADING one, whereas
                // updateMenuItems uses DOWNLOADING alone.
                cancelDownloadItem.setVisible(remoteFileWithNoLocalFile && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.hasLocalFile(getCurrentTrackUri()));
            }
        }
        else {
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

    /**
     * The order is: get the playlist, show the track, read the play mode, bind both services,
     * register the receivers, and draw the seek bar. The service callbacks redraw the state later,
     * because binding finishes asynchronously after this method returns.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            // get playlist from playlist manager
            playlist = Podcast24882_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A track restored from the saved state wins. Otherwise the launching intent's
            // TRACK_INDEX is used, and -1 shows nothing.
            if (trackIndex != -1) {
                // restore saved track
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // Binds at most once per start/stop cycle. The bind intent carries the START action and
        // player type 2.
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;
            // initial start command
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // bind to the AudioService
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. BIND_IMPORTANT raises its priority while bound. If it is already bound, the two
        // cache files are reloaded: the shared one first, then this module's file merged in.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // initial start command (starts service and binds)
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                                        getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // bind to the AudioCacheService
            bindService(intent, audioCacheServiceConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            // load the cache files in the service
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24882_cache.dat");
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field back to null, so every start registers exactly one instance.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            // Intents without categories still match a filter that lists CATEGORY_DEFAULT, so
            // senders don't need to add it.
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, broadcastFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            // This filter lists only the actions given here, so an AudioCacheServiceReceiver
            // branch runs only for broadcasts whose action is one of these.
            IntentFilter broadcastFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            broadcastFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, broadcastFilter);
            }
        }

        // update seek bar and buttons
        setupSeekBar();
    }

    /**
     * The cache is saved first, while audioCacheService still refers to the bound service. Then
     * both services are unbound, the receivers removed, and two cached views cleared.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // save cache
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioServiceConnected) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            // Clearing the request flag lets the next onStart bind again.
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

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

        // These two views are looked up again on next use. The other cached views and menu items
        // are kept.
        statusText = null;
        seekBar = null;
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

        // Read back in onCreate as "Track". -1 is stored when no track was shown.
        outState.putInt("Track", trackIndex);
    }

    /**
     * An id that is already in the menu is not added again, so the branch logic can request an
     * entry more than once without duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int descriptionStringId)
    {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, descriptionStringId);
        }
    }

    /**
     * Draws every part of the screen for the track at index. If there is no playlist, or getItem
     * returns null for that index, nothing changes, trackIndex included. Otherwise it sets titles,
     * position, date, description, cache status, duration and stored progress, then the menu items
     * and the live service state.
     */
    private void showTrack(int index)
    {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                trackIndex = index; // saved for restoring

                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date displayDate = DateParser.parse(audioItem.date);
                    Date today = new Date();
                    if (displayDate != null) {
                        // The date is shown relative to now at minute resolution, with abbreviated
                        // units and months. If the date can't be parsed, the raw string is shown
                        // instead.
                        CharSequence dateSequence = DateUtils.getRelativeTimeSpanString(displayDate.getTime(),
                            today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = dateSequence.toString();
                    }
                    else {
                        date = audioItem.date;
                    }
                }
                // set titles
                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

                String trackNumber = null;
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The text is one-based: index 0 in a 12-item playlist gives "1 of 12" through
                    // R.string.x_of_y.
                    trackNumber = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackNumber);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                // set description
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // Only a null description gets the no_description text. An empty one is shown
                    // as empty.
                    String content = description == null ? getString(R.string.no_description) : description;
                    descriptionTextView.setText(content);
                }

                TextView heading = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView subHeading = (TextView) findViewById(R.id.artist_text);
                String artistAlbumDate = "";

                if (artistAlbumDate.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (subHeading != null) {
                        subHeading.setText(artistAlbumDate);
                        subHeading.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (subHeading != null) {
                        subHeading.setVisibility(View.GONE);
                    }
                }

                // Shows the cache status and hides the byte bar unless this track is still
                // downloading, so a bar left over from another track doesn't stay on screen.
                refreshCacheStatus(audioItem.uri);
                if (getCacheState(audioItem.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The item duration is in seconds and the seek bar works in milliseconds: 90 s
                // gives a max of 90000. A duration of 0 leaves the previous total and max in place
                // until setupSeekBar reads the player.
                if (audioItem.duration > 0) {
                    String displayTime = TimeFormatter.formatSeconds(audioItem.duration);
                    showTotalTime(displayTime);
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000); // set in milliseconds
                    }
                }

                // restore downloaded file progress
                restoreProgress(audioItem.uri);

                // The menu items are set from the cache first. syncWithService then overrides the
                // status line and buttons with the live player state, when a player is bound.
                updateGotoTrackItem();
                updateMenuItems();
                syncWithService();

                // Analytics
                String source = AppUtils.getActivityName(this, storedOption);
                // Logged under the category "Podcast (<activity name>)", with the track title as
                // the label.
                String category = "Podcast (" + source + ")";
                String event = "Show Track";
                String label = title;
                Analytics.logEvent(category, event, label);
            }
        }
    }

    /**
     * Shows go-to-current-track when this playlist is in the bound service and the playlist's
     * current index differs from the shown track. The menu is invalidated only when the visibility
     * flips.
     */
    private void updateGotoTrackItem()
    {
        // enable/disable go to current track in playlist option
        if (gotoCurrentTrackItem != null) {
            boolean currentValue = gotoCurrentTrackItem.isVisible();
            boolean newValue = audioService != null && trackIndex != -1 &&
                               isPlaylistPlaying() && !isCurrentTrack();
            if (currentValue != newValue) {
                gotoCurrentTrackItem.setVisible(newValue);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems()
    {
        // Download and cancel are shown only for a remote track with no local copy, delete with one.
        // They are all hidden when the cache service or playlist is missing. The menu is
        // invalidated only if some visibility changed.
        boolean optionsMenuUpdated = false;
        if (audioCacheService != null && playlist != null) {
            String fileName = getCurrentTrackUri();
            boolean remoteFileWithNoLocalFile = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote()) {
                remoteFileWithNoLocalFile = !audioCacheService.hasLocalFile(fileName);
            }
            if (downloadItem != null) {
                boolean value = remoteFileWithNoLocalFile && isDownloadable(fileName);
                if (downloadItem.isVisible() != value) {
                    downloadItem.setVisible(value);
                    optionsMenuUpdated = true;
                }
            }
            if (cancelDownloadItem != null) {
                // Only DOWNLOADING makes Cancel visible here. A QUEUED track keeps whatever
                // visibility the item already had from onPrepareOptionsMenu or an earlier update.
                boolean value = remoteFileWithNoLocalFile && isDownloading(fileName);
                if (cancelDownloadItem.isVisible() != value) {
                    cancelDownloadItem.setVisible(value);
                    optionsMenuUpdated = true;
                }
            }
            if (deleteItem != null) {
                boolean value = audioItem != null && audioItem.isRemote() && audioCacheService.hasLocalFile(getCurrentTrackUri());
                if (deleteItem.isVisible() != value) {
                    deleteItem.setVisible(value);
                    optionsMenuUpdated = true;
                }
            }
        }
        else {
            // no cache service or playlist
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    optionsMenuUpdated = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    optionsMenuUpdated = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    optionsMenuUpdated = true;
                }
            }
        }
        if (optionsMenuUpdated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Pulls the player's state on demand and mirrors what AudioServiceReceiver does on a state
     * broadcast. It uses the service's state as is, without the receiver's checks on track and
     * item. Without a bound service nothing changes.
     */
    private void syncWithService() {
        // set initial state
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                // update seek bar max (duration) and current (position)
                setupSeekBar();
                // start time blink
                startBlinking();

                String fileName = getCurrentTrackUri();
                CacheStatus status = getCacheStatus(fileName, CacheStatus.PLAYING);
                showCacheStatus(status);
            }
            else if (state == AudioService.PlaybackState.Paused) {
                // stop time blink
                stopBlinking();

                CacheStatus status = CacheStatus.PAUSED;
                showCacheStatus(status);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                // leave time at zero
                resetProgress();
                // start time blink
                startBlinking();

                String fileName = getCurrentTrackUri();
                CacheStatus status = getCacheStatus(fileName, CacheStatus.STOPPED);
                showCacheStatus(status);
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                // start time blink
                startBlinking();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() &&
                            (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
                        // streaming, not cached; something is being buffered
                        showStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Puts the bar and the time text back to zero, finding the seek bar first if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        showCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again. If the player is prepared and on this track, the bar
     * takes the live duration and position and ticking starts. Otherwise it takes the position
     * stored in the cache. The drag listener is attached and the buttons updated each time.
     * Without a bound player nothing here runs.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        boolean isPlaylistPlaying = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isPlayingThisTrack = isPlaylistPlaying && audioService != null && audioService.trackIndex == trackIndex;
        if (seekBar != null && audioService != null) {
            if (audioService.isPrepared() && isPlayingThisTrack) {
                // initial seek bar max and position
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    String displayTime = TimeFormatter.format(position);
                    showCurrentTime(displayTime);
                }
                else {
                    seekBar.setProgress(0);
                    showCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                String durationText = duration > 0 ? TimeFormatter.format(duration) : "0:00";
                showTotalTime(durationText);
                // update current time while playing
                if (audioService.isPlaying()) {
                    // The first tick of progressUpdater runs 1000 ms later and keeps reposting
                    // itself while playback continues.
                    seekBar.postDelayed(progressUpdater, PROGRESS_DURATION_MS);
                }
            }
            else {
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && audioItem != null) {
                    // set cached file position instead
                    int seconds = audioCacheService.getProgress(audioItem.uri);
                    if (seconds > 0) {
                        seekBar.setProgress(seconds);
                        String displayTime = TimeFormatter.format(seconds);
                        showCurrentTime(displayTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                else {
                    // With no cache data the bar goes to zero but the time label is left as it is.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user act. setProgress calls from this class arrive with
                    // fromUser false, so they never seek. A drag seeks the player only when it is
                    // on this track, but the time label and the stored progress update either way.
                    if (fromUser && audioService != null) {
                        boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayingThisTrack = isPlaylistPlaying && audioService.trackIndex == trackIndex;
                        if (isPlayingThisTrack) {
                            audioService.seekTo(progress);
                        }
                        String displayTime = TimeFormatter.format(progress);
                        showCurrentTime(displayTime);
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
            // update playback buttons
            boolean isPlaying = audioService.isPlaying() && isPlayingThisTrack;
            // The pause button shows only when the player is playing this very track.
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Returns NONE when no cache service is bound, so an unbound screen never counts a track as
     * downloading.
     */
    private CacheStatus getCacheState(String fileName) {
        CacheStatus status = CacheStatus.NONE;
        if (audioCacheService != null) {
           status = audioCacheService.getStatus(fileName);
        }
        return status;
    }

    private boolean isDownloading(String fileName) {
        boolean downloading = false;
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(fileName);
            downloading = status == CacheStatus.DOWNLOADING;
        }
        return downloading;
    }

    /**
     * Cancel is offered for a QUEUED track as well as a DOWNLOADING one.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        boolean queuedOrDownloading = false;
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(fileName);
            queuedOrDownloading = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
        }
        return queuedOrDownloading;
    }

    /**
     * Needs a bound cache service. With one, every status except QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING counts, so NONE, ERROR, CANCELLED and PAUSED all allow a new download.
     */
    private boolean isDownloadable(String fileName) {
        boolean downloadable = false;
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(fileName);
            downloadable = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING &&
                    status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
        }
        return downloadable;
    }

    /**
     * A null or empty name never matches, even though getCurrentTrackUri returns an empty string
     * when no track is shown.
     */
    private boolean isCurrentFile(String fileName) {
        boolean currentFile = false;
        if (fileName != null && fileName.length() > 0) {
            currentFile = fileName.equals(getCurrentTrackUri());
        }
        return currentFile;
    }

    /**
     * Returns 0 when no seek bar can be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * Returns the URI of the shown item. This string is the key for every cache call and every
     * broadcast match in this class.
     */
    private String getCurrentTrackUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                uri = currentItem.uri;
            }
        }
        return uri;
    }

    /**
     * True when the service holds this playlist and its own trackIndex is the shown one.
     * isCurrentTrack compares against the playlist's current index instead, and isPlaylistPlaying
     * checks only the playlist.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null &&
                         playlist.isSamePlaylist(audioService.getPlaylist()) &&
                         audioService.trackIndex == trackIndex;
    }

    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays with the preference mode and logs a play event each time it is tapped.
            playEpisode(playMode);
            // Analytics
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24882");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Pauses only when the player is on this track.
            pausePlayback();
        }
    }

    /**
     * On connect, bound is set to true even if the service reference is empty. With a service, the
     * shared cache file and then this module's cache file are loaded, the status is shown, and the
     * stored progress is restored unless the player is on this track. In that case the live
     * position from setupSeekBar is kept.
     */
    private ServiceConnection createAudioCacheServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                cacheServiceBound = true;

                if (audioCacheService != null) {
                    // load the cache files in the service
                    audioCacheService.loadCache("audio_cache.dat");
                    audioCacheService.loadAndMerge("Podcast24882_cache.dat");

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            refreshCacheStatus(item.uri);
                            boolean isCurrentPlaylistFile = false;
                            if (audioService != null) {
                                isCurrentPlaylistFile = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.trackIndex == trackIndex;
                            }
                            if (!isCurrentPlaylistFile) {
                                // restore downloaded file progress
                                restoreProgress(item.uri);
                            }
                        }
                        updateMenuItems();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                cacheServiceBound = false;
                audioCacheService = null;
            }
        };
    }

    /**
     * Exactly one of the play and pause buttons is visible. The surrounding buttons area takes the
     * action opposite to the current state, so tapping it toggles playback. Views are found on
     * first call.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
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
            // click toggles when playing/paused
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * PAUSED is written to the cache entry before the PAUSE command is sent, so the cache already
     * holds the new status when the service reports the pause.
     */
    private void pausePlayback() {
		if (audioService != null) {
			boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isPlayingThisTrack = isPlaylistPlaying && audioService.trackIndex == trackIndex;
			if (isPlayingThisTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentTrackUri(), CacheStatus.PAUSED);
                }
				Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
    }

    /**
     * Nothing happens for an invalid index. A bound player first takes this playlist with autoplay
     * on. Local or asset items play at once. Remote items that are not live streams play from
     * cache when a copy exists; otherwise they stream in STREAM mode and are downloaded in any
     * other mode. Live streams are not started here.
     */
    private void playEpisode(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // play episode only if it can be played
            if (audioService != null) {
                // load this playlist into the service
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    // start playing
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // start at current position
                    int seekTo = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    showCacheStatus(CacheStatus.PLAYING);
                    startPlayerService(intent);
                }
                else if (!item.isLiveStream() && item.isRemote()) {
                    // remote file: stream or download and play
                    if (audioCacheService != null) {
                        if (audioCacheService.hasLocalFile(item.uri)) {
                            // play local file
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            // start at current position
                            int seekTo = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);
                            // The label is STREAMING when the player is already playing this file
                            // locally, and PLAYING otherwise.
                            boolean isServiceFile = audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri);
                            boolean isPlaying = isServiceFile && audioService.isPlayingLocalFile();
                            CacheStatus status = isPlaying ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                            showCacheStatus(status);
                            startPlayerService(intent);
                        }
                        else {
                            if (mode == PlayMode.STREAM) {
                                // stream
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                // start at current position
                                int seekTo = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                boolean isServiceFile = audioService != null &&
                                        isCurrentFile(audioService.getCurrentItem().uri);
                                boolean isStreaming = isServiceFile &&
                                        audioService.isStreaming();
                                // The label is PLAYING when the player is already streaming this
                                // file, and STREAMING when a new stream is being started.
                                CacheStatus status = isStreaming ? CacheStatus.PLAYING :
                                        CacheStatus.STREAMING;
                                showCacheStatus(status);
                                startPlayerService(intent);
                            }
                            else {
                                // download only
                                if (isDownloadable(item.uri)) {
                                    String fromUri = item.uri;
                                    if (fromUri != null && fromUri.length() > 0) {
                                        // check for external storage
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            // The current position is stored before downloading,
                                            // so later playback from the file starts there. If
                                            // startDownload returns false, a toast reports it.
                                            audioCacheService.setProgress(item.uri, getSeekPosition());
                                            if (!audioCacheService.startDownload(fromUri, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns defaultStatus when the cache reports NONE or is unbound. Example: an uncached track
     * with Stopped state gives STOPPED, which shows as empty text.
     */
    private CacheStatus getCacheStatus(String fileName, CacheStatus defaultStatus) {
        CacheStatus status = CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileName);
        }
        if (status == CacheStatus.NONE) {
            // fall back to default status
            status = defaultStatus;
        }
        return status;
    }

    private void markAsDownloaded(String fromUri) {
        if (fromUri != null && audioCacheService != null && playlist != null) {
            // mark as downloaded
            int position = isPlayingThisTrack() ? audioService.getPosition() : -1;
            if (position != -1) {
                audioCacheService.setProgressWithStatus(fromUri, position, CacheStatus.DOWNLOADED);
            }
            else {
                audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
            }
        }
    }

    /**
     * startService makes the player run on its own. The same PLAY intent is then used to bind if
     * not yet connected, and the connection callback redraws. When already connected, the bar and
     * buttons are redrawn at once.
     */
    private void startPlayerService(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            audioBindRequested = true;
            // bind to the audio service
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else {
            // update seek bar and buttons
            setupSeekBar();
        }
    }

    /**
     * With no bound cache service the status line is left unchanged.
     */
    private void refreshCacheStatus(String fileName) {
        if (audioCacheService != null) {
            // get current cache status
            CacheStatus status = audioCacheService.getStatus(fileName);
            showCacheStatus(status);
        }
    }

    /**
     * Only positive stored progress is applied. Zero resets the seek bar and time to the start.
     */
    private void restoreProgress(String fileName) {
        // Without a bound cache service nothing changes. A positive value is dropped when no seek
        // bar can be found.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileName);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    // restore downloaded file progress
                    seekBar.setProgress(progress);
                    String displayTime = TimeFormatter.format(progress);
                    showCurrentTime(displayTime);
                }
            }
            else {
                resetProgress();
            }
        }
    }

    /**
     * Does nothing until the current-time view has been found by showCurrentTime. The text is made
     * visible first so each blink cycle starts from visible.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE); // initial state
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * The view is found on first use and cached. Later calls only set the text.
     */
    private void showTotalTime(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    /**
     * Cached like the total time view. startBlinking and the blink task depend on this field being
     * filled here.
     */
    private void showCurrentTime(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    /**
     * Shares the statusText field with showCacheStatus. onStop clears it, so it is found again on
     * the next use.
     */
    private void showStatusText(String statusString) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusString);
        }
    }

    private void showCacheStatus(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY show an empty line. Every other status shows the label that
            // CacheStatus.getLabel returns.
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                // empty text
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void showDownloadProgress(long progress, long total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            // Both byte counts go through the same conversion so max and position are in matching
            // int units. The bar hides itself once the position reaches max.
            int max = TimeFormatter.toProgressUnits(total);
            int position = TimeFormatter.toProgressUnits(progress);
            downloadProgress.setMax(max);
            downloadProgress.setProgress(position);
            downloadProgress.setVisibility(position < max ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        // Hides the byte bar without resetting its values. The next showDownloadProgress sets them
        // again.
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the seek bar if it isn't cached. Returns null when the layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Delay in milliseconds between progressUpdater ticks.
     */
    private static final int PROGRESS_DURATION_MS = 1000;
    /**
     * Ticks while the player is playing or paused. It moves the bar only when the player is on
     * this track, and reposts itself only while playing. A pause therefore gets one final update
     * and ends the chain, and setupSeekBar starts a new chain when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && 
                (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistPlaying = playlist != null &&
                                            playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlayingThisTrack = isPlaylistPlaying && audioService.trackIndex == trackIndex;
                if (isPlayingThisTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String displayTime = TimeFormatter.format(position);
                        showCurrentTime(displayTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                // Call this Runnable again every 1 second
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, PROGRESS_DURATION_MS);
                }
            }
        }
    };
}
