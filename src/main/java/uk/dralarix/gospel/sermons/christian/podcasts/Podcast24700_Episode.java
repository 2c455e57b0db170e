/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * download, cancel, delete or share it. In onStart the screen binds to AudioService for playback
 * and to AudioCacheService for downloads, cached status and saved positions, and in onStop it
 * unbinds; both bindings fill fields that the rest of the code checks for null. Three local
 * broadcast receivers, registered in onStart, feed playback state, position, track changes,
 * download progress and cache events back into the views, and each ignores events about other
 * files. showTrack is the central refresh: it sets trackIndex, fills the text views and then
 * brings status, seek bar, menus and buttons in line.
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

public class Podcast24700_Episode extends AndromoActivity {

    /**
     * Context menu item ids. MENU_PLAY_MODE_PLAY + 1, which is 15, is also used and plays in the
     * preferred mode, while MENU_PLAY_MODE_PLAY itself always streams.
     */
    final int MENU_PLAY_AND_DOWNLOAD = 11;
    final int MENU_DOWNLOAD = 12;
    final int MENU_CANCEL_DOWNLOAD = 13;
    final int MENU_PLAY_MODE_PLAY = 14;
    final int MENU_PAUSE = 16;
    final int MENU_STOP = 17;

    final int MENU_REWIND = 18;
    final int MENU_DELETE = 19;
    /**
     * Index of this screen in the app's activity list. It is looked up once in onCreate and used
     * to name the analytics category in showTrack.
     */
    int episodeKey = -1;
    /**
     * Set while an AudioService bind is pending so that onStart does not bind twice; it is cleared
     * together with the binding in onStop.
     */
    private boolean audioBindRequested;
    private AudioService audioService;

    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * cacheBound is set when the cache connection completes and cacheBindRequested when the bind
     * is sent; onStart binds only if both are false.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Visibility phase for the blinking current-time text: the blinker shows the text when this is
     * true and then flips the flag.
     */
    private boolean titleVisible;
    /**
     * Position in the playlist of the episode on screen, or -1 before any track has been shown; it
     * is saved under the key Track across recreation.
     */
    private int trackIndex = -1;
    private int backgroundColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Playlist shown by this screen. It may be replaced by the instance AudioService holds, so
     * that both share one current index and playback state.
     */
    private Playlist playlist;
    /**
     * Options menu items captured in onCreateOptionsMenu so that their visibility can be changed
     * later without inflating the menu again.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * These views are looked up lazily by the helpers that use them. statusText and seekBar are
     * cleared in onStop and looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private boolean audioServiceConnected;

    /**
     * When false, the share item is removed from the options menu.
     */
    private boolean showShareItem = true;

    /**
     * Static, so every instance shares it; when false, neither menu offers any download action.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Ad gate shared by all instances of this screen; shouldShowAds asks it with the key none.
     */
    private static AndromoActivity.AdGate sAdHelper = new AndromoActivity.AdGate();

    /**
     * Play mode used by the play button; onStart reloads it from PodcastPreferences each time.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Main-thread handler used for the delayed status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Starting accent color. applyAccentColor replaces it with the toolbar theme's text color or
     * with a color it is given.
     */
    private int accentColor = -536870913;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The listeners are kept as fields so that updateControlButtons can switch the whole buttons
     * area between play and pause.
     */
    private Podcast24700_Episode.PlayClickListener playClickListener = new Podcast24700_Episode.PlayClickListener();
    private Podcast24700_Episode.PauseClickListener pauseClickListener = new Podcast24700_Episode.PauseClickListener();

    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the one the
     * service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. If that reference yields null, the
            // connection is ignored and audioServiceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }

            audioServiceConnected = true;
            // Position and duration can now be read from the service, so the seek bar is
            // refreshed.
            setupSeekBar();

            // With a playlist of its own, the screen decides whose playlist wins: an empty service
            // takes this one, a matching one replaces this one, a different one that is preparing,
            // playing or paused is left alone, and any other state takes this one.
            if (playlist != null) {
                Playlist loadedPlaylist = audioService == null ? null : audioService.getPlaylist();
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this screen puts in every play intent and checks
                    // in state broadcasts.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(loadedPlaylist)) {
                    // Adopting the service's instance keeps the current index and playback state
                    // in one shared object.
                    playlist = loadedPlaylist;
                } else if (loadedPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                        loadedPlaylist.playbackState == AudioService.PlaybackState.Playing ||
                        loadedPlaylist.playbackState == AudioService.PlaybackState.Paused) {
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The goto-track and download items depend on the service's playlist, so the
                // options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // If the service is paused on the shown track with the same item, the paused look
                // is applied through stopBlink.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                }

            } else {
                // Without a playlist of its own, the screen adopts the service's playlist only
                // when that playlist was started with player type 2 and belongs to this screen,
                // matched by class name or by owner name.
                Playlist loadedPlaylist = audioService == null ? null : audioService.getPlaylist();
                if (loadedPlaylist != null && loadedPlaylist.size() > 0 && audioService.getPlayerType() == 2) {

                    String screenClassName = getClass().getName();
                    String playlistClassName = loadedPlaylist.activityClassName;
                    String playlistOwner = loadedPlaylist.ownerName;
                    if (screenClassName.equals(playlistClassName) || screenClassName.contains(playlistOwner)) {
                        playlist = loadedPlaylist;
                        // Shows the service's current track so that the screen opens on what is
                        // playing.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the service connection drops. The binding stays requested, so
            // audioBindRequested is not cleared here.
            audioServiceConnected = false;
            audioService = null;
        }

    };

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24700_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected final String getActivityType() {
        // Also used as the analytics category when a context menu action starts playback.
        return "Podcast Episode";
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    protected final boolean shouldShowAds() {
        return sAdHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Connection to AudioCacheService. Once bound, it selects the shared cache, merges this
     * podcast's cache file and then refreshes the status, position and menus of the shown track.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // The shared cache is selected before this podcast's file is merged. onStart
                // repeats the same pair of calls when the service is already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24700_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateStatusFor(audioItem.uri);
                        // A stored position is restored only when the service is not on this very
                        // track; when it is, setupSeekBar takes the live position from the service
                        // instead.
                        boolean keepProgress = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (!keepProgress) {
                            restoreProgress(audioItem.uri);
                        }
                    }
                    // Menu visibility depends on the cached status, which is only known from this
                    // point on.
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
    /**
     * Each tick toggles the current-time text between visible and invisible. The tick does nothing
     * until currentTimeText has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * A color of -1 means no color was given: the backgrounds are left as they are and the accent
     * falls back to the theme.
     */
    @Override
    protected final void applyThemeColors(int bgColor, int accentColor) {
        if (bgColor != -1) {
            backgroundColor = bgColor;
            LinearLayout mainScreenButtonBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (mainScreenButtonBackground != null) {
                mainScreenButtonBackground.setBackgroundColor(backgroundColor);
            }
            LinearLayout mainScreenBackground = (LinearLayout) findViewById(R.id.episode_header);
            if (mainScreenBackground != null) {
                mainScreenBackground.setBackgroundColor(backgroundColor);
            }
        }
        applyAccentColor(accentColor);
    }

    /**
     * Resolves the accent color and tints the play and pause icons and the time, status, track and
     * date texts with it. With -1 it reads the text color of the toolbar theme; if that attribute
     * is missing, the previous accentColor stays.
     */
    private void applyAccentColor(int newAccentColor) {
        if (newAccentColor == -1) {
            int toolbarAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarAttr != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarAttr));
            }
        } else {
            accentColor = newAccentColor;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN replaces the icon's colors with the accent color and keeps its shape.
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(accentColor);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(accentColor);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(accentColor);
        }
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // A banner is loaded into the content ad layout after the base class has loaded its ads.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the play button's context menu. Actions that start playback or a download break out
     * of the switch and are logged as Play; every other action returns directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case MENU_PLAY_AND_DOWNLOAD: {
                // Download-and-play needs the current item to build a pending intent that starts
                // playback of this track once the download has finished.
                if (playlist != null) {
                    final AudioItem currentItemFile = playlist.getItem(trackIndex);
                    if (currentItemFile == null) {
                        return true;
                    }
                    String from = getCurrentFileUri();
                    int requestCode = RequestCodes.next();
                    String title = currentItemFile.title;
                    // The autoplay pending intent is handed to the bound cache service or, when it
                    // is not bound, sent inside a DOWNLOAD intent that starts the service.
                    PendingIntent autoplayIntent = Podcast24700.createPlayPendingIntent(this, playlist, trackIndex, title, requestCode);
                    if (audioCacheService != null) {
                        audioCacheService.startDownloadWithAutoplay(from, false, true, autoplayIntent);
                    } else {
                        // Without a binding, the same request goes to AudioCacheService as a
                        // started-service intent that carries the URI, the autoplay flag and the
                        // pending intent.
                        Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", from);
                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                    }
                } else {
                    return true;
                }
                break;
            }
            // Plain download without autoplay: the direct call passes false, and the intent
            // fallback sets AUTOPLAY to false.
            case MENU_DOWNLOAD: {
                if (audioCacheService != null) {
                    String from = getCurrentFileUri();
                    audioCacheService.startDownload(from, false);
                } else {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            // Cancelling needs a bound cache service; without one the item does nothing.
            case MENU_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    String from = getCurrentFileUri();
                    audioCacheService.cancelDownload(from);
                }
                return true;
            }
            // Rewind seeks the service to 0 and stores 0 as the saved progress, so a later
            // restoreProgress also starts at the beginning. The seek bar is reset only when the
            // service is on the shown track.
            case MENU_REWIND:
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItemFile = playlist.getCurrentItem();
                        if (currentItemFile != null) {

                            audioCacheService.setProgress(currentItemFile.uri, 0);
                        }

                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Deletes the cached copy of the shown episode, either directly or through a DELETE
            // intent to the cache service.
            case MENU_DELETE: {

                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }
            // Forces streaming, whatever the preferred play mode is.
            case MENU_PLAY_MODE_PLAY:
                applyPlayMode(PlayMode.STREAM);
                break;
            // Item 15 plays in the play mode read from the preferences in onStart.
            case MENU_PLAY_MODE_PLAY + 1:
                applyPlayMode(playMode);
                break;
            // Pause applies only when the service is on the shown track; pausePlayback checks the
            // same condition again.
            case MENU_PAUSE: {
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }
            // Stop is sent as an intent to AudioService, and only when the service holds this
            // playlist.
            case MENU_STOP: {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by the cases that break: download-and-play with an item present, stream,
        // and play.
        Analytics.logEvent(getActivityType(), "Play", "Podcast24700");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up view references and listeners, reads the saved track index and loads the banner.
        // The services are bound later, in onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24700_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is inflated into the stub. setInflatedId(-1) gives the inflated
            // view no new id, and the stub is hidden if inflation returns no view.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View buttons = stub.inflate();
            if (buttons == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control both handles clicks and is registered for the context menu that
        // onCreateContextMenu builds.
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

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looked up only once, because the field starts at -1.
        if (episodeKey == -1) {
            episodeKey = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24700");
        }



        // Wiederherstellen des vorherigen Status.
        if (savedInstanceState != null) {
            // The saved index is shown here only if a playlist already exists; otherwise onStart
            // shows it after loading the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // On first creation the track index comes from the TRACK_INDEX extra, and the playlist
        // from Podcast24700_PlaylistManager.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIdx = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24700_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIdx);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks for the toolbar theme's text color as the accent.
        applyAccentColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }
        final AudioItem item = playlist.getItem(trackIndex);

        // A remote item with no local copy gets download, cancel and stream entries; any other
        // item gets play, pause and stop.
        if (item != null && item.isRemote() && !audioCacheService.hasLocalFile(getCurrentFileUri())) {

            // The download entries need downloads enabled and a status that canDownload allows,
            // for example NONE but not QUEUED or DOWNLOADED.
            if (downloadsEnabled && canDownload(getCurrentFileUri())) {
                addMenuItem(menu, MENU_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            // Streaming is offered only when the item is not already streaming, downloading,
            // downloaded, playing or paused. For example, a QUEUED item still offers Stream.
            boolean canStreaming = audioCacheService != null
                    && audioCacheService.getStatus(getCurrentFileUri()) != CacheItem.CacheStatus.STREAMING
                    && audioCacheService.getStatus(getCurrentFileUri()) != CacheItem.CacheStatus.DOWNLOADING
                    && audioCacheService.getStatus(getCurrentFileUri()) != CacheItem.CacheStatus.DOWNLOADED
                    && audioCacheService.getStatus(getCurrentFileUri()) != CacheItem.CacheStatus.PLAYING
                    && audioCacheService.getStatus(getCurrentFileUri()) != CacheItem.CacheStatus.PAUSED;
            if (canStreaming) {
                addMenuItem(menu, MENU_PLAY_MODE_PLAY, R.string.audio_context_menu_stream);
            }
            // Pause and stop apply only when the service holds this playlist on the shown track.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            // With no service, isPlayingCurrentTrack is false, so the condition short-circuits and
            // Play is added without touching audioService.
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY_MODE_PLAY + 1, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY_MODE_PLAY + 1, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
        }
        // Rewind is offered whenever the seek bar is past the start, but the action itself does
        // nothing unless the service holds this playlist.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }
        // audioCacheService cannot be null here because of the early return above.
        if (audioCacheService.hasLocalFile(getCurrentFileUri())) {
            addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an item only if no item with the same id is already in the menu, so each id appears at
     * most once.
     */
    private static void addMenuItem(ContextMenu menu, final int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);

        }
        // Menu creation finishes in the base class's createOptionsMenu, and its result is
        // returned.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so that its runnable no longer touches the views once the screen
        // is gone.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist loadedPlaylist = Podcast24700_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.share:
                // The share text uses the screen title when there is no playlist. With a playlist
                // the title is rebuilt from the item, and it stays empty if the index has no item.
                String title = "";
                title = getTitle().toString();
                if (playlist != null) {
                    title = "";
                    AudioItem currentItemFile = playlist.getItem(trackIndex);
                    if (currentItemFile != null) {
                        String pTitle = currentItemFile.title;
                        String artist = currentItemFile.artist;
                        String album = currentItemFile.album;
                        String pubDate = currentItemFile.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;

                        // Extra details go in parentheses, joined by commas in the order artist,
                        // album, date. Example: title T, artist A, album B and a parsable date
                        // give T (A, B, formatted date), followed by a space and the episode URI.
                        if (hasArtist || hasAlbum || hasDate) {

                            String extra = "";
                            if (hasArtist) {
                                extra += artist;
                                if (hasAlbum) {
                                    extra += ", " + album;
                                }
                                if (hasDate) {
                                    // A date that DateParser cannot parse is left out, together
                                    // with its separator.
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        // These flags show the date only, with abbreviated month
                                        // and weekday names.
                                        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                        extra += ", " + DateUtils.formatDateTime(this, date.getTime(), flags);
                                    }
                                }
                            } else if (hasAlbum) {
                                extra += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                        extra += ", " + DateUtils.formatDateTime(this, date.getTime(), flags);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                    extra += DateUtils.formatDateTime(this, date.getTime(), flags);
                                }
                            }
                            pTitle += " (" + extra + ")";
                        }
                        // The URI follows the title after a single space.
                        pTitle += " ";
                        title = pTitle + currentItemFile.uri;
                    }
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The shared text is the listening_to string, formatted with the title built
                // above.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            case R.id.stop:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Jumps to the track that the playlist marks as current. A toast explains when there
            // is no current track or no playlist.
            case R.id.goto_current_track:
                int message;
                if (playlist != null) {
                    int newTrack = playlist.getCurrentIndex();
                    if (newTrack != -1) {
                        showTrack(newTrack);
                        return true;
                    } else {
                        message = R.string.no_current_track;
                    }
                } else {
                    message = R.string.error_no_playlist;
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            // Same steps as the rewind context item: seek to 0, store 0, and reset the bar if the
            // shown track is playing.
            case R.id.rewind:
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItemFile = playlist.getCurrentItem();
                        if (currentItemFile != null) {
                            audioCacheService.setProgress(currentItemFile.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    String from = getCurrentFileUri();
                    audioCacheService.cancelDownload(from);
                }
                return true;
            // Same download request as the context item, without autoplay.
            case R.id.download:
                if (audioCacheService != null) {
                    String from = getCurrentFileUri();
                    audioCacheService.startDownload(from, false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Starts the preferences screen or the share intent, whichever was built.
        startActivity(intent);
        return true;
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * True only while bound to the cache and while the status is none of QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. For example, PAUSED, ERROR or CANCELLED allow a new download.
     */
    private boolean canDownload(String from) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(from);
        if (status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING
                || status == CacheItem.CacheStatus.DOWNLOADED
                || status == CacheItem.CacheStatus.PLAYING) {
            return false;
        }
        return true;
    }

    /**
     * Used for the cancel item in updateMenuItems, where a queued item does not count.
     */
    private boolean isDownloading(String from) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(from) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Used by the context menu and by onPrepareOptionsMenu to decide whether to offer cancel.
     */
    private boolean isQueuedOrDownloading(String from) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(from);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isCurrentFile(String file) {
        // The non-empty check keeps a missing path from matching the empty string that
        // getCurrentFileUri returns when no item is shown.
        return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {

                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Example: the service plays track 4 of this playlist while track 2 is shown, so
                // the item appears. On track 4 itself, or with a current index of -1, it is
                // hidden.
                gotoTrackItem.setVisible(playlistMatches && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String from = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // remote means a network item that has no local copy yet. Download and cancel need it;
            // delete needs the opposite, a local copy of a remote item.
            boolean remote = item != null && item.isRemote() && !audioCacheService.hasLocalFile(from);
            if (downloadItem != null) {
                downloadItem.setVisible(remote && canDownload(from));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(remote && isQueuedOrDownloading(from));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri()));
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
        // Saves the shown index so that onCreate can restore it.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Playlist "laden"
        if (playlist == null) {
            playlist = Podcast24700_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // An index kept or restored from before wins over the intent's TRACK_INDEX extra.
            int newTrackIdx = trackIndex;
            if (newTrackIdx != -1) {
                showTrack(newTrackIdx);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    newTrackIdx = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIdx != -1) {
                        showTrack(newTrackIdx);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // The START intent with player type 2 is only used to bind here, and BIND_AUTO_CREATE
        // creates the service if needed. startAndBindAudioService starts the service when playback
        // is requested.
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        Intent intent;
        // When already bound, the caches are selected and merged again, since the connection
        // callback will not run a second time.
        if (cacheBound || cacheBindRequested) {
            if (cacheBound && audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24700_cache.dat");
            }
        } else {
            cacheBindRequested = true;
            // The cache service is started before it is bound so that it keeps running after this
            // screen unbinds. BIND_IMPORTANT raises its priority while it is bound.
            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        // Each receiver is registered once per start and set to null in onStop; the null checks
        // prevent a second registration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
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

        // If the service is not connected yet, this only looks up the seek bar; the connection
        // callback calls it again.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        // Saves the cache through the static helper, which receives the current cache reference,
        // possibly null, before that reference is cleared below.
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        // A binding is released only if it completed. The pending flags are reset so that the next
        // onStart binds again.
        if (audioServiceConnected) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Dropping these references forces a new view lookup after a restart, and clearing seekBar
        // ends the progress updater loop.
        statusText = null;
        seekBar = null;
    }

    /**
     * Shows the bar only while current is below max. For example, 40 of 100 is visible, and 100 of
     * 100 hides it.
     */
    private void setDownloadProgress(int current, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(current);
            downloadProgress.setVisibility(current < max ? View.VISIBLE : View.GONE);
        }
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void updateStatusFor(final String fromUri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
            updateStatusView(status);
        }
    }

    /**
     * STOPPED and READY clear the status text; every other status shows its label.
     */
    private void updateStatusView(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * When the audio service is on this track, the playback position is saved together with the
     * status. Otherwise only the status is saved.
     */
    private void persistCacheStatus(final String fromUri, CacheItem.CacheStatus value) {
        if (fromUri != null && audioCacheService != null && playlist != null) {
            int progress = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
            if (progress != -1) {
                audioCacheService.setProgressWithStatus(fromUri, progress, value);
            } else {
                audioCacheService.setStatus(fromUri, value);
            }
        }
    }

    /**
     * Only positive stored positions are applied. A stored 0 resets the seek bar to the start.
     */
    private void restoreProgress(final String fromUri) {
        if (audioCacheService != null) {
            // Progress is in the seek bar's units, and showTrack sets the bar's max to the
            // duration in seconds times 1000.
            final int progress = audioCacheService.getProgress(fromUri);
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

    /**
     * Reads the service's state and makes the same view changes as applyPlaybackState, with the
     * buttons taken from isPlaying. A null service leaves the views alone.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }
        updateControlButtons(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getState();
        CacheItem.CacheStatus status;
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startBlink();
            // A cache status such as DOWNLOADED takes precedence; PLAYING is shown only when the
            // cache has no record of the file.
            status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
            updateStatusView(status);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();
            status = CacheItem.CacheStatus.PAUSED;
            updateStatusView(status);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
            updateStatusView(status);
        } else if (state == AudioService.PlaybackState.Preparing) {
            // While preparing a remote item that has no local copy, the status shows buffering.
            startBlink();
            if (playlist != null) {
                final AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isRemote() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }

    }

    /**
     * Receives AudioService broadcasts and applies those that concern the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem file = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // A state applies only if it comes from player type 2 and the reported item is
                // both the playlist's current item and the shown track. Any other state resets the
                // shown progress and shows the play button.
                if (playerType == 2 && playlist != null && file != null &&
                        playlist.getCurrentIndex() == trackIndex && file.isSameAs(playlist.getCurrentItem())) {
                    applyPlaybackState(AudioService.PlaybackState.valueOf(stateString));
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        // Once playback starts, the goto-track item may need to change.
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updateControlButtons(false);
                    startBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Position updates for other files are ignored. For the shown file the seek bar
                // moves and the position is saved to the cache.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while it plays this playlist and the
                // new track differs from the shown one.
                if (newTrackIndex != trackIndex && isPlayingThisPlaylist()) {
                    showTrack(newTrackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the service is bound.
                if (audioService != null) {
                    updateStatusView(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }


    /**
     * True when the service holds the same playlist, whatever track it is on.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Stricter than isPlayingThisPlaylist: the service must also be on the shown track index.
     * Playback need not be running, so paused or stopped also count.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    private void pausePlayback() {
        // The PAUSED status is stored in the cache first; then PAUSE goes to the service as a
        // started-service intent.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Starts playback in the play mode from the preferences and logs it.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            applyPlayMode(playMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast24700");
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Maps a service state onto the buttons, seek bar, blink and status text. Playing refreshes
     * the seek bar and status, Paused shows PAUSED, Stopped resets progress, and Preparing shows
     * buffering for a remote item that is not cached.
     */
    private void applyPlaybackState(AudioService.PlaybackState state) {
        updateControlButtons(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startBlink();
            CacheItem.CacheStatus status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
            updateStatusView(status);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();
            CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
            updateStatusView(status);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            CacheItem.CacheStatus status = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
            updateStatusView(status);
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
                final AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isRemote() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }

    }

    /**
     * Prefers the cache's status and uses fallback only for NONE or when the cache is not bound.
     * Example: a cache status of DOWNLOADED with fallback PLAYING gives DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveCacheState(final String fromUri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
        return status != CacheItem.CacheStatus.NONE ? status : fallback;
    }

    /**
     * Starts the service with the play intent and binds it if needed. When it is already
     * connected, the seek bar is refreshed at once; otherwise the connection callback does this.
     */
    private void startAndBindAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            return;
        }
        setupSeekBar();
    }

    // Plays the selected track directly, from the cache, as a stream or starts a download, depending on the item and mode.
    private void applyPlayMode(PlayMode mode) {
        // Nothing happens unless the shown index is valid in the playlist.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The shown playlist is pushed to a bound service with autoplay before the PLAY intent
            // is sent, replacing whatever the service held.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets play directly. Remote items need the cache service to
                // choose between the cached copy, a stream and a download.
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (audioCacheService != null) {
                            // A cached copy plays regardless of the play mode.
                            if (audioCacheService.hasLocalFile(item.uri)) {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                // The seek bar position is sent as SEEK_TO and also saved to the
                                // cache, so playback resumes where the bar stands. For example, a
                                // bar at 90000 resumes at 90000.
                                int seekPosition = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                // STREAMING is shown only if the service is already on this file
                                // and streaming it; otherwise PLAYING is shown.
                                updateStatusView(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                        ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                startAndBindAudioService(intent);
                                return;
                            }
                            // STREAM mode plays from the network. The status shows PLAYING only if
                            // the service is already playing this file from a local copy.
                            if (mode == PlayMode.STREAM) {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                updateStatusView(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                                        ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startAndBindAudioService(intent);
                                return;
                            }
                            // Other modes download first. startDownload is passed true here,
                            // unlike the manual download items, and a false result shows an error
                            // toast.
                            if (canDownload(item.uri)) {
                                String url = item.uri;
                                if (url != null && url.length() > 0) {
                                    // Without external storage a toast reports it and nothing
                                    // starts.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        if (!audioCacheService.startDownload(url, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                // If canDownload refuses, for example while the item is queued or
                                // downloading, nothing happens.
                                return;
                            }
                        } else {
                            // Remote items cannot be handled without the cache service, so a toast
                            // reports it.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    updateStatusView(CacheItem.CacheStatus.PLAYING);
                    startAndBindAudioService(intent);
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause, and points a click on the buttons area to the matching
     * listener: pause while playing, play otherwise.
     */
    private void updateControlButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Receives cache service broadcasts and reacts only to those about the shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only loads of the shared cache or of this podcast's cache file refresh the
                // menus.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24700_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Downloaded or already cached: the progress bar goes away, the menus change,
                    // and DOWNLOADED is stored together with the playback position if the service
                    // is on this track.
                    if (fromUri.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        updateStatusView(CacheItem.CacheStatus.DOWNLOADED);
                        persistCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // The deleted text and a toast appear at once. After 4.5 s the status is
                        // worked out again from the playback state, or from the cache when nothing
                        // plays, and the menus are refreshed.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // Runs on the main thread after 4500 ms and reads the fields at that
                            // moment, so a service or cache that was unbound in the meantime just
                            // skips its update.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusView(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusView(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                updateStatusView(audioCacheService.getStatus(getCurrentFileUri()));
                                            }
                                        }
                                    } else if (audioCacheService != null) {
                                        updateStatusView(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast24700_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateStatusView(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // A non-empty message from the intent is shown in the error_message
                        // format; otherwise the generic ERROR label is shown.
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusView(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUri())) {
                        String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusStr != null) {
                            // The status string is turned back into the enum by its name.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                            updateStatusView(status);
                            updateMenuItems();
                        }
                    }
                }
            }

        }
    }

    /**
     * Visible when the service plays this playlist but its current index differs from the shown
     * track. The menu is rebuilt only when the visibility changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            final boolean isVisible = gotoTrackItem.isVisible();
            final boolean visible = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack();
            if (isVisible != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns the URI of the shown item, or an empty string when there is no playlist or no item
     * at trackIndex.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Keeps the options items in step with the cache state between menu preparations, and rebuilds
     * the menu only if one of them changed visibility.
     */
    private void updateMenuItems() {
        boolean recalcMenu = false;
        if (audioCacheService != null && playlist != null) {
            String from = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean remote = item != null && item.isRemote() && !audioCacheService.hasLocalFile(from);
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean visible = remote && canDownload(from);
                if (isVisible != visible) {
                    downloadItem.setVisible(visible);
                    recalcMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Only DOWNLOADING counts here, while onPrepareOptionsMenu also counts QUEUED.
                boolean visible = remote && isDownloading(from);
                if (isVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    recalcMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean visible = item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri());
                if (isVisible != visible) {
                    deleteItem.setVisible(visible);
                    recalcMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                recalcMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                recalcMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                recalcMenu = true;
            }
        }

        if (recalcMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Receives byte-level progress from the file downloader for the shown episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                        // With a known total, the text reads x of y and the bar is set, with both
                        // values converted by TimeFormatter.toProgressUnits. With a total of 0,
                        // only the downloaded size is shown and the bar is left as it is.
                        if (totalBytes > 0) {
                            setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            setDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                        } else {
                            setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateStatusView(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusView(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }

            }
        }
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
     * Switches the screen to the track at newTrackIdx and refreshes every view from it. An index
     * with no item leaves trackIndex and all views unchanged.
     */
    private void showTrack(int newTrackIdx) {
        if (playlist != null) {
            final AudioItem currentItemFile = playlist.getItem(newTrackIdx);
            if (currentItemFile != null) {
                // trackIndex is set first because the status, progress and menu helpers below all
                // read it.
                trackIndex = newTrackIdx;

                String title = currentItemFile.title;

                String description = currentItemFile.description;
                String pubDate = "";

                // A parsable date is shown relative to now at minute resolution, with abbreviated
                // units and month; an unparsable date is shown as its raw string.
                boolean hasDate = currentItemFile.date != null && currentItemFile.date.length() > 0;
                if (hasDate) {
                    Date date = DateParser.parse(currentItemFile.date);
                    Date now = new Date();
                    if (date != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDate = currentItemFile.date;
                    }
                }

                TextView title_view = (TextView) findViewById(R.id.title_text);
                if (title_view != null) title_view.setText(title);

                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is shown one-based: index 2 in a playlist of 10 passes 3 and 10
                    // to the x_of_y string.
                    String track_string = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(track_string);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(pubDate);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) dateTextView.setVisibility(View.GONE);
                }

                final TextView textView = (TextView) findViewById(R.id.description_text);
                // A null description shows the no_description text.
                if (textView != null) textView.setText(description == null ? getString(R.string.no_description) : description);

                TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                final String artist = "";
                boolean hasArtist = artist.length() > 0;
                if (hasArtist) {
                    if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) artistLabel.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                final String dataSource = currentItemFile.uri;
                updateStatusFor(dataSource);
                // The download bar stays only while the item is downloading. Without a bound cache
                // the status is NONE and the bar is hidden.
                final CacheItem.CacheStatus status = getCacheState(dataSource);
                if (status != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                int duration_seconds = currentItemFile.duration;
                // Duration is in seconds while the seek bar counts milliseconds: 1800 s gives a
                // max of 1800000 and a total text from formatSeconds. A duration of 0 or less
                // leaves both unchanged.
                if (duration_seconds > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(duration_seconds));
                    if (getSeekBar() != null) {
                        seekBar.setMax(duration_seconds * 1000);
                    }
                }
                // The stored progress is applied after the max is set, since a progress bar clamps
                // its value to its max.
                restoreProgress(dataSource);

                updateGotoTrackItem();

                updateMenuItems();

                // Last, the live service state, if bound, overrides the buttons and the status.
                syncPlaybackState();

                // The analytics category uses the name of the activity at episodeKey.
                String name = AppUtils.getActivityName(this, episodeKey);
                Analytics.logEvent("Podcast (" + name + ")", "Show Track", title);
            }
        }
    }

    /**
     * Status from the cache, or NONE when the service is not bound.
     */
    private CacheItem.CacheStatus getCacheState(final String fromUri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fromUri);
        }
        return CacheItem.CacheStatus.NONE;
    }


    private void setTotalTimeText(final String minutes) {

        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(minutes);
        }
    }

    private void setCurrentTimeText(final String minutes) {

        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(minutes);
        }
    }

    /**
     * Looks the seek bar up on first use and again after onStop has cleared it; it can still
     * return null if the layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Seek bar progress, or 0 without a seek bar; applyPlayMode sends it as the start position.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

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
     * Always looks the seek bar up again, then fills it from the service when the service has
     * prepared the shown track, or from the cached progress otherwise. It also attaches the drag
     * listener and sets the play or pause button; without a bound service only the lookup happens.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playlistMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean trackMatches = playlistMatches && audioService.trackIndex == trackIndex;

            if (audioService.isPrepared() && trackMatches) {
                seekBar.setMax(audioService.getDuration());
                int msec = audioService.getPosition();
                if (msec > 0) {
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // The updater runs one second later and keeps rescheduling itself while
                    // playback goes on.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && audioItem != null) {
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // With no cache binding or no item, the bar goes to 0 but the time text keeps
                    // its value.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Only user drags act, and only with a bound service. The service seeks only
                    // when it is on this track, but the position is still stored in the cache, so
                    // the next play starts there.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean playlistMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean trackMatches = playlistMatches && audioService.trackIndex == trackIndex;
                            if (trackMatches) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFileUri(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // The pause button appears only when the service is playing the shown track.
            boolean playing = audioService.isPlaying() && trackMatches;
            updateControlButtons(playing);

        }
    }

    /**
     * Polls the service position once a second while playing and mirrors it on the seek bar and
     * time text. Each run reads the seekBar field, so clearing it in onStop ends the loop, and
     * rescheduling stops once playback pauses or stops.
     */
    private final Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            final SeekBar seek = seekBar;
            if (seek != null && audioService != null) {

                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean playlistMatches = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean trackMatches = playlistMatches && audioService.trackIndex == trackIndex;
                    if (trackMatches) {
                        int seekPosition = audioService.getPosition();
                        if (seekPosition > 0) {
                            seek.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            seek.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }

                if (audioService.isPlaying()) {
                    seek.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Starts the blink timer, which toggles the current-time text. It is applied when the service
     * is paused on the shown track.
     */
    private void stopBlink() {

        final BlinkTimer timer = blinker;
        if (timer != null) {
            timer.start();
        }
    }

    /**
     * Stops the blink timer and leaves the current-time text visible. It does nothing until
     * currentTimeText has been looked up.
     */
    private void startBlink() {

        final BlinkTimer timer = blinker;
        final TextView text = currentTimeText;
        if (timer != null && text != null) {
            timer.stop();
            text.setVisibility(View.VISIBLE);
        }
    }

}
