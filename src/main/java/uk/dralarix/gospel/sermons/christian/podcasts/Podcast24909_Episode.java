/*
 * Shows one episode of a podcast playlist and lets the user play, pause, rewind, stream, download
 * or delete it. onStart binds an audio playback service and an audio cache service and registers
 * three local broadcast receivers. onStop saves the cache, unbinds both services and unregisters
 * the receivers, so the service and receiver references are only valid between those two
 * callbacks. The shown episode is trackIndex into the playlist; showTrack fills the header views
 * for it and then resyncs cache status, saved progress, menu items and playback state. User
 * actions reach the services either as direct calls on a bound service or as start intents, and
 * the services answer through broadcasts that update the status text, seek bar, buttons and menu.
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

import uk.dralarix.gospel.sermons.christian.podcasts.AudioService.PlaybackState;
import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

/**
 * Most of the activity's state lives in nullable fields. View references are looked up the first
 * time they are needed, and the two service references are set by the connection callbacks and
 * cleared in onStop, so each use checks for null first.
 */
@SuppressWarnings("deprecation")
public class Podcast24909_Episode
extends AndromoActivity
{
    /**
     * Last header color accepted by applyThemeColors; it is only overwritten when a color other
     * than -1 is passed.
     */
    private int headerColor;
    /**
     * Tint for the player icons and header text; it stands until applyColors resolves a theme
     * color or is handed one explicitly.
     */
    private int toolbarColor = 0xDFFFFFFF;

    /**
     * -1 until onCreate looks up this activity's index by its class name; showTrack uses it to
     * build the analytics action name.
     */
    int podcastKey = -1;

    /**
     * Static, so every instance shares it; when false the download, cancel and delete menu items
     * stay hidden and the context menu offers no download entries.
     */
    private static boolean downloadEnabled = true;

    /**
     * Main-thread handler used to restore the status text 4500 ms after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Flipped on each blinker tick so the current time alternates between shown and hidden.
     */
    private boolean blinkVisible;

    // Toggles the current time view on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // timeCurrentView is only looked up by setCurrentTime, so ticks that come before the
            // first time update do nothing.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }

        }
    });

    /**
     * Comes from Podcast24909_PlaylistManager, or is replaced by the audio service's own playlist
     * when the two match or when this screen has none.
     */
    private Playlist playlist;
    /**
     * Index of the shown episode, -1 while none is shown. Only showTrack assigns it, and only
     * after the index resolved to an item, so a value other than -1 referred to an existing item
     * when it was set.
     */
    private int trackIndex = -1;

    /**
     * Static gate consulted by shouldShowAds; one instance serves all episode screens.
     */
    private static AdGate adGate = new AdGate();

    /**
     * When true the share item is forced onto the action bar; when false it is removed from the
     * options menu.
     */
    private boolean shareEnabled = true;

    /**
     * updateButtons puts one of these two instances on the buttons area, depending on whether the
     * shown track is playing.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Looked up lazily; statusTextView and seekBar are also cleared in onStop, so their next use
     * finds them again.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;
    private TextView statusTextView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;

    /**
     * audioBindRequested blocks a second bindService while one is pending; serviceBound becomes
     * true only once the connection delivers a non-null service, and onStop resets both.
     */
    private AudioService audioService;
    private boolean audioBindRequested;
    private boolean serviceBound;

    /**
     * Same pattern for the cache service, except that cacheServiceBound is set on connection even
     * when the binder yields no service.
     */
    private AudioCacheService cacheService;
    private boolean cacheBindRequested;
    private boolean cacheServiceBound;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * it when null, and onStop unregisters it and sets it to null.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Decides what Play does with an uncached remote episode; onStart replaces this default with
     * the user's preference.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * Set in onCreateOptionsMenu and null until the menu exists, which is why every update checks
     * them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Inflates the episode controls into their stub, attaches click and long-press handlers, and
     * picks up a saved track index. onStart is where the playlist is normally loaded and the track
     * shown when that did not already happen here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts only reach receivers registered in this process, which is how the
        // services report back to this screen.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24909_activity_title);

        // The stub is filled with the episode_controls layout; passing -1 (View.NO_ID) as the
        // inflated id lets the inflated root keep the id its own layout gives it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(-1);
            View root = musicControls.inflate();

            if (root == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Both buttons and the surrounding area are registered for context menus, so a long press
        // on any of them opens onCreateContextMenu.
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

        // Resolved only once per instance, the first time onCreate runs with the default -1.
        if (podcastKey == -1)
        {
            podcastKey = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24909");
        }

        // The index saved by onSaveInstanceState under "Track" is restored, so onStart shows the
        // same episode after the activity is recreated.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();

            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast24909_PlaylistManager.getCurrentPlaylist();

                showTrack(trackIndex);
            }
        }

        // Banner request into the content ad container; loadAds repeats the same call when the
        // base class asks for ads again.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyColors to take the toolbar color from the theme.
        applyColors(-1);
    }

    /**
     * Base-activity hooks: the values below tell the parent class about this screen's home status,
     * class list, layout, title, type and whether ads may show.
     */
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
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24909_activity_title);
    }

    @Override
    protected final String getActivityType()
    {
        return "Podcast Episode";
    }

    /**
     * The decision is delegated to the shared adGate with the key "none".
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return adGate.isAllowed(this, "none");
    }

    /**
     * A header color of -1 leaves the controls and header backgrounds untouched. The toolbar color
     * is passed on to applyColors, where -1 again means resolve it from the theme.
     */
    @Override
    protected final void applyThemeColors(int headerColor, int toolbarColor)
    {
        if (headerColor != -1)
        {
            this.headerColor = headerColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.headerColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);

            if (episodeHeader != null)
            {
                episodeHeader.setBackgroundColor(this.headerColor);
            }
        }

        applyColors(toolbarColor);
    }

    /**
     * Picks the tint and applies it to the play and pause icons and five header text views. With
     * -1 it resolves the toolbar_theme attribute and uses that theme's text color; if the
     * attribute resolves to 0 the previous tint is kept, which on the first call is the field's
     * initial value.
     */
    private void applyColors(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));

                this.toolbarColor = toolbarColor;
            }
        }
        else
        {
            this.toolbarColor = toolbarColor;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            // SRC_IN keeps the icon's shape and replaces its pixels with the tint.
            playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        // These lookups go straight to findViewById rather than the cached fields, so they work
        // before those fields are filled; the local statusTextView shadows the field of the same
        // name.
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(this.toolbarColor);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null)
        {
            statusTextView.setTextColor(this.toolbarColor);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(this.toolbarColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null)
        {
            trackTextView.setTextColor(this.toolbarColor);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null)
        {
            dateTextView.setTextColor(this.toolbarColor);
        }
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Loads the playlist, shows the track, reads the play-mode preference, connects to both
     * services and registers the receivers. updateSeekBar at the end does nothing until the audio
     * service has connected, and the connection callback calls it again once it has.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (playlist == null)
        {
            playlist = Podcast24909_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            // An index already chosen in this instance wins over the intent extra, so coming back
            // to the screen keeps the episode last shown instead of the one it was launched with.
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();

                if (intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1)
                    {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Set the user's preference for what happens when a track is selected
        playerMode = PodcastPreferences.getPlayMode(this);

        // The START action and player type 2 go with the bind; BIND_AUTO_CREATE creates the
        // service if needed, and the flag stops onStart from binding twice before the connection
        // arrives.
        if (!serviceBound && !audioBindRequested)
        {
            audioBindRequested = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                    null, getApplicationContext(), AudioService.class);

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound. A started service keeps running after
        // onStop unbinds it, so its downloads can go on after this screen stops, and
        // BIND_IMPORTANT raises the bound service's priority.
        if (!cacheServiceBound && !cacheBindRequested)
        {
            cacheBindRequested = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                null, getApplicationContext(), AudioCacheService.class);

            startService(intent);

            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
                                                        Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null)
        {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadCache("Podcast24909_cache.dat");
        }

        // Each filter lists the actions its receiver handles; CATEGORY_DEFAULT is added so
        // broadcasts that carry that category still match.
        if (audioServiceReceiver == null)
        {
            IntentFilter stateFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            stateFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            stateFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            stateFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null)
            {
                broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }

        if (cacheServiceReceiver == null)
        {
            IntentFilter cacheServiceFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");

            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();

            if (cacheServiceReceiver != null)
            {
                broadcastManager.registerReceiver(cacheServiceReceiver, cacheServiceFilter);
            }
        }

        // Returns at once if the audio service is not yet connected; audioServiceConnection calls
        // it again once it is.
        updateSeekBar();
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * The shown index is stored under "Track", the key onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    /**
     * Asks the cache service to persist its data while the reference still exists, then unbinds
     * both services and resets their flags so the next onStart binds again. Unregistering the
     * receivers keeps broadcasts from touching the views of a stopped screen, and the cleared
     * seekBar and statusTextView are looked up afresh next time.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        AudioCacheService.requestSaveCache(this, cacheService);

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        statusTextView = null;
        seekBar = null;
    }

    /**
     * Runs before the options menu is shown. Go-to-current is visible only when the service holds
     * this playlist, the playlist has a current track, and that track is not the shown one: shown
     * index 2 with current index 5 gives visible, while current -1 or 2 gives hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isActivePlaylist = (playlist.matches(audioService.getPlaylist()));
                int currentTrackIndex = playlist.getCurrentIndex();

                gotoCurrentTrackItem.setVisible(isActivePlaylist &&
                        currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (!downloadEnabled || cacheService == null || playlist == null)
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        else
        {
            // shouldCache means a remote episode not yet in the cache. Download is offered when
            // canDownload also holds, Cancel while the file is queued or downloading, and Delete
            // whenever a remote episode is cached; for a local episode all three stay hidden.
            String filename = getCurrentFile();

            AudioItem audioItem = playlist.getItem(trackIndex);

            boolean shouldCache = (audioItem != null &&
                audioItem.isRemote() && !cacheService.isCached(filename));

            if (downloadItem != null)
            {
                downloadItem.setVisible(shouldCache && canDownload(filename));
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(shouldCache && isQueuedOrDownloading(filename));
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isCached(getCurrentFile()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * finish() marks the activity to close before the base class handles Back.
     */
    @Override
    public void onBackPressed()
    {
        finish();

        super.onBackPressed();
    }

    /**
     * Inflates the episode menu and keeps the four items that updateMenuItems and
     * onPrepareOptionsMenu toggle. The final return goes through the base class's
     * createOptionsMenu helper with the same inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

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

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Only the share case breaks out of the switch to reach startActivity; every other case
     * returns on its own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.share:

                // Builds "title (author, album, date) uri", leaving out missing parts and their
                // separators. For example a title Grace with author X, no album and an unparseable
                // date gives "Grace (X) " followed by the uri; with no author, album or date the
                // title is used bare. The date appears, in abbreviated form, only when DateParser
                // can parse it.
                String shareText = "";
                String title = getTitle().toString();

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        String trackTitle = audioItem.title;
                        String author = audioItem.artist;
                        String sermonName = audioItem.album;
                        String pubDate = audioItem.date;

                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasSermonName = (sermonName != null && sermonName.length() > 0);
                        boolean hasPubDate = (pubDate != null && pubDate.length() > 0);

                        if (hasAuthor || hasSermonName || hasPubDate)
                        {
                            trackTitle = trackTitle + " ";

                            trackTitle = trackTitle + "(";

                            if (hasAuthor)
                            {
                                trackTitle = trackTitle + author;

                                if (hasSermonName)
                                {
                                    trackTitle = trackTitle + ", " + sermonName;
                                }

                                if (hasPubDate)
                                {
                                    Date dateObject = DateParser.parse(pubDate);

                                    if (dateObject != null)
                                    {
                                        trackTitle = trackTitle + ", "
                                            + DateUtils.formatDateTime(this, dateObject.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasSermonName)
                            {
                                trackTitle = trackTitle + sermonName;

                                if (hasPubDate)
                                {
                                    Date dateObject = DateParser.parse(pubDate);

                                    if (dateObject != null)
                                    {
                                        trackTitle = trackTitle + ", "
                                            + DateUtils.formatDateTime(this, dateObject.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasPubDate)
                            {
                                Date dateObject = DateParser.parse(pubDate);

                                if (dateObject != null)
                                {
                                    trackTitle = trackTitle +
                                        DateUtils.formatDateTime(this, dateObject.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            trackTitle = trackTitle + ")";
                        }

                        shareText = trackTitle + " ";
                        shareText = shareText + audioItem.uri;
                    }

                    // When the playlist exists its text replaces the activity title even if the
                    // item was missing, in which case the shared title is empty.
                    title = shareText;
                }

                // ACTION_SEND with text/plain lets the system offer any app that accepts shared
                // text; the text is wrapped in the listening_to string.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, title));

                break;

            case R.id.preferences:

                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);

                return true;

            // Jumps to the playlist's current track, or shows a toast when there is no current
            // track or no playlist.
            case R.id.goto_current_track:

                String errorMessage = null;

                if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();

                    if (index == -1)
                    {
                        errorMessage = getString(R.string.no_current_track);
                    }
                    else
                    {
                        showTrack(index);

                        return true;
                    }
                }
                else
                {
                    errorMessage = getString(R.string.error_no_playlist);
                }

                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

                return true;

            // Acts only when the service holds this playlist. The saved progress is reset for the
            // playlist's current item, which may differ from the shown one, while the seek bar and
            // time text are reset only when the service is on the shown track.
            case R.id.rewind:

                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null)
                        {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isServicePlayingTrack())
                    {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }

                return true;

            // Stop goes out as a start intent rather than as a direct call on the bound service.
            case R.id.stop:

                if (isPlaylistActive())
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }

                return true;

            // With the cache service bound the download is started directly without autoplay;
            // otherwise a start intent carrying the same uri and AUTOPLAY false hands the request
            // to the service.
            case R.id.download:

                if (cacheService != null)
                {
                    cacheService.startDownload(getCurrentFile(), false);
                }
                else
                {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    startService(downloadIntent);
                }

                return true;

            // Cancel needs the bound service; there is no intent route, so it does nothing while
            // unbound.
            case R.id.cancel_download:

                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFile());
                }

                return true;

            // Same direct-call or start-intent split as Download.
            case R.id.delete:

                if (cacheService != null)
                {
                    cacheService.deleteItem(getCurrentFile());
                }
                else
                {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);

                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());

                    startService(deleteIntent);
                }

                return true;

            default:

                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);

        return true;
    }

    /**
     * setIntent makes later getIntent calls in onStart see the new intent. The manager's playlist
     * replaces the current one only when it exists, and a track is shown only when the intent
     * names one.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            Playlist playlist = Podcast24909_PlaylistManager.getCurrentPlaylist();

            if (playlist != null)
            {
                this.playlist = playlist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

    }

    /**
     * Stops the blinker before the activity goes away so it does not keep toggling the time view.
     */
    @Override
    public void onDestroy()
    {
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Displays an episode by index. An index with no item leaves trackIndex and the views
     * unchanged. Otherwise it fills title, position, date and description, then pulls cache status
     * and saved progress, refreshes the menu items, and syncs buttons and status with the audio
     * service.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist == null)
        {
            return;
        }

        final AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem == null)
        {
            return;
        }

        this.trackIndex = trackIndex;

        String title = audioItem.title;
        String description = audioItem.description;
        String date = "";
        String artistName = "";

        // The publication date is shown as a span relative to now, at minute resolution and in
        // abbreviated form, such as a phrase for three hours ago.
        if (audioItem.date != null && audioItem.date.length() > 0)
        {
            Date pubDate = DateParser.parse(audioItem.date);
            Date currentDate = new Date();

            if (pubDate != null)
            {
                CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(
                        pubDate.getTime(), currentDate.getTime(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                date = relativeDate.toString();
            }
            else
            {
                // The date doesn't appear to be in standard format, so just display it
                date = audioItem.date;
            }
        }

        TextView titleTextView = (TextView)findViewById(R.id.title_text);

        if (titleTextView != null)
        {
            titleTextView.setText(title);
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_text);

        if (this.trackIndex != -1 && playlist != null)
        {
            // The position is shown 1-based: index 0 in a 12-item playlist passes 1 and 12 to the
            // x_of_y string.
            String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

            if (trackTextView != null)
            {
                trackTextView.setText(trackText);

                trackTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (trackTextView != null)
            {
                trackTextView.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);

        // date stays empty when the item has no date, so the date view is hidden instead of
        // keeping text from a previous episode.
        if (date == null || date.length() == 0)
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
                dateTextView.setText(date);

                dateTextView.setVisibility(View.VISIBLE);
            }
        }

        TextView descriptionTextView = (TextView)findViewById(R.id.description_text);

        // A null description is replaced by the no_description string, while an empty one is shown
        // as it is.
        if (descriptionTextView != null)
        {
            if (description == null)
            {
                description = getString(R.string.no_description);
            }

            descriptionTextView.setText(description);
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);

        if (artistName.length() > 0)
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
                artistTextView.setText(artistName);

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

        // The status is set first, then the download bar is hidden unless this file is
        // downloading, so a bar left over from another episode does not linger.
        refreshCacheStatus(audioItem.uri);

        CacheStatus status = queryCacheStatus(audioItem.uri);

        if (status != CacheStatus.DOWNLOADING)
        {
            hideDownloadProgress();
        }

        // Durations are in seconds here while seek positions are in milliseconds, so the maximum
        // is scaled: 300 seconds gives a maximum of 300000. With no duration the previous maximum
        // stays until updateSeekBar sets one from the service.
        if (audioItem.duration > 0)
        {
            String durationText = TimeFormatter.formatSeconds(audioItem.duration);

            setTotalTime(durationText);

            if (getSeekBar() != null)
            {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        // Restores the saved position for this file, or zeroes the bar when there is none.
        refreshProgress(audioItem.uri);

        updateGotoItem();
        updateMenuItems();
        syncPlaybackState();

        // The first assignment is overwritten; the logged action is "Podcast (" plus the activity
        // name for podcastKey plus ")".
        String action = getString(R.string.Podcast24909_activity_title);
        action = "Podcast (" + AppUtils.getActivityName(this, podcastKey) + ")";

        Analytics.logEvent(action, "Show Track", title);
    }

    /**
     * Adds an item to group 0 only when its id is not already in the menu, so the overlapping
     * conditions below cannot add duplicates.
     */
    private static void addMenuItem(final ContextMenu contextMenu, final int contextMenuId, final int resourceId)
    {
        if (contextMenu.findItem(contextMenuId) == null)
        {
            contextMenu.add(0, contextMenuId, 0, resourceId);
        }
    }

    /**
     * Context menu for the controls. Entries appear only with the cache service bound and a
     * playlist loaded; their ids 11 to 19 are the cases handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null)
        {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);

        // isStreamable means a remote episode not yet cached. Anything else, such as a local file
        // or a finished download, only gets play, pause and stop entries.
        boolean isStreamable = (audioItem != null
                && audioItem.isRemote() && !cacheService.isCached(getCurrentFile()));

        if (!isStreamable)
        {
            // isServicePlayingTrack is false when audioService is null, so the short-circuit adds
            // Play here without calling into the service.
            if (audioService == null)
            {
                if (!isServicePlayingTrack() || !audioService.isPlaying())
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else
            {
                if (!isServicePlayingTrack() || !audioService.isPlaying())
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isServicePlayingTrack() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        else
        {
            // Download entries appear only when downloading is enabled and the file is not already
            // queued, downloading, downloaded or playing.
            if (downloadEnabled && canDownload(getCurrentFile()))
            {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile()))
            {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            CacheStatus cacheStatus = queryCacheStatus(getCurrentFile());

            // Stream is offered only when the cache status shows the file is not already
            // streaming, downloading, downloaded, playing or paused.
            boolean isOfflineFile = (cacheStatus == CacheStatus.STREAMING ||
                cacheStatus == CacheStatus.DOWNLOADING ||
                cacheStatus == CacheStatus.DOWNLOADED ||
                cacheStatus == CacheStatus.PLAYING ||
                cacheStatus == CacheStatus.PAUSED);

            if (!isOfflineFile)
            {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // As above, a null audioService makes isServicePlayingTrack false, so these checks
            // stop before the service calls.
            if (isServicePlayingTrack() && audioService.isPlaying())
            {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Uses the seekBar field as it stands, so after onStop has cleared it Rewind is not
        // offered until the bar is looked up again.
        if (seekBar != null)
        {
            int progress = seekBar.getProgress();

            if (progress > 0)
            {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
        }

        // Delete is offered for any cached file, whichever branch above was taken.
        if (cacheService.isCached(getCurrentFile()))
        {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Cases that only change cache or service state return directly; Stream, Play, and a
     * Download-and-play that found its item break out of the switch to log a Play analytics event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            case 11: // Download and play

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        // A fresh request code keeps this PendingIntent from being merged with
                        // another one built with the same code; it goes to the cache service as
                        // the autoplay intent for this track.
                        int intentRequestCode = RequestCodes.next();

                        PendingIntent pendingIntent = Podcast24909.createPlayPendingIntent(this,
                            playlist, trackIndex, audioItem.title, intentRequestCode);

                        if (cacheService != null)
                        {
                            cacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, pendingIntent);
                        }
                        else
                        {
                            Intent downloadAndPlay = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                            downloadAndPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                            downloadAndPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            downloadAndPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(downloadAndPlay);
                        }

                        break;
                    }
                }

                return true;

            case 12: // Download only

                if (cacheService != null)
                {
                    cacheService.startDownload(getCurrentFile(), false);
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    startService(intent);
                }

                return true;

            case 13: // Cancel download

                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFile());
                }

                return true;

            case 14: // Stream

                startPlayback(PlayMode.STREAM);

                break;

            case 15: // Play

                startPlayback(playerMode);

                break;

            case 16: // Pause

                // Pause is sent only when the service is on the shown track.
                if (isServicePlayingTrack())
                {
                    pausePlayback();
                }

                return true;

            case 17: // Stop

                if (isPlaylistActive())
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
                        null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }

                return true;

            // Same steps as the options-menu Rewind.
            case 18: // Rewind

                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null)
                        {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isServicePlayingTrack())
                    {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        return true;
                    }
                }

                return true;

            case 19: // Delete

                if (cacheService != null)
                {
                    cacheService.deleteItem(getCurrentFile());
                }
                else
                {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());

                    startService(intent);
                }

                return true;

            default:

                return super.onContextItemSelected(item);
        }

        // The first assignment is overwritten by the fixed "Podcast Episode" action.
        String action = getString(R.string.Podcast24909_activity_title);
        action = "Podcast Episode";

        Analytics.logEvent(action, "Play", "Podcast24909");

        return true;
    }

    /**
     * Pauses only when the service holds this playlist at the shown index. The cache entry is
     * marked PAUSED before the PAUSE intent goes out, so the stored status matches what the screen
     * will show.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
        {
            if (cacheService != null)
            {
                cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
            }

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
                null, getApplicationContext(), AudioService.class);

            startService(intent);
        }
    }

    /**
     * Chooses how to play the shown episode and stops at the first case that applies: local files
     * and assets play directly; live streams and other non-remote items do nothing; without the
     * cache service a toast is shown; cached files play from the cache; in STREAM mode the remote
     * file is streamed; otherwise a download with autoplay is started if the file can be
     * downloaded.
     */
    private void startPlayback(PlayMode startPlayMode)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }

        // This playlist is handed to the bound service before any PLAY intent, so the index sent
        // in the intent refers to the playlist the service now holds.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem == null)
        {
            return;
        }

        if (audioItem.isLocalFile() || audioItem.isAsset())
        {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                    null, getApplicationContext(), AudioService.class);

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            // The seek bar's position becomes both the start point and the stored progress, so a
            // position chosen by dragging while stopped is where playback begins.
            int startPosition = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", startPosition);

            if (cacheService != null)
            {
                cacheService.setProgress(audioItem.uri, startPosition);
            }

            updateStatusText(CacheStatus.PLAYING);

            startAudioService(intent);

            return;
        }

        if (audioItem.isLiveStream() || !audioItem.isRemote())
        {
            return;
        }

        // Remote episodes cannot be played from here without the cache service, since both the
        // cached and the download paths go through it.
        if (cacheService == null)
        {
            Toast.makeText(this, R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG).show();

            return;
        }

        if (cacheService.isCached(audioItem.uri))
        {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                    null, getApplicationContext(), AudioService.class);

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            int startPosition = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", startPosition);
            cacheService.setProgress(audioItem.uri, startPosition);

            // The label stays STREAMING if the service is already streaming this same file;
            // otherwise it reads PLAYING.
            CacheStatus playStatus = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING;

            updateStatusText(playStatus);

            startAudioService(intent);

            return;
        }

        if (startPlayMode == PlayMode.STREAM)
        {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                    null, getApplicationContext(), AudioService.class);

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            int startPosition = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", startPosition);
            cacheService.setProgress(audioItem.uri, startPosition);

            // The mirror case: if the service is already playing this file from local storage the
            // label reads PLAYING, otherwise STREAMING.
            CacheStatus streamStatus = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isPlayingLocalFile()) ? CacheStatus.PLAYING : CacheStatus.STREAMING;

            updateStatusText(streamStatus);

            startAudioService(intent);

            return;
        }

        // Nothing happens if the file is already queued, downloading, downloaded or playing, or if
        // its uri is empty. The current position is stored before the download starts, and a false
        // return from startDownload is reported with a toast.
        if (canDownload(audioItem.uri))
        {
            String url = audioItem.uri;

            if (url != null && url.length() > 0)
            {
                if (StorageUtils.isExternalStorageAvailable())
                {
                    cacheService.setProgress(audioItem.uri, getSeekPosition());

                    boolean downloaded = cacheService.startDownload(url, true);

                    if (!downloaded)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_external_storage_not_available,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Position in milliseconds from the seek bar, or 0 when there is no seek bar.
     */
    private int getSeekPosition()
    {
        SeekBar seekBar = getSeekBar();

        if (seekBar != null)
        {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * True when the service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()));
    }


    /**
     * True when the playlist's own current index is the shown index.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Does not check playback itself: it is true whenever the service holds this playlist at the
     * shown index, whether playing, paused or stopped.
     */
    private boolean isServicePlayingTrack()
    {
        return (audioService != null && playlist != null && playlist.matches(
            audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    /**
     * The shown item's uri, used as the key for cache lookups and for matching broadcasts; "" when
     * there is no playlist or item.
     */
    private String getCurrentFile()
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null)
            {
                return audioItem.uri;
            }
        }

        return "";
    }

    /**
     * A null or empty name never matches, so a broadcast without a file cannot be taken for the
     * shown episode when none is shown.
     */
    private boolean isCurrentFile(String filename)
    {
        return (filename != null && filename.length() > 0 &&
            filename.equals(getCurrentFile()));
    }

    /**
     * False while the cache service is unbound. Otherwise any status other than QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING allows a download, for example NONE, CANCELLED or ERROR.
     */
    private boolean canDownload(String filename)
    {
        if (cacheService == null)
        {
            return false;
        }

        CacheStatus status = cacheService.getStatus(filename);

        return (status != CacheStatus.QUEUED &&
                status != CacheStatus.DOWNLOADING &&
                status != CacheStatus.DOWNLOADED &&
                status != CacheStatus.PLAYING);
    }

    /**
     * Drives the Cancel entries; false while unbound.
     */
    private boolean isQueuedOrDownloading(String filename)
    {
        if (cacheService == null)
        {
            return false;
        }

        CacheStatus status = cacheService.getStatus(filename);

        return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
    }

    /**
     * Narrower than isQueuedOrDownloading: a queued file does not count.
     */
    private boolean isDownloading(String filename)
    {
        if (cacheService == null)
        {
            return false;
        }

        CacheStatus status = cacheService.getStatus(filename);

        return (status == CacheStatus.DOWNLOADING);
    }

    /**
     * Returns NONE when the cache service is unbound.
     */
    private CacheStatus queryCacheStatus(String filename)
    {
        CacheStatus status = CacheStatus.NONE;

        if (cacheService != null)
        {
            status = cacheService.getStatus(filename);
        }

        return status;
    }

    /**
     * Writes free text, such as download progress or an error message, instead of a status label.
     */
    private void showStatus(String status)
    {
        if (statusTextView == null)
        {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }

        if (statusTextView != null)
        {
            statusTextView.setText(status);
        }
    }

    /**
     * STOPPED and READY clear the text; every other status shows its own label.
     */
    private void updateStatusText(CacheStatus status)
    {
        if (statusTextView == null)
        {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }

        if (statusTextView != null)
        {
            if (status == CacheStatus.STOPPED ||
                status == CacheStatus.READY)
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
     * Takes the position saved in the cache for this file; a saved position of 0 or less resets
     * the bar and time to zero. Nothing changes while the cache service is unbound.
     */
    private void refreshProgress(String filename)
    {
        if (cacheService != null)
        {
            int progress = cacheService.getProgress(filename);

            if (progress > 0)
            {
                SeekBar seekBar = getSeekBar();

                if (seekBar != null)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else
            {
                resetProgress();
            }
        }
    }

    /**
     * Does nothing while unbound, leaving the previous status text in place.
     */
    private void refreshCacheStatus(String filename)
    {
        if (cacheService != null)
        {
            CacheStatus status = cacheService.getStatus(filename);

            updateStatusText(status);
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The menu is invalidated only when visibility actually changes. Visible means the service is
     * on this playlist, a track is shown, and the playlist's current track is a different one.
     */
    private void updateGotoItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean isVisible = gotoCurrentTrackItem.isVisible();

            boolean shouldBeVisible = (audioService != null &&
                trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());

            if (isVisible != shouldBeVisible)
            {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Same rules as onPrepareOptionsMenu, except that Cancel follows isDownloading here. Each item
     * is changed only if its visibility differs, and the menu is invalidated once at the end if
     * anything changed.
     */
    private void updateMenuItems()
    {
        boolean needsInvalidate = false;

        if (cacheService == null || playlist == null)
        {
            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    downloadItem.setVisible(false);

                    needsInvalidate = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible())
                {
                    cancelDownloadItem.setVisible(false);

                    needsInvalidate = true;
                }
            }

            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    deleteItem.setVisible(false);

                    needsInvalidate = true;
                }
            }
        }
        else
        {
            String filename = getCurrentFile();

            AudioItem audioItem = playlist.getItem(trackIndex);

            boolean shouldCache = (audioItem != null &&
                audioItem.isRemote() && !cacheService.isCached(filename));

            if (downloadItem != null)
            {
                boolean isVisible = downloadItem.isVisible();

                boolean shouldBeVisible = shouldCache && canDownload(filename);

                if (isVisible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);

                    needsInvalidate = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean isVisible = cancelDownloadItem.isVisible();

                boolean shouldBeVisible = shouldCache && isDownloading(filename);

                if (isVisible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);

                    needsInvalidate = true;
                }
            }

            if (deleteItem != null)
            {
                boolean isVisible = deleteItem.isVisible();

                boolean shouldBeVisible = audioItem != null && audioItem.isRemote() && cacheService.isCached(getCurrentFile());

                if (isVisible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);

                    needsInvalidate = true;
                }
            }
        }

        if (needsInvalidate)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Lazy lookup; this is also what makes timeCurrentView available to the blinker.
     */
    private void setCurrentTime(String current)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(current);
        }
    }

    private void setTotalTime(String total)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(total);
        }
    }

    /**
     * Cached lookup; updateSeekBar also refreshes the field itself on each call.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private void resetProgress()
    {
        SeekBar seekBar = getSeekBar();

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Runs once a second on the UI thread while the service plays, moving the bar to the service
     * position when the service is on the shown track. It posts itself again only while playing,
     * so pausing or stopping ends the loop after one last update, and with no seek bar or service
     * it ends at once.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar == null || audioService == null)
            {
                return;
            }

            if (!audioService.isPlaying() && !audioService.isPaused())
            {
                return;
            }

            boolean isMatchingPlaylist = (
            playlist != null && playlist.matches(
                            audioService.getPlaylist()));

            boolean isCurrentTrack = isMatchingPlaylist &&
                    audioService.trackIndex == trackIndex;

            if (isCurrentTrack)
            {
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
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Reads the state straight from the service, as showTrack needs; onPlaybackStateChanged below
     * applies the same rules to a state delivered by broadcast. While playing, a known cache
     * status such as DOWNLOADED is shown in place of PLAYING; while paused the time blinks;
     * stopped zeroes the bar; preparing a remote file that is not cached shows buffering.
     */
    private void syncPlaybackState()
    {
        if (audioService == null)
        {
            return;
        }

        // Buttons follow isPlaying, so a paused service shows the Play button.
        updateButtons(audioService.isPlaying());

        PlaybackState playbackState = audioService.getState();

        if (playbackState == PlaybackState.Playing)
        {
            updateSeekBar();
            stopBlinking();

            updateStatusText(getCacheStatusOr(getCurrentFile(), CacheStatus.PLAYING));
        }
        else if (playbackState == PlaybackState.Paused)
        {
            startBlinking();

            updateStatusText(CacheStatus.PAUSED);
        }
        else if (playbackState == PlaybackState.Stopped)
        {
            resetProgress();
            stopBlinking();

            updateStatusText(getCacheStatusOr(getCurrentFile(), CacheStatus.STOPPED));
        }
        else if (playbackState == PlaybackState.Preparing)
        {
            stopBlinking();

            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null && audioItem.isRemote() &&
                    (cacheService == null || !cacheService.isCached(audioItem.uri)))
                {
                    showStatus(getString(R.string.buffering));
                }
            }
        }
    }

    private void onPlaybackStateChanged(PlaybackState playbackState)
    {
        // Here the buttons follow the broadcast state: only Playing shows the Pause button.
        updateButtons(playbackState == PlaybackState.Playing);

        if (playbackState == PlaybackState.Playing)
        {
            updateSeekBar();
            stopBlinking();

            updateStatusText(getCacheStatusOr(getCurrentFile(), CacheStatus.PLAYING));
        }
        else if (playbackState == PlaybackState.Paused)
        {
            startBlinking();

            updateStatusText(CacheStatus.PAUSED);
        }
        else if (playbackState == PlaybackState.Stopped)
        {
            resetProgress();
            stopBlinking();

            updateStatusText(getCacheStatusOr(getCurrentFile(), CacheStatus.STOPPED));
        }
        else if (playbackState == PlaybackState.Preparing)
        {
            stopBlinking();

            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null && audioItem.isRemote() &&
                    (cacheService == null || !cacheService.isCached(audioItem.uri)))
                {
                    showStatus(getString(R.string.buffering));
                }
            }
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Requires timeCurrentView, so before the first time update the blinker is left alone;
     * otherwise the view is made visible again so stopping mid-blink does not leave the time
     * hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The start intent carries the command; the bind is added when not yet connected so the screen
     * can follow progress, and when already bound the seek bar is refreshed straight away.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);

        if (!serviceBound)
        {
            audioBindRequested = true;

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * The seek bar is looked up again on every call. When the service has prepared the shown
     * track, the bar takes the service's duration and position and the progress loop starts if
     * playing; otherwise it shows the position saved in the cache. The change listener is
     * installed on each call and replaces the previous one.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null)
        {
            return;
        }

        boolean serviceIsPlayingPlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));

        boolean serviceIsPlayingTrack = (serviceIsPlayingPlaylist && audioService.trackIndex == trackIndex);

        if (audioService.isPrepared() && serviceIsPlayingTrack)
        {
            // getSeekBar returns the field just set, so this is the same non-null bar.
            SeekBar seekBar = getSeekBar();

            seekBar.setMax(audioService.getDuration());

            String currentTimeText;

            int position = audioService.getPosition();

            if (position > 0)
            {
                seekBar.setProgress(position);
                currentTimeText = TimeFormatter.format(position);
            }
            else
            {
                seekBar.setProgress(0);
                currentTimeText = "0:00";
            }

            setCurrentTime(currentTimeText);

            String durationText;

            int duration = audioService.getDuration();

            if (duration > 0)
            {
                durationText = TimeFormatter.format(duration);
            }
            else
            {
                durationText = "0:00";
            }

            setTotalTime(durationText);

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            SeekBar seekBar = getSeekBar();

            AudioItem audioItem = null;

            if (this.playlist != null)
            {
                audioItem = this.playlist.getItem(trackIndex);
            }

            if (cacheService != null && audioItem != null)
            {
                int progress = cacheService.getProgress(audioItem.uri);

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

        // Only user drags act: the service seeks only when it is on the shown track, but the time
        // text and saved progress are updated in any case, so a drag while stopped sets where the
        // next play starts.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser)
            {
                if (fromUser == true && audioService != null)
                {
                    boolean serviceIsPlayingPlaylist = (
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()));

                    boolean serviceIsPlayingTrack = (serviceIsPlayingPlaylist &&
                            audioService.trackIndex == trackIndex);

                    if (serviceIsPlayingTrack)
                    {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));

                    if (cacheService != null)
                    {
                        cacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seek)
            {

            }
        });

        // Pause shows only when the service is playing the shown track.
        updateButtons(audioService.isPlaying() && serviceIsPlayingTrack);
    }

    /**
     * On connect the playlists are reconciled. If the service holds an equivalent playlist its
     * instance is adopted; if it holds another one that is not preparing, playing or paused, or
     * none at all, this screen's playlist is given to it; a different active playlist is left
     * alone. Without a playlist of its own, the screen adopts the service's when the player type
     * is 2 and the owner matches this class, and shows its current track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // If the binder's reference yields no service, the connection is not marked bound.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            if (audioService == null)
            {
                return;
            }

            serviceBound = true;

            updateSeekBar();

            if (playlist != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    if (playlist.matches(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                    }
                    else if (currentPlaylist.playbackState != PlaybackState.Preparing &&
                        currentPlaylist.playbackState != PlaybackState.Playing &&
                        currentPlaylist.playbackState != PlaybackState.Paused)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();

                // A paused service on this track makes the time blink, as it would after a Paused
                // broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                {
                    if (audioService.state == PlaybackState.Paused)
                    {
                        AudioItem item = playlist.getCurrentItem();

                        if (item != null && item.isSameAs(audioService.getCurrentItem()))
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() > 0 &&
                    audioService.getPlayerType() == 2)
                {
                    String currentActivity = getClass().getName();

                    if (currentActivity.equals(
                            currentPlaylist.activityClassName) || currentActivity.contains(currentPlaylist.ownerName))
                    {
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // audioBindRequested is left set, so onStart does not bind again until onStop has reset
        // it.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * On connect it selects and loads the two cache files, shows this file's status and refreshes
     * the menu. Saved progress is applied only when the audio service is not on this track, since
     * then the live position set through updateSeekBar is the one to show.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;

            if (cacheService != null)
            {
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadCache("Podcast24909_cache.dat");

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        refreshCacheStatus(audioItem.uri);

                        boolean updatedFromAudioService = false;

                        if (audioService != null)
                        {
                            if (playlist.matches(audioService.getPlaylist()))
                            {
                                if (audioService.trackIndex == trackIndex)
                                {
                                    updatedFromAudioService = true;
                                }
                            }
                        }

                        if (!updatedFromAudioService)
                        {
                            refreshProgress(audioItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Exactly one of Play and Pause is visible, and a tap on the surrounding area does what the
     * visible button would.
     */
    private void updateButtons(boolean isPlaying)
    {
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
            buttonsView.setOnClickListener(isPlaying?
                pauseClickListener : playClickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(isPlaying? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Follows playback broadcasts from the audio service for the shown episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {

        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // The broadcast counts for this screen only when it comes from player type 2, the
                // playlist's current index is the shown one, and the item matches; any other state
                // change makes the screen look stopped.
                boolean updateUI = (playerType == 2 && playlist != null &&
                    currentItem != null && playlist.getCurrentIndex() == trackIndex &&
                    currentItem.isSameAs(playlist.getCurrentItem()));

                if (updateUI)
                {
                    // valueOf needs the exact name of a PlaybackState constant; a missing or
                    // unknown state would throw.
                    onPlaybackStateChanged(PlaybackState.valueOf(state));

                    if (PlaybackState.valueOf(state) == PlaybackState.Playing)
                    {
                        updateGotoItem();
                    }
                }
                else
                {
                    resetProgress();
                    updateButtons(false);
                    stopBlinking();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions for other files are ignored; for this one the bar, time and saved
                // progress all move to the new position.
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                if (!isCurrentFile(filename))
                {
                    return;
                }

                int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                SeekBar seekBar = getSeekBar();

                if (seekBar != null)
                {
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }

                if (cacheService != null)
                {
                    cacheService.setProgress(filename, position);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update for the now playing text
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                // Follows the service to its new track, unless that track is already shown or the service is on another playlist.
                if (isPlaylistActive() && newTrackIndex != trackIndex)
                {
                    showTrack(newTrackIndex);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                // The error status is shown only while the audio service is bound.
                if (audioService != null)
                {
                    updateStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Download progress, cancel and error broadcasts for the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {

        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    long progressValueBytes = intent.getLongExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long progressMaxBytes = intent.getLongExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // With a known total the status reads as an "x of y" size and the bar shows
                    // progress in converted units, hiding once the value reaches the maximum. With
                    // an unknown total of 0 only the bytes so far are shown and the bar is left as
                    // it is.
                    if (progressMaxBytes > 0)
                    {
                        String status = TimeFormatter.formatProgress(context,
                            progressValueBytes, progressMaxBytes,
                            context.getString(R.string.downloading_x_of_y_bytesize));

                        showStatus(status);

                        int progressValue = TimeFormatter.toProgressUnits(progressValueBytes);
                        int progressMax = TimeFormatter.toProgressUnits(progressMaxBytes);

                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar) Podcast24909_Episode.this.findViewById(
                                    R.id.download_progress);
                        }

                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(progressMax);

                            downloadProgress.setProgress(progressValue);

                            downloadProgress.setVisibility(
                                    (progressValue < progressMax) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String status = TimeFormatter.formatProgress(context,
                            progressValueBytes,
                            context.getString(R.string.downloading_x_bytesize));

                        showStatus(status);
                    }

                    // Menu visibility is refreshed after each update because Download and Cancel
                    // depend on the file's status.
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    updateStatusText(CacheStatus.CANCELLED);

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        String error = context.getString(R.string.error_message, errorMessage);

                        showStatus(error);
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

    /**
     * Prefers the cache's view of the file: any status other than NONE wins, so a downloaded file
     * reads DOWNLOADED even while playing, and NONE or an unbound cache falls back to the given
     * default.
     */
    private CacheStatus getCacheStatusOr(String filename, CacheStatus defaultCacheStatus)
    {
        CacheStatus cacheStatus = CacheStatus.NONE;

        if (cacheService != null)
        {
            cacheStatus = cacheService.getStatus(filename);
        }

        return (cacheStatus != CacheStatus.NONE) ?
            cacheStatus : defaultCacheStatus;
    }

    /**
     * Cache broadcasts for the shown file keep the status, download bar, menu and saved position
     * in step.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {

        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED is matched on the two cache file names used in selectCache and loadCache.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                if (filename != null && (filename.equals("audio_cache.dat") ||
                    filename.equals("Podcast24909_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFile()))
                {
                    // For a completed or already present download the bar is hidden, the menu
                    // updated and the status set to DOWNLOADED.
                    hideDownloadProgress();
                    updateMenuItems();

                    updateStatusText(CacheStatus.DOWNLOADED);

                    if (cacheService != null && playlist != null)
                    {
                        int position = -1;

                        if (isServicePlayingTrack())
                        {
                            position = audioService.getPosition();
                        }

                        // A position of -1 means no audio service is on this track. In that case only the
                        // status is stored, leaving the saved position as it was.
                        if (position != -1)
                        {
                            cacheService.setProgressWithStatus(fromUri,
                                    position, CacheStatus.DOWNLOADED);
                        }
                        else
                        {
                            cacheService.setStatus(fromUri,
                                    CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // The deleted status is shown for 4500 ms, after which the text is worked out
                    // again from the service state or, failing that, the cache status.
                    showStatus(context.getString(R.string.status_deleted));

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
                                    else if (cacheService != null)
                                    {
                                        updateStatusText(
                                            cacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                else if (cacheService != null)
                                {
                                    updateStatusText(cacheService.getStatus(getCurrentFile()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    String message = context.getString(R.string.downloaded_file_deleted);

                    Toast.makeText(Podcast24909_Episode.this, message, Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    updateStatusText(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        String error = context.getString(R.string.error_message, errorMessage);

                        showStatus(error);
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
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                if (filename != null && filename.length() > 0 &&
                    filename.equals(getCurrentFile()))
                {
                    String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

                    if (statusName != null)
                    {
                        // valueOf throws for a name that is not a CacheStatus constant; a null
                        // name is skipped just above.
                        CacheStatus status = CacheStatus.valueOf(statusName);

                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * A tap uses the preferred play mode and logs the same Play event as the context menu does.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            startPlayback(playerMode);


            String action = "Podcast Episode";

            Analytics.logEvent(action, "Play", "Podcast24909");
        }
    }

    /**
     * A tap pauses only when the service is on the shown track, as pausePlayback checks.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }
}
