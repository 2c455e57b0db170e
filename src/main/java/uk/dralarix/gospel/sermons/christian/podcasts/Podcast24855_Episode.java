/*
 * Runs the screen for one podcast episode: it shows the track's details, play and pause buttons, a
 * seek bar and a status line, and passes user commands to a bound playback service and a bound
 * download-cache service. onStart binds both services and onStop unbinds them, so audioService and
 * audioCacheService are null outside that window. Most methods check them first, and some fall
 * back to startService intents. Three local broadcast receivers, registered in onStart and removed
 * in onStop, update the screen only when an event's file matches getCurrentFileUri(). The playlist
 * and trackIndex pair decides which episode is shown and whether the service is playing it.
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

/**
 * Activity for playing a podcast audio episode.
 */

public class Podcast24855_Episode extends AndromoActivity
{
    // Context menu item ids.
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    /**
     * Each id is distinct, so onContextItemSelected can tell the items apart, and addMenuItem's
     * duplicate check by id keeps each item from appearing twice.
     */
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * Static flag shared by every instance. In onCreateContextMenu it gates only the download and
     * download-and-play items. In onPrepareOptionsMenu a false value sends all three
     * download-related options items down the hide branch.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Static, so one gate is shared by every instance of this screen; shouldShowAds asks it with
     * the key "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    // Instance of the AudioCacheService, when connected.
    private AudioCacheService audioCacheService;

    // Connection object for audioCacheService.
    private ServiceConnection audioCacheConnection = createCacheServiceConnection();

    /**
     * True from the cache connection's onServiceConnected until onStop or onServiceDisconnected
     * clears it. onStop unbinds the cache connection only while this is set.
     */
    private boolean cacheBound;

    /**
     * Set before bindService in onStart, so a repeated onStart before the connection callback
     * arrives does not bind a second time. onStop clears it only in its cacheBound branch.
     */
    private boolean cacheBindRequested;

    // The local broadcast manager.
    private LocalBroadcastManager localBroadcastManager;

    // The broadcast receiver for the AudioService.
    private AudioServiceReceiver audioServiceReceiver;

    // The broadcast receiver for the FileDownloaderService.
    private FileDownloaderReceiver fileDownloaderReceiver;

    // The broadcast receiver for the audioCacheService.
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The header colour is applied to both the controls strip and the episode header.
     * selectedTextColor is always forwarded to applyThemeColor, where the same all-ones value (the
     * int -1) means use the toolbar theme's text colour.
     */
    @Override
    protected final void applyThemeColors(int headerBgColor, int selectedTextColor)
    {
        // -1 keeps the current header background colour.

        if (headerBgColor != 0xffffffff)
        {
            // The field is updated before the view lookups, so it holds the latest colour even
            // when neither layout is present.
            headerColor = headerBgColor;

            // Either layout may be absent from the inflated content, so each lookup is
            // null-checked before it is painted.
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(headerColor);

            LinearLayout episodeHeader =
                    (LinearLayout) findViewById(R.id.episode_header);

            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(headerColor);
        }

        applyThemeColor(selectedTextColor);
    }

    /**
     * Looked up lazily by the downloader receiver or hideDownloadProgress the first time it is
     * needed, then reused.
     */
    private ProgressBar downloadProgress;

    // The header background color.
    private int headerColor;

    /**
     * These four menu items are captured in onCreateOptionsMenu and stay null until the options
     * menu is first built. updateMenuItems, updateGotoItem and onPrepareOptionsMenu therefore skip
     * any item that is still null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Container around the play and pause buttons; updateControlButtons swaps its click listener
     * so a tap on it pauses while this episode plays and plays otherwise.
     */
    private View buttonsView;

    /**
     * The button views are found lazily in onCreate and updateControlButtons; the play button also
     * registers the context menu.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * statusText and seekBar are set to null in onStop, so after a restart they are found again
     * through findViewById.
     */
    private TextView statusText;

    private SeekBar seekBar;

    private TextView currentTimeText;

    private TextView totalTimeText;

    // The playlist the episode belongs to.
    private Playlist playlist;

    /**
     * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex; loadTrack puts it
     * into the analytics category name.
     */
    int podcastId = -1;

    // 0-based index of the track in the playlist.
    private int trackIndex = -1;

    // Whether the share action is shown in the options menu.
    private boolean shareEnabled = true;

    // The player type when playing a track.
    private PlayMode playType = PlayMode.STREAM;

    // Handler for delayed status updates.
    private final Handler handler = new Handler();

    // Color for buttons and text.
    private int themeColor = 0xDFFFFFFF;

    // Whether the audio service is bound.
    private boolean audioConnected;

    // Whether a bind request has been submitted.
    private boolean audioBindRequested;

    // Whether the current time text is displayed (used by blinker).
    private boolean labelVisible;

    // The audio service.
    private AudioService audioService;

    // The connection object for the audio service.
    private ServiceConnection audioConnection = createAudioServiceConnection();

    /**
     * One listener instance each for play and pause, shared by the dedicated button and by
     * buttonsView.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Handles playback broadcasts from the audio service: state changes, position ticks, track
     * changes and errors. Now-playing text changes are accepted and ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // State change: the extras carry the state name, the sender's player type and the item
            // the service is on, and together they decide whether this screen reflects the new
            // state.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");

                // The player type of the service.
                int playerType = intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                        0);

                AudioItem currentItem =
                        intent.getParcelableExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // The screen mirrors the service only when the player type is 2 (the value this
                // screen sends when binding and playing), a playlist is loaded, the playlist's
                // current index equals the shown track and the broadcast item matches it. For
                // example, if track 5 plays while track 3 is shown, getCurrentIndex() is 5, so the
                // screen resets to the idle look with the play button visible.
                if (playerType != 2 ||
                        playlist == null || currentItem == null ||
                        playlist.getCurrentIndex() != trackIndex ||
                        !currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    resetProgress();
                    updateControlButtons(false);
                    stopBlinker();
                    return;
                }

                // Converts the broadcast name back into the enum. The checks below compare against
                // its constants.
                PlaybackState state = PlaybackState.valueOf(stateName);

                // The buttons are set before the per-state branches, so only the Playing state
                // shows the pause button.
                updateControlButtons(state ==
                        PlaybackState.Playing);

                // Only the Playing branch sets this, so the go-to-current-track item is refreshed
                // only when playback actually starts.
                boolean updateGotoItem = false;

                CacheStatus cacheStatus;

                // Playing: setupSeekBar re-reads the duration and position and restarts the
                // one-second updater. The status text prefers the cache's stored status and falls
                // back to PLAYING when the cache reports NONE or is unbound.
                if (state == PlaybackState.Playing)
                {
                    setupSeekBar();
                    stopBlinker();

                    cacheStatus = resolveCacheStatus(getCurrentFileUri(),
                            CacheStatus.PLAYING);

                    updateGotoItem = true;
                }
                else if (state == PlaybackState.Paused)
                {
                    // Paused: the blinker flashes the current time, and the status is forced to
                    // PAUSED without asking the cache.
                    startBlinker();
                    cacheStatus = CacheStatus.PAUSED;
                }
                else if (state == PlaybackState.Stopped)
                {
                    // Stopped: the bar returns to 0:00, and the status is the stored one or
                    // STOPPED, which updateStatusText shows as an empty label.
                    resetProgress();

                    stopBlinker();

                    cacheStatus = resolveCacheStatus(getCurrentFileUri(),
                            CacheStatus.STOPPED);
                }
                else
                {
                    // Preparing and any other state return before updateStatusText, so the
                    // existing status text is kept. Only Preparing writes the buffering message,
                    // and only for a downloadable item not already cached.
                    if (state == PlaybackState.Preparing)
                    {
                        stopBlinker();

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null && item.isDownloadable())
                            {
                                // Display 'buffering' message unless file is
                                // loaded.

                                boolean loaded;

                                // An unbound cache counts as not loaded, so the buffering message
                                // still appears while the cache service is disconnected.
                                if (audioCacheService != null)
                                {
                                    loaded = audioCacheService.isCached(item.uri);
                                }
                                else
                                    loaded = false;

                                if (!loaded)
                                    setStatusMessage(
                                            getString(R.string.buffering));
                            }
                        }
                    }

                    return;
                }

                updateStatusText(cacheStatus);

                if (updateGotoItem)
                    updateGotoItem();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED"
                    .equals(action))
            {
                // Position tick: applied only when the reported file is the shown track's file.
                // The value is written to the bar and the time text and stored in the cache, so
                // the position is kept if the screen is reopened.
                String file =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                if (isCurrentTrack(file))
                {
                    int progress = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION",
                            0);

                    // getSeekBar assigns the field as a side effect, so the following lines can
                    // use seekBar directly once it returns non-null.
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(file, progress);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action))
            {
                // Now playing text is not displayed on this screen.
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED"
                    .equals(action))
            {
                // This local trackIndex shadows the field, and the outer value is read through
                // Podcast24855_Episode.this. The screen follows the service to the new track only
                // while the service plays this playlist and the index differs from the shown one.
                int trackIndex = intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                if (isPlaylistPlaying() && trackIndex != Podcast24855_Episode.this.trackIndex)
                    loadTrack(trackIndex);
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR"
                    .equals(action))
            {
                // Playback errors are shown only while the audio service is bound.
                if (audioService != null)
                {
                    updateStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles download events from the file downloader: byte progress, cancellation and errors.
     * Each branch first drops broadcasts whose FROM_URI is empty or belongs to a different file
     * than the shown track.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri =
                        intent.getStringExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Ignore broadcasts for other files.

                if (fromUri == null || fromUri.length() == 0 ||
                        !fromUri.equals(getCurrentFileUri()))
                {
                    return;
                }

                // Both counts default to 0 when the extras are missing, and a total of 0 selects
                // the unknown-size branch below.
                long progress = intent.getLongExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);

                long total = intent.getLongExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                // Known size: the status shows "x of y" and the progress bar tracks it. For
                // example, 2,000,000 of 10,000,000 bytes keeps the bar visible because progress is
                // below total. When progress reaches total the bar switches to GONE.
                if (total > 0)
                {
                    String statusText =
                            TimeFormatter.formatProgress(context, progress, total,
                                    context.getString(R.string.
                                            downloading_x_of_y_bytesize));
                    setStatusMessage(statusText);

                    // ProgressBar takes int values, so both byte counts go through the same
                    // conversion before setMax and setProgress.
                    final int progressInt = TimeFormatter
                            .toProgressUnits(progress);

                    final int totalInt = TimeFormatter.
                            toProgressUnits(total);

                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar)
                                findViewById(
                                        R.id
                                                .download_progress);

                    if (downloadProgress != null)
                    {
                        downloadProgress.setMax(totalInt);
                        downloadProgress.setProgress(progressInt);
                        downloadProgress.setVisibility(
                                progressInt < totalInt ?
                                        View
                                                .VISIBLE :
                                        View
                                                .GONE);
                    }
                }
                else
                {
                    // Unknown size: only the downloaded byte count is shown, and the progress bar
                    // is left as it was.
                    String statusText =
                            TimeFormatter.formatProgress(context, progress,
                                    context.getString(R.string.downloading_x_bytesize));
                    setStatusMessage(statusText);
                }

                // Update menu items based on downloading file.
                updateMenuItems();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED"
                    .equals(action))
            {
                // The FileDownloadService download was cancelled.

                String fromUri =
                        intent.getStringExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Ignore broadcasts for other files.

                if (fromUri == null || fromUri.length() == 0 ||
                        !fromUri.equals(getCurrentFileUri()))
                {
                    return;
                }

                // Display cancelled status
                updateStatusText(CacheStatus.CANCELLED);

                // A cancelled download removes the bar so it does not stay stuck at its last
                // value.
                hideDownloadProgress();

                // Update menu item visibility.
                updateMenuItems();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR"
                    .equals(action))
            {
                // The FileDownloadService download had an error.

                String fromUri =
                        intent.getStringExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Ignore broadcasts for other files.

                if (fromUri == null || fromUri.length() == 0 ||
                        !fromUri.equals(getCurrentFileUri()))
                {
                    return;
                }

                // A non-empty message from the downloader is shown through the error_message
                // format. Otherwise the generic ERROR label from the cache status is used.
                String errorMessage = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                // Display error

                if (errorMessage != null && errorMessage.length() > 0)
                    setStatusMessage(
                            context.getString(R.string.error_message,
                                    errorMessage));
                else
                    updateStatusText(CacheStatus.ERROR);

                // The bar is hidden on error just as on cancellation, then the menu is refreshed
                // so download becomes available again where the cache allows it.
                hideDownloadProgress();

                // Update menu items based on downloading file.
                updateMenuItems();
            }
        }
    }

    /**
     * Handles cache-service events: cache-file loads, downloads starting, finishing or already
     * present, deletions, cancellations, errors and status changes. Each event except LOADED is
     * tied to a FROM_URI or FILE extra that must match the shown track.
     */
    public class AudioCacheServiceReceiver extends
            BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // Only the two cache files that this screen merges trigger a menu refresh; loads
                // of other cache files are ignored.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast24855_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING"
                    .equals(action))
            {
                String fromUri =
                        intent.getStringExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(
                                getCurrentFileUri()))
                {
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".
                    equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".
                            equals(action))
            {
                // The AudioCacheService download was downloaded or was already
                // in the cache.

                String fromUri =
                        intent.getStringExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Finished or already cached: the progress bar goes away, the menu switches to
                // offering delete, and the status reads DOWNLOADED.
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUri()))
                {
                    hideDownloadProgress();

                    // Update menu items based on downloaded file.
                    updateMenuItems();

                    // Display status
                    updateStatusText(CacheStatus.DOWNLOADED);

                    // Store the status, with the playback position if known.
                    if (fromUri != null && audioCacheService != null &&
                            playlist != null)
                    {
                        // The position stays -1 unless the service is on this exact track.
                        // isCurrentTrackPlaying also ensures audioService is non-null before
                        // getPosition is called.
                        int current = -1;
                        if (isCurrentTrackPlaying())
                        {
                            // Get current position.
                            current = audioService.getPosition();
                        }

                        // With a live position, the position and the DOWNLOADED status are stored
                        // together, so playback of the local file can resume there; otherwise only
                        // the status is stored.
                        if (current != -1)
                        {
                            audioCacheService.setProgressWithStatus(fromUri,
                                    current, CacheStatus.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setStatus(fromUri,
                                    CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED"
                    .equals(action))
            {
                // The AudioCacheService deleted the file.

                String fromUri =
                        intent.getStringExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Deleted: a temporary deleted message is shown along with a long toast, and a
                // delayed task restores the normal status after 4500 ms.
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUri()))
                {
                    // Display status
                    setStatusMessage(
                            context.getString(R.string.status_deleted));

                    // Restore the normal status after 4.5 secs.
                    if (handler != null)
                    {
                        // Runs on the activity's handler 4.5 seconds later, so it checks the
                        // services again at that time: either may have been unbound in the
                        // meantime. It shows PLAYING or PAUSED from the audio service, or else the
                        // cache's stored status.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                CacheStatus status;

                                // If the audio service is bound but neither playing nor paused,
                                // and the cache is unbound, no status is written. The menu is
                                // still refreshed below.
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        status = CacheStatus.PLAYING;
                                        updateStatusText(status);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        // Update to a paused status.
                                        status = CacheStatus.PAUSED;
                                        updateStatusText(status);
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        status =
                                                audioCacheService.getStatus(
                                                        getCurrentFileUri());
                                        updateStatusText(status);
                                    }
                                }
                                else if (audioCacheService != null)
                                {
                                    status = audioCacheService.getStatus(
                                            getCurrentFileUri());
                                    updateStatusText(status);
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // Toast information message
                    Toast.makeText(
                            Podcast24855_Episode.this,
                            context.getString(
                                    R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED"
                    .equals(action))
            {
                // The AudioCacheService cancelled the download.

                String fromUri =
                        intent.getStringExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // A cache-side cancellation shows CANCELLED and restores the download menu items.
                // Unlike the downloader's cancel branch, it does not touch the progress bar.
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUri()))
                {
                    // Display cancelled status
                    updateStatusText(CacheStatus.CANCELLED);

                    // Update menu items based on downloading file.
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri =
                        intent.getStringExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Cache errors use the same rule as downloader errors: show the service's message
                // if there is one, else the generic ERROR label.
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUri()))
                {
                    String errorMessage = intent.getStringExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                    // Display error

                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(
                                context.getString(R.string.error_message,
                                        errorMessage));
                    else
                        updateStatusText(CacheStatus.ERROR);

                    // Update menu items based on downloading file.
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action))
            {
                String file = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                // Status change: this event names its file in the FILE extra rather than FROM_URI,
                // and the update is applied only when that file is the shown track.
                if (file != null && file.length() > 0 &&
                        file.equals(getCurrentFileUri()))
                {
                    String statusName = intent.getStringExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

                    if (statusName != null)
                    {
                        // valueOf turns the broadcast name back into the enum before the label and
                        // the menu are refreshed.
                        CacheStatus status = CacheStatus.valueOf(statusName);

                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    // Updates the seek bar every second while playing.

    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Stops the loop when the bar is gone (onStop sets it to null), the service is
            // unbound, or the service is neither playing nor paused.
            if (seekBar == null || audioService == null ||
                    !(audioService.isPlaying() || audioService.isPaused()))
            {
                return;
            }

            // The bar moves only when the service is on this playlist and this track index. While
            // paused on another track, one more check runs without moving the bar.
            boolean thisEpisodePlaying = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == trackIndex;

            if (thisEpisodePlaying)
            {
                // Update seek bar.

                int position = audioService.getPosition();

                String currentTimeString;

                // A zero or negative position shows "0:00". For example, 65,000 ms would be passed
                // to TimeFormatter.format and also set as the bar's progress.
                if (position > 0)
                {
                    currentTimeString = TimeFormatter.format(position);
                    seekBar.setProgress(position);
                }
                else
                {
                    currentTimeString = "0:00";
                    seekBar.setProgress(0);
                }

                setCurrentTimeText(currentTimeString);
            }

            // Reposts only while playing, so after a pause the loop ends after one last update.
            // setupSeekBar starts it again when playback resumes.
            if (audioService.isPlaying())
            {
                // Repeat again in +1 second.

                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
    };

    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // playType is read from preferences in onStart and starts as STREAM, so it decides
            // between streaming and downloading an item that is not cached.
            startPlayback(playType);


            Analytics.logEvent("Podcast Episode",
                    "Play", "Podcast24855");
        }
    }

    /**
     * Each tick applies the current labelVisible value and then flips it, so the time text
     * alternates between visible and invisible. It is started while paused, and stopped by
     * stopBlinker and onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(labelVisible ? TextView.VISIBLE :
                        TextView.INVISIBLE);

                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Adds the item only if the menu has no item with that id, so asking for the same id twice
     * yields one entry. Group and order are both 0, so items keep the order in which they are
     * added.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int
            resourceId)
    {
        // Avoid duplicate item being added.

        if (menu.findItem(menuId) == null)
            menu.add(0, menuId, 0, resourceId);
    }

    /**
     * Alters the color of the theme elements.
     *
     * @param color the color to use, or -1 for the toolbar theme's color
     */

    private void applyThemeColor(int color)
    {
        // 0xFFFFFFFF is the int -1 sentinel. When the theme has no toolbar_theme attribute,
        // styleResId is 0 and themeColor keeps its previous value, 0xDFFFFFFF on first use.
        if (color == 0xFFFFFFFF)
        {
            // Default color required: get it from the toolbar_theme (if any).

            int styleResId = ThemeUtils.resolveAttribute(
                    this,
                    R.attr.toolbar_theme);

            if (styleResId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));

                themeColor = color;
            }
        }
        else
            themeColor = color;

        // Change colors of the various UI elements:

        ImageView playImage = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and replaces its pixels with themeColor; every lookup is
        // null-checked because the controls may not have been inflated.
        if (playImage != null)
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(themeColor);

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(themeColor);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(themeColor);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(themeColor);

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(themeColor);
    }

    /**
     * Finds the bar lazily, like the progress handler does, and hides it with GONE, so it takes no
     * layout space.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)
                    findViewById(
                            R.id
                                    .download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Gets the CacheStatus from the audioCacheService, falling back to the
     * given status when the cache has none.
     *
     * @param file           The file to look up.
     * @param fallbackStatus The status to use when the cache has none.
     * @return The CacheStatus to use.
     */

    private CacheStatus resolveCacheStatus(String file, CacheStatus fallbackStatus)
    {
        // For example, with the cache bound and reporting DOWNLOADED, that status is returned;
        // with the cache unbound, or reporting NONE, fallbackStatus such as PLAYING is returned
        // instead.
        CacheStatus status;

        if (audioCacheService != null)
            status = audioCacheService.getStatus(file);
        else
            status = CacheStatus.NONE;

        if (status != CacheStatus.NONE)
            return status;

        return fallbackStatus;
    }

    /**
     * Shows the episode at index and makes it the current track. It returns without changing
     * trackIndex when there is no playlist or no item at that index, so a bad index leaves the
     * previous episode on screen.
     */
    private void loadTrack(int index)
    {
        AudioItem episodeItem = null;

        if (playlist != null)
        {
            episodeItem = playlist.getItem(index);

            if (episodeItem == null)
                return;
        }
        else
            return;

        // trackIndex changes only after the item lookup succeeds, so getCurrentFileUri and the
        // receivers switch to the new file from here on.
        trackIndex = index;

        // Update title, track#, duration, date, synopsis

        String title = episodeItem.title;

        String synopsIs = episodeItem.description;

        // showTitle stays empty, so the artist heading, line and text all take the GONE branch
        // further down.
        String showTitle = "";

        String datePublished = "";

        String pubDate = episodeItem.date;

        // A parsable date becomes text relative to now with minute resolution and abbreviated
        // units, such as "3 days ago"-style output. An unparsable date string is shown as it is.
        if (pubDate != null && pubDate.length() > 0)
        {
            Date date = DateParser.parse(pubDate);
            Date now = new Date();

            if (date != null)
            {
                datePublished =
                        DateUtils.getRelativeTimeSpanString(
                                date.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE |
                                        DateUtils.FORMAT_ABBREV_MONTH).
                                toString();
            }
            else
                datePublished = pubDate;
        }

        TextView titleText =
                (TextView) findViewById(R.id.title_text);

        if (titleText != null)
            titleText.setText(title);

        TextView trackText =
                (TextView) findViewById(R.id.track_text);

        // The position text uses 1-based numbering: trackIndex 0 in a 12-item playlist is
        // formatted as x_of_y with arguments 1 and 12.
        if (this.trackIndex != -1 && playlist != null)
        {
            String positionText = getString(R.string.x_of_y,
                    (this.trackIndex + 1),
                    playlist.size());

            if (trackText != null)
            {
                trackText.setText(positionText);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else if (trackText != null)
            trackText.setVisibility(View.GONE);

        TextView dateText =
                (TextView) findViewById(R.id.date_text);

        // The date view is hidden when no date text results, for example when the item's date is
        // null or empty.
        if (datePublished != null &&
                datePublished.length() > 0)
        {
            if (dateText != null)
            {
                dateText.setText(datePublished);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else if (dateText != null)
            dateText.setVisibility(View.GONE);

        TextView synopsisText =
                (TextView) findViewById(R.id.description_text);

        // A null description shows the no_description string, but an empty one is shown as an
        // empty view.
        if (synopsisText != null)
        {
            synopsisText.setText(synopsIs == null ?
                    getString(R.string.no_description) :
                    synopsIs);
        }

        TextView artistHeading =
                (TextView) findViewById(R.id.artist_heading);

        View artistLine = findViewById(R.id.artist_line);

        TextView artistText =
                (TextView) findViewById(R.id.artist_text);

        if (showTitle != null && showTitle.length() > 0)
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);

            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);

            if (artistText != null)
            {
                artistText.setText(showTitle);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);

            if (artistLine != null)
                artistLine.setVisibility(View.GONE);

            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // Update status text and cache progress, if available.

        updateCacheStatus(episodeItem.uri);

        // The progress bar is kept only while this file is downloading, so a bar left over from
        // another episode disappears.
        CacheStatus cacheStatus =
                getCacheStatus(episodeItem.uri);

        if (cacheStatus != CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        // Update seekbar total and current message.

        if (episodeItem.duration > 0)
        {
            // The duration is in seconds, going by formatSeconds, and the bar's max is in
            // milliseconds to match the positions. For example, 1800 seconds gives a max of
            // 1,800,000.
            setTotalTimeText(TimeFormatter.formatSeconds(episodeItem.duration));

            if (getSeekBar() != null)
                seekBar.setMax(episodeItem.duration * 1000);
        }
        // The order matters: the stored position and the menus are applied first, and
        // syncWithService runs last, so the live service state overrides the cache status written
        // by updateCacheStatus.
        updateProgress(episodeItem.uri);

        updateGotoItem();

        // Update download/delete menu options.
        updateMenuItems();

        // Update status details and control buttons.
        syncWithService();


        // The category string includes the activity name looked up by podcastId, and the action is
        // logged with the episode title.
        Analytics.logEvent(
                "Podcast (" + AppUtils.getActivityName(this, podcastId) + ")",
                "Show Track",
                title);
    }

    /**
     * Treats everything except queued, downloading, downloaded and playing as downloadable, so
     * NONE, PAUSED, STREAMING, CANCELLED and ERROR all return true. An unbound cache returns
     * false.
     */
    private boolean isDownloadable(String fromUri)
    {
        if (audioCacheService == null)
            return false;

        // Downloading, queued or downloaded files can't be downloaded again.

        CacheStatus status =
                audioCacheService.getStatus(fromUri);

        return status != CacheStatus.QUEUED &&
                status != CacheStatus.DOWNLOADING &&
                status != CacheStatus.DOWNLOADED &&
                status != CacheStatus.PLAYING;
    }

    /**
     * Narrower than isQueuedOrDownloading: updateMenuItems uses this for the cancel item, while
     * the context menu and onPrepareOptionsMenu also count QUEUED.
     */
    private boolean isDownloading(String fromUri)
    {
        if (audioCacheService == null)
            return false;

        CacheStatus cacheStatus =
                audioCacheService.getStatus(fromUri);

        return cacheStatus == CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fromUri)
    {
        if (audioCacheService == null)
            return false;

        CacheStatus cacheStatus =
                audioCacheService.getStatus(fromUri);

        return cacheStatus == CacheStatus.QUEUED ||
                cacheStatus == CacheStatus.DOWNLOADING;
    }

    /**
     * getCurrentFileUri returns an empty string when no item is shown, so an empty reported file
     * must be rejected here or it would count as a match.
     */
    private boolean isCurrentTrack(String file)
    {
        // If no file reported then it's not possible to know if there is
        // a match.

        if (file == null || file.length() == 0)
            return false;

        return file.equals(getCurrentFileUri());
    }

    /**
     * Returns NONE when the cache service is unbound, the same value the cache uses for an unknown
     * file.
     */
    private CacheStatus getCacheStatus(String file)
    {
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(file);
        }

        return CacheStatus.NONE;
    }

    /**
     * Shows a message in the status text.
     *
     * @param message Message to display in status text.
     */

    private void setStatusMessage(String message)
    {
        // The view is found again after onStop has cleared the cached reference.
        if (statusText == null)
        {
            statusText = (TextView)
                    findViewById(R.id.status_text);
        }

        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * Does nothing while the cache is unbound, leaving the current status text in place.
     */
    private void updateCacheStatus(String file)
    {
        if (audioCacheService != null)
        {
            CacheStatus cacheStatus =
                    audioCacheService.getStatus(file);

            updateStatusText(cacheStatus);
        }
    }

    /**
     * STOPPED and READY show an empty label. Every other status shows the label it provides for
     * this context.
     */
    private void updateStatusText(CacheStatus cacheStatus)
    {
        // Update the status label

        if (statusText == null)
        {
            statusText = (TextView)
                    findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            if (cacheStatus == CacheStatus.STOPPED ||
                    cacheStatus == CacheStatus.READY)
            {
                statusText.setText("");
            }
            else
                statusText.setText(cacheStatus.getLabel(this));
        }
    }

    /**
     * Shows the playback position stored in the cache for the file.
     *
     * @param file The full filename of the track.
     */

    private void updateProgress(String file)
    {
        // Only positive stored positions, in ms, are applied. A position of 0 resets the bar and
        // time text to the start.
        if (audioCacheService != null)
        {
            // Negative stored values reset the bar as well, and nothing changes while the cache
            // service is unbound.
            int progress =
                    audioCacheService.getProgress(file);

            if (progress > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else
            {
                resetProgress();
            }
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)
                    findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(timeText);
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)
                    findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(timeText);
    }

    /**
     * Lazy accessor. Callers that get non-null back may then use the seekBar field directly.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)
                    findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * Compares only the playlists, not the track. It is true while the service plays any track of
     * this playlist.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(
                        audioService.getPlaylist());
    }

    /**
     * Uses the playlist's own current index, not the service's, to decide whether the shown track
     * is the current one.
     */
    private boolean isAtCurrentTrack()
    {
        return playlist != null &&
                playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * The strictest check: the service is bound, on this playlist and on the shown track index.
     * Pause, rewind and the seek bar listener depend on it.
     */
    private boolean isCurrentTrackPlaying()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(
                        audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    /**
     * Does nothing when another track or playlist is playing, so the pause button cannot pause an
     * episode that is not shown.
     */
    private void pausePlayback()
    {
        if (audioService == null || playlist == null)
            return;

        if (playlist.isSamePlaylist(
                audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex)
        {
            // The cache records PAUSED before the PAUSE intent goes to the service, so the stored
            // status does not wait for the state broadcast.
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFileUri(),
                        CacheStatus.PAUSED);

            Intent intent =
                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
                            null,
                            getApplicationContext(),
                            AudioService.class);

            startService(intent);
        }
    }

    /**
     * Position of the seek bar, or 0 if there is none.
     */

    private int getSeekPosition()
    {
        // Used as the start position when playback begins, so dragging the bar before pressing
        // play starts from that point.
        if (getSeekBar() != null)
            return seekBar.getProgress();

        return 0;
    }

    /**
     * Gets the file URI for the current item.
     *
     * @return The file URI, or empty string if either item or playlist is
     * null.
     */

    private String getCurrentFileUri()
    {
        // An out-of-range trackIndex, including -1, yields no item here, and the method then
        // returns the empty string.
        if (playlist != null)
        {
            AudioItem currentItem = playlist.getItem(
                    trackIndex);

            if (currentItem != null)
                return currentItem.uri;
        }
        return "";
    }

    /**
     * Shows the go-to-current-track item only when the service plays this playlist at a track
     * other than the shown one. The menu is invalidated only when visibility actually changes,
     * which avoids needless redraws.
     */
    private void updateGotoItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean wasVisible =
                    gotoCurrentTrackItem.isVisible();

            boolean newVisible = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistPlaying() &&
                    !isAtCurrentTrack();

            if (wasVisible != newVisible)
            {
                gotoCurrentTrackItem.setVisible(newVisible);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates the control buttons and status text from the audio service's
     * state.
     */

    private void syncWithService()
    {
        // Mirrors the STATE_CHANGED handling from the service's own getters, used after loadTrack.
        // Unlike the receiver, it does not check the player type or the current item, and the
        // buttons show pause whenever the service is playing.
        if (audioService == null)
            return;

        updateControlButtons(audioService.isPlaying());

        PlaybackState state = audioService.getState();

        CacheStatus cacheStatus;

        // Playing and Stopped ask the cache first and fall back to PLAYING or STOPPED, while
        // Paused always shows PAUSED.
        if (state == PlaybackState.Playing)
        {
            setupSeekBar();
            stopBlinker();

            cacheStatus = resolveCacheStatus(getCurrentFileUri(),
                    CacheStatus.PLAYING);
        }
        else if (state == PlaybackState.Paused)
        {
            startBlinker();
            cacheStatus = CacheStatus.PAUSED;
        }
        else if (state == PlaybackState.Stopped)
        {
            resetProgress();

            stopBlinker();

            cacheStatus = resolveCacheStatus(getCurrentFileUri(),
                    CacheStatus.STOPPED);
        }
        else
        {
            // Preparing shows buffering only for a downloadable item that the cache does not hold,
            // or when the cache is unbound. The early return keeps every other state from changing
            // the status text.
            if (state == PlaybackState.Preparing)
            {
                stopBlinker();

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    // Display 'buffering' message unless file is loaded.

                    if (item != null && item.isDownloadable() &&
                            (audioCacheService == null ||
                                    !audioCacheService.isCached(item.uri)))
                    {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }

            return;
        }

        updateStatusText(cacheStatus);
    }

    @Override
    protected final boolean isHomeActivity()
    {
        // Reporting true tells the shared base activity to treat this screen as a home activity.
        return true;
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Ads are shown only when the shared gate allows them.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected final String getActivityType()
    {
        return "Podcast Episode";
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24855_activity_title);
    }

    @Override
    public final void loadAds()
    {
        // Loads the base class ads first, then adds a banner to the content ad layout.
        super.loadAds();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        // finish is called before the default back handling.
        finish();

        super.onBackPressed();
    }

    /**
     * Cases that end with break (download-and-play with a found item, stream and play) fall
     * through to the Play analytics event after the switch. Cases that return skip it, and unknown
     * ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case CONTEXT_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(
                            trackIndex);

                    if (trackItem != null)
                    {
                        // Start download of item and obtain download
                        // details for autoplay:

                        int requestCode = RequestCodes.next();

                        // A fresh request code is passed in for the pending intent that starts
                        // playback once the download finishes.
                        PendingIntent pendingIntent =
                                Podcast24855.buildPlayPendingIntent(
                                        this,
                                        playlist,
                                        trackIndex,
                                        trackItem.title,
                                        requestCode);

                        // When bound, the cache service is called directly with autoplay. When
                        // unbound, a DOWNLOAD intent with the AUTOPLAY flag and the pending intent
                        // starts the service and carries the same request.
                        if (audioCacheService != null)
                            audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true,
                                    pendingIntent);
                        else
                        {
                            Intent downloadIntent =
                                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    getCurrentFileUri());
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                    pendingIntent);

                            startService(downloadIntent);
                        }
                        // The break is reached only when the item exists. Otherwise the return
                        // below skips the analytics event.
                        break;
                    }
                }
                return true;
            }
            case CONTEXT_DOWNLOAD:
            {
                // A plain download without autoplay, sent directly or as an intent with AUTOPLAY
                // false when the cache is unbound.
                if (audioCacheService != null)
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                else
                {
                    Intent intent =
                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                            getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;
            }
            case CONTEXT_CANCEL_DOWNLOAD:
            {
                // Cancelling needs a bound cache service and does nothing while it is unbound.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());
                return true;
            }
            case CONTEXT_STREAM:
            {
                // Forces streaming whatever the play-mode preference says.
                startPlayback(PlayMode.STREAM);
                break;
            }
            case CONTEXT_PLAY:
            {
                // Uses the preference-driven play mode, so an item that is not cached is streamed
                // or downloaded as configured.
                PlayMode playerType = playType;

                // Check audio source and start the appropriate player.
                startPlayback(playerType);
                break;
            }
            case CONTEXT_PAUSE:
            {
                // Ignore if another track is current.

                if (isCurrentTrackPlaying())
                    pausePlayback();

                return true;
            }
            case CONTEXT_STOP:
            {
                // Stops only when the service is on this playlist. The STOP intent goes to the
                // service whichever track is current.
                if (isPlaylistPlaying())
                {
                    Intent intent =
                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class);

                    startService(intent);
                }
                return true;
            }
            case CONTEXT_REWIND:
            {
                // Rewind seeks the service to 0 and clears the stored progress of the playlist's
                // current item, which may differ from the shown one. The bar is reset only when
                // the shown track is the one playing.
                if (isPlaylistPlaying())
                {
                    // Update service for position.

                    audioService.seekTo(0);

                    // Set back to zero-second position.

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem trackItem = playlist.getCurrentItem();
                        if (trackItem != null)
                        {
                            audioCacheService.setProgress(trackItem.uri, 0);
                        }
                    }

                    // Update seek bar progress if current episode.

                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            // Delete goes directly to the bound cache or through a DELETE intent; the DELETED
            // broadcast then updates the status and the menu.
            case CONTEXT_DELETE:
            {
                if (audioCacheService != null)
                    audioCacheService.deleteItem(getCurrentFileUri());
                else
                {
                    Intent intent =
                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                            getCurrentFileUri());

                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }


        Analytics.logEvent("Podcast Episode",
                "Play", "Podcast24855");

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained before onStart runs, so the receiver registration there always has a manager to
        // use.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24855_activity_title);

        // Inflate the controls container.

        ViewStub controlsStub = (ViewStub) findViewById(
                R.id.music_controls);

        if (controlsStub != null)
        {
            // The stub is turned into the episode controls layout.
            controlsStub.setLayoutResource(
                    R.layout.episode_controls);

            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking one from the stub.
            controlsStub.setInflatedId(-1);

            View controlsView = controlsStub.inflate();

            if (controlsView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons get their click listeners and are registered for the context menu, so a long
        // press opens the playback menu.
        if (playButton == null)
            playButton = (ImageButton)
                    findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);

            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)
                    findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);

            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Resolved only once per instance; the -1 check keeps an earlier value.
        if (podcastId == -1)
            podcastId = AppUtils.getActivityIndex(this,
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24855");

        // Check for previously restored state.

        if (savedInstanceState != null)
        {
            // The saved index is restored. playlist is still null on a new instance at this point,
            // so the track is loaded in onStart after the shared playlist is fetched.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1)
        {
            // Check for intent.
            Intent intent = getIntent();

            if (intent != null)
            {
                int trackIndex = intent.getIntExtra(
                        "TRACK_INDEX", -1);

                playlist =
                        Podcast24855_PlaylistManager.
                                getCurrentPlaylist();

                loadTrack(trackIndex);
            }
        }

        // The banner is requested at creation as well as from loadAds.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys control media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize theme color.
        applyThemeColor(0xFFFFFFFF);
    }

    /**
     * Builds the long-press menu from the current download and playback state. It shows only the
     * header until the cache service is bound and a playlist is loaded.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(
                R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null)
            return;

        AudioItem episodeItem = playlist.getItem(
                trackIndex);

        // Downloadable but not cached: offers download, cancel, stream, pause and stop as the
        // state allows. The else branches cover cached or non-downloadable items.
        if (episodeItem != null && episodeItem.isDownloadable() &&
                !audioCacheService.isCached(getCurrentFileUri()))
        {
            // Downloadable and not yet in the cache.

            if (Podcast24855_Episode.downloadsEnabled &&
                    isDownloadable(getCurrentFileUri()))
            {
                addMenuItem(menu,
                        CONTEXT_DOWNLOAD_AND_PLAY,
                        R.string.audio_context_menu_download_and_play);

                addMenuItem(menu, CONTEXT_DOWNLOAD,
                        R.string.audio_context_menu_download);
            }

            // Cancel is offered for queued as well as active downloads.
            if (isQueuedOrDownloading(getCurrentFileUri()))
            {
                addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD,
                        R.string.audio_context_menu_cancel_download);
            }

            boolean streamable = false;

            if (audioCacheService != null)
            {
                CacheStatus cacheStatus =
                        audioCacheService.getStatus(getCurrentFileUri());

                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused; for example, NONE or CANCELLED allow it.
                streamable = cacheStatus != CacheStatus.STREAMING &&
                        cacheStatus != CacheStatus.DOWNLOADING &&
                        cacheStatus != CacheStatus.DOWNLOADED &&
                        cacheStatus != CacheStatus.PLAYING &&
                        cacheStatus != CacheStatus.PAUSED;
            }

            if (streamable)
            {
                // Display stream item.

                addMenuItem(menu, CONTEXT_STREAM,
                        R.string.audio_context_menu_stream);
            }

            // Pause needs the service to be playing this exact track, and stop also allows the
            // paused state.
            if (isCurrentTrackPlaying() &&
                    audioService.isPlaying())
            {
                addMenuItem(menu, CONTEXT_PAUSE,
                        R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackPlaying() &&
                    (audioService.isPlaying() ||
                            audioService.isPaused()))
            {
                addMenuItem(menu, CONTEXT_STOP,
                        R.string.audio_context_menu_stop);
            }
        }
        else if (audioService == null)
        {
            // Display play option only.

            if (!isCurrentTrackPlaying() ||
                    !audioService.isPlaying())
            {
                // In this branch audioService is null, so isCurrentTrackPlaying() is false and the
                // short-circuit adds Play without calling the service.
                addMenuItem(menu, CONTEXT_PLAY,
                        R.string.audio_context_menu_play);
            }
        }
        else
        {
            // No 'Play' while this track is playing.

            if (!isCurrentTrackPlaying() ||
                    !audioService.isPlaying())
            {
                // A cached or non-downloadable item with the service bound gets Play unless this
                // track is already playing, plus Pause and Stop where they apply.
                addMenuItem(menu, CONTEXT_PLAY,
                        R.string.audio_context_menu_play);
            }

            if (isCurrentTrackPlaying() &&
                    audioService.isPlaying())
            {
                addMenuItem(menu, CONTEXT_PAUSE,
                        R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackPlaying() &&
                    (audioService.isPlaying() ||
                            audioService.isPaused()))
            {
                addMenuItem(menu, CONTEXT_STOP,
                        R.string.audio_context_menu_stop);
            }
        }

        // Rewind appears only when the bar shows a position past 0.
        if (seekBar != null &&
                seekBar.getProgress() > 0)
        {
            addMenuItem(menu, CONTEXT_REWIND,
                    R.string.audio_context_menu_rewind);
        }

        // The early return above ensures the cache service is non-null here, so delete is offered
        // for any cached file.
        if (audioCacheService.isCached(getCurrentFileUri()))
        {
            addMenuItem(menu, CONTEXT_DELETE,
                    R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Each lookup may return null if the menu resource lacks the item, and later code checks
        // each one for null.
        gotoCurrentTrackItem =
                menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);

        cancelDownloadItem =
                menu.findItem(R.id.cancel_download);

        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                // With sharing enabled the share action is always on the toolbar with its icon;
                // otherwise the item is removed from the menu.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The inflated menu is handed to the base class, whose result is returned.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // The blinker is stopped so its timer does not keep running after the activity is
        // destroyed.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Reuses this instance for a new request: the shared playlist replaces the current one only
     * when non-null, and a missing TRACK_INDEX (-1) keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            Playlist newPlaylist =
                    Podcast24855_PlaylistManager.
                            getCurrentPlaylist();

            if (newPlaylist != null)
                playlist = newPlaylist;

            int trackIndex = intent.getIntExtra(
                    "TRACK_INDEX", -1);

            if (trackIndex != -1)
                loadTrack(trackIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Jumps to the playlist's current track. A toast reports a playlist with no current
            // index, or no playlist at all.
            case R.id.goto_current_track:
            {
                Playlist tempList = playlist;

                if (tempList != null)
                {
                    int currentTrack = tempList.getCurrentIndex();

                    if (currentTrack != -1)
                    {
                        loadTrack(currentTrack);
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.download:
            {
                if (audioCacheService != null)
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                else
                {
                    Intent intent =
                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                            getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    startService(intent);
                }
                break;
            }
            // Same rewind steps as in the context menu: the service seeks to 0, the cache position
            // is cleared, and the bar resets only for the playing shown track.
            case R.id.rewind:
            {
                if (isPlaylistPlaying())
                {
                    // Update service for position.

                    audioService.seekTo(0);

                    // Set back to zero-second position.

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem trackItem = playlist.getCurrentItem();

                        if (trackItem != null)
                        {
                            audioCacheService.setProgress(trackItem.uri, 0);
                        }
                    }

                    // Update seek bar progress if current episode.

                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            }
            case R.id.cancel_download:
            {
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());

                break;
            }
            case R.id.delete:
            {
                if (audioCacheService != null)
                    audioCacheService.deleteItem(getCurrentFileUri());
                else
                {
                    Intent intent =
                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                            getCurrentFileUri());
                    startService(intent);
                }
                break;
            }
            case R.id.share:
            {
                // The text starts as the activity title and is replaced by the episode text
                // whenever a playlist is loaded.
                String episodeText = "";

                String episodeTitle = getTitle().
                        toString();

                AudioItem episodeItem = null;

                Playlist currentPlaylist = playlist;

                if (currentPlaylist != null)
                {
                    episodeItem = currentPlaylist.getItem(
                            trackIndex);

                    if (episodeItem != null)
                    {
                        // Add title to sharing message.

                        String itemTitle = episodeItem.title;

                        String seriesTitle = episodeItem.album;

                        String seasonTitle = episodeItem.artist;

                        String datePublished = episodeItem.date;

                        boolean hasSeries = seriesTitle != null &&
                                seriesTitle.length() > 0;

                        boolean hasSeason = seasonTitle != null &&
                                seasonTitle.length() > 0;

                        boolean hasDate = datePublished != null &&
                                datePublished.length() > 0;

                        // Builds "title (series, season, date) uri", skipping the missing parts.
                        // For example, title T with series S and season A gives "T (S, A,
                        // <formatted date>) " followed by the item's URI.
                        if (hasSeries || hasSeason || hasDate)
                        {
                            itemTitle += " (";

                            if (hasSeries)
                            {
                                itemTitle += seriesTitle;

                                if (hasSeason)
                                    itemTitle += ", " + seasonTitle;

                                if (hasDate)
                                {
                                    Date date =
                                            DateParser.parse(
                                                    datePublished);

                                    // A date that cannot be parsed is left out, and the other
                                    // parts stay.
                                    if (date != null)
                                    {
                                        itemTitle +=
                                                ", " +
                                                        DateUtils.formatDateTime(
                                                                this,
                                                                date.getTime(),
                                                                DateUtils.
                                                                        FORMAT_SHOW_DATE |
                                                                        DateUtils.
                                                                                FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasSeason)
                            {
                                itemTitle += seasonTitle;

                                if (hasDate)
                                {
                                    Date date =
                                            DateParser.parse(
                                                    datePublished);

                                    if (date != null)
                                    {
                                        itemTitle +=
                                                ", " +
                                                        DateUtils.formatDateTime(
                                                                this,
                                                                date.getTime(),
                                                                DateUtils.
                                                                        FORMAT_SHOW_DATE |
                                                                        DateUtils.
                                                                                FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date date = DateParser.
                                        parse(datePublished);

                                if (date != null)
                                {
                                    itemTitle +=
                                            DateUtils.formatDateTime(
                                                    this,
                                                    date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            itemTitle += ")";
                        }

                        itemTitle += " ";

                        episodeText = itemTitle + episodeItem.uri;
                    }

                    // The episode text replaces the title whenever a playlist is present, even
                    // when no item was found.
                    episodeTitle = episodeText;
                }

                // A plain-text send intent; the listening_to string wraps the built text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, episodeTitle));
                startActivity(sendIntent);
                break;
            }

            case R.id.preferences:
            {
                Intent intent = new Intent(this,
                        PodcastPreferences.class);

                this.startActivity(intent);
                break;
            }
            case R.id.stop:
            {
                // Stop from the options menu has the same rule as the context menu: it acts only
                // while the service plays this playlist.
                if (isPlaylistPlaying())
                {
                    Intent intent =
                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                                    getApplicationContext(),
                                    AudioService.class);

                    startService(intent);
                }
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        // Every handled item falls out of the switch to return true.
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentTrackItem != null)
        {
            // The go-to-current-track item is visible when the service holds this playlist, the
            // playlist has a current index, and that index is not the shown track.
            if (playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                int currentTrackIndex =
                        playlist.getCurrentIndex();

                boolean playingDifferentTrack =
                        currentTrackIndex != trackIndex;

                gotoCurrentTrackItem.setVisible(isCurrentPlaylist &&
                        currentTrackIndex != -1 &&
                        playingDifferentTrack);
            }
            else
                gotoCurrentTrackItem.setVisible(false);
        }

        // When downloads are enabled and the cache is bound, the visibility of download, cancel
        // and delete follows the cached state. Otherwise all three are hidden.
        if (Podcast24855_Episode.downloadsEnabled &&
                audioCacheService != null && playlist != null)
        {
            String fromUri = getCurrentFileUri();

            AudioItem episodeItem = playlist.getItem(
                    trackIndex);

            // notInCache is false for items that are not downloadable, so download and cancel are
            // never shown for them.
            boolean notInCache = episodeItem != null &&
                    episodeItem.isDownloadable() &&
                    !audioCacheService.isCached(fromUri);

            if (downloadItem != null)
                downloadItem.setVisible(notInCache && isDownloadable(fromUri));

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(notInCache &&
                        isQueuedOrDownloading(
                                fromUri));
            }

            if (deleteItem != null)
            {
                // Delete needs a downloadable item that the cache already holds.
                deleteItem.setVisible(episodeItem != null && episodeItem.isDownloadable() &&
                        audioCacheService.isCached(
                                getCurrentFileUri()));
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

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The index is saved after the base state, so onCreate can read it back under the key
        // "Track".
        super.onSaveInstanceState(savedInstanceState);

        // Save the current track index.

        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The shared playlist is fetched only when none is held yet, so a playlist adopted from
        // the service is kept across restarts.
        if (playlist == null)
        {
            // Check for the shared playlist.

            playlist = Podcast24855_PlaylistManager.
                    getCurrentPlaylist();
        }

        if (playlist != null)
        {
            // A known index is reloaded. Otherwise the index comes from the launching intent's
            // TRACK_INDEX extra, where -1 means show nothing.
            if (trackIndex != -1)
                loadTrack(trackIndex);
            else
            {
                // Check for intent.
                Intent intent = getIntent();

                if (intent != null)
                {
                    int trackIndex = intent.getIntExtra(
                            "TRACK_INDEX", -1);

                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                }
            }
        }

        // Read play mode from preferences.

        playType = PodcastPreferences.getPlayMode(this);

        // Binds only, without starting the service, and passes player type 2, the same value every
        // PLAY intent here uses. The requested flag blocks a second bind until onStop.
        if (!audioConnected && !audioBindRequested)
        {
            audioBindRequested = true;

            // Connect to the service.

            Intent intent =
                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                            null, getApplicationContext(),
                            AudioService.class);

            intent.putExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Make sure the AudioCacheService is started.

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;

            // Start and bind to the service.

            Intent serviceIntent =
                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                            null, getApplicationContext(),
                            AudioCacheService.class);

            // The cache service is started and then bound, so it keeps running after this screen
            // unbinds in onStop.
            startService(serviceIntent);

            bindService(serviceIntent, audioCacheConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (cacheBound)
        {
            // Already bound: the two cache files are merged again so changes made elsewhere
            // appear.
            if (audioCacheService != null)
            {
                audioCacheService.loadAndMerge("audio_cache.dat");

                audioCacheService.loadAndMerge("Podcast24855_cache.dat");
            }
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field back to null, which keeps registrations paired.
        if (audioServiceReceiver == null)
        {
            // Register with the local broadcast receiver.
            IntentFilter filter =
                    new IntentFilter(
                            "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");

            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");

            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");

            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");

            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null)
        {
            // Register with the local broadcast receiver.
            IntentFilter filter =
                    new IntentFilter(
                            "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");

            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");

            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheServiceReceiver == null)
        {
            // Register with the local broadcast receiver.
            IntentFilter filter =
                    new IntentFilter(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");

            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");

            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");

            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");

            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");

            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Called last so the bar reflects whichever services are already bound. If they are not
        // bound yet, it returns early and the connection callbacks finish the setup.
        setupSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The cache save is requested before unbinding, while the service reference is still held.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Each unbind happens only if its service connected, and resetting the requested flags
        // lets the next onStart bind again.
        if (audioConnected)
        {
            unbindService(audioConnection);

            audioConnected = false;

            audioBindRequested = false;

            audioService = null;
        }

        if (cacheBound)
        {
            unbindService(audioCacheConnection);

            cacheBound = false;

            cacheBindRequested = false;

            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.
                    unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);

            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);

            audioCacheServiceReceiver = null;
        }

        // The cached views are set to null, so any updater still queued stops at its null check.
        statusText = null;

        seekBar = null;
    }

    /**
     * Creates the playback connection. On connect it either gives this screen's playlist to the
     * service or takes the service's playlist, then syncs the seek bar and the blinker.
     */
    private ServiceConnection createAudioServiceConnection()
    {
        return new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder binder)
            {
                ServiceBinder podcastServiceBinder =
                        (ServiceBinder) binder;

                // A binder without a live service is ignored, and audioConnected then stays false.
                audioService = (AudioService)
                        podcastServiceBinder.serviceRef.get();

                if (audioService == null)
                {
                    return;
                }

                // Set the boolean to connected:
                audioConnected = true;

                // Update seek bar and current/total time text.

                setupSeekBar();

                if (playlist != null)
                {
                    Playlist serviceList = audioService.getPlaylist();

                    // When the service holds the same playlist, its instance is adopted, so both
                    // sides share current index and state.
                    if (serviceList != null && serviceList.size() != 0)
                    {
                        // A different, non-empty service playlist is replaced only when it is not
                        // preparing, playing or paused, so another screen's active playback keeps
                        // running.
                        if (playlist.isSamePlaylist(serviceList))
                        {
                            // Continue on with the service's list.

                            playlist = serviceList;
                        }
                        else
                        {
                            // Only replace the service's playlist when it
                            // is not preparing, playing or paused.

                            if (serviceList.playbackState !=
                                    PlaybackState.Preparing &&
                                    serviceList.playbackState !=
                                            PlaybackState.Playing &&
                                    serviceList.playbackState !=
                                            PlaybackState.Paused)
                            {
                                audioService.setPlaylist(playlist);

                                audioService.playerType = 2;
                            }
                        }
                    }
                    else
                    {
                        // Start the new playlist (list empty).

                        audioService.setPlaylist(playlist);

                        // An empty or missing service playlist is replaced with this one, and the
                        // player type is set to 2.
                        audioService.playerType = 2;
                    }

                    // The options menu is rebuilt so the go-to-current-track item reflects the new
                    // binding.
                    supportInvalidateOptionsMenu();

                    // If paused, start the blinker

                    if ((audioService != null &&
                            playlist.getCurrentIndex() == trackIndex) &&
                            audioService.state == PlaybackState.Paused)
                    {
                        // Resuming onto a paused episode that is this screen's track starts the
                        // blinker, but only if the playlist's current item matches the service's
                        // item.
                        AudioItem currentItem =
                                playlist.getCurrentItem();

                        if (currentItem != null &&
                                currentItem.isSameAs(
                                        audioService.getCurrentItem()))
                            startBlinker();
                    }
                }
                else
                {
                    // Take over the service's playlist if it belongs to
                    // this activity.

                    Playlist serviceList = audioService.getPlaylist();

                    // With no playlist yet, the service's list is taken over only when it is
                    // non-empty, uses player type 2 and names this activity class as its owner;
                    // the service's current track is then shown.
                    if (serviceList != null && serviceList.size() > 0 &&
                            audioService.getPlayerType() == 2)
                    {
                        String activityClass = Podcast24855_Episode.this.getClass().getName();

                        if (activityClass.equals(serviceList.activityClassName) ||
                                activityClass.contains(serviceList.ownerName))
                        {
                            playlist = serviceList;

                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // An unexpected disconnect clears the reference but not audioBindRequested, so
                // onStart will not bind again until onStop has run.
                audioConnected = false;

                audioService = null;
            }
        };
    }

    /**
     * Creates the cache connection. On connect it merges both cache files and then refreshes the
     * status, the stored position and the menu for the shown track.
     */
    private ServiceConnection createCacheServiceConnection()
    {
        return new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder binder)
            {
                ServiceBinder podcastServiceBinder =
                        (ServiceBinder) binder;

                audioCacheService = (AudioCacheService)
                        podcastServiceBinder.serviceRef.get();

                // Set the boolean to connected:

                cacheBound = true;

                if (audioCacheService != null)
                {
                    // Both cache files are merged on every connect, so downloads recorded by other
                    // screens are known before any status is read.
                    audioCacheService
                            .loadAndMerge("audio_cache.dat");

                    audioCacheService.loadAndMerge("Podcast24855_cache.dat");

                    // Update 'downloaded' menu option.

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(
                                trackIndex);

                        if (item != null)
                        {
                            // Update status text.

                            updateCacheStatus(item.uri);

                            // The service reports the position itself
                            // while this track is its current one.

                            boolean updateProgress =
                                    audioService == null ||
                                            !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                                            audioService.trackIndex != trackIndex;

                            // The stored position is skipped when the service is on this exact
                            // track, because that service already reports the live position.
                            if (updateProgress)
                                updateProgress(item.uri);
                        }

                        updateMenuItems();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                cacheBound = false;

                audioCacheService = null;
            }
        };
    }

    /**
     * Starts or prepares playback of the shown track. Local files and assets always play, cached
     * downloads play the local copy, and other downloadable items either stream or download
     * according to playerType. Live streams and items that are not downloadable fall through
     * without an action.
     */
    private void startPlayback(PlayMode playerType)
    {
        AudioItem episodeItem = null;

        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // When bound, the service gets this playlist and autoplay before any intent, so the PLAY
        // intent's track index refers to this list.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);

            audioService.playerType = 2;

            audioService.setAutoPlay(true);
        }

        episodeItem = playlist.getItem(trackIndex);

        if (episodeItem == null)
            return;

        // Local files and assets need no cache, so they play at once from the bar's position, and
        // the status is set to PLAYING before the service starts.
        if (episodeItem.isLocalFile() ||
                episodeItem.isAsset())
        {
            // Start the audio service / player / play.

            Intent intent =
                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                            getApplicationContext(),
                            AudioService.class);

            intent.putExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                    trackIndex);

            intent.putExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                    2);

            // Get position from seekbar and pass in the intent:

            int seekTo = getSeekPosition();

            intent.putExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

            // Store the start position in the cache.
            if (audioCacheService != null)
                audioCacheService.setProgress(episodeItem.uri, seekTo);

            updateStatusText(CacheStatus.PLAYING);

            startAudioService(intent);
        }
        else if (!episodeItem.isLiveStream() && episodeItem.isDownloadable())
        {
            // Cached files and streams both need the cache service. When it is unbound the only
            // result is a toast saying the cache cannot be reached.
            if (audioCacheService != null)
            {
                if (audioCacheService.isCached(
                        episodeItem.uri))
                {
                    // Start the audio service / player / play.

                    Intent intent =
                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                    getApplicationContext(),
                                    AudioService.class);

                    intent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            trackIndex);

                    intent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                            2);

                    // Get position from seekbar and pass
                    // in the intent:

                    int seekTo = getSeekPosition();

                    intent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",
                            seekTo);

                    // Store the start position in the cache.

                    audioCacheService.setProgress(
                            episodeItem.uri,
                            seekTo);

                    // Update status text.

                    CacheStatus cacheStatus;

                    // STREAMING is shown only while the service reports streaming this same track;
                    // otherwise PLAYING.
                    if (audioService != null &&
                            isCurrentTrack(
                                    audioService.getCurrentItem().uri) &&
                            audioService.isStreaming())
                    {
                        cacheStatus = CacheStatus.STREAMING;
                    }
                    else
                        cacheStatus = CacheStatus.PLAYING;

                    updateStatusText(cacheStatus);

                    startAudioService(intent);
                }
                else
                {
                    // Not cached and in STREAM mode: play from the network at the bar's position.
                    // The status shows PLAYING only if the service is already playing a local file
                    // for this track.
                    if (playerType == PlayMode.STREAM)
                    {
                        // Streaming was requested. Start
                        // the audio service / player / play.

                        Intent intent =
                                new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                        getApplicationContext(),
                                        AudioService.class);

                        intent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                                trackIndex);

                        intent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                                2);

                        // Get position from seekbar and pass
                        // in the intent:

                        int seekTo = getSeekPosition();

                        intent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",
                                seekTo);

                        // Store the start position in the cache.

                        audioCacheService.setProgress(
                                episodeItem.uri,
                                seekTo);

                        // Update status text.

                        CacheStatus cacheStatus;

                        if (audioService != null &&
                                isCurrentTrack(
                                        audioService.getCurrentItem().uri) &&
                                audioService.isPlayingLocalFile())
                        {
                            cacheStatus = CacheStatus.PLAYING;
                        }
                        else
                            cacheStatus = CacheStatus.STREAMING;

                        updateStatusText(cacheStatus);

                        startAudioService(intent);
                    }
                    else
                    {
                        // Download the file instead of streaming it.

                        if (isDownloadable(
                                episodeItem.uri))
                        {
                            // In download mode the file is fetched instead of played, and only
                            // when its cache status allows a new download and the URI is not
                            // empty.
                            String fromUri = episodeItem.uri;

                            if (fromUri != null &&
                                    fromUri.length() > 0)
                            {
                                // Check storage is available.

                                if (StorageUtils.isExternalStorageAvailable())
                                {
                                    // Keep the position for playing the
                                    // downloaded file.

                                    audioCacheService.setProgress(episodeItem.uri,
                                                    getSeekPosition());

                                    // The position is stored before the download starts, and the
                                    // true argument is passed along with the request. A false
                                    // result shows an error toast.
                                    boolean success = audioCacheService.startDownload(
                                            fromUri, true);

                                    if (!success)
                                    {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    // Without external storage there is no download, only a toast.
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The container's listener matches the visible
     * button, so a tap on the container does what the visible button does.
     */
    private void updateControlButtons(boolean thisEpisodePlaying)
    {
        if (playButton == null)
            playButton = (ImageButton)
                    findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton)
                    findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(thisEpisodePlaying ? pauseClickListener :
                    playClickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(
                    thisEpisodePlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(
                    thisEpisodePlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu to the cached items, except that
     * cancel follows DOWNLOADING only. The options menu is invalidated once, and only if some item
     * actually changed.
     */
    private void updateMenuItems()
    {
        boolean invalidate = false;

        if (audioCacheService != null && playlist != null)
        {
            String fromUri = getCurrentFileUri();

            AudioItem episodeItem = playlist.getItem(
                    trackIndex);

            boolean notInCache = episodeItem != null &&
                    episodeItem.isDownloadable() &&
                    !audioCacheService.isCached(fromUri);

            if (downloadItem != null)
            {
                boolean wasVisible = downloadItem.isVisible();

                boolean newVisible = notInCache &&
                        isDownloadable(fromUri);

                if (wasVisible != newVisible)
                {
                    downloadItem.setVisible(newVisible);

                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean wasVisible =
                        cancelDownloadItem.isVisible();

                boolean newVisible = notInCache &&
                        isDownloading(fromUri);

                if (wasVisible != newVisible)
                {
                    cancelDownloadItem.setVisible(newVisible);

                    invalidate = true;
                }
            }

            if (deleteItem != null)
            {
                boolean wasVisible = deleteItem.isVisible();

                boolean newVisible = episodeItem != null && episodeItem.isDownloadable() &&
                        audioCacheService.isCached(
                                getCurrentFileUri());

                if (wasVisible != newVisible)
                {
                    deleteItem.setVisible(newVisible);

                    invalidate = true;
                }
            }
        }
        else
        {
            // Hide all download items while the cache service isn't bound.

            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    downloadItem.setVisible(false);

                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible())
                {
                    cancelDownloadItem.setVisible(false);

                    invalidate = true;
                }
            }

            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    deleteItem.setVisible(false);

                    invalidate = true;
                }
            }
        }

        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    /**
     * Sets up the seek bar, time texts and control buttons from the audio
     * service or the cache.
     */

    private void setupSeekBar()
    {
        // Always looked up again, so the bar found is the current one after a restart or after the
        // controls were inflated.
        seekBar = (SeekBar)
                findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null)
            return;

        boolean currentEpisodePlaying = playlist != null &&
                playlist.isSamePlaylist(
                        audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;

        // When the service is not prepared or is on a different track, the bar shows the position
        // stored in the cache. This way a paused-elsewhere episode reopens where it was left.
        if (!audioService.isPrepared() || !currentEpisodePlaying)
        {
            AudioItem currentItem = null;

            if (playlist != null)
                currentItem = playlist.getItem(trackIndex);

            if (audioCacheService != null && currentItem != null)
            {
                int progress =
                        audioCacheService.getProgress(currentItem.uri);

                String currentTimeString;

                if (progress > 0)
                {
                    seekBar.setProgress(progress);

                    currentTimeString =
                            TimeFormatter.format(progress);
                }
                else
                {
                    currentTimeString = "0:00";

                    seekBar.setProgress(0);
                }

                setCurrentTimeText(currentTimeString);
            }
            else
                seekBar.setProgress(0);
        }
        else
        {
            // For the live track, the max and the total time come from the service's duration. For
            // example, a duration of 0 or less shows the total as "0:00".
            seekBar.setMax(audioService.getDuration());

            int position = audioService.getPosition();

            String currentTimeString;

            if (position > 0)
            {
                currentTimeString = TimeFormatter.format(position);
                seekBar.setProgress(position);
            }
            else
            {
                currentTimeString = "0:00";
                seekBar.setProgress(0);
            }

            setCurrentTimeText(currentTimeString);

            int duration;

            duration = audioService.getDuration();

            String totalTimeString = duration > 0 ?
                    TimeFormatter.format(duration) : "0:00";

            setTotalTimeText(totalTimeString);

            // The updater is scheduled only while playing, and it keeps rescheduling itself from
            // then on.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }

        // Only changes made by the user act: the service seeks only when it is on this track,
        // while the time text and the stored position change either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser)
            {
                if (byUser && audioService != null)
                {
                    boolean thisEpisodePlaying = playlist != null &&
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist()) &&
                            audioService.trackIndex == trackIndex;

                    if (thisEpisodePlaying)
                    {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.format(progress));

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(
                                getCurrentFileUri(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // The buttons show pause only when the service is playing this exact track.
        updateControlButtons(audioService.isPlaying() && currentEpisodePlaying);
    }

    /**
     * Stops the blinker only if the time view has been found. It then forces the view visible, so
     * a stop never leaves it hidden mid-blink.
     */
    private void stopBlinker()
    {
        if (blinker != null)
            if (currentTimeText != null)
            {
                blinker.stop();

                currentTimeText.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Starts the service with the intent. If no connection exists yet, the same intent is bound,
     * and the connection callback runs setupSeekBar; otherwise setupSeekBar runs here.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);

        if (!audioConnected)
        {
            audioBindRequested = true;

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    private void startBlinker()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Returns the bar and time text to the start without touching the cache's stored position.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)
                    findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }
}
