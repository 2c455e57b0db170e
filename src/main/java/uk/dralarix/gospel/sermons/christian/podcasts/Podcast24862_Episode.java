/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download,
 * cancel, delete and share it. Playback runs in AudioService, and the download cache with saved
 * positions runs in AudioCacheService. Both services are bound in onStart and unbound in onStop,
 * and three local broadcast receivers registered over the same span push state, position, download
 * and cache changes back into the views. trackIndex names the shown episode, and most UI decisions
 * compare it and playlist with the audio service's playlist and track index to choose between live
 * playback and saved progress. Commands go as direct calls when a service is bound and as
 * start-service intents otherwise.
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

public class Podcast24862_Episode extends AndromoActivity {
    /**
     * Static, so one value holds for every instance of this screen. onCreateContextMenu and
     * onPrepareOptionsMenu require it before offering download entries, and onPrepareOptionsMenu
     * also hides cancel and delete when it is false.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared gate whose isAllowed answer, asked with the key "none", decides shouldShowAds for
     * every instance.
     */
    private static AndromoActivity.AdGate appHelper = new AndromoActivity.AdGate();
    /**
     * Set as soon as bindService is called for the audio service, so onStart does not issue a
     * second bind while the first connection is still on its way; onStop clears it after a
     * completed bind.
     */
    private boolean audioBindPending;
    /**
     * Set by audioConnection and nulled on disconnect or in onStop. Nearly every method checks it
     * for null, because clicks and broadcasts may arrive before the bind completes or after it
     * ends.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set when cacheConnection connects, even if the binder yields no service, and cleared on
     * disconnect or in onStop. cacheBindPending plays the same role for the cache bind that
     * audioBindPending plays for the audio bind.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Visibility the next blinker tick applies to the current-time label; each tick flips it, so
     * the label alternates between shown and hidden.
     */
    private boolean blinkVisible;

    /**
     * Kept from applyThemeColors, which paints the control panel and the episode header with it.
     */
    private int backgroundColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Playlist being browsed. Once the audio service connects, this may be replaced by the
     * service's own instance of the same playlist, so both sides then read one current index and
     * one playback state.
     */
    private Playlist playlist;
    /**
     * Options items captured in onCreateOptionsMenu. They stay null until the menu is built, so
     * every visibility update checks them first.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up on the first progress broadcast or hide request and reused afterwards.
     */
    private ProgressBar downloadProgress;
    /**
     * Dropped in onStop and looked up again by refreshPlaybackUi, getSeekBar or resetSeekBar.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container for the play and pause buttons. updateControlButtons swaps its click listener, so
     * a tap anywhere on it pauses while playing and plays otherwise.
     */
    private View buttonsView;
    /**
     * True only between a connection that yielded a live service and the next disconnect or
     * onStop.
     */
    private boolean audioBound;

    /**
     * -1 means not yet looked up. onCreate fills it from the parent podcast activity, and
     * showTrack uses it to build the analytics category.
     */
    int podcastIndex = -1;
    /**
     * Index of the shown episode inside playlist, or -1 before any is shown. showTrack sets it,
     * and onSaveInstanceState stores it under "Track". The service's trackIndex is compared with
     * it to tell whether playback concerns this episode.
     */
    private int trackIndex = -1;
    private boolean showShareItem = true;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart. playCurrentTrack
     * streams uncached items in STREAM mode and otherwise starts a download with autoplay.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created with the no-argument constructor while the activity is built, so its posts run on
     * the main thread. The deleted-file handler uses it to restore the status text after a delay.
     */
    private final Handler handler = new Handler();
    /**
     * Default tint, used until applyTintColor resolves one from the theme or from
     * applyThemeColors.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Single listener instances, so updateControlButtons hands the same objects to the container
     * on every state change.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Receives the audio service from its binder and reconciles playlists. An idle or empty
     * service takes this screen's playlist, and a service on the same playlist lends its instance.
     * With no local playlist, the screen adopts the service's playlist if that playlist belongs to
     * this activity.
     */
    @SuppressWarnings("unchecked")
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; if it yields null, the connection is
            // ignored and audioBound stays false.
            @SuppressWarnings("rawtypes") ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) return;

            audioBound = true;
            // Draws the seek bar, timers and buttons as soon as the service is known. This runs
            // before the playlists are reconciled, so until they match the episode is treated as
            // idle.
            refreshPlaybackUi();
            if (playlist != null) {
                Playlist sp = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by ours. playerType 2 is the
                // same value sent as PLAYER_TYPE in START and PLAY intents, and STATE_CHANGED
                // broadcasts must carry it.
                if (sp == null || sp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(sp)) {
                        // Keeping the service's instance means the getCurrentIndex and
                        // playbackState values read here are the ones the service updates while it
                        // plays.
                        playlist = sp;
                    } else {
                        // A different playlist is swapped in only when the service's list is not
                        // preparing, playing or paused, so opening this screen does not replace a
                        // list whose audio is in progress.
                        if (sp.playbackState != AudioService.PlaybackState.Preparing &&
                                sp.playbackState != AudioService.PlaybackState.Playing &&
                                sp.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // Rebuilds the options menu now that the service is known, so onPrepareOptionsMenu
                // can decide whether to offer going to the current track.
                supportInvalidateOptionsMenu();
                if ((audioService != null)) {
                    // If the service is paused on the shown track, the current-time label starts
                    // blinking to signal the pause, as syncWithService does for the Paused state.
                    if ((playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
                        AudioItem item = playlist.getCurrentItem();
                        if ((item != null) && (item.isSameAs(audioService.getCurrentItem()))) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // Without a local playlist, the service's list is adopted only when it is
                // non-empty, was set for player type 2, and either names this class exactly or has
                // an owner name contained in this class name. The service's current index is then
                // shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    if (servicePlaylist.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            String className = Podcast24862_Episode.this.getClass().getName();
                            if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName)) {
                                playlist = servicePlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away. The bind itself remains, so
            // onServiceConnected runs again if the service is recreated.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Receives the cache service, points it at the shared cache file and merges in this podcast's
     * own cache file. It then shows the shown episode's download status and saved position.
     */
    @SuppressWarnings("unchecked")
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            @SuppressWarnings("rawtypes") ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                // onStart repeats these two calls in the same order when the cache is still bound.
                // LOADED broadcasts naming either file refresh the download menu items.
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast24862_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // When the audio service is already on this playlist and track, its live
                        // position wins, so saved progress is loaded into the bar only otherwise.
                        boolean isCurrentTrackPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);

                        if (!isCurrentTrackPlaying) {
                            restoreSavedProgress(item.uri);
                        }
                    }
                    // With both services possibly known now, buttons, blinking and status text are
                    // aligned with the current playback state.
                    syncWithService();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Starting the service as well as binding it keeps it running after onStop unbinds. If the
     * bind already exists, the UI is simply refreshed; otherwise audioBindPending blocks a second
     * bind from onStart.
     */
    private void startAndBind(Intent intent) {
        startService(intent);

        if (!audioBound) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    // Toggles the current time label on every tick while blinking
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily by setCurrentTimeText, so ticks before that lookup
            // change nothing.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the audio service once a second while it plays. The bar and label move only when the
     * service is on this playlist and track. The runnable re-posts itself only while playing, so a
     * pause or stop ends the loop until refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                boolean sourceMatch = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean indexMatch = (audioService != null) && (audioService.trackIndex == trackIndex);

                if ((sourceMatch && indexMatch)) {
                    int position = audioService.getPosition();
                    // A position of 0 or less is shown as the start, "0:00", instead of being
                    // formatted.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };


    /**
     * Returns the cache's status for url unless the cache is unbound or reports NONE, in which
     * case fallback is used. For example, a DOWNLOADED file shows DOWNLOADED while playing, but an
     * uncached stream shows the PLAYING fallback.
     */
    private CacheItem.CacheStatus cacheStatusOrDefault(String url, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(url);
        }

        return status != CacheItem.CacheStatus.NONE ? status : fallback;
    }

    @Override
    protected void applyThemeColors(int actionBarColor, int tintColor) {
        if (actionBarColor != -1) {
            backgroundColor = actionBarColor;
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(backgroundColor);
            }
            LinearLayout llEpisodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (llEpisodeHeader != null) {
                llEpisodeHeader.setBackgroundColor(backgroundColor);
            }
        }
        applyTintColor(tintColor);
    }

    private void applyTintColor(int tintColor) {
        // For -1 the tint comes from the text colour of the toolbar theme. If that attribute is
        // not found, the previous tintColor field is kept, so the default stays in force.
        if (tintColor == -1) {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }

        ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with the tint.
            ivPlay.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tvTimeCurrent = (TextView) findViewById(R.id.time_current);
        if (tvTimeCurrent != null) {
            tvTimeCurrent.setTextColor(this.tintColor);
        }
        TextView tvStatus = (TextView) findViewById(R.id.status_text);
        if (tvStatus != null) {
            tvStatus.setTextColor(this.tintColor);
        }
        TextView tvTimeTotal = (TextView) findViewById(R.id.time_total);
        if (tvTimeTotal != null) {
            tvTimeTotal.setTextColor(this.tintColor);
        }
        TextView tvTrack = (TextView) findViewById(R.id.track_text);
        if (tvTrack != null) {
            tvTrack.setTextColor(this.tintColor);
        }
        TextView tvDate = (TextView) findViewById(R.id.date_text);
        if (tvDate != null) {
            tvDate.setTextColor(this.tintColor);
        }
    }

    @Override
    protected boolean isHomeActivity() {
        return true;
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast24862_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        // Ads are shown only when the shared gate allows them for this activity.
        return appHelper.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void loadAds() {
        super.loadAds();

        // The content banner is loaded into contentAdLayout after the base class has loaded its
        // ads; onCreate loads the same banner on its own.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;

        switch (item.getItemId()) {
            case 14: // stream
                playCurrentTrack(PlayMode.STREAM);
                break;

            case 15: // play
                playCurrentTrack(playMode);
                break;

            case 16: // pause
                // Pauses only when the service is on this playlist and the shown track, so this
                // entry cannot pause a different episode.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }

                return true;

            case 17: // stop
                // Stop is sent only when the service holds this playlist.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;

            case 12: // download
                // When the cache is bound it is called directly. Otherwise a DOWNLOAD intent
                // carrying the URL and autoplay false starts the cache service, so the request
                // still goes out before the bind completes.
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentTrackUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }

                return true;

            case 13: // cancel download
                // Cancelling needs the bound cache; while it is unbound the entry does nothing.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentTrackUrl());
                }

                return true;

            case 11: // download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code from RequestCodes.next makes each play
                        // PendingIntent distinct. The cache service receives it, bound or through
                        // the intent extra, and can use it to start this track once the download
                        // finishes.
                        int playIntentRequestCode = RequestCodes.next();
                        PendingIntent playIntentSender = Podcast24862.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, playIntentRequestCode);

                        if (cacheService != null) {
                            cacheService.startDownloadWithAutoplay(getCurrentTrackUrl(), false, true, playIntentSender);
                        } else {
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntentSender);
                            startService(downloadIntent);
                        }
                        // Falls through to the analytics event only when an item was found; a
                        // missing playlist or item returns without logging.
                        break;
                    }
                }

                return true;

            case 18: // rewind
                if (isPlaylistActive()) {
                    // Rewinding resets the service position and the saved progress of the
                    // playlist's current item, which is the service's track and not necessarily
                    // the shown one. The bar and label are reset only when the shown track is the
                    // active one.
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }

                    if ((getSeekBar() != null) && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;

            case 19: // delete
                // Delete works whether the cache is bound or not; while unbound it goes through a
                // DELETE intent.
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentTrackUrl());
                } else {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                    startService(deleteIntent);
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        Analytics.logEvent("Podcast Episode", "Play", "Podcast24862");

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24862_activity_title);

        // The control panel is inflated from a ViewStub. With NO_ID as the inflated id, the
        // inflated root keeps its own id; if inflation gives nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);

            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up once and registered for the context menu, so a long press on play,
        // pause or their container opens the episode actions.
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
        // Resolved once per instance from the parent podcast activity's class name, for the
        // analytics category in showTrack.
        if (podcastIndex == -1) {
            podcastIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24862");
        }

        if (savedInstanceState != null) {
            // getInt returns 0 when the key is missing, and a saved -1 stays -1. The track is
            // shown here only if a playlist already exists; otherwise onStart shows it after
            // loading the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        if (playlist != null) {
            // With a playlist but no track yet, the TRACK_INDEX extra chooses the episode, and the
            // playlist is refreshed from the manager first.
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast24862_PlaylistManager.getCurrentPlaylist();
                    showTrack(index);
                }
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Resolves the tint from the toolbar theme now that the inflated views exist.
        applyTintColor(-1);
    }

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((cacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            if ((item != null) && item.isDownloadable() && !cacheService.hasLocalFile(getCurrentTrackUrl())) {
                // Download entries need downloads enabled and a cache status that allows a new
                // download. Cancel appears only while the URL is queued or downloading.
                if (downloadEnabled && canDownload(getCurrentTrackUrl())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentTrackUrl())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                boolean showPlayStream = false;
                String url = getCurrentTrackUrl();
                CacheItem.CacheStatus status;
                if (cacheService != null) {
                    status = cacheService.getStatus(url);
                    // Stream is offered only when the cache is not already streaming, downloading,
                    // holding, playing or pausing this URL. For example, NONE, CANCELLED or ERROR
                    // show it.
                    showPlayStream = (status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING) && (status != CacheItem.CacheStatus.PAUSED);
                }
                if (showPlayStream) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }

                // isCurrentTrackActive checks audioService first, so audioService.isPlaying is
                // reached only when the service is bound.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    // With no service, isCurrentTrackActive is false, so the condition is settled
                    // before audioService is touched, and play is added in this branch.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind needs a bar position past zero, whether saved or live.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete appears whenever a local copy exists, whether or not the item went through
            // the downloadable branch above.
            if (cacheService.hasLocalFile(getCurrentTrackUrl())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds the entry only if its id is not already in the menu, so a repeated add does not produce
     * duplicates.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int textResId) {
    	if (menu.findItem(id) == null) {
    		menu.add(Menu.NONE, id, Menu.NONE, textResId);
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        

        if (showShareItem) {
        	final MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareItem != null) {
	            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
        	}
        } else {
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops the blinker so no more ticks touch the label after the screen is gone.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist pl = Podcast24862_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
                playlist = pl;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String file;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.rewind:
                // Same as the context menu rewind: the service's current item is reset, and the
                // bar only when the shown track is the active one.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }

                    if ((getSeekBar() != null) && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentTrackUrl(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    startService(intent);
                }

                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentTrackUrl());
                }

                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentTrackUrl());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                    startService(intent);
                }

                return true;

            case R.id.goto_current_track:
                // Shows the playlist's own current index. -1 means no track is current, and a
                // toast says so.
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);

                        return true;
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
                // The text is "title (artist, album, date) uri", keeping only the parts present.
                // For title T, artist A and a readable date it reads "T (A, date) uri"; with none
                // of the three it is "T uri". Without a playlist the screen title is shared
                // instead, and with a playlist but no item an empty string is shared.
                String shareText = "";
                file = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String date = audioItem.date;
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        boolean haveArtist = (artist != null) && (artist.length() > 0);
                        boolean haveAlbum = (album != null) && (album.length() > 0);
                        boolean haveDate = (date != null) && (date.length() > 0);

                        // Parentheses are added when any of artist, album or date is non-empty. A
                        // date that DateParser cannot read is dropped, so a title whose only extra
                        // is such a date becomes "T ()".
                        if (haveArtist || haveAlbum || haveDate) {
                            String fileDescription = title + " (";
                            if (haveArtist) {
                                fileDescription += artist;
                                if (haveAlbum) {
                                    fileDescription += ", " + album;
                                }
                                if (haveDate) {
                                    Date fileDate = DateParser.parse(date);
                                    if (fileDate != null) {
                                        // The date is formatted for the device locale with
                                        // abbreviated names.
                                        fileDescription += ", " + DateUtils.formatDateTime(this, fileDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                fileDescription += album;
                                if (haveDate) {
                                    Date fileDate = DateParser.parse(date);
                                    if (fileDate != null) {
                                        fileDescription += ", " + DateUtils.formatDateTime(this, fileDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                Date fileDate = DateParser.parse(date);
                                if (fileDate != null) {
                                    fileDescription += DateUtils.formatDateTime(this, fileDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title = fileDescription + ")";
                        }
                        shareText = title + " " + audioItem.uri;
                    }
                    file = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The chosen text is inserted into the listening_to string and offered to any app
                // that accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, file));

                startActivity(intent);

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentItem != null) {
            if ((playlist != null) && (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                int index = playlist.getCurrentIndex();
                goToCurrentItem.setVisible((index != -1) && (index != trackIndex));
            } else {
                goToCurrentItem.setVisible(false);
            }
        }

        if (downloadEnabled && (cacheService != null) && (playlist != null)) {
            String url = getCurrentTrackUrl();

            boolean downloadable = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if ((audioItem != null) && audioItem.isDownloadable() && !cacheService.hasLocalFile(url)) {
                downloadable = true;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(url));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(url));
            }

            if (deleteItem != null) {
                deleteItem.setVisible((audioItem != null) && audioItem.isDownloadable() && cacheService.hasLocalFile(getCurrentTrackUrl()));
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

        // Read back under the same key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // Order matters: the playlist and shown track are set first, so the service callbacks and
        // refreshPlaybackUi compare against them. The audio service is bound with a START intent
        // for player type 2. The cache service is started and bound, or pointed at its two cache
        // files again when still bound. Receivers are registered once each, since onStop nulls
        // them.
        super.onStart();

        if (playlist == null) {
            playlist = Podcast24862_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index = trackIndex;
            // A remembered trackIndex wins over the launching intent; the intent's TRACK_INDEX is
            // used only when no track has been shown.
            if (index != -1) {
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences applies when the user
        // returns.
        playMode = PodcastPreferences.getPlayMode(this);

        Intent intent;
        // The audio service is only bound here, without startService, so it lives for the binding
        // unless something else started it. Playback commands start it later through startAndBind.
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // client while bound, and startService keeps it alive past onStop.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (cacheService != null)) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24862_cache.dat");
        }

        // Each receiver is created and registered only when absent, so repeated onStart calls
        // without an onStop in between do not register twice.
        if (audioReceiver == null) {
        	IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
        	IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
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
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Draws the seek bar and buttons from whatever is known now; the connection callbacks draw
        // again once the services arrive.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // The cache save is requested before unbinding, so the bound instance, possibly null, is
        // still passed. Both binds are released, and the bound and pending flags reset so the next
        // onStart binds again. Receivers are unregistered, and the cached status and seek bar
        // views are dropped so they are looked up afresh.
        super.onStop();

        AudioCacheService.requestSaveCache(this, cacheService);

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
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

        statusView = null;
        seekBar = null;
    }

    /**
     * Reads the state from the bound service rather than from a broadcast and applies the same
     * rules as STATE_CHANGED. Playing refreshes the bar and stops blinking, paused blinks, stopped
     * resets the bar, and preparing may show buffering. Only playing, paused and stopped reach
     * showCacheStatus. Does nothing while unbound.
     */
    private void syncWithService() {
        if (audioService != null) {
        	// Update buttons
            updateControlButtons(audioService.isPlaying());

            // Update status
            CacheItem.CacheStatus status;
            AudioService.PlaybackState audioServiceState = audioService.getState();
            if (audioServiceState == AudioService.PlaybackState.Playing) {
            	refreshPlaybackUi();

                stopBlinking();
                // A cached status such as DOWNLOADED stays visible while playing; only a NONE
                // status falls back to PLAYING.
                status = cacheStatusOrDefault(getCurrentTrackUrl(), CacheItem.CacheStatus.PLAYING);
            } else if (audioServiceState == AudioService.PlaybackState.Paused) {
                startBlinking();

                status = CacheItem.CacheStatus.PAUSED;
            } else if (audioServiceState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();

                stopBlinking();
                status = cacheStatusOrDefault(getCurrentTrackUrl(), CacheItem.CacheStatus.STOPPED);
            } else if (audioServiceState == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() &&
                            ((cacheService == null) || !cacheService.hasLocalFile(audioItem.uri))) {
                        setStatusText(getString(R.string.buffering));

                        return;
                    }
                }

                return;
            } else {
                return;
            }

            showCacheStatus(status);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the label visible, so it does not stay hidden from the last tick.
        // Nothing happens until the label has been looked up.
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();

            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the audio service's local broadcasts: state changes for the shown track, position
     * updates, track changes and errors. It is registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int playerType;
            String file;
            AudioItem item;
            int position;
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");

                // STATE_CHANGED drives the UI only when it comes from player type 2 and carries an
                // item equal to the playlist's current item, and that current item is the shown
                // track. Any other state change resets the screen to idle with the play button
                // showing.
                playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                if ((playerType == 2) && (playlist != null) &&
                	(item != null) && (playlist.getCurrentIndex() == trackIndex) &&
                    item.isSameAs(playlist.getCurrentItem())) {
                	// The STATE extra must be an exact PlaybackState name, since valueOf accepts
                	// nothing else.
                	final boolean playing = (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
                	updateControlButtons(playing);
                    CacheItem.CacheStatus status;
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                    	refreshPlaybackUi();
                        stopBlinking();
                        status = cacheStatusOrDefault(getCurrentTrackUrl(), CacheItem.CacheStatus.PLAYING);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                        startBlinking();

                        status = CacheItem.CacheStatus.PAUSED;
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();

                        stopBlinking();
                        status = cacheStatusOrDefault(getCurrentTrackUrl(), CacheItem.CacheStatus.STOPPED);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if ((audioItem != null) && audioItem.isDownloadable() &&
                                    ((cacheService == null) || !cacheService.hasLocalFile(audioItem.uri))) {
                                setStatusText(getString(R.string.buffering));

                                return;
                            }
                        }

                        return;
                    } else {
                        return;
                    }

                    showCacheStatus(status);

                    // Once playback starts, the go-to-current item is checked again.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGoToItemVisibility();
                    }
                } else{
                    resetSeekBar();
                    updateControlButtons(false);
                    stopBlinking();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by the URL in the FILE extra. Besides moving the
                // bar, they save the position in the cache, so returning later restores it.
                file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentTrack(file)) {
                    position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, position);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // When the service moves to another track of this playlist, the screen follows it;
                // an index equal to the shown one is ignored.
                int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if (isPlaylistActive() && index != trackIndex) {
                    showTrack(index);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles progress, cancellation and errors from the file downloader for the shown URL only. A
     * blank URL never matches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url;
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentTrackUrl())) {
                    long loadedBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // With a known total, the text shows loaded of total and the progress bar is
                    // filled. Both values go through the same toProgressUnits, so they share a
                    // scale, and the bar hides once progress reaches max. An unknown total of 0
                    // shows only the loaded amount.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, loadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        
                        int progress = TimeFormatter.toProgressUnits(loadedBytes);
                        int max  = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatProgress(context, loadedBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Refreshes the download, cancel and delete menu items as the download moves
                    // on.
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentTrackUrl())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    // Cancellation and errors both hide the progress bar and refresh the menu.
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentTrackUrl())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A non-empty message is shown through the error_message text; otherwise the
                    // generic ERROR label appears.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    // Broadcast receiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles cache events for the shown URL: loading of either cache file, download
            // start, completion, deletion, cancellation, errors and status changes. A blank URL
            // never matches.
            String url;
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two files this screen selects and merges count.
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast24862_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentTrackUrl())) {
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentTrackUrl())) {
                    // A completed or already cached download hides the progress bar, refreshes the
                    // menu and shows DOWNLOADED before the cache entry is updated.
                    hideDownloadProgress();
                    updateDownloadMenuItems();

                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                    // Marks the file DOWNLOADED in the cache. While the audio service is on this track,
                    // its current position is stored with the status, so playback can resume
                    // there.
                    if ((cacheService != null) && (playlist != null)) {
                        int progress;
                        if (isCurrentTrackActive()) {
                            progress = audioService.getPosition();
                        } else {
                            progress = -1;
                        }

                        if (progress == -1) {
                            cacheService.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setProgressWithStatus(url, progress, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentTrackUrl())) {
                    // "Deleted" is shown for 4500 ms. It is then replaced by the playback state
                    // when the service is playing or paused, or else by the cache's status for the
                    // current URL. The delayed task checks each service for null because it may
                    // run after onStop.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentTrackUrl()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheStatus(cacheService.getStatus(getCurrentTrackUrl()));
                                }

                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast24862_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentTrackUrl())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentTrackUrl())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }

                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Status changes carry the URL in FILE rather than FROM_URI, and STATUS must be an
                // exact CacheStatus name for valueOf.
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentTrackUrl())) {
                    String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusName != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);

                        showCacheStatus(status);
                        updateDownloadMenuItems();
                    }
                }

                return;
            }
        }
    }

    /**
     * Plays the shown track in the given mode; with the service bound, the service first takes
     * this playlist, player type 2 and autoplay. Local files and assets play at once. Other
     * non-live downloadable items need the cache: a cached copy plays, STREAM mode streams, and
     * otherwise a download with autoplay starts if the status allows it.
     */
    private void playCurrentTrack(PlayMode playMode) {
        Intent intent;
        AudioItem audioItem;
        int seekPos;

        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // SEEK_TO is the bar position and is also saved as progress, so playback
                    // starts where the bar stands. Since showTrack sets the bar max to the
                    // duration in seconds times 1000, a bar at 90000 means 90 seconds in.
                    seekPos = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);

                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.uri, seekPos);
                    }
                    showCacheStatus(CacheItem.CacheStatus.PLAYING);

                    startAndBind(intent);
                } else if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {
                    if (cacheService != null) {
                        if (cacheService.hasLocalFile(audioItem.uri)) {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            seekPos = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);

                            cacheService.setProgress(audioItem.uri, seekPos);
                            // Shows STREAMING if the service is already streaming this same track,
                            // otherwise PLAYING.
                            showCacheStatus(((audioService != null) && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()) ?
                                    CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                            startAndBind(intent);
                        } else if (playMode == PlayMode.STREAM) {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            seekPos = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);

                            cacheService.setProgress(audioItem.uri, seekPos);
                            // Shows PLAYING only when the service is already on this track and
                            // playing a local file; in every other case it shows STREAMING.
                            showCacheStatus(((audioService == null) || !isCurrentTrack(audioService.getCurrentItem().uri) || !audioService.isPlayingLocalFile()) ?
                                    CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                            startAndBind(intent);
                        } else if (canDownload(audioItem.uri)) {
                            String url = audioItem.uri;
                            if ((url != null) && (url.length() > 0)) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // The bar position is saved before the download starts, so the
                                    // stored progress matches the bar. A false return from
                                    // startDownload and missing external storage each produce a
                                    // toast.
                                    cacheService.setProgress(audioItem.uri, getSeekPosition());
                                    if (!cacheService.startDownload(url, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Without the cache service, a remote downloadable item can be neither
                        // checked nor fetched, so only a toast appears.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the service is on this playlist and the shown track. The cache status is
     * set to PAUSED before the PAUSE intent goes out, so readers of the cache see PAUSED even
     * before the service reports it.
     */
    private void pausePlayback() {
        Intent intent;
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
            && (audioService.trackIndex == trackIndex)) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentTrackUrl(), CacheItem.CacheStatus.PAUSED);
            }

            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Logs a play event on every tap, whether or not playCurrentTrack started anything.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playCurrentTrack(playMode);


            Analytics.logEvent("Podcast Episode", "Play", "Podcast24862");
        }
    }

    // Utility methods

    private int getSeekPosition() {
        // Bar progress, or 0 when no seek bar is found; used as the SEEK_TO value and as saved
        // progress.
        int pos = 0;
        if (getSeekBar() != null) {
            pos = seekBar.getProgress();
        }
        return pos;
    }

    private String getCurrentTrackUrl() {
        // Returns "" when there is no playlist or no item at trackIndex. The receivers reject
        // empty URLs, so no broadcast matches while no track is shown.
        String result = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                result = audioItem.uri;
            }
        }

        return result;
    }

    private void hideDownloadProgress() {
        // The bar is hidden with GONE, so it also gives up its space in the layout.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void updateGoToItemVisibility() {
        // The item is shown when the service is bound and holds this playlist, a track is shown,
        // and the playlist's current index differs from it. The menu is invalidated only when the
        // visibility actually changes.
        if (goToCurrentItem != null) {
            final boolean wasVisible = goToCurrentItem.isVisible();
            final boolean show = ((audioService != null) && (trackIndex != -1) &&
                                            isPlaylistActive() && !isOnCurrentTrack());
            if (wasVisible != show) {
                goToCurrentItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateDownloadMenuItems() {
        // Same rules as onPrepareOptionsMenu, but the menu is invalidated only when some item's
        // visibility changed. Here cancel needs DOWNLOADING alone; when an invalidation follows,
        // onPrepareOptionsMenu applies its own rule, which also counts QUEUED.
        boolean changed = false;

        if ((cacheService != null) && (playlist != null)) {
            String url = getCurrentTrackUrl();

            boolean downloadable = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if ((audioItem != null) && audioItem.isDownloadable() && !cacheService.hasLocalFile(url)) {
                downloadable = true;
            }

            boolean wasVisible;
            boolean show;
            if (downloadItem != null) {
                wasVisible = downloadItem.isVisible();
                show = downloadable && canDownload(url);
                if (wasVisible != show) {
                    downloadItem.setVisible(show);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                wasVisible = cancelDownloadItem.isVisible();
                show = downloadable && isDownloading(url);
                if (wasVisible != show) {
                    cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                wasVisible = deleteItem.isVisible();
                show = (audioItem != null) && audioItem.isDownloadable() && cacheService.hasLocalFile(getCurrentTrackUrl());
                if (wasVisible != show) {
                    deleteItem.setVisible(show);
                    changed = true;
                }
            }
        } else {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }

            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private boolean isDownloading(String url) {
        // False when the cache is unbound.
        if (cacheService == null) return false;

        return (cacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING);
    }

    private boolean isQueuedOrDownloading(String url) {
        // True for QUEUED or DOWNLOADING; false when the cache is unbound.
        if (cacheService == null) return false;

        CacheItem.CacheStatus status = cacheService.getStatus(url);

        return ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING));
    }

    private boolean canDownload(String url) {
        // Allows a new download for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING,
        // so NONE, STREAMING, PAUSED, CANCELLED and ERROR all allow it. Returns false when the
        // cache is unbound.
        if (cacheService == null) return false;

        CacheItem.CacheStatus status = cacheService.getStatus(url);

        return ((status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING) &&
                (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING));
    }

    private boolean isPlaylistActive() {
        // True when the service holds this playlist, whatever track it is on.
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isOnCurrentTrack() {
        // Compares the playlist's own current index with the shown track without looking at the
        // service.
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isCurrentTrackActive() {
        // Strictest of the three checks: the service is bound, holds this playlist and is on the
        // shown track index.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
    }

    private boolean isCurrentTrack(String url) {
        // Null or empty URLs never match, even while getCurrentTrackUrl returns "".
        return (url != null) && (url.length() > 0) && url.equals(getCurrentTrackUrl());
    }

    private CacheItem.CacheStatus getCacheStatus(String url) {
        // Returns NONE when the cache is unbound.
        return cacheService != null ? cacheService.getStatus(url) : CacheItem.CacheStatus.NONE;
    }

    private void setStatusText(String text) {
        // statusView is cached after the first lookup and dropped in onStop.
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            // STOPPED and READY clear the text; every other status shows its label.
            if ((status != CacheItem.CacheStatus.STOPPED) && (status != CacheItem.CacheStatus.READY)) {
                statusView.setText(status.getLabel(this));
            } else {
                statusView.setText("");
            }
        }
    }

    private void refreshPlaybackUi() {
        // The bar is always looked up again here, since onStop drops it; without a bar or a
        // service nothing changes.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar == null) || (audioService == null)) return;

        boolean sameService = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean sameTrack = (audioService.trackIndex == trackIndex);
        boolean active = sameService && sameTrack;

        // A prepared service on the shown track drives the bar: max is the service duration,
        // position and total come from the service, and the one-second poller starts while
        // playing.
        if (audioService.isPrepared() && active) {
            // Active track: drive timers directly from audio service
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int total = audioService.getDuration();
            setTotalTimeText(total > 0 ? TimeFormatter.format(total) : "0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Idle track: show saved progress
            AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
            // An idle track shows its saved progress from the cache. Without cache or item, the
            // bar goes to 0 and the label is left as it is.
            if ((cacheService != null) && (audioItem != null)) {
                int position = cacheService.getProgress(audioItem.uri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Replaces any earlier listener. A user drag seeks the service only when it is on the
        // shown track, but it always updates the label and saved progress, so dragging an idle
        // episode sets where its next play starts.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    boolean match = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isServiceTrack = (audioService != null) && (audioService.trackIndex == trackIndex);
                    if (match && isServiceTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentTrackUrl(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Pause shows only while the service plays this very track.
        final boolean playing = active && audioService.isPlaying();
        updateControlButtons(playing);
    }

    private void updateControlButtons(boolean playing) {
        // Play and pause swap visibility, one GONE and one VISIBLE, and the container's tap
        // follows the same state.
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

    private void resetSeekBar() {
        // Resets the bar and the label to the start; the label is updated even when no bar is
        // found.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Does nothing if there is no playlist or no item at index, leaving trackIndex unchanged.
     * Otherwise it fills the title, position, date and description, then the cache status,
     * duration and saved progress. It then updates the menus, syncs with playback and logs the
     * view.
     */
    private void showTrack(int index) {
        if (playlist == null) return;

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null) return;

        trackIndex = index;

        String title = audioItem.title;
        String description = audioItem.description;

        String date = "";
        if ((audioItem.date != null) && audioItem.date.length() > 0) {
            Date fileDate = DateParser.parse(audioItem.date);
            Date now = new Date();
            if (fileDate != null) {
                // The date is shown relative to now with minute resolution and abbreviated units.
                // A date DateParser cannot read is shown as stored, and an empty one hides the
                // date view.
                date = DateUtils.getRelativeTimeSpanString(fileDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = audioItem.date;
            }
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if ((trackIndex == -1) || (playlist == null)) {
            if (trackView != null) {
                trackView.setVisibility(View.GONE);
            }
        } else {
            // Shown 1-based: index 4 in a playlist of 10 gives x_of_y with 5 and 10.
            String trackDescription = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackView != null) {
                trackView.setText(trackDescription);
                trackView.setVisibility(View.VISIBLE);
            }
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            // A null description shows the no_description text; an empty one is shown as empty.
            if (description == null) {
                descriptionView.setText(getString(R.string.no_description));
            } else {
                descriptionView.setText(description);
            }
        }

        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }

        refreshCacheStatus(audioItem.uri);
        // The download bar stays only when the cache reports this URL as DOWNLOADING, so switching
        // to a track with no running download hides a bar left over from another.
        if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // The item's duration is in seconds, so 1800 seconds gives a bar max of 1800000. A
        // duration of 0 or less leaves the previous max and total text in place.
        if (audioItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        // Saved progress is applied after the max is set, so it is not clamped to the previous
        // track's range.
        restoreSavedProgress(audioItem.uri);

        updateGoToItemVisibility();
        updateDownloadMenuItems();

        // Aligns buttons, blinking and status with the service after the saved values are drawn.
        syncWithService();

        // The category is "Podcast (name)", with the name looked up through podcastIndex.
        String category = "Podcast (" + AppUtils.getActivityName(this, podcastIndex) + ")";
        Analytics.logEvent(category, "Show Track", title);
    }

    private void refreshCacheStatus(String url) {
        // Does nothing while the cache is unbound.
        if (cacheService != null) {
            showCacheStatus(cacheService.getStatus(url));
        }
    }

    /**
     * Only positive saved progress moves the bar. 0 or unknown resets it to the start.
     */
    private void restoreSavedProgress(String url) {
        // With the cache unbound, the bar is left untouched.
        if (cacheService != null) {
            int progress = cacheService.getProgress(url);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else {
                resetSeekBar();
            }
        }
    }

    private SeekBar getSeekBar() {
        // Looked up lazily and cached; onStop clears the cache, so each restart triggers a new
        // lookup.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private void setCurrentTimeText(String text) {
        // The label is cached for the activity's lifetime and is also what the blinker toggles.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }
}
