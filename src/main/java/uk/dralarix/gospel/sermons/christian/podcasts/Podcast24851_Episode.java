/*
 * Shows one episode from a playlist and drives its playback and offline download through two bound
 * services: an audio service that plays tracks and an audio cache service that keeps downloaded
 * files, saved positions and a status per file. onStart picks the playlist and track, binds both
 * services and registers three local broadcast receivers. onStop saves the cache, unbinds the
 * services and unregisters the receivers, so the service fields are non-null only between those
 * two calls. User actions become direct service calls when a service is bound, or started-service
 * intents when it is not. Results come back through the receivers, which update the status text,
 * seek bar, download bar and menu items only for events that match the shown track.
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

/** Shows a single podcast episode with playback and download controls. */
public class Podcast24851_Episode extends AndromoActivity {
    /**
     * When false, onPrepareOptionsMenu hides the download, cancel and delete options, and the
     * context menu leaves out its two download entries. Being static, the flag is shared by every
     * instance of this screen.
     */
    private static boolean downloadsEnabled = true;
    /**
     * A single static gate shared by all instances; shouldShowAds asks it with the fixed key
     * "none".
     */
    private static AdGate adGate = new AdGate();

    /**
     * Attached to the play button, and to the controls container while nothing is playing. A tap
     * plays in the mode last read from preferences in onStart and logs an analytics event.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            startPlayback(streamMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24851");
        }
    }

    /**
     * pausePlayback does nothing unless the audio service is on this playlist and on the shown
     * track, so a tap during another episode's playback is ignored.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            pausePlayback();
        }
    }

    /**
     * Receives cache service broadcasts while the activity is started. Each action branch ends in
     * a return, so only one branch runs per intent. Except for LOADED, which is matched by cache
     * file name, every branch acts only when the broadcast URI equals the shown track's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Comparing with the string literal first keeps a null action from throwing; it simply
            // matches no branch.
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // The two names are the shared cache and the per-podcast cache that the cache
                // connection and onStart select and merge, so a reload of either one can change
                // which menu items apply.
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast24851_cache.dat"))) {
                    updateMenuItems();
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // getCurrentUri returns "" when no track is loaded. The length check stops an
                // empty URI extra from matching that empty value.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    // The download is finished, so the progress bar is hidden before the menu
                    // switches from download or cancel to delete and the label changes to the
                    // downloaded state.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusState(CacheItem.CacheStatus.DOWNLOADED);
                    if (fromUri != null) {
                        if (audioCacheService != null) {
                            // The playlist field is copied into a local once, so the check and the
                            // use below both see the same reference.
                            final Playlist playlist = Podcast24851_Episode.this.playlist;
                            if (playlist != null) {
                                // A position of -1 stands for no audio service on this track. In that case
                                // only the status is written, and the stored progress stays as it
                                // is.
                                final int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                                // Example: if the service is 95000 into this track, the cache
                                // records DOWNLOADED together with position 95000, so the saved
                                // position matches the newly downloaded file.
                                if (position != -1) {
                                    audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    // The deleted message stays up for 4500 ms (Handler delays are in
                    // milliseconds). After that the runnable below replaces it with the current
                    // state.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The runnable reads the service state when it runs, not when it is
                        // posted, so it shows whatever happened during the delay. Either service
                        // may have been unbound by then, which is why both are null-checked
                        // inside.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheStatus.PAUSED);
                                    } else {
                                        // When the service is neither playing nor paused on
                                        // anything, the label falls back to the cache's own status
                                        // for the file, which after a deletion reflects the
                                        // removed download.
                                        if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast uses the activity as its context, so it is tied to this screen
                    // rather than to the receiver's context.
                    Toast.makeText(Podcast24851_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // A cancellation from the cache service only changes the label and menu. The
                // FileDownloader CANCELLED branch below also hides the progress bar.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    setStatusState(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    final String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE extra is formatted into the error_message string.
                    // A missing or empty one falls back to the generic ERROR status label.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other cache branches, this one reads the file URI from the FILE extra
                // rather than FROM_URI.
                final String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentUri())) {
                    final String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws IllegalArgumentException for a name that matches no
                        // constant, so the sender must put an exact CacheStatus constant name in
                        // the STATUS extra.
                        final CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        setStatusState(status);
                        updateMenuItems();
                    }
                }
                return;
            }
        }
    }

    /**
     * Receives playback broadcasts from the audio service: state changes, position ticks, track
     * changes and errors. Each kind updates only the parts of the screen that belong to it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                // A missing PLAYER_TYPE extra reads as 0, which fails the check below, so such a
                // broadcast resets the controls instead of being applied.
                final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                final Playlist p = playlist;
                // Check if the state belongs to this player and the current item is still the same.
                if ((playerType == 2) && (p != null) && (currentItem != null) && (p.getCurrentIndex() == currentTrack)
                        && currentItem.isSameAs(p.getCurrentItem())) {
                    // valueOf throws NullPointerException for a missing STATE extra and
                    // IllegalArgumentException for an unknown name, so the service must always
                    // send a valid PlaybackState name.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        // refreshPlaybackUi reloads the duration and position from the service
                        // and, because it is now playing, starts the one-second progressUpdater
                        // chain.
                        refreshPlaybackUi();
                        startBlinking();
                        // resolveCacheState prefers the cache's status for this file. PLAYING is
                        // shown only when the cache has no entry (NONE) or is unbound.
                        setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // Stopping the blinker on pause keeps the time label steady so it shows
                        // the paused position.
                        stopBlinking();
                        setStatusState(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // A stopped track returns the seek bar and time label to 0:00 and keeps
                        // the time label blinking.
                        resetProgress();
                        startBlinking();
                        setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(currentTrack);
                            if (item != null) {
                                // "Buffering" is shown only for a downloadable item with no local
                                // copy, meaning it will be streamed. When the cache is unbound, an
                                // item is treated as not stored locally.
                                if (item.isDownloadable() && (audioCacheService == null
                                        || !audioCacheService.hasLocalFile(item.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The go-to-current-track option may need to change once playback begins,
                    // because the service's track may now differ from the one shown.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // A state from another player or another track means this screen's episode is
                    // not the one playing, so its progress resets and the play button returns.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                final String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // isCurrentFile rejects null, empty and non-matching URIs, so position ticks for
                // other episodes never move this seek bar.
                if (isCurrentFile(fileUri)) {
                    // The position is in the same units the seek bar uses, so it is applied
                    // directly. A missing extra reads as 0.
                    final int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    if (audioCacheService != null) {
                        // Each tick is also saved in the cache, so restoreProgress can bring the
                        // seek bar back to this point when the track is shown again.
                        audioCacheService.setProgress(fileUri, position);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                final int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track only when the service is playing
                // this screen's playlist and the index differs from the shown track.
                if (isPlayingPlaylist() && trackIndex != currentTrack) {
                    loadTrack(trackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // A playback error only marks the status label, and only while the audio service
                // is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives byte-level download progress, cancellation and errors from the downloader, filtered
     * by the shown track's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    final long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    final long fileSize = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // With a known total size (greater than zero), both the text and the bar show
                    // progress. With an unknown size, only the byte count is shown.
                    if (fileSize > 0) {
                        final String progressMessage = TimeFormatter.formatProgress(context, progress, fileSize,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressMessage);

                        // The bar's max and progress are converted to the same progress units, so
                        // the bar hides once the received units reach the total. For example, 50
                        // of 100 units stays visible, and 100 of 100 hides it.
                        final int progressUnits = TimeFormatter.toProgressUnits(progress);
                        final int sizeUnits = TimeFormatter.toProgressUnits(fileSize);

                        // The bar is looked up lazily on first use and then reused from the field.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(sizeUnits);
                            downloadProgress.setProgress(progressUnits);
                            downloadProgress.setVisibility(progressUnits < sizeUnits ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // With no total size, the progress bar is left as it was and only the
                        // received-bytes text changes.
                        final String progressMessage = TimeFormatter.formatProgress(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressMessage);
                    }
                    // The cancel option shows only while the cache reports the file as
                    // downloading, so the menu is rechecked on each progress event.
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    setStatusState(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    final String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether banner ads may be shown is decided by the shared gate for this activity with the
        // key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity class names comes from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        // The base activity calls this to set the episode layout, which must contain the views
        // looked up by id in this class.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24851_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    public final void loadAds() {
        // The base class loads its ads first; then a banner is added into the content ad
        // container.
        super.loadAds();
        final LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, ll);
    }
// Fields

    private final Handler handler = new Handler();

    /**
     * -1 until onCreate looks up this activity's index. It is used in loadTrack to build the
     * analytics name.
     */
    int podcastId = -1;

    /**
     * Index of the shown track in the playlist, or -1 when none is loaded. onSaveInstanceState
     * saves it under "Track", and onCreate restores it.
     */
    private int currentTrack = -1;
    private boolean shareEnabled = true;

    /**
     * Replaced in onStart by the user's preferred play mode. startPlayback uses it to choose
     * between streaming and downloading for remote items.
     */
    private PlayMode streamMode = PlayMode.STREAM;

    /**
     * These view fields start null and are filled lazily by the methods that use them. onStop
     * clears statusText and seekBar, so they are looked up again after a restart.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;

    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * serviceConnected is true only between a successful audio bind and the unbind or disconnect.
     * audioBindPending stops a second bind from starting while one is still in progress.
     */
    private boolean serviceConnected;
    private boolean audioBindPending;
    /**
     * Set when the cache bind starts. onStop clears it together with cacheServiceBound, so the
     * next onStart binds again.
     */
    private boolean cacheBindPending;

    private AudioService audioService;
    /**
     * Set in the cache connection callback even if the binder's reference is null. Only
     * audioCacheService being non-null means the cache can be used.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Toggled on each blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * The last header colour passed to applyThemeColors that was not -1.
     */
    private int headerColor;
    /**
     * Tint for the play and pause icons and the colour of the status and time texts. applyColors
     * replaces it with a given colour or with the toolbar theme's text colour.
     */
    private int accentColor = 0xDFFFFFFF;

    /** Controls associated with playback */
    private View controlButtons;

    /**
     * Kept so updatePlayPauseButtons can show exactly one of the two, according to the playing
     * state.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;

    // Service and cache functionality fields
    private Playlist playlist;
    /**
     * Filled in onCreateOptionsMenu and null until the options menu exists. The update methods
     * check them for null and skip any that are missing.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Single listener instances, so updatePlayPauseButtons can switch the controls container
     * between them without allocating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();



    /**
     * Takes -1 to mean "use the toolbar theme's text colour". If the theme attribute does not
     * resolve, accentColor keeps its previous value. Any other colour is used as given.
     */
    private void applyColors(final int color) {
        int c = color;
        if (c == -1) {
            final int toolbarThemeAttr = ThemeUtils.resolveAttribute(this,
                    R.attr.toolbar_theme);
            Context toolbarTheme = null;
            if (toolbarThemeAttr != 0) {
                toolbarTheme = ThemeUtils
                        .getThemedContext(this, toolbarThemeAttr);
                c = ThemeUtils.getTextColor(toolbarTheme);
                accentColor = c;
            }
        } else {
            accentColor = c;
        }
        // SRC_IN replaces the icon's colours with the accent colour and keeps only the icon's
        // shape from its alpha.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * startService runs before the bind, so the service keeps running after this activity unbinds.
     * When already connected, the UI is refreshed at once instead of waiting for the connection
     * callback.
     */
    private void startPlaybackService(final Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            audioBindPending = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * findItem prevents a second copy of an entry, because onCreateContextMenu may add the same id
     * from more than one condition.
     */
    private static void addMenuItem(final ContextMenu menu, final int id, final int nameId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, nameId);
        }
    }

    /**
     * STOPPED and READY clear the label. Every other status shows its own label text.
     */
    private void setStatusState(final CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Picks how to start the shown track. Local files and assets play at once. A remote
     * downloadable item plays from the cache if it is stored there, streams in STREAM mode, or
     * otherwise starts a download. Live streams and items that cannot be downloaded do nothing
     * here.
     */
    private void startPlayback(final PlayMode mode) {
        // Nothing happens without a playlist or with an index outside it; currentTrack is -1
        // before any track loads.
        if ((playlist != null) && playlist.isValidIndex(currentTrack)) {
            if (audioService != null) {
                // The playlist is handed to the service before the PLAY intent, so that intent's
                // TRACK_INDEX refers to this screen's playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            final AudioItem item = playlist.getItem(currentTrack);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    // Start playback.
                    final Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // The seek bar position becomes the start offset. It is also saved as the
                    // cache progress, so a position the user chose before pressing play is kept.
                    final int seekProgress = getSeekProgress();
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekProgress);

                    // Update progress position in cache.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekProgress);
                    }
                    setStatusState(CacheItem.CacheStatus.PLAYING);
                    startPlaybackService(i);
                } else {
                    if (!item.isLiveStream() && item.isDownloadable()) {
                        if (audioCacheService != null) {
                            // A file already in the cache plays from local storage even in
                            // download mode.
                            if (audioCacheService.hasLocalFile(item.uri)) {
                                // Start playback.
                                final Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
                                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                final int seekProgress = getSeekProgress();
                                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekProgress);

                                // Update progress position in cache.
                                audioCacheService.setProgress(item.uri, seekProgress);
                                // STREAMING is shown only when the service is already on this file
                                // and streaming it. Otherwise PLAYING is shown.
                                setStatusState(
                                        (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                                                && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                startPlaybackService(i);
                            } else if (mode == PlayMode.STREAM) {
                                // Start streaming.
                                final Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
                                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                final int seekProgress = getSeekProgress();
                                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekProgress);

                                // Update progress position in cache.
                                audioCacheService.setProgress(item.uri, seekProgress);
                                setStatusState(
                                        (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                                                && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startPlaybackService(i);
                            } else {
                                // Download mode starts a download only when the cache does not
                                // already have this file queued, downloading, downloaded or
                                // playing. A repeated press therefore does not start a duplicate
                                // download.
                                if (canDownload(item.uri)) {
                                    final String url = item.uri;
                                    if ((url != null) && (url.length() > 0)) {
                                        // The download needs external storage. Without it the user
                                        // gets a toast and nothing else changes.
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            // Update progress position in cache.
                                            audioCacheService.setProgress(item.uri, getSeekProgress());

                                            if (!audioCacheService.startDownload(url, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            // Reached only for a remote downloadable item while the cache service
                            // is unbound, because every remote path above needs the cache.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Besides swapping which button is visible, it points the controls container's click handler
     * at pause while playing and at play otherwise, so tapping the container toggles playback.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlButtons == null) {
            controlButtons = findViewById(R.id.buttons);
        }
        if (controlButtons != null) {
            controlButtons.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False while the cache is unbound. Otherwise true for any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING. For example, NONE, CANCELLED and ERROR allow a new download.
     */
    private boolean canDownload(final String uri) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
        return (cacheStatus != CacheItem.CacheStatus.QUEUED)
                && (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
                && (cacheStatus != CacheItem.CacheStatus.DOWNLOADED)
                && (cacheStatus != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Does nothing if the index has no item. Otherwise it sets currentTrack first, because every
     * later step looks up the shown track through getCurrentUri. It then fills the text fields and
     * refreshes the status, progress, menus and playback controls in that order.
     */
    private void loadTrack(final int trackIndex) {
        final Playlist p = playlist;
        if (p != null) {
            AudioItem item = p.getItem(trackIndex);
            if (item != null) {
                currentTrack = trackIndex;

                String title = item.title;
                String description = item.description;
                String dateString = "";

                if ((item.date != null) && (item.date.length() > 0)) {
                    final Date date = DateParser.parse(item.date);
                    final Date now = new Date();
                    // A date the parser accepts is shown relative to now at minute resolution with
                    // abbreviated wording. A date it cannot parse is shown as the raw string.
                    if (date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = item.date;
                    }
                }

                final TextView titleText = (TextView) findViewById(R.id.title_text);
                final TextView trackText = (TextView) findViewById(R.id.track_text);
                final TextView dateText = (TextView) findViewById(R.id.date_text);
                final TextView descriptionText = (TextView) findViewById(R.id.description_text);
                final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistText = (TextView) findViewById(R.id.artist_text);

                String artistName = "";
                if (artistName.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                if (titleText != null) {
                    titleText.setText(title);
                }

                // The label is one-based. Example: index 0 in a 12-item playlist passes 1 and 12
                // to the x_of_y string.
                if ((currentTrack != -1) && (playlist != null)) {
                    final String trackString = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                if ((dateString != null) && (dateString.length() > 0)) {
                    if (dateText != null) {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }
                if (descriptionText != null) {
                    // A null description falls back to the no_description string so the field is
                    // never blank.
                    descriptionText.setText(description != null ? description : getString(R.string.no_description));
                }

                updateStatusFor(item.uri);
                // Without this, a progress bar left from another track's download would stay on
                // screen. It stays only when this track is itself downloading.
                if (getItemStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // item.duration is in seconds and the seek bar works in thousandths of that.
                // Example: 1800 is formatted with formatSeconds and sets a max of 1800000. A
                // duration of 0 or less leaves the previous max and label unchanged.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // The saved position is restored before syncPlaybackState. That method can then
                // override it with the live service position, or reset it to 0:00 if the service
                // is stopped.
                restoreProgress(item.uri);
                updateGotoTrackItem();
                updateMenuItems();
                syncPlaybackState();
                // The analytics name includes the activity name found from podcastId, and the
                // event carries the track title.
                final String analyticsName = "Podcast (" + AppUtils.getActivityName(this, podcastId) + ")";
                Analytics.logEvent(analyticsName, "Show Track", title);
            }
        }
    }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED file counts as not downloading here. updateMenuItems
     * uses this method for the cancel option.
     */
    private boolean isDownloading(final String uri) {
        if (audioCacheService == null) {
            return false;
        } else {
            return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
        }
    }

    /**
     * Used by the context menu and onPrepareOptionsMenu, so cancel is offered while a download is
     * still waiting in the queue.
     */
    private boolean isQueuedOrDownloading(final String uri) {
        if (audioCacheService == null) {
            return false;
        } else {
            final CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            return (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
        }
    }

    private boolean isCurrentFile(final String fileUri) {
        // The length check matters because getCurrentUri returns "" with no track loaded. Without
        // it, an empty URI extra would count as the current file.
        return (fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentUri());
    }

    /**
     * Returns NONE while the cache is unbound, so loadTrack then hides the download bar.
     */
    private CacheItem.CacheStatus getItemStatus(final String url) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(url);
        } else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * Writes free text such as progress, error or buffering messages, unlike setStatusState, which
     * writes a status label.
     */
    private void setStatusMessage(final String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Does nothing while the cache is unbound. The cache connection calls it again once binding
     * completes.
     */
    private void updateStatusFor(final String uri) {
        if (audioCacheService != null) {
            setStatusState(audioCacheService.getStatus(uri));
        }
    }

    /**
     * A stored progress of zero or less resets the seek bar to the start.
     */
    private void restoreProgress(final String uri) {
        // While the cache is unbound nothing changes. A positive stored position moves the seek
        // bar and time label there only if the seek bar exists.
        if (audioCacheService != null) {
            final int progress = audioCacheService.getProgress(uri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else {
                resetProgress();
            }
        }
    }

    private void setTotalTimeText(final String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void setCurrentTimeText(final String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Looks the seek bar up only when the field is null. onStop clears it, so it is looked up
     * again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service is bound and holds this screen's playlist, whatever track it is on.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrack() {
        // Compares with the playlist's own current index, not the service's track index. After the
        // cache-service adoption in onServiceConnected, both can refer to the same playlist
        // object.
        return (playlist != null) && (playlist.getCurrentIndex() == currentTrack);
    }

    private boolean isPlayingCurrentTrack() {
        // The strictest check: the service is bound, on this playlist, and on the shown track.
        // Pause, rewind and the context menu's pause and stop entries depend on it.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.trackIndex == currentTrack);
    }

    /**
     * Does nothing unless the service is on this playlist and track, so pausing never affects
     * another episode.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == currentTrack) {
                // Mark the item as paused in the cache.
                if (audioCacheService != null) {
                    // PAUSED is written to the cache before the PAUSE intent is sent, so the cache
                    // status is already set when the service's state broadcast arrives.
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
                }
                final Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(i);
            }
        }
    }

    /**
     * 0 when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Returns "" rather than null when there is no playlist or item, so callers can call equals
     * and length on the result without a null check.
     */
    private String getCurrentUri() {
        final Playlist p = playlist;
        if (p != null) {
            final AudioItem item = p.getItem(currentTrack);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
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
     * The visibility is changed, and the menu invalidated, only when it actually differs, which
     * avoids needless menu rebuilds on every state broadcast.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentItem != null) {
            final boolean wasVisible = gotoCurrentItem.isVisible();
            // Example: shown track 2 while the service plays track 5 of this playlist makes the
            // item visible. Shown track 5 hides it.
            final boolean isVisible = (audioService != null)
                    && (currentTrack != -1)
                    && isPlayingPlaylist()
                    && !isCurrentTrack();
            if (wasVisible != isVisible) {
                gotoCurrentItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete options from the cache state. The menu is
     * invalidated only if at least one visibility changed. With the cache unbound or no playlist,
     * all three are hidden.
     */
    private void updateMenuItems() {
        boolean updated = false;

        if ((audioCacheService != null) && (playlist != null)) {
            final String uri = getCurrentUri();

            final AudioItem item = playlist.getItem(currentTrack);
            // "Downloadable" here means the item supports downloading and has no local copy yet.
            // Delete uses the opposite local-copy test.
            final boolean downloadable = (item != null) && item.isDownloadable() && !audioCacheService.hasLocalFile(uri);

            if (downloadItem != null) {
                final boolean wasVisible = downloadItem.isVisible();
                final boolean isVisible = downloadable && canDownload(uri);
                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    updated = true;
                }
            }

            if (cancelDownloadItem != null) {
                final boolean wasVisible = cancelDownloadItem.isVisible();
                // This checks only DOWNLOADING, while onPrepareOptionsMenu also counts QUEUED. A
                // later menu rebuild can therefore show cancel for a queued file that this method
                // hid.
                final boolean isVisible = downloadable && isDownloading(uri);
                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    updated = true;
                }
            }

            if (deleteItem != null) {
                final boolean wasVisible = deleteItem.isVisible();
                final boolean isVisible = (item != null) && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUri());
                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    updated = true;
                }
            }
        } else {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updated = true;
            }

            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updated = true;
            }

            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updated = true;
            }
        }

        if (updated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies the service's current state to the controls in the same way as the STATE_CHANGED
     * broadcast. It reads the state directly from the service and does not check which track the
     * service owns.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            final AudioService.PlaybackState state = audioService.getState();

            if (state == AudioService.PlaybackState.Playing) {
                refreshPlaybackUi();
                startBlinking();
                setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                setStatusState(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();

                if (playlist != null) {
                    final AudioItem item = playlist.getItem(currentTrack);
                    if (item != null) {
                        if (item.isDownloadable() && (audioCacheService == null
                                || !audioCacheService.hasLocalFile(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Besides zeroing the seek bar, it writes "0:00" to the time label even when no seek bar is
     * found.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks up the seek bar again rather than trusting the field. It needs both the seek
     * bar and the service; without either it does nothing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean correctTrack = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == currentTrack);
            // Live values are used only when the service is prepared and on this playlist and
            // track. Otherwise the seek bar shows the position saved in the cache.
            if (audioService.isPrepared() && correctTrack) {
                // If playback is ready and service is playing correct track open and configure seek bar.
                seekBar.setMax(audioService.getDuration());
                final int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                final int duration = audioService.getDuration();

                setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the one-second progressUpdater chain, which reposts itself only while
                    // the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item;
                if (playlist != null) {
                    item = playlist.getItem(currentTrack);
                } else {
                    item = null;
                }

                // Without the cache or an item, the bar goes to zero but the time label is left as
                // it was.
                if (audioCacheService != null && item != null) {
                    final int progress = audioCacheService.getProgress(item.uri);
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

            // Only user drags act. The service seeks only when it is on this track, but the cache
            // progress is saved either way. Because startPlayback reads the seek bar, a later play
            // starts from the dragged point.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        final boolean done = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == currentTrack);
                        if (done) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });

            // Shows pause only when the service is playing the shown track, so playback of another
            // episode leaves the play button visible.
            updatePlayPauseButtons(audioService.isPlaying() && correctTrack);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Does nothing until setCurrentTimeText has looked up the time label. The label is made
     * visible again when blinking starts, since the blinker may have left it hidden.
     */
    private void startBlinking() {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the cache's status unless it is NONE or the cache is unbound, in which case the
     * fallback is used. Example: a downloaded file that is playing shows DOWNLOADED, not PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(final String uri,
                                                    final CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return fallback;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // If the binder's reference yields no service, the connection is left unmarked and
            // nothing else runs.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }

            serviceConnected = true;

            // Now that the service is connected, refresh the playback controls.
            refreshPlaybackUi();

            // With a playlist already loaded there are three cases. If the service has no playlist
            // or an empty one, it gets this one. If the service holds the same playlist, its
            // instance is adopted so the index and state are shared. If it holds a different
            // playlist, that is replaced only when it is not preparing, playing or paused.
            if (playlist != null) {
                final Playlist p = audioService.getPlaylist();
                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                } else {
                    // This keeps an active session of another playlist from being taken over just
                    // because this screen was opened.
                    if ((p.playbackState != AudioService.PlaybackState.Preparing) &&
                            (p.playbackState != AudioService.PlaybackState.Playing) &&
                            (p.playbackState != AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                supportInvalidateOptionsMenu();
                // When the service is paused on the shown item, blinking stops so the paused time
                // stays visible.
                if ((audioService != null) && (playlist.getCurrentIndex() == currentTrack)) {
                    // Playback of this track is paused - stop blinking the time display.
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        final AudioItem item = playlist.getCurrentItem();
                        if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // Get the playlist from the service.
                final Playlist p = audioService.getPlaylist();
                // With no local playlist, the service's playlist is adopted only if it is
                // non-empty, belongs to player type 2 and names this activity, either as its class
                // or as a part of the class name. Its current track is then loaded.
                if ((p != null) && (p.size() > 0) && (audioService.getPlayerType() == 2)) {
                    final String className = getClass().getName();
                    if (className.equals(p.activityClassName) || className.contains(p.ownerName)) {
                        playlist = p;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Runs when the service is lost unexpectedly, not on a normal unbind. Clearing the
            // reference stops the update methods from calling into a dead service.
            serviceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // The shared cache is selected first, then the per-podcast cache file is merged
                // into it. onStart repeats this when the cache is already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24851_cache.dat");

                if (playlist != null) {
                    final AudioItem item = playlist.getItem(currentTrack);
                    if (item != null) {
                        // Status and menus are refreshed now, because loadTrack may have run
                        // before the cache was bound.
                        updateStatusFor(item.uri);
                        boolean playing = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (audioService.trackIndex == currentTrack);
                        // The stored progress is restored only when the service is not playing
                        // this track; otherwise refreshPlaybackUi shows the live position.
                        if (!playing) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick alternates the current-time label between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain ends once the service is neither playing nor paused. A paused service gets
            // one last update and is not reposted.
            if ((seekBar != null) && (audioService != null)
                    && (audioService.isPlaying() || audioService.isPaused())) {
                final boolean initialized = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == currentTrack);
                if (initialized) {
                    final int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Reposting every 1000 ms while playing moves the seek bar forward between the
                    // service's position broadcasts.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected final void applyThemeColors(final int headerColor, int textColor) {
        // A header colour of -1 leaves both panel backgrounds unchanged. The text colour always
        // goes to applyColors, where -1 means the theme default.
        if (headerColor != -1) {
            this.headerColor = headerColor;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(this.headerColor);
            }
            panel = (LinearLayout) findViewById(R.id.episode_header);
            if (panel != null) {
                panel.setBackgroundColor(this.headerColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles long-press menu choices by id. Cases that break out of the switch fall through to
     * the shared "Play" analytics event; the others return without logging it. Download, delete
     * and download-and-play send a started-service intent when the cache is unbound.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        switch (id) {

            case 11: // download and play
                // Only when a playlist and episode exist does this case break and log the play
                // event. Otherwise it returns true having done nothing.
                if (playlist != null) {
                    final AudioItem episode = playlist.getItem(currentTrack);
                    if (episode != null) {
                        final int requestCode = RequestCodes.next();
                        // The pending intent built with a request code from RequestCodes.next() is
                        // what the cache service runs to start playback once the download
                        // finishes.
                        final PendingIntent playIntent = Podcast24851.createPlayPendingIntent(this, playlist, currentTrack,
                                episode.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, playIntent);
                        } else {
                            final Intent download = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            startService(download);
                        }
                        break;
                    }
                }
                return true;

            case 12: // download
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    final Intent download = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(download);
                }
                return true;

            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case 14: // stream
                startPlayback(PlayMode.STREAM);
                break;

            case 15: // play
                startPlayback(streamMode);
                break;

            case 16: // pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            case 17: // stop
                if (isPlayingPlaylist()) {
                    final Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;

            case 18: // rewind
                // Rewinding seeks the service to 0 and clears the saved progress of the playlist's
                // current item. The seek bar resets only if the service is on the shown track.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    // Set progress in cache to zero.
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            final AudioItem current = playlist.getCurrentItem();
                            if (current != null) {
                                audioCacheService.setProgress(current.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            case 19: // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    final Intent delete = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    delete.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(delete);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24851");
        return true;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The controls layout is inflated into its stub, the play, pause and container views are
        // registered so a long press opens the context menu, the track is chosen from saved state
        // or the intent, and then ads, the volume stream and default colours are set.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24851_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated view keep the id from its own layout instead of taking an id
            // from the stub.
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();
            // If inflation returns no view, the stub is hidden rather than left in the layout.
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (controlButtons == null) {
            controlButtons = findViewById(R.id.buttons);
        }
        if (controlButtons != null) {
            registerForContextMenu(controlButtons);
        }

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24851");
        }
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing, so a bundle without "Track"
            // restores track 0.
            currentTrack = savedInstanceState.getInt("Track");
            if ((playlist != null) && (currentTrack != -1)) {
                loadTrack(currentTrack);
            }
        }

        if ((playlist != null) && (currentTrack == -1)) {
            final Intent intent = getIntent();
            if (intent != null) {
                final int i = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24851_PlaylistManager.getCurrentPlaylist();
                loadTrack(i);
            }
        }

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, ll);

        // While this screen is in front, the volume keys adjust the music stream even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the default theme colours.
        applyColors(-1);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        // Entries depend on the cache and playback state. A downloadable episode with no local
        // copy gets download, cancel and stream choices; any other episode gets play. Pause, stop,
        // rewind and delete are added when their conditions hold. With the cache unbound or no
        // playlist, only the header is set.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentUri())) {
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;
                if (audioCacheService != null) {
                    final CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentUri());
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    canStream = (status != CacheItem.CacheStatus.STREAMING)
                            && (status != CacheItem.CacheStatus.DOWNLOADING)
                            && (status != CacheItem.CacheStatus.DOWNLOADED)
                            && (status != CacheItem.CacheStatus.PLAYING)
                            && (status != CacheItem.CacheStatus.PAUSED);
                }

                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isPlayingCurrentTrack runs first and is true only with a bound service, so the
                // isPlaying call after it never runs on a null service.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Short-circuit evaluation keeps this null-safe: when isPlayingCurrentTrack is
                // false, the right side is not evaluated.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only when the seek bar has moved past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.hasLocalFile(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The menu item references are captured here so updateMenuItems and updateGotoTrackItem
        // can change their visibility later without another lookup.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled, the share item is pinned to the action bar with its icon.
        // Otherwise it is removed from the menu.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops the blinker before the activity is torn down, so it does not keep running for a
        // destroyed screen.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            // setIntent makes the new intent the one later returned by getIntent, which onStart
            // reads for TRACK_INDEX.
            setIntent(intent);

            // The manager's current playlist replaces the field only when it exists, and a track
            // loads only if the intent names one.
            final Playlist p = Podcast24851_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
            }

            int i = intent.getIntExtra("TRACK_INDEX", -1);
            if (i != -1) {
                loadTrack(i);
            }
        }
    }

    /**
     * Options-menu actions mostly mirror the context menu. Download and delete go to the bound
     * cache service or to a started-service intent, while stop and rewind act only while the
     * service plays this playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;
        int id = item.getItemId();
        switch (id) {

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    final int track = playlist.getCurrentIndex();
                    // The playlist's current index of -1 means nothing is current, so the user
                    // gets a toast instead of a track change.
                    if (track != -1) {
                        loadTrack(track);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.stop:
                if (isPlayingPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    // Set progress in cache to zero.
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            final AudioItem currentTrackItem = playlist.getCurrentItem();
                            if (currentTrackItem != null) {
                                audioCacheService.setProgress(currentTrackItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.share:
                // The share text starts as the activity title and is replaced by the track text
                // when a playlist exists.
                String message = getTitle().toString();
                if (playlist != null) {
                    String itemText = "";
                    final AudioItem trackItem = playlist.getItem(currentTrack);
                    if (trackItem != null) {
                        String text = trackItem.title;
                        String artist = trackItem.artist;
                        String album = trackItem.album;
                        String date = trackItem.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);
                        String info;
                        // Example: title "Ep", artist "A", album "B" and a parseable date give "Ep
                        // (A, B, <formatted date>) " followed by the URI. With only an album it is
                        // "Ep (B, <formatted date>) ".
                        if (hasArtist || hasAlbum || hasDate) {
                            text += " (";
                            if (hasArtist) {
                                text += artist;
                                if (hasAlbum) {
                                    text += ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        info = DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                        text += ", " + info;
                                    }
                                }
                            } else if (hasAlbum) {
                                text += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        info = DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                        text += ", " + info;
                                    }
                                }
                            } else if (hasDate) {
                                final Date d = DateParser.parse(date);
                                if (d != null) {
                                    info = DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                    text += info;
                                }
                            }
                            text += ")";
                        }
                        text += " ";
                        itemText = text + trackItem.uri;
                    }
                    message = itemText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built message is formatted into the listening_to string and sent as plain
                // text through the system share chooser.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,
                        message));
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Only enable goto-current if playing same playlist with valid track.
        if (gotoCurrentItem != null) {
            if ((playlist != null) && (audioService != null)) {
                final boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());
                final int state = playlist.getCurrentIndex();
                // Example: the service on this playlist at index 5 while track 2 is shown makes
                // go-to visible. At index 2, or -1, it is hidden.
                gotoCurrentItem.setVisible(visible && (state != -1) && (state != currentTrack));
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // With downloads disabled, all three download-related items are hidden whatever the cache
        // state.
        if (downloadsEnabled) {
            if ((audioCacheService != null) && (playlist != null)) {
                final AudioItem item = playlist.getItem(currentTrack);
                final String uri = getCurrentUri();
                final boolean downloadable = (item != null) && item.isDownloadable() && !audioCacheService.hasLocalFile(uri);

                if (downloadItem != null) {
                    downloadItem.setVisible(downloadable && canDownload(uri));
                }

                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
                }

                if (deleteItem != null) {
                    deleteItem.setVisible((item != null) && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUri()));
                }
            } else {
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
        } else {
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

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so onCreate can restore the shown track after the activity is recreated.
        outState.putInt("Track", currentTrack);
    }

    @Override
    public void onStart() {
        // Order matters. The playlist and track are chosen first, then the play mode is read, the
        // services are bound, the receivers are registered, and finally the UI is refreshed.
        // Cache-dependent parts of loadTrack do nothing until the cache connection completes and
        // repeats them.
        super.onStart();

        if (playlist == null) {
            // A playlist is fetched from the manager only when none is held, so a playlist adopted
            // from the service is kept.
            playlist = Podcast24851_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (currentTrack != -1) {
                loadTrack(currentTrack);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int i = intent.getIntExtra("TRACK_INDEX", -1);
                    if (i != -1) {
                        loadTrack(i);
                    }
                }
            }
        }

        // Read on every start, so a preference change made on the preferences screen applies on
        // return.
        streamMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, with a START action and player type 2.
        // BIND_AUTO_CREATE creates it if needed; startPlaybackService starts it explicitly when
        // playback begins.
        if (!serviceConnected) {
            if (!audioBindPending) {
                audioBindPending = true;
                // Create the AudioService if necessary and connect to it
                final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }

        if (!cacheServiceBound) {
            if (!cacheBindPending) {
                cacheBindPending = true;
                // Start the AudioCacheService and connect to it
                final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                        getApplicationContext(), AudioCacheService.class);
                startService(intent);
                // The cache service is both started and bound, so it outlives this binding.
                // BIND_IMPORTANT asks the system to treat it as important to this activity while
                // bound.
                bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
            }
        } else if (audioCacheService != null) {
            // Already bound: the shared cache is selected and the per-podcast file is merged
            // again, as after a fresh bind.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24851_cache.dat");
        }

        // Create and register Broadcast Receivers.
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters it and clears the field, so each start and stop pair registers it
            // exactly once.
            final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            // Registration goes through LocalBroadcastManager, so these receivers get only
            // broadcasts sent inside this app's process.
            final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Refreshes the controls with whatever service is bound now. Before the audio connection
        // completes, this does nothing, and the connection callback refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is asked to save before unbinding, while the service reference is still set.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Disconnect from the Audio Service
        if (serviceConnected) {
            // Clearing the pending flags along with the bound flags lets the next onStart bind
            // again from the start.
            unbindService(audioConnection);
            serviceConnected = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        // Make sure there are no memory leaks by unregistering broadcast receivers
        if (audioServiceReceiver != null) {
            // Receivers are unregistered on stop, so no broadcast reaches this screen while it is
            // not visible; onStart registers them again.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached views are cleared so the next start looks them up again.
        statusText = null;
        seekBar = null;
    }
}
