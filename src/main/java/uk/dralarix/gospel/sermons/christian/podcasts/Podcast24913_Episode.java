/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel or delete it. In onStart the activity binds to an audio service that
 * plays the playlist and starts and binds a cache service that keeps a download status and a saved
 * position for each file URI; onStop undoes both. Display state flows through loadTrack, which
 * fills the text views and then calls the menu updaters and syncPlaybackState. Broadcasts from the
 * audio, downloader and cache services re-enter the same helpers to keep the buttons, seek bar,
 * status text and menu items current. playlist, trackIndex, audioService and cacheService are
 * shared by all these paths, and either service may be null at any moment, so nearly every helper
 * checks them first.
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

public class Podcast24913_Episode extends AndromoActivity {

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back, so
     * a recreated screen shows the same episode once onStart has fetched the playlist.
     */
    private static final String InstanceState_Track = "Track";
    
    /**
     * Action of the intent used in onStart only to bind to the audio service; playback commands
     * use separate PLAY, PAUSE and STOP intents built where they are sent.
     */
    private static final String StartService_Action = "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START";
    /**
     * Player type written to the service and put into every PLAY intent. A STATE_CHANGED
     * broadcast, or a playlist already held by the service, counts as belonging to this screen
     * only when its player type equals this value.
     */
    private static final int PlayerType = 2;
    
    /**
     * Static and never changed in this class. While true, onCreateContextMenu may offer the two
     * download entries, and onPrepareOptionsMenu may show the download, cancel and delete items.
     */
    private static boolean downloadEnabled = true;

    /**
     * Static, so one gate is shared by every instance of this screen; shouldShowAds asks it each
     * time.
     */
    private static AndromoActivity.AdGate adController = new AndromoActivity.AdGate();  
    
    /**
     * Obtained in onCreate. All three receivers below are registered through it in onStart and
     * unregistered in onStop, so they only hear local in-app broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while its receiver is not registered. onStart registers one only
     * when the field is null, and onStop unregisters it and sets the field back to null, so no
     * receiver is ever registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;
    
    /**
     * Background colour last accepted by applyThemeColors, which paints the controls strip and the
     * header with it.
     */
    private int backgroundColor;
    /**
     * Tint for the play and pause icons and colour for the status, time, track and date texts.
     * applyColors replaces it, either with a passed colour or with the theme's toolbar text
     * colour.
     */
    private int statusColor = 0xdfffffff;

    // container of the play and pause buttons
    private View controlsView;

    /**
     * View fields below are looked up lazily by the helpers the first time they are needed. onStop
     * sets statusText and seekBar back to null so they are found again on the next start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private TextView timeCurrent;
    private TextView timeTotal;
    private SeekBar seekBar;
    private ProgressBar lowerProgress;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so updateGoToTrackItem and
     * updateDownloadMenuItems check each one before use.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * -1 means not yet looked up. onCreate resolves it by activity name, and loadTrack uses it to
     * name the analytics category.
     */
    int podcastId = -1;
    /**
     * -1 means no episode shown yet. Only loadTrack sets it, and only after the playlist returns
     * an item for the index.
     */
    private int trackIndex = -1;
    /**
     * May be swapped for the audio service's own instance in onServiceConnected when the two
     * match, so that afterwards both sides read the same current index.
     */
    private Playlist playlist;
    
    private boolean showShareOption = true;
    
    /**
     * STREAM until onStart reads the user's preference; the play button and context entry 15 play
     * with this mode.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private AudioService audioService;
    /**
     * serviceConnected turns true in onServiceConnected. serviceBindPending is set before
     * bindService so onStart does not bind again while a connection is still on its way; onStop
     * clears both.
     */
    private boolean serviceConnected;
    private boolean serviceBindPending;

    private AudioCacheService cacheService;
    /**
     * Same pair of flags as for the audio service, kept for the cache service binding.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;

    /**
     * Flipped by blinkRunner on every run to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity on the main thread, so the delayed status refresh posted after a
     * deletion runs there too.
     */
    private final Handler handler = new Handler();

    /**
     * One instance of each listener is kept so updatePlayPauseButtons can swap them on the
     * controls container without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
        
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Plays the shown track in the mode read from preferences, then records the play in
            // analytics whether or not playback actually started.
            playWithMode(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24913");
        }
    }
    
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Does nothing unless the audio service is on this screen's playlist and track.
            pausePlayback();            
        }
    }
    
    // Updates the seekbar and elapsed time once a second while this track is playing
    private Runnable progressUpdater = new Runnable() {

        // Seek bar and time move only when the service is on this screen's playlist and track. The
        // runnable reposts itself one second later while the service is playing, even a different
        // track, and the chain ends as soon as the service is no longer playing. refreshPlaybackUi
        // starts it.
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean isCurrentTrack = playlist != null && playlist.matches(audioService.getPlaylist())
                            && audioService.trackIndex == trackIndex;
                    if (isCurrentTrack) {
                        int position = audioService.getPosition();
                        // A position of 0 or less shows the bar at its start and the text 0:00
                        // instead of a formatted time.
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
        }
        
    };
    
    /**
     * True when a bound service holds a playlist that matches this screen's, whatever track it is
     * on; stop and rewind are gated on this.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Compares with the playlist's own current index, not the service's track, so it tells whether
     * the shown episode is the playlist's current one.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Stricter than isServicePlayingPlaylist: the service must also be on the shown track. It does
     * not check the playback state, so a paused or stopped service on this track also counts.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    /**
     * URI of the shown episode, or an empty string when there is no playlist or no item at
     * trackIndex. Menu actions pass this straight to the cache service.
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
     * Progress is in the same unit as the bar's maximum; loadTrack sets that to the duration in
     * seconds times 1000, so a 90 second episode gives a maximum of 90000 and a middle position of
     * 45000.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
    
        } else {
            return 0;
        }        
    }
        
    /**
     * Each text setter looks its view up once and then silently does nothing if the current layout
     * lacks the view.
     */
    private void setTotalTimeText(String text) {
        if (timeTotal == null) {
            timeTotal = findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }
    
    private void showStatusText(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }
    
    /**
     * STOPPED and READY clear the text; every other status shows its own label, for example the
     * buffering or error label.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            switch (status) {
            case STOPPED:
            case READY:
                statusText.setText("");
                break;
            default:
                statusText.setText(status.getLabel(this));
                break;
            }
        }
    }

    /**
     * Besides swapping the icons, this gives the controls container the listener that matches what
     * a tap should do next: while playing, a tap anywhere on it pauses; otherwise it plays.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            if (isPlaying) {
                controlsView.setOnClickListener(pauseClickListener);
            } else {
                controlsView.setOnClickListener(playClickListener);
            }
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Lazily finds the seek bar; returns null when the layout has none, so callers check before
     * touching the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    // Reset the seekbar and the elapsed time
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stops only the blink timer that flashes the elapsed time; the once-a-second progressUpdater
     * is not cancelled here and ends by itself when the service stops playing.
     */
    private void stopProgressTimer() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Matches DOWNLOADING only. isQueuedOrDownloading also accepts QUEUED; updateDownloadMenuItems
     * uses the first for the cancel item, onPrepareOptionsMenu and the context menu the second.
     */
    private boolean isDownloading(String fromUri) {
        if (cacheService == null) return false;
        return cacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING;
    }
    
    private boolean isQueuedOrDownloading(String fromUri) {
        if (cacheService == null) return false;
        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
        return status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING;
    }
    
    /**
     * Adds with no group and no order, and only when the id is not already in the menu, so
     * repeated calls leave exactly one entry per id.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResourceId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResourceId);
        }
    }
    
    /**
     * Hides the download progress bar below the controls; the downloader receiver shows it again
     * while bytes arrive.
     */
    private void hideDownloadProgress() {
        if (lowerProgress == null) {
            lowerProgress = findViewById(R.id.download_progress);
        }
        if (lowerProgress != null) {
            lowerProgress.setVisibility(View.GONE);
        }
    }
    
    /**
     * A download may start for any status other than the four listed, for example NONE, CANCELLED
     * or ERROR. With the cache service unbound it returns false.
     */
    private boolean canStartDownload(String fromUri) {
        if (cacheService == null) return false;
        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * The go-to item is shown only when the service is bound, a track is shown, the service holds
     * this playlist and the playlist's current track is a different one. The menu is invalidated
     * only when visibility really changes, which avoids needless redraws.
     */
    private void updateGoToTrackItem() {
        if (goToTrackItem == null) return;
        boolean requiredVisible = audioService != null && trackIndex != -1
                && isServicePlayingPlaylist() && !isCurrentTrack();
        if (goToTrackItem.isVisible() != requiredVisible) {
            goToTrackItem.setVisible(requiredVisible);
            supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * Keeps the three download-related items in step with the cache. Without a cache service or
     * playlist all three are hidden. Otherwise download needs a downloadable item with no local
     * copy and a status that allows a start, cancel needs such an item to be downloading, and
     * delete needs a local copy. The menu is invalidated once, only if any item changed.
     */
    private void updateDownloadMenuItems() {
        boolean changed = false;
        if (cacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        } else {
            String fileUri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // cacheable means the item can be downloaded and has no local copy yet; the delete
            // item further down needs the opposite, a local copy.
            boolean cacheable = audioItem != null && audioItem.isDownloadable()
                    && !cacheService.hasLocalFile(fileUri);
            if (downloadItem != null) {
                boolean requiredVisible = cacheable && canStartDownload(fileUri);
                if (downloadItem.isVisible() != requiredVisible) {
                    changed = true;
                    downloadItem.setVisible(requiredVisible);
                }
            }
            if (cancelDownloadItem != null) {
                boolean requiredVisible = cacheable && isDownloading(fileUri);
                if (cancelDownloadItem.isVisible() != requiredVisible) {
                    changed = true;
                    cancelDownloadItem.setVisible(requiredVisible);
                }
            }
            if (deleteItem != null) {
                boolean requiredVisible = audioItem != null && audioItem.isDownloadable() && cacheService.hasLocalFile(getCurrentFileUri());
                if (deleteItem.isVisible() != requiredVisible) {
                    changed = true;
                    deleteItem.setVisible(requiredVisible);
                }
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }        
    }

    /**
     * The file is marked PAUSED in the cache before the PAUSE intent goes out, so the status shown
     * after reconnecting agrees. Nothing is sent when the service is on another playlist or track.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                    && audioService.trackIndex == trackIndex;
            if (isCurrentTrack) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
                }
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }        
    }

    /**
     * NONE stands in for any status while the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheState(String fromUri) {
        if (cacheService != null) {
            return cacheService.getStatus(fromUri);
        }
        return CacheItem.CacheStatus.NONE;
    }
    
    // Returns the cached status of the file, or the given fallback if it has none.
    private CacheItem.CacheStatus resolveCacheState(String fileUri, CacheItem.CacheStatus offlineDefault) {
        CacheItem.CacheStatus state;
        if (cacheService != null) {
            state = cacheService.getStatus(fileUri);
        } else {
            state = CacheItem.CacheStatus.NONE;
        }
        // For example syncPlaybackState passes PLAYING as the fallback; if the cache reports
        // DOWNLOADING for the file, DOWNLOADING is what gets shown.
        if (state != CacheItem.CacheStatus.NONE) {
            return state;
        } else {
            return offlineDefault;
        }
    }
    
    /**
     * A null or empty URI never matches, even when the shown episode itself has no URI.
     */
    private boolean isCurrentFile(String fileUri) {
        if (fileUri != null && fileUri.length() > 0) {
            if (fileUri.equals(getCurrentFileUri())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Does nothing while the cache is unbound; the cache connection calls it again once the
     * service arrives.
     */
    private void refreshCacheState(String filename) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(filename);
            showCacheStatus(status);
        }
    }

    /**
     * Reads only the cache's saved position, never the audio service's, which is why the cache
     * connection skips this call when the service is already on the shown track.
     */
    private void restoreSavedPosition(String filename) {
        if (cacheService != null) {
            int savedPos = cacheService.getProgress(filename);
            // Only a positive saved position moves the bar; 0 resets it to the start.
            if (savedPos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(savedPos);
                    setCurrentTimeText(TimeFormatter.format(savedPos));
                }
            } else {
                resetSeekBar();
            }
        }    
    }
    
    /**
     * Shows the episode at index. An index with no item returns before trackIndex changes, so the
     * old episode stays on screen. After the texts it updates cache status, duration and saved
     * position, then both menu helpers and syncPlaybackState; saved position comes first so a
     * playing service can overwrite it with its live position.
     */
    private void loadTrack(int index) {
        if (playlist == null) return;
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null) return;
        
        trackIndex = index;
        String titleText = audioItem.title;
        String trackText;
        String description = audioItem.description;
        String date = "";
        
        if (audioItem.date != null && audioItem.date.length() > 0) {
            // This returns e.g. "3 days ago"
            Date parsed = DateParser.parse(audioItem.date);
            Date now = new Date();
            if (parsed != null) {
                // Relative time with minute resolution and abbreviated units; a date that cannot
                // be parsed is shown as it came from the feed.
                date = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
                        ).toString();
            } else {
                date = audioItem.date;
            }
        }
        
        TextView titleView = findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(titleText);
        }
        TextView trackInfoView = findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Track numbers are 1-based for display: index 0 in a playlist of 5 items gives the
            // arguments 1 and 5 for the string.
            trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackInfoView != null) {
                trackInfoView.setText(trackText);
                trackInfoView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackInfoView != null) {
                trackInfoView.setVisibility(View.GONE);
            }
        }
        TextView dateView = findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }
        
        TextView descriptionView = findViewById(R.id.description_text);
        if (descriptionView != null) {
            // Only a null description is replaced by the placeholder; an empty one is shown as it
            // is.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            descriptionView.setText(description);
        }
        
        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistName = findViewById(R.id.artist_text);
        // artist is set to an empty string here, so the artist heading, divider line and name are
        // hidden on every call.
        String artist = "";
        if (artist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistName != null) {
                artistName.setText(artist);
                artistName.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistName != null) artistName.setVisibility(View.GONE);
        }
        
        refreshCacheState(audioItem.uri);
        // The download progress bar is left visible only while the file is downloading, so
        // progress broadcasts keep updating it.
        if (getCacheState(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        
        // duration is in seconds; a 125 second item gives a total text from formatSeconds and a
        // seek bar maximum of 125000. A duration of 0 leaves the previous total and maximum in
        // place.
        if (audioItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }
        
        restoreSavedPosition(audioItem.uri);
        
        updateGoToTrackItem();
        updateDownloadMenuItems();
        syncPlaybackState();

        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", titleText);
        
    }

    /**
     * Brings the controls in line with the service's state and does nothing while unbound. The
     * buttons first follow isPlaying alone; in the Playing case refreshPlaybackUi then sets them
     * again, showing pause only when the service is on this track.
     */
    private void syncPlaybackState() {
        if (audioService == null) return;

        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getState();
        
        // Playing: live position and duration are read, the progress updater and blink timer
        // start, and the cache status is shown unless it has none, in which case PLAYING is shown.
        if (state == AudioService.PlaybackState.Playing) {
            refreshPlaybackUi();
            startProgressTimer();
            CacheItem.CacheStatus status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
            showCacheStatus(status);
        } else
        if (state == AudioService.PlaybackState.Paused) {
            stopProgressTimer();
            CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
            showCacheStatus(status);
        } else
        if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startProgressTimer();
            CacheItem.CacheStatus status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
            showCacheStatus(status);
        } else
        if (state == AudioService.PlaybackState.Preparing) {
            startProgressTimer();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable()) {
                    boolean isCached = cacheService != null && cacheService.hasLocalFile(audioItem.uri);
                    if (!isCached) {
                        showStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Does nothing until timeCurrent has been looked up, because the blink toggles that view; it
     * makes the view visible before blinking starts.
     */
    private void startProgressTimer() {
        if (blinker == null || timeCurrent == null) {
            return;
        }
        blinker.start();
        timeCurrent.setVisibility(View.VISIBLE);
    }
    
    /**
     * Looks the seek bar up again on every call, since onStop clears the field. When the service
     * is prepared and on this track, the bar takes the service's live duration and position and
     * the progress updater is scheduled; otherwise the cache's saved position is shown. Each call
     * installs a fresh seek listener and ends by showing pause only when the service plays this
     * track.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) return;

        boolean isCurrent = playlist != null && playlist.matches(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;

        if (audioService.isPrepared() && isCurrent) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            String elapsed = "0:00";
            if (position > 0) {
                seekBar.setProgress(position);
                elapsed = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(elapsed);
            int totalDuration = audioService.getDuration();
            // Total time falls back to 0:00 when the service reports no positive duration.
            setTotalTimeText(totalDuration > 0
                    ? TimeFormatter.format(totalDuration)
                    : "0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
            if (cacheService != null && audioItem != null) {
                int savedPos = cacheService.getProgress(audioItem.uri);
                String elapsed = "0:00";
                if (savedPos > 0) {
                    seekBar.setProgress(savedPos);
                    elapsed = TimeFormatter.format(savedPos);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(elapsed);
            } else {
                seekBar.setProgress(0);
            }
        }
        // Reacts only to user drags. The service is seeked only when it is on this track, but the
        // dragged position is always written to the cache so it becomes the resume point. Nothing
        // at all is saved while the audio service is unbound.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        boolean isPlaying = playlist != null && playlist.matches(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex;
                        if (isPlaying) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        updatePlayPauseButtons(audioService.isPlaying() && isCurrent);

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
        return getString(R.string.Podcast24913_activity_title);
    }
    
    /**
     * Asks the shared static gate with the key none; the gate's answer is the whole result.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adController.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * The base class loads first, then a banner goes into the content ad container; onCreate loads
     * the same banner directly as well.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before the base handling runs.
        finish();
        super.onBackPressed();
    }
    
    /**
     * The intent both carries the command and, when not yet connected, is reused to bind.
     * bindPending stops onStart from binding a second time, and the connection callback refreshes
     * the UI once the service arrives; when already connected the UI is refreshed right away.
     */
    private void startAudioService(Intent startService) {
        startService(startService);
        if (!serviceConnected) {
            serviceBindPending = true;
            bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }
    
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service instance; if that reference is empty the
            // activity stays unconnected and nothing else happens.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) return;
            serviceConnected = true;
            refreshPlaybackUi();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's playlist if it is the same one, else replace it
                    // unless the service is busy with it.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        // A non-matching service playlist is replaced only when its state is not
                        // Preparing, Playing or Paused, so a different podcast that is still
                        // playing or paused elsewhere is left alone.
                        AudioService.PlaybackState state = servicePlaylist.playbackState;
                        if (state != AudioService.PlaybackState.Preparing
                                && state != AudioService.PlaybackState.Playing
                                && state != AudioService.PlaybackState.Paused) {
                            // The service is not playing; replace with the activity's playlist
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PlayerType;
                        }
                    }
                } else {
                    // Service is empty so set with the activity playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PlayerType;
                }
                // Menu items depend on the service playlist just set, so the options menu is
                // rebuilt.
                supportInvalidateOptionsMenu();
                boolean isPlaying = false;
                if (audioService != null) {
                    // Despite the variable name, this is true only when the service is Paused on
                    // the playlist's current item and that item is the shown one; in that case the
                    // blink timer stops.
                    boolean isPlayingThisTrack = playlist.getCurrentIndex() == trackIndex
                            && audioService.state == AudioService.PlaybackState.Paused;
                    if (isPlayingThisTrack) {
                        AudioItem activityItem = playlist.getCurrentItem();
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (activityItem != null && activityItem.isSameAs(serviceItem)) {
                            isPlaying = true;
                        }
                    }
                }
                if (isPlaying) {
                    stopProgressTimer();
                }
            } else {
                // With no playlist of its own yet, the screen adopts the service's non-empty
                // playlist only if it was made by this player type and its owner matches this
                // class by full name or contained name, then shows the service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == PlayerType) {
                        String activityName = getClass().getName();
                        if (activityName.equals(servicePlaylist.activityClassName)
                                || activityName.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
    
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service reference is dropped so every helper treats audio as unbound until a new
            // connection arrives.
            serviceConnected = false;
            audioService = null;
        }
        
    };

    /**
     * Three routes: a local file or asset is played directly; a downloadable non-live item is
     * played from its local copy, streamed in STREAM mode, or otherwise downloaded through the
     * cache. A live stream or a remote item that is not downloadable matches no branch, so nothing
     * is sent. Nothing happens at all without a playlist or with an invalid trackIndex.
     */
    private void playWithMode(PlayMode playMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        if (audioService != null) {
            // hand the playlist to the service before playing
            audioService.setPlaylist(playlist);
            audioService.playerType = PlayerType;
            // With auto play on, the service is asked to start playing without a further command.
            audioService.setAutoPlay(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) return;

        if (audioItem.isLocalFile() || audioItem.isAsset()) {

            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PlayerType);
            // Playback starts at the seek bar's position, which may be a dragged or restored
            // resume point, and the same value is saved in the cache first.
            int position = getSeekPosition();
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
            if (cacheService != null) {
                cacheService.setProgress(audioItem.uri, position);
            }
            showCacheStatus(CacheItem.CacheStatus.PLAYING);
            startAudioService(playIntent);
            
        } else if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {

            if (cacheService != null) {
                if (cacheService.hasLocalFile(audioItem.uri)) {
                    
                    Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PlayerType);
                    int position = getSeekPosition();
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                    cacheService.setProgress(audioItem.uri, position);
                    // STREAMING is shown only when the service's current item is this file and it
                    // is still streaming it; the new play of the local copy otherwise shows
                    // PLAYING.
                    boolean isPlayingCurrent = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                    showCacheStatus(isPlayingCurrent ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                    startAudioService(playIntent);
                    
                } else {
                    // File isn't in download cache
                    if (playMode == PlayMode.STREAM) {

                        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PlayerType);
                        int position = getSeekPosition();
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                        cacheService.setProgress(audioItem.uri, position);
                        // The reverse of the cached case: PLAYING is shown only when the service
                        // is already playing a local copy of this file, otherwise STREAMING.
                        boolean isPlayingCurrent = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();
                        showCacheStatus(isPlayingCurrent ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                        startAudioService(playIntent);

                    } else {
                        // In a download mode the file is only fetched. The seek position is saved
                        // first so it can resume there; no download starts without external
                        // storage, and a refused start shows a toast.
                        if (canStartDownload(audioItem.uri)) {
                            String fromUri = audioItem.uri;
                            if (fromUri != null && fromUri.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {

                                    int position = getSeekPosition();
                                    cacheService.setProgress(audioItem.uri, position);
                                    boolean started = cacheService.startDownload(fromUri, true);
                                    if (!started) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }

                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            } else { // cacheService == null
                // Without a bound cache service a downloadable item can neither be checked nor
                // fetched, so only a toast is shown.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * The ids 11 to 19 are those added in onCreateContextMenu. Cases that break, namely 11 with an
     * item, 14 and 15, fall through to the analytics event after the switch; every other case
     * returns before it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {

        // Download and play: a pending intent that plays this track is built with a fresh request
        // code and handed to the cache, either directly or through a DOWNLOAD intent when the
        // cache service is unbound.
        case 11:

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    int requestCode = RequestCodes.next();
                    PendingIntent autoplayIntent = Podcast24913.createPlayPendingIntent(this, playlist, trackIndex,
                            audioItem.title, requestCode);
                    if (cacheService != null) {
                        cacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, autoplayIntent);
                    } else {
                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(intent);
                    }
                    // Only this path logs the play; with no playlist or no item the case returns
                    // true without logging.
                    break;
                }
            }
            return true;

        // Plain download with auto play off, either through the bound cache or by a DOWNLOAD
        // intent to its service.
        case 12:

            if (cacheService != null) {
                cacheService.startDownload(getCurrentFileUri(), false);
            } else {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;

        // Cancel has no fallback intent, so it does nothing while the cache is unbound.
        case 13:

            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentFileUri());
            }
            return true;

        // Streams regardless of the play mode preference; entry 15 instead uses the preferred
        // mode.
        case 14:
            playWithMode(PlayMode.STREAM);
            break;

        case 15:
            playWithMode(playMode);
            break;

        case 16:

            if (isPlayingCurrentTrack()) {
                pausePlayback();
            }
            return true;

        // Stop is sent whenever the service holds this playlist, even when it is on a different
        // track than the one shown.
        case 17:

            if (isServicePlayingPlaylist()) {
                Intent stop = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(stop);
            }
            return true;

        // Rewind seeks the service to 0 and clears the saved position of the playlist's current
        // item, which may differ from the shown one; the seek bar resets only when the service is
        // on the shown track.
        case 18:

            if (isServicePlayingPlaylist()) {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        cacheService.setProgress(audioItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;

        // Deletes the local copy, through the bound cache or a DELETE intent; the cache's DELETED
        // broadcast then updates the screen.
        case 19:

            if (cacheService != null) {
                cacheService.deleteItem(getCurrentFileUri());
            } else {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }

        Analytics.logEvent("Podcast Episode", "Play", "Podcast24913");
        return true;
    }

    /**
     * Inflates the episode controls into their stub, wires the play and pause listeners and
     * registers the buttons and their container for the long-press context menu. A saved
     * trackIndex is restored here, and onStart loads that track once it has fetched the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24913_activity_title);
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }
        
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24913");
        }

        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt(InstanceState_Track);
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24913_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 is the same int as 0xffffffff, so applyColors takes its theme branch and uses the
        // toolbar theme's text colour.
        applyColors(-1);
    }

    /**
     * The header is always set, but entries are added only with a bound cache and a playlist. A
     * downloadable item without a local copy gets download, cancel, stream, pause and stop entries
     * as its status allows; other items get play, pause and stop. Rewind is added when the bar is
     * past 0, delete when a local copy exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        if (cacheService == null || playlist == null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        boolean cacheable = audioItem != null && audioItem.isDownloadable()
                && !cacheService.hasLocalFile(getCurrentFileUri());
        
        // Items are only added when absent, so repeated calls add no duplicates
        if (cacheable) {
            if (downloadEnabled && canStartDownload(getCurrentFileUri())) {
                addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            // Stream is offered only when the cache status is none of STREAMING, DOWNLOADING,
            // DOWNLOADED, PLAYING or PAUSED, for example NONE or CANCELLED.
            boolean insertStream = false;
            String fromUri = getCurrentFileUri();
            if (cacheService != null) {
                CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
                if (status != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING
                        && status != CacheItem.CacheStatus.PAUSED) {
                    insertStream = true;
                }
            }
            if (insertStream) {
                addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);            
            }
        } else if (audioService == null) {
            // With the service unbound isPlayingCurrentTrack is false, so the first test already
            // succeeds and play is added every time.
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            }
        } else {
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            }
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);            
            }
        }

        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);            
        }
        if (cacheService.hasLocalFile(getCurrentFileUri())) {
            addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Captures the items that the update helpers toggle. When sharing is enabled the share item is
     * forced into the action bar with its icon; otherwise it is removed. The base class finishes
     * building the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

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

    @Override
    public void onDestroy() {
        // The blink timer is stopped so its runnable no longer touches this activity's views.
        stopProgressTimer();
        super.onDestroy();
    }

    /**
     * Replaces the stored intent so later getIntent calls see it, switches to the manager's
     * current playlist when there is one, and shows the requested track when an index is given.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null) {
            
            this.setIntent(intent);
            
            Playlist currentPlaylist = Podcast24913_PlaylistManager.getCurrentPlaylist();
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
     * Options mirror several context entries, but only the go-to, preferences and share actions
     * are unique to this menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {

        case R.id.download:
            
            if (cacheService != null) {
                cacheService.startDownload(getCurrentFileUri(), false);
            } else {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;

        case R.id.cancel_download:

            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentFileUri());
            }
            return true;

        case R.id.delete:

            if (cacheService != null) {
                cacheService.deleteItem(getCurrentFileUri());
            } else {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, 
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
            }
            return true;
            
        // Jumps to the playlist's current track, or shows a toast explaining that there is no
        // current track or no playlist.
        case R.id.goto_current_track:

            int toast = -1;
            if (playlist != null) {
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentTrackIndex != -1) {
                    loadTrack(currentTrackIndex);
                    return true;
                } else {
                    toast = R.string.no_current_track;
                }
            } else {
                toast = R.string.error_no_playlist;
            }
            if (toast != -1) {
                Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
            }
            return true;

        case R.id.preferences:
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
            
        // Same rewind as context entry 18.
        case R.id.rewind:

            if (isServicePlayingPlaylist()) {
                audioService.seekTo(0);
                if (cacheService != null) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                }
                if (getSeekBar() != null) {
                    if (isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }
            return true;

        // Builds a text of the form title, parenthesised details, a space and the URI. author and
        // artist both come from the item's artist, so a set artist appears twice: a title Hope
        // with artist Choir and a parsed date gives Hope (Choir, Choir, formatted date) followed
        // by the URI.
        case R.id.share:

            String activityTitle = "";
            activityTitle = getTitle().toString();

            String shareIntro;
            String trackTitle;
            String artist;
            String author;
            String date;

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    trackTitle = audioItem.title;
                    shareIntro = trackTitle;
                    author = audioItem.artist;
                    artist = audioItem.artist;
                    date = audioItem.date;
                    boolean hasAuthor = author != null && author.length() > 0;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasDate = date != null && date.length() > 0;
                    if (hasAuthor || hasArtist || hasDate) {
                        shareIntro += " (";
                        Date pubDate;
                        if (hasAuthor) {
                            shareIntro += author;
                            if (hasArtist) {
                                shareIntro += ", " + artist;
                            }
                            if (hasDate) {
                                pubDate = DateParser.parse(date);
                                if (pubDate != null) {
                                    shareIntro += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasArtist) {
                            shareIntro += artist;
                            if (hasDate) {
                                pubDate = DateParser.parse(date);
                                if (pubDate != null) {
                                    shareIntro += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasDate) {
                            // With only a date that cannot be parsed, the details are empty and
                            // the text keeps a bare pair of parentheses.
                            pubDate = DateParser.parse(date);
                            if (pubDate != null) {
                                shareIntro += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        shareIntro += ")";
                    }
                    shareIntro += " ";
                    shareIntro += audioItem.uri;
                } else {
                    shareIntro = "";
                }
            } else {
                shareIntro = activityTitle;
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The intro is placed into the listening-to string before it goes to the chooser.
            shareIntent.putExtra(Intent.EXTRA_TEXT, 
                    getString(R.string.listening_to, shareIntro));
            startActivity(shareIntent);
            return true;
            

        case R.id.stop:

            // Stop, like context entry 17, is sent whenever the service holds this playlist.
            if (isServicePlayingPlaylist()) {
                Intent stop = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(stop);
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
     * Recomputes visibility every time the menu is prepared. Unlike updateDownloadMenuItems, it
     * also hides the three download items when downloads are disabled, and it shows cancel for a
     * queued as well as a downloading file.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylist = playlist.matches(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                goToTrackItem.setVisible(isPlaylist && currentTrackIndex != -1
                        && currentTrackIndex != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }
        
        if (!downloadEnabled || cacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
            
        } else {
            String fileUri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean cacheable = audioItem != null && audioItem.isDownloadable()
                    && !cacheService.hasLocalFile(fileUri);
            
            if (downloadItem != null) {
                boolean requiredVisible = cacheable && canStartDownload(fileUri);
                downloadItem.setVisible(requiredVisible);
            }
            
            if (cancelDownloadItem != null) {
                boolean requiredVisible = cacheable && isQueuedOrDownloading(fileUri);
                cancelDownloadItem.setVisible(requiredVisible);
            }
            
            if (deleteItem != null) {
                boolean requiredVisible = audioItem != null && audioItem.isDownloadable() && cacheService.hasLocalFile(getCurrentFileUri());
                deleteItem.setVisible(requiredVisible);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved after the base state so the key cannot be overwritten by it.
        savedInstanceState.putInt(InstanceState_Track, trackIndex);
    }

    /**
     * Fetches the playlist if none is held, reloads the remembered track or else the intent's, and
     * reads the play mode. Then it binds the audio service, starts and binds the cache service,
     * and registers the three receivers. The closing refreshPlaybackUi returns at once while the
     * audio service is not yet connected; its connection callback calls it again.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast24913_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // Local copy of the field, so reading the intent's index here does not change
            // trackIndex until loadTrack accepts it.
            int trackIndex = this.trackIndex;
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }
        
        playMode = PodcastPreferences.getPlayMode(this);

        // Only binds; the audio service is not started here, so it is created by the binding if it
        // is not already running.
        if (!serviceConnected && !serviceBindPending) {
            serviceBindPending = true;
            Intent startService = new Intent(StartService_Action, null,
                    getApplicationContext(), AudioService.class);
            startService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PlayerType);
            bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent startService = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startService);
            // The cache service is started as well as bound and bound as important, so it stays
            // alive for downloads after onStop unbinds.
            bindService(startService, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheBound && cacheService != null) {
                // Already bound: the shared cache file is selected again and the podcast's own
                // cache file merged in, the same steps the cache connection takes on first
                // connect.
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast24913_cache.dat");
            }
        }

        if (audioReceiver == null) {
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
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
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
                
        refreshPlaybackUi();

    }

    @Override
    public void onStop() {
        super.onStop();
        
        // The cache is asked to save before the unbind below sets cacheService to null.
        AudioCacheService.requestSaveCache(this, cacheService);
        
        // Flags are reset along with the references so the next onStart binds again from scratch.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindPending = false;
            audioService = null;
        }
        
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }
        
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);    
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Views cleared here are looked up again after a restart, so updates never go to a stale
        // view.
        statusText = null;
        
        seekBar = null;
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // On connect the cache selects its shared file and merges this podcast's file, then the
        // status, saved position and download items of the shown episode are refreshed.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast24913_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        refreshCacheState(audioItem.uri);
                        boolean isPlayingTrack = false;
                        if (audioService != null) {
                            boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                            if (isCurrentPlaylist && audioService.trackIndex == trackIndex) {
                                isPlayingTrack = true;
                            }
                        }
                        // When the service is already on the shown track its live position wins,
                        // so the cache's saved position is not restored over it.
                        if (!isPlayingTrack) {
                            restoreSavedPosition(audioItem.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
        
    };
    
    /**
     * Each run flips the elapsed-time view between visible and invisible; how often it runs is up
     * to the blink timer.
     */
    private Runnable blinkRunner = new Runnable() {

        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
        
    };
    
    /**
     * Created with the activity around blinkRunner; startProgressTimer and stopProgressTimer start
     * and stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(blinkRunner);

    /**
     * Reacts to the audio service: STATE_CHANGED updates the controls, POSITION_CHANGED moves the
     * bar and saves the position, TRACK_CHANGED follows the service to a new track and ERROR shows
     * the error status. NOW_PLAYING_TEXT_CHANGED is received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                boolean isPlayingThisTrack = false;
                // A state change counts as this screen's only when it comes from this player type,
                // the playlist's current index is the shown track and the broadcast item is that
                // same item.
                if (playerType == PlayerType && playlist != null && currentItem != null) {
                    if (playlist.getCurrentIndex() == trackIndex
                            && currentItem.isSameAs(playlist.getCurrentItem())) {
                        isPlayingThisTrack = true;
                    }
                }

                if (isPlayingThisTrack) {
                    // Enum.valueOf needs the exact constant name and throws for any other string,
                    // so the STATE extra must hold one of them.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        startProgressTimer();
                        CacheItem.CacheStatus status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                        showCacheStatus(status);
                    } else
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        stopProgressTimer();
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                        showCacheStatus(status);
                    } else
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startProgressTimer();
                        CacheItem.CacheStatus status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                        showCacheStatus(status);
                    } else
                    if (playbackState == AudioService.PlaybackState.Preparing) {
                        startProgressTimer();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable()) {
                                boolean isFileCached = cacheService != null && cacheService.hasLocalFile(audioItem.uri);
                                if (!isFileCached) {
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    // A change for another track or player leaves this screen idle: bar at 0, play
                    // button shown and the blink timer running.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startProgressTimer();
                }
                
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                
                // Only a position for the shown file is applied, and it is also saved in the cache
                // as the resume point.
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(filename, seekPosition);
                    }
                }
                
            } else
            if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {

                    // The screen follows the service to its new track only when the service holds
                    // this playlist and the index really differs.
                    int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                    if (isServicePlayingPlaylist() && newTrackIndex != trackIndex) {
                        loadTrack(newTrackIndex);
                    }

                } else
                if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                    // The error status is shown only while the audio service is bound.
                    if (audioService != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
                        showCacheStatus(status);
                    }
                }
                
            }
            
        }

    }
    
    /**
     * Download progress for the shown file: the status text and the progress bar below the
     * controls follow the byte counts, and a cancel or error hides the bar and refreshes the
     * download items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String fromUri;
            String action = intent.getAction();
            
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {

                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                        // With a known total the text shows received of total and the bar shows
                        // both in the units from toProgressUnits; the bar hides once progress
                        // reaches the total. An unknown total of 0 updates only the text.
                        if (total > 0) {
                            showStatusText(TimeFormatter.formatProgress(context, progress, total,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progressUnits = TimeFormatter.toProgressUnits(progress);
                            int totalUnits = TimeFormatter.toProgressUnits(total);
                            if (lowerProgress == null) {
                                lowerProgress = findViewById(R.id.download_progress);
                            }
                            if (lowerProgress != null) {
                                lowerProgress.setMax(totalUnits);
                                lowerProgress.setProgress(progressUnits);
                                lowerProgress.setVisibility(progressUnits < totalUnits
                                        ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            showStatusText(TimeFormatter.formatProgress(context, progress,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateDownloadMenuItems();
                    }
                }
                
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {

                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.CANCELLED;
                        showCacheStatus(status);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
                
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {

                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is shown inside the error
                        // string; without one the generic error label is shown.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
                            showCacheStatus(status);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
                
            }
            
        }
        
    }

    /**
     * Reacts to cache broadcasts for the shown file by updating the status text and the download
     * items, and records a finished download together with any live playback position.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String fromUri;
            String action = intent.getAction();
            
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                
                String fromFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (fromFile != null) {
                    if (fromFile.equals("audio_cache.dat")
                            || fromFile.equals("Podcast24913_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }

            } else 
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateDownloadMenuItems();
                    }
                }
                
            } else 
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike, since either way a local copy
                // now exists.
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        
                        hideDownloadProgress();
                        
                        updateDownloadMenuItems();
                        
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.DOWNLOADED;
                        showCacheStatus(status);

                        // Store the new status, with the playback position if there is one
                        if (cacheService != null && playlist != null) {
                            // -1 marks "no position known". The service's position on this track is stored
                            // together with the DOWNLOADED status, so a finished download keeps
                            // the resume point.
                            int progress = -1;
                            if (isPlayingCurrentTrack()) {
                                progress = audioService.getPosition();
                            }
                            if (progress != -1) {
                                cacheService.setProgressWithStatus(fromUri, progress, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }

                    }
                }
                
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {

                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                
                        // The deleted text stays for 4.5 seconds, after which the status is
                        // rebuilt from the audio service's playing or paused state or else from
                        // the cache, and the download items are refreshed.
                        showStatusText(context.getString(R.string.status_deleted));
                        
                        if (handler != null) {
                            Runnable run = new Runnable() {

                                @Override
                                public void run() {
                                    
                                    CacheItem.CacheStatus status;
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            status = CacheItem.CacheStatus.PLAYING;
                                            showCacheStatus(status);
                                        } else
                                        if (audioService.isPaused()) {
                                            status = CacheItem.CacheStatus.PAUSED;
                                            showCacheStatus(status);
                                        } else
                                        if (cacheService != null) {
                                            status = cacheService.getStatus(getCurrentFileUri());
                                            showCacheStatus(status);
                                        }
                                    } else
                                    if (cacheService != null) {
                                        status = cacheService.getStatus(getCurrentFileUri());
                                        showCacheStatus(status);
                                    }
                                    
                                    updateDownloadMenuItems();
                                }
                                
                            };
                            handler.postDelayed(run, 4500);
                        }
                        
                        Toast.makeText(Podcast24913_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();

                    }
                }

            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.CANCELLED;
                        showCacheStatus(status);
                        updateDownloadMenuItems();
                    }
                }
                
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {

                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
                            showCacheStatus(status);
                        }
                        updateDownloadMenuItems();
                    }
                }
                
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFileUri())) {
                        String pstatus = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (pstatus != null) {
                            // Like the playback state, the STATUS extra must be the exact name of
                            // a cache status constant or valueOf throws.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(pstatus);
                            showCacheStatus(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
                
            }
                    
        }
        
    }

    /**
     * 0xffffffff, the -1 passed by onCreate, means use the toolbar theme's text colour; if that
     * attribute resolves to 0 the previous statusColor is kept. Any other value is used as given.
     * The colour then tints the play and pause icons and colours the time, status, track and date
     * texts.
     */
    private void applyColors(int colour) {
        if (colour == 0xffffffff) {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context style = ThemeUtils.getThemedContext(this, attr);
                int themedColor = ThemeUtils.getTextColor(style);
                statusColor = themedColor;
            }
        } else {
            statusColor = colour;
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(statusColor);
        }
        TextView status = findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(statusColor);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(statusColor);
        }
        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(statusColor);
        }
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(statusColor);
        }
    }
    
    /**
     * A background of 0xffffffff is skipped, leaving the controls and header as they were; the
     * status colour is always passed on, and the same 0xffffffff value there selects the theme
     * colour.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int statusColor) {
        if (backgroundColor != 0xffffffff) {
            this.backgroundColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
            LinearLayout header = findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.backgroundColor);
            }
        }
        applyColors(statusColor);
    }
    
}
