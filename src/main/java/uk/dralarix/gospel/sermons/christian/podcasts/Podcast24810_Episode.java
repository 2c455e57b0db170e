/*
 * Shows one episode of a podcast playlist and controls its playback and its offline copy. In
 * onStart the activity binds an audio playback service and an audio cache service, and it
 * registers three local broadcast receivers that report those services' events back to the screen;
 * onStop undoes all of it. loadTrack fills the views for one playlist index and then calls the
 * status, seek bar, menu and play-state refreshers. Those refreshers share the playlist,
 * currentTrack, audioService and cacheService fields. Play requests go through playEpisode, which
 * plays a local or cached file, streams, or starts a download, depending on the item, the cache
 * state and the play-mode preference.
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

public class Podcast24810_Episode extends AndromoActivity {

    /**
     * Ids for the context menu entries that onCreateContextMenu adds and onContextItemSelected
     * dispatches on; they are used as menu item ids, so each value must stay distinct.
     */
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_CONTEXT_MENU_STREAM = 14;
    private static final int AUDIO_CONTEXT_MENU_PLAY = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP = 17;
    private static final int AUDIO_CONTEXT_MENU_REWIND = 18;
    private static final int AUDIO_CONTEXT_MENU_DELETE = 19;

    /**
     * True once the audio service binder has returned a live service reference; cleared by
     * onServiceDisconnected and by onStop when it unbinds.
     */
    private boolean serviceConnected;
    /**
     * Set when bindService has been called for the audio service but onServiceConnected has not
     * run yet, so onStart and startAudioService do not bind a second time.
     */
    private boolean audioBindPending;
    /**
     * Index into playlist of the episode on screen, or -1 before any track is loaded; it is saved
     * under the key "Track" and read back in onCreate.
     */
    private int currentTrack = -1;
    private Playlist playlist;
    private int headerColor;
    /**
     * Blink phase; the blink runnable inverts it on each tick.
     */
    private boolean blinkVisible;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Index of this podcast screen, resolved in onCreate and used to build the analytics category
     * in loadTrack.
     */
    int podcastId = -1;
    private boolean shareEnabled = true;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * Starting value only; onStart replaces it with the user's play-mode preference each time the
     * screen becomes visible.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Cache-service counterparts of serviceConnected and audioBindPending, with the same set and
     * clear points.
     */
    private boolean cacheConnected;
    private boolean cacheBindPending;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Static, so every instance shares it; it gates the download entries in the context menu and
     * all three cache items in onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Bound to the thread that builds the activity; the DELETED handler posts the delayed status
     * restore on it.
     */
    private final Handler handler = new Handler();
    /**
     * Options menu items captured in onCreateOptionsMenu; they stay null until the menu is first
     * built, which is why every updater checks them before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Returns the cache's status for filename unless the cache is unbound or reports NONE, in
     * which case the caller's fallback is used. For example, status NONE with fallback PLAYING
     * gives PLAYING, while status DOWNLOADED with the same fallback gives DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = cacheService != null
                ? cacheService.getStatus(filename)
                : CacheItem.CacheStatus.NONE;
        return status != CacheItem.CacheStatus.NONE ? status : fallback;
    }
    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            // The label is looked up lazily and may still be null. Each tick shows it when
            // blinkVisible is true and hides it otherwise, then flips the flag, so successive
            // ticks alternate.
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Static gate shared by all instances; shouldShowAds asks it whether ads may be shown on this
     * screen.
     */
    private static AndromoActivity.AdGate adsHelper = new AndromoActivity.AdGate();
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced in applyAccentColor by the color passed in or by the toolbar theme's text color.
     */
    private int accentColor = 0xDfffffff;
    /**
     * The value 0xffffffff asks for the toolbar theme's text color instead of a literal color; if
     * the theme attribute resolves to 0 the previous accent is kept. Any other value is stored as
     * is. The accent then tints the play and pause images with SRC_IN, so only their shapes take
     * the color, and colors five text labels. Each view is optional, and a missing one is skipped.
     */
    private void applyAccentColor(int accentColor) {
        if (accentColor == 0xffffffff) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = accentColor;
        }
        
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }
        
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.accentColor);
        }
        
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
        
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.accentColor);
        }
        
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.accentColor);
        }
    }
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    
    /**
     * Starts playback in the mode chosen in preferences and records a "Play" analytics event on
     * each tap.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24810");
        }
    }
    
    /**
     * Does nothing unless a playlist is set and currentTrack is a valid index. It first hands the
     * playlist to the bound service with player type 2 and autoplay on. It then branches on the
     * item: local files and assets play at once; remote non-live items need the cache service and
     * either play a cached copy, stream (STREAM mode), or start a download when canDownload allows
     * it. Live remote items fall through both checks, so this method starts nothing for them.
     */
    private void playEpisode(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            
            final AudioItem item = playlist.getItem(currentTrack);
            if (item != null) {
                final boolean isLocal = item.isLocalFile() || item.isAsset();
                if (!isLocal) {
                    final boolean isRemoteFile = !item.isLiveStream() && item.isRemote();
                    if (isRemoteFile) {
                        if (cacheService != null) {
                            if (cacheService.hasLocalFile(item.uri)) {
                                // The PLAY intent carries the track index, player type 2 and the
                                // seek bar position in milliseconds, so playback resumes where the
                                // bar stands; the same position is saved in the cache as this
                                // file's progress.
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                final int seekTo = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(item.uri, seekTo);
                                // The label says STREAMING only when the service is already
                                // streaming this same file; otherwise PLAYING, since the cached
                                // copy will be used.
                                CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                showStatus(status);
                                startAudioService(intent);
                            } else if (playMode == PlayMode.STREAM) {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                final int seekTo = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(item.uri, seekTo);
                                // The mirror of the cached case: PLAYING only when the service
                                // already plays this file from a local copy, otherwise STREAMING.
                                CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
                                showStatus(status);
                                startAudioService(intent);
                            } else if (canDownload(item.uri)) {
                                String fromUri = item.uri;
                                if (fromUri != null && fromUri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        cacheService.setProgress(item.uri, getSeekPosition());
                                        boolean downloadStarted = cacheService.startDownload(fromUri, true);
                                        if (!downloadStarted) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and assets skip the cache checks; progress is recorded only when
                    // the cache service happens to be bound.
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    final int seekTo = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekTo);
                    }
                    showStatus(CacheItem.CacheStatus.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }
    
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
    
    /**
     * startService keeps the audio service running apart from this binding. If not yet connected,
     * it binds (onServiceConnected then refreshes the seek bar); if already connected,
     * onServiceConnected will not fire again, so the seek bar is refreshed here.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            audioBindPending = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            bindSeekBar();
        }
    }
    
    /**
     * Exactly one of the play and pause buttons is visible, and the container's click listener is
     * switched to match, so tapping anywhere on the controls does the action the visible button
     * stands for. Views are looked up lazily.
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
     * False while the cache is unbound. Otherwise any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows a download; for example NONE, CANCELLED, ERROR and STREAMING
     * all return true.
     */
    private boolean canDownload(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(filename);
        boolean enabled =
            status != CacheItem.CacheStatus.QUEUED &&
            status != CacheItem.CacheStatus.DOWNLOADING &&
            status != CacheItem.CacheStatus.DOWNLOADED &&
            status != CacheItem.CacheStatus.PLAYING;
        return enabled;
    }
    
    /**
     * Returns with nothing changed, currentTrack included, when there is no playlist or getItem
     * yields null for index. Otherwise it sets currentTrack and fills the title, counter, date,
     * description and artist rows, then refreshes cache status, download bar, duration, saved
     * progress, menu items and play state, and logs a "Show Track" event.
     */
    private void loadTrack(int index) {
        Playlist pl = playlist;
        if (pl == null) {
            return;
        }
        final AudioItem item = pl.getItem(index);
        if (item == null) {
            return;
        }
        
        currentTrack = index;
        
        final String title = item.title;
        final String description = item.description;
        final String dateString = item.date;
        final String dateText;
        // A parsed date is shown relative to now at minute resolution with abbreviated month and
        // units; a date string that DateParser cannot parse is shown verbatim; a null or empty
        // string leaves the date view hidden.
        if (dateString != null && dateString.length() > 0) {
            final Date date = DateParser.parse(dateString);
            final Date now = new Date();
            if (date != null) {
                CharSequence relativeDateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
                dateText = relativeDateText.toString();
            }
            else {
                dateText = dateString;
            }
        }
        else {
            dateText = "";
        }
        final TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }
        
        final TextView trackText = (TextView) findViewById(R.id.track_text);
        String trackStr = null;
        // The counter is one-based: index 2 in a 10-item playlist gives x_of_y filled with 3 and
        // 10.
        if (currentTrack != -1 && playlist != null) {
            trackStr = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackStr);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else if (trackText != null) {
            trackText.setVisibility(View.GONE);
        }
        
        final TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }
        else if (dateTextView != null) {
            dateTextView.setVisibility(View.GONE);
        }
        final TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows the no_description string; an empty one is shown as empty
            // text.
            descriptionText.setText(description == null
                                    ? getString(R.string.no_description)
                                    : description);
        }
        
        final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        final View artistLine = findViewById(R.id.artist_line);
        final TextView artistText = (TextView) findViewById(R.id.artist_text);
        // artistAndAlbum is a constant empty string, so hasArtist is false and the artist heading,
        // line and text are hidden on every load.
        final String artistAndAlbum = "";
        boolean hasArtist = artistAndAlbum.length() > 0;
        if (hasArtist) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artistAndAlbum);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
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
        
        String filename = getCurrentFile();
        updateCacheStatus(filename);
        CacheItem.CacheStatus state = getCacheState(filename);
        // The download bar stays only while this file is DOWNLOADING; later PROGRESS broadcasts
        // show and update it.
        if (state != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        
        // duration is in seconds while the seek bar works in milliseconds, so 90 s gives a max of
        // 90000. A zero or negative duration leaves the total label and the bar's max as they
        // were.
        if (item.duration > 0) {
            final String totalTimeStr = TimeFormatter.formatSeconds(item.duration);
            setTotalTime(totalTimeStr);
            SeekBar bar = getSeekBar();
            if (bar != null) {
                bar.setMax(item.duration * 1000);
            }
        }
        // Runs after setMax because SeekBar clamps progress to its max; restoring first could cut
        // a saved position down to the previous track's length.
        restoreProgress(filename);
        
        updateGotoTrackItem();
        updateCacheMenuItems();
        // Called last so the state reported by the audio service overrides the cache status shown
        // a few lines above.
        syncPlaybackState();
        final String podcast = AppUtils.getActivityName(this, podcastId);
        Analytics.logEvent("Podcast (" + podcast + ")", "Show Track", title);
    }
    /**
     * Compares the playlist's own current index with the index on screen; the audio service is not
     * consulted.
     */
    private boolean isCurrentTrack() {
        return playlist != null && (playlist.getCurrentIndex() == currentTrack);
    }
    /**
     * True only when the service is bound, holds the same playlist and sits on the track shown
     * here; false whenever the service is unbound.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;
    }
    private boolean isDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        return cacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING;
    }
    /**
     * Used for the cancel entries in the context menu and onPrepareOptionsMenu; QUEUED counts as
     * well as DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(filename);
        return status == CacheItem.CacheStatus.QUEUED
            || status == CacheItem.CacheStatus.DOWNLOADING;
    }
    /**
     * Null and empty names never match. getCurrentFile returns "" when nothing is loaded, so
     * without the length check an empty name from a broadcast would count as this episode.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }
    
    private CacheItem.CacheStatus getCacheState(String filename) {
        return cacheService != null ? cacheService.getStatus(filename) : CacheItem.CacheStatus.NONE;
    }
    
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }
    
    /**
     * STOPPED and READY clear the label; any other status shows its own label text.
     */
    private void showStatus(CacheItem.CacheStatus state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state != CacheItem.CacheStatus.STOPPED
                    && state != CacheItem.CacheStatus.READY) {
                statusText.setText(state.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }
    
    private void updateCacheStatus(String filename) {
        if (cacheService == null) {
            return;
        }
        final CacheItem.CacheStatus status = cacheService.getStatus(filename);
        showStatus(status);
    }
    
    /**
     * Only a positive saved position is applied. Zero resets the bar and the time label to the
     * start.
     */
    private void restoreProgress(String filename) {
        // With the cache unbound the bar and time label are left untouched.
        if (cacheService == null) {
            return;
        }
        final int progress = cacheService.getProgress(filename);
        if (progress > 0) {
            SeekBar bar = getSeekBar();
            if (bar != null) {
                bar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            }
        } else {
            resetSeekBar();
        }
    }
    
    /**
     * Cached view lookups; onStop does not clear totalTimeText or currentTimeText, only statusText
     * and seekBar.
     */
    private void setTotalTime(String timeStr) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeStr);
        }
    }
    
    private void setCurrentTime(String timeStr) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeStr);
        }
    }
    
    /**
     * Looks up the seek bar once and caches it until onStop clears the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    /**
     * True when the service holds this screen's playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Acts only when the service is on this playlist and this track. It marks the file PAUSED in
     * the cache, then sends a PAUSE intent; buttons and blinking change later, when the service's
     * STATE_CHANGED broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }
    /**
     * Seek bar position in milliseconds, or 0 when the bar is missing.
     */
    private int getSeekPosition() {
        SeekBar bar = getSeekBar();
        return bar != null ? bar.getProgress() : 0;
    }
    /**
     * URI of the item on screen, or "" when there is no playlist or no item at currentTrack;
     * callers treat "" as no file.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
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
     * The item is visible only when the service is bound, a track is shown, the service holds this
     * playlist and the playlist's current index differs from the one on screen. The menu is
     * invalidated only on a change, to avoid needless rebuilds.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean currentVisible = gotoTrackItem.isVisible();
            boolean gotoVisible = audioService != null && currentTrack != -1
                && isPlaylistActive() && !isCurrentTrack();
            if (currentVisible != gotoVisible) {
                gotoTrackItem.setVisible(gotoVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    /**
     * Without the cache or a playlist, all three cache items are hidden. Otherwise isRemoteMp3
     * means a remote item with no local copy; Download needs it plus canDownload, Cancel needs it
     * plus DOWNLOADING (QUEUED alone is not enough here, while onPrepareOptionsMenu also accepts
     * QUEUED), and Delete needs a remote item with a local copy. A single invalidate covers any
     * number of changes.
     */
    private void updateCacheMenuItems() {
        boolean invalidate = false;
        if (cacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
            if (invalidate) {
                supportInvalidateOptionsMenu();
            }
            return;
        }
        boolean isRemoteMp3 = false;
        String filename = getCurrentFile();
        AudioItem item = playlist.getItem(currentTrack);
        if (item != null) {
            isRemoteMp3 = item.isRemote();
            if (isRemoteMp3) {
                if (cacheService.hasLocalFile(filename)) {
                    isRemoteMp3 = false;
                }
            }
        }
        if (downloadItem != null) {
            boolean downloadVisible = downloadItem.isVisible();
            boolean netVisible = isRemoteMp3 && canDownload(filename);
            if (downloadVisible != netVisible) {
                downloadItem.setVisible(netVisible);
                invalidate = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean cancelVisible = cancelDownloadItem.isVisible();
            boolean netVisible = isRemoteMp3 && isDownloading(filename);
            if (cancelVisible != netVisible) {
                cancelDownloadItem.setVisible(netVisible);
                invalidate = true;
            }
        }
        if (deleteItem != null) {
            boolean deleteVisible = deleteItem.isVisible();
            boolean netVisible = item != null && item.isRemote() && cacheService.hasLocalFile(getCurrentFile());
            if (deleteVisible != netVisible) {
                deleteItem.setVisible(netVisible);
                invalidate = true;
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * Mirrors the bound service's state on screen: Playing binds the seek bar, stops blinking and
     * shows the cache status with PLAYING as fallback; Paused blinks; Stopped rewinds the bar and
     * shows the cache status with STOPPED as fallback; Preparing shows buffering only for remote
     * items without a cached copy. Any other state leaves the status text alone. The same branches
     * appear in AudioServiceReceiver for STATE_CHANGED.
     */
    private void syncPlaybackState() {
        final AudioService service = audioService;
        if (service == null) {
            return;
        }

        boolean playing = service.isPlaying();
        updatePlayPauseButtons(playing);

        AudioService.PlaybackState currentState = service.getState();
        if (currentState == AudioService.PlaybackState.Playing) {
            bindSeekBar();
            stopBlink();
            CacheItem.CacheStatus status = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
            showStatus(status);
        } else if (currentState == AudioService.PlaybackState.Paused) {
            startBlink();
            showStatus(CacheItem.CacheStatus.PAUSED);
        } else if (currentState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            CacheItem.CacheStatus status = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
            showStatus(status);
        } else if (currentState == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(currentTrack);
                if (item != null && item.isRemote()) {
                    boolean isCached = cacheService != null && cacheService.hasLocalFile(item.uri);
                    if (!isCached) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }
    
    /**
     * Puts the bar at 0 and the label at "0:00"; the bar's max is kept.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    /**
     * The bar is looked up again each time, not taken from the cache. When the service is prepared
     * and on this track, max, position and total come from the service in milliseconds; otherwise
     * the bar shows the progress saved in the cache, or 0. Nothing at all happens while the
     * service is unbound.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isPlaylistActive && (audioService.trackIndex == currentTrack);
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int current = audioService.getPosition();
                if (current > 0) {
                    seekBar.setProgress(current);
                    setCurrentTime(TimeFormatter.format(current));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = audioService.getDuration();
                String totalStr = "0:00";
                if (total > 0) {
                    totalStr = TimeFormatter.format(total);
                }
                setTotalTime(totalStr);
                boolean playing = audioService.isPlaying();
                if (playing) {
                    // Starts the once-a-second refresh in progressUpdater; that runnable reposts
                    // itself while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
                if (cacheService != null && item != null) {
                    final int progress = cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener is set on each call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The fromUser check matters because the updater and broadcasts also move the
                    // bar; without it, each programmatic update would be sent back to the service
                    // as a seek. A user drag seeks the service only on this track, but the label
                    // and saved progress are updated in either case, so a later play starts from
                    // there.
                    if (fromUser && audioService != null) {
                        boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlaylistActive && (audioService.trackIndex == currentTrack);
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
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
            boolean playing = audioService.isPlaying();
            // Pause shows only when the service is playing and is on this track; playback of
            // another track leaves Play visible here.
            updatePlayPauseButtons(playing && isCurrentTrack);
        }
    }
    /**
     * Blinking starts only from the Paused branches of the state handlers and from
     * onServiceConnected.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }
    /**
     * Skipped while the label is unknown; otherwise the label is forced visible, so stopping in
     * the hidden phase does not leave it blank.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Stops when the bar or service is gone, or when the service is neither playing nor paused.
     * The bar moves only when the service is on this track. It reposts itself only while playing,
     * so after a pause it runs one last time and ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            final SeekBar bar = seekBar;
            if (bar == null || audioService == null) return;
            final boolean playing = audioService.isPlaying();
            final boolean paused = audioService.isPaused();
            if (!playing && !paused) return;
            boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isPlaylistActive && (audioService.trackIndex == currentTrack);
            if (isCurrentTrack) {
                int current = audioService.getPosition();
                if (current > 0) {
                    bar.setProgress(current);
                    setCurrentTime(TimeFormatter.format(current));
                } else {
                    bar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            if (playing) {
                bar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * The binder carries a reference to the service; if that reference is null the connection is
     * left marked as not connected. With a playlist of its own, the screen reconciles it with the
     * service's: an empty service playlist is replaced with ours; an equal one is adopted so both
     * share one instance and current index; a different one is replaced only when it is not
     * preparing, playing or paused.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) return;
            serviceConnected = true;
            bindSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else {
                    AudioService.PlaybackState state = servicePlaylist.playbackState;
                    if (state != AudioService.PlaybackState.Preparing
                            && state != AudioService.PlaybackState.Playing
                            && state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // When the service is paused on the item this screen shows, the time label
                    // starts blinking at once instead of waiting for the next state broadcast.
                    boolean isPaused = audioService.state == AudioService.PlaybackState.Paused;
                    boolean isMatchingTrack = playlist.getCurrentIndex() == currentTrack && isPaused;
                    if (isMatchingTrack) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // Without its own playlist, the screen takes the service's playlist when it is
                // non-empty, was set with player type 2, and belongs to this class, matched by
                // exact activityClassName or by the class name containing ownerName; its current
                // track is then loaded.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String clazzName = Podcast24810_Episode.this.getClass().getName();
                    String podcastClazzName = servicePlaylist.activityClassName;
                    if (clazzName.equals(podcastClazzName) || clazzName.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
            audioService = null;
        }
    };
    /**
     * Receives the audio service's local broadcasts: state, position, now-playing text, track
     * changes and errors. onStart registers it and onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // A state change applies to this screen only if it comes from player type 2, names
                // an item equal to the playlist's current item, and that current index is the
                // track shown. Any other state change makes the controls look stopped: bar at 0,
                // Play shown, no blinking.
                boolean isPlaylistActive = playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == currentTrack && currentItem.isSameAs(playlist.getCurrentItem());
                if (isPlaylistActive) {
                    // Enum.valueOf needs the extra to be an exact PlaybackState name; a missing
                    // extra or unknown name makes it throw.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    final boolean isPlaying = state == AudioService.PlaybackState.Playing;
                    updatePlayPauseButtons(isPlaying);
                    if (state == AudioService.PlaybackState.Playing) {
                        bindSeekBar();
                        stopBlink();
                        CacheItem.CacheStatus status = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                        showStatus(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        CacheItem.CacheStatus status = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                        showStatus(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(currentTrack);
                            if (item != null && item.isRemote()) {
                                boolean isCached = cacheService != null && cacheService.hasLocalFile(item.uri);
                                if (!isCached) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // The goto-track item is refreshed only when playback reaches Playing.
                    if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in milliseconds; the bar, label and saved progress change only
                // when the broadcast's file is the one on screen.
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                boolean isEpisode = isCurrentFile(filename);
                if (isEpisode) {
                    final int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    final SeekBar bar = getSeekBar();
                    if (bar != null) {
                        bar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(filename, position);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing on this screen shows the now-playing text.
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service as it moves through this playlist; a broadcast for another
                // playlist, or for the track already shown, changes nothing.
                final int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if (trackIndex != currentTrack && isPlaylistActive()) {
                    loadTrack(trackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The error status is shown whenever the service is bound; unlike the other
                // branches, the broadcast is not matched to this episode's file.
                if (audioService != null) {
                    showStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }
    
    @Override
    protected final void applyThemeColors(int headerColor, int accentColor) {
        if (headerColor != 0xffffffff) {
            this.headerColor = headerColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(this.headerColor);
            }
            view = (LinearLayout) findViewById(R.id.episode_header);
            if (view != null) {
                view.setBackgroundColor(this.headerColor);
            }
        }
        applyAccentColor(accentColor);
    }
    
    /**
     * Receives byte-level download progress, cancellation and errors; each branch ignores events
     * whose source URI is not the episode on screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                boolean isEpisode =
                    filename != null && filename.length() > 0
                    && filename.equals(getCurrentFile());
                if (isEpisode) {
                    final long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status reads "x of y" and the progress bar is set
                    // from both sizes converted by toProgressUnits, then hidden once progress
                    // reaches max. With total 0, only the bytes so far are shown and the bar is
                    // left as it was.
                    if (totalBytes > 0) {
                        final String formatString = context.getString(R.string.downloading_x_of_y_bytesize);
                        final String progressMsg = TimeFormatter.formatProgress(context, progressBytes, totalBytes, formatString);
                        setStatusText(progressMsg);
                        final int progress = TimeFormatter.toProgressUnits(progressBytes);
                        final int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        final String formatString = context.getString(R.string.downloading_x_bytesize);
                        final String statusMsg = TimeFormatter.formatProgress(context, progressBytes, formatString);
                        setStatusText(statusMsg);
                    }
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                boolean isEpisode =
                    filename != null && filename.length() > 0
                    && filename.equals(getCurrentFile());
                if (isEpisode) {
                    showStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                boolean isEpisode =
                    filename != null && filename.length() > 0
                    && filename.equals(getCurrentFile());
                if (isEpisode) {
                    // A non-empty message is shown through the error_message format; otherwise the
                    // generic ERROR label is used.
                    final String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        final String statusMsg = context.getString(R.string.error_message, message);
                        setStatusText(statusMsg);
                    } else {
                        showStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }
    
    /**
     * Receives the cache service's broadcasts about cache loading and per-file download, delete,
     * cancel, error and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    // The two names are the cache files passed to selectCache and loadAndMerge, so
                    // the menus refresh once either finishes loading.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast24810_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                boolean isCurrent =
                    filename != null && filename.length() > 0
                        && filename.equals(getCurrentFile());
                if (isCurrent) {
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                boolean isEpisode =
                    filename != null && filename.length() > 0
                        && filename.equals(getCurrentFile());
                // Both a finished download and an item already in the cache count as downloaded:
                // the progress bar is hidden, the menus refreshed and DOWNLOADED shown before the
                // status is stored.
                if (isEpisode) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    showStatus(CacheItem.CacheStatus.DOWNLOADED);
                    if (filename != null && cacheService != null) {
                        if (playlist != null) {
                            // When the service is not on this track the position stays -1, and only
                            // the DOWNLOADED status is stored. Otherwise the current playback
                            // position is stored with it.
                            int position = -1;
                            if (isPlayingCurrentTrack()) {
                                position = audioService.getPosition();
                            }
                            if (position != -1) {
                                cacheService.setProgressWithStatus(filename, position, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(filename, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                boolean isEpisode =
                    filename != null && filename.length() > 0
                        && filename.equals(getCurrentFile());
                if (isEpisode) {
                    // The deleted message stays for 4500 ms. The delayed runnable then reads the
                    // fields as they are at that moment, showing PLAYING or PAUSED from the
                    // service, or else the cache status, and refreshes the menus even if neither
                    // service is bound by then.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        showStatus(cacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    showStatus(cacheService.getStatus(getCurrentFile()));
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast24810_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                final boolean isEpisode =
                    filename != null && filename.length() > 0
                        && filename.equals(getCurrentFile());
                if (isEpisode) {
                    // Same handling as the downloader's cancel, except the progress bar is not
                    // hidden here.
                    showStatus(CacheItem.CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                boolean isEpisode =
                    filename != null && filename.length() > 0
                        && filename.equals(getCurrentFile());
                if (isEpisode) {
                    // Same message rule as the downloader's error branch; the download bar is not
                    // touched here.
                    final String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        final String statusMsg = context.getString(R.string.error_message, message);
                        setStatusText(statusMsg);
                    } else {
                        showStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                boolean isEpisode =
                    filename != null && filename.length() > 0
                        && filename.equals(getCurrentFile());
                if (isEpisode) {
                    // A null status is ignored; otherwise valueOf needs an exact CacheStatus name,
                    // and the label and menus follow it.
                    final String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusStr != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                        showStatus(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // cacheConnected becomes true even if the reference is null, but the rest needs a live
        // service. It selects the shared cache file and merges this podcast's file into it, then
        // shows the episode's status. Saved progress is restored only when the audio service is
        // not already on this track, since bindSeekBar shows the live position in that case. Menus
        // are refreshed last.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheConnected = true;
            if (cacheService != null) {
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast24810_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        boolean isCurrentFile = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;
                        if (!isCurrentFile) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheService = null;
        }
    };
    @Override
    protected final boolean shouldShowAds() {
        return adsHelper.isAllowed(this, "none");
    }
    
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }
    
    @Override
    public final void loadAds() {
        super.loadAds();
        
        LinearLayout masterLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, masterLayout);
    }
    
    /**
     * Skips an id already in the menu, so an entry whose conditions are checked twice, such as
     * Pause, appears only once.
     */
    private static void addMenuItem(ContextMenu menu, int key, int label) {
        if (menu.findItem(key) == null) {
            menu.add(0, key, 0, label);
        }
    }
    @Override
    protected final boolean isHomeActivity() {
        return true;
    }
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24810_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id given in episode_controls
            // instead of taking a new one.
            stub.setInflatedId(-1);
            View cardView = stub.inflate();
            if (cardView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // Long press on either button or the container opens the menu built in
            // onCreateContextMenu.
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
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24810");
        }
        if (savedInstanceState != null) {
            // Only the index is restored here; the track is loaded at this point only if a
            // playlist is already set, and onStart loads it after fetching the playlist.
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                loadTrack(currentTrack);
            }
        }
        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // The requested index comes from the TRACK_INDEX extra, with -1 when absent; the
                // playlist is fetched from the playlist manager at the same moment.
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24810_PlaylistManager.getCurrentPlaylist();
                loadTrack(track);
            }
        }
        
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, rootLayout);
        
        // Volume keys adjust music volume while this screen is in front, even before playback
        // starts.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // 0xffffffff selects the toolbar theme's text color as the accent.
        applyAccentColor(0xffffffff);
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            String filename = getCurrentFile();
            
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null && item.isRemote() && !cacheService.hasLocalFile(filename)) {
                if (downloadsEnabled && canDownload(filename)) {
                    addMenuItem(menu, AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, AUDIO_CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(filename)) {
                    addMenuItem(menu, AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus state = cacheService != null ? cacheService.getStatus(filename) : CacheItem.CacheStatus.NONE;
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused; for example NONE, QUEUED, CANCELLED or ERROR
                // allow it.
                boolean canStream = cacheService != null
                    && state != CacheItem.CacheStatus.STREAMING
                    && state != CacheItem.CacheStatus.DOWNLOADING
                    && state != CacheItem.CacheStatus.DOWNLOADED
                    && state != CacheItem.CacheStatus.PLAYING
                    && state != CacheItem.CacheStatus.PAUSED;
                if (canStream) {
                    addMenuItem(menu, AUDIO_CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, AUDIO_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack()) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItem(menu, AUDIO_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            else {
                if (audioService == null) {
                    // With the service unbound, isPlayingCurrentTrack is false, so the condition
                    // is true at its first operand and Play is added without audioService being
                    // used.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, AUDIO_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, AUDIO_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, AUDIO_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack()) {
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            addMenuItem(menu, AUDIO_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                        }
                    }
                }
            }
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, AUDIO_CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            if (cacheService.hasLocalFile(getCurrentFile())) {
                addMenuItem(menu, AUDIO_CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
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
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.createOptionsMenu(inflater, menu);
    }
    
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24810_activity_title);
    }
    
    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }
    
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    public void onDestroy() {
        blinker.stop();
        super.onDestroy();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            
            Playlist p = Podcast24810_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
            }
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent intent = null;
        switch (itemId) {
        case R.id.share: { String subject;
                         Date date;
            String msg = "";
            subject = getTitle().toString();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(currentTrack);
                if (audioItem != null) {
                    String title = audioItem.title;
                    String artist = audioItem.artist;
                    String album = audioItem.album;
                    String dateString = audioItem.date;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasDate = dateString != null && dateString.length() > 0;
                    // Example: title "Ep", artist "A", album "B" and a parseable date give "Ep (A,
                    // B, <short date>) " followed by the URI; a date alone gives "Ep (<short
                    // date>) ". An unparseable date with no artist or album gives "Ep () ".
                    if (hasArtist || hasAlbum || hasDate) {
                        title += " (";
                        if (hasArtist) {
                            title += artist;
                            if (hasAlbum) {
                                title += ", " + album;
                            }
                            if (hasDate) {
                                date = DateParser.parse(dateString);
                                if (date != null) {
                                    title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (hasAlbum) {
                            title += album;
                            if (hasDate) {
                                date = DateParser.parse(dateString);
                                if (date != null) {
                                    title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (hasDate) {
                            date = DateParser.parse(dateString);
                            if (date != null) {
                                title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        title += ")";
                    }
                    String filename = audioItem.uri;
                    msg = title + " ";
                    msg += filename;
                }
                // With a playlist set, the subject becomes the built message, which stays "" when
                // there is no item at currentTrack; it is then wrapped in the listening_to string
                // as plain text.
                subject = msg;
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String text = getString(R.string.listening_to, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        break;
        case R.id.rewind: {
                // Rewinds only when the service is on this playlist. Saved progress is cleared for
                // the playlist's current item, and the bar resets only when the service is on the
                // track shown here.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    SeekBar bar = getSeekBar();
                    if (bar != null && isPlayingCurrentTrack()) {
                        bar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.stop: {
                    // The STOP intent goes only when the service is on this playlist; the screen
                    // changes when STATE_CHANGED arrives.
                    if (isPlaylistActive()) {
                        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                        startService(intent);
                    }
                    return true;
                }
            case R.id.goto_current_track: {
                    if (playlist != null) {
                        // This local shadows the field; it is the playlist's current index, which
                        // is then loaded onto the screen.
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1) {
                            loadTrack(currentTrack);
                            return true;
                        }
                        else {
                            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            case R.id.preferences: {
                    intent = new Intent(this, PodcastPreferences.class);
                    break;
                }
            case R.id.download: {
                    // With the cache bound the download starts directly without autoplay;
                    // otherwise a DOWNLOAD intent starts the cache service with the same URI and
                    // AUTOPLAY false.
                    if (cacheService != null) {
                        cacheService.startDownload(getCurrentFile(), false);
                    } else {
                        Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    return true;
                }
            case R.id.cancel_download: {
                    // Cancel needs the bound cache; with it unbound the item does nothing.
                    if (cacheService != null) {
                        cacheService.cancelDownload(getCurrentFile());
                    }
                    return true;
                }
            case R.id.delete: {
                    // Delete works with or without the binding, through a DELETE intent when
                    // unbound; the DELETED broadcast then updates the screen.
                    if (cacheService != null) {
                        cacheService.deleteItem(getCurrentFile());
                    }
                    else {
                        Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                        startService(deleteIntent);
                    }
                    return true;
                }
        }
        if (intent != null) {
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
        case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        final Context context = this;
                        // A fresh request code keeps this PendingIntent apart from others of the
                        // same shape, because PendingIntent matching ignores extras. The cache
                        // service can later use it to start playback when the download ends.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast24810.buildPlayPendingIntent(context, playlist, currentTrack, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        // The break, and so the analytics event, happens only when an item exists;
                        // otherwise the case returns true without logging.
                        break;
                    }
                }
                return true;
            }
        case AUDIO_CONTEXT_MENU_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
        case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
        case AUDIO_CONTEXT_MENU_DELETE: {
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            }
        case AUDIO_CONTEXT_MENU_STOP: {
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
        case AUDIO_CONTEXT_MENU_PAUSE: {
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }
        case AUDIO_CONTEXT_MENU_REWIND: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    SeekBar bar = getSeekBar();
                    if (bar != null && isPlayingCurrentTrack()) {
                        bar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
        case AUDIO_CONTEXT_MENU_STREAM: {
                playEpisode(PlayMode.STREAM);
                break;
            }
        case AUDIO_CONTEXT_MENU_PLAY: {
                playEpisode(playMode);
                break;
            }
        default:
            return super.onContextItemSelected(item);
        }
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24810");
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPodcast = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isCurrentPodcast && currentTrack != -1 && currentTrack != this.currentTrack);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrack);
            boolean isRemoteMp3 = item != null && item.isRemote();
            if (isRemoteMp3) {
                if (cacheService.hasLocalFile(filename)) {
                    isRemoteMp3 = false;
                }
            }
            if (downloadItem != null) {
                downloadItem.setVisible(isRemoteMp3 && canDownload(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isRemoteMp3 && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasLocalFile(getCurrentFile()));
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
    @Override
    public void onPause() {
        super.onPause();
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
        // Read back in onCreate as the track to show after recreation.
        outState.putInt("Track", currentTrack);
    }
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast24810_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (currentTrack != -1) {
                loadTrack(currentTrack);
            } else {
                Intent startIntent = getIntent();
                if (startIntent != null) {
                    int track = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }
        
        playMode = PodcastPreferences.getPlayMode(this);
        // The pending flag stops a second bind while the first is still waiting for
        // onServiceConnected.
        if (!serviceConnected && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        
        if (!cacheConnected && !cacheBindPending) {
            cacheBindPending = true;
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises its priority while bound.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheConnected && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24810_cache.dat");
        }
        
        // Receivers are created only while the field is null; onStop nulls them, so each start
        // registers one fresh set.
        if (audioReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            downloadedFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            downloadedFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            downloadedFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            downloadedFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, downloadedFilter);
            }
        }
        if (downloadReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, downloadedFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            downloadedFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            downloadedFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            downloadedFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            downloadedFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            downloadedFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, downloadedFilter);
            }
        }
        // Does nothing while the audio service is still unbound; onServiceConnected calls it again
        // once the binding completes.
        bindSeekBar();
    }
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSaveCache(this, cacheService);
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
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
        // Dropped so the next start looks these views up again; a held seek bar also makes
        // progressUpdater return early.
        statusText = null;
        seekBar = null;
    }
}
