/*
 * Shows one episode of the current podcast playlist: its title, its position in the list, a
 * relative date, the description and the saved playback position. It plays the episode and manages
 * its cached download through two bound services, AudioService and AudioCacheService. onStart
 * loads the playlist from Podcast24889_PlaylistManager, binds both services and registers three
 * local broadcast receivers. onStop asks for a cache save, unbinds the services and unregisters
 * the receivers, so the service fields are null outside the started period. The shown episode is
 * held as trackIndex into the playlist, and most checks are derived from it and from the service's
 * playlist. User actions call a bound service directly or send a started-service intent when
 * unbound, and service broadcasts bring the views back in step.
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

import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

/**
 * Podcast Episode - Shows a single episode and its description, and allows
 * for playing it and downloading it to the cache.
 */
public class Podcast24889_Episode extends AndromoActivity
{
    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Ids 11 to 19 identify the context menu entries added in onCreateContextMenu and matched in
     * onContextItemSelected; any other id is passed on to the superclass.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    // Resource index
    int podcastId = -1;
    /**
     * Index of the shown episode in playlist, with -1 meaning nothing is shown. showTrack sets it
     * only for an index that has an item. onSaveInstanceState saves it under the key Track.
     * getCurrentFile, isCurrentTrack, isCurrentTrackPlaying and the seek bar code all compare
     * against it.
     */
    private int trackIndex=-1;
    // Menu items
    private MenuItem gotoCurrentItem;
    /**
     * These are captured from the inflated options menu in onCreateOptionsMenu and stay null until
     * then, so every visibility update checks them for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    // Seek bar
    private SeekBar seekBar;
    /**
     * These views are looked up by id on first use and then cached. onStop clears statusText and
     * seekBar so they are looked up again after a restart.
     */
    private TextView statusText;
    private ProgressBar downloadProgressBar;
    private TextView timeTotal, timeCurrent;
    // Playback controls
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    // Share button appearance
    private boolean showShareItem = true;
    // Theme colors
    private int layoutColor;
    /**
     * Starting tint. applyTintColor replaces it, but when asked for the theme color and no toolbar
     * theme resolves, this value stays in use.
     */
    private int tintColor = -536870913;
    // Play mode
    private PlayMode playMode = PlayMode.STREAM;
    // Blinking animation
    private boolean blinkVisible;
    // Data
    private Playlist playlist;
    /**
     * Each flag is set when a bind call is issued, so onStart does not start a second bind while
     * the first connection is still pending. onStop clears them together with the bound flags.
     */
    private boolean audioBindRequested;
    private boolean cacheBindRequested;
    // Services
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * Both service references are null until their connection arrives and again after onStop or a
     * disconnect, so every use is preceded by a null check or by a helper that includes one.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Obtained in onCreate. All three receivers are registered and unregistered through this
     * manager, so they only see broadcasts sent through LocalBroadcastManager inside the app's
     * process.
     */
    private LocalBroadcastManager localBroadcastManager;
    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    // Download menu items enabled
    private static boolean downloadsEnabled = true;
    /**
     * Access checker
     */
    private static AndromoActivity.AdGate accessChecker = new AdGate();
    // Handler for timing operations
    private final Handler handler = new Handler();

    /**
     * One instance of each listener is reused. setPlayPauseVisible switches the buttons container
     * between the two depending on whether playback is running.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();

    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Callback on service connection
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service from the binder's reference and reconciles playlists. An empty service
        // playlist is replaced by this one, and an equal one replaces the local copy so current
        // track information is shared. A different one is replaced only when the service is not
        // preparing, playing or paused. With no local playlist, the service's playlist is adopted
        // only if it belongs to player type 2 and to this activity.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceRef.get();
            // The reference can already be cleared; returning before serviceBound is set leaves
            // the activity treating the audio service as unbound.
            if (audioService == null) return;
            serviceBound = true;
            // The seek bar is set up before the playlist reconciliation, so position and duration
            // come from whatever track the service currently has.
            setupSeekBar();

            if (playlist != null)
            {
                // playlist != null but audioService.playlist == null: there is no playlist yet, set audioService playlist
                // playlists are not the same, set specified playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts like a missing one, so this playlist is handed
                // over and marked as type 2 playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // Player type 2 marks playback started from podcast episode screens.
                    // STATE_CHANGED handling and the no-playlist branch below compare against this
                    // value.
                    audioService.playerType=2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Playlists are the same, use audioService.playlist to allow for current track information to be synchronized
                    playlist = servicePlaylist;
                }
                else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                         servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                         servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
                {
                    // Playback not in progress - give this playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType=2;
                }

                // Goto-current and the download items depend on which playlist was just chosen, so
                // the options menu is rebuilt.
                supportInvalidateOptionsMenu();
                // Stop blinking if the shown track is the paused one
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == AudioService.PlaybackState.Paused)
                {
					// Current item has been previously loaded
					AudioItem current = playlist.getCurrentItem();
					// Blinking stops only when the service's loaded item matches the playlist's
					// current item, so a paused state that belongs to another item keeps the time
					// display blinking.
					if (current != null && current.isSameAs(audioService.getCurrentItem()))
					{
						// Loaded item is the same as current item
						stopBlinking();
					}
	            }
            }
            else
            {
                // Playlist is null - get from service
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without a local playlist, a non-empty service playlist is a candidate to adopt,
                // for example after the activity was recreated while the episode kept playing.
                if (servicePlaylist != null && servicePlaylist.size() > 0)
                {
                    if (audioService.getPlayerType() == 2)
                    {
                        String activity = getClass().getName();
                        // Ownership is accepted when the stored class name equals this class name,
                        // or when the stored owner name appears inside it. For example, an owner
                        // name of Podcast24889 is contained in the Podcast24889_Episode class
                        // name.
                        if (activity.equals(servicePlaylist.activityClassName) ||
                            activity.contains(servicePlaylist.ownerName))
                        {
                            // Activity is the same as activity that created this playlist - set playlist
                            playlist = servicePlaylist;
                            // showTrack fills all views for the service's current track and brings
                            // the buttons and seek bar in line with the playback state.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Called when the service connection is lost. With audioService null, every helper treats
        // playback as not belonging to the shown track.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            // cacheBound is set even when the service reference is gone, so onStop still unbinds
            // this connection.
            cacheBound = true;

            // The shared audio_cache.dat index is selected and this podcast's own index is merged
            // into it. onStart repeats the same two calls when the service is already bound, so
            // both paths end with the same cache selection.
            if (audioCacheService != null)
            {
                // Select caches to work with
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24889_cache.dat");

                // Establish current state
                if (playlist != null)
                {
                    // The shown track's status and stored position can only be read once the cache
                    // service exists, so they are refreshed here.
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        // show cache status of loaded track
                        updateCacheStatus(track.uri);
                        // show position of loaded track, only if not currently playing/paused
                        boolean currentlyPlaying = audioService != null && isCurrentTrackPlaying();
                        // While the audio service is on this track, setupSeekBar shows the live
                        // position; the stored cache position is applied only otherwise, so it
                        // does not overwrite live progress.
                        if (!currentlyPlaying)
                        {
                            // Show progress of requested track
                            updateDownloadProgress(track.uri);
                        }
                    }

                    // Download, cancel and delete visibility needs the cache service, so it is
                    // computed now that the service is connected.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Plays with the mode read from PodcastPreferences in onStart, then logs a Play analytics
     * event.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            playEpisode(playMode);
            // Track event
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24889");
        }
    }

    /**
     * Does nothing unless the service holds this playlist and is on the shown index; see
     * pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Class for receiving status updates from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * STATE_CHANGED updates the screen only when the broadcast is for player type 2, carries
         * an item, and the playlist's current index and item match the shown track; otherwise the
         * screen shows idle. POSITION_CHANGED moves the seek bar and stores the position for the
         * shown file. TRACK_CHANGED switches to the service's new track. ERROR shows the error
         * status.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                // Get state and and current item
                String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                // A missing player type reads as 0, which fails the type 2 test below and resets
                // the screen to idle.
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // Any mismatch means the service is busy with something other than this episode,
                // so the screen shows a seek bar at 0:00, the play button and a blinking time.
                if (playerType != 2 || playlist == null ||
                    currentItem == null || playlist.getCurrentIndex() != trackIndex ||
                    !currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // Update UI
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    startBlinking();
                }
                else
                {
                    // Update UI
                    setPlayPauseVisible(AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing);
                    CacheStatus newStatus = null;
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
                    {
                        // Show as playing
                        setupSeekBar();
                        startBlinking();
                        // The cache status takes precedence, so a file the cache reports as
                        // STREAMING or DOWNLOADED shows that label. PLAYING is used only when the
                        // cache reports NONE or is unbound.
                        newStatus = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
                    }
                    else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Paused)
                    {
                        // Show as paused
                        stopBlinking();
                        // Paused is shown as is, without consulting the cache, and the time stops
                        // blinking.
                        newStatus = CacheStatus.PAUSED;
                    }
                    else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Stopped)
                    {
                        // Reset seek bar
                        resetSeekBar();
                        // Stopped returns the bar to 0:00 and shows the cache status, falling back
                        // to STOPPED, which updateStatusText displays as empty text.
                        startBlinking();
                        newStatus = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
                    }
                    else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Preparing)
                    {
                        // Use blinking to show preparing status
                        startBlinking();

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            // Only a downloadable track without a local copy gets the buffering
                            // message; a cached or non-downloadable track keeps its previous
                            // status text.
                            if (item != null && item.isDownloadable())
                            {
                                boolean isCached = (audioCacheService == null) ? false : audioCacheService.hasLocalFile(item.uri);
                                if (!isCached)
                                {
                                    // Preparing to stream a non-cached file, show buffering status
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Preparing leaves newStatus null, so the buffering message written above is
                    // not replaced by a status label.
                    if (newStatus != null)
                    {
                        updateStatusText(newStatus);
                    }
                    // Only the Playing state refreshes the goto-current menu item here.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoItem();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions are matched by file uri rather than by index, so ticks for any other
                // episode are ignored.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentFile(uri))
                {
                    // The position uses the seek bar's units, which showTrack sets up as the
                    // duration in seconds times 1000. A missing extra reads as 0.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        // Update display
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    // Each tick is also stored in the cache, which is how updateDownloadProgress
                    // and setupSeekBar later restore the episode's position.
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(uri, position);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
                int track = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // The track switches only when the service holds this same playlist and reports a
                // different index. A missing index reads as -1, and showTrack ignores it because
                // no item exists there.
                if (isPlaylistLoaded() && track != trackIndex)
                {
                    // Show requested track
                    showTrack(track);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                // Audio errors are not filtered by file; any ERROR broadcast shows the error
                // status while the audio service is bound.
                if (audioService != null)
                {
                    updateStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Class for receiving status updates from FileDownloaderService
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Reflects FileDownloader progress, cancellation and errors in the status text, the
         * download bar and the menu items. Only broadcasts whose FROM_URI equals the shown file
         * are used.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Get track uri that is in progress
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // An empty or missing uri is skipped before the comparison, so a download without
                // a source uri never changes this screen.
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentFile()))
                    {
                        // Show progress on download
                        long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long length = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                        // With a known total size, both a text and the bar are updated. With a
                        // length of 0 or less, only a growing byte count is shown and the bar is
                        // left as it was.
                        if (length > 0)
                        {
                            // Show progress of total size
                            String message = TimeFormatter.formatProgress(
                                    context,
                                    progress,
                                    length,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(message);
                            // Update UI
                            int intProgress=TimeFormatter.toProgressUnits(progress);
                            int intLength=TimeFormatter.toProgressUnits(length);
                            ProgressBar bar = downloadProgressBar;
                            if (bar == null)
                            {
                                bar = (ProgressBar)findViewById(R.id.download_progress);
                                downloadProgressBar = bar;
                            }

                            if (bar != null)
                            {
                                bar.setMax(intLength);
                                bar.setProgress(intProgress);
                                // The bar hides once progress reaches the total. For example, 500
                                // of 500 units gives GONE, while 250 of 500 stays VISIBLE.
                                bar.setVisibility(intProgress < intLength ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            // Total size is unknown - show a string of the progress that is continuously updated
                            String message = TimeFormatter.formatProgress(
                                    context,
                                    progress,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(message);
                        }

	                    // Called on every tick; updateCacheMenuItems invalidates the menu only
	                    // when some visibility actually changes, so frequent ticks do not rebuild
	                    // it each time.
	                    updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Get track uri that is in progress
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentFile()))
                    {
                        // A cancelled download resets the status text, hides the bar and
                        // recomputes the menu items.
                        updateStatusText(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Get track uri that is in progress
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentFile()))
                    {
                        // A non-empty error message is shown through the error_message string;
                        // without one, the generic ERROR label is used.
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            updateStatusText(CacheStatus.ERROR);
                        }
	                    hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Class for receiving status updates from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles cache index loads and per-file cache events for the shown file: downloading,
         * downloaded or already cached, deleted, cancelled, error and status change. It updates
         * the status text, the progress bar and the menu items, and writes the status back to the
         * cache after a download.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null)
                {
                    // Only loads of the two index files selected in cacheConnection and onStart
                    // affect this screen.
                    if (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast24889_cache.dat"))
                    {
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // Get track uri that is in progress
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentFile()))
                    {
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Get track uri that was downloaded
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the file is now
                    // local.
                    if (uri.equals(getCurrentFile()))
                    {
                        // The bar is hidden, menu visibility is recomputed against the new local
                        // copy, and the DOWNLOADED label is shown.
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        updateStatusText(CacheStatus.DOWNLOADED);
                        // Store status, with the playback position if known
                        if (audioCacheService != null && playlist != null)
                        {
                            // -1 marks an unknown position while the audio service is not on this track. In
                            // that case only the status is stored.
                            int position = (isCurrentTrackPlaying()) ? audioService.getPosition() : -1;
                            // For example, with the service playing this track at position 90000,
                            // both 90000 and DOWNLOADED are stored; with the service elsewhere,
                            // only the status is written.
                            if (position != -1)
                            {
                                audioCacheService.setProgressWithStatus(uri, position, CacheStatus.DOWNLOADED);
                            }
                            else
                            {
                                audioCacheService.setStatus(uri, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                // Get track uri that was deleted
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    // A deletion shows a temporary message, and a Runnable restores a state-based
                    // status afterwards.
                    if (uri.equals(getCurrentFile()))
                    {
	                    // Update ui to show file deleted
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // After 4500 ms the Runnable below replaces the deleted message with a
                        // status derived from the state at that moment.
                        if (handler != null)
                        {
                            // Return ui to previous state after a small delay
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Order of precedence: playing, then paused, then the cache
                                    // status of the shown file. The playing and paused checks ask
                                    // the service as a whole and do not check which track it is
                                    // on.
                                    boolean isPlaying, isPaused;
                                    if (audioService != null)
                                    {
                                        // Check if current file is playing or paused
                                        isPlaying = audioService.isPlaying();
                                        if (isPlaying)
                                        {
                                            updateStatusText(CacheStatus.PLAYING);
                                        }
                                        else
                                        {
                                            isPaused = audioService.isPaused();
                                            if (isPaused)
                                            {
                                                updateStatusText(CacheStatus.PAUSED);
                                            }
                                            else
                                            {
                                                // Update status based on cache status
                                                if (audioCacheService != null)
                                                {
                                                    updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Not playing, update status to current file status
                                        if (audioCacheService != null)
                                        {
                                            updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                     }
                                    // Menu items are recomputed after the delay as well, using the
                                    // cache state at that time.
                                    updateCacheMenuItems();
                                }
                            }, 4500); // Show message for short period and return ui to current state
                        }

                        // Show toast as well
                        Toast.makeText(Podcast24889_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Get track uri that was cancelled
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    // A cancelled cache download updates only the status label and the menu items.
                    if (uri.equals(getCurrentFile()))
                    {
                        updateStatusText(CacheStatus.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                // Get track uri that failed
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentFile()))
                    {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            updateStatusText(CacheStatus.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Status changes carry the uri in FILE rather than FROM_URI.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentFile()))
                    {   // Status changed for the current track
                        String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (status != null)
                        {
                            // CacheStatus.valueOf throws IllegalArgumentException for a name that
                            // is not a constant; a null status has already been skipped.
                            CacheStatus cs = CacheStatus.valueOf(status);
                            updateStatusText(cs);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    //*****************************************************************************************
    // AndromoActivity methods
    //*****************************************************************************************

    @Override
    protected final void applyThemeColors(int layout, int tint)
    {
        // A layout color of -1 keeps the current backgrounds of the controls and header. The tint
        // is always passed on, where -1 means take it from the toolbar theme.
        if (layout != -1)
        {
            layoutColor = layout;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(layoutColor);
            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null) header.setBackgroundColor(layoutColor);
        }
        applyTintColor(tint);
    }

    @Override
    protected final boolean isHomeActivity()
    {
        // Reports this screen to the AndromoActivity base class as a home activity.
        return true;
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24889_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Whether ads show is left to the shared AdGate instance, queried with this activity and
        // the argument none.
        return accessChecker.isAllowed(this, "none");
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
        // The banner goes into the contentAdLayout container; onCreate also loads a banner into
        // the same container directly.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Applies the tint color to the controls and texts; -1 takes the color from the toolbar theme
     */
    private void applyTintColor(int color)
    {
        // For example, onCreate calls this with -1: the toolbar_theme attribute is resolved, and
        // if it names a theme, that theme's text color becomes tintColor. If it resolves to 0,
        // tintColor keeps its value. Any other argument is used as it is.
        if (color == -1)
        {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                tintColor = color;
            }
        }
        else
        {
            tintColor = color;
        }

        // SRC_IN paints the tint only where the icon has pixels, so play and pause keep their
        // shape and take the new color.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // The text views are found by id on each call, independent of the lazily cached fields, so
        // tinting works before those fields are set.
        TextView view = (TextView)findViewById(R.id.time_current);
        if (view != null) view.setTextColor(tintColor);
        view = (TextView)findViewById(R.id.status_text);
        if (view != null) view.setTextColor(tintColor);
        view = (TextView)findViewById(R.id.time_total);
        if (view != null) view.setTextColor(tintColor);
        view = (TextView)findViewById(R.id.track_text);
        if (view != null) view.setTextColor(tintColor);
        view = (TextView)findViewById(R.id.date_text);
        if (view != null) view.setTextColor(tintColor);
    }

    /**
     * Makes track the shown episode and fills the views from its AudioItem. It then refreshes the
     * cache status, the download bar, the duration, the stored position, the menu items and the
     * playback state, and logs an analytics event. An index with no item, including -1, leaves
     * trackIndex and all views unchanged.
     */
    private void showTrack(int track)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(track);
            if (item != null)
            {
                // trackIndex changes before any helper runs, because getCurrentFile,
                // updateCacheMenuItems and syncPlaybackState all read it.
                trackIndex = track;
                // Get data
                String title = item.title;
                String description = item.description;
                String pubDate = item.date;
                int durationSeconds = item.duration;
                // A parseable date becomes a relative phrase against the current time, with minute
                // resolution and abbreviated month and relative words. An unparseable date is
                // shown as its raw text.
                if (pubDate != null && pubDate.length() > 0)
                {
                    Date date = null;
                    date = DateParser.parse(pubDate);
                    Date currDate = new Date();
                    if (date != null)
                        pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    else
                        pubDate = item.date;
                }
                // Populate UI
                TextView view = null;
                view = (TextView)findViewById(R.id.title_text);
                if (view != null) view.setText(title);
                view = (TextView)findViewById(R.id.track_text);
                // The label is 1-based: trackIndex 0 in a playlist of 12 items shows as 1 of 12
                // through the x_of_y string.
                if (trackIndex != -1 && playlist != null)
                {
                    // Show current track
                    String trackStatus = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (view != null)
                    {
                        view.setText(trackStatus);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide text view
                    if (view != null) view.setVisibility(View.GONE);
                }

                view = (TextView)findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0)
                {
                    if (view != null)
                    {
                        view.setText(pubDate);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide text view
                    if (view != null) view.setVisibility(View.GONE);
                }

                view = (TextView)findViewById(R.id.description_text);
                // A null description shows the no_description text, while an empty one is shown as
                // empty.
                if (view != null) view.setText(description == null ? getString(R.string.no_description) : description);

                TextView heading = null;
                View line = null;
                heading = (TextView)findViewById(R.id.artist_heading);
                line = findViewById(R.id.artist_line);
                final String artist = "";
                if (artist.length() > 0)
                {
                    // Set artist
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    view = (TextView)findViewById(R.id.artist_text);
                    if (view != null)
                    {
                        view.setText(artist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide text view
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    view = (TextView)findViewById(R.id.artist_text);
                    if (view != null) view.setVisibility(View.GONE);
                }

                // Set cache status
                updateCacheStatus(item.uri);
                // Set download progress
                if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING)
                {
	                hideDownloadProgress();
                }
                // Set duration
                if (durationSeconds > 0)
                {
                    setTotalTime(TimeFormatter.formatSeconds(durationSeconds));
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(durationSeconds * 1000);
                    }
                }
                // Only a stored position above 0 is written to the seek bar; 0 or less resets it.
                updateDownloadProgress(item.uri);
                // Update UI
                updateGotoItem();
                updateCacheMenuItems();
                syncPlaybackState();
                // Track event
                // podcastId comes from onCreate; the event category includes its source name.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    //*****************************************************************************************
    // Playback methods
    //*****************************************************************************************

    /**
     * Starts the audio service with the given intent and binds to it if not bound yet
     */
    private void startAndBindAudioService(Intent intent)
    {
        // startService comes first, so the service also runs as a started service and outlives the
        // binding that onStop releases.
        startService(intent);
        // When unbound, the bind is issued and onServiceConnected later sets up the seek bar; when
        // already bound, the seek bar is refreshed at once.
        if (!serviceBound)
        {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        setupSeekBar();
    }

    /**
     * Plays the shown track, from the cache, by streaming it or by downloading it first
     */
    private void playEpisode(PlayMode mode)
    {
        // Plays the shown track. Local files and assets play directly. Remote, downloadable,
        // non-live items go through the cache service: a cached copy plays, STREAM mode streams,
        // and any other mode downloads first with playback requested, if the status allows it.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            // The service receives this playlist, player type 2 and autoplay before any PLAY
            // intent is sent, so the TRACK_INDEX extra refers to this playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item == null) return;

            // Anything that is neither a local file nor an asset is treated as remote and needs
            // the cache checks below.
            if (!item.isLocalFile() && !item.isAsset())
            {
                if (!item.isLiveStream() && item.isDownloadable())
                {
                    if (audioCacheService != null)
                    {
                        // A local copy takes precedence over the play mode, so a downloaded
                        // episode plays from storage even in STREAM mode.
                        if (audioCacheService.hasLocalFile(item.uri))
                        {
                            // Play cached file
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            // The seek bar position is the resume point: whatever
                            // updateDownloadProgress restored or the user dragged to is sent as
                            // SEEK_TO and also stored in the cache.
                            int position = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.uri, position);
                            // The status shows STREAMING only when the service is already on this
                            // file and streaming it; otherwise it shows PLAYING.
                            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                    ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                            startAndBindAudioService(intent);
                            return;
                        }

                        // In STREAM mode an uncached file plays from its remote uri through the
                        // same PLAY intent.
                        if (mode == PlayMode.STREAM)
                        {
                            // Stream file
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.uri, position);
                            // This mirrors the cached case: PLAYING when the service already plays
                            // this file from local storage, STREAMING otherwise.
                            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                                    ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                            startAndBindAudioService(intent);
                            return;
                        }

                        // Other modes download first. isDownloadableStatus is false for QUEUED,
                        // DOWNLOADING, DOWNLOADED and PLAYING, so a second tap while a download is
                        // queued or running does nothing.
                        if (isDownloadableStatus(item.uri))
                        {
                            // Download file and play it
                            String uri = item.uri;
                            if (uri != null && uri.length() > 0)
                            {
                                if (StorageUtils.isExternalStorageAvailable())
                                {
                                    audioCacheService.setProgress(item.uri, getSeekPosition());
                                    // The position is stored before the download is requested.
                                    // startDownload is called with true here, and with false by
                                    // the plain download actions in both menus. A false return
                                    // shows an error toast.
                                    if (!audioCacheService.startDownload(uri, true))
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                    }
                    else
                    {
                        // A remote downloadable item cannot start at all until the cache service
                        // is bound, since streaming is also reached only through this branch.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            {
                // Play file directly
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int position = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                // Local and asset items do not need the cache service; their position is stored
                // only when it happens to be bound.
                if (audioCacheService != null)
                {
                    audioCacheService.setProgress(item.uri, position);
                }
                // Direct playback always shows PLAYING before the intent is sent.
                updateStatusText(CacheStatus.PLAYING);
                startAndBindAudioService(intent);
            }
        }
    }

    /**
     * Pauses playback if the shown track is the one being played
     */
    private void pausePlayback()
    {
        // Acts only when the service holds this playlist and is on the shown index; it does not
        // check whether playback is actually running.
        if (isCurrentTrackPlaying())
        {
            if (audioCacheService != null)
            {
                // The cache status becomes PAUSED before the PAUSE intent is started.
                audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
            }
            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }

    //*****************************************************************************************
    // Menu & Context Menu methods
    //*****************************************************************************************

    private static void addMenuItem(ContextMenu menu, int id, int titleRes)
    {
        // Adds an item only if the menu does not already contain that id, so each id appears at
        // most once. All items use group 0 and order 0.
        if (menu.findItem(id) == null)
        {
            menu.add(0, id, 0, titleRes);
        }
    }

    /**
     * Builds the long-press menu for the play, pause and buttons views. Nothing beyond the header
     * is added unless both the cache service and the playlist exist. A downloadable item without a
     * local copy gets download, cancel, stream, pause and stop choices by status; other items get
     * play, pause and stop by playback state. Rewind and delete depend on the seek position and on
     * a local copy.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentFile()))
            {
                // Download choices appear only while downloads are enabled and the status allows a
                // new download; see isDownloadableStatus.
                if (downloadsEnabled && isDownloadableStatus(getCurrentFile()))
                {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                // Cancel is offered for both QUEUED and DOWNLOADING.
                if (isQueuedOrDownloading(getCurrentFile()))
                {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered only if the file is not already in use
                String uri = getCurrentFile();
                CacheStatus status;
                // Stream is hidden while the cache status is STREAMING, DOWNLOADING, DOWNLOADED,
                // PLAYING or PAUSED. For example, NONE, QUEUED or CANCELLED still offer it.
                boolean canStream = audioCacheService != null
                        && (status = audioCacheService.getStatus(uri)) != CacheStatus.STREAMING
                        && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
                        && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
                if (canStream)
                {
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }
                // Pause needs the service on this track and actually playing; stop also accepts a
                // paused state.
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null)
            {
                // With no audio service, isCurrentTrackPlaying is false, so the condition
                // short-circuits before audioService is dereferenced and Play is always offered.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            }
            else
            {
                // With the service bound, Play is offered unless this track is the one playing
                // right now.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered whenever the bar is past 0, which may be a stored position rather
            // than live playback.
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            // The cache service is known to be non-null here because of the outer check, and
            // delete appears only for a local copy.
            if (audioCacheService.hasLocalFile(getCurrentFile()))
            {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        // Download, cancel, pause, stop, rewind and delete return directly. Stream, play and a
        // started download-and-play break out of the switch to log the Play analytics event before
        // returning true.
        switch (item.getItemId())
        {
            case MENU_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null)
                    {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one with an equal intent, which the system would otherwise reuse.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast24889.createPlayPendingIntent(this, playlist, trackIndex, current.title, requestCode);
                        // With the cache service bound, download and autoplay are requested
                        // directly. Otherwise a DOWNLOAD intent carries FROM_URI, AUTOPLAY and the
                        // PendingIntent, and startService creates the service if needed.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, playIntent);
                            break;
                        }
                        // Trigger service to download and then play track
                        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                        break;
                    }
                }
                // Reached only when there is no playlist or no item at trackIndex; nothing is
                // started and no event is logged.
                return true;
            }
            case MENU_DOWNLOAD:
                // A plain download asks for no autoplay, either directly or through a DOWNLOAD
                // intent with AUTOPLAY false when unbound.
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFile(), false);
                    return true;
                }
                // Trigger service to start downloading track
                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case MENU_STREAM:
                // Stream always uses STREAM mode, whatever the preference says.
                playEpisode(PlayMode.STREAM);
                break;
            case MENU_PLAY:
                // Play uses the preferred mode read in onStart.
                playEpisode(playMode);
                break;
            case MENU_PAUSE:
                // pausePlayback repeats this check, so the outer test only avoids the call.
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                return true;
            case MENU_STOP:
                if (isPlaylistLoaded())
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case MENU_REWIND:
                // isPlaylistLoaded guarantees audioService is non-null. The seek to 0 applies to
                // the service's current track and stores 0 for the playlist's current item; the
                // visible bar is reset only when that track is the one shown.
                if (isPlaylistLoaded())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null)
                        {
                            audioCacheService.setProgress(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case MENU_DELETE:
                if (audioCacheService != null)
                {
                    // With the cache service bound, the item is deleted directly; otherwise a
                    // DELETE intent starts the service to do it. Either way, the DELETED broadcast
                    // updates the screen.
                    audioCacheService.deleteItem(getCurrentFile());
                    return true;
                }
                // Trigger service to delete track
                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Track event
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24889");
        return true;
    }

    /**
     * Inflates the options menu and keeps references to the goto, download, cancel and delete
     * items, so later state changes can toggle them without rebuilding the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled, the share item is pinned to the action bar with its share icon;
        // otherwise it is removed from the menu.
        if (showShareItem)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // Always show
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

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go to current
        if (gotoCurrentItem != null)
        {
            // Goto-current needs both the playlist and the service; without either it stays
            // hidden.
            if (playlist != null && audioService != null)
            {
                // Don't show goto item if there is no track playing, or if the playing track
                // is in a different playlist
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();
                // For example, with the service on track 3 of this playlist while track 5 is
                // shown, goto is visible. Showing track 3, or having no current track (-1), hides
                // it.
                gotoCurrentItem.setVisible(isSame && playlistIndex != -1 && playlistIndex != trackIndex);
            }
            else
            {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Download menu items
        if (downloadsEnabled && audioCacheService != null && playlist != null)
        {
            // Download needs a downloadable item without a local copy in a status that allows
            // downloading. Cancel needs the same item QUEUED or DOWNLOADING. Delete needs a local
            // copy.
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(filename));

            if (downloadItem != null)
            {
                downloadItem.setVisible(isDownloadable && isDownloadableStatus(filename));
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filename));
            }

            if (deleteItem != null)
            {
                // Delete is tied to the local copy alone, so it appears even when download and
                // cancel are both hidden.
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFile()));
            }
        }
        else
        {
            // If downloads are disabled, or the cache service or playlist is missing, all three
            // cache items are hidden.
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.stop:
                // STOP is sent only while the service holds this playlist.
                if (isPlaylistLoaded())
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
            {   // Set to start
                // Same rewind as in the context menu: the service and the cache go to 0 for the
                // playlist's current item, and the visible bar only if it shows that track.
                if (isPlaylistLoaded())
                {
                    audioService.seekTo(0);
                    // Locally store position of current item in cache
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null)
                        {
                            audioCacheService.setProgress(current.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.goto_current_track:
            {
                String alert = null;
                if (playlist != null)
                {
                    // Jumps to the track the playlist reports as current; -1 or a missing playlist
                    // shows a toast instead.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1)
                    {
                        // Show current track
                        showTrack(currentTrack);
                        return true;
                    }
                    else
                    {
                        alert = getString(R.string.no_current_track);
                    }
                }
                else
                {
                    alert = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, alert, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.download:
                // A plain download without autoplay, direct when bound, otherwise through a
                // DOWNLOAD intent.
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFile(), false);
                }
                else
                {
                    // Trigger service to start downloading track
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentFile());
                }
                else
                {
                    // Trigger service to delete track
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.share:
            {
                // The shared text is the episode title followed, when available, by speaker,
                // series and formatted date in parentheses, then a space and the episode uri, all
                // inside the listening_to string. For example, a speaker and a parseable date with
                // no series give Title (Speaker, date) uri.
                String title = getTitle().toString();
                if (playlist != null)
                {
                    // Get track title
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null)
                    {
                        String date;
                        title = current.title;

                        String speaker = current.artist;
                        String series = current.album;
                        date = current.date;
                        boolean hasSpeaker = (speaker != null && speaker.length() > 0);
                        boolean hasSeries = (series != null && series.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        // Add speaker, series and date to title, if available
                        if (hasSpeaker || hasSeries || hasDate)
                        {
                            // Entries are comma-separated in the fixed order speaker, series,
                            // date. An unparseable date is left out.
                            title += " (";
                            if (hasSpeaker)
                            {
                                title += speaker;
                                if (hasSeries)
                                {
                                    title += ", " + series;
                                }
                                if (hasDate)
                                {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null)
                                    {
                                        title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasSeries)
                            {
                                title += series;
                                if (hasDate)
                                {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null)
                                    {
                                        title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate)
                            {   // Date only
                                Date pubDate = DateParser.parse(date);
                                if (pubDate != null)
                                {
                                    title += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += current.uri;
                    }
                    else
                    {
                        // With a playlist but no item at trackIndex, the title becomes empty; with
                        // no playlist, the activity title is kept.
                        title = "";
                    }
                }

                // Share episode
                intent = new Intent(Intent.ACTION_SEND);
                // Plain text sent with ACTION_SEND lets any app that accepts text handle the
                // share.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            }
            case R.id.preferences:
            {
                // Launch preferences activity
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        // Only share and preferences reach this point; every other case has already returned.
        startActivity(intent);
        return true;
    }

    //*****************************************************************************************
    // Lifecycle methods
    //*****************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the views, listeners, podcast index and any saved track index. The playlist
        // field has no value yet on a fresh create, so onStart loads the playlist and shows the
        // track.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24889_activity_title);

        // Inflate playback controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The playback controls come from the episode_controls layout inflated into the stub. If
        // inflation returns null, the stub is hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id given in episode_controls instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Play, pause and the buttons container all open the same context menu on a long
            // press.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        // The container gets no click listener here; setPlayPauseVisible assigns it play or pause
        // later.
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // The index of the Podcast24889 activity in the app's activity list; here it names the
        // analytics category in showTrack.
        if (podcastId == -1)
        {
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24889");
        }

        if (savedInstanceState != null)
        {
            // Track is the key written by onSaveInstanceState; Bundle.getInt returns 0 when the
            // key is missing.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1)
        {
            Intent startIntent = getIntent();
            if (startIntent != null)
            {
                int track = startIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24889_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 takes the tint from the toolbar theme; see applyTintColor.
        applyTintColor(-1);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // TRACK_INDEX.
            setIntent(intent);
            // The playlist is replaced only when the manager has one, so a null result keeps the
            // current playlist.
            Playlist newPlaylist = Podcast24889_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                playlist = newPlaylist;
            }
            // A missing index reads as -1 and leaves the shown track unchanged.
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1)
            {
                showTrack(track);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        // Blinking is stopped before the activity is destroyed.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the track index survives recreation; the playlist is fetched again from
        // Podcast24889_PlaylistManager in onStart.
        outState.putInt("Track", trackIndex);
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
    public void onPause()
    {
        super.onPause();

    }

    @Override
    public void onStop()
    {
        // Releases what onStart acquired: a cache save is requested, both services are unbound
        // with their flags cleared so the next onStart binds again, the three receivers are
        // unregistered, and the cached seek bar and status views are dropped.
        super.onStop();
        
        // Ask AudioCacheService to save cache to storage
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Release services
        if (serviceBound)
        {
            // The audio service was only bound, or also started through startAndBindAudioService,
            // so unbinding does not by itself stop a started service.
            unbindService(audioConnection);
            serviceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        // The bind-requested flag is cleared together with cacheBound, which lets onStart bind the
        // cache service again.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Stop receiving updates
        if (audioServiceReceiver != null)
        {
            // Nulling each receiver lets onStart register a fresh one.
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

        // Clearing these makes getSeekBar, resetSeekBar and the status helpers look the views up
        // again after the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onStart()
    {
        // Loads the playlist if needed and shows the saved or requested track. It then reads the
        // play mode, binds both services, registers the receivers and sets up the seek bar. The
        // views are filled before the services connect, so they are refined again in the two
        // onServiceConnected callbacks.
        super.onStart();

        // Get playlist
        if (playlist == null)
        {
            // An existing playlist, for example one adopted from the service or set by
            // onNewIntent, is kept across restarts.
            playlist = Podcast24889_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            // A retained or restored trackIndex takes precedence over the launch intent's
            // TRACK_INDEX.
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent startIntent = getIntent();
                if (startIntent != null)
                {
                    int track = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1)
                    {
                        showTrack(track);
                    }
                }
            }
        }

        // Read on every start, so a preference changed in PodcastPreferences applies after
        // returning.
        playMode = PodcastPreferences.getPlayMode(this);

        // Connect to audio service
        if (!serviceBound && !audioBindRequested)
        {
            Intent intent;
            // The audio service is only bound here, with a START intent carrying player type 2; it
            // is started as a service only when playback begins in startAndBindAudioService.
            audioBindRequested = true;
            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to audio cache service
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound. BIND_IMPORTANT raises its importance to
            // that of this client while the client is in the foreground.
            startService(intent);
            this.bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
                                                      Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // On a start where the cache service is still bound, the same caches are selected and
            // merged as in cacheConnection.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24889_cache.dat");
        }

        // Listen for broadcast intents
        if (audioServiceReceiver == null)
        {
            // Each receiver is registered only while its field is null, and onStop resets the
            // fields, so a receiver is never registered twice.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            // An intent with no categories still matches a filter that lists CATEGORY_DEFAULT, so
            // adding it does not exclude uncategorized broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // FileDownloader broadcasts: DOWNLOADED, PROGRESS, CANCELLED and ERROR.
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
        // AudioCache broadcasts: DOWNLOADED, STATUS_CHANGE, ALREADY_IN_CACHE, DELETED, CANCELLED
        // and ERROR.
        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Set default view
        setupSeekBar();
    }

    //*****************************************************************************************
    // Lookup methods
    //*****************************************************************************************

    /**
     * Returns the uri of the track at trackIndex in the loaded playlist,
     * otherwise returns empty string.
     * @return
     */
    private String getCurrentFile()
    {
        // Receivers skip empty uris before comparing with this result, so broadcasts have no
        // effect while no track is shown.
        if (playlist != null)
        {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null)
            {
                return track.uri;
            }
        }
        return "";
    }

    private boolean isPlaylistLoaded()
    {
        // True when the bound service holds a playlist that isSamePlaylist accepts as this one.
        // Every STOP and rewind request in both menus is guarded by it.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Returns true if the shown track is the playlist's current track
     */
    private boolean isCurrentTrack()
    {
        // Uses only the playlist's current index and does not need the audio service;
        // updateGotoItem combines it with isPlaylistLoaded.
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Returns true if the selected track is the current playlist item being played/paused/loaded
     * @return
     */
    private boolean isCurrentTrackPlaying()
    {
        // Playback state is not checked: a service on the shown index of this playlist counts
        // whether it is playing, paused or stopped. Callers add isPlaying or isPaused where that
        // matters.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
    }

    private boolean isCurrentFile(String uri)
    {
        // Null and empty uris are rejected before comparing with the shown file.
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()));
    }

    private CacheStatus getCacheStatus(String uri)
    {
        // An unbound cache service reads as NONE.
        return (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
    }

    private CacheStatus resolveCacheStatus(String uri, CacheStatus defaultStatus)
    {
        // For example, a cache status of STREAMING with a default of PLAYING returns STREAMING;
        // NONE, or no cache service, returns PLAYING.
        CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
        return (status != CacheStatus.NONE) ? status : defaultStatus;
    }

    private boolean isDownloadableStatus(String uri)
    {
        // Without a cache service the answer is false, which hides the download actions. Every
        // status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a download, including
        // PAUSED and STREAMING.
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(uri);
        return (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING &&
                status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
    }

    private boolean isQueuedOrDownloading(String uri)
    {
        // Used for the cancel choice in the context menu and in onPrepareOptionsMenu.
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(uri);
        return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
    }

    private boolean isDownloading(String uri)
    {
        // Used for the cancel item in updateCacheMenuItems.
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(uri);
        return (status == CacheStatus.DOWNLOADING);
    }

    private SeekBar getSeekBar()
    {
        // Returns null when the layout has no seek bar, and callers then skip their seek bar
        // updates.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    private int getSeekPosition()
    {
        if (getSeekBar() != null)
        {
            // Without a seek bar, SEEK_TO is 0.
            return seekBar.getProgress();
        }
        return 0;
    }

    //*****************************************************************************************
    // UI update methods
    //*****************************************************************************************

    /**
     * Shows the play or the pause button
     */
    private void setPlayPauseVisible(boolean playing)
    {
        // Exactly one of play and pause is visible, and a tap on the buttons container does what
        // the visible button does: pause while playing, play otherwise.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the text of a cache status; stopped and ready show no text
     */
    private void updateStatusText(CacheStatus status)
    {
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            // STOPPED and READY clear the text; any other status shows its label from
            // CacheStatus.getLabel.
            if (status != CacheStatus.STOPPED && status != CacheStatus.READY)
            {
                statusText.setText(status.getLabel(this));
            }
            else
            {
                statusText.setText("");
            }
        }
    }

    private void setStatusMessage(String message)
    {
        // Free text that replaces the status label. The next updateStatusText call overwrites it,
        // which is how the buffering and deleted messages are cleared.
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(message);
    }

    private void updateCacheStatus(String uri)
    {
        // Without the cache service, the status text is left as it was.
        if (audioCacheService != null)
        {
            updateStatusText(audioCacheService.getStatus(uri));
        }
    }

    /**
     * Shows the stored playback position of a track
     */
    private void updateDownloadProgress(String uri)
    {
        if (audioCacheService != null)
        {
            // Reads the stored playback position that setProgress writes on seeks and position
            // broadcasts. For example, a stored 125000 sets the bar to 125000 and the time text
            // from TimeFormatter.format. With the cache unbound, nothing changes.
            int position = audioCacheService.getProgress(uri);
            // Positions of 0 or less reset the seek bar to the start.
            if (position > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                resetSeekBar();
            }
        }
    }

    private void setTotalTime(String time)
    {
        // The total time view is looked up once and reused.
        if (timeTotal == null) timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if (timeCurrent == null) timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setText(time);
    }

    private void hideDownloadProgress()
    {
        // Lookup is cached, so hiding works even before the first PROGRESS broadcast has found the
        // bar.
        if (downloadProgressBar == null) downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgressBar != null) downloadProgressBar.setVisibility(View.GONE);
    }

    /**
     * Updates the goto current track menu item
     */
    private void updateGotoItem()
    {
        // The item is visible when the service holds this playlist, a track is shown and the
        // playlist's current index differs from it. The menu is invalidated only when the computed
        // visibility differs from the current one.
        if (gotoCurrentItem != null)
        {
            boolean gotoVisible = gotoCurrentItem.isVisible();
            boolean visible =
                    (audioService != null && trackIndex != -1 && isPlaylistLoaded() && !isCurrentTrack());
            if (gotoVisible != visible)
            {
                gotoCurrentItem.setVisible(visible);
                // Force menu update
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates Download, Cancel, and Delete menu item visibility
     */
    private void updateCacheMenuItems()
    {
        // Recomputes download, cancel and delete visibility from the cache service and the shown
        // item. A single supportInvalidateOptionsMenu call covers any number of changes and is
        // skipped when nothing changed.
        if (audioCacheService != null && playlist != null)
        {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable means the item allows downloads and has no local copy yet.
            boolean isDownloadable = (item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(filename));

            boolean redraw = false;
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = isDownloadable && isDownloadableStatus(filename);
                if (visible != newVisible)
                {
                    downloadItem.setVisible(newVisible);
                    redraw = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel here is shown only while the status is DOWNLOADING.
                boolean newVisible = isDownloadable && isDownloading(filename);
                if (visible != newVisible)
                {
                    cancelDownloadItem.setVisible(newVisible);
                    redraw = true;
                }

            }
            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                // Delete needs the item to be downloadable and a local copy to exist.
                boolean newVisible = item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFile());
                if (visible != newVisible)
                {
                    deleteItem.setVisible(newVisible);
                    redraw = true;
                }
            }

            if (redraw)
            {
                // Force menu update
                supportInvalidateOptionsMenu();
            }
        }
        else
        {
            // Without the cache service or the playlist, the three items are hidden, and the menu
            // is redrawn only if one of them was showing.
            boolean redraw = false;
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                redraw = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                redraw = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                redraw = true;
            }

            if (redraw)
            {
                // Force menu update
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates UI based on state from AudioService.  Calls methods to update the status and the seekbar.
     */
    private void syncPlaybackState()
    {
        // Applies the service's current state to the buttons, blinking, seek bar and status, using
        // the same mapping as a STATE_CHANGED broadcast but without that handler's player type and
        // item checks. With no service, nothing changes.
        CacheStatus newStatus = null;
        if (audioService != null)
        {
            // setupSeekBar in the Playing branch sets the buttons again, showing pause only when
            // this track is the one playing.
            boolean isPlaying = audioService.isPlaying();
            setPlayPauseVisible(isPlaying);

            AudioService.PlaybackState playbackState = audioService.getState();
            // Playing shows the cache status, falling back to PLAYING, with a live seek bar and a
            // blinking time.
            if (playbackState == AudioService.PlaybackState.Playing)
            {
                setupSeekBar();
                startBlinking();
                CacheStatus status = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
                newStatus = status;
            }
            else if (playbackState == AudioService.PlaybackState.Paused)
            {
                stopBlinking();
                CacheStatus status = CacheStatus.PAUSED;
                newStatus = status;
            }
            else if (playbackState == AudioService.PlaybackState.Stopped)
            {
                resetSeekBar();
                startBlinking();
                CacheStatus status = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
                newStatus = status;
            }
            else if (playbackState == AudioService.PlaybackState.Preparing)
            {
                // Use blinking to show preparing mode
                startBlinking();
                // Preparing returns early, so no status label is applied; only a downloadable
                // uncached track shows the buffering message.
                if (playlist == null) return;

                AudioItem item = playlist.getItem(trackIndex);
                if (item == null) return;

                if (item.isDownloadable())
                {
                    boolean isCached = (audioCacheService == null) ? false : audioCacheService.hasLocalFile(item.uri);
                    if (!isCached)
                    {
                        // Preparing to stream a non-cached file, show buffering status
                        setStatusMessage(getString(R.string.buffering));
                    }
                }

                return;
            }
        }

        // newStatus stays null when there is no service.
        if (newStatus != null)
        {
            updateStatusText(newStatus);
        }
    }

    /**
     * Sets the seekbar to its default progress and sets the currently displayed time to 0:00
     */
    private void resetSeekBar()
    {
        // The cached seek bar is used if present, and the time text is reset even when there is no
        // bar.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Initializes the seek bar/progress bar
     */
    private void setupSeekBar()
    {
        // Always looks the bar up again, replacing the cached one. With the service prepared on
        // this track, max and position come from the service and progressUpdater is posted while
        // playing; otherwise the stored cache position is shown. Without a seek bar or an audio
        // service nothing changes.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null)
        {   // Check if currently loaded file is the one being played
            boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                 audioService.trackIndex == trackIndex);
            // Service values are used only when its player is prepared and it is on the shown
            // index of this playlist.
            if (audioService.isPrepared() && isCurrent)
            {
                seekBar.setMax(audioService.getDuration());

                // Show seek position
                int position = audioService.getPosition();
                // A position of 0 or less shows 0:00.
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
                // Show duration
                int duration = audioService.getDuration();
                // A duration of 0 or less shows 0:00 as the total.
                if (duration > 0)
                {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }

                // Post updater code if track is playing
                if (audioService.isPlaying())
                {
                    // progressUpdater then reposts itself every 1000 ms while the service keeps
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // Current track is not playing - see if there is a current track and show its stored position
                AudioItem item = null;
                // Not current: the stored cache position is shown. Without the cache service only
                // the bar is zeroed, and the time text is left as it was.
                if (playlist != null) item = playlist.getItem(trackIndex);

                if (audioCacheService != null && item != null)
                {
                    int position = audioCacheService.getProgress(item.uri);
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
                else
                {
                    // With no cache service or no item, only the bar is zeroed.
                    seekBar.setProgress(0);
                }
            }

            // Set seek bar on change listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                {
                    // Programmatic setProgress calls also reach this listener but with fromUser
                    // false, so position broadcasts and the updater do not seek the service.
                    if (fromUser && audioService != null)
                    {
                        // Seek playing track if the track is the current one being played
                        boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                             audioService.trackIndex == trackIndex);
                        // A drag seeks the service only when it is on the shown track. For another
                        // track, the new position is stored and later sent by playEpisode as
                        // SEEK_TO.
                        if (isCurrent)
                        {
                            audioService.seekTo(position);
                        }
                        // Set display playback position
                        setCurrentTime(TimeFormatter.format(position));
                        // Set position in audio cache
                        if (audioCacheService != null)
                        {
                            // The dragged position is stored for the shown file in both cases.
                            audioCacheService.setProgress(getCurrentFile(), position);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // The pause button shows only when the service is playing this exact track.
            setPlayPauseVisible(audioService.isPlaying() && isCurrent);
        }
    }

    /**
     * Runs on the UI thread through the seek bar's handler. It updates the bar for the shown track
     * while the service plays or is paused, and reposts itself only while playing, so pausing ends
     * the loop after one more run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            // A cleared seekBar, as after onStop, or a missing service stops the loop.
            if (seekBar != null && audioService != null &&
                (audioService.isPlaying() || audioService.isPaused()))
            {   // Check if currently loaded file is the one being played
                boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                     audioService.trackIndex == trackIndex);
                // Ticks for other tracks leave the bar alone but still keep the loop going.
                if (isCurrent)
                {
                    int position = audioService.getPosition();
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        // Set display playback position
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        // Assume beginning of track
                        setCurrentTime("0:00");
                    }
                }

                // Reposting only while playing means a pause or stop ends the cycle.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Called by the blinker
     */
    private Runnable blinkCallback = new Runnable()
    {
        // Field initializers run in source order, so this Runnable exists before blinker below is
        // built with it. Each tick switches the time view's visibility, and nothing happens until
        // setCurrentTime has looked up timeCurrent.
        public void run()
        {
            if (timeCurrent != null)
            {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };

    // Blinker
    private BlinkTimer blinker = new BlinkTimer(blinkCallback);

    /**
     * Stops the blinking animation
     */
    private void stopBlinking()
    {
        // Called for the paused state and from onDestroy.
        if (blinker != null)
        {
            blinker.stop();
        }
    }

    /**
     * Starts the blinking animation
     */
    private void startBlinking()
    {
        // Blinking needs the time view, which exists only after setCurrentTime has run. The view
        // is made visible as blinking starts.
        if (blinker != null && timeCurrent != null)
        {
            blinker.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }
}
