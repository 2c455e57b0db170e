/*
 * Drives the screen for one podcast episode: it shows the selected track's title, date,
 * description and place in the playlist, and lets the user play, pause, stop, rewind, seek,
 * stream, download, cancel, delete and share it. It binds to AudioService for playback and to
 * AudioCacheService for downloaded files and stored positions; the two connections can arrive in
 * either order, so each helper checks which service reference is non-null before using it. State
 * comes back through three local broadcast receivers registered in onStart and removed in onStop,
 * and each one matches the incoming uri or index against the displayed track before it changes the
 * UI. The playlist, trackIndex and the two service references are the shared state: showTrack sets
 * trackIndex and redraws the screen, while refreshPlayerUi, syncPlaybackState and the receivers
 * keep the seek bar, play/pause buttons and status line in step with the player.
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
 * The activity lifecycle sets the call order. onCreate inflates the controls and wires listeners,
 * onStart loads the playlist, reads the play mode, binds both services and registers the
 * receivers, the service callbacks then sync the UI, and onStop saves the cache, unbinds and
 * unregisters. Every UI helper looks up its view lazily, because onStop drops the cached seek bar
 * and status label.
 */
public class Podcast24848_Episode extends AndromoActivity {
    /**
     * Stays -1 until onCreate resolves the activity index through AppUtils.getActivityIndex;
     * showTrack passes it to AppUtils.getActivityName to build the analytics category, so tracks
     * shown before that lookup would use -1.
     */
    int podcastId = -1;
    /**
     * Handles the cache service binding. Once connected it selects the shared audio_cache.dat,
     * merges Podcast24848_cache.dat into it, and then refreshes the status line, stored position
     * and download menu items for the displayed track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, and the code allows get() to return
            // null. In that case cacheBound is still set to true, but no cache setup or UI refresh
            // happens.
            audioCacheService = ((AudioCacheService) ((ServiceBinder) service).serviceRef.get());
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24848_cache.dat");
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        updateCacheStatus(ai.uri);
                        // The stored position is applied only when the player is not already on
                        // this same track. Otherwise the live position that refreshPlayerUi reads
                        // from the player would be replaced by the saved value.
                        if (!(audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex)) {
                            updateProgressFromCache(ai.uri);
                        }
                    }
                    // Menu visibility depends on hasLocalFile and getStatus, which give real
                    // answers only now that the cache service is set.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes every cache-dependent helper return its fallback:
            // isDownloadable and the related checks return false, and getCacheStatus returns NONE.
            cacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * cacheBound becomes true in onServiceConnected. cacheBindRequested is set as soon as
     * bindService is issued, so a repeated onStart before the callback does not bind a second
     * time. onStop resets both flags after it unbinds.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Keeps the last background color from applyThemeColors, which paints it onto the music
     * controls and the episode header.
     */
    private int headerColor;
    /**
     * Looked up by id the first time it is needed, then reused by showTrack, the download
     * receivers and hideDownloadProgress.
     */
    private ProgressBar downloadProgress;
    /**
     * The current tint for the play/pause icons and the time, status, track and date labels;
     * applyAccentColor replaces it with either the given color or the toolbar theme's text color.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * 0xFFFFFFFF here means no explicit color. The tint is then read from the text color of the
     * theme that R.attr.toolbar_theme points to, and if that attribute resolves to 0 the previous
     * accentColor is kept. The icons are tinted with PorterDuff SRC_IN, which keeps each icon's
     * alpha shape and replaces only its color. Each view is looked up by id and skipped when the
     * layout lacks it.
     */
    private void applyAccentColor(final int color) {
        if (color == 0xFFFFFFFF) {
            final int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                final int libColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
                accentColor = libColor;
            }
        } else {
            accentColor = color;
        }
        final ImageView ib = (ImageView) findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView tc = (TextView) findViewById(R.id.time_current);
        if (tc != null) tc.setTextColor(accentColor);
        final TextView st = (TextView) findViewById(R.id.status_text);
        if (st != null) st.setTextColor(accentColor);
        final TextView tt = (TextView) findViewById(R.id.time_total);
        if (tt != null) tt.setTextColor(accentColor);
        final TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) trackTextView.setTextColor(accentColor);
        final TextView dt = (TextView) findViewById(R.id.date_text);
        if (dt != null) dt.setTextColor(accentColor);
    }

    /**
     * Static, so the setting is shared by every instance of this screen. When false,
     * onCreateContextMenu leaves out the download entries and onPrepareOptionsMenu hides the
     * download, cancel and delete items.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Set from the inflated options menu in onCreateOptionsMenu and null before that, which is why
     * every updater checks these items for null before changing their visibility.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * When false, onCreateOptionsMenu removes the share item entirely instead of pinning it to the
     * toolbar.
     */
    private boolean showShareItem = true;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView statusText;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private SeekBar seekBar;

    // Play mode preference
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * The container around the play and pause buttons. updatePlayPauseButtons gives it the pause
     * listener while playing and the play listener otherwise, so a tap anywhere on it toggles
     * playback.
     */
    private View buttonsView;
    /**
     * The list being displayed. It may be the instance held by PlaylistManager or, after the
     * player connects, the player's own instance when isSamePlaylist matches, so getCurrentIndex
     * then reflects the player's position.
     */
    private Playlist playlist;
    /**
     * -1 means no track is shown. showTrack sets it only after the item lookup succeeds, and
     * onCreate restores it from the "Track" key that onSaveInstanceState writes.
     */
    private int trackIndex = -1;

    // Service connection to Audio Service
    private boolean playerBound, playerBindRequested;
    /**
     * Null until playerConnection delivers the service and again after onStop or a disconnect;
     * every playback helper treats null as no player.
     */
    private AudioService audioService;

    // Broadcast receivers to handle async notifications from the services
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered in onStart and set back to null in onStop, so the null check in onStart creates
     * exactly one registered instance per start/stop cycle; the same pattern holds for the other
     * two receivers.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Created on the thread that constructs the activity, so the delayed status restore after a
     * deletion runs on that thread.
     */
    private final Handler handler = new Handler();
    // Local broadcast manager for service notifications
    private LocalBroadcastManager broadcastManager;

    // Toggles the current time label on each tick of the blinker
    private boolean currentTimeShown;
    /**
     * Each tick flips the current-time label. currentTimeShown starts false, so the first tick
     * makes the label INVISIBLE and sets the flag, the next tick makes it VISIBLE again, and so on
     * while the timer runs.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(currentTimeShown ? View.VISIBLE : View.INVISIBLE);
                currentTimeShown = !currentTimeShown;
            }
        }
    });

    /**
     * Static, so one AdGate is shared by every instance of this activity; shouldShowAds asks it
     * whether ads are allowed here.
     */
    private static AdGate adHelper = new AdGate();

    /**
     * Defers the decision to AdGate.isAllowed, passing this activity and the literal "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this,
                "none"
        );
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    /**
     * The activity class list comes from the string array resource activity_000_classes.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    /**
     * A background of 0xFFFFFFFF leaves the header colors untouched. The toolbar color is always
     * forwarded, so that same value makes applyAccentColor fall back to the toolbar theme's text
     * color.
     */
    @Override
    protected final void applyThemeColors(int bgColor, int tbColor) {
        if (bgColor != 0xFFFFFFFF) {
            this.headerColor = bgColor;
            final LinearLayout lv = (LinearLayout) findViewById(R.id.music_controls);
            if (lv != null) {
                lv.setBackgroundColor(this.headerColor);
            }

            final LinearLayout epiv = (LinearLayout) findViewById(R.id.episode_header);
            if (epiv != null) {
                epiv.setBackgroundColor(this.headerColor);
            }
        }

        applyAccentColor(tbColor);
    }

    /**
     * Inflates the playback controls, wires the listeners and context menus, resolves the podcast
     * index, restores or selects the track, and then loads the banner ad and sets the accent
     * color.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24848_activity_title);

        // The controls are held in a ViewStub so their layout can be chosen at runtime; inflating
        // it replaces the stub in the view tree with episode_controls.
        ViewStub musicControls = (ViewStub)
                findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(
                    R.layout.episode_controls);
            // -1 equals View.NO_ID, so the inflated layout keeps the ids from its own XML, which
            // the findViewById calls below rely on for play, pause and buttons.
            musicControls.setInflatedId(-1);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if the field is still null. registerForContextMenu makes a
        // long press on it open the menu built in onCreateContextMenu.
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

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this,
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24848");
        }

        // After recreation the saved track index is restored, and it is shown only if a playlist
        // is already present. Otherwise onStart shows it once it loads the playlist from the
        // manager.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null
                    && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // With no restored track, the TRACK_INDEX extra of the launching intent selects the
        // episode, and the playlist is reloaded from the manager first so the index refers to the
        // current list.
        if (playlist != null
                && trackIndex == -1) {
            Intent episodeIntent = getIntent();
            if (episodeIntent != null) {
                int ti = episodeIntent.getIntExtra(
                        "TRACK_INDEX", -1);
                playlist = Podcast24848_PlaylistManager
                        .getCurrentPlaylist();
                showTrack(ti);
            }
        }

        // The banner is loaded into contentAdLayout both here and in loadAds, so it is reloaded
        // whenever the base class triggers ad loading again.
        AdLoader.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        // Set the volume buttons to control the music playback
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        // Passing 0xFFFFFFFF forces the tint to be taken from the toolbar theme before any theme
        // colors are applied.
        applyAccentColor(0xFFFFFFFF);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Event listeners
    final class PlayClickListener
            implements View.OnClickListener {
        /**
         * Plays the displayed track in the play mode read from preferences in onStart, then logs a
         * Play analytics event whether or not playback actually started.
         */
        @Override
        public void onClick(View view) {
            playTrack(playMode);
            Analytics.logEvent("Podcast Episode",
                    "Play",
                    "Podcast24848");
        }
    }
    /**
     * One listener instance of each kind is kept so updatePlayPauseButtons can swap them on
     * buttonsView without creating new objects on every state change.
     */
    private PlayClickListener playClickListener =
            new PlayClickListener();

    final class PauseClickListener
            implements View.OnClickListener {
        /**
         * pausePlayback itself checks that the player holds this playlist and track, so a tap
         * while another track plays does nothing.
         */
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }
    private PauseClickListener pauseClickListener =
            new PauseClickListener();

    // Service connection
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                // Receives the player service, refreshes the controls, and then reconciles this
                // screen's playlist with the one the service holds.
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    // When the reference yields null the method returns before playerBound is set,
                    // so playerBindRequested stays true and onStart will not request the bind
                    // again until onStop resets it.
                    audioService = ((AudioService) ((ServiceBinder) service).serviceRef.get());
                    if (audioService == null) return;
                    playerBound = true;

                    // Update play/pause buttons and seek bar
                    refreshPlayerUi();

                    // A playlist from the intent or the manager is either installed into the
                    // service, swapped for the service's equal instance, or left alone when the
                    // service is busy with another list.
                    if (playlist != null) {
                        // Load the playlist into the service
                        Playlist livePlaylist = audioService.getPlaylist();
                        // An empty or missing service playlist simply takes this one. Player type
                        // 2 is the value this screen also sends as the PLAYER_TYPE extra and
                        // checks in STATE_CHANGED broadcasts.
                        if (livePlaylist == null || livePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        } else {
                            // The same list is adopted from the service so that this screen and
                            // the service share one instance and one current index.
                            if (playlist.isSamePlaylist(livePlaylist)) {
                                playlist = livePlaylist;
                            } else {
                                // Replace the service playlist only if it is not active
                                AudioService.PlaybackState state = livePlaylist.playbackState;
                                // A different list replaces the service's only when that list is
                                // not preparing, playing or paused, so playback started from
                                // another list is not cut off just by opening this screen.
                                if (state != AudioService.PlaybackState.Preparing
                                        && state != AudioService.PlaybackState.Playing
                                        && state != AudioService.PlaybackState.Paused) {
                                    audioService.setPlaylist(playlist);
                                    audioService.playerType = 2;
                                }
                            }
                        }
                        // Invalidating makes onPrepareOptionsMenu run again, so the
                        // goto-current-track item reflects the service playlist now known.
                        supportInvalidateOptionsMenu();

                        // When the service is paused on the displayed track, stopBlink starts the
                        // blink timer so the current-time label flashes.
                        if (audioService != null
                                && playlist.getCurrentIndex() == trackIndex
                                && audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem ai = playlist.getCurrentItem();
                            if (ai != null && ai.isSameAs(audioService.getCurrentItem())) {
                                stopBlink();
                            }
                        }
                    } else {
                        // No playlist from intent; try to adopt service playlist
                        Playlist livePlaylist = audioService.getPlaylist();
                        // With no playlist of its own, the screen adopts the service's playlist
                        // only when it belongs to player type 2 and its recorded activity class or
                        // owner name matches this class, then shows the service's current track.
                        if (livePlaylist != null && livePlaylist.size() > 0
                                && audioService.getPlayerType() == 2) {
                            // Check this activity hosts the playlist
                            String currentClassName = Podcast24848_Episode.this.getClass().getName();
                            if (currentClassName.equals(livePlaylist.activityClassName)
                                    || currentClassName.contains(livePlaylist.ownerName)) {
                                playlist = livePlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    // Only the flags and reference are cleared; receivers stay registered and keep
                    // using the null checks until onStop.
                    playerBound = false;
                    audioService = null;
                }
            };

    /**
     * Item ids 11 to 19 match those added in onCreateContextMenu. Cases that break out of the
     * switch (download-and-play once started, stream, play) fall through to the Play analytics
     * event below; the others return directly without logging.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle context menu selections
        switch (item.getItemId()) {
            // Download and play: builds a PendingIntent that will play this track, then asks the
            // cache service to download the uri and run that intent when the download completes.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        // Android treats two PendingIntents as the same when their request codes
                        // and intents match, so each download-and-play gets its own code from
                        // RequestCodes.next().
                        int requestId = RequestCodes.next();
                        final PendingIntent playIntent = Podcast24848.createPlayPendingIntent(
                                this,
                                playlist,
                                trackIndex,
                                ai.title,
                                requestId);
                        // With the cache service bound, the download starts through a direct call;
                        // the two boolean arguments are passed as false and true.
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(
                                    getCurrentUri(),
                                    false,
                                    true,
                                    playIntent);
                            break;
                        }
                        // Without a bound cache service, the same request goes through
                        // startService with the DOWNLOAD action, carrying the uri, the autoplay
                        // flag and the play PendingIntent as extras.
                        Intent downloadIntent =
                                new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                        downloadIntent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                getCurrentUri());
                        downloadIntent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                true);
                        downloadIntent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                playIntent);
                        startService(downloadIntent);
                        break;
                    }
                }
                // Reached only when there is no playlist or no item at the displayed index, in
                // which case nothing is started and no analytics event is logged.
                return true;
            // Plain download: same two paths as above, a direct call when bound or a DOWNLOAD
            // service intent otherwise, with autoplay false.
            case 12:
                // Download
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                    return true;
                }
                Intent downloadIntent =
                        new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                downloadIntent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                        getCurrentUri());
                downloadIntent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                        false);
                startService(downloadIntent);
                return true;
            // Cancelling needs the bound service; without it the selection is consumed and nothing
            // happens.
            case 13:
                // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            // Streams regardless of the preference, since playTrack only streams an uncached
            // remote item when it is given PlayMode.STREAM.
            case 14:
                // Stream
                playTrack(PlayMode.STREAM);
                break;
            // Plays with the preferred mode, which for an uncached remote item in a non-stream
            // mode starts a download instead of playback.
            case 15:
                // Play using the preferred mode
                playTrack(playMode);
                break;
            case 16:
                // Pause
                if (isServicePlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            // The STOP action is sent only when the service holds this playlist; it stops whatever
            // track of that list is playing, not necessarily the displayed one.
            case 17:
                // Stop
                if (isPlaylistLoaded()) {
                    Intent stopIntent =
                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class);
                    startService(stopIntent);
                    return true;
                }
                return true;
            // Rewind seeks the player to 0 and clears the stored position of the playlist's
            // current item, which may differ from the displayed track.
            case 18:
                // Rewind
                if (isPlaylistLoaded()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null
                            && playlist != null) {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null) {
                            audioCacheService.setProgress(
                                    ai.uri,
                                    0);
                        }
                    }
                    // The seek bar and label are reset only when the player is on the displayed
                    // track, so rewinding while another track plays leaves this screen's stored
                    // position shown.
                    if (getSeekBar() != null
                            && isServicePlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        return true;
                    }
                }
                return true;
            // Deleting the cached file follows the same split as downloading: a direct call when
            // the cache service is bound, or a DELETE service intent carrying the uri otherwise.
            case 19:
                // Delete cache file associated with the current track
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                    return true;
                }
                Intent deleteIntent =
                        new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                deleteIntent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                        getCurrentUri());
                startService(deleteIntent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached for download-and-play after the download request, and for stream and play; every
        // other item returns earlier.
        Analytics.logEvent("Podcast Episode",
                "Play",
                "Podcast24848");
        return true;
    }

    /**
     * Builds the long-press menu from the current state each time it opens. Without both the cache
     * service and a playlist only the header title is set; addMenuItemIfMissing keeps each id from
     * being added twice.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, view, menuInfo);
        if (contextMenu == null) {
            return;
        }

        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null
                && playlist != null) {
            AudioItem ai = playlist.getItem(trackIndex);
            // Three cases follow: a remote item not yet stored locally gets download, cancel and
            // stream options; with no player bound only play is offered; otherwise play, pause and
            // stop depend on what the player is doing.
            if (ai != null
                    && ai.isRemote()
                    && !audioCacheService.hasLocalFile(getCurrentUri())) {
                // Download entries need the global switch plus a status outside QUEUED,
                // DOWNLOADING, DOWNLOADED and PLAYING, as decided by isDownloadable.
                if (downloadsEnabled
                        && isDownloadable(getCurrentUri())) {
                    addMenuItemIfMissing(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(contextMenu, 12, R.string.audio_context_menu_download);
                }
                // Cancel appears only while the uri is QUEUED or DOWNLOADING.
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfMissing(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentUri();
                CacheItem.CacheStatus status;
                // The status is fetched once inside the condition and reused. Streaming is offered
                // only when the item is not already streaming, downloading, downloaded, playing or
                // paused, so NONE, QUEUED, READY, STOPPED and other statuses allow it.
                boolean canStream = audioCacheService != null
                        && (status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING
                        && status != CacheItem.CacheStatus.PAUSED;
                if (canStream) {
                    addMenuItemIfMissing(contextMenu, 14, R.string.audio_context_menu_stream);
                }
                // Pause needs the player to hold this playlist, sit on the displayed track and be
                // playing; stop also accepts the paused state.
                if (isServicePlayingCurrentTrack()
                        && audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isServicePlayingCurrentTrack()
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With audioService null, isServicePlayingCurrentTrack returns false, so the
                // condition holds through its first operand and play is always added without
                // dereferencing the service.
                if (!isServicePlayingCurrentTrack()
                        || !audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isServicePlayingCurrentTrack()
                        || !audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
                }
                if (isServicePlayingCurrentTrack()
                        && audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isServicePlayingCurrentTrack()
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only when the seek bar shows a position past 0.
            if (seekBar != null
                    && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered only when the cache already holds a local file for the displayed
            // uri.
            if (audioCacheService.hasLocalFile(getCurrentUri())) {
                addMenuItemIfMissing(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * STOPPED and READY clear the status line so nothing is shown for an idle item; every other
     * status shows its label from getLabel.
     */
    private void showCacheStatus(final CacheItem.CacheStatus downloadStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (downloadStatus == CacheItem.CacheStatus.STOPPED
                    || downloadStatus == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(downloadStatus.getLabel(this));
            }
        }
    }
    /**
     * The menu can already contain an id when an earlier branch added it, so each item is added
     * only if findItem does not find it. Items go into group 0 with order 0, so they appear in
     * insertion order.
     */
    private static void addMenuItemIfMissing(final ContextMenu contextMenu, final int itemId, final int titleId) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(
                    0,
                    itemId,
                    0,
                    titleId);
        }
    }
    /**
     * Starts playback or a download for the displayed track, choosing the path from where the
     * audio lives and the play mode. An invalid index or missing item returns without doing
     * anything.
     */
    private void playTrack(PlayMode playMode) {
        // Check for a valid track selection
        if (playlist == null
                || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Ensure service shares this playlist and enable auto-advance
        if (audioService != null) {
            // The service is given this playlist and auto-advance before any PLAY intent, so the
            // TRACK_INDEX extra refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem ai = playlist.getItem(trackIndex);
        if (ai == null) {
            return;
        }

        // Local files and bundled assets play directly. The PLAY intent carries the track index,
        // player type 2 and the seek bar position, which is also stored as the item's progress.
        if (ai.isLocalFile()
                || ai.isAsset()) {
            // Local item, played directly
            Intent playIntent =
                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);
            playIntent.putExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                    trackIndex);
            playIntent.putExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                    2);
            // The seek bar position becomes the start point: a bar at 90000 sends SEEK_TO 90000
            // and saves 90000 in the cache for this uri.
            int seekPosition = getSeekPosition();
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",
                    seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(
                        ai.uri,
                        seekPosition);
            }
            showCacheStatus(CacheItem.CacheStatus.PLAYING);
            startAndBindPlayer(playIntent);
        } else if (!ai.isLiveStream() && ai.isRemote()) {
            // Remote items need the cache service to tell a stored copy from a stream, so without
            // it the user gets an error toast and nothing starts.
            if (audioCacheService == null) {
                Toast.makeText(
                        this,
                        R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Remote item, may already be in the cache
            if (audioCacheService.hasLocalFile(ai.uri)) {
                // A remote item that already has a local copy plays from the cache with the same
                // PLAY extras as a local file.
                Intent playIntent =
                        new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                null,
                                getApplicationContext(),
                                AudioService.class);
                playIntent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                        trackIndex);
                playIntent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                        2);
                int seekPosition = getSeekPosition();
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",
                        seekPosition);
                audioCacheService.setProgress(
                        ai.uri,
                        seekPosition);
                // The status shows STREAMING only when the player's current item is this track and
                // it reports streaming; otherwise it shows PLAYING.
                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                        ? CacheItem.CacheStatus.STREAMING
                                : CacheItem.CacheStatus.PLAYING);
                startAndBindPlayer(playIntent);
            } else {
                // Play the stream directly if enabled
                if (playMode == PlayMode.STREAM) {
                    // In stream mode an uncached remote item is played straight from its uri. The
                    // status shows PLAYING only when the player is on this track and playing a
                    // local file, otherwise STREAMING.
                    Intent playIntent =
                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class);
                    playIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            trackIndex);
                    playIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                            2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",
                            seekPosition);
                    audioCacheService.setProgress(
                            ai.uri,
                            seekPosition);
                    showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                            ? CacheItem.CacheStatus.PLAYING
                                    : CacheItem.CacheStatus.STREAMING);
                    startAndBindPlayer(playIntent);
                } else if (isDownloadable(ai.uri)) {
                    // Download a local copy
                    if (ai.uri != null
                            && ai.uri.length() > 0) {
                        // Ensure storage is available
                        if (StorageUtils.isExternalStorageAvailable()) {
                            // In the other mode the seek position is stored first, so playback
                            // after the download can resume from it. A false return from
                            // startDownload means no download began, and the user sees an error
                            // toast.
                            audioCacheService.setProgress(
                                    ai.uri,
                                    getSeekPosition());
                            if (!audioCacheService.startDownload(
                                    ai.uri,
                                    true)) {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_download,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_external_storage_not_available,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }
    /**
     * Returns the seek bar progress, or 0 when the bar cannot be found.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        SeekBar sb = getSeekBar();
        if (sb != null) {
            seekPosition = sb.getProgress();
        }
        return seekPosition;
    }
    /**
     * Returns the displayed item's uri, or an empty string when there is no playlist or item; the
     * empty result makes isCurrentFile and the receivers' uri checks reject every broadcast.
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
                uri = ai.uri;
            }
        }
        return uri;
    }
    /**
     * False without a cache service, and false while the uri is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING; any other status, NONE included, counts as downloadable.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(uri);
        return !(downloadStatus == CacheItem.CacheStatus.QUEUED
                || downloadStatus == CacheItem.CacheStatus.DOWNLOADING
                || downloadStatus == CacheItem.CacheStatus.DOWNLOADED
                || downloadStatus == CacheItem.CacheStatus.PLAYING);
    }
    /**
     * Matches DOWNLOADING only, unlike isQueuedOrDownloading, which also accepts QUEUED;
     * updateMenuItems uses this one and onPrepareOptionsMenu the other.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(uri);
        return downloadStatus == CacheItem.CacheStatus.DOWNLOADING;
    }
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(uri);
        return downloadStatus == CacheItem.CacheStatus.QUEUED
                || downloadStatus == CacheItem.CacheStatus.DOWNLOADING;
    }
    /**
     * Returns NONE when the cache service is not bound, so callers compare against a status
     * instead of checking the service.
     */
    private CacheItem.CacheStatus getCacheStatus(String uri) {
        CacheItem.CacheStatus downloadStatus = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            downloadStatus = audioCacheService.getStatus(uri);
        }
        return downloadStatus;
    }

    /**
     * Prefers the stored status and uses the fallback only for NONE. With the service bound and
     * the uri DOWNLOADED, asking with fallback PLAYING yields DOWNLOADED; with no service, or a
     * NONE status, it yields PLAYING.
     */
    private CacheItem.CacheStatus cacheStatusOr(
            String uri,
            CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status =
                audioCacheService != null
                        ? audioCacheService.getStatus(uri)
                        : CacheItem.CacheStatus.NONE;
        return status != CacheItem.CacheStatus.NONE ? status : fallback;
    }
    /**
     * Null and empty strings never match, so a broadcast without a file extra cannot be taken for
     * the displayed track.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null
                && uri.length() > 0
                && uri.equals(getCurrentUri());
    }
    /**
     * Fills every episode field from the item at the given index, then syncs cache status,
     * progress, menus and playback state. A missing playlist or item leaves the previous display
     * and trackIndex unchanged.
     */
    private void showTrack(int track) {
        // Check if we have a playlist
        if (playlist == null) {
            return;
        }

        // Get audio item for the current track
        AudioItem ai = playlist.getItem(track);
        if (ai == null) {
            return;
        }

        // Save new track index
        trackIndex = track;

        String title = ai.title;
        String description = ai.description;
        String archivist = "";
        String dateStr = "";
        // A parsable date is shown as a relative span from now with minute resolution and
        // abbreviated months; an unparsable one is shown as the raw string, and an empty one hides
        // the date label.
        if (ai.date != null
                && ai.date.length() > 0) {
            Date date = DateParser.parse(ai.date);
            Date today = new Date();
            if (date != null) {
                dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } else {
                dateStr = ai.date;
            }
        }

        // Set and display the title
        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        // Set and display the track position text
        TextView trackText = (TextView) findViewById(R.id.track_text);
        // The label shows a 1-based position: index 4 in a list of 12 fills x_of_y with 5 and 12.
        if (trackIndex != -1
                && playlist != null) {
            String trackFromStr = getString(
                    R.string.x_of_y,
                    trackIndex + 1,
                    playlist.size());
            if (trackText != null) {
                trackText.setText(trackFromStr);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        // Set and display the date
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateStr != null
                && dateStr.length() > 0) {
            if (dateText != null) {
                dateText.setText(dateStr);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        // Fall back to placeholder text when there is no description
        if (description == null) {
            // A null description becomes the no_description string, while an empty but non-null
            // description is shown as it is.
            description = getString(
                    R.string.no_description);
        }

        // Set and display the description
        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            descriptionText.setText(description);
        }

        TextView heading = (TextView) findViewById(
                R.id.artist_heading);
        View artistLine = findViewById(
                R.id.artist_line);
        TextView artistText = (TextView) findViewById(
                R.id.artist_text);

        // Whole set of controls not needed if no content
        if (archivist.length() > 0)	{
            // The artist heading, divider and text are shown or hidden together, depending on
            // whether archivist has text.
            if (heading != null)	heading.setVisibility (View.VISIBLE);
            if (artistLine != null)	artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)	artistText.setText(archivist);
            if (artistText != null)	artistText.setVisibility(View.VISIBLE);
        } else		{
            if (heading != null)	heading.setVisibility(View.GONE);
            if (artistLine != null)	artistLine.setVisibility(View.GONE);
            if (artistText != null)	artistText.setVisibility(View.GONE);
        }
        // The status line is refreshed from the cache, and the download bar is hidden unless this
        // uri is still DOWNLOADING, so switching tracks does not leave another item's progress
        // visible.
        updateCacheStatus(ai.uri);
        if (getCacheStatus(ai.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        // A duration of 0 or less leaves the total label and the seek bar maximum unchanged from
        // the previous track.
        if (ai.duration > 0) {
            // Update total time label
            String totalTimeStr = TimeFormatter.formatSeconds(
                    ai.duration);
            setTotalTimeText(totalTimeStr);
            // Set the maximum of the seekbar in milliseconds
            if (getSeekBar() != null) {
                // The duration is in seconds and the bar works in milliseconds, so 1800 seconds
                // sets a maximum of 1,800,000; the int product overflows for durations above
                // 2,147,483 seconds.
                seekBar.setMax(ai.duration
                        * 1000);
            }
        }
        // The stored position goes on the seek bar first; syncPlaybackState then adjusts the bar
        // from the live player when it is playing or stopped.
        updateProgressFromCache(ai.uri);
        updateGotoItemVisibility();
        updateMenuItems();

        // Sync UI with current service state (play/pause/stop)
        syncPlaybackState();

        // The analytics category embeds the activity name resolved from podcastId, and the label
        // is the track title.
        String packageId = AppUtils.getActivityName(this,
                podcastId);
        String action = "Show Track";
        String label = title;
        Analytics.logEvent("Podcast (" + packageId + ")",
                action,
                label);
    }
    /**
     * Used when playback pauses; it starts the blink timer so the current-time label flashes.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }
    /**
     * Used when playback runs, stops or prepares; it stops the timer and forces the label visible,
     * and does nothing when the label has not been looked up yet.
     */
    private void startBlink() {
        if (blinker != null) {
            if (currentTimeText != null) {
                blinker.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * finish is called before the default back handling, so the activity closes even if the base
     * class does something other than finishing.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    /**
     * Sends the PLAY intent and binds with the same intent if not yet bound; playerConnection then
     * refreshes the UI. When already bound the refresh happens here straight away.
     */
    private void startAndBindPlayer(Intent playIntent) {
        startService(playIntent);
        if (!playerBound) {
            playerBindRequested = true;
            bindService(playIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            // Already bound, refresh UI
            refreshPlayerUi();
        }
    }
    /**
     * True only when the player is bound and holds a list equal to this one, whatever track it is
     * on.
     */
    private boolean isPlaylistLoaded() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * Compares the playlist's current index with the displayed one; after the playlist is adopted
     * from the service this index follows the player.
     */
    private boolean isCurrentTrack() {
        return (playlist != null
                && playlist.getCurrentIndex() == trackIndex);
    }

    // Helper: the service holds this playlist and is on the displayed track
    private boolean isServicePlayingCurrentTrack() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    /**
     * Only pauses when the player holds this playlist and sits on the displayed track. The cache
     * status is set to PAUSED before the PAUSE intent is sent, so the stored status and the later
     * STATE_CHANGED broadcast agree.
     */
    private void pausePlayback() {
        if (audioService != null
                && playlist != null
                && (playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(
                        getCurrentUri(),
                        CacheItem.CacheStatus.PAUSED);
            }
            Intent pauseIntent =
                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
                            null,
                            getApplicationContext(),
                            AudioService.class);
            startService(pauseIntent);
        }
    }
    /**
     * The goto item is shown when the player holds this playlist and its current index differs
     * from the displayed track. The menu is invalidated only when visibility actually changes,
     * which avoids redrawing it on every call.
     */
    private void updateGotoItemVisibility() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null
                    && trackIndex != -1
                    && isPlaylistLoaded()
                    && !isCurrentTrack();
            if (isVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    /**
     * Recomputes download, cancel and delete visibility and invalidates the menu only if at least
     * one changed. Without the cache service or a playlist all three are hidden.
     */
    private void updateMenuItems() {
        boolean updateUi = false;
        if (audioCacheService != null
                && playlist != null) {
            String uri = getCurrentUri();
            AudioItem ai = playlist.getItem(trackIndex);
            // Only a remote item without a local copy can be downloaded or cancelled; delete
            // instead requires a remote item with a local copy, so at most one of download and
            // delete can show at a time.
            boolean isDownloadable = (ai != null
                    && ai.isRemote()
                    && !audioCacheService.hasLocalFile(uri));
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable
                        && isDownloadable(uri);
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    updateUi = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable
                        && isDownloading(uri);
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    updateUi = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = ai != null && ai.isRemote()
                        && audioCacheService.hasLocalFile(
                        getCurrentUri());
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    updateUi = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    updateUi = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    updateUi = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    updateUi = true;
                }
            }
        }
        if (updateUi) {
            supportInvalidateOptionsMenu();
        }
    }
    /**
     * Mirrors the player's state on this screen. The buttons follow isPlaying regardless of track,
     * and each state sets the blink timer and status line: playing shows the stored status or
     * PLAYING, paused shows PAUSED, stopped resets progress and shows the stored status or
     * STOPPED, and preparing shows a buffering message for remote items without a local copy.
     */
    private void syncPlaybackState() {
        if (audioService == null) return;
        // First: set play/pause buttons from actual service state
        updatePlayPauseButtons(audioService.isPlaying());
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            // Service is playing: reflect playing UI and status using cached state if available
            refreshPlayerUi();
            startBlink();
            CacheItem.CacheStatus status = cacheStatusOr(
                    getCurrentUri(),
                    CacheItem.CacheStatus.PLAYING);
            showCacheStatus(status);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();
            CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
            showCacheStatus(status);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // Stopped: reset progress and clear playing indicators
            resetProgress();
            startBlink();
            CacheItem.CacheStatus status = cacheStatusOr(
                    getCurrentUri(),
                    CacheItem.CacheStatus.STOPPED);
            showCacheStatus(status);
        } else if (state == AudioService.PlaybackState.Preparing) {
            // Preparing: show buffering message if the item is not cached
            startBlink();
            if (playlist != null) {
                AudioItem ai = playlist.getItem(trackIndex);
                if (ai != null && ai.isRemote()
                        && (audioCacheService == null || !audioCacheService.hasLocalFile(ai.uri))) {
                    showStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Looks up missing views, then shows exactly one of play and pause and points the container's
     * click at the matching action.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
            buttonsView.setOnClickListener(playing
                    ? pauseClickListener
                            : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing
                    ? View.GONE
                            : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing
                    ? View.VISIBLE
                            : View.GONE);
        }
    }
    /**
     * Re-finds the seek bar each call, because onStop clears it, and returns early when it or the
     * player is missing. The live position and duration are used only when the player is prepared
     * on this exact playlist and track; otherwise the bar shows the stored position from the
     * cache.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null
                || audioService == null) {
            return;
        }

        // Determine whether the service is actually playing this playlist and track
        boolean svcMatchesPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean svcMatchesTrack = svcMatchesPlaylist && audioService.trackIndex == trackIndex;
        if (audioService.isPrepared()
                && svcMatchesTrack) {
            // Update the maximum time
            seekBar.setMax(audioService.getDuration());

            // Set the seek bar progress
            int currentPosition = audioService.getPosition();
            // A position of 0 or less shows 0:00 instead of formatting the raw value.
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                // Update the current time label
                String timeStr = TimeFormatter.format(currentPosition);
                setCurrentTimeText(timeStr);
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int totalDuration = audioService.getDuration();
            if (totalDuration > 0) {
                // Update the total time label
                String timeStr = TimeFormatter.format(totalDuration);
                setTotalTimeText(timeStr);
            } else {
                setTotalTimeText("0:00");
            }

            // Start updating the seek bar time and progress if playing
            if (audioService.isPlaying()) {
                // Starts the one-second progress loop; progressUpdater keeps rescheduling itself
                // only while the player reports playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // For any other track, or before the player is prepared, the stored cache position
            // fills the bar; with no cache service or item the bar is set to 0 and the time label
            // is left as it was.
            AudioItem ai = null;
            if (playlist != null) {
                ai = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && ai != null) {
                int cachedPosition = audioCacheService.getProgress(
                        ai.uri);
                if (cachedPosition > 0) {
                    // Set the seek bar progress
                    seekBar.setProgress(cachedPosition);
                    // Update the current time label
                    String currentTimeStr = TimeFormatter.format(cachedPosition);
                    setCurrentTimeText(currentTimeStr);
                } else {
                    seekBar.setProgress(0);
                    // Update the current time label
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }
        // Update display when seeking with user interaction
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags act here, so progress set by the code itself does not
                    // trigger a seek.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser) {
                        if (fromUser
                                && audioService != null) {
                            boolean svcMatchesPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean svcMatchesTrack = svcMatchesPlaylist && audioService.trackIndex == trackIndex;
                            // The player seeks only when it is on this track. The label and stored
                            // progress are updated either way, so the next playTrack starts from
                            // the dragged position through getSeekPosition.
                            if (svcMatchesTrack) {
                                audioService.seekTo(progress);
                            }
                            // Update the current time label
                            String currentTimeStr = TimeFormatter.format(progress);
                            setCurrentTimeText(currentTimeStr);
                            // Update cache progress
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        getCurrentUri(),
                                        progress);
                            }
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
        // Show current play state for the selected track
        boolean playing = audioService.isPlaying()
                && svcMatchesTrack;
        // Play/pause buttons show playing only when the player is playing this exact track, so
        // another track playing in the background shows the play button here.
        updatePlayPauseButtons(playing);
    }
    /**
     * With no cache service the status line is left as it is.
     */
    private void updateCacheStatus(String uri){
        if (audioCacheService != null) {
            CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(
                    uri
            );
            showCacheStatus(downloadStatus);
        }
    }
    /**
     * Looked up lazily, because the bar may not exist until the controls stub is inflated.
     */
    private void hideDownloadProgress(){
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    private void setTotalTimeText(String totalTimeStr) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTimeStr);
        }
    }
    private void setCurrentTimeText(String currentTimeStr) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTimeStr);
        }
    }
    /**
     * Lazy lookup shared by many callers; onStop sets seekBar to null, so the next call looks it
     * up again after a restart.
     */
    private SeekBar getSeekBar()   {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    /**
     * Shows free text such as buffering or download progress, bypassing the status-to-label
     * mapping in showCacheStatus.
     */
    private void showStatusMessage(String message){
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }
    /**
     * A stored position of 0 or none resets the bar to the start.
     */
    private void updateProgressFromCache(String uri){
        // Without a cache service nothing changes, not even a reset, so the bar keeps whatever it
        // showed before.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(
                    uri);
            if (progress > 0
                    && getSeekBar() != null) {
                seekBar.setProgress(
                        progress);
                setCurrentTimeText(
                        TimeFormatter.format(progress));
            } else {
                resetProgress();
            }
        }
    }
    @Override
    public void onDestroy() {
        // Stops the blink timer before teardown so its runnable does not keep firing against a
        // destroyed activity.
        blinker.stop();
        super.onDestroy();
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24848_activity_title);
    }
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A relaunch with a new TRACK_INDEX switches to that episode. The manager's playlist replaces
     * the current one only when it is non-null, and an index of -1 keeps the current track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist lastPlaylist = Podcast24848_PlaylistManager.getCurrentPlaylist();
            if (lastPlaylist != null) {
                playlist = lastPlaylist;
            }
            int ti = intent.getIntExtra("TRACK_INDEX", -1);
            if (ti != -1) {
                showTrack(ti);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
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
     * Saves the displayed track so onCreate can restore it after the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist, shows the track, reads the play mode, binds both services, registers the
     * three receivers and refreshes the controls. Runs on every return to the foreground, which is
     * why each step is guarded against repeating.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Check for a playlist in memory (in case activity destroyed and recreated)
        if (playlist == null) {
            // The manager is asked only when no playlist is held, so a playlist adopted from the
            // player is kept across a stop and start.
            playlist = Podcast24848_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int ti;
            // An already selected track is redrawn; otherwise the launching intent's TRACK_INDEX
            // chooses one, and -1 leaves nothing shown.
            if (trackIndex != -1) {
                ti = trackIndex;
                // Display the selected episode
                showTrack(ti);
            } else {
                Intent episodeIntent = getIntent();
                if (episodeIntent != null) {
                    ti = episodeIntent.getIntExtra(
                            "TRACK_INDEX", -1);
                    if (ti != -1) {
                        // Display the selected episode
                        showTrack(ti);
                    }
                }
            }
        }

        // Get preferences from SharedPreferences
        playMode = PodcastPreferences.getPlayMode(
                this);

        // Connect to service
        if (!playerBound
                && !playerBindRequested) {
            // The player is only bound here, not started; bindService does not deliver the START
            // intent to onStartCommand, so the service is created through BIND_AUTO_CREATE and
            // started later by a PLAY intent.
            playerBindRequested = true;
            Intent startIntent =
                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                            null,
                            getApplicationContext(),
                            AudioService.class);
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                    2);
            bindService(startIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound
                && !cacheBindRequested) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while this screen is bound.
            cacheBindRequested = true;
            Intent startIntent =
                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent,
                    cacheConnection,
                    Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else {
            // When already bound, the cache files are selected and merged again, the same setup
            // that onServiceConnected performs on first connection.
            if (cacheBound) {
                if (audioCacheService != null) {
                    audioCacheService.selectCache(
                            "audio_cache.dat");
                    audioCacheService.loadAndMerge(
                            "Podcast24848_cache.dat");
                }
            }
        }
        // Register to receive notifications from the audio service
        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts through LocalBroadcastManager, which delivers only within this app's
            // process.
            IntentFilter filter =
                    new IntentFilter(
                            "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);

            // Register a new audio service receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, 
                        filter);
            }
        }
        // Download progress, completion, cancellation and errors come from a separate broadcaster
        // with its own action names.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        downloaderReceiver, 
                        filter);
            }
        }
        // Cache events (downloaded, status change, already cached, deleted, cancelled, error) feed
        // AudioCacheServiceReceiver.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioCacheServiceReceiver, 
                        filter);
            }
        }
        // Ensure UI reflects current service state immediately
        refreshPlayerUi();
    }
    /**
     * Undoes onStart in reverse: saves the cache, unbinds both services, unregisters the receivers
     * and drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save request runs before the cache reference is cleared below, so the service can
        // still be handed over; it is passed even when null.
        AudioCacheService.requestSaveCache(
                this,
                audioCacheService);

        // Unbind from player service
        if (playerBound) {
            // Resetting playerBindRequested together with playerBound lets the next onStart bind
            // again.
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
            audioService = null;
        }
        // Unbind from cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister broadcast listeners
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Drop cached view references
        statusText = null;
        // The seek bar and status label are looked up again on the next use, because the lookup
        // helpers only search when the field is null.
        seekBar = null;
    }
    /**
     * Recomputes every dynamic item each time the menu is shown. Goto is visible when the player
     * holds this playlist and its current index is neither -1 nor the displayed one; the download
     * items use the same rules as updateMenuItems, except that cancel here also counts QUEUED.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update goto current playlist track menu item
        if (gotoCurrentTrackItem != null) {
            if (playlist != null
                    && audioService != null) {
                boolean isSamePlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean visibility = isSamePlaylist && currentTrack != -1
                        && currentTrack != trackIndex;
                gotoCurrentTrackItem.setVisible(visibility);
            } else {
                gotoCurrentTrackItem.setVisible(
                        false);
            }
        }
        // Download, cancel and delete all hide when downloads are disabled, the cache service is
        // unbound or there is no playlist.
        if (!downloadsEnabled
                || audioCacheService == null
                || playlist == null) {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        } else {
            String uri = getCurrentUri();
            AudioItem ai = playlist.getItem(trackIndex);
            boolean isDownloadable = (ai != null
                    && ai.isRemote()
                    && !audioCacheService.hasLocalFile(uri));
            if (downloadItem != null) {
                downloadItem.setVisible(
                        isDownloadable
                                && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(
                        isDownloadable
                                && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(
                        ai != null && ai.isRemote()
                                && audioCacheService.hasLocalFile(
                                getCurrentUri()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Keeps references to the goto, download, cancel and delete items for the visibility updaters,
     * and either removes share or pins it to the toolbar with a fixed icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu,
                menu);
        // Find the goto current track item
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Hide share if not permitted by feature flag
        if (!showShareItem) {
            menu.removeItem(R.id.share);
        } else {
            // Keep share icon visible on the toolbar
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Handles the toolbar and overflow menu. Rewind, stop, download, cancel and delete act on the
     * displayed uri with the same rules as the context menu; share builds a text message, goto
     * switches to the playlist's current track, and preferences opens the settings screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu selections
        switch (item.getItemId()) {
            // Rewinds the player and clears the stored position of the playlist's current item;
            // the seek bar resets only when that item is the displayed track.
            case R.id.rewind:
                // Rewind
                if (isPlaylistLoaded()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null
                            && playlist != null) {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null) {
                            audioCacheService.setProgress(
                                    ai.uri,
                                    0);
                        }
                    }
                    if (getSeekBar() != null
                            && isServicePlayingCurrentTrack()) {
                        seekBar.setProgress(
                                0);
                        // Update the current time label
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // Stop
                if (isPlaylistLoaded()) {
                    Intent stopIntent =
                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Without the cache service the download still goes through startService with the
            // DOWNLOAD action and autoplay false.
            case R.id.download:
                // Download
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    Intent downloadIntent =
                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                    downloadIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                            getCurrentUri());
                    downloadIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                            false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                // Delete the cache file associated with the current track
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    Intent deleteIntent =
                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                    deleteIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                            getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            // Shares "listening to" text built from the track. Without a playlist the activity
            // title is used; with a playlist but no item at the displayed index the shared name is
            // empty.
            case R.id.share:
                // Share
                String trackInfo = "";
                String mediaName = getTitle().toString();
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        String episodeTitle = ai.title;
                        String artist = ai.artist;
                        String album = ai.album;
                        String date = ai.date;
                        boolean hasArtist = (artist != null
                                && artist.length() > 0);
                        boolean hasAlbum = (album != null
                                && album.length() > 0);
                        boolean hasDate = (date != null
                                && date.length() > 0);
                        String locator = "";
                        // Title, then artist, album and date in brackets, then the uri. With
                        // artist "A", album "B" and a parsable date it gives "Title (A, B, date)
                        // uri"; with only a date that cannot be parsed the brackets stay empty.
                        if (hasArtist
                                || hasAlbum
                                || hasDate) {
                            locator = episodeTitle + " (";
                            if (hasArtist) {
                                locator +=
                                        artist;
                                if (hasAlbum) {
                                    locator +=
                                            ", " + album;
                                }
                                if (hasDate) {
                                    Date d =
                                            DateParser.parse(date);
                                    if (d != null) {
                                        locator +=
                                                ", " + DateUtils.formatDateTime(
                                                        this,
                                                        d.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                locator +=
                                        album;
                                if (hasDate) {
                                    Date d =
                                            DateParser.parse(date);
                                    if (d != null) {
                                        locator +=
                                                ", " + DateUtils.formatDateTime(
                                                        this,
                                                        d.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d =
                                        DateParser.parse(date);
                                if (d != null) {
                                    locator +=
                                            DateUtils.formatDateTime(
                                                    this,
                                                    d.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            locator += ")";
                        } else {
                            locator = episodeTitle;
                        }
                        // The uri is always appended after a space, so the shared text points at
                        // the audio itself.
                        locator += " ";
                        locator += ai.uri;
                        trackInfo = locator;
                    }
                    mediaName = trackInfo;
                }
                Intent shareIntent =
                        new Intent(Intent.ACTION_SEND);
                shareIntent.setType(
                        "text/plain");
                String messageText = getString(
                        R.string.listening_to,
                        mediaName);
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        messageText);
                startActivity(shareIntent);
                return true;
            // Switches the display to the playlist's current track; with no current track or no
            // playlist a toast explains why nothing changed.
            case R.id.goto_current_track:
                // Switch display to current playlist track
                int messageId = 0;
                if (playlist != null) {
                    // Determine current track
                    int playlistTrack = playlist.getCurrentIndex();
                    if (playlistTrack != -1) {
                        showTrack(playlistTrack);
                        return true;
                    } else {
                        messageId = R.string.no_current_track;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(
                        this,
                        messageId,
                        Toast.LENGTH_LONG).show();

                return true;
            // Opening preferences can change the play mode, which onStart reads again when this
            // screen returns.
            case R.id.preferences:
                // Open preferences activity
                Intent prefsIntent =
                        new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Turns player broadcasts into UI updates for the displayed track. State changes update
     * buttons and status, position changes move the bar and store the position, track changes
     * follow the player, and errors show the ERROR status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Was it a service state change broadcast?
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                        0);
                AudioItem ai = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // Are we playing the track currently being displayed?
                boolean isVisible = playerType == 2
                        && playlist != null
                        && ai != null
                        && playlist.getCurrentIndex() == trackIndex
                        && ai.isSameAs(playlist.getCurrentItem());
                // A state change counts for this screen only when it comes from player type 2, its
                // item equals the playlist's current item, and that index is the displayed track.
                if (isVisible) {
                    // Enum.valueOf needs the STATE extra to match a PlaybackState constant name
                    // exactly; a missing or unknown name throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                            stateName);
                    boolean isActive = (state == AudioService.PlaybackState.Playing);
                    updatePlayPauseButtons(isActive);
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlayerUi();
                        startBlink();
                        CacheItem.CacheStatus status = cacheStatusOr(
                                getCurrentUri(),
                                CacheItem.CacheStatus.PLAYING);
                        showCacheStatus(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                        showCacheStatus(status);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        CacheItem.CacheStatus status = cacheStatusOr(
                                getCurrentUri(),
                                CacheItem.CacheStatus.STOPPED);
                        showCacheStatus(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem aiPrep = playlist.getItem(trackIndex);
                            if (aiPrep != null && aiPrep.isRemote()
                                    && (audioCacheService == null
                                            || !audioCacheService.hasLocalFile(aiPrep.uri))) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // After a Playing state the goto item is refreshed, because the player may now
                    // be on a track other than the displayed one.
                    if (AudioService.PlaybackState.valueOf(
                            stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoItemVisibility();
                        return;
                    }
                } else {
                    // A broadcast about any other track makes this screen show a stopped state:
                    // progress at 0, the play button, and a steady time label.
                    resetProgress();
                    updatePlayPauseButtons(
                            false);
                    startBlink();
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by the FILE extra against the displayed uri; a
                // match moves the bar and label and stores the position, so leaving and returning
                // resumes from there.
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                boolean isVisible = isCurrentFile(fileName);
                if (isVisible) {
                    int seekPosition =
                            intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION",
                                    0);
                    // Set display to position
                    SeekBar sb = getSeekBar();
                    if (sb != null) {
                        seekBar.setProgress(
                                seekPosition);
                        // Update the current time label
                        String currentTimeStr = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(currentTimeStr);
                    }
                    // Update cache progress
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                fileName,
                                seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown on this screen
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // When the player moves to another track of this playlist, the display follows it;
                // a broadcast for the already displayed index is ignored.
                int track =
                        intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                                -1);
                // Display the new track details
                if (isPlaylistLoaded() && track != trackIndex) {
                    showTrack(track);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Errors show the ERROR status only while the player is bound; the broadcast is
                // not checked against the displayed track.
                if (audioService != null) {
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
                    showCacheStatus(status);
                }
            }
        }
    }
    /**
     * Reads the player position once a second while the displayed track plays, updating the bar
     * and label. It stops rescheduling once the player is no longer playing, and while paused it
     * updates a single time.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            SeekBar sb = seekBar;
            if (sb != null && audioService != null) {
                // Check if audio is actually playing before updating
                if (audioService.isPlaying() || audioService.isPaused()) {

                    // Verify we're updating the correct track
                    boolean svcMatchesPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean svcMatchesTrack = svcMatchesPlaylist && audioService.trackIndex == trackIndex;
                    // The bar is updated only when the player sits on this playlist and track, so
                    // another track's position never reaches this screen.
                    if (svcMatchesTrack) {
                        int currentPosition = audioService.getPosition();

                        // Update the progress if we have a valid position
                        if (currentPosition > 0) {
                            sb.setProgress(currentPosition);

                            // Update the current time label
                            String currentTimeStr = TimeFormatter.format(currentPosition);
                            setCurrentTimeText(currentTimeStr);
                        } else {
                            sb.setProgress(0);

                            // Reset the current time label
                            setCurrentTimeText("0:00");
                        }
                    }

                    // Schedule the next update only if still playing
                    if (audioService.isPlaying()) {
                        sb.postDelayed(this,
                                1000);
                    }
                }
            }
        }
    };
    /**
     * Handles cache broadcasts whose uri or filename matches the displayed track or the cache
     * files, updating the status line and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED broadcast naming either cache file refreshes the menu items, because
            // hasLocalFile results may have changed.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null
                        && (filename.equals(
                        "audio_cache.dat")
                                || filename.equals(
                                "Podcast24848_cache.dat"))) {
                    updateMenuItems();
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A DOWNLOADING broadcast for the displayed uri refreshes the menu so download
                // turns into cancel.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null
                        && uri.length() > 0
                        && uri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                       || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // On completion, or when the file was already cached, the bar is hidden and
                // DOWNLOADED is shown and stored. When the player is on this track its position is
                // stored with the status, so a later play resumes there.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null
                        && uri.length() > 0
                        && uri.equals(getCurrentUri())) {

                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                    // Store the DOWNLOADED status, with the service position when available
                    if (uri != null && audioCacheService != null && playlist != null) {
                        // -1 means no live position is available, and only the status is stored,
                        // leaving the saved position untouched.
                        int position = -1;
                        if (isServicePlayingCurrentTrack()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            audioCacheService.setProgressWithStatus(
                                    uri,
                                    position,
                                    CacheItem.CacheStatus.DOWNLOADED);
                            return;
                        }
                        audioCacheService.setStatus(
                                uri,
                                CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion shows a deleted message and a toast, then after 4500 ms replaces the
                // message with the player's playing or paused state, or with the stored cache
                // status, and refreshes the menu.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null
                        && uri.length() > 0
                        && uri.equals(getCurrentUri())) {
                    showStatusMessage(context.getString(
                            R.string.status_deleted));
                    if (handler != null) {
                        // The player's own state is checked first, so a player that is playing
                        // shows PLAYING even if it is on another track.
                        handler.postDelayed(() -> {
                            // Restore a consistent state display after the deletion message.
                            if (audioService != null) {
                                // Reflect service playback state rather than which track is selected here.
                                if (audioService.isPlaying()) {
                                    showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                } else if (audioService.isPaused()) {
                                    showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                } else if (audioCacheService != null) {
                                    // Fall back to stored cache status for the current item
                                    showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                }
                            } else if (audioCacheService != null) {
                                // Service not present; show stored status.
                                showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                            }
                            updateMenuItems();
                        },
                        4500);
                    }
                    Toast.makeText(
                            Podcast24848_Episode.this,
                            context.getString(
                                    R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled cache download shows CANCELLED and refreshes the menu so download
                // becomes available again.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null
                        && uri.length() > 0
                        && uri.equals(getCurrentUri())) {
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.CANCELLED;
                    showCacheStatus(status);
                    updateMenuItems();
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty ERROR_MESSAGE extra is shown through the error_message format;
                // otherwise the generic ERROR label is used.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null
                        && uri.length() > 0
                        && uri.equals(getCurrentUri())) {
                    String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMsg != null
                            && errorMsg.length() > 0) {
                        showStatusMessage(
                                context.getString(R.string.error_message,
                                        errorMsg));
                    } else {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
                        showCacheStatus(status);
                    }
                    updateMenuItems();
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes carry the uri in FILE and the status name in STATUS. The name
                // goes through Enum.valueOf, so it must match a CacheStatus constant exactly.
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (file != null
                        && file.length() > 0
                        && file.equals(getCurrentUri())) {
                    String statusName = intent.getStringExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusName != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(
                                statusName);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
            return;
        }
    }
    /**
     * Moves the bar to 0 and shows 0:00, looking the bar up first if onStop cleared it; the label
     * changes even when the bar is missing.
     */
    private void resetProgress(){
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        // Update the elapsed time display
        if (seekBar != null) {
            seekBar.setProgress(
                    0);
        }
        setCurrentTimeText("0:00");
    }
    /**
     * Shows download progress, cancellation and errors from the file downloader for the displayed
     * uri only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // If it is the current track, display the progress
                if (fromURI != null
                        && fromURI.length() > 0
                        && fromURI.equals(getCurrentUri())) {
                    // Both byte counts default to 0 when the extras are missing, which sends the
                    // update down the unknown-total branch.
                    long progressBytes = intent.getLongExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES",
                            0);
                    long totalBytes = intent.getLongExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES",
                            0);
                    // With a known total the message shows progress against the total, and the bar
                    // uses toProgressUnits values for both, so max and progress are on the same
                    // int scale.
                    if (totalBytes > 0) {
                        String msg = TimeFormatter.formatProgress(context,
                                progressBytes,
                                totalBytes,
                                context.getString(
                                        R.string.downloading_x_of_y_bytesize));
                        showStatusMessage(msg);
                        int progressValue = TimeFormatter.toProgressUnits(
                                progressBytes);
                        int totalValue = TimeFormatter.toProgressUnits(
                                totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(
                                    R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(
                                    totalValue);
                            downloadProgress.setProgress(
                                    progressValue);
                            // The bar stays visible only while progress is below the total; the
                            // final update with equal values hides it.
                            downloadProgress.setVisibility(
                                    progressValue < totalValue
                                            ? View.VISIBLE
                                                    : View.GONE);
                        }
                    } else {
                        // An unknown total shows only the bytes received so far, and the progress
                        // bar is left as it was.
                        String msg = TimeFormatter.formatProgress(context,
                                progressBytes,
                                context.getString(
                                        R.string.downloading_x_bytesize));
                        showStatusMessage(msg);
                    }
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancellation hides the download bar and refreshes the menu so the download item
                // can reappear.
                String fromURI = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // If it is the current track, display a message and hide the progress bar
                if (fromURI != null
                        && fromURI.length() > 0
                        && fromURI.equals(getCurrentUri())) {
                    CacheItem.CacheStatus status =
                            CacheItem.CacheStatus.CANCELLED;
                    showCacheStatus(status);
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                // Errors prefer the sender's message over the generic ERROR label, then hide the
                // bar and refresh the menu.
                String fromURI = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // If it is the current track, display a message and hide the progress bar
                if (fromURI != null
                        && fromURI.length() > 0
                        && fromURI.equals(getCurrentUri())) {
                    String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMsg != null
                            && errorMsg.length() > 0) {
                        showStatusMessage(
                                context.getString(R.string.error_message,
                                        errorMsg));
                    } else {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
                        showCacheStatus(status);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            }
        }
    }
}
