/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel a download or delete the downloaded copy. In onStart the screen binds to
 * an audio playback service and a cache/download service and registers three local broadcast
 * receivers; onStop unbinds both services and unregisters the receivers. Each broadcast is matched
 * against the episode at trackIndex by comparing URIs. Matching broadcasts feed a few helpers that
 * update the status label, the seek bar, the play/pause buttons and menu visibility. Playback
 * requests go to the audio service as start intents, and listening positions are saved in and
 * restored from the cache service so an episode can resume where it was left.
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

public class Podcast24792_Episode extends AndromoActivity
{
    /**
     * Shared by every instance of the screen. When false, onCreateContextMenu and
     * onPrepareOptionsMenu offer no download entries, whatever the cache status.
     */
    private static boolean canDownload = true;
    /**
     * One ad gate shared by all instances; shouldShowAds asks it whether ads may appear on this
     * screen.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * -1 means not looked up yet. onCreate resolves it once from the activity list, and showTrack
     * uses it to name the analytics category.
     */
    int themeId = -1;

    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or onStop. Every
     * use checks for null because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Set only once a live service reference has arrived. onStop unbinds only when this is true.
     */
    private boolean audioConnected;
    /**
     * Stops onStart from issuing a second bindService while the first is still pending. Reset in
     * onStop so the next start binds again.
     */
    private boolean audioBindRequested;

    /**
     * Same lifecycle as audioService, but for the cache/download service. While it is null,
     * download, delete and resume-position features fall back to start intents or are hidden.
     */
    private AudioCacheService cacheService;
    /**
     * Set as soon as the connection callback runs, even if the reference turns out to be null, so
     * onStop still unbinds.
     */
    private boolean cacheBound;
    /**
     * Guards against a duplicate bind while the first cache bind is pending. When the service is
     * already bound, onStart reloads the cache files instead.
     */
    private boolean cacheBindRequested;

    /**
     * Index of the episode on screen within playlist. -1 means nothing is shown yet. Only
     * showTrack assigns it, and only for an index where the playlist has an item.
     * onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * The episode list this screen browses. It comes from the playlist manager, or it is swapped
     * for the audio service's own instance when both describe the same playlist, so current index
     * and playback state reflect the player.
     */
    private Playlist playlist;
    /**
     * When false, onCreateOptionsMenu removes the share entry instead of pinning it to the action
     * bar.
     */
    private boolean showShare = true;
    /**
     * Default mode for the play button and the plain Play context entry. onStart replaces it from
     * the preferences on every start, so a changed preference applies on return to the screen.
     */
    private PlayMode playMode = PlayMode.STREAM;

    // Toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time label between visible and invisible. blinkOn holds the
        // visibility to apply next. Nothing happens until setCurrentTime or stopBlink has looked
        // the label up.
        public void run()
        {
            if (currentTimeText != null)
            {
                // Example: if blinkOn is false, the first tick hides the label and sets blinkOn to
                // true, and the next tick shows it again. stopBlink forces the label visible
                // whichever phase it stopped in.
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private AudioServiceReceiver audioReceiver;

    // Keeps the seek bar in step with the player while it is playing
    private Runnable progressUpdater = new Runnable() {
        // Self-rescheduling one-second loop started by setupSeekBar. The work is skipped once the
        // seek bar has been cleared in onStop or the service is neither playing nor paused.
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                // The service may be playing another playlist or another episode of this one. Only
                // when both the playlist and the service's trackIndex match does the bar follow
                // the player's position.
                boolean isThisTrackPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.trackIndex == trackIndex);

                if (isThisTrackPlaying)
                {
                    int position = audioService.getPosition();
                    // A position of 0 or less is shown as the start, 0:00, instead of being
                    // formatted.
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

                // Reposts only while playing. A pause ends the loop after this tick, and the next
                // Playing broadcast calls setupSeekBar, which starts it again.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Main-thread handler. Its only use is the delayed status refresh after a downloaded file is
     * deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Colour applied to the transport buttons and text labels. applyTint replaces it with the
     * toolbar theme's text colour or with an explicit colour.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Header background colour last passed to applyThemeColors. It stays untouched when that
     * method receives -1.
     */
    private int headerColor;
    /**
     * Lazily found views. Each helper looks its view up on first use. onStop clears statusText and
     * seekBar so those are found again after a restart.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private SeekBar seekBar;

    private ProgressBar downloadProgress;
    private TextView statusText;

    /**
     * Next visibility for the blinking time label. Only the blinker task reads or flips it.
     */
    private boolean blinkOn;

    /**
     * Menu items captured in onCreateOptionsMenu. They are null until the options menu has been
     * built, so updateMenuItems and updateGoToTrackItem check before touching them.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Receivers exist only between onStart and onStop. A null field means not registered, which
     * lets onStart register each one once.
     */
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Set in onCreate before onStart registers the receivers, so only broadcasts sent inside this
     * app process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * One instance of each listener is reused. setPlayingState swaps them on the button area so a
     * tap there pauses while playing and plays otherwise.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Receivers and listeners
    //

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles downloader progress, cancel and error broadcasts. Each one is acted on only
            // when its FROM_URI is non-empty and equals the URI of the episode on screen, so
            // broadcasts for other episodes leave this screen alone.
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // getCurrentUri returns an empty string when nothing is shown, and an empty
                    // FROM_URI was already rejected, so no broadcast matches before an episode is
                    // displayed.
                    if (fromUri.equals(getCurrentUri()))
                    {
                        long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                        // A total of 0 or less means the size is unknown. The status then shows
                        // only the bytes received so far, and the progress bar is left as it was.
                        if (totalBytes > 0)
                        {
                            setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Progress and total go through the same conversion, so the bar's
                            // maximum and position share one scale and the ratio between them is
                            // kept.
                            int seconds = TimeFormatter.toProgressUnits(progressBytes);
                            int totalSeconds = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax(totalSeconds);
                                downloadProgress.setProgress(seconds);
                                // The bar stays visible while the converted progress is below the
                                // total and hides itself once they are equal, for example at the
                                // final progress broadcast.
                                downloadProgress.setVisibility(seconds < totalSeconds ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Download progress changes which of the download, cancel and delete menu
                        // items apply, so visibility is recomputed on every progress tick.
                        updateMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        // A cancelled download shows the CANCELLED label, and the progress bar is
                        // hidden so a partly filled bar is not left behind.
                        updateStatusLabel(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        // The service's own error text is preferred, wrapped in the error_message
                        // format. Without one, the generic ERROR label from the cache status is
                        // shown.
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        else
                            updateStatusLabel(CacheStatus.ERROR);

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles broadcasts from the audio service: state, position, track and error changes,
            // plus a now-playing text change that is deliberately ignored.
            String action = intent.getAction();

            // Handle broadcasts from the AudioService
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                // STATE carries the name of a PlaybackState constant. PlaybackState.valueOf throws
                // IllegalArgumentException for any other string and NullPointerException if the
                // extra is missing.
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                // The UI follows the broadcast only when it comes from player type 2 (the same
                // value this screen passes when binding and playing), the playlist's current index
                // is the episode shown here, and the broadcast item is the same as the playlist's
                // current item.
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // If it's a change for our player type, and it's for our current track, update the UI
                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    PlaybackState newState = PlaybackState.valueOf(state);
                    setPlayingState(newState == PlaybackState.Playing);

                    // Playing: setupSeekBar syncs the bar and starts the one-second update loop,
                    // the time label stops blinking, and the status comes from the cache, falling
                    // back to PLAYING.
                    if (newState == PlaybackState.Playing)
                    {
                        setupSeekBar();
                        stopBlink();
                        String uri = getCurrentUri();
                        // Example: a cached episode whose cache status is DOWNLOADED keeps that
                        // label while playing. An episode unknown to the cache (status NONE) shows
                        // PLAYING.
                        CacheStatus resolved = resolveCacheStatus(uri, CacheStatus.PLAYING);
                        updateStatusLabel(resolved);
                    }
                    else if (newState == PlaybackState.Paused)
                    {
                        // Paused: the time label starts blinking and the status says PAUSED. The
                        // seek bar keeps the last position drawn by the update loop.
                        startBlink();
                        updateStatusLabel(CacheStatus.PAUSED);
                    }
                    else if (newState == PlaybackState.Stopped)
                    {
                        // Stopped: the bar and time return to 0:00. When the cache knows nothing
                        // about the episode, the STOPPED fallback is shown as a blank label by
                        // updateStatusLabel.
                        resetProgress();
                        stopBlink();
                        String uri = getCurrentUri();
                        CacheStatus resolved = resolveCacheStatus(uri, CacheStatus.STOPPED);
                        updateStatusLabel(resolved);
                    }
                    else if (newState == PlaybackState.Preparing)
                    {
                        // Preparing: the buffering text appears only for a remote episode that is
                        // not in the cache. Local, asset and cached episodes keep their current
                        // status text.
                        stopBlink();

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote())
                                {
                                    if (cacheService == null || !cacheService.isCached(item.uri))
                                    {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // Once playing, the go-to-current-track action is re-evaluated. It is hidden
                    // here because the player is on the episode shown.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing)
                    {
                        updateGoToTrackItem();
                    }
                }
                else
                {
                    // Any state change that does not concern this episode, such as another player
                    // type, another playlist or another track, puts the controls back to idle so
                    // this screen never shows someone else's playback as its own.
                    resetProgress();

                    setPlayingState(false);

                    stopBlink();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts name the episode under the FILE extra, not FROM_URI.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                if (isCurrentTrack(fromUri))
                {
                    // The seek position is applied to the bar as is and formatted for the
                    // current-time label. A missing extra counts as 0.
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }

                    // The same position is saved as the episode's resume point, so reopening the
                    // episode later starts the bar here.
                    if (cacheService != null)
                        cacheService.setProgress(fromUri, seekPosition);
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update for the now playing text
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
                // A missing TRACK_INDEX reads as -1. The screen follows the player to its new
                // track only while the service holds this screen's playlist, and it ignores a
                // change to the index already shown.
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistPlaying())
                    showTrack(newTrackIndex);
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                // An error is shown only while the audio service is bound, and it replaces any
                // status text with the ERROR label.
                if (audioService != null)
                {
                    updateStatusLabel(CacheStatus.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles cache-service broadcasts about loading, downloading, finished downloads,
            // deletion, cancel, errors and status changes. All except LOADED are matched to the
            // episode on screen by URI.
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // LOADED concerns a cache file, not an episode. Only the two files this screen
                // loads trigger a menu refresh, because loading can change which episodes count as
                // cached.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24792_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        // DOWNLOADED and ALREADY_IN_CACHE are handled alike. The progress bar
                        // goes, the menus switch to delete, and the status becomes DOWNLOADED.
                        hideDownloadProgress();
                        updateMenuItems();
                        updateStatusLabel(CacheStatus.DOWNLOADED);
                        if (cacheService != null && playlist != null)
                        {
                            // If the player is on this very episode, its live position is saved
                            // together with the DOWNLOADED status. Otherwise -1 selects a
                            // status-only update, which leaves the stored resume position
                            // untouched.
                            int seekPosition = isPlayingThisTrack() ? audioService.getPosition() : -1;
                            if (seekPosition != -1)
                                cacheService.setProgressWithStatus(fromUri, seekPosition, CacheStatus.DOWNLOADED);
                            else
                                cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        // The deleted message is shown at once. The delayed task below then
                        // replaces it with the real status after 4500 ms, about four and a half
                        // seconds, long enough for the message to be read.
                        setStatusText(context.getString(R.string.status_deleted));

                        // Refresh the status after a short delay
                        if (handler != null)
                            handler.postDelayed(new Runnable() {
                                // Status priority after the delay: playing, then paused, then
                                // whatever the cache reports for the current URI. Without an audio
                                // service only the cache status is used, and without either
                                // nothing changes but the menus.
                                public void run() {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                            updateStatusLabel(CacheStatus.PLAYING);
                                        else if (audioService.isPaused())
                                            updateStatusLabel(CacheStatus.PAUSED);
                                        else
                                        {
                                            if (cacheService != null)
                                                updateStatusLabel(cacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                    else
                                    {
                                        if (cacheService != null)
                                            updateStatusLabel(cacheService.getStatus(getCurrentUri()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);

                        // A long toast confirms the deletion, in addition to the temporary status
                        // text.
                        Toast.makeText(Podcast24792_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        updateStatusLabel(CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        else
                            updateStatusLabel(CacheStatus.ERROR);

                        updateMenuItems();
                    }
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Status changes name the episode under the FILE extra, like position broadcasts.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusString != null)
                        {
                            // STATUS must be the name of a CacheStatus constant. valueOf throws
                            // IllegalArgumentException for any other non-null string.
                            CacheStatus status = CacheStatus.valueOf(statusString);
                            updateStatusLabel(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    final class PlayClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            // Plays in the mode read from the preferences in onStart: stream, or download first,
            // for remote episodes that are not cached.
            startPlayback(playMode);

            // A play event is logged whenever the button is tapped, even if startPlayback then
            // returns early without starting anything.
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24792");
        }
    }

    final class PauseClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            // pausePlayback does nothing unless the service is on this playlist and this very
            // track.
            pausePlayback();
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder hands back a reference to the service. If get() yields null, the
            // connection is ignored and audioConnected stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            if (audioService == null)
                return;

            audioConnected = true;

            // setupSeekBar needs a non-null audioService, so the bar can only show the player's
            // live position from this point on.
            setupSeekBar();

            // Check we're still on the same playlist
            if (playlist != null)
            {
                // Reconciles the playlist this screen holds with the one the service holds before
                // deciding which playlist drives playback.
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    // Same playlist: the screen adopts the service's instance so its current index
                    // and playback state reflect what the player is doing.
                    if (playlist.isSamePlaylist(currentPlaylist))
                        playlist = currentPlaylist;
                    else
                    {
                        // A different playlist is replaced only when the service is not preparing,
                        // playing or paused. Active playback from another screen is never
                        // interrupted just by opening this one.
                        if (currentPlaylist.playbackState != PlaybackState.Preparing
                                && currentPlaylist.playbackState != PlaybackState.Playing
                                && currentPlaylist.playbackState != PlaybackState.Paused)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                else
                {
                    // The service has no playlist or an empty one, so this screen's playlist is
                    // handed over with player type 2.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The go-to-track and download items depend on the service, so the options menu is
                // rebuilt once the service is known.
                supportInvalidateOptionsMenu();

                // Reopening the screen on an episode that is paused must restore the blinking
                // time, because no Paused broadcast will arrive again.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                {
                    if (audioService.state == PlaybackState.Paused)
                    {
                        // Are we currently paused on the same track?
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null)
                        {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (item.isSameAs(currentItem))
                            {
                                startBlink();
                            }
                        }
                    }
                }
            }
            else
            {
                // With no playlist of its own, the screen adopts the service's playlist only when
                // the service uses player type 2 and the playlist records this activity's class
                // name, either exactly or as a substring. It then shows the playlist's current
                // track.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0)
                {
                    if (audioService.getPlayerType() == 2)
                    {
                        String screenClassName = Podcast24792_Episode.this.getClass().getName();
                        if (screenClassName.equals(currentPlaylist.activityClassName) || screenClassName.contains(currentPlaylist.activityClassName))
                        {
                            // It's our playlist, get it
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName componentName)
        {
            // Called by the platform when the service process goes away. Clearing the fields makes
            // every helper fall back to its no-service path.
            audioConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Unlike the audio connection, cacheBound is set even when the reference is null, so
            // onStop still unbinds.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            if (cacheService != null)
            {
                // The shared cache file is loaded first, then this screen's own file is merged
                // into it. onStart repeats the same pair, in the same order, when the service is
                // already bound.
                cacheService.loadCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast24792_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Now that cache status can be read, the label for the episode on screen
                        // is refreshed.
                        refreshStatus(item.uri);

                        boolean isPlayerPlayingCurrentTrack = (audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.trackIndex == trackIndex);

                        // The saved resume position is shown only when the player is not on this
                        // episode. Otherwise setupSeekBar and the update loop show the live
                        // position instead.
                        if (!isPlayerPlayingCurrentTrack)
                            updateProgressFromCache(item.uri);
                    }

                    // Menus are refreshed even when the track index has no item, which hides the
                    // download, cancel and delete entries.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheService = null;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Andromo-specific
    //

    // Class names of the activities in this app
    public final String[] getActivityClasses()
    {
        // Class names come from the string array resource activity_000_classes.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        // Type label reported to the base class for this screen.
        return "Podcast Episode";
    }

    @Override
    protected final void setContentLayout()
    {
        // Sets the content view for this activity
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected final boolean isHomeActivity()
    {
        // The base class is told this screen is a home activity.
        return true;
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24792_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Whether ads may be shown in this activity
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void applyThemeColors(int headerColor, int headerThemeAttr)
    {
        // Set the activity header
        if (headerColor != -1)
        {
            this.headerColor = headerColor;

            // The controls bar and the episode header get the same background, so they read as one
            // band.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(this.headerColor);

            // manually set episode_header background color to match the music_controls
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);

            if (header != null)
                header.setBackgroundColor(this.headerColor);
        }

        // Set the action buttons
        applyTint(headerThemeAttr);
    }

    @Override
    public final void loadAds()
    {
        // Base ads load first, then the banner for this screen's content area.
        super.loadAds();

        // Load the content ad in this activity.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Platform
    //

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Base setup runs first. It presumably calls setContentLayout, since the view lookups
        // below need that layout.
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24792_activity_title);

        // The controls area starts as a ViewStub and is replaced by the episode controls layout.
        // An inflated id of -1 leaves the inflated root's own id as it is.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);

            // Inflate the view
            View inflated = stub.inflate();

            // If inflation yields no view, the stub is hidden so no empty slot stays in the
            // layout.
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are two separate buttons. setPlayingState shows one and hides the other.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);

            // Enable the context menu on the controls
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);

            // Enable the context menu on the controls
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
        {
            // Enable the context menu on the controls
            registerForContextMenu(buttonsView);
        }

        // The index is resolved only once per instance and is used for the analytics category in
        // showTrack.
        if (themeId == -1)
            themeId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24792");

        if (savedInstanceState != null)
        {
            // The restored index is displayed by onStart, which fetches the playlist and calls
            // showTrack whenever trackIndex is not -1.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();

            if (intent != null)
            {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24792_PlaylistManager.getCurrentPlaylist();
                showTrack(intentTrackIndex);
            }
        }

        // A second banner load for the content area, in addition to the one in loadAds.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyTint to derive the tint from the toolbar theme.
        applyTint(-1);
    }

    @Override
    public void onStart()
    {
        // Runs on every start, including a return from another screen, so binding and receiver
        // registration happen here and are undone in onStop.
        super.onStart();

        // Fetch the current playlist
        if (playlist == null)
            playlist = Podcast24792_PlaylistManager.getCurrentPlaylist();

        if (playlist != null)
        {
            // A saved or previously shown index takes priority. Only on a fresh start is the
            // TRACK_INDEX extra of the launching intent used.
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();

                if (intent != null)
                {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (intentTrackIndex != -1)
                        showTrack(intentTrackIndex);
                }
            }
        }

        // The play mode is re-read on each start, so a change made on the preferences screen takes
        // effect on return.
        playMode = PodcastPreferences.getPlayMode(this);

        // The bind intent carries player type 2 and auto-creates the service. The connection
        // callback later finishes the setup that needs the service.
        if (!audioConnected && !audioBindRequested)
        {
            audioBindRequested = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound. A started service keeps running after this
        // screen unbinds, so downloads continue in the background.
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // Start the service
            startService(intent);

            // Bind to it
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        {
            // Already bound: the cache files are reloaded on each start to pick up changes written
            // while the screen was stopped.
            if (cacheBound && cacheService != null)
            {
                cacheService.loadCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast24792_cache.dat");
            }
        }

        // Each receiver is registered once per start. onStop unregisters it and clears the field
        // so the next onStart registers a fresh one.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (downloadReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Before the audio service connects this only finds the seek bar. The connection callback
        // calls setupSeekBar again with the service present.
        setupSeekBar();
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
        // Base handling first, then the cache is saved before the cache service reference is
        // cleared below.
        super.onStop();

        // A save is requested through the static helper, which is passed the service reference
        // even when it is null.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinding only when connected. Both flags are reset so the next onStart binds again.
        if (audioConnected)
        {
            unbindService(audioServiceConnection);
            audioConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Receivers are unregistered here, so a stopped screen gets no broadcasts. Changes made in
        // the meantime are caught up by showTrack and the connection callbacks on restart.
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The two cached views are cleared. This also stops the progress loop at its next tick,
        // because it checks seekBar for null.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        // Stops the blink task before teardown so no further ticks touch the destroyed screen's
        // label.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only the track index survives recreation. The playlist is fetched again in onStart.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onBackPressed()
    {
        // The screen is finished explicitly before the default back handling.
        this.finish();

        super.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // Replacing the stored intent makes later getIntent calls, such as in onStart, see the
            // new track request.
            setIntent(intent);

            // Refresh the playlist before reading the track index
            Playlist currentPlaylist = Podcast24792_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
                this.playlist = currentPlaylist;

            // A missing TRACK_INDEX reads as -1 and keeps the current episode on screen.
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1)
                showTrack(newTrackIndex);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The menu is built fresh on every long press, so its entries follow the current playback
        // and cache state.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // With no cache service or no playlist, the menu has only its header title.
        if (cacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            // First branch: the episode can be played right away because there is no item, it is
            // not remote, or it is already cached.
            if (item == null || !item.isRemote() || cacheService.isCached(getCurrentUri()))
            {
                // Without an audio service, isPlayingThisTrack is false, so only Play (id 15) is
                // offered.
                if (audioService == null)
                {
                    if (!isPlayingThisTrack() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                else
                {
                    // Play is offered unless this episode is playing now, Pause only while it
                    // plays, and Stop while it plays or is paused.
                    if (!isPlayingThisTrack() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);

                    if (isPlayingThisTrack() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // Second branch: a remote episode that is not cached. Download and play (11) and
                // download (12) appear only when the cache status allows a new download.
                if (Podcast24792_Episode.canDownload)
                {
                    if (isDownloadable(getCurrentUri()))
                    {
                        // A remote track that isn't cached or being downloaded can be downloaded
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }

                // Cancel (13) appears while the episode is queued or downloading.
                if (isQueuedOrDownloading(getCurrentUri()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                CacheStatus status = getCacheStatus(getCurrentUri());
                // Stream (14) is hidden once the cache status shows the episode is already
                // streaming, downloading, downloaded, playing or paused.
                boolean alreadyCached = (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING || status == CacheStatus.PAUSED);

                if (!alreadyCached)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);

                if (isPlayingThisTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }

            if (seekBar != null)
            {
                // Rewind (18) is offered whenever the seek bar is past the start, including a
                // saved resume position for an episode that is not playing.
                if (seekBar.getProgress() > 0)
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete (19) is offered whenever a cached copy exists, in either branch.
            if (cacheService.isCached(getCurrentUri()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    private static void addMenuItem(ContextMenu menu, int itemIndex, int resId)
    {
        // Skips an id already in the menu, so repeated calls never create duplicate entries.
        MenuItem mi = menu.findItem(itemIndex);
        if (mi == null)
            menu.add(0, itemIndex, 0, resId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        // The ids match those added in onCreateContextMenu via addMenuItem.
        switch(item.getItemId())
        {
            case 14: {
                // Stream forces streaming whatever the play-mode preference says.
                startPlayback(PlayMode.STREAM);

                Analytics.logEvent("Podcast Episode","Play","Podcast24792");

                return true;
            }
            case 15: {
                startPlayback(playMode);


                Analytics.logEvent("Podcast Episode","Play","Podcast24792");

                return true;
            }

            case 16: {
                // Pause is ignored unless the service is on this exact track.
                if (isPlayingThisTrack())
                    pausePlayback();

                return true;
            }

            case 17: {
                // Stop is sent to the service only when it holds this playlist, whichever of its
                // tracks is playing.
                if (isPlaylistPlaying())
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }

            case 12: {
                // Download without autoplay. When the service is not bound, the request goes as a
                // start intent that carries the URI and autoplay false.
                if (cacheService != null)
                {
                    cacheService.startDownload(getCurrentUri(), false);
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

            case 11: {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        // A fresh request code keeps this PendingIntent from being matched with an
                        // earlier one built for another episode.
                        int reqCode = RequestCodes.next();
                        // The pending intent plays this playlist at trackIndex and is handed to
                        // the cache service, which holds it together with the autoplay flag.
                        PendingIntent pendingIntent = Podcast24792.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, reqCode);

                        if (cacheService != null)
                        {
                            cacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, pendingIntent);
                        }
                        else
                        {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }


                        Analytics.logEvent("Podcast Episode","Play","Podcast24792");
                    }
                }

                return true;
            }

            case 13: {
                // Cancel has no intent fallback, so it does nothing while the cache service is
                // unbound.
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUri());
                }

                return true;
            }

            case 19: {
                if (cacheService != null)
                {
                    cacheService.deleteItem(getCurrentUri());
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                return true;
            }

            case 18:
                // Rewind requires the service to hold this playlist. The service seeks to 0, and
                // the resume position of the playlist's current item is cleared.
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);

                    if (cacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem currentTrackItem = playlist.getCurrentItem();

                            if (currentTrackItem != null)
                                cacheService.setProgress(currentTrackItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null)
                    {
                        // The visible bar is reset only when the service is on the episode shown
                        // here. Otherwise it keeps showing that episode's own position.
                        if (isPlayingThisTrack())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Items are captured right after inflation so updateMenuItems and updateGoToTrackItem can
        // toggle them later without rebuilding the menu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which pins share to the action bar with its
                // share icon.
                item.setShowAsAction(2);
                if (item != null)
                {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The base class finishes the menu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go-to-track shows only when the service holds this playlist, its current index is valid,
        // and that index differs from the episode shown.
        if (goToTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                goToTrackItem.setVisible(isPlaying && currentTrackIndex != -1 && (currentTrackIndex != trackIndex));
            }
            else
            {
                goToTrackItem.setVisible(false);
            }
        }

        // Download and cancel are only offered for a remote episode that is not yet cached, and
        // delete for a cached remote one, only while a cache service and playlist exist.
        if (Podcast24792_Episode.canDownload && cacheService != null && playlist != null)
        {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // A stream here means a remote episode with no cached copy. Download and cancel apply
            // only to such episodes.
            boolean isStream = (item != null && item.isRemote() && !cacheService.isCached(currentUri));

            if (downloadItem != null)
                downloadItem.setVisible(isStream && isDownloadable(currentUri));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isStream && isQueuedOrDownloading(currentUri));

            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentUri()));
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
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.share:

                // Share text is built as title, an optional parenthesised part, then the episode
                // URI. The app title is the fallback when there is no playlist.
                String title = getTitle().toString();

                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        title = track.title;

                        String author = track.artist;
                        String authorUrl = track.album;
                        String trackDate = track.date;

                        // Example: artist "A", empty album, and a date that parses give "Title (A,
                        // <short date>) uri". An empty artist with album "B" gives "Title (B)
                        // uri".
                        if ((author != null && author.length() > 0) || (authorUrl != null && authorUrl.length() > 0) || (trackDate != null && trackDate.length() > 0))
                        {
                            title += " (";

                            if (author != null && author.length() > 0)
                            {
                                title += author;

                                if (authorUrl != null && authorUrl.length() > 0)
                                    title += ", " + authorUrl;

                                if (trackDate != null && trackDate.length() > 0)
                                {
                                    // The date is formatted in the device's short form with
                                    // abbreviations. A date that fails to parse is left out.
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null)
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else
                            {
                                // No author, show the author's url if available
                                if (authorUrl != null && authorUrl.length() > 0)
                                {
                                    title += authorUrl;

                                    if (trackDate != null && trackDate.length() > 0)
                                    {
                                        Date date = DateParser.parse(trackDate);
                                        if (date != null)
                                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                else if (trackDate != null && trackDate.length() > 0)
                                {
                                    // Only the date is available
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null)
                                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        title += " ";

                        title += track.uri;
                    }
                    else
                    {
                        // A playlist without an item at trackIndex shares an empty title.
                        title = "";
                    }
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is wrapped in the listening_to string and offered to any app that
                // accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;

            case R.id.preferences:
                intent = new Intent(Podcast24792_Episode.this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.delete:
                // Same delete path as context item 19: the bound service first, otherwise a start
                // intent carrying the URI.
                if (cacheService != null)
                    cacheService.deleteItem(getCurrentUri());
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                return true;

            case R.id.download:
                if (cacheService != null)
                {
                    cacheService.startDownload(getCurrentUri(), false);
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;

            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentUri());

                return true;

            case R.id.rewind:
                // Same steps as the Rewind context item (18).
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);

                    if (cacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();

                            if (currentItem != null)
                                cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null)
                    {
                        if (isPlayingThisTrack())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;

            case R.id.stop:
                // Stop is sent only when the service holds this playlist.
                if (isPlaylistPlaying())
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;

            case R.id.goto_current_track:
                if (playlist != null)
                {
                    // Jumps to the player's current track. A toast explains when there is no
                    // current track or no playlist.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1)
                    {
                        showTrack(currentTrack);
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

        return super.onOptionsItemSelected(item);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Custom
    //

    private void applyTint(int color)
    {
        // -1 means take the tint from the toolbar theme
        if (color == -1)
        {
            // A theme resource of 0 means the toolbar theme could not be resolved. tintColor then
            // keeps its previous value.
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                tintColor = color;
            }
        }
        else
        {
            tintColor = color;
        }

        // SRC_IN recolours the button glyphs with tintColor and keeps their shapes.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(tintColor);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(tintColor);

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(tintColor);
    }

    private void showTrack(int indexToShow)
    {
        // An index with no item is ignored, and trackIndex keeps its old value.
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(indexToShow);

            if (item != null)
            {
                this.trackIndex = indexToShow;

                String title = item.title;
                String description = item.description;
                String dateText = "";

                // A parsable date is shown relative to now, for example "3 days ago". An
                // unparsable date is shown as the raw string.
                if (item.date != null && item.date.length() > 0)
                {
                    Date date = DateParser.parse(item.date);

                    Date now = new Date();

                    if (date != null)
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    else
                        dateText = item.date;
                }

                TextView textView = (TextView) findViewById(R.id.title_text);

                if (textView != null)
                    textView.setText(title);

                String trackText;

                textView = (TextView) findViewById(R.id.track_text);

                if (this.trackIndex != -1 && playlist != null)
                {
                    // The position is shown one-based. For example, index 0 in a 12-episode
                    // playlist is formatted with the x_of_y string using 1 and 12.
                    trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

                    if (textView != null)
                    {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.date_text);

                if (dateText != null && dateText.length() > 0)
                {
                    if (textView != null)
                    {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.description_text);

                // A null description is replaced by the no_description text. An empty one is shown
                // as empty.
                if (textView != null)
                    textView.setText(description != null ? description : getString(R.string.no_description));

                TextView labelTextView = (TextView) findViewById(R.id.artist_heading);
                View lineView = findViewById(R.id.artist_line);
                TextView detailTextView = (TextView) findViewById(R.id.artist_text);

                String artText = "";

                if (artText.length() > 0)
                {
                    if (labelTextView != null)
                        labelTextView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (detailTextView != null)
                    {
                        detailTextView.setText(artText);
                        detailTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelTextView != null)
                        labelTextView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (detailTextView != null)
                        detailTextView.setVisibility(View.GONE);
                }

                // Status is refreshed only when the cache service is bound. Otherwise the previous
                // episode's text remains until a broadcast arrives.
                refreshStatus(item.uri);

                CacheStatus status = getCacheStatus(item.uri);
                // The download bar is kept only when this episode is downloading, so switching
                // episodes does not leave another episode's bar visible.
                if (status != CacheStatus.DOWNLOADING)
                    hideDownloadProgress();

                if (item.duration > 0)
                {
                    // The duration is in seconds, while the seek bar works in milliseconds. For
                    // example, 1800 seconds gives a maximum of 1,800,000.
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));

                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }
                // The saved resume position is shown. setupSeekBar, via syncPlaybackState,
                // replaces it with the live position when this episode is playing.
                updateProgressFromCache(item.uri);

                updateGoToTrackItem();

                updateMenuItems();

                // Brings the buttons and labels in line with the service without waiting for the
                // next state broadcast.
                syncPlaybackState();

                // The analytics category combines this screen's activity name with the event type,
                // and the label is the episode title.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, themeId) + ")", "Show Track", title);
            }
        }
    }

    private boolean isDownloadable(String uri)
    {
        // With no cache service nothing counts as downloadable. QUEUED, DOWNLOADING, DOWNLOADED
        // and PLAYING block a new download, and every other status allows one, for example NONE,
        // ERROR or CANCELLED.
        if (cacheService == null)
        {
            return false;
        }

        CacheStatus cacheStatus = cacheService.getStatus(uri);
        if (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING || cacheStatus == CacheStatus.DOWNLOADED || cacheStatus == CacheStatus.PLAYING)
            return false;

        return true;
    }

    private boolean isDownloading(String uri)
    {
        if (cacheService == null)
            return false;

        CacheStatus cacheStatus = cacheService.getStatus(uri);

        // Unlike isQueuedOrDownloading, a queued episode does not count here.
        return (cacheStatus == CacheStatus.DOWNLOADING);
    }

    private boolean isQueuedOrDownloading(String uri)
    {
        if (cacheService == null)
            return false;

        CacheStatus cacheStatus = cacheService.getStatus(uri);
        return (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING);
    }

    private boolean isCurrentTrack(String fromUri)
    {
        String currentUri = getCurrentUri();

        // An empty or null URI never matches, even when nothing is shown and the current URI is
        // empty too.
        return (fromUri != null && fromUri.length() > 0 && fromUri.equals(currentUri));
    }

    private CacheStatus getCacheStatus(String uri)
    {
        // NONE is returned when the cache service is not bound.
        CacheStatus status = CacheStatus.NONE;

        if (cacheService != null)
            status = cacheService.getStatus(uri);

        return status;
    }

    private void setStatusText(String statusString)
    {
        // Found lazily, and found again after onStop has cleared it.
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(statusString);
    }

    private void refreshStatus(String uri)
    {
        // Nothing changes while the cache service is unbound.
        if (cacheService != null)
        {
            CacheStatus status = cacheService.getStatus(uri);

            updateStatusLabel(status);
        }
    }

    private CacheStatus resolveCacheStatus(String uri, CacheStatus fallback)
    {
        CacheStatus status = CacheStatus.NONE;

        if (cacheService != null)
            status = cacheService.getStatus(uri);

        // NONE, meaning the cache has no record, is replaced by the caller's fallback. Any
        // recorded status wins.
        if (status == CacheStatus.NONE)
            status = fallback;

        return status;
    }

    /**
     * Positions of 0 or less reset the seek bar to the start.
     */
    private void updateProgressFromCache(String uri)
    {
        if (cacheService != null)
        {
            int cachePosition = cacheService.getProgress(uri);

            // Only a positive saved position is drawn. Zero, a negative value or a missing seek
            // bar resets to 0:00. Nothing happens at all without a cache service.
            if (cachePosition > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(cachePosition);
                setCurrentTime(TimeFormatter.format(cachePosition));
            }
            else
            {
                resetProgress();
            }
        }
    }

    private void updateStatusLabel(CacheStatus status)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
        {
            // STOPPED and READY show a blank label. Every other status shows the label the status
            // supplies for this context.
            if (status != CacheStatus.STOPPED && status != CacheStatus.READY)
                statusText.setText(status.getLabel(this));
            else
                statusText.setText("");
        }
    }

    private void setTotalTime(String timeString)
    {
        // Found lazily on first use. It is not cleared in onStop.
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(timeString);
    }

    private void setCurrentTime(String timeString)
    {
        // The blink task relies on this lookup having happened, and does nothing before it.
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(timeString);
    }

    private void startBlink()
    {
        // blinker is assigned at construction, so the null check only guards later changes.
        if (blinker != null)
            blinker.start();
    }

    private void stopBlink()
    {
        // Stops the blinker only once the time label has been found, then forces the label visible
        // so a pause that ended mid-blink does not leave it hidden.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private SeekBar getSeekBar()
    {
        // Looks the bar up only when the field is null. setupSeekBar, by contrast, always looks it
        // up again.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }

    private boolean isPlaylistPlaying()
    {
        // True as soon as the service holds this playlist, even when it is stopped or on another
        // episode.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isOnCurrentTrack()
    {
        // Compares the playlist's current index, not the service's, with the episode shown.
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isPlayingThisTrack()
    {
        // Stricter than isPlaylistPlaying: the service's own track index must also be the episode
        // shown.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    private void pausePlayback()
    {
        // Same check as isPlayingThisTrack. The PAUSED status is written to the cache before the
        // PAUSE intent is sent, so the saved status is already right when the pause broadcast
        // arrives.
        if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex))
        {
            if (cacheService != null)
                cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private int getSeekPosition()
    {
        int seekPosition = 0;

        // The seek bar progress, in milliseconds, becomes the start position for playback. It is 0
        // when the bar cannot be found.
        if (getSeekBar() != null)
            seekPosition = seekBar.getProgress();

        return seekPosition;
    }

    private void startAudioService(Intent serviceIntent)
    {
        // The service is started first so the PLAY command is delivered. If the screen is not yet
        // connected, it also binds so the UI can follow playback.
        startService(serviceIntent);

        // Bind to the audio service if we're not connected yet
        if (!audioConnected)
        {
            audioBindRequested = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Already connected: the seek bar is re-synced immediately instead of waiting for a
            // broadcast.
            setupSeekBar();
        }
    }

    private void updateMenuItems() {
        // Collects whether any visibility actually changed, so the menu is invalidated at most
        // once per call.
        boolean shouldInvalidate = false;

        // With both the cache service and the playlist present, visibility follows the cache
        // status of the current episode. Otherwise all three items are hidden.
        if (cacheService != null && playlist != null)
        {
            String currentUri = getCurrentUri();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isStream = (item != null && item.isRemote() && !cacheService.isCached(currentUri));

            if (downloadItem != null)
            {
                boolean currentValue = downloadItem.isVisible();
                boolean newValue = (isStream && isDownloadable(currentUri));

                if (currentValue != newValue)
                {
                    downloadItem.setVisible(newValue);
                    shouldInvalidate = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean currentValue = cancelDownloadItem.isVisible();
                // Here cancel shows only while downloading, so a queued download does not show the
                // item through this path.
                boolean newValue = (isStream && isDownloading(currentUri));

                if (currentValue != newValue)
                {
                    cancelDownloadItem.setVisible(newValue);
                    shouldInvalidate = true;
                }
            }

            if (deleteItem != null)
            {
                boolean currentValue = deleteItem.isVisible();
                boolean newValue = (item != null && item.isRemote() && cacheService.isCached(getCurrentUri()));

                if (currentValue != newValue)
                {
                    deleteItem.setVisible(newValue);
                    shouldInvalidate = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                shouldInvalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                shouldInvalidate = true;
            }

            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                shouldInvalidate = true;
            }
        }

        // Invalidation is requested only after a real change, which avoids rebuilding the menu on
        // every progress broadcast.
        if (shouldInvalidate)
        {
            supportInvalidateOptionsMenu();
        }
    }

    private void hideDownloadProgress()
    {
        // Found lazily, shared with the progress handler of the download receiver.
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    private String getCurrentUri()
    {
        // An empty string stands for no playlist or no item at trackIndex. Callers compare URIs
        // with equals, so it never matches a broadcast.
        String uri = "";

        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                uri = item.uri;
        }

        return uri;
    }

    private void updateGoToTrackItem()
    {
        if (goToTrackItem != null)
        {
            boolean currentValue = goToTrackItem.isVisible();
            // Visible only when the service holds this playlist, an episode is shown, and the
            // playlist's current track is a different one.
            boolean newValue = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isOnCurrentTrack());
            if (currentValue != newValue)
            {
                goToTrackItem.setVisible(newValue);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void startPlayback(PlayMode playMode)
    {
        // No playlist or an out-of-range index returns silently, without a toast.
        if (playlist == null)
        {
            return;
        }
        if (!playlist.isValidIndex(trackIndex))
        {
            return;
        }

        // The playlist goes to the service before the PLAY intent, so TRACK_INDEX in that intent
        // refers to this playlist. Autoplay is switched on.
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

        // Local files and assets play directly from the seek bar position, which is also saved as
        // the resume point.
        if (item.isLocalFile() || item.isAsset())
        {
            Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            // Start playback at the current position
            int seekPosition = getSeekPosition();
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

            if (cacheService != null)
                cacheService.setProgress(item.uri, seekPosition);

            updateStatusLabel(CacheStatus.PLAYING);

            startAudioService(serviceIntent);
        }
        else if (!item.isLiveStream() && item.isRemote())
        {
            if (cacheService != null)
            {
                if (cacheService.isCached(item.uri))
                {
                    // Play from the cache
                    Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                    // Start playback at the current position
                    int seekPosition = getSeekPosition();

                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

                    cacheService.setProgress(item.uri, seekPosition);

                    // The label says STREAMING only when the service is already on this episode
                    // and reports streaming. Otherwise it says PLAYING.
                    boolean isStreamStatus = (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming());
                    updateStatusLabel(isStreamStatus ? CacheStatus.STREAMING : CacheStatus.PLAYING);

                    startAudioService(serviceIntent);
                }
                else
                {
                    // Stream mode plays the remote URI at once from the seek bar position.
                    if (playMode == PlayMode.STREAM)
                    {
                        Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                        // Start playback at the current position
                        int seekPosition = getSeekPosition();

                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

                        cacheService.setProgress(item.uri, seekPosition);

                        // The label says PLAYING only when the service is already on this episode
                        // and reports a local file. Otherwise it says STREAMING.
                        boolean isCachedStatus = (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile());
                        updateStatusLabel(isCachedStatus ? CacheStatus.PLAYING : CacheStatus.STREAMING);

                        startAudioService(serviceIntent);
                    }
                    else
                    {
                        // Download mode starts a download with the second argument true, after
                        // saving the seek position as the resume point. A download that is already
                        // queued, running or finished is not started again.
                        if (isDownloadable(item.uri))
                        {
                            String fromUri = item.uri;
                            if (fromUri != null && fromUri.length() > 0)
                            {
                                if (StorageUtils.isExternalStorageAvailable())
                                {
                                    cacheService.setProgress(item.uri, getSeekPosition());

                                    // A false return from startDownload means the download could
                                    // not start, and the user is told with a toast.
                                    if (!cacheService.startDownload(fromUri, true))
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
            }
            else
            {
                // With the cache service unbound, a remote episode cannot be checked against the
                // cache, so the user gets a toast instead of playback.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setPlayingState(boolean playing)
    {
        // Views are looked up lazily, so this can run before onCreate's lookups or after onStop.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        // Tapping the button area runs whichever action the visible button stands for.
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        // Exactly one of play and pause is visible: pause while playing, play otherwise.
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void resetProgress()
    {
        // Only the position and the time label reset. The maximum and the total time stay as they
        // were.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    private void setupSeekBar()
    {
        // Always looked up again, because onStop clears the field and the view may have been
        // recreated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Set up the seek bar
        if (seekBar != null && audioService != null)
        {
            // Check to see if it's the same playlist as our player
            boolean isPlaylistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isThisTrackPlaying = (isPlaylistPlaying && audioService.trackIndex == trackIndex);

            // The service is unprepared, or it is on another episode, so the bar shows this
            // episode's saved resume position instead of a live one.
            if (!audioService.isPrepared() || !isThisTrackPlaying)
            {
                AudioItem item = null;
                if (playlist != null)
                    item = playlist.getItem(trackIndex);

                if (cacheService != null && item != null)
                {
                    int progress = cacheService.getProgress(item.uri);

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
                    // Without a cache service or an item, the bar is set to 0 while the time label
                    // keeps its text.
                    seekBar.setProgress(0);
                }
            }
            else
            {
                // The live branch takes the maximum and total time from the service's duration for
                // the track it has loaded.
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

                int total = audioService.getDuration();
                if (total > 0)
                    setTotalTime(TimeFormatter.format(total));
                else
                    setTotalTime("0:00");

                // Starts the one-second update loop only while actually playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }

            // A new listener replaces the previous one on every call, so only one is ever
            // attached.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onStopTrackingTouch(SeekBar changedBar) {
                }

                public void onStartTrackingTouch(SeekBar changedBar) {
                }

                public void onProgressChanged(SeekBar changedBar, int progress, boolean fromUser) {
                    // Only user drags matter. The service seeks only when it is on this episode,
                    // and the dragged position is saved as the resume point either way, so the
                    // next Play starts there.
                    if (fromUser && audioService != null)
                    {
                        boolean isPlaylistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean isThisTrackPlaying = (isPlaylistPlaying && audioService.trackIndex == trackIndex);

                        if (isThisTrackPlaying)
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.format(progress));

                        if (cacheService != null)
                            cacheService.setProgress(getCurrentUri(), progress);
                    }
                }
            });

            // Play state is derived from both the service's playing flag and the track match, so
            // another episode playing does not show the pause button here.
            boolean isPlaying = (audioService.isPlaying() && isThisTrackPlaying);
            setPlayingState(isPlaying);
        }
    }

    private void syncPlaybackState()
    {
        // Repeats the state branches of the state-change broadcast handler, but reads the state
        // from the service, so a newly shown episode reflects playback without waiting for a
        // broadcast.
        if (audioService != null)
        {
            setPlayingState(audioService.isPlaying());

            PlaybackState state = audioService.getState();
            // Playing: the seek bar is re-synced and the update loop restarted, blinking stops,
            // and the cache status falls back to PLAYING.
            if (state == PlaybackState.Playing)
            {
                setupSeekBar();
                stopBlink();
                String uri = getCurrentUri();
                CacheStatus resolved = resolveCacheStatus(uri, CacheStatus.PLAYING);
                updateStatusLabel(resolved);
            }
            else if (state == PlaybackState.Paused)
            {
                // Paused: the time label blinks and the status says PAUSED.
                startBlink();
                updateStatusLabel(CacheStatus.PAUSED);
            }
            else if (state == PlaybackState.Stopped)
            {
                // Stopped: the bar resets to 0:00, and the cache status falls back to STOPPED,
                // which shows as a blank label.
                resetProgress();
                stopBlink();
                String uri = getCurrentUri();
                CacheStatus resolved = resolveCacheStatus(uri, CacheStatus.STOPPED);
                updateStatusLabel(resolved);
            }
            else if (state == PlaybackState.Preparing)
            {
                // Preparing: buffering is shown only for a remote episode that is not cached.
                stopBlink();

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        if (item.isRemote())
                        {
                            if (cacheService == null || !cacheService.isCached(item.uri))
                            {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }
}
