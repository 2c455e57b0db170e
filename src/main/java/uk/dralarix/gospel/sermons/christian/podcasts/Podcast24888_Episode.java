/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel, delete and share it. Playback runs in a bound AudioService and downloads
 * in a bound AudioCacheService. Both are bound in onStart and unbound in onStop, so service calls
 * are guarded by null checks, and some actions fall back to sending an Intent while the cache
 * service is unbound. The episode on screen is the pair playlist plus trackIndex: showTrack sets
 * it and getCurrentUri turns it into the uri that every broadcast is matched against. Three local
 * broadcast receivers keep the status text, seek bar, play/pause buttons and menu items in step
 * with the services while the activity is started, and a one-second runnable advances the seek bar
 * while this track plays.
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

public class Podcast24888_Episode extends AndromoActivity {

    /**
     * Static, so it is shared by every instance. When false, onCreateContextMenu omits the two
     * download entries and onPrepareOptionsMenu hides download, cancel and delete.
     */
    private static boolean cacheEnabled = true;
    /**
     * Shared across instances; shouldShowAds asks it whether ads are allowed for this activity,
     * passing the key "none".
     */
    private static AdGate adGate = new AdGate();
    /**
     * Stays -1 until onCreate looks up this podcast screen's index through AppUtils; showTrack
     * turns it into the label of its analytics event.
     */
    int sourceId = -1;
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen; -1 means none has been shown yet. It is saved
     * under "Track" across recreation and compared with the service's trackIndex to decide whether
     * playback belongs to this episode.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean showShareItem = true;

    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single instance of each listener exists, so updateControlButtons can swap the buttons
     * row's click handler between play and pause.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Tint for the play/pause icons and the time, status, track and date texts. applyAccentColor
     * replaces it, deriving it from the toolbar theme when passed -1.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Set only by applyThemeColors when it receives a value other than -1.
     */
    private int backgroundColor;

    /**
     * Set before bindService and cleared in onStop, so onStart does not issue a second bind while
     * the first connection is still pending.
     */
    private boolean bindPending;
    private AudioService audioService;
    private boolean audioBound;
    /**
     * Once the binding completes, reconciles this screen's playlist with the one the service
     * already holds and refreshes the seek bar and menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands out the service through serviceRef. If that reference is already
            // empty, the connection is ignored and audioBound stays false.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;

            // Runs before the playlist reconciliation, so the seek bar reflects the service's
            // state as it was at connection time.
            setupSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no list or an empty one: it gets ours, marked with player type
                // 2, the same value this activity sends as PLAYER_TYPE and filters STATE_CHANGED
                // broadcasts on.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Same list: the service's instance is adopted, so the current index and
                    // playback state are read from one shared object from now on.
                    playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    // A different list is replaced only when the service is not preparing, playing
                    // or paused, so opening this screen does not cut off audio already in
                    // progress.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-current-track item depends on the service, so the options menu is
                // rebuilt now that the service is known.
                supportInvalidateOptionsMenu();

                // if service was paused add blink
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                		audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.isSameAs(audioService.getCurrentItem())) {
                            // stopBlink starts the blink timer, so the current time flashes while
                            // this episode is paused in the service.
                            stopBlink();
                        }
                    }
                }
            } else {
                // No playlist of our own: the service's list is taken over only when it was loaded
                // by player type 2 and its owner matches this activity's class name exactly or by
                // containment. Its current track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast24888_Episode.this.getClass().getName();
                    if (activityClassName.equals(servicePlaylist.activityClassName) ||
                            activityClassName.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service goes away unexpectedly; clearing the reference sends every
            // later call down its null-service branch.
            audioBound = false;
            audioService = null;
        }
    };

    private boolean cacheBindPending;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Once the cache service is bound, calls selectCache and loadCache, then refreshes the shown
     * episode's status, its stored position and the menu items.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // Marked bound even if serviceRef was empty, so onStop still unbinds the connection.
            cacheBound = true;

            if (audioCacheService != null) {
                // selectCache with the shared file name comes first, then loadCache with this
                // podcast's file; onStart repeats both calls in the same order.
                audioCacheService.selectCache("audio_cache.dat");
	            audioCacheService.loadCache("Podcast24888_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);

                        // If the audio service is already on this very track, its live position
                        // wins, so the stored position is not restored over it.
                        boolean pendingItem = false;
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist) && audioService.trackIndex == trackIndex) {
                                pendingItem = true;
                            }
                        }
                        if (!pendingItem) {
                            restoreProgress(item.uri);
                        }
                    }

                    // Download, cancel and delete visibility depend on cache state, which is only
                    // known from this point on.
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

    private boolean blinkVisible;
    /**
     * Each tick flips the current-time text between visible and invisible, with blinkVisible
     * holding the state for the next tick. Ticks before the time view has been looked up are
     * skipped.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Each receiver is created and registered in onStart, then unregistered and nulled in onStop;
     * null means not registered.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created on the thread that builds the activity; used to post the delayed status restore
     * after a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Drives the seek bar and time text once a second while the service plays this episode.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops quietly once onStop has cleared seekBar, or when the service is unbound or
            // neither playing nor paused. The chain restarts from setupSeekBar.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playingList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playingCurrentTrack = playingList && audioService.trackIndex == trackIndex;
                // When the service plays another track or list, nothing is drawn, but the runnable
                // keeps rescheduling itself for as long as playback continues.
                if (playingCurrentTrack) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        String positionText = TimeFormatter.format(currentPosition);
                        setCurrentTime(positionText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Repeat this the next second
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * View lookups are cached lazily. onStop clears statusText and seekBar so they are looked up
     * again, while the other views stay cached.
     */
    private TextView statusText;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * Kept from onCreateOptionsMenu so visibility can be toggled later without searching the menu.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Defaults to streaming, but onStart overwrites it with the user's preference every time the
     * activity starts.
     */
    private PlayMode playMode = PlayMode.STREAM;

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24888_activity_title);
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
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // The layout must provide the music_controls stub and the ids looked up throughout this
        // class.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onCreate performs the same call.
        AdLoader.loadBanner(this, layout);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
	    // Each known id below reports true even when its action was skipped because a service was
	    // missing or on another track.
	    boolean handled;
	    Intent intent;
        switch (item.getItemId()) {
            // The stream entry forces streaming regardless of the preferred mode, while the play
            // entry below uses playMode.
            case 14:
	            playWithMode(PlayMode.STREAM);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24888");
	            handled = true;
                break;
            case 15:
	            playWithMode(playMode);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24888");
	            handled = true;
                break;
            case 16:
                // Pause is sent only when the service is on this exact track of this playlist.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                handled = true;
	            break;
            case 17:
                // Stop goes to the service as a STOP intent rather than a direct call. The check
                // only requires the service to hold this playlist, not this track.
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
	            handled = true;
	            break;
            case 19:
                // A direct call when bound; otherwise the DELETE intent starts the cache service
                // and passes the uri as FROM_URI.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
	            handled = true;
	            break;
            case 18:
                // Rewind seeks the service to 0 and resets the stored progress of the playlist's
                // current item. It also zeroes the seek bar when that item is the one shown.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
	            handled = true;
	            break;
            case 13:
                // Cancelling needs a bound cache service; without one, this entry does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
	            handled = true;
	            break;
            case 12:
                if (audioCacheService != null) {
                    // false here, and in the AUTOPLAY extra of the fallback intent, means download
                    // only, without starting playback.
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
	            handled = true;
	            break;
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // A fresh request code from RequestCodes.next() is handed, with the
                        // playlist, index and title, to createPlayPendingIntent. The resulting
                        // PendingIntent goes with the download as its autoplay intent, with
                        // AUTOPLAY set to true.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast24888
                                .createPlayPendingIntent(this, playlist,
                                        trackIndex, trackItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, playIntent);
                        } else {
                            intent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast24888");
                    }
                }
	            handled = true;
	            break;
            default:
                handled = super.onContextItemSelected(item);
	            break;
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24888_activity_title);

        // The episode controls layout is inflated into the stub. With -1 as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub playerViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerViewStub != null) {
            playerViewStub.setLayoutResource(R.layout.episode_controls);
            playerViewStub.setInflatedId(-1);
            View mainView = playerViewStub.inflate();
            if (mainView == null) {
                playerViewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and kept in fields; updateControlButtons repeats the
        // lookup only while they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // Registering for a context menu makes a long press open onCreateContextMenu, while a
            // plain click plays or pauses.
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

        if (sourceId == -1) {
            // Resolves this podcast screen's index by class name; showTrack uses it for its
            // analytics label.
            sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24888");
        }

        // After recreation the saved index comes back. onStart shows it once it has a playlist,
        // because it prefers this.trackIndex over the intent.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
        	Intent intent = getIntent();
        	if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24888_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
        	}
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyAccentColor to derive the tint from the toolbar theme.
        applyAccentColor(-1);
    }

    /**
     * Ids already in the menu are skipped, so a branch adding the same entry twice still yields
     * one item.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        // Add any common items here
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache service or a playlist, only the header is set. The first branch
        // handles a remote episode that is not cached; the second handles a cached or non-remote
        // one.
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
                // Download entries need cacheEnabled plus a status that canDownload accepts, e.g.
                // NONE or CANCELLED, but not QUEUED or DOWNLOADED.
                if (cacheEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only while the cache reports none of streaming, downloading,
                // downloaded, playing or paused; QUEUED or CANCELLED still show it.
                boolean showStreamItem = false;
                String uri = getCurrentUri();
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
                    showStreamItem = !(status == CacheItem.CacheStatus.STREAMING
                            || status == CacheItem.CacheStatus.DOWNLOADING
                            || status == CacheItem.CacheStatus.DOWNLOADED
                            || status == CacheItem.CacheStatus.PLAYING
                            || status == CacheItem.CacheStatus.PAUSED);
                }
                if (showStreamItem) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause needs the service to be actually playing this track; stop also appears
                // while it is paused there.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService != null) {
                    // For a cached or non-remote episode, play appears unless this track is
                    // already playing in the service.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // With no audio service, isPlayingCurrentTrack is false, so the condition
                    // short-circuits and play is always added.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }

            // Rewind is offered whenever the seek bar is past 0, even when that position only
            // comes from the stored resume point.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete requires the uri to be in the cache, whether or not the item is remote.
            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The references let updateMenuItems and onPrepareOptionsMenu toggle these items directly;
        // any of them may be null if the menu resource lacks it.
        this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // The inflater and menu go on to the base class, whose result decides whether the menu is
        // shown.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The blink timer is not stopped in onStop, so it is stopped here before teardown.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
    	if (intent != null) {
    		
    		// Replacing the stored intent lets later getIntent calls, such as the one in onStart,
    		// read this intent's TRACK_INDEX.
    		setIntent(intent);
   		
	    	// The current playlist is kept when the playlist manager has none.
	    	Playlist loadedPlaylist = Podcast24888_PlaylistManager.getCurrentPlaylist();
	    	if (loadedPlaylist != null) {
	    		playlist = loadedPlaylist;
	    	}
	    	
	        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        
	        // An intent without TRACK_INDEX leaves the shown episode unchanged.
	        if (trackIndex != -1) {
	            showTrack(trackIndex);
	        }
    	}
    	
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
	    Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Jumps to the track the shared playlist marks as current. A long toast explains
                // when there is no playlist or no current index (-1).
                int message = -1;
                boolean showIntent = false;
                if (playlist != null) {
                    int envTrackIndex = playlist.getCurrentIndex();
                    if (envTrackIndex != -1) {
                        showTrack(envTrackIndex);
                    } else {
                        message = R.string.no_current_track;
                        showIntent = true;
                    }
                } else {
                    message = R.string.error_no_playlist;
                    showIntent = true;
                }
                if (showIntent) {
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
                handled = true;
	            break;
            case R.id.download:
                // Same as the download context entry: a direct call when bound, otherwise a
                // DOWNLOAD intent with AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                handled = true;
	            break;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                handled = true;
	            break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                handled = true;
	            break;
            case R.id.rewind:
                // Same steps as the rewind context entry: service seek, stored progress reset,
                // then the seek bar if this track is the service's.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                handled = true;
	            break;
            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                handled = true;
	            break;
            case R.id.preferences:
	            intent = new Intent(this, PodcastPreferences.class);
	            startActivity(intent);
	            handled = true;
                break;
            case R.id.share:
                // Share text is the title, optional parenthesised details, a space, then the uri.
                // For title "Ep 3", artist "A", album "B" and a readable date it becomes "Ep 3 (A,
                // B, <date>) <uri>"; with only an album it becomes "Ep 3 (B) <uri>".
                String text = "";
                // The activity title is shared when there is no playlist; otherwise it is replaced
                // by the built text.
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String trackTitle = trackItem.title;

                        String artist = trackItem.artist;
                        String album = trackItem.album;
                        String date = trackItem.date;

                        boolean showArtist = (artist != null && artist.length() > 0);
                        boolean showAlbum = (album != null && album.length() > 0);
                        boolean showDate = (date != null && date.length() > 0);

                        if (showArtist || showAlbum || showDate) {
                            trackTitle += " (";
                            if (showArtist) {
                                trackTitle += artist;
                                if (showAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (showDate) {
                                    // A date DateParser cannot read is left out of the details,
                                    // and the other parts remain.
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        // Formatted as an abbreviated date without time, following
                                        // the device's locale settings.
                                        trackTitle += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (showAlbum) {
                                trackTitle += album;
                                if (showDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (showDate) {
                                Date dt = DateParser.parse(date);
                                if (dt != null) {
                                    trackTitle += DateUtils.formatDateTime(this, dt.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            trackTitle += ")";
                        }

                        trackTitle += " ";
                        text = trackTitle + trackItem.uri;
                    }
                    title = text;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // listening_to is formatted with the title as its single argument.
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, title));
                startActivity(intent);

                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
	            break;
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected final void applyThemeColors(int backgroundColor, int accentColor) {
        // -1 leaves the background alone; any other value is stored and painted on the music
        // controls and the episode header.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.backgroundColor);
            }
        }

        // A -1 accent passed in here also triggers derivation from the toolbar theme.
        applyAccentColor(accentColor);
    }

    private void applyAccentColor(int newAccentColor) {
        // With -1, the colour comes from the text colour of a context themed with the toolbar
        // theme. If that attribute resolves to 0, the previous accentColor is kept and applied.
        if (newAccentColor == -1) {
            // Derive the accent color from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context textColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                newAccentColor = ThemeUtils.getTextColor(textColor);
                this.accentColor = newAccentColor;
            }
        } else {
            this.accentColor = newAccentColor;
        }

        // Views are found afresh on each call rather than through the cached fields, so tinting
        // works before those fields are filled.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this key back into trackIndex after recreation.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the shared playlist manager; an instance that already holds one
        // keeps it.
        if (playlist == null) {
            playlist = Podcast24888_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // If single track indicated load it
            int trackIndex;
            // A track already shown or restored from saved state wins over the launching intent's
            // TRACK_INDEX.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                Intent myIntent = getIntent();
                if (myIntent != null) {
                    // Otherwise take the track index from the intent
                    trackIndex = myIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Re-read on every start, so a change made in PodcastPreferences applies when the user
        // returns here.
        PlayMode newPlayMode = PodcastPreferences.getPlayMode(this);
        if (newPlayMode != playMode) {
            playMode = newPlayMode;
        }
        if (!audioBound && !bindPending) {
            // BIND_AUTO_CREATE creates the service if needed. The START intent carries PLAYER_TYPE
            // 2, like every play intent sent here.
            bindPending = true;
            Intent serviceIntent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                    null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // if audio cache tracking was not yet started, start it
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent cacheServiceIntent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // startService before binding keeps the cache service running after onStop unbinds it;
            // BIND_IMPORTANT raises its priority while bound.
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, audioCacheConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
	            audioCacheService.selectCache("audio_cache.dat");
	            audioCacheService.loadCache("Podcast24888_cache.dat");
            }
        }

        // Registration happens once per start; the null checks prevent a second registration of
        // the same receiver.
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            // The receiver acts on PROGRESS, CANCELLED and ERROR; the DOWNLOADED action is
            // registered but has no branch there.
            IntentFilter intentFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // ensure that seek bar is updated
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is requested before the binding is dropped, while audioCacheService may still be
        // non-null.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // The flags and reference are reset along with the unbind, so onStart binds again and
        // guarded calls see null in the meantime.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindPending = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clearing forces fresh findViewById lookups and ends the progressUpdater chain at its
        // seekBar check.
        statusText = null;
        seekBar = null;
    }

    /**
     * False while the cache service is unbound; otherwise true unless the uri is queued,
     * downloading, downloaded or playing, e.g. true for NONE or CANCELLED.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return !(status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING
                || status == CacheItem.CacheStatus.DOWNLOADED
                || status == CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Show the given track on current page.
     *
     * @param trackIndex index of the track in the playlist
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            // An index the playlist has no item for leaves the screen and trackIndex unchanged.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String desc = item.description;
                String datePlayed = "";
                // A readable publish date appears as a relative span at minute granularity with
                // abbreviated units and months. A string DateParser cannot read is shown as is.
                if (item.date != null && item.date.length() > 0) {
                    // Parse first the published date (String) to Date
                    Date publishedDate = DateParser.parse(item.date);
                    // Get current date
                    Date currentDate = new Date();
                    // Transform the Date object to Media date String
                    if (publishedDate != null) {
                        long dateMillisecondsSince1970 = publishedDate.getTime();
                        long millisSinceNow = currentDate.getTime();
                        datePlayed = DateUtils.getRelativeTimeSpanString(dateMillisecondsSince1970,
                                millisSinceNow, DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        datePlayed = item.date;
                    }
                }
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // x_of_y gets a 1-based position: index 0 in a 12-item list gives 1 and 12.
                    String playingTrackStatus = getString(R.string.x_of_y,
                            this.trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(playingTrackStatus);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (datePlayed != null && datePlayed.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(datePlayed);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (desc == null) {
                        desc = getString(R.string.no_description);
                    }
                    descriptionText.setText(desc);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    // Show artist heading and artist name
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
                    // Hide artist heading and artist name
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

                updateStatusFor(item.uri);
                // The download bar stays only while the cache reports DOWNLOADING; later PROGRESS
                // broadcasts show it again.
                CacheItem.CacheStatus cacheStatus = getCacheStatus(item.uri);
                if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // duration is passed to formatSeconds and multiplied by 1000 for the max, so 125
                // gives 125000. A duration of 0 or less leaves the previous max and total time in
                // place.
                if (item.duration > 0) {
                    String totalDuration = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(totalDuration);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Shows the stored resume point. If the service is playing this track,
                // syncWithService sets the live position through setupSeekBar.
                restoreProgress(item.uri);

                updateGotoItem();
                updateMenuItems();
                syncWithService();

                // The analytics category includes the screen name resolved from sourceId, and the
                // episode title is the label.
                String label = AppUtils.getActivityName(this, sourceId);
                Analytics.logEvent("Podcast (" + label + ")", "Show Track", title);
            }
        }
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Used for the cancel entries; QUEUED counts as well as DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isCurrentTrack(String uri) {
        // Empty uris never match, so broadcasts for an item without a uri, or received while
        // nothing is shown (getCurrentUri returns ""), are ignored.
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
    }

    private CacheItem.CacheStatus getCacheStatus(String uri) {
        // NONE while the cache service is unbound; resolveStatus treats NONE the same way.
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        }
        return status;
    }

    private void updateStatusFor(String uri) {
        // Does nothing while the cache service is unbound, leaving the previous text.
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            updateStatus(status);
        }
    }

    private void updateStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // Stopped and ready show an empty status line; every other status shows the label it
            // returns for this context.
            if (status == CacheItem.CacheStatus.STOPPED
                    || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }

    }

    /**
     * Free-text variant used for the buffering message, download progress, error messages and the
     * deleted notice.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Only a positive stored position is applied; 0 or no entry resets the seek bar to the start.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int lastPosition = audioCacheService.getProgress(uri);
            if (lastPosition > 0) {
                // Without a seek bar a positive position is not shown at all, while the other case
                // still writes 0:00 through resetProgress.
                if (getSeekBar() != null) {
                    seekBar.setProgress(lastPosition);
                    String positionText = TimeFormatter.format(lastPosition);
                    setCurrentTime(positionText);
                }
            } else {
                resetProgress();
            }
        }
    }

    private void setTotalTime(String audioDuration) {
        // Found once and kept; unlike statusText and seekBar, onStop does not clear it.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(audioDuration);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void playWithMode(PlayMode mode) {
        // Does nothing unless a playlist is shown and trackIndex is valid for it.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Start playback locally
            if (audioService != null) {
                // The service gets this screen's playlist, with autoplay on, before the PLAY
                // intent, so TRACK_INDEX indexes into it. If the service is unbound, only the
                // intent is sent.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Assets and local files play directly from the seek bar's position, which is also
                // saved as the resume point and passed as SEEK_TO.
                if (item.isAsset() || item.isLocalFile()) {
                    Intent playIntent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                            null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, position);
                    }

                    updateStatus(CacheItem.CacheStatus.PLAYING);
                    startAndBind(playIntent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (audioCacheService != null) {
                        // A remote item already in the cache plays from it, starting at the seek
                        // bar position.
                        if (audioCacheService.isCached(item.uri)) {
                            // Play audio from cache
                            Intent playIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.uri, position);

                            // Playing from cache is labelled PLAYING, unless the service is
                            // already streaming this very uri, in which case STREAMING is shown.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                            if (audioService != null
                                    && isCurrentTrack(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()) {
                                status = CacheItem.CacheStatus.STREAMING;
                            }
                            updateStatus(status);
                            startAndBind(playIntent);
                        } else {
                            // STREAM mode plays the remote uri without caching it first; the label
                            // becomes PLAYING instead if the service is already playing a local
                            // file of this uri.
                            if (mode == PlayMode.STREAM) {
                                Intent playIntent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                                audioCacheService.setProgress(item.uri, position);

                                CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                                if (audioService != null
                                        && isCurrentTrack(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingLocalFile()) {
                                    status = CacheItem.CacheStatus.PLAYING;
                                }
                                updateStatus(status);
                                startAndBind(playIntent);
                            } else if (canDownload(item.uri)) {
                                // Start new download if allowed
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        int position = getSeekPosition();
                                        audioCacheService.setProgress(item.uri, position);
                                        // A false return from startDownload is reported by toast,
                                        // and so is missing external storage.
                                        if (!audioCacheService.startDownload(uri, true)) {
                                            Toast toast = Toast.makeText(this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    } else {
                                        Toast toast = Toast.makeText(this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            }
                        }
                    } else {
                        // A remote item cannot be played while the cache service is unbound; the
                        // user gets a toast instead.
                        Toast toast = Toast.makeText(this,
                                R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        }
    }

    private void startAndBind(Intent playIntent) {
        // Starting the service first keeps it running beyond the binding. An unbound activity also
        // binds so audioConnection can sync the screen, while a bound one just refreshes the seek
        // bar.
        startService(playIntent);
        if (!audioBound) {
            bindPending = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private void syncWithService() {
        // Copies the service's current state onto buttons, blink, seek bar and status; the
        // STATE_CHANGED handler applies the same mapping to broadcast states.
        if (audioService != null) {
            updateControlButtons(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startBlink();
                // The cache status wins unless it is NONE: a DOWNLOADED file shows DOWNLOADED
                // while playing, and an unknown uri shows PLAYING.
                CacheItem.CacheStatus status = resolveStatus(getCurrentUri(),
                        CacheItem.CacheStatus.PLAYING);
                updateStatus(status);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                // stopBlink starts the flashing of the current time for the paused state.
                stopBlink();
                CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                updateStatus(status);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                // Stopped playback resets the position to 0:00, and startBlink halts the flashing
                // with the time left visible.
                resetProgress();
                startBlink();
                CacheItem.CacheStatus status = resolveStatus(getCurrentUri(),
                        CacheItem.CacheStatus.STOPPED);
                updateStatus(status);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                // Preparing shows the buffering message only for a remote item that is not cached.
                startBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote()) {
                        boolean cached = false;
                        if (audioCacheService != null) {
                            cached = audioCacheService.isCached(audioItem.uri);
                        }
                        if (!cached) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    private SeekBar getSeekBar() {
        // Found lazily, because onStop clears the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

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
     * True when the service holds this playlist, whatever track or state it is in.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's own current index with the shown one; updateGotoItem hides the goto
     * item when they match.
     */
    private boolean isCurrentTrackIndex() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Stricter than isServicePlayingPlaylist, since the service's trackIndex must also equal the
     * shown one. It does not require playback to be running.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex);
    }

    private void setupSeekBar() {
        // Always re-queried rather than cached, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playingList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean playingCurrentTrack = (playingList && audioService.trackIndex == trackIndex);
            // Live data is used only when the service has prepared this exact track; otherwise the
            // stored resume point from the cache is shown.
            if (audioService.isPrepared() && playingCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    String positionText = TimeFormatter.format(currentPosition);
                    setCurrentTime(positionText);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    String total = TimeFormatter.format(duration);
                    setTotalTime(total);
                } else {
                    setTotalTime("0:00");
                }
                // Start the progress tracking
                if (audioService.isPlaying()) {
                    // Starts the once-a-second updater, which stops by itself when playback stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int lastPosition = audioCacheService.getProgress(item.uri);
                    if (lastPosition > 0) {
                        seekBar.setProgress(lastPosition);
                        String positionText = TimeFormatter.format(lastPosition);
                        setCurrentTime(positionText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or an item, the bar goes to 0 but the time text is
                    // left as it was.
                    seekBar.setProgress(0);
                }
            }
            // A new listener replaces the previous one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser excludes programmatic setProgress calls. Drags while another track
                    // plays still move the shown time and the stored resume point, which
                    // playWithMode then starts from.
                    if (fromUser && audioService != null) {
                        // Only seek the service if it is playing this episode's track
                        boolean playingList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingCurrentTrack = playingList && audioService.trackIndex == trackIndex;
                        if (playingCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        String positionText = TimeFormatter.format(progress);
                        setCurrentTime(positionText);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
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

            // Show the play or pause button based on play state
            updateControlButtons(audioService.isPlaying() && playingCurrentTrack);
        }
    }

    private int getSeekPosition() {
        // 0 when the seek bar is missing, so playback then starts from the beginning.
        int position = 0;
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    private void updateControlButtons(boolean playing) {
        // Exactly one of play and pause is visible, and the whole buttons row also acts as
        // whichever button is visible.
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
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void pausePlayback() {
        // Does nothing when the service is on another track. The cache status is set to PAUSED
        // before the PAUSE intent is sent.
        if (audioService != null && playlist != null) {
            boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean playingCurrentTrack = playingList && audioService.trackIndex == trackIndex;
            if (playingCurrentTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
                }
                Intent pauseIntent = new Intent(
                        "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
                        null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    private String getCurrentUri() {
        // "" when nothing is shown. Callers compare the result with broadcast uris, and
        // isCurrentTrack rejects the empty case.
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    private void stopBlink() {
        // Starts the blink timer; the paused states call this.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void startBlink() {
        // Halts the blink timer and leaves the time visible, but only once setCurrentTime has
        // looked up currentTimeText.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void hideDownloadProgress() {
        // Found lazily and kept; the FileDownloaderReceiver shows the same bar again on progress.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void updateGotoItem() {
        // Shows goto-current-track only when the service holds this playlist and that playlist's
        // current index differs from the shown track. The menu is rebuilt only when the visibility
        // actually changed.
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean newVisible = playlist != null && audioService != null &&
                    trackIndex != -1;
            if (newVisible) {
                newVisible = isServicePlayingPlaylist();
            }
            if (newVisible) {
                newVisible = !isCurrentTrackIndex();
            }
            if (visible != newVisible) {
                gotoCurrentItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Matches download, cancel and delete to the cache state and rebuilds the menu only on change,
     * which runs onPrepareOptionsMenu again. Cancel here follows DOWNLOADING alone;
     * onPrepareOptionsMenu also counts QUEUED and applies cacheEnabled.
     */
    private void updateMenuItems() {
        // Just make sure correct menu items are visible based on status
        boolean update = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable means remote and not yet cached.
            boolean downloadable = item != null && item.isRemote() &&
                    !audioCacheService.isCached(uri);
            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean newVisible = downloadable && canDownload(uri);
                if (currentVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    update = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadable && isDownloading(uri);
                if (currentVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    update = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                // Delete needs a remote item that is already in the cache.
                boolean newVisible = item != null && item.isRemote() &&
                        audioCacheService.isCached(getCurrentUri());
                if (currentVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    update = true;
                }
            }
        } else {
            // With no cache service or no playlist, every cache action is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                update = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                update = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                update = true;
            }
        }
        if (update) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            // Goto-current-track is shown when the service holds this playlist and its current
            // index is set (not -1) and differs from the shown track, e.g. shown 2, current 5.
            if (playlist != null && audioService != null) {
                boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                int envTrackIndex = playlist.getCurrentIndex();
                boolean show = playingList && envTrackIndex != -1 &&
                        envTrackIndex != trackIndex;
                gotoCurrentItem.setVisible(show);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        boolean setVisible;
        // Visibility is recomputed on every menu preparation, so it follows the cache even when
        // updateMenuItems saw no change.
        if (cacheEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isRemote() &&
                    !audioCacheService.isCached(uri);
            if (downloadItem != null) {
                setVisible = downloadable && canDownload(uri);
                downloadItem.setVisible(setVisible);
            }
            if (cancelDownloadItem != null) {
                setVisible = downloadable && isQueuedOrDownloading(uri);
                cancelDownloadItem.setVisible(setVisible);
            }
            if (deleteItem != null) {
                setVisible = item != null && item.isRemote() && audioCacheService.isCached(getCurrentUri());
                deleteItem.setVisible(setVisible);
            }
        } else {
            if (downloadItem != null) {
                setVisible = false;
                downloadItem.setVisible(setVisible);
            }
            if (cancelDownloadItem != null) {
                setVisible = false;
                cancelDownloadItem.setVisible(setVisible);
            }
            if (deleteItem != null) {
                setVisible = false;
                deleteItem.setVisible(setVisible);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies AudioService playback broadcasts to the shown episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                // State changed
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int audioPlayerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                        0);
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // Update current status if the broadcasted state matches the current track
                boolean currentTrack = false;
                // A state applies here only if it came from player type 2 and the playlist's
                // current item is the shown one and equals the broadcast item; e.g. shown 3 while
                // the current index is 4 fails.
                if (audioPlayerType == 2 && playlist != null
                        && currentItem != null && playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    currentTrack = true;
                }

                if (currentTrack) {
                    // state must be an exact PlaybackState constant name; valueOf throws
                    // IllegalArgumentException for any other string and NullPointerException when
                    // it is missing.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(
                            state);
                    updateControlButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlink();
                        CacheItem.CacheStatus status = resolveStatus(getCurrentUri(),
                                CacheItem.CacheStatus.PLAYING);
                        updateStatus(status);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                        updateStatus(status);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        CacheItem.CacheStatus status = resolveStatus(getCurrentUri(),
                                CacheItem.CacheStatus.STOPPED);
                        updateStatus(status);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote()) {
                                boolean cached = false;
                                if (audioCacheService != null) {
                                    cached = audioCacheService.isCached(audioItem.uri);
                                }
                                if (!cached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Only a Playing state refreshes the goto item, because the service's current
                    // index may have moved away from the shown track.
                    if (AudioService.PlaybackState.valueOf(state)
                            == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // A state from any other player or track returns this screen to idle: position
                    // 0:00, play button showing and no blinking.
                    resetProgress();
                    updateControlButtons(false);
                    startBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Position updates are matched by uri, not index, and also stored as the resume
                // point.
                if (isCurrentTrack(file)) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String positionText = TimeFormatter.format(seekPosition);
                        setCurrentTime(positionText);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
	            // do nothing
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int audioIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                        -1);
                // Follows the service to its new track while it holds this playlist; an index with
                // no item, including the -1 default, is ignored by showTrack.
                if (isServicePlayingPlaylist() && audioIndex != trackIndex) {
                    showTrack(audioIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }

    }

    /**
     * Shows download progress, cancellation and errors for the shown episode's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // With a known size, the status shows "x of y" and the bar is updated, then
                    // hidden once progress reaches the total. An unknown size (0) gives only a
                    // bytes-so-far message and leaves the bar as it is.
                    if (totalBytes > 0) {
                        String status = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(status);

                        // Both byte counts go through toProgressUnits, so max and progress stay on
                        // one scale.
                        int progressValue = TimeFormatter.toProgressUnits(progressBytes);
                        int totalValue = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            ProgressBar progressBar = downloadProgress;
                            progressBar.setMax(totalValue);
                            progressBar.setProgress(progressValue);
                            progressBar.setVisibility(progressValue < totalValue ?
                                    View.VISIBLE : View.GONE);
                        }
                    } else {
                        String status = TimeFormatter.formatProgress(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(status);
                    }

                    // Menus are refreshed on every progress broadcast, so cancel appears as soon
                    // as the download runs.
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateStatus(CacheItem.CacheStatus.CANCELLED);
	                hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown through error_message; otherwise the
                    // generic ERROR label is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }

    }

    /**
     * Reacts to AudioCacheService broadcasts about the shown episode's uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast24888_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(
                    action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(
                    action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar is hidden, the menus
                // are refreshed and DOWNLOADED is shown and stored.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatus(CacheItem.CacheStatus.DOWNLOADED);

                    // Remember the playback position together with the new status
                    if (uri != null && audioCacheService != null && playlist != null) {
                        // -1 marks that the service is not on this track. Then only the DOWNLOADED status is
                        // stored and the saved position is left alone.
                        int seekPosition = -1;
                        if (isPlayingCurrentTrack()) {
                            seekPosition = audioService.getPosition();
                        }
                        if (seekPosition != -1) {
                            audioCacheService.setProgressWithStatus(uri, seekPosition,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The deleted notice stays for 4500 ms. The status is then restored from the
                    // service (PLAYING or PAUSED) or from the cache.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Restore proper status message
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        updateStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    updateStatus(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast toast = Toast.makeText(Podcast24888_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // A cancelled download shows CANCELLED and brings back the download entries
                    // through the menu refresh.
                    updateStatus(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(
                    action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
                    String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusString != null) {
                        // statusString must be an exact CacheStatus constant name, since valueOf
                        // throws IllegalArgumentException otherwise.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        updateStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }

    }

    /**
     * A plain click on play uses the preferred playMode, like the play context entry.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playWithMode(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24888");
        }
    }

    /**
     * A plain click on pause; pausePlayback ignores it unless the service is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * A cache status other than NONE takes precedence: playing a DOWNLOADED file shows DOWNLOADED,
     * while an unknown uri (NONE), or an unbound cache service, gives defaultStatus.
     */
    private CacheItem.CacheStatus resolveStatus(String uri, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        }
        if (status == CacheItem.CacheStatus.NONE) {
            status = defaultStatus;
        }
        return status;
    }

}
