/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, an audio player and an audio cache. onStart gets the playlist from
 * the playlist manager, binds both services and registers three local broadcast receivers. onStop
 * saves the cache, unbinds both services and unregisters the receivers. User actions from the play
 * and pause buttons, the long-press context menu, the options menu and the seek bar either call a
 * bound service directly or, when it is not bound, send it an intent with an action string.
 * Broadcasts from the player, the file downloader and the cache come back through showTrack,
 * refreshPlaybackUi, setStatusFromCache and updateCacheMenuItems, which repaint the screen for the
 * track at trackIndex.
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

public class Podcast24699_Episode extends AndromoActivity
{
    /**
     * Player service reached through the binder in audioConnection. It is null until
     * onServiceConnected and again after onStop or a disconnect, so most uses sit behind a null
     * check or behind helpers such as isThisTrackPlaying that include one.
     */
    private AudioService audioService;
    /**
     * Set when bindService has been called for the player, so onStart does not bind a second time
     * before the connection callback arrives. onStop resets it together with serviceConnected.
     */
    private boolean bindRequested;
    /**
     * True only after onServiceConnected got a non-null player. While it is false,
     * startAudioService binds again with its PLAY intent instead of repainting directly.
     */
    private boolean serviceConnected;
    private int headerColor;
    /**
     * Colour for the play and pause icons and for the time, status, track and date labels. It
     * keeps its constructor value until applyAccentColor replaces it.
     */
    private int accentColor;

    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    /**
     * Read in onCreateOptionsMenu: true promotes the share item to an action-bar icon, false
     * removes it from the menu.
     */
    private boolean shareEnabled = true;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Cache service reference, set in cacheConnection. While it is null, the download and delete
     * actions fall back to starting AudioCacheService with a DOWNLOAD or DELETE intent, and
     * cache-dependent menu entries and status text stay hidden.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Same pair of flags as the player's, kept for the cache service; together they stop onStart
     * from binding the cache twice.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    /**
     * Options-menu items kept from onCreateOptionsMenu so that onPrepareOptionsMenu,
     * updateCacheMenuItems and updateGotoTrackItem can change their visibility later. They are
     * null until the menu is first created, and each use checks for that.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Static, so it is shared by every instance. When false, the download entries are left out of
     * both the context menu and the options menu.
     */
    private static boolean downloadOptionsEnabled = true;

    private static AdGate helper = new AdGate();

    /**
     * Index of this activity among the app's activities, used only in the analytics label written
     * by showTrack. A value of -1 means it has not been looked up yet.
     */
    int sourceId;

    // State
    private int trackIndex = -1;
    /**
     * Playlist whose item at trackIndex is on screen. onServiceConnected may replace it with the
     * player's own instance when the two match. It stays null until onStart, onNewIntent or the
     * player connection supplies one.
     */
    private Playlist playlist;
    /**
     * Default only. onStart replaces it with the stored preference. startPlayback streams a remote
     * item when the mode is STREAM and otherwise tries to download it first.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created with the looper of the thread that constructs the activity. Its only use is the
     * delayed status restore after a file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Both listeners are created once, so updateControls can switch the buttons container between
     * the same two objects.
     */
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;

    /**
     * Sets sourceId to -1 so onCreate looks it up, gives accentColor its starting value and builds
     * the click listeners before any view exists.
     */
    public Podcast24699_Episode()
    {
        super();

        sourceId = -1;
        accentColor = 0xDFFFFFFF;

        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
    }

    /**
     * A header colour of 0xFFFFFFFF, which as a Java int equals -1, leaves the controls bar and
     * episode header as they are. Any other value paints both views. The foreground colour always
     * goes on to applyAccentColor, where the same -1 value means that the toolbar theme's text
     * colour is used.
     */
    @Override
    protected final void applyThemeColors( int headerBehind, int headerInFront )
    {
        if( headerBehind != 0xFFFFFFFF )
        {
            headerColor = headerBehind;
            LinearLayout l = (LinearLayout)findViewById(R.id.music_controls);
            if( l != null )
                l.setBackgroundColor(headerColor);

            l = (LinearLayout)findViewById(R.id.episode_header);
            if( l != null )
                l.setBackgroundColor(headerColor);
        }

        applyAccentColor(headerInFront);
    }

    /**
     * For -1 the colour comes from the theme: the toolbar_theme attribute names a theme, and the
     * text colour of a context built with that theme becomes the accent. If the attribute does not
     * resolve (id 0), the previous accentColor stays. For example, onCreate passes 0xFFFFFFFF,
     * which is -1, so the theme path runs. The result then tints the play and pause icons and
     * recolours five text views; any view missing from the layout is skipped.
     */
    private void applyAccentColor( int accent )
    {
        // If no color is defined (-1), use the default theme color
        if( accent == -1 )
        {
            int attrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if( attrId != 0 )
            {
                int themeId = ThemeUtils.resolveAttribute(this, attrId);
                int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = color;
            }
        }
        else
        {
            accentColor = accent;
        }

        ImageView i = (ImageView)findViewById(R.id.play);
        if( i != null )
            i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        i = (ImageView)findViewById(R.id.pause);
        if( i != null )
            i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView t = (TextView)findViewById(R.id.time_current);
        if( t != null )
            t.setTextColor(accentColor);
        t = (TextView)findViewById(R.id.status_text);
        if( t != null )
            t.setTextColor(accentColor);
        t = (TextView)findViewById(R.id.time_total);
        if( t != null )
            t.setTextColor(accentColor);
        t = (TextView)findViewById(R.id.track_text);
        if( t != null )
            t.setTextColor(accentColor);
        t = (TextView)findViewById(R.id.date_text);
        if( t != null )
            t.setTextColor(accentColor);
    }

    @Override
    protected final boolean isHomeActivity()
    {
        return true;
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24699_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return helper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Runs the base class's ad loading and then places a banner in contentAdLayout. onCreate also
     * loads a banner into the same layout.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the numeric ids 11 to 19 that onCreateContextMenu adds. Cases that break out of the
     * switch (stream, play, and download-and-play once a request was made) fall through to the
     * Play analytics event. Every other case returns true before reaching it, and unknown ids go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch( item.getItemId() )
        {
            //--------------------------------------------------------------------------------------
            // Context Menu
            //--------------------------------------------------------------------------------------
            case 11: // Download and play
                if( playlist != null )
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if( trackItem != null )
                    {
                        int requestCode = RequestCodes.next();
                        // The pending intent built for this playlist and index goes to the cache
                        // together with autoplay set to true. The bound path passes it to
                        // startDownloadWithAutoplay; the intent path sends it as the
                        // AUTOPLAY_INTENT extra.
                        PendingIntent playIntent = Podcast24699.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);

                        // Cache loaded
                        if( audioCacheService != null )
                        {
                            audioCacheService.startDownloadWithAutoplay(
                                getCurrentUri(), false, true, playIntent);
                        }
                        else
                        {
                            // With no bound cache, the same request goes out as a DOWNLOAD intent
                            // carrying the uri, the autoplay flag and the play intent.
                            // startService also starts the cache service if it is not running.
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);

                            startService(intent);
                        }
                        // Only this path reaches the analytics event after the switch. A missing
                        // playlist or item returns true without logging anything.
                        break;
                    }
                }
                return true;

            case 12: // Download
                // Cache loaded
                if( audioCacheService != null )
                {
                    audioCacheService.startDownload(getCurrentUri(), false);
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancelling needs the bound cache. Without it, the selection is consumed and nothing
            // happens.
            case 13: // Cancel download
                {
                    // Cache loaded
                    if( audioCacheService != null )
                    {
                        audioCacheService.cancelDownload(getCurrentUri());
                    }
                }
                return true;

            // Streams whatever play mode is stored, then logs Play after the switch.
            case 14: // Stream
                startPlayback(PlayMode.STREAM);
                break;

            // Uses the stored play mode, so with a non-stream preference this may start a download
            // instead of playback.
            case 15: // Play
                startPlayback(playMode);
                break;

            case 16: // Pause
                // Pause is sent only when the player holds this playlist and its index equals the
                // shown track.
                if( isThisTrackPlaying() )
                {
                    pausePlayback();
                }
                return true;

            case 17: // Stop
                // Stops the player whenever it holds this playlist, even when it is on a different
                // track from the one shown.
                if( isPlaylistPlaying() )
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Rewind acts on the playlist's current track. The player seeks to 0, and the cache
            // progress of playlist.getCurrentItem(), which may differ from the shown item, is
            // cleared. The seek bar and time label are reset only when the shown track is the one
            // loaded in the player.
            case 18: // Rewind
                if( isPlaylistPlaying() )
                {
                    audioService.seekTo(0);

                    // Cache loaded
                    if( audioCacheService != null && playlist != null )
                    {
                        AudioItem currentTrackItem = playlist.getCurrentItem();
                        if( currentTrackItem != null )
                            audioCacheService.setProgress(currentTrackItem.uri, 0);
                    }

                    if( getSeekBar() != null && isThisTrackPlaying() )
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case 19: // Delete downloaded file
                if( audioCacheService != null )
                {
                    audioCacheService.deleteItem(getCurrentUri());
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by the stream, play and download-and-play cases.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24699");
        return true;
    }

    /**
     * Sets up the view side only: it inflates the controls, wires the buttons for taps and
     * long-press menus and reads the saved track index. Whatever index is restored here, onStart
     * shows it after it has restored the playlist. Service binding and receiver registration also
     * wait for onStart.
     */
    @Override
    public void onCreate( Bundle state )
    {
        super.onCreate(state);

        // Receivers are registered on this local manager in onStart, so only broadcasts sent
        // within the app's own process reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24699_activity_title);

        // Inflate layout to show play controls
        // - This explicitly requires that the stub control has an id of R.id.music_controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if( stub != null )
        {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated root with the id from the episode_controls layout instead
            // of one assigned by the stub. If inflation returns nothing, the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if( inflated == null )
                stub.setVisibility(View.GONE);
        }

        // Find control buttons
        if( playButton == null )
            playButton = (ImageButton)findViewById(R.id.play);
        // Long-pressing play, pause or the buttons container opens the menu built in
        // onCreateContextMenu, while a tap runs the matching click listener.
        if( playButton != null )
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if( pauseButton == null )
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if( pauseButton != null )
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if( buttonsView == null )
            buttonsView = findViewById(R.id.buttons);
        if( buttonsView != null )
        {
            registerForContextMenu(buttonsView);
        }

        // Get source id for analytics
        if( sourceId == -1 )
        {
            // Looked up once per instance; the index only feeds the analytics label in showTrack.
            sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24699");
        }

        // Restore from instance state
        if( state != null )
        {
            // onSaveInstanceState always writes this key, so the value is the last shown index, or
            // -1 if no track had been shown.
            trackIndex = state.getInt("Track");
            if( playlist != null && trackIndex != -1 )
            {
                showTrack(trackIndex);
            }
        }

        // Fall back: use intent
        if( playlist != null && trackIndex == -1 )
        {
            // Get track passed in by intent
            Intent intent = getIntent();
            if( intent != null )
            {
                int track = intent.getIntExtra("TRACK_INDEX", -1);

                // Restore reference to playlist
                playlist = Podcast24699_PlaylistManager.getCurrentPlaylist();

                showTrack(track);
            }
        }

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // Audio from this activity changes media stream volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Assign default accent color
        applyAccentColor(0xFFFFFFFF);
    }

    /**
     * The menu is rebuilt on each long press from the current cache and player state. Only the
     * header is set when the cache is unbound or no playlist is loaded. For an item that cannot be
     * downloaded, or that already has a local file, only play, pause and stop are offered.
     * Otherwise the download, cancel and stream entries follow the cache status. Rewind and delete
     * are then added in either case when their own conditions hold.
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if( menu == null )
            return;

        // The header is set before any early return, so even a menu with no entries has a title.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // AudioCache is not loaded
        if( audioCacheService == null )
            return;

        // If the playlist is not loaded, don't add any option
        if( playlist == null )
            return;
        AudioItem item = playlist.getItem(trackIndex);

        // If the item is not cacheable or already stored locally, offer only play, pause and stop
        if( item == null || !item.isDownloadable() || audioCacheService.hasLocalFile(getCurrentUri()) )
        {
            // With no player bound, isThisTrackPlaying is false and short-circuits before
            // audioService is touched, so the condition holds and only Play is offered.
            if( audioService == null )
            {
                if( !(isThisTrackPlaying() && audioService.isPlaying()) )
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
            }
            else
            {
                // Exactly one of Play and Pause is added: Pause while the player is on this track
                // and playing, Play otherwise. Stop also appears while the track is paused.
                if( !(isThisTrackPlaying() && audioService.isPlaying()) )
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);

                if( isThisTrackPlaying() && audioService.isPlaying() )
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

                if( isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()) )
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else
        {
            // For example, status NONE or CANCELLED allows both download entries, while QUEUED,
            // DOWNLOADING, DOWNLOADED or PLAYING hides them, following canStartDownload.
            if( downloadOptionsEnabled && canStartDownload(getCurrentUri()) )
            {
                addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }

            // Cancel appears for both QUEUED and DOWNLOADING items.
            if( isQueuedOrDownloading(getCurrentUri()) )
                addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);

            // Offer streaming unless the item is already streaming, downloading, downloaded, playing or paused
            String currentUri = getCurrentUri();
            boolean canStream  = false;
            if( audioCacheService != null )
            {
                CacheItem.CacheStatus status = audioCacheService.getStatus(currentUri);
                // For example, NONE, QUEUED, CANCELLED or ERROR allow Stream, while STREAMING,
                // DOWNLOADING, DOWNLOADED, PLAYING and PAUSED do not.
                canStream = status != CacheItem.CacheStatus.STREAMING
                    && status != CacheItem.CacheStatus.DOWNLOADING
                    && status != CacheItem.CacheStatus.DOWNLOADED
                    && status != CacheItem.CacheStatus.PLAYING
                    && status != CacheItem.CacheStatus.PAUSED;
            }
            if( canStream )
                addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);

            // These checks short-circuit on isThisTrackPlaying, which is false whenever no player
            // is bound, so audioService is dereferenced only when it exists.
            if( isThisTrackPlaying() && audioService.isPlaying() )
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

            if( isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()) )
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
        }

        // Can only rewind if not at the beginning
        if( seekBar != null && seekBar.getProgress() > 0 )
            addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);

        // Delete is offered for any item with a local file, whichever branch above ran.
        if( audioCacheService.hasLocalFile(getCurrentUri()) )
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
    }

    /**
     * Skips ids that are already present, so a rebuild or an entry added by the base class never
     * produces a duplicate.
     */
    private static void addMenuItemIfMissing( ContextMenu menu, int itemId, int stringRes )
    {
        MenuItem item = menu.findItem(itemId);
        if( item == null )
            menu.add(0, itemId, 0, stringRes);
    }

    /**
     * Inflates the options menu and keeps references to four items whose visibility other methods
     * change later. The share item is either shown as an action-bar icon or removed, depending on
     * shareEnabled. The return value comes from the base class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Cache item references for UI updates
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Replace the share menu from the options menu with a button on the action bar
        if( shareEnabled )
        {
            MenuItem item = menu.findItem(R.id.share);
            if( item != null )
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( item != null )
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops the blink timer so it no longer toggles the time label once the activity is gone.
     */
    @Override
    public void onDestroy()
    {
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Called when the running activity receives a new intent. The intent is stored so that later
     * getIntent calls in onStart see the new track. The playlist is replaced only when the manager
     * has one, and the shown track changes only when TRACK_INDEX is present.
     */
    @Override
    public void onNewIntent( Intent intent )
    {
        if( intent != null )
        {
            setIntent(intent);

            // Restore Playlist reference to current
            Playlist currentPlaylist = Podcast24699_PlaylistManager.getCurrentPlaylist();
            if( currentPlaylist != null )
            {
                playlist = currentPlaylist;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if( track != -1 )
            {
                // An intent without TRACK_INDEX keeps the current track on screen, although the
                // playlist reference may still have been switched above.
                showTrack(track);
            }
        }
    }

    /**
     * Options-menu versions of the context-menu actions, plus go-to-current-track, preferences and
     * share. Each handled case returns true, and other ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        Intent intent;
        // Handle item selection
        switch( item.getItemId() )
        {
            //--------------------------------------------------------------------------------------
            // Options Menu
            //--------------------------------------------------------------------------------------
            case R.id.stop:
                if( isPlaylistPlaying() )
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Same rewind handling as context item 18: the playlist's current item loses its
            // stored progress, and the bar resets only for the loaded track.
            case R.id.rewind:
                if( isPlaylistPlaying() )
                {
                    audioService.seekTo(0);

                    // Cache loaded
                    if( audioCacheService != null && playlist != null )
                    {
                        AudioItem currentTrackItem = playlist.getCurrentItem();
                        if( currentTrackItem != null )
                            audioCacheService.setProgress(currentTrackItem.uri, 0);
                    }

                    if( getSeekBar() != null && isThisTrackPlaying() )
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // A current index of -1 means the playlist has no current track, which a toast reports
            // instead of changing the screen.
            case R.id.goto_current_track:
                if( playlist != null )
                {
                    int trackOnService = playlist.getCurrentIndex();
                    if( trackOnService != -1 )
                    {
                        showTrack(trackOnService);
                        return true;
                    }

                    // Otherwise notify that there is no current track
                    int message = R.string.no_current_track;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Notify the user that there is no playlist
                    int message = R.string.error_no_playlist;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                return true;

            // Downloads without autoplay, by direct call when the cache is bound and by DOWNLOAD
            // intent otherwise.
            case R.id.download:
                // Cache loaded
                if( audioCacheService != null )
                {
                    audioCacheService.startDownload(getCurrentUri(), false);
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // Cache loaded
                if( audioCacheService != null )
                {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete:
                // Cache loaded
                if( audioCacheService != null )
                {
                    audioCacheService.deleteItem(getCurrentUri());
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // The shared text is built from the shown track: its title, then a parenthesised list
            // of artist, album and date, then the item's uri. For example, title Ep 1 with artist
            // A, no album and a parseable date gives Ep 1 (A, abbreviated date) followed by the
            // uri. With no artist, album or date it is just Ep 1 and the uri. Without a playlist,
            // the activity title is shared instead.
            case R.id.share:
                String shareText = "";
                String listeningTo = getTitle().toString();
                if( playlist != null )
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if( trackItem != null )
                    {
                        // Format title (artist, album, date)
                        String trackName = trackItem.title;
                        String artist = trackItem.artist;
                        String album = trackItem.album;
                        String date = trackItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if( hasArtist || hasAlbum || hasDate )
                        {
                            // Separators appear only between parts that exist: the first present
                            // part follows the opening parenthesis directly, and each later one
                            // follows a comma.
                            String title = trackName + " (";
                            Date parsedDate;

                            if( hasArtist )
                            {
                                title += artist;
                                if( hasAlbum )
                                    title += ", " + album;
                                // A date that DateParser cannot parse is left out, while the
                                // artist and album are still included.
                                if( hasDate )
                                {
                                    parsedDate = DateParser.parse(date);
                                    if( parsedDate != null )
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if( hasAlbum )
                            {
                                title += album;
                                if( hasDate )
                                {
                                    parsedDate = DateParser.parse(date);
                                    if( parsedDate != null )
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if( hasDate )
                            {
                                parsedDate = DateParser.parse(date);
                                if( parsedDate != null )
                                    title += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            title += ")";
                            trackName = title;
                        }
                        // The uri is appended after a space in every case, so the shared text
                        // always ends with the item's uri.
                        trackName += " ";

                        trackName += trackItem.uri;
                        shareText = trackName;
                    }
                    // With a playlist but no item at trackIndex, shareText is still empty, so the
                    // message is sent with an empty name.
                    listeningTo = shareText;
                }
                // Sent as a plain-text ACTION_SEND, which leaves the choice of receiving app to
                // the system.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.listening_to, listeningTo));
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Recomputes visibility each time the menu is about to appear. Download, cancel and delete are
     * hidden unless download options are enabled and both the cache and the playlist are
     * available. In that case download and cancel need a downloadable item with no local file, and
     * delete needs one that has a local file.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        if( gotoTrackItem != null )
        {
            // If there is no playlist, hide "Go to..."
            if( playlist == null || audioService == null )
            {
                // Without a bound player there is no current track to go to.
                gotoTrackItem.setVisible(false);
            }
            // Show "Go to..." if this playlist is playing and its current track is not the one shown
            else
            {
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                int trackOnService = playlist.getCurrentIndex();
                // For example, with track 2 shown and the matching playlist's current index at 5
                // the item is visible; at 2 or -1 it is hidden.
                gotoTrackItem.setVisible(isPlaylistPlaying && trackOnService != -1 && trackOnService != trackIndex);
            }
        }

        if( !downloadOptionsEnabled || audioCacheService == null || playlist == null )
        {
            if( downloadItem != null )
                downloadItem.setVisible(false);
            if( cancelDownloadItem != null )
                cancelDownloadItem.setVisible(false);
            if( deleteItem != null )
                deleteItem.setVisible(false);
        }
        else
        {
            String currentUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean itemCacheable = currentItem != null && currentItem.isDownloadable() &&
                !audioCacheService.hasLocalFile(currentUri);

            if( downloadItem != null )
                downloadItem.setVisible(itemCacheable && canStartDownload(currentUri));
            if( cancelDownloadItem != null )
                cancelDownloadItem.setVisible(itemCacheable && isQueuedOrDownloading(currentUri));
            if( deleteItem != null )
                deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() &&
                    audioCacheService.hasLocalFile(currentUri));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState( Bundle state )
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Only the index is saved; onStart gets the playlist back from the playlist manager.
     */
    @Override
    public void onSaveInstanceState( Bundle state )
    {
        super.onSaveInstanceState(state);

        state.putInt("Track", trackIndex);
    }

    /**
     * Restores what onStop released: the playlist reference, the shown track, the play mode, the
     * bindings to both services and the three receivers. It then repaints the playback state. The
     * track comes from trackIndex if one is set, and otherwise from the intent's TRACK_INDEX.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Restore playlist reference if not already loaded
        if( playlist == null )
        {
            playlist = Podcast24699_PlaylistManager.getCurrentPlaylist();
        }

        // Restore activity view: show the previously set track, else the track passed in by intent
        if( playlist != null )
        {
            if( trackIndex != -1 )
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if( intent != null )
                {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if( track != -1 )
                    {
                        showTrack(track);
                    }
                }
            }
        }

        // Read play mode preference
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind to services
        if( !serviceConnected && !bindRequested )
        {
            // The bind intent carries the START action and player type 2. The flag blocks a second
            // bind until onStop clears it, even if the connection has not arrived yet.
            bindRequested = true;
            Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                getApplicationContext(), AudioService.class);
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the player if it is not running. The connection result
            // arrives later in audioConnection, so nothing here can use audioService yet.
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if( !cacheServiceBound && !cacheBindRequested )
        {
            // The cache service is started as well as bound, so unbinding in onStop does not by
            // itself end it. BIND_IMPORTANT raises its priority while bound.
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if( cacheServiceBound && audioCacheService != null )
        {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24699_cache.dat");
        }

        // Register broadcast receivers
        if( audioReceiver == null )
        {
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters it and sets the field back to null, which gives one registration per
            // start-stop cycle. The categories match the CATEGORY_DEFAULT that the filters
            // require.
            IntentFilter filter = new IntentFilter(AudioServiceReceiver.Receiver_Action);
            filter.addAction(AudioServiceReceiver.Receiver_Action_NowPlayingTextChanged);
            filter.addAction(AudioServiceReceiver.Receiver_Action_PositionChanged);
            filter.addAction(AudioServiceReceiver.Receiver_Action_TrackChanged);
            filter.addAction(AudioServiceReceiver.Receiver_Action_Error);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if( audioReceiver != null )
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if( downloaderReceiver == null )
        {
            IntentFilter filter = new IntentFilter(FileDownloaderReceiver.Receiver_Action_FileDownloaded);
            filter.addAction(FileDownloaderReceiver.Receiver_Action_ProgressUpdate);
            filter.addAction(FileDownloaderReceiver.Receiver_Action_Cancelled);
            filter.addAction(FileDownloaderReceiver.Receiver_Action_Error);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if( downloaderReceiver != null )
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if( cacheReceiver == null )
        {
            IntentFilter filter = new IntentFilter(AudioCacheServiceReceiver.Receiver_Action_Downloaded);
            filter.addAction(AudioCacheServiceReceiver.Receiver_Action_StatusChange);
            filter.addAction(AudioCacheServiceReceiver.Receiver_Action_AlreadyInCache);
            filter.addAction(AudioCacheServiceReceiver.Receiver_Action_Deleted);
            filter.addAction(AudioCacheServiceReceiver.Receiver_Action_Cancelled);
            filter.addAction(AudioCacheServiceReceiver.Receiver_Action_Error);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if( cacheReceiver != null )
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Always show the playback state on start
        refreshPlaybackUi();
    }

    /**
     * Asks the cache service to save its state before unbinding, passing the reference whether it
     * is bound or not. It then releases both bindings and all receivers, and clears the stored
     * statusText and seekBar views so they are looked up again. Clearing seekBar also ends the
     * progressUpdater loop, which stops rescheduling itself once seekBar is null.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbind from services
        if( serviceConnected )
        {
            // Unbinding happens only after a completed connection, and the flags are reset so the
            // next onStart binds again.
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
            audioService = null;
        }
        if( cacheServiceBound )
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister broadcast receivers
        if( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if( downloaderReceiver != null )
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if( cacheReceiver != null )
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    /**
     * Looks the seek bar up on first use and keeps it. Callers then read the field directly,
     * relying on this call having set it.
     */
    private SeekBar getSeekBar()
    {
        if( seekBar == null )
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the seek bar's progress, or 0 without a seek bar. startPlayback sends this value as
     * SEEK_TO and stores it as cache progress, so playback starts where the bar points.
     */
    private int getSeekPosition()
    {
        if( getSeekBar() != null )
        {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Pauses only when the player holds this playlist on the shown index. The cache item is marked
     * PAUSED before the PAUSE intent is sent, so the stored status changes without waiting for the
     * service's state broadcast.
     */
    private void pausePlayback()
    {
        if( audioService != null && playlist != null )
        {
            boolean playingThisPlaylistAndIndex = playlist.matches(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
            if( playingThisPlaylistAndIndex )
            {
                // Mark the cache item as paused right away
                if( audioCacheService != null )
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);

                // Pause through Service
                Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
                startService(audioIntent);
            }
        }
    }

    /**
     * True when the bound player holds a playlist matching this one and its track index equals the
     * shown one. It does not check whether audio is actually playing, so a paused or stopped track
     * also counts.
     */
    private boolean isThisTrackPlaying()
    {
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Uses the playlist's own current index rather than the player's trackIndex field.
     */
    private boolean isCurrentTrackIndex()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the player holds this playlist, on any track and in any playback state.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Makes track the shown track and repaints everything that depends on it: title, position in
     * the playlist, relative date, description, cache status, download bar, duration and seek
     * range, stored progress, menu visibility and play/pause state. It then logs a Show Track
     * event. An index with no item leaves trackIndex and the views unchanged. Any cache status
     * other than DOWNLOADING hides the download bar, so a bar from a previous track does not stay
     * on screen.
     */
    private void showTrack( int track )
    {
        if( playlist == null )
            return;

        AudioItem item = playlist.getItem(track);
        if( item == null )
            return;

        // Get detail needed for display
        trackIndex = track;

        String trackName = item.title;
        String desc = item.description;
        String date = "";
        // A parseable date is shown relative to now, at minute resolution and abbreviated; an
        // unparseable one is shown as the raw string.
        if( item.date != null && item.date.length() > 0 )
        {
            Date dateObject = DateParser.parse(item.date);
            Date nowDate = new Date();
            if( dateObject != null )
                date = DateUtils.getRelativeTimeSpanString(dateObject.getTime(),
                    nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                date = item.date;
        }

        // Set layout elements
        TextView t = (TextView)findViewById(R.id.title_text);
        if( t != null )
            t.setText(trackName);

        t = (TextView)findViewById(R.id.track_text);
        if( trackIndex != -1 && playlist != null )
        {
            // Indexes are zero-based, so index 0 in a 12-item playlist passes 1 and 12 to the
            // x_of_y string.
            String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if( t != null )
            {
                t.setText(trackInfo);
                t.setVisibility(View.VISIBLE);
            }
        }
        else if( t != null )
            t.setVisibility(View.GONE);

        t = (TextView)findViewById(R.id.date_text);
        if( date != null && date.length() > 0 )
        {
            if( t != null )
            {
                t.setText(date);
                t.setVisibility(View.VISIBLE);
            }
        }
        else if( t != null )
            t.setVisibility(View.GONE);

        // A null description shows the no_description text, while an empty one is shown as it is.
        t = (TextView)findViewById(R.id.description_text);
        if( t != null )
        {
            t.setText(desc != null ? desc : getString(R.string.no_description));
        }

        TextView label = (TextView)findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        t = (TextView)findViewById(R.id.artist_text);
        String artist = "";
        if( artist.length() > 0 )
        {
            if( label != null )
                label.setVisibility(View.VISIBLE);
            if( line != null )
                line.setVisibility(View.VISIBLE);
            if( t != null )
            {
                t.setText(artist);
                t.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if( label != null )
                label.setVisibility(View.GONE);
            if( line != null )
                line.setVisibility(View.GONE);
            if( t != null )
                t.setVisibility(View.GONE);
        }

        // Check cache to show the correct status or if the item has been downloaded
        refreshCacheStatus(item.uri);

        // If the cached item is not currently downloading, ensure that the download progress is hidden
        if( getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING )
            hideDownloadProgress();

        // The seek bar maximum is the duration times 1000, so 95 becomes 95000. A duration of 0 or
        // less leaves the previous maximum and total time text in place.
        if( item.duration > 0 )
        {
            String displayedDuration = TimeFormatter.formatSeconds(item.duration);
            setTotalTimeText(displayedDuration);
            if( getSeekBar() != null )
                seekBar.setMax(item.duration * 1000);
        }
        // Show the progress stored for the cached item
        updateProgressFromCache(item.uri);

        // Enable display of "Goto current" option if this isn't the current track
        updateGotoTrackItem();

        // Update enabled status of cache related menu items
        updateCacheMenuItems();

        // Set the expected button state (play/pause) and the status text
        syncPlaybackState();

        // The analytics category includes this activity's name, looked up through sourceId.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sourceId)
            + ")", "Show Track", trackName);
    }

    /**
     * Reacts to the player binding. With a playlist loaded, the service's playlist is adopted when
     * it matches this one. It is replaced when the service is idle with another playlist or has
     * none, and left alone when another playlist is preparing, playing or paused. Without a
     * playlist, the service's playlist is taken over when its player type is 2 and its owner
     * matches this class, and its current track is then shown.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            // The binder exposes the service through serviceRef. A null result leaves the activity
            // unconnected, with bindRequested still set.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            if( audioService == null )
                return;

            serviceConnected = true;

            // Update the UI according to the state of the service
            refreshPlaybackUi();

            if( playlist != null )
            {
                Playlist playerPlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as free and is replaced in the else
                // branch below.
                if( playerPlaylist != null && playerPlaylist.size() != 0 )
                {
                    // Service is playing an identical playlist
                    if( playlist.matches(playerPlaylist) )
                    {
                        playlist = playerPlaylist;
                    }

                    // If no playlist is preparing, playing or paused, use this service for the playlist
                    else if( playerPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        playerPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        playerPlaylist.playbackState != AudioService.PlaybackState.Paused )
                    {
                        audioService.setPlaylist(playlist);
                        // The value 2 is the same player type this activity sends as PLAYER_TYPE
                        // in its intents and requires in the state receiver.
                        audioService.playerType = 2;
                    }
                }
                else
                {
                    // Set service to play this playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Go-to-track visibility depends on the service's playlist, so the options menu is
                // rebuilt now that it is known.
                supportInvalidateOptionsMenu();

                // If this is the current track and it is paused, update the blinking of the time text
                if( audioService != null && playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == AudioService.PlaybackState.Paused )
                {
                    // Blinking stops only when the shown track is the paused current track and its
                    // item is the same as the service's current item.
                    AudioItem currentItem = playlist.getCurrentItem();
                    if( currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()) )
                    {
                        stopBlinking();
                    }
                }
            }
            else
            {
                // Restore reference of playlist from service if it belongs to this activity
                Playlist playerPlaylist = audioService.getPlaylist();
                if( playerPlaylist != null && playerPlaylist.size() > 0 && audioService.getPlayerType() == 2 )
                {
                    // The match accepts either the exact class name stored in the playlist or any
                    // class name that contains the playlist's owner name.
                    String className = Podcast24699_Episode.this.getClass().getName();
                    if( className.equals(playerPlaylist.activityClassName) ||
                        className.contains(playerPlaylist.ownerName) )
                    {
                        playlist = playerPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Clears the reference so guarded code treats the player as absent until a new connection
        // arrives.
        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * Each tick switches currentTimeText between visible and invisible, and blinkVisible holds the
     * state the next tick applies. The timer is started in the Playing, Stopped and Preparing
     * states, and stopped on Paused and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if( currentTimeText != null )
            {
                if( blinkVisible )
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the very first tick hides the label.
     */
    private boolean blinkVisible;

    /**
     * Needs currentTimeText to have been looked up by setCurrentTimeText first; until then the
     * call does nothing. The label is made visible as the timer starts.
     */
    private void startBlinking()
    {
        if( blinkTimer != null && currentTimeText != null )
        {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking()
    {
        if( blinkTimer != null )
            blinkTimer.stop();
    }

    /**
     * Starts playback with the stored play mode and logs Play. It is attached to the play button
     * and, while not playing, to the buttons container.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick( View view )
        {
            startPlayback(playMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast24699");
        }
    }

    /**
     * Attached to the pause button and, while playing, to the buttons container.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick( View view )
        {
            pausePlayback();
        }
    }

    /**
     * False when the cache is unbound. Unlike isQueuedOrDownloading, QUEUED does not count here.
     */
    private boolean isDownloading( String fromUri )
    {
        // Cache not loaded
        if( audioCacheService == null )
            return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading( String fromUri )
    {
        if( audioCacheService == null )
            return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Chooses how to play the shown track. Local files and assets are played directly, and live
     * streams and non-downloadable items are skipped. A remote item plays from its cached file
     * when one exists, streams when the mode is STREAM, and otherwise starts a download if
     * canStartDownload allows it; when it does not, no branch runs. Each PLAY intent carries the
     * track index, player type 2 and the seek bar position.
     */
    private void startPlayback( PlayMode playMode )
    {
        // An invalid index returns before the player is touched.
        if( playlist == null || !playlist.isValidIndex(trackIndex) )
            return;

        if( audioService != null )
        {
            // The playlist and autoplay are set on a bound player before the item type is checked.
            // With no player bound, the PLAY intent alone carries the request.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if( item == null )
            return;

        if( item.isLocalFile() || item.isAsset() )
        {
            Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            // The bar position becomes the SEEK_TO start point and the item's stored progress, so
            // a track dragged to a position before pressing play starts there.
            int seekPosition = getSeekPosition();
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
            if( audioCacheService != null )
                audioCacheService.setProgress(item.uri, seekPosition);

            // Update status
            setStatusFromCache(CacheItem.CacheStatus.PLAYING);

            startAudioService(audioIntent);
        }
        else if( item.isLiveStream() )
        {
            // Live streams return here after the playlist was already handed to a bound player,
            // without sending a PLAY intent.
            return;
        }
        else if( !item.isDownloadable() )
        {
            return;
        }
        // Cache not loaded
        else if( audioCacheService == null )
        {
            // Remote items need the cache to choose between local playback, streaming and
            // download, so without it only a toast is shown.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }

        // If the local file exists play it
        else if( audioCacheService.hasLocalFile(item.uri) )
        {
            Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            int seekPosition = getSeekPosition();
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(item.uri, seekPosition);

            // Update status
            {
                CacheItem.CacheStatus state = CacheItem.CacheStatus.PLAYING;
                // STREAMING is shown when the player is already streaming this same uri; otherwise
                // the status is PLAYING.
                if( audioService != null && isCurrentUri(audioService.getCurrentItem().uri)
                    && audioService.isStreaming() )
                {
                    state = CacheItem.CacheStatus.STREAMING;
                }
                setStatusFromCache(state);
            }

            startAudioService(audioIntent);
        }

        // If configured to play streaming
        else if( playMode == PlayMode.STREAM )
        {
            Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            int seekPosition = getSeekPosition();
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(item.uri, seekPosition);

            // Update status
            {
                CacheItem.CacheStatus state = CacheItem.CacheStatus.PLAYING;
                // The status is PLAYING only when the player is on this uri and playing a local
                // file. Every other case shows STREAMING.
                if( audioService != null && isCurrentUri(audioService.getCurrentItem().uri) )
                {
                    if( audioService.isPlayingLocalFile() )
                        state = CacheItem.CacheStatus.PLAYING;
                    else
                        state = CacheItem.CacheStatus.STREAMING;
                }
                else
                {
                    state = CacheItem.CacheStatus.STREAMING;
                }
                setStatusFromCache(state);
            }

            startAudioService(audioIntent);
        }

        // The item requires download before it can be played
        else if( canStartDownload(item.uri) )
        {
            // A remote item with an empty uri cannot be downloaded and is skipped.
            String fromUri = item.uri;
            if( fromUri == null || fromUri.length() <= 0 )
                return;

            if( StorageUtils.isExternalStorageAvailable() )
            {
                // The position chosen on the bar is stored first, so it stays with the item while
                // the download runs.
                audioCacheService.setProgress(item.uri, getSeekPosition());
                // A false result means the download did not start, which is reported by a toast.
                boolean started = audioCacheService.startDownload(fromUri, true);
                if( !started )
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

    /**
     * Allowed for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE,
     * CANCELLED, ERROR, STREAMING and PAUSED all permit a new download. Always false when the
     * cache is unbound.
     */
    private boolean canStartDownload( String fromUri )
    {
        // Cache not loaded
        if( audioCacheService == null )
            return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
        return !(status == CacheItem.CacheStatus.QUEUED ||
            status == CacheItem.CacheStatus.DOWNLOADING ||
            status == CacheItem.CacheStatus.DOWNLOADED ||
            status == CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Starts the player with the given intent. If the player is not yet connected, the same intent
     * is used to bind and onServiceConnected repaints later; otherwise the UI is repainted at
     * once.
     */
    private void startAudioService( Intent intent )
    {
        // Start the service that was provided to load the track
        startService(intent);

        if( !serviceConnected )
        {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlaybackUi();
        }
    }

    /**
     * Shows exactly one of play and pause, and points the buttons container's tap at the matching
     * listener. A tap anywhere on it therefore pauses while playing and plays otherwise.
     */
    private void updateControls( boolean isPlaying )
    {
        if( playButton == null )
            playButton = (ImageButton)findViewById(R.id.play);
        if( pauseButton == null )
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if( buttonsView == null )
            buttonsView = findViewById(R.id.buttons);

        // Set the buttons click handler
        if( buttonsView != null )
        {
            View.OnClickListener listener = isPlaying ? pauseClickListener : playClickListener;
            buttonsView.setOnClickListener(listener);
        }

        // Set visibility of play/pause buttons
        if( playButton != null )
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if( pauseButton != null )
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies onPrepareOptionsMenu's visibility rules to the stored menu items, with cancel tied
     * to DOWNLOADING only. The menu is invalidated only when some visibility actually changed, so
     * frequent download-progress broadcasts do not rebuild it each time.
     */
    private void updateCacheMenuItems()
    {
        boolean menuNeedsUpdate = false;

        // With no cache or no playlist, all three cache items are hidden, and the menu is
        // invalidated only if one of them was visible.
        if( audioCacheService == null || playlist == null )
        {
            if( downloadItem != null && downloadItem.isVisible() )
            {
                downloadItem.setVisible(false);
                menuNeedsUpdate = true;
            }
            if( cancelDownloadItem != null && cancelDownloadItem.isVisible() )
            {
                cancelDownloadItem.setVisible(false);
                menuNeedsUpdate = true;
            }
            if( deleteItem != null && deleteItem.isVisible() )
            {
                deleteItem.setVisible(false);
                menuNeedsUpdate = true;
            }
            if( menuNeedsUpdate )
            {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        String currentUri = getCurrentUri();
        AudioItem currentItem = playlist.getItem(trackIndex);
        boolean itemCacheable = currentItem != null && currentItem.isDownloadable() &&
            !audioCacheService.hasLocalFile(currentUri);

        if( downloadItem != null )
        {
            boolean visible = itemCacheable && canStartDownload(currentUri);
            if( downloadItem.isVisible() != visible )
            {
                downloadItem.setVisible(visible);
                menuNeedsUpdate = true;
            }
        }
        if( cancelDownloadItem != null )
        {
            boolean visible = itemCacheable && isDownloading(currentUri);
            if( cancelDownloadItem.isVisible() != visible )
            {
                cancelDownloadItem.setVisible(visible);
                menuNeedsUpdate = true;
            }
        }
        if( deleteItem != null )
        {
            boolean visible = currentItem != null && currentItem.isDownloadable() &&
                audioCacheService.hasLocalFile(currentUri);
            if( deleteItem.isVisible() != visible )
            {
                deleteItem.setVisible(visible);
                menuNeedsUpdate = true;
            }
        }

        if( menuNeedsUpdate )
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies the player's current state to the screen, following the same per-state rules as the
     * state broadcast in AudioServiceReceiver. It does nothing until the player is bound.
     */
    private void syncPlaybackState()
    {
        // Service not available, so for now do nothing
        if( audioService == null )
            return;

        // The buttons follow the player's isPlaying whether or not the player holds the shown
        // track.
        boolean playing = audioService.isPlaying();
        updateControls(playing);

        AudioService.PlaybackState playbackState = audioService.getState();
        if( playbackState == AudioService.PlaybackState.Playing )
        {
            refreshPlaybackUi();
            startBlinking();

            // The cache status wins over PLAYING, so a downloaded item shows its DOWNLOADED label
            // while playing; PLAYING appears only when the status is NONE.
            CacheItem.CacheStatus state = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
            setStatusFromCache(state);
        }
        else if( playbackState == AudioService.PlaybackState.Paused )
        {
            stopBlinking();

            CacheItem.CacheStatus state = CacheItem.CacheStatus.PAUSED;
            setStatusFromCache(state);
        }
        else if( playbackState == AudioService.PlaybackState.Stopped )
        {
            // Stopped returns the display to 0:00 while the stored cache progress is left
            // untouched.
            resetProgress();
            startBlinking();

            CacheItem.CacheStatus state = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
            setStatusFromCache(state);
        }
        else if( playbackState == AudioService.PlaybackState.Preparing )
        {
            // Update UI
            startBlinking();

            if( playlist != null )
            {
                AudioItem item = playlist.getItem(trackIndex);
                if( item == null )
                    return;

                // If the item was not downloaded then show the buffering message
                boolean notCached = item.isDownloadable() &&
                    (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri));
                // The buffering text is shown only for downloadable items without a local file;
                // other items keep their previous status text.
                if( notCached )
                {
                    String description = getString(R.string.buffering);
                    setStatusText(description);
                }
            }
        }
    }

    /**
     * Returns the cache's status for uri, or fallbackStatus when the cache is unbound or reports
     * NONE. For example, PAUSED with fallback PLAYING gives PAUSED, and NONE with the same
     * fallback gives PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus( String uri, CacheItem.CacheStatus fallbackStatus )
    {
        CacheItem.CacheStatus state = CacheItem.CacheStatus.NONE;

        // State has priority over given fallback state
        if( audioCacheService != null )
            state = audioCacheService.getStatus(uri);
        if( state == CacheItem.CacheStatus.NONE )
            state = fallbackStatus;

        return state;
    }

    /**
     * Repaints the seek bar, time labels and buttons from the player. If the player is prepared on
     * the shown track, its duration and position are used and, while it plays, progressUpdater is
     * scheduled a second later. Otherwise the progress stored in the cache is shown. Nothing
     * happens without a seek bar or a bound player, and a new seek listener is installed on each
     * call.
     */
    private void refreshPlaybackUi()
    {
        // Looked up again on every call, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if( seekBar != null && audioService != null )
        {
            boolean playingThisPlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
            boolean playingThisPlaylistAndIndex = playingThisPlaylist && audioService.trackIndex == trackIndex;

            if( audioService.isPrepared() && playingThisPlaylistAndIndex )
            {
                // The player's duration replaces the maximum that showTrack derived from the
                // item's duration.
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                // A position of 0 or less shows 0:00.
                if( position > 0 )
                {
                    seekBar.setProgress(position);
                    String formattedPosition = TimeFormatter.format(position);
                    setCurrentTimeText(formattedPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int durationOnService = audioService.getDuration();
                // A duration of 0 or less shows 0:00 as the total.
                String formattedDuration = durationOnService > 0 ? TimeFormatter.format(durationOnService) : "0:00";
                setTotalTimeText(formattedDuration);

                // Start playback update
                if( audioService.isPlaying() )
                {
                    // progressUpdater runs after 1000 ms and keeps rescheduling itself while the
                    // player plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // If track is not playing, but has been cached show its offset (if any)
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

                if( audioCacheService != null && item != null )
                {
                    int progress = audioCacheService.getProgress(item.uri);
                    if( progress > 0 )
                    {
                        seekBar.setProgress(progress);
                        String formatted = TimeFormatter.format(progress);
                        setCurrentTimeText(formatted);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                {
                    // With no cache or item, the bar goes to 0 but the time label keeps its text.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                {
                    // Only drags by the user seek, so the setProgress calls made by position
                    // updates do not turn into seeks on the player.
                    if( fromUser )
                    {
                        if( audioService != null )
                        {
                            boolean playingThisPlaylist = playlist != null && playlist.matches(
                                audioService.getPlaylist());
                            boolean playingThisPlaylistAndIndex = playingThisPlaylist &&
                                audioService.trackIndex == trackIndex;

                            // Seek on service
                            if( playingThisPlaylistAndIndex )
                            {
                                // The player seeks only when it has the shown track loaded.
                                // Otherwise the new position is just displayed and stored for a
                                // later startPlayback. With no player bound, a drag changes only
                                // the bar.
                                audioService.seekTo(progress);
                            }

                            // Update text
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);

                            // Save seek position to cache item
                            if( audioCacheService != null )
                            {
                                String currentUri = getCurrentUri();
                                // Stored under the shown uri, so startPlayback and
                                // updateProgressFromCache can restore it later.
                                audioCacheService.setProgress(currentUri, progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch( SeekBar seekBar )
                {
                }

                @Override
                public void onStopTrackingTouch( SeekBar seekBar )
                {
                }
            });

            // Update the buttons according to the state of the service
            boolean playing = audioService.isPlaying() && playingThisPlaylistAndIndex;

            // The pause button shows only while the player is playing the shown track.
            updateControls(playing);
        }
    }

    /**
     * Keeps the label after the first lookup; startBlinking depends on this field having been set.
     */
    private void setCurrentTimeText( String formattedPosition )
    {
        if( currentTimeText == null )
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if( currentTimeText != null )
        {
            currentTimeText.setText(formattedPosition);
        }
    }

    private void setTotalTimeText( String formattedDuration )
    {
        if( totalTimeText == null )
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if( totalTimeText != null )
        {
            totalTimeText.setText(formattedDuration);
        }
    }

    /**
     * Zeroes only the bar and the label; the progress stored in the cache stays as it is.
     */
    private void resetProgress()
    {
        if( seekBar == null )
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if( seekBar != null )
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Returns NONE when the cache is unbound, so showTrack also hides the download bar in that
     * case.
     */
    private CacheItem.CacheStatus getCacheStatus( String fromUri )
    {
        if( audioCacheService != null )
            return audioCacheService.getStatus(fromUri);
        return CacheItem.CacheStatus.NONE;
    }

    private void setStatusText( String statusTextString )
    {
        if( statusText == null )
            statusText = (TextView)findViewById(R.id.status_text);
        if( statusText != null )
        {
            statusText.setText(statusTextString);
        }
    }

    /**
     * Returns the shown item's uri, or an empty string when there is no playlist or item.
     * isCurrentUri and the receivers reject empty uris, so that value never matches a broadcast.
     */
    private String getCurrentUri()
    {
        String currentUri = "";

        if( playlist != null )
        {
            AudioItem item = playlist.getItem(trackIndex);
            if( item != null )
                currentUri = item.uri;
        }
        return currentUri;
    }

    private boolean isCurrentUri( String uri )
    {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Shows the cache's label for fromUri; with the cache unbound the status text stays unchanged.
     */
    private void refreshCacheStatus( String fromUri )
    {
        if( audioCacheService != null )
        {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
            setStatusFromCache(status);
        }
    }

    /**
     * STOPPED and READY clear the status text, and every other status shows its label from
     * CacheStatus.getLabel.
     */
    private void setStatusFromCache( CacheItem.CacheStatus status )
    {
        // Ensure that the status text view has been allocated
        if( statusText == null )
            statusText = (TextView)findViewById(R.id.status_text);
        if( statusText != null )
        {
            if( status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY )
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Shows the stored progress for fromUri. It resets to 0:00 when the stored value is 0 or less
     * or there is no seek bar, and does nothing when the cache is unbound.
     */
    private void updateProgressFromCache( String fromUri )
    {
        if( audioCacheService != null )
        {
            int progress = audioCacheService.getProgress(fromUri);
            if( progress > 0 && getSeekBar() != null )
            {
                seekBar.setProgress(progress);
                String formatted = TimeFormatter.format(progress);
                setCurrentTimeText(formatted);
            }
            else
            {
                resetProgress();
            }
        }
    }

    /**
     * The bar stays visible only while progress is below total: 40 of 100 shows it at 40, while
     * 100 of 100 hides it.
     */
    private void showDownloadProgress( int progress, int total )
    {
        if( downloadProgress == null )
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if( downloadProgress != null )
        {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress()
    {
        // Ensure that the download progress is hidden
        if( downloadProgress == null )
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if( downloadProgress != null )
            downloadProgress.setVisibility(View.GONE);
    }

    // Stores the status of the cache item, with the player position if the service provides one
    private void updateCacheItem( String fromUri, CacheItem.CacheStatus status )
    {
        // Needs a uri, the cache and a playlist; without any of them nothing is stored.
        if( fromUri != null && audioCacheService != null && playlist != null )
        {
            int position;
            if( isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()) )
                position = audioService.getPosition();
            else
                position = -1;

            // -1 stands for "the service is not playing or paused on this track". Otherwise the
            // position the service reports is stored together with the status; else only the
            // status is set.
            if( position != -1 )
            {
                audioCacheService.setProgressWithStatus(fromUri, position, status);
                return;
            }
            audioCacheService.setStatus(fromUri, status);
        }
    }

    /**
     * Shows go-to-track when a track is shown, the player holds this playlist and the playlist's
     * current index differs from the shown one. The menu is invalidated only when the visibility
     * actually changes.
     */
    private void updateGotoTrackItem()
    {
        if( gotoTrackItem != null )
        {
            boolean willBeVisible = audioService != null && trackIndex != -1 &&
                isPlaylistPlaying() && !isCurrentTrackIndex();
            boolean isVisible = gotoTrackItem.isVisible();

            if( isVisible != willBeVisible )
            {
                gotoTrackItem.setVisible(willBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Receives the player's local broadcasts: state changes, position updates, track changes and
     * errors. A state change applies only when it has player type 2 and its item is the playlist's
     * current item at the shown index. Any other state broadcast resets the display to 0:00 with
     * the play button. Position and track-change broadcasts update the shown track, and errors
     * show the ERROR status while the player is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        //------------------------------------------------------------------------------------------
        // Broadcast
        //------------------------------------------------------------------------------------------

        static final String Receiver_Action = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED";
        static final String Receiver_Extra_State = "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE";
        static final String Receiver_Extra_CurrentItem = "uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM";
        static final String Receiver_Action_NowPlayingTextChanged = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED";
        static final String Receiver_Action_TrackChanged = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED";
        static final String Receiver_Action_PositionChanged = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED";
        static final String Receiver_Action_Error = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR";

        static final String Receiver_Extra_File = "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE";
        static final String Receiver_Extra_SeekPosition = "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION";

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if( Receiver_Action.equals(action) )
            {
                // Determine new state of service
                String stateText = intent.getStringExtra(AudioServiceReceiver.Receiver_Extra_State);

                // Determine current track
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                // The current item arrives as a parcelable extra so it can be compared with the
                // playlist's own current item through isSameAs.
                AudioItem currentItem = intent.getParcelableExtra(AudioServiceReceiver.Receiver_Extra_CurrentItem);

                // Only apply the state if it concerns the track shown by this activity
                boolean isThisTrackPlaying = playerType == 2 &&
                    playlist != null && currentItem != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    currentItem.isSameAs(playlist.getCurrentItem());

                // For example, with track 3 shown, the playlist's current index at 3 and the
                // broadcast item the same as that item, the state is applied; if the player has
                // moved to index 4, the else branch resets the controls.
                if( isThisTrackPlaying )
                {
                    // valueOf needs the exact enum constant name carried in the STATE extra.
                    AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(stateText);
                    boolean isPlaying = playState == AudioService.PlaybackState.Playing;
                    updateControls(isPlaying);

                    CacheItem.CacheStatus state = CacheItem.CacheStatus.NONE;
                    if( playState == AudioService.PlaybackState.Playing )
                    {
                        refreshPlaybackUi();
                        startBlinking();

                        // As in syncPlaybackState, the cache status takes priority over PLAYING
                        // and STOPPED.
                        state = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                    }
                    else if( playState == AudioService.PlaybackState.Paused )
                    {
                        stopBlinking();

                        state = CacheItem.CacheStatus.PAUSED;
                    }
                    else if( playState == AudioService.PlaybackState.Stopped )
                    {
                        resetProgress();
                        startBlinking();

                        state = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                    }
                    else if( playState == AudioService.PlaybackState.Preparing )
                    {
                        // Update UI
                        startBlinking();

                        // If item is not in cache, show buffering message
                        if( playlist == null )
                            return;

                        AudioItem item = playlist.getItem(trackIndex);
                        if( item == null )
                            return;

                        if( item.isDownloadable() &&
                            (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) )
                        {
                            String description = getString(R.string.buffering);
                            setStatusText(description);
                        }

                        // Preparing returns before setStatusFromCache, so either the buffering
                        // text or the previous status stays on screen.
                        return;
                    }
                    else
                    {
                        // Other states change only the buttons.
                        return;
                    }

                    setStatusFromCache(state);

                    // Only update the goto current item when actively playing
                    if( AudioService.PlaybackState.valueOf(
                        stateText) == AudioService.PlaybackState.Playing )
                    {
                        // The go-to-track item is refreshed only on Playing.
                        updateGotoTrackItem();
                    }
                }

                // Otherwise ensure that the buttons show Play and reset text
                else
                {
                    resetProgress();
                    updateControls(false);
                    startBlinking();
                }
            }
            else if( Receiver_Action_PositionChanged.equals(action) )
            {
                String fromUri = intent.getStringExtra(AudioServiceReceiver.Receiver_Extra_File);
                // Position updates for other uris are ignored; for the shown uri, the bar, the
                // label and the stored progress follow the player.
                if( isCurrentUri(fromUri) )
                {
                    int offset = intent.getIntExtra(AudioServiceReceiver.Receiver_Extra_SeekPosition, 0);
                    if( getSeekBar() != null )
                    {
                        seekBar.setProgress(offset);
                        String formattedPosition = TimeFormatter.format(offset);
                        setCurrentTimeText(formattedPosition);
                    }

                    // Store the current position if cache is available
                    if( audioCacheService != null )
                    {
                        audioCacheService.setProgress(fromUri, offset);
                    }
                }
            }
            else if( Receiver_Action_NowPlayingTextChanged.equals(action) )
            {
                // Nothing to do
            }
            else if( Receiver_Action_TrackChanged.equals(action) )
            {
                // The new index comes in the TRACK_INDEX extra, and is -1 when that extra is
                // absent.
                int updatedTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                // A track change is followed only while the player holds this playlist, so the
                // screen moves along with playback.
                if( updatedTrackIndex != trackIndex && isPlaylistPlaying() )
                {
                    showTrack(updatedTrackIndex);
                }
            }
            else if( Receiver_Action_Error.equals(action) )
            {
                // The error is shown only while the player is bound and is not filtered by track.
                if( audioService != null )
                {
                    // Display the Error in the UI
                    CacheItem.CacheStatus state = CacheItem.CacheStatus.ERROR;
                    setStatusFromCache(state);
                }
            }
        }
    }

    /**
     * Tracks downloads of the shown uri. Progress updates the status text and the bar, while
     * cancellation and errors hide the bar; each of these refreshes the cache menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        static final String Receiver_Action_FileDownloaded = "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED";
        static final String Receiver_Action_ProgressUpdate = "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS";
        static final String Receiver_Action_Cancelled = "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED";
        static final String Receiver_Action_Error = "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR";

        static final String Receiver_Extra_FromUri = "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI";
        static final String Receiver_Extra_ProgressBytes = "uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES";
        static final String Receiver_Extra_TotalBytes = "uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES";
        static final String Receiver_Extra_ErrorMessage = "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE";

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if( Receiver_Action_ProgressUpdate.equals(action) )
            {
                String fromUri = intent.getStringExtra(Receiver_Extra_FromUri);

                // Progress for other downloads is ignored, so downloads of other tracks do not
                // change this screen.
                if( fromUri != null && fromUri.length() > 0 && isCurrentUri(fromUri) )
                {
                    // If caller did not provide the size, then show progress of byte size only
                    long progress = intent.getLongExtra(Receiver_Extra_ProgressBytes, 0);
                    long total = intent.getLongExtra(Receiver_Extra_TotalBytes, 0);
                    // A total of 0 or less means the size is unknown, so only the received byte
                    // count is shown and the bar is left alone. When the total is known, both
                    // counts pass through toProgressUnits before reaching the bar.
                    if( total > 0 )
                    {
                        // Show download progress
                        String messageFormat = context.getString(R.string.downloading_x_of_y_bytesize);
                        String description = TimeFormatter.formatProgress(context, progress, total, messageFormat);
                        setStatusText(description);
                        showDownloadProgress(TimeFormatter.toProgressUnits(progress),
                            TimeFormatter.toProgressUnits(total));
                    }
                    else
                    {
                        // Display downloaded size with only a byte indicator
                        String messageFormat = context.getString(R.string.downloading_x_bytesize);
                        String description = TimeFormatter.formatProgress(context, progress,
                            messageFormat);
                        setStatusText(description);
                    }
                    updateCacheMenuItems();
                }
            }
            else if( Receiver_Action_Cancelled.equals(action) )
            {
                String fromUri = intent.getStringExtra(Receiver_Extra_FromUri);
                if( fromUri != null && fromUri.length() > 0 && isCurrentUri(fromUri) )
                {
                    CacheItem.CacheStatus state = CacheItem.CacheStatus.CANCELLED;
                    setStatusFromCache(state);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
            else if( Receiver_Action_Error.equals(action) )
            {
                String fromUri = intent.getStringExtra(Receiver_Extra_FromUri);
                if( fromUri != null && fromUri.length() > 0 && isCurrentUri(fromUri) )
                {
                    // Display the Error in the UI
                    String errorMessage = intent.getStringExtra(Receiver_Extra_ErrorMessage);
                    // A non-empty message from the downloader is shown inside the error_message
                    // text; otherwise the generic ERROR label appears.
                    if( errorMessage != null && errorMessage.length() > 0 )
                    {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        CacheItem.CacheStatus state = CacheItem.CacheStatus.ERROR;
                        setStatusFromCache(state);
                    }

                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * On connection the cache selects audio_cache.dat and then merges Podcast24699_cache.dat, the
     * two names the Loaded branch of AudioCacheServiceReceiver accepts. It then refreshes the
     * shown track's cached status, stored progress and menu items. The stored progress is skipped
     * when the player already has the shown track loaded, since the position broadcasts drive the
     * bar in that case.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            if( audioCacheService != null )
            {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24699_cache.dat");

                if( playlist != null )
                {
                    // Check the cache for the current track to see if it has been downloaded
                    AudioItem item = playlist.getItem(trackIndex);
                    if( item != null )
                    {
                        // Show the cached status on activity start
                        refreshCacheStatus(item.uri);

                        // Set the progress of the seekBar (if the item is not currently playing, in which
                        // case the progress should be set by the update callbacks)
                        boolean playing = false;
                        if( audioService != null )
                        {
                            playing = playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        }
                        if( !playing )
                            updateProgressFromCache(item.uri);
                    }

                    // Update enabled status of cache related menu items
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Receives the cache's broadcasts and acts on those about the shown uri. A finished or already
     * cached download sets and stores DOWNLOADED, and a deletion shows a temporary message.
     * Cancellation, errors and status changes update the status text, and the menu items are
     * refreshed each time.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        static final String Receiver_Action_Loaded = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED";
        static final String Receiver_Action_Downloading = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING";
        static final String Receiver_Action_Downloaded = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED";
        static final String Receiver_Action_StatusChange = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE";
        static final String Receiver_Action_AlreadyInCache = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE";
        static final String Receiver_Action_Deleted = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED";
        static final String Receiver_Action_Cancelled = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED";
        static final String Receiver_Action_Error = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR";

        static final String Receiver_Extra_Filename = "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME";
        static final String Receiver_Extra_FromUri = "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI";
        static final String Receiver_Extra_File = "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE";
        static final String Receiver_Extra_ErrorMessage = "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE";
        static final String Receiver_Extra_Status = "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS";

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if( Receiver_Action_Loaded.equals(action) )
            {
                // Only the two cache files selected in cacheConnection trigger a menu refresh.
                String path = intent.getStringExtra(Receiver_Extra_Filename);
                if( path != null && (
                    path.equals("audio_cache.dat") || path.equals("Podcast24699_cache.dat")) )
                {
                    updateCacheMenuItems();
                }
            }
            else if( Receiver_Action_Downloading.equals(action) )
            {
                String fromUri = intent.getStringExtra(Receiver_Extra_FromUri);
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()) )
                {
                    updateCacheMenuItems();
                }
            }
            else if( Receiver_Action_Downloaded.equals(action) ||
                Receiver_Action_AlreadyInCache.equals(action) )
            {
                String fromUri = intent.getStringExtra(Receiver_Extra_FromUri);
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()) )
                {
                    hideDownloadProgress();
                    updateCacheMenuItems();

                    // DOWNLOADED is also written back through updateCacheItem, together with the
                    // player's position when the shown track is playing or paused.
                    CacheItem.CacheStatus state = CacheItem.CacheStatus.DOWNLOADED;
                    setStatusFromCache(state);

                    // Mark item as downloaded
                    updateCacheItem(fromUri, state);
                }
            }
            else if( Receiver_Action_Deleted.equals(action) )
            {
                String fromUri = intent.getStringExtra(Receiver_Extra_FromUri);
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()) )
                {
                    setStatusText(context.getString(R.string.status_deleted));

                    // Display the playback or cache status again after a delay
                    {
                        // After 4500 ms the status text returns to the playback state: PLAYING or
                        // PAUSED from the player, otherwise the cache status of whichever track is
                        // shown by then.
                        final int cacheStatusTime = 4500;
                        if( handler != null )
                        {
                            // Schedule Runnable
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if( audioService != null )
                                    {
                                        if( audioService.isPlaying() )
                                            setStatusFromCache(CacheItem.CacheStatus.PLAYING);
                                        else if( audioService.isPaused() )
                                            setStatusFromCache(CacheItem.CacheStatus.PAUSED);
                                        else if( audioCacheService != null )
                                            setStatusFromCache(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                    else if( audioCacheService != null )
                                    {
                                        setStatusFromCache(audioCacheService.getStatus(getCurrentUri()));
                                    }

                                    updateCacheMenuItems();
                                }
                            }, cacheStatusTime);
                        }

                        // The toast appears at once, while the deleted text stays until the
                        // delayed runnable replaces it.
                        Toast.makeText(Podcast24699_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if( Receiver_Action_Cancelled.equals(action) )
            {
                String fromUri = intent.getStringExtra(Receiver_Extra_FromUri);
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()) )
                {
                    CacheItem.CacheStatus state = CacheItem.CacheStatus.CANCELLED;
                    setStatusFromCache(state);
                    updateCacheMenuItems();
                }
            }
            else if( Receiver_Action_Error.equals(action) )
            {
                String fromUri = intent.getStringExtra(Receiver_Extra_FromUri);
                if( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()) )
                {
                    // Display the Error in the UI
                    String errorMessage = intent.getStringExtra(Receiver_Extra_ErrorMessage);
                    if( errorMessage != null && errorMessage.length() > 0 )
                    {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        CacheItem.CacheStatus state = CacheItem.CacheStatus.ERROR;
                        setStatusFromCache(state);
                    }

                    updateCacheMenuItems();
                }
            }
            else if( Receiver_Action_StatusChange.equals(action) )
            {
                // Status changes name the uri in the FILE extra rather than FROM_URI.
                String file = intent.getStringExtra(Receiver_Extra_File);
                if( file != null && file.length() > 0 && file.equals(getCurrentUri()) )
                {
                    String statusString = intent.getStringExtra(Receiver_Extra_Status);
                    if( statusString != null )
                    {
                        // The status string must be the exact name of a CacheStatus constant.
                        CacheItem.CacheStatus state = CacheItem.CacheStatus.valueOf(statusString);
                        setStatusFromCache(state);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Runs every 1000 ms while the player is playing, showing the player's position on the bar and
     * label when it has the shown track loaded. A pause lets the current run finish without
     * rescheduling, and a null seekBar or an unbound player ends the loop; refreshPlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if( seekBar != null && audioService != null &&
                (audioService.isPlaying() || audioService.isPaused()) )
            {
                boolean playingThisPlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
                boolean playingThisPlaylistAndIndex = playingThisPlaylist &&
                    audioService.trackIndex == trackIndex;

                if( playingThisPlaylistAndIndex )
                {
                    int position = audioService.getPosition();
                    // A position of 0 or less shows 0:00.
                    if( position > 0 )
                    {
                        seekBar.setProgress(position);
                        String formatted = TimeFormatter.format(position);
                        setCurrentTimeText(formatted);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if( audioService.isPlaying() )
                {
                    // Repeating update
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

}
