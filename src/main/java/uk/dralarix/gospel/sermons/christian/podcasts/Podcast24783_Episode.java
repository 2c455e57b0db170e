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

public class Podcast24783_Episode extends AndromoActivity {
    // AndromoActivity
    private static AndromoActivity.AdGate sharedHelper = new AndromoActivity.AdGate();

    // Data
    int sourceId = -1;
    /**
     * Stays -1 until showTrack accepts an index. File uri lookups, menu states and all broadcast
     * checks key on this value.
     */
    private int trackIndex = -1;          // Index of the track to show in the playlist

    private boolean showShareAction = true;

    // Allows the download commands to appear in the context and options menus.
    private static boolean downloadEnabled = true;

    // Services
    private boolean servicePending;
    private AudioService audioService;
    /**
     * STREAM is used until onStart reads the stored play-mode preference.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private AudioServiceReceiver audioReceiver;
    /**
     * audioConnected is true only between onServiceConnected and an unbind or disconnect.
     * servicePending covers the time from bindService to that callback.
     */
    private boolean audioConnected;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set from the moment the cache service is bound until onStop unbinds, so onStart does not
     * bind twice.
     */
    private boolean cacheBindPending;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // UI state
    private Playlist playlist;
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private boolean blinkState;
    private int backgroundColor;

    // Handlers and timers
    private final Handler handler = new Handler();
    /**
     * applyTextColors overwrites this, except when the theme has no toolbar attribute. In that
     * case this initial value stays in use.
     */
    private int textColor = -536870913;
    /**
     * The two listeners are created once so that updatePlayerButtons can swap them on the buttons
     * container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Service connections
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Syncs this screen with the running service. It either hands the service this screen's
        // playlist or adopts the playlist the service already holds.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The binder can hand back no service. The screen then stays unconnected and every
            // audioService check falls back to the not-connected path.
            if (audioService == null) {
                return;
            }

            audioConnected = true;

            // Make sure the seek bar is set to the current track.
            setupSeekBar();

            // If a playlist was already specified, hand it to the service.
            if (playlist != null) {
                // Get any current playlist from the AudioService.
                Playlist existingPlaylist = audioService.getPlaylist();
                // A service playlist with no items counts as no playlist.
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    // We have a current playlist. If it matches the one we're asking to play, set
                    // it as the current playlist.
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        // Adopting the service's own instance means the current index and state
                        // read here are the ones the service updates.
                        playlist = existingPlaylist;
                    } else {
                        // It doesn't match the specified playlist so change the AudioService
                        // playlist unless it is preparing, playing or paused.
                        if (existingPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                existingPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                existingPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            // Set the current player and playlist.
                            audioService.setPlaylist(playlist);
                            // Player type 2 ties a playlist to this kind of screen. The connection
                            // callback, the state receiver and every PLAY intent test or send this
                            // same value, so they must change together.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // There isn't a playlist. Set the specified one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Menu items depend on whether the service now plays this playlist.
                supportInvalidateOptionsMenu();

                // If this is the current track and it is paused, update the blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    // A matching index alone is not enough. The item itself must be the one the
                    // service holds before blinking stops.
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // No playlist was specified. Check if the AudioService has one.
                Playlist existingPlaylist = audioService.getPlaylist();
                // This screen has no playlist of its own, so it may take over the one the service
                // is playing.
                if (existingPlaylist != null && existingPlaylist.size() > 0) {
                    // Show the existing playlist if it belongs to this class or module.
                    if (audioService.getPlayerType() == 2) {
                        String className = Podcast24783_Episode.this.getClass().getName();
                        // The playlist matches on the exact class name, or on its module name as a
                        // substring of the class name. A playlist started from another screen of
                        // the same module is therefore shown here too.
                        if (className.equals(existingPlaylist.activityClassName) ||
                                className.contains(existingPlaylist.ownerName)) {
                            // Show the currently playing track.
                            playlist = existingPlaylist;
                            // The service's current index becomes the shown track.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service went away. Clearing it makes every later check take the not-connected
            // path until the next bind.
            audioConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service may be null here. The connection still counts as bound, and every
            // later use checks for null.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Load the Podcast24783 cache.
            if (cacheService != null) {
                // Same order as in onStart: first select the shared cache file, then merge this
                // module's cache file.
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast24783_cache.dat");

                // Update the UI if needed.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // The stored position is skipped when the service is playing this very
                        // track. For that track the live position comes from setupSeekBar and
                        // progressUpdater, and the saved value would otherwise overwrite it.
                        if (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex)) {
                            updateDownloadProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the cache service makes menus, labels and download actions fall back to
            // their unbound behaviour.
            cacheBound = false;
            cacheService = null;
        }
    };

    // Timers
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                // Ticks alternate the time text between invisible and visible. The first tick
                // after blinkState is false hides it.
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once per second and moves the seek bar and time text while this track
     * plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends once the service is neither playing nor paused, and also when the
            // service is unbound.
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                // Check if this is the current track in the service.
                boolean thisTrack = (playlist != null && playlist.isSamePlaylist(
                        audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

                // Only this track moves the seek bar. Another playing track just keeps the loop
                // alive.
                if (thisTrack) {
                    // This is the current track so update the seek bar and time.
                    int progress = audioService.getPosition();
                    // A position of zero or less shows as 0:00.
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // Continue tracking the progress if playing.
                if (audioService.isPlaying()) {
                    // The updater reposts itself every 1000 ms only while playing. When paused it
                    // runs once and stops, and setupSeekBar posts it again on the next Playing
                    // state.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Overrides
    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast24783_activity_title);
    }

    @Override
    protected String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected boolean shouldShowAds() {
        return sharedHelper.isAllowed(this, "none");
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isHomeActivity() {
        return true;
    }

    // Methods
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId) {
        // An id that is already in the menu is skipped, so repeated calls for the same id add only
        // one item.
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }

    private boolean canDownload(String fileUri) {
        if (cacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fileUri);
            // Returns true for NONE and every other status not listed here, such as CANCELLED or
            // ERROR, so a cancelled or failed download can be started again. A second request
            // while QUEUED or DOWNLOADING is refused.
            return (cacheStatus != CacheItem.CacheStatus.QUEUED &&
                    cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                    cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                    cacheStatus != CacheItem.CacheStatus.PLAYING);
        }
    }

    private CacheItem.CacheStatus getCacheStatus(String fileUri) {
        // NONE is returned while the cache service is not bound.
        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;

        if (cacheService != null) {
            cacheStatus = cacheService.getStatus(fileUri);
        }

        return cacheStatus;
    }

    private CacheItem.CacheStatus resolveCacheStatus(final String fileUri,
                                              final CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = (cacheService != null)
                ? cacheService.getStatus(fileUri)
                : CacheItem.CacheStatus.NONE;
        // A NONE status, or a missing cache service, yields the fallback. Example: NONE with
        // fallback PLAYING shows PLAYING, while DOWNLOADED shows DOWNLOADED.
        return (status != CacheItem.CacheStatus.NONE) ? status : fallback;
    }

    private void setStatusText(String text) {
        // Update the file text display.
        if (statusText == null) {
            // The view is looked up lazily and kept. onStop clears the reference so it is found
            // again after a restart.
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private boolean isCurrentFile(String fileUri) {
        // A null or empty uri never matches, so a broadcast without a file never updates a screen
        // that has no track.
        return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()));
    }

    private boolean isDownloading(String fileUri) {
        if (cacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fileUri);
            return (cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
        }
    }

    private boolean isQueuedOrDownloading(String fileUri) {
        if (cacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fileUri);
            return (cacheStatus == CacheItem.CacheStatus.QUEUED ||
                    cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
        }
    }

    /**
     * With no playlist, or no item at the index, nothing changes, including trackIndex.
     */
    private void showTrack(int index) {    // parameter is playlist index
        // Check that the index is valid.
        if (playlist != null) {
            // Get the track to show.
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Remember the track being shown.
                trackIndex = index;

                // Get the text to display for the track.
                String date = "";
                String name = item.title;
                String dateString = item.date;
                String description = item.description;

                // Get the date if present.
                if (dateString != null && dateString.length() > 0) {
                    Date parsedDate = DateParser.parse(dateString);
                    Date currentDate = new Date();
                    if (parsedDate != null) {
                        // The time is shown relative to now with minute resolution, with
                        // abbreviated relative forms and month names.
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                                currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }

                // Update the text views.
                TextView title = (TextView) findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(name);
                }

                TextView track = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is shown 1-based: index 0 in a 12-item playlist reads "1 of
                    // 12".
                    String trackText = getString(R.string.x_of_y,
                            (trackIndex + 1), playlist.size());
                    if (track != null) {
                        track.setText(trackText);
                        track.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (track != null) {
                        track.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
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

                // Description
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description string instead.
                    descriptionView.setText((description != null ? description :
                            getString(R.string.no_description)));
                }

                // Additional Information
                TextView informationHeadingView = (TextView) findViewById(R.id.artist_heading);
                View informationLine = findViewById(R.id.artist_line);
                TextView informationView = (TextView) findViewById(R.id.artist_text);
                String information = "";
                if (information.length() > 0) {
                    if (informationHeadingView != null) {
                        informationHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (informationLine != null) {
                        informationLine.setVisibility(View.VISIBLE);
                    }
                    if (informationView != null) {
                        informationView.setText(information);
                        informationView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (informationHeadingView != null) {
                        informationHeadingView.setVisibility(View.GONE);
                    }
                    if (informationLine != null) {
                        informationLine.setVisibility(View.GONE);
                    }
                    if (informationView != null) {
                        informationView.setVisibility(View.GONE);
                    }
                }

                // Show the current cache status. Hide the download progress unless it is downloading.
                refreshCacheStatus(item.uri);
                // The progress bar stays visible only while DOWNLOADING. Any other status hides a
                // bar left over from an earlier track.
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Update the total time.
                if (item.duration > 0) {
                    // item.duration is in seconds, while the seek bar and the time texts work in
                    // milliseconds. A zero or negative duration leaves the previous max and total
                    // text untouched.
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        // Seconds are converted to milliseconds, e.g. 95 s gives a max of 95000.
                        // The int overflows only for durations above 2,147,483 s.
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Show any saved playback progress.
                updateDownloadProgress(item.uri);

                // Update the goto item in the menu if needed.
                updateGoToItem();

                // Update the download and cancel download items in the menu if needed.
                updateMenuItems();

                // Synchronize with the audio service.
                syncWithAudioService();

                // Analytics
                String tag = getString(R.string.Podcast24783_activity_title);
                tag = "Podcast (" + AppUtils.getActivityName(this, sourceId) + ")";
                Analytics.logEvent(tag, "Show Track", name);
            }
        }
    }

    /**
     * Applies the service's current state to the controls once, using the same rules as the
     * STATE_CHANGED broadcast.
     */
    private void syncWithAudioService() {
        if (audioService == null) {
            return;
        }

        // Update the buttons.
        updatePlayerButtons(audioService.isPlaying());

        // Get the current state.
        AudioService.PlaybackState state = audioService.getState();
        // Blinking runs for Playing, Stopped and Preparing, and stops only for Paused.
        if (state == AudioService.PlaybackState.Playing) {
            // Show the file position if available.
            setupSeekBar();

            startBlinking();

            // Get the cache status for the file.
            String filename = getCurrentFileUri();
            // With no cache status of its own the file shows as PLAYING.
            setStatusLabel(resolveCacheStatus(filename, CacheItem.CacheStatus.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();

            // Set the cache status label.
            setStatusLabel(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // Reset the seek bar progress.
            resetSeekProgress();

            startBlinking();

            // Get the cache status for the file.
            String filename = getCurrentFileUri();
            // With no cache status of its own the file shows as STOPPED, which hides the status
            // text.
            setStatusLabel(resolveCacheStatus(filename, CacheItem.CacheStatus.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            // Show buffering for remote files that aren't downloaded.
            startBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (cacheService == null ||
                        !cacheService.hasLocalFile(item.uri))) {
                    // Buffering is shown only for remote files that are not in the cache. Local
                    // and downloaded files keep their current label.
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * The seek bar is looked up lazily and is null until the controls exist.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's own current index with the shown track, not the service's index.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True only when the service holds this playlist and is on the shown track.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    /**
     * Pauses only when the service is on this exact track. The PAUSED status is stored in the
     * cache before the pause intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }

            // Pause the audio service.
            Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    private String getCurrentFileUri() {
        // Returns an empty string when there is no playlist or no item at trackIndex.
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setStatusLabel(CacheItem.CacheStatus cacheStatus) {
        // Update the file text display.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY show an empty status. Every other status shows its own label.
            if (cacheStatus == CacheItem.CacheStatus.STOPPED ||
                    cacheStatus == CacheItem.CacheStatus.READY) {
                // Hide the status text if stopped or ready.
                statusText.setText("");
            } else {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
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
     * The service is always started, so it keeps running after an unbind. It is bound only when
     * not yet connected; otherwise the seek bar is simply refreshed.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        if (!audioConnected) {
            // The pending flag is set before bindService, so onStart does not bind a second time
            // before onServiceConnected arrives.
            servicePending = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private void refreshCacheStatus(String fileUri) {
        if (cacheService != null) {
            setStatusLabel(cacheService.getStatus(fileUri));
        }
    }

    /**
     * The seek bar is always looked up again, because the controls come from a ViewStub and onStop
     * clears the reference. The listener is attached again on every call.
     */
    private void setupSeekBar() {
        // Check if the controls have been inflated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Check if this is the current track in the service.
            boolean thisTrack = (playlist != null && playlist.isSamePlaylist(
                    audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

            // Live values are used only when the service is prepared and on this track. Otherwise
            // the position saved in the cache is shown.
            if (audioService.isPrepared() && thisTrack) {
                // The service duration is in milliseconds, the same unit as the positions.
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
                setTotalTimeText((duration > 0 ? TimeFormatter.format(duration) : "0:00"));

                // Start the progress update task if playing.
                if (audioService.isPlaying()) {
                    // Starts the one-second updater. Its loop ends on its own when playback stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                // Without a cache service or a track, the bar resets to 0 and the time text keeps
                // its previous value.
                if (cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.uri);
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

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user act here. The updater's own setProgress calls also
                    // reach this callback, and seeking on those would move playback to a position
                    // it has already passed.
                    if (fromUser && audioService != null) {
                        // Check if this is the current track in the service.
                        boolean thisTrack = (playlist != null && playlist.isSamePlaylist(
                                audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

                        // Dragging the bar of a track the service isn't on only updates the text
                        // and the position stored in the cache. That stored position becomes the
                        // start point the next time this track is played.
                        if (thisTrack) {
                            // Move the player location.
                            audioService.seekTo(progress);
                        }

                        // Update the current time text to show the time for this position.
                        setCurrentTimeText(TimeFormatter.format(progress));

                        // Update the cache time.
                        if (cacheService != null) {
                            // The position is stored so it shows again when the track is reopened,
                            // and so it becomes the start point of the next play.
                            cacheService.setProgress(getCurrentFileUri(), progress);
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

            // Update the buttons.
            updatePlayerButtons((audioService.isPlaying() && thisTrack));
        }
    }

    /**
     * -1 means the colour is derived from the toolbar theme as a contrasting colour. If the theme
     * has no toolbar attribute, the current textColor is kept.
     */
    private void applyTextColors(int newColor) {
        if (newColor == -1) {
            int toolbarId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarId));
                newColor = color;
                textColor = newColor;
            }
        } else {
            textColor = newColor;
        }

        // Apply the color to the buttons.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN tints the icon shape with the text colour and keeps its transparency.
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the color to the text.
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(textColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(textColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(textColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(textColor);
        }
    }

    @Override
    protected void applyThemeColors(int toolbarColor, int textColor) {
        // Remember the background color and apply it to the controls and header.
        if (toolbarColor != -1) {
            // A toolbarColor of -1 leaves the backgrounds unchanged.
            backgroundColor = toolbarColor;

            LinearLayout llBody = (LinearLayout) findViewById(R.id.music_controls);
            if (llBody != null) {
                llBody.setBackgroundColor(backgroundColor);
            }
            LinearLayout llHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (llHeader != null) {
                llHeader.setBackgroundColor(backgroundColor);
            }
        }

        // A textColor of -1 is passed on so that applyTextColors derives the colour from the
        // theme.
        applyTextColors(textColor);
    }

    private void resetSeekProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * The container's click follows the state: while playing a tap pauses, otherwise it plays.
     */
    private void updatePlayerButtons(boolean playing) {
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
            buttonsView.setOnClickListener((playing ? pauseClickListener : playClickListener));
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    private void startBlinking() {
        // Blinking needs currentTimeText, which only setCurrentTimeText looks up. Before the first
        // time text is written, blinking does not start.
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            // The text is forced visible so that each blink cycle starts from a shown state.
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the playback position saved in the cache. A saved position of zero or less resets the
     * bar to the start.
     */
    private void updateDownloadProgress(String fileUri) {
        if (cacheService != null) {
            // Get the saved playback progress.
            int progress = cacheService.getProgress(fileUri);

            // If there is progress, update the current time and seek bar.
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                resetSeekProgress();
            }
        }
    }

    /**
     * Does nothing unless trackIndex is valid for the playlist. Local and bundled items always
     * play. Remote items play from the cache when downloaded; otherwise they stream in STREAM mode
     * or are downloaded in any other mode. Live streams take none of these branches.
     */
    private void playWithMode(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // This playlist replaces whatever the service held, and the TRACK_INDEX extra then
                // selects the track.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            // Get the current item.
            AudioItem item = playlist.getItem(trackIndex);
            if (item == null) {
                return;
            }

            // Check for the type of player needed.
            if (item.isLocalFile() || item.isAsset()) {
                // Start/return the audio player.
                Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                // Set where to start playing (zero if it hasn't been set.)
                int seekTo = getSeekPosition();
                // SEEK_TO is the seek bar value in milliseconds, or 0 when the bar is missing. The
                // same value is stored in the cache.
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

                // Update the cache time.
                if (cacheService != null) {
                    cacheService.setProgress(item.uri, seekTo);
                }

                // Update the audio player status.
                setStatusLabel(CacheItem.CacheStatus.PLAYING);

                // Start the audio service.
                startAndBindService(playIntent);
            } else if (!item.isLiveStream() && item.isRemote()) {
                // Start/return the streaming audio player unless playing from the cache.
                if (cacheService != null) {
                    // A downloaded file plays from the cache whatever the play mode is.
                    if (cacheService.hasLocalFile(item.uri)) {
                        // This file is in the cache so play from there.
                        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                        // Set where to start playing (zero if it hasn't been set.)
                        int seekTo = getSeekPosition();
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

                        // Update the cache time.
                        cacheService.setProgress(item.uri, seekTo);

                        // Set the cache status label.
                        boolean downloading = audioService != null && isCurrentFile(
                                audioService.getCurrentItem().uri);
                        if (downloading && audioService.isStreaming()) {
                            setStatusLabel(CacheItem.CacheStatus.STREAMING);
                        } else {
                            setStatusLabel(CacheItem.CacheStatus.PLAYING);
                        }

                        // Start the audio service.
                        startAndBindService(playIntent);
                    } else {
                        // Streaming is used only when the mode is STREAM. Any other mode leads to
                        // a download instead.
                        if (mode == PlayMode.STREAM) {
                            // Start/return the streaming audio player.
                            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                            // Set where to start playing (zero if it hasn't been set.)
                            int seekTo = getSeekPosition();
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

                            // Update the cache time.
                            cacheService.setProgress(item.uri, seekTo);

                            // Update the download status indicator.
                            boolean downloading = audioService != null && isCurrentFile(
                                    audioService.getCurrentItem().uri);
                            if (downloading && audioService.isPlayingLocalFile()) {
                                setStatusLabel(CacheItem.CacheStatus.PLAYING);
                            } else {
                                setStatusLabel(CacheItem.CacheStatus.STREAMING);
                            }

                            // Start the audio service.
                            startAndBindService(playIntent);
                        } else {
                            // Download the file if the filename is valid and it isn't
                            // already downloaded or downloading.
                            String fileUri = item.uri;
                            // A download starts only from a status that canDownload accepts, so a
                            // repeated request while queued or downloading does nothing.
                            if (canDownload(item.uri)) {
                                if (fileUri != null && fileUri.length() > 0) {
                                    // Check if external storage is available for writing.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // Update the cache time.
                                        int seekTo = getSeekPosition();
                                        // The current seek position is stored before the download
                                        // starts.
                                        cacheService.setProgress(item.uri, seekTo);

                                        // Start downloading the file.
                                        if (!cacheService.startDownload(fileUri, true)) {
                                            // Notify the user that the download couldn't be started.
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // Notify the user that external storage is not available.
                                        Toast.makeText(this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Report the error
                    Toast.makeText(this, R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns the seek bar position in milliseconds, or 0 when the bar is not inflated.
     */
    private int getSeekPosition() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }

        return seekTo;
    }

    private void updateGoToItem() {
        if (gotoCurrentItem != null) {
            boolean currentState = gotoCurrentItem.isVisible();
            // The goto item is shown when the service plays this playlist but the shown track is
            // not its current one.
            boolean newState = (audioService != null && trackIndex != -1 &&
                    isPlayingPlaylist() && !isCurrentTrack());
            // Only a real change rebuilds the menu, so frequent calls from broadcasts stay cheap.
            if (currentState != newState) {
                gotoCurrentItem.setVisible(newState);
                // Refresh the whole menu.
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems() {
        if (cacheService != null && playlist != null) {
            boolean currentState;
            boolean newState;
            boolean refreshRequired = false;

            String filename = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel are enabled only for remote items that are not yet
            // downloaded.
            boolean enableOptions = (item != null && item.isRemote() &&
                    !cacheService.hasLocalFile(filename));

            if (downloadItem != null) {
                currentState = downloadItem.isVisible();
                newState = (enableOptions && canDownload(filename));
                if (currentState != newState) {
                    downloadItem.setVisible(newState);
                    refreshRequired = true;
                }
            }

            if (cancelDownloadItem != null) {
                currentState = cancelDownloadItem.isVisible();
                newState = (enableOptions && isDownloading(filename));
                if (currentState != newState) {
                    cancelDownloadItem.setVisible(newState);
                    refreshRequired = true;
                }
            }

            if (deleteItem != null) {
                currentState = deleteItem.isVisible();
                newState = (item != null && item.isRemote() && cacheService.hasLocalFile(getCurrentFileUri()));
                if (currentState != newState) {
                    deleteItem.setVisible(newState);
                    refreshRequired = true;
                }
            }

            if (refreshRequired) {
                // Refresh the whole menu.
                supportInvalidateOptionsMenu();
            }
        } else {
            // The cache service isn't bound or there is no playlist. Make sure all are hidden.
            boolean invalidateMenu = false;
            // Each item is hidden only if it is visible, so the menu is rebuilt only when
            // something changed.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }

            if (invalidateMenu) {
                // Refresh the whole menu.
                supportInvalidateOptionsMenu();
            }
        }
    }

    // UI callbacks
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        int titleId = R.string.Podcast24783_activity_title;
        setActivityTitle(titleId);

        // Inflate the view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking a new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Registering the button makes a long press open the menu built in onCreateContextMenu.
        // The same applies to the pause button and the container below.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Register the play button for the context menu.
            registerForContextMenu(playButton);
        }

        // Set up the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            // Register the pause button for the context menu.
            registerForContextMenu(pauseButton);
        }

        // Set up the buttons container.
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // Register the buttons for the context menu.
            registerForContextMenu(buttonsView);
        }

        // Set the source ID.
        if (sourceId == -1) {
            // -1 means the source index has not been looked up yet.
            sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24783");
        }

        // Restore the track index.
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState.
            trackIndex = savedInstanceState.getInt("Track");

            // Show the track if one is specified.
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // If no track was restored, show the track from the intent.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // Check if a track index is specified.
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                // Get the playlist and show the track.
                playlist = Podcast24783_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // Enable the advert.
        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Make the volume controls control the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the text colors.
        applyTextColors(-1);
    }

    @Override
    public void loadAds() {
        super.loadAds();

        // Update the activity advert.
        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        blinker.stop();
        super.onDestroy();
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
    public void onStart() {
        super.onStart();

        // Get the playlist if not already set.
        if (playlist == null) {
            // The playlist is taken from the manager only if none is set yet, so a playlist set by
            // onNewIntent or the service survives.
            playlist = Podcast24783_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index = -1;

            // A track already shown, restored or kept from before onStop, takes priority over the
            // launch intent's TRACK_INDEX.
            if (trackIndex != -1) {
                // The track was set previously.
                index = trackIndex;
                showTrack(index);
            } else {
                // Check for a track index.
                Intent intent = getIntent();
                if (intent != null) {
                    // Check if a track index is specified.
                    index = intent.getIntExtra("TRACK_INDEX", -1);

                    // Show the current track.
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Check the current play mode.
        playMode = PodcastPreferences.getPlayMode(this);

        // Try to bind to the audio service if not already connected and no bind is pending.
        if (!audioConnected && !servicePending) {
            // The pending flag is set before binding so that a second onStart or a play click does
            // not bind again. The connection callback then adopts, keeps or replaces the service's
            // playlist.
            servicePending = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Try to bind to the download service if not already connected and no bind is pending.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT asks for the service to be given this client's importance
            // while bound.
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Load the Podcast24783 cache.
            cacheService.selectCache("audio_cache.dat");
            // This branch runs only when the binding is still held. The connection callback will
            // not fire again, so the cache files are selected and merged here.
            cacheService.loadAndMerge("Podcast24783_cache.dat");
        }

        // Register the audio service broadcast receiver.
        if (audioReceiver == null) {
            // Create the intent filter.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            // Receivers are registered here and removed in onStop, so broadcasts sent while the
            // screen is stopped are missed. The setupSeekBar call below and the service connection
            // callbacks bring the screen back in step.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register for local broadcasts from the AudioService.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this process.
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register the file download broadcast receiver.
        if (fileDownloaderReceiver == null) {
            // Create the intent filter.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register for local broadcasts from the file downloader.
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Register the audio cache broadcast receiver.
        if (cacheReceiver == null) {
            // Create the intent filter.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register for local broadcasts from the AudioCacheService.
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Update the seek bar and playback controls.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // This runs before the unbind below, while cacheService still refers to the bound service.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbind from the audio service.
        if (audioConnected) {
            // Clearing servicePending together with the connection lets the next onStart bind
            // again.
            unbindService(audioConnection);
            audioConnected = false;
            servicePending = false;
            audioService = null;
        }

        // Unbind from the download service.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Clearing cacheBindPending lets the next onStart start and bind the cache service
            // again.
            cacheBindPending = false;
            cacheService = null;
        }

        // Remove the broadcast receivers.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear the references to other views so they will be re-acquired the
        // next time the activity is started.
        statusText = null;
        // The status text and seek bar are looked up again after a restart. The other cached views
        // and menu items keep their references.
        seekBar = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Handles a relaunch of this screen. The old playlist is kept when the manager has none,
        // and the new TRACK_INDEX is shown.
        if (intent != null) {
            // Set the activity intent.
            setIntent(intent);

            // Get the current playlist and track to show.
            Playlist newPlaylist = Podcast24783_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // Show the selected track index.
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // -1 is saved when no track is shown.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    // Context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        // Set the menu title.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Check if the cache service is available. If not the context menu items aren't added.
        if (cacheService != null && playlist != null) {
            // Check if the file is downloaded and available.
            AudioItem item = playlist.getItem(trackIndex);
            // A remote item that is not downloaded gets the download, cancel, stream, pause and
            // stop items. All other items get play, pause and stop.
            if (item != null && item.isRemote() && !cacheService.hasLocalFile(getCurrentFileUri())) {
                // The episode is remote and not downloaded.
                if (downloadEnabled && canDownload(getCurrentFileUri())) {
                    // Download and play when complete.
                    addMenuItemIfAbsent(menu, 11,
                            R.string.audio_context_menu_download_and_play);

                    // Queue the download.
                    addMenuItemIfAbsent(menu, 12,
                            R.string.audio_context_menu_download);
                }

                // Cancel download menu item.
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItemIfAbsent(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }

                // Check if the player can start the stream.
                String filename = getCurrentFileUri();

                CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
                boolean canStreamThis = false;
                if (cacheService != null) {
                    cacheStatus = cacheService.getStatus(filename);
                    // Streaming is offered unless the file is streaming, downloading, downloaded,
                    // playing or paused. QUEUED, NONE, CANCELLED and ERROR still allow it.
                    canStreamThis = (
                            cacheStatus != CacheItem.CacheStatus.STREAMING &&
                                    cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                    cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                    cacheStatus != CacheItem.CacheStatus.PLAYING &&
                                    cacheStatus != CacheItem.CacheStatus.PAUSED);
                }

                // Enable streaming for this episode if not already playing/streaming/downloading/downloaded.
                if (canStreamThis) {
                    addMenuItemIfAbsent(menu, 14,
                            R.string.audio_context_menu_stream);
                }

                // isPlayingCurrentTrack is true only with a non-null audioService, so the
                // isPlaying call after it cannot hit null.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    // Add the pause command.
                    addMenuItemIfAbsent(menu, 16,
                            R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    // Stop the audio playback.
                    addMenuItemIfAbsent(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // isPlayingCurrentTrack is false whenever audioService is null, so the ||
                // short-circuits before audioService.isPlaying() is reached.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    // Start playing in the preferred play mode.
                    addMenuItemIfAbsent(menu, 15,
                            R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    // Start playing in the preferred play mode.
                    addMenuItemIfAbsent(menu, 15,
                            R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    // Add the pause command.
                    addMenuItemIfAbsent(menu, 16,
                            R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    // Stop the audio playback.
                    addMenuItemIfAbsent(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            }

            // Rewind to the start of the file.
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind is offered only when the seek bar is past zero.
                addMenuItemIfAbsent(menu, 18,
                        R.string.audio_context_menu_rewind);
            }

            // Check if the episode can be deleted. It can if it is downloaded.
            if (cacheService.hasLocalFile(getCurrentFileUri())) {
                // Delete is offered only for a downloaded file.
                addMenuItemIfAbsent(menu, 19,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // Ids 11 to 19 are the ones added in onCreateContextMenu, and the two methods must stay in
        // step.
        switch (item.getItemId()) {
            // Cases 11, 14 and 15 break out of the switch and reach the analytics event after it.
            // All other cases return directly.
            case 11: {
                // With no playlist or no track the selection is consumed and nothing happens.
                if (playlist == null) {
                    return true;
                }

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    return true;
                }

                // A fresh request code keeps each PendingIntent distinct. Without it, two
                // download-and-play requests could share one intent and start the wrong track.
                int unqiueId = RequestCodes.next();
                PendingIntent playIntent = Podcast24783.createPlayPendingIntent(this, playlist,
                        trackIndex, audioItem.title, unqiueId);

                // Queue this file for playback when the download completes.
                if (cacheService != null) {
                    // Queue the selected item.
                    cacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, playIntent);
                } else {
                    // Ask the cache service to download the file.
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    // Without a bound cache service, the same request goes out as a DOWNLOAD
                    // intent that carries the autoplay intent.
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);

                    // Start the download service.
                    startService(intent);
                }

                break;
            }

            case 12: {
                // Queue this file for download.
                if (cacheService != null) {
                    // Start downloading the file.
                    cacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    // Ask the cache service to download the file.
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    // Start the download service.
                    startService(intent);
                }
                return true;
            }

            case 13: {
                // Stop the current download.
                if (cacheService != null) {
                    // Cancel the download.
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }

            case 14: {
                // Stream always streams and ignores the play-mode preference; item 15 follows the
                // preference.
                playWithMode(PlayMode.STREAM);
                break;
            }

            case 15: {
                playWithMode(playMode);
                break;
            }

            case 16: {
                // Pause the player.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }

            case 17: {
                // Stop the player.
                if (isPlayingPlaylist()) {
                    // Stop the player.
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case 18: {
                // Rewind the player.
                if (isPlayingPlaylist()) {
                    // Rewinds the service's current track, even when another track of this
                    // playlist is shown here. The seek bar is reset only when it is this track.
                    audioService.seekTo(0);

                    // Rewind the cache file.
                    if (cacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            cacheService.setProgress(playlistItem.uri, 0);
                        }
                    }

                    // Update the seek bar and time if this is the current track.
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            case 19: {
                // Delete the file.
                if (cacheService != null) {
                    // Delete the item.
                    cacheService.deleteItem(getCurrentFileUri());
                } else {
                    // Ask the cache service to delete the file.
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());

                    // Start the cache service.
                    startService(intent);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        Analytics.logEvent("Podcast Episode", "Play", "Podcast24783");
        return true;
    }

    // Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu.
        MenuInflater inflater = getMenuInflater();
        // Until the menu is created these fields stay null, and updateGoToItem and updateMenuItems
        // skip them.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get the menu items
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Determine if the share action button should be added to the menu and if so, set
        // the icon and placement.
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
            // Remove the action from the menu to hide it from the user.
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                boolean hasPlaylist = true;
                int currentTrack = -1;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                } else {
                    hasPlaylist = false;
                }

                // -1 means the playlist has no current track. The toast then says whether there is
                // a playlist at all.
                if (currentTrack != -1) {
                    showTrack(currentTrack);
                } else {
                    Toast.makeText(this,
                            (hasPlaylist ? R.string.no_current_track : R.string.error_no_playlist),
                            Toast.LENGTH_LONG).show();
                }
                return true;
            }

            case R.id.rewind: {
                // Rewind the player.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    // Rewind the cache file.
                    if (cacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            cacheService.setProgress(playlistItem.uri, 0);
                        }
                    }

                    // Update the seek bar and time if this is the current track.
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            case R.id.stop: {
                // Stop the player.
                if (isPlayingPlaylist()) {
                    // Stop the player.
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case R.id.download: {
                // Queue this file for download.
                if (cacheService != null) {
                    // Start downloading the file.
                    cacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    // Ask the cache service to download the file.
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    // Start the download service.
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download: {
                // Cancel the current download.
                if (cacheService != null) {
                    // Cancel the download.
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }

            case R.id.delete: {
                // Delete the file.
                if (cacheService != null) {
                    // Delete the item.
                    cacheService.deleteItem(getCurrentFileUri());
                } else {
                    // Ask the cache service to delete the file.
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());

                    // Start the cache service.
                    startService(intent);
                }
                return true;
            }

            case R.id.preferences: {
                // Start the preferences activity.
                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);
                return true;
            }

            case R.id.share: {
                String sendText = "";

                // Get the text that will be shared, defaulting to the activity title.
                String title = getTitle().toString();    // default title

                // Only share the episode details if there is a playlist.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        // Get the data for this episode.
                        String name = playlistItem.title;
                        String artist = playlistItem.artist;
                        String album = playlistItem.album;
                        String dateString = playlistItem.date;

                        sendText = name;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (dateString != null && dateString.length() > 0);

                        // Message can be just the name, or name, artist, album, date, or any combination
                        // of those values provided
                        if (hasArtist || hasAlbum || hasDate) {
                            // Example: title T, artist A, album B and date d give "T (A, B, d) u",
                            // where u is the uri. Album and date alone give "T (B, d) u". A date
                            // that does not parse adds nothing.
                            sendText += " (";

                            if (hasArtist) {
                                sendText += artist;

                                if (hasAlbum) {
                                    sendText += ", " + album;
                                }

                                if (hasDate) {
                                    // Get the formatted date.
                                    Date articleDate = DateParser.parse(dateString);
                                    if (articleDate != null) {
                                        sendText += ", " + DateUtils.formatDateTime(this, articleDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                sendText += album;

                                if (hasDate) {
                                    // Get the formatted date.
                                    Date articleDate = DateParser.parse(dateString);
                                    if (articleDate != null) {
                                        sendText += ", " + DateUtils.formatDateTime(this, articleDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                // Get the formatted date.
                                Date articleDate = DateParser.parse(dateString);
                                if (articleDate != null) {
                                    sendText += DateUtils.formatDateTime(this, articleDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            sendText += ")";
                        }

                        // Add the file URI.
                        sendText += " " + playlistItem.uri;
                    }
                    // The text ends up inside the listening_to string.
                    title = sendText;
                }

                // Create the intent to send the text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, title));

                // Start the activity.
                startActivity(intent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enable/disable the go to current item.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Visible only when the service plays this playlist and its current track differs
                // from the shown one.
                gotoCurrentItem.setVisible(isPlaylist && currentTrack != -1 &&
                        (currentTrack != trackIndex));
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Enable/disable download and cancel download.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String filename = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Same rule as updateMenuItems, but the cancel item here also shows while the download
            // is queued.
            boolean enableOptions = (item != null && item.isRemote() && !cacheService.hasLocalFile(filename));

            // Download menu item.
            if (downloadItem != null) {
                downloadItem.setVisible(enableOptions && canDownload(filename));
            }

            // Cancel download menu item.
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(enableOptions && isQueuedOrDownloading(filename));
            }

            // Delete menu item.
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasLocalFile(getCurrentFileUri()));
            }
        } else {
            // Downloads are disabled or the cache service isn't bound. Make sure all are hidden.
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

        // Call the base class.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Plays the shown track in the preferred play mode.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            playWithMode(playMode);
            // Analytics
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24783");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }

    // Broadcast receivers
	/*
     * This BroadcastReceiver receives the broadcasts from the
	 * AudioService which indicate when the playback state changes (playing,
	 * stopping, etc). These are used to maintain the button states.
	 */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // STATE must hold the exact name of a PlaybackState constant. valueOf throws
            // IllegalArgumentException for any other name and NullPointerException for a missing
            // extra.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                // The default of 0 never equals 2, so a broadcast without a player type is treated
                // as belonging to another screen and resets the controls below.
                int playerTypeId = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                // Broadcasts count only when they come from player type 2 and the playlist's
                // current item is the shown one.
                AudioItem playingItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // Ensure that the broadcast is for the item shown here.
                if (playerTypeId == 2 &&
                        playlist != null && playingItem != null &&
                        playlist.getCurrentIndex() == trackIndex && playingItem.isSameAs(playlist.getCurrentItem())) {

                    // Update the UI if needed.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayerButtons((state == AudioService.PlaybackState.Playing));

                    if (state == AudioService.PlaybackState.Playing) {
                        // Show the file position if available.
                        setupSeekBar();

                        startBlinking();

                        // Get the cache status for the file.
                        String filename = getCurrentFileUri();
                        setStatusLabel(resolveCacheStatus(filename, CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();

                        // Set the cache status label.
                        setStatusLabel(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Reset the seek bar progress.
                        resetSeekProgress();

                        startBlinking();

                        // Get the cache status for the file.
                        String filename = getCurrentFileUri();
                        setStatusLabel(resolveCacheStatus(filename, CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // Show buffering for remote files that aren't downloaded.
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (cacheService == null ||
                                    !cacheService.hasLocalFile(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                        // Preparing returns here, so the goto item is refreshed only when a
                        // Playing state arrives.
                        return;
                    }

                    // Update the current track menu item if the state is playing.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        // Update the goto item in the menu if needed.
                        updateGoToItem();
                    }
                } else {
                    // Reset the seek bar in case the service is not playing this track.
                    resetSeekProgress();

                    // Reset the buttons and the time display.
                    updatePlayerButtons(false);
                    // A broadcast for another track or screen resets this screen to the
                    // not-playing look.
                    startBlinking();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Make sure the local file is the same as the file reported as changing.
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentFile(filename)) {
                    // Get the seek position and update the seek bar and time.
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    // The position is in milliseconds, and a missing extra counts as 0.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                    // Update the cache time.
                    if (cacheService != null) {
                        // The cache position is kept in step so it shows again after the screen is
                        // reopened.
                        cacheService.setProgress(filename, seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now playing text is not shown here.
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // Get the new track index.
                int track = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // The track is shown again only when the index differs from the shown one.
                if (track != trackIndex && isPlayingPlaylist()) {
                    showTrack(track);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Update the info text indicating that there was an error.
                if (audioService != null) {
                    setStatusLabel(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /*
     * This BroadcastReceiver receives the broadcasts from the
	 * file downloader which report download progress, cancellation
	 * and any download error that occurs.
	 */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Get the URI reported as downloading.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Only progress for the shown file counts.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // Show the download progress.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context,
                                progressBytes, totalBytes, context.getString(
                                        R.string.downloading_x_of_y_bytesize)));

                        // Update the download progress bar.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        // Both byte counts go through toProgressValue, so max and progress share
                        // one scale. The bar hides when progress reaches the total.
                        int total = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(
                                    (progress < total ? View.VISIBLE : View.GONE));
                        }
                    } else {
                        // With an unknown total of zero or less, only the bytes received so far
                        // are shown.
                        setStatusText(TimeFormatter.formatProgress(context,
                                progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Update the menu items.
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Check if the URI being downloaded matches the URI being displayed.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // Update the display to show that the download was cancelled.
                    setStatusLabel(CacheItem.CacheStatus.CANCELLED);

                    // Hide the download progress.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                // Check if this is the current file being downloaded.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // Show the error message.
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatusLabel(CacheItem.CacheStatus.ERROR);
                    }

                    // Hide the download progress.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Receives the AudioCacheService broadcasts about downloads, deletions, cancellations, errors
     * and status changes. Each one is applied only when it concerns the file shown here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Get the name of the cache that was loaded.
                String loadedFilename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // Check if this is a cache that is used by this activity.
                if (loadedFilename != null && (loadedFilename.equals("audio_cache.dat")
                        || loadedFilename.equals("Podcast24783_cache.dat"))) {
                    // Update any cache item UI components after the cache is loaded.
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Check if the URI being downloaded matches the URI being displayed.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // Update the menu items.
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Check if the URI being downloaded matches the URI being displayed.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))  {
                    hideDownloadProgress();

                    // Update the menu items.
                    updateMenuItems();

                    // Update the status.
                    setStatusLabel(CacheItem.CacheStatus.DOWNLOADED);

                    // Update the cache status.
                    if (cacheService != null && playlist != null) {
                        // Update the status to indicate this file has been downloaded and
                        // save the progress if set.
                        int seekPosition = (isPlayingCurrentTrack()
                                ? audioService.getPosition()
                                : -1);
                        // -1 means the audio service is not bound or not on this track. In that
                        // case only the status is stored and the saved position stays as it was.
                        if (seekPosition != -1) {
                            cacheService.setProgressWithStatus(fromUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // Check if the deleted URI matches the URI being displayed.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // Update the download status indicator.
                    setStatusText(context.getString(R.string.status_deleted));

                    // Set a timer to set the cache status label back to the playback status after
                    // it has been set to deleted for a given duration.
                    if (handler != null) {
                        // The deleted text stays for 4.5 s, then falls back to the playback status
                        // or the cache status.
                        final int DELETED_DELAY_MS = 4500;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Fields are read when the runnable runs, not when it is posted,
                                // so they reflect the state at that later time.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusLabel(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusLabel(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusLabel(cacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusLabel(cacheService.getStatus(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        }, DELETED_DELAY_MS);
                    }
                    Toast.makeText(Podcast24783_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // Update the display to show that the download was cancelled.
                    setStatusLabel(CacheItem.CacheStatus.CANCELLED);

                    // Update the menu items.
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // Show the error message.
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatusLabel(CacheItem.CacheStatus.ERROR);
                    }

                    // Update the menu items.
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Check if the URI being reported matches the URI being displayed.
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
                    // Update the status text.
                    String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    // STATUS must hold the exact name of a CacheStatus constant, because valueOf
                    // throws for any other string.
                    if (statusString != null) {
                        // Show the status of the item.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        setStatusLabel(status);

                        // Update the menu items.
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
