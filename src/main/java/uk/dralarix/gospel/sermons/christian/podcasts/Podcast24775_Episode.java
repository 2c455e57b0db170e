/*
 * Drives a screen for one episode of a shared playlist. Playback is started, paused, seeked and
 * stopped through a bound AudioService, and the episode file is downloaded, cancelled or deleted
 * through a bound AudioCacheService. onStart picks the playlist and track, binds both services and
 * registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters, so
 * the service fields are usable only between those two calls. Service connections and receivers
 * all feed back into the same view helpers: status label, seek bar, time labels, play and pause
 * buttons and menu visibility. trackIndex selects the item every helper works on, and one position
 * number is shared by the seek bar, the SEEK_TO extra, the cache's stored progress and the service
 * position.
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

// Podcast24775 Activity Extension

/**
 * Audio episode activity for playing a single audio item from a Podcast24775.
 */
public class Podcast24775_Episode extends AndromoActivity {
    /**
     * Static, so one gate object is shared by every instance of this activity; shouldShowAds asks
     * it with the fixed key given there and adds no conditions of its own.
     */
    private static AndromoActivity.AdGate adChecker = new AndromoActivity.AdGate();

    /**
     * Holds the last color from applyThemeColors that was not -1; it is painted on the controls
     * strip and the episode header backgrounds.
     */
    private int headerColor;

    @Override
    protected void applyThemeColors(int color, int accentColor) {
        // A color of -1 leaves both backgrounds untouched, but the accent is passed to
        // applyThemeColor in either case, and that method resolves its own -1 from the toolbar
        // theme.
        if (color != -1) {
            headerColor = color;

            // Either view can be absent from the inflated layout, so each is null-checked before
            // its background is set.
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null)
                controlsView.setBackgroundColor(headerColor);

            LinearLayout layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(headerColor);
        }

        // The accent is applied after the backgrounds so icon tints and label colors are set
        // together in one place, applyThemeColor, which onCreate also calls with -1.
        applyThemeColor(accentColor);
    }

    @Override
    protected boolean isHomeActivity() {
        return true;
    }

    @Override
    public String[] getActivityClasses() {
        // The class list comes from a string-array resource, so it can be changed without touching
        // this code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast24775_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        // The ad decision is delegated to the shared adChecker on every call.
        return adChecker.isAllowed(this, "none");
    }

    /**
     * Initialize the content view.
     */
    @Override
    protected void setContentLayout() {
        // Show the layout
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Index of this activity among the app's activities; -1 until onCreate looks it up by class
     * name. showTrack uses it to build the analytics category name.
     */
    int podcastId = -1;

    @Override
    public void loadAds() {
        // The base class loads its own ads first; the banner then goes into contentAdLayout, and a
        // missing layout is passed to AdLoader as null.
        super.loadAds();

        // Load ads into the content ad layout (if found)
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * This hook is called whenever an item in a context menu is selected. The default implementation simply returns false to have the normal processing happen (calling the item's Runnable or sending a message to its Handler as appropriate). You can use this method for any items for which you would like to do processing without those other facilities.
     *
     * @param item The item that was invoked
     * @return Return false to allow normal context menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // Cases that only change playback or the cache return true directly. The three play cases
        // break out of the switch so a "Play" analytics event is logged before returning true. For
        // example, MENU_PLAY_STREAM calls startPlayback(STREAM), breaks and reaches the log call,
        // while MENU_STOP returns before it.
        switch (item.getItemId()) {
            case MENU_PAUSE:
                // Pause is sent only when the service holds this playlist and its trackIndex
                // equals the shown track; pausePlayback repeats the same check, so this outer test
                // only skips the call.
                if (isCurrentTrackPlaying()) {
                    // pause and set play button
                    pausePlayback();
                }
                return true;

            case MENU_STOP:
                // STOP is sent as a startService command rather than a direct method call. The
                // test is only that the service holds this playlist, so it also stops another
                // track of the same playlist.
                if (isPlaylistPlaying()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case MENU_REWIND:
                // Rewind acts whenever the service holds this playlist, even when a different
                // track of it is playing.
                if (isPlaylistPlaying()) {
                    // update the playback position
                    audioService.seekTo(0);

                    // mark the file position as 0
                    if (audioCacheService != null && playlist != null) {
                        // The progress reset is stored for the playlist's current item, which can
                        // differ from the item shown on this screen.
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null)
                            audioCacheService.setProgress(playingItem.uri, 0);
                    }

                    // The bar and label go back to 0:00 only when the shown track is the one
                    // loaded in the service; otherwise the bar keeps showing the shown item's
                    // saved position.
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        // show progress
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case MENU_PLAY_STREAM:
                // Forces streaming for this one request, whatever the play-mode preference says.
                startPlayback(PlayMode.STREAM);
                break;

            case MENU_PLAY_DEFAULT:
                // playMode is read from preferences in onStart. With STREAM, an uncached remote
                // item is streamed; with any other mode, startPlayback queues a download for it
                // instead of playing.
                startPlayback(playMode);
                break;

            case MENU_DOWNLOAD: {
                // With the cache bound, the request goes straight to it. Otherwise an explicit
                // DOWNLOAD intent starts AudioCacheService with the same URI and AUTOPLAY false,
                // so the request still reaches the service while unbound.
                if (audioCacheService != null) {
                    // queue the download
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    // service is not bound so use a startService() call instead
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    // get the item
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The number from RequestCodes.next() is given to createPlayPendingIntent
                        // together with the playlist, track index and title. That PendingIntent
                        // goes to the cache service directly or, when unbound, as AUTOPLAY_INTENT
                        // with AUTOPLAY true.
                        int notificationId = RequestCodes.next();

                        // get the pending intent
                        PendingIntent pendingIntent = Podcast24775.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, notificationId);

                        if (audioCacheService != null) {
                            // queue the download
                            audioCacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            // service is not bound so use a startService() call instead
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        // Breaking here instead of returning sends control to the analytics log
                        // after the switch. When no playlist or no item is found, the case returns
                        // true without logging.
                        break;
                    }
                }
                return true;
            }

            case MENU_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    // Cancel has no unbound fallback: with the cache service unbound, choosing it
                    // only consumes the event.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }

            case MENU_DELETE: {
                if (audioCacheService != null) {
                    // Delete follows the same pattern as download: a direct call when bound,
                    // otherwise a DELETE intent carrying the URI in FROM_URI.
                    audioCacheService.deleteItem(getCurrentFile());
                } else {
                    // service is not bound so use a startService() call instead
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the play cases that break out of the switch; every other case returns
        // inside it.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24775");
        return true;
    }

    /**
     * Assigned in audioConnection.onServiceConnected and cleared on disconnect and in onStop, so
     * it is null whenever the audio service is not bound.
     */
    private AudioService audioService;
    private boolean audioServiceBound;
    /**
     * audioBindRequested stops onStart from binding again while a bind is pending. startAndBind
     * and onStart set it, and onStop clears it together with audioServiceBound.
     */
    private boolean audioBindRequested;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Created and registered in onStart, then unregistered and nulled in onStop; the null check in
     * onStart is what keeps it from being registered twice.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * The cache service mirrors the audio service fields: cacheBindRequested blocks a second bind
     * in onStart, and onStop resets both flags and the reference.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Comes from Podcast24775_PlaylistManager, or is adopted from the service. onServiceConnected
     * can swap it for the service's own instance when isSamePlaylist matches, so current index and
     * playback state are read from the same object the service uses.
     */
    private Playlist playlist;
    /**
     * Index of the item on screen, with -1 for none. It is restored from the "Track" state key and
     * otherwise taken from the TRACK_INDEX intent extra; showTrack only changes it when an item
     * exists at the new index.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Static and false here, so the context menu's download entries and the options menu's
     * download, cancel and delete items stay hidden while it keeps that value.
     */
    private static boolean downloadsEnabled = false;
    private LocalBroadcastManager broadcastManager;

    // context menu item ids
    private static final int MENU_PAUSE = 16;
    /**
     * These ids serve both as item ids in addContextMenuItem and as case labels in
     * onContextItemSelected; they need to be distinct from each other and from other ids in the
     * same menu.
     */
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_PLAY_STREAM = 14;
    private static final int MENU_PLAY_DEFAULT = 15;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_DELETE = 19;

    /**
     * Default used until onStart replaces it with PodcastPreferences.getPlayMode.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Captured in onCreateOptionsMenu; all four stay null until the options menu is first created,
     * which is why the update methods null-check them.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Bound to the thread that creates the activity; it is used to post the delayed status restore
     * after a deletion.
     */
    private final Handler handler = new Handler();
    /**
     * Starting accent for icon and label tinting until applyThemeColor stores a resolved or
     * passed-in color.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Kept as fields so updatePlayButtons can swap the shared buttons container between these two
     * listener instances without allocating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // button click listeners
    final class PlayClickListener implements View.OnClickListener {
        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            // Plays with the preferred mode, the same path as the context menu's default play, and
            // logs the same analytics event.
            startPlayback(playMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast24775");
        }
    }
    final class PauseClickListener implements View.OnClickListener {
        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            // Delegates to pausePlayback, which does nothing unless the service is on this exact
            // track.
            pausePlayback();
        }
    }
    /**
     * Returns false when the cache is unbound or the file is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING; any other status, such as NONE, CANCELLED or ERROR, allows a new download.
     */
    private boolean canDownload(String currentFile) {
        if (audioCacheService == null)
            return false;

        CacheStatus status = audioCacheService.getStatus(currentFile);
        return status != CacheStatus.QUEUED
                && status != CacheStatus.DOWNLOADING
                && status != CacheStatus.DOWNLOADED
                && status != CacheStatus.PLAYING
                ;
    }

    /**
     * Add a context menu item if it is not already added to the context menu
     * @param menu The context menu
     * @param id The id to search for
     * @param titleId The resource Id of the menu item title to add
     */
    private static void addContextMenuItem(ContextMenu menu, int id, int titleId) {
        // Looking the id up first keeps the same entry from being added twice to one menu; new
        // entries use group 0 and order 0.
        MenuItem item = menu.findItem(id);
        if (item == null)
            menu.add(0, id, 0, titleId);
    }

    /**
     * Apply the currently selected theme color and style to changeable controls.
     * @param color The color.
     */
    private void applyThemeColor(int color) {

        // -1 means no explicit accent: the text color of a context themed with toolbar_theme is
        // used instead. If that attribute resolves to 0, accentColor keeps its previous value.
        if (color == -1) {
            int newTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (newTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, newTheme));
                color = color;
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // apply color to player control icons
        ImageView view = (ImageView) findViewById(R.id.play);
        // Both icons are tinted with SRC_IN, so the accent fills the icon's own shape; the five
        // labels below get the same color as text.
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    // player controls
    // prefers the cache's own status for the file, otherwise the given fallback
    private CacheStatus resolveCacheStatus(String currentFile, CacheStatus cacheStatus) {
        // The cache's own status wins over the caller's fallback. For example, a file the cache
        // reports as DOWNLOADED keeps that label while playing, while NONE or an unbound cache
        // falls back to the given PLAYING or STOPPED.
        CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(currentFile) : CacheStatus.NONE;
        if (status != CacheStatus.NONE)
            return status;
        return cacheStatus;
    }
    private void startPlayback(PlayMode playMode) {
        // Does nothing unless a playlist is set and trackIndex is valid for it. The bound service
        // receives this playlist and player type 2 first, so the PLAY intent's TRACK_INDEX refers
        // to the same list; type 2 is also what the STATE_CHANGED receiver and onServiceConnected
        // test for.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // update the audio service with the current playlist and data
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            // Update the currently playing audio item
            AudioItem currentAudioItem = playlist.getItem(trackIndex);

            // A valid index can still yield a null item, in which case no request is sent.
            if (currentAudioItem == null)
                return;

            // Assets and local files play directly from the seek bar's position. That position is
            // also stored as the file's progress so it is found again after leaving the screen.
            if (currentAudioItem.isAsset() || currentAudioItem.isLocalFile()) {
                // play from the asset location

                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);

                if (audioCacheService != null)
                    audioCacheService.setProgress(currentAudioItem.uri, seekPosition);
                setStatusLabel(CacheStatus.PLAYING);
                startAndBind(intent);

            } else if (!currentAudioItem.isLiveStream() && currentAudioItem.isRemote()) {
                // determine which is best source, cache or file
                if (audioCacheService != null) {
                    // Remote items that are not live streams pick a source: a cached copy plays
                    // directly, STREAM mode plays from the network, and any other mode queues a
                    // download without playing.
                    AudioCacheService audioCache = audioCacheService;
                    String currentFile = currentAudioItem.uri;
                    boolean isCached = audioCache.isCached(currentFile);
                    if (isCached) {
                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                        audioCache.setProgress(currentAudioItem.uri, position);
                        // The label reads STREAMING only when the service already holds this same
                        // file and is streaming it; in all other cases it reads PLAYING.
                        CacheStatus cacheStatus = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                        setStatusLabel(cacheStatus);
                        startAndBind(intent);
                    } else if (playMode == PlayMode.STREAM) {
                        // use default download and play action
                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                        audioCache.setProgress(currentAudioItem.uri, position);
                        // This branch defaults the other way: STREAMING, unless the service
                        // already plays this same file from local storage, in which case PLAYING.
                        CacheStatus cacheStatus = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING;
                        setStatusLabel(cacheStatus);
                        startAndBind(intent);
                    } else {
                        // queue the current file for download, skip if unavailable or already downloading
                        if (this.canDownload(currentFile)) {
                            // get the current file name
                            String fromUri = currentAudioItem.uri;

                            // queue the download, we do not do anything if the file is already queued for download
                            if (fromUri != null && fromUri.length() > 0) {
                                // check external storage is available if necessary
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // The current bar position is saved before queuing.
                                    // startDownload is called with true here, where the menu's
                                    // plain download passes false, and a false result is reported
                                    // with a toast.
                                    audioCache.setProgress(currentAudioItem.uri, getSeekPosition());
                                    if (!audioCache.startDownload(fromUri, true))
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound cache no source can be chosen, so a remote play request is
                    // refused with a toast instead of being sent.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * startService keeps the service running beyond this binding. A bind is made only when not yet
     * bound; onServiceConnected then sets up the seek bar.
     */
    private void startAndBind(Intent intent) {
        startService(intent);

        // When already bound, onServiceConnected will not run again, so the seek bar is set up
        // directly.
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private boolean isCurrentTrackPlaying() {
        // True when the service holds this same playlist and its trackIndex is the shown track. It
        // does not check that audio is actually playing, so callers add isPlaying or isPaused
        // where that matters.
        return (audioService != null && playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    private boolean isPlaylistPlaying() {
        // Looser than isCurrentTrackPlaying: the playlist must match, but the service may be on
        // any track of it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void pausePlayback() {
        // Uses the same test as isCurrentTrackPlaying. The cache entry is marked PAUSED before the
        // PAUSE command is sent, so the stored status already reads PAUSED when the service
        // reacts.
        boolean isPlaying = (audioService != null && playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

        if (isPlaying) {
            // pause and set play button
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
            }

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Each view is looked up lazily and cached in its field; any view missing from the layout
        // is skipped below.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            // The container works as a toggle: while playing a tap pauses, otherwise a tap plays.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            // Play and pause are mutually exclusive, and GONE rather than INVISIBLE lets the
            // visible one take the shared space.
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Returns 0 when the bar is absent. The bar's units come from setMax: showTrack sets
     * item.duration * 1000, so a 90-second item gives max 90000, and setupSeekBar uses the service
     * duration. The same number is sent as SEEK_TO and saved as cache progress.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }
    
    private String getCurrentFile() {
        // Returns an empty string when there is no playlist or no item at trackIndex.
        // isCurrentFile rejects empty strings, so broadcasts never match this case.
        String currentFile = "";
        
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null)
                currentFile = currentItem.uri;
        }
        
        return currentFile;
    }

    /**
     * Counts only DOWNLOADING. updateMenuItems uses this test for the cancel item, while
     * onPrepareOptionsMenu and the context menu use isQueuedOrDownloading, which also counts
     * QUEUED.
     */
    private boolean isDownloading(String currentFile) {
        boolean isDownloading = false;
        
        if (audioCacheService != null)
        {
            CacheStatus status = audioCacheService.getStatus(currentFile);
            isDownloading = status == CacheStatus.DOWNLOADING;
        }
        
        return isDownloading;
    }

    /**
     * False when the cache is unbound; this decides whether the cancel entries are offered.
     */
    private boolean isQueuedOrDownloading(String currentFile) {
        boolean isQueuedOrDownloading = false;

        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(currentFile);

            isQueuedOrDownloading = status == CacheStatus.QUEUED
                    || status == CacheStatus.DOWNLOADING;
        }

        return isQueuedOrDownloading;
    }

    /**
     * Null or empty URIs never match, so a broadcast without a usable file extra is ignored, and
     * so is the empty current file.
     */
    private boolean isCurrentFile(String currentFile) {
        return currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile());
    }
    
    /**
     * Returns NONE when the cache service is unbound, matching the "no status" case in
     * resolveCacheStatus.
     */
    private CacheStatus getCacheStatus(String currentFile) {
        CacheStatus status = CacheStatus.NONE;

        if (audioCacheService != null) {
            status = audioCacheService.getStatus(currentFile);
        }

        return status;
    }

    /**
     * Cached lookup of the status view; onStop clears it so the view is looked up again after a
     * restart.
     */
    private TextView statusTextView;
    
    private void setStatusText(String statusText) {
        // Takes free text for buffering, deletion, error messages and download progress;
        // setStatusLabel is the variant that takes a CacheStatus.
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        
        if (statusTextView != null) {
            statusTextView.setText(statusText);
        }
    }

    private void setStatusLabel(CacheStatus status) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }

        if (statusTextView != null) {
            // STOPPED and READY show an empty label; every other status shows its own getLabel
            // text for this context.
            String statusText = (status == CacheStatus.STOPPED || status == CacheStatus.READY) ? "" : status.getLabel(this);
            statusTextView.setText(statusText);
        }
    }


    private void updateCacheStatus(String currentFile) {
        // With the cache unbound, nothing changes and the previous label stays on screen.
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(currentFile);

            setStatusLabel(status);
        }
    }

    private void updateCacheProgress(String currentFile) {
        if (audioCacheService != null) {
            // Reads the position last stored for this URI, which startPlayback, the seek listener,
            // rewind and POSITION_CHANGED write.
            int position = audioCacheService.getProgress(currentFile);

            // Only a stored position above 0 moves the bar, and a saved 0 resets it to the start.
            if (position > 0 && getSeekBar() != null) {
                // use the actual position in the file
                seekBar.setProgress(position);

                // set the position to seconds
                String currentTimeLabel = TimeFormatter.format(position);
                setCurrentTimeText(currentTimeLabel);
            } else {
                resetProgress();
            }
        }
    }

    private ProgressBar downloadProgress;

    /**
     * Looked up once and cached; the download bar is shown only by FileDownloaderReceiver's
     * progress handling and hidden here.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    
    private TextView timeTotalView;
    
    /**
     * The total-time view is looked up on first use and kept for the rest of the activity's life.
     */
    private void setTotalTimeText(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }
    
    private TextView timeCurrentView;
    
    /**
     * Besides the text, this lookup matters for blinking: startTimeBlink and the blink task do
     * nothing until timeCurrentView has been set here.
     */
    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }
    
    /**
     * Cleared in onStop. getSeekBar and resetProgress look it up again when null, and setupSeekBar
     * always looks it up afresh.
     */
    private SeekBar seekBar;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar getSeekBar() {
        // Lazy lookup; callers then use the seekBar field directly after a non-null result.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        
        return seekBar;
    }
    
    private void setupSeekBar() {
        // Returns without changes when the bar or the bound service is missing, so calls before
        // binding do nothing, and onServiceConnected calls it again once bound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isPlaylistPlaying = this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isPlaylistPlaying && audioService.trackIndex == trackIndex;

            // With the service prepared on this track, the bar follows the live duration and
            // position; otherwise it shows the position stored in the cache for the shown item.
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());

                // get the current position
                String currentTimeLabel;
                // A position of 0 or less shows 0:00 instead of a formatted value.
                int currentTime = audioService.getPosition();
                if (currentTime > 0) {
                    seekBar.setProgress(currentTime);

                    // set the position to seconds
                    currentTimeLabel = TimeFormatter.format(currentTime);
                } else {
                    seekBar.setProgress(0);
                    currentTimeLabel = "0:00";
                }
                setCurrentTimeText(currentTimeLabel);

                //Get total time and displays it
                int totalTime = audioService.getDuration();
                String totalTimeLabel;
                // A duration of 0 or less, as before preparation completes, shows 0:00 as the
                // total.
                if (totalTime > 0) {
                    //set the total time in seconds
                    totalTimeLabel = TimeFormatter.format(totalTime);
                } else {
                    totalTimeLabel = "0:00";
                }
                setTotalTimeText(totalTimeLabel);

                // The progress loop starts only while playing; progressUpdater then reschedules
                // itself every 1000 ms.
                if (audioService.isPlaying()) {
                    // update progress
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not prepared or on another track: fall back to the stored progress for the shown
                // item.
                AudioItem currentItem = this.playlist != null ? this.playlist.getItem(trackIndex) : null;

                if (audioCacheService != null && currentItem != null) {
                    // get the saved position
                    int bytesCopied = audioCacheService.getProgress(currentItem.uri);

                    // The number read from the cache is the position this class stores through
                    // setProgress, so it is handled exactly like a live position; for example,
                    // 42000 sets the bar to 42000 and formats the label from it.
                    String currentTimeLabel;
                    if (bytesCopied > 0) {
                        seekBar.setProgress(bytesCopied);

                        // set the position to seconds
                        currentTimeLabel = TimeFormatter.format(bytesCopied);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeLabel = "0:00";
                    }
                    setCurrentTimeText(currentTimeLabel);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the previous one on every call. Only user drags act: they
            // seek the service when it holds this track, and in all cases update the label and the
            // stored position, so a drag on a track that is not loaded sets where the next play
            // starts.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar sBar) {
                }

                @Override
                public void onProgressChanged(SeekBar sBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isPlaylistPlaying = Podcast24775_Episode.this.playlist != null && Podcast24775_Episode.this.playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlaylistPlaying && audioService.trackIndex == Podcast24775_Episode.this.trackIndex;

                        // Seeking is limited to the loaded track so a drag here cannot move
                        // another track's playback.
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }

                        String currentTimeLabel = TimeFormatter.format(progress);
                        setCurrentTimeText(currentTimeLabel);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar sBar) {
                }
            });

            // The buttons show pause only when the service is playing this very track.
            boolean isPlaying = audioService.isPlaying() && isCurrentTrack;
            updatePlayButtons(isPlaying);
        }
    }
    
    /**
     * Runs on the seek bar's message queue. It only touches the bar for this track and reschedules
     * only while the service is playing, so after a pause a pending tick refreshes the display
     * once and the loop ends.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // update the progress on a loop while music is playing
                boolean isPlaylistPlaying = Podcast24775_Episode.this.playlist != null && Podcast24775_Episode.this.playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isPlaylistPlaying && audioService.trackIndex == Podcast24775_Episode.this.trackIndex;

                // The playlist and trackIndex checks are repeated on every tick because the shown
                // track can change while the loop runs.
                if (isCurrentTrack) {
                    int currentTime = audioService.getPosition();

                    if (currentTime > 0) {
                        seekBar.setProgress(currentTime);

                        // set the position
                        String currentTimeLabel = TimeFormatter.format(currentTime);
                        setCurrentTimeText(currentTimeLabel);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // Rescheduling is tied to isPlaying, not isPaused, which is what ends the loop on
                // pause or stop.
                if (audioService.isPlaying()) {
                    // update progress
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Each tick sets timeCurrentView to the state in blinkVisible and then flips it, so visibility
     * alternates between ticks; ticks do nothing until the view has been looked up. BlinkTimer
     * sets the tick rate.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the timer but leaves the label in whatever visibility the last tick set.
     */
    private void stopTimeBlink() {
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }
    
    /**
     * Starting requires the time label to exist; it is made visible right away so blinking begins
     * from a shown label.
     */
    private void startTimeBlink() {
        // show blinking to indicate update has not started yet
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Next visibility for the blink tick; starts false.
     */
    private boolean blinkVisible;
    
    /**
     * Puts the bar at 0 and the label at 0:00. It is used when the service stops or reports
     * another track, and when no saved position exists.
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
     * Show the selected track.
     */
    private void showTrack(int newTrack) {
        // Does nothing when there is no playlist or no item at newTrack, leaving trackIndex
        // unchanged. Otherwise it sets trackIndex and refills the header, status, time and
        // position for that item, then refreshes menus and syncs the buttons with the service.
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(newTrack);
            if (item != null) {
                // set the track index
                trackIndex = newTrack;

                String title = item.title;
                String description = item.description;
                String pubDate = "";
                String artist = "";

                // An empty or missing date hides the date view. A parsed date is shown relative to
                // now at minute resolution with abbreviated units, and a date DateParser cannot
                // parse is shown as the raw string.
                if (item.date != null && item.date.length() > 0) {
                    // get a relative time for the article age
                    Date pubDateValue = DateParser.parse(item.date);
                    Date date = new Date();
                    // The current time is taken once above so the relative span is measured from
                    // the moment the track is shown.
                    if (pubDateValue != null) {
                        // create a relative date
                        pubDate = DateUtils.getRelativeTimeSpanString(pubDateValue.getTime(), date.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // unparseable date
                        pubDate = item.date;
                    }
                }
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(title);

                textView = (TextView) findViewById(R.id.track_text);
                // The label uses the x_of_y string with a 1-based index: trackIndex 2 in a 5-item
                // playlist passes 3 and 5.
                if (trackIndex == -1 || playlist == null) {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    String trackStatus = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackStatus);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);
                // The date view is hidden rather than left blank, so it takes no space when there
                // is no date.
                if (pubDate == null || pubDate.length() == 0) {
                    // hide the date text
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (textView != null) {
                        textView.setText(pubDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);
                // A null description shows the no_description string; an empty one is shown as
                // empty text.
                if (textView != null)
                    textView.setText(description == null ? getString(R.string.no_description) : description);

                TextView header = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                textView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                        textView.setText(artist);
                    if (textView != null)
                        textView.setVisibility(View.VISIBLE);
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // The status label comes from the cache, and the download bar stays visible only
                // while this item is DOWNLOADING.
                updateCacheStatus(item.uri);
                if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // duration is treated as seconds: formatSeconds formats it, and the bar max is
                // scaled by 1000, so 125 gives max 125000. A duration of 0 or less leaves the
                // previous total label and max in place.
                if (item.duration > 0) {
                    // set the total time in seconds
                    String totalTimeLabel = TimeFormatter.formatSeconds(item.duration);
                    setTotalTimeText(totalTimeLabel);

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null)
                        seekBar.setMax(item.duration * 1000);
                }
                // The saved position is applied after the max is set, because SeekBar clamps
                // progress to the current max and an older, smaller max would cut it.
                updateCacheProgress(item.uri);

                // update button states
                updateGoToCurrentItem();
                // Menus and player state are refreshed last, once trackIndex and the cache status
                // for the new item are in place.
                updateMenuItems();
                syncPlayerState();

                // The analytics category includes the activity name resolved from podcastId, and
                // the label is the item title.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }



    ///////////////////////////////////////
    /// AudioServiceReceiver Class
    ///////////////////////////////////////
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the audio service's local broadcasts while registered, between onStart and
         * onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // A state change counts for this screen only when it comes from player type 2, the
                // playlist's current index is the shown track, and the broadcast item isSameAs
                // that current item; anything else resets the display to its stopped look.
                boolean isCurrentTrack = playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem());

                if (isCurrentTrack) {
                    // STATE must be the exact name of a PlaybackState constant; valueOf throws for
                    // a null or unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        // setup the seekbar
                        setupSeekBar();
                        startTimeBlink();
                        String currentFile = getCurrentFile();
                        CacheStatus cacheStatus = resolveCacheStatus(currentFile, CacheStatus.PLAYING);
                        setStatusLabel(cacheStatus);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // just disable the flashing cursor
                        stopTimeBlink();
                        setStatusLabel(CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // reset the display
                        resetProgress();
                        startTimeBlink();
                        String currentFile = getCurrentFile();
                        CacheStatus cacheStatus = resolveCacheStatus(currentFile, CacheStatus.STOPPED);
                        setStatusLabel(cacheStatus);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // show flashing cursor
                        startTimeBlink();

                        if (playlist != null) {
                            // show buffering message if remote
                            AudioItem item = playlist.getItem(trackIndex);
                            // Buffering is shown only for remote items with no cached copy,
                            // because a cached copy plays from storage.
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    if (state == AudioService.PlaybackState.Playing) {
                        updateGoToCurrentItem();
                    }
                } else {
                    // Any other player or track resets the bar, shows the play button and blinks
                    // the time, so this screen never mirrors another track's state.
                    resetProgress();
                    updatePlayButtons(false);
                    startTimeBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // update the seek position if this is the current file
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                // The reported position moves the bar and label and is stored as the file's
                // progress, so leaving and returning resumes from it.
                if (isCurrentFile(fromUri)) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        // show progress
                        seekBar.setProgress(seekPosition);
                        String currentTimeLabel = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(currentTimeLabel);
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fromUri, seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // A TRACK_INDEX of -1 or equal to the shown index changes nothing. A different
                // index is followed only while the service plays this playlist, so the screen
                // moves with the service to its new track.
                if (trackIndex != Podcast24775_Episode.this.trackIndex && Podcast24775_Episode.this.isPlaylistPlaying()) {
                    // track changed
                    showTrack(trackIndex);
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The error label is set only while the audio service is bound.
                if (audioService != null) {
                    // some error occurred
                    setStatusLabel(CacheStatus.ERROR);
                }
            }
        }
    }



    ///////////////////////////////////////
    /// AudioCacheServiceReceiver Class
    ///////////////////////////////////////
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the cache service's local broadcasts; each branch first checks that the
         * broadcast is about the currently shown file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // see if the list needs updating
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast24775_cache.dat"))
                        updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // see if the list needs updating
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // see if the list needs updating
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // DOWNLOADED and ALREADY_IN_CACHE are treated the same: the download bar is
                // hidden, menus are refreshed and the label reads DOWNLOADED.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // hide download progress
                    hideDownloadProgress();

                    updateMenuItems();

                    // show status downloaded
                    setStatusLabel(CacheStatus.DOWNLOADED);

                    // mark the file as downloaded
                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        // get the current position
                        int position = -1;
                        // position stays -1 unless the service is on this track. At 42000, for
                        // example, the position is stored along with DOWNLOADED; otherwise only
                        // the status changes and the previously stored position is kept.
                        if (isCurrentTrackPlaying())
                            position = audioService.getPosition();

                        // -1 is the marker for no audio service on this track; any position the
                        // service reports, including 0, is stored together with the DOWNLOADED
                        // status.
                        if (position != -1) {
                            // keep the current position
                            audioCacheService.setProgressWithStatus(fromUri, position, CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // show status deleted
                    setStatusText(context.getString(R.string.status_deleted));

                    // The deleted text stays for 1500 * 3 = 4500 ms. Then the label is recomputed:
                    // PLAYING or PAUSED from the service, otherwise the cache's status for
                    // whichever file is current at that moment.
                    if (handler != null)
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusLabel(CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusLabel(CacheStatus.PAUSED);
                                    else if (audioCacheService != null) {
                                        CacheStatus status = audioCacheService.getStatus(getCurrentFile());
                                        setStatusLabel(status);
                                    }
                                } else if (audioCacheService != null) {
                                    CacheStatus status = audioCacheService.getStatus(getCurrentFile());
                                    setStatusLabel(status);
                                }

                                // and update menu items
                                updateMenuItems();
                            }
                        }, 1500 * 3);

                    // The toast appears right away, while the status text is restored only after
                    // the delay.
                    Toast.makeText(Podcast24775_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Cancellation is reported only for the shown file; menus are refreshed so the
                // cancel entry can disappear and download can reappear.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // show status cancelled
                    setStatusLabel(CacheStatus.CANCELLED);

                    // and update menu items
                    updateMenuItems();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // A non-empty ERROR_MESSAGE is shown through the error_message format; without
                // one, the generic ERROR label is used.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatusLabel(CacheStatus.ERROR);
                    }

                    // and update menu items
                    updateMenuItems();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    String strStatus = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

                    if (strStatus != null) {
                        // STATUS must be the exact name of a CacheStatus constant; valueOf throws
                        // for any other text.
                        CacheStatus status = CacheStatus.valueOf(strStatus);
                        setStatusLabel(status);

                        // and update menu items
                        updateMenuItems();
                    }
                }
            }
        }
    }


    /**
     * The go-to item is shown when the service holds this playlist and the playlist's current
     * index is not the shown track. The options menu is invalidated only when the visibility
     * actually changes.
     */
    private void updateGoToCurrentItem() {
        if (goToCurrentItem != null) {
            boolean visible = goToCurrentItem.isVisible();
            boolean needVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (visible != needVisible) {
                goToCurrentItem.setVisible(needVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares with the playlist's own current index, not the service's trackIndex.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * With the cache unbound or no playlist, download, cancel and delete are hidden. Invalidation
     * reruns onPrepareOptionsMenu, which recomputes the same items with its own rules, including
     * the downloadsEnabled gate, so those rules decide what is finally shown.
     */
    private void updateMenuItems() {
        if (audioCacheService == null || playlist == null) {
            boolean needUpdate = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needUpdate = true;
            }

            if (needUpdate)
                supportInvalidateOptionsMenu();
        } else {
            String currentFile = getCurrentFile();
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            // Download needs a remote, uncached item that canDownload allows; cancel needs
            // DOWNLOADING; delete needs a remote item that is already cached.
            boolean isDownloadable = currentAudioItem != null && currentAudioItem.isRemote() && !audioCacheService.isCached(currentFile);
            boolean needUpdate = false;

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean needVisible = isDownloadable && canDownload(currentFile);
                if (visible != needVisible) {
                    downloadItem.setVisible(needVisible);
                    needUpdate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean needVisible = isDownloadable && isDownloading(currentFile);
                if (visible != needVisible) {
                    cancelDownloadItem.setVisible(needVisible);
                    needUpdate = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean needVisible = currentAudioItem != null && currentAudioItem.isRemote() && this.audioCacheService.isCached(getCurrentFile());
                if (visible != needVisible) {
                    deleteItem.setVisible(needVisible);
                    needUpdate = true;
                }
            }

            if (needUpdate)
                supportInvalidateOptionsMenu();
        }
    }


    /**
     * Applies the bound service's current state the way the STATE_CHANGED receiver does; it runs
     * at the end of showTrack. Without a bound service nothing changes.
     */
    private void syncPlayerState() {
        if (audioService != null) {
            updatePlayButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startTimeBlink();
                String currentFile = getCurrentFile();
                CacheStatus cacheStatus = resolveCacheStatus(currentFile, CacheStatus.PLAYING);
                setStatusLabel(cacheStatus);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopTimeBlink();
                setStatusLabel(CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startTimeBlink();
                String currentFile = getCurrentFile();
                CacheStatus cacheStatus = resolveCacheStatus(currentFile, CacheStatus.STOPPED);
                setStatusLabel(cacheStatus);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startTimeBlink();

                if (playlist != null) {
                    // show buffering message if remote
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    // audio service connection
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef can return null; in that case nothing is set and
            // audioServiceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null)
                return;

            audioServiceBound = true;

            // setup the seek bar after we bind to service
            setupSeekBar();

            // With a playlist of our own, the service's list is reconciled before the paused-track
            // check below.
            if (playlist != null) {
                // playlist is already set, so make sure AudioService is using the correct playlist
                Playlist playingList = audioService.getPlaylist();
                // An empty or missing service playlist takes ours. The same list means we adopt
                // the service's instance so both share index and state. A different list is
                // replaced only when it is not Preparing, Paused or Playing.
                if (playingList == null || playingList.size() == 0) {
                    // copy our playlist to the AudioService
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(playingList)) {
                    // use the playlist the service is already playing
                    playlist = playingList;
                } else {
                    switch (playingList.playbackState) {
                        case Preparing:
                        case Paused:
                        case Playing:
                            // the service is busy with another playlist, leave it alone
                            break;
                        default:
                            // use this playlist
                            audioService.setPlaylist(playlist);

                            audioService.playerType = 2;
                            break;
                    }
                }

                supportInvalidateOptionsMenu();

                // The rest matters only when the shown track is the playlist's current one and the
                // service is Paused; then blinking stops for that same item.
                if (audioService == null || playlist.getCurrentIndex() != trackIndex || audioService.state != AudioService.PlaybackState.Paused)
                    return;

                // we have the same track paused from last activation
                AudioItem currentItem = playlist.getCurrentItem();
                if (currentItem == null)
                    return;

                if (currentItem.isSameAs(audioService.getCurrentItem())) {
                    stopTimeBlink();
                }
            } else {
                Playlist playingList = audioService.getPlaylist();
                // With no playlist of our own, a non-empty type-2 service playlist is adopted when
                // its activityClassName equals this class's name or is contained in it, and its
                // current item is shown.
                if (playingList != null && playingList.size() > 0 && audioService.getPlayerType() == 2) {
                    // if the user hits back and is returned to that activity, check if the playlist is the same, and use it
                    final String className = Podcast24775_Episode.this.getClass().getName();
                    if (className.equals(playingList.activityClassName) || className.contains(playingList.activityClassName)) {
                        playlist = playingList;

                        showTrack(playlist.getCurrentIndex());
                    }
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both fields are cleared so every later call sees the service as unbound until the
            // next connection.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache reference comes from the same binder type as the audio service and can
            // also be null.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache is selected and this podcast's cache file loaded; onStart repeats
            // the same pair on later starts while still bound.
            if (audioCacheService != null) {
                // load up the cache
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadCache("Podcast24775_cache.dat");

                if (playlist != null)
                {
                    // see if we can load the current media item
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // only update play position if we did not just bind from the play request service
                        boolean updatedProgress = false;
                        // When the service is already on this track, setupSeekBar has shown the
                        // live position, so the stored position is not applied over it.
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                                // action was played, we don't need position
                                updatedProgress = true;
                            }
                        }

                        if (!updatedProgress) {
                            updateCacheProgress(item.uri);
                        }
                    }

                    // update save data option
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };





    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Obtained before onStart so every receiver registration and unregistration goes through
        // the same manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24775_activity_title);

        // inflate our custom layout
        ViewStub layoutStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; if inflation returns nothing, the stub is
        // hidden.
        if (layoutStub != null) {
            layoutStub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout rather than
            // taking one from the stub.
            layoutStub.setInflatedId(-1);
            if (layoutStub.inflate() == null) {
                layoutStub.setVisibility(View.GONE);
            }
        }

        // The same lazy lookups as updatePlayButtons, so later calls reuse these fields.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons container opens the menu built in
            // onCreateContextMenu.
            this.registerForContextMenu(playButton);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            this.registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            // Looked up once by class name; the value persists for the life of this instance.
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24775");
        }

        if (icicle != null) {
            // Restores the index saved under "Track". When there is no playlist yet, onStart shows
            // this track once it has one, because it prefers a set trackIndex over the intent
            // extra.
            trackIndex = icicle.getInt("Track");

            // get the active playlist
            if (playlist != null && trackIndex != -1) {
                // show the track
                showTrack(trackIndex);
            }
        }

        // if not initialized with track data from icicle
        if (playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            
            if (intent != null) {
                // The launch intent's TRACK_INDEX selects the item, with -1 when absent.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24775_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // instantiate ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // set the volume control stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyThemeColor to resolve the accent from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is rebuilt from current cache and playback state on every long-press.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Only the header is set unless the cache is bound and a playlist exists.
        if (audioCacheService != null && playlist != null) {
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            // Remote, uncached items get download, cancel and stream entries depending on cache
            // status, plus pause and stop when this track is loaded.
            if (currentAudioItem != null && currentAudioItem.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
                if (downloadsEnabled && canDownload(getCurrentFile())) {
                    addContextMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addContextMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                CacheStatus status = getCacheStatus(getCurrentFile());
                // Stream is offered only when the item is not already streaming, downloading,
                // downloaded, playing or paused.
                if (status != CacheStatus.STREAMING
                        && status != CacheStatus.DOWNLOADING
                        && status != CacheStatus.DOWNLOADED
                        && status != CacheStatus.PLAYING
                        && status != CacheStatus.PAUSED) {
                    addContextMenuItem(menu, MENU_PLAY_STREAM, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addContextMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addContextMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            } else if (audioService == null) {
                // Here the service is null, so isCurrentTrackPlaying is false, the first test
                // short-circuits, and only the play entry is added.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addContextMenuItem(menu, MENU_PLAY_DEFAULT, R.string.audio_context_menu_play);
            } else {
                // Bound service with a local or cached item: play when this track is not playing,
                // pause while it plays, stop while it plays or is paused.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addContextMenuItem(menu, MENU_PLAY_DEFAULT, R.string.audio_context_menu_play);
                
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addContextMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addContextMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }

            // Rewind is offered when the bar shows a position past 0.
            if (seekBar != null && seekBar.getProgress() > 0)
                addContextMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);

            // Delete is offered for any cached file, whichever branch ran above.
            if (audioCacheService.isCached(getCurrentFile()))
                addContextMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The item references are captured right after inflation so the update methods can change
        // their visibility later.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // get the menu items for enable disable
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled, the share item is always shown in the action bar with a share
        // icon; otherwise it is removed from the menu.
        if (this.shareEnabled) {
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
        // The blink timer is stopped before destruction so it stops toggling a view of a destroyed
        // activity.
        blinkTask.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // NOTE: we don't call parent implementation, every time the intent changes
        if (intent != null) {
            // update our intent to be the last one
            this.setIntent(intent);

            // update the current playlist
            Playlist playlist = Podcast24775_PlaylistManager.getCurrentPlaylist();
            // A non-null manager playlist replaces ours, and a TRACK_INDEX of -1 keeps the current
            // track on screen.
            if (playlist != null)
                this.playlist = playlist;
            // get the track index
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // A reused activity shows the new track without going through onStart again.
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Preferences and share break out to startActivity with the intent their case built; every
        // other handled item returns true itself.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the playlist's own current index, with a toast when there is none
                    // or when no playlist exists.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.rewind: {
                // Same rewind as the context menu: the service seeks to 0 and the playlist's
                // current item has its progress stored as 0.
                if (isPlaylistPlaying()) {
                    // update the playback position
                    audioService.seekTo(0);

                    // mark the file position as 0
                    if (audioCacheService != null && playlist != null) {
                        // The reset is stored for the playing item, which can differ from the
                        // shown one.
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null)
                            audioCacheService.setProgress(playingItem.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        // show progress
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            case R.id.preferences:
                // Breaks so the shared startActivity below opens the preferences screen.
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.stop:
                // Stops whenever the service holds this playlist, regardless of which track is
                // playing.
                if (isPlaylistPlaying()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.download: {
                if (audioCacheService != null) {
                    // queue the download
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    // service is not bound so use a startService() call instead
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }

            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFile());
                } else {
                    // service is not bound so use a startService() call instead
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }

            case R.id.share: {
                // For title "Ep", artist "Ann", description "Talk" and a parseable date, the text
                // becomes "Ep (Ann, Talk, <short date>) <uri>"; when none of the three is present
                // it is "Ep <uri>". A date that does not parse is left out of the text.
                String shareText = "";
                String shareTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String author = audioItem.artist;
                        String description = audioItem.description;
                        String pubDate = audioItem.date;

                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasDescription = description != null && description.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                        // The parenthesised part lists the parts present in a fixed order, artist,
                        // description, date, separated by ", ".
                        if (hasAuthor || hasDescription || hasPubDate) {
                            title += " (";

                            if (hasAuthor) {
                                title += author;
                                if (hasDescription) {
                                    title += ", " + description;
                                }
                                if (hasPubDate) {
                                    Date pubDateValue = DateParser.parse(pubDate);
                                    if (pubDateValue != null) {
                                        title += ", " + DateUtils.formatDateTime(this, pubDateValue.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDescription) {
                                title += description;
                                if (hasPubDate) {
                                    Date pubDateValue = DateParser.parse(pubDate);
                                    if (pubDateValue != null) {
                                        title += ", " + DateUtils.formatDateTime(this, pubDateValue.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date pubDateValue = DateParser.parse(pubDate);
                                if (pubDateValue != null) {
                                    title += DateUtils.formatDateTime(this, pubDateValue.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        // The item URI is always appended after a space, so the shared text
                        // carries the episode link.
                        title += " ";
                        title += audioItem.uri;

                        shareText = title;
                    }
                    // When a playlist exists, the built text replaces the activity title as the
                    // shared title.
                    shareTitle = shareText;
                }

                // share
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The final body wraps the title in the listening_to string and is sent as plain
                // text.
                String shareBody = getString(R.string.listening_to, shareTitle);
                intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        // Reached only from the preferences and share cases, each of which sets intent before
        // breaking.
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to item is shown when the service holds this playlist and the playlist's current
        // index is set and differs from the shown track.
        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                
                goToCurrentItem.setVisible(isPlaylistPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                goToCurrentItem.setVisible(false);
            }
        }
        
        // downloadsEnabled, the cache binding and the playlist must all be present; otherwise the
        // download, cancel and delete items are hidden.
        if (!downloadsEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        } else {
            String currentFile = getCurrentFile();
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            // Unlike updateMenuItems, cancel here also covers QUEUED files through
            // isQueuedOrDownloading.
            boolean isDownloadable = currentAudioItem != null && currentAudioItem.isRemote() && !audioCacheService.isCached(currentFile);

            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable && canDownload(currentFile));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));

            if (deleteItem != null)
                deleteItem.setVisible(currentAudioItem != null && currentAudioItem.isRemote() && audioCacheService.isCached(getCurrentFile()));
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
     * The index written under "Track" is what onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        // always call parent implementation
        super.onSaveInstanceState(saveState);

        // save the current track
        saveState.putInt("Track", trackIndex);
    }


    @Override
    public void onStart() {
        // Order matters: playlist and track are settled first, then services are bound and
        // receivers registered, and the seek bar is set up last.
        super.onStart();

        // get the currently playing playlist, if any
        if (playlist == null) {
            // An existing playlist, for example one adopted from the service or given by
            // onNewIntent, is kept.
            playlist = Podcast24775_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // get the track index
            int newTrackIndex;

            // if not initialized with track data from icicle
            if (this.trackIndex != -1) {
                // A trackIndex that is already set, whether restored or from an earlier start,
                // takes precedence over the launch intent's TRACK_INDEX.
                newTrackIndex = this.trackIndex;
                showTrack(newTrackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        // get the play mode
        this.playMode = PodcastPreferences.getPlayMode(this);

        // if audio service is not bound, bind to it
        if (!audioServiceBound && !audioBindRequested) {
            // The audio service is only bound here, not started; a PLAY request from startPlayback
            // starts it.
            audioBindRequested = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // if cache service is not bound, bind to it
        if (!cacheBound && !cacheBindRequested) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its importance for this client while bound.
            cacheBindRequested = true;

            Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);

            // When already bound, the same cache pair is loaded again on each start instead of
            // rebinding.
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // re-load our caches
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Podcast24775_cache.dat");
        }

        // register the broadcast receiver
        if (audioServiceReceiver == null) {
            // create the Intent filter
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            // Each receiver is created and registered only when its field is null, and onStop
            // unregisters and nulls it, so each start registers once. LocalBroadcastManager
            // delivers only broadcasts sent inside this app's process.
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the broadcast receiver
            audioServiceReceiver = new AudioServiceReceiver();

            // register the receiver
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // register the broadcast receiver
        if (fileDownloaderReceiver == null) {
            // create the Intent filter
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            // Download progress, cancellation and errors come from the downloader, separately from
            // the cache's own broadcasts.
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the broadcast receiver
            fileDownloaderReceiver = new FileDownloaderReceiver();

            // register the receiver
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        // register the broadcast receiver
        if (audioCacheReceiver == null) {
            // create the Intent filter
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            // Cache broadcasts cover finished, already-cached, deleted, cancelled, failed and
            // changed-status files.
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the broadcast receiver
            audioCacheReceiver = new AudioCacheServiceReceiver();

            // register the receiver
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // setup the seekable bar
        setupSeekBar();
    }

    @Override
    public void onStop() {
        // The cache is asked to save before its service reference is cleared below.
        super.onStop();
        // ask the cache service to save its state
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // unbind the audio service
        if (audioServiceBound) {
            // Unbinding resets both bind flags so the next onStart binds again.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        // unbind the audio cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // unregister receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister receiver
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // unregister receiver
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cached views are cleared so lookups are repeated after restart.
        statusTextView = null;
        seekBar = null;
    }


    ///////////////////////////////////////
    /// FileDownloaderReceiver Class
    ///////////////////////////////////////

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Reports download progress for the shown file as status text and, when the total size is
         * known, in the download bar.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // see if the list needs updating
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Progress for other files is ignored; this screen only follows the shown item.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // A positive TOTAL_BYTES gives x-of-y text and a bar in toProgressUnits units,
                    // which hides once progress reaches the total; equal values, for example, set
                    // it GONE.
                    if (total > 0) {
                        // this is the size
                        String progressText = TimeFormatter.formatProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(progressText);

                        // also show progress
                        int progressValue = TimeFormatter.toProgressUnits(progress);
                        int totalValue = TimeFormatter.toProgressUnits(total);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalValue);
                            downloadProgress.setProgress(progressValue);
                            downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // this is just a streaming send of bytes
                        String progressText = TimeFormatter.formatProgress(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                        // Without a known total, only the byte count is shown and the bar is left
                        // as it was.
                        setStatusText(progressText);
                    }

                    // and update menu items
                    updateMenuItems();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // A cancelled download clears the status, hides the bar and refreshes menus so
                // download can be offered again.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // show status cancelled
                    setStatusLabel(CacheStatus.CANCELLED);

                    // remove the download progress
                    hideDownloadProgress();

                    // and update menu items
                    updateMenuItems();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Failure shows the message when one is given, otherwise the ERROR label, and then
                // hides the bar and refreshes menus.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatusLabel(CacheStatus.ERROR);
                    }

                    // remove the download progress
                    hideDownloadProgress();

                    // and update menu items
                    updateMenuItems();
                }
            }
        }
    }
}
