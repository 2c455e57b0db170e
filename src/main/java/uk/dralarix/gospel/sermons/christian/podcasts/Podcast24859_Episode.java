/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, delete, rewind and share it. On start it binds to the audio playback service
 * and the audio cache service and registers three local broadcast receivers; onStop unbinds and
 * unregisters them. The shown episode's index, trackIndex, ties the screen to the playlist:
 * helpers compare it with the service's track to decide whether the seek bar, buttons and status
 * text follow live playback or the position saved in the cache. Service callbacks, broadcasts and
 * user actions mostly end in loadTrack, setupSeekBar, syncPlaybackState or the menu visibility
 * updaters.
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

public class Podcast24859_Episode extends AndromoActivity
{
    /**
     * Index of this activity used to build analytics labels; stays -1 until onCreate resolves it
     * through AppUtils.getActivityIndex.
     */
    int trackerId = -1;

    /**
     * Static, so shared by every instance; when false, onPrepareOptionsMenu hides the download,
     * cancel and delete items and the context menu leaves out both download entries.
     */
    private static boolean downloadEnabled = true;

    /**
     * Static gate consulted by shouldShowAds to decide whether this screen may show ads.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Obtained in onCreate; onStart registers the three receivers on it and onStop unregisters
     * them, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True only between a connection callback that yields a live service and the disconnect
     * callback or onStop; startAndBindService reads it to decide whether a new bind is needed.
     */
    private boolean audioServiceConnected;

    private AudioService audioService;

    /**
     * Set when a bind to the cache service has been requested but not yet answered, so a second
     * onStart does not bind twice; onStop clears it only when the bind had completed.
     */
    private boolean cacheBindPending;

    /**
     * Set on connection even if the service reference comes back null, so code that uses the
     * service must still check audioCacheService itself.
     */
    private boolean cacheServiceBound;

    /**
     * Null whenever the cache service is not connected; every method here that reads cache status
     * or progress checks for null and falls back to a default.
     */
    private AudioCacheService audioCacheService;

    /**
     * Receiver references double as registration flags: onStart registers a receiver only while
     * its field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheServiceReceiver audioCacheReceiver;

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Container around the play and pause buttons; updatePlayPauseButtons swaps its click listener
     * so tapping anywhere on it plays or pauses.
     */
    private View buttonsView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Menu item references are filled in onCreateOptionsMenu and stay null until the options menu
     * has been created, which is why each updater checks them before use.
     */
    private MenuItem goToCurrentTrackItem;

    private MenuItem downloadItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    /**
     * Looked up lazily on first use and reset to null in onStop so the next use finds the view
     * again.
     */
    private TextView statusText;

    private ProgressBar downloadProgress;

    /**
     * Cached seek bar; getSeekBar fills it lazily, setupSeekBar always looks it up afresh, and
     * onStop clears it.
     */
    private SeekBar seekBar;

    /**
     * Set when a bind to the audio service is requested so onStart does not request another;
     * onStop resets it only when the service had connected.
     */
    private boolean bindPending;

    /**
     * Index of the shown episode in the playlist; -1 means nothing is loaded yet. loadTrack sets
     * it only for an index that yields an item.
     */
    private int trackIndex = -1;

    /**
     * When the service already holds an equal playlist, this field is switched to the service's
     * own instance so its current index and playback state are read from the service.
     */
    private Playlist playlist;

    /**
     * Read only in onCreateOptionsMenu: true keeps the share item as an always-shown action with
     * an icon, false removes it from the menu.
     */
    private boolean showShareButton = true;

    // Toggles the current time text on and off
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The timer may tick before the time view has been looked up; ticks before that point
            // change nothing.
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped after applying, so successive ticks alternate between showing and hiding
                // the text.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first tick after startBlinking hides the text that startBlinking has
     * just made visible.
     */
    private boolean blinkVisible;

    /**
     * Overwritten by applyTextColor; when the toolbar theme attribute cannot be resolved, this
     * starting value is the one applied to the controls.
     */
    private int textColor = -536870913;

    /**
     * Last background color received from applyThemeColors other than -1; -1 leaves it unchanged.
     */
    private int backgroundColor;

    /**
     * Re-read from preferences in each onStart; when the episode is downloadable and not yet
     * cached, STREAM plays it from the network and any other mode queues a download instead.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Handler on the main thread that created the activity; used to restore the status text a few
     * seconds after a delete broadcast.
     */
    private final Handler handler = new Handler();

    private TextView totalTimeText;

    private TextView currentTimeText;

    /**
     * One listener instance of each kind is kept so updatePlayPauseButtons can swap between them
     * on the buttons container without allocating new ones.
     */
    private Podcast24859_Episode.PlayClickListener playClickListener = new Podcast24859_Episode.PlayClickListener();

    private Podcast24859_Episode.PauseClickListener pauseClickListener = new Podcast24859_Episode.PauseClickListener();

    /**
     * Reconciles this screen's playlist with the playback service's once the bind completes. If
     * the screen has a playlist, it either adopts the service's equal instance or pushes its own
     * unless the service is busy; if it has none, it adopts the service's playlist when that
     * belongs to this kind of player.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The binder must be a ServiceBinder; if its service reference yields null, the method
            // returns without marking the service as connected.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null)
                return;
            audioServiceConnected = true;
            // Runs before the playlist reconciliation below, so the seek bar at first reflects the
            // playlist the screen held when the bind completed.
            setupSeekBar();
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Switching to the service's instance makes the current index and playback
                    // state on this screen the same objects the service updates.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                    }
                    else
                    {
                        // Replace the service's playlist unless it is preparing, playing or paused
                        if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused)
                        {
                            audioService.setPlaylist(playlist);
                            // Player type 2 marks playback started from an episode screen; the
                            // state receiver and the reconnect path below only act on this type.
                            audioService.playerType = 2;
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The go-to-current-track item depends on which playlist the service now holds, so
                // the menu is rebuilt.
                supportInvalidateOptionsMenu();
                // When the service is paused on the same item this screen shows, the time text is
                // held steady rather than left blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                {
                    if (audioService.state == PlaybackState.Paused)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                            stopBlinking();
                    }
                }
            }
            else
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String className = Podcast24859_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName))
                    {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                    else if (className.contains(servicePlaylist.ownerName))
                    {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Clearing the reference makes every later null check fall back to the not-playing
            // paths until the next connection.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service connects, it selects the shared cache file, merges in this podcast's
     * own cache file, and refreshes status, saved position and menu items for the shown episode.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null)
            {
                // selectCache runs before loadAndMerge, the same order onStart uses when the
                // service is still bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24859_cache.dat");
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        updateStatusFor(audioItem.uri);
                        // A saved position is shown only when the service is not playing this very
                        // track; otherwise setupSeekBar and progressUpdater own the seek bar and a
                        // saved value would overwrite the live one.
                        boolean amPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (!amPlaying)
                            updateProgressFor(audioItem.uri);
                    }
                    // Called whenever a playlist exists, even with no item at trackIndex, so stale
                    // download entries get hidden.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Prefers the cache's status and uses the given default only when the cache reports NONE or is
     * not bound. Example: default PLAYING with a cached status of DOWNLOADED shows DOWNLOADED;
     * with no cache service PLAYING is shown.
     */
    private CacheStatus getDisplayStatus(String fileUri, CacheStatus defaultStatus)
    {
        CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getStatus(fileUri) : CacheStatus.NONE;
        if (cacheStatus != CacheStatus.NONE)
            return cacheStatus;
        return defaultStatus;
    }

    /**
     * Example: isPlaying true hides the play button, shows the pause button and makes a tap on the
     * container pause; false does the reverse. Views missing from the layout are skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * False when the cache service is absent or the episode is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING; any other status, such as NONE, CANCELLED or ERROR, allows a new download.
     */
    private boolean canStartDownload(String fileUri)
    {
        if (audioCacheService == null)
            return false;
        CacheStatus status = audioCacheService.getStatus(fileUri);
        return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
    }

    /**
     * Stores the resolved color in textColor and tints both buttons and five text views with it.
     */
    private void applyTextColor(int colorToApply)
    {
        // -1 means take the color from the toolbar theme
        if (colorToApply == -1)
        {
            // A result of 0 means the theme has no toolbar theme attribute, in which case
            // textColor keeps its previous value.
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                Context resId = ThemeUtils.getThemedContext(this, themeId);
                int color = ThemeUtils.getTextColor(resId);
                textColor = color;
            }
        }
        else
        {
            textColor = colorToApply;
        }
        ImageView img;
        img = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps the icon's shape and replaces its pixels with the text color.
        if (img != null)
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView txt;
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null)
            txt.setTextColor(textColor);
        txt = (TextView) findViewById(R.id.status_text);
        if (txt != null)
            txt.setTextColor(textColor);
        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null)
            txt.setTextColor(textColor);
        txt = (TextView) findViewById(R.id.track_text);
        if (txt != null)
            txt.setTextColor(textColor);
        txt = (TextView) findViewById(R.id.date_text);
        if (txt != null)
            txt.setTextColor(textColor);
    }

    /**
     * Reports only an active download, not a queued one; updateCacheMenuItems uses it for the
     * cancel item, while onPrepareOptionsMenu and the context menu also count QUEUED.
     */
    private boolean isDownloading(String fileUri)
    {
        if (audioCacheService == null)
            return false;
        return audioCacheService.getStatus(fileUri) == CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fileUri)
    {
        if (audioCacheService == null)
            return false;
        CacheStatus status = audioCacheService.getStatus(fileUri);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Null and empty values never match; since getCurrentFileUri returns an empty string when
     * nothing is loaded, an empty broadcast value cannot be mistaken for the shown episode.
     */
    private boolean isCurrentTrack(String fileUri)
    {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
    }

    /**
     * STOPPED and READY clear the text; every other status shows the label that
     * CacheStatus.getLabel supplies.
     */
    private void setStatusText(CacheStatus cacheStatus)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(cacheStatus.getLabel(this));
        }
    }

    /**
     * Shows free text such as the buffering notice, download progress or an error message,
     * bypassing the status labels.
     */
    private void setStatusMessage(String text)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            statusText.setText(text);
        }
    }

    /**
     * Does nothing while the cache service is not bound, so the previous text stays.
     */
    private void updateStatusFor(String fileUri)
    {
        if (audioCacheService != null)
            setStatusText(audioCacheService.getStatus(fileUri));
    }

    /**
     * A saved position of 0 resets the bar to the start; only a positive one is applied.
     */
    private void updateProgressFor(String fileUri)
    {
        // Without a cache service the seek bar keeps whatever it shows; if the seek bar view is
        // missing, even a positive saved position falls to resetProgress, which then only resets
        // the time text.
        if (audioCacheService != null)
        {
            int progress = audioCacheService.getProgress(fileUri);
            if (progress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            }
            else
            {
                resetProgress();
            }
        }
    }

    /**
     * Looked up lazily; the view is cached even if the first lookup happens before the controls
     * are inflated and returns null, in which case the lookup is repeated next time.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(timeText);
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(timeText);
    }

    /**
     * Callers test the result for null and then use the seekBar field directly, which this method
     * has just filled.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * True whenever the service holds a playlist equal to this one, whatever its playback state or
     * which track it is on.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Needs no service: it compares the playlist's own current index with the shown track.
     */
    private boolean isOnCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Adds to isPlaylistPlaying the condition that the service is on this screen's track; the
     * playback state itself is not checked.
     */
    private boolean isCurrentTrackPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Does nothing when the service plays another track or another playlist. The cache status is
     * set to PAUSED before the PAUSE command goes out, so the cache already holds the new status
     * when the service broadcasts its state change.
     */
    private void pausePlayback()
    {
        boolean amPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
        if (amPlaying)
        {
            if (audioCacheService != null)
            {
                audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
            }
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * The position on the bar becomes the starting point of the next play request; 0 when the seek
     * bar view is absent.
     */
    private int getSeekPosition()
    {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Returns an empty string rather than null so callers can call equals on it or pass it to the
     * cache service without null checks.
     */
    private String getCurrentFileUri()
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
                return audioItem.uri;
        }
        return "";
    }

    /**
     * Looked up lazily, like the other views, and hidden rather than removed so a later progress
     * broadcast can show it again.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Shows the item only when the service plays this playlist but is on a different track than
     * the one shown; the menu is rebuilt only when the visibility actually flips.
     */
    private void updateGotoTrackItem()
    {
        // Update the menu item
        if (goToCurrentTrackItem != null)
        {
            boolean visible = goToCurrentTrackItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isOnCurrentTrack();
            if (visible != newVisible)
            {
                goToCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the three download-related items and rebuilds the menu once if any changed.
     * Example: a downloadable episode with no local file and status NONE shows download, hides
     * cancel and hides delete; once downloaded, download and cancel hide and delete shows.
     */
    private void updateCacheMenuItems()
    {
        boolean changedAny = false;
        boolean create = audioCacheService != null && playlist != null;
        if (create)
        {
            String currentUri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // A download is possible only for a downloadable item not already held as a local
            // file; the download and cancel items both depend on this.
            boolean allowDownload = audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasLocalFile(currentUri);
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = allowDownload && canStartDownload(currentUri);
                if (visible != newVisible)
                {
                    downloadItem.setVisible(newVisible);
                    changedAny = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = allowDownload && isDownloading(currentUri);
                if (visible != newVisible)
                {
                    cancelDownloadItem.setVisible(newVisible);
                    changedAny = true;
                }
            }
            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                // Delete is tied to the presence of a local file, not to the cache status, so it
                // appears even when the status is ERROR or CANCELLED.
                boolean newVisible = audioItem != null && audioItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri());
                if (visible != newVisible)
                {
                    deleteItem.setVisible(newVisible);
                    changedAny = true;
                }
            }
        }
        else
        {
            // Without a cache service or a playlist no download action can work, so all three
            // items are hidden.
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                changedAny = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                changedAny = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                changedAny = true;
            }
        }
        if (changedAny)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies the service's current state to buttons, seek bar, blinking and status text; it
     * mirrors the STATE_CHANGED branch of AudioServiceReceiver, but without checking which item
     * the service is on.
     */
    private void syncPlaybackState()
    {
        if (audioService != null)
        {
            // The buttons follow isPlaying, which is independent of the state branches below.
            updatePlayPauseButtons(audioService.isPlaying());

            PlaybackState playbackState = audioService.getState();
            if (playbackState == PlaybackState.Playing)
            {
                setupSeekBar();
                startBlinking();
                // The cache status takes precedence, so a downloaded or streaming episode keeps
                // that label while playing.
                setStatusText(getDisplayStatus(getCurrentFileUri(), CacheStatus.PLAYING));
            }
            else if (playbackState == PlaybackState.Paused)
            {
                stopBlinking();
                setStatusText(CacheStatus.PAUSED);
            }
            else if (playbackState == PlaybackState.Stopped)
            {
                // A stopped player resets the bar to 0:00 and blinks the time text.
                resetProgress();
                startBlinking();
                setStatusText(getDisplayStatus(getCurrentFileUri(), CacheStatus.STOPPED));
            }
            else if (playbackState == PlaybackState.Preparing)
            {
                startBlinking();

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable())
                        {
                            if (audioCacheService == null || !audioCacheService.hasLocalFile(audioItem.uri))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the bar to 0 and the time text to 0:00; the text is set even when no seek bar exists.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again. When the service has prepared this screen's track, the
     * bar shows the live duration and position; otherwise it shows the position saved in the
     * cache, or 0. The change listener and the button state are applied in both cases.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean amPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && amPlaying)
            {
                // Positions and duration come from the service in the same units; loadTrack sets
                // the maximum to the item duration in seconds times 1000, so the bar works in
                // milliseconds.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying())
                {
                    // The updater is started only while audio actually plays; a paused player
                    // shows a fixed position.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // Not the live track, so the bar shows where this episode was left, as recorded in
                // the cache.
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && audioItem != null)
                {
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                {
                    // Without a cache service or an item only the bar is reset; the time text
                    // keeps its old value.
                    seekBar.setProgress(0);
                }
            }
            // A new listener replaces the previous one on every call, so only one is ever
            // attached.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user count; setProgress calls from this class also fire
                    // this callback but carry fromUser false, so they never feed back into seekTo.
                    if (fromUser && audioService != null)
                    {
                        boolean amPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        // Seeks only when the service is on this track; otherwise the position is
                        // only saved, and getSeekPosition will hand it to the next play request.
                        if (amPlaying)
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekbar)
                {
                }
            });
            // The pause button shows only when the service is playing and on this screen's track.
            updatePlayPauseButtons(audioService.isPlaying() && amPlaying);
        }
    }

    /**
     * Moves the seek bar once a second while this track plays. It re-posts itself only while the
     * service is playing, so pausing or stopping ends the loop; setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean amPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                // When the service is on another track, the bar is left alone, but the loop
                // continues while the service plays.
                if (amPlaying)
                {
                    int position = audioService.getPosition();
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Starts this episode in the given mode. Local files and assets always play; a downloadable
     * non-live item plays its cached copy if present, streams in STREAM mode, or otherwise queues
     * a download that starts playback when done.
     */
    private void playWithMode(PlayMode playMode)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            if (audioService != null)
            {
                // The playlist is handed to the service before the intent is sent, so the
                // TRACK_INDEX extra refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                // Auto-play makes the service start once it has the track rather than waiting for
                // another command.
                audioService.setAutoPlay(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                if (audioItem.isLocalFile() || audioItem.isAsset())
                {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // The position on the bar is sent as the start point and also saved in the
                    // cache, so the episode resumes there even if the service does not report a
                    // position.
                    int seekTo = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) audioCacheService.setProgress(audioItem.uri, seekTo);
                    setStatusText(CacheStatus.PLAYING);
                    // Each play request both starts the service and makes sure this screen is
                    // bound to it.
                    startAndBindService(intent);
                }
                else
                {
                    if (!audioItem.isLiveStream() && audioItem.isDownloadable())
                    {
                        if (audioCacheService != null)
                        {
                            if (audioCacheService.hasLocalFile(audioItem.uri))
                            {
                                // A cached copy exists, so the local file is played instead of the
                                // network source.
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(audioItem.uri, seekTo);
                                boolean amPlaying = audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();
                                setStatusText(amPlaying ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                                startAndBindService(intent);
                            }
                            else if (playMode == PlayMode.STREAM)
                            {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(audioItem.uri, seekTo);
                                boolean amPlaying = audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming();
                                setStatusText(amPlaying ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                                startAndBindService(intent);
                            }
                            else
                            {
                                // Any mode other than STREAM queues a download; canStartDownload
                                // stops a second download of an item already queued, downloading,
                                // downloaded or playing.
                                if (canStartDownload(audioItem.uri))
                                {
                                    String source = audioItem.uri;
                                    if (source != null && source.length() > 0)
                                    {
                                        if (StorageUtils.isExternalStorageAvailable())
                                        {
                                            // The position is saved first, so playback started
                                            // after the download finishes resumes where the bar
                                            // was.
                                            int seekTo = getSeekPosition();
                                            audioCacheService.setProgress(audioItem.uri, seekTo);
                                            // The second argument true asks the cache service to
                                            // play the item once it is downloaded; a false result
                                            // means nothing was queued and the user is told.
                                            boolean queued = audioCacheService.startDownload(source, true);
                                            if (!queued)
                                            {
                                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
                                                toast.show();
                                            }
                                        }
                                        else
                                        {
                                            // Downloads need external storage; without it the user
                                            // gets a message and nothing is queued.
                                            Toast toast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // A downloadable remote item cannot be played from here without the
                            // cache service, because every branch above needs its status or
                            // position data.
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * The service is started before binding so it keeps running after this screen unbinds. When
     * already connected no new connection callback will come, so the seek bar is refreshed here
     * instead.
     */
    private void startAndBindService(Intent intent)
    {
        startService(intent);
        if (!audioServiceConnected)
        {
            bindPending = true;
            // The play intent is reused for binding; with BIND_AUTO_CREATE the bind works even
            // before the started service is running.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    /**
     * Loads the item at the given index into the views and resyncs status, position, menus and
     * playback state. An index with no item leaves trackIndex and the views unchanged.
     */
    private void loadTrack(int index)
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                this.trackIndex = index;

                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                String artist = "";
                if (audioItem.date != null && audioItem.date.length() > 0)
                {
                    // A parsable date is shown relative to now at minute resolution with
                    // abbreviated units; an unparsable one is shown as the raw string.
                    Date thatDate = DateParser.parse(audioItem.date);
                    Date thisDate = new Date();
                    if (thatDate != null)
                    {
                        date = DateUtils.getRelativeTimeSpanString(thatDate.getTime(), thisDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        date = audioItem.date;
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(title);
                TextView trackText = (TextView) findViewById(R.id.track_text);
                // trackIndex was set just above to an index that has an item, so this branch runs
                // for every loaded item.
                if (trackIndex != -1 && playlist != null)
                {
                    // The displayed index is 1-based. Example: trackIndex 0 in a playlist of 12
                    // passes 1 and 12 to the x_of_y string.
                    String trackCountText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null)
                    {
                        trackText.setText(trackCountText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackText != null)
                        trackText.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0)
                {
                    if (dateView != null)
                    {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateView != null)
                        dateView.setVisibility(View.GONE);
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                // A null description is replaced by the no_description string so the view is never
                // left blank.
                if (descriptionText != null)
                    descriptionText.setText(description != null ? description : getString(R.string.no_description));
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                // artist is initialised to an empty string and not filled from the item in this
                // method, so this branch hides the artist heading, line and text.
                if (artist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null)
                    {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                updateStatusFor(audioItem.uri);
                // The download bar stays visible only for an item whose download is in progress.
                if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING)
                    hideDownloadProgress();
                // Duration is in seconds. Example: 125 gives the total text from formatSeconds and
                // a seek bar maximum of 125000, the millisecond scale used by the service's
                // positions.
                if (audioItem.duration > 0)
                {
                    setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(audioItem.duration * 1000);
                }
                // The saved position is applied after the maximum is set, because SeekBar clamps
                // progress to its maximum and a smaller old maximum would cut the value.
                updateProgressFor(audioItem.uri);
                updateGotoTrackItem();
                updateCacheMenuItems();
                // Runs last so the live playback state overrides the saved position and status
                // applied above.
                syncPlaybackState();
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, trackerId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Sets up the views, click listeners, context menus, tracker index, ads and colors; the
     * playlist itself is normally fetched in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24859_activity_title);
        // The stub is replaced with the episode controls layout; NO_ID lets the inflated root keep
        // the id from that layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View footerMainView = controlsStub.inflate();
            if (footerMainView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Registering each control lets a long press open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }
        if (trackerId == -1)
            trackerId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24859");
        if (savedInstanceState != null)
        {
            // The restored index is kept in trackIndex, and onStart loads it once the playlist is
            // available.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }
        if (playlist != null)
        {
            // No restored index: the track to show comes from the intent's TRACK_INDEX extra.
            if (trackIndex == -1)
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int position = intent.getIntExtra("TRACK_INDEX", -1);
                    // The playlist comes from the playlist manager, not from the intent; the
                    // intent carries only the index.
                    playlist = Podcast24859_PlaylistManager.getCurrentPlaylist();
                    loadTrack(position);
                }
            }
        }
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 takes the text color from the toolbar theme.
        applyTextColor(-1);
    }

    /**
     * Fetches the playlist if needed, loads the episode, rereads the play mode, binds both
     * services, registers receivers and refreshes the seek bar. Each step runs again on every
     * start because onStop releases bindings and receivers.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (playlist == null)
        {
            playlist = Podcast24859_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            // A known index, from a previous start or a restored state, takes precedence over the
            // intent's extra.
            if (this.trackIndex != -1)
            {
                int position = this.trackIndex;
                loadTrack(position);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int position = intent.getIntExtra("TRACK_INDEX", -1);
                    if (position != -1)
                    {
                        loadTrack(position);
                    }
                }
            }
        }
        // Rereading the mode on each start makes changes made on the preferences screen apply when
        // the user comes back.
        playMode = PodcastPreferences.getPlayMode(this);

        if (!audioServiceConnected && !bindPending)
        {
            bindPending = true;
            // The playback service is only bound here, not started; it is started later by a play
            // request through startAndBindService.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindPending)
        {
            // The cache service is both started and bound, so it keeps running after this screen
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            cacheBindPending = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else
        {
            // Still bound from before, so no connection callback will reload the cache files; they
            // are selected and merged here in the same order.
            if (cacheServiceBound && audioCacheService != null)
            {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24859_cache.dat");
            }
        }

        // Each receiver is registered only while its field is null, which onStop restores, so
        // every start registers exactly one of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter allFilters = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            allFilters.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            allFilters.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            allFilters.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            allFilters.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            // The default category is added to each filter; local broadcasts matching the actions
            // must still pass this category check.
            allFilters.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, allFilters);
        }
        if (fileDownloaderReceiver == null)
        {
            IntentFilter allFilters = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            allFilters.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            allFilters.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            allFilters.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            allFilters.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, allFilters);
        }
        if (audioCacheReceiver == null)
        {
            IntentFilter allFilters = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            allFilters.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            allFilters.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            allFilters.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            allFilters.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            allFilters.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            allFilters.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, allFilters);
        }

        // The services may not be connected yet, so this first call usually shows the saved or
        // zero position; the connection callbacks repeat it.
        setupSeekBar();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Recomputes the go-to-track and download items from scratch each time the menu is prepared,
     * so stale visibility from updateCacheMenuItems is corrected here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean goToCurrentTrackItemVisible = false;
        if (goToCurrentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                // Update the menu item
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int newIndex = playlist.getCurrentIndex();
                // Example: the service plays this playlist at index 3 while the screen shows index
                // 1, so the item shows; index -1 means the playlist has no current track and hides
                // it.
                goToCurrentTrackItemVisible = isCurrentPlaylist && newIndex != -1 && newIndex != trackIndex;
            }
            goToCurrentTrackItem.setVisible(goToCurrentTrackItemVisible);
        }
        if (!downloadEnabled)
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        else
        {
            if (audioCacheService != null && playlist != null)
            {
                String currentUri = getCurrentFileUri();
                AudioItem audioItem = playlist.getItem(trackIndex);
                boolean allowDownload = audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasLocalFile(currentUri);
                if (downloadItem != null)
                {
                    downloadItem.setVisible(allowDownload && canStartDownload(currentUri));
                }
                if (cancelDownloadItem != null)
                {
                    // Unlike updateCacheMenuItems, cancel also shows for a download that is only
                    // queued.
                    cancelDownloadItem.setVisible(allowDownload && isQueuedOrDownloading(currentUri));
                }
                if (deleteItem != null)
                {
                    deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri()));
                }
            }
            else
            {
                if (downloadItem != null)
                    downloadItem.setVisible(false);
                if (cancelDownloadItem != null)
                    cancelDownloadItem.setVisible(false);
                if (deleteItem != null)
                    deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; each action goes directly to a bound service when one is available
     * and otherwise sends an intent to start it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.preferences:
                Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                return true;
            case R.id.rewind:
                // Rewinds whenever the service holds this playlist: the saved position of the
                // playlist's current item is cleared, but the bar here resets only if that item is
                // the shown episode.
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                // Stops the service whenever it holds this playlist, even if it is on another
                // track.
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null)
                {
                    // The false argument downloads without starting playback; without a bound
                    // cache service the same request goes out as an intent with AUTOPLAY false.
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                }
                else
                {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling needs the bound service; without it the item does nothing.
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentFileUri());
                }
                else
                {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
            {
                // Defaults to the no-current-track message; it becomes the no-playlist message
                // only when the playlist itself is missing.
                int message = R.string.no_current_track;
                if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        loadTrack(index);
                        return true;
                    }
                }
                else
                {
                    message = R.string.error_no_playlist;
                }
                Toast info = Toast.makeText(this, message, Toast.LENGTH_LONG);
                info.show();
                return true;
            }
            // Shares a plain text line such as "title (artist, album, date) uri". Example: artist
            // "A", no album and a parsable date give "title (A, date) uri". Without a playlist the
            // activity title is shared instead.
            case R.id.share:
            {
                String audioItemInfo = "";
                String audioTitle = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            // Details appear only when at least one of artist, album or date is
                            // present; the date is formatted as an abbreviated date, and an
                            // unparsable one is left out.
                            title += " (";
                            if (hasArtist)
                            {
                                title += artist;
                                if (hasAlbum)
                                    title += ", " + album;
                                if (hasDate)
                                {
                                    Date thatDate = DateParser.parse(date);
                                    if (thatDate != null)
                                        title += ", " + DateUtils.formatDateTime(this, thatDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else
                            {
                                if (hasAlbum)
                                {
                                    title += album;
                                    if (hasDate)
                                    {
                                        Date thatDate = DateParser.parse(date);
                                        if (thatDate != null)
                                            title += ", " + DateUtils.formatDateTime(this, thatDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                else if (hasDate)
                                {
                                    Date thatDate = DateParser.parse(date);
                                    if (thatDate != null)
                                        title += DateUtils.formatDateTime(this, thatDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        audioItemInfo = title + " " + audioItem.uri;
                    }
                    // With a playlist the shared text is always the item info, which stays empty
                    // when there is no item at trackIndex.
                    audioTitle = audioItemInfo;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, audioTitle));
                startActivity(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Inflates the episode menu and keeps references to the four items whose visibility changes
     * with playback and cache state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareButton)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // SHOW_AS_ACTION_ALWAYS puts the share item on the toolbar rather than in the
                // overflow menu.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Adds an item only if the menu has none with that id, so calling it twice, or after a
     * subclass or superclass has added the id, leaves one entry.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int stringResId)
    {
        MenuItem item = menu.findItem(id);
        if (item == null)
            menu.add(0, id, 0, stringResId);
    }

    /**
     * Builds the long-press menu from ids 11 to 19, which onContextItemSelected handles. With no
     * cache service or no playlist only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        boolean amPlaying;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean allowDownload = audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentFileUri());
            if (allowDownload)
            {
                // Download entries need both the global flag and a status that allows a new
                // download.
                if (Podcast24859_Episode.downloadEnabled && canStartDownload(getCurrentFileUri()))
                {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri()))
                {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getStatus(getCurrentFileUri()) : null;
                // Stream is offered only while the cache status is none of these five; a null
                // status, possible only without a cache service, also counts as not streaming.
                boolean amStreaming = cacheStatus == CacheStatus.STREAMING || cacheStatus == CacheStatus.DOWNLOADING || cacheStatus == CacheStatus.DOWNLOADED || cacheStatus == CacheStatus.PLAYING || cacheStatus == CacheStatus.PAUSED;
                if (!amStreaming)
                {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                // audioService is dereferenced only after isCurrentTrackPlaying returns true,
                // which requires it to be non-null.
                amPlaying = isCurrentTrackPlaying() && audioService.isPlaying();
                if (amPlaying)
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                // Stop is offered for a paused track as well as a playing one.
                amPlaying = isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused());
                if (amPlaying)
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
            else
            {
                // With no service isCurrentTrackPlaying is false, so the play entry is always
                // added here and the second operand is never evaluated.
                if (audioService == null)
                {
                    amPlaying = isCurrentTrackPlaying() && audioService.isPlaying();
                    if (!amPlaying)
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
                else
                {
                    amPlaying = isCurrentTrackPlaying() && audioService.isPlaying();
                    if (!amPlaying)
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    amPlaying = isCurrentTrackPlaying() && audioService.isPlaying();
                    if (amPlaying)
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    amPlaying = isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused());
                    if (amPlaying)
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only when the bar shows a position past the start.
            if (seekBar != null)
            {
                if (seekBar.getProgress() > 0)
                    addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete depends on a local file existing, whatever the download path above decided.
            if (audioCacheService.hasLocalFile(getCurrentFileUri()))
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Stream, play and download-and-play break out of the switch and reach the analytics log
     * below; every other entry returns directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 14: // stream
            {
                playWithMode(PlayMode.STREAM);
                break;
            }
            case 15: // play
            {
                // Plain play uses the mode from preferences, so it may stream, play a cached copy
                // or queue a download.
                playWithMode(playMode);
                break;
            }
            case 11: // download and play
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // A fresh request code gives each auto-play pending intent its own
                        // identity; pending intents with equal intents and the same code would
                        // otherwise be treated as one.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplay = Podcast24859.createPendingPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null)
                        {
                            // Arguments here request auto-play and pass the pending intent that
                            // starts playback when the download completes.
                            audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, autoplay);
                        }
                        else
                        {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplay);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Without a playlist or item nothing is downloaded and no play event is logged.
                return true;
            }
            case 12: // download
            {
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                }
                else
                {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: // cancel download
            {
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }
            case 19: // delete
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentFileUri());
                }
                else
                {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }
            case 17: // stop
            {
                // Stop applies whenever the service holds this playlist, on any track.
                boolean amPlaying = isPlaylistPlaying();
                if (amPlaying)
                {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case 16: // pause
            {
                boolean amPlaying = isCurrentTrackPlaying();
                if (amPlaying)
                {
                    // pausePlayback checks the track again, so this condition only saves a
                    // redundant call.
                    pausePlayback();
                }
                return true;
            }
            case 18: // rewind
            {
                boolean amPlaying = isPlaylistPlaying();
                if (amPlaying)
                {
                    // Same rewind behavior as the options menu: seek to 0, clear the saved
                    // position of the playlist's current item, and reset the bar only for the live
                    // track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null)
                    {
                        boolean amPlayingTrack = isCurrentTrackPlaying();
                        if (amPlayingTrack)
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only through break, which means a play-type entry was chosen.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24859");
        return true;
    }

    /**
     * NONE stands in for every status while the cache service is not bound.
     */
    private CacheStatus getCacheStatus(String currentFileUri)
    {
        return audioCacheService != null ? audioCacheService.getStatus(currentFileUri) : CacheStatus.NONE;
    }

    /**
     * Pauses only when the service is on this screen's track; otherwise the tap has no effect.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            // Plays in the preferred mode and logs a play event for each tap, even when
            // playWithMode ends up doing nothing.
            playWithMode(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24859");
        }
    }

    /**
     * Saves the cache, releases both service bindings, unregisters the receivers and drops cached
     * views, so onStart can redo each step cleanly.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Runs before the bindings are released, while audioCacheService still refers to the bound
        // service.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioServiceConnected)
        {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            bindPending = false;
            audioService = null;
        }
        if (cacheServiceBound)
        {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Dropping cached views makes the next use look them up again in the current layout.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        // The blink timer is stopped before the activity is torn down so it does not keep ticking
        // afterwards.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored under the key onCreate reads back; -1 is saved when no episode was loaded.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // The new intent replaces the stored one so later getIntent calls see it; the playlist is
        // replaced only if the manager has one, and a missing TRACK_INDEX leaves the shown episode
        // as it is.
        if (intent != null)
        {
            setIntent(intent);
            Playlist newPlaylist = Podcast24859_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                playlist = newPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Follows the playback service's broadcasts: state changes for this track, position updates,
     * track changes within this playlist and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem broadcastItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // Acts only on episode-player broadcasts whose item matches the playlist's current
                // item, and only when that current item is the episode shown here.
                if (playerType == 2 && playlist != null && broadcastItem != null && playlist.getCurrentIndex() == trackIndex
                        && broadcastItem.isSameAs(playlist.getCurrentItem()))
                {
                    // The state arrives as the enum constant's name and is turned back into a
                    // PlaybackState here.
                    PlaybackState playbackState = PlaybackState.valueOf(stateText);
                    updatePlayPauseButtons(playbackState == PlaybackState.Playing);
                    if (playbackState == PlaybackState.Playing)
                    {
                        setupSeekBar();
                        startBlinking();
                        setStatusText(getDisplayStatus(getCurrentFileUri(), CacheStatus.PLAYING));
                        // Playing may follow a track change by the service, so the go-to-track
                        // item is re-evaluated.
                        updateGotoTrackItem();
                    }
                    else if (playbackState == PlaybackState.Paused)
                    {
                        stopBlinking();
                        setStatusText(CacheStatus.PAUSED);
                    }
                    else if (playbackState == PlaybackState.Stopped)
                    {
                        resetProgress();
                        startBlinking();
                        setStatusText(getDisplayStatus(getCurrentFileUri(), CacheStatus.STOPPED));
                    }
                    else if (playbackState == PlaybackState.Preparing)
                    {
                        startBlinking();

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                if (audioItem.isDownloadable())
                                {
                                    if (audioCacheService == null || !audioCacheService.hasLocalFile(audioItem.uri))
                                    {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // The state belongs to another item: show this episode as stopped
                    resetProgress();
                    // Another item owns the player, so this episode shows the play button, a reset
                    // bar and a blinking time.
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Only positions for the shown episode are applied; they are also saved in the
                // cache so the episode resumes there later.
                if (isCurrentTrack(fileUri))
                {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(fileUri, position);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
                int currentIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the service when it moves to another track so this screen always shows
                // what is playing, as long as the service plays this playlist.
                if (isPlaylistPlaying() && currentIndex != Podcast24859_Episode.this.trackIndex)
                {
                    loadTrack(currentIndex);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                // Errors are shown only while the playback service is bound.
                if (audioService != null)
                {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors from the file downloader, but only for the
     * episode currently shown.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                        // With a known total the text shows bytes of total and the bar fills in
                        // progress units. Example: 40 of 100 units keeps the bar visible; 100 of
                        // 100 hides it.
                        if (total > 0)
                        {
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progressUnits = TimeFormatter.toProgressUnits(progress);
                            int totalUnits = TimeFormatter.toProgressUnits(total);
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax(totalUnits);
                                downloadProgress.setProgress(progressUnits);
                                downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            // An unknown total, reported as 0, shows only the bytes received so
                            // far and leaves the bar as it is.
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        setStatusText(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        // A non-empty error message from the broadcast is shown; otherwise the
                        // generic ERROR label is used.
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        else
                            setStatusText(CacheStatus.ERROR);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows the cache service's broadcasts for the shown episode: loading, download state,
     * deletion, cancellation, errors and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null)
                {
                    // Only a load of one of the two cache files this screen uses refreshes the
                    // menu items.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast24859_cache.dat"))
                    {
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        // A finished download and an item already in the cache are handled alike:
                        // hide the progress bar, refresh the menu and show DOWNLOADED.
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        setStatusText(CacheStatus.DOWNLOADED);
                        if (audioCacheService != null && playlist != null)
                        {
                            // -1 stands for no audio service on this track; then only the DOWNLOADED
                            // status is recorded, without a position.
                            int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                            if (position != -1)
                                audioCacheService.setProgressWithStatus(fromUri, position, CacheStatus.DOWNLOADED);
                            else
                                audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        // The deleted notice replaces the status for a while; the delayed task
                        // below then restores a status from the service or cache.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null)
                        {
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // A playing or paused service determines the restored text;
                                    // otherwise the cache's status for the shown episode is used.
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                            setStatusText(CacheStatus.PLAYING);
                                        else if (audioService.isPaused())
                                            setStatusText(CacheStatus.PAUSED);
                                        else if (audioCacheService != null)
                                            setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }
                        Toast info = Toast.makeText(Podcast24859_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                        info.show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        setStatusText(CacheStatus.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        else
                            setStatusText(CacheStatus.ERROR);
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (fileUri != null && fileUri.length() > 0)
                {
                    if (fileUri.equals(getCurrentFileUri()))
                    {
                        String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (status != null)
                        {
                            // valueOf turns the broadcast's status name back into the enum
                            // constant; a missing status changes nothing.
                            CacheStatus cacheStatus = CacheStatus.valueOf(status);
                            setStatusText(cacheStatus);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * The title comes from the same string resource onCreate passes to setActivityTitle.
     */
    @Override
    protected final String getActivityTitle()
    {
        return this.getString(R.string.Podcast24859_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    /**
     * Ads are shown only if the shared gate allows them for this activity with the argument
     * "none".
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Returns the activity class list from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isHomeActivity()
    {
        // Always true, so this episode screen is treated as a home activity by the base class.
        return true;
    }

    /**
     * A background of -1 leaves the background untouched; the text color is always passed on,
     * where -1 again means the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int newBackgroundColor, int newTextColor)
    {
        if (newBackgroundColor != -1)
        {
            backgroundColor = newBackgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(backgroundColor);
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(backgroundColor);
        }
        applyTextColor(newTextColor);
    }

    @Override
    protected final String getActivityType()
    {
        return "Podcast Episode";
    }

    /**
     * Blinking starts only once the time view has been looked up; the text is made visible at once
     * so the first tick hides it.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            if (currentTimeText != null)
            {
                blinker.start();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Used when playback pauses and in onDestroy; the timer stops toggling and the text keeps the
     * visibility set by the last tick.
     */
    private void stopBlinking()
    {
        if (blinker != null)
            blinker.stop();
    }
}
