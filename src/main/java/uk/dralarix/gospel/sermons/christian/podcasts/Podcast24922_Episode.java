/*
 * Shows one podcast episode from the shared current playlist and lets the user play, pause,
 * stream, download, cancel, delete, rewind and share it. The activity binds to AudioService for
 * playback and to AudioCacheService for downloads and saved positions in onStart, and unbinds in
 * onStop. Three local broadcast receivers feed playback, position, download and cache events back
 * into the same UI helpers. loadTrack fills the views for trackIndex. Events are matched to the
 * screen by comparing a broadcast URI with getCurrentFileUri, or by checking the service's
 * playlist and track index against playlist and trackIndex.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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
 * Overrides hooks of AndromoActivity (content layout, theme colours, ads, activity identity) and
 * otherwise runs its own service, receiver and menu logic. Every field below is touched only from
 * the main thread through lifecycle callbacks, service callbacks, local receivers and posted
 * runnables.
 */
public class Podcast24922_Episode extends AndromoActivity
{
    // =========================================================================
    // IDs
    // =========================================================================

    int analyticsId = -1;

    // =========================================================================
    // General
    // =========================================================================

    private static boolean downloadsEnabled = true;

    // =========================================================================
    // AdGate
    // =========================================================================

    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Ad display is decided by one AdGate held in a static field, so every instance of this
     * activity asks the same gate. The string argument is passed through as it stands.
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return adHelper.isAllowed(this, "none");
    }

    // =========================================================================
    // Toolbar, Share
    // =========================================================================

    private boolean shareEnabled = true;

    // =========================================================================
    // Service Connections
    // =========================================================================

    private AudioService audioService;
    /**
     * Both service references are set only in the ServiceConnection callbacks and cleared in
     * onStop or onServiceDisconnected, so either may be null at any time. Code below checks for
     * null first or goes through helpers such as isPlayingThisTrack and isServiceOnThisPlaylist
     * that do.
     */
    private AudioCacheService audioCacheService;

    // =========================================================================
    // Colors
    // =========================================================================

    private int headerBackgroundColor;
    /**
     * Used as the tint for the play and pause icons and as the text colour of the time, status,
     * track and date texts. applyColors overwrites it from the theme or from applyThemeColors, and
     * this starting value stays only when the toolbar theme attribute resolves to 0.
     */
    private int accentColor = -536870913;

    // =========================================================================
    // Player State
    // =========================================================================

    private boolean audioServiceBound;
    /**
     * Set before bindService and cleared in onStop, this flag stops onStart from issuing a second
     * bind while the first connection callback is still pending. audioServiceBound only turns true
     * once onServiceConnected has obtained a non-null service.
     */
    private boolean playerBindRequested;

    /**
     * Set in onServiceConnected even when the service reference comes back null, unlike
     * audioServiceBound.
     */
    private boolean cacheServiceBound;
    /**
     * Blocks a repeat bind of the cache service between the bind call in onStart and its
     * connection callback.
     */
    private boolean cacheBindRequested;

    /**
     * Flipped by statusBlinker on each run; the runnable shows the current-time text when this is
     * true and hides it when false, then inverts it, which produces the blink.
     */
    private boolean statusBlinkVisible;

    // =========================================================================
    // Playlist
    // =========================================================================

    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, with -1 meaning none loaded. loadTrack sets it
     * only when the playlist has an item at the requested index, and onSaveInstanceState carries
     * it across recreation.
     */
    private int trackIndex = -1;
    /**
     * Default play mode until onStart replaces it with PodcastPreferences.getPlayMode. In
     * playEpisode, STREAM makes an uncached downloadable file play from its URI, and any other
     * mode starts a download instead.
     */
    private PlayMode playerType = PlayMode.STREAM;

    // =========================================================================
    // Activity Storage
    // =========================================================================

    private static final String BUNDLE_TRACK = "Track";

    // =========================================================================
    // Menu Items
    // =========================================================================

    private MenuItem gotoTrackMenuItem;
    /**
     * Captured in onCreateOptionsMenu and null until the menu is first built, so updateMenuItems
     * and updateGotoTrackMenu skip them before then.
     */
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;

    // =========================================================================
    // UI References
    // =========================================================================

    private ProgressBar downloadProgressBar;
    /**
     * Views are cached on first lookup by the small getters and setters near the end of the class.
     * onStop clears statusText and seekBar so the next lookup fetches them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;

    /**
     * updateControls shows the play and pause buttons one at a time, and gives buttonsView the
     * listener that matches the current state, so a tap on the whole area toggles playback.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    // =========================================================================
    // Broadcast Receivers
    // =========================================================================

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so there is one registration per start and stop cycle.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Receivers register with LocalBroadcastManager, so they only hear broadcasts sent through the
     * app's own local manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    // =========================================================================
    // Handler
    // =========================================================================

    private final Handler handler = new Handler();

    // =========================================================================
    // Click Listeners
    // =========================================================================

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Plays with the mode read from preferences and logs one analytics event per tap, whether or
     * not playEpisode actually started anything.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            playEpisode(playerType);
            // Analytics
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24922");
        }
    }

    /**
     * Pause acts only when the service holds this playlist and this track; the check lives in
     * pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            pausePlayback();
        }
    }

    // =========================================================================
    // Menu IDs
    // =========================================================================

    private static final int MENU_ID_DOWNLOAD_AND_AUTOPLAY = 11;
    /**
     * Context-menu item ids added by addMenuItem and dispatched in onContextItemSelected; each
     * must stay unique within the context menu.
     */
    private static final int MENU_ID_DOWNLOAD = 12;
    private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ID_STREAM = 14;
    private static final int MENU_ID_PLAY = 15;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_STOP = 17;
    private static final int MENU_ID_REWIND = 18;
    private static final int MENU_ID_DELETE = 19;

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The local broadcast manager is fetched first because onStart registers every receiver
        // through it.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24922_activity_title);
        // Inflate the music controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The episode controls layout replaces the stub. With NO_ID as the inflated id, the
            // inflated root keeps the id from its own layout, and lookups such as R.id.play,
            // R.id.pause and R.id.buttons below search the inflated views.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Play button
        if (playButton == null)
        {
            // Each control is looked up only if not yet cached, and is registered for a context
            // menu so that a long press opens the menu built in onCreateContextMenu.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        // Pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }
        // Analytics
        if (analyticsId == -1)
        {
            // Computed once per instance from the fully qualified activity name; loadTrack later
            // turns this index back into a label for its analytics category.
            analyticsId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24922");
        }
        if (savedInstanceState != null)
        {
            // Bundle restore reads the saved index. onStart reloads the track whenever trackIndex
            // is not -1, so the restored index is shown there even when no playlist is set yet
            // here.
            trackIndex = savedInstanceState.getInt(BUNDLE_TRACK);
            if ((playlist != null) && (trackIndex != -1))
            {
                loadTrack(trackIndex);
            }
        }
        if ((playlist != null) && (trackIndex == -1))
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                // A missing TRACK_INDEX extra yields -1, and loadTrack ignores an index that has
                // no item.
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24922_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }
        // The banner goes into contentAdLayout; loadAds repeats the same call when the base class
        // asks for ads again.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust STREAM_MUSIC while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 makes applyColors resolve the accent from the toolbar theme rather than take
        // a given colour.
        applyColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The playlist comes from Podcast24922_PlaylistManager's shared current playlist. An index
        // that was restored or already loaded wins over the launch intent's TRACK_INDEX, which is
        // read only while trackIndex is still -1.
        if (playlist == null)
        {
            playlist = Podcast24922_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                    {
                        loadTrack(index);
                    }
                }
            }
        }
        // Re-read on every start, so a change made on the PodcastPreferences screen takes effect
        // when the user returns.
        playerType = PodcastPreferences.getPlayMode(this);
        if (!audioServiceBound && !playerBindRequested)
        {
            // The flag is set before bindService so that a second onStart before
            // onServiceConnected does not bind twice. The PLAYER_TYPE extra carries the same value
            // 2 that this class writes to audioService.playerType and that AudioServiceReceiver
            // requires in STATE_CHANGED broadcasts.
            playerBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START");
            intent.setClass(getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START");
            intent.setClass(getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so Android keeps it running after
            // onStop unbinds it, until it is stopped. BIND_IMPORTANT raises its priority while it
            // is bound.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && (audioCacheService != null))
        {
            // When the cache service is already connected, the cache selection and merge run here
            // directly. Otherwise the same two calls run in
            // cacheServiceConnection.onServiceConnected, in the same order: selectCache first,
            // then loadAndMerge.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24922_cache.dat");
        }
        if (audioServiceReceiver == null)
        {
            // Filter for AudioService events. Adding CATEGORY_DEFAULT lets intents that carry that
            // category match as well.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null)
        {
            // Download progress, cancel and error events from FileDownloader. Each handler in
            // FileDownloaderReceiver compares the FROM_URI extra with this screen's file before
            // acting. The DOWNLOADED action is listed here, but that receiver has no branch for
            // it.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheReceiver == null)
        {
            // Cache events. DOWNLOADED and ALREADY_IN_CACHE are handled together, and
            // STATUS_CHANGE carries its file in the FILE extra rather than FROM_URI.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        // With no service connected yet, bindSeekBar only looks up the seek bar.
        // onServiceConnected calls it again once the service arrives.
        bindSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // This runs before audioCacheService is set to null below, so the service reference is
        // handed over while it still exists.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioServiceBound)
        {
            // Unbinding resets both flags so the next onStart binds afresh. Android does not call
            // onServiceDisconnected for an explicit unbind, so the fields are cleared here.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            playerBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Receivers are unregistered and nulled so that the null checks in onStart register them
        // again on the next start.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Cleared so the views are looked up again after the next start. progressUpdater returns
        // early while seekBar is null, which ends its one-second reposting.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // The blink timer is stopped before teardown so its runnable stops toggling
        // timeCurrentText of a destroyed activity.
        stopStatusBlink();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent newIntent)
    {
        if (newIntent != null)
        {
            // setIntent makes the new intent the one getIntent returns in onStart. A new shared
            // playlist replaces the old one only when present, and the track is reloaded only when
            // the intent names one.
            setIntent(newIntent);
            Playlist newPlaylist = Podcast24922_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                playlist = newPlaylist;
            }
            int newIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1)
            {
                loadTrack(newIndex);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the index is saved; the playlist itself is fetched again from
        // Podcast24922_PlaylistManager in onStart.
        outState.putInt(BUNDLE_TRACK, trackIndex);
    }

    // =========================================================================
    // Menus
    // =========================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The item references are kept so that updateMenuItems and updateGotoTrackMenu can toggle
        // visibility outside onPrepareOptionsMenu.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The base class receives the inflater and the menu to add its own entries, and its result
        // is returned as the result of this method.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go-to-track shows only when the service holds this same playlist, the playlist has a
        // current index, and that index differs from the episode on screen. Example: playlist
        // current index 3 with trackIndex 1 shows it, while current index 1 hides it.
        if (gotoTrackMenuItem != null)
        {
            boolean visible = false;
            if ((playlist != null) && (audioService != null))
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();
                visible = samePlaylist && (playlistIndex != -1) && (playlistIndex != trackIndex);
            }
            gotoTrackMenuItem.setVisible(visible);
        }
        // Download, cancel and delete are offered only with downloads enabled, a connected cache
        // service and a playlist. Download needs a downloadable item with no local copy and a
        // cache status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Cancel shows here
        // for QUEUED or DOWNLOADING, and delete needs a local copy.
        if (Podcast24922_Episode.downloadsEnabled && (audioCacheService != null) && (playlist != null))
        {
            String currentFile = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canCache = (item != null) && item.isDownloadable() && !audioCacheService.hasLocalFile(currentFile);
            if (downloadMenuItem != null)
            {
                downloadMenuItem.setVisible(canCache && isDownloadable(currentFile));
            }
            if (cancelDownloadMenuItem != null)
            {
                cancelDownloadMenuItem.setVisible(canCache && isQueuedOrDownloading(currentFile));
            }
            if (deleteMenuItem != null)
            {
                deleteMenuItem.setVisible((item != null) && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri()));
            }
        }
        else
        {
            if (downloadMenuItem != null)
            {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null)
            {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null)
            {
                deleteMenuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            // Delete and download go straight to the bound cache service when it is connected.
            // Otherwise the same request is sent as a start intent to AudioCacheService that
            // carries the file URI.
            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentFileUri());
                }
                else
                {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE");
                    deleteIntent.setClass(getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                }
                else
                {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD");
                    downloadIntent.setClass(getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    // A plain download sends AUTOPLAY false. The context menu's download-and-play
                    // entry sends true together with a PendingIntent.
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            // Loads the playlist's current index, or shows a toast when there is no current index
            // or no playlist at all.
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    int playlistIndex = playlist.getCurrentIndex();
                    if (playlistIndex != -1)
                    {
                        loadTrack(playlistIndex);
                        return true;
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Rewind needs the service on this playlist. It seeks the service to 0 and zeroes the
            // saved progress of the playlist's current item, which may differ from trackIndex. The
            // bar resets only when the service is on this very track.
            case R.id.rewind:
                if (isServiceOnThisPlaylist())
                {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null))
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share:
                // Builds "title (artist, album, date) uri" from the fields that are non-empty. The
                // date is included only if DateParser can parse it, and then as an abbreviated
                // date. Example: title T, no artist, album B and a valid date give "T (B, date)
                // uri". With no playlist, the activity title is shared instead.
                String text = "";
                String stationName = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        // Title
                        String currentTitle = currentItem.title;
                        String currentArtist = currentItem.artist;
                        String currentAlbum = currentItem.album;
                        String currentDate = currentItem.date;
                        boolean hasArtist = (currentArtist != null) && (currentArtist.length() > 0);
                        boolean hasAlbum = (currentAlbum != null) && (currentAlbum.length() > 0);
                        boolean hasDate = (currentDate != null) && (currentDate.length() > 0);
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            currentTitle += " (";
                            if (hasArtist)
                            {
                                currentTitle += currentArtist;
                                if (hasAlbum)
                                {
                                    currentTitle += ", " + currentAlbum;
                                }
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(currentDate);
                                    if (date != null)
                                    {
                                        currentTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                currentTitle += currentAlbum;
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(currentDate);
                                    if (date != null)
                                    {
                                        currentTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date date = DateParser.parse(currentDate);
                                if (date != null)
                                {
                                    currentTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            currentTitle += ")";
                        }
                        // The episode URI is appended after the title, so the shared text points
                        // at the audio itself.
                        text = currentTitle + " " + currentItem.uri;
                    }
                }
                else
                {
                    text = stationName;
                }
                // ACTION_SEND with text/plain lets any app that accepts shared text receive it.
                // The listening_to string wraps the text, and startActivity is called without a
                // chooser.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                startActivity(intent);
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    // Cancel has no intent fallback, so without a connected cache service nothing
                    // happens.
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.stop:
                if (isServiceOnThisPlaylist())
                {
                    // Stop is sent as a start intent to AudioService rather than as a direct call,
                    // and only when the service holds this playlist.
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP");
                    stopIntent.setClass(getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // =========================================================================
    // Context Menu
    // =========================================================================

    @Override
    public void onCreateContextMenu(ContextMenu ContextMenu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The base class fills the menu first, and addMenuItem then skips any id that is already
        // present.
        super.onCreateContextMenu(ContextMenu, view, menuInfo);
        if (ContextMenu == null)
        {
            return;
        }
        ContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        // Two layouts are built. A downloadable item that is not cached yet gets download,
        // download-and-play, cancel and stream, plus pause and stop for this track. Anything else,
        // including a cached file, a non-downloadable item or no item, gets play, pause and stop.
        // Rewind and delete are added in both cases.
        if ((audioCacheService != null) && (playlist != null))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if ((item != null) && item.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentFileUri()))
            {
                if (Podcast24922_Episode.downloadsEnabled && isDownloadable(getCurrentFileUri()))
                {
                    addMenuItem(ContextMenu, MENU_ID_DOWNLOAD_AND_AUTOPLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(ContextMenu, MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri()))
                {
                    addMenuItem(ContextMenu, MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                String streamSource = getCurrentFileUri();
                boolean allowStreaming = false;
                if (audioCacheService != null)
                {
                    CacheStatus status = audioCacheService.getStatus(streamSource);
                    // Stream is offered only while the file is not already streaming, downloading,
                    // downloaded, playing or paused.
                    allowStreaming = ((status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING) && (status != CacheStatus.PAUSED));
                }
                if (allowStreaming)
                {
                    addMenuItem(ContextMenu, MENU_ID_STREAM, R.string.audio_context_menu_stream);
                }
                // Pause needs the service playing this track; stop also accepts a paused service.
                if (isPlayingThisTrack() && audioService.isPlaying())
                {
                    addMenuItem(ContextMenu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(ContextMenu, MENU_ID_STOP, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                if (audioService == null)
                {
                    // With no service, isPlayingThisTrack is false, so the condition is true
                    // through short-circuiting and Play is added without calling audioService.
                    if (!isPlayingThisTrack() || !audioService.isPlaying())
                    {
                        addMenuItem(ContextMenu, MENU_ID_PLAY, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    if (!isPlayingThisTrack() || !audioService.isPlaying())
                    {
                        addMenuItem(ContextMenu, MENU_ID_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack() && audioService.isPlaying())
                    {
                        addMenuItem(ContextMenu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(ContextMenu, MENU_ID_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears once the bar is past 0, whether that progress came from the service
            // or from saved cache progress.
            if ((seekBar != null) && (seekBar.getProgress() > 0))
            {
                addMenuItem(ContextMenu, MENU_ID_REWIND, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.hasLocalFile(getCurrentFileUri()))
            {
                addMenuItem(ContextMenu, MENU_ID_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    // =========================================================================
    // Menu Helper
    // =========================================================================

    private static void addMenuItem(ContextMenu menu, int itemId, int labelResId)
    {
        // Adds the item only if its id is not in the menu yet, so a rebuilt menu gets no duplicate
        // entries. Group and order are both 0.
        MenuItem existing = menu.findItem(itemId);
        if (existing == null)
        {
            menu.add(0, itemId, 0, labelResId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Cases that break (stream, play, and download-and-play when an item exists) reach the
        // single analytics call at the end. The other cases return true at once and log nothing.
        switch (item.getItemId())
        {
            case MENU_ID_STREAM:
                playEpisode(PlayMode.STREAM);
                break;
            case MENU_ID_DOWNLOAD_AND_AUTOPLAY:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        String title = selectedItem.title;
                        // The PendingIntent from Podcast24922.createPlayPendingIntent for this
                        // playlist, index and title, built with the next RequestCodes value, goes
                        // to the cache service directly, or in the AUTOPLAY_INTENT extra when the
                        // service is not bound.
                        int pendingRequest = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast24922.createPlayPendingIntent(this, playlist, trackIndex, title, pendingRequest);
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD");
                            downloadIntent.setClass(getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            case MENU_ID_DOWNLOAD:
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                }
                else
                {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD");
                    downloadIntent.setClass(getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case MENU_ID_CANCEL_DOWNLOAD:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case MENU_ID_REWIND:
                if (isServiceOnThisPlaylist())
                {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null))
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case MENU_ID_DELETE:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentFileUri());
                }
                else
                {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE");
                    deleteIntent.setClass(getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;
            case MENU_ID_PLAY:
                playEpisode(playerType);
                break;
            case MENU_ID_PAUSE:
                // Pause acts only on this track, and pausePlayback repeats the same check.
                if (isPlayingThisTrack())
                {
                    pausePlayback();
                }
                return true;
            case MENU_ID_STOP:
                if (isServiceOnThisPlaylist())
                {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP");
                    stopIntent.setClass(getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Analytics
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24922");
        return true;
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    @Override
    protected final void applyThemeColors(int headerColor, int accentColor)
    {
        // A header colour of -1 leaves the header backgrounds untouched. The accent colour is
        // passed on, where -1 means resolve it from the theme.
        if (headerColor != -1)
        {
            headerBackgroundColor = headerColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(headerBackgroundColor);
            }
            LinearLayout headerTextLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerTextLayout != null)
            {
                headerTextLayout.setBackgroundColor(headerBackgroundColor);
            }
        }
        applyColors(accentColor);
    }

    private void applyColors(int requestedAccentColor)
    {
        // With -1, the accent becomes the text colour of a context themed with the toolbar_theme
        // attribute; if that attribute resolves to 0, the previous accentColor stays. SRC_IN
        // tinting replaces the icon colours with accentColor while keeping the icon shapes.
        if (requestedAccentColor == -1)
        {
            int attrRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attrRes != 0)
            {
                int resolvedAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrRes));
                accentColor = resolvedAccentColor;
            }
        }
        else
        {
            accentColor = requestedAccentColor;
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(accentColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null)
        {
            statusTextView.setTextColor(accentColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(accentColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
        {
            trackText.setTextColor(accentColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
        {
            dateText.setTextColor(accentColor);
        }
    }

    // =========================================================================
    // Load interface
    // =========================================================================

    @Override
    public final String[] getActivityClasses()
    {
        // The class list is read from a string array resource on every call.
        Resources r = getResources();
        return r.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24922_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected final boolean isHomeActivity()
    {
        return true;
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // =========================================================================
    // Service Connections
    // =========================================================================

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceRef yields the service. A null result
            // returns early and leaves audioServiceBound false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null)
            {
                return;
            }
            audioServiceBound = true;
            bindSeekBar();
            // Reconciles the activity's playlist with the service's. An empty service playlist
            // takes ours. An equal one replaces ours, so both share the service's instance. A
            // different one is replaced only when the service is not preparing, playing or paused,
            // so a playing podcast is not cut off.
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    // Setting playerType 2 marks the service as driven by this kind of screen; the
                    // receiver's STATE_CHANGED check and the branch below both test for that
                    // value.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                }
                else
                {
                    if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Paused))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The menu is rebuilt so that go-to-track reflects the reconciled playlist. When
                // this track is the playlist's current one and the service is paused on the same
                // item, the blink stops to match the paused display.
                supportInvalidateOptionsMenu();
                if (audioService != null)
                {
                    boolean currentSelected = playlist.getCurrentIndex() == trackIndex;
                    if (currentSelected && (audioService.state == AudioService.PlaybackState.Paused))
                    {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if ((playlistItem != null) && playlistItem.isSameAs(audioService.getCurrentItem()))
                        {
                            stopStatusBlink();
                        }
                    }
                }
            }
            else
            {
                // With no playlist yet, the activity adopts the service's playlist only if the
                // service uses player type 2 and the playlist belongs to this activity. Ownership
                // means an exact class-name match or a class name that contains ownerName. The
                // service's current track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
                {
                    String activityClassName = Podcast24922_Episode.this.getClass().getName();
                    if ((activityClassName.equals(servicePlaylist.activityClassName)) || activityClassName.contains(servicePlaylist.ownerName))
                    {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // cacheServiceBound is set even if the reference is null; the cache setup below runs
            // only for a real service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null)
            {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24922_cache.dat");
                if (playlist != null)
                {
                    // On connect, the status line is refreshed for the loaded episode. Saved
                    // progress is restored unless the service is already on this very track, where
                    // bindSeekBar shows the live position instead.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        refreshCacheStatus(item.uri);
                        boolean sameTrackPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
                        if (!sameTrackPlaying)
                        {
                            restoreSavedProgress(item.uri);
                        }
                    }
                    // The menu items are refreshed because their visibility depends on the cache
                    // service that just connected.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // =========================================================================
    // Blinking
    // =========================================================================

    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing happens until setCurrentTime has looked up the time view, so a blink that
            // starts before the first time update is silent.
            if (timeCurrentText != null)
            {
                timeCurrentText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    // =========================================================================
    // Service status display
    // =========================================================================

    private void updateControls(boolean isPlaying)
    {
        // Reuses cached views and finds them on first use. isPlaying true shows pause, hides play
        // and makes a tap on the area pause; false does the reverse.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void loadTrack(int index)
    {
        // Does nothing when the index has no item, so the previous trackIndex and views stay.
        // Otherwise it fills title, "x of y", date, description and the hidden artist section. It
        // then refreshes status, duration, saved position, menus and controls, and logs one
        // analytics event.
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                trackIndex = index;
                String safeTitle = item.title;
                String safeDescription = item.description;
                String safeDate = "";
                if ((item.date != null) && (item.date.length() > 0))
                {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null)
                    {
                        // Dates are shown relative to now with minute resolution and abbreviated
                        // units and months. A date that DateParser cannot parse is shown as the
                        // raw string.
                        CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        safeDate = relativeDate.toString();
                    }
                    else
                    {
                        safeDate = item.date;
                    }
                }

                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    titleTextView.setText(safeTitle);
                }
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null))
                {
                    // The position is shown 1-based: trackIndex 2 in a 7-item playlist passes 3
                    // and 7 to x_of_y.
                    String trackStatus = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null)
                    {
                        trackTextView.setText(trackStatus);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackTextView != null)
                {
                    trackTextView.setVisibility(View.GONE);
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if ((safeDate != null) && (safeDate.length() > 0))
                {
                    if (dateTextView != null)
                    {
                        dateTextView.setText(safeDate);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateTextView != null)
                {
                    dateTextView.setVisibility(View.GONE);
                }
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null)
                {
                    // A null description falls back to the no_description string, while an empty
                    // one is shown as empty.
                    String text = (safeDescription != null) ? safeDescription : getString(R.string.no_description);
                    descriptionTextView.setText(text);
                }
                TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
                View artistHeadingLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if (("".length() > 0))
                {
                    if (artistHeadingTextView != null)
                    {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistHeadingLine != null)
                    {
                        artistHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText("");
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingTextView != null)
                    {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistHeadingLine != null)
                    {
                        artistHeadingLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                refreshCacheStatus(item.uri);
                // Any status other than DOWNLOADING hides a download bar left from another
                // episode; FileDownloaderReceiver shows it again on progress for this file.
                if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING)
                {
                    hideDownloadProgress();
                }
                int duration = item.duration;
                // The item duration is formatted with TimeFormatter.formatSeconds, and the bar max
                // becomes duration times 1000: 1800 gives 1,800,000. A duration of 0 or less
                // leaves the previous total and max in place.
                if (duration > 0)
                {
                    String time = TimeFormatter.formatSeconds(duration);
                    setTotalTime(time);
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(duration * 1000);
                    }
                }
                // Saved progress is restored after the max is set, because a SeekBar clamps its
                // progress to the current max.
                restoreSavedProgress(item.uri);
                updateGotoTrackMenu();
                updateMenuItems();
                // syncPlayerState runs last, so the service's state can override the cache status
                // text set above. It returns at once when no service is bound.
                syncPlayerState();
                // Analytics
                // One "Show Track" event is sent per loaded track, under a category built from
                // this activity's analytics label.
                String analyticsLabel = AppUtils.getActivityName(this, analyticsId);
                String eventCategory = "Podcast (" + analyticsLabel + ")";
                Analytics.logEvent(eventCategory, "Show Track", safeTitle);
            }
        }
    }

    private void playEpisode(PlayMode playerType)
    {
        // Nothing happens without a valid index. The bound service receives this playlist and
        // autoplay before any intent is sent, so it plays from this list.
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // Assets and local files play directly. The seek bar's position is sent as SEEK_TO
                // and also stored as saved progress.
                if (item.isAsset() || item.isLocalFile())
                {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY");
                    intent.setClass(getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    setStatusText(CacheStatus.PLAYING);
                    startAudioService(intent);
                }
                else if (!item.isLiveStream())
                {
                    // Remote, non-live, downloadable items need the cache service, and without it
                    // a toast reports that the cache cannot be reached. Remote items that are live
                    // streams or not downloadable start nothing in this method beyond the service
                    // setup above.
                    if (item.isDownloadable())
                    {
                        if (audioCacheService != null)
                        {
                            // A cached copy is played. The status shown is STREAMING when the
                            // service's current item has this URI and isPlayingLocalFile is true,
                            // and PLAYING otherwise.
                            if (audioCacheService.hasLocalFile(item.uri))
                            {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY");
                                intent.setClass(getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                CacheStatus status;
                                if (audioService != null)
                                {
                                    boolean currentTrackSelected = isCurrentTrack(audioService.getCurrentItem().uri);
                                    if (currentTrackSelected && audioService.isPlayingLocalFile())
                                    {
                                        status = CacheStatus.STREAMING;
                                    }
                                    else
                                    {
                                        status = CacheStatus.PLAYING;
                                    }
                                }
                                else
                                {
                                    status = CacheStatus.PLAYING;
                                }
                                setStatusText(status);
                                startAudioService(intent);
                            }
                            else if (playerType == PlayMode.STREAM)
                            {
                                // In STREAM mode an uncached file is played from its URI. The
                                // status becomes PLAYING when the service's current item has this
                                // URI and isStreaming is true, and STREAMING otherwise.
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY");
                                intent.setClass(getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                CacheStatus status;
                                if (audioService != null)
                                {
                                    boolean currentTrackSelected = isCurrentTrack(audioService.getCurrentItem().uri);
                                    if (currentTrackSelected && audioService.isStreaming())
                                    {
                                        status = CacheStatus.PLAYING;
                                    }
                                    else
                                    {
                                        status = CacheStatus.STREAMING;
                                    }
                                }
                                else
                                {
                                    status = CacheStatus.STREAMING;
                                }
                                setStatusText(status);
                                startAudioService(intent);
                            }
                            else if (isDownloadable(item.uri))
                            {
                                // In any other mode a download is started with true as its second
                                // argument, after the seek position is stored. This needs a
                                // non-empty URI and available external storage, and a toast
                                // reports each failure.
                                String url = item.uri;
                                if ((url != null) && (url.length() > 0))
                                {
                                    if (StorageUtils.isExternalStorageAvailable())
                                    {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        boolean started = audioCacheService.startDownload(url, true);
                                        if (!started)
                                        {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    private void pausePlayback()
    {
        // Pausing is limited to this playlist and this track, so the pause button on one episode
        // screen cannot pause another episode. The cache entry is marked PAUSED before the PAUSE
        // intent is sent.
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex)))
        {
            if (audioCacheService != null)
            {
                audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
            }
            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    private void syncPlayerState()
    {
        // Mirrors the STATE_CHANGED handling in AudioServiceReceiver but reads the state straight
        // from the bound service; keep the two in step when changing either.
        if (audioService == null)
        {
            return;
        }
        boolean isPlaying = audioService.isPlaying();
        updateControls(isPlaying);
        PlaybackState state = audioService.getState();
        // Playing rebinds the live seek bar, starts the blink, and shows the cache's status if it
        // has one (such as DOWNLOADED), else PLAYING. Paused stops the blink. Stopped resets the
        // bar. Preparing shows "buffering" only for a downloadable item with no local copy.
        if (state == PlaybackState.Playing)
        {
            bindSeekBar();
            startStatusBlink();
            CacheStatus defaultStatus = CacheStatus.PLAYING;
            String fileUri = getCurrentFileUri();
            CacheStatus resolvedStatus = resolveCacheStatus(fileUri, defaultStatus);
            setStatusText(resolvedStatus);
        }
        else if (state == PlaybackState.Paused)
        {
            stopStatusBlink();
            setStatusText(CacheStatus.PAUSED);
        }
        else if (state == PlaybackState.Stopped)
        {
            resetSeekBar();
            startStatusBlink();
            CacheStatus defaultStatus = CacheStatus.STOPPED;
            String fileUri = getCurrentFileUri();
            CacheStatus resolvedStatus = resolveCacheStatus(fileUri, defaultStatus);
            setStatusText(resolvedStatus);
        }
        else if (state == PlaybackState.Preparing)
        {
            startStatusBlink();
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if ((audioItem != null) && audioItem.isDownloadable())
                {
                    boolean hasLocalFile = (audioCacheService != null) && audioCacheService.hasLocalFile(audioItem.uri);
                    if (!hasLocalFile)
                    {
                        String buffering = getString(R.string.buffering);
                        setStatusMessage(buffering);
                    }
                }
            }
        }
    }

    private int getSeekPosition()
    {
        // Returns the bar's progress, or 0 when no bar can be found. playEpisode sends this value
        // as SEEK_TO and stores it as saved progress.
        int position = 0;
        if (getSeekBar() != null)
        {
            position = seekBar.getProgress();
        }
        return position;
    }

    private void refreshCacheStatus(String fileName)
    {
        // Without a cache service the status text is left unchanged.
        if (audioCacheService != null)
        {
            CacheStatus status = audioCacheService.getStatus(fileName);
            setStatusText(status);
        }
    }

    /**
     * Restores only a positive saved position; 0 or no record resets the bar to the start.
     */
    private void restoreSavedProgress(String fileName)
    {
        // Without a cache service nothing changes, not even a reset to the start.
        if (audioCacheService != null)
        {
            int position = audioCacheService.getProgress(fileName);
            if (position > 0)
            {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null)
                {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                }
            }
            else
            {
                resetSeekBar();
            }
        }
    }

    private void resetSeekBar()
    {
        // The time text is reset to 0:00 even when no seek bar exists.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startStatusBlink()
    {
        // Starts only once setCurrentTime has looked up timeCurrentText, and makes the text
        // visible when starting.
        if ((statusBlinker != null) && (timeCurrentText != null))
        {
            statusBlinker.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    void stopStatusBlink()
    {
        if (statusBlinker != null)
        {
            statusBlinker.stop();
        }
    }

    // =========================================================================
    // Seek bar
    // =========================================================================

    private void bindSeekBar()
    {
        boolean isCurrentTrackSelected = false;
        // The seek bar is re-fetched on every call because onStop clears the field. The rest of
        // the binding runs only while the audio service is connected.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null))
        {
            boolean isSameService = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            isCurrentTrackSelected = isSameService && (audioService.trackIndex == trackIndex);
            // When the service is prepared on this very track, max, position and total come from
            // the service, and positions of 0 or less show 0:00. One progressUpdater run is posted
            // for a second later if the service is playing. Otherwise the bar shows this track's
            // saved cache progress, or 0.
            if (audioService.isPrepared() && isCurrentTrackSelected)
            {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                int position = audioService.getPosition();
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                String time = "0:00";
                duration = audioService.getDuration();
                if (duration > 0)
                {
                    time = TimeFormatter.format(duration);
                }
                setTotalTime(time);
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                AudioItem currentItem = null;
                if (playlist != null)
                {
                    currentItem = playlist.getItem(trackIndex);
                }
                if ((audioCacheService != null) && (currentItem != null))
                {
                    int position = audioCacheService.getProgress(currentItem.uri);
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }
            // Each call installs a new listener that replaces the earlier one. Only user drags
            // act: the service seeks only when it is on this track, while the time text and saved
            // progress update for the episode on screen either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && (audioService != null))
                    {
                        boolean isCurrentTrack = playlist != null;
                        if (isCurrentTrack && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex))
                        {
                            audioService.seekTo(progress);
                        }
                        String progressTime = TimeFormatter.format(progress);
                        setCurrentTime(progressTime);
                        if (audioCacheService != null)
                        {
                            String currentUri = getCurrentFileUri();
                            audioCacheService.setProgress(currentUri, progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            // Pause is shown only when the service is playing and is on this very track.
            updateControls(audioService.isPlaying() && isCurrentTrackSelected);
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Stops reposting once onStop clears seekBar or the service is gone. While playing or
            // paused it updates the position only for this track, and it reposts itself every 1000
            // ms only while playing, so a pause ends the loop after one more update.
            if ((seekBar == null) || (audioService == null))
            {
                return;
            }
            if ((audioService.isPlaying() || audioService.isPaused()))
            {
                boolean isCurrentTrack = playlist != null;
                if (isCurrentTrack && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex))
                {
                    int position = audioService.getPosition();
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        String time = "0:00";
                        setCurrentTime(time);
                    }
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // =========================================================================
    // Broadcast Receivers
    // =========================================================================

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // STATE_CHANGED updates the controls only for player type 2 with an item present, when
            // trackIndex is the playlist's current index and the item matches the playlist's
            // current item. Any other state change shows this screen as not playing.
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                boolean isSamePlaylist = (playerType == 2) && (playlist != null) && (item != null) && (playlist.getCurrentIndex() == trackIndex) && item.isSameAs(playlist.getCurrentItem());
                if (isSamePlaylist)
                {
                    // The STATE extra must be the exact name of a PlaybackState constant, since
                    // valueOf converts it.
                    PlaybackState enumState = PlaybackState.valueOf(state);
                    boolean isPlaying = enumState == PlaybackState.Playing;
                    updateControls(isPlaying);
                    if (enumState == PlaybackState.Playing)
                    {
                        bindSeekBar();
                        startStatusBlink();
                        CacheStatus defaultStatus = CacheStatus.PLAYING;
                        String fileUri = getCurrentFileUri();
                        CacheStatus resolvedStatus = resolveCacheStatus(fileUri, defaultStatus);
                        setStatusText(resolvedStatus);
                    }
                    else if (enumState == PlaybackState.Paused)
                    {
                        stopStatusBlink();
                        setStatusText(CacheStatus.PAUSED);
                    }
                    else if (enumState == PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        startStatusBlink();
                        CacheStatus defaultStatus = CacheStatus.STOPPED;
                        String fileUri = getCurrentFileUri();
                        CacheStatus resolvedStatus = resolveCacheStatus(fileUri, defaultStatus);
                        setStatusText(resolvedStatus);
                    }
                    else if (enumState == PlaybackState.Preparing)
                    {
                        startStatusBlink();
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if ((audioItem != null) && audioItem.isDownloadable())
                            {
                                boolean hasLocalFile = (audioCacheService != null) && audioCacheService.hasLocalFile(audioItem.uri);
                                if (!hasLocalFile)
                                {
                                    String buffering = getString(R.string.buffering);
                                    setStatusMessage(buffering);
                                }
                            }
                        }
                    }
                    // Go-to-track is refreshed only when the new state is Playing.
                    boolean isPlayingState = AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing;
                    if (isPlayingState)
                    {
                        updateGotoTrackMenu();
                    }
                }
                else
                {
                    // A state change for another track or playlist resets this screen to a stopped
                    // look: zero position, play button and a blinking time.
                    resetSeekBar();
                    updateControls(false);
                    startStatusBlink();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are matched by file URI, not by playlist, and stored in the
                // cache as saved progress that restoreSavedProgress later reads.
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                boolean isCurrentTrack = isCurrentTrack(fileName);
                if (isCurrentTrack)
                {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    }
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(fileName, position);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update for now-playing text
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows the service to its new track only when it holds this playlist; an index
                // equal to the one on screen changes nothing.
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if (isServiceOnThisPlaylist() && newTrackIndex != trackIndex)
                {
                    loadTrack(newTrackIndex);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                // Any service error shows ERROR in the status line while a service is bound,
                // without checking which track failed.
                if (audioService != null)
                {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Download events are ignored unless FROM_URI equals this screen's file URI, and an
            // empty URI never matches.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                boolean matchesCurrentFile = (fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileUri());
                if (matchesCurrentFile)
                {
                    long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows "x of y". Both values are converted
                    // with TimeFormatter.toProgressUnits for the bar, which hides once progress
                    // reaches max. With no total, only the downloaded size is shown and the bar is
                    // left as it is.
                    if (max > 0)
                    {
                        String downloadMessage = context.getString(R.string.downloading_x_of_y_bytesize);
                        String progressText = TimeFormatter.formatProgress(context, progress, max, downloadMessage);
                        setStatusMessage(progressText);
                        int progressValue = TimeFormatter.toProgressUnits(progress);
                        int maxValue = TimeFormatter.toProgressUnits(max);
                        if (downloadProgressBar == null)
                        {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null)
                        {
                            downloadProgressBar.setMax(maxValue);
                            downloadProgressBar.setProgress(progressValue);
                            downloadProgressBar.setVisibility((progressValue < maxValue) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String downloadMessage = context.getString(R.string.downloading_x_bytesize);
                        String progressText = TimeFormatter.formatProgress(context, progress, downloadMessage);
                        setStatusMessage(progressText);
                    }
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Cancellation and errors both hide the download bar and refresh the menu items.
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                boolean matchesCurrentFile = (fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileUri());
                if (matchesCurrentFile)
                {
                    setStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                boolean matchesCurrentFile = (fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileUri());
                if (matchesCurrentFile)
                {
                    // A non-empty error message is shown through the error_message string;
                    // otherwise the generic ERROR label is shown.
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        String errorText = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(errorText);
                    }
                    else
                    {
                        setStatusText(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                boolean isAudioCache = (filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast24922_cache.dat"));
                if (isAudioCache)
                {
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                boolean matchesCurrentFile = (fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileUri());
                if (matchesCurrentFile)
                {
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // DOWNLOADED and ALREADY_IN_CACHE share one path: hide the bar, refresh the menus,
                // show DOWNLOADED, then record DOWNLOADED in the cache.
                String downloadedFileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                boolean matchesCurrentFile = (downloadedFileUri != null) && (downloadedFileUri.length() > 0) && downloadedFileUri.equals(getCurrentFileUri());
                if (matchesCurrentFile)
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheStatus.DOWNLOADED);
                    if (downloadedFileUri != null && audioCacheService != null && playlist != null)
                    {
                        // -1 stands for a service not on this track: only the status is recorded and the
                        // stored progress is kept. Otherwise the live position is stored with the
                        // status.
                        int currentPosition = isPlayingThisTrack() ? audioService.getPosition() : -1;
                        if (currentPosition != -1)
                        {
                            audioCacheService.setProgressWithStatus(downloadedFileUri, currentPosition, CacheStatus.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setStatus(downloadedFileUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String deletedFileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                boolean matchesCurrentFile = (deletedFileUri != null) && (deletedFileUri.length() > 0) && deletedFileUri.equals(getCurrentFileUri());
                if (matchesCurrentFile)
                {
                    // Shows "deleted" for 4500 ms, then restores a status: PLAYING or PAUSED from
                    // the service, otherwise the cache's status for the current file, and
                    // refreshes the menus. The delayed runnable reads the fields when it runs, so
                    // it reflects whichever episode is on screen by then.
                    String status = context.getString(R.string.status_deleted);
                    setStatusMessage(status);
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        setStatusText(CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        setStatusText(CacheStatus.PAUSED);
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFileUri());
                                        setStatusText(cacheStatus);
                                    }
                                }
                                else if (audioCacheService != null)
                                {
                                    CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFileUri());
                                    setStatusText(cacheStatus);
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast24922_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String cancelledFileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                boolean matchesCurrentFile = (cancelledFileUri != null) && (cancelledFileUri.length() > 0) && cancelledFileUri.equals(getCurrentFileUri());
                if (matchesCurrentFile)
                {
                    setStatusText(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                boolean matchesCurrentFile = (fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileUri());
                if (matchesCurrentFile)
                {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        String errorText = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(errorText);
                    }
                    else
                    {
                        setStatusText(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                boolean matchesCurrentFile = (fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileUri());
                if (matchesCurrentFile)
                {
                    String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusString != null)
                    {
                        // The STATUS extra must name a CacheStatus constant exactly, because
                        // valueOf converts it.
                        CacheStatus status = CacheStatus.valueOf(statusString);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    // =========================================================================
    // UI Helpers
    // =========================================================================

    private void setStatusMessage(String message)
    {
        // Writes free text to the status line; setStatusText is the variant that takes CacheStatus
        // labels. Both look up the view on first use.
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(message);
        }
    }

    private CacheStatus resolveCacheStatus(String fileUri, CacheStatus fallbackStatus)
    {
        // Prefers the cache's status and falls back only when it is NONE or no cache service is
        // bound. Example: a downloaded episode that is playing shows DOWNLOADED, not PLAYING.
        CacheStatus status = CacheStatus.NONE;
        if (audioCacheService != null)
        {
            status = audioCacheService.getStatus(fileUri);
        }
        return status != CacheStatus.NONE ? status : fallbackStatus;
    }

    private void setStatusText(CacheStatus status)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            // STOPPED and READY blank the status line, and every other status shows its getLabel
            // text.
            String statusMessage = status == CacheStatus.STOPPED || status == CacheStatus.READY ? "" : status.getLabel(this);
            statusText.setText(statusMessage);
        }
    }

    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setTotalTime(String time)
    {
        if (timeTotalText == null)
        {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null)
        {
            timeTotalText.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (timeCurrentText == null)
        {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null)
        {
            timeCurrentText.setText(time);
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgressBar == null)
        {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null)
        {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    private void startAudioService(Intent intent)
    {
        // The service is started first, so Android keeps it running on its own, then bound if not
        // yet bound. When it is already bound, the seek bar is rebound to pick up the new track.
        startService(intent);
        if (!audioServiceBound)
        {
            playerBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            bindSeekBar();
        }
    }

    // =========================================================================
    // Cache / Download helpers
    // =========================================================================

    private boolean isCurrentTrackSelected()
    {
        // True when the playlist's current index is the episode on screen; updateGotoTrackMenu
        // uses it to hide go-to-track.
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isServiceOnThisPlaylist()
    {
        // Checks only that the service holds this playlist, not which track it is on;
        // isPlayingThisTrack adds the track check.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isPlayingThisTrack()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
    }

    private boolean isCurrentTrack(String fileName)
    {
        // Compares with getCurrentFileUri. A null or empty name never matches, so with no item
        // loaded nothing matches.
        return (fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileUri());
    }

    private CacheStatus getCacheStatus(String fileName)
    {
        // NONE while the cache service is not connected.
        if (audioCacheService == null)
        {
            return CacheStatus.NONE;
        }
        return audioCacheService.getStatus(fileName);
    }

    private boolean isDownloading(String fileName)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(fileName);
        return status == CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fileName)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(fileName);
        return (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
    }

    /**
     * A cache-status check only: false without a cache service, and false for QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. Any other status, including NONE, allows a download.
     */
    private boolean isDownloadable(String fileName)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(fileName);
        return (status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING);
    }

    private String getCurrentFileUri()
    {
        // The URI of the episode at trackIndex, or an empty string when nothing is loaded. The
        // broadcast matchers reject empty URIs, so no event matches then.
        if (playlist != null)
        {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null)
            {
                return currentItem.uri;
            }
        }
        return "";
    }

    private void updateGotoTrackMenu()
    {
        // Requires a loaded track, the service on this playlist, and a playlist current index
        // other than this track. The menu is invalidated only when the visibility actually
        // changes.
        if (gotoTrackMenuItem != null)
        {
            boolean visible = gotoTrackMenuItem.isVisible();
            boolean showItem = false;
            if (audioService != null && trackIndex != -1 && isServiceOnThisPlaylist() && !isCurrentTrackSelected())
            {
                showItem = true;
            }
            if (visible != showItem)
            {
                gotoTrackMenuItem.setVisible(showItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems()
    {
        // Keeps the cached menu items in step with the cache service and invalidates only on a
        // real visibility change. Invalidation makes the system run onPrepareOptionsMenu again,
        // which recomputes the same items.
        boolean shouldInvalidateMenu = false;
        boolean canUseCache = (audioCacheService != null) && (playlist != null);
        if (!canUseCache)
        {
            if ((downloadMenuItem != null) && downloadMenuItem.isVisible())
            {
                downloadMenuItem.setVisible(false);
                shouldInvalidateMenu = true;
            }
            if ((cancelDownloadMenuItem != null) && cancelDownloadMenuItem.isVisible())
            {
                cancelDownloadMenuItem.setVisible(false);
                shouldInvalidateMenu = true;
            }
            if ((deleteMenuItem != null) && deleteMenuItem.isVisible())
            {
                deleteMenuItem.setVisible(false);
                shouldInvalidateMenu = true;
            }
        }
        else
        {
            String currentFile = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canCache = (item != null) && item.isDownloadable() && !audioCacheService.hasLocalFile(currentFile);

            if (downloadMenuItem != null)
            {
                boolean visible = downloadMenuItem.isVisible();
                boolean showDownload = canCache && isDownloadable(currentFile);
                if (visible != showDownload)
                {
                    downloadMenuItem.setVisible(showDownload);
                    shouldInvalidateMenu = true;
                }
            }
            if (cancelDownloadMenuItem != null)
            {
                boolean visible = cancelDownloadMenuItem.isVisible();
                // Cancel shows here only for DOWNLOADING, while onPrepareOptionsMenu also counts
                // QUEUED.
                boolean showCancel = canCache && isDownloading(currentFile);
                if (visible != showCancel)
                {
                    cancelDownloadMenuItem.setVisible(showCancel);
                    shouldInvalidateMenu = true;
                }
            }
            if (deleteMenuItem != null)
            {
                boolean visible = deleteMenuItem.isVisible();
                boolean showDelete = (item != null) && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFileUri());
                if (visible != showDelete)
                {
                    deleteMenuItem.setVisible(showDelete);
                    shouldInvalidateMenu = true;
                }
            }
        }
        if (shouldInvalidateMenu)
        {
            supportInvalidateOptionsMenu();
        }
    }
}
