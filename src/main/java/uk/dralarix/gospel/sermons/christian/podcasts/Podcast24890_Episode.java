/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download,
 * delete or share it. It keeps the screen in step with a bound playback service and a bound
 * audio-cache service. onStart loads the playlist from Podcast24890_PlaylistManager, picks the
 * track to show, binds both services and registers three local broadcast receivers. onStop saves
 * the cache, unbinds and unregisters them, so the service references are only usable between those
 * two calls. Every handler shares the playlist, the shown trackIndex and the two service
 * references, and ignores broadcasts whose uri or index does not match the shown track before
 * touching the UI.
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
 * Every change of the shown episode goes through showTrack, which accepts an index only when the
 * playlist has an item there and then refreshes texts, seek bar, menu items and playback controls
 * in one pass.
 */
public class Podcast24890_Episode extends AndromoActivity {
    /**
     * Index of this podcast among the app's activities, resolved once in onCreate from the podcast
     * class name and used only to build the analytics category in showTrack; -1 means not yet
     * resolved.
     */
    int podcastSlot = -1;
    /**
     * Index of the shown episode in playlist, -1 until showTrack accepts one. It is saved under
     * the key "Track" and compared with the service's trackIndex to decide whether live playback
     * belongs to this screen.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true the share item is pinned
     * to the action bar with an icon.
     */
    private boolean shareEnabled = true;
    /**
     * Static, so its value is shared by every instance; it gates the download entries of the
     * context menu and all three download-related options items.
     */
    private static boolean downloadEnabled = true;
    /**
     * Chooses what a plain play click does with a downloadable item that has no local copy: STREAM
     * streams it, any other mode starts a download. It is reloaded from preferences on every
     * onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Used only to post the delayed status restore after a deletion broadcast; it runs on the
     * thread that created the activity.
     */
    private final Handler handler = new Handler();
    private int backgroundColor;
    /**
     * Tint for the play and pause icons and the time, status, track and date texts. applyColors
     * overwrites it unless the toolbar theme attribute cannot be resolved, in which case this
     * starting value is used.
     */
    private int toolbarColor = 0xdfffffff;

    /**
     * Visibility the blink runnable applies on its next tick; flipped after each tick.
     */
    private boolean blinkVisible;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private MenuItem goToCurrentItem;
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;
    private TextView totalTimeText, currentTimeText, statusText;
    private ProgressBar downloadProgress;

    /**
     * servicePendingBind is set as soon as bindService is called, so onStart and startAudioIntent
     * do not bind a second time before onServiceConnected arrives; onStop clears both flags only
     * when a connection was made.
     */
    private boolean serviceConnected, servicePendingBind;
    private AudioService audioService;
    private View buttonsView;
    private ImageButton playButton, pauseButton;
    /**
     * Kept as fields so updatePlayPauseButtons can swap the same two instances onto the buttons
     * container without allocating new listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Same pending/bound pair as for the playback service, but for the cache service connection.
     */
    private boolean cacheBound, cacheBindPending;
    private AudioCacheService audioCache;

    /**
     * May be replaced by the service's own instance when both describe the same playlist, so
     * current-index changes made by the service are seen here directly.
     */
    private Playlist playlist;
    /**
     * Static and shared by all instances; its isAllowed answer decides shouldShowAds.
     */
    private static AndromoActivity.AdGate sharedHelper = new AndromoActivity.AdGate();
    private SeekBar seekBar;

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Uses the preferred play mode; the analytics event is logged whether or not playTrack
            // actually starts anything.
            playTrack(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24890");
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // pausePlayback itself checks that the service is on this track, so a stray click
            // while another track plays does nothing.
            pausePlayback();
        }
    }

    // Toggles the current time text while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view may not have been looked up yet, so the tick is skipped rather than
            // touching null. Starting from false, the first tick hides the text and the next shows
            // it, so the time flashes while paused.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar. It reposts itself only while the
     * service reports playing, so pausing or stopping ends the loop and refreshPlaybackUi starts
     * it again.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if ((seekBar != null) && (audioService != null)) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // The bar moves only when the service holds this playlist and this exact
                    // track, yet the loop keeps running for other tracks while playing, so it
                    // resumes updating if the service returns to this one.
                    boolean playingThisTrack = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
                    if (playingThisTrack) {
                        int currentPosition = audioService.getPosition();
                        // Non-positive positions are treated as the start: a position of 0 or -1
                        // shows progress 0 and "0:00".
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormatter.format(currentPosition));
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
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's serviceRef can yield null; the connection is then left unmarked and no
            // UI is refreshed.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The service may already be gone
            if (audioService == null) return;

            serviceConnected = true;

            // Runs before the playlist reconciliation below, so the track comparison uses this
            // screen's own playlist object.
            refreshPlaybackUi();

            // Three cases: an empty or missing service playlist gets ours with player type 2; an
            // equal playlist replaces ours with the service's instance; a different playlist is
            // replaced only when it is not Preparing, Playing or Paused.
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    // Load a playlist into the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // The service playlist is for this podcast; show current item
                        playlist = serviceList;
                    } else {
                        // Take over the service unless it is busy with its own playlist
                        AudioService.PlaybackState state = serviceList.playbackState;
                        if ((state != AudioService.PlaybackState.Preparing) && (state != AudioService.PlaybackState.Playing) && (state != AudioService.PlaybackState.Paused)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Rebuilds the options menu so the go-to-current item reflects the playlist just
                // reconciled.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // Blinks only when the playlist's current index is the shown track, the
                    // service is Paused and both hold the same item; e.g. current index 3,
                    // trackIndex 3, state Paused and matching items start the blink.
                    boolean trackPausedByUser = (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused);
                    if (trackPausedByUser) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // There is no current selected podcast; take over the service's playlist if it belongs here
                Playlist serviceList = audioService.getPlaylist();
                // With no playlist of its own, the screen adopts the service's list only if it is
                // non-empty, has player type 2, and either names this activity class exactly or
                // its owner name is contained in the class name; then the list's current index is
                // shown.
                if ((serviceList != null) && (serviceList.size() > 0) && (audioService.getPlayerType() == 2)) {
                    String thisClassName = Podcast24890_Episode.this.getClass().getName();
                    if (thisClassName.equals(serviceList.activityClassName) || thisClassName.contains(serviceList.ownerName)) {
                        playlist = serviceList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The pending-bind flag is left unchanged here; only onStop resets it.
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * Called when there is a change in connection state with the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // cacheBound is set even when the reference comes back null, so onStart will not try
            // to bind again while this connection exists.
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            if (audioCache != null) {
                // Load the cache files
                audioCache.selectCache("audio_cache.dat");
                // The same select-then-loadAndMerge pair runs again in onStart when the cache is
                // already bound.
                audioCache.loadAndMerge("Podcast24890_cache.dat");

                // Shows the shown item's cached status, and restores its stored position only when
                // the service is not on this track; otherwise the service's live position from
                // refreshPlaybackUi is kept.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        boolean trackBeingPlayed = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
                        if (!trackBeingPlayed) {
                            updateProgressFor(item.uri);
                        }
                    }
                    // Cache contents decide the download, cancel and delete items, so they are
                    // recomputed once the cache is available.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Sends the command with startService so the service keeps running after unbinding, then binds
     * on first use. With an existing connection it only refreshes the UI so the seek bar follows
     * the new playback.
     */
    private void startAudioIntent(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            servicePendingBind = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Monitor playback of this file
            refreshPlaybackUi();
        }
    }

    /**
     * Does nothing unless trackIndex is valid. A bound service first receives the playlist with
     * autoplay on. Assets and local files play directly; live streams get no further action here;
     * downloadable items play the cached copy if present, else stream in STREAM mode or start a
     * download.
     */
    private void playTrack(PlayMode mode) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isAsset() || item.isLocalFile()) {
                    // Pass the item directly to the service
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // Each play route passes the seek bar position as SEEK_TO and stores it as the
                    // item's cache progress, so playback starts where the bar sits; 0 when the bar
                    // is absent.
                    int seekTo = getSeekProgress();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                    if (audioCache != null) {
                        audioCache.setProgress(item.uri, seekTo);
                    }

                    // The PLAYING label is shown at once, before the service confirms any state
                    // change.
                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                    startAudioIntent(intent);
                } else if (!item.isLiveStream()) {
                    if (item.isDownloadable()) {
                        // Use a locally-stored copy if there is one, else stream or download depending on preference
                        if (audioCache != null) {
                            boolean inCache = audioCache.hasLocalFile(item.uri);
                            if (inCache) {
                                // Start playing local file in audio service
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekProgress();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                                audioCache.setProgress(item.uri, seekTo);

                                // STREAMING is shown only if the service already holds this file
                                // and reports streaming; otherwise PLAYING, since the data comes
                                // from the local copy.
                                boolean streaming = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                                updateStatusText(streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                startAudioIntent(intent);
                            } else {
                                // Not in cache
                                if (mode == PlayMode.STREAM) {
                                    // Start streaming the file
                                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                    int seekTo = getSeekProgress();
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                                    audioCache.setProgress(item.uri, seekTo);

                                    // The reverse choice of the cached branch: PLAYING only if the
                                    // service is already playing this file from a local copy,
                                    // otherwise STREAMING.
                                    boolean playing = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();
                                    updateStatusText(playing ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                    startAudioIntent(intent);
                                } else {
                                    // Download
                                    if (isDownloadable(item.uri)) {
                                        String fromUri = item.uri;
                                        if ((fromUri != null) && (fromUri.length() > 0)) {
                                            boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
                                            if (externalStorageAvailable) {
                                                // The current seek position is stored before the
                                                // download starts, keeping the bar's position tied
                                                // to the uri in the cache.
                                                audioCache.setProgress(item.uri, getSeekProgress());

                                                // Passes true as the second argument, whereas the
                                                // menu download actions pass false; a false return
                                                // shows an error toast.
                                                boolean downloading = audioCache.startDownload(fromUri, true);
                                                if (!downloading) {
                                                    // Show message on failure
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
                            // Downloadable items need the bound cache to pick a route, so without
                            // it only a toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only when the service holds this playlist and this track. The cache is marked PAUSED
     * before the PAUSE command is sent.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)) {
            boolean playingThisTrack = isServicePlayingThisTrack();
            if (playingThisTrack) {
                if (audioCache != null) {
                    audioCache.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
                }

                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Views are looked up lazily and kept. Exactly one of the two buttons is visible, and the
     * container's click listener matches it, so tapping anywhere on the container toggles
     * playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isPlayingThisPlaylist() {
        return  (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the shown track; no service is involved.
     */
    private boolean isCurrentTrackSelected() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * False without a bound cache. Otherwise any status except QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING allows a download, for example NONE, CANCELLED or ERROR.
     */
    private boolean isDownloadable(String uri) {
        if (audioCache == null) return false;

        CacheItem.CacheStatus status = audioCache.getStatus(uri);
        return (status != CacheItem.CacheStatus.QUEUED) &&
                (status != CacheItem.CacheStatus.DOWNLOADING) &&
                (status != CacheItem.CacheStatus.DOWNLOADED) &&
                (status != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Used to offer the cancel entry in the context menu and the options menu; false without a
     * cache.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCache == null) return false;

        CacheItem.CacheStatus status = audioCache.getStatus(uri);
        return (status == CacheItem.CacheStatus.QUEUED) ||
                (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    private boolean isDownloading(String uri) {
        if (audioCache == null) return false;

        return audioCache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Despite the name, this only compares playlist and track index; it is true while paused or
     * stopped too, so callers check isPlaying or isPaused separately.
     */
    private boolean isServicePlayingThisTrack() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.trackIndex == trackIndex));
    }

    /**
     * A null or empty uri never matches, so an empty getCurrentFileUri result cannot match a
     * broadcast with an empty file extra.
     */
    private boolean isCurrentFile(String currentUri) {
        return (currentUri != null) && (currentUri.length() > 0) && currentUri.equals(getCurrentFileUri());
    }

    /**
     * NONE stands in for every status while the cache is unbound.
     */
    private CacheItem.CacheStatus getCacheStatus(String fromUri) {
        if (audioCache != null) {
            return audioCache.getStatus(fromUri);
        } else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * NONE falls back to the given default. With no cache and default PLAYING, PLAYING is shown;
     * with a cache reporting DOWNLOADED, DOWNLOADED is shown instead.
     */
    private CacheItem.CacheStatus cacheStatusOrDefault(String uri, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus result = (audioCache != null) ? audioCache.getStatus(uri) : CacheItem.CacheStatus.NONE;
        if (result == CacheItem.CacheStatus.NONE) {
            result = defaultStatus;
        }
        return result;
    }

    /**
     * Writes free text such as errors or progress, unlike updateStatusText, which writes a status
     * label.
     */
    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the text; every other status shows its label.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            boolean nullText = (status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY);
            statusText.setText(nullText ? "" : status.getLabel(this));
        }
    }

    /**
     * Looked up once and kept; if the layout has no such view the text is silently dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }

    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Callers pass the
     * result to the cache and compare it with broadcast uris.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Does nothing while the cache is unbound, so the previous status text stays.
     */
    private void updateCacheStatus(String fromUri) {
        if (audioCache != null) {
            CacheItem.CacheStatus status = audioCache.getStatus(fromUri);
            updateStatusText(status);
        }
    }

    /**
     * Only positive stored positions are applied. A stored 0 resets the seek bar to the start.
     */
    private void updateProgressFor(String fromUri) {
        // A missing seek bar also falls through to resetProgress, which still resets the time
        // text.
        if (audioCache != null) {
            int progress = audioCache.getProgress(fromUri);
            if ((progress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Returns 0 when the seek bar is absent, which makes playback start from the beginning.
     */
    private int getSeekProgress() {
        int result = 0;
        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }
        return result;
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Starting a task that is already running is left to BlinkTimer.
     */
    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Only runs once the time view exists; visibility is restored because a blink tick may have
     * left the text hidden.
     */
    private void stopBlink() {
        if ((blinkTask != null) && (currentTimeText != null)) {
            blinkTask.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looked up lazily and kept, like the other views used by the receivers.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * An index with no item leaves trackIndex and every view unchanged. Otherwise trackIndex is
     * set first, because all later helpers read it.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                // A parsed date is shown relative to now with abbreviated units and months; an
                // unparsable string is shown as-is; a null or empty date hides the date view.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackView = (TextView) findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (playlist != null)) {
                    // Indexes are zero-based, so index 0 in a 5-item playlist passes 1 and 5 to
                    // the x_of_y string.
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if ((dateText != null) && (dateText.length() > 0)) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no-description placeholder; an empty one is
                    // shown as empty text.
                    descriptionView.setText((description == null) ? getString(R.string.no_description) : description);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // The download bar is hidden unless the cache reports this item as DOWNLOADING;
                // progress broadcasts make it visible again.
                updateCacheStatus(item.uri);
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Duration is in seconds and the seek bar works in milliseconds, so 90 seconds
                // gives a max of 90000. The product fits an int only up to 2,147,483 seconds; with
                // zero duration the previous max stays.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Runs after the new max is set, because SeekBar clamps progress to its max and a
                // smaller earlier max would cut off the stored position.
                updateProgressFor(item.uri);

                updateGotoItem();
                updateMenuItems();
                syncPlaybackState();

                // The category includes the podcast activity's name and the label is the episode
                // title.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastSlot) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Visible only when the service plays this playlist but its current track differs from the
     * shown one. The menu is invalidated only on an actual change, to avoid redundant rebuilds.
     */
    private void updateGotoItem() {
        if (goToCurrentItem != null) {
            boolean alreadyVisible = goToCurrentItem.isVisible();
            boolean newVisibility = (audioService != null) && (trackIndex != -1) && isPlayingThisPlaylist() && !isCurrentTrackSelected();
            if (alreadyVisible != newVisibility) {
                goToCurrentItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Prevents a second item with the same id when the menu already holds one.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleResId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, titleResId);
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache and invalidates the menu
     * only if one changed. Without a cache or playlist it hides all three.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if ((audioCache != null) && (playlist != null)) {
            String uri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // downloadable means an item the playlist marks downloadable that has no local copy
            // yet; cancel here requires DOWNLOADING, while onPrepareOptionsMenu also accepts
            // QUEUED.
            boolean downloadable = (item != null) && item.isDownloadable() && !audioCache.hasLocalFile(uri);
            if (downloadItem != null) {
                boolean oldVisibility = downloadItem.isVisible();
                boolean newVisibility = downloadable && isDownloadable(uri);
                if (oldVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisibility = cancelDownloadItem.isVisible();
                boolean newVisibility = downloadable && isDownloading(uri);
                if (oldVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisibility = deleteItem.isVisible();
                boolean newVisibility = (item != null) && item.isDownloadable() && audioCache.hasLocalFile(getCurrentFileUri());
                if (oldVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    changed = true;
                }
            }
        } else {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies the service's current state to the buttons, blink and status text. It mirrors the
     * state-change broadcast handling so a newly shown track matches the service at once.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                refreshPlaybackUi();

                stopBlink();
                String fromUri = getCurrentFileUri();
                // The cache status wins over PLAYING when known, so a downloaded file being played
                // shows DOWNLOADED.
                updateStatusText(cacheStatusOrDefault(fromUri, CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                updateStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                String fromUri = getCurrentFileUri();
                updateStatusText(cacheStatusOrDefault(fromUri, CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The buffering message appears only when data must come over the network:
                        // a downloadable item with no local copy or no bound cache.
                        boolean buffering = item.isDownloadable() && ((audioCache == null) || !audioCache.hasLocalFile(item.uri));
                        if (buffering) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on every call instead of reusing the field, because onStop
     * clears it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean serviceTrackMatches = ((playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    (audioService.trackIndex == trackIndex);

            // With a prepared service on this track, max, position and total time come from the
            // service and the once-a-second updater is started if it is playing.
            if (audioService.isPrepared() && serviceTrackMatches) {
                seekBar.setMax(audioService.getDuration());

                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                this.setTotalTimeText((duration > 0) ? TimeFormatter.format(duration) : "0:00");

                boolean playing = audioService.isPlaying();
                if (playing) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Otherwise the stored cache position is shown, but the max set by showTrack is
                // left as it is. Without a cache or item the bar goes to 0 and the time text is
                // unchanged.
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((audioCache != null) && (item != null)) {
                    int progress = audioCache.getProgress(item.uri);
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

            // Replaced on every refresh. Only user drags act: they seek the service when it is on
            // this track and always store the position in the cache, so a later play starts there.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        boolean playingThisTrack = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
                        if (playingThisTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));

                        if (audioCache != null) {
                            audioCache.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Shows pause only when the service is playing and on this track.
            boolean playing = audioService.isPlaying() && serviceTrackMatches;
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Also resets the time text when the seek bar cannot be found.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A text color of -1 takes the toolbar theme's text color; if the theme attribute resolves to
     * 0 the previous toolbarColor is used. Icons use SRC_IN, so only their shape keeps and all
     * pixels take the color.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            // Take the color from the toolbar theme
            int titleThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (titleThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, titleThemeId));
                toolbarColor = textColor;
            }
        } else {
            toolbarColor = textColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
    }

    /**
     * A background of -1 leaves both layout backgrounds alone; the text color is applied in every
     * case.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.backgroundColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyColors(textColor);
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
        return getString(R.string.Podcast24890_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The ad decision is delegated to the static shared helper with the key "none".
        return sharedHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        // In addition to the base class's ads, a banner is loaded into the content ad layout.
        super.loadAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    /**
     * The ids match those added in onCreateContextMenu. Actions that need the cache fall back to
     * an explicit intent to AudioCacheService when it is not bound, except cancel, which then does
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // A fresh request code keeps this PendingIntent distinct from earlier ones
                        // for other tracks, since PendingIntents with equal intents and codes are
                        // otherwise reused.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast24890.buildPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);
                        if (audioCache != null) {
                            // The pending intent is handed to the cache so playback can start when
                            // the download completes.
                            audioCache.startDownloadWithAutoplay(getCurrentFileUri(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast24890");
                    }
                }
                return true;
            case 12:
                // Download
                if (audioCache != null) {
                    audioCache.startDownload(getCurrentFileUri(), false);
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Cancel download
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 14:
                // Stream
                playTrack(PlayMode.STREAM);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24890");
                return true;
            case 15:
                // Play
                playTrack(playMode);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24890");
                return true;
            case 16:
                // Pause
                if (isServicePlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            case 18:
                // Rewind
                if (isPlayingThisPlaylist()) {
                    // The service is rewound, but the cache progress reset uses the playlist's
                    // current item and the seek bar reset only happens when the service is on the
                    // shown track.
                    audioService.seekTo(0);

                    if ((audioCache != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        boolean serviceMatchesTrack = isServicePlayingThisTrack();
                        if (serviceMatchesTrack) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                }
                return true;
            case 19:
                // Delete
                if (audioCache != null) {
                    audioCache.deleteItem(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls, context menus, podcast slot and theme colors. The playlist is normally
     * loaded later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24890_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            // With the id set to -1 the inflated layout keeps the id from its own layout file.
            musicControlsStub.setInflatedId(-1);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering makes a long press on the play, pause or buttons views open the menu
            // built in onCreateContextMenu.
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

        if (podcastSlot == -1) {
            podcastSlot = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24890");
        }

        if (savedInstanceState != null) {
            // The restored index is shown once onStart has loaded the playlist, because onStart
            // shows this.trackIndex when it is not -1.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int i = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24890_PlaylistManager.getCurrentPlaylist();
                showTrack(i);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyColors take the text color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Entries depend on cache and service state. Without a bound cache or a playlist only the
     * header is set. Items are added through addMenuItemIfAbsent so ids are never duplicated.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCache != null) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                boolean downloadable = (item != null) && item.isDownloadable() && !audioCache.hasLocalFile(getCurrentFileUri());

                // The first branch covers downloadable items without a local copy; the else branch
                // covers everything else, including items already in the cache.
                if (downloadable) {
                    boolean enabled = downloadEnabled && isDownloadable(getCurrentFileUri());
                    if (enabled) {
                        addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                    }

                    boolean cancelEnabled = isQueuedOrDownloading(getCurrentFileUri());
                    if (cancelEnabled) {
                        addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered only when the status is not STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING or PAUSED.
                    boolean streamingEnabled = false;
                    if (audioCache != null) {
                        CacheItem.CacheStatus status = audioCache.getStatus(getCurrentFileUri());
                        boolean streaming = status == CacheItem.CacheStatus.STREAMING;
                        // We can't stream again if streaming/downloading/downloaded/playing/paused
                        boolean unstreamable = streaming || (status == CacheItem.CacheStatus.DOWNLOADING) ||
                                (status == CacheItem.CacheStatus.DOWNLOADED) || (status == CacheItem.CacheStatus.PLAYING) ||
                                (status == CacheItem.CacheStatus.PAUSED);
                        streamingEnabled = !unstreamable;
                    }

                    if (streamingEnabled) {
                        addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                    }

                    boolean isItemPlaying = isServicePlayingThisTrack();
                    if (isItemPlaying && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }

                    boolean isTrackActive = isServicePlayingThisTrack();
                    if (isTrackActive && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // With no service, isServicePlayingThisTrack is false, so isPlaying is never
                    // called and play is always offered.
                    if (audioService == null) {
                        boolean isItemPlaying = isServicePlayingThisTrack() && audioService.isPlaying();
                        if (!isItemPlaying) {
                            addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        boolean isItemPlaying = isServicePlayingThisTrack() && audioService.isPlaying();
                        if (!isItemPlaying) {
                            addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                        }

                        isItemPlaying = isServicePlayingThisTrack() && audioService.isPlaying();
                        if (isItemPlaying) {
                            addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                        }

                        boolean isTrackActive = isServicePlayingThisTrack();
                        if (isTrackActive && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }

                // Rewind is offered only when the seek bar is past the start.
                if (seekBar != null) {
                    int progress = seekBar.getProgress();
                    if (progress > 0) {
                        addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered whenever a local copy exists, in both branches.
                boolean cached = audioCache.hasLocalFile(getCurrentFileUri());
                if (cached) {
                    addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so later updates can toggle
     * them without a rebuild.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }


        // The result comes from the base class's createOptionsMenu with the same inflater and
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The blink task is stopped so it does not keep firing after the activity is gone.
        blinkTask.stop();
        super.onDestroy();
    }

    /**
     * The playlist is replaced only when the manager has one; a missing TRACK_INDEX extra keeps
     * the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist list = Podcast24890_PlaylistManager.getCurrentPlaylist();
            if (list != null) {
                this.playlist = list;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

    }

    /**
     * Download, cancel and delete act on the shown track's uri; stop and rewind act only when the
     * service holds this playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.download:
                if (audioCache != null) {
                    audioCache.startDownload(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.stop:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // For title "Ep", artist "A", empty album and a parsable date, the text is "Ep (A,
            // <date>) " plus the uri. When only a date is present and it does not parse, the
            // parentheses stay empty.
            case R.id.share:
                String shareText = "";
                String title = this.getTitle().toString();

                if (playlist != null) {
                    AudioItem shownItem = playlist.getItem(trackIndex);
                    if (shownItem != null) {
                        String itemTitle = shownItem.title;
                        String artist = shownItem.artist;
                        String album = shownItem.album;
                        String date = shownItem.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);

                        if (hasArtist || hasAlbum || hasDate) {
                            itemTitle = itemTitle + " (";
                            if (hasArtist) {
                                itemTitle = itemTitle + artist;

                                if (hasAlbum) {
                                    itemTitle = itemTitle + ", " + album;
                                }

                                if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else {
                                if (hasAlbum) {
                                    itemTitle = itemTitle + album;

                                    if (hasDate) {
                                        Date dt = DateParser.parse(date);
                                        if (dt != null) {
                                            itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        itemTitle = itemTitle + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            itemTitle = itemTitle + ")";
                        }

                        itemTitle = itemTitle + " ";
                        shareText = itemTitle + shownItem.uri;
                    }
                    // With a playlist but no item at trackIndex, shareText is still empty, so the
                    // empty string replaces the activity title.
                    title = shareText;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                startActivity(shareIntent);
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    // A current index of -1 means the playlist has no current track; a toast
                    // explains instead.
                    if (current != -1) {
                        showTrack(current);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);

                    if ((audioCache != null) && (playlist != null)) {
                        AudioItem playlistCurrentItem = playlist.getCurrentItem();
                        if (playlistCurrentItem != null) {
                            audioCache.setProgress(playlistCurrentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        boolean serviceMatchesTrack = isServicePlayingThisTrack();
                        if (serviceMatchesTrack) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes visibility on every preparation, unlike updateMenuItems, which only invalidates
     * on change. Download items also require downloadEnabled, and cancel accepts both QUEUED and
     * DOWNLOADING.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentItem != null) {
            boolean visible;
            if ((playlist != null) && (audioService != null)) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean isCurrent = currentTrack == trackIndex;

                visible = thisPlaylist && (currentTrack != -1) && !isCurrent;
                goToCurrentItem.setVisible(visible);
            } else {
                visible = false;
                goToCurrentItem.setVisible(visible);
            }
        }

        if (downloadEnabled && (audioCache != null) && (playlist != null)) {
            String fromUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null) && item.isDownloadable() && !audioCache.hasLocalFile(fromUri);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(fromUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fromUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isDownloadable() && audioCache.hasLocalFile(getCurrentFileUri()));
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
        super.onSaveInstanceState(outState);

        // Save the current track in the UI
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist if needed, shows a track, reloads the play mode, binds both services and
     * registers receivers, then refreshes the playback UI. Each step is guarded so repeated starts
     * do not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast24890_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int trackIndex = -1;
            // A track already shown or restored takes precedence over the TRACK_INDEX extra of the
            // launching intent.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                // Show the selected track if any
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // Bind the audio service
        if (!serviceConnected && !servicePendingBind) {
            servicePendingBind = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind cache service
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (audioCache != null)) {
            // Load the cache files
            audioCache.selectCache("audio_cache.dat");
            audioCache.loadAndMerge("Podcast24890_cache.dat");
        }

        // Register service event receivers
        if (audioReceiver == null) {
            // All three receivers use the local broadcast manager, so only broadcasts sent inside
            // this app reach them.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register downloader events
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Runs once more at the end; if the service is not yet connected it does nothing, and
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs before audioCache is cleared below, so the save request gets the bound instance
        // when there is one.
        AudioCacheService.requestSaveCache(this, audioCache);

        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            servicePendingBind = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCache = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        statusText = null;

        this.seekBar = null;
    }

    /**
     * Handles cache events for the shown uri only; events for other uris are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    boolean updateUI = filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast24890_cache.dat");
                    if (updateUI) {
                        // Refresh UI
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileUri())) {

                        hideDownloadProgress();
                        updateMenuItems();
                        updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        if ((fromUri != null) && (audioCache != null) && (playlist != null)) {
                            // Get the progress if any
                            int progress = -1;
                            if (isServicePlayingThisTrack()) {
                                progress = audioService.getPosition();
                            }

                            if (progress != -1) {
                                audioCache.setProgressWithStatus(fromUri, progress, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // The deleted message stays for 4.5 seconds, then the status is rebuilt
                        // from the service state, or from the cache when the service is idle or
                        // unbound.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if (audioCache != null) {
                                                updateStatusText(audioCache.getStatus(getCurrentFileUri()));
                                            }
                                        }
                                    } else {
                                        if (audioCache != null) {
                                            updateStatusText(audioCache.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast24890_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusString != null) {
                            // The STATUS extra must be the exact name of a CacheStatus constant;
                            // any other non-null string makes valueOf throw
                            // IllegalArgumentException.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);

                            updateStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader progress, cancel and error events for the shown uri, updating the status
     * text, the download bar and the menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUri()))) {
                    long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // A known total gives a determinate bar; an unknown total of 0 only shows the
                    // byte count.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int progressBytes = TimeFormatter.toProgressUnits(progress);
                        int totalBytes = TimeFormatter.toProgressUnits(total);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalBytes);
                            downloadProgress.setProgress(progressBytes);
                            // The bar is visible while the converted progress is below the total
                            // and hidden once they are equal, for example 500 of 1000 units
                            // visible, 1000 of 1000 hidden.
                            downloadProgress.setVisibility(progressBytes < totalBytes ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows playback service events: state changes, position updates, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // Applies the state only for player type 2 when the broadcast item is the
                // playlist's current item and that item is the shown track. The state name must
                // match a PlaybackState constant, since valueOf throws on anything else.
                if ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    // Update the controls for the new state of this track
                    AudioService.PlaybackState trackState = AudioService.PlaybackState.valueOf(stateName);
                    if (trackState == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();

                        stopBlink();
                        String fromUri = getCurrentFileUri();
                        updateStatusText(cacheStatusOrDefault(fromUri, CacheItem.CacheStatus.PLAYING));
                    } else if (trackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (trackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();

                        String fromUri = getCurrentFileUri();
                        updateStatusText(cacheStatusOrDefault(fromUri, CacheItem.CacheStatus.STOPPED));
                    } else if (trackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                boolean buffering = item.isDownloadable() && ((audioCache == null) || !audioCache.hasLocalFile(item.uri));
                                if (buffering) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        // Make sure current menu items are displayed correctly
                        updateGotoItem();
                    }
                } else {
                    // Any other state change, including ones from other player types or tracks,
                    // resets the bar, shows play and stops blinking.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // The file extra must equal the shown uri; the new position moves the bar and is
                // stored in the cache.
                if (isCurrentFile(fromUri)) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    if (audioCache != null) {
                        audioCache.setProgress(fromUri, seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now-playing text
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track only when it plays this playlist
                // and the index differs from the shown one.
                if (isPlayingThisPlaylist() && index != trackIndex) {
                    showTrack(index);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }
}
