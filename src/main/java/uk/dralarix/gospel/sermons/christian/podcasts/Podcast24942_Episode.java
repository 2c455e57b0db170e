/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete and share it. In onStart the activity binds to two services, a player
 * service and an audio cache service, and in onStop it unbinds them; audioService,
 * audioCacheService and the connection flags track those bindings. Three local broadcast receivers
 * feed player state, download progress and cache status back into the status text, seek bar,
 * buttons and menus. Download and cache events that carry a URL are acted on only when that URL
 * equals the shown episode's URL. The shown track index is kept apart from the playlist's own
 * current index, so the screen can show one episode while the service plays another.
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

public class Podcast24942_Episode extends AndromoActivity
{
    /**
     * Shared by all instances. When false, onPrepareOptionsMenu hides the download, cancel and
     * delete items, and the context menu offers no download or download-and-play entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared ad gate that shouldShowAds consults.
     */
    private static AdGate adHelper = new AdGate();
    /**
     * Index of this podcast's activity. onCreate resolves it once while it still equals NO_TRACK,
     * and loadTrack uses it to name the source in analytics.
     */
    int podcastId = -1;

    /**
     * Index within playlist of the episode on screen, or NO_TRACK (-1) until loadTrack succeeds.
     * It can differ from playlist.getCurrentIndex(), which follows the player service, and many
     * checks compare the two.
     */
    private int currentTrackIndex = -1;

    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; when false, it removes
     * the item.
     */
    private boolean showShareItem = true;

    /**
     * Decides how a plain play request treats a downloadable episode with no local copy: STREAM
     * plays from the network, and any other mode starts a download instead. It is refreshed from
     * preferences in every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Episode list shown here. When the service already holds an equal playlist, this field is
     * replaced by the service's instance, so both read the same current index and playback state.
     */
    private Playlist playlist;
    /**
     * Menu item references are captured in onCreateOptionsMenu and toggled later by
     * updateMenuItems, updateGoToTrackItem and onPrepareOptionsMenu. They stay null until the menu
     * is created, and every toggle checks for that.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views are looked up lazily by their helpers and then cached. onStop clears statusText and
     * seekBar so they are found again after a restart.
     */
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Phase of the blinking current-time label; each blinker tick shows or hides the label and
     * then flips this flag.
     */
    private boolean blinkVisible;
    /**
     * Obtained in onCreate. onStart registers the three receivers with it and onStop unregisters
     * them.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Set when a bind to the player service has been requested, so onStart does not request a
     * second one before the connection arrives. onStop clears it only together with
     * playerConnected.
     */
    private boolean playerBindPending;
    /**
     * True between onServiceConnected and unbinding or disconnect. It decides whether
     * startPlaybackService must bind or can update the seek bar at once.
     */
    private boolean playerConnected;
    /**
     * Bound player service, taken from the binder in playerConnection and cleared on disconnect or
     * in onStop.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and nulled
     * after unregistering in onStop, so one start registers one of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Bound cache service, consulted for per-URL status, saved playback progress and local files;
     * null while unbound.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * These follow the same pattern as the player flags: cacheBindPending prevents duplicate bind
     * requests, and cacheServiceBound records that onServiceConnected has run.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindPending;
    /**
     * Background color last applied to the header and controls by applyThemeColors(int, int).
     */
    private int headerColor;
    /**
     * Foreground color for the play and pause icons and the text labels. It keeps this initial
     * value when only -1 is passed and no toolbar theme color resolves.
     */
    private int themeColor = -536870913;
    /**
     * Handler created on the thread that builds the activity. It is used to restore the status
     * text a few seconds after a deletion notice.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Applies the given foreground color to the controls; -1 takes the color from the toolbar theme.
     */
    private void applyThemeColors(int foregroundColor)
    {
        // With -1 the color comes from the toolbar theme's text color. If that attribute does not
        // resolve (id 0), themeColor is left as it was, so the controls keep the previous or
        // initial color.
        if (foregroundColor == -1)
        {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                themeColor = foregroundColor;
            }
        }
        else
        {
            themeColor = foregroundColor;
        }

        // Each view is looked up and tinted only if present, so layouts lacking some of these ids
        // still work. The icons use SRC_IN, so only their opaque shape takes the color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(themeColor);
        }

        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null)
        {
            status.setTextColor(themeColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(themeColor);
        }

        TextView track = (TextView) findViewById(R.id.track_text);
        if (track != null)
        {
            track.setTextColor(themeColor);
        }

        TextView date = (TextView) findViewById(R.id.date_text);
        if (date != null)
        {
            date.setTextColor(themeColor);
        }
    }

    /**
     * Returns the cache's status for url, unless it is NONE or no cache service is bound; then
     * defaultStatus is used. Callers pass PLAYING or STOPPED, so a cache state such as DOWNLOADED
     * or STREAMING takes precedence over the bare player state.
     */
    private CacheStatus getCacheStatus(String url, CacheStatus defaultStatus)
    {
        CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(url) : CacheStatus.NONE;
        if (status != CacheStatus.NONE)
        {
            return status;
        }

        return defaultStatus;
    }

    /**
     * Starts the player service with the given intent, then makes sure the activity is bound.
     * Starting it as well as binding keeps the service running after onStop unbinds. If a bind is
     * needed, playerConnection calls setupSeekBar once connected; if already connected, the seek
     * bar is set up here directly.
     */
    private void startPlaybackService(Intent playIntent)
    {
        startService(playIntent);
        if (!playerConnected)
        {
            playerBindPending = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    /**
     * Adds an item only when the menu has none with that id, so an id is never listed twice even
     * if more than one branch asks for it.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId)
    {
        if (menu.findItem(itemId) == null)
        {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
        }
    }

    /**
     * Handler for the play button and the button area. It plays the shown episode in the play mode
     * read from preferences, then logs a play event.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            playEpisode(playMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast24942");
        }

    }

    /**
     * Handler for the pause button, also installed on the whole button area while playback runs;
     * see updateControlButtons.
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            Podcast24942_Episode.this.pausePlayback();
        }
    }

    /**
     * Turns player service broadcasts into display changes for the shown episode: state, position,
     * track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem updatedItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // A state change counts only when it comes from player type 2 (the type this
                // activity assigns), the playlist's current index is the shown track, and the
                // broadcast item matches that track. Anything else, for instance the service
                // moving to another episode, returns the screen to its idle look.
                if ((playerType == 2) && (playlist != null) && (updatedItem != null) &&
                    (playlist.getCurrentIndex() == currentTrackIndex) && updatedItem.isSameAs(playlist.getCurrentItem()))
                {
                    // The state extra must name a PlaybackState constant; Enum.valueOf throws for
                    // a null or unknown name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    // Only the Playing state shows the pause button; every other state shows play.
                    updateControlButtons(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing)
                    {
                        setupSeekBar();
                        startBlinking();
                        // A cache status other than NONE, such as DOWNLOADED, wins over plain
                        // PLAYING.
                        setStatusText(getCacheStatus(getCurrentFileUrl(), CacheStatus.PLAYING));
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused)
                    {
                        // Paused stops the blinking, so the time label stays still at the held
                        // position.
                        stopBlinking();
                        setStatusText(CacheStatus.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped)
                    {
                        // Stopped returns the bar and clock to zero. With no cache status the text
                        // becomes STOPPED, which setStatusText shows as blank.
                        resetSeekBar();
                        startBlinking();
                        setStatusText(getCacheStatus(getCurrentFileUrl(), CacheStatus.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing)
                    {
                        // While preparing, buffering is announced only for a downloadable item
                        // without a local file. A local file or a non-downloadable item keeps its
                        // previous text.
                        startBlinking();

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(currentTrackIndex);
                            if ((item != null) && item.isDownloadable())
                            {
                                if ((audioCacheService == null) || !audioCacheService.hasLocalFile(item.uri))
                                {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The go-to-track menu item may change visibility once playback actually runs.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    {
                        updateGoToTrackItem();
                    }
                }
                else
                {
                    // The state is not for this episode, so the screen shows idle controls with a
                    // zeroed bar.
                    resetSeekBar();
                    updateControlButtons(false);
                    startBlinking();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are matched by the file URL rather than by track index.
                String pathName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isPlayingFile(pathName))
                {
                    // The position is both shown and stored in the cache, so reopening the episode
                    // later restores the bar through updateProgressFromCache.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(pathName, position);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
                // A track change reloads the screen only when the service plays this same playlist
                // and moved to an index other than the shown one, so the page follows the player
                // through the list.
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", NO_TRACK);
                if (isServicePlayingPlaylist() && newTrackIndex != currentTrackIndex)
                {
                    loadTrack(newTrackIndex);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                // Errors are shown only while the player service is bound.
                if (audioService != null)
                {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reports download progress, cancellation and errors. Each broadcast is ignored unless its
     * non-empty source URL equals the shown episode's URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentFileUrl()))
                {
                    long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // A known total gives an "x of y" message and a determinate bar. A total of 0
                    // or less gives only the byte count and leaves the bar as it was.
                    if (total > 0)
                    {
                        String progressText = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressText);

                        // Both byte counts pass through the same conversion before reaching the
                        // bar, so their ratio drives the fill.
                        int p = TimeFormatter.toProgressUnits(progress);
                        int t = TimeFormatter.toProgressUnits(total);

                        if (downloadProgressBar == null)
                        {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgressBar != null)
                        {
                            downloadProgressBar.setMax(t);
                            downloadProgressBar.setProgress(p);
                            // The bar hides once progress reaches the total: for example, p 500 of
                            // t 500 gives GONE, while p 499 gives VISIBLE.
                            downloadProgressBar.setVisibility((p < t) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String progressText = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressText);
                    }

                    // Menu items are rechecked on every progress tick, so they follow the cache
                    // status as it moves.
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentFileUrl()))
                {
                    // A cancelled download clears its bar, and updateMenuItems recomputes the
                    // download and cancel items.
                    setStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentFileUrl()))
                {
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is shown inside the error string;
                    // otherwise the generic ERROR label is shown.
                    if ((message != null) && (message.length() > 0))
                    {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else
                    {
                        setStatusText(CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache service events for the shown episode: cache loads, download start and
     * finish, deletions, cancellations, errors and status changes.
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
                // Only the two cache files that cacheServiceConnection selects and merges trigger
                // a menu refresh.
                if ((filename != null) && (filename.equals("audio_cache.dat") ||
                                           filename.equals("Podcast24942_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    String currentFileUrl = getCurrentFileUrl();
                    if (fromUrl.equals(currentFileUrl))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    String currentFileUrl = getCurrentFileUrl();
                    if (fromUrl.equals(currentFileUrl))
                    {
                        // A finished or already-cached file ends any download bar and lets the
                        // menu switch from download to delete.
                        hideDownloadProgress();
                        updateMenuItems();

                        setStatusText(CacheStatus.DOWNLOADED);

                        // The live playback position is stored with the DOWNLOADED status when a
                        // service is on this track. Without one, position is -1 and only the status is
                        // written.
                        if ((audioCacheService != null) && (playlist != null))
                        {
                            int position = (isPlayingCurrentTrack()) ? audioService.getPosition() : -1;
                            if (position != -1)
                            {
                                audioCacheService.setProgressWithStatus(fromUrl, position, CacheStatus.DOWNLOADED);
                            }
                            else
                            {
                                audioCacheService.setStatus(fromUrl, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    String currentFileUrl = getCurrentFileUrl();
                    if (fromUrl.equals(currentFileUrl))
                    {
                        // The deleted notice is shown at once. After 4500 ms the runnable replaces
                        // it with the real state, preferring the player's PLAYING or PAUSED over
                        // the cache status.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (uiHandler != null)
                        {
                            uiHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Player state wins only while the service is bound and
                                    // playing or paused. Otherwise the cache's own status for the
                                    // shown URL is used, and with neither service bound only the
                                    // menus are refreshed.
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            setStatusText(CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            setStatusText(CacheStatus.PAUSED);
                                        }
                                        else if (audioCacheService != null)
                                        {
                                            setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast is shown independently of the status text and its delayed
                        // restore.
                        Toast.makeText(Podcast24942_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    String currentFileUrl = getCurrentFileUrl();
                    if (fromUrl.equals(currentFileUrl))
                    {
                        setStatusText(CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    String currentFileUrl = getCurrentFileUrl();
                    if (fromUrl.equals(currentFileUrl))
                    {
                        String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0))
                        {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else
                        {
                            setStatusText(CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Status changes name the file in the FILE extra rather than FROM_URI, but are
                // still compared with the shown episode's URL.
                String fromFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if ((fromFile != null) && (fromFile.length() > 0))
                {
                    String currentFileUrl = getCurrentFileUrl();
                    if (fromFile.equals(currentFileUrl))
                    {
                        String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusName != null)
                        {
                            // The status name must match a CacheStatus constant; valueOf throws
                            // IllegalArgumentException otherwise.
                            CacheStatus status = CacheStatus.valueOf(statusName);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Single listener instances, swapped onto the button area by updateControlButtons and attached
     * to the buttons in onCreate.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Receives the bound player service and reconciles its playlist with the one this screen
     * holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries the service through serviceRef. If that yields null, the method
            // returns at once and playerConnected stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null)
            {
                return;
            }

            playerConnected = true;
            setupSeekBar();

            // With a playlist on this screen there are four cases. An idle, empty service takes
            // ours. An equal playlist replaces ours, so both share one object. A service
            // preparing, playing or paused on a different list is left alone. Otherwise the
            // service is switched to ours. Player type 2 marks the service as driven from this
            // screen.
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                }
                else if ((servicePlaylist.playbackState == AudioService.PlaybackState.Preparing) ||
                         (servicePlaylist.playbackState == AudioService.PlaybackState.Playing) ||
                         (servicePlaylist.playbackState == AudioService.PlaybackState.Paused))
                {
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The menu is rebuilt because the go-to-track and download items depend on the
                // service.
                supportInvalidateOptionsMenu();
                // If the service is paused on the shown episode, the clock stops blinking to show
                // the held position.
                if ((audioService != null) && (playlist.getCurrentIndex() == currentTrackIndex) &&
                    (audioService.state == AudioService.PlaybackState.Paused))
                {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    if ((playlistItem != null) && playlistItem.isSameAs(audioService.getCurrentItem()))
                    {
                        stopBlinking();
                    }
                }
            }
            else
            {
                // Without a playlist of its own, the screen adopts the service's list when that
                // list is non-empty, the service is type 2, and the list names this class as
                // owner, either by exact class name or by its owner name appearing in this class
                // name. The service's current track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
                {
                    String ownClassName = Podcast24942_Episode.this.getClass().getName();
                    if (ownClassName.equals(servicePlaylist.activityClassName) || ownClassName.contains(servicePlaylist.ownerName))
                    {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called when the service goes away unexpectedly; the activity then behaves as if no
        // player were bound.
        public void onServiceDisconnected(ComponentName componentName)
        {
            playerConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // cacheServiceBound is set even when serviceRef yields null, so onStop still unbinds
            // the connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null)
            {
                // The shared cache is selected first and this podcast's own cache file is merged
                // into it. onStart repeats this when the service is already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24942_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null)
                    {
                        // Once the cache is available, the shown episode's status is displayed.
                        refreshCacheStatus(item.uri);

                        // When the player is on this very track, the live position from
                        // setupSeekBar and the progress updater is used. Otherwise the saved
                        // progress from the cache fills the bar.
                        boolean isCurrentTrack = (audioService != null) &&
                                                 playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                                 (audioService.trackIndex == currentTrackIndex);
                        if (!isCurrentTrack)
                        {
                            updateProgressFromCache(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Blinks the current-time label by toggling its visibility on each timer tick. startBlinking
     * makes the label visible when the blinking starts.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second to keep the bar and the clock in step.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs only while a bound service is playing or paused; a stopped or unbound player
            // ends the loop.
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean isCurrentTrack = (playlist != null) &&
                                         playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                         (audioService.trackIndex == currentTrackIndex);
                // The position is shown only when the service is on the shown episode. A position
                // of 0 or less shows 0:00.
                if (isCurrentTrack)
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

                // Reschedules itself through the seek bar only while playing, so a pause gets one
                // final update and then the loop ends. setupSeekBar posts it again when playback
                // runs.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Pauses only when the service is playing the shown episode. The cache status is set to PAUSED
     * before the PAUSE intent is sent, so the stored state already matches when the service
     * reports back.
     */
    private void pausePlayback()
    {
        if ((audioService != null) && isPlayingCurrentTrack())
        {
            AudioCacheService cacheService = audioCacheService;
            if (cacheService != null)
            {
                String currentUrl = getCurrentFileUrl();
                cacheService.setStatus(currentUrl, CacheStatus.PAUSED);
            }

            Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * STOPPED and READY blank the text instead of showing a label; every other status shows its
     * own label. Without the view, nothing happens.
     */
    private void setStatusText(CacheStatus status)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            boolean hideStatus = (status == CacheStatus.STOPPED) || (status == CacheStatus.READY);
            if (hideStatus)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows free text, such as buffering, progress or error messages, in the same status view that
     * setStatusText uses.
     */
    private void setStatusMessage(String text)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            statusText.setText(text);
        }
    }

    /**
     * Shows the cache's status for url; does nothing while the cache service is unbound.
     */
    private void refreshCacheStatus(String url)
    {
        AudioCacheService cacheService = audioCacheService;
        if (cacheService != null)
        {
            CacheStatus status = cacheService.getStatus(url);
            setStatusText(status);
        }
    }

    /**
     * Progress of 0 or less resets the bar to the start.
     */
    private void updateProgressFromCache(String url)
    {
        // Restores the bar from the cache's saved position for url. A missing seek bar also falls
        // through to the reset path, which still sets the clock text to 0:00.
        AudioCacheService cacheService = audioCacheService;
        if (cacheService != null)
        {
            int progress = cacheService.getProgress(url);
            if ((progress > 0) && (getSeekBar() != null))
            {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            }
            else
            {
                resetSeekBar();
            }
        }
    }

    /**
     * Looks the view up on first use and keeps it; a missing view makes the call a no-op.
     * setTotalTimeText below works the same way.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    /**
     * Hides the download bar. loadTrack calls this unless the shown episode is still downloading.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgressBar == null)
        {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgressBar != null)
        {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Current bar position, or 0 without a bar. playEpisode sends it as the start position, so a
     * position set by dragging before play is where playback begins.
     */
    private int getSeekProgress()
    {
        SeekBar s = getSeekBar();
        if (s != null)
        {
            return s.getProgress();
        }

        return 0;
    }

    private void stopBlinking()
    {
        if (blinker != null)
        {
            blinker.stop();
        }
    }

    /**
     * Starting the blinker needs the time view to be found already. The label is made visible at
     * once so a blink cycle starts from shown.
     */
    private void startBlinking()
    {
        if ((blinker != null) && (currentTimeText != null))
        {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar at 0 and the clock at 0:00. Unlike setupSeekBar, it reuses a cached seek bar
     * reference.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Lazily finds and caches the seek bar; returns null if the layout has none.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * True when the playlist's own current index, which follows the player, equals the shown
     * episode. It does not check that the service plays this playlist.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null) && (playlist.getCurrentIndex() == currentTrackIndex);
    }

    /**
     * True when a player is bound and holds a playlist equal to ours, whatever track it is on.
     */
    private boolean isServicePlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The strictest check: the service holds our playlist and its track index is the shown one.
     * Pause, the rewind display and several context menu entries depend on it.
     */
    private boolean isPlayingCurrentTrack()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == currentTrackIndex);
    }

    /**
     * Shows the episode at index and makes it the shown track. After filling the text views it
     * pulls status and saved progress from the cache and sets the seek range from the item's
     * duration. It then refreshes the menus and syncs buttons and status with the player. An
     * invalid index or a missing playlist leaves everything unchanged.
     */
    private void loadTrack(int index)
    {
        if (playlist == null)
        {
            return;
        }

        AudioItem track = playlist.getItem(index);
        if (track == null)
        {
            return;
        }

        // currentTrackIndex changes only after the item is known to exist, so a bad index keeps
        // the previous episode on screen.
        currentTrackIndex = index;
        String title = track.title;
        String description = track.description;
        String date = "";

        // A parsable date becomes an abbreviated relative span measured against now, with one
        // minute as the finest unit. An unparsable date is shown as raw text, and an empty one
        // hides the date row.
        if ((track.date != null) && (track.date.length() > 0))
        {
            Date d = DateParser.parse(track.date);
            Date currentDate = new Date();
            if (d != null)
            {
                date = DateUtils.getRelativeTimeSpanString(d.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
                date = track.date;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
        {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if ((currentTrackIndex != NO_TRACK) && (playlist != null))
        {
            // The label is 1-based: index 0 in a playlist of 12 passes 1 and 12 to the x_of_y
            // string.
            String trackLabel = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
            if (trackText != null)
            {
                trackText.setText(trackLabel);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (trackText != null)
            {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if ((date != null) && (date.length() > 0))
        {
            if (dateText != null)
            {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (dateText != null)
            {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null)
        {
            // A null description shows the no_description string; an empty one is shown as is.
            descriptionText.setText((description == null) ? getString(R.string.no_description) : description);
        }

        TextView albumHeadingText = (TextView) findViewById(R.id.artist_heading);
        View albumLine = findViewById(R.id.artist_line);
        TextView albumText = (TextView) findViewById(R.id.artist_text);
        String album = "";
        if (album.length() > 0)
        {
            if (albumHeadingText != null) albumHeadingText.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) albumText.setText("");

            if (albumText != null) albumText.setVisibility(View.VISIBLE);
        }
        else
        {
            if (albumHeadingText != null) albumHeadingText.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (albumText != null) albumText.setVisibility(View.GONE);
        }

        // The status comes from the cache. The download bar stays visible only while this
        // episode's status is DOWNLOADING, so a bar left over from another episode disappears.
        refreshCacheStatus(track.uri);

        CacheStatus itemStatus = getItemCacheStatus(track.uri);
        if (itemStatus != CacheStatus.DOWNLOADING)
        {
            hideDownloadProgress();
        }

        // The item duration is multiplied by 1000 for the bar, so 95 gives a max of 95000. A
        // duration of 0 or less leaves the previous max and total text in place.
        if (track.duration > 0)
        {
            setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
            if (getSeekBar() != null)
            {
                seekBar.setMax(track.duration * 1000);
            }
        }

        // Saved progress is applied after the max is set, so the seek bar does not clamp a
        // position that exceeds the old max.
        updateProgressFromCache(track.uri);

        updateGoToTrackItem();
        updateMenuItems();
        // Syncing last lets a bound player's state override the cache-based status and progress
        // just shown.
        syncPlaybackState();

        // Logs the shown title under this podcast's activity name.
        String sourceName = AppUtils.getActivityName(this, podcastId);
        Analytics.logEvent("Podcast (" + sourceName + ")", "Show Track", title);
    }

    /**
     * Configures the bar for the shown episode. When the service is prepared on this episode, the
     * bar uses the player's duration and live position and the updater is started. Otherwise it
     * shows the position saved in the cache. Without a bar or a bound player it returns before
     * installing the listener.
     */
    private void setupSeekBar()
    {
        // Looks the view up afresh on every call instead of using the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar == null) || (audioService == null))
        {
            return;
        }

        boolean isCurrentTrack = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                 (audioService.trackIndex == currentTrackIndex);

        if (audioService.isPrepared() && isCurrentTrack)
        {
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

            int dur = audioService.getDuration();
            // A duration of 0 or less shows 0:00 as the total.
            setTotalTimeText(dur > 0 ? TimeFormatter.format(dur) : "0:00");

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            // Not prepared, or a different episode: the saved cache progress is shown. With no
            // cache or no track, the bar is zeroed but the clock text is left as is.
            AudioItem track = (playlist != null) ? playlist.getItem(currentTrackIndex) : null;
            if ((audioCacheService != null) && (track != null))
            {
                int progress = audioCacheService.getProgress(track.uri);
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
                seekBar.setProgress(0);
            }
        }

        // The listener acts only on user drags while a player is bound. A drag seeks the player
        // only when the service is on the shown episode, but the clock and the saved cache
        // progress always follow. Dragging an idle episode therefore chooses where its next
        // playback starts.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStartTrackingTouch(SeekBar seekBar)
            { }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (!fromUser || (audioService == null)) return;

                AudioService asv = audioService;
                if (asv != null)
                {
                    boolean isCurrentTrack = (playlist != null) &&
                                             playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                             (audioService.trackIndex == currentTrackIndex);
                    if (isCurrentTrack)
                    {
                        asv.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.format(progress));

                    AudioCacheService cacheService = audioCacheService;
                    if (cacheService != null)
                    {
                        String url = getCurrentFileUrl();
                        cacheService.setProgress(url, progress);
                    }
                }
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // The pause button shows only when the player is playing this very episode.
        updateControlButtons((audioService != null) && audioService.isPlaying() && isCurrentTrack);
    }

    /**
     * A play value of true means playback is running: the pause button shows, the play button
     * hides, and a tap anywhere on the button area pauses. With false it is the reverse, and a tap
     * plays.
     */
    private void updateControlButtons(boolean play)
    {
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(play ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(play ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * URL of the shown episode, or an empty string when there is no playlist or item. Callers
     * check that broadcast URLs are non-empty before comparing, so the empty value never matches.
     */
    private String getCurrentFileUrl()
    {
        String url = "";

        if (playlist != null)
        {
            AudioItem inf = playlist.getItem(currentTrackIndex);
            if (inf != null)
            {
                url = inf.uri;
            }
        }

        return url;
    }

    /**
     * Whether a new download may start. It needs a bound cache and a status other than QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING; NONE, CANCELLED or ERROR, for example, allow it.
     */
    private boolean isDownloadable(String url)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(url);

        return ((status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) &&
                (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING));
    }

    /**
     * True only while the cache reports DOWNLOADING; a queued item returns false here.
     */
    private boolean isDownloading(String url)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(url);

        return (status == CacheStatus.DOWNLOADING);
    }

    /**
     * Also counts queued items, so cancelling can cover a download that has not begun.
     */
    private boolean isQueuedOrDownloading(String url)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(url);

        return ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING));
    }

    /**
     * Matches a URL against the shown episode; null or empty never matches.
     */
    private boolean isPlayingFile(String url)
    {
        return (url != null) && (url.length() > 0) && url.equals(getCurrentFileUrl());
    }

    /**
     * Status taken straight from the cache, or NONE when it is unbound; unlike getCacheStatus, no
     * fallback replaces NONE.
     */
    private CacheStatus getItemCacheStatus(String url)
    {
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(url);
        }

        return CacheStatus.NONE;
    }

    /**
     * Returns without effect when there is no playlist or the index is invalid. Local files and
     * assets always go straight to the player. Non-live downloadable items play the local
     * copy if present, stream in STREAM mode, and otherwise start a download. Any other item
     * starts nothing.
     */
    private void playEpisode(PlayMode playMode)
    {
        if ((playlist == null) || !playlist.isValidIndex(currentTrackIndex))
        {
            return;
        }

        // Before the play intent is sent, a bound service gets this playlist, is marked as type 2
        // and is told to autoplay. This makes the TRACK_INDEX in the intent refer to our list.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        Intent intent;
        AudioItem item = playlist.getItem(currentTrackIndex);
        if (item != null)
        {
            // Local files and assets skip the cache lookup. The current bar position is saved as
            // progress and passed as SEEK_TO.
            if (item.isLocalFile() || item.isAsset())
            {
                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int pos = getSeekProgress();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", pos);
                if (audioCacheService != null)
                {
                    audioCacheService.setProgress(item.uri, pos);
                }
                setStatusText(CacheStatus.PLAYING);

                startPlaybackService(intent);
            }
            else if (!item.isLiveStream() && item.isDownloadable())
            {
                AudioCacheService cacheService = audioCacheService;
                if (cacheService != null)
                {
                    String url = item.uri;
                    // A downloaded copy plays from the cache. The status reads STREAMING only if
                    // the service is already streaming this same episode.
                    if (cacheService.hasLocalFile(url))
                    {
                        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        int pos = getSeekProgress();
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", pos);
                        cacheService.setProgress(item.uri, pos);
                        boolean isStreaming = (audioService != null) && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                        setStatusText(isStreaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);

                        startPlaybackService(intent);
                    }
                    else
                    {
                        // In STREAM mode, a missing local copy is streamed. The status reads
                        // PLAYING only when the service is already playing this episode from a
                        // local file.
                        if (playMode == PlayMode.STREAM)
                        {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int pos = getSeekProgress();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", pos);
                            cacheService.setProgress(item.uri, pos);
                            boolean isPlaying = (audioService != null) && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();
                            setStatusText(isPlaying ? CacheStatus.PLAYING : CacheStatus.STREAMING);

                            startPlaybackService(intent);
                            return;
                        }

                        // In any other mode, a download starts instead of playback, but only if
                        // the cache allows a new download and external storage is available.
                        // Failures are reported with a toast.
                        if (!isDownloadable(item.uri))
                        {
                            return;
                        }

                        String f = item.uri;
                        if ((f != null) && (f.length() > 0))
                        {
                            if (StorageUtils.isExternalStorageAvailable())
                            {
                                // The bar position is saved first, so the cache keeps it for this
                                // episode.
                                cacheService.setProgress(item.uri, getSeekProgress());
                                if (!cacheService.startDownload(f, true))
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies the bound player's current state to the buttons, bar, blinking and status. It
     * mirrors the STATE_CHANGED handling but does not check that the service is on the shown
     * episode. Without a bound player it returns at once.
     */
    private void syncPlaybackState()
    {
        if (audioService == null)
        {
            return;
        }

        boolean isPlaying = audioService.isPlaying();
        updateControlButtons(isPlaying);

        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing)
        {
            setupSeekBar();
            startBlinking();
            setStatusText(getCacheStatus(getCurrentFileUrl(), CacheStatus.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            stopBlinking();
            setStatusText(CacheStatus.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
            resetSeekBar();
            startBlinking();
            setStatusText(getCacheStatus(getCurrentFileUrl(), CacheStatus.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing)
        {
            startBlinking();

            if (playlist != null)
            {
                AudioItem item = playlist.getItem(currentTrackIndex);
                if ((item != null) && item.isDownloadable())
                {
                    if ((audioCacheService == null) || !audioCacheService.hasLocalFile(item.uri))
                    {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }

        }
    }

    /**
     * Brings the download, cancel and delete items in line with the cache. The menu is invalidated
     * only when a visibility actually changed, so frequent callers such as progress ticks cost
     * little. Without a cache service or playlist, all three items are hidden.
     */
    private void updateMenuItems()
    {
        AudioCacheService cacheService = audioCacheService;
        if ((cacheService == null) || (playlist == null))
        {
            boolean needInvalidate = false;
            if ((downloadItem != null) && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                needInvalidate = true;
            }

            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                needInvalidate = true;
            }

            if ((deleteItem != null) && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                needInvalidate = true;
            }

            if (needInvalidate)
            {
                supportInvalidateOptionsMenu();
            }

            return;
        }

        String url = getCurrentFileUrl();
        AudioItem item = playlist.getItem(currentTrackIndex);
        // isDownloadableFile means the item is downloadable and has no local copy yet. Download
        // needs that plus isDownloadable, cancel needs it plus a DOWNLOADING status, and delete
        // needs a downloadable item with a local copy.
        boolean isDownloadableFile = (item != null) && item.isDownloadable() && !cacheService.hasLocalFile(url);
        boolean needInvalidate = false;

        if (downloadItem != null)
        {
            boolean currentVisible = downloadItem.isVisible();
            boolean shouldBeVisible = isDownloadableFile && isDownloadable(url);
            if (currentVisible != shouldBeVisible)
            {
                downloadItem.setVisible(shouldBeVisible);
                needInvalidate = true;
            }
        }

        if (cancelDownloadItem != null)
        {
            boolean currentVisible = cancelDownloadItem.isVisible();
            boolean shouldBeVisible = isDownloadableFile && isDownloading(url);
            if (currentVisible != shouldBeVisible)
            {
                cancelDownloadItem.setVisible(shouldBeVisible);
                needInvalidate = true;
            }
        }

        if (deleteItem != null)
        {
            boolean currentVisible = deleteItem.isVisible();
            boolean shouldBeVisible = (item != null) && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUrl());
            if (currentVisible != shouldBeVisible)
            {
                deleteItem.setVisible(shouldBeVisible);
                needInvalidate = true;
            }
        }

        if (needInvalidate)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The go-to-track item appears when a player runs our playlist and the playlist's current
     * index is not the shown one. The menu is invalidated only on a change.
     */
    private void updateGoToTrackItem()
    {
        if (gotoTrackItem != null)
        {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null) && (currentTrackIndex != NO_TRACK) &&
                                      isServicePlayingPlaylist() && !isCurrentTrack();

            if (isVisible != shouldBeVisible)
            {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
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
     * The shown index is saved under the key "Track" and read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("Track", currentTrackIndex);
    }

    /**
     * Prepares the screen each time it becomes visible, in this order: fetch the playlist, show a
     * track, reload the play mode, bind both services, register the receivers, then set up the
     * seek bar.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (playlist == null)
        {
            playlist = Podcast24942_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            int trackToLoad = -1;
            // The intent's TRACK_INDEX is used only when no track is shown yet. A track already
            // shown, including one restored in onCreate, is reloaded instead. A value of -1 in
            // either case loads nothing.
            if (currentTrackIndex == NO_TRACK)
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    trackToLoad = intent.getIntExtra("TRACK_INDEX", -1);
                }
            }
            else
            {
                trackToLoad = currentTrackIndex;
            }

            if (trackToLoad != -1)
            {
                loadTrack(trackToLoad);
            }
        }

        // Read on each start, so a change made on the preferences screen applies on return.
        playMode = PodcastPreferences.getPlayMode(this);

        // The player is bound with a START action here but not started; startPlaybackService
        // starts it when playback is requested.
        if (!playerConnected && !playerBindPending)
        {
            playerBindPending = true;
            Intent playerIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            playerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. If it is already
        // bound, the cache files are selected and merged again.
        if (!cacheServiceBound && !cacheBindPending)
        {
            cacheBindPending = true;
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && (audioCacheService != null))
        {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24942_cache.dat");
        }

        // Each receiver is registered only when none exists. onStop unregisters and nulls them, so
        // registrations stay paired with starts.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioReceiverFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioReceiverFilter);
            }
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter fileDownloaderReceiverFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            fileDownloaderReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            fileDownloaderReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            fileDownloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderReceiverFilter);
            }
        }

        if (audioCacheReceiver == null)
        {
            IntentFilter cacheServiceReceiverFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheServiceReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheServiceReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheServiceReceiverFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, cacheServiceReceiverFilter);
            }
        }

        // With the player not yet connected this returns early; playerConnection calls it again
        // once bound.
        setupSeekBar();
    }

    /**
     * Saves the cache, unbinds both services, removes the receivers and drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The cache save is requested while audioCacheService is still set, before unbinding
        // clears it.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // The bind-pending flags are cleared here together with a live connection, so the next
        // onStart can bind again.
        if (playerConnected)
        {
            unbindService(playerConnection);
            playerConnected = false;
            playerBindPending = false;
            audioService = null;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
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

        // Dropping these references forces a fresh lookup the next time they are needed.
        statusText = null;
        seekBar = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Go to track shows when the service plays our playlist and its current index is a
                // real track that differs from the shown one.
                gotoTrackItem.setVisible(isServicePlaylist && (currentTrack != NO_TRACK) && (currentTrack != currentTrackIndex));
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }

        // The download items need downloading enabled, a bound cache and a playlist; otherwise all
        // three hide. Here the cancel item also covers queued downloads.
        if (!downloadEnabled || (audioCacheService == null) || (playlist == null))
        {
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
        else
        {
            String url = getCurrentFileUrl();

            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean isDownloadableFile = (item != null) && item.isDownloadable() && !audioCacheService.hasLocalFile(url);

            if (downloadItem != null)
            {
                downloadItem.setVisible(isDownloadableFile && isDownloadable(url));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(isDownloadableFile && isQueuedOrDownloading(url));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible((item != null) && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUrl()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the episode menu and keeps references to the items toggled later. It then either
     * pins share as an always-visible icon or removes it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.download:
            {
                // A bound cache starts the download directly. Otherwise a DOWNLOAD intent to the
                // cache service does it, with autoplay off.
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFileUrl(), false);
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }
            case R.id.cancel_download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }

                return true;
            }
            case R.id.delete:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentFileUrl());
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }

                return true;
            }
            // Rewind works only while the service holds our playlist. The player seeks to 0 and
            // the playlist's current item has its saved progress zeroed. The bar is reset only
            // when that item is the one shown.
            case R.id.rewind:
            {
                if (isServicePlayingPlaylist())
                {
                    audioService.seekTo(0);

                    AudioCacheService cacheService = audioCacheService;
                    if ((cacheService != null) && (playlist != null))
                    {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null)
                        {
                            cacheService.setProgress(playlistItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }
            case R.id.stop:
            {
                // Stop is sent only when the service plays our playlist.
                if (isServicePlayingPlaylist())
                {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;
            }
            // Jumps the screen to the playlist's current track, with a toast when there is no
            // current track or no playlist.
            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != NO_TRACK)
                    {
                        loadTrack(currentTrack);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            }
            // Builds the share text from the title, then artist, album and formatted date in
            // parentheses when present, then the episode URL. For example, title T, artist A,
            // album B and no date give "T (A, B) " followed by the URL. The result is wrapped in
            // the listening_to string.
            case R.id.share:
            {
                // Without a playlist the activity title is shared; with a playlist but no item,
                // the text is empty.
                String shareText = getTitle().toString();

                if (playlist != null)
                {
                    AudioItem episodeItem = playlist.getItem(currentTrackIndex);
                    if (episodeItem != null)
                    {
                        shareText = episodeItem.title;

                        String artist = episodeItem.artist;
                        String album = episodeItem.album;
                        String pubDate = episodeItem.date;

                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (pubDate != null) && (pubDate.length() > 0);

                        if (hasArtist || hasAlbum || hasDate)
                        {
                            shareText += " (";

                            if (hasArtist)
                            {
                                shareText += artist;
                                if (hasAlbum)
                                {
                                    shareText += ", " + album;
                                }
                                if (hasDate)
                                {
                                    Date d = DateParser.parse(pubDate);
                                    if (d != null)
                                    {
                                        shareText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                shareText += album;
                                if (hasDate)
                                {
                                    Date d = DateParser.parse(pubDate);
                                    if (d != null)
                                    {
                                        shareText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date d = DateParser.parse(pubDate);
                                if (d != null)
                                {
                                    shareText += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            shareText += ")";
                        }

                        shareText += " ";
                        shareText += episodeItem.uri;
                    }
                    else
                    {
                        shareText = "";
                    }
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);

                return true;
            }
            case R.id.preferences:
            {
                // Opens the preferences screen; the play mode chosen there is read back in
                // onStart.
                Intent settingsActivity = new Intent(this, PodcastPreferences.class);
                startActivity(settingsActivity);

                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Builds the long-press menu for the buttons from cache and player state. Without a bound
     * cache and a playlist, nothing beyond the header is added.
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

        if ((audioCacheService != null) && (playlist != null))
        {
            AudioItem item = playlist.getItem(currentTrackIndex);
            // Items that need no download (not downloadable, or already stored) offer play, pause
            // and stop depending on the player. Otherwise the download, cancel and stream options
            // come first.
            if ((item == null) || !item.isDownloadable() || audioCacheService.hasLocalFile(getCurrentFileUrl()))
            {
                // With no player bound, only play can apply.
                if (audioService == null)
                {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                    {
                        addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            else
            {
                // Download and download-and-play need downloading enabled and a status that allows
                // a new download.
                if (downloadEnabled && isDownloadable(getCurrentFileUrl()))
                {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl()))
                {
                    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered when the status is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED; QUEUED or ERROR, for example, still allow it.
                boolean canInitiateStream = false;
                String url = getCurrentFileUrl();
                AudioCacheService cacheService = audioCacheService;
                if (cacheService != null)
                {
                    CacheStatus status = cacheService.getStatus(url);
                    canInitiateStream = ((status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) &&
                        (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING) &&
                        (status != CacheStatus.PAUSED));
                }

                if (canInitiateStream)
                {
                    addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears whenever the bar is past zero, in either branch.
            if ((seekBar != null) && (seekBar.getProgress() > 0))
            {
                addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete appears whenever a local copy exists.
            if (audioCacheService.hasLocalFile(getCurrentFileUrl()))
            {
                addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Runs the chosen context action. Play, stream and a started download-and-play break out to
     * the analytics call below; the other actions return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            case CONTEXT_MENU_PLAY:
            {
                playEpisode(playMode);
                break;
            }
            case CONTEXT_MENU_STREAM:
            {
                // Stream forces STREAM mode regardless of the preference.
                playEpisode(PlayMode.STREAM);
                break;
            }
            case CONTEXT_MENU_PAUSE:
            {
                if (isPlayingCurrentTrack())
                {
                    pausePlayback();
                }
                return true;
            }
            case CONTEXT_MENU_STOP:
            {
                if (isServicePlayingPlaylist())
                {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            case CONTEXT_MENU_REWIND:
            {
                // Same as the options-menu rewind: the player and the saved progress go to 0, and
                // the bar resets only for the shown playing episode.
                if (isServicePlayingPlaylist())
                {
                    audioService.seekTo(0);
                    AudioCacheService cacheService = audioCacheService;
                    if ((cacheService != null) && (playlist != null))
                    {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null)
                        {
                            cacheService.setProgress(playlistItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }
            case CONTEXT_MENU_DELETE:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentFileUrl());
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }

                return true;
            }
            case CONTEXT_MENU_DOWNLOAD:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFileUrl(), false);
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            {
                if ((playlist != null))
                {
                    AudioItem episodeItem = playlist.getItem(currentTrackIndex);
                    if (episodeItem != null)
                    {
                        // A request code from RequestCodes.next() goes into a play PendingIntent
                        // for this episode. That PendingIntent is handed to the cache service as
                        // the autoplay intent for the download.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast24942.buildPlayPendingIntent(this, playlist, currentTrackIndex, episodeItem.title, requestCode);

                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownloadWithAutoplay(getCurrentFileUrl(), false, true, playIntent);
                        }
                        else
                        {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Only actions that start playback are tracked
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24942");
        return true;
    }

    @Override
    public void onBackPressed()
    {
        this.finish();
        super.onBackPressed();
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isHomeActivity()
    {
        return true;
    }


    @Override
    protected final String getActivityType()
    {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24942_activity_title);
    }

    /**
     * Ads are shown only when the shared gate allows them.
     */
    @Override
    protected final boolean shouldShowAds() { return adHelper.isAllowed(this, "none"); }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A background of -1 leaves the header and controls uncoloured. The toolbar text color is
     * passed on, where -1 again means take it from the theme.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int toolbarTextColor)
    {
        if (backgroundColor != -1)
        {
            headerColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(headerColor);
            }

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
            {
                header.setBackgroundColor(headerColor);
            }
        }

        applyThemeColors(toolbarTextColor);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24942_activity_title);

        // The controls stub is inflated with the episode_controls layout. setInflatedId(NO_ID)
        // makes the inflated layout keep its own id.
        ViewStub stubMusicControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubMusicControls != null)
        {
            stubMusicControls.setLayoutResource(R.layout.episode_controls);
            stubMusicControls.setInflatedId(View.NO_ID);

            View inflated = stubMusicControls.inflate();
            if (inflated == null)
            {
                stubMusicControls.setVisibility(View.GONE);
            }
        }

        // Play, pause and the whole button area are registered for the context menu, so a long
        // press opens onCreateContextMenu while taps go to the click listeners.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            this.registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            this.registerForContextMenu(buttonsView);
        }

        // podcastId is resolved from this podcast's activity name only while it still holds the
        // initial -1.
        if (podcastId == NO_TRACK) podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24942");

        // A restored track index is kept, and onStart loads it once the playlist is fetched.
        if (savedInstanceState != null)
        {
            currentTrackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (currentTrackIndex != NO_TRACK))
            {
                loadTrack(currentTrackIndex);
            }
        }

        if ((playlist != null) && (currentTrackIndex == NO_TRACK))
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24942_PlaylistManager.getCurrentPlaylist();

                loadTrack(trackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 takes the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Reuses the open screen for a new request. The manager's playlist replaces ours only when it
     * exists, and a TRACK_INDEX extra shows that track.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            Playlist newPlaylist = Podcast24942_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                playlist = newPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", NO_TRACK);
            if (trackIndex != NO_TRACK)
            {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // The blinker is stopped before the activity is torn down.
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Marks that no track is shown; it equals the -1 used as the default for the TRACK_INDEX
     * extra.
     */
    private static final int NO_TRACK = -1;
    /**
     * Context menu item ids, each distinct, shared by onCreateContextMenu and
     * onContextItemSelected.
     */
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
}
