/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel, delete and share it. On start the activity takes the playlist from
 * Podcast24881_PlaylistManager, binds to AudioService for playback and to AudioCacheService for
 * cached files and stored positions, and registers three local broadcast receivers; onStop undoes
 * each of these. Commands reach the services by direct calls while bound, and otherwise by intents
 * carrying the same actions and extras. The services report back through local broadcasts that
 * refresh the status text, seek bar, play/pause buttons and menu items. The episode on screen is
 * the index trackIndex, changed through showTrack or restored state, and every per-file lookup
 * goes through getCurrentFile, which returns the uri at that index.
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

public class Podcast24881_Episode extends AndromoActivity {

    /**
     * Static, so it is shared by every instance of this screen; when false, the download entries
     * are left out of the context menu, and onPrepareOptionsMenu hides the download, cancel and
     * delete options items.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared gate that shouldShowAds asks whether banners may be shown.
     */
    private static AndromoActivity.AdGate ads = new AndromoActivity.AdGate();
    /**
     * Index of this activity among the app's activities; -1 until onCreate looks it up. showTrack
     * uses it to name the podcast in its analytics event.
     */
    int podcastId = -1;
    /**
     * Playlist the displayed episode belongs to; null until onStart or onNewIntent fetches the
     * current one. When the service holds an equal playlist, this field is replaced by the
     * service's instance so both share one current index.
     */
    private Playlist playlist;
    /**
     * Index of the episode on screen, -1 while none is shown; saved under "Track" in the instance
     * state. It can differ from the index the service is playing, which is what the goto item and
     * the many index comparisons check.
     */
    private int trackIndex = -1;
    /**
     * Preferred play mode, read from PodcastPreferences on each onStart. STREAM streams uncached
     * remote items; any other mode downloads them before playing.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private AudioService audioService;
    /**
     * Set as soon as bindService is called, so onStart and startAudioService do not bind a second
     * time before the connection callback arrives; onStop clears it after unbinding.
     */
    private boolean audioBindRequested;
    /**
     * True between a successful connection callback and onStop or a lost connection;
     * startAudioService uses it to decide between binding and refreshing the seek bar.
     */
    private boolean audioServiceConnected;
    private AudioCacheService audioCacheService;
    /**
     * Same role as audioBindRequested, for the cache service binding.
     */
    private boolean cacheBindRequested;
    /**
     * Set on every cache connection, even when the service reference is gone, so onStop still
     * unbinds.
     */
    private boolean cacheServiceBound;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Receivers are created in onStart and set back to null in onStop, so each start registers
     * fresh ones exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * The view fields below are looked up lazily on first use; onStop drops statusText and seekBar
     * so they are found again after a restart.
     */
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    /**
     * Options items captured in onCreateOptionsMenu; they stay null until the menu exists, and the
     * update methods skip them while null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    /**
     * Runs the delayed status restore after a cached file is deleted; built with the activity, so
     * its callbacks run on the thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Accent colour for the controls and texts until applyAccentColor sets another; it is kept
     * when the theme offers no toolbar attribute.
     */
    private int accentColor = -536870913;
    /**
     * Visibility the next blink tick applies; flips on every tick, so the elapsed time alternates
     * between shown and hidden.
     */
    private boolean statusBlinkOn;
    /**
     * Header colour saved by applyThemeColors when one is given.
     */
    private int headerColor;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; when false it removes
     * the item.
     */
    private boolean showShareAction = true;
    /**
     * The two listeners are kept as fields so updatePlayButtons can swap the buttons container's
     * click handler between the same two instances.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Reconciles this screen's playlist with the one held by the playback service once the bind
     * completes, then sets up the seek bar and menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over a reference to the service; if it no longer resolves, the
            // connection is not marked and nothing else is set up.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) return;
            audioServiceConnected = true;
            // The seek bar is set up before the playlist checks, so it reflects the service state
            // as soon as the connection exists.
            setupSeekBar();
            if (playlist != null) { // If we have a playlist, check to see if there is a playlist already set in the service.
                Playlist currentPlaylist = audioService.getPlaylist();
                // Three cases: the service holds nothing, so ours is installed with player type 2,
                // the value this screen sends in every play request; it holds an equal playlist,
                // so we adopt its instance and share its current index; or it holds a different
                // one, which is replaced only while it is not preparing, playing or paused, so
                // other playback is not cut off.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(currentPlaylist)) { // Update our local copy of the playlist
                    playlist = currentPlaylist;
                } else if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing && currentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    // The service's own playlist is idle, so replace it with ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Which playlist the service holds decides the goto item, so the options menu is
                // rebuilt.
                supportInvalidateOptionsMenu();

                // If the service is paused on this very episode, the elapsed time starts blinking,
                // as it would after a pause broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // Without a playlist of our own, the service's non-empty playlist is adopted only
                // when a player of type 2 set it and it names this activity class, or an owner
                // name contained in the class name; its current track is then shown.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String activityClassName = Podcast24881_Episode.this.getClass().getName();
                        if (activityClassName.equals(currentPlaylist.activityClassName) || activityClassName.contains(currentPlaylist.ownerName)) {
                            // The service is playing a playlist that belongs to this activity, so show it.
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the connection to the service is lost; a normal unbind in
            // onStop clears the same fields itself.
            audioServiceConnected = false;
            audioService = null;
        }
    };
    /**
     * Once the cache service is bound, loads the cache files and refreshes the status, stored
     * position and menu items for the displayed episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache and merges this podcast's own file into it; onStart
                // repeats the same pair when the binding is still live.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24881_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // While the service is on this very episode, the live position is left to
                        // setupSeekBar and the updater rather than overwritten with the stored
                        // one.
                        boolean restartPlay = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;
                        if (!restartPlay) {
                            updateProgressFromCache(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    // Toggles the visibility of the current time text while blinking
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it plays and mirrors its position on the seek bar and
     * elapsed text, only when the service is on this playlist and this track. It reposts itself
     * only while playing, so a pause or stop ends the loop; setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                if (isPlaylistPlaying() && audioService.trackIndex == trackIndex) {
                    int position = audioService.getPosition();
                    // A position of zero or less is shown as 0:00 with the bar at its start.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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
     * Prefers the cache's own status for the file, so PAUSED, STOPPED or ERROR recorded there are
     * kept; def is returned when there is no cache service or the cache reports NONE. For example,
     * a file whose cache status is DOWNLOADING stays DOWNLOADING when the service says Playing,
     * while one with NONE shows PLAYING.
     */
    private CacheItem.CacheStatus statusOrDefault(String filename, CacheItem.CacheStatus def) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(filename);
        }
        return status != CacheItem.CacheStatus.NONE ? status : def;
    }

    /**
     * A colour of -1 asks for the text colour of the theme named by the toolbar_theme attribute;
     * any other value is used as given. The colour then tints the play and pause icons with
     * SRC_IN, so only their shape keeps, and colours whichever time, status, track and date texts
     * the layout has.
     */
    private void applyAccentColor(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // An attribute of 0 means none was resolved, and the previous accent stays in use.
            if (attr != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            accentColor = color;
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }

        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    /**
     * Starts the service so it keeps running for playback after this screen unbinds, then binds if
     * not yet connected. When already connected no callback will come, so the seek bar is
     * refreshed from the service straight away.
     */
    private void startAudioService(Intent serviceIntent) {
        startService(serviceIntent);
// Connect to it
        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Adds the item in group 0 with order 0 unless an item with that id is already there; the id
     * is what onContextItemSelected switches on.
     */
    private static void addMenuItem(ContextMenu menu, int id, int text) {
// Prevent duplicate items
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, text);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its label. The view is
     * looked up again when onStop has dropped it.
     */
    private void setStatusText(CacheItem.CacheStatus value) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (value == CacheItem.CacheStatus.STOPPED || value == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(value.getLabel(this));
            }
        }
    }

    /**
     * Plays the displayed episode by one of four routes. A remote, non-live, downloadable item is
     * played from the cache when a local copy exists, streamed when mode is STREAM, or otherwise
     * downloaded first when canDownload allows it; a local file or asset is played directly. Each
     * play request carries the track index, player type 2 and the seek bar position, and the
     * position is also stored in the cache. An index outside the playlist does nothing.
     */
    private void playTrack(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The playlist is handed over first, so the track index sent in the intent below is
            // read against it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.isLiveStream() && item.isDownloadable()) {
                        if (audioCacheService != null) {
                            // A cached copy is played whatever the mode preference says.
                            if (audioCacheService.hasLocalFile(item.uri)) {
                                // Play the cached copy
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                // The resume point comes from the seek bar; if the user dragged it
                                // to 30000, the service is asked to seek to 30000 and the cache
                                // records 30000 as well.
                                int position = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                                audioCacheService.setProgress(item.uri, position);
                                // STREAMING is shown only if the service is already streaming this
                                // same file; otherwise PLAYING.
                                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                        ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                startAudioService(intent);
                                return;
                            }
                            if (mode == PlayMode.STREAM) {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                                audioCacheService.setProgress(item.uri, position);
                                // The mirror case: PLAYING only if the service is already playing
                                // this file from a local copy, otherwise STREAMING.
                                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                                        ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startAudioService(intent);
                                return;
                            }
                            // The position is stored before the download starts, so a later play
                            // resumes there; a download that fails to start and missing external
                            // storage each show their own toast, and a download not allowed by the
                            // current status does nothing.
                            if (canDownload(item.uri)) {
                                // Download first, playing starts once the file is cached
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        if (!audioCacheService.startDownload(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // Remote downloadable items need the cache service even to stream, so
                            // without it only a toast appears.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and assets skip the cache checks; the position is still stored
                    // when the cache service is bound, and the status is set to PLAYING straight
                    // away.
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, position);
                    }
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and a click on the buttons container does what the
     * visible button does: pause while playing, play otherwise.
     */
    private void updatePlayButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * False without a cache service. Otherwise any status except QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING allows a download, so an item whose download was cancelled or failed can be
     * tried again.
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
            return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
        }
        return false;
    }

    /**
     * Makes the given index the displayed episode, fills every view from its item, then refreshes
     * cache status, progress, menus and play state. An index with no item leaves everything
     * unchanged, including trackIndex. Track switches from the intent, restored state, the goto
     * item and service broadcasts all come through here.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String subtitle = item.description;
                String date = "";
                // Dates that parse are shown relative to now in minute steps with abbreviated
                // forms; dates that do not parse are shown as stored, and an empty date hides the
                // date text.
                if (item.date != null && item.date.length() > 0) {
                    Date parsedDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (parsedDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }
                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView trackText = findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The position is shown one-based: index 0 in a 5-item playlist passes 1 and 5
                    // to the x_of_y string.
                    String trackInfo = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackInfo);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView subtitleText = findViewById(R.id.description_text);
                if (subtitleText != null) {
                    // A null description is replaced by the no_description string.
                    subtitleText.setText(subtitle != null ? subtitle : getString(R.string.no_description));
                }

                TextView artistText = findViewById(R.id.artist_text);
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

                updateCacheStatus(item.uri);
                // The download bar is left as it is only while this file is downloading, so
                // switching episodes does not leave another file's progress on screen.
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The duration is scaled by 1000 for the seek bar range, so a duration of 90 gives
                // a maximum of 90000. A duration of 0 or less keeps the previous maximum and total
                // text.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        getSeekBar().setMax(item.duration * 1000);
                    }
                }

                // Shows the stored resume point for this file, or 0:00 when none is stored.
                updateProgressFromCache(item.uri);

                updateGotoTrackItem();
                updateMenuItems();
                // Syncing last lets the live service state override the stored values just shown.
                syncPlaybackState();

                // Logs the shown episode's title under a category built from the activity's name.
                String name = AppUtils.getActivityName(this, podcastId);
                String category = "Podcast (" + name + ")";
                String action = "Show Track";
                String label = title;
                Analytics.logEvent(category, action, label);
            }
        }
    }

    /**
     * False without a cache service; only the DOWNLOADING status counts, not QUEUED.
     */
    private boolean isDownloading(String fromUri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
            return status == CacheItem.CacheStatus.DOWNLOADING;
        }
        return false;
    }

    /**
     * Used where a queued download must count as in progress too, such as the cancel entries.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
            return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        }
        return false;
    }

    /**
     * Null or empty names never match, so broadcasts without a file, and the empty string
     * getCurrentFile returns when no item is shown, are both ignored.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    /**
     * NONE stands for unknown while the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fromUri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Free-text counterpart of setStatusText, for messages no status covers, such as buffering,
     * download progress and error details.
     */
    private void setStatusMessage(String msg) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(msg);
        }
    }

    /**
     * Does nothing while the cache service is unbound, so the last status stays on screen.
     */
    private void updateCacheStatus(String filename) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
            setStatusText(status);
        }
    }

    /**
     * Restores the stored position: a stored 45000 sets the bar to 45000 and the elapsed text to
     * its formatted form, while 0, or a missing seek bar, resets to 0:00. Nothing changes while
     * the cache service is unbound.
     */
    private void updateProgressFromCache(String filename) {
        if (audioCacheService != null) {

            int position = audioCacheService.getProgress(filename);
            if (position > 0 && getSeekBar() != null) {
                getSeekBar().setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                resetProgress();
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(timeText);
        }
    }

    /**
     * Lazily finds the seek bar; callers still check for null because the layout may lack it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service holds a playlist equal to ours, whether or not it is playing and
     * whichever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares with the playlist's own current index, which follows the service once both hold the
     * same instance.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Same playlist, and the service's index equals the displayed one; the playback state itself
     * is not checked.
     */
    private boolean isPlayingThisTrack() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
        }
        return false;
    }

    /**
     * Pauses only when the service is on this playlist and this track, so the pause control never
     * stops another episode. The cache marks the file PAUSED before the PAUSE intent reaches the
     * service.
     */
    private void pausePlayback() {
        boolean isPlaying = audioService != null && playlist != null;
        if (isPlaying) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                isPlaying = audioService.trackIndex == trackIndex;
            } else isPlaying = false;
        }
        if (isPlaying) {
// The service is playing the selected track and we want to pause
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return getSeekBar().getProgress();
        }
        return 0;
    }

    /**
     * Uri of the displayed episode, or the empty string when there is no playlist or no item at
     * trackIndex, for example while trackIndex is -1.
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

    /**
     * Hides the download bar, looking it up first if needed.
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
     * Shows the goto item while the service plays this playlist but its current index differs from
     * the displayed episode. The menu is invalidated only when visibility actually changes, so
     * repeated calls do not rebuild it.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldShow = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (isVisible != shouldShow) {
                gotoCurrentTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the download rules to the captured options items and rebuilds the menu only if one
     * of them changed. Download shows for a downloadable item with no local copy whose status
     * allows a download; cancel for such an item while DOWNLOADING; delete when a downloadable
     * item has a local copy. Without a cache service or playlist all three are hidden.
     */
    private void updateMenuItems() {
        boolean needsRefresh = false;
        if (audioCacheService != null && playlist != null) {
            // Get current file info
            String currentFile = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isDownloadable = false;
            if (currentItem != null && currentItem.isDownloadable()) {
                // A local copy makes the item count as not downloadable for the download and
                // cancel items.
                isDownloadable = !audioCacheService.hasLocalFile(currentFile);
            }

            // Set download, cancel and delete items
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldShow = isDownloadable && canDownload(currentFile);
                if (isVisible != shouldShow) {
                    needsRefresh = true;
                    downloadItem.setVisible(shouldShow);
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldShow = isDownloadable && isDownloading(currentFile);
                if (isVisible != shouldShow) {
                    needsRefresh = true;
                    cancelDownloadItem.setVisible(shouldShow);
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldShow = currentItem != null && currentItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFile());
                if (isVisible != shouldShow) {
                    needsRefresh = true;
                    deleteItem.setVisible(shouldShow);
                }
            }
        } else {
            // No audioCacheService || playlist
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    needsRefresh = true;
                    downloadItem.setVisible(false);
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    needsRefresh = true;
                    cancelDownloadItem.setVisible(false);
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    needsRefresh = true;
                    deleteItem.setVisible(false);
                }
            }
        }

        if (needsRefresh) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Brings buttons, blink, status and seek bar in line with the service's current state;
     * AudioServiceReceiver runs the same state handling when a state broadcast for this track
     * arrives. Does nothing while unbound.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                // Don't overwrite paused, stopped or error messages
                CacheItem.CacheStatus status = statusOrDefault(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                setStatusText(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                // A pause always blinks and shows PAUSED, whatever the cache status says.
                startBlink();
                setStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Stopping resets the bar and elapsed text to 0:00 before choosing the status.
                resetProgress();
                stopBlink();
                // Don't overwrite paused, stopped or error messages
                CacheItem.CacheStatus status = statusOrDefault(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                setStatusText(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
                        // Preparing and not in the cache
                        String status = getString(R.string.buffering);
                        setStatusMessage(status);
                    }
                }
            }
        }
    }

    /**
     * Moves the bar to 0 and shows 0:00.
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
     * Looks the seek bar up afresh, since onStop drops it, and returns early without a bar or
     * without the service. When the service is prepared on this track, range, position and total
     * come from the service and the once-a-second updater starts if it plays; otherwise the
     * position stored in the cache is shown. It then installs the drag listener and sets the
     * play/pause buttons.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) return;

        boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrack = isPlaylistPlaying && audioService.trackIndex == trackIndex;

        if (audioService.isPrepared() && isCurrentTrack) {
            getSeekBar().setMax(audioService.getDuration());
            int progress = audioService.getPosition();
            if (progress > 0) {
                getSeekBar().setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                getSeekBar().setProgress(0);
                setCurrentTimeText("0:00");
            }
            // A total of 0 or less is shown as 0:00.
            int total = audioService.getDuration();

            setTotalTimeText(total > 0 ? TimeFormatter.format(total) : "0:00");
            if (audioService.isPlaying()) {
                getSeekBar().postDelayed(progressUpdater, 1000);
            }
        } else {
            // Not on this track, so the bar shows where the episode was left, as kept in the
            // cache.
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress > 0) {
                    getSeekBar().setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    getSeekBar().setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                getSeekBar().setProgress(0);
            }
        }
        // A user drag seeks the service only when it is on this track, but the position is always
        // saved in the cache, so a later play starts from there through getSeekPosition. Changes
        // made from code arrive with fromUser false and are ignored, so updater ticks do not turn
        // into seeks.
        getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = isTrackPlaying && audioService.trackIndex == trackIndex;
                    if (isCurrent) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                    if (audioCacheService != null) {
                        String filename = getCurrentFile();
                        audioCacheService.setProgress(filename, progress);
                    }
                }
            }
        });
        updatePlayButtons(audioService.isPlaying() && isCurrentTrack); // Don't show the player controls if we aren't playing this track.
    }

    /**
     * Starts the blink timer that toggles the elapsed time.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Also makes the elapsed time visible again, since the blink may have left it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A header colour of -1 leaves the header backgrounds unchanged; any other value is saved and
     * painted on the music controls and the episode header. The accent is passed on, where -1
     * means the theme's colour.
     */
    @SuppressWarnings("SameParameterValue")
    @Override
    protected final void applyThemeColors(int headerColor, int accentColor) {
        if (headerColor != -1) {
// Save this for later
            this.headerColor = headerColor;
// Music controls header
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.headerColor);
            }

// Episode header
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24881_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return ads.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Builds a pending intent that plays this track once the download finishes, then
            // starts the download through the bound service or, when unbound, through a DOWNLOAD
            // intent carrying the uri, autoplay flag and pending intent.
            case 11: {
                // Download and Play will start a play track intent as soon as the download is complete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playTrack = Podcast24881.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, playTrack);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playTrack);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            // Download only: the same two routes with autoplay off and no pending intent.
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            // Cancel only takes effect while the cache service is bound.
            case 13: {
                // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            // Stream ignores the play mode preference.
            case 14: {
                // Stream and play
                playTrack(PlayMode.STREAM);
            }
            break;
            case 15: {
                // Play uses default preference
                playTrack(playMode);
            }
            break;
            // Pause only when the service is on this exact track.
            case 16: {
                // Pause
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            }
            // Stop is sent whenever the service holds this playlist, even if it is playing another
            // of its tracks.
            case 17: {
                if (isPlaylistPlaying()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            // Seeks the service to 0 and clears the stored position of the playlist's current
            // item, which may differ from the displayed one; the bar resets only when the service
            // is on the displayed track.
            case 18: {
                // Rewind
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentTrackItem = playlist.getCurrentItem();
                        if (currentTrackItem != null) {
                            audioCacheService.setProgress(currentTrackItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            getSeekBar().setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            }
            // Delete goes through the bound service or, when unbound, a DELETE intent for the
            // current uri.
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFile());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Reached only through the break paths above.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24881");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24881_activity_title);

        // The episode controls are inflated into the stub; an inflated id of -1 is View.NO_ID, so
        // the inflated root keeps the id from its own layout. Play, pause and the buttons
        // container are looked up only after this step.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(-1);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Play, pause and the buttons container all open the same context menu on a long
            // press.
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
        // Looked up only once per instance.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24881");
        }

        // Restores the index saved under "Track"; onStart shows it once the playlist is loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // A new launch with no restored index reads the intent's TRACK_INDEX against the current
        // playlist.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24881_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyAccentColor(-1); // Use theme accent color initially
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Check to see if we are initialised
        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentFile())) {
            if (downloadsEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
            if (audioCacheService != null) {
                status = audioCacheService.getStatus(getCurrentFile());
            }
            // Stream is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused; QUEUED, CANCELLED or ERROR allow it.
            boolean isStreamable = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED;
            if (isStreamable) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isPlayingThisTrack() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // When unbound, isPlayingThisTrack is false, so the condition is decided before
            // audioService is read and Play is offered.
            if (audioService == null) {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Play when this track is not playing; pause while it plays; stop while it plays
                // or is paused.
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        // Reads the field directly, so rewind is not offered after onStop has dropped the bar
        // until it is looked up again.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.hasLocalFile(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
// Capture items that need to be hidden or shown on demand...
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareAction) {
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

    @Override
    public void onDestroy() {
        // Stops the blink timer before the activity goes away.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
// An existing instance of this activity is being reused.
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast24881_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Same rewind as the context item: service to 0, stored position of the current item
            // cleared, bar reset only when this track plays.
            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem aItem = playlist.getCurrentItem();
                        if (aItem != null) {
                            audioCacheService.setProgress(aItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            getSeekBar().setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    return true;
                }
            }
            return true;
            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
            return true;
            // Download without autoplay, through the bound service or a DOWNLOAD intent.
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false); // shouldPlay == false
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            return true;
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
            }
            return true;
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFile());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
            }
            return true;
            // Shows the playlist's current index; -1 means nothing is current and gives a toast,
            // as does a missing playlist.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return true;
            // Builds "title (artist, album, date)", leaving out empty parts and dates that do not
            // parse, then appends the uri; title T and artist A with no album or date give "T (A)
            // " followed by the uri. The result is passed through the listening_to string into a
            // plain-text ACTION_SEND. Without a playlist the activity title is used.
            case R.id.share: {
                String contentText = "";
                String shareSubject = getTitle().toString();
                if (playlist != null) {
                    AudioItem clipItem = playlist.getItem(trackIndex);
                    if (clipItem != null) {
                        String artist = clipItem.artist;
                        String album = clipItem.album;
                        String pubDate = clipItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;

                        shareSubject = clipItem.title;
                        if (hasArtist || hasAlbum || hasDate) {
                            shareSubject += " (";
                            if (hasArtist) {
                                shareSubject += artist;
                                if (hasAlbum) {
                                    shareSubject += ", " + album;
                                }
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null) {
                                        shareSubject += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                shareSubject += album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null) {
                                        shareSubject += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(pubDate);
                                if (parsedDate != null) {
                                    shareSubject += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            shareSubject += ")";
                        }
                        contentText = shareSubject + " ";
                        contentText += clipItem.uri;
                    }
                    shareSubject = contentText;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareSubject));
                startActivity(shareIntent);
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

// Initialise the 'Goto current track' item
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                int playIndex = playlist.getCurrentIndex();
                if (isCurrentList && playIndex != -1 && playIndex != trackIndex) {
                    gotoCurrentTrackItem.setVisible(true);
                } else {
                    gotoCurrentTrackItem.setVisible(false);
                }
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (!downloadsEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        } else {
            // There is a cacheService and playlist
            String currentFile = getCurrentFile();
            boolean isDownloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable()) {
                isDownloadable = !audioCacheService.hasLocalFile(currentFile);
            }
            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable && canDownload(currentFile));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFile()));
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
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast24881_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A restored or earlier index takes precedence over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }

        }

        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, with BIND_AUTO_CREATE, not started; playTrack
        // starts it, so that it keeps playing after this screen unbinds.
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE); // Creates the service
        }

        // The cache service is started as well as bound, so it outlives the binding, and
        // BIND_IMPORTANT raises its priority along with this client. When the binding is still
        // live, only the cache files are reloaded.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24881_cache.dat");
        }

        // Playback state, position, track and error broadcasts from the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        // Progress, cancel and error broadcasts from the file downloader.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Download, status, delete, cancel and error broadcasts from the cache service.
        if (audioCacheReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            serviceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, serviceFilter);
            }
        }

        setupSeekBar();

    }

    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioServiceConnected) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Deregister for local messages
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    /**
     * Reacts to cache broadcasts about the displayed file only; each branch compares the
     * broadcast's file extra with getCurrentFile, and a null or empty extra is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24881_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The download of the displayed file finished or was already there: the bar
                    // hides, menus refresh, DOWNLOADED is shown and the status is recorded in the
                    // cache.
                    if (fromUri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        // Save the fact that the file is now downloaded
                        if (audioCacheService != null && playlist != null) {
                            // -1 stands for no audio service on this track. Then only the status is saved,
                            // and the stored progress is left as it was.
                            int position = isPlayingThisTrack() ? audioService.getPosition() : -1;
                            if (position != -1) {
                                audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A deleted message shows for 4500 ms; then the status returns to PLAYING
                        // or PAUSED if the service is in that state, or otherwise to the cache's
                        // status for the file, and the menu items are refreshed.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast24881_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A cancelled download shows CANCELLED and brings back the download items.
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A non-empty error message is shown with the error_message string;
                        // otherwise the ERROR label.
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusText != null) {
                            // valueOf throws IllegalArgumentException for a name that is not a
                            // CacheStatus constant, so the STATUS extra has to be one of the enum
                            // names.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors playback service broadcasts onto this screen when they concern the displayed
     * episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // State changes are applied only when they come from a player of type 2, the
                // playlist's current index is the displayed one and the broadcast item matches it;
                // any other state change resets the bar and hides the pause button, since this
                // screen is then not the one playing.
                if (playerType == 2 && playlist != null && audioItem != null &&
                        (playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem()))) {
                    // valueOf throws IllegalArgumentException if the STATE extra is not a
                    // PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    updatePlayButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        // Don't overwrite paused, stopped or error messages
                        CacheItem.CacheStatus status = statusOrDefault(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                        setStatusText(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        // Don't overwrite paused, stopped or error messages
                        CacheItem.CacheStatus status = statusOrDefault(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                        setStatusText(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
                                // Preparing and not in the cache
                                String status = getString(R.string.buffering);
                                setStatusMessage(status);
                            }
                        }
                        // Preparing returns here, so the goto item is updated only after a Playing
                        // state.
                        return;
                    }
                    state = AudioService.PlaybackState.valueOf(stateText);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Positions for the displayed file move the bar and are stored in the cache, so
                // leaving and coming back restores them.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        getSeekBar().setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text is not shown on this screen
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // Check whether we need to change the trackIndex...
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // While the service plays this playlist, the screen follows it to the new track;
                // -1 matches no item, so showTrack then changes nothing.
                if (isPlaylistPlaying() && newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Errors are shown only while bound to the service.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Click handler for the pause button and, while playing, for the buttons container.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Click handler for the play button and, while not playing, for the buttons container; each
     * click plays with the preferred mode and logs a Play event.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            playTrack(playMode);
            String category = "Podcast Episode";
            String action = "Play";
            String label = "Podcast24881";
            Analytics.logEvent(category, action, label);
        }
    }

    /**
     * Mirrors download progress, cancellation and errors of the displayed file into the status
     * line and download bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                        // With a known total, both sizes are shown and the bar is scaled by
                        // toProgressUnits; it hides once progress reaches the total, for example
                        // 2048 of 2048 units. An unknown total of 0 shows only the downloaded size
                        // and leaves the bar as it is.
                        if (total > 0) {
                            String status = context.getString(R.string.downloading_x_of_y_bytesize);
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, total, status));
                            int progressKB = TimeFormatter.toProgressUnits(progress);
                            int totalKB = TimeFormatter.toProgressUnits(total);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKB);
                                downloadProgress.setProgress(progressKB);
                                downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String status = context.getString(R.string.downloading_x_bytesize);
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, status));
                        }
                        // Refreshes the menu items so download and cancel match the new state.
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        // A failed download hides the bar and brings back the download items.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }

    }
}
