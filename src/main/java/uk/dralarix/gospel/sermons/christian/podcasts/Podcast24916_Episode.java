/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching.
 * In onStart it binds to an audio playback service and an audio cache service, and in onStop it
 * releases both. While bound, it listens over local broadcasts for state, position, track,
 * download and cache events, acting only on those for the episode on screen (the uri of playlist
 * item _trackIndex). Play, pause, stop, rewind, download, cancel and delete come from click
 * listeners, a context menu on the controls and the options menu; these call a bound service
 * directly or, when it is not bound, send it an intent. showTrack fills the views for one index,
 * then syncs status text, seek bar and menu visibility from whichever services are connected, all
 * through the shared fields playlist, _trackIndex, the two service references and their bound and
 * requested flags.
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
 * Every playback request and ownership check in this class uses player type 2 to mark playlists
 * this screen put into the audio service; a state broadcast carrying any other type is treated as
 * belonging to a different player and resets this screen's controls.
 */
public class Podcast24916_Episode extends AndromoActivity {

    // Context menu item ids
    private static final int CONTEXT_ITEM_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids are only added in onCreateContextMenu and dispatched in onContextItemSelected;
     * they must stay distinct from each other and from ids the superclass handles, because any id
     * not matched here falls through to super.onContextItemSelected.
     */
    private static final int CONTEXT_ITEM_DOWNLOAD = 12;
    private static final int CONTEXT_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_ITEM_STREAM = 14;
    private static final int CONTEXT_ITEM_PLAY = 15;
    private static final int CONTEXT_ITEM_PAUSE = 16;
    private static final int CONTEXT_ITEM_STOP = 17;
    private static final int CONTEXT_ITEM_REWIND = 18;
    private static final int CONTEXT_ITEM_DELETE = 19;

    /**
     * Gates the download and download-and-play context entries, and in onPrepareOptionsMenu all
     * three download-related options items; it is static, so it is shared by every instance of
     * this screen.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static gate shared by all instances; shouldShowAds asks it whether ads may be shown for this
     * screen.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    // member variables
    int _sourceId = -1;

    /**
     * Index into playlist of the episode on screen, or -1 for none; it is saved under the "Track"
     * key and restored in onCreate, and getCurrentFile returns an empty string when no item exists
     * at this index.
     */
    private int _trackIndex = -1;
    /**
     * While true, onCreateOptionsMenu keeps the share item as an always-shown action with its
     * icon; when false the item is removed from the menu.
     */
    private boolean showShare = true;
    /**
     * Starts as STREAM and is replaced in each onStart from the podcast preferences; the play
     * button and the context Play entry pass it to startPlayback, while the context Stream entry
     * forces STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Used only to restore the status text some seconds after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * The playlist shown; when the audio service already holds the same playlist,
     * onServiceConnected swaps in the service's own instance so both sides read and move one
     * current index.
     */
    private Playlist playlist;
    // Menu items
    private MenuItem gotoMenuItem;
    /**
     * Options menu items captured in onCreateOptionsMenu; they are null until the menu is first
     * created, which is why every update method checks them before use.
     */
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;

    // Views
    private TextView timeCurrent, timeTotal, statusText;
    /**
     * View references are looked up lazily by the setters and getSeekBar; statusText and seekBar
     * are cleared in onStop so the next start looks them up again.
     */
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private ImageButton playButton, pauseButton;
    private View buttons;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; startAndBind and onStart
     * read it to avoid binding twice.
     */
    private boolean serviceBound;
    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    // Local Broadcast Manager
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when a bind to the audio service has been asked for and not yet released, so onStart
     * does not issue a second bindService; onStop resets it together with serviceBound.
     */
    private boolean audioBindRequested;
    // Audio Service
    private AudioService audioService;
    /**
     * Same pair of flags as for the audio service, used by onStart to either bind the cache
     * service or, when already bound, reselect its cache files.
     */
    private boolean cacheBound;
    // Audio Cache Service
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    // Button tint colors
    private int textColor = 0xDFFFFFFF;
    /**
     * Flipped on each blink tick; the value read before flipping decides the visibility applied,
     * so successive ticks alternate between hidden and shown.
     */
    private boolean trackTextVisible;
    /**
     * Last header background applied by applyThemeColors; it is not read anywhere else in this
     * class.
     */
    private int headerColor;
    /**
     * Single listener instances, so updatePlayPauseButtons can swap the tap action of the whole
     * buttons area between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    // Audio service connection
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; if that reference has already been
            // cleared the callback returns early and serviceBound stays false, so nothing else is
            // synced.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;
            // updateSeekBar needs audioService set, so it runs only after the reference is stored.
            updateSeekBar();
            // With a playlist of its own, the screen has three outcomes: adopt the service's
            // instance when it is the same playlist; hand its own playlist to the service when the
            // service's playlist is empty or idle; otherwise leave a different playlist that is
            // preparing, playing or paused untouched.
            if (playlist != null) {
                // check state of audio service
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // check if this playlist is the one in the service
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // this is the same playlist
                        playlist = servicePlaylist;
                    } else {
                        // this is a different playlist
                        // if service is actively playing, leave that alone
                        // if service is not actively playing, set it to this playlist
                        if (servicePlaylist.playbackState != PlaybackState.Preparing &&
                                servicePlaylist.playbackState != PlaybackState.Playing &&
                                servicePlaylist.playbackState != PlaybackState.Paused) {
                            // Marking the service with player type 2 is what later lets the
                            // STATE_CHANGED handler and a screen with no playlist recognise this
                            // playlist as belonging to this player.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // playlist is empty
                    // set it in the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The goto and download items depend on the service just connected, so the options
                // menu is rebuilt.
                supportInvalidateOptionsMenu();
                // If the service is paused on the very track shown, the blink is stopped so the
                // paused time stays steady, matching what updatePlaybackState does for Paused.
                if (audioService != null && playlist.getCurrentIndex() == _trackIndex
                        && audioService.state == PlaybackState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                        // sync the blink state
                        stopBlink();
                    }
                }
            } else {
                // No playlist was passed in
                // If audio service has a playlist and is playing, check if that is our current playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without a playlist of its own, the screen adopts the service's playlist only
                // when it is non-empty, came from player type 2, and its recorded activity class
                // equals this class name or this class name contains its owner name; it then shows
                // the service's current track.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    // check that this activity is the source of the playing playlist
                    String thisClass = Podcast24916_Episode.this.getClass().getName();
                    if (thisClass.equals(servicePlaylist.activityClassName) || thisClass.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The system calls this when the service connection is lost unexpectedly, not on
            // unbindService, which is why onStop clears the same fields itself.
            serviceBound = false;
            audioService = null;
        }
    };
    // Audio cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // cacheBound is set even if the service reference was already cleared, so onStart will
            // not bind again until onStop resets it.
            cacheBound = true;
            if (audioCacheService != null) {
                // The shared cache file is selected first and this podcast's own cache file is
                // then merged into it; onStart repeats the same two calls in the same order when
                // it finds the service already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24916_cache.dat");
                if (playlist != null) {
                    AudioItem track = playlist.getItem(_trackIndex);
                    if (track != null) {
                        // Status text comes from the cache entry of the shown track as soon as the
                        // cache becomes reachable.
                        refreshCacheStatus(track.uri);
                        boolean serviceHasSamePlaylist = false;
                        if (audioService != null) {
                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.trackIndex == _trackIndex) {
                                serviceHasSamePlaylist = true;
                            }
                        }
                        // Saved progress is pushed into the seek bar only when the audio service
                        // is not on this same track; otherwise the live position already set by
                        // updateSeekBar is kept.
                        if (!serviceHasSamePlaylist) {
                            refreshProgress(track.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Blink timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks can arrive before the current-time view was looked up; they do nothing until
            // it exists.
            if (timeCurrent != null) {
                if (trackTextVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                trackTextVisible = !trackTextVisible;
            }
        }
    });
    /**
     * Seek update runnable.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service is playing, so once playback
            // pauses or stops the loop ends and updateSeekBar must restart it; the bar is written
            // only when the service is on this playlist and track, and a position of 0 or less
            // shows 0:00.
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean serviceHasSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSamePlaylistAndTrack = serviceHasSamePlaylist && audioService.trackIndex == _trackIndex;
                    if (isSamePlaylistAndTrack) {
                        int pos = audioService.getPosition();
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setTimeCurrent(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    // Internal class implementation
    // --------------------------------------------------------------------------

    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // pausePlayback acts only when the service holds this playlist on the shown track;
            // otherwise the tap does nothing.
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // The play mode chosen in preferences decides between streaming and downloading for
            // remote episodes not yet cached; the play event is logged after the request.
            startPlayback(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24916");
        }
    }

    /**
     * Every action except LOADED is handled only when the broadcast's uri equals getCurrentFile(),
     * so events about other episodes leave this screen unchanged.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // LOADED is matched by file name against the two cache files selected in the
                // connection callback and in onStart, because either load can change which items
                // have local copies.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24916_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is
                    // hidden, the label changes, and the DOWNLOADED status is also stored in the
                    // cache, together with the playback position when this track is playing.
                    if (fromUri.equals(getCurrentFile())) {
                        // download complete
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheStatus.DOWNLOADED);
                        updateCacheStatus(fromUri, CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // download deleted
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // Shows the deleted message first; after 4500 ms the status falls back to
                        // the playback state (playing, paused) and otherwise to the cache status,
                        // and the menu items are refreshed because the local copy is gone.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheStatus.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast24916_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // download cancelled
                        setStatusText(CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // error
                        String msg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        // A non-empty message from the service is shown inside the error text;
                        // without one the generic error label is used.
                        if (msg != null && msg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, msg));
                        } else {
                            setStatusText(CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        // download status changed
                        String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusString != null) {
                            // Enum.valueOf throws IllegalArgumentException for a string that names
                            // no CacheStatus constant, so senders must put the constant's exact
                            // name in the status extra.
                            CacheStatus newStatus = CacheStatus.valueOf(statusString);
                            setStatusText(newStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                // get player state
                String playbackState = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // The new state is applied only if it comes from player type 2, the playlist's
                // current index is the track on screen, and the broadcast item matches that
                // current item; a missing type extra reads as 0 and so counts as another player.
                if (playerType == 2 && playlist != null && audioItem != null &&
                        playlist.getCurrentIndex() == _trackIndex &&
                        audioItem.isSameAs(playlist.getCurrentItem())) {
                    // playlist matches
                    updatePlaybackState(PlaybackState.valueOf(playbackState));

                    // A track that starts playing can change whether the goto item should be
                    // visible.
                    if (PlaybackState.valueOf(playbackState) == PlaybackState.Playing) {
                        // update the goto menu item
                        updateGotoItem();
                    }
                } else {
                    // playlist does not match
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // get file
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // isCurrentFile rejects null and empty names, so a position broadcast without a
                // file is dropped.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    }
                    if (audioCacheService != null) {
                        // The position is also stored in the cache so that refreshProgress and the
                        // next play request resume from here.
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text changes have no view on this screen and are ignored.
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track only when the service holds this
                // playlist; when the index is already shown nothing is redrawn.
                if (isPlaylistPlaying() && newTrackIndex != _trackIndex) {
                    // make sure we are displaying the new track
                    showTrack(newTrackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }


    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                        // With a known total the text shows the bytes done out of the total and
                        // the bar is driven in the units TimeFormatter.toProgressUnits returns;
                        // when the total is 0 only the bytes received are shown and the bar is
                        // left as it was.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            updateDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                        } else {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // download cancelled
                        setStatusText(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // error
                        String msg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, msg));
                        } else {
                            setStatusText(CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------------

    private CacheStatus resolveCacheStatus(String file, CacheStatus streamingStatus) {
        // A cache status other than NONE wins over the playback label passed in; for example a
        // playing episode whose file is DOWNLOADED shows the DOWNLOADED label, and only with no
        // cache entry or no bound cache service does the given label appear.
        CacheStatus cacheStatus = CacheStatus.NONE;
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getStatus(file);
        }
        if (cacheStatus != CacheStatus.NONE) {
            return cacheStatus;
        }
        return streamingStatus;
    }


    /**
     * Passing -1 takes the text color of the toolbar_theme attribute; if that attribute does not
     * resolve, the earlier textColor (the initial field value on first use) is kept and applied to
     * the icons and texts.
     */
    private void applyThemeColor(int color) {
        // check if we passed in -1 indicating we should get the color from theme
        if (color == -1) {
            // get the theme "toolbar_theme" attribute
            int primaryTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (primaryTheme != 0) {
                // create icon color based on primary theme background color
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, primaryTheme));
            }
        } else {
            textColor = color;
        }

        // play icon
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            // SRC_IN paints the icon's opaque pixels in the tint color and keeps its transparent
            // ones.
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // pause icon
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        // current time
        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(textColor);
        }

        // status
        text = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(textColor);
        }

        // total time
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(textColor);
        }

        // track text
        text = (TextView) findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(textColor);
        }

        // date text
        text = (TextView) findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(textColor);
        }
    }

    /**
     * The service is started before binding so it keeps running after this screen unbinds; when
     * already bound, the connection callback will not fire again, so the seek bar is refreshed
     * here instead.
     */
    private void startAndBind(Intent serviceIntent) {
        startService(serviceIntent);
        if (!serviceBound) {
            audioBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips ids already present in the menu, so a repeated call never adds a second entry with the
     * same id.
     */
    private static void addMenuItem(ContextMenu menu, int id, int r) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, r);
        }
    }

    private void setStatusText(CacheStatus newStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line rather than show a label.
            if (newStatus == CacheStatus.STOPPED || newStatus == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(newStatus.getLabel(this));
            }
        }
    }

    /**
     * Shows the bar only while the download is incomplete: progress 40 of max 100 shows it at 40%,
     * while 100 of 100 hides it.
     */
    private void updateDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            if (progress < max) {
                downloadProgress.setVisibility(View.VISIBLE);
            } else {
                downloadProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records newStatus for fileName in the cache, doing nothing without a file name, a bound
     * cache service or a playlist.
     */
    private void updateCacheStatus(String fileName, CacheStatus newStatus) {
        if (fileName != null && audioCacheService != null && playlist != null) {
            // -1 means no audio service is on this track. In that case only the status is stored and the
            // saved position is left alone.
            int progress = -1;
            // isPlayingThisTrack also guarantees audioService is non-null before getPosition is
            // read.
            if (isPlayingThisTrack()) {
                progress = audioService.getPosition();
            }
            if (progress != -1) {
                audioCacheService.setProgressWithStatus(fileName, progress, newStatus);
            } else {
                audioCacheService.setStatus(fileName, newStatus);
            }
        }
    }

    /**
     * Maps a service state onto buttons, blink and status text; syncPlaybackState applies the same
     * mapping from the service's current state, so a change to one mapping should be made in both.
     */
    private void updatePlaybackState(PlaybackState playbackState) {
        // adjust state of play/pause buttons and the blinking text
        updatePlayPauseButtons(playbackState == PlaybackState.Playing);
        // Playing restarts the once-a-second seek updates through updateSeekBar and blinks the
        // time; Paused stops the blink; Stopped resets the bar to 0.
        if (playbackState == PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            // While playing, a cached episode shows its cache label rather than the playing label.
            CacheStatus newStatus = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
            setStatusText(newStatus);
        } else if (playbackState == PlaybackState.Paused) {
            stopBlink();
            setStatusText(CacheStatus.PAUSED);
        } else if (playbackState == PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            CacheStatus newStatus = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
            setStatusText(newStatus);
        } else if (playbackState == PlaybackState.Preparing) {
            startBlink();
            // check if currently streaming
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(_trackIndex);
                if (audioItem != null && audioItem.isRemote()) {
                    // Buffering text is shown only for remote items with no local copy, since a
                    // cached file plays without buffering.
                    if (audioCacheService == null || !audioCacheService.hasLocalFile(audioItem.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Local files and assets play directly; downloadable remote items that are not live streams
     * play from the cache if a local copy exists, or else stream or download depending on mode;
     * other items send no play request. Nothing happens without a playlist or a valid track index.
     */
    private void startPlayback(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(_trackIndex)) {
            if (audioService != null) {
                // The service gets this playlist, player type 2 and the active flag before the
                // intent, so the TRACK_INDEX in the intent refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem audioItem = playlist.getItem(_trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    // play the file directly
                    Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", _trackIndex);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // pass position for resuming last saved position
                    // when play button is pressed and file is local
                    int seekPosition = getSeekPosition();
                    // Playback resumes from where the seek bar stands, and that position is also
                    // saved in the cache for this uri.
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekPosition);
                    }

                    setStatusText(CacheStatus.PLAYING);
                    startAndBind(serviceIntent);
                } else if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {
                    // check if in cache
                    if (audioCacheService != null) {
                        // The cache service must be bound to know whether a local copy exists;
                        // without it only a toast is shown.
                        String file = audioItem.uri;
                        if (audioCacheService.hasLocalFile(file)) {
                            // play from cache
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", _trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            // pass position for resuming last saved position
                            // when play button is pressed and file is local
                            int seekPosition = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(audioItem.uri, seekPosition);

                            // Status shows STREAMING only when the service already has this file
                            // open and is streaming it; otherwise playing from the cache shows
                            // PLAYING.
                            CacheStatus newStatus = CacheStatus.PLAYING;
                            if (audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri)) {
                                // The file is currently open
                                if (audioService.isStreaming()) {
                                    newStatus = CacheStatus.STREAMING;
                                }
                            }
                            setStatusText(newStatus);
                            startAndBind(intent);
                        } else {
                            // STREAM mode sends a play request for the remote uri; any other mode
                            // downloads the file instead, which does nothing while canDownload
                            // reports it queued, downloading, downloaded or playing.
                            if (mode == PlayMode.STREAM) {
                                // streaming
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", _trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                // pass position for resuming last saved position
                                int seekPosition = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(audioItem.uri, seekPosition);

                                CacheStatus newStatus = CacheStatus.STREAMING;
                                if (audioService != null &&
                                        isCurrentFile(audioService.getCurrentItem().uri)) {
                                    // The file is currently open
                                    if (audioService.isPlayingLocalFile()) {
                                        newStatus = CacheStatus.PLAYING;
                                    }
                                }
                                setStatusText(newStatus);
                                startAndBind(intent);
                            } else {
                                // download
                                if (canDownload(audioItem.uri)) {
                                    // start the download
                                    if (file != null && file.length() > 0) {
                                        // External storage is checked before the download; the
                                        // seek position is saved first so a later play resumes
                                        // there, and a false return from startDownload is reported
                                        // by a toast.
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                            if (!audioCacheService.startDownload(file, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible, and the whole buttons area gets the
     * matching click listener so a tap anywhere on it toggles.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttons == null) {
            buttons = findViewById(R.id.buttons);
        }
        // Buttons area may be missing if the control layout failed to inflate; each view is
        // updated only if found.
        if (buttons != null) {
            buttons.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Download is offered for any cache status except queued, downloading, downloaded or playing;
     * without a bound cache service it is never offered.
     */
    private boolean canDownload(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
        return cacheStatus != CacheStatus.QUEUED &&
                cacheStatus != CacheStatus.DOWNLOADING &&
                cacheStatus != CacheStatus.DOWNLOADED &&
                cacheStatus != CacheStatus.PLAYING;
    }


    /**
     * Indices with no item are ignored, so _trackIndex changes only for a real track; the method
     * then fills title, position, date, description, cache status, duration and saved position,
     * and syncs menus and playback state.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // remember the new track index
                _trackIndex = trackIndex;

                // get fields for this track
                String title = audioItem.title;
                String description = audioItem.description;
                String dateText = "";
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    // A date that parses is shown relative to now at minute resolution with
                    // abbreviated units and months; one that does not parse is shown as the raw
                    // string.
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = audioItem.date;
                    }
                }

                // populate the title text
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                // populate the track
                textView = (TextView) findViewById(R.id.track_text);
                String trackText = null;
                if (_trackIndex != -1 && playlist != null) {
                    // Position is shown one-based, so index 0 of a 12-item playlist is formatted
                    // as 1 of 12.
                    trackText = getString(R.string.x_of_y, _trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // populate the date text
                textView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // populate the description text
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }

                // populate the artist text
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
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

                refreshCacheStatus(audioItem.uri);
                // The download bar stays visible only while this file is downloading; for any
                // other status it is hidden.
                if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // set full total time
                if (audioItem.duration > 0) {
                    // Duration is in seconds and is multiplied by 1000 for the seek bar maximum,
                    // so 95 seconds gives a max of 95000; with no duration the previous total text
                    // and maximum stay.
                    setTimeTotal(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // Saved progress is applied after the maximum is set, because SeekBar limits
                // progress to its current maximum.
                refreshProgress(audioItem.uri);

                // Update menu items
                updateGotoItem();
                updateMenuItems();

                // Playback state is synced last so that a playing or paused service overrides the
                // cache label set earlier in this method.
                syncPlaybackState();
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, _sourceId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Only DOWNLOADING counts here; a QUEUED file is not reported as downloading.
     */
    private boolean isDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        // check the status of the download
        return audioCacheService.getStatus(fileName) == CacheStatus.DOWNLOADING;
    }

    /**
     * Used where cancelling should also be possible before the download actually begins.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
        return cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING;
    }

    /**
     * getCurrentFile returns an empty string when no track is shown, and empty names are rejected,
     * so nothing matches in that case.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    private CacheStatus getCacheStatus(String audioFile) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(audioFile);
        }
        return CacheStatus.NONE;
    }

    /**
     * Shows free text, unlike setStatusText, which shows a status label.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void refreshCacheStatus(String audioFile) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(audioFile));
        }
    }

    /**
     * A saved position above 0 is shown on the bar and as time; 0 or none resets the bar to 0:00;
     * without a bound cache service nothing changes.
     */
    private void refreshProgress(String audioFile) {
        int progressBytes = -1;
        if (audioCacheService != null) {
            progressBytes = audioCacheService.getProgress(audioFile);
            if (progressBytes > 0 && getSeekBar() != null) {
                seekBar.setProgress(progressBytes);
                setTimeCurrent(TimeFormatter.format(progressBytes));
            } else {
                resetProgress();
            }
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service holds this playlist, whatever its playback state or current track.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True when the playlist's current index is the track shown, regardless of what the service is
     * doing.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == _trackIndex);
    }

    /**
     * True when the service holds this playlist and is on the shown track; it does not require the
     * service to be playing.
     */
    private boolean isPlayingThisTrack() {
        boolean serviceHasSamePlaylist = false;
        if (audioService != null) {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                boolean isSamePlaylistAndTrack = (audioService.trackIndex == _trackIndex);
                if (isSamePlaylistAndTrack) {
                    serviceHasSamePlaylist = true;
                }
            }
        }
        return serviceHasSamePlaylist;
    }

    /**
     * Acts only when the service holds this playlist on the shown track.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            // The PAUSED status is saved in the cache before the pause request is sent, so the
            // cache reflects the pause even before the service reports it.
            boolean serviceHasSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == _trackIndex;
            if (serviceHasSamePlaylist == true) {
                // save state
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
                }
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Returns 0 when the seek bar is not found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * Returns an empty string when there is no playlist or no item at _trackIndex; callers compare
     * it with broadcast uris, which are required to be non-empty.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(_trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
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
     * The goto item is only meaningful when the service is on this playlist but on a track other
     * than the one shown.
     */
    private void updateGotoItem() {
        // update the goto menu
        if (gotoMenuItem != null) {
            boolean showItem = gotoMenuItem.isVisible();
            // The menu is rebuilt only when visibility actually changes, avoiding redundant
            // invalidations.
            boolean newShowItem = audioService != null && _trackIndex != -1 && isPlaylistPlaying() &&
                    !isCurrentTrack();
            if (showItem != newShowItem) {
                gotoMenuItem.setVisible(newShowItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares each download-related item's current visibility with the new one and rebuilds the
     * options menu only when something changed; without a cache service or playlist all three are
     * hidden.
     */
    private void updateMenuItems() {
        boolean menuNeedsUpdate = false;
        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem audioItem = playlist.getItem(_trackIndex);
            // streamable and not yet in the cache
            boolean isRemoteOnly = audioItem != null && audioItem.isRemote() && !audioCacheService.hasLocalFile(file);
            if (downloadMenuItem != null) {
                boolean menuItemVisible = downloadMenuItem.isVisible();
                // Download is offered only for remote items not yet cached and in a state
                // canDownload accepts; cancel only while DOWNLOADING; delete only for remote items
                // that have a local copy.
                boolean newMenuItemVisible = isRemoteOnly && canDownload(file);
                if (menuItemVisible != newMenuItemVisible) {
                    downloadMenuItem.setVisible(newMenuItemVisible);
                    menuNeedsUpdate = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                boolean menuItemVisible = cancelDownloadMenuItem.isVisible();
                boolean newMenuItemVisible = isRemoteOnly && isDownloading(file);
                if (menuItemVisible != newMenuItemVisible) {
                    cancelDownloadMenuItem.setVisible(newMenuItemVisible);
                    menuNeedsUpdate = true;
                }
            }
            if (deleteMenuItem != null) {
                boolean menuItemVisible = deleteMenuItem.isVisible();
                boolean newMenuItemVisible = audioItem != null && audioItem.isRemote() && audioCacheService.hasLocalFile(getCurrentFile());
                if (menuItemVisible != newMenuItemVisible) {
                    deleteMenuItem.setVisible(newMenuItemVisible);
                    menuNeedsUpdate = true;
                }
            }
        } else {
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                menuNeedsUpdate = true;
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                menuNeedsUpdate = true;
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                menuNeedsUpdate = true;
            }
        }

        // supportInvalidateOptionsMenu causes onPrepareOptionsMenu to run, which recomputes these
        // items with its own rules, so the final visibility comes from there.
        if (menuNeedsUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Used by showTrack to sync with the service's current state instead of a broadcast; the play
     * button is chosen from the service's playing flag alone.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            // sync with service
            PlaybackState playbackState = audioService.getState();
            if (playbackState == PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                CacheStatus newStatus = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
                setStatusText(newStatus);
            } else if (playbackState == PlaybackState.Paused) {
                stopBlink();
                setStatusText(CacheStatus.PAUSED);
            } else if (playbackState == PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                CacheStatus newStatus = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
                setStatusText(newStatus);
            } else if (playbackState == PlaybackState.Preparing) {
                startBlink();
                // check if currently streaming
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(_trackIndex);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.hasLocalFile(audioItem.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets to 0 and 0:00 without touching the maximum or the total time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * The view is looked up afresh each time; nothing happens until both the seek bar and the
     * audio service exist.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            // set time and progress
            boolean serviceHasSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isSamePlaylistAndTrack = serviceHasSamePlaylist && audioService.trackIndex == _trackIndex;
            // When the service is prepared on this playlist and track, its live duration and
            // position drive the bar and the once-a-second updater is started if playing;
            // otherwise the position saved in the cache is shown.
            if (audioService.isPrepared() && isSamePlaylistAndTrack) {
                int maxSeconds = audioService.getDuration();
                seekBar.setMax(maxSeconds);
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int totalDuration = audioService.getDuration();
                setTimeTotal(totalDuration > 0 ? TimeFormatter.format(totalDuration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                // With no cache service or no item, only the bar is reset and the current-time
                // text is left as it was.
                AudioItem audioItem = playlist != null ? playlist.getItem(_trackIndex) : null;
                if (audioCacheService != null && audioItem != null) {
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setTimeCurrent(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // setup listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Reacts only to user drags: it seeks the service only when the service is on this
                // track, but always stores the dragged position in the cache when the audio
                // service is bound, so the next play request resumes there.
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // set the seek position
                        if (audioService != null) {
                            boolean serviceHasSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isSamePlaylistAndTrack = serviceHasSamePlaylist && audioService.trackIndex == _trackIndex;
                            if (isSamePlaylistAndTrack) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFile(), progress);
                            }
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // update player controls
            boolean isPlaying = audioService.isPlaying();
            // The pause button shows only when the service is playing this exact track; playing
            // another track leaves the play button visible.
            updatePlayPauseButtons(isPlaying && isSamePlaylistAndTrack);
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            // stop
            blinkTimer.stop();
        }
    }

    /**
     * The blink needs the current-time view; the time is made visible as the blink starts.
     */
    private void startBlink() {
        if (blinkTimer != null && timeCurrent != null) {
            // start
            blinkTimer.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    // Inherited methods
    // ----------------------------------------------------------------------

    /**
     * Applies the header background color and the tint color of the player controls.
     *
     * @param primaryColor header background color, or -1 to keep the current one
     * @param tintColor    tint color, or -1 to take it from the theme
     */
    @Override
    protected final void applyThemeColors(final int primaryColor, int tintColor) {
        // -1 keeps the existing header colors; any other value is applied to both header layouts
        // before the tint color is applied.
        if (primaryColor != -1) {
            headerColor = primaryColor;
            LinearLayout header = (LinearLayout) findViewById(R.id.music_controls);
            if (header != null) {
                header.setBackgroundColor(headerColor);
            }
            header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(headerColor);
            }
        }
        applyThemeColor(tintColor);
    }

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
        return getString(R.string.Podcast24916_activity_title);
    }


    @Override
    protected final boolean shouldShowAds() {
        // Ad display is decided by the shared gate for this screen.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adContainer);
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Download, cancel, pause, stop, rewind and delete return at once; stream and play break
        // out of the switch and log a play event; download-and-play also breaks out and is logged
        // when an item exists, and otherwise returns without logging.
        switch (item.getItemId()) {
            case CONTEXT_ITEM_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(_trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps each autoplay PendingIntent distinct, so a
                        // later one does not replace an earlier pending request.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast24916.createPlayPendingIntent(this, playlist, _trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // an intent carries the uri, the autoplay flag and the PendingIntent
                            // to start after the download.
                            audioCacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            case CONTEXT_ITEM_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case CONTEXT_ITEM_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case CONTEXT_ITEM_STREAM: {
                startPlayback(PlayMode.STREAM);
                break;
            }
            case CONTEXT_ITEM_PLAY: {
                startPlayback(playMode);
                break;
            }
            case CONTEXT_ITEM_PAUSE: {
                // Pause is sent only when the service is on the shown track.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            }
            case CONTEXT_ITEM_STOP: {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case CONTEXT_ITEM_REWIND: {
                if (isPlaylistPlaying()) {
                    // isPlaylistPlaying ensures audioService is non-null; the service and the
                    // saved position of the playlist's current item are set back to 0.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    // clear seek bar
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        // The seek bar is cleared only if the track shown is the one the service
                        // rewound.
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                return true;
            }
            case CONTEXT_ITEM_DELETE: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFile());
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        Analytics.logEvent("Podcast Episode", "Play", "Podcast24916");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // allocate local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24916_activity_title);

        // inflate control buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Control buttons are inflated from the stub; setInflatedId(-1) leaves the inflated layout
        // with its own id, and if inflation yields nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            // Buttons are wired after inflation because they live in the inflated layout; all
            // three are registered for the context menu, so a long press on any of them opens it.
            if (stub.inflate() == null) {
                // unable to inflate audio controls layout
                stub.setVisibility(View.GONE);
            }
        }

        // set up play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        // set up pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        // set up buttons
        if (buttons == null) {
            buttons = findViewById(R.id.buttons);
        }
        if (buttons != null) {
            registerForContextMenu(buttons);
        }

        // set app-specific values
        if (_sourceId == -1) {
            // The activity index is resolved once per instance and reused for the analytics
            // category.
            _sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24916");
        }

        // restore state
        if (savedInstanceState != null) {
            // restore track index
            _trackIndex = savedInstanceState.getInt("Track");
            // reload last track
            if (playlist != null && _trackIndex != -1) {
                // The saved index is restored here, but the track is shown only if a playlist is
                // already set; otherwise onStart shows it after loading the playlist.
                showTrack(_trackIndex);
            }
        }

        // With a playlist but no track, the index from the launching intent is shown after
        // reloading the current playlist from the manager.
        if (playlist != null && _trackIndex == -1) {
            // intent may have a track index
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24916_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adContainer);

        // set the volume controls to affect the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 derives the control tint from the theme.
        applyThemeColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Entries are added only while the cache service is bound and a playlist exists; remote
        // items not yet cached get download, cancel, stream, pause and stop choices, cached or
        // local ones get play, pause and stop, and all get rewind and delete when applicable.
        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(_trackIndex);
            // streamable and not yet in the cache
            boolean isRemoteOnly = audioItem != null && audioItem.isRemote()
                    && !audioCacheService.hasLocalFile(getCurrentFile());
            if (isRemoteOnly) {
                // file not in cache
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, CONTEXT_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, CONTEXT_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // stream
                boolean showStream = false;
                if (audioCacheService != null) {
                    // stream if not already streaming, or downloading
                    CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFile());
                    // Stream is hidden while this file is already streaming, downloading,
                    // downloaded, playing or paused, and offered for any other status.
                    if (cacheStatus == CacheStatus.STREAMING ||
                            cacheStatus == CacheStatus.DOWNLOADING ||
                            cacheStatus == CacheStatus.DOWNLOADED ||
                            cacheStatus == CacheStatus.PLAYING ||
                            cacheStatus == CacheStatus.PAUSED) {
                        showStream = false;
                    } else {
                        showStream = true;
                    }
                }
                if (showStream) {
                    addMenuItem(menu, CONTEXT_ITEM_STREAM, R.string.audio_context_menu_stream);
                }

                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no service bound isPlayingThisTrack is false, so Play is added without
                // touching audioService.
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered once the seek bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTEXT_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.hasLocalFile(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_ITEM_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Items are captured so later updates can change their visibility without searching the
        // menu again.
        gotoMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        if (showShare) {
            // Show Share button
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // set icon
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove Share menu item
            menu.removeItem(R.id.share);
        }
        // The menu is then passed to the superclass's own menu setup together with the inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        stopBlink();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see this new
            // intent.
            setIntent(intent);

            Playlist audioPlaylist = Podcast24916_PlaylistManager.getCurrentPlaylist();
            if (audioPlaylist != null) {
                playlist = audioPlaylist;
            }

            // load current track by index
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // The playlist is replaced only when the manager has one, and the track changes only
            // when the intent carries an index.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent mIntent = null;
        // Share and preferences build an intent that is started after the switch; every other
        // handled item acts directly and returns true.
        int id = item.getItemId();
        switch (id) {
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFile());
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            }
            case R.id.goto_current_track: {
                String msg = null;
                if (playlist != null) {
                    // Jumps to the playlist's current track, or explains by toast that there is
                    // none or that no playlist is loaded.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    } else {
                        msg = getString(R.string.no_current_track);
                    }
                } else {
                    msg = getString(R.string.error_no_playlist);
                }
                if (msg != null) {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    // clear seek bar
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                break;
            }
            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            }
            case R.id.share: {
                // Share text is the title, optional details in parentheses, then the uri; for
                // example title Ep 1, artist Ann and album Talks give "Ep 1 (Ann, Talks) uri", and
                // a date is appended only if it parses.
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(_trackIndex);
                    if (audioItem != null) {
                        String audioTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean showArtist = artist != null && artist.length() > 0;
                        boolean showAlbum = album != null && album.length() > 0;
                        boolean showDate = date != null && date.length() > 0;
                        // The first present detail opens the parentheses without a comma; each
                        // later one is prefixed with a comma.
                        if (showArtist || showAlbum || showDate) {
                            String titleWithDetails = audioTitle + " (";
                            if (showArtist) {
                                titleWithDetails += artist;
                                if (showAlbum) {
                                    titleWithDetails += ", " + album;
                                }
                                if (showDate) {
                                    Date dtm = DateParser.parse(date);
                                    if (dtm != null) {
                                        titleWithDetails += ", " + DateUtils.formatDateTime(this, dtm.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (showAlbum) {
                                titleWithDetails += album;
                                if (showDate) {
                                    Date dtm = DateParser.parse(date);
                                    if (dtm != null) {
                                        titleWithDetails += ", " + DateUtils.formatDateTime(this, dtm.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (showDate) {
                                Date dtm = DateParser.parse(date);
                                if (dtm != null) {
                                    titleWithDetails += DateUtils.formatDateTime(this, dtm.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            titleWithDetails += ")";
                            audioTitle = titleWithDetails;
                        }
                        shareText = audioTitle + " " + audioItem.uri;
                    }
                    title = shareText;
                }
                mIntent = new Intent(Intent.ACTION_SEND);
                mIntent.setType("text/plain");
                // The final text is put into the listening_to string, with the activity title used
                // when no playlist is loaded.
                mIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            }
            case R.id.preferences: {
                mIntent = new Intent(this, PodcastPreferences.class);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        if (mIntent != null) {
            startActivity(mIntent);
        }
        return true;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto is shown when the service holds this playlist and its current index is a track
        // other than the one shown.
        if (gotoMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean serviceHasSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                gotoMenuItem.setVisible(serviceHasSamePlaylist &&
                        trackIndex != -1 &&
                        trackIndex != _trackIndex);
            } else {
                gotoMenuItem.setVisible(false);
            }
        }

        // The rules match updateMenuItems, except that cancel is also offered while queued and
        // everything is hidden when downloads are disabled.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem audioItem = playlist.getItem(_trackIndex);
            // streamable and not yet in the cache
            boolean isRemoteOnly = audioItem != null && audioItem.isRemote() && !audioCacheService.hasLocalFile(file);
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(isRemoteOnly && canDownload(file));
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(isRemoteOnly && isQueuedOrDownloading(file));
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.hasLocalFile(getCurrentFile()));
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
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

    /**
     * Saves the current track index.
     *
     * @param outState Bundle to save into.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the track index
        outState.putInt("Track", _trackIndex);
    }

    @Override
    public void onStart() {
        // The steps run in order: load the playlist, show a track, read the play mode, bind both
        // services, register receivers, then refresh the seek bar.
        super.onStart();

        // get playlist
        if (playlist == null) {
            playlist = Podcast24916_PlaylistManager.getCurrentPlaylist();
        }

        // load current track by index
        if (playlist != null) {
            if (_trackIndex != -1) {
                showTrack(_trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // get play mode
        playMode = PodcastPreferences.getPlayMode(this);


        // bind audio service
        if (!serviceBound && !audioBindRequested) {
            // The audio service is bound without being started, and the requested flag prevents a
            // second bind before the connection arrives.
            audioBindRequested = true;
            Intent audioServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // bind audio cache service
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // start the service in case it isn't already running
            startService(cacheServiceIntent);
            // BIND_IMPORTANT raises the importance given to the cache service while this screen is
            // bound to it.
            bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            // When the cache service is still bound, the same cache selection and merge as in the
            // connection callback are repeated.
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24916_cache.dat");
            }
        }

        // register broadcast receivers
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // Each receiver is registered once per start and set to null in onStop, so a null
            // field means it is not registered.
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (fileDownloadReceiver == null) {
            // Downloader events; DOWNLOADED is in the filter, but the receiver acts only on
            // progress, cancel and error.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            // Cache events; LOADED and DOWNLOADING are not in this filter, so their branches in
            // the receiver are not reached through this registration.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // update seek bar
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // The cache is saved before unbinding because the service reference is cleared right
        // afterward; the flags are reset by hand because unbindService does not trigger
        // onServiceDisconnected.
        super.onStop();

        // save cache
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // destroy audio service connection
        if (serviceBound) {
            // Both the bound and requested flags are reset so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        // destroy cache service connection
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // View references are dropped so the lazy lookups find them again after the screen
        // restarts.
        statusText = null;
        seekBar = null;
    }

}
