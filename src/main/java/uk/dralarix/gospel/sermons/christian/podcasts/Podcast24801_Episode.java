/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel and delete it. onStart picks the playlist and track, binds the audio playback
 * service and the audio cache service, and registers three local broadcast receivers. onStop saves
 * the cache, unbinds both services and unregisters the receivers, so every service call here has
 * to cope with a null reference. Service broadcasts pass through the receivers into a few shared
 * UI helpers that all key off trackIndex and getCurrentUri. Playback is requested by sending
 * intents to the audio service, while cache state is read from the cache service directly.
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
 * The screen state is split between the displayed track (playlist plus trackIndex) and whatever
 * the audio service is doing. Most checks compare the two with isSamePlaylist and the service's
 * trackIndex before touching the seek bar or the play and pause buttons.
 */
public class Podcast24801_Episode extends AndromoActivity
{
    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String SAVEDSTATE_TRACK = "Track";

    /**
     * Reacts to playback broadcasts from the audio service. It is registered in onStart and
     * unregistered in onStop, so it only runs while the activity is started. It reads the
     * activity's playlist, trackIndex and service fields directly, and these can change between
     * broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // Methods
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                String audioServiceState = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                // A missing player type extra reads as 0. That fails the check below and sends the
                // broadcast to the reset branch.
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // The state is applied only when all of these hold: it came from player type 2,
                // this screen's playlist has the shown track as its current index, and the
                // broadcast item matches that current item. Any other broadcast means other audio
                // is active, so the else branch clears the seek bar, shows the play button and
                // stops the blink.
                if (playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant, and NullPointerException when the state extra is
                    // absent.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioServiceState);
                    boolean isPlaying = state == AudioService.PlaybackState.Playing;

                    updatePlayPauseButtons(isPlaying);

                    if (state == AudioService.PlaybackState.Playing)
                    {
                        // In the Playing state, updateSeekBar also starts the once-a-second
                        // position polling. resolveStatus prefers the cache's own status over the
                        // plain PLAYING label, so a downloaded episode can show DOWNLOADED while
                        // it plays.
                        updateSeekBar();
                        stopBlink();
                        CacheItem.CacheStatus status = resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                        showCacheStatus(status);
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        // In the Paused state the current-time label blinks and the status reads
                        // PAUSED, whatever the cache holds for this uri.
                        startBlink();
                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        // In the Stopped state the bar returns to 0:00. resolveStatus yields the
                        // cache status or STOPPED, and showCacheStatus renders STOPPED as empty
                        // text.
                        resetSeekBar();
                        stopBlink();
                        CacheItem.CacheStatus status = resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                        showCacheStatus(status);
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        // In the Preparing state the buffering text appears only for downloadable
                        // items with no local copy yet. Other items keep whatever status text was
                        // shown before.
                        stopBlink();

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null)
                            {
                                if (item.isDownloadable())
                                {
                                    if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))
                                    {
                                        showStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // The go-to-current-track menu item is rechecked only when the service reports
                    // Playing.
                    if (AudioService.PlaybackState.valueOf(audioServiceState) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoVisibility();
                    }
                }
                else
                {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts are matched by the file extra against the shown track's uri,
                // not by playlist index.
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentTrack(filename))
                {
                    // Update the seek bar
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    // The broadcast position goes unchanged into both the seek bar progress and
                    // the cache's saved progress. It therefore has to share the unit of the bar's
                    // max, which loadTrack sets as seconds times 1000.
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    if (audioCacheService != null)
                    {
                        // Saving every position tick lets refreshDownloadProgress and
                        // updateSeekBar restore the resume point after the track is reopened or
                        // the activity is recreated.
                        audioCacheService.setProgress(filename, position);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Not shown on this screen
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
                // A track changed
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                // The screen follows the service to another track only while the service plays
                // this screen's playlist. An index of -1 from a missing extra reaches loadTrack,
                // which changes nothing when the playlist has no item at that index.
                if (newTrackIndex != trackIndex && isPlayingPlaylist())
                {
                    loadTrack(newTrackIndex);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                // Playback errors are shown only while the audio service is bound.
                if (audioService != null)
                {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Click handler for the pause button. pausePlayback ignores the click unless the service is on
     * the exact track shown here.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Click handler for the play button. It plays in the preferred mode that onStart reloads from
     * preferences, then logs a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v) {
            startPlayback(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24801");
        }
    }
    // Fields
    int podcastId = -1;
    /**
     * Position of the displayed item within playlist, where -1 means nothing has been shown yet.
     * loadTrack sets it only after the item is found, and onCreate restores it from saved state.
     */
    private int trackIndex = -1;
    /**
     * Static, so every instance shares it. When it is false, the download entries stay hidden in
     * both the context menu and the options menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static ad gate shared by all instances and consulted by shouldShowAds.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    private boolean showShare = true;
    private Playlist playlist;
    /**
     * Holds only until onStart replaces it with the stored preference.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Flipped on each blink tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean timeVisible;
    private int backgroundColor;
    /**
     * ARGB tint for the control icons and labels. applyThemeColor replaces it with the toolbar
     * theme's text color or with a given color.
     */
    private int textColor = 0xdfffffff;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * audioServiceBound is set on a successful connection. audioServiceBinding stops onStart from
     * calling bindService again while a bind is pending. onStop clears both flags.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Created while the activity is constructed on the main thread, so its posted runnables run on
     * the UI thread. It holds the delayed status refresh after a deletion.
     */
    private final Handler handler = new Handler();
    /**
     * The four options-menu items are captured in onCreateOptionsMenu. They stay null until the
     * menu is first built, so every use checks them.
     */
    private MenuItem goToMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    /**
     * The view references below are looked up lazily and then cached. onStop clears seekBar and
     * statusView so that the next lookup finds the current views.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Same pattern as the audio service flags, applied to the cache service connection.
     */
    private boolean audioCacheBinding;
    private boolean audioCacheBound;

    /**
     * Shows raw downloader broadcasts for the displayed track. Each branch first compares the
     * FROM_URI extra with getCurrentUri, so downloads of other episodes are ignored. An empty uri
     * never matches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        // Methods
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // With a known total, the status shows "x of y" and the progress bar is
                    // filled. An unknown total of 0 shows only the downloaded amount and leaves
                    // the bar as it was.
                    if (totalBytes > 0)
                    {
                        String progressText = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusText(progressText);

                        // Both byte counts go through the same conversion before reaching the
                        // int-based progress bar, so progress and max stay on one scale.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null)
                        {
                            // The bar is looked up only once and then kept in downloadProgress.
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);

                            // The bar hides itself once progress reaches max. For example, a final
                            // tick where progress equals max sets it to GONE.
                            int visibility = progress < max ? View.VISIBLE: View.GONE;
                            downloadProgress.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        String progressText = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        showStatusText(progressText);
                    }
                    // Download, cancel and delete visibility depend on the cache status, so they
                    // are rechecked on every progress tick.
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // A cancelled download clears the progress bar and shows the CANCELLED label
                    // in place of the progress text.
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A non-empty error message from the broadcast is shown inside the
                    // error_message string. Otherwise the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }
    /**
     * Handles cache service broadcasts. LOADED is filtered by cache file name, STATUS_CHANGE by
     * the FILE extra, and every other action by comparing FROM_URI with the displayed track's uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        // Methods
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only reloads of the two cache files that this screen selects and merges in the
                // cache connection affect its menus.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast24801_cache.dat")))
                {
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // A broadcast that a download has started only changes which menu items apply;
                    // the status text waits for progress or status broadcasts.
                    if (fromUri.equals(getCurrentUri()))
                    {
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // A finished download and a file found already cached end the same way: the
                // progress bar is hidden, the menus are refreshed and DOWNLOADED is shown.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                        if (fromUri != null)
                        {
                            if (audioCacheService != null && playlist != null)
                            {
                                // -1 means the audio service is not on this track. The DOWNLOADED
                                // status is then stored without touching the saved playback
                                // position.
                                int position = -1;

                                // The live position is taken only when the service is on this
                                // exact playlist and track.
                                if (isPlayingCurrentTrack())
                                {
                                    position = audioService.getPosition();
                                }

                                if (position != -1)
                                {
                                    // The position and status are stored together. For example, a
                                    // service at 95000 stores both 95000 and DOWNLOADED for this
                                    // uri in one call.
                                    audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                                }
                                else
                                {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        // The deleted text stays for 4500 ms. After that the runnable replaces it
                        // with the live playback state when the service is playing or paused, or
                        // else with the cache's stored status.
                        showStatusText(context.getString(R.string.status_deleted));
                        if (handler != null)
                        {
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // NONE is only the starting value. When neither service is
                                    // bound, the deleted text stays and only the menu items
                                    // refresh.
                                    CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            status = CacheItem.CacheStatus.PLAYING;
                                            showCacheStatus(status);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            status = CacheItem.CacheStatus.PAUSED;
                                            showCacheStatus(status);
                                        }
                                        else if (audioCacheService != null)
                                        {
                                            status = audioCacheService.getStatus(getCurrentUri());
                                            showCacheStatus(status);
                                        }
                                    }
                                    else
                                    {
                                        if (audioCacheService != null)
                                        {
                                            status = audioCacheService.getStatus(getCurrentUri());
                                            showCacheStatus(status);
                                        }
                                    }
                                    // Runs even when no status was shown, because removing the
                                    // local file changes whether download or delete should be
                                    // visible.
                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast appears at once, separately from the delayed status refresh.
                        Toast.makeText(Podcast24801_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        // A cancel reported by the cache service gets the same label and menu
                        // refresh as one reported by the downloader.
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            // Same error handling as the downloader receiver, except that the
                            // download progress bar is left as it is.
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // STATUS_CHANGE names the track in a FILE extra rather than FROM_URI.
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (file != null && file.length() > 0)
                {
                    if (file.equals(getCurrentUri()))
                    {
                        String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusName != null)
                        {
                            // Enum valueOf throws IllegalArgumentException for a name that is not
                            // a CacheStatus constant.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                            showCacheStatus(status);

                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    // Other fields
    private AudioService audioService;
    /**
     * Reconciles the service's playlist with this screen's on connect. An empty service playlist
     * is replaced by ours; an equal one replaces ours, so both share one object; an active other
     * playlist (preparing, playing or paused) is left alone; an idle other one is replaced. With
     * no playlist of our own, the service's playlist is adopted only when it belongs to this
     * activity class.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();

            if (audioService == null)
            {
                return;
            }

            audioServiceBound = true;
            // This runs before the playlists are reconciled. On a first bind it may still see a
            // different playlist and show the saved cache position instead of the live one.
            updateSeekBar();

            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Player type 2 is the same value that STATE_CHANGED broadcasts must carry and
                    // that the adoption check below requires.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Using the service's own instance keeps getCurrentIndex in step with the
                    // track changes the service makes.
                    playlist = servicePlaylist;
                    // Playlists are same, so update the UI.
                }
                else if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                        servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                        servicePlaylist.playbackState == AudioService.PlaybackState.Paused)
                {
                    // Leave the active playlist in the service
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so the go-to-current-track item reflects the
                // reconciled playlist.
                supportInvalidateOptionsMenu();

                if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                {
                    // If the service is already paused on the shown track, the blink starts now.
                    // No STATE_CHANGED broadcast arrives until the state changes again.
                    if (audioService.state == AudioService.PlaybackState.Paused)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                        {
                            startBlink();
                        }
                    }
                }
            }
            else
            {
                // Playlist from service
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0)
                {
                    // Does the service's playlist belong to us? If so, adopt it
                    if (audioService.getPlayerType() == 2)
                    {
                        // Adoption accepts either the exact class name stored in the playlist or
                        // an owner name that appears anywhere inside this class's full name.
                        String activityClassName = getClass().getName();

                        if (activityClassName.equals(servicePlaylist.activityClassName) ||
                                activityClassName.contains(servicePlaylist.ownerName))
                        {
                            playlist = servicePlaylist;

                            // Shows whichever track the adopted playlist is currently on.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // The platform calls this only when the connection is lost without an unbind. Clearing
            // the reference makes later actions fall back to intents or skip service calls.
            audioServiceBound = false;
            audioService = null;
        }
    };
    private AudioCacheService audioCacheService;
    /**
     * On connect it selects the shared cache file and merges this screen's own file into it, then
     * shows the displayed track's cache status. The saved position is restored only when the audio
     * service is not on that track, because updateSeekBar shows the live one in that case. The
     * download menu items are then refreshed.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            // audioCacheBound is set before the null check, so onStop still unbinds when the
            // service reference is missing.
            audioCacheBound = true;

            if (audioCacheService == null)
            {
                return;
            }

            // Select first, then merge. onStart repeats the same pair when the service is already
            // bound.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24801_cache.dat");

            // Update Options Menu
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    refreshCacheStatus(item.uri);
                    boolean isSamePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                    if (!isSamePlaylist)
                    {
                        refreshDownloadProgress(item.uri);
                    }
                }
                updateCacheMenuItems();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * A primaryColor of -1 keeps the existing backgrounds of the control bar and the episode
     * header. themeResourceId is passed on unchanged.
     */
    @Override
    protected final void applyThemeColors(int primaryColor, int themeResourceId)
    {
        if (primaryColor != -1)
        {
            backgroundColor = primaryColor;
            LinearLayout mediaControlsLayout = findViewById(R.id.music_controls);
            if (mediaControlsLayout != null)
            {
                mediaControlsLayout.setBackgroundColor(backgroundColor);
            }

            LinearLayout episodeHeaderLayout = findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null)
            {
                episodeHeaderLayout.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColor(themeResourceId);
    }

    /**
     * A value of -1 asks for the toolbar theme's text color. Any other value is used directly as
     * the ARGB tint. The result recolors the play and pause icons and five text labels, skipping
     * any that the layout lacks.
     */
    private void applyThemeColor(int themeResourceId)
    {
        if (themeResourceId == -1)
        {
            // A result of 0 means the theme has no toolbar theme attribute, so the current
            // textColor stays.
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                // Get the color filter from the toolbar theme
                int toolbarStyleId = ThemeUtils.resolveAttribute(this, toolbarThemeId);
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
            }
        }
        else
        {
            // Use the given color
            textColor = themeResourceId;
        }

        ImageView play = findViewById(R.id.play);
        if (play != null)
        {
            // SRC_IN paints the icon's shape entirely in textColor and keeps only the icon's
            // alpha.
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time = findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(textColor);
        }

        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null)
        {
            statusText.setTextColor(textColor);
        }

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(textColor);
        }

        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null)
        {
            trackText.setTextColor(textColor);
        }

        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null)
        {
            dateText.setTextColor(textColor);
        }
    }

    @Override
    protected final boolean isHomeActivity()
    {
        return true;
    }

    @Override
    public final String[] getActivityClasses()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24801_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // The gate decides ad display with the key "none".
        return adGate.isAllowed(this, "none");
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
        // The banner is also loaded directly in onCreate, so it can be requested twice.
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    // Methods
    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Item ids match those added in onCreateContextMenu: 11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Cases that break (play,
     * stream, and download-and-play when an item exists) reach the Play analytics event below. The
     * rest return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case 16:
            {
                // Pause
                if (isPlayingCurrentTrack())
                {
                    pausePlayback();
                }
                return true;
            }
            case 15:
            {
                startPlayback(playMode);
                break;
            }
            case 12:
            {
                // With the cache service bound, the download starts directly. Otherwise an intent
                // starts the service with the same uri and autoplay off, so the action still works
                // before binding completes.
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentUri(), false);
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        // A fresh request code per pending intent keeps the platform from reusing
                        // an earlier pending intent that has matching intent data.
                        int requestCode = RequestCodes.next();
                        PendingIntent intentIntent = Podcast24801.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null)
                        {
                            // The play pending intent is passed with autoplay enabled. The
                            // service-intent fallback carries the same values as extras.
                            audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, intentIntent);
                        }
                        else
                        {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", intentIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 13:
            {
                // Cancel download
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case 14:
            {
                // Stream forces STREAM mode whatever the stored play mode preference is.
                startPlayback(PlayMode.STREAM);
                break;
            }
            case 18:
            {
                if (isPlayingPlaylist())
                {
                    // Rewind seeks the service to 0 and clears the saved progress of the
                    // playlist's current item, which is the service's item and not necessarily the
                    // shown one. The bar resets only when the shown track is the one playing.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null)
                    {
                        if (isPlayingCurrentTrack())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            case 17:
            {
                if (isPlayingPlaylist())
                {
                    // Stop is sent as an intent to the service, not as a direct call on the bound
                    // reference.
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case 19:
            {
                if (audioCacheService != null)
                {
                    // Deletion uses the bound service when it exists, or otherwise starts the
                    // service with a DELETE intent for the same uri.
                    audioCacheService.deleteItem(getCurrentUri());
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        Analytics.logEvent("Podcast Episode", "Play", "Podcast24801");
        return true;
    }

    /**
     * Skips ids already in the menu, so repeated calls never add duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId)
    {
        if (menu.findItem(id) == null)
        {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * Inflates the controls, wires play, pause and the context menu, resolves podcastId, and
     * restores trackIndex. Loading the playlist and the track itself happens in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setActivityTitle(R.string.Podcast24801_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // Inflate the detail pane within the view stub
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(-1); // Keep the inflated layout's own id
            View inflatedTree = viewStub.inflate();

            if (inflatedTree == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the play button, the pause button or the buttons area opens the
            // episode context menu.
            registerForContextMenu(playButton);
        }

        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Ensure we have podcastId
        if (podcastId == -1)
        {
            // podcastId feeds only the analytics category built in loadTrack.
            podcastId = AppUtils.getActivityIndex(this, Podcast24801.class.getName());
        }

        if (savedInstanceState != null)
        {
            // The restored index is kept even though no playlist has been fetched yet. onStart
            // loads that track once the playlist is available.
            trackIndex = savedInstanceState.getInt(SAVEDSTATE_TRACK);

            // Load the item
            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1)
        {
            // This fallback runs only when no index was restored. It reads the track from the
            // launch intent and fetches the manager's current playlist.
            Intent intent = this.getIntent();
            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24801_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Allow Volume Up and Volume Down to control the media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the theme color
        applyThemeColor(-1);
    }

    /**
     * Builds the menu from live state, and with no cache service or playlist it shows only the
     * title. A downloadable item without a local copy can get download entries, cancel, stream,
     * pause and stop. Any other item gets play, pause and stop from the audio service alone.
     * Rewind and delete can be added in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null)
        {
            return;
        }

        boolean isDownloadable = false;

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isDownloadable())
        {
            // Uri is downloadable
            isDownloadable = true;
        }

        if (isDownloadable && !audioCacheService.hasLocalFile(getCurrentUri()))
        {
            if (downloadEnabled)
            {
                // Download entries appear only when downloads are enabled and the cache status is
                // not queued, downloading, downloaded or playing.
                if (canStartDownload(getCurrentUri()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
            }
            if (isQueuedOrDownloading(getCurrentUri()))
            {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            CacheItem.CacheStatus status = null;
            boolean ready = false;
            String uri = getCurrentUri();
            if (audioCacheService != null)
            {
                status = audioCacheService.getStatus(uri);
                // Stream is offered only when the item is not already streaming, downloading,
                // downloaded, playing or paused. For example, QUEUED or NONE allows it.
                ready = status != CacheItem.CacheStatus.STREAMING &&
                        status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED &&
                        status != CacheItem.CacheStatus.PLAYING &&
                        status != CacheItem.CacheStatus.PAUSED;
            }

            if (ready)
            {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // isPlayingCurrentTrack is true only with a bound service, so the audioService calls
            // after the && always run on a non-null reference.
            if (isPlayingCurrentTrack() && audioService.isPlaying())
            {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else
        {
            // With no audio service, isPlayingCurrentTrack is false, so play is offered and the
            // service calls after the || are never reached.
            if (audioService == null)
            {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                {
                    // Resume playback if playing a different track.
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else
            {

                // Play appears whenever the shown track is not the one actively playing, including
                // when the service is paused on it.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                {
                    // Resume playback if playing a different track.
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // Stop if it is same audio item that is playing
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind appears only after the bar has moved off zero.
        if (seekBar != null && seekBar.getProgress() > 0)
        {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // audioCacheService is non-null here because of the early return above.
        if (audioCacheService.hasLocalFile(getCurrentUri()))
        {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Captures the four items whose visibility later code adjusts. It then forces share into the
     * action bar with its icon, or removes it when showShare is false. The base class's
     * createOptionsMenu decides the return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        if (showShare)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Hide the share menu item
            menu.removeItem(R.id.share);
        }

        return this.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // Stops the blink timer before teardown so it no longer toggles the time label.
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * A new launch intent replaces the stored one and takes the manager's current playlist when
     * there is one. It then loads the requested track. Without a TRACK_INDEX extra, the shown
     * track stays.
     */
    @Override public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist playlist = Podcast24801_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackNumber != -1) {
                // Load the new track
                loadTrack(trackNumber);
            }
        }
    }

    /**
     * Most actions mirror the context menu with the same service-or-intent fallbacks. Share builds
     * a text message and returns directly. Handled ids return true, and unknown ids go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.rewind: {
                // Same rewind as the context menu: the service seeks to 0, the current item's
                // saved progress resets, and the bar clears only for the playing track.
                if (isPlayingPlaylist())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null)
                    {
                        if (isPlayingCurrentTrack())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            }
            case R.id.goto_current_track:
            {
                int messageResourceId;
                if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    // A current index of -1 means the playlist has no current track. That case and
                    // a missing playlist are reported by a toast instead of loading a track.
                    if (currentIndex != -1)
                    {
                        loadTrack(currentIndex);
                        break;
                    }

                    messageResourceId = R.string.no_current_track;
                }
                else
                {
                    messageResourceId = R.string.error_no_playlist;
                }

                Toast.makeText(this, messageResourceId, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop:
            {
                if (isPlayingPlaylist())
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                break;
            }
            case R.id.download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentUri(), false);
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case R.id.cancel_download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;
            }
            case R.id.delete:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentUri());
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            }
            case R.id.share:
            {
                // Without a playlist, the activity title is shared. With a playlist but no item at
                // trackIndex, the shared name becomes empty.
                String name = getTitle().toString();
                if (playlist != null)
                {
                    name = "";
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        boolean showAuthor = false;
                        boolean showArtist = false;
                        boolean showDate = false;

                        String title = trackItem.title;
                        String author = trackItem.artist;
                        String artist = trackItem.artist;
                        String dateText = trackItem.date;

                        showAuthor = author != null && author.length() > 0;
                        showArtist = artist != null && artist.length() > 0;
                        showDate = dateText != null && dateText.length() > 0;

                        String bracket = "";
                        // A title with only a parseable date gives "Title (abbreviated date) "
                        // followed by the uri. With no author, artist or date it is "Title "
                        // followed by the uri.
                        if (showAuthor || showArtist || showDate)
                        {
                            bracket += title + " (";

                            if (showAuthor)
                            {
                                bracket += author;
                                if (showArtist)
                                {
                                    bracket += ", " + artist;
                                }
                                if (showDate)
                                {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null)
                                    {
                                        bracket += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (showArtist)
                            {
                                bracket += artist;
                                if (showDate)
                                {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null)
                                    {
                                        bracket += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (showDate)
                            {
                                // An unparseable date is dropped. With only a date present this
                                // leaves "Title () " before the uri.
                                Date date = DateParser.parse(dateText);
                                if (date != null)
                                {
                                    bracket += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            bracket += ") ";
                        }
                        else
                        {
                            bracket = title + " ";
                        }
                        name = bracket + trackItem.uri;
                    }
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The chooser receives plain text built from the listening_to string with the name
                // substituted.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, name));
                startActivity(intent);
                return true;
            }
            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Go-to is visible only when this screen's playlist is the service's and its current index
     * names a different track than the one shown. Download shows when the item is downloadable,
     * has no local copy and canStartDownload allows it. Cancel shows while queued or downloading,
     * and delete shows when a local copy exists. All three stay hidden when downloads are disabled
     * or the cache or playlist is missing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (goToMenuItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                goToMenuItem.setVisible(isSamePlaylist && (currentIndex != -1) && (currentIndex != trackIndex));
            }
            else
            {
                goToMenuItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            String uri = getCurrentUri();
            boolean isDownloadable = false;

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable())
            {
                // Uri is downloadable and not stored locally
                isDownloadable = !audioCacheService.hasLocalFile(uri);
            }

            if (downloadMenuItem != null)
            {
                downloadMenuItem.setVisible(isDownloadable && canStartDownload(uri));
            }
            if (cancelDownloadMenuItem != null)
            {
                cancelDownloadMenuItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }
            if (deleteMenuItem != null)
            {
                deleteMenuItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUri()));
            }
        }
        else
        {
            if (downloadMenuItem != null)
            {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null)
            {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null)
            {
                deleteMenuItem.setVisible(false);
            }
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
    public void onSaveInstanceState(Bundle args)
    {
        super.onSaveInstanceState(args);
        // Only the index is saved. The playlist itself comes back from the playlist manager in
        // onStart.
        args.putInt(SAVEDSTATE_TRACK, trackIndex);
    }

    /**
     * Chooses the track (the kept index first, else TRACK_INDEX from the launch intent) and
     * reloads the play mode. It binds each service that is neither bound nor binding, re-merges
     * the cache files if that service is already bound, and registers any receiver not yet
     * registered. loadTrack runs before the services connect, so the connection callbacks repeat
     * the status and progress work.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (playlist == null)
        {
            // The playlist is fetched from the manager only when this instance has none; one
            // adopted from the service or set by onNewIntent is kept.
            playlist = Podcast24801_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            int startingTrackIndex = -1;
            if (trackIndex != -1)
            {
                startingTrackIndex = trackIndex;
                loadTrack(startingTrackIndex);
            }
            else
            {
                Intent intent = this.getIntent();
                if (intent != null)
                {
                    startingTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (startingTrackIndex != -1)
                    {
                        loadTrack(startingTrackIndex);
                    }
                }
            }
        }

        // Get the preferred play mode
        playMode = PodcastPreferences.getPlayMode(this);

        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;

            // Bind to the audio service
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The bind intent carries player type 2, the same value this screen checks on
            // STATE_CHANGED broadcasts.
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding)
        {
            audioCacheBinding = true;

            // Start the audio cache service and bind to it
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the service before binding keeps it running after this activity unbinds in
            // onStop. BIND_IMPORTANT raises the service's priority while it is bound.
            startService(intent);
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        {
            if (audioCacheBound)
            {
                if (audioCacheService != null)
                {
                    // Ensure local and external cache files are merged
                    audioCacheService.selectCache("audio_cache.dat");
                    audioCacheService.loadAndMerge("Podcast24801_cache.dat");
                }
            }
        }

        // Register AudioServiceReceiver
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is created and registered only if the field is null. onStop nulls the
            // field after unregistering, so every start registers exactly once.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register FileDownloaderReceiver
        if (fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Register AudioCacheServiceReceiver
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Shows the saved or live position straight away, even before the audio service connection
        // completes.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The cache is saved before unbinding, while the service reference still exists. It may be
        // null if the cache service never connected.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbind from audioService
        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        // Unbind from audioCacheService
        if (audioCacheBound)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        // Unregister AudioServiceReceiver
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister FileDownloaderReceiver
        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // Unregister AudioCacheServiceReceiver
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clear references
        statusView = null;
        // Clearing the cached bar means the next getSeekBar or updateSeekBar call looks it up
        // again.
        seekBar = null;
    }

    // Other methods
    private boolean isOnCurrentTrack()
    {
        if (playlist != null && playlist.getCurrentIndex() == trackIndex)
        {
            return true;
        }
        return false;
    }

    /**
     * An empty or null name never matches, so a broadcast cannot claim the track while
     * getCurrentUri returns an empty string.
     */
    private boolean isCurrentTrack(String filename)
    {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
    }

    /**
     * True whenever the service holds the same playlist, whatever track it is on and whether it is
     * playing, paused or stopped.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Adds the track check to isPlayingPlaylist. A paused or stopped service on this track still
     * counts, so callers test isPlaying or isPaused separately.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    /**
     * False without a cache service. Otherwise a download may start unless the item is queued,
     * downloading, downloaded or playing; NONE, PAUSED, ERROR and CANCELLED all allow it.
     */
    private boolean canStartDownload(String uri)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * The cache's status wins unless it is NONE. For example, a DOWNLOADED entry with fallback
     * PLAYING gives DOWNLOADED, while NONE or an unbound cache gives PLAYING.
     */
    private CacheItem.CacheStatus resolveStatus(String uri, CacheItem.CacheStatus fallback)
    {
        CacheItem.CacheStatus fresh = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
        return fresh != CacheItem.CacheStatus.NONE ? fresh : fallback;
    }

    private CacheItem.CacheStatus getCacheStatus(String uri)
    {
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(uri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. The receivers
     * compare broadcast uris against this value and reject empty ones.
     */
    private String getCurrentUri()
    {
        String result = "";
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                result = item.uri;
            }
        }
        return result;
    }

    /**
     * Returns 0 when there is no seek bar. startPlayback uses this value as the resume position it
     * sends and stores.
     */
    private int getSeekPosition()
    {
        int result = 0;
        if (getSeekBar() != null)
        {
            result = seekBar.getProgress();
        }
        return result;
    }

    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED item does not count here.
     */
    private boolean isDownloading(String uri)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Indexes without an item are ignored and leave trackIndex unchanged. Otherwise it fills in
     * the title, the track count, the date and the description, and hides the artist section. It
     * then updates the cache status, the download bar, the total time and seek range, and the
     * saved position, refreshes the menus, and syncs with the live service state.
     */
    private void loadTrack(int newTrackIndex)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(newTrackIndex);
            if (item != null)
            {
                trackIndex = newTrackIndex;

                String title = item.title;
                String description = item.description;
                String datePart = "";
                String dateText = item.date;
                if (dateText != null && dateText.length() > 0)
                {
                    Date date = DateParser.parse(dateText);
                    Date currentDate = new Date();
                    if (date != null)
                    {
                        // A parseable date becomes an abbreviated relative span measured against
                        // now in whole minutes, such as a few days ago. Text that cannot be parsed
                        // is shown as it is.
                        datePart = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        datePart = dateText;
                    }
                }

                TextView titleTextView = findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    titleTextView.setText(title);
                }

                TextView trackTextView = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // The count is one-based. Index 0 in a 12-item playlist shows 1 of 12.
                    String trackPart = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (trackTextView != null)
                    {
                        trackTextView.setText(trackPart);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackTextView != null)
                    {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = findViewById(R.id.date_text);
                if (datePart != null && datePart.length() > 0)
                {
                    if (dateTextView != null)
                    {
                        dateTextView.setText(datePart);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateTextView != null)
                    {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = findViewById(R.id.description_text);
                if (descriptionTextView != null)
                {
                    if (description == null)
                    {
                        // A null description shows the no_description string. An empty one is
                        // shown as empty.
                        description = getString(R.string.no_description);
                    }
                    descriptionTextView.setText(description);
                }

                TextView artistHeadingView = findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = findViewById(R.id.artist_text);
                String artistText = "";
                if (artistText != null && artistText.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setText(artistText);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
                String uri = item.uri;

                refreshCacheStatus(uri);

                status = getCacheStatus(uri);

                // The download bar stays only while the cache reports DOWNLOADING.
                if (status != CacheItem.CacheStatus.DOWNLOADING)
                {
                    hideDownloadProgress();
                }

                // Update Time Total
                if (item.duration > 0)
                {
                    // The duration is in seconds and the seek bar works in milliseconds, so 1800
                    // seconds gives a max of 1800000. A duration of zero or less keeps the
                    // previous total text and max.
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));

                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // The saved position is restored after the max is set, because SeekBar clamps
                // progress to its current max.
                refreshDownloadProgress(uri);

                updateGotoVisibility();
                updateCacheMenuItems();
                // Runs last so the live service state overrides the cache status shown above.
                syncPlaybackState();

                // Track the selection of specific item of audio
                // One analytics event is sent per track shown, including each reload of the same
                // index.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Acts only when the service is on the displayed track. The cache status is set to PAUSED
     * before the PAUSE intent is sent to the service.
     */
    private void pausePlayback() {
        if (audioService == null) {
            return;
        }

        boolean isPlaylistSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isSameAudioItem = isPlaylistSame && audioService.trackIndex == trackIndex;
        if (!isSameAudioItem) {
            return;
        }

        // Pause Playback
        if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
        }

        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }

    /**
     * Does nothing without a cache service, so the status text keeps its previous value.
     */
    private void refreshCacheStatus(String uri)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            showCacheStatus(status);
        }
    }

    /**
     * Restores the saved playback position in milliseconds onto the seek bar, not download
     * progress. Zero or no saved value resets the bar to the start.
     */
    private void refreshDownloadProgress(String uri)
    {
        if (audioCacheService != null)
        {
            int position = audioCacheService.getProgress(uri);
            if (position > 0)
            {
                // Set the seek bar position based on the saved progress
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else
            {
                resetSeekBar();
            }
        }
    }

    /**
     * The time text resets to 0:00 even when the seek bar is missing.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        // Without a time view the text is dropped; setCurrentTime looks the view up once and then
        // caches it.
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String value)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(value);
        }
    }

    private void showStatusText(String value)
    {
        if (statusView == null)
        {
            statusView = findViewById(R.id.status_text);
        }

        if (statusView != null)
        {
            statusView.setText(value);
        }
    }

    /**
     * Does nothing without a playlist or a valid index. Assets, local files and live streams play
     * at once. Downloadable items then play from a local copy, stream in STREAM mode, or otherwise
     * start a download. Each play path sends the current seek position as SEEK_TO and saves it in
     * the cache first.
     */
    private void startPlayback(PlayMode playMode)
    {
        if (playlist == null || (!playlist.isValidIndex(trackIndex)))
        {
            return;
        }

        // Every play hands this playlist to the service and turns on autoplay, replacing any
        // playlist another screen had set.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
        {
            return;
        }

        // These kinds play directly with no cache involvement. Their status is always shown as
        // PLAYING.
        if (item.isAsset() || item.isLocalFile() || item.isLiveStream())
        {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            int seekTo = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);

            if (audioCacheService != null)
            {
                audioCacheService.setProgress(item.uri, seekTo);
            }

            showCacheStatus(CacheItem.CacheStatus.PLAYING);

            startAudioService(intent);
            return;
        }

        // Any remaining item that is not downloadable is not played.
        if (item.isLiveStream() || !item.isDownloadable())
        {
            // Nothing to do for external or non-downloadable items
            return;
        }

        if (audioCacheService != null)
        {
            // Use existing local media file
            if (audioCacheService.hasLocalFile(item.uri))
            {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                int seekTo = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(item.uri, seekTo);

                CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                if (audioService != null)
                {
                    boolean isCurrentTrack = isCurrentTrack(audioService.getCurrentItem().uri);
                    if (isCurrentTrack && audioService.isStreaming())
                    {
                        status = CacheItem.CacheStatus.STREAMING;
                    }
                }
                showCacheStatus(status);

                startAudioService(intent);
                return;
            }

            // Stream file
            if (playMode == PlayMode.STREAM)
            {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                int seekTo = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(item.uri, seekTo);

                CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                if (audioService != null)
                {
                    boolean isCurrentTrack = isCurrentTrack(audioService.getCurrentItem().uri);
                    if (isCurrentTrack && audioService.isPlayingLocalFile())
                    {
                        status = CacheItem.CacheStatus.PLAYING;
                    }
                }
                showCacheStatus(status);

                startAudioService(intent);
                return;
            }

            // Download mode continues only when the status allows a download, the uri is non-empty
            // and external storage is available. Each refusal either returns quietly or shows a
            // toast.
            if (!canStartDownload(item.uri))
            {
                // Can not start downloading
                return;
            }

            String uri = item.uri;
            if (uri == null || uri.length() <= 0)
            {
                return;
            }

            if (!StorageUtils.isExternalStorageAvailable())
            {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                return;
            }

            // Start Download
            audioCacheService.setProgress(item.uri, getSeekPosition());
            // The resume position is saved first. true is passed where the plain download menu
            // action passes false.
            boolean result = audioCacheService.startDownload(uri, true);
            if (!result)
            {
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Starts the service and binds it if not yet bound, in which case the connection callback
     * refreshes the seek bar. When it is already bound, the bar refreshes here.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);

        if (!audioServiceBound)
        {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * STOPPED and READY clear the status text. Every other status shows its label.
     */
    private void showCacheStatus(CacheItem.CacheStatus status)
    {
        if (statusView == null)
        {
            statusView = findViewById(R.id.status_text);
        }

        if (statusView != null)
        {
            boolean isEmpty = status == CacheItem.CacheStatus.STOPPED ||
                    status == CacheItem.CacheStatus.READY;

            if (isEmpty)
            {
                statusView.setText("");
            }
            else
            {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling but reads the state from the bound service, so a freshly
     * loaded track matches current playback without waiting for a broadcast. It returns early with
     * no service bound.
     */
    private void syncPlaybackState()
    {
        if (audioService == null)
        {
            return;
        }

        boolean isPlaying = audioService.isPlaying();

        updatePlayPauseButtons(isPlaying);

        AudioService.PlaybackState state = audioService.getState();

        CacheItem.CacheStatus status;

        if (state == AudioService.PlaybackState.Playing)
        {
            updateSeekBar();
            stopBlink();
            String uri = getCurrentUri();
            status = resolveStatus(uri, CacheItem.CacheStatus.PLAYING);
            showCacheStatus(status);
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            startBlink();
            status = CacheItem.CacheStatus.PAUSED;
            showCacheStatus(status);
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
            resetSeekBar();
            stopBlink();
            String uri = getCurrentUri();
            status = resolveStatus(uri, CacheItem.CacheStatus.STOPPED);
            showCacheStatus(status);
        }
        else if (state == AudioService.PlaybackState.Preparing)
        {
            stopBlink();

            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    // Show buffering only when the file is not stored locally
                    if (item.isDownloadable())
                    {
                        if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))
                        {
                            showStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only after the time view has been looked up. It always leaves the label visible so a
     * stopped blink never hides the time.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only starts the timer; each tick below flips the label's visibility.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Each tick applies timeVisible and then flips it. Starting from false, the first tick hides
     * the label and the next shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Exactly one of play or pause is shown. The buttons area click is switched to the matching
     * listener so tapping it does the same thing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Recomputes the three cache items and invalidates the menu only when a visibility actually
     * changes. Unlike onPrepareOptionsMenu, cancel here follows isDownloading and the enable flag
     * is not consulted.
     */
    private void updateCacheMenuItems()
    {
        boolean invalidateRequired = false;

        if (audioCacheService != null && playlist != null)
        {
            String uri = getCurrentUri();
            boolean isDownloadable = false;

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable())
            {
                // Uri is downloadable and not stored locally
                isDownloadable = !audioCacheService.hasLocalFile(uri);
            }

            if (downloadMenuItem != null)
            {
                boolean isVisible = downloadMenuItem.isVisible();
                boolean shouldBeVisible = isDownloadable && canStartDownload(uri);
                if (isVisible != shouldBeVisible)
                {
                    downloadMenuItem.setVisible(shouldBeVisible);
                    invalidateRequired = true;
                }
            }
            if (cancelDownloadMenuItem != null)
            {
                boolean isVisible = cancelDownloadMenuItem.isVisible();
                boolean shouldBeVisible = isDownloadable && isDownloading(uri);
                if (isVisible != shouldBeVisible)
                {
                    cancelDownloadMenuItem.setVisible(shouldBeVisible);
                    invalidateRequired = true;
                }
            }
            if (deleteMenuItem != null)
            {
                boolean isVisible = deleteMenuItem.isVisible();
                boolean shouldBeVisible = item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUri());
                if (isVisible != shouldBeVisible)
                {
                    deleteMenuItem.setVisible(shouldBeVisible);
                    invalidateRequired = true;
                }
            }
        }
        else
        {
            if (downloadMenuItem != null && downloadMenuItem.isVisible())
            {
                downloadMenuItem.setVisible(false);
                invalidateRequired = true;
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible())
            {
                cancelDownloadMenuItem.setVisible(false);
                invalidateRequired = true;
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible())
            {
                deleteMenuItem.setVisible(false);
                invalidateRequired = true;
            }
        }

        if (invalidateRequired)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Go-to should show only when the service plays this playlist on a different track than the
     * one displayed. The menu is invalidated only on a change.
     */
    private void updateGotoVisibility()
    {
        if (goToMenuItem != null)
        {
            boolean isVisible = goToMenuItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isOnCurrentTrack();

            if (isVisible != shouldBeVisible)
            {
                goToMenuItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Always looks the seek bar up again, then needs a bound service. If the service is prepared
     * on this track, live duration and position are used and polling starts while playing.
     * Otherwise the cache's saved position is shown. Each call attaches a new change listener and
     * resets the play and pause buttons.
     */
    private void updateSeekBar()
    {
        // Set the seek bar position based on media player
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null)
        {
            return;
        }

        if (audioService == null)
        {
            return;
        }

        boolean isAudioItemPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

        // For example, a prepared service on this track at 61000 of 1800000 sets that max and
        // progress.
        if (audioService.isPrepared() && isAudioItemPlaying)
        {
            seekBar.setMax(audioService.getDuration());

            int position = audioService.getPosition();
            if (position > 0)
            {
                seekBar.setProgress(position);

                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(0);

                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0)
            {
                setTotalTime(TimeFormatter.format(duration));
            }
            else
            {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying())
            {
                // Starts the one-second polling that positionUpdater then keeps going by reposting
                // itself.
                seekBar.postDelayed(positionUpdater, 1000);
            }
        }
        else
        {
            AudioItem item = null;
            if (playlist != null)
            {
                item = playlist.getItem(trackIndex);
            }

            if (audioCacheService != null && item != null)
            {
                int position = audioCacheService.getProgress(item.uri);
                if (position > 0)
                {
                    // Maintain saved progress position
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);

                    setCurrentTime("0:00");
                }
            }
            else
            {
                // With no cache or item the bar resets, but the time text is left as it was.
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags are acted on, so the programmatic setProgress calls here do not
                // feed back into the service.
                if (fromUser)
                {
                    if (audioService != null)
                    {
                        boolean playingThisTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

                        // A drag seeks the service only when it is on this track. Otherwise the
                        // position is just saved, and startPlayback later resumes from it through
                        // getSeekPosition.
                        if (playingThisTrack)
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        boolean isPlaying = audioService.isPlaying();
        // Pause shows only when the service is actually playing this track.
        updatePlayPauseButtons(isPlaying && isAudioItemPlaying);
    }

    /**
     * Polls the service once a second while it is playing this playlist and track. A pause or stop
     * ends the chain because the runnable is not reposted. The bar moves only when the service is
     * on the displayed track.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Set the seek bar based on audioService position
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean isAudioItemPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

                if (isAudioItemPlaying)
                {
                    int position = audioService.getPosition();
                    // Positions of zero or less reset the bar and show 0:00.
                    if (position > 0)
                    {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };
}
