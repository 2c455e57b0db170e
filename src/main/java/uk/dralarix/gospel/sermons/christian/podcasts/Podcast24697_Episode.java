/*
 * An Android screen that shows one podcast episode from a shared playlist and lets the user play,
 * pause, stop, rewind, seek, stream, download, cancel, delete and share it. In onStart it binds to
 * a player service and a download-cache service and registers three local broadcast receivers;
 * onStop undoes all of these. The service fields stay null until the connection callbacks run, so
 * nearly every method checks them before use. Requests reach the services either as direct calls
 * on a bound service or as action intents passed to startService. Broadcasts that match the
 * displayed track's URI or index drive the status text, seek bar, play/pause buttons and menu
 * visibility, while the fields playlist and trackIndex together choose which episode is shown.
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

// This is the Activity used to display and play the individual episodes

@SuppressWarnings("deprecation")
public class Podcast24697_Episode extends AndromoActivity {

    // Whether the download entries are offered
    private static boolean downloadsEnabled = true;

    /**
     * Shared by every instance of this screen; shouldShowAds asks it whether ads may be shown for
     * this activity.
     */
    private static AndromoActivity.AdGate adChecker = new AndromoActivity.AdGate();
    /**
     * Intent extra naming the playlist index to display. onCreate, onNewIntent and onStart read
     * it, and -1 means the intent named no track.
     */
    private final static String EXTRA_TRACK_INDEX = "TRACK_INDEX";
    /**
     * Bundle key under which onSaveInstanceState keeps trackIndex, so a recreated screen can show
     * the same episode again.
     */
    private final static String STATE_TRACK_INDEX = "Track";

    /**
     * Index of this podcast among the app's activities. It is resolved once in onCreate and used
     * only to label the Show Track analytics event; -1 means not yet resolved.
     */
    int podcastId = -1;
    /**
     * Playlist position of the displayed episode, -1 until showTrack accepts an index that has an
     * item. Every URI lookup goes through it, so getCurrentUri returns an empty string while it is
     * -1.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share entry instead of pinning it to the action
     * bar.
     */
    private boolean shareEnabled = true;

    /**
     * playerBound becomes true only in the connection callback, while playerBindRequested is set
     * as soon as bindService is called. Together they stop onStart from binding a second time
     * while a connection is still pending; onStop clears both.
     */
    private boolean playerBound;
    private boolean playerBindRequested;
    /**
     * Null until the player connection delivers the service, and null again after an unbind or
     * disconnect, so every use is guarded.
     */
    private AudioService audioService;
    /**
     * Kept so onStop can unregister the same instance it registered; null means no receiver is
     * registered at present.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;
    /**
     * The same requested/bound pairing as the player flags, here for the cache service connection.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Flipped on each blink tick so the current time view alternates between visible and invisible
     * while playback is paused.
     */
    private boolean titleBlinkVisible;
    /**
     * Background for the header and controls, set when applyThemeColors receives a color other
     * than -1.
     */
    private int headerColor;
    /**
     * Default value until onStart replaces it with the user's preference. playEpisode uses it to
     * choose between streaming and downloading a remote item that is not cached.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private Playlist playlist;
    /**
     * Created on the thread that builds the activity, so the delayed runnable posted by the cache
     * receiver runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Tint for the play and pause icons and for the time, status, track and date text. applyColors
     * replaces it with either a theme color or the color it is given.
     */
    private int accentColor = 0xDFFFFFFF;
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    @Override
    protected final void applyThemeColors(int backgroundColor, int titleColor) {
        // A background of -1 leaves both header layouts untouched. Any other value is stored in
        // headerColor and painted on each layout the page contains.
        if (backgroundColor != -1) {
            headerColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(headerColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(headerColor);
            }
        }

        // A titleColor of -1 makes applyColors fall back to the toolbar theme's text color.
        applyColors(titleColor);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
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
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24697_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        // After the base class has loaded its ads, a banner is added into the content ad
        // container.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 are the context menu entries added in onCreateContextMenu. Cases that
        // return true log nothing. Cases that break (download-and-play with an item, stream, and
        // play) fall through to the Play analytics event after the switch.
        Intent data;
        switch (item.getItemId()) {
            case 11:
                // Download with an autoplay intent so the episode plays once downloaded
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // PendingIntents whose intents differ only in extras are treated as the
                        // same when their request codes match. Each download therefore takes a new
                        // code, so it keeps its own play intent.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent playIntent = Podcast24697.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        // With the cache service bound, the download starts directly. Otherwise
                        // the same URI, autoplay flag and play intent travel as extras on a
                        // DOWNLOAD action that starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, playIntent);
                        } else {
                            final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        // This is a break and not a return, so the Play event is logged below.
                        // Without a playlist or an item the case returns true and logs nothing.
                        break;
                    }
                }
            return true;

            case 12:
                // A plain download uses the same bound-or-intent choice as above, with autoplay
                // false so the file is only cached.
                if (audioCacheService != null) {
                    // Set autoplay to false
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    data = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    data.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    data.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(data);
                }
            return true;

            case 13:
                // Cancelling needs the bound service; while it is unbound this entry does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
            return true;

            case 14:
                // Forces streaming whatever the saved play mode is, while menu id 15 follows the
                // preference.
                playEpisode(PlayMode.STREAM);
            break;

            case 15:
                playEpisode(playMode);
            break;

            case 16:
                // Pauses only when the player is on this very episode, not merely on this
                // playlist.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
            return true;

            case 17:
                // Stops whichever track of this playlist the player holds, sent as a STOP action
                // intent.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            return true;

            case 18:
                // Rewind acts on the player's current item in this playlist, which may differ from
                // the displayed episode. That item's saved cache progress is zeroed, but the
                // on-screen bar and time are reset only when the displayed episode is the one
                // playing.
                if (isPlayingThisPlaylist()) {
                    // Tell the service to rewind the currently playing audio
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            return true;

            case 19:
                if (audioCacheService != null) {
                    // Delete uses the bound service when present, otherwise a DELETE action intent
                    // that carries the episode URI.
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    data = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    data.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(data);
                }
            return true;

            default:
            return super.onContextItemSelected(item);
        }

        // Reached only from the cases that break out of the switch.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24697");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for registering the receivers in onStart and unregistering them in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24697_activity_title);

        // The stub is replaced by the episode controls layout before any control is looked up.
        // That is what lets the findViewById calls below find the play and pause buttons.
        final ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.episode_controls);
            // No id for the view after inflation
            music_controls.setInflatedId(-1);
            final View inflated = music_controls.inflate();
            if (inflated == null) {
                music_controls.setVisibility(View.GONE);
            }
        }

        // The play button, the pause button and the row that holds them each get a click listener
        // or a context menu. A long press on any of them opens the menu built in
        // onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playListener);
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

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24697");
        }

        // onStart displays the trackIndex restored here, because it loads the playlist before
        // calling showTrack. The showTrack call here runs only if a playlist is already held.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt(STATE_TRACK_INDEX);
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Get the playlist from the playlist manager
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                // This local shadows the field, and showTrack stores it only when the playlist has
                // an item at that index.
                final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                playlist = Podcast24697_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
        // While this screen is in front, the hardware volume keys adjust the music stream even
        // before playback starts.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyColors use the toolbar theme's text color for the controls.
        applyColors(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Entries are offered only while both the cache service and a playlist are present, so the
        // menu has just its header title until the cache connection completes.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Download menu entries are dependant on playlist being set
            if (audioCacheService != null && playlist != null) {
                // Entries follow the cache status of the displayed episode. A remote item with no
                // cached copy gets download, cancel, stream, pause and stop entries. Anything else
                // (a local file, an asset, or an item already cached) gets play, pause and stop.
                // Rewind and delete are considered in both cases.
                final AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
                    // Both download entries need downloads enabled and a status that canDownload
                    // accepts. A NONE status passes, while QUEUED or DOWNLOADING hides them and
                    // brings up cancel instead.
                    if (downloadsEnabled && canDownload(getCurrentUri())) {
                        addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered only when the item is not already streaming, downloading,
                    // downloaded, playing or paused. A NONE status, for example, adds it.
                    final CacheItem.CacheStatus cacheStatus = getCacheStatus(getCurrentUri());
                    if (cacheStatus == CacheItem.CacheStatus.STREAMING
                        || cacheStatus == CacheItem.CacheStatus.DOWNLOADING
                        || cacheStatus == CacheItem.CacheStatus.DOWNLOADED
                        || cacheStatus == CacheItem.CacheStatus.PLAYING
                        || cacheStatus == CacheItem.CacheStatus.PAUSED) {
                        // Already streaming, downloading, downloaded or playing so no stream option is provided
                    } else {
                        addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // Pause option
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        // isPlayingThisTrack is checked first, so audioService is known to be
                        // non-null when isPlaying is called.
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // Stop option
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        // Stop is offered while this episode is either playing or paused in the
                        // player.
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Play
                    if (audioService == null) {
                        // With no player bound, isPlayingThisTrack is false, so the condition
                        // short-circuits and Play is added without touching the service.
                        if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        // Play is hidden only while the player is actively playing this episode; a
                        // paused episode shows both Play and Stop.
                        if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                        }

                        // Pause option
                        if (isPlayingThisTrack() && audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                        }

                        // Stop option
                        if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }

                // Rewind
                if (seekBar != null && seekBar.getProgress() > 0) {
                    // Rewind depends on the on-screen seek position, so a nonzero saved position
                    // restored onto the bar is enough to show it.
                    addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete
                if (audioCacheService.isCached(getCurrentUri())) {
                    // Delete is offered for any cached copy, whichever branch above ran.
                    addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // The item fields are captured here so the visibility updaters can toggle them later
        // without holding the Menu object.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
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

        // The result comes from the base class's createOptionsMenu with the same inflater and
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops the blink runnable so it no longer toggles the time view once the screen is gone.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // The stored intent is replaced so that later getIntent calls in onStart see the new
            // track extra.
            setIntent(intent);

            // If the manager returns null, the current playlist is kept rather than cleared.
            final Playlist list = Podcast24697_PlaylistManager.getCurrentPlaylist();
            if (list != null) {
                playlist = list;
            }

            final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Without a track extra, the displayed episode stays as it is.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent data;
        int statusMessage;

        switch (item.getItemId()) {
            case R.id.preferences:
                // Start our Preference activity
                data = new Intent(this, PodcastPreferences.class);
                startActivity(data);
            return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
            return true;

            case R.id.download:
                if (audioCacheService != null) {
                    // Set autoplay to false
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    data = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    data.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    data.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(data);
                }
            return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    data = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    data.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(data);
                }
            return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // Moves the display to the playlist's current index. -1 means the playlist has
                    // no current track, and a toast says so.
                    final int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        statusMessage = R.string.no_current_track;
                        Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    statusMessage = R.string.error_no_playlist;
                    Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
                }
            return true;

            case R.id.rewind:
                // The same rewind sequence as context menu id 18: reset the player, zero the
                // current item's saved progress, and reset the bar only for the displayed episode.
                if (isPlayingThisPlaylist()) {
                    // Tell the service to rewind the currently playing audio
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            return true;

            case R.id.share:
                // Builds the shared text from the displayed item. With title Grace, artist Choir
                // and a parseable date, the text becomes Grace (Grace, Choir, short date) followed
                // by a space and the episode URI. With a title and a date but no artist it becomes
                // Grace (Grace, short date) and the URI. A date that DateParser cannot parse is
                // left out.
                String url = "";

                // Falls back to the activity title when there is no playlist
                String appName = getTitle().toString();

                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        url = audioItem.title;
                        final String name = audioItem.title;
                        final String artist = audioItem.artist;
                        final String pubDate = audioItem.date;
                        final boolean hasTitle = name != null && name.length() > 0;
                        final boolean hasArtist = artist != null && artist.length() > 0;
                        final boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                        // The parenthesis is added only when at least one of title, artist or date
                        // is non-empty. The parts inside are joined by a comma and a space in that
                        // order.
                        if (hasTitle || hasArtist || hasPubDate) {
                            url += " (";

                            if (hasTitle) {
                                url += name;
                                if (hasArtist) {
                                    url += ", " + artist;
                                }

                                if (hasPubDate) {
                                    final Date date = DateParser.parse(pubDate);

                                    if (date != null) {
                                        // FORMAT_ABBREV_ALL together with FORMAT_SHOW_DATE gives
                                        // an abbreviated date with no time of day.
                                        url += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else  {
                                if (hasArtist) {
                                    url += artist;
                                    if (hasPubDate) {
                                        final Date date = DateParser.parse(pubDate);

                                        if (date != null) {
                                            url += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasPubDate) {
                                    final Date date = DateParser.parse(pubDate);

                                    if (date != null) {
                                        url += DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }

                            url += ")";
                        }

                        url += " " + audioItem.uri;
                    }

                    appName = url;
                }

                data = new Intent(Intent.ACTION_SEND);
                data.setType("text/plain");
                // listening_to is a format resource that receives the built text, or the title
                // when there is no playlist, as its argument.
                data.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, appName));
                startActivity(data);
            return true;

            case R.id.stop:
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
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
        // The goto item is shown only when the player holds this playlist, its current track is
        // set, and that track is not the one on screen.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int playingTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isSamePlaylist && playingTrackIndex != -1 && playingTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // The download and cancel entries are considered only for remote items that are not
        // cached, and delete only for cached items. All three are hidden when downloads are off or
        // the cache service or playlist is missing.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            // usingLocalStorage is true for a remote item with no cached copy yet. On top of that,
            // download also needs canDownload, and cancel needs a queued or downloading status.
            final String currentUri = getCurrentUri();
            final AudioItem audioItem = playlist.getItem(trackIndex);
            final boolean usingLocalStorage = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(currentUri);
            if (downloadItem != null) {
                downloadItem.setVisible(usingLocalStorage && canDownload(currentUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(usingLocalStorage && isQueuedOrDownloading(currentUri));
            }

            if (deleteItem != null) {
                // Delete needs a remote item whose copy is already cached.
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(currentUri));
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
        // onCreate reads this back. A value of -1 is saved when no episode was shown.
        outState.putInt(STATE_TRACK_INDEX, trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A playlist already held, for example one set by onNewIntent or by the player connection,
        // is kept.
        if (playlist == null) {
            playlist = Podcast24697_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A trackIndex from saved state or from an earlier showTrack takes priority over the
            // intent extra.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start so that preference changes take effect when the user returns to this
        // screen.
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind to player if not already bound
        if (!playerBound && !playerBindRequested) {
            // Set before bindService so that a second onStart arriving before the connection
            // callback does not bind again.
            playerBindRequested = true;
            final Intent playerIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is also sent with every PLAY intent from playEpisode. It is the value
            // a STATE_CHANGED broadcast must carry to be handled by this screen.
            playerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Bind to AudioCacheService if not already bound
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            final Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The service is started as well as bound, so it keeps running after onStop unbinds
            // it. BIND_IMPORTANT marks it as important to this client while bound.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            // When already bound, the cache and progress files are reloaded here, the same loads
            // the connection callback performs on a fresh bind.
            if (cacheBound && audioCacheService != null) {
                // Load any saved cache
                audioCacheService.loadCache("audio_cache.dat");

                // Load saved progress
                audioCacheService.getProgress("Podcast24697_cache.dat");
            }
        }

        // Setup Audio service intents
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null, and onStop unregisters and
            // nulls it. This keeps registration and removal paired across start and stop cycles.
            final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new Broadcast receiver and register with Local Broadcast Manager
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Setup FileDownloader intents
        if (fileDownloaderReceiver == null) {
            // Progress, completion, cancel and error broadcasts from the download worker, handled
            // by FileDownloaderReceiver.
            final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new Broadcast receiver and register with Local Broadcast Manager
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Setup Cache Service intents
        if (audioCacheServiceReceiver == null) {
            // Cache service events for completion, status changes, already-cached items, deletion,
            // cancellation and errors, handled by AudioCacheServiceReceiver.
            final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new Broadcast receiver and register with Local Broadcast Manager
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Draws the bar and buttons from the player if it is already bound. Otherwise the player
        // connection callback calls refreshPlayerUi once binding completes.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        // super runs first. The cache save is then requested while audioCacheService still refers
        // to the bound service, before the unbind below clears it.
        super.onStop();

        // Request cache be saved
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbind from AudioService if we are bound to it
        if (playerBound) {
            // Both flags and the reference are cleared so the next onStart binds again from
            // scratch.
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
            audioService = null;
        }

        // Unbind from AudioCacheService if we are bound to it
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

        // Clearing these view references makes later lookups call findViewById again. With seekBar
        // null, the progress updater also stops rescheduling itself.
        statusView = null;
        seekBar = null;
    }

    /**
     * BlinkTimer drives the runnable given to blinkTimer. Starting it while paused makes the
     * current time flash.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Needs both the timer and the time view. The view is forced visible so blinking never leaves
     * it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skips an id that is already in the menu, so each entry appears at most once.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * Returns false without the cache service. Otherwise any status except QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING allows a download, so NONE, STREAMING and PAUSED, for example, all
     * return true.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
        return cacheStatus != CacheItem.CacheStatus.QUEUED
            && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
            && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
            && cacheStatus != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * A color of -1 asks for the text color of the toolbar theme. If the theme has no
     * toolbar_theme attribute (id 0), accentColor keeps its previous value. Any other color is
     * used as given.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int id = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, ThemeUtils.resolveAttribute(this, id)));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // Each view is looked up fresh and skipped when the layout does not contain it.
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        final TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }

        final TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }

        final TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    /**
     * Returns NONE when the cache service is not bound, the same value resolveCacheStatus treats
     * as unknown.
     */
    private CacheItem.CacheStatus getCacheStatus(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        } else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * Returns the empty string when there is no playlist or no item at trackIndex, including
     * trackIndex -1. isCurrentFile never matches that empty value.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }

        return "";
    }

    /**
     * Returns 0 when the bar is missing, so a play request then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Lazy lookup. onStop nulls the field, so the bar is looked up again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Looks the bar up once and hides it. Callers use this when a download ends or when the shown
     * episode is not downloading.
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
     * Null or empty names never match, so an event with no file cannot be taken for the displayed
     * episode.
     */
    private boolean isCurrentFile(String file) {
        if (file != null && file.length() > 0) {
            return file.equals(getCurrentUri());
        } else {
            return false;
        }
    }

    /**
     * Compares indexes only: true when the playlist's current index equals the displayed one,
     * whatever the player holds.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED status returns false here.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * True when the player holds this playlist, whichever track it is on.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Adds to isPlayingThisPlaylist the check that the player's track index equals the displayed
     * one. It does not check whether audio is actually playing.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Does nothing unless the player is on this episode. The PAUSED cache status is written before
     * the PAUSE intent is sent.
     */
    private void pausePlayback() {
        final boolean playingThisTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
        if (playingThisTrack) {
            // Mark the cached item as paused
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }

            // Tell the service to pause the currently playing audio
            final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Chooses a source for the displayed episode. Local files and assets play directly. A remote
     * item that is not a live stream plays from the cache when cached, streams when the mode is
     * STREAM, and otherwise downloads with autoplay if canDownload allows. Other items, and an
     * invalid trackIndex, lead to no action.
     */
    private void playEpisode(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            // When the player is bound, it is given this playlist and autoplay before the PLAY
            // intent, so the TRACK_INDEX in that intent refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                    // The current bar position becomes both the SEEK_TO start point and the saved
                    // progress, so a position dragged before playing is honoured.
                    final int seekPosition = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekPosition);
                    }

                    updateStatusText(CacheItem.CacheStatus.PLAYING);

                    startAndBindPlayer(intent);
                } else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(audioItem.uri)) {
                            final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                            final int seekPosition = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(audioItem.uri, seekPosition);

                            // Shows STREAMING if the player is already streaming this same file,
                            // and PLAYING otherwise.
                            final CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                            updateStatusText(status);

                            startAndBindPlayer(intent);
                        } else if (playMode == PlayMode.STREAM) {
                            final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                            final int seekPosition = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(audioItem.uri, seekPosition);

                            // The reverse choice: PLAYING only if the player is already playing
                            // this file from a local copy, and STREAMING otherwise.
                            final CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
                            updateStatusText(status);

                            startAndBindPlayer(intent);
                        } else if (canDownload(audioItem.uri)) {
                            // Download the file into the cache and play it from there
                            final String downloadUri = audioItem.uri;
                            // The position is saved before the download starts with autoplay true,
                            // so playback after the download can resume from it. A false return
                            // from startDownload shows an error toast.
                            if (downloadUri != null && downloadUri.length() > 0) {
                                // Downloads need external storage; without it only a toast is
                                // shown.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                    if (!audioCacheService.startDownload(downloadUri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // While the cache service is unbound, remote items cannot be played at
                        // all.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Always looks the bar up again and does nothing more unless the player is bound. When the
     * player is prepared on this episode, the bar's range and position come from the player;
     * otherwise the episode's saved cache progress is shown.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Update the progress bars max value (Duration of item)
            final boolean isPlayingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean isPlayingThisTrack = isPlayingThisPlaylist && audioService.trackIndex == trackIndex;

            if ((audioService.isPrepared() && isPlayingThisTrack)) {
                // The player's duration becomes the bar maximum, so positions from getPosition map
                // directly onto the bar.
                seekBar.setMax(audioService.getDuration());

                // Update the progress bar to indicate the current play point
                final int position = audioService.getPosition();
                String currentProgress;
                if (position > 0) {
                    seekBar.setProgress(position);
                    currentProgress = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentProgress = "0:00";
                }

                setCurrentTimeText(currentProgress);

                int duration = audioService.getDuration();
                String totalProgress = "0:00";
                if (duration > 0) {
                    totalProgress = TimeFormatter.format(duration);
                }
                setTotalTimeText(totalProgress);

                // Start the duration updater if progress is playing
                if (audioService.isPlaying()) {
                    // Starts the progress loop after one second; progressUpdater reposts itself
                    // for as long as playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                final AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && audioItem != null) {
                    // A saved progress of 0 or less shows 0:00 and an empty bar.
                    final int savedProgress = audioCacheService.getProgress(audioItem.uri);
                    String currentProgress;
                    if (savedProgress > 0) {
                        seekBar.setProgress(savedProgress);
                        currentProgress = TimeFormatter.format(savedProgress);
                    } else {
                        seekBar.setProgress(0);
                        currentProgress = "0:00";
                    }

                    setCurrentTimeText(currentProgress);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on each refresh. A user drag seeks the player only when it
            // is on this episode, but the time text and saved cache progress are always updated,
            // so a later play starts from the dragged point through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        // Update the player's current position
                        final boolean isPlayingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean isPlayingThisTrack = isPlayingThisPlaylist && audioService.trackIndex == trackIndex;
                        if (isPlayingThisTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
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

            // The pause button is shown only when the player is playing this episode.
            updatePlayPauseButtons(audioService.isPlaying() && isPlayingThisTrack);
        }
    }

    /**
     * Zeroes both the bar and the current time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setStatusText(String text) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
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

    /**
     * Displays the item at the given index and makes it the current episode. An index with no
     * item, including -1, leaves trackIndex and the views unchanged.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Stored first so that getCurrentUri and the status helpers called below see the
                // new episode.
                this.trackIndex = trackIndex;

                final String title = audioItem.title;
                final String description = audioItem.description;
                String date = "";
                String artist = "";

                // A parseable date is shown as a relative span at minute resolution with
                // abbreviated units. A date string that cannot be parsed is shown as given.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    final String pubDate = audioItem.date;
                    final Date d = DateParser.parse(pubDate);
                    final Date now = new Date();

                    if (d != null) {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = audioItem.date;
                    }
                }

                final TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                final TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Positions are shown counting from 1, so index 0 in a playlist of 12 reads as
                    // 1 of 12.
                    final String trackNo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackNo);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                final TextView dateText = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                final TextView descText = (TextView) findViewById(R.id.description_text);
                if (descText != null) {
                    // A null description shows the no_description text instead.
                    descText.setText(description != null ? description : getString(R.string.no_description));
                }

                final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistName = (TextView) findViewById(R.id.artist_text);

                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistName != null) {
                        artistName.setText(artist);
                        artistName.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistName != null) {
                        artistName.setVisibility(View.GONE);
                    }
                }

                // The status text is set first. The download bar is then hidden unless this
                // episode is downloading, which clears a bar left over from another episode.
                updateCacheStatus(audioItem.uri);
                final CacheItem.CacheStatus status = getCacheStatus(audioItem.uri);
                if (status != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Duration is given in seconds here, as formatSeconds shows, and the bar range is
                // scaled by 1000; for example, 1800 seconds gives a maximum of 1800000.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // Saved progress is applied after setMax, because the bar clamps progress to its
                // maximum and a larger saved position would otherwise be cut short.
                updateSavedProgress(audioItem.uri);

                // The menu and playback controls are refreshed last, once trackIndex and the bar
                // reflect the new episode.
                updateGotoTrackVisibility();
                updateMenuItems();
                updatePlaybackState();

                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Skipped while the cache service is unbound; the cache connection calls this again once
     * bound.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            updateStatusText(status);
        }
    }

    /**
     * The item changes and the menu is rebuilt only when the computed visibility differs, which
     * avoids a rebuild on every track display.
     */
    private void updateGotoTrackVisibility() {
        if (gotoTrackItem != null) {
            final boolean isVisible = gotoTrackItem.isVisible();
            final boolean showItem = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack();
            if (isVisible != showItem) {
                gotoTrackItem.setVisible(showItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Keeps the download, cancel and delete items in step with the cache status for the displayed
     * episode, using the same visibility tests as onPrepareOptionsMenu for download and delete.
     */
    private void updateMenuItems() {
        if (audioCacheService != null && playlist != null) {
            boolean invalidate = false;
            final String currentUri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            final boolean usingLocalStorage = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(currentUri);

            if (downloadItem != null) {
                final boolean isVisible = downloadItem.isVisible();
                final boolean showItem = usingLocalStorage && canDownload(currentUri);
                if (isVisible != showItem) {
                    downloadItem.setVisible(showItem);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                final boolean isVisible = cancelDownloadItem.isVisible();
                final boolean showItem = usingLocalStorage && isDownloading(currentUri);
                if (isVisible != showItem) {
                    cancelDownloadItem.setVisible(showItem);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                final boolean isVisible = deleteItem.isVisible();
                final boolean showItem = audioItem != null && audioItem.isRemote() && audioCacheService.isCached(currentUri);
                if (isVisible != showItem) {
                    deleteItem.setVisible(showItem);
                    invalidate = true;
                }
            }

            // The menu is invalidated at most once, even when several items changed.
            if (invalidate) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Without the cache service or a playlist, all three items are hidden.
            boolean invalidate = false;

            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }

            if (invalidate) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Reads the state from the bound player, whereas showPlaybackState is handed a state from a
     * broadcast. The buttons follow isPlaying, not the state.
     */
    private void updatePlaybackState() {
        if (audioService != null) {
            final boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);

            final AudioService.PlaybackState playState = audioService.getState();
            // When playing, the bar is refreshed and the status shows the cache status if known
            // (for example DOWNLOADED), and PLAYING otherwise.
            if (playState == AudioService.PlaybackState.Playing) {
                refreshPlayerUi();
                stopBlinking();

                final CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                updateStatusText(status);
            } else if (playState == AudioService.PlaybackState.Paused) {
                // When paused, the time blinks and the status shows PAUSED whatever the cache
                // says.
                startBlinking();

                final CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                updateStatusText(status);
            } else if (playState == AudioService.PlaybackState.Stopped) {
                // When stopped, the bar is zeroed and the status shows the cache status, or
                // STOPPED, which updateStatusText renders as blank.
                resetSeekBar();
                stopBlinking();

                final CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                updateStatusText(status);
            } else if (playState == AudioService.PlaybackState.Preparing) {
                // While preparing, buffering is shown only for a remote item without a cached
                // copy.
                stopBlinking();

                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        final boolean isCached = audioCacheService != null && audioCacheService.isCached(audioItem.uri);
                        if (audioItem.isRemote() && !isCached) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    // Updates the controls for a state reported by the player service
    private void showPlaybackState(AudioService.PlaybackState playState) {
        // The buttons follow the broadcast state: only Playing shows the pause button.
        updatePlayPauseButtons(playState == AudioService.PlaybackState.Playing);

        if (playState == AudioService.PlaybackState.Playing) {
            refreshPlayerUi();
            stopBlinking();

            final CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
            updateStatusText(status);
        } else if (playState == AudioService.PlaybackState.Paused) {
            startBlinking();

            final CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
            updateStatusText(status);
        } else if (playState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();

            final CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
            updateStatusText(status);
        } else if (playState == AudioService.PlaybackState.Preparing) {
            stopBlinking();

            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(trackIndex);
                // An unbound cache service counts as not cached, so a remote item shows buffering.
                if (audioItem != null && audioItem.isRemote()
                        && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Swaps the visibility of the two buttons and points the surrounding row at the matching
     * action, so a tap on the row pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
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

    /**
     * Does nothing without the cache service. A stored position above 0 is shown on the bar and in
     * the time text; otherwise both are reset.
     */
    private void updateSavedProgress(String uri) {
        if (audioCacheService != null) {
            final int progress = audioCacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * STOPPED and READY clear the text, while every other status shows its own label.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    // Starts the audio service, binding to it if not yet bound
    private void startAndBindPlayer(Intent intent) {
        // startService delivers the PLAY action. The bind is added only when not yet bound; when
        // already bound, the UI is refreshed at once because no connection callback will follow.
        startService(intent);
        if (!playerBound) {
            playerBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    /**
     * For example, a cached item whose status is DOWNLOADED shows DOWNLOADED, while an item the
     * cache has never seen (NONE) shows the fallback.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus fallback) {
        final CacheItem.CacheStatus status = getCacheStatus(uri);
        return status != CacheItem.CacheStatus.NONE ? status : fallback;
    }

    /**
     * Every branch that acts first compares the event's URI or file name with this screen's, so
     * events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // Reacts to either of the two cache file names loaded in onStart and in the cache
                // connection.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24697_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // On completion the bar is hidden and the menu switches toward delete. The
                    // DOWNLOADED status is written back together with the player position when one
                    // is available.
                    hideDownloadProgress();
                    updateMenuItems();

                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    saveProgress(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // The deleted text stays for 4500 ms. The runnable then replaces it with
                    // playing, paused or the cache status, in that order of preference, and
                    // refreshes the menu.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        // Keep the deleted notification on screen for longer
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast appears at once, alongside the status text.
                    Toast.makeText(Podcast24697_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    final String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    final String value = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (value != null) {
                        // valueOf needs the extra to hold the exact name of a CacheStatus
                        // constant.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(value);
                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }

        /**
         * Writes the status together with the player's position when the player is on this
         * episode, and the status alone otherwise.
         */
        private void saveProgress(String uri, CacheItem.CacheStatus status) {
            if (uri == null || audioCacheService == null || playlist == null) {
                return;
            }

            boolean positionSaved = false;
            int position = -1;

            // Use the player's position when available
            if (isPlayingThisTrack()) {
                // position stays -1 when the player is not on this track. In that case only the
                // status is written and the stored position is left as it was.
                position = audioService.getPosition();
            }

            if (position != -1) {
                audioCacheService.setProgressWithStatus(uri, position, status);
                positionSaved = true;
            }

            if (!positionSaved) {
                audioCacheService.setStatus(uri, status);
            }
        }
    }

    /**
     * Handles player broadcasts. STATE_CHANGED is acted on only for player type 2 and for this
     * screen's track; the other actions filter by file or index.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                final AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // All of these must hold: player type 2, a playlist, an item in the broadcast, the
                // playlist's current index equal to the shown one, and the broadcast item the same
                // as the playlist's current item.
                final boolean processChange = playerType == 2 && playlist != null
                        && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem());

                if (processChange) {
                    showPlaybackState(AudioService.PlaybackState.valueOf(state));

                    // Once playback starts, the goto-track item is reconsidered.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackVisibility();
                    }
                } else {
                    // Any other state change means another item or another player is active, so
                    // the controls return to a stopped look.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                final String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                // Positions for other files are ignored. A matching position moves the bar and is
                // saved as progress in the cache.
                if (isCurrentFile(file)) {
                    final int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now playing text
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // Redisplay if different, if same the controls have been updated by this activity
                final int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the player to its new track only when it is playing this playlist. The
                // same index means this screen has already updated the controls.
                if (index != trackIndex && isPlayingThisPlaylist()) {
                    showTrack(index);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the player is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // For example, 5 MB of 10 MB sets the status to the x of y message and fills the bar
            // halfway; once progress reaches the total, the bar is hidden. An unknown total of 0
            // shows only the byte count.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    final long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    if (totalBytes > 0) {
                        final String message = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(message);
                            final int progress = TimeFormatter.toProgressUnits(progressBytes);
                            final int total = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        final String message = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(message);
                    }

                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    final String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * The binder's serviceRef supplies the service. A null reference leaves playerBound false and
     * skips all set-up.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }

            playerBound = true;
            refreshPlayerUi();

            // This flag is true when this screen already holds a playlist.
            final boolean playlistsNull = playlist != null;
            if (playlistsNull) {
                final Playlist retrievedPlaylist = audioService.getPlaylist();

                // A missing or empty service playlist is replaced by this screen's.
                if (retrievedPlaylist == null || retrievedPlaylist.size() == 0) {
                    // If Service hasn't been passed a playlist or has an empty one, assign our current playlist to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // Service already has a playlist: use it if it is the same one, otherwise
                    // replace it unless it is preparing, playing or paused
                    if (playlist.isSamePlaylist(retrievedPlaylist)) {
                        // When the service holds the same playlist, its object is adopted, so both
                        // sides read one current index.
                        playlist = retrievedPlaylist;
                    } else {
                        // A different playlist is replaced only when it is not preparing, playing
                        // or paused, so another list that is in use keeps playing.
                        if (retrievedPlaylist.playbackState != AudioService.PlaybackState.Preparing
                                && retrievedPlaylist.playbackState != AudioService.PlaybackState.Playing
                                && retrievedPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // The menu is rebuilt so that onPrepareOptionsMenu sees the bound player.
                supportInvalidateOptionsMenu();

                // If the player is paused on the shown episode, the time starts blinking at once,
                // as it would after a pause broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    final AudioItem paused = playlist.getCurrentItem();
                    if (paused != null) {
                        if (paused.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // No playlist yet: take the service's playlist if it belongs to this activity
                final Playlist retrievedPlaylist = audioService.getPlaylist();

                // A service playlist is taken only when it has items, the player type is 2, and it
                // either names this activity class or its owner name is part of the class name.
                // Its current track is then shown.
                if (retrievedPlaylist != null && retrievedPlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    final String context = Podcast24697_Episode.this.getClass().getName();
                    if (context.equals(retrievedPlaylist.activityClassName) || context.contains(retrievedPlaylist.ownerName)) {
                        playlist = retrievedPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // The reference is dropped so that guarded calls stop using the service.
            playerBound = false;
            audioService = null;
        }
    };

    /**
     * Each tick sets visibility from titleBlinkVisible before flipping it, so the time view
     * alternates between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * cacheBound is set even when serviceRef yields null, but the loads and UI updates run only
     * with a service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            final ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // Load any saved cache
                audioCacheService.loadCache("audio_cache.dat");

                // Load saved progress
                audioCacheService.getProgress("Podcast24697_cache.dat");

                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);
                        // Saved progress is shown only when the player is not on this episode;
                        // otherwise refreshPlayerUi shows the live position.
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex) {
                            updateSavedProgress(audioItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Runs on the bar's handler every 1000 ms while playing and updates the bar only for this
     * episode. It stops rescheduling when playback is paused or stopped, when the player is
     * unbound, or when onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        final boolean isPlayingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean isPlayingThisTrack = isPlayingThisPlaylist && audioService.trackIndex == trackIndex;
                        // Update the progress bar to indicate the current play point
                        if (isPlayingThisTrack) {
                            final int position = audioService.getPosition();
                            String currentProgress;
                            if (position > 0) {
                                seekBar.setProgress(position);
                                currentProgress = TimeFormatter.format(position);
                            } else {
                                seekBar.setProgress(0);
                                currentProgress = "0:00";
                            }

                            setCurrentTimeText(currentProgress);
                        }

                        // Start the duration updater if progress is playing
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * A pause tap goes to pausePlayback, which ignores it when another episode is playing.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Plays with the current play mode and logs a Play event on each tap.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24697");
        }
    }
}
