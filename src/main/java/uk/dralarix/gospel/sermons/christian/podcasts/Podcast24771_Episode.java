/*
 * Drives the screen for one podcast episode: it shows the episode's details, mirrors playback
 * state from AudioService and download state from AudioCacheService, and turns button, seek bar
 * and menu actions into calls or intents to those services. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the cache and undoes all of that.
 * showTrack sets trackIndex and refreshes the views. Most checks compare trackIndex and the
 * playlist with the service's to decide whether a broadcast or control applies to the shown
 * episode. Playback position is kept per URI in the cache so it can be resumed.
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
 * Podcast Episode view/controller activity.
 *
 * Shows the details of a single episode plus playback controls and
 * mediates between the UI and the background AudioService + AudioCacheService.
 */
public class Podcast24771_Episode
    extends AndromoActivity {

    // --- Configuration flags / ids ---
    private boolean showShareItem = true;
    // Toggle this to enable/disable download & cache features
    private static boolean downloadsEnabled = true;

    /**
     * Static, so one gate is shared by every instance of this screen; shouldShowAds asks it
     * whether ads may show.
     */
    private static AdGate adGate = new AdGate();

    // --- Services / receivers ---
    private AudioService audioService;
    /**
     * True between the AudioService connection callback and onStop or a disconnect. onStart checks
     * it together with audioBindPending so that only one bind request is made.
     */
    private boolean audioConnected = false;
    /**
     * Set in the cache connection callback even when the service reference turns out null; onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound = false;

    // Set while a bind request is outstanding so that it is not repeated
    private boolean cacheBindPending = false;
    /**
     * Cleared only in onStop, together with audioConnected. A bind started in onStart or
     * startAudioService therefore blocks further binds from onStart until then.
     */
    private boolean audioBindPending = false;

    /**
     * Null until the cache connection arrives and again after onStop. Every cache-dependent step
     * checks it, and several menu actions send an intent to the service instead when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered in onStart only when null, and are
     * unregistered and nulled in onStop, so each is registered at most once while the screen is
     * visible.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    // --- State / model ---
    private Playlist playlist;
    /**
     * Decides in playTrack whether an uncached remote item streams or downloads. It is reloaded
     * from PodcastPreferences in every onStart, so a preference change applies when the user
     * returns.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Index of the shown episode in playlist; -1 means none. It changes only in showTrack, and
     * only when the index has an item, and onCreate restores it from the saved "Track" value.
     */
    private int trackIndex = -1;
    /**
     * Looked up once from the activity name and used only to name the analytics event in
     * showTrack.
     */
    int podcastId = -1;
    /**
     * Stored by applyThemeColors only when a colour other than -1 is passed.
     */
    private int headerColor;
    /**
     * Default tint, kept when the toolbar theme resolves to no resource; applyAccentColor
     * overwrites it otherwise.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Single listener instances, so updatePlayPauseButtons can swap them on buttonsView without
     * allocating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // --- Threading + UI state ---
    private final Handler handler = new Handler();
    /**
     * Flipped by each tick of blinkController. It starts false, so the first tick hides the time
     * text and the second shows it again.
     */
    private boolean blinkVisible;

    // --- UI broadcasting ---
    private LocalBroadcastManager broadcastManager;

    /**
     * These items are null until onCreateOptionsMenu runs. All visibility code checks for null, so
     * updates made before the menu exists are skipped, and onPrepareOptionsMenu recomputes them
     * later.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // --- Views ---
    private ProgressBar downloadProgress;
    /**
     * Cached view lookups, filled lazily by the helpers below. onStop sets seekBar and statusText
     * to null, so code must use getSeekBar or look the view up again rather than assume it is set.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * ServiceConnection for the AudioService.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries a reference to the service. If that yields null, the connection
            // is left unused and audioConnected stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            if (audioService == null) {
                return;
            }

            audioConnected = true;

            // Runs before the playlist hand-off so the seek bar and buttons reflect the service at
            // once; it returns early if the seek bar is missing.
            refreshPlaybackUi();

            // Sync to existing service playlist ONLY if compatible
            if (playlist != null) {
                // With a playlist already shown, this decides whether the screen adopts the
                // service's playlist, replaces it, or leaves it alone.
                final Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopting the service's instance makes later getCurrentIndex calls read the
                    // same object the service advances.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist — adopt service instance
                        playlist = servicePlaylist;
                    } else {
                        // If a different playlist is preparing/playing/paused, do NOT override it.
                        // Only (re)publish if the service is idle/errored/stopped.
                        if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                            (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                            (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {

                            // Replacing an idle, stopped or errored playlist lets the next play
                            // command act on this podcast. playerType 2 is the value the receiver
                            // and other checks treat as the podcast player.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2; // Podcast type
                        }
                    }
                } else {
                    // Service has no playlist — publish ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2; // Podcast type
                }

                // Rebuilds the options menu so onPrepareOptionsMenu can now use audioService to
                // decide the go-to-track item.
                supportInvalidateOptionsMenu();

                /*
                 * If playback of the track shown here is paused, make the time blink.
                 */
                if ((audioService != null)
                    && (playlist.getCurrentIndex() == trackIndex)
                    && (audioService.state == AudioService.PlaybackState.Paused)) {

                    // Blinking starts only when the service's current item matches the playlist
                    // item at the shown index, not merely the same index. A paused different
                    // episode therefore does not blink here.
                    final AudioItem item = playlist.getCurrentItem();
                    if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
                        startTimeBlink();
                    }
                }

            } else {
                /*
                 * If audio of this podcast is already in progress then we connect to it
                 * instead of making our own.
                 */
                final Playlist servicePlaylist = audioService.getPlaylist();

                // Without a playlist of its own, the screen attaches to one already loaded in the
                // service. This happens only for the podcast player type, and only when the
                // playlist records this screen's class name or an owner name contained in it;
                // otherwise the screen stays empty.
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) &&
                    (audioService.getPlayerType() == 2)) {

                    final String screenClassName = Podcast24771_Episode.this.getClass().getName();

                    if (screenClassName.equals(servicePlaylist.activityClassName) || screenClassName.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        // showTrack sets trackIndex to the service's current track and refreshes
                        // every view for it.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Clearing the reference makes every audioService check treat playback as unavailable
            // until the next connection.
            audioConnected = false;
            audioService = null;
        }
    };

    /**
     * ServiceConnection for the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // As with the audio service, the binder holds the service reference, which may be
            // null.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            if (audioCacheService != null) {
                // Selects the shared cache file and merges this podcast's saved entries into it,
                // so statuses and progress for these episodes are available to the lookups below.
                // onStart repeats this when the screen is already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24771_cache.dat");

                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        // Once the cache is available, the shown episode's stored status, progress
                        // and menu items can be filled in; before this they were skipped because
                        // audioCacheService was null.
                        updateStatusFor(item.uri);

                        // Restore saved progress unless this track is the one being played
                        final boolean onCurrentPlayingTrack =
                            (audioService != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && (audioService.trackIndex == trackIndex);

                        // For the track the service is on, refreshPlaybackUi shows the live
                        // position instead, so restoring the saved one would make the bar jump
                        // back.
                        if (!onCurrentPlayingTrack) {
                            updateProgressFor(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Receives broadcasts when AudioService's state changes and update the UI.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // The state applies only when the service is the podcast player, the broadcast
                // carries an item, and the playlist's current index and item both match the shown
                // episode. Otherwise the screen shows itself as not playing, for example when
                // another episode or player type starts.
                if ((playerType != 2)
                    || (playlist == null)
                    || (item == null)
                    || (playlist.getCurrentIndex() != trackIndex)
                    || !item.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    return;
                }

                // valueOf needs the extra to be the exact name of a PlaybackState constant; any
                // other value, including a missing one, throws.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);
                if (newState == AudioService.PlaybackState.Playing) {
                    // Refreshes the bar and reposts the once-per-second progressUpdater, which
                    // stops reposting itself when playback is no longer playing.
                    refreshPlaybackUi();
                    stopTimeBlink();
                    // Prefer a status stored in the cache over PLAYING
                    setStatusText(cacheStatusOr(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                    // Playing may have moved the service onto this track, so the go-to-track item
                    // is checked again.
                    updateGotoTrackItem();
                } else if (newState == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                    // Pause shows PAUSED directly rather than a cached status, and the blinking
                    // time marks the held position.
                    setStatusText(CacheItem.CacheStatus.PAUSED);
                } else if (newState == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    stopTimeBlink();
                    // Prefer a status stored in the cache over STOPPED
                    setStatusText(cacheStatusOr(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                } else if (newState == AudioService.PlaybackState.Preparing) {
                    stopTimeBlink();
                    // Only show "Buffering" for a remote item without a local file.
                    if (playlist != null) {
                        // For a local, asset or already downloaded item the status is left as it
                        // was, since no network buffering takes place.
                        final AudioItem current = playlist.getItem(trackIndex);
                        if (current != null
                                && current.isRemote()
                                && (audioCacheService == null || !audioCacheService.hasLocalFile(current.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                final String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                // Position broadcasts for other episodes are ignored; isCurrentTrack rejects null
                // or empty URIs.
                if (isCurrentTrack(uri)) {
                    final int seekPosition = intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                    if (audioCacheService != null) {
                        // Persisting each reported position keeps the resume point current, so
                        // reopening the episode later restores it through updateProgressFor.
                        audioCacheService.setProgress(uri, seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now playing text.
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                final int newIndex = intent.getIntExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                // Follows the service to its new track only when it is playing this screen's
                // playlist, so a different podcast's track change never moves this screen.
                if (newIndex != trackIndex && isPlayingThisPodcast()) {
                    showTrack(newIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // The error label is shown only while connected to the audio service.
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives broadcasts when AudioCacheService's state changes.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                /*
                 * Only react to our own podcast's cache files.
                 */
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // Cache files are matched by name against the two files this screen selects and
                // merges, so loads of other caches do not touch the menu.
                if ((filename != null)
                    && (filename.equals("audio_cache.dat") || filename.equals("Podcast24771_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                /*
                 * Just a sanity check to ensure this message applies to the episode we're looking at.
                 */
                if ((fromUri != null)
                    && (fromUri.length() > 0)
                    && fromUri.equals(getCurrentUri())) {

                    // A download has begun for the shown episode, which changes whether Download,
                    // Cancel and Delete should be visible.
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                /*
                 * Just a sanity check to ensure this message applies to the episode we're looking at.
                 */
                if ((fromUri != null)
                    && (fromUri.length() > 0)
                    && fromUri.equals(getCurrentUri())) {

                    // The file is complete, so the progress bar is hidden. updateMenuItems then
                    // swaps Download for Delete, because the item now has a local file.
                    hideDownloadProgress();
                    updateMenuItems();

                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    // Record the DOWNLOADED status, with the playback position if known.
                    if ((audioCacheService != null) && (playlist != null)) {
                        // -1 means no live position is available because the audio service is not
                        // on this track. In that case only the status is recorded.
                        final int seekPosition;

                        // Only the service's live position is recorded here. If the service is on
                        // another track or unbound, setStatus is used and the previously stored
                        // progress is left untouched.
                        if (isPlayingCurrentTrack()) {
                            seekPosition = audioService.getPosition();
                        } else {
                            seekPosition = -1;
                        }

                        if (seekPosition != -1) {
                            audioCacheService.setProgressWithStatus(fromUri,
                                seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                /*
                 * Just a sanity check to ensure this message applies to the episode we're looking at.
                 */
                if ((fromUri != null)
                    && (fromUri.length() > 0)
                    && fromUri.equals(getCurrentUri())) {

                    // Transient message then restore status
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted notice stays for 4500 ms. The status is then recomputed: the
                    // service's playing or paused state wins, and otherwise the cache's status for
                    // the episode is used.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // By the time this runs both services may have been released. Then
                                // only updateMenuItems runs, and it hides the download items.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast appears at once, alongside the transient status text.
                    Toast.makeText(Podcast24771_Episode.this,
                        context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                /*
                 * Just a sanity check to ensure this message applies to the episode we're looking at.
                 */
                if ((fromUri != null)
                    && (fromUri.length() > 0)
                    && fromUri.equals(getCurrentUri())) {

                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                /*
                 * Just a sanity check to ensure this message applies to the episode we're looking at.
                 */
                if ((fromUri != null)
                    && (fromUri.length() > 0)
                    && fromUri.equals(getCurrentUri())) {

                    // Prefer an explicit message if provided.
                    final String msg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A non-empty message from the service is shown inside the error_message
                    // string; otherwise the generic ERROR label is used.
                    if ((msg != null) && (msg.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, msg));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                if ((uri != null)
                    && (uri.length() > 0)
                    && uri.equals(getCurrentUri())) {

                    final String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusStr != null) {
                        // The status extra must name a CacheItem.CacheStatus constant exactly, or
                        // valueOf throws; a missing extra is skipped by the null check above.
                        final CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                        setStatusText(status);
                        // Also update the menu in case availability changed
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts when FileDownloaderService's state changes.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                /*
                 * Just a sanity check to ensure this message applies to the episode we're looking at.
                 */
                if ((fromUri != null)
                    && (fromUri.length() > 0)
                    && fromUri.equals(getCurrentUri())) {

                    final long progressBytes = intent.getLongExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // A positive total means the size is known, so the text shows both amounts and
                    // the bar gets a range. With a total of 0 or less, only the bytes received so
                    // far are shown and the bar is left as it is.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                            context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts go through the same conversion, so the bar's progress
                        // and max stay in the same units.
                        final int progress = TimeFormatter.toProgressUnits(progressBytes);
                        final int total = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches the total, for example
                            // after the last chunk of the file arrives.
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes,
                            context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                /*
                 * Just a sanity check to ensure this message applies to the episode we're looking at.
                 */
                if ((fromUri != null)
                    && (fromUri.length() > 0)
                    && fromUri.equals(getCurrentUri())) {

                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                /*
                 * Just a sanity check to ensure this message applies to the episode we're looking at.
                 */
                if ((fromUri != null)
                    && (fromUri.length() > 0)
                    && fromUri.equals(getCurrentUri())) {

                    final String msg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if ((msg != null) && (msg.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, msg));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    // Error and cancel both hide the bar, so a failed or cancelled download does
                    // not leave a partial bar on screen.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    final class PlayClickListener
        implements View.OnClickListener {

        @Override
        public final void onClick(final View v) {
            // Uses the preference-driven playMode, so the button may stream or download depending
            // on the setting; the context menu's Stream item forces STREAM instead.
            playTrack(playMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast24771");
        }
    }

    final class PauseClickListener
        implements View.OnClickListener {

        @Override
        public final void onClick(final View v) {
            // pausePlayback does nothing unless the service is on this exact track.
            pausePlayback();
        }
    }

    /**
     * Toggles the current time text on and off to make it blink.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeText is filled lazily by setCurrentTimeText. Until then, ticks do nothing
            // and blinkVisible does not flip.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Make a runnable that will update the SeekBar to show how far we are into
     * the playback.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The runnable stops without reposting when onStop has released the bar or the service
            // is unbound, which ends the one-second loop.
            if ((seekBar == null) || (audioService == null)) {
                return;
            }

            if (audioService.isPlaying() || audioService.isPaused()) {
                final boolean onCurrentPlayingTrack =
                    ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && (audioService.trackIndex == trackIndex);

                // If the service is on another track, the bar is left alone, but the loop keeps
                // running while that track plays.
                if (onCurrentPlayingTrack) {
                    final int seekPosition = audioService.getPosition();

                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // Reposting only while playing means a pause ends the loop; refreshPlaybackUi
                // starts it again on the next Playing state.
                if (audioService.isPlaying()) {
                    /*
                     * Only update our Play time every second if still playing.
                     */
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Called when the activity is created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24771_activity_title);

        {
            // The controls layout is inflated into the stub. setInflatedId(-1), which is
            // View.NO_ID, keeps the inflated layout's own id.
            final ViewStub stub = findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.episode_controls);
                stub.setInflatedId(-1);
                if (stub.inflate() == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }

        // Cache ImageButton references and wire clicks conventionally
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the play, pause and buttons views means a long press on them opens the
            // menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24771");
        }

        // Restores the track index saved by onSaveInstanceState. showTrack can run here only if a
        // playlist is already held; otherwise onStart shows the restored index after loading the
        // playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            final Intent intent = getIntent();

            if (intent != null) {
                final int newIndex = intent.getIntExtra("TRACK_INDEX", -1);

                /*
                 * Link to the newly created playlist.
                 */
                playlist = Podcast24771_PlaylistManager.getCurrentPlaylist();

                showTrack(newIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        /*
         * Route the hardware volume keys to the media volume.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyAccentColor to take the tint from the toolbar theme.
        applyAccentColor(-1);
    }

    /**
     * Called when activity becomes visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playlist is whatever Podcast24771_PlaylistManager currently holds. It may still be
        // null, in which case the audio service connection may attach the service's playlist
        // instead.
        if (playlist == null) {
            playlist = Podcast24771_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            /*
             * Ensure that the activity is always synchronized with the the
             * service.
             */
            if (trackIndex != -1) {
                // Showing the saved index again refreshes status, progress and menu items, which
                // may have changed while the screen was stopped.
                showTrack(trackIndex);
            } else {
                final Intent intent = getIntent();

                if (intent != null) {
                    final int newIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    // An intent without TRACK_INDEX leaves the screen empty until the service
                    // connection supplies a track.
                    if (newIndex != -1) {
                        showTrack(newIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // audioBindPending stops a second bind while the first callback is outstanding, and the
        // PLAYER_TYPE extra marks the request as coming from the podcast player.
        if (!audioConnected && !audioBindPending) {
            audioBindPending = true;
            final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (audioCacheService != null)) {
            // When the screen is still bound, the connection callback will not run again, so the
            // cache selection and merge are repeated here.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24771_cache.dat");
        }

        /*
         * Start receiving broadcasts when the AudioService's state changes, etc.
         */
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent within this app process through
            // the same manager.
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

        /*
         * Start receiving broadcasts when the FileDownloaderService's state changes, etc.
         */
        if (fileDownloaderReceiver == null) {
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

        /*
         * Start receiving broadcasts when the AudioCacheService's state changes, etc.
         */
        if (audioCacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        /*
         * Initialize the play/pause buttons, get the current playback position, etc.
         */
        refreshPlaybackUi();
    }

    /**
     * Called when the activity is brought to the top of the activity stack.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, read this new
            // intent's TRACK_INDEX.
            setIntent(intent);

            final Playlist newPlaylist = Podcast24771_PlaylistManager.getCurrentPlaylist();

            // A null playlist from the manager keeps the one already shown.
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // Just advance to the specified Track Index, if one is specified:
            final int newIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (newIndex != -1) {
                showTrack(newIndex);
            }
        }
    }

    /**
     * Called to save the state of the activity when it is put into the
     * background.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the index is saved; the playlist itself is fetched again from the playlist manager.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (gotoTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                // Shown only when the service is on this playlist at a different track, for
                // example viewing track 2 while track 5 plays. A current index of -1 means no
                // track is active.
                final boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

                final int currentIndex = playlist.getCurrentIndex();

                final boolean showGotoTrack = playing && (currentIndex != -1) && (currentIndex != trackIndex);

                gotoTrackItem.setVisible(showGotoTrack);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // The download items depend on the cache service; without it, or without a playlist, all
        // three are hidden.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            final String uri = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);

            // True only for a remote item with no local copy; download and cancel require it.
            final boolean isRemote = (item != null) && item.isRemote() && !audioCacheService.hasLocalFile(uri);

            if (downloadItem != null) {
                // Download needs a status that canStartDownload allows, and Cancel needs QUEUED or
                // DOWNLOADING. Delete is the opposite case: a remote item that already has a local
                // file.
                downloadItem.setVisible(isRemote && canStartDownload(uri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(uri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.hasLocalFile(getCurrentUri()));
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

    /**
     * Called when the activity goes into the background.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called when the activity is no-longer visible to the user.
     */
    @Override
    public void onStop() {
        super.onStop();

        /*
         * Ask the cache service to save its data.
         */
        AudioCacheService.requestSaveCache(this, audioCacheService);

        /*
         * Unbind from the services.
         */
        if (audioConnected) {
            // Each unbind also clears the pending flag so the next onStart binds again. The
            // service fields are nulled so that no code uses a service after unbinding. The cache
            // save above runs before audioCacheService is nulled here.
            unbindService(audioConnection);
            audioConnected = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        /*
         * Stop receiving audio playback information and broadcasts.
         */
        if (audioServiceReceiver != null) {
            // Unregistering stops the receivers from touching views while the screen is not
            // visible.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        /*
         * Stop receiving cache information and broadcasts.
         */
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        /*
         * Allow garbage collector to clean up these views.
         */
        statusText = null;
        // getSeekBar, resetProgress, refreshPlaybackUi and setStatusText look these views up again
        // when they are next needed.
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so it does not keep toggling the time text after the screen is
        // gone.
        blinkController.stop();
        super.onDestroy();
    }

    @Override
    protected final void applyThemeColors(final int headerColor, final int textColor) {
        // -1 means no header colour was given, so the backgrounds keep their current colour. An
        // opaque white header, whose int value is also -1, is treated the same way.
        if (headerColor != -1) {
            this.headerColor = headerColor;

            final LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.headerColor);
            }

            final LinearLayout header = findViewById(R.id.episode_header);

            if (header != null) {
                header.setBackgroundColor(this.headerColor);
            }
        }

        applyAccentColor(textColor);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the activity title.
     */
    @Override
    protected final java.lang.String getActivityTitle() {
        return getString(R.string.Podcast24771_activity_title);
    }

    /**
     * Name of this screen.
     */
    @Override
    protected final java.lang.String getActivityType() {
        return "Podcast Episode";
    }

    /**
     * Finishes the activity when Back is pressed.
     */
    @Override
    public void onBackPressed() {
        super.finish();

        super.onBackPressed();
    }

    /**
     * Inflates the Options Menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept in fields so updateMenuItems and updateGotoTrackItem can change their
        // visibility without waiting for a menu rebuild.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            // Make 'Share' an Action Bar item
            final MenuItem shareActionItem = menu.findItem(R.id.share);

            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Responds to a possible user selection (tap) on an item in the Options
     * Menu.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                // With the cache service bound the call is made directly. Otherwise a DELETE
                // intent starts the service with the episode URI, so the action still happens
                // while unbound.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                return true;
            case R.id.download:

                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    // When unbound, the DOWNLOAD intent carries the URI and AUTOPLAY false, so the
                    // file is fetched without being played afterwards.
                    final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            case R.id.cancel_download:
                // Cancel has no fallback for the unbound case; with no cache service the item does
                // nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }

                return true;
            case R.id.preferences:
                final Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                return true;
            case R.id.goto_current_track:
                int status = R.string.no_current_track;

                if (playlist != null) {
                    // Jumps to whatever track the playlist reports as current; -1 means nothing is
                    // current, and a toast says so.
                    final int currentTrackIndex = playlist.getCurrentIndex();

                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, status, Toast.LENGTH_LONG).show();
                    }
                } else {
                    status = R.string.error_no_playlist;
                    Toast.makeText(this, status, Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.share:
                // The share text starts as the screen title and is rebuilt from the shown item
                // when a playlist exists. For example, title Grace, artist Choir, album Sunday and
                // an unparseable date give "Grace (Choir, Sunday) " followed by the URI. With a
                // playlist but no item, the text stays empty.
                String info = getTitle().toString();
                String uri = "";
                String artist = "";
                String album = "";
                String date = "";

                if (playlist != null) {
                    info = "";
                    final AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null) {
                        info = trackItem.title;
                        artist = trackItem.artist;
                        album = trackItem.album;
                        date = trackItem.date;
                        // The brackets open when at least one of artist, album or date is
                        // non-empty. A date that fails to parse still opens them but adds nothing,
                        // so a title with only such a date gives "Title () " and the URI.
                        boolean hasStuff = ((artist != null) && (artist.length() > 0)) ||
                            ((album != null) && (album.length() > 0)) ||
                            ((date != null) && (date.length() > 0));

                        if (hasStuff) {
                            info += " (";
                            // needsComma puts ", " only between parts that were actually written.
                            boolean needsComma = false;

                            if ((artist != null) && (artist.length() > 0)) {
                                info += artist;
                                needsComma = true;
                            }

                            if ((album != null) && (album.length() > 0)) {
                                if (needsComma) {
                                    info += ", ";
                                }

                                info += album;
                                needsComma = true;
                            }

                            if ((date != null) && (date.length() > 0)) {
                                final Date newDate = DateParser.parse(date);

                                if (newDate != null) {
                                    if (needsComma) {
                                        info += ", ";
                                    }

                                    // The date is shown as an abbreviated date without a time.
                                    final int flags =
                                        (DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                    info += DateUtils.formatDateTime(this, newDate.getTime(), flags);
                                }
                            }

                            info += ")";
                        }

                        info += " ";
                        uri = trackItem.uri;
                        info += uri;
                    }
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                // The assembled info fills the listening_to string, which is sent as plain text to
                // any app that accepts ACTION_SEND.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, info));
                startActivity(sendIntent);

                return true;
            case R.id.stop:
                // Stop is sent only when the service is on this screen's playlist, so it cannot
                // stop a different podcast.
                if (isPlayingThisPodcast()) {
                    final Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;
            case R.id.rewind:
                // Rewind resets the service's own current item, which may differ from the shown
                // one. Saved progress is cleared for that item, and the bar is reset only when the
                // shown episode is the one playing.
                if (isPlayingThisPodcast()) {
                    // Reset live position and persist it
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setProgress(current.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starting the service with the intent delivers the command. When not yet connected, binding
     * as well makes onServiceConnected run and bring the UI in line; when already connected, the
     * UI is refreshed directly.
     */
    private void startAudioService(final Intent intent) {
        startService(intent);

        if (!audioConnected) {
            audioBindPending = true;

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Any index outside the playlist, including -1 when no track is shown, makes the play request
     * do nothing.
     */
    private void playTrack(final PlayMode playMode) {
        /*
         * Ensure that we have a valid playlist.
         */
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        /*
         * If we can already talk to the audio service then claim the podcast slot
         * and reset the playlist now.
         */
        if (audioService != null) {
            // Handing the playlist to the service before the PLAY intent means the TRACK_INDEX
            // sent below refers to this playlist, and the podcast player type is claimed at the
            // same time.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2; // Podcast
            audioService.setAutoPlay(true);
        }

        final AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            if (item.isLocalFile() || item.isAsset()) {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                // The start point is whatever the seek bar shows: either the restored cache
                // progress or a position the user dragged to, for example 90000 after dragging to
                // 1:30. It is also written back to the cache.
                final int podcastSeekPosition = getSeekPosition();

                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", podcastSeekPosition);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, podcastSeekPosition);
                }

                setStatusText(CacheItem.CacheStatus.PLAYING);

                startAudioService(intent);
            } else if (!item.isLiveStream() && item.isRemote()) { // Remote URL

                // Remote episodes need the cache service to know whether a local copy exists;
                // without it, a toast reports that the cache cannot be reached. Live streams, and
                // items that are neither local, asset nor remote, get no action here.
                if (audioCacheService != null) {
                    if (audioCacheService.hasLocalFile(item.uri)) {
                        // Play from the downloaded file using the Podcast AudioService.
                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                        final int podcastSeekPosition = getSeekPosition();

                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", podcastSeekPosition);
                        audioCacheService.setProgress(item.uri, podcastSeekPosition);

                        // The status shown depends on how the service already handles this
                        // episode: STREAMING if it is currently streaming it, PLAYING otherwise.
                        final boolean streaming = (audioService != null)
                            && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming();

                        final CacheItem.CacheStatus nextStatus = streaming
                            ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                        setStatusText(nextStatus);

                        startAudioService(intent);

                    } else {
                        /* Play using the AudioService's streaming remote media player... */

                        if (playMode == PlayMode.STREAM) {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                            final int podcastSeekPosition = getSeekPosition();

                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", podcastSeekPosition);
                            audioCacheService.setProgress(item.uri, podcastSeekPosition);

                            // Here the default is STREAMING, and PLAYING is shown only when the
                            // service already plays this episode from a local file.
                            final boolean localPlayback = ((audioService != null) &&
                                isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile());

                            final CacheItem.CacheStatus nextStatus = localPlayback
                                ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;

                            setStatusText(nextStatus);

                            startAudioService(intent);
                        } else {

                            /* Check to see if we're downloading or need to start downloading this file... */

                            if (canStartDownload(item.uri)) {
                                // In download mode the episode is fetched rather than streamed. If
                                // canStartDownload refuses, for example because the episode is
                                // already QUEUED or DOWNLOADING, nothing more happens.
                                final String uri = item.uri;

                                if ((uri != null) && (uri.length() > 0)) {
                                    // Downloads need external storage; without it, a toast
                                    // explains why nothing starts.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        /*
                                         * Store the playback position for the cache item.
                                         */
                                        audioCacheService.setProgress(item.uri, getSeekPosition());

                                        /*
                                         * Start downloading the file to permanent storage.
                                         */
                                        final boolean download = audioCacheService.startDownload(uri, true);

                                        // startDownload reports false when it could not start.
                                        // This call passes true, where the plain Download menu
                                        // item passes false.
                                        if (!download) {
                                            Toast.makeText(Podcast24771_Episode.this,
                                                R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else { // if external storage is not available, then we cannot start a download...
                                        Toast.makeText(Podcast24771_Episode.this,
                                            R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(Podcast24771_Episode.this,
                        R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // The whole buttons area acts like the visible button: while playing a tap pauses,
        // otherwise it plays.
        if (buttonsView != null) {
            if (isPlaying) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }

        // Exactly one of play and pause is visible; isPlaying true hides play and shows pause.
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void applyAccentColor(final int textColor) {
        // -1 means take the text colour of the themed toolbar context, and if the theme attribute
        // resolves to no resource the previous accentColor stays. Any other value is used as it
        // is, so an opaque white argument, also -1, triggers the theme lookup.
        if (textColor == -1) {
            final int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            accentColor = textColor;
        }

        // SRC_IN makes each icon take the accent colour while keeping its own shape and alpha.
        final ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        final TextView status = findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(accentColor);
        }

        final TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }

        final TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }

        final TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    private void refreshPlaybackUi() {
        /*
         * Make sure we have a SeekBar and that we're connected to the
         * AudioService.
         */
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // The bar is looked up every time because onStop clears it. Without a bar or a bound
        // service nothing is refreshed, and the seek listener is not attached.
        if ((seekBar == null) || (audioService == null)) {
            return;
        }

        // True only when the service holds the same playlist and its track index equals the shown
        // one; only then do live values from the service apply to this screen.
        final boolean onCurrentPlayingTrack =
            ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                && (audioService.trackIndex == trackIndex);

        /*
         * Initialize the seek bar to match the currently playing audio.
         */
        if (audioService.isPrepared() && onCurrentPlayingTrack) {
            // The service's duration sets the bar's range in the same units as getPosition,
            // replacing the range showTrack derived from the item's duration.
            seekBar.setMax(audioService.getDuration());
            final int seekPosition = audioService.getPosition();

            if (seekPosition > 0) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            /*
             * Set the total play time of the current track.
             */
            final int duration = audioService.getDuration();

            if (duration > 0) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            // Posting the updater only while playing starts the one-second refresh loop; a paused
            // track keeps its position fixed.
            if (audioService.isPlaying()) {
                /*
                 * We will only need to update the current time when playing
                 * audio.
                 */
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Off the live track, the bar shows the stored progress for this episode, so reopening
            // a half-heard episode shows where it stopped. Without a cache service or item, the
            // bar resets to 0 but the time text is left as it was.
            final AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

            if ((audioCacheService != null) && (item != null)) {
                final int seekPosition = audioCacheService.getProgress(item.uri);

                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }


        // The listener is replaced on each refresh. Only user drags act on it; programmatic
        // setProgress calls are filtered out by the fromUser check.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public final void onProgressChanged(final SeekBar aSeekBar, final int progress,
                final boolean fromUser) {
                if (fromUser) {
                    if (audioService == null) {
                        return;
                    }

                    final boolean onCurrentPlayingTrack =
                        ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (audioService.trackIndex == trackIndex);

                    // A drag seeks the service only when it is on this exact track; on any other
                    // track the drag just moves the resume point.
                    if (onCurrentPlayingTrack) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.format(progress));

                    // Saving each drag position means playTrack later starts from it through
                    // getSeekPosition. For example, dragging to 600000 and then tapping play sends
                    // SEEK_TO 600000.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentUri(), progress);
                    }
                }
            }
        });

        // Pause is shown only when the service is playing this very track.
        updatePlayPauseButtons(audioService.isPlaying() && onCurrentPlayingTrack);
    }

    /**
     * Makes the current time text blink.
     */
    private void startTimeBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops the blinking and leaves the current time text visible.
     */
    private void stopTimeBlink() {
        // Forcing VISIBLE after stopping matters because the last tick may have hidden the text.
        if ((blinkController != null) && (currentTimeText != null)) {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the SeekBar's initial position back to the beginning to "reset" it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        // The time text is reset even when no seek bar exists.
        setCurrentTimeText("0:00");
    }

    /**
     * Pulls the service's current state and applies the same status and blink rules as the
     * STATE_CHANGED broadcast. A newly shown track therefore matches playback without waiting for
     * the next broadcast.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }

        updatePlayPauseButtons(audioService.isPlaying());

        final AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            refreshPlaybackUi();
            stopTimeBlink();
            // Prefer a status stored in the cache; fallback to PLAYING.
            final String uri = getCurrentUri();
            // When a cache status such as DOWNLOADED is recorded, its label is shown instead of
            // PLAYING.
            final CacheItem.CacheStatus status = cacheStatusOr(uri, CacheItem.CacheStatus.PLAYING);
            setStatusText(status);
        } else if (state == AudioService.PlaybackState.Paused) {
            startTimeBlink();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopTimeBlink();
            // Prefer a status stored in the cache; fallback to STOPPED.
            final String uri = getCurrentUri();
            final CacheItem.CacheStatus status = cacheStatusOr(uri, CacheItem.CacheStatus.STOPPED);
            setStatusText(status);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopTimeBlink();
            // Only show "Buffering" for a remote item without a local file.
            if (playlist != null) {
                final AudioItem current = playlist.getItem(trackIndex);
                if (current != null
                        && current.isRemote()
                        && (audioCacheService == null || !audioCacheService.hasLocalFile(current.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * True when the service holds this screen's playlist, whatever track it is on; it gates Stop,
     * Rewind and following track changes.
     */
    private boolean isPlayingThisPodcast() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares only the playlist's current index with the shown one; the service is not consulted.
     */
    private boolean isOnCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * The strictest check: same playlist, and the service's own track index equals the shown one.
     * Live position and pause apply only then.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
            && (audioService.trackIndex == trackIndex);
    }

    /**
     * Returns an empty string when no playlist or item exists. Receivers and isCurrentTrack reject
     * empty URIs, so an empty screen matches no broadcast.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Shows the details of the given track.
     */
    private void showTrack(final int aTrackIndex) {
        if (playlist == null) {
            return;
        }

        // An index without an item, such as -1 or one past the end, leaves the screen and
        // trackIndex unchanged.
        final AudioItem item = playlist.getItem(aTrackIndex);

        if (item != null) {
            trackIndex = aTrackIndex;

            /*
             * Set the text view element that shows the track name.
             */
            final String title = item.title;
            final String desc = item.description;
            String relativeDate = "";

            // A date that parses is shown relative to now with abbreviated units. An unparseable
            // date is shown as the raw string, and a missing one hides the date view.
            if ((item.date != null) && (item.date.length() > 0)) {
                final Date itemDate = DateParser.parse(item.date);
                Date nowDate = new Date();

                if (itemDate != null) {
                    relativeDate = DateUtils.getRelativeTimeSpanString(itemDate.getTime(),
                        nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    relativeDate = item.date;
                }
            }

            final TextView titleText = (TextView) findViewById(R.id.title_text);

            if (titleText != null) {
                titleText.setText(title);
            }

            final TextView trackText = (TextView) findViewById(R.id.track_text);

            if ((trackIndex != -1) && (playlist != null)) {
                // The label is one-based: index 0 in a 12-item playlist gives the arguments 1 and
                // 12.
                final String trackLabel = getString(R.string.x_of_y, (trackIndex + 1),
                    playlist.size());

                if (trackText != null) {
                    trackText.setText(trackLabel);
                    trackText.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
            }

            final TextView dateText = (TextView) findViewById(R.id.date_text);

            if ((relativeDate != null) && (relativeDate.length() > 0)) {
                if (dateText != null) {
                    dateText.setText(relativeDate);
                    dateText.setVisibility(View.VISIBLE);
                }
            } else {
                if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }
            }

            final TextView descriptionText = (TextView) findViewById(R.id.description_text);

            if (descriptionText != null) {
                descriptionText.setText(desc == null ?
                    getString(R.string.no_description) : desc);
            }

            String artist = "";

            final TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
            final View artistSpace = findViewById(R.id.artist_line);
            final TextView artistText = (TextView) findViewById(R.id.artist_text);

            if (artist.length() > 0) {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.VISIBLE);
                }

                if (artistSpace != null) {
                    artistSpace.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(artist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.GONE);
                }

                if (artistSpace != null) {
                    artistSpace.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            updateStatusFor(item.uri);

            // Only hide the file-download progress bar if we're NOT currently downloading this file.
            if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                // If this episode is DOWNLOADING, the bar stays so that its progress broadcasts
                // can keep updating it.
                hideDownloadProgress();
            }

            /*
             * Set the total play time text and the SeekBar's range, if the
             * length of the track is known.
             */
            if (item.duration > 0) {
                // item.duration is in seconds while the bar counts in thousandths, so a 90-second
                // episode gives a max of 90000. Unknown lengths, 0 or less, leave the previous
                // range and text.
                setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

                if (getSeekBar() != null) {
                    seekBar.setMax(item.duration * 1000);
                }
            }
            // Stored progress is applied after the range is set, since SeekBar clamps progress to
            // its max; a saved position is therefore not cut to the old maximum.
            updateProgressFor(item.uri);

            updateGotoTrackItem();
            updateMenuItems();

            // syncWithService runs last, so a live service state can override the cached status
            // and progress set above.
            syncWithService();


            Analytics.logEvent((("Podcast (" + AppUtils.getActivityName(this, podcastId))) + ")", "Show Track", title);
        }
    }

    /**
     * Checks whether a download of the given file may be started, i.e. it is
     * not already queued, downloading, downloaded or playing.
     */
    private boolean canStartDownload(final String uri) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

        // Any other status, such as NONE, CANCELLED, ERROR or STREAMING, allows a new download;
        // without the cache service nothing is allowed.
        boolean canStart = (status != CacheItem.CacheStatus.QUEUED) &&
            (status != CacheItem.CacheStatus.DOWNLOADING) &&
            (status != CacheItem.CacheStatus.DOWNLOADED) &&
            (status != CacheItem.CacheStatus.PLAYING);

        return canStart;
    }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED item does not count as downloading here.
     */
    private boolean isDownloading(final String uri) {
        if (audioCacheService == null) {
            return false;
        }

        return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(final String uri) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

        return (status == CacheItem.CacheStatus.QUEUED) ||
            (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    private boolean isCurrentTrack(final String uri) {
        return (uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri());
    }

    /**
     * Reports NONE when the cache service is unbound, so showTrack then hides the download bar.
     */
    private CacheItem.CacheStatus getCacheStatus(final String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }

        return CacheItem.CacheStatus.NONE;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent intent;

        // Item ids 11 to 19 are the ones onCreateContextMenu adds. Cases that break out of the
        // switch reach the Play analytics event below; the others return directly without logging.
        switch (item.getItemId()) {
            case 11: { // Download and play
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one built from the same intent. Each autoplay request therefore carries
                        // its own playlist and track.
                        final int requestCode = RequestCodes.next();

                        final PendingIntent autoplayIntent = Podcast24771.pendingPlayIntent(this,
                            playlist, trackIndex, trackItem.title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false,
                                true, autoplayIntent);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }

                // Reached only when there is no playlist or item, so nothing is downloaded or
                // logged.
                return true;
            }

            case 12: { // Download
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
            }

            case 13: { // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }

                return true;
            }

            case 14: { // Stream
                // Stream forces STREAM whatever the preference says, while Play uses the
                // preference.
                final PlayMode mode = PlayMode.STREAM;

                playTrack(mode);
                break;
            }

            case 15: { // Play
                final PlayMode mode = playMode;

                playTrack(mode);
                break;
            }

            case 16: { // Pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }

                return true;
            }

            case 17: { // Stop
                if (isPlayingThisPodcast()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }

            case 18: { // Rewind
                if (isPlayingThisPodcast()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setProgress(current.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }

            case 19: { // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }


        Analytics.logEvent("Podcast Episode", "Play", "Podcast24771");

        return true;
    }

    /**
     * Adds an item to the context menu unless one with that id is already there.
     */
    private static void addMenuItemIfAbsent(final ContextMenu menu, final int itemId, final int titleRes) {
        // Checking first means an id already present in the menu is not added twice.
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
        final ContextMenu.ContextMenuInfo menuInfo) {
        boolean cacheAvailable = false;
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // With no cache service or no playlist, the menu has only its header.
        if ((audioCacheService != null) && (playlist != null)) {
            final AudioItem item = playlist.getItem(trackIndex);

            // cacheAvailable means a remote episode with no local copy, and it selects the
            // download-oriented set of items. Local or downloaded episodes get Play instead.
            cacheAvailable = (item != null) && item.isRemote() && !audioCacheService.hasLocalFile(getCurrentUri());

            if (cacheAvailable) {
                if (downloadsEnabled && canStartDownload(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);

                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                final String currentUri = getCurrentUri();

                boolean canStream = false;

                if (audioCacheService != null) {
                    final CacheItem.CacheStatus status = audioCacheService.getStatus(currentUri);

                    // Stream is offered only when the episode is not already streaming,
                    // downloading, downloaded, playing or paused; for example, NONE or CANCELLED
                    // allow it.
                    canStream = (status != CacheItem.CacheStatus.STREAMING) &&
                        (status != CacheItem.CacheStatus.DOWNLOADING) &&
                        (status != CacheItem.CacheStatus.DOWNLOADED) &&
                        (status != CacheItem.CacheStatus.PLAYING) &&
                        (status != CacheItem.CacheStatus.PAUSED);
                }

                if (canStream) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    // isPlayingCurrentTrack is false whenever audioService is null, so this branch
                    // always adds Play and never reaches isPlaying.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            /*
             * Offer rewind once playback has moved, and delete for a downloaded file.
             */
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                // Rewind reads the bar's value, so a restored cache position also enables it even
                // when nothing is playing.
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete appears for any episode with a local file, whichever branch above ran.
            if (audioCacheService.hasLocalFile(getCurrentUri())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void updateProgressFor(final String uri) {
        /*
         * Restore saved playback progress for the specified item
         * so the user can resume from that position within the file.
         */
        if (audioCacheService != null) {
            // Without the cache service nothing changes. A stored 0 or a missing bar both lead to
            // resetProgress, which still shows 0:00.
            final int seekPosition = audioCacheService.getProgress(uri);

            // A saved position of 0 resets the bar to the start.
            if ((seekPosition > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                resetProgress();
            }
        }
    }

    private void updateStatusFor(final String uri) {
        if (audioCacheService == null) {
            return;
        }

        // Only the cached status drives the label here; playback state is applied separately by
        // syncWithService.
        final CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        setStatusText(status);
    }

    /**
     * Free text replaces the status label, for example a download progress line; the next
     * setStatusText call overwrites it.
     */
    private void setStatusMessage(final String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void updateMenuItems() {
        // changed records whether any visibility actually flipped, so supportInvalidateOptionsMenu
        // runs only when it is needed.
        boolean changed = false;
        boolean cacheAvailable = false;

        if ((audioCacheService != null) && (playlist != null)) {
            final String uri = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);

            cacheAvailable = (item != null) && item.isRemote() && !audioCacheService.hasLocalFile(uri);

            if (downloadItem != null) {
                final boolean visible = downloadItem.isVisible();
                final boolean isRemote = cacheAvailable;
                final boolean canStart = isRemote && canStartDownload(uri);

                if (visible != canStart) {
                    downloadItem.setVisible(canStart);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                final boolean visible = cancelDownloadItem.isVisible();
                final boolean isRemote = cacheAvailable;
                // Only DOWNLOADING counts here, not QUEUED.
                final boolean downloading = isRemote && isDownloading(uri);

                if (visible != downloading) {
                    cancelDownloadItem.setVisible(downloading);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                final boolean visible = deleteItem.isVisible();
                final boolean canDelete = (item != null) && item.isRemote() && audioCacheService.hasLocalFile(getCurrentUri());

                if (visible != canDelete) {
                    deleteItem.setVisible(canDelete);
                    changed = true;
                }
            }
        } else {
            // Without the cache service or the playlist, all three items are hidden.
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }

            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if ((deleteItem != null) && deleteItem.isVisible()) {
                // cacheAvailable is still false in this branch, so the item is hidden.
                deleteItem.setVisible(cacheAvailable);
                changed = true;
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            final boolean visible = gotoTrackItem.isVisible();
            // Visible when the service plays this podcast and the playlist's current index differs
            // from the shown track, for example after the service moves on while an older episode
            // is displayed.
            final boolean shouldShow =
                (audioService != null) && (trackIndex != -1) && isPlayingThisPodcast() && !isOnCurrentTrack();

            if (visible != shouldShow) {
                gotoTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns the bar's value, or 0 if no bar exists; playTrack sends it as SEEK_TO.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    private void pausePlayback() {
        // Only the exact track being played is paused. The cache is marked PAUSED before the PAUSE
        // command is sent, so the status is recorded even before the service broadcasts its new
        // state.
        final boolean playingCurrent = (audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);

        if (playingCurrent) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }

            final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Updates the status text. No-op if the TextView isn't available.
     */
    private void setStatusText(final CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // No status label for STOPPED or READY
            if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Returns the cache status for the given uri from the cache service if available,
     * or fallback otherwise.
     */
    private CacheItem.CacheStatus cacheStatusOr(final String uri, final CacheItem.CacheStatus fallback) {
        // For example, a downloaded episode that starts playing yields DOWNLOADED rather than
        // PLAYING. An untracked episode, or any episode while the cache is unbound, yields the
        // fallback.
        final CacheItem.CacheStatus cs = (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
        if (cs == CacheItem.CacheStatus.NONE) {
            return fallback;
        }
        return cs;
    }
}
