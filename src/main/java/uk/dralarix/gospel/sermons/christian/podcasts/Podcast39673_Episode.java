/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel or delete it. onStart finds the playlist and the track to show.
 * It then binds an AudioService for playback and an AudioCacheService for downloads and saved
 * positions, and registers three local broadcast receivers; onStop saves the cache and undoes all
 * of that. User actions call the bound services directly or, when a service is not bound, send it
 * a start intent. The results come back as broadcasts, and each handler acts only when the
 * broadcast's URI matches getCurrentTrackUri(). The fields playlist, trackIndex, audioService and
 * audioCacheService are shared by every path, and any of them may be null at a given moment.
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
 * Activity for a single episode. playlist and trackIndex say what is shown, which need not be what
 * the audio service is playing, so most checks below compare the two before touching playback.
 */
public class Podcast39673_Episode extends AndromoActivity
{
    /**
     * Handles the cache service's broadcasts. Every branch except LOADED ignores other episodes by
     * comparing a non-empty URI extra with getCurrentTrackUri(). When no track is shown that
     * method returns an empty string, which a non-empty extra can never equal.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentTrackUri()))
                    {
                        // A finished or already-cached download ends the progress bar, and
                        // updateDownloadMenu recomputes whether Download, Cancel or Delete is
                        // visible.
                        hideDownloadProgress();
                        updateDownloadMenu();
                        setStatusState(CacheItem.CacheStatus.DOWNLOADED);
                        if (fromUri != null)
                        {
                            if (audioCacheService != null)
                            {
                                if (playlist != null)
                                {
                                    // The service's playback position is stored with the
                                    // DOWNLOADED status so the resume point is kept. When it is
                                    // -1, or no audio service is on this track, only the status is
                                    // recorded.
                                    int index = -1;
                                    if (isPlayingCurrentTrack())
                                    {
                                        index = audioService.getPosition();
                                    }
                                    if (index != -1)
                                    {
                                        audioCacheService.setProgressWithStatus(fromUri, index, CacheItem.CacheStatus.DOWNLOADED);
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
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentTrackUri()))
                    {
                        updateDownloadMenu();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentTrackUri()))
                    {
                        // DELETED first shows a temporary message. 4500 ms later the runnable
                        // replaces it with the real state: PLAYING or PAUSED if the audio service
                        // is in either, otherwise the cache status of whichever episode is shown
                        // at that moment. The menu is then refreshed.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null)
                        {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run()
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            setStatusState(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            setStatusState(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if (audioCacheService != null)
                                        {
                                            setStatusState(audioCacheService.getStatus(getCurrentTrackUri()));
                                        }
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        setStatusState(audioCacheService.getStatus(getCurrentTrackUri()));
                                    }
                                    updateDownloadMenu();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast39673_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentTrackUri()))
                    {
                        setStatusState(CacheItem.CacheStatus.CANCELLED);
                        updateDownloadMenu();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentTrackUri()))
                    {
                        // A non-empty error text from the service is shown in full through the
                        // error_message format string; without one the generic ERROR label is
                        // shown instead.
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0))
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            setStatusState(CacheItem.CacheStatus.ERROR);
                        }
                        updateDownloadMenu();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // STATUS_CHANGE carries the episode URI in the FILE extra rather than FROM_URI,
                // and carries the new status as the name of a CacheStatus constant.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if ((uri != null) && (uri.length() > 0))
                {
                    if (uri.equals(getCurrentTrackUri()))
                    {
                        String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusText != null)
                        {
                            // Enum.valueOf throws IllegalArgumentException for a name that is not
                            // a CacheStatus constant, so the sender has to pass exact constant
                            // names.
                            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(statusText);
                            setStatusState(cacheStatus);
                            updateDownloadMenu();
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String cacheFileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (cacheFileName != null)
                {
                    // LOADED names a cache file. Only the two files this screen selects and merges
                    // in cacheConnection lead to a menu refresh; loads of any other file are
                    // ignored.
                    if ((cacheFileName.equals("audio_cache.dat")) || (cacheFileName.equals("Podcast39673_cache.dat")))
                    {
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Plays with the mode read from preferences in onStart and logs the play. The same instance is
     * attached to the play button and, while nothing is playing, to buttonsView through
     * updatePlayControls.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            playEpisode(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast39673");
        }
    }

    /**
     * Mirrors the downloader's progress, error and cancel broadcasts for the shown episode into
     * the status line and the download progress bar.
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
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentTrackUri()))
                    {
                        long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                        // A total of 0, which is also the default when the extra is missing, is
                        // treated as an unknown size. Only the byte count is then shown, with the
                        // downloading_x_bytesize format, and the progress bar is left as it was.
                        if (total > 0)
                        {
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // ProgressBar takes int values, so both long byte counts go through
                            // TimeFormatter.toProgressUnits before use. The bar stays visible
                            // while the converted progress is below the converted total and hides
                            // once it reaches it.
                            int progressBytes = TimeFormatter.toProgressUnits(progress);
                            int totalBytes = TimeFormatter.toProgressUnits(total);
                            if (downloadProgressBar == null)
                            {
                                downloadProgressBar = findViewById(R.id.download_progress);
                            }
                            if (downloadProgressBar != null)
                            {
                                downloadProgressBar.setMax(totalBytes);
                                downloadProgressBar.setProgress(progressBytes);
                                downloadProgressBar.setVisibility(progressBytes < totalBytes ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateDownloadMenu();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentTrackUri()))
                    {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0))
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            setStatusState(CacheItem.CacheStatus.ERROR);
                        }
                        // A failed download also hides the progress bar, so no stale partial bar
                        // remains next to the error text.
                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentTrackUri()))
                    {
                        setStatusState(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Follows the playback service's broadcasts. State changes are applied only when they concern
     * this screen's player type and the shown track; any other state change resets the controls to
     * their idle look.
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
                AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // isOnTrack needs all three: an item in the broadcast, a playlist whose current
                // index is the shown trackIndex, and that item matching the playlist's current
                // item. Example: shown track 4 while the playlist is on track 2 gives false.
                boolean isOnTrack = ((audioItem != null) && (playlist != null) && (playlist.getCurrentIndex() == trackIndex) && (audioItem.isSameAs(playlist.getCurrentItem())));
                // Player type 2 is the value this screen sends with every bind and play intent.
                // Broadcasts from any other player type, or for another track, fall to the else
                // branch.
                if ((playerType == 2) && (playlist != null) && isOnTrack)
                {
                    // valueOf is applied to the raw STATE extra, so a null or unknown state name
                    // throws instead of being ignored.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    {
                        // On entering Playing, the goto-current-track menu item is rechecked
                        // against the playlist's current index.
                        updateGotoTrackItem();
                    }
                }
                else
                {
                    // For another player or another track, the bar goes back to 0:00, the play
                    // button is shown and the current time starts blinking.
                    resetProgress();
                    updatePlayControls(false);
                    startBlink();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // POSITION_CHANGED identifies the episode by URI only. The new position is drawn
                // on the bar and also written to the cache, where restoreSavedProgress and
                // bindSeekBar read it back later.
                if (isCurrentTrack(uri))
                {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(uri, seekPosition);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update for this broadcast
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
                // TRACK_CHANGED gives -1 when the index extra is missing. The screen follows the
                // service to the new track only while it shows the service's playlist, so browsing
                // a different playlist is not interrupted.
                int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if (isPlaylistActive() && index != trackIndex)
                {
                    showTrack(index);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                // A playback error changes the status line only while the audio service is bound.
                if (audioService != null)
                {
                    setStatusState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Color for the play and pause icons and the time, status, track and date texts. It starts as
     * a translucent white and is overwritten in onCreate and by applyThemeColors.
     */
    private int accentColor;
    /**
     * Options-menu items captured in onCreateOptionsMenu. Like downloadItem, cancelDownloadItem
     * and deleteItem below, they stay null until the menu is created, and every visibility update
     * checks for that.
     */
    private MenuItem gotoCurrentTrackItem;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView statusText;
    /**
     * Built in the constructor with the no-argument Handler, so it posts to the thread that
     * created the activity. It is used only for the delayed status restore after a delete.
     */
    private final Handler handler;

    /**
     * The playlist being shown. It may be swapped for the service's own instance when both
     * describe the same playlist, so that both sides then share one object and one current index.
     */
    private Playlist playlist;
    /**
     * Index of the shown episode in playlist, or -1 when none is shown yet. It is saved under the
     * key "Track" and restored in onCreate after recreation.
     */
    private int trackIndex;
    /**
     * Starts as STREAM and is reread from PodcastPreferences in each onStart. In playEpisode it
     * decides whether a remote item without a local copy is streamed or downloaded first.
     */
    private PlayMode playMode;
    private boolean shareEnabled;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgressBar;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * The visibility the next blink tick gives to the current-time text; it is flipped after every
     * tick.
     */
    private boolean statusBlinkOn;
    /**
     * Drives the blink runnable. It runs while playback is playing, stopped or preparing, and is
     * stopped while paused and in onDestroy.
     */
    private BlinkTimer blinkTimer;
    /**
     * Redraws the seek bar from the service once a second. It re-posts itself only while the
     * service is playing, so a pause or stop ends the loop on its next run.
     */
    private Runnable progressUpdater;
    /**
     * Together with audioBindPending, keeps onStart from binding a second time before the first
     * connection arrives. Both flags are cleared in onStop after an unbind.
     */
    private boolean audioServiceConnected;
    /**
     * On connection, the activity and the service settle on one playlist. If this screen has a
     * playlist, the service takes it when the service's own playlist is empty or idle, and the
     * activity adopts the service's instance when both match. If this screen has none, it adopts
     * the service's playlist when that playlist was started by this screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder's reference can come back null. In that case the connection is ignored
            // and audioServiceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null)
            {
                return;
            }

            audioServiceConnected = true;

            // The seek bar is rebound as soon as the service is known, so a playing episode's
            // position shows right away.
            bindSeekBar();

            if (playlist != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0))
                {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    // Type 2 marks the service as driving the episode player; the STATE_CHANGED
                    // handler compares broadcasts against this value.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist))
                {
                    // Adopting the service's instance keeps a single shared playlist object,
                    // including its current index.
                    playlist = audioServicePlaylist;
                }
                else if (audioServicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        audioServicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        audioServicePlaylist.playbackState != AudioService.PlaybackState.Paused)
                {
                    // Replace the service's playlist only while it is not in use
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The playlist may have changed owner, so the options menu is rebuilt with fresh
                // visibilities.
                supportInvalidateOptionsMenu();

                if (audioService != null)
                {
                    // When the service is paused on exactly the item shown here, the blink is
                    // stopped so the paused time stays steady.
                    if ((playlist.getCurrentIndex() == trackIndex) &&
                            (audioService.state == AudioService.PlaybackState.Paused))
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        AudioItem audioServiceCurrentItem = audioService.getCurrentItem();
                        if ((currentItem != null) && currentItem.isSameAs(audioServiceCurrentItem))
                        {
                            stopBlink();
                        }
                    }
                }
            }
            else
            {
                // Show the service's podcast playlist if it belongs to this activity
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() > 0))
                {
                    if (audioService.getPlayerType() == 2)
                    {
                        // The service's playlist belongs to this screen when its recorded activity
                        // class equals this class's name, or when this class's name contains its
                        // owner name. Only then is it adopted and its current track shown.
                        String activityClassName = Podcast39673_Episode.this.getClass().getName();
                        if (activityClassName.equals(audioServicePlaylist.activityClassName) || activityClassName.contains(audioServicePlaylist.ownerName))
                        {
                            playlist = audioServicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioServiceConnected = false;
            audioService = null;
        }
    };
    private AudioService audioService;
    private boolean audioBindPending;
    private boolean cacheServiceBound;
    private boolean cacheBindPending;
    private AudioCacheService audioCacheService;
    /**
     * Binds the cache service, loads this podcast's cache into it and, if a track is already
     * shown, redraws its status, saved progress and download menu.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null)
            {
                // The shared cache file is selected first, then this podcast's own cache file is
                // loaded and merged into it. onStart repeats the same two calls, in the same
                // order, when the service is already bound.
                audioCacheService.selectCache("audio_cache.dat");

                audioCacheService.loadAndMerge("Podcast39673_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        refreshCacheStatus(item.uri);
                        // Saved progress is restored only when the audio service is not on this
                        // episode. When it is, bindSeekBar and progressUpdater draw the live
                        // position instead of the stored one.
                        boolean isCurrent = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex));
                        if (!isCurrent)
                        {
                            restoreSavedProgress(item.uri);
                        }
                    }
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * This screen's index among the app's activities. It is looked up in onCreate while still -1
     * and used to build the analytics label in showTrack.
     */
    int activityId;
    private int headerColor;

    /**
     * Static fields, so one ad gate and one downloads switch are shared by every instance of this
     * screen.
     */
    private static AdGate adChecker = new AdGate();
    private static boolean downloadsEnabled = true;

    /**
     * Sets the defaults: no track (-1), streaming mode, sharing enabled, and a handler on the
     * constructing thread. It also creates the two runnables, but neither is scheduled here:
     * progressUpdater first runs when bindSeekBar posts it, and the blink runnable when startBlink
     * starts blinkTimer.
     */
    public Podcast39673_Episode()
    {
        activityId = -1;
        trackIndex = -1;
        shareEnabled = true;
        playMode = PlayMode.STREAM;
        handler = new Handler();
        accentColor = 0xdfffffff;
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
        // Each tick shows or hides the current time according to statusBlinkOn and then flips the
        // flag, so two ticks make one on/off cycle. Ticks do nothing until setCurrentTime has
        // looked up the view.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run()
            {
                if (currentTimeText != null)
                {
                    currentTimeText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    statusBlinkOn = !statusBlinkOn;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public void run()
            {
                if (seekBar != null)
                {
                    if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        // The service must hold the same playlist at the same track before its
                        // position is drawn. Otherwise the bar is left alone, but the loop still
                        // re-posts while the service plays.
                        boolean sameAudioItem = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean isCurrent = sameAudioItem && (audioService.trackIndex == trackIndex);
                        if (isCurrent)
                        {
                            int position = audioService.getPosition();
                            // A position of 0 or below is drawn as 0:00.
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
                            // Re-post this runnable in 1 second to update
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected final boolean isHomeActivity()
    {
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
        return getString(R.string.Podcast39673_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Calls the base implementation, then places a banner in the content ad layout. onCreate also
     * loads a banner into the same layout on its own.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Item ids 11 to 19 are the ones added in onCreateContextMenu. Cases that return true skip the
     * analytics call at the end. Only Play, Stream, and a Download-and-play that found its track
     * break out of the switch and log a Play event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case 15: // Play
                playEpisode(playMode);
                break;

            case 14: // Stream
                playEpisode(PlayMode.STREAM);
                break;

            case 16: // Pause
                // A pause is sent only when the service holds this episode, so another playlist's
                // playback is not paused from here.
                if (isPlayingCurrentTrack())
                {
                    pausePlayback();
                }
                return true;

            case 17: // Stop
                if (isPlaylistActive())
                {
                    // Stop is sent as a service intent rather than through the binder, and only
                    // while the service holds this playlist.
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // Rewind
                if (isPlaylistActive())
                {
                    // isPlaylistActive guarantees audioService is bound here. The progress reset
                    // is stored for the playlist's current item, which is the one playing. The bar
                    // is reset only if that item is also the episode shown.
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem playingItem = playlist.getCurrentItem();
                            if (playingItem != null)
                            {
                                audioCacheService.setProgress(playingItem.uri, 0);
                            }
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

            case 12: // Download
                if (audioCacheService != null)
                {
                    // Without a bound cache service, the download request goes out as a start
                    // intent carrying the URI and AUTOPLAY false.
                    audioCacheService.startDownload(getCurrentTrackUri(), false);
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 11: // Download and play
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        // The pending intent from Podcast39673.createPlayPendingIntent is handed
                        // to the cache service together with the autoplay flag. Each one gets a
                        // fresh request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent = Podcast39673.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownloadWithAutoplay(getCurrentTrackUri(), false, true, autoPlayIntent);
                        }
                        else
                        {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        // break rather than return, so this case reaches the analytics call; with
                        // no playlist or no item it returns without logging.
                        break;
                    }
                }
                return true;

            case 13: // Cancel download
                if (audioCacheService != null)
                {
                    // Cancel has no intent fallback, so it does nothing while the cache service is
                    // unbound.
                    audioCacheService.cancelDownload(getCurrentTrackUri());
                }
                return true;

            case 19: // Delete downloaded file
                if (audioCacheService != null)
                {
                    // Delete works bound or unbound: it calls the service directly, or sends a
                    // DELETE start intent with the URI.
                    audioCacheService.deleteItem(getCurrentTrackUri());
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        Analytics.logEvent("Podcast Episode", "Play", "Podcast39673");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast39673_activity_title);

        // The controls layout is inflated into the music_controls stub. An inflated id of -1,
        // which is View.NO_ID, leaves the inflated root's own id in place.
        ViewStub podcastControlsStub = findViewById(R.id.music_controls);
        if (podcastControlsStub != null)
        {
            podcastControlsStub.setLayoutResource(R.layout.episode_controls);
            podcastControlsStub.setInflatedId(-1);

            View podcastControlsView = podcastControlsStub.inflate();
            if (podcastControlsView == null)
            {
                podcastControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons and the buttons area open the context menu on a long press;
        // short taps go to the shared click listeners.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }


        // ID has not been assigned yet
        if (activityId == -1)
        {
            activityId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39673");
        }

        // After recreation the saved track index is restored. The track is drawn here only if a
        // playlist is already set; otherwise onStart draws it after loading the playlist.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null)
            {
                if (trackIndex != -1)
                {
                    showTrack(trackIndex);
                }
            }
        }

        if (playlist != null)
        {
            if (trackIndex == -1)
            {
                Intent mainIntent = getIntent();
                if (mainIntent != null)
                {
                    int index = mainIntent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast39673_PlaylistManager.getCurrentPlaylist();
                    showTrack(index);
                }
            }
        }

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);


        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Opaque white is applied as the first accent; applyThemeColors replaces it whenever it is
        // called.
        applyAccentColor(0xFFFFFFFF);
    }


    /**
     * Builds the long-press menu from cache and playback state. While the cache service is unbound
     * or no playlist is set, only the header title is added.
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
        if (audioCacheService != null)
        {
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(trackIndex);
                // This branch covers a downloadable episode without a local copy: the download
                // entries, Cancel, Stream, Pause and Stop. The else branch covers a local copy or
                // a non-downloadable item, and offers Play instead of Stream.
                if ((trackItem != null) && trackItem.isDownloadable() && (!audioCacheService.hasLocalFile(getCurrentTrackUri())))
                {
                    // Download and Download-and-play need the static downloads switch on and a
                    // cache status that canDownload accepts.
                    if (downloadsEnabled && canDownload(getCurrentTrackUri()))
                    {
                        addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(getCurrentTrackUri()))
                    {
                        addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered only while the item is not already streaming, downloading or playing
                    String uri = getCurrentTrackUri();
                    boolean canStream = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
                        // Example: a status of PAUSED or DOWNLOADING hides Stream, while NONE,
                        // ERROR or CANCELLED shows it.
                        canStream = (status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING) && (status != CacheItem.CacheStatus.PAUSED);
                    }
                    if (canStream)
                    {
                        addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // Pause needs the service on this track and playing; Stop also appears when it
                    // is paused.
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                    {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    // With no service bound, isPlayingCurrentTrack returns false, so Play is
                    // always offered in this branch.
                    if (audioService == null)
                    {
                        if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
                        {
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                    else
                    {
                        if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
                        {
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                        }

                        if (isPlayingCurrentTrack() && audioService.isPlaying())
                        {
                            addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }
                // Rewind appears once the bar is past 0, whether that position is live or restored
                // from the cache.
                if (seekBar != null)
                {
                    if (seekBar.getProgress() > 0)
                    {
                        addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete is offered whenever a local copy exists, in either branch above.
                if (audioCacheService.hasLocalFile(getCurrentTrackUri()))
                {
                    addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Inflates the options menu and keeps the goto, download, cancel and delete items so that
     * later updates can toggle them without a new lookup. Share is pinned to the action bar with
     * its icon when enabled, and removed otherwise. The result comes from the base class's
     * createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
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

    @Override
    public void onDestroy()
    {
        stopBlink();
        super.onDestroy();
    }

    /**
     * Handles a relaunch of the existing screen. It adopts the manager's current playlist when
     * there is one and shows TRACK_INDEX if given; without an index the shown track stays as it
     * was. setIntent makes later getIntent calls, such as the one in onStart, see this intent.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent == null)
            return;

        setIntent(intent);

        Playlist loadedPlaylist = Podcast39673_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
            playlist = loadedPlaylist;
        }

        int index = intent.getIntExtra("TRACK_INDEX", -1);
        if (index != -1)
        {
            showTrack(index);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {

            case R.id.share:
                // Share falls back to the screen title when no playlist is set. With a playlist
                // but no item at trackIndex, the shared text becomes empty.
                String url = getTitle().toString();
                if (playlist != null)
                {
                    String itemText = "";
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        String title, author, subtitle, pubDate;
                        title = trackItem.title;
                        author = trackItem.artist;
                        subtitle = trackItem.description;
                        pubDate = trackItem.date;
                        boolean hasAuthor = ((author != null) && (author.length() > 0));
                        boolean hasSubtitle = ((subtitle != null) && (subtitle.length() > 0));
                        boolean hasPubDate = ((pubDate != null) && (pubDate.length() > 0));
                        // Builds "title (author, subtitle, date) uri", dropping the missing parts.
                        // Example: title "Ep 1", no author, subtitle "Grace" and a date DateParser
                        // cannot parse gives "Ep 1 (Grace) " followed by the uri. The date is
                        // added only when it parses, and then as an abbreviated date.
                        if (hasAuthor || hasSubtitle || hasPubDate)
                        {
                            title += " (";
                            if (hasAuthor)
                            {
                                title += author;
                                if (hasSubtitle)
                                {
                                    title += ", " + subtitle;
                                }
                                if (hasPubDate)
                                {
                                    Date pubDateDate = DateParser.parse(pubDate);
                                    if (pubDateDate != null)
                                    {
                                        title += ", " + DateUtils.formatDateTime(this, pubDateDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasSubtitle)
                            {
                                title += subtitle;
                                if (hasPubDate)
                                {
                                    Date pubDateDate = DateParser.parse(pubDate);
                                    if (pubDateDate != null)
                                    {
                                        title += ", " + DateUtils.formatDateTime(this, pubDateDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasPubDate)
                            {
                                Date pubDateDate = DateParser.parse(pubDate);
                                if (pubDateDate != null)
                                {
                                    title += DateUtils.formatDateTime(this, pubDateDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += trackItem.uri;
                        itemText = title;
                    }
                    url = itemText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and sent with ACTION_SEND as
                // plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, url));
                startActivity(intent);
                return true;

            case R.id.stop:
                if (isPlaylistActive())
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem playingItem = playlist.getCurrentItem();
                            if (playingItem != null)
                            {
                                audioCacheService.setProgress(playingItem.uri, 0);
                            }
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

            // Jumps to the playlist's current index. An index of -1 means the playlist has no
            // current track, and a toast says so.
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        showTrack(index);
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

            // Download, Cancel and Delete behave like their context-menu counterparts with ids 12,
            // 13 and 19.
            case R.id.download:
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentTrackUri(), false);
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentTrackUri());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentTrackUri());
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                    startService(intent);
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Recomputes every visibility each time the menu is prepared. The supportInvalidateOptionsMenu
     * calls in updateDownloadMenu and updateGotoTrackItem lead here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Goto is shown only while this playlist is the service's and its current index
                // points at another track. Example: current 3 with track 5 shown makes it visible;
                // current -1 or 5 hides it.
                boolean isOnTrack = ((currentTrackIndex == -1) || (currentTrackIndex == trackIndex));
                boolean shouldBeVisible = isActivePlaylist && (!isOnTrack);
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
            }
            else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && (audioCacheService != null) && (playlist != null))
        {
            String uri = getCurrentTrackUri();
            AudioItem item = playlist.getItem(trackIndex);
            // isCacheable means a downloadable item with no local copy yet. Download also needs
            // canDownload, Cancel needs QUEUED or DOWNLOADING, and Delete needs the local copy.
            boolean isCacheable = (item != null) && item.isDownloadable() && (!audioCacheService.hasLocalFile(uri));
            if (downloadItem != null)
            {
                downloadItem.setVisible(isCacheable && canDownload(uri));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible((item != null) && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentTrackUri()));
            }
        }
        else
        {
            // When downloads are disabled, the cache service is unbound or no playlist is set, all
            // three download items are hidden.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }


    /**
     * Only the track index is saved; the playlist is fetched again from
     * Podcast39673_PlaylistManager in onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The playlist is taken from the manager only when none is set yet, so one adopted from
        // the service or from a new intent is kept.
        if (playlist == null)
        {
            playlist = Podcast39673_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            int index;
            // A track index already known, from saved state or an earlier showTrack, takes
            // precedence over the intent's TRACK_INDEX.
            if (trackIndex != -1)
            {
                index = trackIndex;
                showTrack(index);
            }
            else
            {
                Intent mainIntent = getIntent();
                if (mainIntent != null)
                {
                    index = mainIntent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                    {
                        showTrack(index);
                    }
                }
            }
        }

        // The play mode is reread on every start, so a mode changed in PodcastPreferences takes
        // effect when the user returns.
        playMode = PodcastPreferences.getPlayMode(this);

        Intent intent;
        if (!audioServiceConnected)
        {
            // The pending flag blocks a second bind while the first connection has not arrived.
            if (!audioBindPending)
            {
                audioBindPending = true;

                // The audio service is bound with BIND_AUTO_CREATE, the START action and player
                // type 2, but it is not started here; playback intents go through
                // startPlayerService.
                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheServiceBound)
        {
            if (!cacheBindPending)
            {
                cacheBindPending = true;

                // Start the cache service and bind to it
                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                // The service is started as well as bound, so the unbind in onStop alone does not
                // destroy it. BIND_IMPORTANT raises its priority while this screen is bound.
                startService(intent);
                bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        }
        else
        {
            // When already bound, the cache files are reselected and merged again, in the same
            // order as in cacheConnection.
            if (audioCacheService != null)
            {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast39673_cache.dat");
            }
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and clears all three, so each start registers one of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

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
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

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
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // bindSeekBar runs even before the services connect. It does nothing until audioService is
        // set, and onServiceConnected calls it again once that happens.
        bindSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The cache is saved before unbinding, while audioCacheService may still be set; it is
        // null here if the service never connected.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioServiceConnected)
        {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // The cached view references are cleared so they are looked up again on the next start.
        statusText = null;
        seekBar = null;
    }

    /**
     * A primary color of -1 leaves the header backgrounds unchanged. The accent is always passed
     * on, and there -1 means the color is taken from the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int primaryColor, int accentColor)
    {
        if (primaryColor != -1)
        {
            headerColor = primaryColor;
            final LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(headerColor);
            }
            final LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null)
            {
                episodeHeader.setBackgroundColor(headerColor);
            }
        }
        applyAccentColor(accentColor);
    }

    private void applyAccentColor(int newAccentColor)
    {
        // -1 means: take the color from the toolbar theme
        if (newAccentColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // If the toolbar_theme attribute resolves to 0, accentColor keeps its previous value,
            // and the views below are recolored with it.
            if (toolbarTheme != 0)
            {
                newAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = newAccentColor;
            }
        }
        else
        {
            accentColor = newAccentColor;
        }

        // Icons are tinted with SRC_IN, so the accent fills only the icon's opaque shape; the text
        // views get the accent as their text color.
        final ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeCurrentTextView = findViewById(R.id.time_current);
        if (timeCurrentTextView != null)
        {
            timeCurrentTextView.setTextColor(accentColor);
        }
        final TextView statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null)
        {
            statusTextView.setTextColor(accentColor);
        }
        final TextView timeTotalTextView = findViewById(R.id.time_total);
        if (timeTotalTextView != null)
        {
            timeTotalTextView.setTextColor(accentColor);
        }
        final TextView trackTextView = findViewById(R.id.track_text);
        if (trackTextView != null)
        {
            trackTextView.setTextColor(accentColor);
        }
        final TextView dateTextView = findViewById(R.id.date_text);
        if (dateTextView != null)
        {
            dateTextView.setTextColor(accentColor);
        }
    }

    /**
     * Starts playback of trackIndex, choosing the path by item kind and play mode. Nothing happens
     * without a playlist or with an invalid index. Any bound service is first given this playlist
     * and made active. Each path sends the bar position as SEEK_TO and also stores it in the cache
     * as the item's progress.
     */
    private void playEpisode(PlayMode playMode)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(trackIndex))
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    // Local files and assets play directly. Items already downloaded play their
                    // local copy. Otherwise STREAM mode plays straight from the network, and any
                    // other mode downloads first.
                    if (item.isLocalFile() || item.isAsset())
                    {
                        // Local and embedded items are played directly by the AudioService
                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(item.uri, seekPosition);
                        }
                        setStatusState(CacheItem.CacheStatus.PLAYING);
                        startPlayerService(intent);
                    }
                    else if (!item.isLiveStream() && item.isDownloadable())
                    {
                        if (audioCacheService != null)
                        {
                            if (audioCacheService.hasLocalFile(item.uri))
                            {
                                // The item has already been downloaded; we'll play the downloaded copy
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                // The label is STREAMING only when the service's current item is
                                // this track and the service reports streaming; otherwise it is
                                // PLAYING.
                                setStatusState((audioService != null) && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                startPlayerService(intent);
                            }
                            else if (playMode == PlayMode.STREAM)
                            {
                                // Stream the item without downloading it first
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                // The reverse of the case above: PLAYING when the service already
                                // plays this track from a local file, STREAMING otherwise.
                                setStatusState((audioService != null) && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startPlayerService(intent);
                            }
                            else
                            {
                                // Download-first mode. The bar position is stored, then the
                                // download starts with autoplay true. A false return or missing
                                // external storage shows a toast, and a status that canDownload
                                // rejects does nothing.
                                if (canDownload(item.uri))
                                {
                                    String uri = item.uri;
                                    if (uri != null && uri.length() > 0)
                                    {
                                        if (StorageUtils.isExternalStorageAvailable())
                                        {
                                            audioCacheService.setProgress(item.uri, getSeekPosition());
                                            if (!audioCacheService.startDownload(uri, true))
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
                        }
                        else
                        {
                            // Remote downloadable items need the bound cache service even to
                            // stream, because its hasLocalFile decides which path is taken.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause and points the buttons area's tap at the matching
     * listener. Example: isPlaying true hides play, shows pause, and makes a tap on the area
     * pause.
     */
    private void updatePlayControls(boolean isPlaying)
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
        if (buttonsView != null)
        {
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
     * Download is allowed unless the cache status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING,
     * so NONE, ERROR, CANCELLED and PAUSED allow it. An unbound cache service disallows it.
     */
    private boolean canDownload(String uri)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return (status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Makes index the shown track and redraws everything for it: title, position text, date,
     * description, artist rows, cache status, download bar, total time, saved progress, menus and
     * playback controls. An index with no item leaves trackIndex and the screen unchanged.
     */
    private void showTrack(int index)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String author = "";
                String pubDate = "";
                // A date that parses is shown relative to now, abbreviated and at minute
                // resolution; a date that does not parse is shown exactly as given.
                if (item.date != null && item.date.length() > 0)
                {
                    Date dt = DateParser.parse(item.date);
                    Date now = new Date();
                    if (dt != null)
                    {
                        pubDate = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        pubDate = item.date;
                    }
                }
                final TextView titleTextView = findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    titleTextView.setText(title);
                }
                final TextView trackTextView = findViewById(R.id.track_text);
                String trackText;
                if ((trackIndex != -1) && (playlist != null))
                {
                    // x_of_y gets a 1-based position: trackIndex 0 in a 12-item playlist reads as
                    // 1 of 12.
                    trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null)
                    {
                        trackTextView.setText(trackText);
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
                final TextView dateTextView = findViewById(R.id.date_text);
                if ((pubDate != null) && (pubDate.length() > 0))
                {
                    if (dateTextView != null)
                    {
                        dateTextView.setText(pubDate);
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
                final TextView descriptionTextView = findViewById(R.id.description_text);
                if (descriptionTextView != null)
                {
                    descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
                }
                final TextView artistHeading = findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistText = findViewById(R.id.artist_text);
                if (author.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(author);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                refreshCacheStatus(item.uri);

                // The download bar is hidden unless the cache reports DOWNLOADING; progress
                // broadcasts then redraw it.
                boolean isDownloading = (getCacheState(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
                if (!isDownloading)
                {
                    hideDownloadProgress();
                }

                // item.duration is multiplied by 1000 for the bar, so 90 gives a maximum of 90000.
                // bindSeekBar replaces this with the service's duration once the service has this
                // episode prepared. A duration of 0 keeps the previous total time and maximum.
                if (item.duration > 0)
                {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // The saved progress is drawn first. syncPlaybackState then applies the live
                // state, and its bindSeekBar call overwrites the bar with the live position when
                // the service is playing this track.
                restoreSavedProgress(item.uri);
                updateGotoTrackItem();
                updateDownloadMenu();
                syncPlaybackState();

                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, activityId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Starts the service with the play intent. If not yet connected, it binds with the same intent
     * so onServiceConnected sets up the bar; if already connected, the bar is rebound at once.
     */
    private void startPlayerService(Intent serviceIntent)
    {
        startService(serviceIntent);
        if (!audioServiceConnected)
        {
            audioBindPending = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            bindSeekBar();
        }
    }

    /**
     * Adds an item only when its id is not already in the menu, so overlapping conditions never
     * add the same entry twice.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int stringResId)
    {
        if (menu.findItem(itemId) == null)
        {
            menu.add(0, itemId, 0, stringResId);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its own label from
     * CacheStatus.getLabel.
     */
    private void setStatusState(CacheItem.CacheStatus status)
    {
        if (statusText == null)
        {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY))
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
     * Prefers the cache's status over the playback default. Example: Playing with a DOWNLOADED
     * item shows DOWNLOADED, while NONE or an unbound cache falls back to defaultStatus.
     */
    private CacheItem.CacheStatus resolveCacheState(String uri, CacheItem.CacheStatus defaultStatus)
    {
        CacheItem.CacheStatus result = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null)
        {
            result = audioCacheService.getStatus(uri);
        }
        if (result != CacheItem.CacheStatus.NONE)
        {
            return result;
        }
        return defaultStatus;
    }

    /**
     * Applies a STATE_CHANGED state already matched to this track. The current time blinks in
     * Playing, Stopped and Preparing and stays steady in Paused, and Stopped also resets the bar
     * to 0:00. Any other state changes only the play/pause buttons.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState playbackState)
    {
        updatePlayControls(playbackState == AudioService.PlaybackState.Playing);

        if (playbackState == AudioService.PlaybackState.Playing)
        {
            bindSeekBar();
            startBlink();
            setStatusState(resolveCacheState(getCurrentTrackUri(), CacheItem.CacheStatus.PLAYING));
        }
        else if (playbackState == AudioService.PlaybackState.Paused)
        {
            stopBlink();
            setStatusState(CacheItem.CacheStatus.PAUSED);
        }
        else if (playbackState == AudioService.PlaybackState.Stopped)
        {
            resetProgress();
            startBlink();
            setStatusState(resolveCacheState(getCurrentTrackUri(), CacheItem.CacheStatus.STOPPED));
        }
        else
        {
            if (playbackState == AudioService.PlaybackState.Preparing)
            {
                startBlink();
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        boolean isCacheable = item.isDownloadable();
                        // Preparing shows buffering only for a downloadable item without a local
                        // copy, so a downloaded file is not labeled as buffering.
                        if (isCacheable && ((audioCacheService == null) || !audioCacheService.hasLocalFile(item.uri)))
                        {
                            // Cacheable items that are not downloaded yet show a buffering status
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Same state handling as onPlaybackStateChanged, but the state is read from the bound service
     * instead of a broadcast; it is called from showTrack and does nothing while the service is
     * unbound.
     */
    private void syncPlaybackState()
    {
        if (audioService != null)
        {
            updatePlayControls(audioService.isPlaying());

            AudioService.PlaybackState ps = audioService.getState();
            if (ps == AudioService.PlaybackState.Playing)
            {
                bindSeekBar();
                startBlink();
                setStatusState(resolveCacheState(getCurrentTrackUri(), CacheItem.CacheStatus.PLAYING));
            }
            else if (ps == AudioService.PlaybackState.Paused)
            {
                stopBlink();
                setStatusState(CacheItem.CacheStatus.PAUSED);
            }
            else if (ps == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                startBlink();
                setStatusState(resolveCacheState(getCurrentTrackUri(), CacheItem.CacheStatus.STOPPED));
            }
            else
            {
                if (ps == AudioService.PlaybackState.Preparing)
                {
                    startBlink();
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            boolean isCacheable = item.isDownloadable();
                            if (isCacheable && ((audioCacheService == null) || !audioCacheService.hasLocalFile(item.uri)))
                            {
                                // Cacheable items that are not downloaded yet show a buffering status
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws 0:00 even when the seek bar view cannot be found.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again, since onStop drops the reference. It then draws either
     * the live position or the saved one and installs the drag listener. Nothing happens until
     * both the view and the audio service exist.
     */
    private void bindSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null))
        {
            boolean sameAudioItem = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isCurrent = sameAudioItem && (audioService.trackIndex == trackIndex);

            // Follow the service's position only if it has this episode loaded
            if (audioService.isPrepared() && isCurrent)
            {
                // The service's duration becomes the bar's maximum, replacing the scaled item
                // duration set in showTrack.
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
                setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");

                // Only a playing service starts the once-a-second progressUpdater loop.
                if (audioService.isPlaying())
                {
                    // Start updating the progress bar
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // Otherwise show the saved progress for this episode, if any
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (item != null))
                {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    // Without a cache service or an item, the bar resets but the time text is left
                    // as it was.
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every bind. A drag seeks the service only when it holds
            // this episode. Either way the time text and the cache's saved progress follow the
            // drag, and playEpisode later reads the bar as SEEK_TO.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            boolean sameAudioItem = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                            boolean isCurrent = sameAudioItem && (audioService.trackIndex == trackIndex);
                            if (isCurrent)
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(getCurrentTrackUri(), progress);
                            }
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

            // The buttons show pause only when the service is playing this very episode.
            boolean isPlaying = audioService.isPlaying() && isCurrent;
            updatePlayControls(isPlaying);
        }
    }

    /**
     * True only for DOWNLOADING; a QUEUED download counts as not downloading here.
     */
    private boolean isDownloading(String uri)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        return (audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Treats QUEUED like DOWNLOADING, so Cancel is offered in both states.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING));
    }

    /**
     * A null or empty URI is never the current track. This also covers the empty string that
     * getCurrentTrackUri returns when no item is shown.
     */
    private boolean isCurrentTrack(String uri)
    {
        return (uri != null) && (uri.length() > 0) && uri.equals(getCurrentTrackUri());
    }

    /**
     * Returns NONE when the cache service is unbound, the same value resolveCacheState treats as
     * "no cache status".
     */
    private CacheItem.CacheStatus getCacheState(String uri)
    {
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(uri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Sets free text on the status line, used for errors, buffering and download progress, whereas
     * setStatusState shows a status's label.
     */
    private void setStatusMessage(String text)
    {
        if (statusText == null)
        {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(text);
        }
    }

    /**
     * Leaves the status line unchanged while the cache service is unbound.
     */
    private void refreshCacheStatus(String uri)
    {
        if (audioCacheService != null)
        {
            setStatusState(audioCacheService.getStatus(uri));
        }
    }

    /**
     * A saved progress of zero resets the bar to the start.
     */
    private void restoreSavedProgress(String uri)
    {
        // Negative values reset the bar too, and with no cache service bound the bar is not
        // touched at all. Example: a saved 125000 sets the bar to 125000 and the time text to
        // TimeFormatter.format(125000).
        if (audioCacheService != null)
        {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else
            {
                resetProgress();
            }
        }
    }

    private void setTotalTime(String totalTimeString)
    {
        // Looks the view up lazily and skips the update when the layout has no time_total view.
        if (totalTimeText == null)
        {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(totalTimeString);
        }
    }

    private void setCurrentTime(String currentTimeString)
    {
        if (currentTimeText == null)
        {
            // Looks the view up lazily; startBlink depends on this lookup having happened.
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(currentTimeString);
        }
    }

    /**
     * Lazy lookup; callers use its result as a null check before using the seekBar field directly.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service holds this playlist; unlike isPlayingCurrentTrack, the track index is
     * not compared.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares trackIndex with the playlist's own current index, so it works without a bound
     * service.
     */
    private boolean isOnCurrentTrack()
    {
        if (playlist != null)
        {
            int index = playlist.getCurrentIndex();
            if (index == trackIndex)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the service holds this playlist at the shown track, whatever its playback state,
     * so a stopped service still counts.
     */
    private boolean isPlayingCurrentTrack()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
    }

    /**
     * The cache status is set to PAUSED first, then the PAUSE action goes to the service as a
     * start intent. A service playing another episode is left alone.
     */
    private void pausePlayback()
    {
        boolean sameAudioItem = ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex));
        if (sameAudioItem)
        {
            if (audioCacheService != null)
            {
                audioCacheService.setStatus(getCurrentTrackUri(), CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * The bar position, or 0 when there is no bar; playEpisode sends it as SEEK_TO and stores it
     * as progress.
     */
    private int getSeekPosition()
    {
        int seekPosition = 0;
        if (getSeekBar() != null)
        {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; the receivers'
     * non-empty checks can never match that value.
     */
    private String getCurrentTrackUri()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                return item.uri;
            }
        }
        return "";
    }

    private void hideDownloadProgress()
    {
        if (downloadProgressBar == null)
        {
            downloadProgressBar = findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null)
        {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the goto item when a track is shown, the service holds this playlist and the
     * playlist's current index is a different track. The menu is invalidated only when the
     * visibility actually changes.
     */
    private void updateGotoTrackItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isOnCurrentTrack();
            if (visible != shouldBeVisible)
            {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Keeps the download, cancel and delete items in step with cache state between menu
     * preparations. It compares each item's current visibility with the computed one and
     * invalidates the options menu only if at least one changed, which then runs
     * onPrepareOptionsMenu.
     */
    private void updateDownloadMenu()
    {
        if ((audioCacheService != null) && (playlist != null))
        {
            boolean changed = false;
            String uri = getCurrentTrackUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isCacheable = (item != null) && item.isDownloadable() && (!audioCacheService.hasLocalFile(uri));
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = isCacheable && canDownload(uri);
                if (visible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isCacheable && isDownloading(uri);
                if (visible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = (item != null) && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentTrackUri());
                if (visible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (changed)
            {
                supportInvalidateOptionsMenu();
            }
        }
        else
        {
            // With no cache service or no playlist, any item still visible is hidden, and the menu
            // is invalidated only if one was.
            boolean changed = false;
            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    downloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible())
                {
                    cancelDownloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    deleteItem.setVisible(false);
                    changed = true;
                }
            }

            if (changed)
            {
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void stopBlink()
    {
        // Stopping halts the ticks; the text keeps whatever visibility the last tick gave it.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    /**
     * Blinking needs currentTimeText already looked up by setCurrentTime; until then the call does
     * nothing. The text is made visible when the timer starts, so it does not stay hidden from an
     * earlier tick.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
        {
            if (currentTimeText != null)
            {
                blinkTimer.start();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

}
