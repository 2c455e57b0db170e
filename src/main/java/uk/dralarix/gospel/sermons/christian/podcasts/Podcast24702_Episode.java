/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel or delete it. On start it takes the playlist from
 * Podcast24702_PlaylistManager, binds to AudioService for playback and to AudioCacheService for
 * downloaded files and saved positions, and registers three local broadcast receivers. onStop
 * undoes all of this and asks the cache to save. Service callbacks and broadcasts all lead into
 * showTrack, refreshPlaybackUi and the status and menu helpers, which read the shared fields
 * playlist, trackIndex, audioService and audioCacheService. Most checks compare the shown
 * trackIndex with the service's playlist and track, so only events about the shown episode change
 * the controls.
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
 * Episode screen. The fields below are shared by the two service connections, the three receivers
 * and the UI helpers. View fields are looked up lazily on first use, and onStop clears some of
 * them so they are looked up again after a restart.
 */
public class Podcast24702_Episode extends AndromoActivity {

    /**
     * Static switch that is only read here. When false, onPrepareOptionsMenu hides the download,
     * cancel and delete items, and the context menu leaves out both download entries.
     */
    private static boolean downloadsEnabled = true;
    /**
     * shouldShowAds asks this gate with the key "none" each time it decides whether ads appear.
     */
    private static AndromoActivity.AdGate accessChecker = new AndromoActivity.AdGate();

    /**
     * Set before bindService is called, so onStart and startAndBindAudioService do not bind a
     * second time while a connection is still pending. onStop resets it together with
     * serviceConnected when it unbinds.
     */
    private boolean playerBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * cacheBound and cacheBindRequested work for the cache service the way serviceConnected and
     * playerBindRequested work for the player. The first is set in the connection callback and the
     * second before binding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Flipped on every tick of blinkTimer. It starts false, so the first tick hides the current
     * time and the next tick shows it again.
     */
    private boolean blinkVisible;
    /**
     * Holds the last header color given to applyThemeColors. It is kept only when the given value
     * is not -1.
     */
    private int headerColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist being shown. onServiceConnected may replace it with the service's own instance
     * when both describe the same list, so the current index and state are then read from one
     * shared object.
     */
    private Playlist playlist;
    /**
     * The four menu item fields stay null until onCreateOptionsMenu runs, so every helper that
     * toggles them checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private boolean serviceConnected;
    /**
     * Stays -1 until onCreate looks up the activity index. showTrack uses it to build the
     * analytics activity name.
     */
    int podcastId = -1;
    /**
     * Index of the shown episode in playlist, or -1 when none is shown. showTrack sets it only
     * after it finds an item. onSaveInstanceState stores it under "Track", and onCreate reads it
     * back.
     */
    private int trackIndex = -1;
    /**
     * Read only in onCreateOptionsMenu. When true, the share item is pinned to the toolbar; when
     * false, it is removed from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * Used by the play button and the context menu's play entry. onStart reloads it from
     * PodcastPreferences, so a changed preference applies once the user comes back to this screen.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Used to post the delayed status reset after a downloaded file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Accent color used until applyAccentColor replaces it with the requested color or the toolbar
     * theme's text color.
     */
    private int accentColor = -536870913;
    /**
     * The same two listener instances are reused, so updatePlayPauseButtons can switch the buttons
     * container between the play action and the pause action.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through serviceRef. If get yields null, the callback
            // returns at once and serviceConnected stays false, so later binds are still allowed.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }
            serviceConnected = true;
            // Refreshes the seek bar and buttons from the service before the playlists are
            // matched. The later playlist checks only adjust what the service plays.
            refreshPlaybackUi();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist or an empty one, it is handed this screen's list.
                // If the lists are the same, this screen adopts the service's instance. If they
                // differ, the service's list is replaced only when it is not preparing, playing or
                // paused, so playback the user started elsewhere keeps running.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the value this screen sends in every PLAYER_TYPE extra
                        // and accepts in STATE_CHANGED broadcasts.
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so the go-to-track and download items reflect the
                // now-bound service.
                supportInvalidateOptionsMenu();
                // When the service is paused on the shown track and holds the same item, the
                // current time starts blinking again. This matches what a Paused broadcast would
                // have done while the screen was away.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
                return;
            }
            // No playlist yet: adopt the service's playlist if it belongs to this podcast
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist of its own, the screen adopts the service's list only when that
            // list is non-empty, was set with player type 2, and was created by this class or by
            // an owner whose name this class name contains. The screen then shows the service's
            // current track.
            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                String className = Podcast24702_Episode.this.getClass().getName();
                if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName)) {
                    playlist = servicePlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Marks the player as gone so that every helper taking the audioService != null branch
            // falls back to cache-only data.
            serviceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheBound is set even when get yields null. The cache work below is skipped in that
            // case, but onStop will still unbind.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache file first and then merges this podcast's own file into
                // it. onStart repeats the same two calls, in the same order, when the cache is
                // already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24702_cache.dat");
                if (playlist != null) {
                    // Once the cache is available, the shown track's status can be displayed,
                    // because showTrack may have run before the bind finished.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // The saved position is restored only when the service is not on this
                        // track. Otherwise, the live position from refreshPlaybackUi and
                        // progressUpdater would be overwritten by an older stored value.
                        if (!isServicePlayingTrack()) {
                            restoreSavedPosition(item.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    // Toggles the current time text on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the current time view has been looked up, so blinking started
            // before the layout is ready has no visible effect.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once per second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs only while the service is playing or paused. A position of 0 or less is shown
            // as 0:00. The bar moves only when the service is on the shown track, so another
            // episode's progress never appears here.
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                if (isServicePlayingTrack()) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Reposts itself every 1000 ms while playing. After a pause or stop, the chain
                    // ends and refreshPlaybackUi has to start it again.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The cache's own status wins unless it is NONE. For example, a downloaded track that starts
     * playing shows DOWNLOADED, while a track the cache has never seen shows the given PLAYING or
     * STOPPED. Without a bound cache, the given status is always returned.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fromUri, CacheItem.CacheStatus playingStatus) {
        CacheItem.CacheStatus cacheStatus = (audioCacheService != null)
                ? audioCacheService.getStatus(fromUri)
                : CacheItem.CacheStatus.NONE;
        return (cacheStatus == CacheItem.CacheStatus.NONE) ? playingStatus : cacheStatus;
    }

    private void applyAccentColor(int requestedColor) {
        // If no color is given, fall back to the toolbar text color from the theme
        if (requestedColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = requestedColor;
        }

        // Controls
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Times
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(accentColor);

        // Status
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null)
            status.setTextColor(accentColor);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(accentColor);

        // Episode header text colors
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(accentColor);

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(accentColor);
    }

    private void startAndBindAudioService(Intent intent) {
        // The command intent is always delivered through startService. A bind is added only when
        // no connection exists. If the service is already connected, the UI is refreshed at once;
        // otherwise onServiceConnected refreshes it when the bind completes.
        startService(intent);
        if (!serviceConnected) {
            playerBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshPlaybackUi();
    }

    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
        // Skips an ID that is already in the menu, so asking twice for the same entry leaves one
        // item.
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText == null) {
            return;
        }
        // STOPPED and READY clear the status line. Every other status shows its label, including
        // NONE.
        if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
            statusText.setText("");
        } else {
            statusText.setText(status.getLabel(this));
        }
    }

    private void showDownloadProgress(int progress, int total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            // The bar hides itself once progress reaches total. For example, 50 of 100 keeps it
            // visible, while 100 of 100 sets it to GONE.
            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
        }
    }

    // Stores the status together with the current playback position, if known
    private void saveCacheStatus(String uri, CacheItem.CacheStatus status) {
        // Nothing is stored when there is no URI, no bound cache or no playlist.
        if (uri != null && audioCacheService != null && playlist != null) {
            // A position of -1 means the player service is not on this track. Only the status is
            // stored, so the saved progress is kept.
            int position;
            // The live position is used only when the service is on the shown track, because a
            // position from another episode would corrupt this URI's saved progress.
            if (isServicePlayingTrack()) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                audioCacheService.setProgressWithStatus(uri, position, status);
                return;
            }
            audioCacheService.setStatus(uri, status);
        }
    }

    /**
     * Maps a player state broadcast to the buttons, blinking and status line. syncWithServiceState
     * repeats the same mapping for a state read from the service, so changes to one belong in
     * both.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        // The buttons switch to pause only for Playing. Preparing, Paused and Stopped all show the
        // play button.
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        CacheItem.CacheStatus status;
        if (state == AudioService.PlaybackState.Playing) {
            refreshPlaybackUi();
            stopBlinking();
            // Playing restarts the seek bar updates through refreshPlaybackUi and stops blinking.
            // Paused starts blinking and always shows PAUSED. Stopped resets the bar to 0:00.
            status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            status = CacheItem.CacheStatus.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
        } else {
            // Preparing shows the buffering text only for a remote item that is not yet cached.
            // Any other state, Preparing included, returns without calling showCacheStatus, so the
            // previous text stays.
            if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()
                            && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                        showStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            return;
        }
        showCacheStatus(status);
    }

    /**
     * Starts the shown track and chooses the route from the item kind and the cache. Local files
     * and assets play directly. A cached remote item plays from the cache. An uncached one streams
     * when mode is STREAM and is otherwise downloaded first. Nothing happens when there is no
     * playlist or trackIndex is not a valid index.
     */
    private void playEpisode(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Without a bound service, the PLAY intent still starts the service, but the playlist
            // and autoplay are set only once a bound instance exists.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isCached(item.uri)) {
                                // Each PLAY intent carries the track index, player type 2 and the
                                // seek bar's current progress. The same progress is also saved to
                                // the cache, so playback resumes where the bar shows.
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                // A cached track normally reports PLAYING. It reports STREAMING
                                // only while the service is already streaming this same URI.
                                showCacheStatus(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming()
                                        ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                startAndBindAudioService(intent);
                                return;
                            }
                            // In stream mode the label is STREAMING, unless the service is already
                            // playing this URI from a local file.
                            if (mode == PlayMode.STREAM) {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                showCacheStatus(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingLocalFile()
                                        ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startAndBindAudioService(intent);
                                return;
                            }
                            // In other modes an uncached track is downloaded first. isDownloadable
                            // returns false when the track is already queued, downloading,
                            // downloaded or playing, and the method then returns without any
                            // message.
                            if (isDownloadable(item.uri)) {
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    // Needs external storage. The seek position is saved before
                                    // the download starts, so later playback can resume from it,
                                    // and a failed start is reported in a toast.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        if (!audioCacheService.startDownload(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // A remote item can only be played through the cache service, so an
                            // unbound cache shows an error instead.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and assets skip the cache checks. Their progress is still
                    // recorded when the cache is bound.
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    showCacheStatus(CacheItem.CacheStatus.PLAYING);
                    startAndBindAudioService(intent);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The surrounding buttons view gets the listener for
     * the opposite action, so a tap on it pauses while playing and plays otherwise.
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
            pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Returns false without a bound cache. For any other status, including NONE, CANCELLED and
     * ERROR, it returns true, so a failed or cancelled download can be started again.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
        return cacheStatus != CacheItem.CacheStatus.QUEUED
                && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                && cacheStatus != CacheItem.CacheStatus.PLAYING;
    }

    // Show track info
    private void showTrack(int index) {
        // An index with no item leaves trackIndex and the whole screen unchanged. This lets
        // callers pass -1 from a missing intent extra.
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateString = "";
                // A parseable date is shown relative to now with abbreviated units. An unparseable
                // one is shown as the raw string, and an empty one hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = item.date;
                    }
                }
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The count is one-based. Index 0 in a 12-item playlist passes 1 and 12 to the
                    // x_of_y string.
                    String trackString = getString(R.string.x_of_y,
                            trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description text, while an empty description
                    // is shown as is.
                    descriptionText.setText(description == null ? getString(R.string.no_description) : description);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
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
                // The status comes from the cache. The download bar is hidden unless this URI is
                // downloading right now, so a bar left over from a previous track disappears.
                updateCacheStatus(item.uri);
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The duration is passed to formatSeconds and scaled by 1000 for the bar, so a
                // duration of 90 gives a maximum of 90000. A duration of 0 or less keeps the old
                // maximum and total.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // The saved position is applied first. syncWithServiceState runs last, so a live
                // player state overrides the stored status and buttons.
                restoreSavedPosition(item.uri);
                updateGotoTrackItem();
                updateDownloadMenuItems();
                syncWithServiceState();
                // Logs one event per shown track, tagged with the activity name found from
                // podcastId.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Only an active download counts. A queued one does not, which is what the cancel item in
     * updateDownloadMenuItems relies on.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Treats queued and active downloads alike. The context menu and onPrepareOptionsMenu use this
     * check to offer cancel.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
        return cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isCurrentTrack(String uri) {
        // Null or empty never matches. getCurrentUri also returns an empty string when no track is
        // shown, and without this check an empty extra would match that result.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Falls back to NONE without a bound cache, the same fallback that resolveCacheStatus treats
     * as "no cache opinion".
     */
    private CacheItem.CacheStatus getCacheStatus(String uri) {
        return (audioCacheService != null)
                ? audioCacheService.getStatus(uri)
                : CacheItem.CacheStatus.NONE;
    }

    private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Leaves the status text unchanged when the cache is not bound.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
            showCacheStatus(cacheStatus);
        }
    }

    // Update seek position with stored position
    private void restoreSavedPosition(String uri) {
        // A saved progress above 0 moves the bar and time. Otherwise, the bar goes back to 0:00.
        // Without a bound cache, nothing changes at all.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            } else {
                resetSeekBar();
            }
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    /**
     * Looks up the seek bar on first use. onStop clears the field, so the next call finds it
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    // Method for checking whether the service is playing the same playlist
    private boolean isPlaylistPlaying() {
        // Compares only the playlists. The service may be on a different track of the same list.
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Method for checking whether the current track is the playlist's current track
    private boolean isOnCurrentTrack() {
        // Uses the playlist's current index, not the service's own trackIndex, so the result is
        // the same whether or not the service is bound.
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    // Method for checking whether the service is playing the right track
    private boolean isServicePlayingTrack() {
        // All four conditions must hold. The same index in a different playlist does not count, so
        // seeking, pausing and position updates touch the service only when it really plays the
        // shown episode.
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex);
    }

    // Method for pausing the episode
    private void pauseEpisode() {
        if (audioService != null && playlist != null) {
            boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            // Requests a pause only when the service is on the shown track of this playlist.
            // Otherwise, a tap on pause would stop some other episode.
            if (playlistPlaying && audioService.trackIndex == trackIndex) {
                if (audioCacheService != null) {
                    // Marks the cache entry PAUSED before the PAUSE command goes out, so the
                    // stored status is right even if no broadcast arrives while the screen is
                    // visible.
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
                }
                Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(audioIntent);
            }
        }
    }

    // Method for getting the seek position
    private int getSeekPosition() {
        // Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    // Method for getting the current URI
    private String getCurrentUri() {
        // Returns an empty string when there is no playlist or no item at trackIndex. Download,
        // delete and cancel then act on that empty URI.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    // Method for hiding the download progress bar
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    // Method for updating the go-to track menu item
    private void updateGotoTrackItem() {
        // The item is visible only while the service plays this playlist and its current track is
        // not the shown one. The menu is rebuilt only when visibility really changes, to avoid
        // rebuilding it on every call.
        if (gotoCurrentTrackItem != null) {
            boolean currentVisibility = gotoCurrentTrackItem.isVisible();
            boolean targetVisibility = (audioService != null
                    && trackIndex != -1
                    && isPlaylistPlaying()
                    && !isOnCurrentTrack());
            if (currentVisibility != targetVisibility) {
                gotoCurrentTrackItem.setVisible(targetVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    // Method for updating the download menu items
    private void updateDownloadMenuItems() {
        // Without a cache or a playlist, all three download items are hidden. The menu is rebuilt
        // only if one of them was visible.
        if (audioCacheService == null || playlist == null) {
            boolean refresh = false;
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                refresh = true;
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                refresh = true;
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                refresh = true;
            }
            if (refresh) {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        boolean refresh = false;
        String uri = getCurrentUri();
        AudioItem audioItem = playlist.getItem(trackIndex);
        // Download and cancel are offered only for remote items that are not yet cached. Download
        // also needs isDownloadable, and cancel needs an active download. Delete is offered for
        // remote items that are already cached.
        boolean hasDownloadUrl = (audioItem != null && audioItem.isRemote()
                && !audioCacheService.isCached(uri));

        if (downloadMenuItem != null) {
            boolean shouldShow = (hasDownloadUrl && isDownloadable(uri));
            if (downloadMenuItem.isVisible() != shouldShow) {
                downloadMenuItem.setVisible(shouldShow);
                refresh = true;
            }
        }
        if (cancelDownloadMenuItem != null) {
            boolean shouldShow = (hasDownloadUrl && isDownloading(uri));
            if (cancelDownloadMenuItem.isVisible() != shouldShow) {
                cancelDownloadMenuItem.setVisible(shouldShow);
                refresh = true;
            }
        }
        if (deleteMenuItem != null) {
            boolean shouldShow = audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentUri());
            if (deleteMenuItem.isVisible() != shouldShow) {
                deleteMenuItem.setVisible(shouldShow);
                refresh = true;
            }
        }
        if (refresh) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Catches the screen up with the player after a track change, using the state read directly
     * from the service instead of a broadcast. It does nothing while unbound.
     */
    private void syncWithServiceState() {
        if (audioService != null) {
            // The buttons follow the service's isPlaying before the state checks. For a Playing
            // state, refreshPlaybackUi then narrows this to "playing this track".
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            CacheItem.CacheStatus status;
            if (state == AudioService.PlaybackState.Playing) {
                refreshPlaybackUi();
                stopBlinking();
                status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                status = CacheItem.CacheStatus.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
            } else {
                if (state == AudioService.PlaybackState.Preparing) {
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote()
                                && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                            showStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            showCacheStatus(status);
        }
    }

    private void resetSeekBar() {
        // Also used when the seek bar field was cleared in onStop. The time text is reset even if
        // no bar is found.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call instead of using the cached field, so a
        // bar cleared in onStop is found again.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playingThisTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.trackIndex == trackIndex;
            // When the service is prepared on this exact track, the bar takes its live duration
            // and position and the one-second updater is started. Otherwise, the bar shows the
            // position saved in the cache for the shown item, or 0 without one.
            if (audioService.isPrepared() && playingThisTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                String timeString;
                if (position > 0) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);
                int duration = audioService.getDuration();
                // A duration of 0 or less shows 0:00 as the total.
                setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem item;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (audioCacheService != null && item != null) {
                    int savedPosition = audioCacheService.getProgress(item.uri);
                    String timeString;
                    if (savedPosition > 0) {
                        seekBar.setProgress(savedPosition);
                        timeString = TimeFormatter.format(savedPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is installed again on each refresh. Only user drags act: they seek the
            // service if it is on this track, and they always update the time text and save the
            // progress for the shown URI, so a later play starts there.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServicePlayingTrack()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // Shows pause only when the service is playing and the playing item is the shown one.
            updatePlayPauseButtons(audioService.isPlaying() && playingThisTrack);
        }
    }

    // Start blinking
    private void startBlinking() {
        // blinkTimer is created with the activity, so the null check never skips the start here.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Stop blinking and leave the current time visible
    private void stopBlinking() {
        // Does nothing before the current time view has been looked up, so the text is forced
        // visible only once it exists.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void applyThemeColors(int headerColor, int accentColor) {
        // -1 keeps the layout's own header background. The accent color is applied either way, and
        // -1 for it means the toolbar theme's text color.
        if (headerColor != -1) {
            this.headerColor = headerColor;

            LinearLayout header = (LinearLayout) findViewById(R.id.music_controls);
            if (header != null) {
                header.setBackgroundColor(this.headerColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.headerColor);
            }
        }
        applyAccentColor(accentColor);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        // Reads the activity class list from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24702_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown when the gate allows the key "none".
        return accessChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // The content banner is also loaded in onCreate, so this override loads it again whenever
        // the base class loads ads.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent audioIntent;
        switch (item.getItemId()) {
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Builds the autoplay PendingIntent with the next request code, so it is
                        // kept apart from intents created earlier with the same target.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast24702.playIntentPending(this, playlist, trackIndex,
                                audioItem.title, requestCode);
                        // When the cache is bound, the download starts directly with autoplay.
                        // Otherwise, a DOWNLOAD intent with the same URI, autoplay flag and
                        // PendingIntent starts the cache service to do it. With no item at
                        // trackIndex, the entry just returns true.
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, pendingIntent);
                            break;
                        }
                        audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                        audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                        audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                        startService(audioIntent);
                        break;
                    }
                }
                return true;
            case 12: // download
                if (audioCacheService != null) {
                    // The bound path calls startDownload without autoplay. The unbound path sends
                    // a DOWNLOAD intent with AUTOPLAY false, which is the same choice.
                    audioCacheService.startDownload(getCurrentUri(), false);
                    return true;
                }
                audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                startService(audioIntent);
                return true;
            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14: // stream
                // Stream always forces stream mode. Play uses the mode from preferences.
                playEpisode(PlayMode.STREAM);
                break;
            case 15: // play
                playEpisode(playMode);
                break;
            case 16: // pause
                // Pause acts only when the service is on the shown track.
                if (isServicePlayingTrack()) {
                    pauseEpisode();
                }
                return true;
            case 17: // stop
                // Stop only needs the same playlist, so it also stops another track of this list.
                if (isPlaylistPlaying()) {
                    audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                return true;
            case 18: // rewind
                if (isPlaylistPlaying()) {
                    // Seeks the service to the start and clears the saved progress of the
                    // playlist's current item, which can differ from the shown one. The shown bar
                    // goes back to 0:00 only when the service is on the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isServicePlayingTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // delete
                if (audioCacheService != null) {
                    // When the cache is not bound, the DELETE intent starts the cache service to
                    // remove the file.
                    audioCacheService.deleteItem(getCurrentUri());
                    return true;
                }
                audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                startService(audioIntent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24702");
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24702_activity_title);

        // Inflate the music controls into their slot
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons container opens the context menu built in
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
            // The index is looked up by the podcast's class name and only when podcastId is still
            // -1.
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702");
        }

        // Restore state first (if any)
        if (bundle != null) {
            // onSaveInstanceState always writes "Track", so a restored bundle carries the saved
            // index, which is -1 if nothing was shown.
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Picks the track from the TRACK_INDEX extra only when a playlist exists and no track was
        // restored. The shared playlist is fetched again before showTrack.
        if (playlist != null && trackIndex == -1) {
            Intent sourceIntent = getIntent();
            if (sourceIntent != null) {
                int intentTrackIndex = sourceIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24702_PlaylistManager.getCurrentPlaylist();
                showTrack(intentTrackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 means the accent color comes from the toolbar theme's text color.
        applyAccentColor(-1);
    }

    // Method for creating the context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The header title is set even when no items are added, which happens while the cache is
        // unbound or no playlist exists.
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        // Items that can play without downloading first are local items, assets and already cached
        // files. They get play, pause and stop entries. Remote uncached items get the download,
        // cancel and stream entries instead.
        if (audioItem == null || !audioItem.isRemote() || audioCacheService.isCached(getCurrentUri())) {
            if (audioService == null) {
                // With no service bound, isServicePlayingTrack is false, so the right-hand call is
                // never reached and only Play is added.
                if (!isServicePlayingTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Play is offered unless this track is already playing. Pause is offered only
                // while it plays, and stop while it plays or is paused.
                if (!isServicePlayingTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if (isServicePlayingTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Download and download-and-play both need downloads enabled and a cache status that
            // isDownloadable accepts.
            if (Podcast24702_Episode.downloadsEnabled && isDownloadable(getCurrentUri())) {
                addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            CacheItem.CacheStatus cacheStatus = getCacheStatus(getCurrentUri());
            // Stream is offered only when the track is not already streaming, downloading,
            // downloaded, playing or paused. An errored or cancelled track can therefore be
            // streamed again.
            if (cacheStatus != CacheItem.CacheStatus.STREAMING
                    && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                    && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                    && cacheStatus != CacheItem.CacheStatus.PLAYING
                    && cacheStatus != CacheItem.CacheStatus.PAUSED) {
                addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isServicePlayingTrack() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears once the bar has moved past 0, whether that position is live or was
        // restored from the cache.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
        }
        // The cache service is non-null here because of the earlier return, so delete is offered
        // for any cached URI.
        if (audioCacheService.isCached(getCurrentUri())) {
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    // Method for creating the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Keeps the four items so the update helpers can change their visibility without
        // rebuilding the menu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            // Make Share action visible on toolbar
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

        // Passes the menu to the base class's createOptionsMenu, and its result decides whether
        // the menu is shown.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so its runnable no longer changes the time view after the activity
        // is gone.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Reuses this screen for a new intent. The playlist is replaced only when the manager has
        // one, and the track changes only when the intent carries a TRACK_INDEX.
        if (intent != null) {
            setIntent(intent);
            Playlist loadedPlaylist = Podcast24702_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }
            int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentTrackIndex != -1) {
                showTrack(intentTrackIndex);
            }
        }
    }

    // Method for handling the options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent audioIntent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                // Cancel, delete and download act on the shown URI. Delete and download fall back
                // to intents that start the cache service when it is not bound; cancel does
                // nothing without a bound cache.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(audioIntent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(audioIntent);
                }
                return true;
            // Jumps to the playlist's current track. A toast explains the case of no current track
            // or no playlist.
            case R.id.goto_current_track: {
                int resId;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    }
                    resId = R.string.no_current_track;
                } else {
                    resId = R.string.error_no_playlist;
                }
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
                audioIntent = new Intent(this, PodcastPreferences.class);
                startActivity(audioIntent);
                break;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    // Does the same as the rewind entry in onContextItemSelected: it seeks to 0,
                    // clears the playlist's current item's saved progress and resets the shown bar
                    // only when the service is on this track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isServicePlayingTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share: {
                // Starts from the window title and uses the episode text instead when a playlist
                // exists.
                String message = "";
                String buttonText = this.getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean includeArtist = (artist != null && artist.length() > 0);
                        boolean includeAlbum = (album != null && album.length() > 0);
                        boolean includeDate = (date != null && date.length() > 0);
                        // Adds a parenthesised part when any of artist, album or date is set. For
                        // example, title "Ep", artist "A", album "B" and no date give "Ep (A, B)"
                        // followed by a space and the item URI. A date that cannot be parsed is
                        // left out.
                        if (includeArtist || includeAlbum || includeDate) {
                            String details = title + " (";
                            if (includeArtist) {
                                details += artist;
                                if (includeAlbum) {
                                    details += ", " + album;
                                }
                                if (includeDate) {
                                    Date dateParsed = DateParser.parse(date);
                                    if (dateParsed != null) {
                                        details += ", " + DateUtils.formatDateTime(this, dateParsed.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (includeAlbum) {
                                details += album;
                                if (includeDate) {
                                    Date dateParsed = DateParser.parse(date);
                                    if (dateParsed != null) {
                                        details += ", " + DateUtils.formatDateTime(this, dateParsed.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (includeDate) {
                                Date dateParsed = DateParser.parse(date);
                                if (dateParsed != null) {
                                    details += DateUtils.formatDateTime(this, dateParsed.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        message = title + " " + audioItem.uri;
                    }
                    buttonText = message;
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The shared text is the listening_to string formatted with the episode text or
                // window title, sent as plain text to any app that handles ACTION_SEND.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, buttonText));
                startActivity(sendIntent);
                break;
            }
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility is worked out again each time the menu is shown. Go-to-track needs the
        // service to play this playlist with a current index that is set and differs from the
        // shown one.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(playlistPlaying && currentTrackIndex != -1
                        && currentTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Download needs a remote item that is not yet cached and that isDownloadable accepts.
        // Cancel also shows for a queued download. Delete needs a remote cached item. Disabled
        // downloads, an unbound cache or no playlist hide all three.
        if (Podcast24702_Episode.downloadsEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean hasDownloadUrl = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(uri);
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(hasDownloadUrl && isDownloadable(uri));
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(hasDownloadUrl && isQueuedOrDownloading(uri));
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentUri()));
            }
        } else {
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
        // onCreate reads this value back when the activity is recreated.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get playlist and show track if needed
        if (playlist == null) {
            // The playlist is fetched only when none is held, so a playlist adopted from the
            // service survives a stop and restart.
            playlist = Podcast24702_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent startingIntent = getIntent();
                if (startingIntent != null) {
                    int intentTrackIndex = startingIntent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1) {
                        showTrack(intentTrackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // Binds with a START intent carrying player type 2. The guard flags prevent a second bind
        // while one is pending or active.
        if (!serviceConnected && !playerBindRequested) {
            playerBindRequested = true;
            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while bound.
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24702_cache.dat");
        }

        // Playback state receiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Downloader receiver
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        // Cache receiver
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // Refreshes the seek bar from whatever services are already bound. The connection
        // callbacks refresh it again once the binds complete.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Persist cache
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinds only connections that completed, and resets the request flags so the next
        // onStart binds again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            playerBindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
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
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared so the next refresh looks the views up again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Receives player broadcasts for this screen. State and position changes are applied only when
     * they concern the shown episode, and a track change moves the screen along with the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // A state change is applied only for player type 2, when the playlist's current
                // index is the shown track and the broadcast item matches it. Anything else puts
                // this screen's controls into the idle state. Enum valueOf throws for a null or
                // unknown state name.
                if (playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateName));
                    // Becoming Playing can change which track the service is on, so the
                    // go-to-track item is checked again.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Position updates for another file are ignored. For the shown file, the bar and
                // time follow the service and the position is saved to the cache, so it can be
                // restored later.
                if (isCurrentTrack(fileName)) {
                    int seekPosition = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
                return;
            }
            // Now-playing text changes need no update here
            if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                    int newTrackIndex = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                    // Follows the service to its new track only while it plays this playlist, and
                    // only when the index actually changed.
                    if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                        showTrack(newTrackIndex);
                    }
                    return;
                }
                if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)
                        && audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pauseEpisode();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Plays using the preferred mode, then logs a Play event whether or not playback could
            // start.
            playEpisode(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24702");
        }
    }

    /**
     * Receives cache broadcasts. Each branch except LOADED only acts when FROM_URI or FILE equals
     * the shown track's URI, so events for other episodes leave the screen alone.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // A cache load refreshes the menu items only for the two cache files this screen
                // selects and merges.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24702_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // When the download finishes, or the file was already cached, the bar is
                    // hidden, the menu switches to delete and DOWNLOADED is shown and stored, with
                    // the playback position when the service is on this track.
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                    saveCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // Shows a deleted message and a toast. After 4500 ms, the status line is
                    // replaced with the player's playing or paused state, or else with the cache's
                    // own status, and the menu is refreshed.
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // Replace the "deleted" message with the current status after a while
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast24702_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown inside the error_message text. Otherwise,
                    // the generic ERROR label is shown.
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (status != null) {
                        // Enum valueOf throws if the status name is not a CacheStatus constant, so
                        // the sender must use the exact constant names.
                        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                        showCacheStatus(cacheStatus);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives file downloader broadcasts about progress, cancellation and errors. Progress
     * updates the status text and bar only for the shown track.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
                    // With a known total, the text shows "x of y" and the bar uses the same
                    // progress units for both values. A total of 0 means the size is unknown, so
                    // only the bytes so far are shown and the bar is left as it was.
                    if (totalBytes > 0L) {
                        showStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        showDownloadProgress(TimeFormatter.toProgressUnits(progressBytes),
                                TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        showStatusMessage(TimeFormatter.formatProgress(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    // A cancelled download hides the bar, shows CANCELLED and refreshes the menu
                    // so download is offered again.
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // Errors are reported the same way as in the cache receiver, and the bar is
                    // hidden as well.
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }
}
