/*
 * Shows one podcast episode from a shared playlist with play and pause buttons, a seek bar,
 * elapsed and total time, a status line, download progress and menus that start, cancel or delete
 * a local copy. onStart binds a playback service and a cache service and registers three local
 * broadcast receivers; onStop saves the cache, unbinds both services and unregisters the
 * receivers. Both service fields are null while unbound, so nearly every method checks them first.
 * The shown episode is trackIndex within playlist: loadTrack fills the views from that item and
 * then syncWithService mirrors the playback state. Playback commands go to the service as intents,
 * and the listening position is stored per URI in the cache service so it can be restored when the
 * track is shown again.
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

public class Podcast24911_Episode extends AndromoActivity {
    /**
     * Static, so it is shared by every instance. It gates the download and download-and-play
     * entries in both the context menu and the options menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Static helper shared by all instances; shouldShowAds asks it whether ads may be shown.
     */
    private static AdGate adsHelper = new AdGate();

    /**
     * Set in onCreate, before onStart registers the receivers on it and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Null until taken from Podcast24911_PlaylistManager or from the playback service. When the
     * service already holds an equal playlist, the service's instance replaces this one so both
     * see the same current index and state.
     */
    private Playlist playlist;
    /**
     * -1 until onCreate looks the index up by class name; it is used only to build the analytics
     * category in loadTrack.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 before any track is loaded. loadTrack
     * sets it only after the index resolves to an item, and onSaveInstanceState stores it under
     * "Track".
     */
    private int trackIndex = -1;

    /**
     * The four menu items are cached in onCreateOptionsMenu and stay null until the options menu
     * exists, so every helper that touches them checks for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    /**
     * Progress and max are in milliseconds: loadTrack sets the max to the item duration in seconds
     * times 1000. refreshPlaybackUi looks it up again each time, and onStop drops it.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusTextView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * serviceBound records a live connection; bindingRequested records that bindService was
     * already called, so onStart does not bind twice while a connection is still pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean bindingRequested;
    private boolean cacheServiceBound;
    /**
     * Same pair of flags as above, for the cache service connection.
     */
    private boolean cacheBindingRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Flipped on every blinker tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean timeVisible;

    // UI customization
    private int headerColor;
    private boolean showShareOption = true;
    /**
     * Default mode for the play button and the Play context item; onStart replaces it with the
     * stored preference.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Starting tint until applyTintColor replaces it with a supplied colour or the toolbar theme
     * colour.
     */
    private int tintColor = -536870913;

    /**
     * Runs the delayed status restore after a cached file is deleted; created with the activity,
     * so it posts to the main thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    protected final boolean shouldShowAds() {
        // The ad decision is delegated entirely to the shared helper, with the fixed argument
        // "none".
        return adsHelper.isAllowed(this, "none");
    }

    @Override
    protected final void applyThemeColors(int headerBgColor, int headerFgColor) {
        // Only update background color if provided (not -1)
        if (headerBgColor != -1) {
            headerColor = headerBgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(headerColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(headerColor);
            }
        }

        // Apply tint color to UI elements
        applyTintColor(headerFgColor);
    }

    /**
     * Sets tintColor and applies it to the play and pause icons and to the five text views. With
     * -1 the colour comes from the text colour of the toolbar_theme attribute; if that attribute
     * does not resolve (0), tintColor keeps its previous value. Views missing from the layout are
     * skipped.
     */
    private void applyTintColor(int fgColor) {
        // When no color is given, use the color of the toolbar_theme
        if (fgColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                fgColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                tintColor = fgColor;
            }
        } else {
            tintColor = fgColor;
        }

        // Tint play/pause buttons
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the shape of the icon (its alpha) and replaces all of its colours with
            // the tint.
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Tint time views
        TextView position = (TextView) findViewById(R.id.time_current);
        if (position != null) {
            position.setTextColor(tintColor);
        }

        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(tintColor);
        }

        TextView duration = (TextView) findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(tintColor);
        }

        // Tint metadata text views
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Prefers the status stored in the cache service and uses fallback only when there is no
     * service or the stored status is NONE. For example, a DOWNLOADED item passed a PLAYING
     * fallback still shows DOWNLOADED, while an unknown URI shows PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = audioCacheService != null
                ? audioCacheService.getStatus(uri)
                : CacheItem.CacheStatus.NONE;
        return status != CacheItem.CacheStatus.NONE ? status : fallback;
    }

    /**
     * Plays the shown episode in the preferred mode and logs a Play event under the podcast name.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playEpisode(playMode);
            Analytics.logEvent("Podcast Episode", "Play",
                    "Podcast24911");
        }
    }

    /**
     * One shared instance of each listener, so updatePlayPauseButtons can swap between them on the
     * buttons area.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Reconciles the playlist held by this screen with the one held by the service once it
     * connects. If the service has nothing, ours is pushed with player type 2; if both are the
     * same list, the service's instance is adopted; if they differ, ours replaces the service's
     * only when that one is not preparing, playing or paused, so other active playback is not cut
     * off.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; when it has already been cleared, the
            // connection is ignored and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;
            // Runs before the playlist is reconciled, so seek bar and buttons reflect the service
            // right away; it returns early when no seek bar is found.
            refreshPlaybackUi();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist, take ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Same playlist, take the service's instance
                    playlist = servicePlaylist;
                } else {
                    // Different playlists, only replace the service playlist if it isn't active
                    if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Forces onPrepareOptionsMenu to run again now that the service is known, so the
                // go-to-current-track item can appear.
                supportInvalidateOptionsMenu();
                // When the service is paused on exactly the shown item, the elapsed time stops
                // blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                        stopTimeBlink();
                    }
                }
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    // Without a playlist of its own, the screen adopts the service's playlist only
                    // for player type 2 and only when this class either is the owning activity or
                    // its name contains the playlist's owner name.
                    String thisClassName = getClass().getName();
                    if (thisClassName.equals(servicePlaylist.activityClassName) ||
                            thisClassName.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        // Shows the track that the service considers current.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Dropping the reference makes the null checks elsewhere skip every direct service
            // call until the next connection.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Marks the connection bound even when the reference turns out null; the work below
            // then runs only with a real service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // The shared cache file is selected first and the podcast's own file is merged
                // into it afterwards; onStart repeats the same two calls when the connection
                // already exists.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24911_cache.dat");

                if (playlist != null) {
                    // Restores status and stored position for the shown track. The stored position
                    // is skipped when the service is on this very track, because the live position
                    // from refreshPlaybackUi and the progress poller is newer.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);
                        // Don't restore progress if we're currently playing this track (streaming or local)
                        boolean isCurrentlyPlayingThisTrack = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;
                        if (!isCurrentlyPlayingThisTrack) {
                            updateProgressFromCache(audioItem.uri);
                        }
                    }

                    // Download, cancel and delete items depend on cache state that was unknown
                    // before the service connected.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time view; the tick rate is set inside BlinkTimer. A missing
     * time view makes the tick do nothing.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            }
    );

    /**
     * Polls the service once per second while it plays. The bar is updated only when the service
     * holds this playlist on the shown track, and the runnable reposts itself only while playing,
     * so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.trackIndex == trackIndex;
                if (isSame) {
                    int position = audioService.getPosition();
                    // A position of 0 or below is shown as 0:00 rather than being formatted.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Posted through the seek bar, so the poll runs on the thread that owns the
                    // view.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24911_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24911_activity_title);

        // ViewStub is replaced by the inflated layout, so later lookups find the views inside
        // episode_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the id that the inflated root has in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // Hide the stub if inflation failed
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button reference is looked up only if not already set, and the same lazy lookup is
        // repeated in updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing any of the three control views opens the menu built in
            // onCreateContextMenu.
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

        if (podcastId == -1) {
            // The activity index is found by the fixed class name of the podcast screen, not by
            // this episode class.
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24911");
        }

        if (savedInstanceState != null) {
            // Bundle.getInt gives 0 when the key is missing, so an absent entry selects the first
            // track rather than -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // TRACK_INDEX defaults to -1, which loadTrack rejects because no item has that
                // index.
                int trackToLoad = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24911_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackToLoad);
            }
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; loadAds repeats the same call later.
        AdLoader.loadBanner(this, layout);

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply tint color from the toolbar theme
        applyTintColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        // This branch covers an unknown item, an item that is not remote, and a remote item
        // already stored locally; the else branch is left with remote items that have no local
        // copy.
        if (audioItem == null || !audioItem.isRemote() || audioCacheService.hasLocalFile(getCurrentUri())) {
            // Item doesn't exist, is not a streaming item or is already cached
            if (audioService == null) {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Play appears unless the service is playing this exact track, and pause appears
                // only when it is, so exactly one of the two is offered.
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                // Stop is offered while the service is playing or paused on this track.
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Download-and-play and plain download need the global switch and a status that
            // canDownload accepts.
            if (downloadsEnabled && canDownload(getCurrentUri())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            // Cancel appears only while the item is QUEUED or DOWNLOADING.
            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            CacheItem.CacheStatus status = getCacheStatus(getCurrentUri());
            // Stream is offered only when the item is not already streaming, downloading,
            // downloaded, playing or paused, so a NONE or CANCELLED item can be streamed.
            boolean canStream = status != CacheItem.CacheStatus.STREAMING &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING &&
                    status != CacheItem.CacheStatus.PAUSED;
            if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind appears whenever the bar is past 0, even when the service is on another track;
        // the handler then checks the playlist.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete appears for any track that has a local file, whichever branch ran above.
        if (audioCacheService.hasLocalFile(getCurrentUri())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an item only if the menu lacks that id, so an id added twice ends up in the menu once.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResourceId) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem == null) {
            menu.add(0, id, 0, titleResourceId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent;

        switch (item.getItemId()) {
            case 11:
                // Id 11 downloads and then plays. The PendingIntent, built with a fresh request
                // code, is handed to the cache service to start playback of this playlist and
                // track once the download completes.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent intent = Podcast24911.createServicePendingIntent(this, playlist, trackIndex,
                                audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, intent);
                        } else {
                            // Without a bound cache service the same request is sent as a DOWNLOAD
                            // intent, carrying the source URI, AUTOPLAY true and the
                            // PendingIntent.
                            serviceIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", intent);
                            startService(serviceIntent);
                        }
                        Analytics.logEvent("Podcast Episode", "Play",
                                "Podcast24911");
                    }
                }
                return true;

            case 12:
                // Id 12 downloads only; the fallback intent sets AUTOPLAY false so nothing starts
                // afterwards.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    serviceIntent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;

            case 13:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case 14:
                // Id 14 streams regardless of the stored preference.
                playEpisode(PlayMode.STREAM);
                Analytics.logEvent("Podcast Episode", "Play",
                        "Podcast24911");
                return true;

            case 15:
                // Id 15 uses the preferred mode, which can start a download instead of streaming.
                playEpisode(playMode);
                Analytics.logEvent("Podcast Episode", "Play",
                        "Podcast24911");
                return true;

            case 16:
                // Id 16 pauses only if the service is on this track; pausePlayback checks this
                // again.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;

            case 17:
                // Id 17 stops the service whenever it holds this playlist, even if it plays a
                // different track than the one shown.
                if (isServicePlayingPlaylist()) {
                    serviceIntent = new Intent(
                        "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;

            case 18:
                if (isServicePlayingPlaylist()) {
                    // Id 18 seeks the service to the start and clears the stored progress of the
                    // playlist's current item, which may differ from the shown track; the bar is
                    // reset only when the shown track is the playing one.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19:
                if (audioCacheService != null) {
                    // Id 19 deletes the local copy directly or, without a bound service, through a
                    // DELETE intent carrying the URI.
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    serviceIntent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }
                return true;

        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Store references for later use
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Handle share option visibility
        if (!showShareOption) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update goto current track visibility
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean ok = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // For example, a current index of 4 with track 2 shown makes the item visible; a
                // current index of 2 or -1 hides it.
                boolean gotoOk = (ok && currentIndex != -1 && currentIndex != trackIndex);
                gotoCurrentTrackItem.setVisible(gotoOk);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Update download menu items
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isStreamingItem = currentItem != null && currentItem.isRemote();
            boolean hasLocalFile = audioCacheService.hasLocalFile(currentUri);

            if (downloadItem != null) {
                // A remote item that is QUEUED and has no local file hides download (canDownload
                // rejects QUEUED) but shows cancel.
                downloadItem.setVisible(isStreamingItem && !hasLocalFile && canDownload(currentUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isStreamingItem && !hasLocalFile && isQueuedOrDownloading(currentUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(isStreamingItem && audioCacheService.hasLocalFile(getCurrentUri()));
            }
        } else {
            // Hide all download-related items if downloads not enabled or cache service not available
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
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent); // Update the activity's intent so onStart() sees the new TRACK_INDEX

            Playlist loadedPlaylist = Podcast24911_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }

            int trackToLoad = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackToLoad != -1) {
                loadTrack(trackToLoad);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                // As in the context menu, cancelling needs a bound cache service.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent(
                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent(
                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // -1 means the playlist has no current track, so a toast is shown instead of
                    // loading.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.share:
                // Without a playlist the shared heading is the activity title; with one it is
                // built from the shown item.
                String text = "";
                String heading = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateString = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateString != null && dateString.length() > 0;
                        // The share text is the title, then a parenthesised list of whichever of
                        // artist, album and date are present, then the URI. For example title "Ep
                        // 5", artist "A", no album and a parsable date gives "Ep 5 (A,
                        // <abbreviated date>) <uri>".
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        // A date that DateParser cannot read is left out, but the
                                        // parentheses are still written.
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        title += " ";
                        title += audioItem.uri;
                        text = title;
                    }

                    heading = text;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The heading is inserted into the listening_to string and offered to any app that
                // accepts ACTION_SEND plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, heading));
                startActivity(intent);
                return true;

            case R.id.rewind:
                // Same steps as context item 18.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                // Same steps as context item 17.
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Reloads the banner into the same container used in onCreate.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    @Override
    public void onBackPressed() {
        // Closes the screen explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the shown index under the key that onCreate reads back.
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast24911_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int trackToLoad = -1;
            // A track already shown or restored takes priority over the intent, so returning to
            // the screen does not jump back to the track it was opened with.
            if (trackIndex != -1) {
                trackToLoad = trackIndex;
                loadTrack(trackToLoad);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackToLoad = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackToLoad != -1) {
                        loadTrack(trackToLoad);
                    }
                }
            }
        }

        // Read on every start, so a change made on the preferences screen applies when the user
        // returns.
        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is bound with a START intent and player type 2; BIND_AUTO_CREATE
        // creates it if it is not running.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindingRequested) {
            cacheBindingRequested = true;
            Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds
            // it. BIND_IMPORTANT tells the system that this client depends strongly on the
            // service.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24911_cache.dat");
        }

        // Each receiver is created and registered once per start; onStop unregisters it and nulls
        // the field, so the next start registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to every filter, so a broadcast matches only when it
            // carries no category or just this one.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // Returns early when the audio service is not bound yet; onServiceConnected calls it
        // again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindingRequested = false;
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

        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blinker before teardown so its runnable no longer touches the time view.
        stopTimeBlink();
        super.onDestroy();
    }

    /**
     * Shows the item at index in the header and controls. An absent playlist or an index with no
     * item returns before anything changes, including trackIndex. The steps are title, position
     * text, relative date, description, cache status and progress, duration, menus and a final
     * sync with the service.
     */
    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        trackIndex = index;
        String title = item.title;
        String subtitle = item.description;
        String dateString = "";
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                // A parsable date becomes a relative span measured against now with minute
                // resolution and abbreviated units; an unparsable date is shown as its raw text.
                dateString = DateUtils.getRelativeTimeSpanString(date.getTime(),
                        now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateString = item.date;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position is shown one-based: trackIndex 0 in a 12-item playlist yields the
            // arguments 1 and 12.
            String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackString);
                trackText.setVisibility(View.VISIBLE);
            }
        } else if (trackText != null) {
            trackText.setVisibility(View.GONE);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateString != null && dateString.length() > 0) {
            if (dateText != null) {
                dateText.setText(dateString);
                dateText.setVisibility(View.VISIBLE);
            }
        } else if (dateText != null) {
            dateText.setVisibility(View.GONE);
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description falls back to the no_description string; an empty one is shown as
            // empty.
            descriptionText.setText(subtitle != null ? subtitle : getString(R.string.no_description));
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if ("".length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }

            if (artistText != null) {
                artistText.setText("");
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

        updateCacheStatus(item.uri);
        // The download bar is hidden unless this item is still downloading, so switching away from
        // a download does not leave its bar visible.
        if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Durations are in seconds. For example 1800 gives a bar max of 1,800,000 ms; a duration
        // of 0 or less leaves the previous total and max in place.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Only a positive stored progress is applied. Zero resets the bar to the start.
        updateProgressFromCache(item.uri);

        updateGotoTrackItem();
        updateCacheMenuItems();

        // Runs last, so the service state overrides the cached status and stored progress set
        // above.
        syncWithService();

        // The event category includes the podcast's activity name, and the label is the episode
        // title.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")",
                "Show Track", title);
    }

    /**
     * Puts the bar at 0 and the elapsed text at 0:00; the seek bar is looked up here if it was
     * dropped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Fills the seek bar from the service when it is prepared on the shown track (max, position,
     * total time and the one-second poll while playing); otherwise restores the stored progress
     * from the cache. It then installs the drag listener and sets the play/pause buttons. Nothing
     * happens without a seek bar or a bound service.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean sameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean sameTrack = sameList && audioService.trackIndex == trackIndex;
        if (audioService.isPrepared() && sameTrack) {
            // The service duration is in milliseconds, the same unit as the position, so bar and
            // poller agree.
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // Update total duration display
            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Restore the position from the cache
            AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && audioItem != null) {
                int progress = audioCacheService.getProgress(audioItem.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // Without a cache service or an item the bar is reset while the elapsed text keeps
                // its previous value.
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser separates drags from the programmatic setProgress calls made by the
                // poller and broadcasts, so those do not cause seeks or overwrite stored progress.
                if (fromUser && audioService != null) {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.trackIndex == trackIndex) {
                        // A drag seeks the service only when it plays the shown track; for any
                        // other track it just changes the stored start position for the next play.
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));

                    // Continuously save progress while seeking
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentUri(), progress);
                    }
                }
            }
        });

        // The pause button shows only when the service is playing this exact track.
        updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
    }

    /**
     * Mirrors the service state on the shown track. Playing refreshes the bar and shows the stored
     * status or PLAYING; Paused stops the blink and shows PAUSED; Stopped resets progress and
     * shows the stored status or STOPPED; Preparing shows "buffering" only for a remote item
     * without a local copy. The buttons follow isPlaying whichever track the service is on.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }

        updatePlayPauseButtons(audioService.isPlaying());
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            refreshPlaybackUi();
            startTimeBlink();
            String uri = getCurrentUri();
            CacheItem.CacheStatus status = resolveCacheStatus(uri, CacheItem.CacheStatus.PLAYING);
            showCacheStatus(status);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopTimeBlink();
            showCacheStatus(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // Service was stopped, reset UI
            resetProgress();
            startTimeBlink();
            String uri = getCurrentUri();
            CacheItem.CacheStatus status = resolveCacheStatus(uri, CacheItem.CacheStatus.STOPPED);
            showCacheStatus(status);
        } else if (state == AudioService.PlaybackState.Preparing) {
            // Service is preparing
            startTimeBlink();

            // Check if it's buffering
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote()) {
                    if (audioCacheService == null || !audioCacheService.hasLocalFile(audioItem.uri)) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * The view is made visible once before the blinker starts, so blinking always begins from a
     * shown time; without the time view the blinker is not started.
     */
    private void startTimeBlink() {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
    }

    /**
     * Looks the view up lazily and keeps it, because onCreate does not cache it.
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Exactly one of play and pause is visible at a time, and a click anywhere in the buttons area
     * runs the matching listener.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows go-to-current-track when the service holds this playlist and its current index is not
     * the shown track. The menu is invalidated only when visibility actually changes, which avoids
     * redrawing on every call.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldShow = audioService != null && trackIndex != -1 &&
                    isServicePlayingPlaylist() && !isCurrentIndex();
            if (isVisible != shouldShow) {
                gotoCurrentTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Same visibility rules as onPrepareOptionsMenu, but cancel is shown only for DOWNLOADING, not
     * for QUEUED. The changes are collected and the menu is invalidated once, only when some item
     * changed.
     */
    private void updateCacheMenuItems() {
        boolean needsInvalidation = false;
        if (audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);

            // Check if this is a streaming item - download options only apply to streaming items
            boolean isStreamingItem = currentItem != null && currentItem.isRemote();
            boolean hasLocalFile = audioCacheService.hasLocalFile(currentUri);

            // Download option should only be available for streaming items without local files
            if (downloadItem != null) {
                boolean shouldShow = isStreamingItem && !hasLocalFile && canDownload(currentUri);
                boolean isVisible = downloadItem.isVisible();
                if (isVisible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    needsInvalidation = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean shouldShow = isStreamingItem && !hasLocalFile && isDownloading(currentUri);
                boolean isVisible = cancelDownloadItem.isVisible();
                if (isVisible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    needsInvalidation = true;
                }
            }
            if (deleteItem != null) {
                boolean shouldShow = isStreamingItem && audioCacheService.hasLocalFile(getCurrentUri());
                boolean isVisible = deleteItem.isVisible();
                if (isVisible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    needsInvalidation = true;
                }
            }
        } else {
            // Hide all download-related items if no playlist or if audioCacheService unavailable
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsInvalidation = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsInvalidation = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsInvalidation = true;
            }
        }
        if (needsInvalidation) {
            supportInvalidateOptionsMenu();
        }
    }

    private boolean isCurrentIndex() {
        // True when the playlist's own current index is the shown track, regardless of which list
        // the service holds.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isServicePlayingPlaylist() {
        // True when the service holds a playlist equal to ours, whichever track it plays.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isPlayingThisTrack() {
        // Stricter than isServicePlayingPlaylist: the service's track index must also equal the
        // shown one.
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist()) &&
               audioService.trackIndex == trackIndex;
    }

    /**
     * Starts the shown track. Local files and assets play directly from the seek position. Live
     * streams and non-downloadable items do nothing, and a missing cache service shows a toast. A
     * cached copy plays locally; otherwise STREAM mode plays from the network and any other mode
     * starts a download with autoplay when canDownload allows it.
     */
    private void playEpisode(PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        if (audioService != null) {
            // The service gets this playlist before the PLAY intent arrives, so the TRACK_INDEX
            // extra indexes the same list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        Intent intent;
        if (item.isLocalFile() || item.isAsset()) {
            // Play local file (normal or shared)
            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // The seek bar position, in milliseconds, becomes the start point and is also saved as
            // the item's progress.
            int seekTo = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekTo);
            }
            showCacheStatus(CacheItem.CacheStatus.PLAYING);
            startPlaybackService(intent);
            return;
        } else if (item.isLiveStream() || !item.isDownloadable()) {
            // Nothing to play or download for this item
            return;
        }

        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.hasLocalFile(item.uri)) {
            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(item.uri, seekTo);
            // Set status based on whether this is currently streaming or playing locally
            CacheItem.CacheStatus newStatus = (audioService != null &&
                    isCurrentTrack(audioService.getCurrentItem().uri) &&
                    audioService.isStreaming())
                    ? CacheItem.CacheStatus.STREAMING
                    : CacheItem.CacheStatus.PLAYING;
            showCacheStatus(newStatus);
            startPlaybackService(intent);
            return;
        } else {
            if (mode == PlayMode.STREAM) {
                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(item.uri, seekTo);
                // The reverse case: if the service already plays this track from a local file,
                // PLAYING is shown instead of STREAMING.
                CacheItem.CacheStatus newStatus = (audioService != null &&
                isCurrentTrack(audioService.getCurrentItem().uri) &&
                audioService.isPlayingLocalFile())
                        ? CacheItem.CacheStatus.PLAYING
                        : CacheItem.CacheStatus.STREAMING;
                showCacheStatus(newStatus);
                startPlaybackService(intent);
                return;
            } else if (canDownload(item.uri)) {
                String fromUri = item.uri;
                // A null or empty URI gives nothing to download, so the method returns silently.
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (StorageUtils.isExternalStorageAvailable()) {
                    // Stores the seek position as the item's progress before the download starts;
                    // a false return from startDownload produces a toast.
                    audioCacheService.setProgress(item.uri, getSeekPosition());
                    if (!audioCacheService.startDownload(fromUri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sends the intent, then either binds with the same intent if no connection exists
     * (onServiceConnected then refreshes the UI) or refreshes now.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            bindingRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Acts only when the service is on the shown track. The cache status is set to PAUSED before
     * the PAUSE intent is sent, so the status line does not wait for the service broadcast.
     */
    private void pausePlayback() {
        boolean isSame = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;

        if (isSame) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }

            // Pause via service
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private int getSeekPosition() {
        // Milliseconds from the bar, or 0 when no seek bar can be found.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * URI of the shown item, or an empty string when there is no playlist or item; isCurrentTrack
     * never treats the empty string as a match.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }

        return "";
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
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
     * Does nothing without the cache service. A positive stored value sets bar and text; zero, a
     * negative value or a missing seek bar falls through to resetProgress.
     */
    private void updateProgressFromCache(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            } else {
                resetProgress();
            }
        }
    }

    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            showCacheStatus(status);
        }
    }

    /**
     * STOPPED and READY blank the status line; every other status shows its own label.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusText(String text) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    /**
     * NONE stands in for every status while the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheStatus(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    private boolean isCurrentTrack(String uri) {
        // Null and empty URIs never match, so broadcasts without a file extra are ignored.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Allows a download for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. For
     * example NONE, PAUSED or STREAMING allow it, but no status does while the cache service is
     * unbound.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Follows playback broadcasts. STATE_CHANGED is applied only for player type 2 when the
     * playlist's current index is the shown track and the broadcast item matches the playlist's
     * current item; otherwise the screen shows the stopped look. POSITION_CHANGED moves the bar,
     * TRACK_CHANGED follows the service to another track, and ERROR shows the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null &&
                        audioItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant, otherwise valueOf
                    // throws.
                    updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        startTimeBlink();
                        String uri = getCurrentUri();
                        CacheItem.CacheStatus status = resolveCacheStatus(uri, CacheItem.CacheStatus.PLAYING);
                        showCacheStatus(status);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopTimeBlink();
                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        // Service was stopped, reset UI
                        resetProgress();
                        startTimeBlink();
                        String uri = getCurrentUri();
                        CacheItem.CacheStatus status = resolveCacheStatus(uri, CacheItem.CacheStatus.STOPPED);
                        showCacheStatus(status);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        // Service is preparing
                        startTimeBlink();

                        // Check if it's buffering
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                        // Preparing returns here, before the go-to-track item is updated.
                        return;
                    }

                    // The go-to-track item is reconsidered only once playback has actually
                    // started.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // A state change from another player or another track resets progress and
                    // buttons on this screen.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                }

                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // The FILE extra must equal the shown URI. The new position moves the bar and is
                // also stored as the item's progress.
                if (isCurrentTrack(fileName)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, position);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIdx = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Loads the service's new track only while it holds this playlist and the index
                // differs; an index of -1 is rejected by loadTrack.
                if (isServicePlayingPlaylist() && trackIdx != trackIndex) {
                    loadTrack(trackIdx);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // The error status is shown only while the service is bound.
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to download broadcasts for the shown URI only. PROGRESS updates the status text and
     * the download bar, CANCELLED and ERROR hide the bar and show the outcome, and every handled
     * case refreshes the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long bytesDownloaded = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // With a known total the text shows done-of-total and the bar is scaled
                    // through toProgressUnits; a total of 0 means the size is unknown, so only the
                    // bytes so far are shown and the bar is left alone.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, bytesDownloaded, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        int progress = TimeFormatter.toProgressUnits(bytesDownloaded);
                        int max = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);

                            // The bar stays visible while progress is below max; for example, a
                            // final broadcast with equal byte counts hides it.
                            boolean showing = progress < max;
                            if (showing) {
                                downloadProgress.setVisibility(View.VISIBLE);
                            } else {
                                downloadProgress.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        setStatusText(TimeFormatter.formatProgress(context, bytesDownloaded,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        // A non-empty message from the broadcast is shown inside the error_message
                        // string; otherwise the generic error label is used.
                        setStatusText(context.getString(R.string.error_message, errorMsg));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts for the shown URI, or for either cache file on LOADED. Downloaded
     * or already-cached items hide the download bar and are marked DOWNLOADED; deletion shows a
     * notice, then restores the status after a delay; cancel, error and status-change update the
     * status line and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24911_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                    if (audioCacheService != null && playlist != null) {
                        // -1 means the audio service is not on this track. In that case only the status
                        // changes and the stored position is kept.
                        int lastPosition = -1;
                        // The live position is taken only when the service plays this track; it is
                        // stored together with the new status so resuming from the local copy
                        // starts there.
                        if (isPlayingThisTrack()) {
                            lastPosition = audioService.getPosition();
                        }

                        if (lastPosition != -1) {
                            audioCacheService.setProgressWithStatus(fromUri, lastPosition, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // Shows "deleted" for 4.5 seconds before replacing it. The runnable checks
                        // both services again when it runs, because they may have been unbound in
                        // the meantime.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                }

                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast24911_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMsg));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
                    String statusValue = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusValue != null) {
                        // The STATUS extra must name a CacheStatus constant, otherwise valueOf
                        // throws.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusValue);
                        showCacheStatus(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }
}
