/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download
 * and delete it. In onStart the activity binds to AudioService for playback and to
 * AudioCacheService for downloads, statuses and saved positions, and registers three local
 * broadcast receivers; onStop undoes both. Track details, status text, the seek bar and menu items
 * are refreshed from three sources: direct service queries (syncPlaybackState, refreshProgressUi),
 * service broadcasts, and the cache's stored status and progress. The screen shows the item at
 * trackIndex in playlist. Most checks compare that index with the service's playlist and
 * trackIndex to decide whether live playback or stored cache data drives the display.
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
 * Views are found lazily: most view fields start null and are looked up on first use. statusText
 * and seekBar are set to null in onStop, so they are looked up again after the activity restarts.
 */
public class Podcast39490_Episode extends AndromoActivity {
    /**
     * Index of this activity among the app's activities. It is -1 until onCreate looks it up, and
     * is then passed to AppUtils.getActivityName for the analytics label in loadTrack.
     */
    int storedIndex = -1;

    /**
     * The playlist being shown. It may be the activity's own copy or the service's instance when
     * both describe the same list. It stays null until onStart, onNewIntent or the audio
     * connection supplies one.
     */
    private Playlist playlist;
    /**
     * Position of the displayed item in playlist, where -1 means no track is loaded. It is saved
     * under the key "Track" across recreation and compared with the service's trackIndex to decide
     * whether live playback applies to this screen.
     */
    private int trackIndex = -1;

    // Whether the share action is shown in the options menu
    private boolean shareEnabled = true;

    // Whether download options are offered
    private static boolean downloadEnabled = true;

    // All our controls
    private ImageButton playButton, pauseButton;
    /**
     * Container around the play and pause buttons. updateButtons swaps its click listener, so a
     * tap anywhere in the area plays or pauses to match the current state.
     */
    private View buttonsView;
    private TextView statusText, currentTimeText, totalTimeText;
    /**
     * Cached seek bar. getSeekBar fills it lazily, refreshProgressUi always looks it up again, and
     * onStop sets it to null.
     */
    private SeekBar seekBar;

    /**
     * Mode used by the play button; the STREAM default is replaced from PodcastPreferences on
     * every onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * Options menu items kept from onCreateOptionsMenu so their visibility can be changed later.
     * They are null until the menu has been created, and every user checks for that.
     */
    private MenuItem gotoCurrentItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * Download progress bar, found lazily on first use. It is shown only while the downloaded
     * units are below the total.
     */
    private ProgressBar downloadProgress;

    // Click listeners for the play and pause controls
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // An Android Handler associated with this activity instance
    private final Handler handler = new Handler();

    // Blinker to make text in the current time blink (while paused)
    private BlinkTimer blinker;
    /**
     * Visibility the current-time text gets on the next blink tick. It is flipped after each tick,
     * so the text alternates between visible and invisible.
     */
    private boolean blinkOn;

    // Receiver for intents broadcast by AudioService
    private AudioServiceReceiver audioReceiver;
    /**
     * Follows AudioService broadcasts. STATE_CHANGED updates buttons, status, blinking and
     * progress only when the report matches the item shown here; any other state report clears the
     * progress and shows the play button. POSITION_CHANGED moves the seek bar and stores the
     * position, TRACK_CHANGED follows the service to another track of the same playlist, and ERROR
     * shows an error status while the service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // Every condition must hold: player type 2 (the value this activity sends), a
                // playlist, an item in the broadcast, and the playlist's current index equal to
                // the displayed track with the same item. Otherwise the else branch treats the
                // screen as not playing.
                if (playerType == 2 && playlist != null && audioItem != null &&
                        playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {

                    // Enum.valueOf throws if the state extra is null or not a constant name, so
                    // the sender must use one of the PlaybackState names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                    updateButtons(state == AudioService.PlaybackState.Playing);

                    CacheItem.CacheStatus status;

                    // Playing shows live progress and any stored cache status, such as DOWNLOADED.
                    // It falls back to PLAYING when the cache holds NONE.
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshProgressUi();
                        stopBlinking();
                        status = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        // Paused makes the current time blink and always shows PAUSED, whatever
                        // the cache holds.
                        startBlinking();
                        status = CacheItem.CacheStatus.PAUSED;
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped resets the slider to zero and shows the cache status, or
                        // STOPPED, which updateStatus renders as empty text.
                        resetProgress();
                        stopBlinking();
                        status =  resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        // Preparing only sets the buffering text, and only for a downloadable item
                        // with no local copy. The method returns before updateStatus so that text
                        // is not overwritten.
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.hasLocalFile(item.uri)) )
                                setStatusText(getString(R.string.buffering));
                        }

                        return;
                    }
                    else {
                        // Any other state leaves the screen unchanged.
                        return;
                    }

                    updateStatus(status);

                    // Refresh the "go to current track" menu item once playback has started
                    if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
                        // At this point the displayed track is the playlist's current one, so
                        // updateGotoItem hides the go-to item if it was showing.
                        updateGotoItem();
                    }
                }
            else {
                    // The report is for another player, list or track, so this screen shows a
                    // stopped state without touching the cache.
                    resetProgress();
                    updateButtons(false);
                    stopBlinking();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String currentFileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                // Positions for other items are ignored; an empty or null name never matches
                // because isCurrentFile requires a non-empty name.
                if (isCurrentFile(currentFileName)) {
                    int pos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    // getSeekBar both looks up and stores the field, so the seekBar field used
                    // below is non-null here.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }

                    // Store the new position in the cache
                    if (cacheService != null)
                        cacheService.setProgress(currentFileName, pos);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // This local name hides the field. The comparison below uses the qualified field
                // to see whether the service moved to a different track.
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                // The new track is loaded only while the service holds this activity's playlist,
                // so a track change in another list does not replace the screen.
                if (isPlaylistActive() && trackIndex != Podcast39490_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action) && audioService != null) {
                // Reached only while the audio service is bound.
                updateStatus(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Follows FileDownloader broadcasts for the displayed item only. PROGRESS updates the status
     * text, progress bar and menu items; CANCELLED and ERROR show the outcome, hide the bar and
     * refresh the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Broadcasts for other URIs, or with no URI, are ignored. getCurrentFile returns
                // an empty string when no item is shown, and the length check rejects that too.
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()))
                    return;

                long bytesDownloaded = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
                long bytesTotal = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);

                // With a known total, the text shows both sizes and the bar is updated. With a
                // total of zero or less, only the downloaded size is shown and the bar is left as
                // it is.
                if (bytesTotal > 0L) {
                    setStatusText(TimeFormatter.formatProgress(context, bytesDownloaded, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));

                    // Both byte counts go through the same conversion, so the bar's max and
                    // progress are in matching units.
                    int downloadProgress = TimeFormatter.toProgressUnits(bytesDownloaded);
                    int downloadTotal = TimeFormatter.toProgressUnits(bytesTotal);

                    if (Podcast39490_Episode.this.downloadProgress == null)
                        Podcast39490_Episode.this.downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

                    if (Podcast39490_Episode.this.downloadProgress != null) {
                        Podcast39490_Episode.this.downloadProgress.setMax(downloadTotal);
                        Podcast39490_Episode.this.downloadProgress.setProgress(downloadProgress);
                        // The bar hides once progress reaches the total: 40 of 100 units is
                        // VISIBLE, 100 of 100 is GONE.
                        Podcast39490_Episode.this.downloadProgress.setVisibility((downloadProgress < downloadTotal) ? View.VISIBLE : View.GONE);
                    }
                }
                else
                    setStatusText(TimeFormatter.formatProgress(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));

                // Menu items are refreshed on every progress broadcast, so download and cancel
                // follow the cache status as it changes.
                updateCacheMenuItems();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()))
                    return;

                // A cancelled download shows the cancelled label, and the bar is hidden because no
                // more progress will arrive.
                updateStatus(CacheItem.CacheStatus.CANCELLED);
                hideDownloadProgress();
                updateCacheMenuItems();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()))
                    return;

                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                // A message from the downloader is shown in place of the generic error label.
                if (message != null && message.length() > 0)
                    setStatusText(context.getString(R.string.error_message, message));
                else
                    updateStatus(CacheItem.CacheStatus.ERROR);

                hideDownloadProgress();
                updateCacheMenuItems();
            }
        }
    }

    /**
     * Obtained in onCreate and used to register and unregister the three receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;

    // Receiver for intents broadcast by AudioCacheService
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Follows AudioCacheService broadcasts: cache loads, download start and finish, deletion,
     * cancellation, errors and status changes. Every handler except LOADED acts only on the
     * displayed item's URI, then refreshes the download, cancel and delete menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (fileName == null)
                    return;

                // These are the two cache files the cache connection and onStart select and merge,
                // so a load of either may change which menu items apply.
                if (fileName.equals("audio_cache.dat")  || fileName.equals("Podcast39490_cache.dat") ) {
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()))
                    return;

                updateCacheMenuItems();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()))
                    return;

                // The bar is hidden before the status changes because the download is complete.
                hideDownloadProgress();
                updateCacheMenuItems();

                // DOWNLOADED is shown both for a fresh download and for an item that was already
                // in the cache.
                updateStatus(CacheItem.CacheStatus.DOWNLOADED);

                // Store the downloaded status in the cache, together with the current
                // playback position when the audio service is on this track
                if (cacheService != null && playlist != null) {
                    // -1 means there is no live position, either because the audio service is not on this track
                    // bound or because it reported -1. In that case only the status is stored, so
                    // the saved resume position is kept.
                    int pos = -1;
                    // isPlayingThisTrack returns true only when audioService is non-null, so
                    // getPosition is reached only with a bound service.
                    if (isPlayingThisTrack())
                        pos = audioService.getPosition();

                    if (pos != -1)
                        cacheService.setProgressWithStatus(fromUri, pos, CacheItem.CacheStatus.DOWNLOADED);
                    else
                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()))
                    return;

                // The deleted text stays for 4.5 seconds. The runnable below then replaces it with
                // the status the screen would normally show.
                setStatusText(context.getString(R.string.status_deleted));

                if (handler != null)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Live playback wins over the cache. A playing or paused service gives
                            // PLAYING or PAUSED; otherwise the cache status for the item is used.
                            // With neither service available, the deleted text stays.
                            if (audioService != null) {
                                if (audioService.isPlaying())
                                    updateStatus(CacheItem.CacheStatus.PLAYING);
                                else if (audioService.isPaused())
                                    updateStatus(CacheItem.CacheStatus.PAUSED);
                                else if (cacheService != null)
                                    updateStatus(cacheService.getStatus(getCurrentFile()));
                            }
                            else if (cacheService != null)
                                updateStatus(cacheService.getStatus(getCurrentFile()));

                            updateCacheMenuItems();
                        }
                    }, 4500);

                // The toast appears at once, while the status line waits for the delayed update.
                Toast.makeText(Podcast39490_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()))
                    return;

                updateStatus(CacheItem.CacheStatus.CANCELLED);
                updateCacheMenuItems();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0 || !fromUri.equals(getCurrentFile()))
                    return;

                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0)
                    setStatusText(context.getString(R.string.error_message, errorMessage));
                else
                    updateStatus(CacheItem.CacheStatus.ERROR);

                updateCacheMenuItems();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes carry the item in the FILE extra rather than FROM_URI.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

                    if (statusString != null) {
                        // The status string must be a CacheStatus constant name; valueOf throws
                        // otherwise.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);

                        updateStatus(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Plays the displayed track in the mode read from preferences, then logs a Play analytics
     * event for this podcast.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            playWithMode(playbackMode);

            final String GA_PAGE = "Podcast Episode";
            final String GA_EVENT = "Play";
            Analytics.logEvent(GA_PAGE, GA_EVENT, "Podcast39490");
        }
    }

    /**
     * pauseTrack does nothing unless the service is on the displayed track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            pauseTrack();
        }
    }

    // Connections to AudioService and AudioCacheService
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * Cache service reference taken from the binder. It is null before connection, after a
     * disconnect and after onStop. Most callers check it before use and either send intents
     * instead or leave the UI unchanged.
     */
    private AudioCacheService cacheService;
    /**
     * The bound and pending flags together stop onStart from binding a second time while a bind
     * request is still outstanding. onStop clears both after unbinding; the audio pair below works
     * the same way.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindPending;

    /**
     * Audio service reference; null until connected, and again after onStop or a disconnect.
     */
    private AudioService audioService;
    private boolean audioServiceBound;
    private boolean audioBindPending;
    /**
     * Tint for controls and text, replaced by applyTint. It keeps its current value when a -1
     * request finds no toolbar theme.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Header background color last set by applyThemeColors.
     */
    private int headerBackground;

    /**
     * Shared by all instances; shouldShowAds asks it whether ads may be shown.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Builds both service connections and the blink timer here, because each of them reads and
     * writes this activity's fields.
     */
    public Podcast39490_Episode() {
        this.audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder holds a reference to the service. get may return null, in which case
                // the activity stays unbound.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

                // The binder may no longer hold the service
                if (audioService == null)
                    return;

                audioServiceBound = true;
                refreshProgressUi();

                // When a playlist is already on screen, the service's list is reconciled with it.
                // An empty service list is replaced by this one, and an equal list is adopted from
                // the service so both share its current index. A different list is replaced only
                // if it is not preparing, playing or paused; a list in use is left alone, and this
                // screen then shows cached data.
                if (playlist != null) {
                    Playlist newPlaylist = audioService.getPlaylist();

                    if (newPlaylist == null || newPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // Player type 2 is set whenever this activity hands a list to the service,
                        // and the adoption path below checks for it.
                        audioService.playerType = 2;
                    }
                    else if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist; // Use the one from the service
                    }
                    else if (newPlaylist.playbackState != AudioService.PlaybackState.Preparing && newPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            newPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The go-to item's visibility depends on which list was just chosen.
                    supportInvalidateOptionsMenu();

                    // Blinking resumes only if the service is paused on the displayed item, so
                    // reopening the screen on a paused track shows the same blinking time.
                    if (audioService == null || playlist.getCurrentIndex() != trackIndex || audioService.state != AudioService.PlaybackState.Paused)
                        return;

                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem == null)
                        return;

                    if (currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
                else {

                    // Without a playlist, the service's list is adopted only if it is non-empty,
                    // was started with player type 2, and belongs to this activity by class name
                    // or owner name. The service's current track is then loaded.
                    Playlist newPlaylist = audioService.getPlaylist();
                    if (newPlaylist == null || newPlaylist.size() <= 0 || audioService.getPlayerType() != 2)
                        return;

                    String localClassName = getClass().getName();

                    if (!localClassName.equals(newPlaylist.activityClassName) && !localClassName.contains(newPlaylist.ownerName))
                        return;

                    playlist = newPlaylist;

                    loadTrack(playlist.getCurrentIndex());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Only the flag and reference are cleared here; the receivers stay registered
                // until onStop.
                audioServiceBound = false;
                Podcast39490_Episode.this.audioService = null;
            }
        };

        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Unlike the audio connection, the bound flag is set even when get returns null;
                // the cache calls below are then skipped.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

                cacheServiceBound = true;

                if (cacheService != null) {
                    // selectCache runs before loadAndMerge, the same pair and order onStart uses
                    // when the service is already bound.
                    cacheService.selectCache("audio_cache.dat");
                    cacheService.loadAndMerge("Podcast39490_cache.dat");

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            refreshCacheStatus(item.uri);

                            // Refresh the progress indicator from the cache unless the audio
                            // service is playing this item
                            boolean isPlayingThisItem = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.trackIndex == trackIndex);

                            // When the audio service is on this item, refreshProgressUi shows the
                            // live position instead, so the stored position is not applied over
                            // it.
                            if (!isPlayingThisItem)
                                updateProgressFor(item.uri);
                        }

                        updateCacheMenuItems();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                cacheService = null;
            }
        };

        // Each tick toggles the current-time text; stopBlinking restores it to visible.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeText != null) {
                    currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }}
        );
    }

    @Override
    public final void loadAds() {
        // The base class loads its ads first, then a banner is loaded into the content ad layout.
        super.loadAds();

        LinearLayout adGroup = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adGroup);
    }

    /**
     * Applies a color to the play and pause icons and to the time, status, track and date text. A
     * color of -1 means the tint comes from the text color of the toolbar theme; if that theme
     * attribute resolves to 0, the previous tintColor is reused.
     */
    private void applyTint(int color)
    {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeRes != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        else
        {
            tintColor = color;
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(tintColor);

        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null)
            tv.setTextColor(tintColor);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(tintColor);

        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null)
            tv.setTextColor(tintColor);

        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null)
            tv.setTextColor(tintColor);
    }

    /**
     * Shows pause while playing and play otherwise, and points the buttons area's click at the
     * matching listener, so one tap target toggles playback. Views are looked up lazily, and any
     * missing view is skipped.
     */
    private void updateButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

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
     * Shows the item at index: title, position, date, description and artist lines, then status,
     * download bar, duration and saved progress, and finally the menu items and live playback
     * state. If the playlist has no item at that index, everything is left unchanged, trackIndex
     * included.
     */
    private void loadTrack(int index) {
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;

        trackIndex = index;

        String title = item.title;
        String description = item.description;

        String pubDateString = "";
        String artistName = "";

        // A date DateParser can read is shown relative to now, abbreviated and in minute steps.
        // One it cannot read is shown as given. An empty date hides the date line.
        if (item.date != null && item.date.length() > 0) {
            Date pubDate = DateParser.parse(item.date);
            Date now = new Date();

            if (pubDate != null)
                pubDateString = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                pubDateString = item.date;
        }

        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null)
            tv.setText(title);

        tv = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Positions are shown one-based: index 2 in a 10-item playlist passes 3 and 10 to the
            // x_of_y string.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

            if (tv != null) {
                tv.setText(trackText);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else if (tv != null) {
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (pubDateString != null && pubDateString.length() > 0) {
            if (tv != null) {
                tv.setText(pubDateString);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else if (tv != null) {
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.description_text);
        if (tv != null) {
            if (description != null)
                tv.setText(description);
            else
                tv.setText(R.string.no_description);
        }

        TextView artistHeading =  (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        tv = (TextView) findViewById(R.id.artist_text);

        // With an empty artist name, the heading, divider and text are hidden together.
        if (artistName.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);

            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);

            if (tv != null) {
                tv.setText(artistName);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);

            if (artistLine != null)
                artistLine.setVisibility(View.GONE);

            if (tv != null)
                tv.setVisibility(View.GONE);
        }

        // The status text comes from the cache. The progress bar stays only while the cache
        // reports DOWNLOADING, so switching tracks hides another item's bar.
        refreshCacheStatus(item.uri);

        CacheItem.CacheStatus status = cacheStateOf(item.uri);
        if (status != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        // A duration of zero or less keeps the previous total text and slider max. Otherwise a
        // 90-second item gets its total text from formatSeconds and a slider max of 90000.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }

        // Show the stored progress of the new file
        updateProgressFor(item.uri);

        // Menu items and playback state are refreshed last, after trackIndex is set, because each
        // compares the service against the new track.
        updateGotoItem();
        updateCacheMenuItems();
        syncPlaybackState();
        String GA_EVENT = "Show Track";
        // The event is labelled with the activity name looked up from storedIndex and with the
        // item title.
        Analytics.logEvent( "Podcast" + " (" + AppUtils.getActivityName( this, storedIndex) + ")" , GA_EVENT, title);
    }

    /**
     * Pauses only when the service holds this playlist and is on this track; otherwise the tap
     * does nothing. The cache is marked PAUSED before the PAUSE intent is sent, so the stored
     * status changes even before the service broadcasts its new state.
     */
    private void pauseTrack()
    {
        boolean isPlayingThisItem = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);

        if (!isPlayingThisItem)
            return;

        // Mark the item as paused in the cache
        if (cacheService != null)
            cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);

        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }

    /**
     * True when the bound service holds an equal playlist and is on the displayed track.
     */
    private boolean isPlayingThisTrack() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    /**
     * True when the bound service holds an equal playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True when the playlist's current index is the displayed track; the service is not consulted.
     */
    private boolean isOnCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Looks up the seek bar once and caches it; returns null when the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    // Player functions
    private void playWithMode(PlayMode playMode)
    {
        // Starts the displayed track by the route its item needs. Local files and assets play
        // directly. Downloadable items play from a local copy when one exists, stream in STREAM
        // mode, and are downloaded otherwise. Items that are neither local nor downloadable
        // non-live media match none of the branches. A bound service first receives this playlist
        // and autoplay, so the PLAY intent's track index refers to it.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        if (item.isLocalFile() || item.isAsset()) {
            // Local or downloaded item: tell AudioService to start playing
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            // The PLAY intent carries the slider position so playback starts where the slider is,
            // and the same value is saved to the cache.
            int seekBarProgress = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekBarProgress);

            if (cacheService != null)
                cacheService.setProgress(item.uri, seekBarProgress);

            updateStatus(CacheItem.CacheStatus.PLAYING);

            startAndBind(intent);
        }
        else if (!item.isLiveStream() && item.isDownloadable()) {
            // We will be playing a downloadable item
            if (cacheService == null) {
                // Downloadable items need the cache service to find a local copy or start a
                // download, so without it only a toast is shown.
                Toast.makeText(Podcast39490_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            // If file is in the cache or external storage, play it
            if (cacheService.hasLocalFile(item.uri))
            {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                int seekBarProgress = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekBarProgress);

                cacheService.setProgress(item.uri, seekBarProgress);

                // Update status based on whether the service is currently streaming this track
                CacheItem.CacheStatus status = ((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ?
                CacheItem.CacheStatus.STREAMING :
                CacheItem.CacheStatus.PLAYING);
                updateStatus(status);

                startAndBind(intent);
            }
            else if (playMode == PlayMode.STREAM)
            {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                int seekBarProgress = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekBarProgress);

                cacheService.setProgress(item.uri, seekBarProgress);

                // Update status based on whether the service is playing this track locally
                CacheItem.CacheStatus status = ((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ?
                CacheItem.CacheStatus.PLAYING :
                CacheItem.CacheStatus.STREAMING);
                updateStatus(status);

                startAndBind(intent);
            }
            else
            {
                // If we can download, start downloading
                if (canDownload(item.uri)) {
                    String fromUri = item.uri;

                    // A download starts only for a non-empty URI while external storage is
                    // available. The slider position is stored first so a later play resumes from
                    // it.
                    if (fromUri != null && fromUri.length() > 0) {
                        if (StorageUtils.isExternalStorageAvailable()) {
                            cacheService.setProgress(item.uri, getSeekPosition());

                            boolean success = cacheService.startDownload(fromUri, true);
                            if (!success) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    // Progress / status feedback function
    private void updateProgressFor(String fileName) {
        // Shows the saved position for the file, or resets the slider to zero when the saved value
        // is not above zero. Without the cache service the slider is left as it is.
        if (cacheService != null) {
            int progress = cacheService.getProgress(fileName);

            // Show the last play position stored for that file
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            }
            else {
                resetProgress();
            }
        }
    }

    /**
     * Slider position, or 0 when there is no slider; PLAY intents use it as the start position.
     */
    private int getSeekPosition()
    {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * URI of the displayed item, or an empty string when there is no playlist or no item at
     * trackIndex. Broadcast checks reject empty names, so the empty string never matches one.
     */
    private String getCurrentFile()
    {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }

        return "";
    }

    /**
     * Compares a non-empty name with the displayed item's URI.
     */
    private boolean isCurrentFile(String filename)
    {
        return (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
    }

    /**
     * Cache status of a file, or NONE when the cache service is not bound.
     */
    private CacheItem.CacheStatus cacheStateOf(String fileName) { return (cacheService != null) ? cacheService.getStatus(fileName) : CacheItem.CacheStatus.NONE; }

    /**
     * Prefers a stored cache status over the playback one. With DOWNLOADED stored, a Playing
     * report shows DOWNLOADED; with NONE stored, the fallback is returned.
     */
    private CacheItem.CacheStatus resolveCacheState(String fileName, CacheItem.CacheStatus fallbackState) {
        CacheItem.CacheStatus cacheState = (cacheService != null) ? cacheService.getStatus(fileName) : CacheItem.CacheStatus.NONE;

        if (cacheState != CacheItem.CacheStatus.NONE)
            return cacheState;
        else
            return fallbackState;
    }

    // Download-related functions
    private boolean canDownload(String fileName) {
        // A download is offered unless the cache has the file queued, downloading, downloaded or
        // playing. Without a cache service it is never offered.
        if (cacheService == null)
            return false;

        CacheItem.CacheStatus state = cacheService.getStatus(fileName);
        
        return (state != CacheItem.CacheStatus.QUEUED && state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING);
    }
    
    private boolean isDownloading(String fileName)
    {
        // Only DOWNLOADING counts here; a queued file gives false.
        if (cacheService == null)
            return false;

        CacheItem.CacheStatus state = cacheService.getStatus(fileName);

        return (state == CacheItem.CacheStatus.DOWNLOADING);
    }

    private boolean isQueuedOrDownloading(String fileName)
    {
        // Queued and downloading files both count; the options and context menus use this to offer
        // cancel.
        if (cacheService == null)
            return false;

        CacheItem.CacheStatus state = cacheService.getStatus(fileName);

        return (state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING);
    }

    // UI updating functions
    private void hideDownloadProgress()
    {
        // Looks up the bar lazily and hides it if present.
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    private void refreshCacheStatus(String fileName) {
        // Has no effect until the cache service is bound.
        if (cacheService != null)
            updateStatus(cacheService.getStatus(fileName));
    }

    private void setTotalTime(String text) {
        // The total-time view is looked up on first use and skipped if the layout lacks it.
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    private void setCurrentTime(String text) {
        // This is the same view the blinker toggles.
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void updateStatus(CacheItem.CacheStatus state) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText == null)
            return;

        // STOPPED and READY clear the status line. Every other status shows its own label; for
        // example, PAUSED shows the paused label.
        if (state == CacheItem.CacheStatus.STOPPED || state == CacheItem.CacheStatus.READY) {
            statusText.setText("");
        }
        else {
            statusText.setText(state.getLabel(this));
        }
    }

    /**
     * Sets the download, cancel and delete items from the cache state of the displayed item, and
     * rebuilds the menu only if one of them changed. Download and cancel need a downloadable item
     * with no local copy; delete needs one with a local copy.
     */
    private void updateCacheMenuItems() {
        boolean show = false;
        AudioItem item = null;

        if (cacheService != null && playlist != null) {
            String fileName = getCurrentFile();

            item = playlist.getItem(trackIndex);

            show = (item != null && item.isDownloadable() && !cacheService.hasLocalFile(fileName));
        }

        boolean invalidateMenu = false;

        if (downloadItem != null) {
            boolean isVisible = downloadItem.isVisible();
            boolean shouldBeVisible = show && canDownload(getCurrentFile());

            if (isVisible != shouldBeVisible) {
                downloadItem.setVisible(shouldBeVisible);
                invalidateMenu = true;
            }
        }

        if (cancelDownloadItem != null) {
            boolean isVisible = cancelDownloadItem.isVisible();
            boolean shouldBeVisible = show && isDownloading(getCurrentFile());

            if (isVisible != shouldBeVisible) {
                cancelDownloadItem.setVisible(shouldBeVisible);
                invalidateMenu = true;
            }
        }

        if (deleteItem != null) {
            boolean isVisible = deleteItem.isVisible();
            // item is set only inside the block above, where cacheService was non-null, so
            // hasLocalFile is reached only with a bound cache service.
            boolean shouldBeVisible = item != null && item.isDownloadable() && cacheService.hasLocalFile(this.getCurrentFile());

            if (isVisible != shouldBeVisible) {
                deleteItem.setVisible(shouldBeVisible);
                invalidateMenu = true;
            }
        }

        if (invalidateMenu)
            this.supportInvalidateOptionsMenu();
    }

    /**
     * Applies the service's current state to this screen without waiting for a broadcast, using
     * the same per-state rules as the STATE_CHANGED handler.
     */
    private void syncPlaybackState() {
        if (audioService == null)
            return;

        updateButtons(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getState();

        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

        if (state == AudioService.PlaybackState.Playing) {
            refreshProgressUi();
            stopBlinking();

            // The stored cache status comes first, then PLAYING.
            status = resolveCacheState( getCurrentFile() , CacheItem.CacheStatus.PLAYING );
        }
        else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();

            status = CacheItem.CacheStatus.PAUSED;
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();

            status =  resolveCacheState( getCurrentFile() , CacheItem.CacheStatus.STOPPED );
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);

                // Show "buffering" text if item is cacheable and not in local cache/ext. storage
                if (item != null && item.isDownloadable() &&  (cacheService == null || !cacheService.hasLocalFile(item.uri)) )
                    setStatusText(getString(R.string.buffering));
            }

            // As in the receiver, Preparing returns before updateStatus so the buffering text is
            // kept.
            return;
        }
        else
            return;

        updateStatus(status);
    }

    private void resetProgress() {
        // Sets the slider to zero and the time to 0:00. Unlike refreshProgressUi, it keeps a
        // slider that has already been found.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    private void setStatusText(String text) {
        // Writes free text to the status line; used for buffering, download progress, errors and
        // the deleted notice.
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText == null)
            return;

        statusText.setText(text);
    }

    /**
     * Re-finds the slider and fills it from the service when the service has this track prepared,
     * or from the cache position otherwise. While playing it starts progressUpdater after one
     * second. It then installs the slider listener and sets the buttons. It runs on connection, in
     * onStart, when playback starts, and from startAndBind when already bound.
     */
    private void refreshProgressUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean isPlayingThisItem = (isPlaylistActive && audioService.trackIndex == trackIndex);

        // AudioService has this item prepared
        if (audioService.isPrepared() && isPlayingThisItem) {
            // Max and total time come from the service here, replacing the item duration set by
            // loadTrack.
            seekBar.setMax(audioService.getDuration());

            int pos = audioService.getPosition();

            // A position of zero or less shows 0:00.
            if (pos > 0) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int dur = audioService.getDuration();
            setTotalTime(dur > 0 ? TimeFormatter.format(dur) : "0:00");

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else {
            AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

            // AudioService is not playing this item, take the progress from the cache
            if (cacheService != null && item != null) {
                int pos = cacheService.getProgress(item.uri);

                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
                seekBar.setProgress(0);
        }

        // Each call replaces the previous listener.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // User changed playback position
                if (fromUser && audioService != null) {
                    // A user drag always updates the time text and the stored cache position. The
                    // service seeks only when it is on this track, so a drag on another track just
                    // moves where the next play starts.
                    boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isPlayingThisItem = (isPlaylistActive && audioService.trackIndex == trackIndex);

                    // AudioService is playing this item. Seek to new position.
                    if (isPlayingThisItem)
                        audioService.seekTo(progress);

                    setCurrentTime(TimeFormatter.format(progress));
                    if (cacheService != null)
                        cacheService.setProgress(getCurrentFile(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

        });

        // Pause is shown only when the service is playing this very track.
        updateButtons(audioService.isPlaying() && isPlayingThisItem);
    }

    @Override
    protected final void applyThemeColors(int color, int tint) {
        // Any color other than 0xffffffff is applied to the controls and episode header
        // backgrounds. The tint is always applied through applyTint.
        if ( color != 0xffffffff ) {
            headerBackground = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(headerBackground);

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(headerBackground);
        }

        applyTint(tint);
    }

    // UI update threads (runnables)
    private Runnable progressUpdater = new Runnable() {
        // Runs every second through the slider's postDelayed while the service plays. It copies
        // the live position when the service is on this track and reposts itself; it stops when
        // the service is no longer playing or onStop has cleared the slider.
        @Override
        public void run() {
            if (seekBar == null)
                return;

            // AudioService is playing this item. Update display with new progress.
            if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isPlayingThisItem = (isPlaylistActive && audioService.trackIndex == trackIndex);

                if (isPlayingThisItem)
                {
                    int pos = audioService.getPosition();

                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) // Check playing status again, because its state may have changed after isPlayingThisItem check above
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Shows the "go to current track" menu item when another track of this playlist is playing
    private void updateGotoItem() {
        // Shows the go-to item when the bound service holds this playlist, a track is displayed,
        // and the playlist's current index is a different track. The menu is rebuilt only when
        // visibility changes.
        if (gotoCurrentItem == null)
            return;

        boolean isVisible = gotoCurrentItem.isVisible();
        boolean shouldBeVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack());

        if (isVisible != shouldBeVisible) {
            gotoCurrentItem.setVisible(shouldBeVisible);
            supportInvalidateOptionsMenu();
        }
    }

    private void stopBlinking() {
        // Stops the timer and makes the text visible, so blinking never ends on the hidden half.
        // Nothing happens before the time view has been found.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        // Runs until stopBlinking or onDestroy stops it.
        if (blinker != null)
            blinker.start();
    }

    /**
     * Starts the service with the given intent, then binds once if not yet bound so
     * onServiceConnected can update the screen. When already bound, refreshProgressUi updates the
     * screen at once.
     */
    private void startAndBind(Intent intent)
    {
        startService(intent);

        if (!audioServiceBound) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshProgressUi();
        }
    }

    /**
     * Adds the item only if its id is not already in the menu, so repeated calls for the same
     * action leave a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resourceTitle)
    {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, resourceTitle);
    }

    /**
     * This and the following overrides give the base activity this screen's configuration: home
     * flag, activity class list, type and title strings, ad policy and content layout.
     */
    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast39490_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the shared gate allows them for the "none" key.
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed() {
        // finish runs before the base back handling.
        finish();
        super.onBackPressed();
    }

    // -- Activity lifecycle event handlers
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls and wires the play button, pause button and buttons area to their
        // listeners and the context menu. It also looks up storedIndex once, restores the track
        // index, loads the banner, points the volume keys at the music stream, and applies the
        // toolbar-theme tint.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast39490_activity_title);

        // The stub is given the episode controls layout. setInflatedId(-1) passes View.NO_ID, so
        // the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (storedIndex == -1) {
            // Looked up only once per instance, because storedIndex keeps its value after the
            // first onCreate.
            storedIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39490");
        }
        if (savedInstanceState != null) {
            // Bundle.getInt gives 0 when the key is missing; onSaveInstanceState always writes it.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack( trackIndex );
            }
        }

        // With a playlist but no track, the manager's current playlist is taken and the intent's
        // index loaded. A missing extra passes -1, and loadTrack returns unchanged if the playlist
        // has no item there.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast39490_PlaylistManager.getCurrentPlaylist();

                loadTrack(index); // Sets the track title
            }
        }

        LinearLayout adGroup = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adGroup);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyTint( -1);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Reuses this instance for a new launch. The intent is stored so later getIntent calls see
        // it, the manager's current playlist replaces the shown one when present, and the given
        // track is loaded. Without a TRACK_INDEX extra the track stays as it was.
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast39490_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
                playlist = currentPlaylist;

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                loadTrack(index);
        }
    }

    /**
     * Prepares the screen each time it becomes visible: loads the playlist and track, reads the
     * play mode, binds the audio and cache services, registers the receivers and refreshes
     * progress. onStop undoes the binding and registration, so both are repeated here rather than
     * done once in onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null)
            playlist = Podcast39490_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            if (trackIndex != -1) {
                // A restored or earlier index is reloaded so the views and status match the
                // current cache and service state.
                loadTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();

                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);

                    if (index != -1) {
                        loadTrack(index);  // Sets the track title
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getPlayMode(this);

        // The audio service is bound with a START intent carrying player type 2, but not started.
        // The pending flag prevents a second bind before the connection arrives.
        if (!audioServiceBound && !audioBindPending) {
            audioBindPending = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, with BIND_IMPORTANT. If it is still
        // bound, the two cache files are selected and merged again, as in the connection callback.
        if (!cacheServiceBound && !cacheBindPending) {
            cacheBindPending = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast39490_cache.dat");
        }

        // Each receiver is created and registered only after onStop has cleared it, so each is
        // registered once per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // If the service has not connected yet, onServiceConnected calls this again with live
        // data.
        refreshProgressUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the displayed track index under "Track", which onCreate reads back.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Asks the cache service to save, then unbinds whatever is bound and clears its flags,
        // unregisters the receivers, and drops the status and slider views so they are looked up
        // again after a restart.
        super.onStop();

        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbind from the services; reset both bind-pending variables
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = audioBindPending = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = cacheBindPending = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blinker before the activity is destroyed.
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the go-to, download, cancel and delete items for later visibility
        // changes. When sharing is enabled, the share item is always shown as an action with the
        // share icon; otherwise it is removed. The base class's createOptionsMenu gives the return
        // value.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon( R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputes every managed item before each display. Go-to shows when the service holds
        // this playlist and its current index is a valid other track. Download, cancel and delete
        // follow the cache state of the displayed item, and all three are hidden when downloads
        // are off or the cache or playlist is missing.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                gotoCurrentItem.setVisible(sameList && currentIndex != -1 && currentIndex != trackIndex);
            }
            else
                gotoCurrentItem.setVisible(false);
        }

        if (Podcast39490_Episode.downloadEnabled && cacheService != null && playlist != null) {
            String fileName = this.getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            boolean show = (item != null && item.isDownloadable() && !cacheService.hasLocalFile(fileName));

            if (downloadItem != null)
                downloadItem.setVisible(show && canDownload(fileName));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(show && isQueuedOrDownloading(fileName));

            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasLocalFile(this.getCurrentFile()));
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
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu for the play, pause and buttons views. For items that are not
        // downloadable or are stored locally, it offers play, pause and stop according to playback
        // state. For downloadable items not yet stored, it offers download, cancel, stream, pause
        // and stop. Rewind and delete are added in both cases. The ids are plain numbers matched
        // in onContextItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a cache service or playlist, only the header title is set.
        if (cacheService == null || playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        boolean showMenuItems = (item != null && item.isDownloadable() && !cacheService.hasLocalFile(this.getCurrentFile()));
        if (!showMenuItems) {
            if (audioService == null) {
                // Service not bound to this activity. Can still display the play button.
                if (!isPlayingThisTrack() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            else {
                if (!isPlayingThisTrack() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);

                // Can also display the pause menu, the stop menu
                if (isPlayingThisTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else {
            // Download entries need downloads to be enabled and a file that canDownload allows.
            if (Podcast39490_Episode.downloadEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            boolean showStreamMenu = false;
            if (cacheService != null) {
                CacheItem.CacheStatus status = cacheService.getStatus(getCurrentFile());

                // Do not show the stream menu if the cache item is in any other state ...
                showStreamMenu =
                        status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING &&
                                status != CacheItem.CacheStatus.PAUSED;
            }

            if (showStreamMenu)
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);

            // Can also display the pause menu, the stop menu
            if (isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind appears only when the slider is past zero.
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

        // cacheService is non-null here, because the method returned earlier without it.
        if (cacheService.hasLocalFile(getCurrentFile()))
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }

    /**
     * Handles options menu items. Each handled item returns true, and unknown ids go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Loads the playlist's current index, or shows a toast when there is no current track
            // or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();

                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;

            // With the cache service bound, the download starts directly; otherwise a DOWNLOAD
            // intent with AUTOPLAY false asks the service to start it.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                }
                else {
                    // Let AudioCacheService start the download
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFile());
                }
                else {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                // Status is updated by AudioCacheServiceReceiver
                return true;
            // Needs the service to hold this playlist. It seeks the service to zero and clears the
            // stored position of the playlist's current item, but resets the slider only when the
            // service is on the displayed track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    // Set AudioService position to 0
                    audioService.seekTo(0);

                    // Set progress in the persistent cache to 0
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }

                    // Reset the playback position slider
                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            // The STOP intent is sent only while the service holds this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Builds text from the item title, with artist, album and date in brackets, then the
            // item URI. For title T, artist A, no album and a readable date D, the text is "T (A,
            // D) uri"; with no artist, album or date it is "T uri". Without a playlist the
            // activity title is shared; with a playlist but no item at trackIndex, an empty string
            // is shared.
            case R.id.share:
                String message = "";
                String shareText = this.getTitle().toString();

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String pubDate = currentItem.date;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasPubDate = (pubDate != null && pubDate.length() > 0);

                        if (hasArtist || hasAlbum || hasPubDate) {
                            title += " (";

                            if (hasArtist)
                            {
                                title += artist;

                                if (hasAlbum)
                                    title += ", " + album;

                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasAlbum)
                            {
                                title += album;

                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null)
                                    title += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                            title += ")";
                        }

                        title += " ";

                        title += currentItem.uri;

                        message = title;
                    }

                    shareText = message;
                }

                // Create a share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The built text is passed as the argument of the listening_to string.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

                // Launch it
                startActivity(shareIntent);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Handles the numbered long-press items. Download-and-play, stream and play break out of the
     * switch and log a Play event; every other handled item returns true without logging.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        String GA_PAGE = "Podcast Episode";
        String GA_EVENT = "Play";

        switch (item.getItemId()) {
            case 11: // Download and Play
                if (playlist == null)
                    return true;

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null)
                    return true;

                int requestCode = RequestCodes.next();

                // The pending intent built here goes to the cache service with autoplay set,
                // either directly or as the AUTOPLAY_INTENT extra.
                PendingIntent playIntent = Podcast39490.createDownloadIntent(this, playlist , trackIndex, audioItem.title, requestCode);

                if (cacheService != null) {
                    cacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, playIntent);
                }
                else {
                    // Let AudioCacheService download and then play the item
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                    startService(downloadIntent);
                }
                break;
            case 12: // Download
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                }
                else {
                    // Let AudioCacheService start the download
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case 13: // Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14: // Stream
            case 15: // Play
                // Stream forces STREAM mode; Play uses the mode read from preferences.
                playWithMode((item.getItemId() == 14) ? PlayMode.STREAM : playbackMode);
                break;
            case 16: // Pause
                // Pause, stop and rewind apply the same service checks as their options menu
                // counterparts.
                if (isPlayingThisTrack())
                {
                    pauseTrack();
                }
                return true;
            case 17: // Stop
                if (isPlaylistActive())
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // Rewind
                if (isPlaylistActive()) {
                    // Set AudioService position to 0
                    audioService.seekTo(0);

                    // Set progress in the persistent cache to 0
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }

                    // Reset the playback position slider
                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19: // Delete
                if (cacheService != null)
                {
                    cacheService.deleteItem(getCurrentFile());
                }
                else {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                // Status is updated by AudioCacheServiceReceiver
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the cases that break out of the switch.
        Analytics.logEvent(GA_PAGE, GA_EVENT, "Podcast39490");
        return true;
    }
}
