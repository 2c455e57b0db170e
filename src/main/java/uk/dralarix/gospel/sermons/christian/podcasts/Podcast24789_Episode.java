/*
 * Shows one podcast episode from a shared playlist and controls its playback, streaming, download
 * and saved position from this screen. In onStart the activity binds to an AudioService for
 * playback and to an AudioCacheService for downloads and saved positions, and it registers three
 * local broadcast receivers; onStop releases all of them. Commands go out either as direct calls
 * on a bound service or, when no binding is available, as started-service intents carrying action
 * strings. Results come back through the receivers, which act only on broadcasts whose URI or
 * track matches the displayed track (trackIndex within playlist). showTrack is the central
 * refresh: it redraws the metadata, then recomputes the status text, seek bar, menus and
 * play/pause buttons from whichever services are bound.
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
 * View fields such as seekBar and statusText are looked up lazily, and onStop sets them back to
 * null, so the helpers below find them again with findViewById before each use.
 */
public class Podcast24789_Episode extends AndromoActivity {
    // Set this flag to disable the download feature of the app.
    private static boolean downloadEnabled = true;

    // Context-menu item ids.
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
     * Index returned by AppUtils.getActivityIndex. onCreate fills it only while it is still -1,
     * and showTrack passes it to AppUtils.getActivityName to build the analytics category.
     */
    int podcastId = -1;

    /**
     * Playlist shown in this activity.
     */
    private Playlist playlist;

    /**
     * Track index in the playlist for the currently-displayed item.
     */
    private int trackIndex = -1;

    /**
     * Set by audioConnection when the binder yields a live reference, and cleared on disconnect
     * and in onStop. Clicks and broadcasts can arrive before the binding completes, so almost
     * every helper checks it for null.
     */
    private AudioService audioService;

    /**
     * Flag to record whether the audio service is bound.
     */
    private boolean serviceConnected;

    /**
     * Flag to record whether the audio service bind is requested.
     */
    private boolean bindRequested;

    /**
     * Broadcast receiver for messages from the audio service.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Like the other two receivers, this one is registered with the local broadcast manager in
     * onStart, then unregistered and set to null in onStop. The null check in onStart prevents a
     * second registration while it is still registered.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Bound cache service, or null before the binding completes and after onStop. While it is
     * null, download and delete fall back to started-service intents, and status lookups either
     * report CacheStatus.NONE or are skipped.
     */
    private AudioCacheService audioCache;

    /**
     * Set to true in cacheConnection before the reference is checked, so a binding that yields
     * null still counts as bound. onStop resets it, and the request flag, only when it is true.
     */
    private boolean cacheBound;

    /**
     * Stops onStart from issuing a second bind while the first request is still pending.
     */
    private boolean cacheBindRequested;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * In-process broadcast manager used for all three receivers. It is created in onCreate, so it
     * exists before onStart registers anything.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Visibility the next blink tick applies to the current-time text. Each tick applies it and
     * then flips it, so the text alternates between shown and hidden.
     */
    private boolean blinkVisible;

    /**
     * This and the other options-menu items are cached by onCreateOptionsMenu. They stay null
     * until the menu is inflated, which is why every visibility updater checks them for null.
     */
    private MenuItem gotoTrackItem;

    /**
     * Container of the play and pause buttons. updateControlButtons swaps its click listener, so a
     * tap on the container plays when idle and pauses while playing.
     */
    private View buttonsView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Last background color applied by applyThemeColors; a bgColor of -1 there leaves it
     * unchanged.
     */
    private int backgroundColor;

    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; when false, it removes
     * the item.
     */
    private boolean shareEnabled = true;

    private MenuItem downloadItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    /**
     * Status line under the controls, found lazily by the status helpers and set to null in
     * onStop.
     */
    private TextView statusText;

    /**
     * Default until onStart reads the preference. playTrack consults it only for downloadable
     * remote items with no local file: STREAM plays from the network, and any other mode starts a
     * download when canDownload allows it.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Handler bound to the thread that constructs the activity. It posts the delayed status
     * refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Tint for the control icons and labels. applyTintColor replaces it with a color passed in or
     * with the theme's toolbar text color, and keeps the current value when the theme lookup finds
     * nothing.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Download progress bar, found lazily by setDownloadProgress and hideDownloadProgress.
     */
    private ProgressBar downloadProgress;

    /**
     * Current-time label, found lazily by setCurrentTimeText. Blinking starts only after this
     * label has been found.
     */
    private TextView timeCurrentText;

    private TextView timeTotalText;

    /**
     * Seek bar whose progress uses the same values as audioService.getPosition and the cache's
     * saved progress. updateProgressUi re-finds it on every call, and onStop sets it to null,
     * which also ends the progressUpdater chain.
     */
    private SeekBar seekBar;

    /**
     * A single instance of each listener is kept so updateControlButtons can switch the container
     * between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Starts the displayed track in the play mode read from preferences, then logs a Play event
     * under the Podcast Episode category.
     */
    final class PlayClickListener implements View.OnClickListener {
        public final void onClick(View view) {
            playTrack(playMode);

            // Track the UI event.
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24789");
        }
    }

    /**
     * Pauses only when the service is on the displayed track of this playlist; pausePlayback does
     * nothing otherwise.
     */
    final class PauseClickListener implements View.OnClickListener {
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Reconciles the activity's playlist with the service's when the audio binding completes. It
     * is also the point where a screen opened without a playlist can pick up the service's.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service. If that reference yields null, the
            // connection is ignored and serviceConnected stays false, so onStop will not unbind.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            if (audioService == null)
                return;

            serviceConnected = true;
            // Redraws the seek bar now that the duration and position can come from the service.
            updateProgressUi();

            // The service holds one playlist. If it already holds this playlist, the service's
            // copy is adopted so the current index and playback state match. Otherwise this one
            // replaces it only while the other playlist is not Preparing, Playing or Paused. A
            // null or empty service playlist is always replaced.
            if (playlist != null) {
                // If the playlist we're showing is active in the service, use the service's copy.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist))
                        playlist = servicePlaylist;
                    else if (servicePlaylist.playbackState != PlaybackState.Preparing &&
                             servicePlaylist.playbackState != PlaybackState.Playing &&
                             servicePlaylist.playbackState != PlaybackState.Paused) {
                        // The service's other playlist is not preparing, playing or paused,
                        // so replace it with this one.
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the same value this activity puts in its START and PLAY
                        // intents and compares against in STATE_CHANGED broadcasts.
                        audioService.playerType = 2;
                    }
                }
                else {
                    // The service playlist is empty, so update it with the activity's playlist.
                    audioService.setPlaylist(playlist);
                    // Every path through this block ends by rebuilding the options menu, so
                    // Goto-Current-Track and the cache items reflect the playlist now in use.
                    audioService.playerType = 2;
                }

                // Update the menu items to match the service state or updated playlist.
                supportInvalidateOptionsMenu();

                // If we still have the current track, update the UI to match the service state.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == PlaybackState.Paused) {
                    // When the service is paused on the displayed track, the time text stops
                    // blinking, so the paused position stays readable.
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            }
            else {
                // Try to show the current track of the service's playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the activity adopts the service's playlist only
                // when that playlist is non-empty and the service's player type is 2.
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                    audioService.getPlayerType() == 2) {
                    // The playlist must either name this exact class or have its owner name
                    // contained in this class name. For example, an ownerName of Podcast24789
                    // would match the class name ending in Podcast24789_Episode through contains.
                    String activityClassName = Podcast24789_Episode.this.getClass().getName();
                    if (activityClassName.equals(servicePlaylist.activityClassName) ||
                        activityClassName.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        // showTrack also sets trackIndex, so later broadcasts match the service's
                        // current track.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Android calls this when the connection is lost, not on unbindService, so onStop clears
        // the same fields itself.
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * Loads the cache files and redraws the cached state of the displayed track once the cache
     * binding completes.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // First selects the shared audio_cache.dat, then loads and merges this podcast's
            // Podcast24789_cache.dat. onStart repeats the same pair when it finds the cache
            // already bound.
            if (audioCache != null) {
                // Select and load the cache files.
                audioCache.selectCache("audio_cache.dat");
                audioCache.loadAndMerge("Podcast24789_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // If the service is on this track, updateProgressUi and progressUpdater
                        // draw the position instead. The saved cache position is drawn only when
                        // there is no service, or the service is on another playlist or another
                        // track.
                        refreshCacheStatus(item.uri);
                        // If the audio service is not playing the current item, show cached progress.
                        if (audioService == null ||
                            !(playlist.isSamePlaylist(audioService.getPlaylist()) &&
                              audioService.trackIndex == trackIndex))
                            updateProgressFor(item.uri);
                    }

                    // Download, Cancel and Delete visibility can only be computed now that the
                    // cache can answer hasLocalFile and getStatus.
                    updateCacheMenuItems();
                }
            }
        }

        // As with the audio binding, this runs only when the connection is lost; onStop clears
        // these fields itself.
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Each BlinkTimer tick flips the current-time text between visible and invisible. Ticks do
     * nothing until timeCurrentText has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Redraws the seek bar from the service position about once a second while the service plays,
     * reposting itself through seekBar.postDelayed. The chain ends when playback pauses or stops,
     * when the service is gone, or when onStop clears seekBar. A paused service gets one final
     * redraw before the chain stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (seekBar == null || audioService == null ||
                !(audioService.isPlaying() || audioService.isPaused()))
                // No progress to depict!
                return;

            // Update the seekbar if it represents the current service track.
            boolean thisService = playlist != null &&
                                  playlist.isSamePlaylist(audioService.getPlaylist());
            boolean thisTrack = thisService &&
                                audioService.trackIndex == trackIndex;
            // Only the displayed track's position is drawn. If the service plays a different
            // track, the bar keeps its value but the updater still reposts while playing.
            if (thisTrack) {
                int position = audioService.getPosition();
                // A position of 0 or less is shown as 0:00 instead of being formatted.
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            // If we're still playing, schedule another update.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Turns playback broadcasts from the audio service into UI updates. Each action matches this
     * screen differently: by track index for state, by URI for position, and by playlist for track
     * changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // A state applies here only if it comes from player type 2, the playlist's current
                // index is the displayed track, and the broadcast item is the same as that current
                // item. For example, showing track 3 while the playlist's current index is 5 falls
                // into the else branch.
                if (playerType == 2 && playlist != null && currentItem != null &&
                    playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // stateName must be the name of a PlaybackState constant, because Enum.valueOf
                    // throws for null or unknown names. A Playing state may follow a playlist
                    // change, which is why Goto-Current-Track is also re-evaluated.
                    onPlaybackStateChanged(PlaybackState.valueOf(stateName));
                    // Update the MenuItem for the current track, in case the playlist changed.
                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing)
                        updateGotoTrackItem();
                }
                else {
                    // A state change for any other track returns this screen to idle: the time
                    // reads 0:00, the play button is shown and the time text blinks.
                    resetProgress();
                    updateControlButtons(false);
                    startBlinking();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // POSITION_CHANGED identifies the track by the URI in its FILE extra rather than
                // by index.
                if (isCurrentTrack(filename)) {
                    // Show the updated seek position on the seek bar.
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                    // Preserve the last-playback position in the audio cache.
                    if (audioCache != null) {
                        // Storing the position here lets showTrack and updateProgressFor restore
                        // it later, and playTrack sends the bar's value as SEEK_TO on the next
                        // play.
                        audioCache.setProgress(filename, seekPosition);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text is not shown here.
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only while this screen shows the service's
                // playlist. showTrack ignores an index that has no item, including the -1 default.
                int newIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex && isPlaylistPlaying())
                    showTrack(newIndex);
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The error status is shown whichever track it concerns, as long as the audio
                // service is bound.
                if (audioService != null) {
                    // Show the error status for the current track.
                    updateStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Shows progress and outcome of a file download for the displayed track. Each action is
     * matched by the FROM_URI extra against the displayed URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // getCurrentTrackUrl returns an empty string when nothing is shown, so the
                // non-empty check keeps a broadcast without a URI from matching that case.
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentTrackUrl())) {
                    long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // A total of 0 or less means the size is unknown. Only the bytes received are
                    // shown then, and the progress bar is left as it was.
                    if (total > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progress, total,
                                                                 context.getString(R.string.downloading_x_of_y_bytesize)));
                        // The long byte counts go through TimeFormatter.toProgressUnits to become
                        // the bar's int progress and max. setDownloadProgress hides the bar once
                        // progress is no longer below max.
                        setDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(total));
                    }
                    else
                        setStatusText(TimeFormatter.formatProgress(context, progress,
                                                            context.getString(R.string.downloading_x_bytesize)));

                    // A running download changes which of Download and Cancel should show.
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The URI match here and in the ERROR branch below repeats the empty-string guard
                // used for PROGRESS.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentTrackUrl())) {
                    updateStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentTrackUrl())) {
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is shown inside the error_message
                    // string; an empty or missing one falls back to the generic ERROR label.
                    if (message != null && message.length() > 0)
                        setStatusText(context.getString(R.string.error_message, message));
                    else
                        updateStatusText(CacheStatus.ERROR);

                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Follows the cache service's bookkeeping for the displayed track: loads, downloads,
     * deletions, cancellations, errors and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // When one of our cache files has loaded, refresh the cache menu items.
                String cacheFilename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Both file names count because the activity loads both of them. A load of any
                // other cache file is ignored.
                if (cacheFilename != null && (cacheFilename.equals("audio_cache.dat") ||
                                              cacheFilename.equals("Podcast24789_cache.dat"))) {
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Refresh the cache menu items for the displayed track.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Only the menus are refreshed here. The download bar and status text come from
                // the FileDownloader and STATUS_CHANGE broadcasts.
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentTrackUrl())) {
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // When the displayed track is downloaded, hide the progress and show its new status.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way, because in both cases
                // the file is now local.
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentTrackUrl())) {
                    // Hiding the bar and refreshing the menus switches the choices from Download
                    // and Cancel to Delete.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    updateStatusText(CacheStatus.DOWNLOADED);
                    // updateCacheStatus saves DOWNLOADED together with the service position when
                    // the service is on this track, so the saved progress is kept.
                    updateCacheStatus(fromUri, CacheStatus.DOWNLOADED);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // If the displayed item was deleted, show the "Deleted" status,
                // and then the item's new status after a delay.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Deleted stays visible for 4.5 seconds, since postDelayed takes milliseconds,
                // before the real status is recomputed.
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentTrackUrl())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The runnable reads getCurrentTrackUrl when it runs, so if another track
                        // was shown in the meantime, that track's status is displayed.
                        handler.postDelayed(new Runnable() {
                            public final void run() {
                                // Show the playback or cache status for the current track.
                                if (audioService != null) {
                                    // Playing and paused are read from the service before the
                                    // cache status, so a track that is still playing from the
                                    // network shows PLAYING rather than the cache's status.
                                    if (audioService.isPlaying())
                                        updateStatusText(CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        updateStatusText(CacheStatus.PAUSED);
                                    else if (audioCache != null)
                                        updateStatusText(audioCache.getStatus(getCurrentTrackUrl()));
                                }
                                else if (audioCache != null)
                                    updateStatusText(audioCache.getStatus(getCurrentTrackUrl()));

                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast is shown at once, independent of the delayed status refresh.
                    Toast.makeText(Podcast24789_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // If the displayed item's download was cancelled, show the
                // item's new status, and refresh the cache menu items.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentTrackUrl())) {
                    // Cancelling leaves the track without a local file, so the menus switch back
                    // to Download.
                    updateStatusText(CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // If the displayed item's download reported an error, show the
                // error status, and refresh the cache menu items.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentTrackUrl())) {
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        setStatusText(context.getString(R.string.error_message, message));
                    else
                        updateStatusText(CacheStatus.ERROR);

                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // If the status of the current item has changed, refresh the
                // cache menu items, and show the item's new status.
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // STATUS_CHANGE carries the URI in the FILE extra rather than FROM_URI.
                if (filename != null && filename.length() > 0 &&
                    filename.equals(getCurrentTrackUrl())) {
                    // A missing STATUS extra is ignored. A present one must be the name of a
                    // CacheStatus constant, because valueOf throws otherwise.
                    String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusString != null) {
                        CacheStatus status = CacheStatus.valueOf(statusString);
                        updateStatusText(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * The same string is used as the analytics category for the Play events logged below.
     */
    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24789_activity_title);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    /**
     * Returns an array of valid class-path Strings for the Activity class.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A single AdGate shared by every instance of this activity; shouldShowAds asks it with the
     * key none.
     */
    private static AdGate adChecker = new AdGate();

    @Override
    protected final boolean shouldShowAds() {
        return adChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Loads advertisements specific to this activity.
     */
    @Override
    public final void loadAds() {
        // Runs the base class's ad loading, then loads a banner into contentAdLayout; onCreate
        // also loads a banner into that layout directly.
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Runs the context-menu commands on the displayed track. Download and delete call the bound
     * cache directly when they can and otherwise send the same request as a started-service
     * intent. Cancel needs the bound cache, and Pause, Stop and Rewind need the audio service to
     * hold this playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent;
        PendingIntent autoplayIntent;
        switch (item.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY: {
                // Download the file and play it when the download has completed.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // A fresh request code keeps this PendingIntent from being matched to an
                        // earlier one, because PendingIntents that differ only in their extras are
                        // otherwise treated as the same.
                        int requestCode = RequestCodes.next();
                        autoplayIntent = Podcast24789.createPlayPendingIntent(
                            this, playlist, trackIndex, trackItem.title, requestCode);

                        // If we can bind to our audio cache, start the download now...
                        if (audioCache != null) {
                            audioCache.startDownloadWithAutoplay(getCurrentTrackUrl(), false, true, autoplayIntent);
                        }
                        else {
                            // Otherwise, ask the audio cache service to start the download.
                            serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                            // The DOWNLOAD action carries the URI, the autoplay flag and the
                            // PendingIntent as extras, so the request still works while the cache
                            // binding is not up.
                            startService(serviceIntent);
                        }

                        // Track the UI event.
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast24789");
                    }
                }

                return true;
            }
            case MENU_DOWNLOAD:
                // Download the file.
                if (audioCache != null) {
                    // A plain download sends AUTOPLAY false in the fallback intent below, so
                    // nothing plays when the file arrives.
                    audioCache.startDownload(getCurrentTrackUrl(), false);
                }
                else {
                    serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }

                return true;
            case MENU_CANCEL_DOWNLOAD:
                // Cancel the download.
                if (audioCache != null) {
                    // There is no intent fallback here: without the bound cache, Cancel does
                    // nothing.
                    audioCache.cancelDownload(getCurrentTrackUrl());
                }

                return true;
            // Delete removes the local copy through the cache; the DELETED broadcast then updates
            // the status and shows the toast.
            case MENU_DELETE:
                // Delete the cached file.
                if (audioCache != null) {
                    audioCache.deleteItem(getCurrentTrackUrl());
                }
                else {
                    serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                               getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                    startService(serviceIntent);
                }

                return true;
            case MENU_PLAY:
                // Begin streaming (or playing if we have the file locally).
                playTrack(playMode);

                // Track the UI event.
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24789");

                return true;
            case MENU_STREAM:
                // Begin streaming (or playing if we have the file locally).
                playTrack(PlayMode.STREAM);

                // Track the UI event.
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24789");

                return true;
            case MENU_PAUSE:
                // Pause the current track.
                if (isPlayingThisTrack())
                    pausePlayback();
                return true;
            case MENU_STOP:
                // Stop the entire playlist.
                if (isPlaylistPlaying()) {
                    // STOP is sent as an intent rather than a call, and only while the service
                    // holds this screen's playlist, whichever of its tracks is playing.
                    serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                                               getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }

                return true;
            case MENU_REWIND:
                // Rewind back to the start of the file.
                if (isPlaylistPlaying()) {
                    // Seeks whichever track of this playlist the service is on. The saved progress
                    // is reset for the playlist's current item, which may not be the displayed
                    // one.
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCache.setProgress(audioItem.uri, 0);
                    }
                    // Update the seek bar slider to show the 0 position.
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        // The bar moves to 0 only when the service track is the displayed one, so
                        // another track's rewind does not move this bar.
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * True when the playlist's current index is the displayed track; false when there is no
     * playlist.
     */
    private boolean isAtCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the bound service holds this playlist according to isSamePlaylist and sits on the
     * displayed index, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Checks only that the bound service holds this playlist. The playback state is not consulted,
     * so a stopped service still counts.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Counts both queued and active downloads; false without a bound cache.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCache == null)
            return false;

        CacheStatus status = audioCache.getStatus(uri);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Counts only an active download, not a queued one; false without a bound cache.
     */
    private boolean isDownloading(String uri) {
        if (audioCache == null)
            return false;

        return audioCache.getStatus(uri) == CacheStatus.DOWNLOADING;
    }

    /**
     * Without a bound cache, nothing can be downloaded.
     */
    private boolean canDownload(String uri) {
        if (audioCache == null)
            return false;

        CacheStatus status = audioCache.getStatus(uri);
        // QUEUED, DOWNLOADING, DOWNLOADED and PLAYING block a new download. Any other status, such
        // as NONE, CANCELLED or ERROR, allows one, so a failed download can be offered again.
        if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING)
            return false;

        return true;
    }

    /**
     * Inflates the controls, wires the buttons to their listeners and the context menu, and
     * applies the theme tint. The services, receivers and playlist are connected later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart, which registers all receivers through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title (in case the theme will not display it).
        setActivityTitle(R.string.Podcast24789_activity_title);

        // Inflate and configure the music controls.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is present only on the first inflation of the layout; once inflated, it is
        // replaced by the controls and no longer found.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking one from the stub.
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

        // The buttons are looked up only if not already set. Each gets its click listener and is
        // registered for the long-press context menu, which is built in onCreateContextMenu.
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
        // Registering the container as well lets a long press on either button or on the space
        // around them open the same menu.
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            // Register the container of the Play and Pause controls for the context menu.
            registerForContextMenu(buttonsView);
        }

        // The activity index is looked up once per instance and reused by every showTrack for
        // analytics.
        if (podcastId == -1) {
            // Look up the id of this podcast.
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24789");
        }

        // Bundle.getInt returns 0 for a missing key, but onSaveInstanceState always writes Track.
        // onStart reshows a restored index once it has loaded the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // Get the first Intent that started the Activity.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                // The playlist comes from the playlist manager, not from the intent; the intent
                // supplies only the index.
                playlist = Podcast24789_PlaylistManager.getCurrentPlaylist();

                showTrack(index);
            }
        }

        // Load at least one advertisement for this Activity.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Make the volume keys adjust the media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the theme's toolbar color to all controls.
        applyTintColor(-1);
    }

    /**
     * Adds an item in group 0 with order 0 only when the id is not already in the menu, so
     * repeated calls for one id leave a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int labelResId) {
        MenuItem item = menu.findItem(id);
        if (item == null)
            menu.add(0, id, 0, labelResId);
    }

    /**
     * Builds the long-press menu shared by the play button, the pause button and their container.
     * Its items depend on whether the displayed item is a downloadable remote file and on the
     * cache and playback state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // If the cache or the playlist is missing, only the header title is set and the menu has
        // no commands.
        if (menu == null)
            return;

        // Create a context-menu for the playlist item.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Only add menu items for download / play / streaming /
        // pause / stop if the cache is available.
        if (audioCache != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Null, non-downloadable or locally stored items get playback commands; downloadable
            // remote items get download, cancel and stream commands. Without a service,
            // isPlayingThisTrack is false, so Play is always added and audioService.isPlaying is
            // never reached.
            if (item == null || !item.isDownloadable() || audioCache.hasLocalFile(getCurrentTrackUrl())) {
                // Add Play and/or Pause/Stop menu-items for a track that is not to be downloaded.
                if (audioService == null) {
                    // If the service is not connected, show Play.
                    if (!(isPlayingThisTrack() && audioService.isPlaying()))
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                else {
                    // Show Play unless this track is playing.
                    if (!(isPlayingThisTrack() && audioService.isPlaying()))
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);

                    // Only show the Pause menu-item if this track is playing.
                    if (isPlayingThisTrack() && audioService.isPlaying())
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

                    // Show the Stop menu-item if this track is playing or paused.
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else {
                // Download/(Cancel), (Download and) Play, Stream menu-items
                // for downloadable items.
                if (downloadEnabled && canDownload(getCurrentTrackUrl())) {
                    // Download-and-play and Download appear together, only while downloads are
                    // enabled and canDownload allows it.
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }

                // Cancel covers queued downloads too, so a download waiting its turn can be
                // withdrawn.
                if (isQueuedOrDownloading(getCurrentTrackUrl()))
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

                if (audioCache != null) {
                    CacheStatus status = audioCache.getStatus(getCurrentTrackUrl());
                    // Stream is offered unless the track is already streaming, downloading,
                    // stored, playing or paused. A QUEUED or CANCELLED track, for example, still
                    // offers Stream.
                    if (status != CacheStatus.STREAMING &&
                        status != CacheStatus.DOWNLOADING &&
                        status != CacheStatus.DOWNLOADED &&
                        status != CacheStatus.PLAYING &&
                        status != CacheStatus.PAUSED)
                        addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }

                // Only show the Pause menu-item if this track is playing.
                if (isPlayingThisTrack() && audioService.isPlaying())
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

                // Show the Stop menu-item if this track is playing or paused.
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }

            // Rewind needs a position above 0 on the seek bar. A null seek bar, as after onStop,
            // adds no Rewind.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);

            // The option to delete is only enabled for local files.
            if (audioCache.hasLocalFile(getCurrentTrackUrl()))
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Caches the four items whose visibility changes later, then returns what the base class's
     * createOptionsMenu returns for the inflated menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // A menu resource without one of these ids leaves that field null, and the visibility
        // updaters skip it.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove the share item if sharing is not enabled.
            menu.removeItem(R.id.share);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops the blink timer so it no longer ticks once the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * When Intents are received for a Activity, save the updated
     * Intent in Activity.getIntent().
     */
    @Override
    public void onNewIntent(Intent intent) {
        // A new intent replaces the playlist with the manager's current one, keeping the old
        // playlist if the manager has none, and shows the requested track. An index of -1 or a
        // missing extra leaves the displayed track as it is.
        if (intent != null) {
            setIntent(intent);
            Playlist intentPlaylist = Podcast24789_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null)
                playlist = intentPlaylist;

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                showTrack(index);
        }
    }

    /**
     * Runs the options-menu commands. Rewind, Stop, Download, Cancel and Delete follow the same
     * rules as their context-menu counterparts.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serviceIntent;
        switch (item.getItemId()) {
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCache.setProgress(audioItem.uri, 0);
                    }
                    // Update the seek bar slider to show the 0 position.
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                                               getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }

                return true;
            case R.id.download:
                if (audioCache != null)
                    audioCache.startDownload(getCurrentTrackUrl(), false);
                else {
                    serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }

                return true;
            case R.id.cancel_download:
                if (audioCache != null)
                    audioCache.cancelDownload(getCurrentTrackUrl());

                return true;
            case R.id.delete:
                if (audioCache != null)
                    audioCache.deleteItem(getCurrentTrackUrl());
                else {
                    serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                               getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                    startService(serviceIntent);
                }

                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current track; a current index of -1 shows the
                // no-current-track toast instead.
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                        showTrack(currentTrackIndex);
                    else
                        Toast.makeText(Podcast24789_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(Podcast24789_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                return true;
            case R.id.share:
                // Get default text to share.
                String shareText = "";
                // The activity title is shared only when there is no playlist.
                String title = getTitle().toString();
                // The shared text is the title, an optional part in parentheses, a space, then the
                // episode URI. With artist A, album B and a readable date D it reads "Ep (A, B, D)
                // " plus the URI; with no artist it reads "Ep (B, D) " plus the URI.
                if (playlist != null) {
                    AudioItem episodeItem = playlist.getItem(trackIndex);
                    if (episodeItem != null) {
                        String itemTitle = episodeItem.title;
                        String artist = episodeItem.artist;
                        String album = episodeItem.album;
                        String pubDate = episodeItem.date;
                        if (artist == null)
                            artist = "";
                        if (album == null)
                            album = "";
                        if (pubDate == null)
                            pubDate = "";

                        boolean showArtist = artist.length() > 0;
                        boolean showAlbum = album.length() > 0;
                        boolean showPubDate = pubDate.length() > 0;
                        // The parentheses are opened when any of the three fields is non-empty. If
                        // the date is the only field and DateParser cannot read it, the result is
                        // "Ep () ".
                        if (showArtist || showAlbum || showPubDate) {
                            itemTitle += " (";
                            if (showArtist) {
                                // Include the artist name, album name and publishing date (if available).
                                itemTitle += artist;
                                if (showAlbum)
                                    itemTitle += ", " + album;
                                if (showPubDate) {
                                    // A date is appended only when DateParser reads it; an
                                    // unreadable date is left out together with its separator.
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                                                   DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (showAlbum) {
                                // Include the album name and publishing date (if available).
                                itemTitle += album;
                                if (showPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                                                   DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (showPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null)
                                    itemTitle += DateUtils.formatDateTime(this, date.getTime(),
                                                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            itemTitle += ")";
                        }

                        // The trailing space separates the text from the URI appended next.
                        itemTitle += " ";

                        // If the playlist has no item at trackIndex, shareText stays empty and
                        // only the listening_to wording is sent.
                        shareText = itemTitle + episodeItem.uri;
                    }
                }
                else {
                    // Without a playlist, share only the activity title.
                    shareText = title;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is placed inside the listening_to string and sent as plain text with
                // ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.listening_to, shareText));
                startActivity(shareIntent);
                return true;
            // onStart rereads the play mode from preferences, so a changed mode applies when this
            // screen comes back.
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes item visibility each time the options menu is shown or invalidated, so the
     * updaters' isVisible comparisons start from these values.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Goto-Current-Track shows only when this playlist is the service's and its
                // current track differs from the displayed one. For example, showing index 2 while
                // the current index is 4 makes it visible.
                gotoTrackItem.setVisible(isPlaying && currentIndex != -1 && currentIndex != trackIndex);
            }
            else
                gotoTrackItem.setVisible(false);
        }

        // Only show menu items for download / cancel download / delete
        // if the cache is available.
        if (downloadEnabled && audioCache != null && playlist != null) {
            // isDownloadable means a downloadable item with no local file yet. Download also needs
            // canDownload, Cancel needs QUEUED or DOWNLOADING, and Delete needs a local file.
            boolean isDownloadable = false;
            String uri = getCurrentTrackUrl();
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCache.hasLocalFile(uri))
                isDownloadable = true;
            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable && canDownload(uri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCache.hasLocalFile(getCurrentTrackUrl()));
        }
        else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the index is saved; onStart reloads the playlist from the playlist manager.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Reconnects everything onStop released: the playlist and displayed track, the play mode, both
     * service bindings and the three receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // An existing playlist is kept, so one adopted from the service or from onNewIntent
        // survives stop and start.
        if (playlist == null) {
            // Get the current playlist.
            playlist = Podcast24789_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // onStop cleared the cached views, so reshowing the track refreshes every label, the
            // seek bar and the menus.
            if (this.trackIndex != -1) {
                // Show the track that was already selected.
                showTrack(trackIndex);
            }
            else {
                // Get the first Intent that started the Activity.
                Intent intent = getIntent();
                if (intent != null) {
                    // Without an earlier selection, the TRACK_INDEX extra of the starting intent
                    // chooses the track, and -1 shows nothing.
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        showTrack(index);
                }
            }
        }

        // Get the play mode from application settings.
        playMode = PodcastPreferences.getPlayMode(this);

        // bindRequested prevents a second bind while the first is pending. The intent carries the
        // START action and player type 2.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                                       getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it stays started after onStop unbinds
        // it unless it stops itself. BIND_IMPORTANT raises the bound service's priority toward
        // that of this client.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                                       getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCache != null) {
            // Re-selects and re-merges the cache files when the cache is already bound, the same
            // pair cacheConnection loads on first connect.
            audioCache.selectCache("audio_cache.dat");
            audioCache.loadAndMerge("Podcast24789_cache.dat");
        }

        // The filter lists the five actions AudioServiceReceiver handles. Registering through the
        // local manager means only broadcasts sent in this process arrive.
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

        // The receiver's branches handle PROGRESS, CANCELLED and ERROR.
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

        // The filter leaves out LOADED and DOWNLOADING, so those branches of the cache receiver
        // get nothing from this registration.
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

        // Draws the seek bar from whatever is available now. If a binding completes later, its
        // connection callback redraws again.
        updateProgressUi();
    }

    /**
     * Colors the background of the controls and the header unless bgColor is -1, then passes
     * tintColor on, where -1 again means the theme's toolbar text color.
     */
    @Override
    protected final void applyThemeColors(int bgColor, int tintColor) {
        if (bgColor != -1) {
            backgroundColor = bgColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(backgroundColor);

            LinearLayout layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(backgroundColor);
        }

        applyTintColor(tintColor);
    }

    private void applyTintColor(int tintColor) {
        // -1 selects the theme lookup; any other value is used as the tint directly.
        if (tintColor == -1) {
            // Look up the color from the theme's toolbar_theme attribute.
            int toolbarThemeAttrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            // 0 means the theme has no toolbar_theme attribute, and the current tint is kept.
            if (toolbarThemeAttrId != 0) {
                int toolbarThemeId = ThemeUtils.resolveAttribute(this, toolbarThemeAttrId);
                int toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.tintColor = toolbarTextColor;
            }
        }
        else {
            this.tintColor = tintColor;
        }

        // SRC_IN keeps each icon's shape and replaces its colors with the tint.
        ImageView controlsPlay = (ImageView) findViewById(R.id.play);
        if (controlsPlay != null)
            controlsPlay.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

        ImageView controlsPause = (ImageView) findViewById(R.id.pause);
        if (controlsPause != null)
            controlsPause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(this.tintColor);

        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setTextColor(this.tintColor);

        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null)
            timeTotalText.setTextColor(this.tintColor);

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(this.tintColor);

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(this.tintColor);
    }

    /**
     * Saves the cache state, then drops both bindings and all receivers so nothing updates this
     * screen while it is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is requested before unbinding, while audioCache still holds the bound
        // reference.
        AudioCacheService.requestSaveCache(this, audioCache);

        // Unbind this Activity from the audio service.
        if (serviceConnected) {
            // The flags are reset along with the unbind so onStart binds again the next time it
            // runs.
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
            audioService = null;
        }

        // Unbind this Activity from the audio cache service.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }

        // Unregister the audio receiver.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the file download receiver.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister the (audio) cache receiver.
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Reset Activity member views.
        statusText = null;
        // Clearing seekBar also ends the progressUpdater chain, which stops at a null seek bar.
        seekBar = null;
    }

    /**
     * Displays the item at index and makes it the current one for every other helper. It fills the
     * metadata views, then derives the status, download bar, seek bar, menus and play state from
     * the cache and service.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            // An index with no item changes nothing, so trackIndex is only set to an index the
            // playlist had an item for.
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String pubDateText = "";
                // A readable date is shown relative to now at minute resolution, with abbreviated
                // units and month; unreadable date text is shown as it is.
                if (item.date != null && item.date.length() > 0) {
                    Date pubDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (pubDate != null)
                        pubDateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
                                            now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                            DateUtils.FORMAT_ABBREV_RELATIVE |
                                            DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        pubDateText = item.date;
                }

                // Update the episode view with the item's metadata.
                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(title);
                TextView trackText = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Labels are 1-based: trackIndex 0 in a 5-item playlist passes 1 and 5 to
                    // x_of_y.
                    String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackLabel);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackText != null)
                    trackText.setVisibility(View.GONE);
                // Show publish date in UI (if provided).
                TextView dateText = (TextView)findViewById(R.id.date_text);
                if (pubDateText != null && pubDateText.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(pubDateText);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateText != null)
                    dateText.setVisibility(View.GONE);
                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                // A null description shows the no_description text instead of leaving the previous
                // track's text in place.
                if (descriptionText != null)
                    descriptionText.setText(description != null ? description : getString(R.string.no_description));

                // If the artist name is provided, show the Artist field.
                String artistName = "";

                TextView artistTitle = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if (artistName.length() > 0) {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Show the cache status, and hide the download progress unless downloading.
                refreshCacheStatus(item.uri);
                // The download bar stays visible only while the cache reports DOWNLOADING for this
                // item; the next PROGRESS broadcast then updates it.
                if (getDownloadStatus(item.uri) != CacheStatus.DOWNLOADING)
                    hideDownloadProgress();

                // Update the time-total text from the item's duration.
                if (item.duration > 0) {
                    // item.duration is in whole seconds, formatted with formatSeconds. An item
                    // with duration 0 keeps the previous total and seek bar maximum.
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        // The seek bar maximum is the duration times 1000, so 90 seconds gives a
                        // maximum of 90000.
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Show the cached progress.
                updateProgressFor(item.uri);
                // Update the visibility of the Goto-Current-Track item.
                updateGotoTrackItem();

                // The cache menus, then the playback state from the service, complete the refresh.
                // The saved cache position drawn just before is replaced when the service is
                // playing.
                updateCacheMenuItems();
                // Show the playback state for the new track.
                syncPlaybackState();

                // Track the UI event.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * NONE when the cache is not bound.
     */
    private CacheStatus getDownloadStatus(String uri) {
        return audioCache != null ? audioCache.getStatus(uri) : CacheStatus.NONE;
    }

    /**
     * Prefers the cache's status and falls back only when the cache reports NONE or is not bound.
     * For example, a file marked DOWNLOADED stays DOWNLOADED while it plays, whereas a track the
     * cache knows nothing about shows the given PLAYING.
     */
    private CacheStatus resolveStatus(String uri, CacheStatus currentStatus) {
        CacheStatus newCacheStatus = audioCache != null ? audioCache.getStatus(uri) : CacheStatus.NONE;
        return newCacheStatus != CacheStatus.NONE ? newCacheStatus : currentStatus;
    }

    /**
     * Updates the current hide/show status of the Goto-Current-Track options menu-item.
     */
    private void updateGotoTrackItem() {
        // Changes visibility only when it differs from the current one, and then invalidates the
        // menu so onPrepareOptionsMenu recomputes it.
        if (gotoTrackItem != null) {
            boolean newVisible = false;
            boolean gotoItemVisible = gotoTrackItem.isVisible();
            if (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isAtCurrentTrack())
                newVisible = true;

            if (gotoItemVisible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates the current hide/show status of the download/cancel/delete options-menu items.
     */
    private void updateCacheMenuItems() {
        // Every PROGRESS broadcast calls this, so the menu is rebuilt only when an item's
        // visibility actually changes.
        boolean menuChanged = false;

        if (audioCache != null && playlist != null) {
            String uri = getCurrentTrackUrl();
            boolean isDownloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCache.hasLocalFile(uri))
                isDownloadable = true;

            if (downloadItem != null) {
                boolean downloadItemVisible = downloadItem.isVisible();
                boolean newVisible = isDownloadable && canDownload(uri);
                if (downloadItemVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean cancelDownloadItemVisible = cancelDownloadItem.isVisible();
                // Here Cancel is shown only for DOWNLOADING, not for QUEUED.
                boolean newVisible = isDownloadable && isDownloading(uri);
                if (cancelDownloadItemVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean deleteItemVisible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isDownloadable() && audioCache.hasLocalFile(getCurrentTrackUrl());
                if (deleteItemVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        // Invalidating runs onPrepareOptionsMenu, which recomputes all three items.
        if (menuChanged) {
            // Rebuild the options menu to reflect the changes.
            supportInvalidateOptionsMenu();
        }
    }

	/**
	 * Returns the URI of the displayed item, or an empty string when there is no playlist or no
	 * item at trackIndex.
	 */
	private String getCurrentTrackUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }

        return "";
	}

    /**
     * True only for a non-empty URI equal to the displayed item's; an empty URI never matches the
     * empty fallback.
     */
    private boolean isCurrentTrack(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentTrackUrl());
    }

    /**
     * 0 when the seek bar cannot be found; playTrack sends this value as SEEK_TO.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

    /**
     * Looks the seek bar up only while the field is null; updateProgressUi replaces it
     * unconditionally.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Stopping leaves the time text at whatever visibility the last tick set.
     */
    private void stopBlinking() {
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    /**
     * Blinking needs the time text to have been found already, and the text is made visible as
     * blinking starts.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (timeCurrentText != null) {
                blinkTimer.start();
                timeCurrentText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentText == null)
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null)
            timeCurrentText.setText(time);
	}

    private void setTotalTimeText(String time) {
        if (timeTotalText == null)
            timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null)
            timeTotalText.setText(time);
	}

    private void updateStatusText(CacheStatus status) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            // STOPPED and READY show a blank line; any other status shows its label, so an idle
            // track carries no status text.
            statusText.setText(status == CacheStatus.STOPPED || status == CacheStatus.READY ? "" : status.getLabel(this));
        }
    }

    /**
     * Used for free text such as download progress, errors and the buffering message, which are
     * not CacheStatus labels.
     */
    private void setStatusText(String text) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }

	/**
	 * Does nothing without a bound cache, so the previous text remains.
	 */
	private void refreshCacheStatus(String uri) {
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            updateStatusText(status);
        }
	}

    /**
     * A saved position of 0 resets the bar and time text to 0, as updateProgressUi does.
     */
    private void updateProgressFor(String uri) {
        // Without a bound cache nothing changes, so the bar keeps whatever it last showed.
        if (audioCache != null) {
            int savedProgress = audioCache.getProgress(uri);
            if (savedProgress > 0 && getSeekBar() != null) {
                // Move the SeekBar to the progress for the track.
                seekBar.setProgress(savedProgress);
                // Update the time-current TextView to show the cached progress.
                setCurrentTimeText(TimeFormatter.format(savedProgress));
            }
            else {
                resetProgress();
            }
        }
    }

    private void setDownloadProgress(int progress, int max) {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            // The bar is visible only while progress is below max. For example, 40 of 100 is
            // shown, while 100 of 100 or 0 of 0 hides it.
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Saves the status of the given item in the audio cache, with the
     * playback position if the audio service on this track reports one.
     */
    private void updateCacheStatus(String uri, CacheStatus status) {
        if (uri != null && audioCache != null && playlist != null) {
            int position;
            // -1 means there is no service position; a service on another track also yields -1.
            if (isPlayingThisTrack())
                position = audioService.getPosition();
            else
                position = -1;

            if (position != -1) {
                audioCache.setProgressWithStatus(uri, position, status);
                return;
            }
            audioCache.setStatus(uri, status);
        }
    }

    /**
     * Maps a broadcast playback state onto the buttons, the blinking and the status line;
     * syncPlaybackState applies the same mapping to the service's current state.
     */
    private void onPlaybackStateChanged(PlaybackState state) {
        updateControlButtons(state == PlaybackState.Playing);

        CacheStatus status;
        // The time text blinks while playing, preparing or stopped and holds steady while paused.
        if (state == PlaybackState.Playing) {
            updateProgressUi();
            startBlinking();
            // While playing, the cache status wins if it has one, so a downloaded file shows
            // DOWNLOADED rather than PLAYING.
            status = resolveStatus(getCurrentTrackUrl(), CacheStatus.PLAYING);
        }
        else if (state == PlaybackState.Paused) {
            stopBlinking();
            status = CacheStatus.PAUSED;
        }
        else if (state == PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            status = resolveStatus(getCurrentTrackUrl(), CacheStatus.STOPPED);
        }
        else {
            // For a downloadable remote item with no local copy, Preparing means data is coming
            // from the network, so Buffering is shown.
            if (state == PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() &&
                        (audioCache == null || !audioCache.hasLocalFile(item.uri)))
                        setStatusText(getString(R.string.buffering));
                }
            }

            // Preparing and any unlisted state return before updateStatusText, so a buffering
            // message or the previous status stays on screen.
            return;
        }

        // Show the current status.
        updateStatusText(status);
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Shows exactly one of the play and pause buttons. It also points the container's click
     * listener at the opposite action: pause while playing, play otherwise.
     */
    private void updateControlButtons(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);

        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
    }

    /**
     * Pulls the state from the bound service instead of waiting for a broadcast, so showTrack
     * reflects playback at once. Does nothing without a service.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            // The buttons follow audioService.isPlaying alone, and the state below is the
            // service's, regardless of which track it is on.
            updateControlButtons(audioService.isPlaying());

            PlaybackState state = audioService.getState();
            CacheStatus status;
            if (state == PlaybackState.Playing) {
                // Update the seekbar to show the playback progress.
                updateProgressUi();
                startBlinking();
                status = resolveStatus(getCurrentTrackUrl(), CacheStatus.PLAYING);

            }
            else if (state == PlaybackState.Paused) {
                stopBlinking();
                // Update the status text to indicate paused state.
                status = CacheStatus.PAUSED;
            }
            else if (state == PlaybackState.Stopped) {
                // Reset the progress sliders / time labels when stopped.
                resetProgress();
                startBlinking();
                status = resolveStatus(getCurrentTrackUrl(), CacheStatus.STOPPED);
            }
            else {
                if (state == PlaybackState.Preparing) {
                    startBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() &&
                            (audioCache == null || !audioCache.hasLocalFile(item.uri)))
                            setStatusText(getString(R.string.buffering));
                    }
                }

                // As in onPlaybackStateChanged, Preparing and any unlisted state leave the status
                // text as set.
                return;
            }

            // Show the current status.
            updateStatusText(status);
        }
    }

    /**
     * Sets the bar to 0 and the time to 0:00. The total time and the saved cache progress are left
     * untouched.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Move the seekbar to the 0 position.
        if (seekBar != null)
            seekBar.setProgress(0);
        // Reset the time-current text.
        setCurrentTimeText("0:00");
    }

    /**
     * Redraws the seek bar from the service when the service is prepared on the displayed track,
     * otherwise from the cache's saved position. It then attaches a seek listener and sets the
     * play/pause buttons. Does nothing without both a seek bar and a service.
     */
    private void updateProgressUi() {
        // The seek bar is re-found on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Update the seekbar if it represents the current service track.
            boolean thisService = playlist != null &&
                                  playlist.isSamePlaylist(audioService.getPlaylist());
            boolean thisTrack = thisService &&
                                audioService.trackIndex == trackIndex;

            // Only a prepared service on this exact track can supply a duration and position; any
            // other case uses the saved cache position.
            if (audioService.isPrepared() && thisTrack) {
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Also update the total time from the duration.
                int duration = audioService.getDuration();
                // A duration of 0 or less shows 0:00 as the total.
                setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");

                // If playing, start the seekbar update timer.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                // Try to update the progress from the audio cache,
                // if either the service is not currently prepared for
                // playback, or our current item is not in the service.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                // Without a cache or an item the bar goes to 0, but the time text keeps its
                // previous value.
                if (audioCache != null && item != null) {
                    int seekPosition = audioCache.getProgress(item.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                    seekBar.setProgress(0);
            }

            // Ensure that the SeekBar responds to user-initiated seeking.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags act. The service seeks only when it plays the displayed track,
                // but the time text and saved progress update in every case, so the next playTrack
                // starts from the dragged point.
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean thisService = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean thisTrack = thisService && audioService.trackIndex == trackIndex;
                        // Seek to the newly-selected position,
                        // only if we are currently playing the selected track.
                        if (thisTrack)
                            audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormatter.format(progress));

                        // Preserve the last-playback position in the audio cache.
                        if (audioCache != null)
                            audioCache.setProgress(getCurrentTrackUrl(), progress);
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Show the Play / Pause controls depending on whether the service is playing / paused.
            updateControlButtons(audioService.isPlaying() && thisTrack);
        }
    }

	/**
	 * Starts the displayed track by local file, stream or download, depending on the item and
	 * playMode. Nothing happens when the index is not valid in the playlist.
	 */
	private void playTrack(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // If an audio service is connected, activate this playlist.
            if (audioService != null) {
                // The service gets this playlist with autoplay on before the PLAY intent, which
                // refers to the track only by its TRACK_INDEX within that playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                Intent serviceIntent;
                // Local files and assets play directly without consulting the cache for a stored
                // copy; the saved progress is still written when the cache is bound.
                if (item.isLocalFile() || item.isAsset()) {
                    // Play the item from local storage.
                    serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                               getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // SEEK_TO resumes from the seek bar's position, 0 when there is no bar, and
                    // the same value is stored as the cache progress.
                    int seekTo = getSeekPosition();
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                    // Set the progress to the current seek position.
                    if (audioCache != null)
                        audioCache.setProgress(item.uri, seekTo);
                    // Set the status.
                    updateStatusText(CacheStatus.PLAYING);

                    startAndBindAudio(serviceIntent);
                }
                else if (!item.isLiveStream() && item.isDownloadable()) {
                    // A downloadable remote item needs the bound cache; without it, only the
                    // unable-to-access-cache toast appears.
                    if (audioCache != null) {
                        // A stored copy is played no matter which play mode is set.
                        if (audioCache.hasLocalFile(item.uri)) {
                            // Play from device storage.
                            serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                                       getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            // The status reads STREAMING only when the service is already
                            // streaming this same URI; otherwise it reads PLAYING.
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                            // Set the progress to the current seek position.
                            audioCache.setProgress(item.uri, seekTo);
                            // Set the status.
                            updateStatusText(audioService != null &&
                                             isCurrentTrack(audioService.getCurrentItem().uri) &&
                                             audioService.isStreaming() ?
                                             CacheStatus.STREAMING :
                                             CacheStatus.PLAYING);

                            startAndBindAudio(serviceIntent);
                        }
                        else if (playMode == PlayMode.STREAM) {
                            // Stream the item from the internet.
                            serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                                       getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            // Here the status reads PLAYING only if the service is already playing
                            // this URI from a local file; otherwise it reads STREAMING.
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                            // Set the progress to the current seek position.
                            audioCache.setProgress(item.uri, seekTo);
                            // Set the status.
                            updateStatusText(audioService != null &&
                                             isCurrentTrack(audioService.getCurrentItem().uri) &&
                                             audioService.isPlayingLocalFile() ?
                                             CacheStatus.PLAYING :
                                             CacheStatus.STREAMING);

                            startAndBindAudio(serviceIntent);
                        }
                        else if (canDownload(item.uri)) {
                            // Download from the internet.
                            String uri = item.uri;
                            // In any other play mode, a download starts when canDownload allows
                            // it; live streams and items that are neither local nor downloadable
                            // reach none of these branches.
                            if (uri != null && uri.length() > 0) {
                                // A download needs external storage. A missing storage area or a
                                // download that does not start is reported by toast, and the
                                // position is saved to the cache before the attempt.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Set the progress to the current seek position.
                                    audioCache.setProgress(item.uri, getSeekPosition());
                                    if (!audioCache.startDownload(uri, true))
                                        Toast.makeText(Podcast24789_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                else
                                    Toast.makeText(Podcast24789_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else {
                        Toast.makeText(Podcast24789_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

	/**
	 * Pauses only the displayed track, and only while the service holds this playlist on that
	 * index.
	 */
	private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean thisService = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean thisTrack = thisService && audioService.trackIndex == trackIndex;
            // PAUSED is written to the cache before the PAUSE intent goes out, so the cache status
            // is already set when the service's state broadcast arrives.
            if (thisTrack) {
                // Change the cache status to paused
                // for the current player service track URL.
                if (audioCache != null)
                    audioCache.setStatus(getCurrentTrackUrl(), CacheStatus.PAUSED);

                // Pause the audio service.
                Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                                               getApplicationContext(), AudioService.class);
                startService(serviceIntent);
            }
        }
	}

    /**
     * Starts the service with the given intent, then binds if not yet connected. When already
     * bound, onServiceConnected will not run again, so the progress UI is refreshed here instead.
     */
    private void startAndBindAudio(Intent serviceIntent) {
        // Start the audio service.
        startService(serviceIntent);
        // Bind to the audio service if not yet connected.
        if (!serviceConnected) {
            bindRequested = true;
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        else
            updateProgressUi();
    }

}
