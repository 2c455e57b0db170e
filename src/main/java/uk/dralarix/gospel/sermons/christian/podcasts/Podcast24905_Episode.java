/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel or delete it. onStart takes the playlist from the playlist manager and
 * loads the track named by saved state or the launching intent. It then binds to the audio player
 * service and the audio cache service and registers three local broadcast receivers, and onStop
 * undoes all of this in reverse. trackIndex is the episode on screen, which can differ from the
 * track the player is on, so most actions first check that the player holds the same playlist and
 * index. Cache status and saved positions from the cache service drive the status text, the seek
 * bar and which menu items are visible.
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

public class Podcast24905_Episode extends AndromoActivity {

    /**
     * Static, so one value is shared by every instance; it gates the download entries in both the
     * context menu and the options menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
     * bar.
     */
    private boolean shareEnabled = true;
    /**
     * Set when a bind to the player is requested, so onStart does not issue a second bind while
     * the first is still pending; onStop clears it together with serviceBound.
     */
    private boolean bindingToPlayer;
    /**
     * Player service taken from the binder on connect; it is null before the connection, after a
     * disconnect and after onStop, which is why every use is guarded by a null check.
     */
    private AudioService audioService;

    /**
     * True between a successful player connection and onStop or a disconnect; onStart and
     * startAudioService test it before binding again.
     */
    private boolean serviceBound;
    /**
     * Set true on cache connection even if the binder reference was already gone, so
     * audioCacheService must still be null-checked.
     */
    private boolean cacheBound;
    /**
     * Pending-bind flag for the cache service, paired with cacheBound the same way bindingToPlayer
     * pairs with serviceBound.
     */
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    /**
     * Last background color applied to the controls and header; applyThemeColors only changes it
     * when given a value other than -1.
     */
    private int layoutColor;
    /**
     * Tint for the play and pause icons and the text views; it stays at this value if no explicit
     * color is given and the toolbar theme has no text color to borrow.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * Shared playlist; on player connect it may be swapped for the player's own instance so that
     * current index and playback state are read from the same object the player updates.
     */
    private Playlist playlist;
    /**
     * Index of the episode shown in playlist, -1 while none is loaded; it is saved under "Track"
     * and restored in onCreate.
     */
    private int trackIndex = -1;
    /**
     * Looked up once in onCreate and used only to build the analytics event name in loadTrack.
     */
    int podcastId = -1;
    /**
     * Starts as STREAM and is replaced in each onStart by the stored preference; the play button
     * and the plain play context entry pass it to playEpisode.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * Static gate shared by all instances, consulted by shouldShowAds with the placement key
     * "none".
     */
    private static AndromoActivity.AdGate adManager = new AndromoActivity.AdGate();
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it when null, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Menu items captured in onCreateOptionsMenu; they are null until the menu exists, so every
     * visibility helper checks each one before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily by setStatusText and setStatusMessage and cleared in onStop so the next
     * lookup finds the current view.
     */
    private TextView statusView;
    private ProgressBar downloadProgress;

    /**
     * Used only to restore the status line a few seconds after a deleted-file message.
     */
    private final Handler handler = new Handler();

    /**
     * View references are filled lazily on first use because the controls come from a ViewStub
     * inflated in onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Phase of the blink; it starts false, so the first tick hides the current time, the second
     * shows it, and so on.
     */
    private boolean blinkVisible;

    /**
     * Blink tick that alternates the current-time label between visible and invisible;
     * startBlinking and stopBlinking drive it, and onDestroy stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label may not have been looked up yet, in which case the tick does nothing and
            // the phase does not advance.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Adds an entry only when its id is not already in the menu, so the several branches of
     * onCreateContextMenu can request the same id without creating duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, resId);
        }
    }

    /**
     * Prefers the cache's own status for the file and uses fallback only when the cache is unbound
     * or reports NONE; for example a file the cache lists as DOWNLOADED shows DOWNLOADED even when
     * the player says it is playing.
     */
    private CacheItem.CacheStatus resolveStatus(String filename, CacheItem.CacheStatus fallback) {
        if (audioCacheService == null) {
            return fallback;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
        if (status != CacheItem.CacheStatus.NONE) {
            // use actual status from cache
            return status;
        } else {
            return fallback;
        }
    }

    /**
     * One instance of each listener is shared between its button and the buttons panel, which
     * setPlayingState switches between them.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Connection to the player service that reconciles this activity's playlist with the one
     * loaded in the player, in either direction.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; if it has already been released, the
            // method returns and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            // Run before the playlist checks so the seek bar and buttons reflect the player as
            // soon as it is reachable.
            bindPlayerUi();

            // The activity already has a playlist: decide whether to push it to the player or
            // adopt the player's copy, then return.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // no playlist loaded in the player yet, load activity's playlist
                    audioService.setPlaylist(playlist);
                    // The activity uses player type 2 throughout: in the PLAYER_TYPE extras it
                    // sends, in the player-type check on reconnect, and in the STATE_CHANGED
                    // filter of the receiver.
                    audioService.playerType = 2;
                } else {
                    // Same playlist in the player: take the player's instance so getCurrentIndex
                    // and playbackState track what the player actually does.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // use the playlist that is used by the player
                        playlist = currentPlaylist;
                    } else {
                        // A different playlist is replaced only when it is not preparing, playing
                        // or paused, so playback started elsewhere keeps running.
                        if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing
                                && currentPlaylist.playbackState != AudioService.PlaybackState.Playing
                                && currentPlaylist.playbackState != AudioService.PlaybackState.Paused
                                ) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // The goto-track item depends on the player's playlist, which may just have
                // changed.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the shown track is the player's current one and playback is paused, the
                    // time label should stay steady rather than blink.
                    if (playlist.getCurrentIndex() == trackIndex
                            && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem playerItem = playlist.getCurrentItem();
                        if (playerItem != null && playerItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }

                // Returning here skips the restore path below, which is only for an activity that
                // has no playlist of its own yet.
                return;
            }

            // No playlist in the activity: adopt the player's one if it is non-empty, of player
            // type 2 and owned by this activity, then show its current track.
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null
                    && currentPlaylist.size() > 0
                    && audioService.getPlayerType() == 2) {
                // the player is using a playlist loaded by this activity
                String activityName = getClass().getName();
                // Ownership matches on the exact class name or on the owner name appearing
                // anywhere within this class name.
                if (activityName.equals(currentPlaylist.activityClassName)
                        || activityName.contains(currentPlaylist.ownerName)) {
                    // restore the playlist and sync to the current track
                    playlist = currentPlaylist;
                    loadTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service is no longer reachable, so later actions fall back to intents or do
            // nothing until a new bind completes.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service; once bound it selects the cache files and brings status,
     * saved position and menus up to date for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // Selects the shared cache and then merges this podcast's own cache file into it;
                // onStart repeats the same pair when the service is already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24905_cache.dat");

                // Refresh the status for the shown track, but restore its saved position only when
                // the player is not on that very track, since bindPlayerUi already shows the
                // player's live position in that case.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateStatus(audioItem.uri);
                        if (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex)) {
                            restoreProgress(audioItem.uri);
                        }
                    }

                    updateMenuVisibility();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the reference so menus and actions stop calling into a service that is gone.
            cacheBound = false;
            audioCacheService = null;
        }
    };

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
        return getString(R.string.Podcast24905_activity_title);
    }

    /**
     * Ads are shown only when the shared gate allows them for this activity under the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adManager.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * i is the layout background color, with -1 leaving both backgrounds untouched; themeColor is
     * passed on to applyThemeColor, where -1 means use the toolbar theme's text color.
     */
    @Override
    protected final void applyThemeColors(int i, int themeColor) {
        if (i != -1) {
            layoutColor = i;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(layoutColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(layoutColor);
            }
        }

        applyThemeColor(themeColor);
    }

    /**
     * Resolves the tint first, then applies it to the play and pause icons and to five text views,
     * skipping any view the layout lacks.
     */
    private void applyThemeColor(int color) {
        int themeId;
        // With -1 the tint comes from the text color of the toolbar theme; if that attribute
        // resolves to 0 the previous themeColor is kept.
        if (color == -1) {
            // take the color from the toolbar theme, if there is one
            themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            themeColor = color;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the tint.
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    @Override
    public final void loadAds() {
        // The base class loads its ads first, then a banner is placed into the content ad layout.
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Builds the long-press menu from the current cache and player state; ids 11 to 19 are the
     * same ids onContextItemSelected switches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // After the header, nothing is added unless both the cache service is bound and a playlist
        // is present.
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Remote file that is not cached: offer download, cancel, stream, pause and stop as
            // each applies; all other items take the else branch.
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentFileUri())) {
                // remote audio file that is not cached yet
                if (downloadEnabled && canDownload(getCurrentFileUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                // Cancel is offered for both queued and running downloads.
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String filename = getCurrentFileUri();
                boolean streaming = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
                    // streaming is true when the status is none of the five listed, so stream is
                    // offered for example for QUEUED or NONE but not while the file is already
                    // streaming or paused.
                    streaming = status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING
                            && status != CacheItem.CacheStatus.PAUSED;
                }
                if (streaming) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause and stop need the player to be on this playlist at this index;
                // isPlayingThisTrack is false when audioService is null, so the following calls
                // are only reached with a bound service.
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }

            } else {
                // Local, asset or already-cached item; with no bound player isPlayingThisTrack is
                // false, so only play is added.
                if (audioService == null) {
                    if (!(isPlayingThisTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play is offered unless this very track is playing; pause only while it
                    // plays; stop while it plays or is paused.
                    if (!(isPlayingThisTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears only when the seek bar has moved past the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever the shown file is in the cache, whether it came from the
            // remote branch or not.
            if (audioCacheService.isCached(getCurrentFileUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Cases that return true skip the analytics event at the end; only a started
     * download-and-play, play and stream break out of the switch and log it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The pending intent lets the cache service start playback of this track
                        // when the download finishes; its request code comes from
                        // RequestCodes.next().
                        PendingIntent intentWithAutoplayCode = Podcast24905.createPlayPendingIntent(this, playlist,
                                trackIndex, audioItem.title, RequestCodes.next());
                        // When the cache service is bound it is called directly; otherwise the
                        // same request is sent as a DOWNLOAD intent that starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(),
                                    false, true, intentWithAutoplayCode);
                        } else {
                            // service not bound yet, intents it will be
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                    intentWithAutoplayCode);

                            startService(intent);
                        }
                        // Reached only when the item exists; a missing playlist or item returns
                        // true below without starting anything or logging.
                        break;
                    }
                }
                return true;
            case 12:
                // download
                if (audioCacheService != null) {
                    // Same download request as the options-menu item, with the same fallback to a
                    // DOWNLOAD intent when the service is not bound.
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    // service not bound yet, intents it will be
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // cancel download
                if (audioCacheService != null) {
                    // No intent fallback here: with the cache service unbound the cancel request
                    // is dropped.
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            // Stop goes through a STOP intent to the player and only when the player holds this
            // playlist, whichever track of it is playing.
            case 17:
                // stop playback
                if (isPlayerOnThisPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 16:
                // pause playback
                if (isPlayingThisTrack()) {
                    // pausePlayback repeats the same-track check before marking the file paused
                    // and sending PAUSE.
                    pausePlayback();
                }
                return true;
            case 15:
                // play
                playEpisode(playbackMode);
                break;
            case 14:
                // play with streaming
                playEpisode(PlayMode.STREAM);
                break;
            case 18:
                // rewind to beginning of playback
                if (isPlayerOnThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    // The seek bar is reset only when the player is on the shown track, so the bar
                    // never jumps for a different episode.
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                // delete
                if (audioCacheService != null) {
                    // Uses the bound service directly or falls back to a DELETE intent carrying
                    // the file's URI.
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    // service not bound yet, intents it will be
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Logged for play, stream and a started download-and-play.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24905");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24905_activity_title);

        // The controls are inflated from a stub; an inflated id of -1 (View.NO_ID) keeps the ids
        // defined inside the episode_controls layout, so findViewById can still reach the play,
        // pause and seek views.
        ViewStub podcastControls = (ViewStub) findViewById(R.id.music_controls);
        if (podcastControls != null) {
            podcastControls.setLayoutResource(R.layout.episode_controls);
            podcastControls.setInflatedId(-1);
            View v = podcastControls.inflate();
            if (v == null) {
                // view not found, hide it
                podcastControls.setVisibility(View.GONE);
            }
        }

        // Click listeners and context menus go on play, pause and the buttons panel, so a long
        // press on any of them opens the episode menu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looked up once per instance; later onCreate calls on the same object keep the first
        // value.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(
                    this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24905");
        }

        if (savedInstanceState != null) {
            // The saved index is applied by onStart, which loads the playlist and then calls
            // loadTrack for any index other than -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null
                && trackIndex == -1) {
            // invoked from outside the activity itself
            Intent intent = getIntent();
            if (intent != null) {
                int position = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24905_PlaylistManager.getCurrentPlaylist();
                loadTrack(position);
            }
        }

        // Banner placed directly during creation as well as in loadAds.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyThemeColor take the text color of the toolbar theme when one is set.
        applyThemeColor(-1);
    }

    /**
     * Keeps references to the items whose visibility changes later, then pins the share item with
     * its icon or removes it depending on shareEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Passes the inflater and menu to the base class, whose result becomes the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer before teardown so it no longer toggles the time label.
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Handles a new launch of this already-running activity: setIntent makes getIntent in a later
     * onStart see this intent, and the playlist is replaced only when the manager has one.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // get new playlist
            Playlist p = Podcast24905_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
            }

            int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
            // An intent without TRACK_INDEX leaves the shown track as it is.
            if (trackNumber != -1) {
                loadTrack(trackNumber);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent i = null;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.preferences:
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;

            case R.id.download:
                // download
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    // service not bound yet, intents it will be
                    i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;

            case R.id.cancel_download:
                // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;

            case R.id.delete:
                // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    // service not bound yet, intents it will be
                    i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(i);
                }
                return true;

            // Shares "title (artist, album, date) uri" with only the parts that exist; for example
            // artist "A", no album and a parseable date gives "title (A, short date) uri", while
            // an unparseable date is left out.
            case R.id.share:
                String textToShare = "";
                String t = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        textToShare = title + " " + audioItem.uri;
                    }
                    // With a playlist the composed text replaces the activity title; the title is
                    // used only when there is no playlist.
                    t = textToShare;
                }

                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                // The text is wrapped in the listening_to string before being sent as plain text.
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, t));
                startActivity(i);
                return true;

            case R.id.rewind:
                // Same rewind steps as context id 18: seek the player, save position 0, and reset
                // the bar only when the player is on the shown track.
                if (isPlayerOnThisPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        // save current (start) position for the current audio file
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.goto_current_track:
                // Jumps to the player's current index in this playlist; -1 means nothing is
                // current and a toast is shown instead.
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        // notify nothing is playing
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // notify no active playlist
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.stop:
                // Same as context id 17: STOP goes to the player only when it holds this playlist.
                if (isPlayerOnThisPlaylist()) {
                    i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes item visibility each time the menu is shown, using the same rules
     * updateMenuVisibility applies between redraws.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Handle option menu visibility
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // Goto is shown only when the player holds this playlist, has a current track, and
                // that track is not the one on screen; for example player at index 3 while index 1
                // is shown makes it visible.
                gotoTrackItem.setVisible(thisPlaylist
                        && index != -1
                        && index != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String filename = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // True for a remote item that is not yet in the cache; download and cancel are only
            // offered for such items.
            boolean isAlgoUrl = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(filename);
            if (downloadItem != null) {
                downloadItem.setVisible(isAlgoUrl && canDownload(filename));
            }
            if (cancelDownloadItem != null) {
                // Cancel is shown for queued as well as running downloads here.
                cancelDownloadItem.setVisible(isAlgoUrl && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                // Delete is shown only for remote items that are already cached.
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFileUri()));
            }
        } else {
            // Download disabled, cache unbound or no playlist: all three download items are
            // hidden.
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Restored in onCreate under the same "Track" key; -1 is saved when no track was loaded.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist and track, reads the play mode, binds both services, registers the
     * receivers and finally refreshes the player UI.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playlist may already have been set by onNewIntent or by the player connection; only
        // a missing one is fetched from the manager.
        if (playlist == null) {
            // find playlist - might have been already set by the activity which created the intent
            playlist = Podcast24905_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // An index already held by the activity wins over the launching intent's TRACK_INDEX.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                // invoked from outside the activity itself
                Intent intent = getIntent();
                if (intent != null) {
                    int position = intent.getIntExtra("TRACK_INDEX", -1);
                    if (position != -1) {
                        loadTrack(position);
                    }
                }
            }
        }

        // Re-read on every start so a change made in the preferences screen takes effect on
        // return.
        playbackMode = PodcastPreferences.getPlayMode(this);

        // The START intent carries player type 2, and the bind creates the service if it is not
        // running.
        if (!serviceBound && !bindingToPlayer) {
            bindingToPlayer = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // now connect to the audio cache service if not connected
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the service before binding keeps it running after onStop unbinds, so
            // downloads can continue while the activity is not visible.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24905_cache.dat");
        }

        // Player broadcasts for state, now-playing text, position, track and errors; they reach
        // this activity only while it is started.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Download progress, completion, cancellation and errors from the file downloader.
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        // Cache-level events for the shown file: downloaded, already cached, status change,
        // deleted, cancelled and error.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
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

        // With the player not yet connected this only looks up the seek bar; the connection
        // callback calls it again once the service is reachable.
        bindPlayerUi();
    }

    @Override
    public void onStop() {
        // Order matters: the cache is asked to save while the service reference is still set, and
        // only then are both services unbound and their references cleared.
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingToPlayer = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Unregistering here, mirroring registration in onStart, stops broadcasts from reaching a
        // stopped activity.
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

        // Dropping these references makes the next start look them up again, and a null seekBar
        // also ends the progress updater's reposting.
        statusView = null;
        seekBar = null;
    }

    /**
     * False when the cache is unbound; otherwise true for every status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so for example PAUSED, NONE or STREAMING allow a download.
     */
    private boolean canDownload(String filename) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(filename);

        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Shows the episode at trackNumber; it returns without changing anything when there is no
     * playlist or getItem gives null for the index, and otherwise sets trackIndex first so every
     * helper below works on the new track.
     */
    private void loadTrack(int trackNumber) {
        String title;
        String description;
        String artist = "";
        String pubDate = "";

        if (playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackNumber);
        if (audioItem == null) {
            return;
        }

        trackIndex = trackNumber;

        title = audioItem.title;
        description = audioItem.description;
        // A parseable date becomes a relative span measured from now with minute granularity; an
        // unparseable one is shown as given, and an empty one hides the date view.
        if (audioItem.date != null && audioItem.date.length() > 0) {
            Date date = DateParser.parse(audioItem.date);
            Date today = new Date();
            if (date != null) {
                pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(),
                        today.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                pubDate = audioItem.date;
            }
        }

        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The counter is one-based: index 0 in a 12-item playlist shows x_of_y with 1 and 12.
            String trackText = getString(R.string.x_of_y, trackIndex + 1,
                    playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackText);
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
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            // A missing description is replaced by the no_description text; an empty string is
            // shown as is.
            if (description == null) {
                description = getString(R.string.no_description);
            }

            descriptionTextView.setText(description);
        }

        TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // Status is refreshed first; the download bar is then hidden unless the cache reports a
        // download already running for this file.
        updateStatus(audioItem.uri);

        boolean downloading = getCacheStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;

        // hide the download progress unless a download is running
        if (!downloading) {
            hideDownloadProgress();
        }

        // Duration is in seconds and the seek bar works in milliseconds, so 90 seconds gives a
        // maximum of 90000; items without a duration keep the previous maximum and total time.
        if (audioItem.duration > 0) {
            int duration = audioItem.duration;
            if (duration > 0) {
                setTotalTime(TimeFormatter.formatSeconds(duration));
                // set max progress value
                if (getSeekBar() != null) {
                    seekBar.setMax(duration * 1000);
                }
            }
        }

        // Runs after the new maximum is set, because a seek bar clamps progress to its current
        // maximum.
        restoreProgress(audioItem.uri);

        updateGotoMenu();
        updateMenuVisibility();
        // syncWithService lets the player's state override the cache-based status set above.
        syncWithService();

        // The event name includes the activity name found through podcastId and the episode title.
        String trackFullName = AppUtils.getActivityName(this, podcastId);
        Analytics.logEvent("Podcast (" + trackFullName + ")", "Show Track", title);
    }

    /**
     * Returns the seek bar position in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Only DOWNLOADING counts here, unlike isQueuedOrDownloading, which also accepts QUEUED.
     */
    private boolean isDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        } else {
            return audioCacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING;
        }
    }

    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
            return status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING;
        }
    }

    /**
     * Null or empty names never match, so broadcasts without a file are ignored even when no track
     * is loaded and getCurrentFileUri returns "".
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0
                && filename.equals(getCurrentFileUri());
    }

    /**
     * NONE stands in for every file while the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheStatus(String filename) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(filename);
        } else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * Starts the shown episode along one of three paths: local or asset files play directly,
     * remote files play from cache or stream, and otherwise a download is queued; live streams
     * reach none of these branches here.
     */
    private void playEpisode(PlayMode cacheOnly) {
        // Nothing happens without a playlist or with an index the playlist rejects.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The player gets this playlist and autoplay before any PLAY intent, so TRACK_INDEX in
        // that intent refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        // start playback of this URL
        String filename = null;
        Intent i;

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            if (audioItem.isLocalFile() || audioItem.isAsset()) {
                i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                // The PLAY intent starts at the seek bar's position, and the same position is
                // saved to the cache so both agree on where playback resumes.
                int seekTo = getSeekProgress();
                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                // notify cache service of current file
                if (audioCacheService != null) {
                    audioCacheService.setProgress(audioItem.uri, seekTo);
                }
                setStatusText(CacheItem.CacheStatus.PLAYING);
                startAudioService(i);

            } else {
                if (!audioItem.isLiveStream()) {
                    if (audioItem.isRemote()) {
                        // online media, check if is already in cache
                        if (audioCacheService != null) {
                            // A cached remote file plays through the same PLAY intent; the status
                            // reads STREAMING only when the player is already streaming this file,
                            // otherwise PLAYING.
                            if (audioCacheService.isCached(audioItem.uri)) {
                                i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekProgress();
                                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                                // notify cache service of current file

                                audioCacheService.setProgress(audioItem.uri, seekTo);
                                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming()
                                        ? CacheItem.CacheStatus.STREAMING
                                        : CacheItem.CacheStatus.PLAYING
                                );
                                startAudioService(i);
                            } else {
                                // Uncached file in STREAM mode: play directly from the remote URI;
                                // the status reads PLAYING only if the player is already on a
                                // local copy of this file.
                                if (cacheOnly == PlayMode.STREAM) {
                                    i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                            getApplicationContext(), AudioService.class);
                                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                    int seekTo = getSeekProgress();
                                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                                    // notify cache service of current file

                                    audioCacheService.setProgress(audioItem.uri, seekTo);
                                    setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                            && audioService.isPlayingLocalFile()
                                            ? CacheItem.CacheStatus.PLAYING
                                            : CacheItem.CacheStatus.STREAMING
                                    );
                                    startAudioService(i);
                                } else {
                                    // Any other mode downloads first; when canDownload is false,
                                    // for example while the file is already queued, nothing
                                    // happens and no message is shown.
                                    if (canDownload(audioItem.uri)) {
                                        filename = audioItem.uri;
                                        if (filename != null && filename.length() > 0) {
                                            // The download needs external storage; the seek
                                            // position is saved before it starts.
                                            if (StorageUtils.isExternalStorageAvailable()) {
                                                audioCacheService.setProgress(audioItem.uri, getSeekProgress());

                                                // The return value of startDownload tells whether
                                                // the request was accepted; false shows a toast.
                                                if (!audioCacheService.startDownload(filename, true)) {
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
                            }
                        } else {
                            // audio cache service not connected/loaded yet
                            Toast.makeText(this, R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * The service is always started so it keeps playing on its own, then bound if not bound yet;
     * when already bound only the UI is refreshed.
     */
    private void startAudioService(Intent i) {
        startService(i);
        if (!serviceBound) {
            bindingToPlayer = true;
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            bindPlayerUi();
        }
    }

    /**
     * Shows pause while playing and play otherwise, and points the buttons panel at the matching
     * listener so a tap on it does the same as the visible button.
     */
    private void setPlayingState(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // the buttons panel acts as pause while playing and as play otherwise
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Writes the label of a cache status to the status line, with STOPPED and READY giving an
     * empty line.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        // STOPPED and READY show no status text
        if (statusView != null) {
            if (status == CacheItem.CacheStatus.STOPPED
                    || status == CacheItem.CacheStatus.READY) {
                // show an empty line
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Free text for the status line, used for buffering, progress, error and deleted messages.
     */
    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Does nothing while the cache is unbound, leaving whatever text was there.
     */
    private void updateStatus(String filename) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(filename));
        }
    }

    /**
     * Only positive saved positions are applied. 0 or no record resets the seek bar to the start.
     */
    private void restoreProgress(String filename) {
        // Also a no-op while the cache is unbound; when the seek bar is missing the saved value is
        // ignored and resetProgress only clears the time label.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(filename);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Returns the cached seek bar or looks it up; the result is null when the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * True when the player holds this playlist at any index, whereas isPlayingThisTrack also
     * requires the player to be at trackIndex.
     */
    private boolean isPlayerOnThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index, not the player's trackIndex, with the shown
     * track.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    /**
     * Pauses only when the player is on this playlist at this index; the file is marked PAUSED in
     * the cache before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        // pause playback
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex
                ) {
            // remember the paused status of the current file
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(),
                        CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentFileUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                uri = audioItem.uri;
            }
        }

        return uri;
    }

    /**
     * Hides the download bar, looking it up first if needed; missing views are ignored.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Changes the goto item and redraws the menu only when the wanted visibility differs from the
     * current one, avoiding needless menu rebuilds.
     */
    private void updateGotoMenu() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            // Goto is shown when a track is loaded and the player holds this playlist but the
            // playlist's current index is not the shown track.
            boolean shouldShow =
                    audioService != null
                            && trackIndex != -1
                            && isPlayerOnThisPlaylist()
                            && !isCurrentTrack();
            if (visible != shouldShow) {
                gotoTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu between redraws and asks for a
     * redraw only when at least one item changed.
     */
    private void updateMenuVisibility() {
        boolean needInvalidate = false;
        if (audioCacheService != null && playlist != null) {
            String filename = getCurrentFileUri();
            boolean shouldShow;
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isAlgoUrl = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(filename);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                shouldShow = isAlgoUrl && canDownload(filename);
                if (visible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    needInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Here cancel follows isDownloading, so a download that is only queued does not
                // show it until it starts.
                shouldShow = isAlgoUrl && isDownloading(filename);
                if (visible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    needInvalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                shouldShow = audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFileUri());
                if (visible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    needInvalidate = true;
                }
            }
        } else {
            // Without a bound cache or a playlist every download-related item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needInvalidate = true;
            }
        }

        if (needInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Maps the player's current state onto the buttons, the blinking time label and the status
     * line; it does nothing while the player is not connected.
     */
    private void syncWithService() {
        if (audioService != null) {
            setPlayingState(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();

            // Playing: refresh the live seek bar, blink, and show the cache status or PLAYING when
            // the cache has none.
            if (state == AudioService.PlaybackState.Playing) {
                bindPlayerUi();
                startBlinking();
                String filename = getCurrentFileUri();
                CacheItem.CacheStatus fallback = CacheItem.CacheStatus.PLAYING;
                CacheItem.CacheStatus status = resolveStatus(filename, fallback);
                setStatusText(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                setStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                String filename = getCurrentFileUri();
                CacheItem.CacheStatus fallback = CacheItem.CacheStatus.STOPPED;
                CacheItem.CacheStatus status = resolveStatus(filename, fallback);
                setStatusText(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)) {
                            // not in cache, show buffering message
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the bar and shows 0:00; the label is updated even if the layout has no seek bar.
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
     * Looks up the seek bar every time and, with the player connected, fills it from the player
     * when that is prepared on the shown track, or otherwise from the position saved in the cache.
     */
    private void bindPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean onThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean onThisTrack = onThisPlaylist && audioService.trackIndex == trackIndex;
                if (audioService.isPrepared() && onThisTrack) {
                    // The player's duration and position are in milliseconds; a position of 0 or
                    // less shows 0:00.
                    seekBar.setMax(audioService.getDuration());
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration > 0) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Schedules the first updater tick one second ahead; the updater reposts
                        // itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // The player is elsewhere or not prepared: show the saved position, and only
                    // reset the bar when the cache or item is unavailable.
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
                        seekBar.setProgress(0);
                    }
                }

                // A new listener replaces any previous one on each call; only user drags act, and
                // only while the player is connected.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean onThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                                boolean onThisTrack = onThisPlaylist && audioService.trackIndex == trackIndex;
                                // The player is moved only when it is on the shown track, but the
                                // time label and the saved position change either way, so a drag
                                // on another episode sets where it will start.
                                if (onThisTrack) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                                // save current progress for the current audio file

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

                // Shows pause only when the player is playing the shown track.
                setPlayingState(audioService.isPlaying() && onThisTrack);
            }
        }
    }

    /**
     * Ticks once per second while the player plays; it updates the bar only for the shown track
     * and stops reposting after a pause, a stop, a disconnect or onStop clearing seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                // check if this is really the same playlist, otherwise do not mess with the seek bar
                boolean onThisPlaylist = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean onThisTrack = onThisPlaylist && audioService.trackIndex == trackIndex;
                if (onThisTrack) {
                    int progress = audioService.getPosition();

                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Rescheduling depends on the player playing, not on the track, so ticks continue
                // while another track of the playlist plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Safe to call repeatedly; it only tells the blink timer to stop.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Needs the time label to have been looked up; the label is made visible right after the timer
     * starts.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays with the preferred mode and logs a play event, even when playEpisode returns
            // early.
            playEpisode(playbackMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24905");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Player broadcasts that update this screen; state changes apply only when they concern the
     * shown track, and track changes make the screen follow the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int type = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // A state change counts as this track's only for player type 2, with a current
                // item that matches the playlist's current item and a current index equal to
                // trackIndex.
                if (type == 2
                        && playlist != null && item != null
                        && playlist.getCurrentIndex() == trackIndex
                        && item.isSameAs(playlist.getCurrentItem())
                        ) {
                    // The state arrives as the enum constant's name and is parsed with valueOf for
                    // each comparison.
                    setPlayingState(AudioService.PlaybackState.valueOf(state)
                            == AudioService.PlaybackState.Playing);
                    if (AudioService.PlaybackState.valueOf(state)
                            == AudioService.PlaybackState.Playing) {
                        // make sure progress updater is running (will check if needed)
                        bindPlayerUi();
                        startBlinking();
                        String filename = getCurrentFileUri();
                        CacheItem.CacheStatus fallback = CacheItem.CacheStatus.PLAYING;
                        CacheItem.CacheStatus status = resolveStatus(filename, fallback);
                        setStatusText(status);
                    } else {
                        if (AudioService.PlaybackState.valueOf(state)
                                == AudioService.PlaybackState.Paused) {
                            stopBlinking();
                            setStatusText(CacheItem.CacheStatus.PAUSED);
                        } else {
                            if (AudioService.PlaybackState.valueOf(state)
                                    == AudioService.PlaybackState.Stopped) {
                                resetProgress();
                                startBlinking();
                                String filename = getCurrentFileUri();
                                CacheItem.CacheStatus fallback = CacheItem.CacheStatus.STOPPED;
                                CacheItem.CacheStatus status = resolveStatus(filename, fallback);
                                setStatusText(status);
                            } else if (AudioService.PlaybackState.valueOf(state)
                                    == AudioService.PlaybackState.Preparing) {
                                startBlinking();
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if (audioItem != null && audioItem.isRemote()
                                            && (audioCacheService == null
                                                || !audioCacheService.isCached(audioItem.uri))) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // Goto is refreshed only when playback starts, since that is when the player's
                    // current track can move away from the shown one.
                    if (AudioService.PlaybackState.valueOf(state)
                            == AudioService.PlaybackState.Playing) {
                        updateGotoMenu();
                    }
                } else {
                    // A state change for some other track or player resets the bar, shows play and
                    // blinks the time label.
                    resetProgress();
                    setPlayingState(false);
                    startBlinking();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Position updates for the shown file move the bar and are saved to the cache,
                // keeping the resume point current.
                if (isCurrentFile(filename)) {
                    int progress = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, progress);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the player to its new track, but only within this playlist and only when
                // the index actually changes.
                if (isPlayerOnThisPlaylist() && newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the player is connected.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Cache broadcasts for the shown file; each branch compares the broadcast's file with
     * getCurrentFileUri and ignores other files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Reacts only when the loaded cache is one of the two files this activity selects.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast24905_cache.dat"))
                        ) {
                    updateMenuVisibility();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (filename != null && filename.length() > 0
                        && filename.equals(getCurrentFileUri())) {
                    updateMenuVisibility();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (filename != null && filename.length() > 0
                        && filename.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuVisibility();
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    // -1 means no live position: if the player is on this track its position is
                    // saved together with the DOWNLOADED status, otherwise only the status is set.
                    int seekProgress = -1;
                    if (audioCacheService != null && playlist != null) {
                        if (isPlayingThisTrack()) {
                            seekProgress = audioService.getPosition();
                        }

                        if (seekProgress != -1) {
                            // save current progress for the current audio file
                            audioCacheService.setProgressWithStatus(filename, seekProgress,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(filename, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (filename != null && filename.length() > 0
                        && filename.equals(getCurrentFileUri())) {
                    // The deleted message stays for 4.5 seconds, after which the status is rebuilt
                    // from the player's state, or from the cache when the player is idle or
                    // disconnected.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // show the deleted message for a while, then restore the status
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else {
                                        if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                            }
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                }
                                updateMenuVisibility();
                            }
                        }, 4500L);
                    }

                    // The toast is shown at once, independent of the delayed status restore.
                    Toast.makeText(Podcast24905_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (filename != null && filename.length() > 0
                        && filename.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuVisibility();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (filename != null && filename.length() > 0
                        && filename.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty error message from the cache is shown in the error_message
                        // format; otherwise the generic ERROR label is used.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuVisibility();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (filename != null && filename.length() > 0
                        && filename.equals(getCurrentFileUri())) {
                    // The status arrives as the enum constant's name and is parsed with valueOf
                    // before being shown.
                    String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (status != null) {
                        CacheItem.CacheStatus cacheStatus =
                                CacheItem.CacheStatus.valueOf(status);
                        setStatusText(cacheStatus);
                        updateMenuVisibility();
                    }
                }
            }
        }
    }

    /**
     * Download progress, cancellation and errors for the shown file, shown in the status line and
     * the download bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (filename != null && filename.length() > 0
                        && filename.equals(getCurrentFileUri())) {
                    long progress = intent.getLongExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // With a known total, the status shows downloaded and total sizes and the bar
                    // shows progress; the bar disappears once the progress reaches the total.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts go through the same conversion so the bar's maximum and
                        // progress use the same units.
                        int p = TimeFormatter.toProgressUnits(progress);
                        int t = TimeFormatter.toProgressUnits(total);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(t);
                            downloadProgress.setProgress(p);

                            downloadProgress.setVisibility(p < t ? View.VISIBLE
                                    : View.GONE);
                        }
                    } else {
                        // With an unknown total only the downloaded amount is shown and the bar is
                        // left as it was.
                        setStatusMessage(TimeFormatter.formatProgress(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuVisibility();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (filename != null && filename.length() > 0
                        && filename.equals(getCurrentFileUri())) {
                    // A cancelled download shows CANCELLED, hides the bar and lets the download
                    // item return.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuVisibility();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (filename != null && filename.length() > 0
                        && filename.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // Same error display as the cache receiver, followed by hiding the bar and
                    // updating the menus.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuVisibility();
                }
            }
        }
    }
}
