/*
 * Runs one podcast episode screen. It shows the chosen track's title, position, date, description
 * and progress, and lets the user play, pause, stop, rewind, stream, download, delete or share it.
 * Playback runs in a bound AudioService, and download and cache state live in a bound
 * AudioCacheService. Both are bound in onStart and unbound in onStop, so audioService and
 * cacheService are null whenever a connection is absent. The playlist comes from
 * Podcast24782_PlaylistManager or from the audio service, and currentTrack indexes into it. Local
 * broadcasts from the audio, downloader and cache services drive the seek bar, status text,
 * buttons and menus, and positions are written back to the cache.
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
 * Builds on the shared activity base by overriding its hooks for theme, ads, title, layout and
 * menus; the player and cache logic is all in the private helpers, receivers and connections
 * below.
 */
public class Podcast24782_Episode extends AndromoActivity {
	/**
	 * Static, so every instance shares it. When false, onCreateContextMenu adds no download
	 * entries and onPrepareOptionsMenu hides all cache items. Nothing in this class assigns it.
	 */
	private static boolean downloadsEnabled = true;
	
	// Ad policy deciding whether ads are shown
	private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();


    @Override
    protected final boolean shouldShowAds() {
        // The decision is left entirely to the static policy object, which is given this activity
        // and the fixed key "none".
        return adPolicy.isAllowed(this, "none");
    }

    /**
     * Set in audioConnection.onServiceConnected and cleared in onStop and onServiceDisconnected.
     * The connection arrives asynchronously after bindService, so every use must allow for null.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only after the callback has delivered a non-null service.
     * bindRequested covers the gap between bindService and that callback, so onStart does not bind
     * a second time while a bind is pending.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Cache-service counterparts of the three audio fields. cacheServiceBound is set on connect
     * even when the binder yields no service, so cacheService itself still needs its null checks.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    /**
     * All three receivers are created and registered in onStart, then unregistered and nulled in
     * onStop. A null field means not registered, which stops onStart from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    
    /**
     * Obtained in onCreate. onStart and onStop depend on it, so it must exist before the first
     * onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Starts at -1 and is resolved once in onCreate. updateHeader uses it to look up the podcast
     * name for the analytics event.
     */
    int podcastId = -1;
    
    /**
     * Index into playlist of the episode on screen; -1 means none. updateHeader assigns it only
     * when the playlist has an item at that index. onCreate restores it from the saved state.
     */
    private int currentTrack = -1;
    /**
     * Options-menu references captured in onCreateOptionsMenu. They stay null until the menu is
     * first built, so each updater checks them before use.
     */
    private MenuItem gotoCurrentItem;
    
    // Cache-related menu items
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    // Colors applied to the player controls
    private int backgroundColor;
    /**
     * Overwritten by applyThemeColor, either with an explicit colour or with the toolbar theme's
     * text colour. It is read each time the controls are tinted.
     */
    private int themeColor = -536870913;
    
    // Playlist passed from the episodes activity
    private Playlist playlist;
    
    // Play mode from preferences
    private PlayMode playMode = PlayMode.STREAM;
    
    // Share functionality control
    private boolean shareEnabled = true;
    

    /**
     * Created on the constructing thread's looper. It is used only to restore the status text some
     * time after a deletion.
     */
    private final Handler handler = new Handler();
    /**
     * Views looked up lazily by the helpers below and then cached. onStop nulls seekBar and
     * statusText so they are found again after the layout is recreated.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView; // The LinearLayout container with transparent background
    /**
     * One instance of each listener is kept, so updatePlayPauseButtons can swap the container's
     * click handler between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();


    /**
     * Flipped by the blink runnable on each tick. Decides whether the next tick shows or hides the
     * current time text.
     */
    private boolean blinkVisible;

    /**
     * A primaryColor of -1 leaves both backgrounds unchanged. The secondary colour is always
     * passed on to applyThemeColor, where -1 means resolve the toolbar text colour instead.
     */
    @Override
    protected final void applyThemeColors(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            backgroundColor = primaryColor;
            // Both containers are optional in the layout, so each is checked for null before it is
            // painted.
            LinearLayout playerView = findViewById(R.id.music_controls);
            if (playerView != null) {
                playerView.setBackgroundColor(backgroundColor);
            }
            
            LinearLayout headerContainer = findViewById(R.id.episode_header);
            if (headerContainer != null) {
                headerContainer.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColor(secondaryColor);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        // Activities with tabs should return a String array containing the names of the activity classes for each tab
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }
    
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24782_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        // After the base class loads its ads, a banner is also loaded into the content ad slot of
        // this layout.
        super.loadAds();
        
        // Load the content ad
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onBackPressed() {
        // The activity is finished explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Ids 11 to 19 are the entries added in onCreateContextMenu. Cases that break out of the
     * switch reach the analytics Play event below: download-and-play after a download starts,
     * stream, and play. Every other handled case returns true directly, and unknown ids go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Builds a PendingIntent that plays this track once its download finishes. It goes to
            // the bound cache service when there is one, or else into a DOWNLOAD service intent
            // with the same autoplay extras. A fresh request code from RequestCodes.next() keeps
            // it apart from PendingIntents made earlier for other tracks.
            case 11: {
                // Download & Play
                if (playlist != null) {
                    AudioItem currentTrackItem = playlist.getItem(currentTrack);
                    if (currentTrackItem != null) {
                        // Generate unique request code for this download
                        int requestCode = RequestCodes.next();
                        
                        // Create the autoplay intent for after download completes
                        PendingIntent autoplayIntent = Podcast24782.buildPendingPlayIntent(
                            this, playlist, currentTrack, currentTrackItem.title, requestCode);

                        // The bound service is preferred. The intent path below is the fallback
                        // and also starts the service if it is not running.
                        if (cacheService != null) {
                            cacheService.startDownloadWithAutoplay(getCurrentTrackUrl(), false, true, autoplayIntent);
                            break;
                        }
                        // Use service intent with autoplay intent
                        Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                        cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(cacheIntent);
                        break;
                    }
                }
                // Reached only when there is no playlist or no item at currentTrack. Nothing is
                // started or logged.
                return true;
            }
            // Same two paths as download-and-play, but AUTOPLAY is false, so the track is only
            // cached.
            case 12: {
                // Download
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentTrackUrl(), false);
                    return true;
                }
                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            }
            // Cancel has no intent fallback. With the cache service unbound, the selection is
            // consumed and nothing is sent.
            case 13: {
                // Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentTrackUrl());
                }
                return true;
            }
            // Streams regardless of the play mode chosen in preferences.
            case 14: {
                // Play (Stream)
                PlayMode mode = PlayMode.STREAM;
                startPlayMode(mode);
                break;
            }
            // Uses the mode loaded from preferences in onStart.
            case 15: {
                // Play using selected mode
                startPlayMode(playMode);
                break;
            }
            // Pauses only when the service holds this playlist and is on the shown track.
            case 16: {
                // Pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            }
            // Stop is sent whenever the service holds this playlist, even if it is on a different
            // track from the one shown.
            case 17: {
                // Stop
                if (isPlaylistActive()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;
            }
            // isPlaylistActive guarantees a bound service before seekTo. The cached position is
            // reset for the playlist's current item, which is the playing one and may differ from
            // the shown track. The seek bar is reset only when the shown track is the one in the
            // service.
            case 18: {
                // Rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        return true;
                    }
                }
                return true;
            }
            // Like download, this uses the bound cache service if present, or else a DELETE
            // service intent carrying the track url.
            case 19: {
                // Delete
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentTrackUrl());
                    return true;
                }
                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                startService(intent);
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Only the play-related cases get here, through break.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24782");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets up the layout, so every findViewById below runs after it.
        super.onCreate(savedInstanceState);
        
        // Initialize broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24782_activity_title);

        // The controls are a ViewStub replaced by the episode_controls layout. Passing -1
        // (View.NO_ID) keeps the inflated root's own id from its layout. If inflation yields
        // nothing, the stub is hidden.
        ViewStub playerStub = findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.episode_controls);
            playerStub.setInflatedId(-1);
            View playerView = playerStub.inflate();
            if (playerView == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // The fields may already hold views, so each lookup happens only when null. Each control
        // gets its click listener and is registered for the context menu, so a long press opens
        // the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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

        // Resolved once per instance from the parent podcast activity's class name.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24782");
        }

        // Restores the index that onSaveInstanceState stored under "Track". The header is
        // refreshed here only if a playlist is already set; otherwise onStart does it after
        // fetching the playlist.
        if (savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                updateHeader(currentTrack);
            }
        }

        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24782_PlaylistManager.getCurrentPlaylist();
                updateHeader(trackIndex);
            }
        }
        
        // Load the ad for the content area
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
        
        // The hardware volume keys control the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyThemeColor use the toolbar theme's text colour for the controls.
        applyThemeColor(-1);
    }

    /**
     * Rebuilt on every long press. Entries are added only when both the cache service and the
     * playlist are available; otherwise the menu shows just its title. addMenuItemIfMissing keeps
     * each id from appearing twice.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu == null) {
            return;
        }

        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem currentTrackItem = playlist.getItem(currentTrack);
            // First branch: tracks that need no download. This covers no item at currentTrack,
            // items not marked downloadable, and tracks already cached locally. They get only
            // play, pause and stop.
            if (currentTrackItem == null || !currentTrackItem.isDownloadable() || cacheService.hasLocalFile(getCurrentTrackUrl())) {
                // Local file: enable Play and Pause; disable Stream/Download
                if (audioService == null) {
                    // Audio service not initialized
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play is offered unless this exact track is playing; pause only while it
                    // plays; stop while it plays or is paused. Example: the shown track paused in
                    // the service gives Play and Stop.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // Streamable/remote: show download options and stream play when appropriate
                // Download options
                if (downloadsEnabled && canDownload(getCurrentTrackUrl())) {
                    // canDownload removes both download entries once the track is queued,
                    // downloading, downloaded or playing. Cancel appears only while it is queued
                    // or downloading.
                    addMenuItemIfMissing(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(contextMenu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentTrackUrl())) {
                    addMenuItemIfMissing(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream play: show if not currently streaming/downloading/playing/paused
                String cur = getCurrentTrackUrl();
                // Stream is offered only when the cache reports none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED. For example, NONE or QUEUED shows it.
                boolean showStream = false;
                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(cur);
                    if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING
                            && status != CacheItem.CacheStatus.PAUSED) {
                        showStream = true;
                    }
                }
                if (showStream) {
                    addMenuItemIfMissing(contextMenu, 14, R.string.audio_context_menu_stream);
                }

                // Pause while streaming
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Common controls
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind needs a seek position above 0. Delete needs a local copy. Both checks
                // apply whichever branch ran above.
                addMenuItemIfMissing(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.hasLocalFile(getCurrentTrackUrl())) {
                addMenuItemIfMissing(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The item references are kept so that updateCacheMenuItems and updateGotoCurrentItem can
     * change visibility later, between menu preparations.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        
        // Cache-related menu items
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        // Show/hide share option based on configuration
        if (shareEnabled) {
            // When shareEnabled is false the share item is removed from the menu rather than
            // hidden, so later findItem calls for it return null.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Always show the share item as an action icon
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share option if feature is disabled
            menu.removeItem(R.id.share);
        }
        
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer before the base teardown, so its runnable stops toggling the time
        // text.
        blinkController.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Called when the existing activity receives a new intent. setIntent makes later getIntent
        // calls see it. The playlist is refreshed only if the manager has one, and the header
        // moves only when TRACK_INDEX is present.
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast24782_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                updateHeader(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Preferences and share break out to the startActivity call at the end. Every other
        // handled item returns directly.
        switch (item.getItemId()) {
            case R.id.cancel_download: {
                // Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentTrackUrl());
                }
                return true;
            }
            // The local reference is checked once, then either the bound service deletes the item
            // or a DELETE service intent is sent.
            case R.id.delete: {
                // Delete downloaded file
                AudioCacheService deleteCacheService = cacheService;
                if (deleteCacheService != null) {
                    deleteCacheService.deleteItem(getCurrentTrackUrl());
                } else {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                    startService(deleteIntent);
                }
                return true;
            }
            // Download without autoplay, through the bound service or a DOWNLOAD service intent.
            case R.id.download: {
                // Download track
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentTrackUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            // Moves the header to the playlist's current index, which is the track being played. A
            // toast explains when there is no current track or no playlist.
            case R.id.goto_current_track: {
                // Go to current track
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        updateHeader(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.preferences: {
                // Preferences menu
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            // Same steps as the context-menu rewind: the service seeks to 0, the playing item's
            // cached position is reset, and the bar resets only if the shown track is the active
            // one.
            case R.id.rewind: {
                // Rewind to beginning
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem streamingItem = playlist.getCurrentItem();
                        if (streamingItem != null) {
                            cacheService.setProgress(streamingItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            // The text is the episode title, an optional parenthesised list of artist, album and
            // date, then the uri. Example: title Episode 1, artist Speaker, empty album and a
            // parsable date give "Episode 1 (Speaker, <date>) <uri>". Without a playlist, the
            // activity title is shared instead.
            case R.id.share: {
                // Share current episode
                String itemToShare = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem shareAudioItem = playlist.getItem(currentTrack);
                    if (shareAudioItem != null) {
                        String name = shareAudioItem.title;
                        String artist = shareAudioItem.artist;
                        String album = shareAudioItem.album;
                        String date = shareAudioItem.date;
                        // An empty string counts as absent, the same as null.
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        
                        // Build name with artist, album, and date if available
                        if (hasArtist || hasAlbum || hasDate) {
                            name += " (";
                            
                            if (hasArtist) {
                                name += artist;
                                if (hasAlbum) {
                                    name += ", " + album;
                                }
                                if (hasDate) {
                                    // A date is added only if DateParser can parse it, formatted
                                    // as an abbreviated date without the time.
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        name += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                name += album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        name += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                // Only date case
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    name += DateUtils.formatDateTime(this, parsedDate.getTime(), 
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            
                            name += ")";
                        }
                        
                        itemToShare = name + " " + shareAudioItem.uri;
                    }
                    title = itemToShare;
                }
                // A plain-text ACTION_SEND whose text is wrapped in the listening_to string.
                // startActivity at the end of the method launches it.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                intent = shareIntent;
                break;
            }
            case R.id.stop: {
                // Stop playback
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track shows only when the service holds this playlist, the playlist has a
        // current index, and that index differs from the shown one. Example: service on 3 while
        // the page shows 7 makes it visible; showing 3 hides it.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isSamePlaylist && currentTrackIndex != -1 && 
                        currentTrackIndex != currentTrack);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        
        // Update cache-related menu items
        if (downloadsEnabled && cacheService != null && playlist != null) {
            // Download and cancel apply only to downloadable tracks without a local copy. Delete
            // applies only to downloadable tracks that have one.
            String trackUrl = getCurrentTrackUrl();
            AudioItem _item = playlist.getItem(currentTrack);
            boolean showOptions = _item != null && _item.isDownloadable() && 
                !cacheService.hasLocalFile(trackUrl);
            
            if (downloadItem != null) {
                boolean showDownload = showOptions && canDownload(trackUrl);
                downloadItem.setVisible(showDownload);
            }
            if (cancelDownloadItem != null) {
                boolean showCancel = showOptions && isQueuedOrDownloading(trackUrl);
                cancelDownloadItem.setVisible(showCancel);
            }
            if (deleteItem != null) {
                boolean showDelete = _item != null && _item.isDownloadable() && cacheService.hasLocalFile(getCurrentTrackUrl());
                deleteItem.setVisible(showDelete);
            }
        } else {
            // Hide all cache menu items if cache/playlist not available
            if (downloadItem != null) {
                // Without the cache service or a playlist nothing can be downloaded or deleted, so
                // all three items are hidden.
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the track index is saved. After recreation the playlist is fetched again from the
        // manager or from the service.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", currentTrack);
    }

    @Override
    public void onStart() {
        // Order matters: playlist and header first, then the play mode, then both bindings, then
        // the receivers, and finally a UI refresh. That refresh does nothing until the audio
        // service has connected, and the connection callback then refreshes again.
        super.onStart();
        // A playlist kept from an earlier start is reused; otherwise the manager's current
        // playlist is taken.
        if (playlist == null) {
            playlist = Podcast24782_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A restored or previously shown index wins over the intent's TRACK_INDEX.
            if (currentTrack != -1) {
                updateHeader(currentTrack);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        updateHeader(trackIndex);
                    }
                }
            }
        }
        // Load play mode from preferences
        playMode = PodcastPreferences.getPlayMode(this);

        // BIND_AUTO_CREATE creates the service if needed. The START intent carries PLAYER_TYPE 2,
        // the same value every PLAY intent here sends and the receivers check for. bindRequested
        // blocks another bind until onStop resets it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent service = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Bind to cache service if not already bound
        if (!cacheServiceBound && !cacheBindRequested) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT raises its priority while bound. If the binding is still
            // live, the cache files are reloaded directly, in the same select-then-merge order the
            // connection callback uses.
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // Service already bound, just load the cache
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24782_cache.dat");
        }

        // Register audio service receiver using LocalBroadcastManager
        if (audioServiceReceiver == null) {
            // Registration happens only when the field is null, and onStop nulls it, so each start
            // registers exactly once. LocalBroadcastManager delivers only broadcasts sent within
            // this app's process.
            IntentFilter audioFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        
        // Register FileDownloader receiver using LocalBroadcastManager
        if (fileDownloaderReceiver == null) {
            IntentFilter fileFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            fileFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            fileFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            fileFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, fileFilter);
            }
        }
        
        // Register AudioCache receiver using LocalBroadcastManager
        if (cacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
            }
        }
        
        // Refresh UI to show current playback state
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // Teardown order: save the cache while cacheService is still set, unbind both services,
        // unregister the receivers, then drop cached views.
        super.onStop();
        // Save cache to disk before disconnecting
        AudioCacheService.requestSaveCache(this, cacheService);
        
        // The cache save just above needs cacheService, which is nulled only after unbinding.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Resetting bindRequested lets the next onStart bind again.
            bindRequested = false;  // Reset bind state
            audioService = null;
        }
        
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;  // Reset bind state
            cacheService = null;
        }

        // Unregister receivers from LocalBroadcastManager
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        
        // Clear cached views to avoid stale references after rotation/recreation
        statusText = null;
        // seekBar and statusText are looked up again on demand. The other cached views, such as
        // the time texts and buttons, are kept.
        seekBar = null;
    }

    // Active Views subroutines********************************************************************************   
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleRes) {
		// Adds the entry in group 0 with order 0. It is skipped when an entry with this id exists,
		// so repeated calls leave one entry per id.
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleRes);
		}
	}
	
    // Update header with current episode info
    private void updateHeader(int currentTrackIndex) {
    	// Central refresh for a track change. It checks the index, adopts it as currentTrack,
    	// fills title, position, date and description, then cache status, progress, menus and
    	// playback state, and logs an analytics event. An index with no item in the playlist
    	// changes nothing.
    	if (playlist == null) {
    		return;
    	}
    	AudioItem currentItem = playlist.getItem(currentTrackIndex);
    	if (currentItem == null) {
    		return;
    	}
    	 
    	// Set current track
    	this.currentTrack = currentTrackIndex; 
    	
        String name = currentItem.title;
        String summary = currentItem.description;
        String date = currentItem.date;

        // A parsed date becomes a span relative to now, at minute resolution with abbreviated
        // units and month. An unparsable date is shown as the raw string, and a missing one hides
        // the date view.
        String formattedDate = "";
        if (date != null && date.length() > 0) {
            Date d = DateParser.parse(date);
        	Date currentDate = new Date();
            if (d != null) {
            	formattedDate = DateUtils.getRelativeTimeSpanString(d.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
            	formattedDate = date;
            }
        }

        // Update header title text
        TextView titleText = findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(name);
        }

        // Update track text (e.g. "15 of 132")
        TextView trackText = findViewById(R.id.track_text);
        if (currentTrack != -1 && playlist != null) {
            // Shown 1-based: index 14 in a 132-item playlist passes 15 and 132 to the x_of_y
            // string.
            String positionText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(positionText);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = findViewById(R.id.date_text);
        if (formattedDate != null && formattedDate.length() > 0) {
            if (dateText != null) {
                dateText.setText(formattedDate);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        // Update Description Fields
        TextView episodeDescription = findViewById(R.id.description_text);
        if (episodeDescription != null) {
	        // A null description falls back to the no_description string. An empty one is shown as
	        // it is.
	        if (summary == null) {
	        	summary = getString(R.string.no_description);
	        }
	        episodeDescription.setText(summary);
        }

        // Update Artist
        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = findViewById(R.id.artist_text);
        
        String artistString = "";

        if (artistString.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artistString);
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
        
        // Update cache status for this track
        updateCacheStatus(currentItem.uri);
        
        // Hide download progress if not downloading
        if (getCacheStatus(currentItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            // The download bar stays visible only for a track the cache reports as DOWNLOADING.
            hideDownloadProgress();
        }
        
        // Update time display
        if (currentItem.duration > 0) {
            // The duration is formatted as seconds, while the seek bar runs in milliseconds, hence
            // the factor: 95 seconds gives a max of 95000. A duration of 0 or less leaves the
            // total time and the max untouched.
            setTotalTimeText(TimeFormatter.formatSeconds(currentItem.duration));
            // Update seek bar max if we have duration
            if (getSeekBar() != null) {
                seekBar.setMax(currentItem.duration * 1000);
            }
        }
        // Update progress bar if cached
        updateCachedProgress(currentItem.uri);
        
        // By now the cached position has been applied. The menus are refreshed next, then
        // syncPlaybackState lets a bound service's live state override what the cache showed.
        updateGotoCurrentItem();
        updateCacheMenuItems();
        // Sync current playback state from the service so UI reflects persisted track/state
        syncPlaybackState();
        
        // Track episode show event
        String podcastName = AppUtils.getActivityName(this, podcastId);
        Analytics.logEvent("Podcast (" + podcastName + ")", "Show Track", name);
    }

    // Apply the theme color to the buttons
    private void applyThemeColor(int color) {
        // -1 resolves the text colour of the toolbar theme. If that attribute resolves to 0, the
        // previous themeColor is kept.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
        	themeColor = color;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
        	// SRC_IN keeps the icon's shape and replaces its colour, so each button takes
        	// themeColor as a solid tint.
        	playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
        	timeCurrent.setTextColor(themeColor);
        }
        
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
        	statusText.setTextColor(themeColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
        	timeTotal.setTextColor(themeColor);
        }

        TextView titleText = (TextView) findViewById(R.id.track_text);
        if (titleText != null) {
        	titleText.setTextColor(themeColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
        	dateText.setTextColor(themeColor);
        }
    }

    // Set status text (for playing/streaming/downloading/etc status)
    private void setStatusText(CacheItem.CacheStatus status) {

        // Look up status_text view if it's missing
        if (statusText == null) {
            // Lazy lookup. The field is nulled in onStop so a recreated view is found again.
            statusText = (TextView) findViewById(R.id.status_text);
        }

        // Set text on status_text view
        if (statusText != null) {
            // Don't show status if stopped or ready
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                // STOPPED and READY clear the text. Every other status shows its own label.
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    // Set status message text (for error/cancel messages, download progress)
    private void setStatusMessage(String message) {

        // Look up status_text view if it's missing
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        // Set text on statusText view
        if (statusText != null) {
            // Free-text variant used for progress, error, buffering and deletion messages. It
            // overwrites whatever status label was shown.
            statusText.setText(message);
        }
    }
    
    // Update corresponding status text
    private void updateCacheStatus(String url) {
    	// Without a cache service the status text is left as it was.
    	if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(url);
			setStatusText(status);
    	}
    }

    // Return the cache status of the given track (NONE if no cache service)
    private CacheItem.CacheStatus getCacheStatus(String url) {
        // NONE stands in for both an unbound cache service and an untracked url.
        if (cacheService != null) {
            return cacheService.getStatus(url);
        }
        return CacheItem.CacheStatus.NONE;
    }
    
    // Hide download progress
    private void hideDownloadProgress() {
        // Lazy lookup
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        
        // Hide progress
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    
    // Update cached progress if this is the cached item
    private void updateCachedProgress(String url) {
    	// Without a cache service the seek bar and time text are left as they are.
    	if (cacheService != null) {
    		int msec = cacheService.getProgress(url);
    		// Only a positive saved position is applied. Zero or less resets the bar to the start.
    		if (msec > 0) {
	            // Only update if seek bar is present
	            SeekBar seekBar = getSeekBar();
	            if (seekBar != null) {
	            	seekBar.setProgress(msec);
					setCurrentTimeText(TimeFormatter.format(msec));
	            }
    		} else {
	            resetProgress();
    		}
    	}
    }

    // Set the total time text
    private void setTotalTimeText(String timeText) {
        // Look up total_time view if it's missing
        if (timeTotalText == null) {
            // Cached after the first lookup; onStop does not clear this one.
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }

        // Set text on total_time view
        if (timeTotalText != null) {
            timeTotalText.setText(timeText);
        }
    }

    // Set the current time text
    private void setCurrentTimeText(String timeText) {
        // Look up current_time view if it's missing
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        
        // Set text on current_time view
        if (timeCurrentText != null) {
            timeCurrentText.setText(timeText);
        }
    }

    // Get the seekbar for the player screen (if available)
    private SeekBar getSeekBar() {
        // Look up seekbar view if it's missing
        if (seekBar == null) {
            // Returns null when the layout has no seek bar. Callers that use the seekBar field
            // right after calling this rely on it having filled the field.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    // Return true if this is the active playlist
    private boolean isPlaylistActive() {
        // True when the service holds this playlist, whatever track it is on. It does not check
        // whether audio is actually playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    // Return true if the current track is the service's track
    private boolean isCurrentTrackPlaying() {
        // Adds the track check to isPlaylistActive: the service's track index must equal
        // currentTrack. It is also true while paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;
    }

    
    // Return true if this is the playing track
    private boolean isPlayingTrackIndex() {
        // Compares with the playlist's own stored current index rather than asking the service.
        return playlist != null && playlist.getCurrentIndex() == currentTrack;
    }

	private boolean isCurrentTrack(String fileUrl) {
		// A null or empty url never matches, so broadcasts without a file are ignored even when no
		// track is shown.
		return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentTrackUrl());
	}
	
	private String getCurrentTrackUrl() {
		// Returns an empty string, not null, when there is no playlist or no item at currentTrack.
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	// Return true if the track can be downloaded (regardless of autoplay setting)
	private boolean canDownload(String url) {
	    // Download is refused while the track is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Any
	    // other status, including NONE, allows it. No cache service means no.
	    if (cacheService == null) return false;
	    CacheItem.CacheStatus status = cacheService.getStatus(url);
	    return !(status == CacheItem.CacheStatus.QUEUED || 
	             status == CacheItem.CacheStatus.DOWNLOADING || 
	             status == CacheItem.CacheStatus.DOWNLOADED ||
	             status == CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * Only DOWNLOADING counts here. A QUEUED track returns false.
	 */
	private boolean isDownloading(String url) {
	    if (cacheService == null) return false;
	    return cacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * QUEUED and DOWNLOADING both count as in progress.
	 */
	private boolean isQueuedOrDownloading(String url) {
	    if (cacheService == null) return false;
	    CacheItem.CacheStatus status = cacheService.getStatus(url);
	    return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}
	
    /**
     * Called from receivers and updateHeader between menu preparations. It compares each item's
     * visibility first and invalidates the options menu only on a change, so repeated broadcasts
     * such as download progress do not rebuild the menu each time.
     */
    private void updateCacheMenuItems() {
        if (cacheService == null || playlist == null) {
            // Hide all if no cache service
            boolean changed = false;
            if (downloadItem != null && downloadItem.isVisible()) { downloadItem.setVisible(false); changed = true; }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) { cancelDownloadItem.setVisible(false); changed = true; }
            if (deleteItem != null && deleteItem.isVisible()) { deleteItem.setVisible(false); changed = true; }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
            return;
        }
        String trackUrl = getCurrentTrackUrl();
        AudioItem item = playlist.getItem(currentTrack);
        // Download and cancel apply only to remote streamable tracks that are not yet cached
        // locally.
        boolean showOptions = item != null && item.isDownloadable() && !cacheService.hasLocalFile(trackUrl);
        
        boolean menuChanged = false;
        // Download needs a downloadable track with no local copy that canDownload allows. Cancel
        // needs the same track to be DOWNLOADING. Delete needs a local copy.
        if (downloadItem != null) {
            boolean shouldShow = showOptions && canDownload(trackUrl);
            if (downloadItem.isVisible() != shouldShow) {
                downloadItem.setVisible(shouldShow);
                menuChanged = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean shouldShow = showOptions && isDownloading(trackUrl);
            if (cancelDownloadItem.isVisible() != shouldShow) {
                cancelDownloadItem.setVisible(shouldShow);
                menuChanged = true;
            }
        }
        if (deleteItem != null) {
            boolean shouldShow = item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentTrackUrl());
            if (deleteItem.isVisible() != shouldShow) {
                deleteItem.setVisible(shouldShow);
                menuChanged = true;
            }
        }
        
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    // Pause playback if the current track is the service's track
    private void pausePlayback() {
        // Nothing happens unless the service is on this playlist and the shown track. The cache
        // status is set to PAUSED first, then PAUSE is sent as a start command to the service.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack) {
            // Set status to paused for current track
            if (cacheService != null) {
                cacheService.setStatus(getCurrentTrackUrl(), CacheItem.CacheStatus.PAUSED);
            }
            
            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    // Reset progress UI
    private void resetProgress() {
        // Sets only the seek bar and current time to zero. The total time and the cached position
        // are left alone.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Start playback of the current track using the given play mode
    private void startPlayMode(PlayMode playMode) {
        // Decides how to play the shown track. A missing playlist or invalid index starts nothing.
        // Each play path sends PLAY with TRACK_INDEX, PLAYER_TYPE 2 and SEEK_TO taken from the
        // seek bar, and stores that position in the cache first so the bar can be restored.
        if (playlist == null || !playlist.isValidIndex(currentTrack)) {
            return;
        }

        // Hand the local playlist to the service for native playback
        if (audioService != null) {
            // The service receives this playlist and autoplay before any PLAY intent, so
            // TRACK_INDEX in that intent indexes this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem trackItem = playlist.getItem(currentTrack);
        if (trackItem == null) {
            return;
        }

        if (!trackItem.isLocalFile() && !trackItem.isAsset()) {
            if (!trackItem.isLiveStream() && trackItem.isDownloadable()) {
            	if (cacheService != null) {
					// Case: User clicks Play on a track already cached locally
					if (cacheService.hasLocalFile(trackItem.uri)) {
						// A remote track already cached locally plays from the cache. Example:
						// with the seek bar at 60000 ms, SEEK_TO is 60000 and 60000 is saved as
						// its progress.
						Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
						intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
	                    int seekPos = getSeekProgress();
	                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
	                    
	                    // Preserve progress in cache before starting (so UI restores seek bar)
	                    cacheService.setProgress(trackItem.uri, seekPos);
	                    
	                    // Determine status: show STREAMING if already streaming this track
	                    CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
	                    // The status shows STREAMING instead of PLAYING when the service is
	                    // already streaming this same track.
	                    if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)) {
	                    	if (audioService.isStreaming()) {
	                    		status = CacheItem.CacheStatus.STREAMING;
	                    	}
	                    }
					
						setStatusText(status);
	                
				        startAndBindService(intent);
				        return;
	    			}
	
					if (playMode == PlayMode.STREAM) {
			            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
			            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
	                    int seekPos = getSeekProgress();
	                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
	                    
	                    // Preserve progress in cache before starting
	                    cacheService.setProgress(trackItem.uri, seekPos);
	
	                    // Determine status: show PLAYING if played locally, else STREAMING
	                    CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
	                    if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)) {
	            			if (audioService.isPlayingLocalFile()) {
	                    		status = CacheItem.CacheStatus.PLAYING;
	            			}
	                    }
	
						setStatusText(status);
		                
	                    // Stream mode
	                    startAndBindService(intent);
	                    return;
	    			}
	
					// Download only mode, if download is allowed
					if (canDownload(trackItem.uri)) {
		                // Download-only path for modes other than STREAM. The current position is
		                // saved first, and a refused startDownload shows a toast. Without external
		                // storage a different toast is shown. A refused canDownload returns
		                // without starting anything.
		                String url = trackItem.uri;
		                if (url != null && url.length() > 0) {
		                    if (StorageUtils.isExternalStorageAvailable()) {
		                        // Preserve current progress in cache before download starts
		                        cacheService.setProgress(trackItem.uri, getSeekProgress());
		                        if (!cacheService.startDownload(url, true)) {
		                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		                        }
		                        return;
		                    }
		                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
		                }
						return;
					}
				} else {
					// Reached for remote downloadable non-live tracks while the cache service is
					// not bound.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			// Local file or external stream: play directly
			Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	        // Local files and assets skip the cache checks and play at once, with status PLAYING.
	        // The position is saved only if the cache service is bound.
	        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
	        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
	        int seekPos = getSeekProgress();
	        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);

	        if (cacheService != null) {
	            cacheService.setProgress(trackItem.uri, seekPos);
	        }
	        setStatusText(CacheItem.CacheStatus.PLAYING);
	        
	        startAndBindService(intent);
		}
    }

	/**
	 * Pulls state from the bound service instead of waiting for a broadcast. It uses the same
	 * state-to-status mapping as the STATE_CHANGED handler. Without a service it does nothing.
	 */
	private void syncPlaybackState() {
		if (audioService == null) {
			return;
		}

		// Update play/pause button visibility based on actual service state
		updatePlayPauseButtons(audioService.isPlaying());

		// Map playback state to status text and timers
		AudioService.PlaybackState state = audioService.getState();
		if (state == AudioService.PlaybackState.Playing) {
			refreshPlaybackUi();
			startBlink();
			// resolveCacheStatus keeps a more specific cache status such as STREAMING. Only NONE
			// falls back to PLAYING.
			CacheItem.CacheStatus activeStatus = resolveCacheStatus(getCurrentTrackUrl(), CacheItem.CacheStatus.PLAYING);
			setStatusText(activeStatus);
		} else if (state == AudioService.PlaybackState.Paused) {
			stopBlink();
			setStatusText(CacheItem.CacheStatus.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startBlink();
			CacheItem.CacheStatus activeStatus = resolveCacheStatus(getCurrentTrackUrl(), CacheItem.CacheStatus.STOPPED);
			setStatusText(activeStatus);
		} else if (state == AudioService.PlaybackState.Preparing) {
			// The buffering text appears only for downloadable tracks without a local copy, that
			// is, when the audio comes over the network.
			startBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);
				if (item != null && item.isDownloadable()) {
					if (cacheService == null || !cacheService.hasLocalFile(item.uri)) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Starting as well as binding keeps the service alive after onStop unbinds. If already bound,
	 * onServiceConnected will not fire again, so the UI is refreshed here instead.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	// Return the current position of the seekbar (or 0 if no seekbar)
    private int getSeekProgress() {
    	// Returns 0 without a seek bar, so playback then starts from the beginning.
    	SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			return seekBar.getProgress();
		}
		return 0;
	}


    // Refresh the UI to reflect current playback state
    private void refreshPlaybackUi() {
        // Ensure we have the current SeekBar instance
        seekBar = findViewById(R.id.seekbar);
        // The field is always re-read first, since onStop clears it and the view may be new.
        // Without a seek bar or a service nothing is refreshed, not even the buttons.
        if (seekBar == null || audioService == null) {
            return;
        }

        // Check if our track is the one currently playing in the service
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean isOurPlaylist = playlist != null && playlist.isSamePlaylist(servicePlaylist);
        boolean isOurTrack = isOurPlaylist && audioService.trackIndex == currentTrack;

        // Live case: the service is prepared and on this track, so max, position and total time
        // come from the service. Otherwise the saved cache position is shown.
        if (audioService.isPrepared() && isOurTrack) {
            // Service is loaded and playing our track - show live player state
            seekBar.setMax(audioService.getDuration());

            int position = audioService.getPosition();
            // A position of 0 or less is shown as 0:00.
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

			int duration = audioService.getDuration();
			// An unknown duration of 0 or less shows 0:00 as the total.
			setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");

			if (audioService.isPlaying()) {
            	// Posted only while playing. The updater reposts itself every second until
            	// playback stops.
            	seekBar.postDelayed(progressUpdater, 1000);
			}
        } else {
            // Service not loaded or playing another track - show cached progress if available
            AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;

            if (cacheService != null && item != null) {
                int msec = cacheService.getProgress(item.uri);
                if (msec > 0) {
                    // Show saved progress from cache
                    seekBar.setProgress(msec);
					setCurrentTimeText(TimeFormatter.format(msec));
                } else {
                    // No cached progress, reset to zero
                    seekBar.setProgress(0);
					setCurrentTimeText("0:00");
                }
            } else {
                // No cache service or no track, reset to zero
                seekBar.setProgress(0);
            }
        }
        
        // Replaced on every refresh. The fromUser check skips the setProgress calls made by this
        // class, so only a real drag seeks and saves.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Handle user seek (but NOT programmatic progress changes)
				if (!fromUser || audioService == null) return;
				
				// Check if current playlist/track is the active one
				boolean isOurPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Dragging the bar for a track the service is not on only moves the display and
				// the saved position. A later play sends that position as SEEK_TO.
				if (isOurPlaylist && audioService.trackIndex == currentTrack) {
					// Scrubbing active track - update service position
					audioService.seekTo(progress);
				}
				
				setCurrentTimeText(TimeFormatter.format(progress));

				// Save progress in cache
				if (cacheService != null) {
					cacheService.setProgress(getCurrentTrackUrl(), progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

        // Pause shows only when the service is playing and on this track.
        updatePlayPauseButtons(audioService.isPlaying() && isOurTrack);
    }

    private void updateGotoCurrentItem() {
        if (gotoCurrentItem != null) {
            boolean cur = gotoCurrentItem.isVisible();
            // Visible when a track is shown, the service holds this playlist, and the playlist's
            // current index is a different track. The menu is invalidated only when visibility
            // changes.
            boolean shouldShow = audioService != null && currentTrack != -1 
                && isPlaylistActive() && !isPlayingTrackIndex();
            if (cur != shouldShow) {
                gotoCurrentItem.setVisible(shouldShow);
                // Invalidate menu to update action bar
                supportInvalidateOptionsMenu();
            }
        }
    }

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
        
        // Update the LinearLayout's click listener (whole layout is clickable area)
        if (buttonsView != null) {
            // The whole container acts as a toggle: while playing, a click pauses; otherwise it
            // plays. Exactly one of the two buttons is visible.
            View.OnClickListener listener = isPlaying ? pauseClickListener : playClickListener;
            buttonsView.setOnClickListener(listener);
        }
        
        // Toggle visibility: hide play button when playing, show pause button when playing
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void stopBlink() {
        // Stops the timer without resetting the time text's current visibility.
        if (blinkController != null) {
            blinkController.stop();
        }
    }

	private void startBlink() {
		// Nothing happens until setCurrentTimeText has found timeCurrentText. The text is forced
		// visible on start, and with blinkVisible false the first tick hides it.
		if (blinkController != null && timeCurrentText != null) {
			blinkController.start();
			// Ensure the current time text is visible
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

    // Resolve actual cache status, preferring real cache status over the fallback
    private CacheItem.CacheStatus resolveCacheStatus(String trackUrl, CacheItem.CacheStatus fallback) {
    	// Example: a STREAMING cache status is returned as is. NONE, or no cache service, returns
    	// the fallback.
    	CacheItem.CacheStatus status = cacheService != null ? cacheService.getStatus(trackUrl) : CacheItem.CacheStatus.NONE;
    	return status != CacheItem.CacheStatus.NONE ? status : fallback;
    }
    
    // Handle progress update of message views****************************************************************
	// Task to update progress
    private final Runnable progressUpdater = new Runnable() {
        // Runs on the seek bar's message queue. Each tick copies the service position when the
        // service is on this track. It reposts only while playing, so a pause gives one last
        // update and ends the loop. A seekBar nulled by onStop also ends it.
        @Override
        public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean isOurPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				if (isOurPlaylist && audioService.trackIndex == currentTrack) {
					int position = audioService.getPosition();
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

    // Callback echo handlers******************************************************************************
	// Receive broadcast from audio service using LocalBroadcastManager
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles broadcasts from the audio service. STATE_CHANGED drives buttons, blink and
		 * status for the shown track. POSITION_CHANGED moves the bar and saves the position.
		 * TRACK_CHANGED moves the header. ERROR shows an error status. NOW_PLAYING_TEXT_CHANGED is
		 * ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
				int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
				
				boolean isOurTrack = false;
				// A broadcast counts as ours only for player type 2, when the playlist's current
				// index is the shown track and the broadcast's item matches the playlist's current
				// item.
				if (playerType == 2 && playlist != null && currentItem != null) {
					// Native player broadcast for our playlist - check if it's our track
                    isOurTrack = playlist.getCurrentIndex() == currentTrack && currentItem.isSameAs(playlist.getCurrentItem());
				}
				
				if (isOurTrack) {
					// Update UI for our track
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
					// STATE must be an exact PlaybackState name; valueOf throws on a missing or
					// unknown value.
					updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);
					CacheItem.CacheStatus statusToSet;
					if (newState == AudioService.PlaybackState.Playing) {
						refreshPlaybackUi();
						startBlink();
						statusToSet = resolveCacheStatus(getCurrentTrackUrl(), CacheItem.CacheStatus.PLAYING);
					} else if (newState == AudioService.PlaybackState.Paused) {
						stopBlink();
						statusToSet = CacheItem.CacheStatus.PAUSED;
					} else if (newState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						statusToSet = resolveCacheStatus(getCurrentTrackUrl(), CacheItem.CacheStatus.STOPPED);
					} else if (newState == AudioService.PlaybackState.Preparing) {
						// Preparing, like any unhandled state, returns before setStatusText below,
						// so the buffering text or the previous status stays.
						startBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(currentTrack);
							if (item != null && item.isDownloadable()) {
								if (cacheService == null || !cacheService.hasLocalFile(item.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
						return;
					} else {
						return;
					}
					setStatusText(statusToSet);
					if (newState == AudioService.PlaybackState.Playing) {
						updateGotoCurrentItem();
					}
				} else {
					// Broadcast for a different track or provider - reset the player controls
					resetProgress();
					// A state change for another track or player resets the bar and shows Play
					// with the time blinking.
					updatePlayPauseButtons(false);
					startBlink();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
				// Position changed - update only if this is our track
				String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				// Only positions for the shown track are applied and stored in the cache.
				// Positions for other tracks are dropped.
				if (isCurrentTrack(file)) {
					int msec = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
					// Update seek bar if it exists
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setProgress(msec);
						setCurrentTimeText(TimeFormatter.format(msec));
					}
					// Save progress in cache - handle null cacheService
					if (cacheService != null) {
						cacheService.setProgress(file, msec);
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Status text changed
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
				// Switching to new track
				int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
				// The header follows the service to a new track only while it plays this playlist.
				// The index already shown is skipped.
				if (trackIndex != currentTrack && isPlaylistActive()) {
					// Update header for the new track
					updateHeader(trackIndex);
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
    }

	// Connect to audio service
    private ServiceConnection audioConnection = new ServiceConnection() {
        // A binder that yields no service is ignored and serviceBound stays false. Otherwise the
        // UI is refreshed and the playlists are reconciled.
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) { 
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
            	return;
            }
            serviceBound = true;
            refreshPlaybackUi();
            
            // Check if service has a saved playlist that should be restored
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Same playlist: the service's object replaces ours, since it carries the live
                // position. Different playlist: ours replaces the service's only while it is not
                // preparing, playing or paused, so other audio is not cut off. A missing or empty
                // service playlist is replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Check if it's the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's playlist (it has the correct position)
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // Different playlist - apply only if service is not actively playing/preparing
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Service has no playlist - set ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                
                supportInvalidateOptionsMenu();
                
                // Service is paused on this track
                if (audioService != null && playlist.getCurrentIndex() == currentTrack
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    // When the service is paused on this very track, the time display stops
                    // blinking.
                    AudioItem playlistItem = playlist.getCurrentItem();
                    if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
                return;
            }

            // We don't have a playlist - try to get it from service
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist of its own, the activity adopts the service's only if that one is
            // non-empty, is player type 2, and was recorded for this class name, either equal or
            // contained. The header then shows its current index.
            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                // Restore the service's playlist if it belongs to this activity
                String activityName = Podcast24782_Episode.this.getClass().getName();
                if (activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.activityClassName)) {
                    playlist = servicePlaylist;
                    updateHeader(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Android calls this when the connection is lost, for example when the service process
            // dies, not on unbindService. Only the bound flag and the reference are cleared.
            serviceBound = false;
            audioService = null;
        }
    };

    // Callback from FileDownloader service
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Reacts only to broadcasts whose FROM_URI equals the shown track's url.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Show download progress
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUrl())) {
					// Get bytes downloaded and total
					long bytesDownloaded = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
					
					// With a known total, the text shows downloaded of total, and the bar's max
					// and progress are set in the same units; the bar hides once current reaches
					// total. With a total of 0 or unknown, only the byte count is shown and the
					// bar is untouched.
					if (totalBytes > 0) {
						// Known total size
						String message = TimeFormatter.formatProgress(context, bytesDownloaded, totalBytes,
							context.getString(R.string.downloading_x_of_y_bytesize));
						
						setStatusMessage(message);
						
						// Show progress bar
						int current = TimeFormatter.toProgressUnits(bytesDownloaded);
						int total = TimeFormatter.toProgressUnits(totalBytes);
						
						// Lazy lookup
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(current);
							downloadProgress.setVisibility(current < total ? View.VISIBLE : View.GONE);
						}
					} else {
						// Unknown total size - just show bytes currently downloaded
						String message = TimeFormatter.formatProgress(context, bytesDownloaded,
							context.getString(R.string.downloading_x_bytesize));
						
						setStatusMessage(message);
					}
					
					// Update menu to hide "download" when download starts
					updateCacheMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Show cancel message in status
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUrl())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
				// Show error message in status
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUrl())) {
					String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
					// A specific error message replaces the status text. Without one, the generic
					// ERROR label is shown.
					if (message != null && message.length() > 0) {
						// Final error message - replace download progress message
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						// No error message, just show status
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	// Callback from AudioCache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles cache broadcasts for the shown track. Those for other urls are ignored, except
		 * LOADED, which is matched by cache file name.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
				// Cache has been loaded from disk, check if it's our cache
				String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") 
						|| filename.equals("Podcast24782_cache.dat"))) {
					updateCacheMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUrl())) {
					updateCacheMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				// On a finished or already-cached download the bar hides, the menus refresh and
				// DOWNLOADED is shown, then the status is stored in the cache.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUrl())) {
					// Hide progress bar
					hideDownloadProgress();
					
					updateCacheMenuItems();
					
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);
					
					// Store the downloaded status, keeping the current service position if known
					if (fromUri != null && cacheService != null && playlist != null) {
                        // If the service is unbound or on another track, the position is reported
                        // as -1 and only the status is stored. Otherwise the current service
                        // position is stored together with DOWNLOADED.
                        int currentPos = (audioService != null && isCurrentTrackPlaying()) ? audioService.getPosition() : -1;
                        if (currentPos != -1) {
							cacheService.setProgressWithStatus(fromUri, currentPos, CacheItem.CacheStatus.DOWNLOADED);
						} else {
							cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)
					|| "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUrl())) {
					if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);
					} else {
						// Check for specific error message
						String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							// Final error message - replace download progress message
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							// No error message, just show status
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
					}
					updateCacheMenuItems();
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Track status changed, update menu items
				String trackUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
				if (trackUrl != null && trackUrl.length() > 0 && trackUrl.equals(getCurrentTrackUrl())) {
					String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
					if (statusStr != null) {
						// STATUS must be an exact CacheStatus name; valueOf throws on anything
						// else.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
						setStatusText(status);
						updateCacheMenuItems();
					}
				}
			} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUrl())) {
					// Show deletion message
					setStatusMessage(context.getString(R.string.status_deleted));
					
					// Schedule update after delay to restore status appropriately
					if (handler != null) {
						// After 4500 ms the deletion message gives way to the service's play
						// state. If the service is idle or unbound, the cache status is shown
						// instead, and the menus refresh to drop Delete.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Update status text appropriately
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheStatus.PAUSED);
									} else if (cacheService != null) {
										// Set status to whatever it is in cache
										setStatusText(cacheService.getStatus(getCurrentTrackUrl()));
									}
								} else if (cacheService != null) {
									setStatusText(cacheService.getStatus(getCurrentTrackUrl()));
								}
								
								// Hide Delete menu item
								updateCacheMenuItems();
							}
						}, 4500); // 4-1/2 seconds
					}
					
					Toast.makeText(Podcast24782_Episode.this, 
						context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * On connect the shared cache file is selected and this podcast's file merged into it, the
	 * same order onStart uses. The shown track's status is refreshed. Its saved progress is
	 * applied only when it is not the service's active track, so a live position is not replaced
	 * by a stored one.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder service) { 
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			if (cacheService != null) {
				// Load the cache now that service is connected
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast24782_cache.dat");
				
				// Update cache status now that service is available
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrack);
					if (item != null) {
						updateCacheStatus(item.uri);
						
						// Same test as isCurrentTrackPlaying, written out inline.
						boolean isActiveTrack = audioService != null && 
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.trackIndex == currentTrack;
						if (!isActiveTrack) {
							// Update progress bar from cache
							updateCachedProgress(item.uri);
						}
					}
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			// Clears the reference when the connection is lost; cacheBindRequested is left
			// unchanged.
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	// Handle click on "Play" button
	final class PlayClickListener implements View.OnClickListener {
		/**
		 * Plays with the preferred mode, then logs the Play event whether or not playback started.
		 */
		@Override
		public void onClick(View view) {
			startPlayMode(playMode);
			
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24782");
		}
	}

    // Handle click on "Pause" button
	final class PauseClickListener implements View.OnClickListener {
		@Override
    	public void onClick(View view) {
    		// pausePlayback does nothing unless the service is on this playlist and the shown
    		// track.
    		pausePlayback();
    	}
    }

	// Blink handler
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick flips the current time text between visible and invisible. The timer starts in
        // startBlink and stops in stopBlink and onDestroy. Ticks do nothing until the text view
        // has been found.
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
}
