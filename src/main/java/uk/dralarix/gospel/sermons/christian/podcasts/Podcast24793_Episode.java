/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download, delete
 * or share it. In onStart the activity binds to the audio playback service and the audio cache
 * service, and onStop unbinds them; each binding callback refreshes the screen once its service
 * arrives. Three local broadcast receivers, registered in onStart and dropped in onStop, carry
 * playback state, seek position and download progress into the seek bar, status text, play/pause
 * buttons and menu items. The shown episode is always playlist item trackIndex, and most helpers
 * tolerate either service being null, because broadcasts and callbacks can come before a binding
 * completes or after it ends.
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
 * Episode screen of podcast 24793: playback controls, download cache handling and sharing.
 */
public class Podcast24793_Episode extends AndromoActivity {

    /**
     * Static, so it is shared by every instance of this screen; it gates the download entries in
     * both the context menu and onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Consulted only by shouldShowAds to decide whether ads may be shown.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    // Audio service connection
    private AudioService audioService;
    /**
     * Becomes true only when onServiceConnected receives a live service, and is cleared in onStop
     * and on disconnect.
     */
    private boolean audioConnected;
    /**
     * Set just before bindService so that onStart and startAudioService do not issue a second bind
     * while the first one is still pending; onStop clears it together with audioConnected.
     */
    private boolean audioBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    // Cache management
    private AudioCacheService audioCacheService;
    /**
     * Set in the cache connection callback even when the binder's reference is empty, so onStop
     * still unbinds.
     */
    private boolean cacheBound;
    /**
     * Set before the cache bind call so that repeated onStart calls do not bind twice while a
     * connection is pending; onStop clears it.
     */
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Flipped by the blink task on each tick so that the current-time text alternates between
     * shown and hidden.
     */
    private boolean titleVisible;
    /**
     * Background colour last applied to the control and header bars by applyThemeColors.
     */
    private int headerColor;
    private LocalBroadcastManager broadcastManager;

    // Playlist management
    private Playlist playlist;
    /**
     * Stays -1 until onCreate resolves it from the activity list; loadTrack uses it to label its
     * analytics event.
     */
    int podcastId = -1;
    /**
     * -1 means no episode is loaded. Only loadTrack assigns it, and only when the playlist has an
     * item at that index; it is saved across recreation under the key "Track".
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item entirely.
     */
    private boolean shareEnabled = true;
    /**
     * Replaced in onStart by the user's preference; it decides whether pressing play on an
     * uncached remote episode streams it or starts a download.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Used only to delay the status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    // UI components
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * ARGB tint for the buttons and text; it is kept whenever applyColors cannot resolve a toolbar
     * colour.
     */
    private int textColor = 0xdfffffff;

    /**
     * setPlayPauseVisibility attaches one of these two listeners to the buttons container, so a
     * tap anywhere on the container does whatever the visible button would do.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * A NONE status, or no bound cache service, yields the fallback. Example: for a file the cache
     * has never seen, a fallback of PLAYING gives PLAYING; for a file the cache reports as
     * DOWNLOADED, the result is DOWNLOADED whatever the fallback.
     */
    private CacheItem.CacheStatus getCacheState(String fileUri, CacheItem.CacheStatus statusIfNotCached) {
        CacheItem.CacheStatus status = audioCacheService != null ?
                audioCacheService.getStatus(fileUri) : CacheItem.CacheStatus.NONE;
        return status == CacheItem.CacheStatus.NONE ? statusIfNotCached : status;
    }

    /**
     * A colour of -1 asks for the toolbar theme's text colour. If the theme has no toolbar
     * attribute, the resolve returns 0 and textColor keeps its earlier value. The play and pause
     * images and five text views are then tinted, and any view that the current layout lacks is
     * skipped.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarAttr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, ThemeUtils.resolveAttribute(this, toolbarAttr)));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView tv;
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(textColor);
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) tv.setTextColor(textColor);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(textColor);
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) tv.setTextColor(textColor);
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) tv.setTextColor(textColor);
    }

    /**
     * Starting the service before binding lets playback outlive the binding. When the service is
     * not yet bound, the seek bar is set up later by onServiceConnected; when it is already bound,
     * the bar is set up at once.
     */
    private void startAudioService(Intent startServiceIntent) {
        startService(startServiceIntent);
        if (!audioConnected) {
            audioBindRequested = true;
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Adding only when the id is absent keeps an entry from appearing twice if the same id is
     * offered more than once while the menu is built.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the status line, and every other status shows its label. The view is
     * looked up again after onStop has dropped the cached reference.
     */
    private void setStatusText(CacheItem.CacheStatus cacheStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            switch (cacheStatus) {
                case STOPPED:
                case READY:
                    statusText.setText("");
                    break;
                default:
                    statusText.setText(cacheStatus.getLabel(this));
                    break;
            }
        }
    }

    /**
     * Chooses one of four paths for the shown episode. A local file or bundled asset plays at
     * once. A downloadable, non-live remote file plays from the cache when a local copy exists;
     * otherwise it streams when mode is STREAM, or else a download is started. Live streams and
     * non-downloadable remote items take no action, and nothing happens when trackIndex is outside
     * the playlist.
     */
    private void playEpisode(PlayMode mode) {
        // Giving the service this playlist before the play intent is sent makes the TRACK_INDEX
        // extra refer to an item in the same list.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Player type 2 is also sent as the PLAYER_TYPE extra and is checked by the state
                // receiver and by onServiceConnected, so that they recognise playback started from
                // this kind of screen.
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    // Play local file
                    Intent startServiceIntent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    startServiceIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    startServiceIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // Playback starts where the seek bar stands, which restoreSavedPosition may
                    // have set from the cache, and the same position is stored back so it survives
                    // a restart of the screen.
                    int position = getSeekPosition();
                    startServiceIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, position);
                    }

                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    // Starts the service with the play intent, and binds to it if this screen is
                    // not yet connected.
                    startAudioService(startServiceIntent);
                } else if (!item.isLiveStream() && item.isDownloadable()) {
                    // All remote paths need the cache service, to look up local copies, store
                    // progress and start downloads; without it the user is only told the cache
                    // cannot be reached.
                    if (audioCacheService != null) {
                        // check cache
                        if (audioCacheService.hasLocalFile(item.uri)) {
                            // Play from cache
                            Intent startServiceIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            startServiceIntent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            startServiceIntent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            startServiceIntent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.uri, position);

                            // Determine text to show in status
                            CacheItem.CacheStatus newCacheStatus = CacheItem.CacheStatus.PLAYING;
                            // If the service is already on this file and still streaming it, the
                            // label says streaming even though a cached copy now exists.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                if (audioService.isStreaming()) {
                                    newCacheStatus = CacheItem.CacheStatus.STREAMING;
                                }
                            }
                            setStatusText(newCacheStatus);
                            startAudioService(startServiceIntent);
                        } else if (mode == PlayMode.STREAM) {
                            Intent startServiceIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            startServiceIntent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            startServiceIntent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            startServiceIntent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.uri, position);

                            // Determine status message to show
                            CacheItem.CacheStatus newCacheStatus = CacheItem.CacheStatus.STREAMING;
                            // If the service is already playing this file from a local copy, the
                            // label says playing instead.
                            if (audioService != null && isCurrentFile(audioService
                                    .getCurrentItem().uri)) {
                                if (audioService.isPlayingLocalFile()) {
                                    newCacheStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            }
                            setStatusText(newCacheStatus);
                            startAudioService(startServiceIntent);
                        } else { // start download
                            // isDownloadable rejects files that are queued, downloading,
                            // downloaded or playing, so repeated taps do not start a second
                            // download of the same file.
                            if (isDownloadable(item.uri)) {
                                String fileUri = item.uri;
                                if (fileUri != null && fileUri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // Stores the current seek position before the download
                                        // starts, so playback can resume from it once the file is
                                        // cached.
                                        audioCacheService.setProgress(item.uri,
                                                getSeekPosition());

                                        // A false return is reported to the user in a toast;
                                        // nothing else changes.
                                        if (!audioCacheService.startDownload(
                                                fileUri, true)) {
                                            Toast.makeText(Podcast24793_Episode.this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(Podcast24793_Episode.this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(Podcast24793_Episode.this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible at a time. The container's tap listener
     * is switched in step, so the container pauses while the pause button shows and plays
     * otherwise.
     */
    private void setPlayPauseVisibility(boolean showPause) {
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
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE,
     * CANCELLED and ERROR all allow a new download. It is false whenever the cache service is not
     * bound.
     */
    private boolean isDownloadable(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
        return (status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Shows playlist item track and makes it the current episode. When there is no playlist or no
     * item at that index, nothing changes, including trackIndex. The steps fill the title,
     * position, date and description texts, then refresh the cache status, download bar, durations
     * and saved position, and finally the menus and the play/pause state.
     */
    private void loadTrack(int track) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                trackIndex = track;
                String title = item.title;
                String description = item.description;
                String dateFormatted = "";
                // A parseable date is shown relative to now, abbreviated and at minute resolution,
                // such as a few days ago; an unparseable one is shown as its raw text, and an
                // empty one hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (date != null) {
                        CharSequence cs = DateUtils.getRelativeTimeSpanString(
                                date.getTime(), currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateFormatted = cs.toString();
                    } else {
                        dateFormatted = item.date;
                    }
                }

                TextView tt = (TextView) findViewById(R.id.title_text);
                if (tt != null) {
                    tt.setText(title);
                }

                // Update track index
                TextView tkt = (TextView) findViewById(R.id.track_text);
                String trackText = "";
                if (trackIndex != -1 && playlist != null) {
                    // The index is shown 1-based: trackIndex 0 in a 12-item playlist is formatted
                    // with 1 and 12.
                    trackText = getString(R.string.x_of_y, trackIndex + 1,
                            playlist.size());
                    if (tkt != null) {
                        tkt.setText(trackText);
                        tkt.setVisibility(View.VISIBLE);
                    }
                } else if (tkt != null) {
                    tkt.setVisibility(View.GONE);
                }

                TextView dt = (TextView) findViewById(R.id.date_text);
                if (dateFormatted != null && dateFormatted.length() > 0) {
                    if (dt != null) {
                        dt.setText(dateFormatted);
                        dt.setVisibility(View.VISIBLE);
                    }
                } else if (dt != null) {
                    dt.setVisibility(View.GONE);
                }

                TextView dtt = (TextView) findViewById(R.id.description_text);
                if (dtt != null) {
                    // Only a null description is replaced by the placeholder text; an empty one is
                    // shown as empty.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    dtt.setText(description);
                }

                // Update artist
                TextView aht = (TextView) findViewById(R.id.artist_heading);
                View ll = findViewById(R.id.artist_line);

                TextView at = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (aht != null) {
                        aht.setVisibility(View.VISIBLE);
                    }
                    if (ll != null) {
                        ll.setVisibility(View.VISIBLE);
                    }
                    if (at != null) {
                        at.setText(artist);
                        at.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (aht != null) {
                        aht.setVisibility(View.GONE);
                    }
                    if (ll != null) {
                        ll.setVisibility(View.GONE);
                    }
                    if (at != null) {
                        at.setVisibility(View.GONE);
                    }
                }

                // Status comes from the cache, so it is left as it was until the cache service is
                // bound; the cache connection callback refreshes it.
                updateCacheStatus(item.uri);

                // Hide download bar if necessary
                if (getFileCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Update Time
                if (item.duration > 0) {
                    String time = TimeFormatter.formatSeconds(item.duration);
                    setTotalTimeText(time);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Restore last play position
                restoreSavedPosition(item.uri);

                // The menu and play/pause updates come last so that they see the new trackIndex.
                updateGoToTrackItem();
                updateMenuItems();
                syncPlaybackState();

                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(
                        this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True only for DOWNLOADING; QUEUED does not count here.
     */
    private boolean isDownloading(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
        return (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Used where a queued download should also be cancellable.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
        return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * A null or empty URI never matches, so a broadcast without a file cannot match when
     * getCurrentFileUri returns an empty string because nothing is loaded.
     */
    private boolean isCurrentFile(String fileUri) {
        return (fileUri != null && fileUri.length() > 0 && fileUri
                .equals(getCurrentFileUri()));
    }

    /**
     * Unlike getCacheState, there is no fallback; without a cache service the result is NONE.
     */
    private CacheItem.CacheStatus getFileCacheState(String fileUri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fileUri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Writes free text into the status line, such as download progress or an error message,
     * bypassing the status labels.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void updateCacheStatus(String fileUri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
            setStatusText(cacheStatus);
        }
    }

    /**
     * Without a cache service nothing changes. A saved position above 0 moves the bar and time
     * text there; 0 or less resets both to the start.
     */
    private void restoreSavedPosition(String fileUri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(fileUri);
            // A saved position of 0 or less resets the bar to the start.
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                resetProgress();
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    private void setCurrentTimeText(String currentPosition) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(currentPosition);
        }
    }

    /**
     * Looks the bar up lazily because onStop drops the cached reference.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the bound service is playing from a playlist that isSamePlaylist matches with this
     * screen's playlist.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the displayed episode; after
     * onServiceConnected adopts the service's playlist object, that index follows playback.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && (playlist.getCurrentIndex() == trackIndex));
    }

    /**
     * Checks only that the service is on this playlist and on this track; it does not look at
     * whether the service is playing, paused or stopped.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    /**
     * Pausing only applies when the service is on the displayed episode. The cache status is set
     * to PAUSED before the PAUSE action is sent, so the status read back later reflects the pause.
     */
    private void pausePlayback() {
        boolean isCurrentPlaylist = (audioService != null && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist()));
        boolean isCorrectTrack = (isCurrentPlaylist && audioService.trackIndex == trackIndex);
        if (isCorrectTrack && audioService != null) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(),
                        CacheItem.CacheStatus.PAUSED);
            }
            Intent stopServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
                    null, getApplicationContext(), AudioService.class);
            startService(stopServiceIntent);
        }
    }

    /**
     * Returns 0 when there is no seek bar.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * Returns an empty string rather than null when there is no playlist or no item at trackIndex,
     * so callers can call equals and length on it safely.
     */
    private String getCurrentFileUri() {
        String fileUri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                fileUri = item.uri;
            }
        }
        return fileUri;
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
     * The item shows only when the service is bound, an episode is loaded, the service is on this
     * playlist and the displayed episode is not the playlist's current one. The menu is
     * invalidated only when the visibility actually changes.
     */
    private void updateGoToTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean currentlyVisible = goToCurrentTrackItem.isVisible();
            boolean makeVisible = (audioService != null && trackIndex != -1
                    && isPlaylistActive() && !isCurrentTrack());
            if (currentlyVisible != makeVisible) {
                goToCurrentTrackItem.setVisible(makeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Each item's desired visibility is compared with its current one, and the menu is invalidated
     * once, only if something changed. Download shows for a downloadable, uncached file whose
     * status allows a new download; cancel shows for an uncached file that is DOWNLOADING; delete
     * shows for a downloadable file that has a local copy. Without a cache service or a playlist,
     * all three are hidden.
     */
    private void updateMenuItems() {
        boolean updated = false;
        if (audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isApplicable = (item != null && item.isDownloadable() && !audioCacheService
                    .hasLocalFile(fileUri));
            if (downloadItem != null) {
                boolean stateNeedsChanging = (downloadItem.isVisible() != (isApplicable && isDownloadable(fileUri)));
                if (stateNeedsChanging) {
                    downloadItem.setVisible(isApplicable && isDownloadable(fileUri));
                    updated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean stateNeedsChanging = (cancelDownloadItem.isVisible() != (isApplicable && isDownloading(fileUri)));
                if (stateNeedsChanging) {
                    cancelDownloadItem.setVisible(isApplicable && isDownloading(fileUri));
                    updated = true;
                }
            }
            if (deleteItem != null) {
                boolean stateNeedsChanging = (deleteItem.isVisible() != (item != null && item.isDownloadable() && audioCacheService
                        .hasLocalFile(getCurrentFileUri())));
                if (stateNeedsChanging) {
                    deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri()));
                    updated = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    updated = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    updated = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    updated = true;
                }
            }
        }
        if (updated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies the service's current state to the screen, using the same branches as the
     * state-change broadcast, so the screen is correct even if broadcasts were sent while it was
     * stopped.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            setPlayPauseVisibility(audioService.isPlaying());
            AudioService.PlaybackState playbackState = audioService
                    .getState();
            CacheItem.CacheStatus cacheStatus;
            if (playbackState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                // startProgressUpdates starts the blink timer on the time text; the seek bar
                // itself is advanced by progressUpdater, which setupSeekBar posts.
                startProgressUpdates();
                cacheStatus = getCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                setStatusText(cacheStatus);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                stopProgressUpdates();
                cacheStatus = CacheItem.CacheStatus.PAUSED;
                setStatusText(cacheStatus);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startProgressUpdates();
                cacheStatus = getCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                setStatusText(cacheStatus);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                startProgressUpdates();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        // Buffering text is shown only for a remote downloadable file with no
                        // local copy; local playback prepares without it.
                        if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) {
                            // Show buffering
                            String statusMessage = getString(R.string.buffering);
                            setStatusMessage(statusMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks the bar up lazily because onStop drops the cached reference.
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
     * Always looks the seek bar up again, then does nothing more unless the bar exists and the
     * audio service is bound. If the service is prepared and on this episode, the bar takes the
     * service's duration and position and, while playing, a one-second progress update is
     * scheduled. Otherwise the bar shows the position saved in the cache for this episode. The
     * user-drag listener and the button state are set in both cases.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentPlaylist = (playlist != null && playlist
                    .isSamePlaylist(audioService.getPlaylist()));
            boolean isCorrectTrack = (isCurrentPlaylist && audioService.trackIndex == trackIndex);
            if (audioService.isPrepared() && isCorrectTrack) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                int position = audioService.getPosition();
                String text = "0:00";
                if (position > 0) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(text);
                duration = audioService.getDuration();
                text = "0:00";
                // A duration of 0 or less shows 0:00 rather than formatting a meaningless value.
                if (duration > 0) {
                    text = TimeFormatter.format(duration);
                }
                setTotalTimeText(text);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Has position been saved for current playing track?
                AudioItem item;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                String text = "0:00";
                // Without a cache service or an item, the bar goes to 0 but the time text is left
                // as it was.
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(text);
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only when it is on this episode, but
                    // the time text and saved progress are always updated, so a later play of
                    // another episode starts from the dragged position via getSeekPosition.
                    if (fromUser && audioService != null) {
                        boolean isCurrentPlaylist = ((playlist != null) && playlist
                                .isSamePlaylist(audioService.getPlaylist()));
                        boolean isCorrectTrack = (isCurrentPlaylist && audioService.trackIndex == trackIndex);
                        if (isCorrectTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }
            });
            // Shows pause only when the service is playing the displayed episode; playback of
            // another track leaves the play button showing.
            setPlayPauseVisibility(audioService.isPlaying() && isCorrectTrack);
        }
    }

    /**
     * Runs once a second while the service is playing, and reposts itself only while it is still
     * playing, so a pause gives one last update and then the chain ends. The bar is moved only
     * while the service is on the displayed episode.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentPlaylist = (playlist != null && playlist
                        .isSamePlaylist(audioService.getPlaylist()));
                boolean isCorrectTrack = (isCurrentPlaylist && audioService.trackIndex == trackIndex);
                if (isCorrectTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Run again in one second while playback continues
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Receives the bound audio service and reconciles playlists with it. When this screen has a
     * playlist, the service either receives it, is adopted, or is left alone, depending on whether
     * its own playlist is empty, the same, or busy. When this screen has none yet, it takes the
     * service's playlist if playback was started from this screen.
     */
    private ServiceConnection audioServiceConnection  = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; if that reference is empty the
            // callback returns with audioConnected still false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) return;
            audioConnected = true;
            setupSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by this screen's playlist.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's playlist object makes getCurrentIndex on this screen
                    // follow the track the service is really on.
                    playlist = servicePlaylist;
                } else {
                    // If playback hasn't started, check to see if it's safe to change
                    if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // set playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Rebuilds the options menu now that go-to-track and the other items can be judged
                // against the service.
                supportInvalidateOptionsMenu();

				// When the service is paused on the displayed episode, the blink timer is stopped.
				if (audioService != null && (playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused)) {
					AudioItem item = playlist.getCurrentItem();
                    // The service is paused on this track
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						stopProgressUpdates();
					}
				}
			} else {
                // No playlist yet: adopt the service's playlist if it was started from here
                Playlist servicePlaylist = audioService.getPlaylist();
                // Player type 2 and a matching activity class or owner name identify a playlist
                // that this screen started, so its current track is loaded here.
                if (servicePlaylist != null && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String className = getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName)
                            || className.contains(servicePlaylist.ownerName)) {
                        // play list was started from here
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
            // The service reference is cleared so that helpers treat it as unbound until a new
            // connection arrives.
            audioConnected = false;
            audioService = null;
        }
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cacheBound is set even when the reference is empty, so that onStop still unbinds.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache first and then loads and merges this podcast's own
                // cache file into it, the same two calls that onStart repeats when already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24793_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        boolean isCurrentTrack = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex;
                        // A saved position is restored only when the service is not on this
                        // episode; otherwise setupSeekBar has already shown the service's live
                        // position.
                        if (!isCurrentTrack) {
                            restoreSavedPosition(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

	/**
	 * Handles broadcasts from the audio service about state, seek position, track changes and
	 * errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem serviceItem = intent
						.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				// The broadcast concerns this screen only when the player type is 2, the service's
				// item is the playlist's current item and that item is the one displayed.
				boolean isCorrectTrack = (playerType == 2
						&& playlist != null
						&& serviceItem != null
						&& playlist.getCurrentIndex() == trackIndex && serviceItem
						.isSameAs(playlist.getCurrentItem()));
				if (isCorrectTrack) {
					// The STATE extra must be the name of a PlaybackState constant, because
					// Enum.valueOf throws for any other text, including null.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState
							.valueOf(state);
					setPlayPauseVisibility(playbackState == AudioService.PlaybackState.Playing);
                    CacheItem.CacheStatus cacheStatus;
					if (playbackState == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						startProgressUpdates();
                        cacheStatus = getCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
						setStatusText(cacheStatus);
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopProgressUpdates();
                        cacheStatus = CacheItem.CacheStatus.PAUSED;
						setStatusText(cacheStatus);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startProgressUpdates();
                        cacheStatus = getCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
						setStatusText(cacheStatus);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						startProgressUpdates();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isDownloadable()) {
								if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) {
									// Show buffering
									String statusMessage = getString(R.string.buffering);
									setStatusMessage(statusMessage);
								}
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGoToTrackItem();
					}
				} else {
					// For playback of any other track, the screen shows play at position 0.
					resetProgress();
					setPlayPauseVisibility(false);
					startProgressUpdates();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are matched by file URI, so they apply even if playback was
				// started from another screen.
				String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				boolean isCorrectFile = isCurrentFile(fileUri);
				if (isCorrectFile) {
					int position = intent.getIntExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					if (audioCacheService != null) {
						// The position is stored so that it can be restored later by
						// restoreSavedPosition or getSeekPosition.
						audioCacheService.setProgress(fileUri, position);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Now-playing text is not shown on this screen
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				int track = intent.getIntExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track only when the service is on this
				// playlist and the track actually differs.
				if (track != trackIndex && isPlaylistActive()) {
					loadTrack(track);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				// The error label is shown only while bound to the service.
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Shows progress, cancellation and errors of the downloader for the displayed episode only;
	 * broadcasts for other files are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent.getStringExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
					long progress = intent.getLongExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra(
							"uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					// With a known total, the text shows bytes of total and the bar is filled in
					// the units returned by toProgressUnits; the bar hides once downloaded reaches
					// total. With an unknown total of 0, only the bytes so far are shown and the
					// bar is left as it was.
					if (total > 0) {
						String statusMessage = TimeFormatter
								.formatProgress(context, progress, total, 
										context.getString(R.string.downloading_x_of_y_bytesize));

						setStatusMessage(statusMessage);

						int downloaded = TimeFormatter.toProgressUnits(progress);
						int downloadTotal = TimeFormatter.toProgressUnits(total);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(downloadTotal);
							downloadProgress.setProgress(downloaded);
							downloadProgress.setVisibility(downloaded >= downloadTotal ? View.GONE
									: View.VISIBLE);
						}
					} else {
	                    String statusMessage = TimeFormatter
	                    		.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(statusMessage);
					}
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String fileUri = intent.getStringExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra(
						"uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
					String error = intent
							.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					// A non-empty error message from the downloader is shown inside the
					// error_message text; otherwise the generic ERROR label is shown.
					if (error != null && error.length() > 0) {
						String statusMessage = context.getString(
								R.string.error_message, error);
						setStatusMessage(statusMessage);
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to cache-service broadcasts for the displayed episode: finished or already cached
	 * downloads, deletions, cancellations, errors and status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				// Refreshes the menus when either the shared cache file or this podcast's cache
				// file has been loaded.
				if (filename != null
						&& (filename.equals("audio_cache.dat") || filename
								.equals("Podcast24793_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);
					if (fromUri != null && audioCacheService != null
							&& playlist != null) {
						// -1 marks that the audio service is not on this track. In that case only
						// the status is stored, and the saved position is left as it was.
						int position = -1;
						// Worked case: if the service is on this track at 95,000 ms, the entry is
						// stored as DOWNLOADED at 95,000; if it is not on this track, only the
						// DOWNLOADED status is stored.
						if (isCurrentTrackPlaying()) {
							position = audioService.getPosition();
						}
						if (position != -1) {
							audioCacheService.setProgressWithStatus(fromUri, position,
									CacheItem.CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// The deleted message stays for 4.5 seconds, after which the status is rebuilt
					// from the playback state, or from the cache when nothing is playing or
					// paused.
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheStatus.PAUSED);
									} else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService
													.getStatus(getCurrentFileUri()));
										}
									}
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService
											.getStatus(getCurrentFileUri()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast24793_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String error = intent
							.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						String statusMessage = context.getString(
								R.string.error_message, error);
						setStatusMessage(statusMessage);
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				// This broadcast names the file in the FILE extra rather than FROM_URI, and STATUS
				// must be the name of a CacheStatus constant for valueOf to succeed.
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String status = intent
							.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (status != null) {
                        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
						setStatusText(cacheStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

    /**
     * On each tick the current-time text is shown or hidden according to titleVisible, which is
     * then flipped; ticks with no time view change nothing.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Starts only once the time view has been found. The text is forced visible so that blinking
	 * begins from a shown state.
	 */
	private void startProgressUpdates() {
		if (blinkTask != null && timeCurrentText != null) {
			blinkTask.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stopping leaves the time text in whatever visibility the last tick set.
	 */
	private void stopProgressUpdates() {
		if (blinkTask != null) {
			blinkTask.stop();
		}
	}
	
    // Context menu item ids 11-19

    final class PlayClickListener implements View.OnClickListener {

		/**
		 * Plays using the mode from preferences, so an uncached remote episode either streams or
		 * downloads.
		 */
		@Override
		public void onClick(View v) {
			playEpisode(playMode);
		    Analytics.logEvent("Podcast Episode", "Play", "Podcast24793");
		}
	}
	
	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Does nothing unless the service is on the displayed episode.
			pausePlayback();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back into trackIndex, and onStart loads that track once the playlist
		// is known.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Handles the long-press menu, whose ids are download and play, download, cancel download,
	 * stream, play, pause, stop, rewind and delete, numbered 11 to 19 in that order. Actions that
	 * need the cache service fall back to sending the matching intent to the cache service when it
	 * is not bound. Cases that break out of the switch, rather than returning, reach the Play
	 * analytics event after it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case 11:
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					// A fresh request code keeps this pending intent distinct from earlier ones,
					// so the service can start playback of this track once the download completes.
					int autoplayRequestId = RequestCodes.next();
					PendingIntent autoplayPendingIntent = Podcast24793.createPlayPendingIntent(
							this, playlist, trackIndex, item.title, autoplayRequestId);
					if (audioCacheService != null) {
						audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), 
								false, true, autoplayPendingIntent);
					} else {
		                Intent startServiceIntent = new Intent(
		                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
		                        getApplicationContext(), AudioCacheService.class);
		                startServiceIntent.putExtra(
		                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
		                startServiceIntent.putExtra(
		                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
		                startServiceIntent.putExtra(
		                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", 
		                        autoplayPendingIntent);
		                startService(startServiceIntent);
					}
					break;
				}
			}
			// When there is no playlist or no item, no download starts and nothing is logged.
			return true;
		case 12:
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFileUri(), 
						false);
			} else {
	            Intent startServiceIntent = new Intent(
	                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
	                    getApplicationContext(), AudioCacheService.class);
	            startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
	                    getCurrentFileUri());
	            startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
	            startService(startServiceIntent);
            }
			return true;
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case 14:
			playEpisode(PlayMode.STREAM);
			break;
		case 15:
			playEpisode(playMode);
			break;
		case 16:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		case 17:
			if (isPlaylistActive()) {
                Intent startServiceIntent = new Intent(
                        "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(startServiceIntent);
            }
			return true;
		case 18:
			if (isPlaylistActive()) {
				// Rewinds the service's current track and clears the saved position of the
				// playlist's current item; the bar moves only if the service is on the displayed
				// episode.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null) {
						audioCacheService.setProgress(item.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFileUri());
			} else {
                Intent startServiceIntent = new Intent(
                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                        getCurrentFileUri());
                startService(startServiceIntent);
			}
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
		Analytics.logEvent("Podcast Episode", 
		"Play", "Podcast24793");
		return true;
	}

	
	/**
	 * Builds the controls and registers the play button, the pause button and the container for
	 * the long-press menu. It resolves podcastId and keeps a saved trackIndex. Services, receivers
	 * and the playlist are set up later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager
				.getInstance(this);

        setActivityTitle(R.string.Podcast24793_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the episode controls layout; clearing the inflated id keeps
            // the inner views' own ids, so the play, pause and seek bar lookups find them.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
            	stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(playClickListener);
        	registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

		// podcastId is resolved once, so a value set before onCreate is kept.
		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24793");
		}

        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24793_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the text colour from the toolbar theme
        applyColors(-1);
	}

	/**
	 * Handles a new launch while the screen already exists. The new intent replaces the old one,
	 * so that later getIntent calls see it; the manager's current playlist is taken if there is
	 * one, and the requested track is loaded when one is given.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast24793_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			} 

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

    /**
     * Handles the toolbar items. Navigation and cache actions return at once. Share and
     * preferences break out of the switch to start the activity they built.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
            	int toastResId = R.string.no_current_track;
            	if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, which is reported in a toast.
                    if (currentIndex != -1 ) {
                        loadTrack(currentIndex);
                        return true;
                    }
                    toastResId = R.string.no_current_track;
                } else {
                	toastResId = R.string.error_no_playlist;
                }
                Toast.makeText(this, toastResId, Toast.LENGTH_LONG).show();	
                return true;
            }
            case R.id.download: {
            	if (audioCacheService != null) {
            		audioCacheService.startDownload(getCurrentFileUri(), 
            				false);
            	} else {
	                Intent startServiceIntent = new Intent(
	                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
	                        getApplicationContext(), AudioCacheService.class);
	                startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
	                        getCurrentFileUri());
	                startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
	                startService(startServiceIntent);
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
	                Intent startServiceIntent = new Intent(
	                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
	                        getApplicationContext(), AudioCacheService.class);
	                startServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
	                        getCurrentFileUri());
	                startService(startServiceIntent);
            	}
            	return true;
            }
            case R.id.stop: {
				if (isPlaylistActive()) {
	                Intent startServiceIntent = new Intent(
	                        "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
	                        getApplicationContext(), AudioService.class);
	                startService(startServiceIntent);
	            }
			    return true;
            }
            case R.id.rewind: {
            	if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
            	return true;
            }
            // Builds the shared text as the title, an optional parenthesised part and the episode
            // URI. The track name is the title itself, so a titled episode with artist Choir and a
            // parseable date gives Title (Title, Choir, formatted date) followed by a space and
            // the URI. With no playlist, the activity title is shared; with no item at trackIndex,
            // an empty name is shared.
            case R.id.share: {
            	String name = "";
            	String title = getTitle().toString();
            	if (playlist != null) {
            		AudioItem episode = playlist.getItem(trackIndex);
            		if (episode != null) {
            			String episodeTitle = episode.title;
            			String trackName = episode.title;
            			String artist = episode.artist;
            			String date = episode.date;
            			boolean hasTrackName = (trackName != null && trackName.length() > 0);
            			boolean hasArtist = (artist != null && artist.length() > 0);
            			boolean hasDate = (date != null && date.length() > 0);
            			if (hasTrackName || hasArtist || hasDate) {
            				episodeTitle += " (";
            				if (hasTrackName) {
            					episodeTitle += trackName;
            					if (hasArtist) {
		            				episodeTitle += ", " + artist;
            					}
            					if (hasDate) {
            						Date dateTime = DateParser.parse(date);
        		            		// An unparseable date is left out rather than shown raw.
        		            		if (dateTime != null) {                		
        		                		String formatted = DateUtils.formatDateTime(this, dateTime.getTime(), 
        		                				DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        		                		episodeTitle += ", " + formatted;
        		            		}
            					}
	            			} else if (hasArtist) {
	            				episodeTitle += artist;
	            				if (hasDate) {
		            				Date dateTime = DateParser.parse(date);
		            				if (dateTime != null) {
		                    			String formatted = DateUtils.formatDateTime(this, dateTime.getTime(), 
		                    					DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		                    			episodeTitle += ", " + formatted;		                			
		            				}
	            				}
	            			} else if (hasDate) {
	            				Date dateTime = DateParser.parse(date);
	            				if (dateTime != null) {
	                    			String formatted = DateUtils.formatDateTime(this, dateTime.getTime(), 
	                    					DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	                    			episodeTitle += formatted;	
	            				}
            				}
            				episodeTitle += ")";
            			}
            			
            			String url = episode.uri;
            			name = episodeTitle + " ";
            			name = name + url;
            		}
            		title = name;
            	}
            	
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and offered to any app that
                // accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            }
            case R.id.preferences: {
                // Opens the preferences screen; onStart reads the play mode again when this screen
                // returns.
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            default:
				return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

	/**
	 * Builds the long-press menu from the cache and playback state. Without a cache service or a
	 * playlist, only the header is set. Local, non-downloadable or already cached episodes get the
	 * playback entries and delete. Uncached downloadable episodes get download, cancel and stream
	 * entries as well as the playback entries.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
        	return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
        	AudioItem item = playlist.getItem(trackIndex);
        	if (item == null || !item.isDownloadable()
        			|| audioCacheService.hasLocalFile(getCurrentFileUri())) {
                if (audioService == null) {
                	if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
		            	addMenuItem(menu, 15, R.string.audio_context_menu_play);
                	}
                } else {
                	if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
		            	addMenuItem(menu, 15, R.string.audio_context_menu_play);
                	}
	            	if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying()
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
                }
                // Rewind is offered only when the bar is past the start.
                if (seekBar != null && seekBar.getProgress() > 0) {
                	addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            	if (audioCacheService.hasLocalFile(getCurrentFileUri())) {
	            	addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            	}
        	} else {
	            // Download entries appear only when downloads are enabled and the file is not
	            // already queued, downloading, downloaded or playing.
	            if (downloadEnabled
	            		&& (isDownloadable(getCurrentFileUri()))) {
					addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
	            	addMenuItem(menu, 12, R.string.audio_context_menu_download);
	            }
		
	            if (isQueuedOrDownloading(getCurrentFileUri())) {
	        		addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
	            }

	            // Streaming is offered only while the file is neither in use nor cached
	            String fileUri = getCurrentFileUri();
	            // Streaming is not offered while the file is streaming, downloading, downloaded,
	            // playing or paused; an unknown or cancelled file can stream.
	            boolean canStream = false;
	            if (audioCacheService != null) {
	                CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
	                canStream = cacheStatus != CacheItem.CacheStatus.STREAMING
	                        && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
	                        && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
	                        && cacheStatus != CacheItem.CacheStatus.PLAYING
	                        && cacheStatus != CacheItem.CacheStatus.PAUSED;
	            }
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
	            
				// isCurrentTrackPlaying is checked first, so audioService is known to be bound
				// before it is called.
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
				
                if (seekBar != null && seekBar.getProgress() > 0) {
	            	addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
			}
        }
    }
	
	/**
	 * Keeps references to the go-to-track, download, cancel and delete items so that the update
	 * methods can toggle them without rebuilding the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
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
        	menu.removeItem(R.id.share);
        }
		return super.createOptionsMenu(inflater, menu);
	}
	
	/**
	 * Recomputes every dynamic item each time the menu is shown. Go-to-track shows when the
	 * service is on this playlist and its current track is set and differs from the shown one.
	 * Cancel covers queued as well as running downloads.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isApplicable = (item != null && item.isDownloadable()
                    && !audioCacheService.hasLocalFile(fileUri));
			if (downloadItem != null) {
				downloadItem.setVisible(isApplicable && isDownloadable(fileUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isApplicable && isQueuedOrDownloading(fileUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService
                        .hasLocalFile(getCurrentFileUri()));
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
	public void onResume() {
        super.onResume();
	}
	
	@Override
	public void onDestroy() {
	    // Stops the blink timer so that it no longer runs against this screen after it is
	    // destroyed.
	    blinkTask.stop();
	    super.onDestroy();
	}

	@Override
	protected boolean isHomeActivity() {
		return true;
	}

	@Override
	public String[] getActivityClasses() {
        // Reads the list of activity classes from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Podcast24793_activity_title);
	}

	@Override
	protected boolean shouldShowAds() {
		// The ad decision is delegated to the shared gate.
		return adHelper.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * A background of -1 leaves the bars' colours unchanged; the text colour is passed on to
	 * applyColors, where -1 means the toolbar theme's colour.
	 */
	@Override
	protected void applyThemeColors(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			this.headerColor = backgroundColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(headerColor);
			}
			ll = (LinearLayout) findViewById(R.id.episode_header);
			if (ll != null) {
				ll.setBackgroundColor(headerColor);
			}
		}
		applyColors(textColor);
	}

	@Override
	public void loadAds() {
		super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Prepares the screen each time it becomes visible. It fetches the playlist and loads the
	 * episode, reads the play mode and binds to both services. It registers the three receivers
	 * only when they are not already registered, then sets up the seek bar, which does nothing
	 * until the audio service is bound.
	 */
	@Override
	public void onStart() {
	    super.onStart();

	    if (playlist == null) {
	    	playlist = Podcast24793_PlaylistManager.getCurrentPlaylist();
		}

	    if (playlist != null) {
	       	// A saved or already loaded track wins over the TRACK_INDEX extra of the launching
	       	// intent.
	       	if (trackIndex != -1) {
		    	loadTrack(trackIndex);
		    } else {
	            Intent intent = getIntent();
	            if (intent != null) {
	                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	                if (trackIndex != -1) {
	                	loadTrack(trackIndex);
	                }
	            }
	        }
	    }

        playMode = PodcastPreferences.getPlayMode(this);

		// The audio service is bound without being started, so merely viewing an episode does not
		// start it; playback starts it through startAudioService.
		if (!audioConnected && !audioBindRequested) {
			audioBindRequested = true;
             Intent startServiceIntent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
             startServiceIntent.putExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
             bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			// The cache service is started and then bound, with BIND_IMPORTANT raising its
			// priority while this screen holds the binding.
			Intent startCacheIntent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
			startService(startCacheIntent);
	        
			bindService(startCacheIntent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24793_cache.dat");
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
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
			IntentFilter filter = new IntentFilter();
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
			filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioCacheServiceReceiver, filter);
			}
		}
		
		// Shows the saved or live position if the service is already bound; otherwise the
		// connection callback does it.
		setupSeekBar();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
		// The cache is saved before the reference is cleared further down, so that the save
		// request still receives the service.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioConnected) {
			unbindService(audioServiceConnection);
			audioConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(
					audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Dropping these cached views forces fresh lookups the next time the screen starts.
		statusText = null;
        seekBar = null;
	}
	
	@Override
	public void onBackPressed() 
	{ 
		// Finishes the screen directly when back is pressed, before the default back handling.
		finish();
		super.onBackPressed();        
	}
}
