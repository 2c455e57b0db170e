/*
 * Shows one podcast episode with its title, date, description, playback position and cache status,
 * and lets the user play, pause, stop, rewind, download, cancel, delete or share it. In onStart it
 * binds AudioService for playback and AudioCacheService for downloads, saved positions and per-URL
 * cache status, and registers three local broadcast receivers; onStop undoes all of that. The
 * shown episode is the item at trackIndex in a Playlist taken from Podcast25016_PlaylistManager or
 * adopted from the service. loadTrack fills the views from that item and then syncWithService lays
 * live playback state over them. Every later broadcast, menu action and click is checked against
 * trackIndex and the service's playlist to decide whether it concerns this screen.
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
 * The service connections, the local broadcast receivers and the menu callbacks are all delivered
 * on the main thread, so they share the fields below without any locking.
 */
public class Podcast25016_Episode extends AndromoActivity {

    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_STREAM = 14;
    private static final int MENU_PLAY_DEFAULT = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * Static, so this one flag governs every instance; when it is false the context menu offers no
     * download entries and onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean allowDownloads = true;
    /**
     * A single gate shared by all instances, queried by shouldShowAds.
     */
    private static AndromoActivity.AdGate accessChecker = new AndromoActivity.AdGate();
    
    /**
     * Null until it is taken from Podcast25016_PlaylistManager or adopted from the bound
     * AudioService. When the service already holds an equal playlist, this field is swapped for
     * the service's own instance, so getCurrentIndex then follows the service.
     */
    private Playlist playlist;

    private FileDownloaderReceiver fileDownloaderReceiver;
    
	//play
	private ImageButton playButton;
	//pause
	private ImageButton pauseButton;
	//both play and pause
	private View buttonsView;
	
	/**
	 * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex; loadTrack passes it
	 * to getActivityName to label its analytics event.
	 */
	int storedId = -1;

    private int accentColor;
    /**
     * Index into playlist of the shown episode, or -1 when none is shown. It is saved under
     * "Track" and compared with the service's trackIndex to decide whether live playback belongs
     * to this screen.
     */
    private int        trackIndex      = -1;
    /**
     * Tint for the control icons and time texts; applyThemeColor replaces it either with the
     * toolbar theme's text color or with an explicit color.
     */
    private int        themeColor      = 0xDFFFFFFF;
    /**
     * The visibility the next blink tick will apply; every tick flips it.
     */
    private boolean    blinkVisible;
    private TextView   statusText;
    private TextView   currentTimeText;
    private TextView   totalTimeText;
    private SeekBar    seekBar;
    private ProgressBar downloadProgress;
    /**
     * Each tick shows or hides the current-time text and then flips blinkVisible, so the time
     * flashes while the timer runs. Until setCurrentTime has looked the view up, the ticks do
     * nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * A default that onStart replaces from the preferences. In playTrack, STREAM plays an uncached
     * remote item at once, while any other mode starts a download instead.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    private AudioService audioService;
    private boolean      audioServiceBound;
    /**
     * Set as soon as bindService is issued, so a second onStart before the connection callback
     * does not bind again; onStop clears it together with audioServiceBound.
     */
    private boolean      audioBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;

    private LocalBroadcastManager broadcastManager;
    private boolean              cacheServiceBound;
    /**
     * Plays the same role for the cache service as audioBindRequested does for the audio service.
     */
    private boolean              cacheBindRequested;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Created without a Looper while the activity is being constructed, so it posts to the main
     * thread; the delayed status refresh after a deletion runs through it.
     */
    private final Handler uiHandler = new Handler();

    // MenuItem references for dynamic visibility control
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
	/**
	 * When true, the share item is pinned to the action bar with its icon; when false, it is
	 * removed from the menu.
	 */
	private boolean showShareOption = true;

    /**
     * Receives the AudioService once the bind from onStart or startAudioService completes, then
     * reconciles this screen's playlist with the service's, so the two either share one playlist
     * instance or the service is handed this one.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() can return null; in that case the callback returns early and
            // audioServiceBound stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            // Now that the service is known, the seek bar and the play/pause buttons are redrawn
            // from its position before the playlist is reconciled.
            refreshPlaybackUi();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service holds an equal playlist, this screen takes the service's
                    // instance, so its current index and playback state are read live from then
                    // on.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // The service is idle, so hand it this playlist
                        audioService.setPlaylist(playlist);
                        // Player type 2 marks playback as coming from this podcast player.
                        // AudioServiceReceiver ignores STATE_CHANGED broadcasts of any other type,
                        // and the adoption branch below requires this type.
                        audioService.playerType = 2;
                    }
                } else {
                    // A service with no playlist, or an empty one, is simply given this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilding the options menu lets onPrepareOptionsMenu recompute the "go to
                // current track" item against the newly linked playlist.
                supportInvalidateOptionsMenu();
                // When the service is paused on the very item this screen shows, the blink is
                // stopped, so a paused track keeps a steady time display.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
                return;
            }
            // No playlist yet: adopt the service's podcast playlist if it belongs to this activity
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist of its own, the screen adopts the service's playlist only if it is
            // non-empty, belongs to the podcast player, and names this activity's class or
            // contains the playlist's ownerName.
            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                String className = Podcast25016_Episode.this.getClass().getName();
                if (className.equals(servicePlaylist.activityClassName)
                        || className.contains(servicePlaylist.ownerName)) {
                    playlist = servicePlaylist;
                    // Shows whichever item the service is currently on.
                    loadTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing audioService makes every later service check take its idle path until a new
            // connection arrives.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Receives the AudioCacheService and, once it is available, refreshes the status, saved
     * position and download items for the shown track.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // The bound flag is set even when the reference resolves to null, so onStop still
            // unbinds.
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache file first and then merges this podcast's own cache
                // file into it; onStart repeats the same two calls on an existing binding.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast25016_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // The saved position is restored only when the service is not on this
                        // track of this playlist; when it is, refreshPlaybackUi shows the live
                        // position instead.
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist())
                                || audioService.trackIndex != trackIndex) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString (R.string.Podcast25016_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ad display is decided by the shared AdGate for the key "none".
        return accessChecker.isAllowed (this, "none");
    }

    @Override
    protected final void applyThemeColors (final int aAccent, final int aText) {
        // An accent of -1 leaves the accent color and the header and control backgrounds
        // unchanged; only the text color is applied.
        if (aAccent != -1) {
            accentColor = aAccent;

			LinearLayout musicControls = (LinearLayout) findViewById (R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor (accentColor);
			LinearLayout episodeHeader = (LinearLayout) findViewById (R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor (accentColor);
        }
        // Passing -1 here makes applyThemeColor derive the text color from the toolbar theme.
        applyThemeColor (aText);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    protected final void setContentLayout() {
        setContentView (R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Places a banner ad into the content ad container after the base class has loaded its own
        // ads.
        AdLoader.loadBanner(this, (LinearLayout) findViewById (R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {  
        this.finish();  
        super.onBackPressed();  
    } 
	
	/**
	 * Handles entries added in onCreateContextMenu. Most cases return true straight away; the two
	 * play cases and download-and-play break out of the switch instead, so only those three reach
	 * the Play analytics event at the end.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        PendingIntent playPendingIntent;

        switch (item.getItemId()) {
            case MENU_PLAY_STREAM:
                playTrack(PlayMode.STREAM);
                break;
                
            // Plays with the mode read from the preferences, unlike MENU_PLAY_STREAM, which always
            // streams.
            case MENU_PLAY_DEFAULT:
                playTrack(playbackMode);
                break;
                
            case MENU_DOWNLOAD:
                // With the cache service bound, the download is started directly; otherwise an
                // intent carrying the URL with autoplay off starts the service to do it.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentTrackUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
                
            case MENU_DOWNLOAD_AND_PLAY:
                // Without a playlist or a valid item the entry is consumed and nothing is
                // downloaded.
                if (playlist == null) return true;
                
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem == null) return true;
                
                // A fresh request code keeps this PendingIntent distinct from earlier ones,
                // because Android reuses a PendingIntent whose request code and intent match an
                // existing one.
                int requestCode = RequestCodes.next();
                playPendingIntent = Podcast25016.createPlayPendingIntent(
                    this, playlist, trackIndex, currentItem.title, requestCode);
                
                String url = getCurrentTrackUrl();
                if (audioCacheService != null) {
                    // Both paths pass the play PendingIntent with autoplay turned on; the intent
                    // path carries it in the AUTOPLAY_INTENT extra.
                    audioCacheService.startDownloadWithAutoplay(url, false, true, playPendingIntent);
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(intent);
                }
                break;
                
            case MENU_PAUSE:
                // Pause acts only when the service is on this playlist and this track, so it never
                // pauses another episode.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
                
            case MENU_STOP:
                // Stop is sent as a service intent whenever the service holds this playlist, even
                // if it is on another track of it.
                if (isServicePlayingPlaylist()) {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
                
            case MENU_REWIND:
                // Rewind seeks the service to 0 and clears the saved position of the playlist's
                // current item. The seek bar is reset only when the service is on the track shown
                // here.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                 }
                return true;
                
            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentTrackUrl());
                }
                return true;
                
            case MENU_DELETE_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentTrackUrl());
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                    startService(intent);
                }
                return true;
                
            default:
                // Ids not handled here are passed on to the base class.
                return super.onContextItemSelected(item);
        }
        
        // Reached only by the cases that break out of the switch.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast25016");
        return true;
    }

    @Override
    public void onCreate (final Bundle icicle) {
        super.onCreate (icicle);

        broadcastManager = LocalBroadcastManager.getInstance (this);

        setActivityTitle (R.string.Podcast25016_activity_title);

        // The controls placeholder is a ViewStub that is inflated here with the episode controls
        // layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking an
            // id from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);

            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
			playButton = (ImageButton) findViewById (R.id.play);
		}
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for a context menu makes a long press open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
                
        if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

	    if (buttonsView == null) {
			buttonsView = findViewById (R.id.buttons);
		}
        if (buttonsView != null) {
            registerForContextMenu (buttonsView);
        }
		
		// Resolved only once, since the field starts at -1 and is not reset.
		if (storedId == -1)
			storedId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast25016");

        // Restores the index saved by onSaveInstanceState under "Track"; onStart loads that track
        // when a playlist is available.
        if (icicle != null) {
            trackIndex  = icicle.getInt ("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    loadTrack(trackIndex);
                }
            }
        }
        // With a playlist but no restored index, the screen reloads the manager's current playlist
        // and shows the launch intent's TRACK_INDEX, which defaults to -1.
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent launchIntent = getIntent();
                if (launchIntent != null) {
                    int requestedIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast25016_PlaylistManager.getCurrentPlaylist();
                    loadTrack(requestedIndex);
                }
            }
        }
        AdLoader.loadBanner(this, (LinearLayout) findViewById (R.id.contentAdLayout));
        // While this screen is in front, the hardware volume keys change the music stream.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);
        // Derives the icon and text tint from the toolbar theme.
        applyThemeColor (-1);
    }

    /**
     * Builds the long-press menu from the cache status and the playback state. Items that are
     * cached, missing or not downloadable get playback entries; other items get download and
     * stream entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (menu == null) return;
        menu.setHeaderTitle (R.string.audio_context_menu_title);

        // Without the cache service or a playlist, the menu shows only its title.
        if (audioCacheService == null || playlist == null) return;
        AudioItem currentItem = playlist.getItem(trackIndex);
        
        // Covers items with no entry, items that cannot be downloaded, and items whose file is
        // already cached locally.
        if (currentItem == null || !currentItem.isDownloadable() || audioCacheService.hasLocalFile(getCurrentTrackUrl())) {
            if (audioService == null) {
                // With no service bound, isPlayingThisTrack is false, so the condition
                // short-circuits before audioService is used and Play is always offered.
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, MENU_PLAY_DEFAULT, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, MENU_PLAY_DEFAULT, R.string.audio_context_menu_play);
                }
                 
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                
                // Stop is offered while this track is either playing or paused in the service.
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only when the bar is past 0, since there is nothing to rewind at the
            // start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            
            if (audioCacheService.hasLocalFile(getCurrentTrackUrl())) {
                addMenuItemIfMissing(menu, MENU_DELETE_DOWNLOAD, R.string.audio_context_menu_delete);
            }
        } else {
            // Both download entries need the global flag and a cache status that canDownload
            // accepts.
            if (allowDownloads && canDownload(getCurrentTrackUrl())) {
                addMenuItemIfMissing(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            
            // Cancel is offered while the URL is queued or downloading.
            if (isQueuedOrDownloading(getCurrentTrackUrl())) {
                addMenuItemIfMissing(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            
            CacheItem.CacheStatus status = getCacheState(getCurrentTrackUrl());
            // Streaming is offered only when the status is none of these five; for example NONE,
            // CANCELLED or ERROR allow it.
            boolean canStream = status != CacheItem.CacheStatus.STREAMING && 
                              status != CacheItem.CacheStatus.DOWNLOADING && 
                              status != CacheItem.CacheStatus.DOWNLOADED && 
                              status != CacheItem.CacheStatus.PLAYING && 
                              status != CacheItem.CacheStatus.PAUSED;
                              
            if (canStream) {
                addMenuItemIfMissing(menu, MENU_PLAY_STREAM, R.string.audio_context_menu_stream);
            }
            
            // isPlayingThisTrack is checked first and requires a bound service, so audioService is
            // never null when it is called.
            if (isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
            
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            
            if (audioCacheService.hasLocalFile(getCurrentTrackUrl())) {
                addMenuItemIfMissing(menu, MENU_DELETE_DOWNLOAD, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Every inflation re-fetches the four item references, so after supportInvalidateOptionsMenu
     * they point at the newly built items.
     */
    @Override
    public boolean onCreateOptionsMenu (final Menu aMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, aMenu);

		// Save references to menu items for dynamic visibility control
		gotoCurrentItem = aMenu.findItem(R.id.goto_current_track);
		downloadItem = aMenu.findItem(R.id.download);
		cancelDownloadItem = aMenu.findItem(R.id.cancel_download);
		deleteItem = aMenu.findItem(R.id.delete);

		if (showShareOption) {
			MenuItem shareMenuItem = aMenu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			aMenu.removeItem(R.id.share);
		}

		// Hands the inflated menu to the base class's createOptionsMenu and returns its result.
		return super.createOptionsMenu (inflater, aMenu);
    }
	
    @Override
    public void onDestroy() {
        // Stopping the blink timer keeps its ticks from reaching the views after the activity is
        // torn down.
        stopBlink();
        super.onDestroy();
    }

    @Override
    public void onNewIntent (final Intent aIntent) {
        if (aIntent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // extras.
            setIntent (aIntent);
            
            // The manager's current playlist replaces this screen's playlist only when the manager
            // has one.
            Playlist newPlaylist = Podcast25016_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

			// Without a TRACK_INDEX extra the shown track stays as it is.
			int newTrackIndex = aIntent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
        }
    }

    /**
     * Handles the options menu. Most items act and return at once; share only builds its intent
     * and breaks, so it is started by the startActivity call after the switch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        Intent intent;

        switch (aItem.getItemId()) {
			case R.id.cancel_download: {
					if (audioCacheService != null) {
						audioCacheService.cancelDownload(getCurrentTrackUrl());
					}
					return true;
				}

			case R.id.download: {
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentTrackUrl(), false);
					} else {
						intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
						startService(intent);
					}
					return true;
				}

			case R.id.delete: {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(getCurrentTrackUrl());
					} else {
						intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
						startService(intent);
					}
					return true;
				}

			// Works the same way as the context menu's rewind.
			case R.id.rewind: {
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    
                    // Reset the saved position to 0
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case R.id.stop: {
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

			case R.id.preferences: {
					intent = new Intent(this, PodcastPreferences.class);
					startActivity(intent);
					return true;
				}

			// Builds "listening to" text from the item's title, a bracketed list of its non-empty
			// details, and its URI.
			case R.id.share: {
					// compose a message with the track details and its address
					String msgText = "";
					String listening_to = getTitle().toString();
					String trackTitle;
					String trackAuthor;
					String trackArtist;
					String trackDate;

					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(trackIndex);
						if (playlistItem != null) {

							trackTitle = playlistItem.title;
							trackAuthor = playlistItem.artist;
							trackArtist = playlistItem.artist;
							trackDate = playlistItem.date;

							// A detail counts only when it is non-null and has at least one
							// character.
							boolean hasAuthor = trackAuthor != null && trackAuthor.length() > 0;
							boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
							boolean hasDate = trackDate != null && trackDate.length() > 0;

							// The bracketed suffix is added only if at least one detail exists. A
							// date that fails to parse adds nothing, but the brackets remain.
							if (hasAuthor || hasArtist || hasDate) {
								trackTitle += " (";
								if (hasAuthor) {
									trackTitle += trackAuthor;
									if (hasArtist) {
										trackTitle += ", " + trackArtist;
									}
									if (hasDate) {
										Date parsedDate = DateParser.parse(trackDate);
										if (parsedDate != null) {
											trackTitle += ", " + DateUtils.formatDateTime(
													this,
													parsedDate.getTime(),
													DateUtils.FORMAT_ABBREV_ALL |
															DateUtils.FORMAT_SHOW_DATE
											);
										}
									}
								} else if (hasArtist) {
									trackTitle += trackArtist;
									if (hasDate) {
										Date parsedDate = DateParser.parse(trackDate);
										if (parsedDate != null) {
											trackTitle += ", " + DateUtils.formatDateTime(
													this,
													parsedDate.getTime(),
													DateUtils.FORMAT_ABBREV_ALL |
															DateUtils.FORMAT_SHOW_DATE
											);
										}
									}
								}
								// A date alone is appended straight after the bracket, with no
								// leading comma.
								if (hasDate && !hasAuthor && !hasArtist) {
									// add the date if it can be parsed
									Date parsedDate = DateParser.parse(trackDate);
									if (parsedDate != null) {
										trackTitle += DateUtils.formatDateTime(
												this,
												parsedDate.getTime(),
												DateUtils.FORMAT_ABBREV_ALL |
														DateUtils.FORMAT_SHOW_DATE
										);
									}
								}
								trackTitle += ")";
							}
							// With no details, the message is the title, one space and the URI;
							// for a title "Grace" it is "Grace " followed by the URI.
							msgText = trackTitle + " ";
							msgText += playlistItem.uri;
						}
						// If the playlist has no item at trackIndex, this sets an empty string;
						// without a playlist, listening_to keeps the activity title.
						listening_to = msgText;
					}

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					// The text is placed into the listening_to string resource and sent as plain
					// text by the chooser-less ACTION_SEND.
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listening_to));
					break;
				}

			case R.id.goto_current_track: {
                if (playlist != null) {
                    // The playlist's current index follows the service once its instance has been
                    // adopted; -1 means nothing is current.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                         loadTrack(currentTrackIndex);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            default:
                return super.onOptionsItemSelected(aItem);
        }
        startActivity (intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs after every menu rebuild and sets the final visibility of the track and download items
     * from the service and cache state.
     */
    @Override
    public boolean onPrepareOptionsMenu (final Menu aMenu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				// Check if the service is playing the same playlist
				boolean isServicePlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());

				// Only show "Current Track" if the service is playing the same playlist
				// as the activity AND the current index represented by the playlist are
				// not the same as the index represented by this tracklist item.
				int currentTrackIndex = playlist.getCurrentIndex();
				// For example, with the service on index 4 of this playlist while this screen
				// shows index 2, the item is visible; at index 4 it is hidden.
				gotoCurrentItem.setVisible(isServicePlaylistSame && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		// Download items appear only when downloads are allowed, the cache service is bound and a
		// playlist exists; otherwise all three are hidden.
		if (allowDownloads && audioCacheService != null && playlist != null) {
                String url = getCurrentTrackUrl();
                AudioItem item = playlist.getItem(trackIndex);
                // An item counts as downloadable here only while its file is not already cached.
                boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(url);

                if (downloadItem != null) {
                    downloadItem.setVisible(isDownloadable && canDownload(url));
                }
                if (cancelDownloadItem != null) {
                    // Cancel is shown while the download is queued or running.
                    cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
                }
                if (deleteItem != null) {
                    // Delete needs a downloadable item whose file is cached locally.
                    deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentTrackUrl()));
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

        return super.onPrepareOptionsMenu (aMenu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
	
    @Override
    public void onSaveInstanceState (final Bundle aState) {
        super.onSaveInstanceState (aState);
        // Saves trackIndex under "Track", the key onCreate reads back.
        aState.putInt ("Track", trackIndex);
    }

    /**
     * Resolves the playlist and the shown track, reads the play mode, binds both services and
     * registers the receivers; onStop reverses each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Keeps an existing playlist, such as one adopted from the service, and fetches one from
        // the manager only when there is none.
        if (playlist == null) {
            playlist = Podcast25016_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
			// A retained or restored index wins over the launch intent's TRACK_INDEX.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent startIntent = getIntent();
				if (startIntent != null) {
					int requestedIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
					if (requestedIndex != -1) {
						loadTrack(requestedIndex);
					}
				}
			}
		}

        playbackMode = PodcastPreferences.getPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the audio service if needed; PLAYER_TYPE 2 tags
        // the request as coming from the podcast player.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started and then bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while this activity is bound.
            startService(startIntent);
            bindService(startIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast25016_cache.dat");
        }

        // LocalBroadcastManager delivers only broadcasts sent within this process. Each receiver
        // is registered only while its field is null, and onStop unregisters it and nulls the
        // field, so it is never registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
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
            IntentFilter filter = new IntentFilter ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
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

        // Redraws the seek bar and buttons from whatever service state is already known.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved while audioCacheService is still set, before the unbind below clears
        // it.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioServiceBound) {
            // Each unbind is guarded by its bound flag, because unbinding a connection that is not
            // bound throws.
            unbindService(audioServiceConnection);
            audioServiceBound  = false;
            audioBindRequested = false;
            audioService       = null;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound  = false;
            cacheBindRequested = false;
            audioCacheService  = null;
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

        // Dropping these view references makes the later lookups call findViewById again.
        statusText  = null;
        seekBar           = null;
    }

    /**
     * Reacts to AudioService broadcasts by updating the buttons, blink, seek bar and status line,
     * but only for this player type and this screen's track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int    type      = intent.getIntExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem state     = (AudioItem) intent.getParcelableExtra ("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // A broadcast from another player type, with no item, or for an item other than
                // the one shown makes the screen look idle: position 0, Play button, blinking
                // time.
                if (type != 2 || playlist == null || state == null ||
                    playlist.getCurrentIndex() != trackIndex || !state.isSameAs (playlist.getCurrentItem())) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                    return;
                }

                // valueOf throws if the STATE extra is not the name of a PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                CacheItem.CacheStatus status;

                // Playing shows the cache's own status when it has one and PLAYING otherwise;
                // Stopped does the same with STOPPED.
                if (playbackState == AudioService.PlaybackState.Playing) {
                    refreshPlaybackUi();
                    startBlink();
                    status = resolveCacheState(getCurrentTrackUrl(), CacheItem.CacheStatus.PLAYING);
                } else if (playbackState == AudioService.PlaybackState.Paused) {
                    stopBlink();
                    status = CacheItem.CacheStatus.PAUSED;
                } else if (playbackState == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    startBlink();
                    status = resolveCacheState(getCurrentTrackUrl(), CacheItem.CacheStatus.STOPPED);
                } else {
                    // Preparing shows "buffering" only for a remote item that is not cached
                    // locally, and returns without calling showCacheStatus; any other state also
                    // returns.
                    if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlink();

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isDownloadable() && 
                                (audioCacheService == null || !audioCacheService.hasLocalFile(currentItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    return;
                }

                showCacheStatus(status);

                // Only once playback has really started is the "go to current track" item
                // re-evaluated.
                if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                    updateGotoCurrentItem();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Position broadcasts are applied only when their FILE extra matches the shown
                // item's URL.
                if (isCurrentTrack(file)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    if (audioCacheService != null) {
                        // Each position is also saved, so reopening the episode restores the bar
                        // to the last place heard.
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text changes have no effect on this screen.
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // A TRACK_CHANGED broadcast for a different index switches this screen to that
                // track, when the service plays this playlist.
                int newIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // When the service moves to another index of this playlist, the screen follows it
                // to that track.
                if (isServicePlayingPlaylist() && newIndex != trackIndex) {
                    loadTrack(newIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // An error is shown only while the service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Starts playback with the preferred mode and logs a Play event; the same instance is also put
     * on buttonsView while the track is not playing.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick (final View aView) {
            playTrack (playbackMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast25016");
        }
    }
	
    /**
     * Pauses only when the service is on this track, through pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick (final View aView) {
            pausePlayback();
        }
    }
	
	
    /**
     * Held as fields so updatePlayPauseButtons can swap these same two instances onto buttonsView.
     */
    private final PlayClickListener  playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Reacts to cache service broadcasts about the shown track's URL by updating the status line,
     * the download progress bar and the download menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A LOADED broadcast concerns this screen only when the loaded file is the shared
            // cache or this podcast's cache.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (file != null && (file.equals("audio_cache.dat") || 
                    file.equals("Podcast25016_cache.dat"))) {
                    updateDownloadMenuItems();
                }
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentTrackUrl())) {
                    updateDownloadMenuItems();
                }
                return;
            }

            // A finished download and an item already in the cache are handled the same way: the
            // progress bar is hidden and DOWNLOADED is shown and stored.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentTrackUrl())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                    // Store the downloaded state, with the playback position when one is known
                    if (audioCacheService != null && playlist != null) {
                        // A value of -1 stands for "no live position", in which case only the
                        // status is stored.
                        int currentPos = -1;
                        // The live position counts only when the service is on this track.
                        if (isPlayingThisTrack()) {
                            currentPos = audioService.getPosition();
                        }
                        if (currentPos != -1) {
                            audioCacheService.setProgressWithStatus(url, currentPos, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
                return;
            }

            // Shows a "deleted" message, then after 4500 ms replaces it with the current playback
            // or cache status and refreshes the menu items.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentTrackUrl())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed status prefers the service's playing or paused state
                                // over the cache's recorded status.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentTrackUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentTrackUrl()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast25016_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentTrackUrl())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentTrackUrl())) {
                    String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A non-empty error message from the broadcast is shown verbatim inside
                    // error_message; otherwise the generic ERROR label is shown.
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenuItems();
                }
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentTrackUrl())) {
                    String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws if the STATUS extra does not name a CacheStatus constant.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        showCacheStatus(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Tracks the shown track's download from the file downloader: progress text and bar,
     * cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentTrackUrl())) {
                    long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long total    = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // With a known total, the status reads as "x of y" and the progress bar is
                    // scaled through toProgressUnits; with a total of 0, only the received amount
                    // is shown.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressValue = TimeFormatter.toProgressUnits(progress);
                        int totalValue    = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalValue);
                            downloadProgress.setProgress(progressValue);
							// The bar stays visible while progress is below the total and is
							// hidden once the two converted values are equal.
							downloadProgress.setVisibility((progressValue < totalValue) ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
				return;
			}

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentTrackUrl())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
				return;
			}

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentTrackUrl())) {
                    String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                       showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Prefers the cache's recorded status and uses the fallback only when that status is NONE or
     * the cache service is unbound. For example, with a cached status of DOWNLOADED and a fallback
     * of PLAYING, DOWNLOADED is shown.
     */
    private CacheItem.CacheStatus resolveCacheState(String url, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getStatus(url) : CacheItem.CacheStatus.NONE;
         return (cacheStatus != CacheItem.CacheStatus.NONE) ? cacheStatus : fallback;
    }

    /**
     * Sets themeColor and tints the control icons and the time, status, track and date texts with
     * it.
     */
    private void applyThemeColor (final int aTextColor) {
        if (aTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute (this, R.attr.toolbar_theme);
            // A resolved attribute of 0 means no toolbar theme was found, so themeColor keeps its
            // current value.
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getTextColor (ThemeUtils.getThemedContext (this, toolbarTheme));
            }
        } else {
            themeColor = aTextColor;
        }
        // SRC_IN replaces the icon's colors with themeColor while keeping its shape from the
        // icon's alpha.
        if ((ImageView) findViewById (R.id.play) != null) {
			((ImageView) findViewById (R.id.play)).setColorFilter (themeColor,
            PorterDuff.Mode.SRC_IN);
		}
        if ((ImageView) findViewById (R.id.pause) != null) {
			((ImageView) findViewById (R.id.pause)).setColorFilter (themeColor,
            PorterDuff.Mode.SRC_IN);
		}
        if ((TextView) findViewById (R.id.time_current) != null) {
			((TextView) findViewById (R.id.time_current)).setTextColor (themeColor);
		}
        if ((TextView) findViewById (R.id.status_text) != null) {
			((TextView) findViewById (R.id.status_text)).setTextColor (themeColor);
		}
        if ((TextView) findViewById (R.id.time_total) != null) {
			((TextView) findViewById (R.id.time_total)).setTextColor (themeColor);
		}
        if ((TextView) findViewById (R.id.track_text) != null) {
			((TextView) findViewById (R.id.track_text)).setTextColor (themeColor);
		}
        if ((TextView) findViewById (R.id.date_text) != null) {
			((TextView) findViewById (R.id.date_text)).setTextColor (themeColor);
		}
    }

    /**
     * Shows the playlist item at aIndex: it fills title, track number, date and description, shows
     * the cache status and saved position, refreshes the menus and then applies live service
     * state. An index with no item leaves everything unchanged.
     */
    private void loadTrack (int aIndex) {
		if (playlist == null)
			return;
		
        AudioItem item = playlist.getItem(aIndex);
        if (item == null) {
			return;
		}

        // trackIndex changes only after the item has been found.
        trackIndex  = aIndex;
        final String title       = item.title;
        final String description = item.description;

        String dateText = "";
        if (item.date != null && item.date.length() > 0) {
            Date parsed = DateParser.parse(item.date);
            Date now    = new Date();
            // A parseable date is shown relative to now at minute resolution with abbreviated
            // units; an unparseable one is shown as the raw string.
            dateText = (parsed != null) ? DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString()
                                        : item.date;
        }

        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText  != null) {
            titleText.setText(title);
        }
        TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The position is shown 1-based; index 0 of a 12-item playlist gives the arguments 1
			// and 12.
			String trackString = getString(R.string.x_of_y, trackIndex+1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null)
				trackText.setVisibility(View.GONE);
		}

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateTextView != null)
				dateTextView.setVisibility(View.GONE);
		}

        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows the no_description string instead.
            descriptionText.setText(description == null ? getString(R.string.no_description) : description);
        }
        
        // Artist information
        String artist = "";
        
        TextView artistHeader = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText   = (TextView)findViewById(R.id.artist_text);

        if (artist.length() > 0) {
			if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
        } else {
			if (artistHeader != null) artistHeader.setVisibility(View.GONE);
			if (artistLine != null) artistLine.setVisibility(View.GONE);
			if (artistText != null) artistText.setVisibility(View.GONE);
        }
        refreshCacheStatus(item.uri);
        // The download progress bar stays visible only while this item is downloading.
        if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        int duration = item.duration;
        // The item's duration is in seconds and the bar is scaled by 1000 to match the millisecond
        // positions, so 90 seconds gives a maximum of 90000. A duration of 0 or less leaves the
        // total time and the maximum unchanged.
        if (duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds (duration));
            if (getSeekBar() != null) {
                seekBar.setMax (duration * 1000); }
        }
        // The saved position is applied first, so syncWithService, which runs last, can replace it
        // with the live state.
        restoreProgress(item.uri);
        updateGotoCurrentItem();
        updateDownloadMenuItems();
        syncWithService();
		
        // Log the shown track
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, storedId) + ")", "Show Track", title);
    }

    /**
     * Returns false without a cache service; otherwise it blocks a new download while the URL is
     * queued, downloading, downloaded or playing, so NONE, CANCELLED and ERROR all allow one.
     */
    private boolean canDownload(String url) {
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        return status != CacheItem.CacheStatus.QUEUED && 
               status != CacheItem.CacheStatus.DOWNLOADING && 
               status != CacheItem.CacheStatus.DOWNLOADED && 
               status != CacheItem.CacheStatus.PLAYING;
    }

    private boolean isDownloading(String url) {
        return audioCacheService != null && 
               audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Treats queued and running downloads alike, for the cancel entries.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * A null or zero-length URL never matches the shown track.
     */
    private boolean isCurrentTrack (String url) {
        return url != null && url.length() > 0 && url.equals (getCurrentTrackUrl());
    }

    private CacheItem.CacheStatus getCacheState(String url) {
        return audioCacheService != null ? audioCacheService.getStatus(url) : CacheItem.CacheStatus.NONE;
    }

    /**
     * The status view is looked up again after onStop has cleared it. STOPPED and READY blank the
     * line; every other status shows its label.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusText    == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || 
                status == CacheItem.CacheStatus.READY) {

               statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String text) {
        if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

    /**
     * Without a cache service the status line is left as it is.
     */
    private void refreshCacheStatus(String url) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(url));
        }
    }

    /**
     * Only positive saved positions are applied; 0 resets the bar to the start.
     */
    private void restoreProgress(String url) {
        if (audioCacheService != null) {
            // Without a cache service the bar and the time are left untouched.
            int savedPosition = audioCacheService.getProgress(url);
            if (savedPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedPosition);
                setCurrentTime(TimeFormatter.format(savedPosition));
			} else {
                resetProgress();
			}
		}
	}

    private void setTotalTime(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById (R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
        return seekBar;
    }

    /**
     * Checks only that the service holds this playlist; isPlayingThisTrack also requires the same
     * track.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's current index, which follows the service once it is shared, with the
     * shown track.
     */
    private boolean isCurrentTrackSelected() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * The bar's position is the start point for playback; it is 0 when the bar cannot be found.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or item.
     */
    private String getCurrentTrackUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Starting the service before binding keeps it running after onStop unbinds; if already bound,
     * only the UI is refreshed.
     */
    private void startAudioService (Intent intent) {
        startService (intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService (intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Plays the shown item from the seek bar's position, using the item type, its cache state and
     * the mode to choose between direct play, streaming and downloading first.
     */
    private void playTrack (PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

        // The service is handed this playlist, marked as the podcast player and told to autoplay
        // before the play intent arrives.
        if (audioService != null) {
            audioService.setPlaylist (playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay (true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
			return;
		}
		
		// Local or cached files play directly
		if (item.isLocalFile() || item.isAsset()) {		
			Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
			// Playback starts where the bar shows, and that position is saved first, so an earlier
			// scrub or a restored position carries over.
			int startPosition = getSeekPosition();
			playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", startPosition);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, startPosition);
			}
			showCacheStatus(CacheItem.CacheStatus.PLAYING);
			startAudioService(playIntent);
		} else if (!item.isLiveStream() && item.isDownloadable()) {
			if (audioCacheService != null) {
				if (audioCacheService.hasLocalFile(item.uri)) {
					Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int startPosition = getSeekPosition();
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", startPosition);
					audioCacheService.setProgress(item.uri, startPosition);
					// Shows STREAMING if the service is already streaming this track, otherwise
					// PLAYING.
					CacheItem.CacheStatus cacheItemStatus = (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()) ?
						CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
					showCacheStatus(cacheItemStatus);
					startAudioService(playIntent);
				} else if (mode == PlayMode.STREAM) {
					Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
					int startPosition = getSeekPosition();
					playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", startPosition);
					audioCacheService.setProgress(item.uri, startPosition);
					CacheItem.CacheStatus cacheItemStatus = (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ?
						CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
					showCacheStatus(cacheItemStatus);
					startAudioService(playIntent);
				} else if (canDownload(item.uri)) {
					String url = item.uri;
					if (url != null && url.length() > 0) {
						// The download starts only when external storage is available; the saved
						// position is recorded before the download call.
						if (StorageUtils.isExternalStorageAvailable()) {
							audioCacheService.setProgress(item.uri, getSeekPosition());
							// A false return from startDownload is reported to the user with a
							// toast.
							if (! audioCacheService.startDownload(url, true)) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else {
				// Without the cache service, a downloadable remote item cannot be played or
				// downloaded, and only a toast is shown.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Records PAUSED in the cache before the pause intent is sent, but only when the service is on
	 * this playlist and this track.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex) {
			Intent pauseIntent;
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentTrackUrl(), CacheItem.CacheStatus.PAUSED);
			}
			pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	/**
	 * True only when the service is bound, holds this playlist and is on the shown track.
	 */
	private boolean isPlayingThisTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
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
     * The bar is looked up when onStop has cleared it, and the time text reads "0:00" even if the
     * bar cannot be found.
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
     * Copies the service's position into the bar every 1000 ms while it plays. When playback
     * pauses it updates once and does not post itself again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null || 
                !audioService.isPlaying() && !audioService.isPaused()) {
                return;
            }
            
            boolean isServicePlaylistSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isServicePositionSame = audioService.trackIndex == trackIndex;
            
            // The bar follows the service only when the service is on this playlist and track, but
            // the loop keeps running either way while the service plays.
            if (isServicePlaylistSame && isServicePositionSame) {
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            
            // Reposts on the seek bar's own queue, so the loop ends once playing stops.
            if (audioService.isPlaying()) {
                seekBar.postDelayed (this, 1000);
            }
        }
    };

    /**
     * Applies the service's current state to the shown track with the same mapping that
     * STATE_CHANGED broadcasts use, but without checking that the service is on this track.
     */
    private void syncWithService() {
        if (audioService == null) {
			return;
		}

		boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
		AudioService.PlaybackState state = audioService.getState();
		
		if (state == AudioService.PlaybackState.Playing) {
            refreshPlaybackUi();
            startBlink();
            CacheItem.CacheStatus status = resolveCacheState(getCurrentTrackUrl(), CacheItem.CacheStatus.PLAYING);
            showCacheStatus(status);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();
            CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
            showCacheStatus(status);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            CacheItem.CacheStatus status = resolveCacheState(getCurrentTrackUrl(), CacheItem.CacheStatus.STOPPED);
            showCacheStatus(status);
        } else if (state == AudioService.PlaybackState.Preparing) {
            // A preparing state shows "buffering" only for remote items without a local file.
            startBlink();

            // Show buffering status for remote files that aren't cached
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isDownloadable() && 
                    (audioCacheService == null || !audioCacheService.hasLocalFile(currentItem.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Sets the seek bar's range and position from the service when it is prepared on this track,
     * and otherwise from the saved position. It also installs the scrub listener and sets the
     * buttons.
     */
    private void refreshPlaybackUi() {
        // Always looks the bar up again, so a bar recreated after onStop is picked up.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isServicePlaylistSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isServicePositionSame = audioService.trackIndex == trackIndex;
            boolean isLoaded = audioService.isPrepared();
            
            AudioItem currentItem = null;

            // Live values are used only when the service is prepared and is on this playlist and
            // this track.
            if (isLoaded && isServicePlaylistSame && isServicePositionSame) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
            
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime (duration > 0 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the one-second progress loop while the service plays.
                    seekBar.postDelayed (progressUpdater, 1000);
                }
            } else {
                // Service isn't playing this item or isn't prepared, use saved progress
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && currentItem != null) {
                    int savedPosition = audioCacheService.getProgress(currentItem.uri);
                    if (savedPosition > 0) {
                        seekBar.setProgress(savedPosition);
                        setCurrentTime(TimeFormatter.format(savedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // With no cache service or no item, the bar is set to 0 but the time text is
                    // left as it was.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count; progress set from code has fromUser false and does
                    // not seek or save.
                    if (fromUser && audioService != null) {
                        boolean isServicePlaylistSame = playlist != null && 
                            playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isServicePositionSame = audioService.trackIndex == trackIndex;
                        
                        if (isServicePlaylistSame && isServicePositionSame) {
                            // The service is sought only when it plays this track, but the dragged
                            // position is shown and saved in every case.
                            audioService.seekTo(progress);
                        }
                        setCurrentTime (TimeFormatter.format(progress));

                        // Save scrubbed position to persistence
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentTrackUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            boolean isPlaying = audioService.isPlaying();
            // The Pause button shows only when the service is playing this exact track.
            updatePlayPauseButtons (isPlaying && isServicePlaylistSame && isServicePositionSame);
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    private void startBlink() {
        // Blinking starts only once the time text has been looked up, and it starts from a visible
        // state.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility (View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of Play and Pause and points the shared buttons view at the matching
     * listener, so a tap on it toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById (R.id.pause);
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
     * Changes the "go to current track" item only when its visibility actually changes, so the
     * menu is not rebuilt on every broadcast.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentItem == null) return;
        
        boolean wasVisible = gotoCurrentItem.isVisible();
        // Visible when the service plays this playlist and the playlist's current index is not the
        // shown track.
        boolean shouldBeVisible = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrackSelected();
        
        if (wasVisible != shouldBeVisible) {
            gotoCurrentItem.setVisible(shouldBeVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Recomputes the download, cancel and delete items and rebuilds the options menu only if one
     * of them changed visibility.
     */
    private void updateDownloadMenuItems() {
		boolean visibilityChanged = false;
		if (audioCacheService == null || playlist == null) {
            // No cache service or playlist: hide all download items
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				visibilityChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				visibilityChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				visibilityChanged = true;
			}
		} else {
            String url = getCurrentTrackUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean    isDownloadable = item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(url);

			if (downloadItem != null) {
				boolean shouldBeVisible = isDownloadable && canDownload(url);
				if (downloadItem.isVisible() != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					visibilityChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				// Unlike onPrepareOptionsMenu, cancel is shown here only while the download is
				// running, not while it is queued.
				boolean shouldBeVisible = isDownloadable && isDownloading(url);
				if (cancelDownloadItem.isVisible() !=  shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					visibilityChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean shouldBeVisible = item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentTrackUrl());
				if (deleteItem.isVisible() !=  shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					visibilityChanged = true;
				}
			}
		}
		
		// Force menu recreation to reflect visibility changes
		if (visibilityChanged) {
			supportInvalidateOptionsMenu();
 	 	}
	}

    /**
     * Adds an entry only if its id is absent, so no item appears twice in the context menu.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleRes);
		}
    }
}
