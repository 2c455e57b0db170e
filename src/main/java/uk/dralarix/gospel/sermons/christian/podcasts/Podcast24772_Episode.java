/*
 * Shows one episode of a podcast playlist and controls its playback and download through two bound
 * services: AudioService plays the audio and AudioCacheService downloads and tracks cached copies.
 * The services are bound in onStart and unbound in onStop, and three local broadcast receivers are
 * registered and dropped over the same span. Service callbacks and broadcasts feed showTrack,
 * updateSeekBar, syncPlaybackState and updateMenuItems, which repaint the header, seek bar, status
 * text and menus. The state they share is the playlist plus trackIndex, the index of the shown
 * episode, from which getCurrentUri derives the URI that each receiver compares incoming
 * broadcasts against. Commands go straight to a service object when it is bound, and otherwise
 * travel as intents through startService.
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

import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

public class Podcast24772_Episode extends AndromoActivity
{
    /**
     * Compile-time default play mode; it only seeds playerType, which onStart replaces with the
     * value read from PodcastPreferences.
     */
    private static final PlayMode PLAYER_TYPE= PlayMode.STREAM;

    /**
     * Intent extra key for the episode index to open; onCreate, onStart and onNewIntent read it
     * with -1 meaning absent.
     */
    private static final String TRACK_INDEX= "TRACK_INDEX";
    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String TRACK_CHANGED= "Track";
    /**
     * The cache file selected as the active cache each time the cache service is bound or the
     * activity restarts while it is bound.
     */
    private static final String AUDIO_CACHE_FILENAME= "audio_cache.dat";
    /**
     * Merged into the selected cache right after AUDIO_CACHE_FILENAME is selected; the LOADED
     * branch of the cache receiver reacts only to these two file names.
     */
    private static final String PODCAST_CACHE_FILENAME= "Podcast24772_cache.dat";

    /**
     * Constant gate for the download entries in both the context menu and the options menu.
     */
    private static final boolean downloadEnabled= true;

    /**
     * Static, so every instance of this activity asks the same gate whether ads may be shown.
     */
    private static AndromoActivity.AdGate adGate= new AndromoActivity.AdGate();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Index of the shown episode in playlist, or -1 when none is shown; only showTrack and
     * onCreate's restore assign it, and showTrack does so only when the playlist has an item at
     * that index.
     */
    private int trackIndex=-1;
    /**
     * Index of this activity in the app's activity list, looked up once in onCreate and used only
     * to build the analytics label in showTrack.
     */
    int activityCode=-1;

    private boolean shareEnabled= true;
    private int backgroundColor;

    /**
     * Bind bookkeeping: a *BindRequested flag is set before bindService so a second onStart does
     * not bind again while the first bind is pending, and the matching *Bound flag is set in
     * onServiceConnected; onStop clears both so the next onStart binds afresh.
     */
    private boolean playerBindRequested;
    private boolean playerBound;
    private boolean cacheBindRequested;
    private boolean cacheBound;
    /**
     * Flipped on each blinkTime call to alternate the current-time label between visible and
     * invisible.
     */
    private boolean timeBlinkOn;

    /**
     * Set from the binder in the service connections and cleared in onStop or on disconnect, so
     * each use must allow for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The playlist being browsed; it may be replaced by the service's own copy in
     * onServiceConnected so both refer to the same object.
     */
    private Playlist playlist;

    /**
     * Captured in onCreateOptionsMenu; they stay null until the options menu is built, which is
     * why every toggle checks them first.
     */
    private MenuItem gotoCurrentMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;

    /**
     * Non-null only between onStart and onStop; the null checks in onStart make registration
     * happen at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Views found lazily by the setters and getters below; onStop nulls statusTextView and seekBar
     * so they are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusTextView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Play mode used by the play button and context item 15; context item 14 bypasses it to force
     * streaming.
     */
    private PlayMode playerType= PLAYER_TYPE;

    /**
     * Main-thread handler used only to restore the status text a few seconds after a deletion.
     */
    private final Handler handler= new Handler();

    // By default show white icons:
    private int iconColor= 0xDFFFFFFF;

    /**
     * One instance of each listener is shared between the play and pause buttons and the
     * surrounding buttons view, whose listener setPlayingState swaps.
     */
    private PlayListener playClickListener= new PlayListener();
    private PauseListener pauseClickListener= new PauseListener();

    /**
     * Plays the shown episode in the mode chosen in preferences, then logs an analytics event.
     */
    final class PlayListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            startPlayback(playerType);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24772");
        }
    }

    /**
     * Pauses only when the service is on this playlist and on the shown track; otherwise the click
     * does nothing.
     */
    final class PauseListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    //--------------------------------------------------------------------------
    // Override
    
    @Override
    protected final void applyThemeColors(int backgroundColor, int iconColor)
    {
        // A background colour of -1 leaves the current colour as it is; only the icon colour is
        // then applied.
        if (backgroundColor != -1)
        {
            this.backgroundColor= backgroundColor;

            // Audio Player Controls panel:
            final LinearLayout musicControls= (LinearLayout)findViewById(R.id.music_controls);
            // The panels may be missing from the layout, so each is coloured only when found.
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.backgroundColor);
            }

            // Episode header panel:
            final LinearLayout headerView= (LinearLayout)findViewById(R.id.episode_header);
            if (headerView != null)
            {
                headerView.setBackgroundColor(this.backgroundColor);
            }
        }

        // Passing -1 here makes applyIconColor take the colour from the toolbar theme instead.
        applyIconColor(iconColor);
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
        return getString(R.string.Podcast24772_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // The decision is delegated to the shared static gate with the placement name "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds()
    {
        // The base class loads its own ads first; the banner in the content area is added
        // afterwards.
        super.loadAds();

        LinearLayout contentAdLayout= (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onBackPressed()
    {
        // finish is requested before the default back handling runs.
        finish();

        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        // The ids 11 to 19 are the ones onCreateContextMenu adds through addMenuItem; cases that
        // break instead of returning fall through to the analytics call after the switch.
        switch (item.getItemId())
        {
            // Download and play: only acts when the shown index has an item; a missing playlist or
            // item returns true without logging.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem= playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Download, then play automatically on completion:
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent= Podcast24772.createPlayPendingIntent(
                            this, this.playlist, this.trackIndex, audioItem.title, requestCode);

                        // When the cache service is bound the request goes to it directly;
                        // otherwise the same URI, autoplay flag and pending intent are sent as
                        // extras of a DOWNLOAD intent, which also starts the service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownloadWithAutoplay(
                                getCurrentUri(), false, true, autoplayIntent);
                        }
                        else
                        {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        // Breaking out rather than returning makes this case log the play event
                        // below.
                        break;
                    }
                }
                return true;
            }

            // Download only: the same request as the options menu's download item, with the
            // autoplay extra set to false.
            case 12:
            {
                // Download for caching:
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentUri(), false);
                }
                else
                {
                    intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            // Cancelling needs the bound service; when it is not bound the item does nothing.
            case 13:
            {
                // Cancel download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }

            // Forces streaming whatever the preference says, then falls through to the analytics
            // log.
            case 14:
            {
                // Stream:
                startPlayback(PlayMode.STREAM);
                break;
            }

            case 15:
            {
                // Play:
                startPlayback(playerType);
                break;
            }

            // Pause applies only when the service is playing the shown track of this playlist.
            case 16:
            {
                // Pause:
                if (isPlayingCurrentTrack())
                {
                    pausePlayback();
                }
                return true;
            }

            // Stop is sent as an intent and only when the service holds this playlist, so another
            // podcast's playback is left alone.
            case 17:
            {
                // Stop:
                if (isPlayingThisPlaylist())
                {
                    intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            // Rewind seeks the service to 0 and zeroes the saved progress of the playlist's
            // current item, which may differ from the shown one; the seek bar is reset only when
            // the shown track is the one playing.
            case 18:
            {
                // Rewind:
                if (isPlayingThisPlaylist())
                {
                    if (audioService != null)
                    {
                        audioService.seekTo(0);
                        if ((audioCacheService != null) && (playlist != null))
                        {
                            AudioItem audioItem= playlist.getCurrentItem();
                            if (audioItem != null)
                            {
                                audioCacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null)
                    {
                        if (isPlayingCurrentTrack())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }

            case 19:
            {
                // Delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentUri());
                }
                else
                {
                    intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            
            // Any other id is left to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only through a break, which happens for cases 11 (when an item exists), 14 and
        // 15.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24772");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set here, before onStart registers the receivers with it.
        localBroadcastManager= LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24772_activity_title);

        // Load from layout resource:
        final ViewStub musicControls= (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            // The stub is replaced by the episode_controls layout; an inflated id of -1 lets the
            // inflated root keep its own id.
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(-1);

            // If inflation yields no view the stub is hidden so it takes no space.
            if (musicControls.inflate() == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only if not cached and is registered for a context menu, so a
        // long press on it opens the episode menu built in onCreateContextMenu.
        if (playButton == null)
        {
            playButton= (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton= (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView= findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Looked up once per instance; -1 marks it as not yet resolved.
        if (activityCode == -1)
        {
            activityCode= AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24772");
        }

        // On recreation the saved index is restored into trackIndex, which onStart then prefers
        // over the index in the launching intent.
        if (savedInstanceState != null)
        {
            this.trackIndex= savedInstanceState.getInt(TRACK_CHANGED);

            if ((this.playlist != null) && (this.trackIndex != -1))
            {
                showTrack(this.trackIndex);
            }
        }

        // Otherwise the launching intent's index is shown, taking the playlist from the playlist
        // manager.
        if ((this.playlist != null) && (this.trackIndex == -1))
        {
            Intent intent= getIntent();
            if (intent != null)
            {
                int trackIndex= intent.getIntExtra(TRACK_INDEX, -1);

                playlist= Podcast24772_PlaylistManager.getCurrentPlaylist();

                showTrack(trackIndex);
            }
        }

        // The content banner is requested here as well as from loadAds.
        LinearLayout contentAdLayout= (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
        
        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyIconColor to resolve the colour from the toolbar theme.
        applyIconColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Items are added only when both the cache service and the playlist are present; otherwise
        // the menu keeps just its header.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) { return; }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Three cases follow: an episode that can still be downloaded gets download, cancel,
        // stream, pause and stop items; with no player bound only Play is offered; with a player
        // bound Play, Pause and Stop follow its state.
        if ((audioCacheService != null) && (playlist != null))
        {
            AudioItem audioItem= playlist.getItem(trackIndex);
            if ((audioItem != null) && audioItem.isDownloadable() && 
                !audioCacheService.hasLocalFile(getCurrentUri()))
            {
                // Download items need the constant switch on and a cache status other than queued,
                // downloading, downloaded or playing.
                if ((downloadEnabled) && isDownloadable(getCurrentUri()))
                {
                    // Download, then play automatically on completion:
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

                    // Download for caching:
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                // Cancel download:
                if (isQueuedOrDownloading(getCurrentUri()))
                {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream:
                CacheStatus status;
                String uri= getCurrentUri();
                // Stream is offered only when the cache status is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED; for example NONE or QUEUED still offers it.
                boolean enabled= ((audioCacheService != null) &&
                    (status=audioCacheService.getStatus(uri)) != CacheStatus.STREAMING &&
                    status != CacheStatus.DOWNLOADING &&
                    status != CacheStatus.DOWNLOADED &&
                    status != CacheStatus.PLAYING &&
                    status != CacheStatus.PAUSED);

                if (enabled)
                {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause:
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // Stop:
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null)
            {
                // With no service bound isPlayingCurrentTrack is false, so the condition holds
                // without evaluating isPlaying and Play is always added here.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                {
                    // Play:
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else
            {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                {
                    // Play:
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Pause:
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // Stop:
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only once the seek bar has moved past the start.
            if ((seekBar != null) && (seekBar.getProgress() > 0))
            {
                // Rewind:
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete:
            if (audioCacheService.hasLocalFile(getCurrentUri()))
            {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The same id may be reached by more than one branch, so an item is added only if the menu
     * does not already have it.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int title)
    {
        // Add the item only once:
        if (menu.findItem(itemId) == null)
        {
            menu.add(Menu.NONE, itemId, Menu.NONE, title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater= getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Kept so updateMenuItems and updateGotoMenu can toggle visibility later without
        // rebuilding the menu.
        this.gotoCurrentMenuItem= menu.findItem(R.id.goto_current_track);
        this.downloadMenuItem= menu.findItem(R.id.download);
        this.cancelDownloadMenuItem= menu.findItem(R.id.cancel_download);
        this.deleteMenuItem= menu.findItem(R.id.delete);

        // Share is pinned to the action bar with its own icon; when sharing is off it is removed
        // from the menu.
        if (shareEnabled)
        {
            MenuItem menuItem= menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // Call the AndromoActivity implementation:
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // The blink timer is stopped first so its callback no longer touches views of a destroyed
        // activity.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // extras.
            setIntent(intent);

            // Take the current playlist, if there is one:
            Playlist playlist= Podcast24772_PlaylistManager.getCurrentPlaylist();
            // A missing current playlist leaves the existing one in place instead of clearing it.
            if (playlist != null)
            {
                this.playlist= playlist;
            }

            // Only an explicit index changes the shown episode; an intent without TRACK_INDEX
            // keeps the current one.
            int trackIndex= intent.getIntExtra(TRACK_INDEX, -1);
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            // Jumps to the playlist's current index; a toast explains when there is no current
            // track or no playlist.
            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    int trackIndex= this.playlist.getCurrentIndex();
                    if (trackIndex != -1)
                    {
                        showTrack(trackIndex);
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
            }

            // Downloads without autoplay, directly when the cache service is bound or by starting
            // it with a DOWNLOAD intent otherwise.
            case R.id.download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentUri(), false);
                }
                else
                {
                    intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }

            case R.id.stop:
            {
                if (isPlayingThisPlaylist())
                {
                    intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            // Same rewind logic as context item 18.
            case R.id.rewind:
            {
                if (isPlayingThisPlaylist())
                {
                    if (audioService != null)
                    {
                        audioService.seekTo(0);
                        if ((audioCacheService != null) && (playlist != null))
                        {
                            AudioItem audioItem= playlist.getCurrentItem();
                            if (audioItem != null)
                            {
                                audioCacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null)
                    {
                        if (isPlayingCurrentTrack())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }

            case R.id.delete:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentUri());
                }
                else
                {
                    intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }

            // Builds "label (details) uri", where details join artist, album and a parsed date
            // with commas; with artist "Ann", no album and an unparsable date the text is "Grace
            // (Ann) uri" for an episode titled "Grace".
            case R.id.share:
            {
                String extraText= "";

                String title= getTitle().toString();

                if (playlist != null)
                {
                    AudioItem audioItem= playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String label= audioItem.title;

                        String artist= audioItem.artist;
                        String subheading= audioItem.album;
                        String date= audioItem.date;
                        boolean hasArtist= ((artist != null) && (artist.length() > 0));
                        boolean hasSubheading= ((subheading != null) && (subheading.length() > 0));
                        boolean hasDate= ((date != null) && (date.length() > 0));

                        // Parentheses are added whenever any detail field is non-empty, even if
                        // the date then fails to parse and adds nothing.
                        if (hasArtist || hasSubheading || hasDate)
                        {
                            String details= label + " (";

                            if (hasArtist)
                            {
                                details+= artist;
                                if (hasSubheading)
                                {
                                    details+= ", " + subheading;
                                }
                                if (hasDate)
                                {
                                    Date dateValue= DateParser.parse(date);
                                    if (dateValue != null)
                                    {
                                        details+= ", " + DateUtils.formatDateTime(this, dateValue.getTime(),
                                           DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasSubheading)
                            {
                                details+= subheading;
                                if (hasDate)
                                {
                                    Date dateValue= DateParser.parse(date);
                                    if (dateValue != null)
                                    {
                                        details+= ", " + DateUtils.formatDateTime(this, dateValue.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date dateValue= DateParser.parse(date);
                                if (dateValue != null)
                                {
                                    details+= DateUtils.formatDateTime(this, dateValue.getTime(),
                                           DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            label= details + ")";
                        }

                        // Share the link to the episode:
                        extraText= label + " " + audioItem.uri;
                    }
                    // Inside this branch the shared title becomes extraText, which stays empty
                    // when the shown index has no item.
                    title= extraText;
                }

                // The text is sent as a plain-text share through the listening_to format string.
                intent= new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                startActivity(intent);
                return true;
            }

            case R.id.preferences:
            {
                intent= new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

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
     * Menu visibility is recomputed each time the menu is about to show, using the same tests as
     * updateMenuItems and updateGotoMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (this.gotoCurrentMenuItem != null)
        {
            boolean enabled= false;
            if ((playlist != null) && (audioService != null))
            {
                // Go-to-current is shown only when the service holds this playlist, that playlist
                // has a current index and it differs from the shown one; for example current 4
                // while showing 2 shows it.
                boolean isPlayingThisPlaylist= playlist.matches(audioService.getPlaylist());
                int i= playlist.getCurrentIndex();
                if (isPlayingThisPlaylist && (i != -1) && (i != trackIndex))
                {
                    enabled= true;
                }
            }
            gotoCurrentMenuItem.setVisible(enabled);
        }

        if (downloadEnabled && (audioCacheService != null) && (playlist != null))
        {
            String uri= getCurrentUri();
            AudioItem audioItem= playlist.getItem(trackIndex);
            // Downloadable means the item allows downloading and has no local copy yet; the cancel
            // item here shows for both queued and downloading states.
            boolean isDownloadable= ((audioItem != null) && audioItem.isDownloadable() && 
                !audioCacheService.hasLocalFile(uri));

            if (downloadMenuItem != null)
            {
                downloadMenuItem.setVisible(isDownloadable && isDownloadable(uri));
            }
            if (cancelDownloadMenuItem != null)
            {
                cancelDownloadMenuItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }
            if (deleteMenuItem != null)
            {
                deleteMenuItem.setVisible((audioItem != null) && audioItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUri()));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Saved after super so the restored trackIndex can be read back in onCreate.
        savedInstanceState.putInt(TRACK_CHANGED, trackIndex);
    }

    /**
     * Order matters: the playlist and track are resolved first, then the play mode is read, the
     * services are bound, the receivers are registered, and updateSeekBar runs last with whatever
     * is bound by then.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (this.playlist == null)
        {
            playlist= Podcast24772_PlaylistManager.getCurrentPlaylist();
        }

        if (this.playlist != null)
        {
            int trackIndex;
            // An index already set, for example restored from saved state, wins over the launching
            // intent's index.
            if (this.trackIndex != -1)
            {
                trackIndex= this.trackIndex;

                showTrack(trackIndex);
            }
            else
            {
                Intent intent= getIntent();
                if (intent != null)
                {
                    trackIndex= intent.getIntExtra(TRACK_INDEX, -1);
                    if (trackIndex != -1)
                    {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start so a play mode changed in PodcastPreferences applies on return.
        this.playerType= PodcastPreferences.getPlayMode(this);

        // The player is bound with a START intent carrying player type 2; the connection callback
        // finishes the setup.
        if (!playerBound && !playerBindRequested)
        {
            playerBindRequested= true;

            Intent intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound so it keeps running after this activity
        // unbinds in onStop.
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested= true;

            Intent intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        }
        else if (cacheBound && (audioCacheService != null))
        {
            audioCacheService.selectCache(AUDIO_CACHE_FILENAME);
            audioCacheService.loadAndMerge(PODCAST_CACHE_FILENAME);
        }

        // Receivers use LocalBroadcastManager, so only broadcasts sent inside this app process
        // reach them.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter= new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver= new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter filter= new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.fileDownloaderReceiver= new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter= new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioCacheServiceReceiver= new AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
            }
        }

        // Without a bound player this only looks the seek bar up; onServiceConnected calls it
        // again once the service arrives.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The cache is asked to save before the connection is dropped; the service reference may
        // already be null here.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);

        // Unbinding resets both flags and the reference together so onStart will bind again next
        // time.
        if (playerBound)
        {
            unbindService(audioServiceConnection);
            playerBound= false;
            playerBindRequested= false;
            audioService= null;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound= false;
            cacheBindRequested= false;
            audioCacheService= null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver= null;
        }

        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver= null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver= null;
        }
        
        // Cleared so the next start looks these views up again.
        this.statusTextView= null;
        this.seekBar= null;
    }

    //--------------------------------------------------------------------------
    // Internal methods

    private void applyIconColor(int iconColor)
    {
        // For -1 the colour comes from the text colour of the theme named by the toolbar_theme
        // attribute; if that attribute is unset the previous iconColor is kept.
        if (iconColor == -1)
        {
            // Take the colour from the toolbar theme:
            final int attrId= ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attrId != 0)
            {
                this.iconColor= ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, ThemeUtils.resolveAttribute(this, attrId)));
            }
        }
        else
        {
            this.iconColor= iconColor;
        }

        final ImageView playImageView= (ImageView)findViewById(R.id.play);
        if (playImageView != null)
        {
            // SRC_IN replaces the icon's colour with iconColor while keeping its shape.
            playImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImageView= (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView currentTimeView= (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(this.iconColor);
        }

        final TextView statusTextView= (TextView)findViewById(R.id.status_text);
        if (statusTextView != null)
        {
            statusTextView.setTextColor(this.iconColor);
        }

        final TextView totalTimeView= (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(this.iconColor);
        }

        final TextView trackTextView= (TextView)findViewById(R.id.track_text);
        if (trackTextView != null)
        {
            trackTextView.setTextColor(this.iconColor);
        }

        final TextView dateTextView= (TextView)findViewById(R.id.date_text);
        if (dateTextView != null)
        {
            dateTextView.setTextColor(this.iconColor);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; isCurrentTrack
     * rejects empty strings, so such a state matches no broadcast URI.
     */
    private String getCurrentUri()
    {
        String uri= "";

        if (playlist != null)
        {
            AudioItem audioItem= playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                uri= audioItem.uri;
            }
        }

        return uri;
    }

    private CacheStatus getCacheStatus(final String uri)
    {
        // NONE stands for "unknown" whenever the cache service is not bound.
        return (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
    }

    /**
     * Looked up lazily and cached; onStop clears the cache so the view is found again after a
     * restart.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar= (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns 0 when the seek bar is missing, which startPlayback then sends as a start position
     * of 0.
     */
    private int getSeekProgress()
    {
        SeekBar seekBar= getSeekBar();
        return (seekBar != null) ? seekBar.getProgress() : 0;
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress= (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * True when the playlist's current index is the shown one; false with no playlist.
     */
    private boolean isCurrentIndex()
    {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    private boolean isCurrentTrack(final String uri)
    {
        // Requires a non-empty URI equal to the shown episode's URI, so null or empty broadcast
        // extras never match.
        return ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())));
    }

    /**
     * True unless the status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; for example PAUSED or
     * CANCELLED is downloadable. Always false while the cache service is unbound.
     */
    private boolean isDownloadable(final String uri)
    {
        boolean isDownloadable= false;

        if (audioCacheService != null)
        {
            CacheStatus status= audioCacheService.getStatus(uri);
            if ((status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) && 
                (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING))
            {
                isDownloadable= true;
            }
        }

        return isDownloadable;
    }

    /**
     * Only the DOWNLOADING status counts; a queued item returns false.
     */
    private boolean isDownloading(final String uri)
    {
        boolean isDownloading= false;

        if (audioCacheService != null)
        {
            CacheStatus status= this.audioCacheService.getStatus(uri);
            if (status == CacheStatus.DOWNLOADING)
            {
                isDownloading= true;
            }
        }

        return isDownloading;
    }

    /**
     * Counts both QUEUED and DOWNLOADING; false while the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(final String uri)
    {
        boolean isQueued= false;

        if (audioCacheService != null)
        {
            CacheStatus status= this.audioCacheService.getStatus(uri);
            if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING))
            {
                isQueued= true;
            }
        }

        return isQueued;
    }

    private boolean isPlayingThisPlaylist()
    {
        // True when the bound service holds a playlist that matches this one, whatever track it is
        // on.
        return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
    }

    private boolean isPlayingCurrentTrack()
    {
        // Adds to isPlayingThisPlaylist the requirement that the service's track index equals the
        // shown index.
        return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) &&
            (audioService.trackIndex == trackIndex));
    }

    private void pausePlayback()
    {
        // The cache status is set to PAUSED before the PAUSE intent is sent, so the status text
        // reads paused even before the service reports back.
        if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) &&
            (audioService.trackIndex == trackIndex))
        {
            // Update the cache status.
            if (audioCacheService != null)
            {
                audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }

            Intent intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, 
                getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private final ServiceConnection audioServiceConnection= new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder; if its reference yields no service the
            // callback returns and playerBound stays false.
            ServiceBinder serviceBinder= (ServiceBinder)binder;
            audioService= (AudioService)serviceBinder.serviceRef.get();
            if (audioService == null) { return; }

            playerBound= true;

            // The seek bar is refreshed as soon as the player is known, before any playlist is
            // handed over.
            updateSeekBar();

            if (playlist != null)
            {
                Playlist currentPlaylist= audioService.getPlaylist();

                // Three cases: a service without a playlist takes this one; a service already on a
                // matching playlist lends its copy so both share one object; a service on another
                // playlist takes this one only if that playlist is not preparing, playing or
                // paused.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
                {
                    // The service has no playlist yet, so hand it this one:
                    audioService.setPlaylist(playlist);
                    audioService.playerType= 2;
                }
                else if (playlist.matches(currentPlaylist))
                {
                    // Use the service's copy of the same playlist:
                    playlist= currentPlaylist;
                }
                else if ((currentPlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                    (currentPlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                    (currentPlaylist.playbackState != AudioService.PlaybackState.Paused))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType= 2;
                }

                // Refresh the options menu now the service is bound:
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown track, the blink timer is stopped.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
                    (audioService.state == AudioService.PlaybackState.Paused))
                {
                    AudioItem audioItem= playlist.getCurrentItem();
                    if ((audioItem != null) && audioItem.isSameAs(audioService.getCurrentItem()))
                    {
                        stopTimeBlink();
                    }
                }
            }
            else
            {
                // With no playlist of its own, the activity adopts the service's playlist only if
                // it is non-empty, has player type 2 and names this activity.
                Playlist currentPlaylist= audioService.getPlaylist();

                // Pick up the service's playlist if it belongs to this activity:
                if ((currentPlaylist != null) && (currentPlaylist.size() > 0) &&
                    (audioService.getPlayerType() == 2))
                {
                    String myClassName= Podcast24772_Episode.this.getClass().getName();
                    String remoteClassName= currentPlaylist.activityClassName;
                    String remoteClassNameSuffix= currentPlaylist.ownerName;

                    // A playlist is claimed when its activityClassName equals this class name or
                    // this class name contains its ownerName; for example an ownerName of
                    // Podcast24772 matches this class.
                    if (myClassName.equals(remoteClassName) || myClassName.contains(remoteClassNameSuffix))
                    {
                        playlist= currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // The reference is dropped so no method calls the service after it has gone.
            playerBound= false;
            audioService= null;
        }
    };

    private final ServiceConnection cacheServiceConnection= new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder= (ServiceBinder)binder;
            // cacheBound is set even when the reference yields null, so later calls still check
            // audioCacheService for null.
            audioCacheService= (AudioCacheService)serviceBinder.serviceRef.get();

            cacheBound= true;

            if (audioCacheService != null)
            {
                // Selecting the audio cache before merging the podcast cache gives
                // refreshCacheStatus and refreshDownloadProgress the merged state.
                audioCacheService.selectCache(AUDIO_CACHE_FILENAME);

                audioCacheService.loadAndMerge(PODCAST_CACHE_FILENAME);

                if (playlist != null)
                {
                    AudioItem audioItem= playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        refreshCacheStatus(audioItem.uri);

                        // Saved progress is restored onto the seek bar only when the player is not
                        // on this track; otherwise the live position from updateSeekBar stays.
                        boolean playingCurrentTrack= ((audioService != null) && 
                            playlist.matches(audioService.getPlaylist()) && 
                            (audioService.trackIndex == trackIndex));

                        if (!playingCurrentTrack)
                        {
                            refreshDownloadProgress(audioItem.uri);
                        }
                    }

                    // Runs even when the shown index has no item, so stale download items are
                    // hidden.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound= false;
            audioCacheService= null;
        }
    };

    private void updateStatusText(CacheStatus status)
    {
        if (statusTextView == null)
        {
            statusTextView= (TextView)findViewById(R.id.status_text);
        }

        if (statusTextView != null)
        {
            // STOPPED and READY clear the text; any other status shows the label the status
            // supplies for this context.
            if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY))
            {
                statusTextView.setText("");
            }
            else
            {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows raw text such as download progress or error messages, bypassing the status labels.
     */
    private void setStatusText(String text)
    {
        if (statusTextView == null)
        {
            statusTextView= (TextView)findViewById(R.id.status_text);
        }

        if (statusTextView != null)
        {
            statusTextView.setText(text);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView= (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView= (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void blinkTime()
    {
        // Does nothing until the current-time view has been looked up by setCurrentTime.
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
            timeBlinkOn= !timeBlinkOn;
        }
    }

    private final Runnable seekRunnable= new Runnable()
    {
        @Override
        public void run()
        {
            // Runs every 1000 ms while the service is playing; once it is paused or stopped the
            // runnable stops rescheduling itself and updateSeekBar starts a new chain later.
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean isPlayingCurrentTrack= ((playlist != null) && playlist.matches(audioService.getPlaylist()) &&
                    (audioService.trackIndex == trackIndex));
                if (isPlayingCurrentTrack)
                {
                    int position= audioService.getPosition();
                    // A position of 0 or below shows "0:00"; positions are in the same units the
                    // service reports and TimeFormatter.format formats.
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Scheduled on the seek bar view, so the chain stops as soon as playback stops.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(seekRunnable, 1000);
                }
            }
        }
    };

    /**
     * Calls blinkTime on each tick of the BlinkTimer.
     */
    private BlinkTimer blinkTimer= new BlinkTimer(new Runnable()
        {
            @Override
            public void run() { blinkTime(); }
        });

    private void stopTimeBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    private void startTimeBlink()
    {
        // Needs the current-time view; the view is made visible as the blink starts.
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setPlayingState(boolean playing)
    {
        if (playButton == null)
        {
            playButton= (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null)
        {
            pauseButton= (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null)
        {
            buttonsView= findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            // The buttons area toggles: while playing a tap pauses, otherwise a tap plays.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
        {
            // Exactly one of the play and pause buttons is visible at a time.
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Needs a valid index into the playlist. Local files and assets play at once; downloadable
     * non-live items play the cached copy, stream in STREAM mode, or else start a download; live
     * or non-downloadable remote items get no play request.
     */
    private void startPlayback(PlayMode playerType)
    {
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            // The service is handed this playlist and autoplay before any play request so the PLAY
            // intent's track index refers to it.
            if (audioService != null)
            {
                // Hand this playlist to the service before playing:
                audioService.setPlaylist(playlist);
                audioService.playerType= 2;
                audioService.setAutoPlay(true);
            }

            AudioItem audioItem= playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                if (audioItem.isLocalFile() || 
                    audioItem.isAsset())
                {
                    Intent intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // The seek bar position becomes the start position and is also saved in the
                    // cache, so reopening the episode resumes there.
                    int progress= getSeekProgress();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(audioItem.uri, progress);
                    }

                    updateStatusText(CacheStatus.PLAYING);

                    startAndBindPlayer(intent);
                }
                else if (!audioItem.isLiveStream() && audioItem.isDownloadable())
                {
                    if (audioCacheService != null)
                    {
                        // Play the downloaded copy if there is one:
                        if (audioCacheService.hasLocalFile(audioItem.uri))
                        {
                            Intent intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int progress= getSeekProgress();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                            audioCacheService.setProgress(audioItem.uri, progress);

                            // If the service is already streaming this episode the status stays
                            // STREAMING, otherwise the cached copy is reported as PLAYING.
                            boolean playing= ((audioService != null) && 
                                isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming());
                            CacheStatus status= playing ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                            updateStatusText(status);

                            startAndBindPlayer(intent);
                        }
                        else if (playerType == PlayMode.STREAM)
                        {
                            Intent intent= new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int progress= getSeekProgress();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                            audioCacheService.setProgress(audioItem.uri, progress);

                            // Mirror of the case above: STREAMING unless the service is already
                            // playing a local file for this episode.
                            boolean playing= ((audioService != null) && 
                                isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile());
                            CacheStatus status= playing ? CacheStatus.PLAYING : CacheStatus.STREAMING;
                            updateStatusText(status);

                            startAndBindPlayer(intent);
                        }
                        else if (isDownloadable(audioItem.uri))
                        {
                            String uri= audioItem.uri;
                            if ((uri != null) && uri.length() > 0)
                            {
                                // Check that it can currently be written to disk:
                                if (StorageUtils.isExternalStorageAvailable())
                                {
                                    // The current seek position is saved before the download
                                    // begins, so the saved position follows the seek bar.
                                    audioCacheService.setProgress(audioItem.uri, getSeekProgress());

                                    // A false return means the cache service did not start the
                                    // download, reported by a toast.
                                    if (!audioCacheService.startDownload(uri, true))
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
                        // Remote downloadable items need the cache service; while it is unbound
                        // the user sees a toast instead.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * The service is started before binding so it outlives the binding; an existing binding only
     * needs a seek bar refresh.
     */
    private void startAndBindPlayer(Intent intent)
    {
        startService(intent);
        if (!playerBound)
        {
            playerBindRequested= true;
            // The PLAY intent itself is used to bind, with the same connection object as onStart.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Ignored when the index has no item, leaving trackIndex and every view unchanged; otherwise
     * it repaints the header, status, seek bar and menus for that episode.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist != null)
        {
            AudioItem audioItem= playlist.getItem(trackIndex);

            if (audioItem != null)
            {
                this.trackIndex= trackIndex;

                String title= audioItem.title;
                String text= audioItem.description;
                String artist= "";
                String date= audioItem.date;

                String dateText= "";
                // Parsable dates show as a relative span from now, with abbreviated units;
                // unparsable dates are shown as given.
                if ((date != null) && (date.length() > 0))
                {
                    Date dateValue= DateParser.parse(date);
                    Date now= new Date();

                    dateText= (dateValue != null) ?
                        DateUtils.getRelativeTimeSpanString(dateValue.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString() :
                        date;
                }

                TextView titleTextView= (TextView)findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    titleTextView.setText(title);
                }

                TextView trackTextView= (TextView)findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (playlist != null))
                {
                    // The position is shown one-based: index 0 of a 12-item playlist reads as 1 of
                    // 12.
                    String trackText= getString(R.string.x_of_y, this.trackIndex+1, playlist.size());

                    if (trackTextView != null)
                    {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackTextView != null)
                {
                    trackTextView.setVisibility(View.GONE);
                }

                TextView dateTextView= (TextView)findViewById(R.id.date_text);
                if ((dateText != null) && (dateText.length() > 0))
                {
                    if (dateTextView != null)
                    {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateTextView != null)
                {
                    dateTextView.setVisibility(View.GONE);
                }

                TextView textTextView= (TextView)findViewById(R.id.description_text);
                if (textTextView != null)
                {
                    // A null description shows the no_description string.
                    textTextView.setText((text != null) ? text : getString(R.string.no_description));
                }

                TextView artistHeadingTextView= (TextView)findViewById(R.id.artist_heading);
                View artistLine= findViewById(R.id.artist_line);
                TextView artistTextView= (TextView)findViewById(R.id.artist_text);
                // artist is set to an empty string above, so this test is false and the artist
                // rows are hidden.
                if ((artist != null) && (artist.length() > 0))
                {
                    if (artistHeadingTextView != null)
                    {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingTextView != null)
                    {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // The status is refreshed first; the download bar is then hidden unless this
                // episode is downloading.
                refreshCacheStatus(audioItem.uri);
                CacheStatus status= getCacheStatus(audioItem.uri);
                if (status != CacheStatus.DOWNLOADING)
                {
                    hideDownloadProgress();
                }

                // duration is in seconds while the seek bar works in milliseconds, so 90 seconds
                // gives a maximum of 90000; with a duration of 0 the previous total and maximum
                // stay.
                if (audioItem.duration > 0)
                {
                    String totalText= TimeFormatter.formatSeconds(audioItem.duration);
                    setTotalTime(totalText);

                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // Saved progress is shown first; syncPlaybackState may then override it with the
                // live state of the player.
                refreshDownloadProgress(audioItem.uri);

                updateGotoMenu();

                updateMenuItems();

                syncPlaybackState();

                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, activityCode) + ")", "Show Track", title);
            }
        }
    }

    private void refreshCacheStatus(String uri)
    {
        // Does nothing while the cache service is unbound.
        if (audioCacheService != null)
        {
            CacheStatus status= this.audioCacheService.getStatus(uri);
            updateStatusText(status);
        }
    }

    private void refreshDownloadProgress(String uri)
    {
        if (audioCacheService != null)
        {
            // The saved progress is the position the seek bar shows and is formatted as a time; 0
            // or a missing seek bar resets the bar to the start.
            int progress= this.audioCacheService.getProgress(uri);
            // A cached progress of 0 resets the seek bar to the start.
            if ((progress > 0) && (getSeekBar() != null))
            {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            }
            else
            {
                resetSeekBar();
            }
        }
    }

    private void updateMenuItems()
    {
        // Visibility changes only for items whose state differs, and the menu is invalidated once
        // at the end if any changed.
        boolean invalidateMenu= false;

        if ((audioCacheService == null) || (playlist == null))
        {
            // Hide any download items that are still visible:
            if ((downloadMenuItem != null) && downloadMenuItem.isVisible())
            {
                downloadMenuItem.setVisible(false);
                invalidateMenu= true;
            }
            if ((cancelDownloadMenuItem != null) && cancelDownloadMenuItem.isVisible())
            {
                cancelDownloadMenuItem.setVisible(false);
                invalidateMenu= true;
            }
            if ((deleteMenuItem != null) && deleteMenuItem.isVisible())
            {
                deleteMenuItem.setVisible(false);
                invalidateMenu= true;
            }
        }
        else
        {
            String uri= getCurrentUri();
            AudioItem audioItem= playlist.getItem(trackIndex);
            // Here the cancel item follows isDownloading alone, so it shows for DOWNLOADING but
            // not for QUEUED.
            boolean isDownloadable= ((audioItem != null) && audioItem.isDownloadable() && !audioCacheService.hasLocalFile(uri));

            if (downloadMenuItem != null)
            {
                boolean visible= downloadMenuItem.isVisible();
                boolean enabled= (isDownloadable && isDownloadable(uri));
                if (visible != enabled)
                {
                    downloadMenuItem.setVisible(enabled);
                    invalidateMenu= true;
                }
            }
            if (cancelDownloadMenuItem != null)
            {
                boolean visible= cancelDownloadMenuItem.isVisible();
                boolean enabled= (isDownloadable && isDownloading(uri));
                if (visible != enabled)
                {
                    cancelDownloadMenuItem.setVisible(enabled);
                    invalidateMenu= true;
                }
            }
            if (deleteMenuItem != null)
            {
                boolean visible= deleteMenuItem.isVisible();
                boolean enabled= ((audioItem != null) && audioItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUri()));
                if (visible != enabled)
                {
                    deleteMenuItem.setVisible(enabled);
                    invalidateMenu= true;
                }
            }
        }

        if (invalidateMenu)
        {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateGotoMenu()
    {
        // Shown only when a bound service is on this playlist, an episode is shown, and the
        // playlist's current index differs from it.
        if (this.gotoCurrentMenuItem != null)
        {
            boolean visible= this.gotoCurrentMenuItem.isVisible();
            boolean hasPlaying= (audioService != null);
            boolean hasIndex= (trackIndex != -1);
            boolean isPlayingThisPlaylist= isPlayingThisPlaylist();
            boolean isCurrentIndex= isCurrentIndex();
            boolean enabled= (hasPlaying && hasIndex && isPlayingThisPlaylist && !isCurrentIndex);
            // The menu is invalidated only when the visibility changes.
            if (visible != enabled)
            {
                this.gotoCurrentMenuItem.setVisible(enabled);

                supportInvalidateOptionsMenu();
            }
        }
    }

    private void syncPlaybackState()
    {
        // Mirrors the player's state on this screen; it has no effect until the player is bound.
        if (audioService != null)
        {
            boolean isPlaying= audioService.isPlaying();
            setPlayingState(isPlaying);

            AudioService.PlaybackState state= audioService.getState();
            // Playing refreshes the seek bar and shows the cache status, or PLAYING when the cache
            // knows nothing.
            if (state == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();

                startTimeBlink();

                CacheStatus status= resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING);
                updateStatusText(status);
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                stopTimeBlink();

                CacheStatus status= CacheStatus.PAUSED;
                updateStatusText(status);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                // Stopped resets the seek bar and shows the cache status, or STOPPED when unknown.
                resetSeekBar();

                startTimeBlink();

                CacheStatus status= resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED);
                updateStatusText(status);
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                // Preparing a remote downloadable episode with no local copy shows the buffering
                // text.
                startTimeBlink();

                if (playlist != null)
                {
                    AudioItem audioItem= playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable())
                    {
                        if ((audioCacheService == null) || !audioCacheService.hasLocalFile(audioItem.uri))
                        {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    private CacheStatus resolveCacheStatus(String uri, CacheStatus fallback)
    {
        // A status of NONE, including the unbound case, yields the fallback; for example an
        // unbound cache with fallback PLAYING gives PLAYING.
        CacheStatus status= (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
        if (status != CacheStatus.NONE)
        {
            return status;
        }
        return fallback;
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar= (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            // Resets both the bar and the label; the label is reset even when the bar is missing.
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void updateSeekBar()
    {
        // Always looks the seek bar up again rather than relying on the cached one.
        seekBar= (SeekBar)findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null))
        {
            boolean isPlayingThisPlaylist= ((playlist != null) && playlist.matches(audioService.getPlaylist()));
            boolean isPlayingCurrentTrack= (isPlayingThisPlaylist && (audioService.trackIndex == trackIndex));

            // Live values are used only when the player is prepared and on the shown track;
            // otherwise the position saved in the cache is shown.
            if (audioService.isPrepared() && isPlayingCurrentTrack)
            {
                // Set max for seek bar:
                seekBar.setMax(audioService.getDuration());

                // Set time for seek bar:
                int time= audioService.getPosition();
                String timeText;
                if (time > 0)
                {
                    seekBar.setProgress(time);
                    timeText= TimeFormatter.format(time);
                }
                else
                {
                    seekBar.setProgress(0);
                    timeText= "0:00";
                }

                setCurrentTime(timeText);

                // A duration of 0 or less shows "0:00" as the total.
                time= audioService.getDuration();
                if (time > 0)
                {
                    timeText= TimeFormatter.format(time);
                }
                else
                {
                    timeText= "0:00";
                }
                setTotalTime(timeText);

                // Starts a polling chain of seekRunnable every 1000 ms while playing.
                if (audioService.isPlaying())
                {
                    long updateIntervalMillis= 1000;
                    seekBar.postDelayed(seekRunnable, updateIntervalMillis);
                }
            }
            else
            {
                AudioItem audioItem= (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (audioItem != null))
                {
                    int progress= audioCacheService.getProgress(audioItem.uri);

                    String timeText;
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        timeText= TimeFormatter.format(progress);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText= "0:00";
                    }
                    setCurrentTime(timeText);
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on each call; a single listener stays attached.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                    {
                        // Only user drags count: the player seeks only when it is on the shown
                        // track, but the time label and saved progress always follow, so a later
                        // play starts from the dragged position.
                        if (fromTouch && (audioService != null))
                        {
                            boolean isPlayingThisPlaylist= ((playlist != null) && playlist.matches(audioService.getPlaylist()));
                            boolean isPlayingCurrentTrack= (isPlayingThisPlaylist && (audioService.trackIndex == trackIndex));

                            if (isPlayingCurrentTrack)
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(getCurrentUri(), progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

            // The playing state is shown only when the service is playing the shown track.
            boolean isPlaying= audioService.isPlaying() && isPlayingCurrentTrack;
            setPlayingState(isPlaying);
        }
    }

    //--------------------------------------------------------------------------
    // nested entities.

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * STATE_CHANGED updates this screen only for player type 2 with the playlist's current
         * index equal to the shown index and the broadcast item equal to the playlist's current
         * item; any other state change is shown as stopped.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action= intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType= intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem audioItem= intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                boolean isPlayingThisPlaylist= ((playerType == 2) && 
                    (playlist != null) && (audioItem != null) && 
                    (playlist.getCurrentIndex() == trackIndex) && audioItem.isSameAs(playlist.getCurrentItem()));
                if (isPlayingThisPlaylist)
                {
                    // stateText must name a PlaybackState constant; valueOf throws for any other
                    // text.
                    AudioService.PlaybackState state= AudioService.PlaybackState.valueOf(stateText);

                    boolean playing= (state == AudioService.PlaybackState.Playing);

                    setPlayingState(playing);

                    if (state == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();

                        startTimeBlink();

                        CacheStatus status= resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING);
                        updateStatusText(status);
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopTimeBlink();

                        CacheStatus status= CacheStatus.PAUSED;
                        updateStatusText(status);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();

                        startTimeBlink();

                        CacheStatus status= resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED);
                        updateStatusText(status);
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        startTimeBlink();

                        if (playlist != null)
                        {
                            AudioItem currentAudioItem= playlist.getItem(trackIndex);
                            if (currentAudioItem != null)
                            {
                                if (currentAudioItem.isDownloadable() && ((audioCacheService == null) || !audioCacheService.hasLocalFile(currentAudioItem.uri)))
                                {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The go-to-current item is rechecked only when playback starts.
                    if (playing)
                    {
                        updateGotoMenu();
                    }
                }
                else
                {
                    // Another track or playlist is active, so show the stopped state:
                    resetSeekBar();
                    setPlayingState(false);
                    startTimeBlink();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                // The FILE extra carries the URI; positions for other episodes are ignored.
                String filename= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                if (isCurrentTrack(filename))
                {
                    int position= intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    // Update the seekbar for the current track
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                    if (audioCacheService != null)
                    {
                        // The position is saved as the episode's progress so reopening it resumes
                        // there.
                        audioCacheService.setProgress(filename, position);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update here.
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows the service to its new track only when it is playing this playlist and
                // the index differs from the shown one.
                int trackIndex= intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                if (trackIndex != Podcast24772_Episode.this.trackIndex && Podcast24772_Episode.this.isPlayingThisPlaylist())
                {
                    showTrack(trackIndex);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                // Errors are reported only while the player is bound.
                if (audioService != null)
                {
                    updateStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Cache broadcasts are acted on only when their URI is the shown episode's, except LOADED,
         * which is matched on the cache file name.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action= intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if ((filename != null) && (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(PODCAST_CACHE_FILENAME)))
                {
                    // Set the download button enabled state
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri()))
                {
                    // Set the download button enabled state
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // A finished or already cached download hides the bar, refreshes menus and shows
                // DOWNLOADED before the cache status is written.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri()))
                {
                    hideDownloadProgress();

                    updateMenuItems();

                    updateStatusText(CacheStatus.DOWNLOADED);

                    if ((audioCacheService != null) && (playlist != null))
                    {
                        // -1 marks a player not on this track: then only the status is recorded,
                        // otherwise the player position is stored with it.
                        int position= isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                        if (position != -1)
                        {
                            audioCacheService.setProgressWithStatus(fromUri, position, CacheStatus.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri()))
                {
                    // Show the deleted status for a while, then restore the current status:
                    String text= context.getString(R.string.status_deleted);
                    setStatusText(text);

                    // The deleted text stays for 4500 ms, after which the status is restored from
                    // the player state, or from the cache when the player is idle or unbound.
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
                                        updateStatusText(CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        updateStatusText(CacheStatus.PAUSED);
                                    }
                                    else
                                    {
                                        // Fall back to the status kept in the cache:
                                        if (audioCacheService != null)
                                        {
                                            CacheStatus status= audioCacheService.getStatus(getCurrentUri());
                                            updateStatusText(status);
                                        }
                                    }
                                }
                                else
                                {
                                    // Fall back to the status kept in the cache:
                                    if (audioCacheService != null)
                                    {
                                        CacheStatus status= audioCacheService.getStatus(getCurrentUri());
                                        updateStatusText(status);
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // A toast confirms the deletion straight away.
                    String message= context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast24772_Episode.this, message, Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri()))
                {
                    updateStatusText(CacheStatus.CANCELLED);

                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // A non-empty error message is shown inside the error_message format string;
                // otherwise the generic ERROR label is used.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri()))
                {
                    String errorMessage= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        updateStatusText(CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // This broadcast carries the URI in the FILE extra rather than FROM_URI; the
                // STATUS extra must name a CacheStatus constant.
                String uri= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri()))
                {
                    String statusText= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusText != null)
                    {
                        CacheStatus status= CacheStatus.valueOf(statusText);
                        updateStatusText(status);

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Download progress, cancellation and errors for the shown episode; broadcasts for other URIs
     * are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action= intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri()))
                {
                    long progress= intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long total= intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // With a known total the text shows bytes received of total, and both counts
                    // are converted by the same TimeFormatter.toProgressUnits call before reaching
                    // the int-based progress bar.
                    if (total > 0)
                    {
                        setStatusText(TimeFormatter.formatProgress(context, progress, total, 
                            context.getString(R.string.downloading_x_of_y_bytesize)));

                        int progressInt= TimeFormatter.toProgressUnits(progress);
                        int totalInt= TimeFormatter.toProgressUnits(total);

                        if (downloadProgress == null)
                        {
                            downloadProgress= (ProgressBar)findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(totalInt);
                            downloadProgress.setProgress(progressInt);
                            // The bar hides itself once the converted progress reaches the total.
                            downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        // Total size unknown, so show only the bytes received:
                        setStatusText(TimeFormatter.formatProgress(context, progress, 
                            context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri()))
                {
                    updateStatusText(CacheStatus.CANCELLED);

                    // Cancellation and errors both hide the bar and refresh the menu so download
                    // items reappear.
                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri()))
                {
                    String errorMessage= intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        updateStatusText(CacheStatus.ERROR);
                    }

                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
        }
    }
}
