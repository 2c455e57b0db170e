/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete and share it. onStart loads the playlist from
 * Podcast24883_PlaylistManager, shows the selected track, binds AudioService and AudioCacheService
 * and registers three local broadcast receivers; onStop saves the cache and undoes each of those
 * steps. Commands reach the services either as direct calls on a bound service or as action
 * intents sent through startService. The screen is refreshed from the services' state, position,
 * download-progress and cache broadcasts. The fields playlist and trackIndex are the shared state:
 * nearly every helper resolves the displayed episode as playlist.getItem(trackIndex) and compares
 * it with the audio service's playlist and trackIndex.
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
 * Activity to display information about a single podcast episode.
 * Event handlers for playback and caching are implemented below.
 */
public class Podcast24883_Episode extends AndromoActivity
{
    /**
     * Static, so it is shared by every instance. When false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and the context menu leaves out both download entries.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared by all instances; shouldShowAds asks it whether ads may be shown for this activity.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Helper to define the cache status of a media file.
     *
     * @param uri The uri of the media file.
     * @param defaultStatus The default status to return, if no other status was defined.
     * @return The resolved cache status
     */
    private CacheItem.CacheStatus getCacheStatus(String uri, CacheItem.CacheStatus defaultStatus)
    {
        // NONE doubles as "nothing known": a missing cache service or a NONE answer both fall
        // through to the caller's default. Example: the service reports NONE and the default is
        // PLAYING, so the result is PLAYING; the service reports DOWNLOADED, so that is returned
        // whatever the default is.
        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;

        if (audioCacheService != null)
        {
            cacheStatus = audioCacheService.getStatus(uri);
        }

        if (cacheStatus != CacheItem.CacheStatus.NONE)
            return cacheStatus;

        return defaultStatus;
    }

    /**
     * Apply the header color (unless it is -1) and the accent color to the UI elements.
     * @param accentColor The accent color to use for UI elements like buttons and seeker bar.
     */
    @Override
    protected void applyThemeColors(int headerColor, int accentColor)
    {
        // -1 means no header color
        if (headerColor != -1)
        {
            // Set header color
            this.headerColor = headerColor;
            // The controls bar and the episode header both take the header color; each lookup may
            // return null when the layout lacks that view, so each is checked separately.
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(this.headerColor);
            }

            linearLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(this.headerColor);
            }
        }

        // The accent color is applied even when the header color is skipped; applyColors also
        // treats -1 specially, as the toolbar theme's text color.
        applyColors(accentColor);
    }

    @Override
    protected boolean isHomeActivity()
    {
        return true;
    }

    /**
     * Class names listed in the activity_000_classes resource array.
     */
    @Override
    public String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType()
    {
        // The same label is the event category passed to Analytics.logEvent when a play is
        // recorded.
        return "Podcast Episode";
    }

    /**
     * Return the text that will appear in the title bar when the current activity is open.
     */
    @Override
    protected String getActivityTitle()
    {
        return getString(R.string.Podcast24883_activity_title);
    }

    /**
     * Setup ad parameters.
     */
    @Override
    protected boolean shouldShowAds()
    {
        // Ads show only when the shared AdGate allows them for this activity with the "none"
        // argument.
        return adHelper.isAllowed(this, "none");
    }

    /**
     * Sets the layout of this activity.
     */
    @Override
    protected void setContentLayout()
    {
        // Set the layout
        setContentView(R.layout.audio_episode_main);
    }

    // For service connections and broadcast receivers:
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null only between audioConnection.onServiceConnected and onStop or
     * onServiceDisconnected, so each use has to check it for null.
     */
    private AudioService audioService;
    /**
     * Set to true as soon as a bind to AudioService is issued (in onStart or startAndBind) and
     * cleared in onStop; together with serviceBound it keeps onStart from binding twice while a
     * connection is pending.
     */
    private boolean unbindRequested;
    private boolean serviceBound;
    /**
     * Set in cacheConnection and cleared in onStop; cacheBound and cacheBindRequested play the
     * same roles for the cache service as serviceBound and unbindRequested do for the audio
     * service.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * only when null, and onStop unregisters it and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // For media files:
    int podcastId = -1;
    /**
     * Comes from Podcast24883_PlaylistManager, or from the audio service in onServiceConnected,
     * which may swap in the service's own copy when it holds the same playlist.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in every onStart; until then playback defaults to
     * streaming.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Index of the displayed episode; -1 means none. Only showTrack changes it, and only when the
     * index resolves to an item. It is saved under "Track" across recreation.
     */
    private int trackIndex = -1;

    // For UI elements:
    private int headerColor;
    /**
     * The last color applied by applyColors; it is kept unchanged when -1 is requested and the
     * toolbar theme can't be resolved.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * The menu item fields stay null until onCreateOptionsMenu runs, so every update helper checks
     * them for null first.
     */
    private MenuItem goToCurrentMenuItem;
    /**
     * Looked up lazily by setStatusText and setStatusMessage, and cleared in onStop.
     */
    private TextView statusTextView;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    /**
     * Cleared in onStop; getSeekBar, setupSeekBar and resetProgress look it up again when it is
     * needed.
     */
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * When false, the share item is removed from the options menu instead of being pinned to the
     * action bar.
     */
    private boolean showShareOption = true;
    private View buttonsView;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets the title bar text from the same string resource that getActivityTitle returns.
        setActivityTitle(R.string.Podcast24883_activity_title);


        // Inflate the episode controls into the view stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only if not already cached. The play and pause buttons and the
        // buttons area are registered for the context menu, so a long press on any of them opens
        // the same menu built in onCreateContextMenu.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        // The podcast's activity index is resolved once from the podcast class name; showTrack
        // uses it to label its analytics event.
        if (podcastId == -1)
        {
            // Get the podcast index
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883");
        }

        // Get the saved track - if available
        if (savedInstanceState != null)
        {
            // The restored index is kept in trackIndex, and onStart shows that track once the
            // playlist has been loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1)
        {
            // Get the track from the intent - if available
            Intent intent = getIntent();
            if (intent != null)
            {
                // TRACK_INDEX is the intent extra that selects the episode; -1 when the intent
                // doesn't carry it.
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                // Get the current playlist
                playlist = Podcast24883_PlaylistManager.getCurrentPlaylist();

                // Show the track
                showTrack(index);
            }
        }

        // The banner ad goes into contentAdLayout; loadAds repeats this when ads are reloaded.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        // Let the volume keys control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply colors to UI elements
        applyColors(0xFFFFFFFF);
    }

    /**
     * Inflates the options menu and keeps references to its items.
     * @param menu The options menu in which you place your items.
     * @return true for the menu to be displayed, false if it should not be
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        // Inflate the options menu from XML
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Retain references to menu items for later
        goToCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        // References are kept so that updateGoToCurrentItem and updateDownloadMenuItems can toggle
        // visibility later without rebuilding the menu.
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        // Handle share option
        if (showShareOption)
        {
            // Set up share action
            MenuItem shareItem = menu.findItem(R.id.share);
            // The item is pinned to the action bar with the share icon; the null checks cover a
            // menu resource that has no share item.
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Call the base class
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Called just before the menu is displayed; updates the visibility of the items
     * depending on the state of the app.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go to current track is shown only when the audio service holds this same playlist,
        // something in it is current, and that current index isn't the displayed one. Example: the
        // service plays index 4 while index 2 is shown, so the item is visible; if index 4 is
        // shown, it is hidden.
        if (goToCurrentMenuItem != null)
        {
            boolean showMenuItem = false;
            if (playlist != null && audioService != null)
            {
                showMenuItem =
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.getCurrentIndex() != -1 && playlist.getCurrentIndex() != trackIndex;
            }

            goToCurrentMenuItem.setVisible(showMenuItem);
        }

        // Download items depend on the downloads switch, a bound cache service and a loaded
        // playlist; if any of them is missing, all three items are hidden in the else branch.
        if (downloadsEnabled && audioCacheService != null && playlist != null)
        {
            String uri = getCurrentFileUri();

            boolean isDownloadable = false;
            AudioItem currentTrack = playlist.getItem(trackIndex);
            if (currentTrack != null && currentTrack.isRemote())
            {
                // An episode counts as downloadable only if it is remote and the cache has no
                // local file for its uri.
                isDownloadable =
                    !audioCacheService.hasLocalFile(uri);
            }

            if (downloadMenuItem != null)
            {
                // Download is offered only when canDownload confirms the file isn't already
                // queued, downloading, downloaded or playing.
                downloadMenuItem.setVisible(isDownloadable && canDownload(uri));
            }

            if (cancelDownloadMenuItem != null)
            {
                // Cancel is offered while the download is queued or running.
                cancelDownloadMenuItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }

            if (deleteMenuItem != null)
            {
                // Delete applies only to remote episodes that already have a local copy; local
                // files and assets never show it.
                deleteMenuItem.setVisible(currentTrack != null && currentTrack.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri()));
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

    /**
     * Handle selected menu items here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Only the share and preferences cases fill intent and break out to startActivity at the
        // end; every other case returns directly.
        Intent intent;

        switch (menuItem.getItemId())
        {
            case R.id.download: {
                // A bound cache service takes the request directly. Otherwise the same request
                // goes to the service as a DOWNLOAD action intent carrying the uri, with AUTOPLAY
                // set to false.
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            // Cancelling needs the bound cache service; when it isn't bound, the item does nothing
            // and still reports the event as handled.
            case R.id.cancel_download: {
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }

            // Same pattern as download: a direct call when bound, otherwise a DELETE action intent
            // carrying the uri.
            case R.id.delete: {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentFileUri());
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }

            // Jumps to the playlist's current index. A toast explains why nothing happened when no
            // track is current or no playlist is loaded.
            case R.id.goto_current_track: {
                // Check if there is a playlist
                if (playlist != null)
                {
                    // Check if anything is currently playing
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        // Show the current song
                        showTrack(index);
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

            case R.id.share: {
                String message = "";
                // Without a playlist, the shared text is just the activity title.
                message = getTitle().toString();

                // Get the current podcast item
                if (playlist != null)
                {
                    // With a playlist the title is dropped, so when trackIndex doesn't resolve to
                    // an item, the message stays empty.
                    message = "";

                    // Get the current playlist audioItem
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Build a basic message with a link to play the podcast
                        message = item.title;
                        boolean includeAlbum = item.album != null && item.album.length() > 0;
                        boolean includeArtist = item.artist != null && item.artist.length() > 0;
                        boolean includeDate = item.date != null && item.date.length() > 0;
                        // Builds "title (artist, album, date) uri" from whichever parts are
                        // non-empty. Example: artist "A", album empty and a parseable date give "T
                        // (A, <short date>) <uri>"; with all three empty the result is "T <uri>".
                        if (includeAlbum || includeArtist || includeDate)
                        {
                            message += " (";
                            if (includeArtist)
                            {
                                message += item.artist;
                                if (includeAlbum)
                                {
                                    message += ", " + item.album;
                                }
                                if (includeDate)
                                {
                                    // The date is added only when DateParser understands it;
                                    // otherwise it is left out, giving for example "T (A, B)".
                                    Date episodeDate = DateParser.parse(item.date);
                                    if (episodeDate != null)
                                    {
                                        message += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (includeAlbum)
                            {
                                message += item.album;
                                if (includeDate)
                                {
                                    Date episodeDate = DateParser.parse(item.date);
                                    if (episodeDate != null)
                                    {
                                        message += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (includeDate)
                            {
                                Date episodeDate = DateParser.parse(item.date);
                                if (episodeDate != null)
                                {
                                    // The date is the first part inside the brackets here, so it
                                    // takes no leading comma.
                                    message += DateUtils.formatDateTime(this, episodeDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            message += ")";
                        }
                        message += " ";
                        message += item.uri;
                    }
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built message is inserted into the listening_to string and sent as plain
                // text through ACTION_SEND.
                String share = getString(R.string.listening_to, message);
                intent.putExtra(Intent.EXTRA_TEXT, share);
                break;
            }

            // Rewind acts only when the audio service is on this playlist. It seeks to zero and
            // clears the stored progress of the service-side current item, and it resets the seek
            // bar and time label only when the displayed track is the one loaded.
            case R.id.rewind: {
                if (isServiceOnThisPlaylist())
                {
                    // Rewind
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // Update seek bar
                    if (getSeekBar() != null && isPlayingThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            // STOP is sent as an intent through startService, and only when the service holds this
            // playlist.
            case R.id.stop: {
                if (isServiceOnThisPlaylist())
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            // Opens the podcast preferences; the chosen play mode is read again in the next
            // onStart.
            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }

            default:
                return super.onOptionsItemSelected(menuItem);
        }

        startActivity(intent);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Entries are added only when the cache service is bound and a playlist is loaded;
        // otherwise the menu shows just its header title.
        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null)
        {
            String uri;

            AudioItem item = playlist.getItem(trackIndex);

            // Stream or download if streamable or downloadable, respectively
            if (item != null && item.isRemote() && !audioCacheService.hasLocalFile(getCurrentFileUri()))
            {
                // Item 11 downloads and then plays, and item 12 only downloads; both appear only
                // while canDownload allows it.
                if (downloadsEnabled && canDownload(getCurrentFileUri()))
                {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUri()))
                {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                if (audioCacheService != null)
                {
                    uri = getCurrentFileUri();
                    CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
                    // Stream is offered only when the cache shows no activity for this uri.
                    // Example: NONE or CANCELLED offers Stream; PLAYING or DOWNLOADING hides it.
                    if (status != CacheItem.CacheStatus.STREAMING &&
                        status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED &&
                        status != CacheItem.CacheStatus.PLAYING &&
                        status != CacheItem.CacheStatus.PAUSED)
                    {
                        addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                    }
                }

                // Pause needs the service to be on this track and actually playing; Stop also
                // accepts the paused state.
                if (isPlayingThisTrack() && audioService.isPlaying())
                {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // With no audio service, isPlayingThisTrack is false, so the condition
                // short-circuits before audioService is touched and Play is always offered.
                if (audioService == null)
                {
                    // Play or pause if it isn't streamable or downloadable (local file)
                    if (!isPlayingThisTrack() || !audioService.isPlaying())
                    {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    // Play or pause if it isn't streamable or downloadable (local file)
                    if (!isPlayingThisTrack() || !audioService.isPlaying())
                    {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack() && audioService.isPlaying())
                    {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind option
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete appears whenever the cache has a local file for the displayed uri.
            if (audioCacheService.hasLocalFile(getCurrentFileUri()))
            {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an entry only if the menu holds no item with that id, so repeated additions of the same
     * id, as in both branches above, leave one entry.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int stringId)
    {
        MenuItem foundItem = menu.findItem(itemId);
        if (foundItem == null)
        {
            menu.add(0, itemId, 0, stringId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Only cases 11, 14 and 15 break out of the switch; every other case returns inside it.
        Intent intent;

        switch (item.getItemId())
        {
            // Needs both the playlist and a resolvable item; otherwise it returns true without
            // downloading or logging a play.
            case 11: // Download and play if downloadable
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Request code for the autoplay pending intent
                        int callSeed = RequestCodes.next();
                        // Create a pending intent to play this track
                        PendingIntent pendingIntent = Podcast24883.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, callSeed);

                        if (audioCacheService != null)
                        {
                            // The play PendingIntent goes with the download request, directly to
                            // the bound service or in the AUTOPLAY_INTENT extra on the intent
                            // path.
                            audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, pendingIntent);
                        }
                        else
                        {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }

            case 12: // Download if downloadable
            {
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case 13: // Cancel download if downloadable
            {
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }

            case 14: // Stream if streamable
            {
                // Streams regardless of the play-mode preference.
                playTrack(PlayMode.STREAM);
                break;
            }

            case 15: // Play if playable
            {
                // Uses the play-mode preference read in onStart, the same path as the play button.
                playTrack(playerMode);
                break;
            }

            case 16: // Pause if playing
            {
                // Pauses only when the service is on this playlist at the displayed index.
                if (isPlayingThisTrack())
                {
                    pausePlayback();
                }
                return true;
            }

            case 17: // Stop if playing
            {
                if (isServiceOnThisPlaylist())
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case 18: // Rewind option
            {
                // Same steps as the rewind options item: seek to zero, reset the stored progress
                // of the service-side current item, and reset the seek bar when this track is
                // loaded.
                if (isServiceOnThisPlaylist())
                {
                    // Rewind
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        // Also reset the cached position
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // Update seek bar
                    if (getSeekBar() != null && isPlayingThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case 19: // Delete option
            {
                // A direct delete when the cache service is bound, otherwise a DELETE action
                // intent sent through startService.
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentFileUri());
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Record this play event
        // Only context-menu plays get here: items 11, 14 and 15.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24883");
        return true;
    }

    /**
     * Initialize view components here.
     */
    @Override
    public void loadAds()
    {
        // Reloads the banner into the same contentAdLayout that onCreate fills.
        super.loadAds();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    /**
     * Shows the track, binds the services and registers the broadcast receivers.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The playlist is fetched only when none is held, so a playlist taken from the service or
        // from onNewIntent survives a stop and start.
        if (playlist == null)
        {
            // Get the current playlist
            playlist = Podcast24883_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            int index;

            // Get the saved track - if available
            if (trackIndex != -1)
            {
                index = trackIndex;

                // Show the track
                showTrack(index);
            }
            else
            {
                // Get the track from the intent - if available
                Intent intent = getIntent();
                if (intent != null)
                {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                    {
                        // Show the track
                        showTrack(index);
                    }
                }
            }
        }

        // Get play mode preference
        playerMode = PodcastPreferences.getPlayMode(this);

        // The flag is set before bindService so that a second onStart before the connection
        // arrives doesn't bind again. BIND_AUTO_CREATE creates the service if it isn't running.
        if (!serviceBound && !unbindRequested)
        {
            unbindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started and then bound. A started service keeps running after
            // this activity unbinds in onStop, until it is stopped.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // When the cache is already bound, the same two cache files are selected and merged
            // again, as in cacheConnection.onServiceConnected.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24883_cache.dat");
        }

        if (audioReceiver == null)
        {
            // Receives the audio service's state, now-playing text, position, track and error
            // broadcasts through LocalBroadcastManager, so they stay inside this app's process.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null)
        {
            // Receives the file downloader's broadcasts; the receiver's branches handle PROGRESS,
            // CANCELLED and ERROR.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            // Receives the cache service's broadcasts for downloads, status changes, deletions,
            // cancellations and errors.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Has an effect only once both the seek bar and the audio service are present; until the
        // bind completes, audioConnection calls setupSeekBar itself.
        setupSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the current track index.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved under the same "Track" key that onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Called when the activity should be shown to the user - either because it is
     * being started or if it should get the focus, for example, after the user
     * presses the "back" arrow.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Called when the activity should be hidden from the user. For example, before
     * going to another activity.
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Called just before this activity is destroyed.
     */
    @Override
    public void onDestroy()
    {
        // The blink timer is stopped before the activity is torn down.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Called when a new intent is delivered to this activity.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        // The new intent replaces the old one, so later getIntent calls read its extras. A new
        // current playlist replaces the held one, while a null one keeps the old playlist;
        // TRACK_INDEX -1 leaves the displayed track as it is.
        if (intent != null)
        {
            // Set the new intent by default
            setIntent(intent);

            // Get the current playlist
            Playlist currentPlaylist = Podcast24883_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
            {
                playlist = currentPlaylist;
            }

            // Get the track from the intent - if available
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
            {
                // Show the track
                showTrack(index);
            }
        }
    }

    /**
     * Called when the activity should be stopped. For example, before calling
     * a new activity.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The cache is saved before the reference is dropped below; after this point
        // audioCacheService is null.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinding resets both flags, so the next onStart binds again from scratch.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            unbindRequested = false;
            audioService = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and nulled, so onStart can register a new one.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached views are dropped, so the next lookup fetches them again.
        statusTextView = null;
        seekBar = null;
    }

    /**
     * Called for this activity in response to a back button-press.
     */
    @Override
    public void onBackPressed()
    {
        // End this activity
        finish();
        // finish is called first, then the default back handling.
        super.onBackPressed();
    }

    /**
     * startService delivers the action carried by the intent. When already bound, the seek bar is
     * refreshed at once; otherwise the bind is issued and audioConnection.onServiceConnected
     * refreshes it when the connection arrives.
     */
    private void startAndBind(Intent intent)
    {
        startService(intent);

        if (serviceBound)
        {
            setupSeekBar();
        }
        else
        {
            unbindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Uses the same visibility rule as onPrepareOptionsMenu, but the menu is invalidated only when
     * the visibility actually changes, which avoids redrawing it on every state broadcast.
     */
    private void updateGoToCurrentItem()
    {
        if (goToCurrentMenuItem != null)
        {
            boolean oldVisible = goToCurrentMenuItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1 && isServiceOnThisPlaylist() && !isCurrentTrackSelected();

            if (oldVisible != newVisible)
            {
                goToCurrentMenuItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the three download items the same way onPrepareOptionsMenu does, except that here
     * Cancel follows isDownloading, the DOWNLOADING state only. Each item is compared with its
     * current visibility, and the menu is invalidated once at the end if any of them changed.
     */
    private void updateDownloadMenuItems()
    {
        String uri;

        boolean changed = false;

        if (audioCacheService != null && playlist != null)
        {
            uri = getCurrentFileUri();

            boolean isDownloadable = false;
            AudioItem currentTrack = playlist.getItem(trackIndex);
            if (currentTrack != null && currentTrack.isRemote())
            {
                isDownloadable =
                    !audioCacheService.hasLocalFile(uri);
            }


            if (downloadMenuItem != null)
            {
                boolean oldVisible = downloadMenuItem.isVisible();
                boolean newVisible = isDownloadable && canDownload(uri);
                if (oldVisible != newVisible)
                {
                    downloadMenuItem.setVisible(newVisible);
                    changed = true;
                }
            }

            if (cancelDownloadMenuItem != null)
            {
                boolean oldVisible = cancelDownloadMenuItem.isVisible();
                boolean newVisible = isDownloadable && isDownloading(uri);
                if (oldVisible != newVisible)
                {
                    cancelDownloadMenuItem.setVisible(newVisible);
                    changed = true;
                }
            }

            if (deleteMenuItem != null)
            {
                boolean oldVisible = deleteMenuItem.isVisible();
                boolean newVisible = currentTrack != null && currentTrack.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri());
                if (oldVisible != newVisible)
                {
                    deleteMenuItem.setVisible(newVisible);
                    changed = true;
                }
            }
        }
        else
        {
            if (downloadMenuItem != null && downloadMenuItem.isVisible())
            {
                downloadMenuItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible())
            {
                cancelDownloadMenuItem.setVisible(false);
                changed = true;
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible())
            {
                deleteMenuItem.setVisible(false);
                changed = true;
            }
        }

        if (changed)
        {
            // Invalidating makes onPrepareOptionsMenu run again, and that applies its own
            // visibility rules.
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * False without a bound cache service. Otherwise true for every status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING; for example NONE, PAUSED or CANCELLED allow a download.
     */
    private boolean canDownload(String uri)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

        return
            status != CacheItem.CacheStatus.QUEUED &&
            status != CacheItem.CacheStatus.DOWNLOADING &&
            status != CacheItem.CacheStatus.DOWNLOADED &&
            status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * True only in the DOWNLOADING state; a queued item gives false.
     */
    private boolean isDownloading(String uri)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Covers both states in which a download can still be cancelled.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Brings the controls, blinking and status text in line with the audio service's current
     * state. The play and pause buttons follow the service's overall isPlaying, whether or not it
     * is on this track.
     */
    private void syncPlaybackState()
    {
        if (audioService == null)
            return;

        boolean isPlaying = audioService.isPlaying();
        updateControls(isPlaying);

        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

        AudioService.PlaybackState state = audioService.getState();
        // Playing refreshes the seek bar and shows the cache's own status for the uri, defaulting
        // to PLAYING; Paused shows PAUSED; Stopped rewinds the display and shows the cache status,
        // defaulting to STOPPED.
        if (state == AudioService.PlaybackState.Playing)
        {
            setupSeekBar();
            startBlinking();
            status = getCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            stopBlinking();
            status = CacheItem.CacheStatus.PAUSED;
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
            resetProgress();
            startBlinking();
            status = getCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
        }
        else
        {
            // Preparing shows "buffering" only for a remote episode with no local copy. Preparing
            // and any other state return without calling setStatusText.
            if (state == AudioService.PlaybackState.Preparing)
            {
                startBlinking();
                String message = "";
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() &&
                        (audioCacheService == null || !audioCacheService.hasLocalFile(audioItem.uri)))
                    {
                        message = getString(R.string.buffering);
                        setStatusMessage(message);
                    }
                }
            }
            return;
        }

        setStatusText(status);
    }

    private void updateProgress(String uri)
    {
        if (audioCacheService != null)
        {
            // Does nothing without a bound cache service. The stored position is drawn on the seek
            // bar and time label with TimeFormatter.format.
            int progress = audioCacheService.getProgress(uri);
            // Zero or missing stored progress resets the seek bar and the time label to the start.
            if (progress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            }
            else
            {
                resetProgress();
            }
        }
    }

    /**
     * Acts only when the service is on this playlist at the displayed index, so it can't pause a
     * different episode.
     */
    private void pausePlayback()
    {
        if (audioService == null || playlist == null)
        {
            return;
        }

        boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
        if (isPlayingThisTrack)
        {
            // Mark the item as paused in the audio cache
            if (audioCacheService != null)
            {
                // The cache entry is marked PAUSED before the PAUSE intent is sent, so the cache
                // already shows PAUSED for this uri before the pause is delivered.
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Starts the displayed episode: local files and assets play directly, and remote episodes play
     * from a local copy, stream, or start a download depending on the cache and playNow. Nothing
     * happens without a playlist or with an invalid trackIndex.
     */
    private void playTrack(PlayMode playNow)
    {
        if (playlist == null)
        {
            return;
        }

        if (!playlist.isValidIndex(trackIndex))
        {
            return;
        }

        // Set the playlist in the audio service
        if (audioService != null)
        {
            // With a bound service, the service gets this playlist, player type 2 and autoplay
            // before any PLAY intent, so the TRACK_INDEX extra refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            // Local and asset items start at the seek bar position. That position is also stored
            // in the cache, and the status shows PLAYING at once.
            if (item.isLocalFile() || item.isAsset())
            {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                int progress = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                if (audioCacheService != null)
                {
                    audioCacheService.setProgress(item.uri, progress);
                }
                setStatusText(CacheItem.CacheStatus.PLAYING);

                startAndBind(intent);
                return;
            }
            else if (!item.isLiveStream() && item.isRemote())
            {
                if (audioCacheService != null)
                {
                    // An already downloaded remote episode plays from the start position on the
                    // seek bar.
                    if (audioCacheService.hasLocalFile(item.uri))
                    {
                        int progress = getSeekPosition();

                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                        audioCacheService.setProgress(item.uri, progress);
                        // Shows STREAMING only when the service's current item is this uri and it
                        // is streaming. Example: the service is already streaming this episode, so
                        // the label stays STREAMING; in every other case it reads PLAYING.
                        CacheItem.CacheStatus status = (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()) ?
                            CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                        setStatusText(status);

                        startAndBind(intent);

                        return;
                    }
                    else
                    {
                        // Stream mode plays the remote uri directly. PLAYING is shown only when
                        // the service is already on this uri and playing a local file; otherwise
                        // STREAMING.
                        if (playNow == PlayMode.STREAM)
                        {
                            // Streaming not downloading, so update anyway
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                            int progress = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                            audioCacheService.setProgress(item.uri, progress);
                            CacheItem.CacheStatus status = (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ?
                                CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
                            setStatusText(status);

                            startAndBind(intent);
                            return;
                        }
                        else if (canDownload(item.uri))
                        {
                            String uri = item.uri;
                            if (uri != null && uri.length() > 0)
                            {
                                // A download needs external storage; without it, only a toast is
                                // shown.
                                if (StorageUtils.isExternalStorageAvailable())
                                {
                                    // Save the seek bar progress
                                    int progress = getSeekPosition();
                                    audioCacheService.setProgress(item.uri, progress);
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
                }
                else
                {
                    // A remote non-live episode needs the bound cache service to decide between
                    // playing, streaming and downloading.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition()
    {
        int progress = 0;

        if (getSeekBar() != null)
        {
            progress = seekBar.getProgress();
        }

        return progress;
    }

    /**
     * Returns "" when there is no playlist or the index doesn't resolve. isCurrentTrack rejects
     * empty strings, so "" never matches a broadcast uri.
     */
    private String getCurrentFileUri()
    {
        if (playlist != null)
        {
            AudioItem currentTrack = playlist.getItem(trackIndex);
            if (currentTrack != null)
            {
                return currentTrack.uri;
            }
        }

        return "";
    }

    /**
     * The view is looked up only on first use; a missing view makes the call do nothing.
     */
    private void setCurrentTime(String value)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(value);
        }
    }

    private void setTotalTime(String value)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(value);
        }
    }

    private void setStatusText(CacheItem.CacheStatus status)
    {
        String text = "";

        if (statusTextView == null)
        {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null)
        {
            // STOPPED and READY clear the label; every other status shows its own label text.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
            {
                text = "";
            }
            else
            {
                text = status.getLabel(this);
            }
            statusTextView.setText(text);
        }
    }

    /**
     * Kept as fields so updateControls can swap which one handles taps on the buttons area.
     */
    private View.OnClickListener playClickListener = new PlayClickListener();
    private View.OnClickListener pauseClickListener = new PauseClickListener();

    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The play is logged on every click, whether or not playTrack sent anything.
            playTrack(playerMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast24883");
        }
    }

    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * True when the audio service is bound and holds the same playlist, whatever track or state it
     * is in.
     */
    private boolean isServiceOnThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the displayed one; the audio service isn't
     * consulted.
     */
    private boolean isCurrentTrackSelected()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True whenever the service sits at the displayed index of this playlist, even if paused or
     * stopped; callers add isPlaying or isPaused where the state matters.
     */
    private boolean isPlayingThisTrack()
    {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.trackIndex == trackIndex;
    }

    /**
     * Null or empty uris never match, so broadcasts without a uri are ignored.
     */
    private boolean isCurrentTrack(String uri)
    {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
    }

    /**
     * Starts the blink timer; it is called for the paused state, so the elapsed time flashes while
     * paused.
     */
    private void stopBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stops the blink timer and forces the time label visible, in case blinking left it invisible.
     * When the time view hasn't been looked up yet, nothing is changed.
     */
    private void startBlinking()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows only the button for the next action and points taps on the buttons area to it.
     * Example: isPlaying true shows Pause and makes the area pause; false shows Play and makes the
     * area play.
     */
    private void updateControls(boolean isPlaying)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

    /**
     * Looks the seek bar up again after onStop has cleared it; returns null when the layout has
     * none.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Sets the accent color and tints the play and pause icons and the time, status, track and
     * date labels with it.
     */
    private void applyColors(int color)
    {
        // -1 selects the color of the toolbar theme
        if (color == -1)
        {
            // -1 takes the text color of the toolbar theme; when that theme attribute resolves to
            // 0, accentColor keeps its earlier value.
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            accentColor = color;
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Free text for buffering, progress and error messages; unlike setStatusText it doesn't map a
     * CacheStatus to its label.
     */
    private void setStatusMessage(String message)
    {
        if (statusTextView == null)
        {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null)
        {
            statusTextView.setText(message);
        }
    }

    /**
     * The seek bar is looked up afresh on each call. Nothing happens until both the seek bar and
     * the audio service are available.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean isPlayingThisTrack =
                (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                audioService.trackIndex == trackIndex;

            // A prepared service on this track supplies the live duration and position; a position
            // of 0 or less shows "0:00".
            if (audioService.isPrepared() && isPlayingThisTrack)
            {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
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

                int totalTime = audioService.getDuration();
                if (totalTime > 0)
                {
                    setTotalTime(TimeFormatter.format(totalTime));
                }
                else
                {
                    setTotalTime("0:00");
                }

                // Starts the one-second progressUpdater loop, which keeps posting itself while the
                // service is playing.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // Otherwise the cache's stored resume position is shown. Without a cache or an
                // item, the bar goes to 0 and the time label is left as it is.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null)
                {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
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

            // The listener is replaced on each call. Only changes made by the user are acted on,
            // so setProgress calls from code don't trigger seeks.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        // The service seeks only when it is on this track. The label and the
                        // stored progress are updated in every case, so dragging while another
                        // episode plays stores a resume point for this one.
                        if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && audioService.trackIndex == trackIndex)
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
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

            // Shows Pause only when the service is playing this very track.
            updateControls(audioService.isPlaying() && isPlayingThisTrack);
        }
    }

    /**
     * Sets the bar and the time label to the start; the time label is reset even when no seek bar
     * exists.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The bar is looked up lazily, like the other cached views.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the screen for the item at index and makes it the displayed track. An index that
     * doesn't resolve, or a missing playlist, changes nothing.
     */
    private void showTrack(int index)
    {
        if (playlist == null)
        {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            // trackIndex is set before anything else, so every helper called below works on the
            // new episode.
            trackIndex = index;
            String title = item.title;
            String details =
                item.description;
            String episodeDateText = "";
            String episodeDateString = item.date;
            if (episodeDateString != null && episodeDateString.length() > 0)
            {
                // A parseable date is shown as abbreviated time relative to now at minute
                // resolution; an unparseable one is shown as the raw string.
                Date episodeDate = DateParser.parse(episodeDateString);
                Date today = new Date();
                if (episodeDate != null)
                {
                    episodeDateText = DateUtils.getRelativeTimeSpanString(episodeDate.getTime(), today.getTime(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                }
                else
                {
                    episodeDateText = item.date;
                }
            }

            TextView titleTextView = (TextView)findViewById(R.id.title_text);
            if (titleTextView != null)
            {
                titleTextView.setText(title);
            }

            TextView trackTextView = (TextView)findViewById(R.id.track_text);
            String trackText;
            if (trackIndex == -1 || playlist == null)
            {
                if (trackTextView != null)
                {
                    trackTextView.setVisibility(View.GONE);
                }
            }
            else
            {
                // The label shows the 1-based position: trackIndex 0 in a 12-item playlist passes
                // 1 and 12 to x_of_y.
                trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (trackTextView != null)
                {
                    trackTextView.setText(trackText);
                    trackTextView.setVisibility(View.VISIBLE);
                }
            }

            TextView dateTextView = (TextView)findViewById(R.id.date_text);
            // The date row is hidden when there's no date text.
            if (episodeDateText == null || episodeDateText.length() <= 0)
            {
                if (dateTextView != null)
                {
                    dateTextView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (dateTextView != null)
                {
                    dateTextView.setText(episodeDateText);
                    dateTextView.setVisibility(View.VISIBLE);
                }
            }

            TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
            if (descriptionTextView != null)
            {
                // A missing description falls back to the no_description string.
                descriptionTextView.setText(details != null ? details : getString(R.string.no_description));
            }

            TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)findViewById(R.id.artist_text);
            // The artist text here is always the empty string, so the artist heading, line and
            // text are always hidden.
            String artist =
                "";
            if (artist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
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
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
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

            updateCacheStatus(item.uri);

            // The download bar stays visible only while the cache reports DOWNLOADING for this
            // uri.
            if (getCacheStatus(item.uri, CacheItem.CacheStatus.NONE) != CacheItem.CacheStatus.DOWNLOADING)
            {
                hideDownloadProgress();
            }

            // Set the total time
            if (item.duration > 0)
            {
                setTotalTime(TimeFormatter.formatSeconds(item.duration));
                if (getSeekBar() != null)
                {
                    int totalMillis = item.duration * 1000;
                    seekBar.setMax(totalMillis);
                }
            }

            // The maximum is set before the stored progress, because the seek bar clamps progress
            // to its current maximum.
            updateProgress(item.uri);

            // The menus and the playback controls are brought up to date for the new track last,
            // after all of its fields are shown.
            updateGoToCurrentItem();
            updateDownloadMenuItems();

            syncPlaybackState();

            // Record this event
            // The event category uses the activity label looked up by podcastId.
            Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
        }
    }

    /**
     * Does nothing when the cache service isn't bound.
     */
    private void updateCacheStatus(String uri)
    {
        if (audioCacheService != null)
        {
            setStatusText(audioCacheService.getStatus(uri));
        }
    }

    /**
     * Runs the delayed status reset posted by the DELETED cache broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Flipped on each blink tick; the tick sets the time label visible or invisible from the value
     * it had before the flip.
     */
    private boolean blinkVisible;
    /**
     * Each tick toggles the time label, and only after that label has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays and copies its position to the seek bar and
     * time label when it is on this track.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Ensure seekbar exists
            if (seekBar == null)
            {
                return;
            }

            // Ensure audio service exists
            if (audioService == null)
            {
                return;
            }

            // Only update if audio is playing or paused
            if (!audioService.isPlaying() && !audioService.isPaused())
            {
                // Stops when the service is neither playing nor paused. While paused it updates
                // once and does not post itself again.
                return;
            }

            // If the playlist has changed, the current track could point to the wrong item
            boolean isCurrentTrack =
                (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                audioService.trackIndex == trackIndex;

            if (isCurrentTrack)
            {
                // Update UI
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            // Update again shortly if the audio is still playing
            if (audioService.isPlaying())
            {
                // Posts itself again only while playing, so pausing or stopping ends the loop.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Manager for interaction with the Audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder has to be a ServiceBinder; any other IBinder makes this cast throw
            // ClassCastException.
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceRef.get();
            if (audioService == null)
            {
                // When the reference is gone, serviceBound stays false and nothing else is set up.
                return;
            }

            serviceBound = true;

            // Runs first, so the seek bar shows the service's live state before the playlists are
            // reconciled.
            setupSeekBar();

            // Sync the playlist with the service
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service playlist equal to ours replaces the local copy. A different one that
                // is preparing, playing or paused is left alone. Otherwise, and also when the
                // service has no playlist or an empty one, the service takes ours with player type
                // 2.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Same playlist - up-date the local playlist
                        playlist = servicePlaylist;
                    }
                    else
                    {
                        if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                            servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                            servicePlaylist.playbackState == AudioService.PlaybackState.Paused)
                        {
                            // Currently playing/paused or preparing different playlist;
                            // do nothing
                        }
                        else
                        {
                            // Update audio service with the changes from this activity
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                else
                {
                    // Update audio service with the changes from this activity
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Invalidating re-evaluates the Go to current item now that a service is bound.
                supportInvalidateOptionsMenu();
                if (audioService != null)
                {
                    // When the playlist's current track is the displayed one and the service is
                    // paused on that same item, the blink timer starts so the paused time flashes.
                    boolean isPlayingThisTrack =
                        playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == AudioService.PlaybackState.Paused;
                    if (isPlayingThisTrack)
                    {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null && currentTrack.isSameAs(audioService.getCurrentItem()))
                        {
                            stopBlinking();
                        }
                    }
                }
            }
            else
            {
                // Get the current playlist from the audio service
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without a local playlist, the service's playlist is adopted when it is
                // non-empty, belongs to player type 2 and its activity class or owner name matches
                // this class, and its current track is shown.
                if (servicePlaylist != null &&
                    servicePlaylist.size() > 0 &&
                    audioService.getPlayerType() == 2)
                {
                    String activityTypeName = Podcast24883_Episode.this.getClass().getName();
                    if (activityTypeName.equals(servicePlaylist.activityClassName) ||
                        activityTypeName.contains(servicePlaylist.ownerName))
                    {
                        playlist = servicePlaylist;
                        // Show the matching track as the current track
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The flags are reset so the activity treats the service as gone; onStop then skips
            // unbinding.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Manager for interaction with the AudioCache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            // cacheBound becomes true even when the reference turns out null; every use below
            // checks audioCacheService itself.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            if (audioCacheService != null)
            {
                // Selects audio_cache.dat and then loads and merges Podcast24883_cache.dat, the
                // same pair onStart uses when the cache is already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24883_cache.dat");

                // Update track if available
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateCacheStatus(item.uri);

                        // The stored progress is shown only when the audio service isn't on this
                        // track; otherwise setupSeekBar already shows the live position.
                        if (audioService == null)
                        {
                            updateProgress(item.uri);
                        }
                        else
                        {
                            boolean isCurrentTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.trackIndex == trackIndex;
                            if (!isCurrentTrack)
                            {
                                updateProgress(item.uri);
                            }
                        }
                    }

                    // Download items are refreshed once the cache can answer hasLocalFile and
                    // getStatus.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Receiver for intents sent by the AudioService so this activity can respond to playback events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the audio service broadcasts registered in onStart. Every branch works on the
         * displayed episode, and broadcasts about other tracks either reset the controls or are
         * ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AudioItem audioItem;
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                audioItem = (AudioItem)intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // A state change for another player type, another track or a different item resets
                // the seek display, shows Play and stops the blink timer, and then nothing else is
                // done.
                if (playerType != 2 || playlist == null || audioItem == null ||
                    playlist.getCurrentIndex() != trackIndex ||
                    !audioItem.isSameAs(playlist.getCurrentItem()))
                {
                    resetProgress();
                    updateControls(false);
                    startBlinking();
                    return;
                }

                // Update play/pause button
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                updateControls(state == AudioService.PlaybackState.Playing);

                CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

                if (state == AudioService.PlaybackState.Playing)
                {
                    setupSeekBar();
                    startBlinking();
                    status = getCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                    setStatusText(status);
                }
                else if (state == AudioService.PlaybackState.Paused)
                {
                    stopBlinking();
                    status = CacheItem.CacheStatus.PAUSED;
                    setStatusText(status);
                }
                else if (state == AudioService.PlaybackState.Stopped)
                {
                    resetProgress();
                    startBlinking();
                    status = getCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                    setStatusText(status);
                }
                else if (state == AudioService.PlaybackState.Preparing)
                {
                    startBlinking();
                    String message = "";
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() &&
                            (audioCacheService == null || !audioCacheService.hasLocalFile(audioItem.uri)))
                        {
                            message = getString(R.string.buffering);
                            setStatusMessage(message);
                        }
                    }
                }

                // Only the Playing state can change whether Go to current track should be shown.
                if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                {
                    updateGoToCurrentItem();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates for the displayed uri move the seek bar and are stored in the
                // cache, so the resume point follows playback.
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentTrack(fileUri))
                {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    // Update UI
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }

                    // Save the progress in the audio cache
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(fileUri, seekPosition);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows the service to its new track only when it holds this playlist and the
                // index actually changed.
                int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                // Show the new track's information
                if (isServiceOnThisPlaylist() && index != trackIndex)
                {
                    showTrack(index);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                // A playback error shows the ERROR status only while the audio service is bound.
                if (audioService != null)
                {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receiver for intents sent by the AudioCacheService so this activity can respond to cache events.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the cache service broadcasts; each branch acts only when the broadcast's uri
         * equals the displayed episode's uri.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String uri;
            String errorMessage;
            CacheItem.CacheStatus status;

            String action = intent.getAction();
            // LOADED refreshes the download items only for the two cache files this activity
            // selects.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String cacheFilename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (cacheFilename != null && ((cacheFilename.equals("audio_cache.dat")) ||
                    (cacheFilename.equals("Podcast24883_cache.dat"))))
                {
                    // Update current track UI
                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri()))
                {
                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // A finished or already cached download hides the progress bar, updates the menus
                // and shows DOWNLOADED.
                uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri()))
                {
                    hideDownloadProgress();

                    updateDownloadMenuItems();

                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    // Save progress in cache
                    if (audioCacheService != null && playlist != null)
                    {
                        // -1 means no position. With the audio service on this track, its current position
                        // is stored together with DOWNLOADED; otherwise only the status changes.
                        int seekPosition = -1;
                        // -1 means "no position". When the service is on this track, its current
                        // position is stored together with DOWNLOADED, for example 65000 with
                        // DOWNLOADED; otherwise only the status changes.
                        if (isPlayingThisTrack())
                        {
                            seekPosition = audioService.getPosition();
                        }
                        if (seekPosition != -1)
                        {
                            audioCacheService.setProgressWithStatus(uri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri()))
                {
                    // The "deleted" message is shown at once, and after 4500 ms the label returns
                    // to a status label.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // Reset UI after a few seconds
                    if (handler != null)
                    {
                        handler.postDelayed(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The restored label prefers the audio service's PLAYING or
                                    // PAUSED state, then falls back to the cache's status for the
                                    // displayed uri.
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if (audioCacheService != null)
                                        {
                                            setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }

                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                    }

                    Toast.makeText(Podcast24883_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
                uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri()))
                {
                    // Shows CANCELLED and refreshes the menus, so Download can be offered again.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri()))
                {
                    // An error text from the service is shown inside the error_message string;
                    // without one, the generic ERROR label is used.
                    errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // This broadcast carries its uri in the FILE extra, not FROM_URI. The STATUS extra
                // has to be an exact CacheStatus name, or valueOf throws.
                uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri()))
                {
                    String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusString != null)
                    {
                        status = CacheItem.CacheStatus.valueOf(statusString);
                        setStatusText(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receiver for intents sent by the FileDownloader so the activity can respond to download events.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles the file downloader's progress, cancel and error broadcasts for the displayed
         * uri, updating the status text, the download bar and the menus.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String uri;
            String errorMessage;

            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri()))
                {
                    // Both extras default to 0 when absent; a total of 0 means the size is
                    // unknown.
                    long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long contentSize = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // Set status message
                    if (contentSize > 0)
                    {
                        // With a known size, the text shows bytes done of the total, and the bar's
                        // maximum and value are the byte counts converted by
                        // TimeFormatter.toProgressUnits.
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, contentSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int downloadedTime = TimeFormatter.toProgressUnits(progressBytes);
                        int totalTime = TimeFormatter.toProgressUnits(contentSize);

                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(totalTime);
                            downloadProgress.setProgress(downloadedTime);
                            // Allow progress bar to disappear at the very end
                            downloadProgress.setVisibility(downloadedTime < totalTime ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        // Without a known size, only the downloaded amount is shown and the bar is
                        // left unchanged.
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri()))
                {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    // A cancelled download shows CANCELLED, hides the bar and refreshes the menus.
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
            {
                uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri()))
                {
                    // Same message rule as the cache error branch, and here the download bar is
                    // also hidden.
                    errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }
}
