/*
 * Drives a single podcast episode screen: it shows one track of a shared playlist, plays, pauses,
 * seeks and stops it through a bound audio service, and downloads, cancels or deletes its offline
 * copy through a bound cache service. onStart loads the playlist and track, binds both services
 * when not already bound and registers three local broadcast receivers; onStop saves the cache,
 * unbinds and unregisters, so the service and cache references are only set between those calls
 * and most helpers test them for null. Clicks, context-menu and options-menu commands call
 * playTrack, pausePlayback or the cache, while the services report back through broadcasts that
 * are matched against getCurrentUri or trackIndex before the status text, seek bar, play/pause
 * buttons and menu items are refreshed. playlist and trackIndex are the shared state that decides
 * which episode every view and command refers to.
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
 * Podcast episode screen: audio controls, service bindings and broadcast receivers.
 */
public class Podcast39496_Episode extends AndromoActivity {
    /**
     * Index of this screen among the app's activities, -1 until onCreate looks it up; loadTrack
     * passes it to AppUtils.getActivityName to build the analytics category.
     */
    int prefId = -1;
    /**
     * Position in playlist of the episode on screen; -1 means none is loaded yet. It is saved
     * under the "Track" key in onSaveInstanceState and read back in onCreate, and getCurrentUri,
     * both menus and every broadcast filter key off it.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with its own icon; when
     * false the share item is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Overwritten from PodcastPreferences on every onStart; playTrack streams remote files in
     * STREAM mode and otherwise downloads them first with autoplay.
     */
    private PlayMode playMode = PlayMode.STREAM;   // play mode for new episodes
    /**
     * Runs the delayed status restore scheduled by the DELETED branch of
     * AudioCacheServiceReceiver.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    /**
     * Tint for the play/pause icons and colour of the elapsed, status, total, track and date
     * lines; applyThemeColors(int) replaces it with the colour it is given or with the toolbar
     * theme's text colour.
     */
    private int accentColor = 0xdfffffff;        // default audio controls text colour
    /**
     * Set only when applyThemeColors(int, int) receives a primary colour other than -1, and
     * painted on the controls bar and episode header backgrounds.
     */
    private int headerColor;        // header colour
    /**
     * Single shared instances, so setPlayPauseVisibility can switch the buttons container between
     * them and the container then toggles play/pause on click.
     */
    private Podcast39496_Episode.PlayClickListener playListener = new Podcast39496_Episode.PlayClickListener();
    private Podcast39496_Episode.PauseClickListener pauseListener = new Podcast39496_Episode.PauseClickListener();
    /**
     * Carries the in-app broadcasts from the audio, downloader and cache services; the receivers
     * are registered on it in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;       // clicking this toggles play/pause

    /**
     * Status, time, seek bar and download views are looked up lazily on first use; statusText and
     * seekBar are reset to null in onStop so they are found again after a restart.
     */
    private TextView statusText;
    private TextView timeCurrent;
    private TextView timeTotal;
    private SeekBar seekBar;
    /**
     * Next visibility for the current time text; the blink runnable applies this value and then
     * flips it.
     */
    private boolean blinkVisible;
    private ProgressBar downloadProgress;

    // control/menu items
    private MenuItem goToCurrentItem;
    /**
     * Options-menu items kept after inflation so updateMenuItems can toggle them outside
     * onPrepareOptionsMenu; they stay null until onCreateOptionsMenu has run, and every use checks
     * for that.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // audio service
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or a disconnect; audioBindRequested is set before
     * each bindService call so onStart does not issue a second bind while one is still pending.
     */
    private boolean serviceBound;
    private boolean audioBindRequested;

    // download service
    private boolean cacheBound;
    /**
     * Same pair of flags for the cache service: cacheBindRequested blocks a repeated bind in
     * onStart, cacheBound is set by cacheConnection and both are cleared in onStop.
     */
    private boolean cacheBindRequested;
    /**
     * Bound cache service; null before the bind completes, after onStop and after a disconnect,
     * which is why each method here checks it before use.
     */
    private AudioCacheService audioCache;

    // broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is non-null only while it is registered, so onStart and onStop use the null
     * test to register and unregister exactly once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // enable/disable downloads
    private static boolean downloadsEnabled = true;

    // ad support
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Applies the controls' text colour. A value of -1 means take it from the toolbar theme; any
     * other value becomes accentColor directly. The colour then goes to the play and pause icons
     * and the elapsed, status, total, track and date text lines, each of which is optional and
     * skipped when the layout lacks it.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            // resolve the colour from the toolbar theme
            int id = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // A zero id means the theme attribute is not set; then accentColor keeps its previous
            // value.
            if (id != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
                accentColor = toolbarColor;
            }
        } else {
            accentColor = toolbarColor;
        }

        // play/pause buttons
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN draws the colour only where the icon is opaque, so the icon's shape is kept
            // while its colour is replaced.
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // time_current text (elapsed time)
        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        // status_text text
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        // time_total text
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        // track_text (eg. 2 of 8 line)
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        // date_text (published date line)
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Called with the header colours: a primary other than -1 paints the controls bar and episode
     * header backgrounds, and the secondary colour is then passed to applyThemeColors(int), where
     * -1 again means resolve it from the toolbar theme.
     */
    @Override
    protected void applyThemeColors(int headerPrimary, int headerSecondary) {
        if (headerPrimary != -1) {
            headerColor = headerPrimary;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(headerColor);
            }

            ll = (LinearLayout) findViewById(R.id.episode_header);
            if (ll != null) {
                ll.setBackgroundColor(headerColor);
            }
        }
        applyThemeColors(headerSecondary);
    }

    @Override
    protected boolean isHomeActivity() {
        return true;
    }

    @Override
    public String[] getActivityClasses() {
        // Reads the activity class names from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast39496_activity_title);
    }

    /**
     * Ads are shown when the shared static AdGate allows them for the "none" key.
     */
    @Override
    protected boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Runs the base ad loading, then places a banner in the content ad layout; onCreate also calls
     * AdLoader.loadBanner on the same layout directly.
     */
    @Override
    public void loadAds() {
        super.loadAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Finishes the activity before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Executes the audio context-menu commands, whose ids 11 to 19 are those added by
     * onCreateContextMenu: 11 download then play, 12 download, 13 cancel, 14 stream, 15 play in
     * the preferred mode, 16 pause, 17 stop, 18 rewind, 19 delete. Cache commands go straight to
     * the bound cache service when audioCache is set and otherwise fall back to an Intent sent to
     * AudioCacheService with startService; any other id goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                // download file then play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // The PendingIntent, built with a request code from RequestCodes.next, is
                        // handed to the cache service as the autoplay intent for this track and
                        // list position.
                        int id = RequestCodes.next();
                        PendingIntent intent = Podcast39496.buildPlayPendingIntent(this, playlist, trackIndex, track.title, id);
                        if (audioCache != null) {
                            audioCache.startDownloadWithAutoplay(getCurrentUri(), false, true, intent);
                        } else {
                            // use service to start download
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            // While the cache is not bound, the same request goes through the
                            // DOWNLOAD action of AudioCacheService, with the uri, the autoplay
                            // flag and the PendingIntent carried as extras.
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", intent);
                            startService(downloadIntent);
                        }
                        {
                            Analytics.logEvent("Podcast Episode", "Play", "Podcast39496");
                        }
                        return true;
                    }
                }
                // Reached when no playlist is loaded or trackIndex has no item; the command is
                // still reported as handled.
                return true;

            case 12:
                // download (no autoplay) selected
                if (audioCache != null) {
                    audioCache.startDownload(getCurrentUri(), false);
                    return true;
                } else {
                    // use service to start download
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }

            case 13:
                // cancel download
                if (audioCache != null) {
                    // With the cache unbound, cancel does nothing, whereas download and delete
                    // fall back to an Intent for the service.
                    audioCache.cancelDownload(getCurrentUri());
                }
                return true;

            // Stream forces PlayMode.STREAM whatever the preference, while command 15 below uses
            // the playMode read in onStart.
            case 14:
                // stream file
                playTrack(PlayMode.STREAM);
                {
                    Analytics.logEvent("Podcast Episode", "Play", "Podcast39496");
                }
                return true;

            case 15:
                // play
                playTrack(playMode);
                {
                    Analytics.logEvent("Podcast Episode", "Play", "Podcast39496");
                }
                return true;

            // Pause applies only when the service is on this playlist and on the shown track;
            // pausePlayback repeats that test itself.
            case 16:
                // pause
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;

            // Stop is sent whenever the service plays this playlist, even when it is on a
            // different track from the one shown.
            case 17:
                // stop
                if (isPlayingPlaylist()) {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            // Rewind seeks the service to 0 and zeroes the saved progress of the playlist's
            // current item, which may be another track than the one shown; the seek bar and time
            // text are reset only when the shown track is the playing one. isPlayingPlaylist has
            // already ensured audioService is set.
            case 18:
                // rewind
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    // update position in cache item
                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setProgress(currentItem.uri, 0);
                        }
                    }

                    // update view (if visible)
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // Delete removes the downloaded copy through the bound cache, or through the DELETE
            // action of AudioCacheService while it is unbound.
            case 19:
                // delete downloaded file
                if (audioCache != null) {
                    // ask audio cache service to delete
                    audioCache.deleteItem(getCurrentUri());
                } else {
                    // use service to delete
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Prepares the view: inflates the controls stub, wires play, pause and the buttons container
     * to their click listeners and the context menu, looks up prefId, restores trackIndex from a
     * saved state, loads a banner, routes the volume keys to the music stream and applies the
     * default colours. The track itself is shown in onStart, which fetches the playlist from
     * Podcast39496_PlaylistManager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set title bar
        int titleResId = R.string.Podcast39496_activity_title;
        setActivityTitle(titleResId);

        // activate controls view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // set layout then inflate stub
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the id the inflated layout declares for its root instead of giving it a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // Long-pressing play, pause or the buttons container opens the audio context menu
            // built in onCreateContextMenu.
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

        // The lookup runs once per instance; -1 marks it as not done yet.
        if (prefId == -1) {
            prefId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39496");
        }

        // The "Track" key read here is the one written by onSaveInstanceState.
        if (savedInstanceState != null) {
            // activity is re-starting - restore current track index
            trackIndex = savedInstanceState.getInt("Track");

            // if valid show the track
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            // get extras passed with this intent
            Intent intent = getIntent();
            if (intent != null) {
                int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast39496_PlaylistManager.getCurrentPlaylist();
                loadTrack(selectedTrackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // make media volume buttons control media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set default colours
        applyThemeColors(-1);
    }

    /**
     * Builds the audio context menu from the current state. Items are added only when the cache
     * service is bound and a playlist is loaded; otherwise only the header title appears.
     * Downloadable tracks with no local file get download, cancel, stream, pause and stop items as
     * their cache and playback state allow, other tracks get play, pause and stop, and rewind and
     * delete are added in both cases from the seek bar position and the presence of a local file.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        int menuTitleResId = R.string.audio_context_menu_title;
        menu.setHeaderTitle(menuTitleResId);

        // the audio context menu items are shown by long-pressing the audio controls
        if (audioCache != null && playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            // This branch covers downloadable episodes that have no local copy yet.
            if (track != null && track.isDownloadable() && !audioCache.hasLocalFile(getCurrentUri())) {
                // downloadable files that are not available offline

                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    // The download entries are left out while downloads are disabled or while
                    // canDownload reports QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    // offer to cancel download
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // check what the user is currently doing (streaming/downloading/playing/paused)
                boolean canStream = false;
                String uri = getCurrentUri();
                if (audioCache != null) {
                    CacheItem.CacheStatus status = audioCache.getStatus(uri);
                    // Streaming is offered only when the cache reports none of STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED, for example NONE or CANCELLED.
                    if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING &&
                            status != CacheItem.CacheStatus.PAUSED) {
                        canStream = true;
                    }
                }
                if (canStream) {
                    // offer to stream
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // isPlayingCurrent is true only with a bound service, so isPlaying is never called
                // on null here.
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    // offer to pause
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    // offer to stop
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // isPlayingCurrent is false whenever audioService is null, so in this branch the
                // play item is always added and isPlaying is not reached.
                if (audioService == null) {
                    // audio service not bound yet - only offer play
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // audio service is available
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        // attempt to play/resume current episode
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        // offer to pause
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        // offer to stop
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind needs a seek bar past position 0; after resetProgress sets it to 0 the item
            // is not offered.
            if (seekBar != null && seekBar.getProgress() > 0) {
                // offer to rewind to start
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete depends only on a local file existing, whichever branch above ran.
            if (audioCache.hasLocalFile(getCurrentUri())) {
                // offer to delete this file
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an item with no group and default order unless one with the same id already exists, so
     * the checks above cannot produce a duplicate command.
     */
    private static void addMenuItem(ContextMenu menu, int commandId, int stringResourceId) {
        // avoid adding duplicate items
        if (menu.findItem(commandId) == null) {
            menu.add(Menu.NONE, commandId, Menu.NONE, stringResourceId);
        }
    }

    /**
     * Inflates the options menu and keeps the goto, download, cancel and delete items for later
     * visibility updates; the final step is delegated to the base class createOptionsMenu with the
     * same inflater and menu, and its result is returned.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // save goto current item so we can show/hide it
        goToCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share action is shown in the action bar with its icon, or removed from the menu
        // entirely.
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops the blink timer before teardown so its runnable no longer changes the time text.
     */
    @Override
    public void onDestroy() {
        stopBlink();
        super.onDestroy();
    }

    /**
     * Handles a relaunch of the existing instance: setIntent stores the new intent so later
     * getIntent calls, such as the TRACK_INDEX read in onStart, see it; the latest playlist from
     * the manager replaces the held one when present, and a TRACK_INDEX other than -1 is loaded at
     * once. Without that extra, trackIndex keeps its value, now applied to the possibly new
     * playlist.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // save intent so base methods can have access later
            setIntent(intent);

            // if track index specified then a different track from the current list has been selected
            int index = -1;

            // use latest playlist
            Playlist newPlaylist = Podcast39496_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // see if the track index is valid
            index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Handles the options menu. Most cases act and return true at once; share and preferences only
     * build launchIntent and break out of the switch, so the single startActivity call at the end
     * launches them. Unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent launchIntent = null;

        switch (item.getItemId()) {
            case R.id.cancel_download:
                // cancel download
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }
                return true;

            // Jumps to the playlist's current index, the track the player is on; an index of -1
            // means there is none and a toast explains it.
            case R.id.goto_current_track:
                // goto current episode
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        // load current track
                        loadTrack(index);
                        return true;
                    } else {
                        // display error
                        int errorMessageResId = R.string.no_current_track;
                        Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // display error
                    int errorMessageResId = R.string.error_no_playlist;
                    Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                }
                return true;

            // Same rewind as context command 18: the service seeks to 0, the current item's saved
            // progress is zeroed and the bar is reset only when the shown track is the playing
            // one.
            case R.id.rewind:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    // update position in cache item
                    if (audioCache != null && playlist != null) {
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null) {
                            audioCache.setProgress(playingItem.uri, 0);
                        }
                    }

                    // update view
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isPlayingPlaylist()) {
                    Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            // Builds the shared text as title, the present fields among artist, album and date in
            // brackets, then the uri: for example title "Ep 5" with artist "Host" and no album or
            // date gives "Ep 5 (Host) " followed by the uri, and a track with none of the three
            // gives just "Ep 5 " and the uri. The date is reformatted with abbreviated names only
            // when DateParser can read it. The result fills the listening_to string and is sent as
            // plain text with ACTION_SEND.
            case R.id.share:
                // construct clip text
                {
                    String clipText = "";
                    // The activity title is what is shared when no playlist is loaded; with a
                    // playlist it is replaced by clipText below.
                    String title = getTitle().toString();

                    // get playlist and current track
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String trackTitle = track.title;
                            String artist = track.artist;
                            String album = track.album;
                            String pubDate = track.date;

                            // check which fields are present
                            boolean hasArtist = (artist != null && artist.length() > 0);
                            boolean hasAlbum = (album != null && album.length() > 0);
                            boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
                            if (hasArtist || hasAlbum || hasPubDate) {
                                String extraFields;
                                Date date;

                                // opening bracket
                                extraFields = trackTitle + " (";

                                if (hasArtist) {
                                    extraFields += artist;

                                    // album also
                                    if (hasAlbum) {
                                        extraFields += ", " + album;
                                    }

                                    // publish date also
                                    if (hasPubDate) {
                                        date = DateParser.parse(pubDate);
                                        if (date != null) {
                                            extraFields += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if (hasAlbum) {
                                    extraFields += album;

                                    // publish date also
                                    if (hasPubDate) {
                                        date = DateParser.parse(pubDate);
                                        if (date != null) {
                                            extraFields += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if (hasPubDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        extraFields += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }

                                // closing bracket
                                extraFields += ")";

                                trackTitle = extraFields;
                            }

                            clipText = trackTitle;
                            clipText += " ";
                            clipText += track.uri;
                        }
                        title = clipText;
                    }
                    launchIntent = new Intent(Intent.ACTION_SEND);
                    launchIntent.setType("text/plain");
                    launchIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                }
                break;

            case R.id.download:
                // download (no auto-play)
                if (audioCache != null) {
                    audioCache.startDownload(getCurrentUri(), false);
                } else {
                    // use service to start download
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case R.id.delete:
                // delete downloaded file
                if (audioCache != null) {
                    // ask audio cache service to delete
                    audioCache.deleteItem(getCurrentUri());
                } else {
                    // use service to delete
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;

            case R.id.preferences:
                // launch preferences activity
                launchIntent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        // Only share and preferences reach this point, each having set launchIntent.
        startActivity(launchIntent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs before the menu is shown and after each supportInvalidateOptionsMenu. Goto is visible
     * only when this playlist is the service's, its current index is set and differs from
     * trackIndex: with current index 3 and track 1 on screen it shows, with track 3 on screen it
     * hides. Download items follow the same rules as updateMenuItems, except that here they also
     * depend on downloadsEnabled and cancel appears for QUEUED as well as DOWNLOADING.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto current item is shown only when the playlist we loaded
        // is the current audio service playlist and their current track indexes differ
        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                goToCurrentItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                goToCurrentItem.setVisible(false);
            }
        }

        // disabling downloads hides the download menu items
        if (downloadsEnabled && audioCache != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // An item counts as downloadable only while it allows download and has no local file;
            // the delete item uses the opposite file test.
            boolean isDownloadable = (item != null && item.isDownloadable() && !audioCache.hasLocalFile(currentUri));

            // only show download item if also able to download
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(currentUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCache.hasLocalFile(getCurrentUri()));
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

    /**
     * Stores trackIndex under "Track", the key onCreate restores; -1 is stored when no track is
     * loaded.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // save base state first
        super.onSaveInstanceState(bundle);

        // save current track index
        bundle.putInt("Track", trackIndex);
    }

    /**
     * Brings the screen up to date each time it becomes visible: takes the playlist from the
     * manager if none is held, shows trackIndex or the intent's TRACK_INDEX, reads the play mode,
     * binds the audio service, starts and binds the cache service, registers the receivers and
     * sets up the seek bar. Binding completes later, so audioService and audioCache may still be
     * null during this call; the connection callbacks redo the seek bar, status and progress work
     * once they arrive.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast39496_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index = -1;
            // A restored or already shown track takes precedence over the launch intent's index.
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            } else {
                // get extras passed with this intent
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Read on every start so a change made in PodcastPreferences applies when the user comes
        // back.
        playMode = PodcastPreferences.getPlayMode(this);

        // bind to audio service (if not already bound)
        if (!serviceBound && !audioBindRequested) {
            // prevent more than one concurrent bind request
            audioBindRequested = true;

            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is the tag this screen gives its playback throughout; the state
            // receiver ignores STATE_CHANGED broadcasts carrying any other type.
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // start/bind to download service (if it's not already started)
        if (!cacheBound && !cacheBindRequested) {
            // prevent more than one concurrent bind request
            cacheBindRequested = true;
            Intent downloadServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the service as well as binding keeps it running after onStop unbinds, so a
            // download can go on; BIND_IMPORTANT raises the bound service's priority.
            startService(downloadServiceIntent);
            bindService(downloadServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCache != null) {
            // select cache for use
            audioCache.selectCache("audio_cache.dat");
            // When the connection is still held, the shared audio_cache.dat is selected and this
            // podcast's own cache file merged into it, the same two calls in the same order as
            // cacheConnection makes.
            audioCache.loadAndMerge("Podcast39496_cache.dat");
        }

        // register to receive notifications from player
        if (audioReceiver == null) {
            // The receivers are created and registered only when none is held; onStop unregisters
            // and nulls them, so each start registers one of each.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Podcast39496_Episode.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // register to receive notifications from the file downloader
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

        // register to receive notifications from the download service
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");    // file already exists notification
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Runs even before the audio service connects; then setupSeekBar only finds the bar, and
        // onServiceConnected calls it again with the service available.
        setupSeekBar();
    }

    /**
     * Undoes onStart: saves the cache state while audioCache is still set, since it is nulled
     * below, unbinds both services and clears their flags so the next onStart binds again,
     * unregisters the three receivers and drops the held status text and seek bar views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save cache state
        AudioCacheService.requestSaveCache(this, audioCache);

        // unbind audio service
        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        // unbind from download service
        if (cacheBound) {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }

        // unsubscribe from notifications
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

        statusText = null;
        // With seekBar null, a pending progressUpdater run stops rescheduling itself, and
        // getSeekBar finds the view again on next use.
        seekBar = null;
    }

    // notification receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles player broadcasts for playback state, position, track change and errors; the
         * now-playing text change needs no action here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // split on action
            String action = intent.getAction();
            // STATE_CHANGED refreshes the controls only when the player type is 2, the playlist's
            // current index is the shown track and the broadcast's item matches the playlist's
            // current item; in every other case the bar is reset, the play button shown and the
            // blink started, as the episode on screen is not the one playing.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                // audio state changed
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // only update controls for the episode currently playing
                if (playerType == 2 && playlist != null &&
                        currentItem != null && (playlist.getCurrentIndex() == trackIndex) &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf throws IllegalArgumentException for a name that is no PlaybackState
                    // constant and NullPointerException when the STATE extra is missing.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    handlePlaybackState(playbackState);

                    // Refreshing goto on Playing keeps the menu in step with track changes made by
                    // the service.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoButton();
                    }
                } else {
                    resetProgress();

                    setPlayPauseVisibility(false);
                    startBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // audio position changed
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                // check notification applies to this track
                if (isCurrentItem(uri)) {
                    // update progress bar position
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    // The position, 0 when the extra is missing, goes to the seek bar and time
                    // text and is also stored in the cache, so the same point is restored the next
                    // time this track is shown.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String timeString = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(timeString);
                    }

                    // update position for file
                    if (audioCache != null) {
                        audioCache.setProgress(uri, seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text changed - nothing to do
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // show the new track
                int newIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the player to its new track only while it plays this playlist, so
                // viewing an episode of another list is not disturbed.
                if (isPlayingPlaylist() && newIndex != trackIndex) {
                    loadTrack(newIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // display error
                if (audioService != null) {
                    // Shows the generic error status, but only while the audio service is bound.
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    // notification receivers
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Reports download progress, cancellation and errors for the shown episode only;
         * broadcasts for other uris are ignored. Each handled case ends with updateMenuItems so
         * download, cancel and delete follow the new state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // split on action
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // update current file's download progress
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // A total of 0 or less means the size is unknown; then only the bytes received
                    // so far are shown and the progress bar is left as it is.
                    if (totalBytes > 0) {
                        String message = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(message);

                        // Both byte counts pass through TimeFormatter.toProgressUnits before
                        // reaching the bar, which setDownloadProgress hides once progress reaches
                        // the total.
                        setDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        // total bytes not known - just show bytes so far
                        String message = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(message);
                    }

                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // download cancelled
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();

                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                // display error
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is shown inside error_message;
                    // otherwise the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // show specific message
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        // show generic error status
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles the cache service broadcasts for the shown episode: status changes, finished or
     * already cached downloads, deletion, cancellation and errors. The status broadcast carries
     * its uri in the FILE extra, the others in FROM_URI, and each is compared with getCurrentUri
     * before anything changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // split on action
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // check the caches we're interested in
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this screen selects and merges matter here.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39496_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // status changed
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusString != null) {
                        // valueOf throws IllegalArgumentException if the STATUS extra names no
                        // CacheStatus constant.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);

                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // downloading started
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // clear download progress and update status text
                    hideDownloadProgress();
                    updateMenuItems();
                    // After the views are updated, the item is marked DOWNLOADED in the cache;
                    // setCacheStatus also saves the live position when the shown track is the one
                    // playing.
                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    // download complete - change status to DOWNLOADED
                    setCacheStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // file deleted
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The deleted message stays for 4500 ms, then the delayed runnable replaces it
                    // with the best status available: PLAYING or PAUSED from the audio service,
                    // otherwise the cache status, and finally refreshes the menu items.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // clear deleted status after delay
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // show playing/paused/cache status (pick the best info we have)
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else {
                                        if (audioCache != null) {
                                            CacheItem.CacheStatus cacheStatus = audioCache.getStatus(getCurrentUri());
                                            updateStatusText(cacheStatus);
                                        }
                                    }
                                } else {
                                    if (audioCache != null) {
                                        CacheItem.CacheStatus cacheStatus = audioCache.getStatus(getCurrentUri());
                                        updateStatusText(cacheStatus);
                                    }
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, while the status line changes only after the
                    // delay.
                    Toast.makeText(Podcast39496_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // download cancelled
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // display error
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // show specific message
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        // show generic error status
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            }
        }
    }

    // handlers
    final class PlayClickListener implements View.OnClickListener {
        /**
         * Plays the shown track in the preferred mode and logs a Play event, the same work as
         * context command 15.
         */
        @Override
        public void onClick(View v) {
            // play
            playTrack(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast39496");
        }
    }

    /**
     * Pauses only when the service plays the shown track, as checked inside pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // pause
            pausePlayback();
        }
    }

    /**
     * False without a bound cache or while the item is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
     * any other status, such as NONE, CANCELLED or ERROR, allows a new download.
     */
    private boolean canDownload(String uri) {
        if (audioCache == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCache.getStatus(uri);
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING ||
                status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING) {
            return false;
        }

        // not queued, downloading, downloaded or playing
        return true;
    }

    /**
     * True only for QUEUED or DOWNLOADING, the states in which cancel is offered; false while the
     * cache is unbound.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCache == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCache.getStatus(uri);
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
        {
            // queued or downloading
            return true;
        }

        return false;
    }

    /**
     * Narrower than isQueuedOrDownloading: a queued item gives false; used by updateMenuItems for
     * the cancel item.
     */
    private boolean isDownloading(String uri) {
        if (audioCache == null) {
            return false;
        }

        return (audioCache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Returns NONE while the cache is unbound, so callers can compare the result without a null
     * check.
     */
    private CacheItem.CacheStatus getCacheStatus(String uri) {
        if (audioCache != null) {
            return audioCache.getStatus(uri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Shows the track at index and makes it the one every other method refers to; an index with no
     * item in the playlist changes nothing. It fills the title, the x-of-y line, date, description
     * and artist rows, then refreshes status, download bar, duration and saved progress, updates
     * goto and menu items, matches the play/pause controls to the service and logs a Show Track
     * event.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                // save track being viewed
                trackIndex = index;

                String title = track.title;
                String description = track.description;
                String date = "";
                if (track.date != null && track.date.length() > 0) {
                    Date parsedDate = DateParser.parse(track.date);
                    Date nowDate = new Date();
                    if (parsedDate != null) {
                        // Dates are shown relative to now with minute resolution and abbreviated
                        // wording; a date DateParser cannot read is shown as its raw string.
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = track.date;
                    }
                }
                String artist = "";

                // title
                TextView tv = (TextView) findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(title);
                }

                // update track number out of list size
                tv = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // trackIndex counts from 0, so index 1 in a playlist of 8 is formatted with
                    // the arguments 2 and 8.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (tv != null) {
                        tv.setText(trackText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // show date if available
                tv = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (tv != null) {
                        tv.setText(date);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // show description text
                tv = (TextView) findViewById(R.id.description_text);
                if (tv != null) {
                    // A null description shows the no_description string instead.
                    tv.setText(description != null ? description : getString(R.string.no_description));
                }

                // show artist field if available
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                tv = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(artist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    // don't show anything about artists
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // update audio controls

                // update status text
                refreshStatus(track.uri);

                // hide download bar unless downloading
                if (getCacheStatus(track.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    // A running download keeps its bar visible; every other status hides it.
                    hideDownloadProgress();
                }

                // update duration
                if (track.duration > 0) {
                    // track.duration is formatted with formatSeconds and multiplied by 1000 for
                    // the bar maximum, so a duration of 90 sets the maximum to 90000; a duration
                    // of 0 leaves both as they were.
                    String timeString = TimeFormatter.formatSeconds(track.duration);
                    setTotalTimeText(timeString);

                    if (getSeekBar() != null) {
                        seekBar.setMax(track.duration * 1000);
                    }
                }

                // restore saved progress
                refreshProgress(track.uri);

                updateGotoButton();
                // Status and progress come from the cache first; syncPlayerState then overrides
                // the controls and status when the service is bound.
                updateMenuItems();

                // update player state in case the service is already playing this playlist
                syncPlayerState();

                // track event
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, prefId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Needs both references, so it is false before the service connects or while no playlist is
     * held.
     */
    private boolean isPlayingPlaylist() {
        // true when the audio service uses this activity's playlist
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isPlayingCurrent() {
        // same playlist and same track as the audio service
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex));
    }

    private boolean isCurrentItem(String uri) {
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
    }

    /**
     * Compares the playlist's own current index with the shown track, without consulting the
     * service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Returns an empty string, not null, when no playlist or item is available, so callers can
     * pass it on directly; isCurrentItem never matches an empty uri.
     */
    private String getCurrentUri() {
        // get uri of current item
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    /**
     * Starts the shown track; without a playlist or a valid trackIndex it does nothing. Otherwise
     * it hands the playlist to the service with autoplay, then chooses: local files and assets
     * play directly; remote files that are not live streams play their downloaded copy if one
     * exists, are streamed in STREAM mode, or else are downloaded with autoplay when canDownload
     * allows and external storage is available. Each playing path starts from the seek bar
     * position and saves that start in the cache.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // tell service which playlist to use and that it should playback immediately
        if (audioService != null) {
            // When the service is not bound yet these settings are skipped and the PLAY intent
            // alone starts playback.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem track = playlist.getItem(trackIndex);
        if (track != null) {
            if (track.isLocalFile() || track.isAsset()) {
                // play local file
                Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                // start from last position
                int seekToMillis = getSeekPosition();
                // getSeekPosition reads the seek bar, so playback resumes where the bar stands,
                // for example 65000 if it was left there, and at 0 when there is no bar.
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekToMillis);

                // save the start position in the cache
                if (audioCache != null) {
                    audioCache.setProgress(track.uri, seekToMillis);
                }

                // The status line shows PLAYING before the service has reported anything.
                updateStatusText(CacheItem.CacheStatus.PLAYING);
                startAudioService(playIntent);
            } else if (!track.isLiveStream() && track.isRemote()) {
                if (audioCache != null) {
                    if (audioCache.hasLocalFile(track.uri)) {
                        // file already downloaded - play the local copy
                        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                        int seekToMillis = getSeekPosition();
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekToMillis);

                        // save the start position in the cache
                        audioCache.setProgress(track.uri, seekToMillis);

                        // The status shows STREAMING only if the service is already on this uri
                        // and streaming it; otherwise PLAYING.
                        updateStatusText((audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                        startAudioService(playIntent);
                        return;
                    }

                    if (playMode == PlayMode.STREAM) {
                        // stream the remote file
                        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                        int seekToMillis = getSeekPosition();
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekToMillis);

                        // save the start position in the cache
                        audioCache.setProgress(track.uri, seekToMillis);

                        // The status shows PLAYING only if the service is already on this uri from
                        // a local file; otherwise STREAMING.
                        updateStatusText((audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                        startAudioService(playIntent);
                        return;
                    }

                    if (canDownload(track.uri)) {
                        // start download now and play when download complete
                        String uri = track.uri;
                        if (uri != null && uri.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                // The current bar position is stored first, so playback begins
                                // there once the download completes.
                                audioCache.setProgress(track.uri, getSeekPosition());

                                // A false result from startDownload is reported with an error
                                // toast.
                                if (!audioCache.startDownload(uri, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // audio cache not available
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Pauses only when the service is on this playlist and on the shown track, the same test as
     * isPlayingCurrent. The cache status becomes PAUSED before the PAUSE intent is sent, so the
     * cache reflects the pause before the service reports its new state.
     */
    private void pausePlayback() {
        // only attempt to pause the current service for this playlist
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex)) {
            if (audioCache != null) {
                audioCache.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }

            Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Returns the seek bar's progress, or 0 when the bar cannot be found; playTrack uses it as the
     * start position.
     */
    private int getSeekPosition() {
        // default to zero position
        int progress = 0;
        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    /**
     * The download bar is looked up on first use and hidden when present.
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
     * Keeps the goto item in step outside onPrepareOptionsMenu: visible when the service plays
     * this playlist, a track is shown and the playlist's current index differs from it. The menu
     * is invalidated only when visibility actually changes, since invalidation runs
     * onPrepareOptionsMenu again.
     */
    private void updateGotoButton() {
        // update goto button (toggle visibility)
        if (goToCurrentItem != null) {
            // show if service is playing another track of this playlist
            boolean showGoto = ((goToCurrentItem.isVisible()));
            boolean visible = (audioService != null && (trackIndex != -1) && isPlayingPlaylist() && !isCurrentTrack());
            if (showGoto != visible) {
                goToCurrentItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache and the shown item, and
     * hides all three while the cache is unbound or no playlist is held. forceRedraw records
     * whether any item changed so the menu is invalidated once, and only then.
     */
    private void updateMenuItems() {
        boolean forceRedraw = false;

        if (audioCache != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null && item.isDownloadable() && !audioCache.hasLocalFile(currentUri));

            // only show download item if also able to download
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean needsVisible = (isDownloadable && canDownload(currentUri));
                if (visible != needsVisible) {
                    downloadItem.setVisible(needsVisible);
                    forceRedraw = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean needsVisible = (isDownloadable && isDownloading(currentUri));
                if (visible != needsVisible) {
                    cancelDownloadItem.setVisible(needsVisible);
                    forceRedraw = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean needsVisible = (item != null && item.isDownloadable() && audioCache.hasLocalFile(getCurrentUri()));
                if (visible != needsVisible) {
                    deleteItem.setVisible(needsVisible);
                    forceRedraw = true;
                }
            }
        } else {
            // hide download items while the cache service is unbound
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                forceRedraw = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                forceRedraw = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                forceRedraw = true;
            }
        }

        // update menu if items changed visibility
        if (forceRedraw) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sets the controls from the service's own state rather than a broadcast, as loadTrack needs:
     * Playing sets up the seek bar, blinks and shows the cache status or PLAYING; Paused stops the
     * blink and shows PAUSED; Stopped resets progress and shows the cache status or STOPPED;
     * Preparing shows buffering for a downloadable item with no local copy.
     */
    private void syncPlayerState() {
        if (audioService != null) {
            setPlayPauseVisibility(audioService.isPlaying());

            AudioService.PlaybackState currentState = audioService.getState();
            if (currentState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startBlink();

                // status
                updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
            } else if (currentState == AudioService.PlaybackState.Paused) {
                stopBlink();

                // status
                updateStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (currentState == AudioService.PlaybackState.Stopped) {
                // player stopped
                resetProgress();

                startBlink();

                // status
                updateStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
            } else if (currentState == AudioService.PlaybackState.Preparing) {
                // player preparing
                startBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && (audioCache != null ? !audioCache.hasLocalFile(item.uri) : true)) {
                        // show buffering status
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Shows pause while playing and play otherwise, and points the buttons container at the
     * opposite action, so a click on it pauses while playing and plays when not. Each view is
     * looked up on first use.
     */
    private void setPlayPauseVisibility(boolean playing) {
        if (playButton == null) {
            // find play control
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            // find pause control
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            // find buttons container
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // clicks on the container toggle play/pause
            buttonsView.setOnClickListener((playing) ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(((playing) ? View.GONE : View.VISIBLE));
        }

        if (pauseButton != null) {
            pauseButton.setVisibility((!playing) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Sends the play intent, then binds if not bound yet, setting audioBindRequested so onStart
     * does not bind a second time; when already bound the seek bar is set up now, since no
     * connection callback will follow.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            audioBindRequested = true;      // lock to prevent conflicting bind requests
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Zeroes the seek bar and sets the elapsed time to 0:00, looking the bar up if needed.
     */
    private void resetProgress() {
        // reset progress bar
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up again and, once the service is bound, fills it either from the player
     * or from the cache. When the service is prepared and on the shown track, the bar takes its
     * duration and position and, if it is playing, a progressUpdater run is scheduled in 1000 ms;
     * otherwise the cache's saved progress is shown. A new change listener replaces the previous
     * one, and the play/pause buttons are set from the service.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // the service is playing this track
            boolean serviceLeading = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

            // get current item
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }

            if (audioService.isPrepared() && serviceLeading) {
                seekBar.setMax(audioService.getDuration());

                // get actual position
                int position = audioService.getPosition();
                String timeText = "0:00";
                // A position of 0 or less shows 0:00 and puts the bar at 0.
                if (position > 0) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }

                setCurrentTimeText(timeText);

                int duration = audioService.getDuration();
                timeText = "0:00";
                if (duration > 0) {
                    timeText = TimeFormatter.format(duration);
                }
                setTotalTimeText(timeText);

                // start updating progress
                if (audioService.isPlaying()) {
                    // Posting on the seek bar ties the updates to that view; progressUpdater then
                    // reposts itself while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // audio player isn't prepared - retrieve last saved time for this item
                if (audioCache != null && item != null) {
                    int progress = audioCache.getProgress(item.uri);
                    String timeText = "0:00";
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(timeText);
                } else {
                    // no progress available for this resource
                    seekBar.setProgress(0);
                }
            }

            // setup change listener (replaces current one if one is set)
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // nothing
                }

                // Reacts only to user drags: seeks the player when it is on the shown track,
                // updates the time text, and stores the position in the cache so it is kept even
                // when nothing plays. setProgress calls from code pass fromUser false and are
                // ignored.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean serviceLeading = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

                        if (serviceLeading) {
                            // seek player
                            audioService.seekTo(progress);
                        }

                        // update progress display now
                        setCurrentTimeText(TimeFormatter.format(progress));

                        // update progress position for current audio item even if not playing
                        if (audioCache != null) {
                            String uri = getCurrentUri();
                            audioCache.setProgress(uri, progress);
                        }
                    }
                }
            });

            // Pause is shown only when the service is playing and on the shown track.
            setPlayPauseVisibility(audioService.isPlaying() && serviceLeading);
        }
    }

    /**
     * Applies a state received by broadcast: Playing sets up the seek bar, blinks and shows the
     * cache status or PLAYING; Paused stops the blink; Stopped resets progress and shows the cache
     * status or STOPPED; Preparing shows buffering only for a downloadable item without a local
     * copy, or any downloadable item while the cache is unbound.
     */
    private void handlePlaybackState(AudioService.PlaybackState currentState) {
        setPlayPauseVisibility(currentState == AudioService.PlaybackState.Playing);
        if (currentState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startBlink();

            // status
            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
            status = resolveCacheStatus(getCurrentUri(), status);
            updateStatusText(status);
        } else if (currentState == AudioService.PlaybackState.Paused) {
            stopBlink();

            // status
            updateStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (currentState == AudioService.PlaybackState.Stopped) {
            // player stopped
            resetProgress();

            startBlink();

            // status
            CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;
            status = resolveCacheStatus(getCurrentUri(), status);
            updateStatusText(status);
        } else if (currentState == AudioService.PlaybackState.Preparing) {
            // player preparing
            startBlink();

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable()) {
                    if (audioCache != null ? !audioCache.hasLocalFile(item.uri) : true) {
                        // show buffering status
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Prefers a known cache status over the default: a DOWNLOADED item shows DOWNLOADED while
     * playing, while NONE or an unbound cache yields the default, for example PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus defaultStatus) {
        // prefer the cached status when one is known
        CacheItem.CacheStatus status;
        if (audioCache != null) {
            status = audioCache.getStatus(uri);
        } else {
            status = CacheItem.CacheStatus.NONE;
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return defaultStatus;
    }

    /**
     * Looks the total time view up on first use and sets its text when present.
     */
    private void setTotalTimeText(String timeText) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(timeText);
        }
    }

    /**
     * Stops the blink timer if one exists; the time text keeps whatever visibility the last tick
     * gave it.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Starts blinking only once timeCurrent has been found, and makes the text visible as the
     * blink begins.
     */
    private void startBlink() {
        if (blinker != null && timeCurrent != null) {
            blinker.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the status's label, except STOPPED and READY, which clear the line.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        // find status text line
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
                String displayText = status.getLabel(this);
                statusText.setText(displayText);
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Writes free text to the status line, used for progress, buffering, deletion and error
     * messages.
     */
    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeText);
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Sets the maximum before the progress, then hides the bar once progress reaches the total:
     * 500 of 1000 shows it, 1000 of 1000 hides it.
     */
    private void setDownloadProgress(int progress, int totalProgress) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setMax(totalProgress);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility((progress < totalProgress) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Restores the saved position for uri; a value of 0 or a missing bar resets to 0:00. Nothing
     * changes while the cache is unbound.
     */
    private void refreshProgress(String uri) {
        if (audioCache != null) {
            int progress = audioCache.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Shows the cache's status for uri, and does nothing while the cache is unbound.
     */
    private void refreshStatus(String uri){
        if (audioCache != null) {
            CacheItem.CacheStatus status = audioCache.getStatus(uri);
            updateStatusText(status);
        }
    }

    /**
     * progress stays -1 unless the service plays the shown track: then the live position is saved
     * together with the status, otherwise only the status changes and the saved progress is kept.
     */
    private void setCacheStatus(String uri, CacheItem.CacheStatus status) {
        // save position with status if the service position is available
        if (uri != null && audioCache != null) {
            if (playlist != null) {
                int progress = -1;

                if (playlist != null) {
                    if (isPlayingCurrent()) {
                        progress = audioService.getPosition();
                    }
                }

                // update progress
                if (progress != -1) {
                    audioCache.setProgressWithStatus(uri, progress, status);
                } else {
                    // status update leaving cached progress intact
                    audioCache.setStatus(uri, status);
                }
            }
        }
    }

    // periodic seek bar update while playing
    private Runnable progressUpdater = new Runnable() {
        // Runs once a second while playing: copies the service position to the bar and time text
        // when the service is on the shown track, and reposts itself only while playing, so a
        // pause or stop, onStop clearing seekBar, or losing the service ends the loop.
        @Override
        public void run() {
            // see that seek bar is still available
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean serviceLeading = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

                // update seek bar progress from service if it is playing this track
                if (serviceLeading) {
                    int position = audioService.getPosition();

                    if (position > 0) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // repeat update if still playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // toggles visibility of the current time text
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it: starting from false the text is
        // hidden, the next tick shows it, and so on.
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Receives the audio service once bindService completes and drops it on disconnect.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the service from the binder's serviceRef; a null reference returns early and
        // leaves serviceBound false. It then reconciles playlists: an empty service list receives
        // this screen's list, a matching list replaces the local one with the service's instance,
        // and a different idle list is replaced while a busy one is left playing. With no local
        // playlist, the service's list is adopted when it is tagged player type 2 and belongs to
        // this class, and its current track is loaded.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder binderBridge = (ServiceBinder) binder;
            audioService = (AudioService) binderBridge.serviceRef.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            // set player seek bar / options
            setupSeekBar();

            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // service playlist empty - use local list
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // same list - use the service's instance
                    playlist = serviceList;
                } else {
                    if (serviceList.playbackState != AudioService.PlaybackState.Preparing && serviceList.playbackState != AudioService.PlaybackState.Playing &&
                            serviceList.playbackState != AudioService.PlaybackState.Paused) {
                        // service list is idle - use local list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Invalidated so onPrepareOptionsMenu can set goto now that the service is known.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the shown track is the playlist's current one and the service is paused
                    // on that same item, the blink is stopped.
                    boolean serviceLeading = (playlist.getCurrentIndex() == trackIndex);
                    if (serviceLeading && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null && current.isSameAs(audioService.getCurrentItem())) {
                            // our playlist is playing with current item paused
                            stopBlink();
                        }
                    }
                }
            } else {
                // no playlist yet - adopt the service playlist if it belongs to this activity
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = Podcast39496_Episode.this.getClass().getName();
                    // Adoption requires the list's activityClassName to equal this class name, or
                    // this class name to contain the list's ownerName.
                    if (className.equals(serviceList.activityClassName) || className.contains(serviceList.ownerName)) {
                        playlist = serviceList;

                        // load current track
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Selects the shared audio_cache.dat and merges this podcast's own file, then refreshes
        // the shown track's status and the menu items; saved progress is restored only when the
        // audio service is not on this track, so a live position shown on the bar is not
        // overwritten.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder binderBridge = (ServiceBinder) binder;
            audioCache = (AudioCacheService) binderBridge.serviceRef.get();

            cacheBound = true;

            // select cache for use
            if (audioCache != null) {
                audioCache.selectCache("audio_cache.dat");
                audioCache.loadAndMerge("Podcast39496_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // update status
                        refreshStatus(item.uri);

                        // restore progress unless the audio service is playing this track
                        boolean serviceLeading = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                        if (!serviceLeading) {
                            refreshProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With audioCache null, the next updateMenuItems hides the download, cancel and delete
            // items.
            cacheBound = false;
            audioCache = null;
        }
    };
}
