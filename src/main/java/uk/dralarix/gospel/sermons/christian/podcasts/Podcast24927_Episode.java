/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download or
 * delete it by driving two bound services: AudioService for playback and AudioCacheService for
 * downloads, saved positions and per-file status. onStart binds both services and registers three
 * local broadcast receivers, and onStop unbinds and unregisters them, so the service references
 * are usable only between the connection callbacks and onStop. The shown episode is the playlist
 * item at trackIndex. showTrack fills the views from it, and every handler compares incoming file
 * URIs or track indexes against it to ignore events for other episodes. The UI is refreshed by
 * direct queries after connecting, by broadcasts while running, and by a one-second poller while
 * playing.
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

public class Podcast24927_Episode extends AndromoActivity {

    /**
     * Shared by all instances; shouldShowAds asks it whether ads apply to this screen.
     */
    private static AdGate licenseHelper = new AdGate();

    /**
     * Static switch read by onCreateContextMenu and onPrepareOptionsMenu; when it is false,
     * neither menu offers download entries.
     */
    private static boolean canDownload = true;

    /**
     * Index of the parent podcast activity, resolved once in onCreate and used only to label
     * analytics events in showTrack; -1 means not yet resolved.
     */
    int podcastId = -1;

    /**
     * Set when bindService is called for the audio service and cleared in onStop, so onStart
     * doesn't issue a second bind while the first connection callback is still pending.
     */
    private boolean serviceBindRequested;

    /**
     * Same guard pair for the cache service; cacheConnected turns true in the connection callback
     * even when the service reference comes back null.
     */
    private boolean cacheBindRequested, cacheConnected;

    /**
     * Always true here, so onCreateOptionsMenu pins the share action instead of removing it.
     */
    private boolean shareEnabled = true;

    /**
     * Menu item references are captured in onCreateOptionsMenu and stay null until then; every
     * method that toggles them checks for null first.
     */
    private MenuItem gotoTrackItem;

    private MenuItem downloadItem, cancelDownloadItem, deleteItem;

    /**
     * Views are found lazily with findViewById on first use; statusText and seekBar are cleared in
     * onStop, so they are looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    /**
     * Flips on every blinker tick; the next tick shows the time text if it is true and hides it if
     * it is false.
     */
    private boolean blinkVisible;
    private TextView timeCurrent, timeTotal;
    private TextView statusText;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    /**
     * Last explicit background color from applyThemeColors; a -1 from the theme leaves it
     * unchanged.
     */
    private int backgroundColor;
    /**
     * Either the list from Podcast24927_PlaylistManager or, after connecting, the service's own
     * instance when both describe the same list; null until onStart or the connection fills it.
     */
    private Playlist playlist;
    /**
     * Position of the shown episode in playlist; -1 means no episode is shown yet. Only showTrack
     * and restored state change it.
     */
    private int trackIndex = -1;
    /**
     * Read from preferences in each onStart; the play button and context entry 15 pass it to
     * playEpisode, while entry 14 always forces STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Main-thread handler created with the activity; used for the delayed status restore after a
     * file is deleted.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Fallback tint for the controls and texts, kept when applyThemeColor(-1) finds no toolbar
     * theme attribute.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * One listener instance each, so updateControlButtons can swap the buttons area's click target
     * between play and pause without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop, and only when the
     * binder yielded a live service.
     */
    private boolean serviceConnected;
    // toggles the visibility of the current time text
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Runs on each BlinkTimer tick; until the time view has been found, ticks change nothing,
        // not even blinkVisible.
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the player once a second while it plays, and copies its position onto the seek bar
     * only when the service holds this playlist at this track. It reposts itself only while
     * isPlaying is true, so pausing or stopping ends the loop; bindPlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean curPlaylist =
                        playlist != null
                                && playlist.isSamePlaylist(audioService
                                .getPlaylist());
                boolean curPlaylistItem =
                        curPlaylist
                                && audioService.trackIndex == trackIndex;

                // A position of 0 or less is shown as the start, with the fixed text 0:00 rather
                // than a formatted value.
                if (curPlaylistItem) {
                    final int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // Checked after the update, so the last tick after a pause still writes the paused
                // position before the loop ends.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private AudioService audioService;
    /**
     * Receives the AudioService through the ServiceBinder's serviceRef; a reference that comes
     * back null leaves serviceConnected false and the controls unbound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service goes away unexpectedly; on a normal unbind, onStop resets
            // these same fields itself.
            serviceConnected = false;
            audioService = null;
        }

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            if (audioService == null)
                return;

            serviceConnected = true;

            // new connection to the service
            bindPlayerControls();

            if (playlist != null) // audio list is set
            {
                // load saved service state
                Playlist svcPlaylist = audioService.getPlaylist();

                // Three cases: the service has no list, so ours is installed; it has the same
                // list, so we adopt its object; or it has a different list, which is replaced only
                // when it is not Preparing, Playing or Paused, so another episode's active
                // playback keeps its list until playEpisode installs ours on the next play.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // When both describe the same list, the service's object replaces ours, so the
                    // current index and playback state are read from the object the player
                    // updates.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                    } else if (svcPlaylist.playbackState != PlaybackState.Preparing &&
                            svcPlaylist.playbackState != PlaybackState.Playing &&
                            svcPlaylist.playbackState != PlaybackState.Paused) {
                        // not playing -> override the service list with ours
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the value sent as PLAYER_TYPE in every play intent from
                        // this screen, and it is checked again when a screen without a playlist
                        // adopts the service's list below.
                        audioService.playerType = 2;
                    }
                } else {
                    // audio list in the service is empty -> overwrite the
                    // service list with ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // refresh menu items
                supportInvalidateOptionsMenu();

                // check the reported playlist
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == PlaybackState.Paused) {
                    // Restores the blink that marks paused playback when the paused item is the
                    // one this screen shows, e.g. after returning to a paused episode.
                    AudioItem current = playlist.getCurrentItem();
                    // check if the currently playing track is the one we show
                    if (current != null &&
                            current.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
                // Returning here skips the adoption path below, which serves only a screen opened
                // without a playlist.
                return;
            }

            // the playlist is empty -> take the one of the service
            Playlist svcPlaylist = audioService.getPlaylist();
            // A screen that starts without a playlist shows whatever the service holds, but only
            // if player type 2 loaded it and it belongs to this activity: the stored class name
            // must match exactly, or the owner name must appear in our class name.
            if (svcPlaylist != null && svcPlaylist.size() > 0 &&
                    audioService.getPlayerType() == 2) {
                // check if it's the same class
                String classname = getClass().getName();
                if (classname.equals(svcPlaylist.activityClassName) ||
                        classname.contains(svcPlaylist.ownerName)) {
                    playlist = svcPlaylist;
                    // showTrack also sets trackIndex, so the rest of the screen now follows the
                    // service's current track.
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }
    };
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            audioCacheService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheConnected = true;

            if (audioCacheService == null)
                return;

            // The shared cache file is selected first, then this podcast's file is loaded and
            // merged. onStart repeats the same two calls when the service is already bound, and
            // the LOADED broadcast counts only for these two names.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24927_cache.dat");

            // adjust menu
            if (playlist != null) {
                // Now that statuses and saved positions are available, the shown episode's status
                // text and menu entries are brought up to date.
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    updateCacheStatus(audioItem.uri);

                    boolean curPlaylistItem = false;
                    if (audioService != null) {
                        final Playlist svcPlaylist =
                                audioService.getPlaylist();
                        curPlaylistItem =
                                playlist.isSamePlaylist(svcPlaylist) &&
                                        audioService.trackIndex ==
                                                trackIndex;
                    }

                    // For the track the player currently holds, bindPlayerControls and the poller
                    // show the live position, so the saved position is restored only for other
                    // episodes.
                    if (!curPlaylistItem) {
                        // link to progress for the track we're visiting
                        restoreProgress(audioItem.uri);
                    }
                }
                // Runs whenever a playlist is present; if no item sits at trackIndex, the
                // download, cancel and delete entries end up hidden.
                updateMenuItems();
            }
        }
    };

    // activity methods
    private CacheStatus resolveCacheStatus(String fileName,
                                           CacheStatus defaultStatus) {
        // Prefers the cache's own status for a file and falls back to the given default only when
        // the cache reports NONE or is not bound. Example: while playing a file the cache marks
        // DOWNLOADED, the text reads DOWNLOADED; for a file the cache has never seen, it reads
        // PLAYING.
        final CacheStatus serviceStatus =
                audioCacheService != null ?
                        audioCacheService.getStatus(fileName) :
                        CacheStatus.NONE;
        return serviceStatus != CacheStatus.NONE ?
                serviceStatus :
                defaultStatus;
    }

    /**
     * Tints the play and pause icons and five text views with one color. With -1, the color is the
     * text color of the toolbar theme, if the theme defines one, and otherwise the previous
     * tintColor, initially 0xDFFFFFFF, is kept. Any other value is used as given and stored.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            final int themeToolbar =
                    ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeToolbar != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeToolbar));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        // SRC_IN keeps each icon's alpha and replaces its color, so the drawables render as flat
        // shapes in the tint.
        final ImageView imgPlay = (ImageView) findViewById(R.id.play);
        if (imgPlay != null) {
            imgPlay.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imgPause = (ImageView) findViewById(R.id.pause);
        if (imgPause != null) {
            imgPause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // These locals shadow the fields of the same name and don't fill them; the fields are
        // still found lazily by their own setters.
        final TextView timeCurrent =
                (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }
        final TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }
        final TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        final TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24927_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The helper is asked on every call; the answer isn't stored.
        boolean isFree = licenseHelper.isAllowed(this, "none");
        return isFree;
    }

    @Override
    protected final void setContentLayout() {
        // set the content view from the generated resources
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected final void applyThemeColors(int backgroundColor, int textColor) {
        // A background of -1 leaves both panels as they are; the text color is always handed to
        // applyThemeColor, where -1 means taking it from the toolbar theme.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            final LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
            final LinearLayout episodeHeader =
                    (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColor(textColor);
    }

    private void startAndBindService(Intent intent) {
        // start the service and connect to it right away
        // the activity can then be closed and the service will be running
        startService(intent);

        // Once connected, the existing binding is reused and only the controls are refreshed,
        // since the service may now hold a different track index.
        if (!serviceConnected) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // we're already bound, refresh the player controls
            bindPlayerControls();
        }
    }

    /**
     * Adds an entry only if its id is not already in the menu, so one menu never holds the same id
     * twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
        final MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, titleRes);
        }
    }

    /**
     * Starts the shown episode by one of several routes: a local file or asset plays directly, and
     * a remote downloadable item plays from the cache when a copy exists, streams in STREAM mode,
     * or is otherwise queued for download. Each play route stores the seek bar position as the
     * resume point and starts the service with a PLAY intent carrying the track index, player type
     * 2 and SEEK_TO. Example: with the bar dragged to 65000 and no cached copy in STREAM mode, the
     * service is told to stream track trackIndex from 65000.
     */
    private void playEpisode(PlayMode playMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Done only when the service is already bound; the PLAY intent below still goes out when
        // it isn't.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        // start playback
        final AudioItem selected = playlist.getItem(trackIndex);
        if (selected == null) {
            return;
        }
        if (selected.isLocalFile() || selected.isAsset()) {
            final Intent intent =
                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // The bar holds the live position or a restored or user-dragged resume point, so
            // playback starts where the bar shows, and the same value is saved in the cache.
            final int seekPosition = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(selected.uri, seekPosition);
            }

            setStatusIcon(CacheStatus.PLAYING);

            startAndBindService(intent);
        } else if (!selected.isLiveStream() && selected.isDownloadable()) {
            // check if we have the item in the cache yet
            if (audioCacheService == null) {
                // Without the cache service, neither a cached copy nor a download can be checked,
                // so the user is told and nothing starts.
                Toast.makeText(this, R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG).show();
                return;
            } else if (audioCacheService.hasLocalFile(selected.uri)) {
                final Intent intent =
                        new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                final int seekPosition = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress(selected.uri, seekPosition);

                // The label follows what the player is doing with this file right now: STREAMING
                // if it is already streaming it, PLAYING otherwise, since a cached copy exists.
                final CacheStatus cacheStatus;
                if (audioService != null &&
                        isCurrentFile(audioService.getCurrentItem().uri) &&
                        audioService.isStreaming()) {
                    cacheStatus = CacheStatus.STREAMING;
                } else {
                    cacheStatus = CacheStatus.PLAYING;
                }
                setStatusIcon(cacheStatus);

                startAndBindService(intent);
                return;
            } else if (playMode == PlayMode.STREAM) {
                final Intent intent =
                        new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                final int seekPosition = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress(selected.uri, seekPosition);

                // Mirror case: a player already playing this file from a local copy keeps the
                // PLAYING label, and anything else is labeled STREAMING.
                final CacheStatus cacheStatus;
                if (audioService != null &&
                        isCurrentFile(audioService.getCurrentItem().uri) &&
                        audioService.isPlayingLocalFile()) {
                    cacheStatus = CacheStatus.PLAYING;
                } else {
                    cacheStatus = CacheStatus.STREAMING;
                }
                setStatusIcon(cacheStatus);

                startAndBindService(intent);
                return;
            }

            // Reached only outside STREAM mode with no cached copy; a file that is queued,
            // downloading, downloaded or playing is not downloaded again.
            if (!isDownloadable(selected.uri)) {
                return;
            }

            // start download
            final String fromUri = selected.uri;
            if (fromUri == null || fromUri.length() <= 0) {
                return;
            }

            // check whether external storage is available
            if (!StorageUtils.isExternalStorageAvailable()) {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                return;
            }

            // The resume point is saved before the download starts, so restoreProgress can show it
            // when this episode is shown again.
            audioCacheService.setProgress(selected.uri, getSeekPosition());
            // A false result means the download did not start; the user gets a toast and the
            // status text is left unchanged.
            if (!audioCacheService.startDownload(fromUri, true)) {
                Toast.makeText(
                        this,
                        R.string.error_unable_to_start_download,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows exactly one of play or pause and points the tap target of the whole buttons area at
     * the matching action, e.g. while playing, a tap anywhere on it pauses. Views are looked up on
     * first use and kept.
     */
    private void updateControlButtons(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener
                    : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Allows a download for any status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so
     * NONE, CANCELLED, ERROR, STREAMING and PAUSED all permit one; without the cache service it
     * answers false.
     */
    private boolean isDownloadable(String fileName) {
        if (audioCacheService == null)
            return false;
        CacheStatus status = audioCacheService.getStatus(fileName);
        return status != CacheStatus.QUEUED &&
                status != CacheStatus.DOWNLOADING &&
                status != CacheStatus.DOWNLOADED &&
                status != CacheStatus.PLAYING;
    }

    /**
     * Runs the base ad logic, then fills this screen's content banner slot, the same slot onCreate
     * loads on its own.
     */
    @Override
    public final void loadAds() {
        // load the banner ad
        super.loadAds();

        final LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Tapping play uses the mode from preferences and logs one analytics event per tap, whether or
     * not playEpisode actually starts anything.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playEpisode(playMode);


            Analytics.logEvent("Podcast Episode", "Play", "Podcast24927");
        }
    }

    /**
     * Pause goes through pausePlayback, which ignores the tap unless the service holds this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Reacts to the audio service's local broadcasts about state, position, track and errors. It
     * is registered in onStart and unregistered in onStop, so it runs only while the screen is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                final String state =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                final int playerType =
                        intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                final AudioItem serverItem =
                        (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // only care about the android player playing our item
                if (playerType == 2 &&
                        playlist != null && serverItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        serverItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws for anything else.
                    applyPlaybackState(PlaybackState.valueOf(state));

                    // For Playing, the Go to current track entry is refreshed, since the playing
                    // index now equals ours.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoTrackItem();
                        return;
                    }
                } else {
                    // A state change from another player, for another list position or item, or
                    // with no playlist or item, resets this screen to idle: bar at zero, play
                    // button shown, no blinking.
                    resetProgress();
                    updateControlButtons(false);
                    stopBlinking();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are matched by file URI rather than index, then written both to the
                // bar and to the cache, so the saved resume point follows playback even without
                // the poller.
                String filePath =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentFile(filePath)) {
                    final int pos =
                            intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION",
                                    0);
                    // getSeekBar finds the bar if needed; the writes below then use the field it
                    // filled.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filePath, pos);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // nothing to do
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the player to its new track only while it plays our list; a broadcast
                // for the index already shown changes nothing.
                final int newTrackIndex =
                        intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if (isPlaylistActive() && newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Errors are shown only while bound; the broadcast carries no file, so it is not
                // matched against the shown episode.
                if (audioService == null) {
                    return;
                }

                setStatusIcon(CacheStatus.ERROR);
            }
        }
    }

    /**
     * Reacts to the cache service's broadcasts. Apart from LOADED, each branch compares the URI in
     * the intent with the shown episode's path and ignores other files; an empty or missing URI
     * never matches.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // LOADED counts only for the two cache files selected in the connection callback.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") || fileName
                                .equals("Podcast24927_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromFile =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // only care about own messages
                if (fromFile != null && fromFile.length() > 0 &&
                        fromFile.equals(getCurrentFilePath())) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file that was already cached are handled alike: the
                // progress bar is hidden, the menu updated, and DOWNLOADED shown and saved.
                final String fromUri =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // only care about own messages
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFilePath())) {
                    // hide the progress
                    hideDownloadProgress();

                    // update the menu
                    updateMenuItems();

                    // set the icon
                    setStatusIcon(CacheStatus.DOWNLOADED);
                    // saveStatus also stores the live position when this track is the one loaded
                    // in the player.
                    saveStatus(fromUri, CacheStatus.DOWNLOADED);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFilePath())) {
                    setStatusMessage(context
                            .getString(R.string.status_deleted));

                    // The deleted message is temporary: after 4500 ms, i.e. 4.5 seconds, the
                    // runnable below restores a status computed at that moment.
                    Handler handler = Podcast24927_Episode.this.uiHandler;
                    if (handler != null) {
                        // restore the regular status after a while
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Player state wins over the cache: playing or paused shows that
                                // label, otherwise the cache's current status for the file. The
                                // fields are read when the runnable runs, not when it was posted,
                                // and with neither service bound only the menu is refreshed.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusIcon(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusIcon(CacheStatus.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            CacheStatus status =
                                                    audioCacheService
                                                            .getStatus(getCurrentFilePath());
                                            setStatusIcon(status);
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        CacheStatus status = audioCacheService
                                                .getStatus(getCurrentFilePath());
                                        setStatusIcon(status);
                                    }
                                }
                                updateMenuItems();

                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast24927_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFilePath())) {
                    // set the icon
                    setStatusIcon(CacheStatus.CANCELLED);

                    // and menu items
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // show errors only for what we're loading
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFilePath())) {
                    // A non-empty error text is shown inside the error_message template; otherwise
                    // only the generic ERROR label appears.
                    final String errorMessage =
                            intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(
                                R.string.error_message, errorMessage));
                    } else {
                        setStatusIcon(CacheStatus.ERROR);
                    }

                    // and menu items
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String fromFile =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Status changes are keyed by the FILE extra, not FROM_URI as in the other
                // branches; only the shown episode's file counts.
                if (fromFile == null || fromFile.length() <= 0 ||
                        !fromFile.equals(getCurrentFilePath())) {
                    return;
                }

                final String statusStr =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                if (statusStr == null) {
                    return;
                }

                // STATUS must be the exact name of a CacheStatus constant; a missing one returned
                // above, and an unknown one makes valueOf throw.
                final CacheStatus status = CacheStatus.valueOf(statusStr);
                setStatusIcon(status);

                // update the menu
                updateMenuItems();
            }
        }
    }

    /**
     * Reacts to the file downloader's progress, cancel and error broadcasts for the shown episode,
     * driving the status text and the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // update progress only for our item
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFilePath())) {
                    // Byte counts arrive as longs and default to 0 when absent, which sends a
                    // missing total down the unknown-size path below.
                    long progress =
                            intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES",
                                    0);
                    long total =
                            intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // with a known file size the progress bar shows the exact percentage
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(
                                context,
                                progress,
                                total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both counts pass through the same conversion to int units for the
                        // ProgressBar; the bar stays visible while progress is below the total and
                        // hides once they are equal, e.g. on the final update of a completed
                        // download.
                        int progressUnits = TimeFormatter.toProgressUnits(progress);
                        int totalUnits = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null) {
                            downloadProgress =
                                    (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalUnits);
                            downloadProgress.setProgress(progressUnits);
                            downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE
                                    : View.GONE);
                        }
                    } else {
                        // Without a known size, only the downloaded amount is shown and the bar is
                        // left as it was.
                        setStatusMessage(TimeFormatter.formatProgress(context,
                                progress, context
                                        .getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFilePath())) {
                    // set the icon
                    setStatusIcon(CacheStatus.CANCELLED);

                    // handle the progress bar
                    hideDownloadProgress();
                    // and menu items
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // show errors only for what we're loading
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFilePath())) {
                    final String errorMessage =
                            intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(
                                R.string.error_message, errorMessage));
                    } else {
                        setStatusIcon(CacheStatus.ERROR);
                    }

                    // handle the progress bar
                    hideDownloadProgress();
                    // and menu items
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Stores a status for a file in the cache, together with the live player position when the
     * player holds this very track; does nothing without a file name, cache service or playlist.
     */
    private void saveStatus(String fileName, CacheStatus status) {
        if (fileName != null && audioCacheService != null && playlist != null) {
            // -1 stands for no player on this track. In that case only the status is stored and the saved
            // position is left alone.
            final int position = isPlayingThisTrack() ? audioService.getPosition() : -1;
            if (position != -1) {
                audioCacheService.setProgressWithStatus(fileName, position, status);
                return;
            }
            audioCacheService.setStatus(fileName, status);
        }
    }

    /**
     * Maps a player state from a broadcast onto the controls: Playing reattaches the seek bar and
     * restarts polling, Paused blinks the time, Stopped rewinds the bar, and Preparing shows
     * buffering for a remote item. syncPlayerState does the same from the service's current state.
     */
    private void applyPlaybackState(PlaybackState playbackState) {
        updateControlButtons(playbackState == PlaybackState.Playing);

        if (playbackState == PlaybackState.Playing) {
            bindPlayerControls();
            stopBlinking();
            setStatusIcon(resolveCacheStatus(getCurrentFilePath(),
                    CacheStatus.PLAYING));
        } else if (playbackState == PlaybackState.Paused) {
            startBlinking();
            setStatusIcon(CacheStatus.PAUSED);
        } else if (playbackState == PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            setStatusIcon(resolveCacheStatus(getCurrentFilePath(),
                    CacheStatus.STOPPED));
        } else if (playbackState == PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isDownloadable() &&
                        (audioCacheService == null ||
                                !audioCacheService.hasLocalFile(currentItem.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Writes the status label into the status text; STOPPED and READY clear it instead, so an idle
     * episode shows no status.
     */
    private void setStatusIcon(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Makes the playlist item at the given index the shown episode and refreshes every view from
     * it. A null playlist or an index with no item leaves everything unchanged, trackIndex
     * included.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        final AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        this.trackIndex = trackIndex;

        final String title = item.title;
        final String description = item.description;
        // Dates are shown relative to now at minute resolution with abbreviated units and months;
        // a date string the parser can't read is shown as it stands.
        String dateStr = "";
        if (item.date != null && item.date.length() > 0) {
            final Date date = DateParser.parse(item.date);
            final Date now = new Date();
            if (date != null) {
                dateStr =
                        DateUtils.getRelativeTimeSpanString(date.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE |
                                        DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateStr = item.date;
            }
        }

        final TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        final TextView trackText = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The label is one-based: index 0 of a 12-item list is passed to x_of_y as 1 and 12.
            final String xOfY =
                    getString(R.string.x_of_y, this.trackIndex + 1,
                            playlist.size());
            if (trackText != null) {
                trackText.setText(xOfY);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        final TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateStr != null && dateStr.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(dateStr);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        final TextView descriptionText =
                (TextView) findViewById(R.id.description_text);
        // A null description shows the no_description text; an empty one is shown as empty.
        if (descriptionText != null) {
            descriptionText.setText(description == null ?
                    getString(R.string.no_description) : description);
        }

        final TextView artistHeading =
                (TextView) findViewById(R.id.artist_heading);
        final View artistLine = findViewById(R.id.artist_line);
        final TextView artistText = (TextView) findViewById(R.id.artist_text);
        if ("".length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText("");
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

        // The download bar stays visible only while the cache reports DOWNLOADING for this item,
        // so a bar left over from another episode is hidden.
        updateCacheStatus(item.uri);
        if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Item durations are in seconds: the total text uses formatSeconds, and the bar maximum is
        // scaled by 1000, e.g. 1800 becomes 1800000, the scale of the player positions written to
        // the bar. A duration of 0 or less leaves both as they were.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // The saved position is applied before syncPlayerState, which may replace it with the live
        // position or, for a stopped player, reset it to zero.
        restoreProgress(item.uri);

        updateGotoTrackItem();
        updateMenuItems();
        syncPlayerState();

        // The event category includes the parent activity name looked up through podcastId.
        Analytics.logEvent("Podcast (" +
                        AppUtils.getActivityName(this, podcastId) + ")", "Show Track",
                title);
    }

    private boolean isDownloading(String fileName) {
        if (audioCacheService == null)
            return false;
        CacheStatus status = audioCacheService.getStatus(fileName);
        return status == CacheStatus.DOWNLOADING;
    }

    /**
     * Used where a queued download should already offer cancelling, not only a running one.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null)
            return false;
        CacheStatus status = audioCacheService.getStatus(fileName);
        return status == CacheStatus.QUEUED ||
                status == CacheStatus.DOWNLOADING;
    }

    /**
     * Null or empty paths never match, so events can't match the empty path returned when no item
     * is shown.
     */
    private boolean isCurrentFile(String filePath) {
        return (filePath != null && filePath.length() > 0) &&
                filePath.equals(getCurrentFilePath());
    }

    /**
     * An unbound cache yields NONE, which showTrack treats like any non-downloading status.
     */
    private CacheStatus getCacheStatus(String fileName) {
        return audioCacheService != null ?
                audioCacheService.getStatus(fileName) : CacheStatus.NONE;
    }

    private void setStatusMessage(String msg) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    /**
     * Does nothing while the cache is unbound, so the previous status text stays.
     */
    private void updateCacheStatus(String fileName) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(fileName);
            setStatusIcon(status);
        }
    }

    /**
     * Shows the saved resume point for a file; without a cache service the bar is left untouched.
     */
    private void restoreProgress(String fileName) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileName);
            // Zero or missing progress resets the bar to the start.
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                resetProgress();
            }
        }
    }

    private void setTotalTimeText(String formatDuration) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(formatDuration);
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /**
     * Lazy accessor; callers test its result and then use the field it fills.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * isPlaylistActive asks whether the service holds our list, isCurrentTrack whether our list's
     * current index is the shown track, and isPlayingThisTrack whether the service's own
     * trackIndex on our list is the shown track. Example: the service playing index 3 of our list
     * while index 5 is shown gives true for the first and false for the last.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlayingThisTrack() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    /**
     * Pauses only when the service holds our list at the shown track. The PAUSED status is stored
     * in the cache before the PAUSE intent goes out through startService, and the buttons change
     * when the state broadcast arrives.
     */
    private void pausePlayback() {
        boolean curPlaylistItem = isPlayingThisTrack();
        if (audioService == null || playlist == null || !curPlaylistItem) {
            return;
        }

        // mark the current track as paused
        if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentFilePath(),
                    CacheStatus.PAUSED);
        }

        final Intent pauseService =
                new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
        startService(pauseService);
    }

    /**
     * Returns 0 when the bar can't be found, so playback then starts at the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Returns the shown item's URI, or an empty string when there is none; receivers and menus
     * compare against this value.
     */
    private String getCurrentFilePath() {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }

        return "";
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress =
                    (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows Go to current track only when our list is in the service and its current track differs
     * from the shown one; the menu is invalidated only on an actual change.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean v = gotoTrackItem.isVisible();
            boolean vNew =
                    audioService != null && trackIndex != -1 &&
                            isPlaylistActive() && !isCurrentTrack();
            if (v != vNew) {
                gotoTrackItem.setVisible(vNew);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility for the shown episode and invalidates the
     * menu once, only if some entry changed. Without the cache service or a playlist, all three
     * are hidden.
     */
    private void updateMenuItems() {
        boolean update = false;

        if (audioCacheService != null && playlist != null) {
            String fileName = getCurrentFilePath();
            AudioItem item = playlist.getItem(trackIndex);

            // Download and cancel apply only to downloadable items without a local copy; delete
            // needs the opposite, a downloadable item with a local copy.
            final boolean downloadable =
                    item != null &&
                            item.isDownloadable() &&
                            !audioCacheService.hasLocalFile(fileName);

            if (downloadItem != null) {
                // update the download menu item
                boolean v = downloadItem.isVisible();
                boolean vNew =
                        downloadable && isDownloadable(fileName);
                if (v != vNew) {
                    downloadItem.setVisible(vNew);
                    update = true;
                }
            }
            if (cancelDownloadItem != null) {
                // update the cancel download menu item
                boolean v = cancelDownloadItem.isVisible();
                boolean vNew =
                        downloadable && isDownloading(fileName);
                if (v != vNew) {
                    cancelDownloadItem.setVisible(vNew);
                    update = true;
                }
            }
            if (deleteItem != null) {
                // update the delete menu item
                boolean v = deleteItem.isVisible();
                boolean vNew =
                        item != null && item.isDownloadable() &&
                                audioCacheService
                                        .hasLocalFile(getCurrentFilePath());
                if (v != vNew) {
                    deleteItem.setVisible(vNew);
                    update = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                update = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                update = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                update = true;
            }
        }

        if (update) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Reads the player's state straight from the service rather than from a broadcast; showTrack
     * calls it last, so a newly shown episode matches what the player is doing.
     */
    private void syncPlayerState() {
        if (audioService == null) {
            return;
        }
        updateControlButtons(audioService.isPlaying());

        // update our position bar and status text based on the audio
        // service state
        final PlaybackState playbackState = audioService.getState();
        if (playbackState == PlaybackState.Playing) {
            bindPlayerControls();
            stopBlinking();
            setStatusIcon(resolveCacheStatus(getCurrentFilePath(), CacheStatus.PLAYING));
        } else if (playbackState == PlaybackState.Paused) {
            startBlinking();
            setStatusIcon(CacheStatus.PAUSED);
        } else if (playbackState == PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            setStatusIcon(resolveCacheStatus(getCurrentFilePath(), CacheStatus.STOPPED));
        } else if (playbackState == PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isDownloadable()) {
                    boolean inCache = false;
                    if (audioCacheService != null) {
                        if (audioCacheService.hasLocalFile(currentItem.uri)) {
                            inCache = true;
                        }
                    }
                    if (!inCache) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }

    }

    /**
     * Fills the seekBar field directly, as getSeekBar does.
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

    /**
     * Attaches the seek bar to the player. When the service is prepared on the shown track, the
     * bar takes the player's duration and position and the poller starts; otherwise the saved
     * resume point is shown. Called on connect, on start, on Playing, and from
     * startAndBindService.
     */
    private void bindPlayerControls() {
        // The bar is always looked up again here rather than lazily; a missing bar or service ends
        // the method before any listener is set.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null) {
            return;
        }

        boolean curPlaylist =
                playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
        boolean curPlaylistItem =
                curPlaylist && audioService.trackIndex == trackIndex;

        // This maximum comes from the player and replaces the item-based one set by showTrack.
        if (audioService.isPrepared() && curPlaylistItem) {
            // attach the seekbar
            seekBar.setMax(audioService.getDuration());

            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTimeText(
                        TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();

            setTotalTimeText(duration > 0 ?
                    TimeFormatter.format(duration) : "0:00");

            // update the position bar
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {

            final AudioItem item =
                    playlist != null ?
                            playlist.getItem(trackIndex) : null;

            if (audioCacheService != null && item != null) {
                // adjust progress
                int progress = audioCacheService.getProgress(item.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(
                            TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // setup the seek event
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only user drags act. The player seeks only when it holds the shown track, but the
            // time text and saved progress always follow, so dragging on an idle episode sets
            // where playEpisode will later start.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (!fromUser || audioService == null) {
                    return;
                }

                boolean curPlaylist =
                        playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
                boolean curPlaylistItem =
                        curPlaylist &&
                                audioService.trackIndex == trackIndex;

                if (curPlaylistItem) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
                if (audioCacheService != null) {
                    audioCacheService
                            .setProgress(getCurrentFilePath(), progress);
                }
            }
        });

        // enable the appropriate button
        updateControlButtons(audioService.isPlaying() && curPlaylistItem);

    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * The blinker is stopped only once the time view exists; the view is then forced visible,
     * since a stopped blink may have left it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // close the activity
        finish();
        // execute standard back
        super.onBackPressed();
    }

    /**
     * Handles context entries 11 to 19, added in onCreateContextMenu. Entries that break out of
     * the switch, namely download-and-play with an item present and both play entries, also log a
     * play analytics event; the rest return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11: // download and play
                if (playlist != null) {
                    final AudioItem audioItem =
                            playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this pending intent distinct from earlier
                        // ones; it goes with the download request as its autoplay intent.
                        final int requestCode = RequestCodes.next();
                        PendingIntent pi =
                                Podcast24927.buildPlayPendingIntent(
                                        this, playlist, trackIndex, audioItem.title,
                                        requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(
                                    getCurrentFilePath(), false, true, pi);
                        } else {
                            // Unbound fallback: the same request goes to the cache service as a
                            // DOWNLOAD intent with the autoplay extras.
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    getCurrentFilePath());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;

            case 12: // download
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFilePath(),
                            false);
                } else {
                    intent =
                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancel has no intent fallback; while the cache service is unbound, the choice does
            // nothing.
            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }
                return true;

            case 14: // stream
                playEpisode(PlayMode.STREAM);
                break;
            case 15: // play
                playEpisode(playMode);
                break;

            case 16: // pause
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;

            case 17: // stop
                if (isPlaylistActive()) {
                    final Intent stopService =
                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                                    getApplicationContext(), AudioService.class);
                    startService(stopService);
                }
                return true;

            // Rewind resets the player and the saved progress of the playlist's current item,
            // which may differ from the shown one; the bar moves only when the player holds the
            // shown track.
            case 18: // rewind
                if (isPlaylistActive()) {
                    // rewind the track to the beginning.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem plItem = playlist.getCurrentItem();
                        if (plItem != null) {
                            audioCacheService.setProgress(plItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case 19: // delete
                if (audioCacheService != null) {
                    audioCacheService
                            .deleteItem(getCurrentFilePath());
                } else {
                    intent =
                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilePath());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        Analytics.logEvent("Podcast Episode", "Play", "Podcast24927");
        return true;
    }

    /**
     * Sets up what lives as long as the instance: it inflates the controls, wires play and pause
     * taps and long-press menus, resolves podcastId and restores trackIndex. Services and
     * receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // obtain a local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set the title
        setActivityTitle(R.string.Podcast24927_activity_title);

        // Inflate the main controls from the ViewStub
        final ViewStub controlsStub =
                (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(NO_ID) lets the inflated layout keep its own root id instead of taking the
        // stub's; if inflation yields nothing, the stub is hidden.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID); // keep the control ids
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons area opens the menu built in
            // onCreateContextMenu.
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

        if (podcastId == -1) {
            podcastId =
                    AppUtils
                            .getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24927");
        }

        // The restored index is shown later by onStart, which calls showTrack for any index other
        // than -1 once a playlist is loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            // parse any intent query
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex =
                        intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24927_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // load the banner ad
        final LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Text and icon tint start from the toolbar theme; applyThemeColors may later override
        // them with explicit colors.
        applyThemeColor(-1);
    }

    /**
     * Builds the long-press menu from the episode's cache and player state. Without the cache
     * service or a playlist, only the header title is set. A remote downloadable item with no
     * local copy is offered download, cancel, stream, pause and stop as they apply; any other item
     * is offered play, pause and stop. Rewind and delete are considered last in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }
        final AudioItem item = playlist.getItem(trackIndex);
        final boolean downloadable =
                item != null &&
                        item.isDownloadable() &&
                        !audioCacheService.hasLocalFile(getCurrentFilePath());
        if (downloadable) {
            // check whether the file is in the cache already
            if (canDownload && isDownloadable(getCurrentFilePath())) {
                addMenuItem(menu, 11,
                        R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12,
                        R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFilePath())) {
                addMenuItem(menu, 13,
                        R.string.audio_context_menu_cancel_download);
            }

            String fileName = getCurrentFilePath();
            CacheStatus status;
            // Stream is offered only while the file is not already streaming, downloading,
            // downloaded, playing or paused; status is assigned inside the condition and reused by
            // the tests after it.
            boolean showPlayback =
                    audioCacheService != null &&
                            (status = audioCacheService.getStatus(fileName)) != CacheStatus.STREAMING &&
                            status != CacheStatus.DOWNLOADING &&
                            status != CacheStatus.DOWNLOADED &&
                            status != CacheStatus.PLAYING &&
                            status != CacheStatus.PAUSED;

            if (showPlayback) {
                addMenuItem(menu, 14,
                        R.string.audio_context_menu_stream);
            }
            if (isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16,
                        R.string.audio_context_menu_pause);
            }
            if (isPlayingThisTrack() &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17,
                        R.string.audio_context_menu_stop);
            }
        } else {// playing local file
            // isPlayingThisTrack is false when the service is unbound, so this test passes and
            // play is always offered in this branch.
            if (audioService == null) {
                if ((!isPlayingThisTrack() || !audioService.isPlaying())) {
                    addMenuItem(menu, 15,
                            R.string.audio_context_menu_play);
                }
            } else {// local file but audioService is available
                if ((!isPlayingThisTrack() || !audioService.isPlaying())) {
                    addMenuItem(menu, 15,
                            R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16,
                            R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind appears once the bar is past the start; the field is read as it is, without a
        // lookup.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18,
                    R.string.audio_context_menu_rewind);

        }

        // audioCacheService is non-null here, since the early return above covered null.
        if (audioCacheService.hasLocalFile(getCurrentFilePath())) {
            addMenuItem(menu, 19,
                    R.string.audio_context_menu_delete);
        }
    }

    /**
     * Inflates the options menu and keeps references to the entries whose visibility changes at
     * run time; onPrepareOptionsMenu and updateMenuItems toggle them later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove share menu item
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Ends the blink timer so it no longer touches the time view after the activity is gone.
     */
    @Override
    public void onDestroy() {
        blinker.stop();
        super.onDestroy();
    }

    /**
     * For a reused instance, setIntent makes the new extras visible to later getIntent calls, the
     * playlist is replaced only when the manager has one, and a missing TRACK_INDEX or -1 keeps
     * the shown episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        setIntent(intent);
        Playlist playlist =
                Podcast24927_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            this.playlist = playlist;
        }
        // parse any intent query
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1) {
            showTrack(trackIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Jumps the screen to the playlist's current index; -1 means the list has no current
            // track.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                intent =
                        new Intent(Podcast24927_Episode.this,
                                PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Download and delete use the bound service when available and otherwise send the
            // equivalent intent to AudioCacheService.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFilePath(),
                            false);
                } else {
                    intent =
                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService
                            .deleteItem(getCurrentFilePath());
                } else {
                    intent =
                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFilePath());
                    startService(intent);
                }
                return true;

            // Stop goes out as a STOP intent only while the service holds our list; the controls
            // follow through the state broadcast.
            case R.id.stop:
                if (isPlaylistActive()) {
                    final Intent stopService =
                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                                    getApplicationContext(), AudioService.class);
                    startService(stopService);
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    // rewind the track to the beginning.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem plItem = playlist.getCurrentItem();
                        if (plItem != null) {
                            audioCacheService.setProgress(plItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // Builds the shared text from the title, an optional parenthesis of artist, album and
            // short date joined by commas, and the URI; e.g. title Ep, artist A and album B give
            // Ep (A, B) followed by the URI. A date that can't be parsed is left out. Without a
            // playlist, the activity title is shared instead.
            case R.id.share: {
                String msg = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String text = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist =
                                artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            text += " (";
                            if (hasArtist) {
                                text += artist;
                                if (hasAlbum) {
                                    text += ", " + album;
                                }
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        text +=
                                                ", " +
                                                        DateUtils.formatDateTime(this,
                                                                parsedDate.getTime(),
                                                                DateUtils.FORMAT_SHOW_DATE |
                                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                text += album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        text +=
                                                ", " +
                                                        DateUtils.formatDateTime(this,
                                                                parsedDate.getTime(),
                                                                DateUtils.FORMAT_SHOW_DATE |
                                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    text +=
                                            DateUtils.formatDateTime(this,
                                                    parsedDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            text += ")";
                        }
                        msg = text + " " + audioItem.uri;
                    }
                    title = msg;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(
                        Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, title));

                startActivity(intent);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Sets each visibility outright every time the menu is shown, and the download entries also
     * depend on canDownload; cancel shows for queued downloads as well as running ones.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // show/hide the Go to Current Track menu depending on the playlist
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean curPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                final int trackIndex = playlist.getCurrentIndex();

                // Go to current track shows when our list is in the service and its current index
                // is set and differs from the shown one, e.g. current 2 while showing 4.
                gotoTrackItem
                        .setVisible(curPlaylist &&
                                trackIndex != -1 &&
                                trackIndex != this.trackIndex);

            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // enable them depending on whether the current media file is already
        // cached
        if (canDownload && audioCacheService != null && playlist != null) {
            String fileName = getCurrentFilePath();
            AudioItem item = playlist.getItem(trackIndex);

            final boolean downloadable =
                    item != null &&
                            item.isDownloadable() &&
                            !audioCacheService.hasLocalFile(fileName);

            if (downloadItem != null) {
                downloadItem
                        .setVisible(downloadable && isDownloadable(fileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem
                        .setVisible(downloadable && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() &&
                        audioCacheService.hasLocalFile(getCurrentFilePath()));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The index is saved under Track, the key onCreate reads back.
        super.onSaveInstanceState(outState);
        // save the track index
        outState.putInt("Track", trackIndex);
    }

    /**
     * Brings the screen up: it shows a track, reads the play mode, binds both services and
     * registers the receivers. The bind flags and null receiver fields keep each binding and
     * registration to one per start and stop cycle. The closing bindPlayerControls returns early
     * until the audio service connects, and onServiceConnected then calls it again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // parse any intent query
        if (playlist == null) {
            playlist = Podcast24927_PlaylistManager.getCurrentPlaylist();
        }
        // A kept trackIndex, from a previous start or from saved state, wins over the intent's
        // TRACK_INDEX.
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex =
                            intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // get the current play mode
        playMode = PodcastPreferences.getPlayMode(this);

        // bind the service
        if (!serviceConnected && !serviceBindRequested) {
            // The audio service is only bound here, with BIND_AUTO_CREATE creating it for the
            // binding; startService is called only in startAndBindService when playback begins.
            serviceBindRequested = true;

            Intent intent =
                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                            getApplicationContext(), AudioService.class);
            // specify the android player
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;

            final Intent intent =
                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                            getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it stays running after onStop
            // unbinds; BIND_IMPORTANT raises the importance of this binding.
            startService(intent);
            bindService(
                    intent,
                    audioCacheConnection,
                    Context.BIND_AUTO_CREATE
                            | Context.BIND_IMPORTANT);
        } else if (cacheConnected && audioCacheService != null) {
            // Already bound: the same two cache calls as in the connection callback are repeated.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24927_cache.dat");
        }

        if (audioServiceReceiver == null) {
            // register the broadcast receiver
            IntentFilter filter =
                    new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            // A broadcast matches only if it carries no category or only this one, as IntentFilter
            // requires each intent category to be listed.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                    new Podcast24927_Episode.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            // register the broadcast receiver
            IntentFilter filter =
                    new IntentFilter(
                            "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver =
                    new Podcast24927_Episode.FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver,
                        filter);
            }
        }

        if (audioCacheReceiver == null) {
            // register the broadcast receiver
            IntentFilter filter =
                    new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver =
                    new Podcast24927_Episode.AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // connect the player controls with the audio service
        bindPlayerControls();
    }

    /**
     * Saves the cache through requestSaveCache while the reference is still set, then unbinds both
     * services, resets the bind flags for the next onStart, unregisters all receivers and drops
     * two cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this,
                audioCacheService);

        // unbind the audioService
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheConnected) {
            unbindService(audioCacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // unregister receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Only statusText and seekBar are cleared, so the next start finds them again; the other
        // cached views keep their references.
        statusText = null;
        seekBar = null;
    }
}
