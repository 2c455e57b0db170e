/*
 * Shows one episode of a podcast playlist with play and pause controls, a seek bar, a download
 * status line and two menus, and drives two bound services: AudioService plays audio and
 * AudioCacheService downloads files and keeps saved positions and statuses. onStart loads the
 * playlist from Podcast24892_PlaylistManager, shows the track picked by the saved index or the
 * launching intent, binds both services and registers three local broadcast receivers. onStop
 * saves the cache, unbinds, unregisters and clears the references, so the code tests them for null
 * before use. User actions become direct service calls when a service is bound, or action intents
 * when it is not. The services answer through broadcasts, which are matched against the shown
 * track's uri before the UI changes.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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
 * The shown track is held only as an index into the shared playlist. View updates, menu visibility
 * and broadcast filtering all compare against that index, or against the uri that getCurrentUri
 * resolves from it.
 */
public class Podcast24892_Episode extends AndromoActivity {
    /**
     * -1 means not looked up yet. onCreate resolves it once through AppUtils, and showTrack uses
     * it to build the podcast name it sends to Analytics.
     */
    int podcastId = -1;
    /**
     * Bundle key under which onSaveInstanceState stores currentTrackIndex and onCreate reads it
     * back after the activity is recreated.
     */
    private static final String TRACK_NUM_KEY = "Track";

    /**
     * Tint for the icons and text views. applyThemeColor overwrites it, and when the toolbar theme
     * attribute cannot be resolved it keeps this starting value.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * Index of the track on screen, or -1 when none is shown. Only showTrack assigns it, and only
     * after the playlist returns an item for the index, so a valid value always names an existing
     * item.
     */
    private int currentTrackIndex = -1;
    /**
     * Read in onCreateOptionsMenu: true pins the share item to the action bar, false removes it
     * from the menu.
     */
    private boolean shareEnabled = true;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Non-null only between onServiceConnected and onStop or a disconnect, so each use is preceded
     * by a null check.
     */
    private AudioService playerService;
    private boolean serviceConnected;
    /**
     * Set as soon as bindService is called and cleared only in onStop, so onStart does not issue a
     * second bind while the first connection is still pending.
     */
    private boolean serviceBindRequested;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Same role as serviceBindRequested, but for the cache service binding.
     */
    private boolean cacheBindRequested;
    /**
     * May be replaced by the service's own copy in onServiceConnected when both describe the same
     * playlist, so the service's current index and position become visible here.
     */
    private Playlist playlist;

    /**
     * View references below are looked up lazily on first use and cached. statusText and seekBar
     * are cleared in onStop so the next start looks them up again.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Overwritten in onStart from PodcastPreferences. It decides in playWithMode whether an
     * uncached remote file is streamed or downloaded.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Alternates on each blink tick. When true the next tick shows the elapsed time, when false it
     * hides it.
     */
    private boolean blinkOn;
    /**
     * Drives BlinkListener while playback is paused. onDestroy stops it, so it never ticks after
     * the activity is gone.
     */
    private BlinkTimer blinker = new BlinkTimer(new BlinkListener());
    private int backgroundColor;
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    /**
     * Used only to delay the status restore that follows a cache deletion broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * These four items are captured in onCreateOptionsMenu and stay null until the menu exists,
     * which is why every visibility update tests them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Static switch. When false, the download entries are left out of the context menu and hidden
     * in the options menu.
     */
    private static boolean downloadEnabled = true;
    private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();

    /* Prefer the status known to the cache; fall back to the given one when the cache has none */

    private CacheItem.CacheStatus resolveCacheStatus(String sourceFileName, CacheItem.CacheStatus manualStatus) {

        // Example: syncWithPlayer passes PLAYING. If the cache reports DOWNLOADED for the uri,
        // DOWNLOADED is shown. With no cache bound, or with a cache status of NONE, PLAYING is
        // shown.
        CacheItem.CacheStatus status;

        if (cacheService != null) {
            status = cacheService.getStatus(sourceFileName);
        }
        else {
            status = CacheItem.CacheStatus.NONE;
        }

        return (status != CacheItem.CacheStatus.NONE ? status : manualStatus);
    }


    /**
     * Any value other than -1 is used as the color directly. -1 resolves the text color of the
     * toolbar theme. The result then tints both button icons and sets the color of five text
     * views, and views missing from the layout are skipped.
     */
    private void applyThemeColor(int newThemeColor) {

        /* -1 means: take the color from the toolbar theme */

        if (newThemeColor == -1) {
            // A zero attribute id means the theme defines no toolbar theme, so themeColor keeps
            // whatever value it already had.
            int attrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
            }
        }
        else {
            themeColor = newThemeColor;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces all of its pixels with
            // themeColor.
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeTextview = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextview != null) {
            currentTimeTextview.setTextColor(themeColor);
        }

        TextView statusTextview = (TextView) findViewById(R.id.status_text);
        if (statusTextview != null) {
            statusTextview.setTextColor(themeColor);
        }

        TextView totalTimeTextview = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextview != null) {
            totalTimeTextview.setTextColor(themeColor);
        }

        TextView trackTextview = (TextView) findViewById(R.id.track_text);
        if (trackTextview != null) {
            trackTextview.setTextColor(themeColor);
        }

        TextView dateTextview = (TextView) findViewById(R.id.date_text);
        if (dateTextview != null) {
            dateTextview.setTextColor(themeColor);
        }
    }


    /**
     * Sends the PLAY intent to AudioService and makes sure this activity ends up bound to it. The
     * connection callback then refreshes the UI.
     */
    private void startPlaybackService(Intent playIntent) {

		/* Starting the service makes it stay alive even if we unbind later */

        startService(playIntent);

        // On a fresh bind, onServiceConnected calls refreshPlaybackUi itself, so the direct
        // refresh is needed only when the binding already exists.
        if (!serviceConnected) {

			/* Also bind to the service to have the connection set up */

            serviceBindRequested = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
			/* Service was already bound, so refresh the playback display */

            refreshPlaybackUi();
        }
    }


    /**
     * A context menu is rebuilt on each long press, and skipping ids already present keeps each
     * action listed once.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleResId) {

        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResId);
        }
    }


    /**
     * STOPPED and READY clear the status line. Every other status shows the label that
     * CacheItem.CacheStatus gives it, such as the label for PAUSED.
     */
    private void updateStatusText(CacheItem.CacheStatus cacheStatus) {

        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {

            if ((cacheStatus != CacheItem.CacheStatus.STOPPED) && (cacheStatus != CacheItem.CacheStatus.READY)) {
                statusText.setText(cacheStatus.getLabel(this));
            }
            else {
                statusText.setText("");
            }
        }
    }


    /**
     * Decides how to play the shown track. Assets and local files play directly. Remote, non-live
     * files play from the cache when cached, are streamed in STREAM mode, and otherwise are handed
     * to the cache service to download. Live streams match no branch, so nothing happens for them
     * here.
     */
    private void playWithMode(PlayMode playMode) {

        Intent playIntent;

        // An index of -1 or one past the playlist end leaves the method without any action.
        if ((playlist != null) && playlist.isValidIndex(currentTrackIndex)) {
            if (playerService != null) {

				/* Hand the playlist to the service before asking it to play */

                playerService.setPlaylist(playlist);
                // Player type 2 is the value this activity sends as PLAYER_TYPE, and it is also
                // the value its state receiver and onServiceConnected accept as its own.
                playerService.playerType = 2;
                playerService.setAutoPlay(true);
            }

            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            if (currentItem != null) {
                if (currentItem.isAsset() || currentItem.isLocalFile()) {

                    // Local items are played directly

                    playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                    // Playback resumes from wherever the seek bar stands. The same position is
                    // written to the cache so the track can be reopened at that point.
                    int seekPos = getSeekPosition();
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);

                    if (cacheService != null) {
                        cacheService.setProgress(currentItem.uri, seekPos);
                    }

                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                    startPlaybackService(playIntent);
                }
                else if (!currentItem.isLiveStream() && currentItem.isRemote()) {
                    // Remote playback depends on the cache service. When it is not bound yet, the
                    // user gets a toast and nothing starts.
                    if (cacheService != null) {
                        if (cacheService.isCached(currentItem.uri)) {

                            // The cache file exists and can be played from cache

                            playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                            int seekPos = getSeekPosition();
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);

                            cacheService.setProgress(currentItem.uri, seekPos);

                            CacheItem.CacheStatus cacheStatus;

                            // The label is only a guess until the player reports. It reads
                            // STREAMING if the player is already streaming this same file, and
                            // PLAYING otherwise.
                            if ((playerService != null) &&
                                isCurrentFile(playerService.getCurrentItem().uri) &&
                                playerService.isStreaming()) {
                                cacheStatus = CacheItem.CacheStatus.STREAMING;
                            }
                            else {
                                cacheStatus = CacheItem.CacheStatus.PLAYING;
                            }

                            updateStatusText(cacheStatus);
                            startPlaybackService(playIntent);
                        }
                        else if (playMode == PlayMode.STREAM) {
                            // STREAM mode plays the remote uri without waiting for a download. The
                            // status reads PLAYING only when the player is already on this file
                            // from local storage.
                            playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                            int seekPos = getSeekPosition();
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);

                            cacheService.setProgress(currentItem.uri, seekPos);

                            CacheItem.CacheStatus cacheStatus;

                            if ((playerService != null) &&
                                isCurrentFile(playerService.getCurrentItem().uri) &&
                                (playerService.isPlayingLocalFile())) {
                                cacheStatus = CacheItem.CacheStatus.PLAYING;
                            }
                            else {
                                cacheStatus = CacheItem.CacheStatus.STREAMING;
                            }

                            updateStatusText(cacheStatus);
                            startPlaybackService(playIntent);

                        }
                        else if (isDownloadable(currentItem.uri)) {
                            // An empty or null uri is skipped. A download needs external storage,
                            // and startDownload returning false shows a toast instead of a status
                            // change.
                            String downloadFileName = currentItem.uri;
                            if ((downloadFileName != null) && (downloadFileName.length() > 0)) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    cacheService.setProgress(currentItem.uri, getSeekPosition());
                                    if (!cacheService.startDownload(downloadFileName, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                       Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this,
                                                   R.string.error_external_storage_not_available,
                                                   Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }


    /**
     * Exactly one of play and pause is visible. The surrounding buttons view routes its click to
     * the action of the visible button, so tapping the whole area does the same as the button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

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
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * True unless the file is already queued, downloading, downloaded or playing, so a second
     * request cannot restart a download in progress. Example: NONE or CANCELLED gives true.
     * Without a cache service it gives false.
     */
    private boolean isDownloadable(String sourceFileName) {

        if (cacheService == null) {
            return (false);
        }

        CacheItem.CacheStatus status = cacheService.getStatus(sourceFileName);

        return ((status != CacheItem.CacheStatus.QUEUED) &&
                (status != CacheItem.CacheStatus.DOWNLOADING) &&
                (status != CacheItem.CacheStatus.DOWNLOADED) &&
                (status != CacheItem.CacheStatus.PLAYING));
    }


    /**
     * Moves the screen to another track. It fills in the title, position label, date and
     * description, then reloads the cache status, saved position and duration, updates both menus,
     * syncs with the player and logs the view. An index with no item leaves the whole screen
     * unchanged.
     */
    private void showTrack(int trackIndex) {

        if (playlist != null) {

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {

                currentTrackIndex = trackIndex;
                String titleText = item.title;
                String descriptionText = item.description;
                String pubDateText = item.date;
                String dateLabel = "";

                // The date is parsed first. If it cannot be parsed, the raw feed text is shown
                // instead, and an empty or missing date hides the date view.
                if (pubDateText != null && pubDateText.length() > 0) {

                    Date episodeDate = DateParser.parse(pubDateText);
                    Date now = new Date();
                    if (episodeDate != null) {
                        // Gives a relative label such as an abbreviated number of days ago, with
                        // minute resolution, measured against the current clock.
                        dateLabel = DateUtils.getRelativeTimeSpanString(episodeDate.getTime(),
                                                                        now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                                                        DateUtils.FORMAT_ABBREV_RELATIVE |
                                                                        DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        dateLabel = pubDateText;
                    }
                }

                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(titleText);
                }

                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                // The label is 1-based. Example: index 2 in a 10-item playlist passes 3 and 10 to
                // the x_of_y string.
                if ((currentTrackIndex != -1) && (playlist != null)) {
                    String trackLabel = getString(R.string.x_of_y, (currentTrackIndex + 1),
                                                  playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackLabel);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if ((dateLabel != null) && (dateLabel.length() > 0)) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateLabel);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // Only a null description gets the placeholder text. An empty string is shown
                    // as it is.
                    if (descriptionText == null) {
                        descriptionText = getString(R.string.no_description);
                    }
                    descriptionTextView.setText(descriptionText);
                }

                TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                // The artist heading, divider and text are shown only for a non-empty artistName,
                // and hidden otherwise.
                String artistName = "";

                if (artistName.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(artistName);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
					}

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
					}
                }

                updateCacheStatus(item.uri);

                // A progress bar left over from another track's download is hidden unless this
                // track is the one downloading.
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Durations are in seconds and the seek bar works in milliseconds. Example: 90
                // gives a total of 90 seconds and a seek bar maximum of 90000. A duration of 0
                // leaves both as they were.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // The position saved in the cache goes on screen first. syncWithPlayer then
                // replaces it with the live position if the player is on this track.
                restorePlaybackPosition(item.uri);

                updateGotoItemVisibility();
                updateCacheMenuItems();
                syncWithPlayer();

                // The analytics category combines a fixed prefix with the activity name that
                // AppUtils returns for podcastId.
                String podcastTitle = AppUtils.getActivityName(this, podcastId);
                String podcastName = "Podcast (" + podcastTitle + ")";
                Analytics.logEvent(podcastName, "Show Track", titleText);
            }
        }
    }


    private boolean isDownloading(String sourceFileName) {

        if (cacheService == null) {
            return (false);
        }

        CacheItem.CacheStatus status = cacheService.getStatus(sourceFileName);

        return (status == CacheItem.CacheStatus.DOWNLOADING);
    }


    /**
     * Cancel entries depend on this. A download that is waiting in the queue can be cancelled as
     * well as one that is running.
     */
    private boolean isQueuedOrDownloading(String sourceFileName) {

        if (cacheService == null) {
            return (false);
        }

        CacheItem.CacheStatus status = cacheService.getStatus(sourceFileName);

        return ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING));
    }


    /**
     * Null and empty names never match. This keeps an empty getCurrentUri result, which stands for
     * no shown track, from matching a broadcast that carries no file.
     */
    private boolean isCurrentFile(String sourceFileName) {

        return ((sourceFileName != null) && (sourceFileName.length() > 0) &&
                sourceFileName.equals(getCurrentUri()));
    }


    private CacheItem.CacheStatus getCacheStatus(String sourceFileName) {

        if (cacheService != null) {
            return(cacheService.getStatus(sourceFileName));
        }

        return(CacheItem.CacheStatus.NONE);
    }


    /**
     * Shows free text such as buffering or a download figure. updateStatusText, by contrast, shows
     * the fixed label of a cache status.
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
     * Does nothing while the cache service is unbound, so the previous status text stays on
     * screen.
     */
    private void updateCacheStatus(String cacheFileName) {

        if (cacheService != null) {
            CacheItem.CacheStatus cacheStatus = cacheService.getStatus(cacheFileName);
            updateStatusText(cacheStatus);
        }
    }


    /**
     * Positions are in milliseconds. A saved value above 0 moves the seek bar and the time label,
     * and 0 or less resets them to 0:00. With no cache bound, nothing changes.
     */
    private void restorePlaybackPosition(String fromUri) {

        if (cacheService != null) {
            int position = cacheService.getProgress(fromUri);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else {
                resetProgress();
            }
        }
    }


    private void setTotalTimeText(String totalTime) {

        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }


    private void setCurrentTimeText(String currentTime) {

        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }


    /**
     * Callers test the result for null and then use the seekBar field directly. The lookup here is
     * what fills that field.
     */
    private SeekBar getSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return(seekBar);
    }


    /**
     * True when the service holds the same playlist, whatever its state. This is why rewind and
     * stop also work while playback is paused.
     */
    private boolean isPlaylistPlaying() {

        return((playerService != null) && (playlist != null) &&
                playlist.isSamePlaylist(playerService.getPlaylist()));
    }


    /**
     * Compares against the playlist's own current index, not the service's. The goto-current-track
     * item uses this test.
     */
    private boolean isCurrentTrack() {

        return((playlist != null) && (playlist.getCurrentIndex() == currentTrackIndex));
    }


    /**
     * Requires the service's track index to equal the shown one. The player may be playing, paused
     * or stopped.
     */
    private boolean isCurrentTrackPlaying() {

        return((playerService != null) && (playlist != null) &&
                playlist.isSamePlaylist(playerService.getPlaylist()) &&
                (playerService.trackIndex == currentTrackIndex));
    }


    /**
     * Acts only when the service is on the shown track. The cache entry is marked PAUSED before
     * the PAUSE intent goes out, so the stored status already matches when the state broadcast
     * arrives.
     */
    private void pausePlayback() {

        if ((playerService != null) && (playlist != null) &&
            (playlist.isSamePlaylist(playerService.getPlaylist())) &&
            (playerService.trackIndex == currentTrackIndex)) {

            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }

            Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                                            getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }


    /**
     * Returns the seek bar value in milliseconds, or 0 when the layout has no seek bar, so
     * playback then starts from the beginning.
     */
    private int getSeekPosition() {

        if (getSeekBar() != null) {
            return(seekBar.getProgress());
        }

        return(0);
    }


    /**
     * Returns the uri of the shown track. Lookups and comparisons all go through this value.
     */
    private String getCurrentUri() {

        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                return(item.uri);
            }
        }

        // Without a playlist or a valid index the result is the empty string, never null, so
        // callers can call equals on it safely.
        return("");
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
     * The goto item appears when the service holds this playlist and its current track differs
     * from the one on screen. The menu is rebuilt only when visibility actually changes, to avoid
     * needless redraws.
     */
    private void updateGotoItemVisibility() {

        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = (playerService != null) &&
            (currentTrackIndex != -1) && (isPlaylistPlaying() && !isCurrentTrack());

            if (isVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }


    /**
     * Keeps download, cancel and delete in line with the cache. Download needs a remote, uncached,
     * downloadable file; cancel needs a remote, uncached file that is downloading; delete needs a
     * remote, cached file. Without a cache service or playlist all three are hidden, and the menu
     * is invalidated at most once per call.
     */
    private void updateCacheMenuItems() {

        boolean invalidate = false;

        if ((cacheService != null) && (playlist != null)) {

            String fromUri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrackIndex);
            // Local files and assets can never be downloaded or deleted here, because they are not
            // remote.
            boolean canWriteToCache = (item != null) && item.isRemote() &&
            !cacheService.isCached(fromUri);

            if (downloadItem != null) {
                boolean downloadItemIsVisible = downloadItem.isVisible();
                boolean shouldDownloadItemBeVisible = canWriteToCache && isDownloadable(fromUri);
                if (downloadItemIsVisible != shouldDownloadItemBeVisible) {
                    downloadItem.setVisible(shouldDownloadItemBeVisible);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean cancelDownloadItemIsVisible = cancelDownloadItem.isVisible();
                boolean shouldCancelDownloadItemBeVisible = canWriteToCache &&
                isDownloading(fromUri);
                if (cancelDownloadItemIsVisible != shouldCancelDownloadItemBeVisible) {
                    cancelDownloadItem.setVisible(shouldCancelDownloadItemBeVisible);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean deleteItemIsVisible = deleteItem.isVisible();
                boolean shouldDeleteItemBeVisible = (item != null) && item.isRemote() &&
                cacheService.isCached(getCurrentUri());
                if (deleteItemIsVisible != shouldDeleteItemBeVisible) {
                    deleteItem.setVisible(shouldDeleteItemBeVisible);
                    invalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidate = true;
                }
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }


    /**
     * Copies the service's state onto the screen. Playing refreshes the seek bar and stops the
     * blinking; Paused starts it; Stopped resets the position; Preparing shows buffering only for
     * a remote file that is not cached. Other states change nothing.
     */
    private void syncWithPlayer() {

        if (playerService != null) {
            updatePlayPauseButtons(playerService.isPlaying());
            AudioService.PlaybackState playbackState = playerService.getState();
            CacheItem.CacheStatus cacheStatus;

            if (playbackState == AudioService.PlaybackState.Playing) {
                refreshPlaybackUi();
                stopBlinking();
                cacheStatus = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                updateStatusText(cacheStatus);
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                // Paused always shows PAUSED, whatever the cache holds, unlike Playing and
                // Stopped, which first ask resolveCacheStatus.
                startBlinking();
                cacheStatus = CacheItem.CacheStatus.PAUSED;
                updateStatusText(cacheStatus);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                cacheStatus = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                updateStatusText(cacheStatus);
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        if (item.isRemote() && ((cacheService == null) || !cacheService.isCached(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }


    /**
     * Resets the bar and elapsed time to 0 without touching the cached position, so the saved
     * point can still be restored later.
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
     * Fills the seek bar and both time labels, then installs the seek listener. A prepared player
     * on the shown track gives live values; otherwise the position saved in the cache is used.
     * Without a seek bar or a player service the method does nothing.
     */
    private void refreshPlaybackUi() {

        // Looked up afresh on every call instead of through getSeekBar, so the listener is
        // attached to the view that is currently in the layout.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ((seekBar != null) && (playerService != null)) {

            boolean isOurPlaylist = (playlist != null) &&
            playlist.isSamePlaylist(playerService.getPlaylist());
            boolean isOurTrack = isOurPlaylist &&
            (playerService.trackIndex == currentTrackIndex);

            if (playerService.isPrepared() && isOurTrack) {
                // The player's duration and position are in milliseconds, the same unit as the
                // cached progress and the seek bar.
                seekBar.setMax(playerService.getDuration());
                int position = playerService.getPosition();
                String timeText;

                if (position > 0) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }

                setCurrentTimeText(timeText);

                int duration = playerService.getDuration();
                timeText = ((duration > 0) ? TimeFormatter.format(duration) : "0:00");
                setTotalTimeText(timeText);

                if (playerService.isPlaying()) {
                    // Starts the once-a-second chain only while playing. Posting on the seek bar
                    // runs progressUpdater on the UI thread.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {

				/* Not our track in the player: show the position saved in the cache */

                int position;
                String timeText;
                AudioItem item = null;

                if (playlist != null) {
                    item = playlist.getItem(currentTrackIndex);
                }

                // Without a cache service or a valid track, the bar goes to 0 and the elapsed text
                // keeps its previous value.
                if ((cacheService != null) && (item != null)) {
                    position = cacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // no implementation
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Only drags by the user count. Progress set by code in this class also fires
                    // this callback, and the fromUser test keeps those calls from seeking the
                    // player.
                    if (fromUser) {

                        if (playerService != null) {
                            boolean isOurPlaylist = (playlist != null) &&
                            playlist.isSamePlaylist(playerService.getPlaylist());
                            boolean isOurTrack = isOurPlaylist &&
                            (playerService.trackIndex == currentTrackIndex);

                            // Seeks the player only when it is on the shown track. In every case
                            // the position is saved in the cache, so a later play starts from it
                            // through getSeekPosition.
                            if (isOurTrack) {
                                playerService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));

                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentUri(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // no implementation
                }
            });

            // Pause shows only when the player is playing the shown track. A player busy with
            // another track leaves the play button visible.
            boolean isPlaying = playerService.isPlaying();
            boolean isCurrentTrackPlaying = isOurTrack && isPlaying;
            updatePlayPauseButtons(isCurrentTrackPlaying);
        }
    }


    private void startBlinking() {

        if (blinker != null) {
            blinker.start();
        }
    }


    /**
     * Forcing the time visible on stop keeps it from staying hidden when the last tick left it
     * invisible. Nothing happens before currentTimeText has been looked up.
     */
    private void stopBlinking() {

        if ((blinker != null) && (currentTimeText != null)) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }


    /* Updates the seek bar once a second while our track is playing */

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // Runs while the player is playing or paused. It moves the bar only for the shown
            // track, and reschedules only while playing, so a pause ends the chain after one last
            // update.
            if ((seekBar != null) && (playerService != null) &&
                (playerService.isPlaying() || playerService.isPaused())) {

                boolean isOurPlaylist = (playlist != null) &&
                playlist.isSamePlaylist(playerService.getPlaylist());
                boolean isOurTrack = isOurPlaylist &&
                (playerService.trackIndex == currentTrackIndex);

                if (isOurTrack) {
                    int position = playerService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };


    /**
     * The base activity calls this to set the layout, before onCreate looks up any views.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }


    /**
     * A background of -1 leaves both layouts as they are. The theme color is always passed on, and
     * -1 there means the toolbar theme's text color.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int themeColor) {

        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.backgroundColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColor(themeColor);
    }


    @Override
    protected final boolean isHomeActivity() {
        return true;
    }


    /**
     * The ad gate is asked with the key none, and its answer decides whether the base activity
     * shows ads.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }


    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }


    /**
     * Inflates the episode controls and attaches the click and long-press handlers. It resolves
     * podcastId and restores a saved track index. Tracks are loaded and services bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24892_activity_title);

        ViewStub episodeStub = (ViewStub) findViewById(R.id.music_controls);

        if (episodeStub != null) {
            episodeStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated view keep the id from the episode_controls layout, instead
            // of taking the stub's id.
            episodeStub.setInflatedId(View.NO_ID);
            if (episodeStub.inflate() == null) {
                episodeStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // Long pressing play, pause or the buttons area opens the context menu that
            // onCreateContextMenu builds.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24892");
        }

        // The saved index survives recreation, and onStart shows it once the playlist is loaded.
        if (savedInstanceState != null) {
            currentTrackIndex = savedInstanceState.getInt(TRACK_NUM_KEY);
            if ((playlist != null) && (currentTrackIndex != -1)) {
                showTrack(currentTrackIndex);
            }
        }

        if ((playlist != null) && (currentTrackIndex == -1)) {

            Intent callingIntent = getIntent();

            if (callingIntent != null) {
                int trackIndex = callingIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24892_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Makes the volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyThemeColor(-1);
    }


    /**
     * Runs on each return to the foreground. It reloads the playlist and the track, rereads the
     * play mode, binds the services if needed and registers the receivers. Its last step draws the
     * playback state from whatever is bound so far.
     */
    @Override
    public void onStart() {

        super.onStart();

        if (playlist == null) {
            playlist = Podcast24892_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {

            int trackIndex = -1;

            // A remembered index wins over the intent's TRACK_INDEX extra. A missing extra gives
            // -1, and then no track is shown.
            if (currentTrackIndex != -1) {
                trackIndex = currentTrackIndex;
                showTrack(trackIndex);
            }
            else {
                Intent callingIntent = getIntent();
                if (callingIntent != null) {
                    trackIndex = callingIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // The START action only creates the player if needed. Unlike startPlaybackService, no
        // startService call is made here, so the binding alone keeps the player alive.
        if (!serviceConnected && !serviceBindRequested) {

            serviceBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                                       getApplicationContext(), AudioService.class);
            // The player type is passed in the extra so the service knows which kind of client
            // bound it.
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                                            getApplicationContext(), AudioCacheService.class);
            // A started service is not destroyed when onStop unbinds, so cache work can outlive
            // this screen. BIND_IMPORTANT raises the service's priority while this activity is
            // bound.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && (cacheService != null)) {
            // The cache is already bound, so the two cache files are selected and merged here.
            // onServiceConnected does the same on a fresh bind.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24892_cache.dat");
        }

        // Each receiver is created only when null. onStop unregisters it and sets it back to null,
        // so every start registers exactly one receiver of each kind.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            // Intents sent through LocalBroadcastManager must carry the default category to match
            // filters that list it.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }

        // Draws the current state right away if the player is already bound. A fresh bind is drawn
        // later by the connection callback.
        refreshPlaybackUi();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept in fields so that updateGotoItemVisibility and updateCacheMenuItems
        // can change them without rebuilding the menu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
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
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The base activity adds its own items after the episode menu has been inflated.
        boolean shown = super.createOptionsMenu(menuInflater, menu);
        return (shown);
    }


    @Override
    public final void loadAds() {

        super.loadAds();
        // Loads the content banner as well as the base activity's ads.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    public void onPause() {

        super.onPause();
    }


    @Override
    public void onResume() {

        super.onResume();
    }


    @Override
    public void onStop() {

        super.onStop();

        // Saves the cache before the service reference is cleared below. The call gets the
        // reference even when it is null.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinding and clearing the flags lets onStart bind again on the next start.
        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            playerService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Dropping these cached views makes the next use look them up again.
        statusText = null;
        seekBar = null;
    }


    @Override
    public void onDestroy() {

        blinker.stop();
        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);
        // currentTrackIndex is stored even when it is -1, and onCreate reads it back as is.
        bundle.putInt(TRACK_NUM_KEY, currentTrackIndex);
    }


    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }


    @Override
    public final String[] getActivityClasses() {
        Resources resources = getResources();
        // The base activity takes the list of activity class names from the activity_000_classes
        // string array.
        String[] strings = resources.getStringArray(R.array.activity_000_classes);
        return(strings);
    }


    @Override
    protected final String getActivityType() {
        return("Podcast Episode");
    }


    @Override
    protected final String getActivityTitle() {
        return(getString(R.string.Podcast24892_activity_title));
    }


    @Override
    public void onNewIntent(Intent intent) {

        if (intent != null) {

            // Replacing the stored intent makes later getIntent calls see the new TRACK_INDEX. If
            // the playlist manager has no playlist, the old one is kept.
            setIntent(intent);
            Playlist newPlaylist = Podcast24892_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // A missing index leaves the shown track as it was. Otherwise showTrack redraws the
            // screen for the new index.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the header is set when the cache service or the playlist is missing. Everything
        // else depends on both.
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((cacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            // True for a remote file that is not cached yet. Only such files get download, cancel
            // and stream entries.
            boolean isFileServedByCache = (item != null) && item.isRemote() &&
            !cacheService.isCached(getCurrentUri());

            if (isFileServedByCache) {

                // The ids 11 to 19 are local to this menu and are matched in
                // onContextItemSelected.
                if (downloadEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 11,
                                        R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12,
                                        R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 13,
                                        R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;
                String downloadFileName = getCurrentUri();

                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(downloadFileName);

                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused. Example: NONE, QUEUED or CANCELLED still
                    // allows it.
                    canStream = (status != CacheItem.CacheStatus.STREAMING) &&
                                (status != CacheItem.CacheStatus.DOWNLOADING) &&
                                (status != CacheItem.CacheStatus.DOWNLOADED) &&
                                (status != CacheItem.CacheStatus.PLAYING) &&
                                (status != CacheItem.CacheStatus.PAUSED);
                }

                if (canStream) {
                    addMenuItemIfAbsent(menu, 14,
                                        R.string.audio_context_menu_stream);
                }

                // Pause is offered only while the player is actively playing the shown track. Stop
                // is offered while that track is playing or paused.
                if (isCurrentTrackPlaying() && playerService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16,
                                        R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() &&
                    (playerService.isPlaying() || playerService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17,
                                        R.string.audio_context_menu_stop);
                }
            }
            else if (playerService == null) {
                if (!(isCurrentTrackPlaying() && playerService.isPlaying())) {
                    addMenuItemIfAbsent(menu, 15,
                                        R.string.audio_context_menu_play);
                }
            }
            else {
                // The player is bound in this branch and the file is local or cached. Play is
                // offered unless the shown track is already playing.
                if (!(isCurrentTrackPlaying() && playerService.isPlaying())) {
                    addMenuItemIfAbsent(menu, 15,
                                        R.string.audio_context_menu_play);
                }

                if (isCurrentTrackPlaying() && playerService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16,
                                        R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() &&
                    (playerService.isPlaying() || playerService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17,
                                        R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only when the seek bar is past 0.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItemIfAbsent(menu, 18,
                                    R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any cached file in all three branches.
            if (cacheService.isCached(getCurrentUri())) {
                addMenuItemIfAbsent(menu, 19,
                                    R.string.audio_context_menu_delete);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        Intent actionIntent = null;
        // Cases that return true skip the analytics call at the end. Play, stream, and
        // download-and-play once it has an item all break out to log a Play event.
        int itemId = menuItem.getItemId();

        switch (itemId) {
            case 18: { // rewind
                if (isPlaylistPlaying()) {
                    // Seeks the player to the start and clears the saved position of the
                    // playlist's current item. The seek bar is reset only when that item is the
                    // shown track.
                    playerService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            case 15: { // play
                // Play follows the preference mode, which may start a download. Stream forces
                // STREAM mode whatever the preference says.
                playWithMode(playMode);
                break;
            }
            case 14: { // stream
                playWithMode(PlayMode.STREAM);
                break;
            }
            case 12: { // download
                // When the cache service is bound it is called directly. Otherwise the same
                // request goes out as a DOWNLOAD intent with AUTOPLAY false, which also starts the
                // service.
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUri(), false);
                }
                else {
                    actionIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                              getApplicationContext(), AudioCacheService.class);
                    actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(actionIntent);
                }

                return true;
            }
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        // Each download-and-play request gets its own request code. PendingIntents
                        // that differ only in extras would otherwise be treated as the same one
                        // and overwrite each other.
                        int uniqueRequestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast24892.buildPlayPendingIntent(this, playlist,
                                                                           currentTrackIndex,
                                                                           audioItem.title,
                                                                           uniqueRequestCode);
                        if (cacheService != null) {
                            // The PendingIntent is handed over so the cache service can start
                            // playback of this track once the download finishes.
                            cacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, playIntent);
                        }
                        else {
                            actionIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                                      getApplicationContext(),
                                                      AudioCacheService.class);
                            actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            startService(actionIntent);
                        }
                        // Without a playlist or an item, the case returns true without downloading
                        // or logging.
                        break;
                    }
                }

                return true;
            }
            case 16: { // pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }

                return true;
            }
            case 17: { // stop
                // Stop is sent to whatever track the service is on, as long as the service holds
                // this playlist.
                if (isPlaylistPlaying()) {
                    actionIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                                              getApplicationContext(), AudioService.class);
                    startService(actionIntent);
                }
                return true;
            }
            case 13: { // cancel download
                if (cacheService != null) {
                    // Cancel has no intent fallback. Without a bound cache service it does
                    // nothing.
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case 19: { // delete
                if (cacheService != null) {
                    // Deletion goes through the service when bound, or as a DELETE intent
                    // otherwise. The DELETED broadcast then updates the screen.
                    cacheService.deleteItem(getCurrentUri());
                }
                else {
                    actionIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                              getApplicationContext(), AudioCacheService.class);
                    actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(actionIntent);
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        // Reached only by the cases that break, so each logs one Play event.
        String podcastTitle = "Podcast24892";
        Analytics.logEvent("Podcast Episode", "Play", podcastTitle);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        Intent actionIntent = null;
        int itemId = menuItem.getItemId();

        // Share and preferences set actionIntent and break to start an activity. Every other
        // handled item returns true at once.
        switch (itemId) {
            case R.id.goto_current_track: {

                int errorMessageResId;

                if (playlist != null) {

                    // This local variable hides the field. It holds the playlist's own current
                    // track, and that track is shown if it exists; otherwise a toast names the
                    // reason.
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    }
                    else {
                        errorMessageResId = R.string.no_current_track;
                    }
                }
                else {
                    errorMessageResId = R.string.error_no_playlist;
                }

                Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.share: {

                // Builds the shared text from the title, then an optional parenthesised part, then
                // the uri. Example: title T, artist S, no series and no date gives T (S) followed
                // by a space and the uri.
                String textToShare = "";
                String titleToShare = getTitle().toString();

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(currentTrackIndex);

                    if (audioItem != null) {

                        String sermonTitle = audioItem.title;
                        String speakerName = audioItem.artist;
                        String seriesTitle = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean hasSpeakerName = ((speakerName != null) && (speakerName.length() > 0));
                        boolean hasSeriesTitle = ((seriesTitle != null) && (seriesTitle.length() > 0));
                        boolean hasPubDate = ((pubDate != null) && (pubDate.length() > 0));

                        // The parenthesised part starts with the artist when there is one,
                        // otherwise with the series, otherwise with the date. A date is added only
                        // when DateParser can parse it.
                        if (hasSpeakerName || hasSeriesTitle || hasPubDate) {

                            String details = sermonTitle + " (";

                            if (hasSpeakerName) {
                                details += speakerName;
                                if (hasSeriesTitle) {
                                    details += (", " + seriesTitle);
                                }
                                if (hasPubDate) {
                                    Date episodeDate = DateParser.parse(pubDate);
                                    if (episodeDate != null) {
                                        details += (", " +
                                                    DateUtils.formatDateTime(this,
                                                                             episodeDate.getTime(),
                                                                             DateUtils.FORMAT_SHOW_DATE |
                                                                             DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            }
                            else if (hasSeriesTitle) {
                                details += seriesTitle;
                                if (hasPubDate) {
                                    Date episodeDate = DateParser.parse(pubDate);
                                    if (episodeDate != null) {
                                        details += (", " +
                                                    DateUtils.formatDateTime(this,
                                                                             episodeDate.getTime(),
                                                                             DateUtils.FORMAT_SHOW_DATE |
                                                                             DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            }
                            else if (hasPubDate) {

                                Date episodeDate = DateParser.parse(pubDate);

                                if (episodeDate != null) {
                                    details += DateUtils.formatDateTime(this,
                                                                        episodeDate.getTime(),
                                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                        DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            sermonTitle = details + ")";
                        }

                        // The uri is always appended, so the receiving app gets a link to the
                        // audio.
                        textToShare = sermonTitle + " " + audioItem.uri;
                    }

                    titleToShare = textToShare;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The shared text is wrapped in the listening_to string. ACTION_SEND with
                // text/plain lets the user choose any app that accepts plain text.
                String text = getString(R.string.listening_to, titleToShare);
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                actionIntent = shareIntent;
                break;
            }
            case R.id.download: {
                if (cacheService != null) {
                    // Same download path as context item 12: a direct service call when bound, a
                    // DOWNLOAD intent otherwise.
                    cacheService.startDownload(getCurrentUri(), false);
                }
                else {
                    actionIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                              getApplicationContext(), AudioCacheService.class);
                    actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(actionIntent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentUri());
                }
                else {
                    actionIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                              getApplicationContext(), AudioCacheService.class);
                    actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(actionIntent);
                }
                return true;
            }
            case R.id.rewind: {
                // Same rewind steps as context item 18.
                if (isPlaylistPlaying()) {
                    playerService.seekTo(0);
                    if ((cacheService != null)) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    actionIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                                              getApplicationContext(), AudioService.class);
                    startService(actionIntent);
                }
                return true;
            }

            // Opens the preferences screen. The chosen play mode is read back in the next onStart.
            case R.id.preferences: {
                actionIntent = new Intent(this, PodcastPreferences.class);
                break;
            }
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }

        // Reached only from share and preferences, the two cases that set actionIntent and break.
        startActivity(actionIntent);
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is recomputed each time it is about to show. The goto item needs the service to
        // hold this playlist with a current track other than the shown one.
        if (gotoCurrentTrackItem != null) {
            if ((playlist != null) && (playerService != null)) {
                boolean isOurPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean makeVisible = isOurPlaylist && (currentTrackIndex != -1) &&
                (currentTrackIndex != this.currentTrackIndex);
                gotoCurrentTrackItem.setVisible(makeVisible);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Same rules as updateCacheMenuItems, with two differences: downloadEnabled must also be
        // true, and cancel shows while the file is queued as well as while downloading.
        if (downloadEnabled && (cacheService != null) && (playlist != null)) {

            String fromUri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean canWriteToCache = (item != null) && item.isRemote() &&
            !cacheService.isCached(fromUri);

            if (downloadItem != null) {
                downloadItem.setVisible(canWriteToCache && isDownloadable(fromUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canWriteToCache &&
                                              isQueuedOrDownloading(fromUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isRemote() &&
                                      cacheService.isCached(getCurrentUri()));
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

        // Lets the base activity prepare its own items after the episode items are set.
        boolean shown = super.onPrepareOptionsMenu(menu);
        return (shown);
    }


    /* Toggles the elapsed time on and off on each tick of the blink timer */

    private class BlinkListener implements Runnable {

        public BlinkListener() {
        }


        @Override
        public void run() {
            // Each tick flips the elapsed time. Starting from blinkOn false it goes invisible,
            // then visible on the next tick, and so on. Before the text view has been looked up,
            // ticks do nothing.
            if (currentTimeText != null) {

                int blinkState = View.VISIBLE;

                if (blinkOn) {
                    currentTimeText.setVisibility(blinkState);
                }
                else {
                    blinkState = View.INVISIBLE;
                    currentTimeText.setVisibility(blinkState);
                }

                blinkOn = !blinkOn;
            }
        }
    }


    final class PlayClickListener implements View.OnClickListener {

        public PlayClickListener() {
        }


        @Override
        public void onClick(View view) {

            // Uses the play mode read from preferences in onStart, and logs a Play event on each
            // tap.
            playWithMode(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24892");
        }
    }


    final class PauseClickListener implements View.OnClickListener {

        public PauseClickListener() {
        }


        @Override
        public void onClick(View view) {
            // pausePlayback itself checks that the player is on the shown track, so taps while
            // another track plays are ignored.
            pausePlayback();
        }
    }


    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {

            // If the binder's reference is empty, the method returns before serviceConnected is
            // set, and the activity stays unbound as far as its flags go.
            playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (playerService == null) {
                return;
            }

            // The flag is set before the refresh because later code paths test serviceConnected to
            // skip a second bind.
            serviceConnected = true;
            refreshPlaybackUi();

            if (playlist != null) {

                Playlist servicePlaylist = playerService.getPlaylist();

                // The service gets this playlist when it has none. It adopts the service's copy of
                // the same playlist. It takes over a different playlist only when that one is not
                // preparing, playing or paused, so other playback is never cut off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 2;
                }
				/* If the service already holds the same playlist, use its copy, which has the
				current track index and position */

                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                }
				/* Don't take over a playlist that is still preparing, playing or paused */

                else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                         (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                         (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 2;
                }

                // The goto item depends on which playlist the service now holds, so the options
                // menu is rebuilt.
                supportInvalidateOptionsMenu();

				/* Paused on this activity's track: let the elapsed time blink */

                if ((playerService != null) &&
                    (playlist.getCurrentIndex() == currentTrackIndex) &&
                    (playerService.state == AudioService.PlaybackState.Paused)) {
                    // Blinking starts only when the service's current item is the same item as the
                    // shown track, so a paused different track does not make this screen blink.
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        if (item.isSameAs(playerService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            }
            else {
                // The activity has no playlist yet. It adopts the service's playlist only for
                // player type 2 and an owner that matches this class, then shows the service's
                // current track.
                Playlist servicePlaylist = playerService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                    if (playerService.getPlayerType() == 2) {

                        String activityName = Podcast24892_Episode.this.getClass().getName();

                        // Ownership matches on the exact class name, or on the class name
                        // containing the playlist's owner name.
                        if ((activityName.equals(servicePlaylist.activityClassName)) ||
                            (activityName.contains(servicePlaylist.ownerName))) {

							/* The service is playing a playlist that belongs to this activity,
							so show its current track */

                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceComponent) {

            // serviceBindRequested stays set, so onStart will not bind again until onStop has
            // cleared both flags.
            serviceConnected = false;
            playerService = null;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Marked bound even if the reference turns out empty. The null test below then skips
            // the cache setup.
            cacheBound = true;

            if (cacheService != null) {

                // Selects the shared cache file and merges the podcast's own file into it. onStart
                // repeats these two calls when the cache is already bound.
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast24892_cache.dat");

                /* The cache is available now, so update the status and the menu for this item */

                if (playlist != null) {

                    AudioItem item = playlist.getItem(currentTrackIndex);

                    if (item != null) {

                        // The status shown before binding had no cache behind it, so it is read
                        // again now that the cache is available.
                        updateCacheStatus(item.uri);

						/* Unless the player is on this activity's track, show the position
						saved in the cache */

                        if ((playerService == null) ||
                            !(playlist.isSamePlaylist(playerService.getPlaylist()) && (playerService.trackIndex == currentTrackIndex))) {
                            // Skipped when the player is on the shown track, because the player's
                            // live position is more current than the saved one.
                            restorePlaybackPosition(item.uri);
                        }
                    }

                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            cacheService = null;
        }
    };


    /* BroadcastReceiver to receive notices of events from AudioService */


    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }


        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles the AudioService actions registered in onStart. Position, state and error
            // updates are filtered to the shown track, while track changes follow the service
            // across the playlist.
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {

                // Only updates for the shown file move the bar. Each one is also saved to the
                // cache, so the screen reopens at the last reported point.
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                if (isCurrentFile(fileName)) {

                    int currentPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(fileName, currentPosition);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerTypeInt = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // Handled only for player type 2, when the playlist's current index is the shown
                // track and the broadcast's item is that same item. Any other state change resets
                // this screen to its idle look.
                if ((playerTypeInt == 2) && (playlist != null) &&
                    (item != null) && (playlist.getCurrentIndex() == currentTrackIndex) &&
                    item.isSameAs(playlist.getCurrentItem())) {

                    // Enum valueOf throws for a null or unknown state name, so the service must
                    // send one of the PlaybackState names.
                    AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                    boolean isPlaying = (playState == AudioService.PlaybackState.Playing);
                    updatePlayPauseButtons(isPlaying);
                    CacheItem.CacheStatus cacheStatus;

                    if (playState == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlinking();
                        cacheStatus = resolveCacheStatus(getCurrentUri(),
                                                         CacheItem.CacheStatus.PLAYING);
                    }
                    else if (playState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        cacheStatus = CacheItem.CacheStatus.PAUSED;
                    }
                    else if (playState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        cacheStatus = resolveCacheStatus(getCurrentUri(),
                                                         CacheItem.CacheStatus.STOPPED);
                    }
                    else if (playState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(currentTrackIndex);
                            if (currentItem != null) {
                                if (currentItem.isRemote()) {
                                    if ((cacheService == null) ||
                                        !cacheService.isCached(currentItem.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }

                        // Preparing returns early so that the buffering text is not overwritten by
                        // updateStatusText below. Any state other than the four handled returns
                        // without changing the status.
                        return;
                    }
                    else {
                        return;
                    }

                    updateStatusText(cacheStatus);

                    // The goto item is rechecked only when playback starts.
                    if (AudioService.PlaybackState.valueOf(state) ==
                        AudioService.PlaybackState.Playing) {
                        updateGotoItemVisibility();
                    }
                }
                else {
                    // not about this activity's track
                    resetProgress();
                    // The shown track is not the one reporting, so it gets play, 0:00 and no
                    // blinking.
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {

                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when it plays this playlist and the
                // index actually changed. An index of -1 from a missing extra matches no item, so
                // showTrack ignores it.
                if (isPlaylistPlaying() && trackIndex != currentTrackIndex) {
                    showTrack(trackIndex);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                if (playerService != null) {
                    // Any player error while the service is bound shows the ERROR label, whichever
                    // track caused it.
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }


    /* BroadcastReceiver to receive notices of changes to a download state */


    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }


        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles the file downloader's progress, cancel and error broadcasts, each only for
            // the shown uri. DOWNLOADED is in the filter but has no branch here.
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Broadcasts for other files are ignored, so a background download cannot
                // overwrite this track's status line.
                if ((fromUri != null) && (fromUri.length() > 0) &&
                    fromUri.equals(getCurrentUri())) {

                    long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
                    String progressText;
                    int progressInt;
                    int totalInt;

                    // With a known total, the text shows both sizes and the bar fills
                    // proportionally. With an unknown total of 0 or less, only the bytes received
                    // so far are shown.
                    if (totalBytes > 0) {

                        progressText = TimeFormatter.formatProgress(context,
                                                       progressBytes, totalBytes,
                                                       context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressText);
                        // The byte counts are converted into the int units that ProgressBar needs.
                        // The bar hides itself once progress reaches the total.
                        progressInt = TimeFormatter.toProgressUnits(progressBytes);
                        totalInt = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalInt);
                            downloadProgress.setProgress(progressInt);
                            downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE :
                                                           View.GONE);
                        }
                    }
                    else {

                        progressText = TimeFormatter.formatProgress(context, progressBytes,
                                                       context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressText);
                    }

                    // The menu is updated on each progress tick, so download and cancel entries
                    // switch as soon as the status changes.
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) &&
                    fromUri.equals(getCurrentUri())) {
                    // Cancelling hides the progress bar and brings back the download entry.
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) &&
                    fromUri.equals(getCurrentUri())) {

                    // A non-empty message from the downloader is shown inside the error_message
                    // string. Otherwise the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message,
                                                           errorMessage));
                    }
                    else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }


    /* BroadcastReceiver to receive notices of changes to the cache status */


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }


        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles cache service broadcasts about the shown uri and sets the status text and
            // menu entries to match.
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast24892_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) &&
                    fromUri.equals(getCurrentUri())) {
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way. The bar is hidden, the
                // menu switches to delete, and DOWNLOADED is stored in the cache together with the
                // player's position when it can be read.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) &&
                    fromUri.equals(getCurrentUri())) {

                    hideDownloadProgress();
                    updateCacheMenuItems();

                    CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.DOWNLOADED;
                    updateStatusText(cacheStatus);
                    // -1 marks "no position from the player". With the service not on this track, only the
                    // status is updated.
                    int progress = -1;

                    if (cacheService != null) {
                        if (playlist != null) {

                            // The player's position is read only when it is on the shown track, so
                            // another track's position is never saved under this uri.
                            if (isCurrentTrackPlaying()) {
                                progress = playerService.getPosition();
                            }

                            if (progress != -1) {
                                cacheService.setProgressWithStatus(fromUri, progress,
                                                              CacheItem.CacheStatus.DOWNLOADED);
                            }
                            else {
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {

                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) &&
                    fromUri.equals(getCurrentUri())) {

                    // The deleted message stays for 4.5 seconds, and then the runnable below puts
                    // back the status of the player or the cache.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        final Runnable r = new Runnable() {

                            @Override
                            public void run() {

                                // The player's state takes priority. A playing or paused player
                                // shows that state, and anything else falls back to the cache
                                // status. If onStop has cleared both services by then, only the
                                // menu items update, which hides them.
                                if (playerService != null) {
                                    if (playerService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    }
                                    else if (playerService.isPaused()) {
                                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                                    }
                                    else if (cacheService != null) {
                                        updateStatusText(cacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                else if (cacheService != null) {
                                    updateStatusText(cacheService.getStatus(getCurrentUri()));
                                }

                                updateCacheMenuItems();
                            }
                        };

                        // 4500 ms gives the user time to read the deleted message before it is
                        // replaced.
                        handler.postDelayed(r, 4500L);
                    }

                    // The toast is shown right away, alongside the delayed status restore.
                    String statusText = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast24892_Episode.this, statusText, Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) &&
                    fromUri.equals(getCurrentUri())) {
                    // The status line shows CANCELLED and the menu brings back download.
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) &&
                    fromUri.equals(getCurrentUri())) {

                    // A non-empty message is shown inside the error_message string. Otherwise the
                    // generic ERROR label is used. Unlike the downloader error, the progress bar
                    // is left as it is.
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message,
                                                           errorMessage));
                    }
                    else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                // This branch reads the uri from the FILE extra, not FROM_URI, and matches it
                // against the shown track.
                String fromFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                if ((fromFile != null) && (fromFile.length() > 0) &&
                    fromFile.equals(getCurrentUri())) {

                    String cacheStatusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

                    if (cacheStatusName != null) {
                        // Enum valueOf throws for a name that is not a CacheStatus constant. A
                        // missing extra is skipped by the null check above.
                        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(cacheStatusName);
                        updateStatusText(cacheStatus);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }
}
