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

public class Podcast24874_Episode extends AndromoActivity {
    /**
     * Intent extra carrying the track to show. It is separate from the key used for saved instance
     * state.
     */
    private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
    private static final String KEY_TRACK_INDEX = "Track";
    /**
     * This podcast's own cache file, merged into the main audio cache each time the cache service
     * is bound or the activity starts.
     */
    private static final String PODCAST_CACHE_FILENAME = "Podcast24874_cache.dat";

    // context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Static, so the value is shared by every instance of this screen.
     */
    private static boolean downloadsAllowed = true;
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();
    /**
     * -1 until onCreate looks up this activity's id.
     */
    int podcastId = -1;
    private Playlist playlist;
    /**
     * -1 means no track is shown yet.
     */
    private int trackIndex = -1;
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private boolean showShareItem = true;
    /**
     * STREAM until onStart reads the play mode preference.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private AudioService audioService;
    /**
     * Requested means bindService was called. Connected means the callback delivered the service.
     * Both are cleared in onStop.
     */
    private boolean audioServiceBindRequested;
    private boolean audioServiceConnected;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBindRequested;
    private boolean audioCacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private TextView timeTotalView;

    private boolean timeVisible;
    private TextView statusTextView;
    private int accentColor;
    private int tintColor = -536870913;
    /**
     * Created on the main thread with the activity, so posted runnables run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    // Updates the seek bar and time text every second while playing
    private Runnable progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops the loop when there is no seek bar or service, or when the service is neither
            // playing nor paused. No further update is posted after this return.
            if (seekBar == null || audioService == null || !audioService.isPlaying() && !audioService.isPaused())
                return;

            // Progress is shown only when the service is on this playlist and on the shown track.
            // For any other track, the seek bar keeps the saved progress.
            boolean currentPlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
            boolean playingTrack = currentPlaylist && audioService.trackIndex == trackIndex;

            if (playingTrack) {
                int progress = audioService.getPosition();
                // A position of zero or less is shown as the start of the track, not formatted.
                if (progress > 0) {
                    // update the seek bar with the current position
                    seekBar.setProgress(progress);

                    // update the time text
                    String time = TimeFormatter.format(progress);
                    setCurrentTimeText(time);
                } else {
                    seekBar.setProgress(0);

                    // update the time text
                    setCurrentTimeText("0:00");
                }
            }

            // Kick off the updater to update the progress bar every second
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdateRunnable, 1000);
        }
    };

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Returns the cache status of the file, or the given default status when the
     * audio cache service is unavailable or has no status for the file.
     *
     * @param filename      The name of the file to check the cache status for
     * @param defaultStatus The status to return when no cache status is known
     * @return The cache status of the file, or the default status
     */

    private CacheItem.CacheStatus statusOrDefault(String filename, CacheItem.CacheStatus defaultStatus) {
        // A NONE status from the service is treated like an unbound service, and in both cases the
        // caller's default is used.
        CacheItem.CacheStatus status = audioCacheService != null
                ? audioCacheService.getStatus(filename)
                : CacheItem.CacheStatus.NONE;
        return status != CacheItem.CacheStatus.NONE ? status : defaultStatus;
    }

    /**
     * Apply a tint color to all the controls in the activity
     *
     * @param tintColor The tint color to apply, or -1 to use the toolbar theme's color
     */
    private void applyTintColor(int tintColor) {
        // -1 means the tint is taken from the toolbar theme. If the theme attribute does not
        // resolve, the stored tint keeps its previous value and is applied unchanged.
        if (tintColor == -1) {
            // get the tint color from the current activity theme
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }

        ImageView image;
        TextView text;

        image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(this.tintColor);

        text = (TextView) findViewById(R.id.status_text);
        if (text != null)
            text.setTextColor(this.tintColor);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(this.tintColor);

        text = (TextView) findViewById(R.id.track_text);
        if (text != null)
            text.setTextColor(this.tintColor);

        text = (TextView) findViewById(R.id.date_text);
        if (text != null)
            text.setTextColor(this.tintColor);
    }

    /**
     * Starts the audio service with the given intent and binds to it if it is not
     * connected yet; otherwise refreshes the seek bar.
     *
     * @param serviceIntent The intent to start the service
     */
    private void startAndBindService(Intent serviceIntent) {
        // The service is started before binding, so it keeps running after this activity unbinds.
        startService(serviceIntent);
        // When already connected, the connection callback will not run again. The seek bar is
        // refreshed directly instead.
        if (!audioServiceConnected) {
            audioServiceBindRequested = true;
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Adds an item to the context menu unless an item with the same ID already exists.
     *
     * @param menu    The menu to add the item to
     * @param itemId  The ID of the menu item to add
     * @param titleId The resource ID of the title of the menu item to add
     */

    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        // An id that is already in the menu is not added twice.
        if (menu.findItem(itemId) == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
    }

    /**
     * Shows the given cache status in the status text. The STOPPED and READY
     * states clear the status text.
     *
     * @param status The cache status to display on the UI
     */

    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);

        if (statusTextView != null) {
            // STOPPED and READY show no text at all. Every other status shows its label.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
                statusTextView.setText("");
            else
                statusTextView.setText(status.getLabel(this));
        }
    }

    /**
     * Play the current track with the given play mode.
     *
     * @param playMode The play mode to use for items that are not cached yet
     */

    private void playWithMode(PlayMode playMode) {
        // Sources are tried in a fixed order: local or bundled file, then a copy already in the
        // cache, then streaming (only in STREAM mode), and otherwise a download. The first source
        // that applies wins and the method returns.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // make sure the audio service knows about the current playlist
        if (audioService != null) {
            // The service gets this playlist and a fresh player before any PLAY intent is sent.
            // The track index in that intent is an index into this playlist.
            audioService.setPlaylist(playlist);

            // change to the media player
            audioService.playerType = 2;

            audioService.setAutoPlay(true);
        }

        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null) {
            return;
        }

        if (currentItem.isLocalFile() || currentItem.isAsset()) {
            // start playing local copy of podcast
            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            // set the seek position, using progress on the seek bar
            int seekTo = getSeekPosition();
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
            // Local and bundled files do not need the cache service. Its absence only skips saving
            // progress here, while the remote paths below require it.
            if (audioCacheService != null)
                audioCacheService.setProgress(currentItem.uri, seekTo);

            // Change to PLAYING state
            setStatusText(CacheItem.CacheStatus.PLAYING);

            // start playing the local item
            startAndBindService(playIntent);
            return;
        }

        // External links and non-remote items end here without playing. Everything past this point
        // is a remote item.
        if (currentItem.isLiveStream() || !currentItem.isRemote())
            return;

        // Every remote path reads or writes the cache. Without the service the item cannot be
        // played, and the user gets a toast instead.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();

            // unable to play file
            return;
        }

        if (audioCacheService.hasLocalFile(currentItem.uri)) {
            // We have item in cache, flag as playing
            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            // set the seek position, using progress on the seek bar
            int seekTo = getSeekPosition();
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(currentItem.uri, seekTo);

            // Change to STREAMING or PLAYING state
            setStatusText(audioService != null && isPlayingFile(audioService.getCurrentItem().uri)
                    && audioService.isStreaming()
                    ? CacheItem.CacheStatus.STREAMING
                    : CacheItem.CacheStatus.PLAYING);

            // Start playing cached item
            startAndBindService(playIntent);
            return;
        }

        if (playMode == PlayMode.STREAM) {
            // Start playing prepared podcast from web
            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            // set the seek position, using progress on the seek bar
            int seekTo = getSeekPosition();
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(currentItem.uri, seekTo);

            // Change to PLAYING or STREAMING state
            setStatusText(audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                    ? CacheItem.CacheStatus.PLAYING
                    : CacheItem.CacheStatus.STREAMING);

            // Start streaming item
            startAndBindService(playIntent);

            return;
        }

        // Start downloading item
        if (!canDownload(currentItem.uri)) {
            // Already queued for download, return
            return;
        }

        // Get current item's url
        String uri = currentItem.uri;
        if (uri == null || uri.length() <= 0)
            return; // couldn't get uri - abort now

        // make sure external storage is available
        if (StorageUtils.isExternalStorageAvailable()) {
            // Set download progress
            audioCacheService.setProgress(currentItem.uri, getSeekPosition());

            // start the download service
            if (!audioCacheService.startDownload(uri, true)) {
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
            }
            return;
        }

        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows either the play or the pause button and sets the click listener
     * of the buttons view accordingly.
     *
     * @param playing true if the current play state is playing, false otherwise
     */

    private void updatePlayButtons(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            // The whole buttons area toggles: while playing, a tap pauses, and otherwise a tap
            // plays.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks whether a file can be downloaded based on its cache status.
     *
     * @param uri The URI of the file to check the cache status for
     * @return true if the file can be downloaded based on its cache status, false otherwise
     */

    private boolean canDownload(String uri) {
        if (audioCacheService == null)
            return false;

        // Get cache status
        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
        if (cacheStatus == CacheItem.CacheStatus.QUEUED ||
                cacheStatus == CacheItem.CacheStatus.DOWNLOADING ||
                cacheStatus == CacheItem.CacheStatus.DOWNLOADED ||
                cacheStatus == CacheItem.CacheStatus.PLAYING) {
            return false;
        }

        return true;
    }

    /**
     * Displays the track information (title, track number, date, description)
     * and updates the status, progress, menu items and buttons for the track.
     *
     * @param trackIndex The index of the track to display on the UI
     */

    private void showTrack(int trackIndex) {
        if (this.playlist == null)
            return;

        AudioItem currentItem = this.playlist.getItem(trackIndex);
        if (currentItem == null)
            return;

        // The shown index changes only after the item has been found, so an invalid index leaves
        // the previous track on screen.
        this.trackIndex = trackIndex;
        String title = currentItem.title;
        String description = currentItem.description;
        String artist = "";
        String date = "";
        String trackNumber = "";

        if (currentItem.date != null && currentItem.date.length() > 0) {
            // parse the date string
            Date itemDate = DateParser.parse(currentItem.date);
            Date currentDate = new Date();

            if (itemDate != null) {
                // Relative dates have a minimum resolution of one minute (60 × 1000 ms). A date
                // that cannot be parsed is shown as the raw string.
                date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), currentDate.getTime(), DateUtils.SECOND_IN_MILLIS * 60, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = currentItem.date;
            }
        }

        // display track information
        TextView textView;

        textView = (TextView) findViewById(R.id.title_text);
        if (textView != null)
            textView.setText(title);

        // display current track number
        textView = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex == -1 || this.playlist == null) {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        } else {
            // Indices are zero-based but displayed one-based. For example, index 0 in a 12-item
            // playlist passes 1 and 12 to the format.
            trackNumber = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());

            if (textView != null) {
                textView.setText(trackNumber);
                textView.setVisibility(View.VISIBLE);
            }
        }

        // display recorded date
        textView = (TextView) findViewById(R.id.date_text);
        if (date == null || date.length() <= 0) {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        } else {
            if (textView != null) {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        }

        // display item description
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null)
            textView.setText(description == null ? getString(R.string.no_description) : description);

        TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);

        if (artist.length() > 0) {
            if (artistHeadingTextView != null)
                artistHeadingTextView.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingTextView != null)
                artistHeadingTextView.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistTextView != null)
                artistTextView.setVisibility(View.GONE);
        }

        // update status for currently playing item
        refreshCacheStatus(currentItem.uri);

        // The download bar stays visible only while this item is downloading, so it does not
        // linger after switching from a track that was downloading.
        if (getCacheStatus(currentItem.uri) != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        // update total time, if applicable
        if (currentItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(currentItem.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(currentItem.duration * 1000);
            }
        }

        // update progress for current item
        updateProgressFromCache(currentItem.uri);

        // update menu items
        updateGoToTrackItem();
        updateMenuItems();

        // update buttons
        syncPlaybackState();

        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
    }

    /**
     * Checks whether a file is currently being downloaded.
     *
     * @param filename The name of the file to check the download status for.
     * @return true if the file is currently being downloaded, false otherwise.
     * @see CacheItem.CacheStatus#DOWNLOADING
     */

    private boolean isDownloading(String filename) {
        if (audioCacheService == null)
            return false;

        return audioCacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Checks whether a file is queued for download or being downloaded.
     *
     * @param filename The name of the file to check the download and queued status for.
     * @return true if the file is currently queued for download or being downloaded, false otherwise.
     * @see CacheItem.CacheStatus#QUEUED
     * @see CacheItem.CacheStatus#DOWNLOADING
     */

    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Checks whether the given filename is the URI of the current file.
     *
     * @param filename The name of the file to compare.
     * @return true if the filename is not empty and equals the current file URI, false otherwise.
     * @see #getCurrentFileUri()
     */

    private boolean isPlayingFile(String filename) {
        // Null and empty names never match. This keeps the empty URI returned when no track is
        // shown from matching anything.
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri());
    }

    /**
     * Returns the cache status from the audio cache service if it exists, or
     * CacheStatus.NONE if it doesn't.
     *
     * @param filename The name of the file to check the cache status for.
     * @return The cache status of the file, or CacheStatus.NONE if the audio cache service is not available.
     * @see AudioCacheService#getStatus(String)
     * @see CacheItem.CacheStatus#NONE
     */

    private CacheItem.CacheStatus getCacheStatus(String filename) {
        if (audioCacheService != null)
            return audioCacheService.getStatus(filename);

        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Sets the status message in the UI.
     *
     * @param text The text to set as the status message in the UI.
     */

    private void setStatusMessage(String text) {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);

        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    /**
     * Shows the cache status of the given file in the UI.
     *
     * @param filename The name of the file to refresh the cache status for
     */

    private void refreshCacheStatus(String filename) {
        if (audioCacheService != null)
            setStatusText(audioCacheService.getStatus(filename));
    }

    /**
     * Updates the seek bar and current time display from the progress saved
     * in the audio cache service.
     *
     * @param filename The name of the file to update the progress for
     * @see AudioCacheService#getProgress(String)
     */

    private void updateProgressFromCache(String filename) {
        if (audioCacheService != null) {
            int seekTo = audioCacheService.getProgress(filename);
            if (seekTo > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekTo);
                setCurrentTimeText(TimeFormatter.format(seekTo));
            } else {
                resetProgressDisplay();
            }
        }
    }

    /**
     * Sets the total time text in the UI.
     *
     * @param text The text to set as the total time text in the UI.
     */

    private void setTotalTimeText(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Sets the current time text in the UI.
     *
     * @param text The text to set as the current time text in the UI.
     */

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Returns the seek bar from the UI.
     *
     * @return The seek bar from the UI, or null if it is not found.
     */

    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * Checks whether the audio service plays the playlist of this activity.
     *
     * @return true if the playlist is currently active, false otherwise
     */

    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Checks whether the playlist's current track is the track shown in this activity.
     */

    private boolean isOnCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Checks whether the audio service plays this playlist and is on the track
     * shown in this activity.
     *
     * @return true if the shown track is the audio service's current track, false otherwise.
     */

    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Pauses playback by sending a pause request to the audio service if the
     * shown track is the one being played, and sets its cache status to PAUSED.
     *
     * @see #isCurrentTrackPlaying()
     */

    private void pausePlayback() {
        if (audioService != null && playlist != null && isCurrentTrackPlaying()) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns the current seek position from the seek bar, or 0 if there is no seek bar.
     *
     * @return The current seek position from the seek bar, or 0 if the seek bar is not available.
     */

    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();

        return 0;
    }

    /**
     * Returns the URI of the shown track, or an empty string if there is none.
     *
     * @return The URI of the current file, or an empty string if the current AudioItem is not available.
     * @see AudioItem
     * @see Playlist#getItem(int)
     */

    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }

        // An empty string, never null, is returned when there is no playlist or item. Callers
        // compare with equals without a null check.
        return "";
    }

    /**
     * Hides the download progress bar if it exists.
     *
     * @see #downloadProgressBar
     */

    private void hideDownloadProgress() {
        if (downloadProgressBar == null)
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the visibility of the menu item for going to the current track.
     *
     * @see #goToCurrentTrackItem
     */

    private void updateGoToTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean visible = goToCurrentTrackItem.isVisible();
            // The item is shown only when the service is on this playlist and the shown track is
            // not its current one. The toolbar is redrawn only when visibility actually changes.
            boolean newVisible =  audioService != null
                    && trackIndex != -1
                    && isPlaylistActive()
                    && !isOnCurrentTrack();
            if (visible != newVisible) {
                goToCurrentTrackItem.setVisible(newVisible);

                // force the toolbar to refresh its menu items
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates the visibility of the menu items for downloading, canceling
     * downloads and deleting files.
     *
     * @see #downloadItem
     * @see #cancelDownloadItem
     * @see #deleteItem
     * @see #canDownload(String)
     * @see #isDownloading(String)
     * @see #getCurrentFileUri()
     */

    private void updateMenuItems() {
        boolean changed = false;

        // Without a cache service or a playlist, cache state is unknown, so every download-related
        // item is hidden.
        if (audioCacheService == null || playlist == null) {
            // no playlist or audio cache service - hide the items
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

            // update menu items if state has changed
            if (changed)
                supportInvalidateOptionsMenu();

            return;
        }

        boolean currentItemIsPrepared = false;
        String uri = getCurrentFileUri();
        AudioItem currentItem = playlist.getItem(trackIndex);

        if (currentItem != null) {
            // Only remote items not yet in the cache are eligible for the download and cancel
            // items.
            if (currentItem.isRemote() && !audioCacheService.hasLocalFile(uri)) {
                // remote item that is not cached
                currentItemIsPrepared = true;
            }
        }

        // Update Download MenuItem with new state
        if (downloadItem != null) {
            boolean visible = downloadItem.isVisible();
            boolean newVisible = currentItemIsPrepared && canDownload(uri);
            // update display state
            if (visible != newVisible) {
                downloadItem.setVisible(newVisible);
                changed = true;
            }
        }

        // Update Cancel Download MenuItem with new state
        if (cancelDownloadItem != null) {
            boolean visible = cancelDownloadItem.isVisible();
            boolean newVisible = currentItemIsPrepared && isDownloading(uri);
            // update display state
            if (visible != newVisible) {
                cancelDownloadItem.setVisible(newVisible);
                changed = true;
            }
        }

        if (deleteItem != null) {
            boolean visible = deleteItem.isVisible();
            boolean newVisible = currentItem != null && currentItem.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri());
            // set display state
            if (visible != newVisible) {
                deleteItem.setVisible(newVisible);
                changed = true;
            }
        }

        // Invalidation is batched so the toolbar is redrawn at most once per call.
        if (changed)
            supportInvalidateOptionsMenu();
    }

    /**
     * Syncs the buttons, progress and status text with the state of the audio service.
     *
     * @see #audioService
     * @see AudioService.PlaybackState
     */

    private void syncPlaybackState() {
        // Nothing is synced until the service is bound, and controls keep their last state until
        // then.
        if (audioService == null) {
            return;
        }

        // update play/pause button state
        updatePlayButtons(audioService.isPlaying());

        // update progress bar and time text
        AudioService.PlaybackState playbackState = audioService.getState();
        if (playbackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopTimeBlink();
            setStatusText(statusOrDefault(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startTimeBlink();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgressDisplay();
            stopTimeBlink();
            setStatusText(statusOrDefault(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopTimeBlink();
            if (playlist == null)
                return;

            // Buffering text is shown only for a remote item that has no cached copy. A cached
            // file prepares without it.
            AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioItem != null && audioItem.isRemote()) {
                if (audioCacheService == null || !audioCacheService.hasLocalFile(audioItem.uri)) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Reset the progress display. Resets both the
     * progress bar and the progress text.
     */
    private void resetProgressDisplay() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Sets up the seek bar and time texts for the shown track and starts the
     * progress updater while the track is playing.
     *
     * @see #seekBar
     * @see #audioService
     * @see #progressUpdateRunnable
     * @see #trackIndex
     * @see #onSeekBarChangeListener
     */

    private void setupSeekBar() {
        // Update seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        // Live position and duration are used only when the service is prepared and on this exact
        // playlist and track. In every other case the progress saved in the cache is shown.
        boolean currentPlaylist = this.playlist != null && this.playlist.matches(audioService.getPlaylist());
        boolean playingTrack = currentPlaylist && audioService.trackIndex == this.trackIndex;

        // Update maximum seek bar value and progress value based on
        // current audio item
        if (audioService.isPrepared() && playingTrack) {
            // update the seek bar with the current position
            seekBar.setMax(audioService.getDuration());

            int progress = audioService.getPosition();
            String time = "0:00";

            if (progress > 0) {
                seekBar.setProgress(progress);
                time = TimeFormatter.format(progress);
            } else {
                seekBar.setProgress(0);
            }

            setCurrentTimeText(time);

            // Update the total time
            int duration = audioService.getDuration();
            if (duration > 0)
                setTotalTimeText(TimeFormatter.format(duration));
            else
                setTotalTimeText("0:00");

            // The progress loop is started only while playing. A paused track shows a fixed
            // position.
            if (audioService.isPlaying()) {
                // Kick off the updater to update the progress bar every second
                seekBar.postDelayed(progressUpdateRunnable, 1000);
            }
        } else {
            // Get current item to get progress for
            AudioItem currentItem = null;
            if (playlist != null)
                currentItem = playlist.getItem(trackIndex);

            String time = "0:00";
            int progress = 0;

            if (audioCacheService != null && currentItem != null) {
                progress = audioCacheService.getProgress(currentItem.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    time = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                }

                // Update the time text
                setCurrentTimeText(time);
            } else {
                // Set progress to 0
                seekBar.setProgress(0);
            }
        }

        // Add a listener to handle seeking
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        // Update the play button
        updatePlayButtons(audioService.isPlaying() && playingTrack);
    }

    private ImageButton.OnClickListener playClickListener = new PlayClickListener();

    private ImageButton.OnClickListener pauseClickListener = new PauseClickListener();

    /**
     * Binding callback for the audio service. It decides whose playlist wins: the service's or
     * this activity's. Playback of another playlist is never interrupted from here.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Store a reference to the audio service
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            if (audioService == null)
                return;

            audioServiceConnected = true;

            // if the seek bar is visible, show seek position
            setupSeekBar();

            if (playlist != null) {
                // make sure audio service knows about the current playlist
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // A matching service playlist replaces the local one, so the current index and
                    // state read later come from the object the service is really using.
                    if (playlist.matches(audioServicePlaylist)) {
                        // service has a matching playlist - use it
                        playlist = audioServicePlaylist;
                    } else if (audioServicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            audioServicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            audioServicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // give the playlist to the audio service
                        audioService.setPlaylist(playlist);

                        // change to the media player
                        audioService.playerType = 2;
                    }
                } else {
                    // give the playlist to the audio service
                    audioService.setPlaylist(playlist);

                    // change to the media player
                    audioService.playerType = 2;
                }

                // force the toolbar to refresh its menu items
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // Blinking resumes only when the shown track is the playlist's current one,
                    // the service is paused, and both point at the same item. Paused playback of
                    // some other track does not blink here.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                            // blink the time when paused on the current track
                            startTimeBlink();
                        }
                    }
                }
            } else {
                // no playlist set
                // check if the audio service has a playlist for this podcast
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // With no local playlist, the service's playlist is adopted only if it holds at
                // least one item, uses player type 2, and was created for this activity class
                // (exact class name, or a name containing its tag).
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {
                    // make sure the audio service uses the media player
                    if (audioService.getPlayerType() == 2) {
                        // see if the audio service is playing this podcast
                        String contextTitle = Podcast24874_Episode.this.getClass().getName();
                        if (contextTitle.equals(audioServicePlaylist.activityClassName) || contextTitle.contains(audioServicePlaylist.ownerName)) {
                            // audio service has a playlist for this podcast - use it
                            playlist = audioServicePlaylist;

                            // show the current track
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Binding callback for the audio cache service. The bound flag is set before the null check,
     * so a binder with an empty reference still counts as bound and will be unbound in onStop.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;

            // make sure we have an audio cache service
            if (audioCacheService == null)
                return;

            // Select the main podcast cache
            audioCacheService.selectCache("audio_cache.dat");

            // merge this podcast's file cache with
            // the main cache
            audioCacheService.loadAndMerge(PODCAST_CACHE_FILENAME);

            // Update status for current track
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    refreshCacheStatus(currentItem.uri);

                    if (audioService != null) {
                        boolean currentPlaylist = playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

                        // Saved progress is shown only when this track is not the one the service
                        // is on. For the playing track, the live position from the service takes
                        // precedence and must not be overwritten.
                        if (!currentPlaylist) {
                            // display the saved progress for the currently selected track
                            updateProgressFromCache(currentItem.uri);
                        }
                    } else {
                        updateProgressFromCache(currentItem.uri);
                    }
                }

                // updates the menu items with the new state
                updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user are handled. Programmatic setProgress calls from the updater
            // must not seek the player.
            if (fromUser && audioService != null) {
                // User moved the seek bar. Advance the audio player
                // if playing this track
                boolean currentPlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
                boolean playingTrack = currentPlaylist && audioService.trackIndex == trackIndex;

                // The player seeks only when it is on this track. For any other track, the new
                // position is just saved as progress and used on the next play.
                if (playingTrack)
                    audioService.seekTo(progress);

                // update the time text
                String time = TimeFormatter.format(progress);
                setCurrentTimeText(time);

                if (audioCacheService != null) {
                    audioCacheService.setProgress(getCurrentFileUri(), progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Toggle the visibility of the time text
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                // Each tick flips the flag, so the time text alternates between visible and
                // invisible.
                timeVisible = !timeVisible;
            }
        }
    });

    private void startTimeBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopTimeBlink() {
        if (blinkTimer == null || timeCurrentView == null)
            return;

        blinkTimer.stop();
        // The time text is forced visible so that stopping the blink never leaves it hidden.
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    /**
     * Saves the status of the given file in the audio cache, together with the
     * current playback position when the audio service is on this track.
     */
    private void setCacheStatus(String uri, CacheItem.CacheStatus status) {
        if (uri == null || audioCacheService == null || playlist == null)
            return;

        int position;
        // Without the service on this track there is no position, so -1 means the status is saved without
        // touching the stored progress.
        if (isCurrentTrackPlaying())
            position = audioService.getPosition();
        else
            position = -1;

        if (position != -1) {
            audioCacheService.setProgressWithStatus(uri, position, status);
            return;
        }

        audioCacheService.setStatus(uri, status);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24874_activity_title);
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
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected final void applyThemeColors(int colorPrimary, int colorAccent) {
        if (colorPrimary != -1) {
            // The primary color fills the control and header backgrounds. The accent color goes to
            // applyTintColor, where -1 falls back to the theme.
            accentColor = colorPrimary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(accentColor);
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(accentColor);
        }

        applyTintColor(colorAccent);
    }

    /**
     * Reloads the content ad
     */
    @Override
    public final void loadAds() {
        super.loadAds();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24874_activity_title);

        ViewStub playbackControls = (ViewStub) findViewById(R.id.music_controls);
        if (playbackControls != null) {
            playbackControls.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the ids from the inflated layout. The play, pause and buttons lookups
            // below depend on those ids, so they must run after inflate.
            playbackControls.setInflatedId(View.NO_ID);
            View view = playbackControls.inflate();
            if (view == null) {
                playbackControls.setVisibility(View.GONE);
            }
        }

        // Set the button click listeners
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // register for context menus
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // get our podcast id
        if (podcastId == -1)
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24874");

        // The shown index is restored from the saved state. It is written in onSaveInstanceState
        // under KEY_TRACK_INDEX.
        if (savedInstanceState != null) {
            // get the state information
            int savedTrack = savedInstanceState.getInt(KEY_TRACK_INDEX);
            trackIndex = savedTrack;
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            // get the track index from the intent
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

                // set playlist and track
                playlist = Podcast24874_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // load the content ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust music volume while this screen is open, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // apply tint color
        applyTintColor(-1);
    }

    /**
     * Handle context menu
     *
     * @param menu    the menu to display
     * @param v       the view that was clicked
     * @param menuInfo the menu info
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, the menu has only its header. This return also
        // guarantees the service is non-null for the delete check at the end.
        if (audioCacheService == null || playlist == null)
            return;

        AudioItem currentItem = playlist.getItem(trackIndex);

        // A remote item that is not cached offers download, cancel, stream, pause and stop. Every
        // other item offers play, pause and stop.
        if (currentItem != null && currentItem.isRemote() && !audioCacheService.hasLocalFile(getCurrentFileUri())) {
            if (downloadsAllowed && canDownload(getCurrentFileUri())) {
                // add menu items for downloading episode
                addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileUri())) {
                // add menu item for canceling download
                addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            if (this.audioCacheService != null) {
                CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                if (status != CacheItem.CacheStatus.STREAMING &&
                        status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED &&
                        status != CacheItem.CacheStatus.PLAYING &&
                        status != CacheItem.CacheStatus.PAUSED) {
                    // display streaming option
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }
            }

            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                // add menu item for pausing the current item
                addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                // add menu item for stopping the current item
                addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                // add menu item for playing
                addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }
        } else {
            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                // add menu item for playing
                addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }

            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                // add menu item for pausing the current item
                addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                // add menu item for stopping the current item
                addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        }

        // Rewind is offered only when the seek bar is past the start.
        if (seekBar != null && seekBar.getProgress() > 0) {
            // add menu item to reset progress
            addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }

        if (audioCacheService.hasLocalFile(getCurrentFileUri())) {
            // add menu item for deleting episode
            addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Handle context menu item selection
     *
     * @param item the menu item that was selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Play, stream, and download-and-play break out of the switch to reach the play
            // analytics below. Every other item returns without logging.
            case MENU_PLAY: {
                playWithMode(playMode);
                break;
            }
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist == null)
                    return true;

                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem == null)
                    return true;

                // Each pending intent gets a new request code, so it does not replace a pending
                // intent made for an earlier track.
                int requestCode = RequestCodes.next();
                PendingIntent playIntent = Podcast24874.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                // Without a bound cache service, the same request is sent as an intent that starts
                // the service.
                if (audioCacheService != null) {
                    audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, playIntent);
                } else {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                    startService(downloadIntent);
                }
                break;
            }
            case MENU_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                    return true;
                }
                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
            }
            case MENU_STREAM: {
                playWithMode(PlayMode.STREAM);
                break;
            }
            case MENU_PAUSE: {
                if (isCurrentTrackPlaying())
                    pausePlayback();

                return true;
            }
            case MENU_STOP: {
                if (isPlaylistActive()) {
                    // stop current item
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;
            }
            case MENU_REWIND: {
                // Rewind acts on the service's current item. The seek bar is reset only when that
                // item is the shown track.
                if (isPlaylistActive()) {
                    // reset progress
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }
            case MENU_DELETE: {
                if (audioCacheService != null) {
                    // delete downloaded item
                    audioCacheService.deleteItem(getCurrentFileUri());
                    return true;
                }
                Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                startService(deleteIntent);
                return true;
            }
            case MENU_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    // cancel any queued download
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Log the play event
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24874");
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // save the intent
            setIntent(intent);

            // set up new playlist
            Playlist newPlaylist = Podcast24874_PlaylistManager.getCurrentPlaylist();
            // If the manager has no loaded playlist, the old one is kept. An intent without a
            // track index does not change the shown track.
            if (newPlaylist != null)
                playlist = newPlaylist;

            // get the new TRACK_INDEX
            int newIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (newIndex != -1)
                showTrack(newIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.download: {
                // download file
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    // start the download service for current track
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());

                    // set autoplay to false
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    // start download
                    startService(downloadIntent);
                }

                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    // cancel any queued download
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;
            }
            case R.id.goto_current_track: {
                // go to the playlist's current track
                if (playlist != null) {
                    // -1 means the playlist has no current track, and the user is told so instead.
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        showTrack(current);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                Toast.makeText(Podcast24874_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    // delete downloaded item
                    audioCacheService.deleteItem(getCurrentFileUri());
                    return true;
                }
                Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                startService(deleteIntent);
                return true;
            }
            case R.id.rewind: {
                // seek to position 0
                if (isPlaylistActive()) {
                    // reset progress
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case R.id.share: {
                String info = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        info = currentItem.title;
                        String author = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        boolean isShared = false;
                        // The share text is the title, then any of author, album and date in
                        // parentheses, then the URI. The date appears only if it parses.
                        if (hasAuthor || hasAlbum || hasDate) {
                            isShared = true;

                            info += " (";
                            if (hasAuthor) {
                                info += author;

                                if (hasAlbum)
                                    info += ", " + album;

                                if (hasDate) {
                                    // get posting date
                                    Date postingDate = DateParser.parse(date);
                                    if (postingDate != null) {
                                        // add posting date to the shared message
                                        info += ", " + DateUtils.formatDateTime(this, postingDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                info += album;

                                if (hasDate) {
                                    // get posting date
                                    Date postingDate = DateParser.parse(date);
                                    if (postingDate != null) {
                                        // add posting date to the shared message
                                        info += ", " + DateUtils.formatDateTime(this, postingDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                // get posting date
                                Date postingDate = DateParser.parse(date);
                                if (postingDate != null) {
                                    // add posting date to the shared message
                                    info += DateUtils.formatDateTime(this, postingDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }

                        if (isShared)
                            info += ")";

                        info += " ";

                        info += currentItem.uri;
                    }

                    title = info;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);

                return true;
            }
            case R.id.preferences: {
                // launch podcast preferences activity
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                return true;
            }
            case R.id.stop: {
                if (isPlaylistActive()) {
                    // service has a matching playlist
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            // Visibility is recomputed on every menu preparation, so it stays correct even when
            // update methods ran before the menu existed.
            if (playlist == null || audioService == null) {
                goToCurrentTrackItem.setVisible(false);
            } else {
                boolean musicServiceActive = playlist != null && playlist.matches(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean visible = musicServiceActive && currentTrack != -1 && currentTrack != trackIndex;
                goToCurrentTrackItem.setVisible(visible);
            }
        }

        // Download-related items need downloads to be allowed, a bound cache service and a
        // playlist. Otherwise they are all hidden.
        if (downloadsAllowed && audioCacheService != null && playlist != null) {
            String uri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean currentItemIsPrepared = currentItem != null && currentItem.isRemote();
            currentItemIsPrepared = currentItemIsPrepared && !audioCacheService.hasLocalFile(uri);

            if (downloadItem != null)
                downloadItem.setVisible(currentItemIsPrepared && canDownload(uri));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(currentItemIsPrepared && isQueuedOrDownloading(uri));

            if (deleteItem != null)
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Store references to the goto current track, download,
        // cancel download and delete menu items
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Update share menu icon
        {
            // A shown share item is pinned to the action bar with its own icon. Otherwise it is
            // removed from the menu.
            if (showShareItem) {
                final MenuItem shareItem = menu.findItem(R.id.share);
                if (shareItem != null) {
                    // show share menu item in actionbar
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (shareItem != null) {
                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            } else {
                // hide share menu item
                menu.removeItem(R.id.share);
            }
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the shown track index
        outState.putInt(KEY_TRACK_INDEX, trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the current playlist
        if (playlist == null) {
            // The playlist comes from the playlist manager. A track index that is already set wins
            // over the one in the intent.
            playlist = Podcast24874_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // Show current playlist
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    // get the track index from the intent
                    int currentTrack = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

                    // show the track
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    }
                }
            }
        }

        // Get the current playmode
        this.playMode = PodcastPreferences.getPlayMode(this);

        // bind to the audio service
        if (!audioServiceConnected) {
            // The requested flag prevents a second bind while the first is still pending. onStop
            // clears it.
            if (!audioServiceBindRequested) {
                audioServiceBindRequested = true;

                Intent bindIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this.getApplicationContext(), AudioService.class);
                bindIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is started as well as bound, so it keeps running after unbind. If it
        // is already bound, the caches are selected and merged again on this start.
        if (!audioCacheBound && !audioCacheBindRequested) {
            // start and bind to the audio cache service
            audioCacheBindRequested = true;

            Intent bindIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(bindIntent);
            bindService(bindIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            // Select the main podcast cache
            audioCacheService.selectCache("audio_cache.dat");

            // merge this podcast's file cache with
            // the main cache
            audioCacheService.loadAndMerge(PODCAST_CACHE_FILENAME);
        }

        // Register the audio service broadcast receiver
        if (audioServiceReceiver == null) {
            // Filter for audio service actions
            final IntentFilter fileFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            fileFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            fileFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            fileFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            fileFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the audio service receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Register the audio service receiver
                localBroadcastManager.registerReceiver(audioServiceReceiver, fileFilter);
            }
        }

        // Register the file downloader broadcast receiver
        if (fileDownloaderReceiver == null) {
            // Filter for broadcast actions
            IntentFilter fileDownloaderFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the file downloader receiver
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                // Register the file downloader receiver
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        // Register the audio cache service broadcast receiver
        if (audioCacheServiceReceiver == null) {
            // Filter for broadcast actions
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the audio cache receiver
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                // Register the audio cache service receiver
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }

        // restore the playback state
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Ask the cache service to save its cache
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // unbind from the service
        if (audioServiceConnected) {
            // Both flags are cleared along with the binding, so the next onStart binds again.
            this.unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBindRequested = false;
            audioService = null;
        }

        if (audioCacheBound) {
            this.unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister the audio service broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the file downloader broadcast receiver
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // Unregister the audio cache service broadcast receiver
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // reset controls
        statusTextView = null;
        seekBar = null;
    }

    /**
     * This class is a BroadcastReceiver for the audio service. It handles
     * state changes, position changes, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                // Interpret the state of audio service
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // Broadcasts that do not concern the shown track reset the controls to a stopped
                // look. These include another player type, no playlist, no item, or a different
                // current track or item.
                if (playerType != 2 ||
                        playlist == null ||
                        currentItem == null ||
                        playlist.getCurrentIndex() != trackIndex ||
                        !currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Reset state display
                    resetProgressDisplay();
                    updatePlayButtons(false);
                    Podcast24874_Episode.this.stopTimeBlink();
                    return;
                }

                // Determine state
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                // Update the play/pause button
                updatePlayButtons(playbackState == AudioService.PlaybackState.Playing);

                // Update seek bar and time text based on state
                if (playbackState == AudioService.PlaybackState.Playing) {
                    setupSeekBar();
                    stopTimeBlink();
                    setStatusText(statusOrDefault(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                } else if (playbackState == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                    setStatusText(CacheItem.CacheStatus.PAUSED);
                } else if (playbackState == AudioService.PlaybackState.Stopped) {
                    resetProgressDisplay();
                    stopTimeBlink();
                    setStatusText(statusOrDefault(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                } else if (playbackState == AudioService.PlaybackState.Preparing) {
                    stopTimeBlink();

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isRemote()) {
                            if (audioCacheService == null || !audioCacheService.hasLocalFile(trackItem.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                if (playbackState == AudioService.PlaybackState.Playing) {
                    // update the "go to playing track" menu item, in case the track has changed
                    updateGoToTrackItem();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Only the position of the shown file is applied. The same position is saved as
                // cache progress, so reopening the track resumes there.
                if (isPlayingFile(file)) {
                    // update the progress display
                    int progress = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);

                        // update the time text
                        String time = TimeFormatter.format(progress);
                        setCurrentTimeText(time);
                    }

                    if (audioCacheService != null)
                        audioCacheService.setProgress(file, progress);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // get the track index from the intent
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // A different track index from the service makes this screen follow the playing
                // track of this playlist.
                if (isPlaylistActive() && trackIndex != Podcast24874_Episode.this.trackIndex) {
                    // show the track
                    showTrack(trackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    // display error
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * This class is a BroadcastReceiver for the file downloader. It handles
     * download progress, cancellation and error messages.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Download broadcasts for other files are ignored. The empty URI that stands for
                // no current track is rejected before comparing.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    // update download progress
                    long progressSize = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
                    long totalSize = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);

                    // With a known total, both sizes are scaled to fit the int progress bar. Once
                    // progress reaches the total, the bar hides itself. With a total of 0, only
                    // the downloaded size is shown.
                    if (totalSize > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toProgressUnits(progressSize);
                        int total = TimeFormatter.toProgressUnits(totalSize);

                        if (downloadProgressBar == null)
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);

                        if (downloadProgressBar != null) {
                            // set download progress bar
                            downloadProgressBar.setMax(total);
                            downloadProgressBar.setProgress(progress);
                            downloadProgressBar.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressSize, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // update menu items
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    // update cache status
                    setStatusText(CacheItem.CacheStatus.CANCELLED);

                    hideDownloadProgress();

                    // update menu items
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    // update status text to display error
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheItem.CacheStatus.ERROR);

                    hideDownloadProgress();

                    // update menu items
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * This class is a BroadcastReceiver for the audio cache service. It handles
     * cache loading, download completion, deletion, cancellation, errors and
     * status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // handle loading broadcasts
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    // check if it is one of the two caches
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals(PODCAST_CACHE_FILENAME)) {
                        // update menu items
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // handle download broadcasts
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    // update menu items
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // handle completion broadcasts
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Completion and already-in-cache broadcasts are handled the same way: the
                // progress bar is hidden, the menus are refreshed and the status is set to
                // DOWNLOADED.
                if (uri == null || uri.length() <= 0 || !uri.equals(getCurrentFileUri())) {
                    return;
                }

                hideDownloadProgress();

                // update menu items
                updateMenuItems();

                // Show the downloaded status
                setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                // The status is also saved in the cache, together with the current playback
                // position if the service is bound.
                setCacheStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // handle deletion broadcasts
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // The deleted message stays for 4500 ms. After that the status is rebuilt:
                    // PLAYING or PAUSED from the service if it is bound, otherwise the file's
                    // cache status.
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // reset the status text after the deleted message
                                CacheItem.CacheStatus status;
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        status = CacheItem.CacheStatus.PLAYING;
                                        setStatusText(status);
                                    } else if (audioService.isPaused()) {
                                        status = CacheItem.CacheStatus.PAUSED;
                                        setStatusText(status);
                                    } else if (audioCacheService != null) {
                                        status = audioCacheService.getStatus(getCurrentFileUri());
                                        setStatusText(status);
                                    }
                                } else if (audioCacheService != null) {
                                    status = audioCacheService.getStatus(getCurrentFileUri());
                                    setStatusText(status);
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast24874_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // handle cancellation broadcasts
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    // update cache status
                    setStatusText(CacheItem.CacheStatus.CANCELLED);

                    // update menu items
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // handle error broadcasts
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    // update status text to display error
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheItem.CacheStatus.ERROR);

                    // update menu items
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // handle status change broadcasts
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    // update status
                    String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must be the exact name of a CacheStatus constant,
                        // because valueOf throws on anything else.
                        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                        setStatusText(cacheStatus);

                        // update menu items
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * This class handles the play button clicks
     */
    final class PlayClickListener implements ImageButton.OnClickListener {
        @Override
        public void onClick(View view) {
            // Plays with the mode read from preferences in onStart.
            playWithMode(playMode);

            // Log the play event
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24874");
        }
    }

    /**
     * This class handles the pause button clicks
     */
    final class PauseClickListener implements ImageButton.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }
}
