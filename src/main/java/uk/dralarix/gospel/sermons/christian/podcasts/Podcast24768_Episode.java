/*
 * Shows one podcast episode from a playlist and lets the user play, pause, rewind, stream,
 * download or delete it through buttons, a context menu and the options menu. onStart binds a
 * playback service and an audio cache service and registers three local broadcast receivers;
 * onStop saves the cache, unbinds both services and unregisters the receivers. Service callbacks
 * and broadcasts flow back into the status text, seek bar, play/pause buttons and menu items. All
 * of them share the fields playlist and trackIndex, which decide whether the service is playing
 * the track shown here. loadTrack fills the views for one track, and startPlayback chooses between
 * playing a local file, streaming or downloading.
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

public class Podcast24768_Episode extends AndromoActivity {
    /**
     * Name of the per-feed cache file that is merged into the shared audio_cache.dat each time the
     * cache service connects or the activity restarts with the service already bound.
     */
    private static final String CACHE_FILENAME = "Podcast24768_cache.dat";
    /**
     * Static, so it holds for every instance of this activity; when false, the download entries
     * are left out of the context menu and hidden in the options menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * One ad gate shared by all instances; shouldShowAds asks it with the policy name none.
     */
    private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();
    /**
     * True from a successful audio connection callback until onStop or a disconnect;
     * startPlaybackService checks it to decide between binding and just refreshing the seek bar.
     */
    private boolean serviceConnected;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while the first
     * connection is still pending; onStop clears it together with serviceConnected.
     */
    private boolean serviceBindRequested;
    /**
     * Reference taken from the binder; it is null before the connection and after onStop, so each
     * use sits behind a null check or behind isPlayingThisTrack or isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Reference to the cache service, null while unbound; without it the activity falls back to
     * sending DOWNLOAD and DELETE intents, and status lookups report NONE.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceConnected;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Visibility the blink timer applies on its next tick; it flips every tick, so a paused
     * track's elapsed time flashes on and off.
     */
    private boolean blinkVisible;
    private int headerColor;
    /**
     * Activity index resolved once in onCreate; -1 means not yet resolved. loadTrack turns it into
     * the activity name used in the analytics category.
     */
    int savedValue = -1;
    /*
     * The playlist shown by this activity, either the live playlist of the playback service or the one handed over when the activity was
     * started.
     */
    private Playlist playlist;
    /*
     * The track shown by this activity, which need not be the current track of the playlist. It is -1 if no track is selected.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item; otherwise the item is pinned to the
     * action bar with a share icon.
     */
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and the Play context entry; onStart reloads it from the podcast
     * preferences each time.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Used only to post the delayed status restore after a cache DELETED broadcast.
     */
    private final Handler handler = new Handler();
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Color used for the control icons and text views; applyTextColors replaces it with a passed
     * color or with the toolbar theme's text color.
     */
    private int textColor = 0xdfffffff;
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    /**
     * Kept as fields so updatePlayPauseButtons can put the same listener instances on the button
     * container as it switches between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName compName, IBinder rawBinder) {
            // The binder carries a reference to the service; if that reference is already empty,
            // the callback returns early and serviceConnected stays false.
            ServiceBinder binder = (ServiceBinder) rawBinder;

            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null)
                return;
            serviceConnected = true;

            // The seek bar is set from the service's position before the playlist is reconciled,
            // so a track the service is already playing shows its progress at once.
            setupSeekBar();
            // Hand our playlist to the service unless it is busy with another one.
            if (playlist != null) {
                // An empty or missing service playlist is simply replaced; an equivalent one is
                // adopted so that both sides share the same instance and its current index and
                // playback state.
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    // No playlist in service, so we set the new one.
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the same value this activity puts in its PLAY and START
                    // intents and compares against getPlayerType and the STATE_CHANGED broadcasts.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // The service already has the right list, so we just use it without replacing anything.
                    playlist = serviceList;
                } else {
                    // The lists differ; replace the service's list only when it is not in use.
                    if ((serviceList.playbackState != PlaybackState.Preparing) && (serviceList.playbackState != PlaybackState.Playing)
                            && (serviceList.playbackState != PlaybackState.Paused)) {
                        // A playlist that is preparing, playing or paused is left in the service,
                        // so opening a different episode list does not interrupt what is being
                        // heard.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Menu visibility depends on whether the service now holds this playlist, so the
                // options menu is rebuilt.
                supportInvalidateOptionsMenu();
                // If the service is already paused on the shown track, the elapsed time starts
                // blinking right away instead of waiting for the next STATE_CHANGED broadcast.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)
                        && (audioService.state == PlaybackState.Paused)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else { // See if the service is in use, and if our playlist is the active one.
                // With no playlist of its own, the activity adopts the service's list only when it
                // belongs to player type 2 and its recorded activity class equals this class name
                // or its owner name appears in it; then the list's current track is shown.
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() > 0)) {
                    if (audioService.getPlayerType() == 2) {
                        String activityName = Podcast24768_Episode.this.getClass().getName();
                        if (activityName.equals(serviceList.activityClassName)
                                || (activityName.contains(serviceList.ownerName))) {
                            playlist = serviceList;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName compName) {
            // Clearing the reference makes the guarded code elsewhere treat the playback service
            // as absent.
            serviceConnected = false;
            audioService = null;
        }
    };
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName compName, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // Unlike the audio connection, this flag is set before the service reference is
            // checked.
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                // The shared cache file is selected before the per-feed file is merged into it;
                // then the shown track's status, stored progress and menu items are refreshed.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge(CACHE_FILENAME);
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // Stored progress is shown only when the service is not on this track;
                        // when it is, progressUpdater and POSITION_CHANGED broadcasts already
                        // drive the seek bar.
                        boolean isActive = (audioService != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (audioService.trackIndex == trackIndex);
                        if (!isActive) {
                            updateProgressFromCache(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName compName) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };
    /**
     * Each tick toggles the current-time view; stopBlinking stops the timer and forces the view
     * back to visible so it is not left hidden between ticks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /*
     * Updates the seek bar and the elapsed time once per second while the service plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Both the seek bar and the service are needed; onStop nulls the seek bar and the
            // service reference, which ends the loop at its next run.
            if ((seekBar == null) || (audioService == null)) {
                return;
            }

            // While paused the position is refreshed once but not reposted; only a playing service
            // reschedules this runnable 1000 ms later, so the loop stops by itself on pause or
            // stop.
            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean isActive = (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && (audioService.trackIndex == trackIndex);

                // When the service plays another track, the loop keeps running but leaves this
                // seek bar untouched.
                if (isActive) {
                    int position = audioService.getPosition();

                    // Positions of zero or below show as 0:00 with the bar at the start.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns the cache status of the uri, or the given fallback when the cache reports NONE.
     */
    private CacheStatus resolveCacheState(String uri, CacheStatus serviceState) {
        // Without a bound cache service the status counts as NONE and the fallback wins. Example:
        // with fallback PLAYING and a cache status of DOWNLOADED, DOWNLOADED is returned; with a
        // cache status of NONE, PLAYING is returned.
        CacheStatus cacheState = (audioCacheService != null)
                ? audioCacheService.getStatus(uri)
                : CacheStatus.NONE;

        if (cacheState != CacheStatus.NONE) return cacheState;
        return serviceState;
    }

    @Override
    protected final void applyThemeColors(int widgetColor, int textColor) {
        // A widget color of 0xffffffff leaves both backgrounds as they are; any other value is
        // stored in headerColor and painted on the controls and the episode header.
        if (widgetColor != 0xffffffff) {
            headerColor = widgetColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(headerColor);
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);

            if (headerLayout != null)
                headerLayout.setBackgroundColor(headerColor);
        }

        // Text colors are applied whatever the widget color was.
        applyTextColors(textColor);
    }

    private void applyTextColors(int newTextColor) {
        // -1 asks for the theme color: the toolbar_theme attribute is resolved and its text color
        // used; if the attribute is absent, textColor keeps its previous value and that is applied
        // below.
        if (newTextColor == -1) {
            // Derive from selected toolbar theme, if there is one.
            int themeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                newTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
                textColor = newTextColor;
            }
        } else // Use the color passed in.
            textColor = newTextColor;

        // SRC_IN keeps each icon's shape and alpha but fills it with textColor; the current time,
        // status, total time, track and date texts get the same color.
        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null)
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null)
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null)
            timeView.setTextColor(textColor);

        TextView statusView = (TextView) findViewById(R.id.status_text);

        if (statusView != null)
            statusView.setTextColor(textColor);

        timeView = (TextView) findViewById(R.id.time_total);

        if (timeView != null)
            timeView.setTextColor(textColor);

        timeView = (TextView) findViewById(R.id.track_text);

        if (timeView != null)
            timeView.setTextColor(textColor);

        timeView = (TextView) findViewById(R.id.date_text);

        if (timeView != null)
            timeView.setTextColor(textColor);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    /**
     * Start the playback service with the given intent and bind to it if not yet bound.
     *
     * @param intent This is the intent describing what this service should play.
     */
    private void startPlaybackService(Intent intent) {
        // The intent is delivered through startService on every call; binding happens only while
        // not connected, and when already connected the seek bar is refreshed because a different
        // track may now be active.
        startService(intent);
        if (!serviceConnected) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else
            setupSeekBar();
    }

    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        // An id already in the menu is skipped, so calling this twice for one id still yields a
        // single entry.
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleId);
        }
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
        return getString(R.string.Podcast24768_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // The base class loads its ads first, then the banner is placed in the content ad layout;
        // onCreate also loads this banner directly.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;

        // Ids 11 to 19 are the entries built in onCreateContextMenu. Play, Stream, and Download
        // and play when an item exists break out of the switch and log the analytics event below;
        // every other case returns without logging.
        switch (menuItem.getItemId()) {
            case 15: // Play
                startPlayback(playMode);
                break;
            case 14: // Stream
                startPlayback(PlayMode.STREAM);
                break;
            case 18: // Rewind
                // The seek goes to the service, and progress 0 is stored for the playlist's
                // current item, the one the service plays; the seek bar is reset only if that item
                // is also the shown track.
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();

                            if (currentItem != null)
                                audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return (true);
            case 16: // Pause
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return (true);
            case 17: // Stop
                // Stop is sent as a STOP intent to the playback service rather than a direct call,
                // and only when the service holds this playlist.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return (true);
            case 12: // Download
                // With the cache service bound the download is requested directly; otherwise the
                // same request goes out as a DOWNLOAD intent that starts the service, with
                // AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentTrackUrl(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return (true);
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        // A new request code from RequestCodes.next is used for each request; the
                        // pending intent, built for this playlist and trackIndex, travels with the
                        // download request either by direct call or as the AUTOPLAY_INTENT extra.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast24768.buildPlayPendingIntent(this, playlist, trackIndex, item.title,
                                requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentTrackUrl(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return (true);
            case 13: // Cancel download
                // Cancel has no intent fallback, so it does nothing while the cache service is
                // unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentTrackUrl());
                }
                return (true);
            case 19: // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentTrackUrl());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                    startService(intent);
                }
                return (true);
            default:
                return (super.onContextItemSelected(menuItem));
        }

        // Reached only from the cases that break out of the switch.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24768");
        return (true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers and before
        // onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24768_activity_title);

        // Inflate the music control buttons into their placeholder.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The controls layout is inflated into the music_controls placeholder; if inflation yields
        // nothing, the placeholder is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With -1 (View.NO_ID) as inflated id, the inflated view keeps the id from its own
            // layout instead of taking the stub's id.
            stub.setInflatedId(-1);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        /*
         * Wire up the play and pause buttons and give them the context menu.
         */
        if (playButton == null) {
            // Both buttons and their container open the same context menu, so a long press
            // anywhere on the controls offers the track actions.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // The button container shares the same context menu.
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The activity index is looked up once per instance, since savedValue keeps it afterwards.
        if (savedValue == -1) {
            savedValue = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768");
        }

        // Restores the index saved under Track by onSaveInstanceState; -1 there means no track was
        // shown.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }

        /*
         * Without a restored track, take the track index from the intent.
         */
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();

            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                // The playlist is taken from the playlist manager before the intent's TRACK_INDEX
                // is loaded.
                playlist = Podcast24768_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyTextColors take the color from the toolbar theme.
        applyTextColors(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is rebuilt from the live cache and playback state each time it opens; without a
        // bound cache service or a playlist only the header title is set.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null) {
            Playlist selectedList = playlist;

            if (selectedList != null) {
                AudioItem item = selectedList.getItem(trackIndex);
                // Remote items without a local copy get download, cancel and stream entries;
                // local, asset or already downloaded items get play instead.
                if ((item != null) && item.isRemote() && !audioCacheService.hasLocalFile(getCurrentTrackUrl())) {

                    if (downloadsEnabled && canDownload(getCurrentTrackUrl())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    // Cancel appears for both queued and running downloads of the shown track.
                    if (isQueuedOrDownloading(getCurrentTrackUrl())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Offer stream option only when not active.
                    boolean showStreamInContextMenu = true;
                    if (audioCacheService != null) {
                        CacheStatus cacheState = audioCacheService.getStatus(getCurrentTrackUrl());

                        // Stream is hidden once the cache reports the item as streaming,
                        // downloading, downloaded, playing or paused.
                        if ((cacheState == CacheStatus.STREAMING) || (cacheState == CacheStatus.DOWNLOADING)
                                || (cacheState == CacheStatus.DOWNLOADED) || (cacheState == CacheStatus.PLAYING)
                                || (cacheState == CacheStatus.PAUSED)) {
                            showStreamInContextMenu = false;
                        }
                    }

                    if (showStreamInContextMenu) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // Pause needs the service to be playing the shown track; Stop also accepts a
                    // paused service on that track.
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // isPlayingThisTrack is false whenever audioService is null, so the condition
                    // short-circuits before audioService is dereferenced and Play is added in this
                    // branch.
                    if (audioService == null) {
                        if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isPlayingThisTrack() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }
                // Rewind appears only when the seek bar is past the start.
                if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete appears for any item whose file is stored locally, whether it is remote
                // or not.
                if (audioCacheService.hasLocalFile(getCurrentTrackUrl())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are kept in fields so onPrepareOptionsMenu, updateMenuItems and
        // updateGoToTrackItem can change their visibility later; each may be null if the menu
        // resource has no such item.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The base class finishes building the menu with the same inflater.
        return (super.createOptionsMenu(menuInflater, menu));
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer before the activity is torn down so its runnable no longer toggles
        // the time view.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // On a reused instance the manager's playlist replaces the current one only when it is
        // non-null, and a track is loaded only for an explicit TRACK_INDEX; without one the
        // previous track stays shown.
        if (intent != null) {
            // Cache the new intent so later lifecycle steps use it.
            setIntent(intent);

            // Retrieve the playlist if it is available.
            Playlist list = Podcast24768_PlaylistManager.getCurrentPlaylist();
            if (list != null) {
                playlist = list;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);

            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;

        // Preferences and Share build an intent and break to the shared startActivity call at the
        // end; every other handled item returns true directly.
        switch (menuItem.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // The playlist's current index is the track the service moves through; -1
                    // means there is none, which is reported with a toast.
                    int currentIndex = playlist.getCurrentIndex();

                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return (true);
            case R.id.rewind:
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();

                            if (currentItem != null)
                                audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // The shown seek bar is reset only when the service's track is the one on
                    // screen.
                    if ((getSeekBar() != null) && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return (true);
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentTrackUrl(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return (true);
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentTrackUrl());
                }
                return (true);
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentTrackUrl());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUrl());
                    startService(intent);
                }
                return (true);
            case R.id.share:
                String shareString = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        String name = item.title;
                        String artist = item.artist;
                        String album = item.album;
                        String dateString = item.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (dateString != null) && (dateString.length() > 0);

                        // Example: title Sermon with artist A, album B and a parsable date gives
                        // Sermon (A, B, formatted date); only album B gives Sermon (B); only a
                        // date gives Sermon (formatted date), with no comma. A date that fails to
                        // parse is left out, so a date-only item then becomes Sermon ().
                        if (hasArtist || hasAlbum || hasDate) {
                            name = name + " (";
                            if (hasArtist) {
                                name = name + artist;
                                if (hasAlbum) {
                                    name = name + ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);

                                    if (date != null)
                                        name = name + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasAlbum) {
                                name = name + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);

                                    if (date != null)
                                        name = name + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateString);

                                if (date != null)
                                    name = name + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }

                            name = name + ")";
                        }

                        // The shared text is the decorated name, a space, and the item's uri.
                        shareString = "";
                        shareString += name + " ";
                        shareString += item.uri; // Share the podcast's URL
                    }
                    // With a playlist present the shared title is always shareString, even when no
                    // item was found at trackIndex; only without a playlist is the window title
                    // shared.
                    title = shareString;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The title is wrapped in the listening_to string before being sent as plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            case R.id.stop:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return (true);
            default:
                return (super.onOptionsItemSelected(menuItem));
        }
        startActivity(intent);
        return (true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                // Example: shown track 2 and service list at track 5 shows the item; at track 2 or
                // -1 it is hidden, as it is when the service holds another playlist.
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                goToTrackItem.setVisible(isActive && (currentIndex != -1) && (currentIndex != trackIndex));
            } else {
                goToTrackItem.setVisible(false);
            }
        }
        // Download options apply only to remote items that are not stored locally.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            // The download and cancel items are shown only for a remote item that has no local
            // file yet, and delete only when a local file exists. All three need downloads enabled
            // and the cache service bound, and are hidden otherwise.
            String uri = getCurrentTrackUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);

            // A remote item counts as downloadable only while no local file exists for the shown
            // track's uri.
            boolean isDownloadableItem = (currentItem != null) && (currentItem.isRemote()) && !audioCacheService.hasLocalFile(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadableItem && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadableItem && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((currentItem != null) && (currentItem.isRemote()) && audioCacheService.hasLocalFile(getCurrentTrackUrl()));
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
        return (super.onPrepareOptionsMenu(menu));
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
        // trackIndex is saved even when it is -1, and onCreate reads it back under the same key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A playlist set earlier is kept; the manager's playlist fills in only when none is set.
        if (playlist == null) {
            Playlist globalPlaylist = Podcast24768_PlaylistManager.getCurrentPlaylist();

            if (globalPlaylist != null)
                playlist = globalPlaylist;
        }

        // Only reshow the track if the index has been set.
        if (playlist != null) {
            int index;

            // A known trackIndex is reloaded so views reflect any change made while stopped;
            // otherwise the launching intent's TRACK_INDEX is used, and -1 loads nothing.
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Re-read on each start so a change in the preferences screen takes effect on return.
        playMode = PodcastPreferences.getPlayMode(this);

        // The playback service is bound with BIND_AUTO_CREATE but not started here;
        // startPlaybackService starts it once the user plays.
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after this activity
        // unbinds in onStop.
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            startService(cacheIntent);
            bindService(cacheIntent, audioCacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheServiceConnected && (audioCacheService != null)) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }

        // Create receiver to listen for playback updates.
        if (audioServiceReceiver == null) {
            // Each receiver is created only while its field is null, and onStop nulls the field
            // after unregistering, so each start and stop pair registers and unregisters it once.
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");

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

        // Create receiver to listen for download updates.
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");

            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        // onStop nulled seekBar, so it is found again here; without a bound service setupSeekBar
        // only stores the view.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved while audioCacheService still holds the bound reference, before it is
        // cleared below.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected) {
            unbindService(audioCacheConnection);
            cacheServiceConnected = false;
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

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Views are dropped here, and their lazy getters find them again when next needed.
        statusView = null;
        seekBar = null;
    }

    /**
     * False without a cache service. Example: a status of NONE or CANCELLED allows a download,
     * while QUEUED, DOWNLOADING, DOWNLOADED and PLAYING refuse it.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null)
            return (false);

        CacheStatus status = audioCacheService.getStatus(uri);

        return ((status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED)
                && (status != CacheStatus.PLAYING));
    }

    private boolean isCurrentTrack(String uri) {
        // Null and empty uris never match, so a broadcast without a uri is not taken for the shown
        // track even when getCurrentTrackUrl returns an empty string.
        return (uri != null) && (uri.length() > 0) && (uri.equals(getCurrentTrackUrl()));
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null)
            return (false);

        CacheStatus status = audioCacheService.getStatus(uri);

        return (status == CacheStatus.DOWNLOADING);
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null)
            return (false);

        CacheStatus status = audioCacheService.getStatus(uri);

        return (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
    }

    private boolean isPlayingThisPlaylist() {
        // isPlayingThisPlaylist only needs the service to hold an equivalent playlist;
        // isPlayingThisTrack also needs the service's trackIndex to equal the shown one;
        // isPlaylistAtTrack checks the playlist's own current index and needs no service.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isPlayingThisTrack() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.trackIndex == trackIndex);
    }

    private boolean isPlaylistAtTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private void loadTrack(int index) {
        if (playlist != null) {
            // When no item exists at index nothing changes, and trackIndex keeps its old value.
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                trackIndex = index;

                String itemTitle = item.title;
                String description = item.description;
                String dateText = "";
                // A parsable date becomes a relative span at minute resolution, such as an
                // abbreviated time ago; an unparsable one is shown as the raw string, and an empty
                // one hides the date view.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();

                    if (date != null)
                        dateText = DateUtils
                                .getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                        DateUtils.MINUTE_IN_MILLIS,
                                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                                .toString();
                    else
                        dateText = item.date;
                }
                String artistText = "";
                TextView textView = (TextView) findViewById(R.id.title_text);

                if (textView != null)
                    textView.setText(itemTitle);
                textView = (TextView) findViewById(R.id.track_text);
                // The position is one-based: trackIndex 0 in a 12-item playlist shows x_of_y with
                // 1 and 12.
                if ((trackIndex != -1) && (playlist != null)) {
                    String trackDescription;
                    Object[] args = new Object[2];

                    args[0] = trackIndex + 1;
                    args[1] = playlist.size();
                    trackDescription = getString(R.string.x_of_y, args);

                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) findViewById(R.id.date_text);
                if ((dateText != null) && (dateText.length() > 0)) {
                    if (textView != null) {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) findViewById(R.id.description_text);

                if (textView != null) {
                    // A missing description shows the no_description string instead of leaving the
                    // previous episode's text.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }

                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                textView = (TextView) findViewById(R.id.artist_text);

                if (artistText.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(artistText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The status text is refreshed from the cache, and the download bar is hidden
                // unless this uri is currently downloading.
                refreshCacheStatus(item.uri);

                if (getCacheState(item.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Durations are in seconds and the seek bar works in milliseconds: a duration of
                // 90 sets a maximum of 90000. A duration of 0 or less leaves total time and
                // maximum unchanged.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // A stored progress of 0 resets the seek bar to the start.
                updateProgressFromCache(item.uri);

                // The menu items and play state are refreshed last, after trackIndex has changed,
                // because each of these reads trackIndex.
                updateGoToTrackItem();
                updateMenuItems();
                syncWithService();

                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, savedValue) + ")", "Show Track", itemTitle);
            }
        }
    }

    /**
     * Finds the seek bar if needed, puts it at the start and shows 0:00.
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

    private void setupSeekBar() {

        // Always looked up again, since onStop nulls the field and the layout may have been
        // rebuilt.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null)) {
            boolean isPlayingSelection;

            isPlayingSelection = (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && (audioService.trackIndex == trackIndex);

            // Only a prepared service on the shown track gives a real duration and position; both
            // come from the service in milliseconds.
            if (audioService.isPrepared() && isPlayingSelection) {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                String timeString;

                if (position > 0) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }

                setCurrentTime(timeString);

                int length = audioService.getDuration();

                timeString = (length > 0) ? TimeFormatter.format(length) : "0:00";

                setTotalTime(timeString);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                /*
                 * We are not playing this track, so show the position saved in the cache.
                 */
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

                // Otherwise the position saved in the cache is shown, so an episode left midway
                // opens at that point.
                if ((audioCacheService != null) && (item != null)) {
                    int progress = audioCacheService.getProgress(item.uri);
                    String timeString;

                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        timeString = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTime(timeString);
                } else {
                    // With no cache service or no item, the bar goes to the start but the time
                    // text is left as it was.
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on each call; the tracking callbacks do nothing, and all
            // work happens per progress change.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. A drag seeks the service only when it is on the shown
                    // track, but the new position is always shown and stored in the cache so a
                    // later play starts there.
                    if (fromUser && (audioService != null)) {
                        boolean isPlayingSelection = (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (audioService.trackIndex == trackIndex);

                        if (isPlayingSelection) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentTrackUrl(), progress);
                        }
                    }
                }
            });

            // The pause button shows only when the service is playing this very track; any other
            // state shows play.
            boolean playing = audioService.isPlaying();
            boolean playingSelection = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                    && (audioService.trackIndex == trackIndex);
            playing = playing && playingSelection;

            updatePlayPauseButtons(playing);
        }
    }

    private void showCacheStatus(CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            // STOPPED and READY clear the status text; any other status shows its label.
            if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY))
                statusView.setText("");
            else {
                String message = status.getLabel(this);

                statusView.setText(message);
            }
        }
    }

    private void setStatusText(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    private void refreshCacheStatus(String uri) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(uri));
        }
    }

    private CacheStatus getCacheState(String uri) {
        if (audioCacheService != null) {
            return (audioCacheService.getStatus(uri));
        }
        return (CacheStatus.NONE);
    }

    /**
     * The container's click listener follows the visible button, so tapping anywhere on the
     * controls pauses while playing and plays otherwise.
     */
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
     * Plays the shown track in one of four ways: direct play of local or asset files, nothing for
     * live streams or non-remote items, play of a cached copy, or streaming or downloading
     * depending on the mode.
     */
    private void startPlayback(PlayMode mode) {
        String uri;
        AudioItem currentItem = null;

        // trackIndex must be a valid index before anything starts. If it is not, or no item exists
        // there, playback does nothing.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            // The playlist's current index is moved to the shown track and the playlist handed to
            // the service before any PLAY intent, so the service's TRACK_INDEX refers to the same
            // list.
            playlist.setCurrentIndex(trackIndex);
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            currentItem = playlist.getItem(trackIndex);
        }
        if (currentItem == null) {
            return;
        }

        // Local files and assets need no cache; they are played from the seek bar's position,
        // which is also stored as the item's progress.
        if (currentItem.isLocalFile() || currentItem.isAsset()) {
            // The item can be played directly.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            int position;

            // The seek bar's current position is the start point, so a track opened at a stored
            // progress resumes there.
            position = getSeekProgress();

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);

            if (audioCacheService != null) {
                audioCacheService.setProgress(currentItem.uri, position);
            }

            showCacheStatus(CacheStatus.PLAYING);
            startPlaybackService(intent);
        } else if (currentItem.isLiveStream() || !currentItem.isRemote()) {
            // We do nothing.
        } else if (audioCacheService != null) {
            // A cached copy is played instead of fetching the remote file again, whatever the play
            // mode.
            if (audioCacheService.hasLocalFile(currentItem.uri)) {
                // We have a local file, so play it.
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                int position = getSeekProgress();

                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                audioCacheService.setProgress(currentItem.uri, position);
                // The status shows streaming only when the service is already on this uri and
                // streaming; otherwise it shows playing.
                showCacheStatus((audioService != null) && isCurrentTrack(audioService.getCurrentItem().uri)
                        && audioService.isStreaming()
                        ? CacheStatus.STREAMING
                        : CacheStatus.PLAYING);
                startPlaybackService(intent);
                return;
            }

            /*
             * We do not have a local file.
             */
            if (mode == PlayMode.STREAM) {
                // Streaming request.
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);

                // Stream mode plays the remote uri directly without downloading it first.
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                int position = getSeekProgress();

                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                audioCacheService.setProgress(currentItem.uri, position);
                // The status shows playing only when the service is already on this uri from a
                // local file; otherwise it shows streaming.
                showCacheStatus((audioService != null) && isCurrentTrack(audioService.getCurrentItem().uri)
                        && audioService.isPlayingLocalFile()
                        ? CacheStatus.PLAYING
                        : CacheStatus.STREAMING);
                startPlaybackService(intent);
            } else if (canDownload(currentItem.uri)) {
                // Download request.
                uri = currentItem.uri;

                // An empty uri cannot be downloaded, so the request stops here.
                if ((uri == null) || (uri.length() <= 0)) {
                    return;
                }

                // The seek bar's position is stored before the download starts; a toast reports a
                // refused download or missing external storage.
                if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setProgress(currentItem.uri, getSeekProgress());
                    if (!audioCacheService.startDownload(uri, true))
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        } else
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
    }

    /**
     * Pauses only when the service is on the shown track; otherwise the call does nothing.
     */
    private void pausePlayback() {
        String uri;
        boolean isPlayingSelection;

        isPlayingSelection = (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.trackIndex == trackIndex);

        if (!isPlayingSelection) {
            return;
        }

        uri = getCurrentTrackUrl();

        if (audioCacheService != null) {
            // The cache status is set to PAUSED before the PAUSE intent is sent.
            audioCacheService.setStatus(uri, CacheStatus.PAUSED);
        }

        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);

        startService(intent);
    }

    /**
     * Does nothing without a cache service. Otherwise a stored progress above 0 moves the bar and
     * time; 0, or a missing seek bar, resets to 0:00.
     */
    private void updateProgressFromCache(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);

            if ((progress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Returns 0 when no seek bar exists, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return (seekBar.getProgress());
        }
        return (0);
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentTrackUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                return (item.uri);
            }
        }
        return ("");
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Finds the seek bar lazily, because onStop clears the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return (seekBar);
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            // The menu is invalidated only when the visibility really changes, avoiding a rebuild
            // on each loadTrack or broadcast.
            boolean wasVisible = goToTrackItem.isVisible();
            // Visible only when the service plays this playlist while the playlist's current index
            // differs from the shown track.
            boolean shouldBeVisible = (audioService != null) && (trackIndex != -1)
                    && isPlayingThisPlaylist() && !isPlaylistAtTrack();

            if (wasVisible != shouldBeVisible) {
                goToTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Same rules as onPrepareOptionsMenu but applied to the stored items directly; the dirty flag
     * rebuilds the menu only when some visibility changed.
     */
    private void updateMenuItems() {
        boolean dirty = false;

        // Download options apply only to remote items that are not stored locally.
        if ((audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentTrackUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);

            boolean isDownloadableItem = (currentItem != null && currentItem.isRemote()) && !audioCacheService.hasLocalFile(uri);

            if (downloadItem != null) {
                boolean shouldShow = isDownloadableItem && canDownload(uri);

                if (downloadItem.isVisible() != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    dirty = true;
                }
            }

            if (cancelDownloadItem != null) {
                // Here cancel follows DOWNLOADING only, while onPrepareOptionsMenu also shows it
                // for QUEUED.
                boolean shouldShow = (isDownloadableItem && isDownloading(uri));

                if (cancelDownloadItem.isVisible() != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    dirty = true;
                }
            }

            if (deleteItem != null) {
                boolean shouldShow = (currentItem != null && currentItem.isRemote()) && audioCacheService.hasLocalFile(getCurrentTrackUrl());

                if (deleteItem.isVisible() != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    dirty = true;
                }
            }
        } else {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                dirty = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                dirty = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                dirty = true;
            }
        }
        if (dirty) {
            supportInvalidateOptionsMenu();
        }
    }

    private void stopBlinking() {
        // Needs currentTimeView; before that view is found the timer is not stopped here.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void syncWithService() {
        if (audioService != null) {
            // Mirrors STATE_CHANGED handling using the service's state at the moment of loading a
            // track.
            updatePlayPauseButtons(audioService.isPlaying());

            PlaybackState serviceState = audioService.getState();

            if (serviceState == PlaybackState.Playing) {
                // Set up the seek bar based on what the service is doing.
                setupSeekBar();
                stopBlinking();
                showCacheStatus(resolveCacheState(getCurrentTrackUrl(), CacheStatus.PLAYING));
            } else if (serviceState == PlaybackState.Paused) {
                startBlinking();
                showCacheStatus(CacheStatus.PAUSED);
            } else if (serviceState == PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                showCacheStatus(resolveCacheState(getCurrentTrackUrl(), CacheStatus.STOPPED));
            } else if (serviceState == PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    // Buffering text appears only for a remote item without a local copy, since a
                    // cached file needs no network.
                    if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // The mode is read at click time, so a preference change picked up by onStart applies
            // to the next tap.
            final PlayMode playMode = Podcast24768_Episode.this.playMode;

            startPlayback(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24768");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Keeps the UI in step with the playback service.
     *
     * This broadcast receiver is registered in onStart() and unregistered in onStop(). It reflects state and position changes of the playing
     * item, and shows a new track when the service moves to one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(type)) {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                // A broadcast without a player type defaults to 0, which counts as another player
                // and resets this screen.
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem updateCurrentItem = (AudioItem) intent
                        .getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                /*
                 * Only react to state changes of the podcast player for the track shown here.
                 */
                Playlist currentList = (Podcast24768_Episode.this.playlist != null) ? Podcast24768_Episode.this.playlist
                        : null;
                // The broadcast must concern the playlist's current item and that item must be the
                // shown track; otherwise this screen shows it as not playing.
                boolean isSameTrack = (currentList != null)
                        && (updateCurrentItem != null)
                        && (currentList.getCurrentIndex() == trackIndex)
                        && updateCurrentItem.isSameAs(currentList.getCurrentItem());

                if ((playerType != 2) || !isSameTrack) {
                    /*
                     * The service is busy with another track, so show this one as not playing.
                     */
                    Podcast24768_Episode.this.resetProgress();
                    Podcast24768_Episode.this.updatePlayPauseButtons(false);
                    Podcast24768_Episode.this.stopBlinking();
                    return;
                }

                // stateName must be the name of a PlaybackState constant, or valueOf throws.
                PlaybackState state = PlaybackState.valueOf(stateName);

                updatePlayPauseButtons(state == PlaybackState.Playing);
                if (state == PlaybackState.Playing) {
                    setupSeekBar(); // We were paused and needed to show progress bar.
                    stopBlinking();
                    showCacheStatus(resolveCacheState(getCurrentTrackUrl(), CacheStatus.PLAYING));
                } else if (state == PlaybackState.Paused) {
                    startBlinking();
                    showCacheStatus(CacheStatus.PAUSED);
                } else if (state == PlaybackState.Stopped) {
                    resetProgress();
                    stopBlinking();
                    showCacheStatus(resolveCacheState(getCurrentTrackUrl(), CacheStatus.STOPPED));
                } else {
                    // Preparing and any other state return here, so only the states handled above
                    // go on to the go-to-track check.
                    if (state == PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()
                                    && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    return;
                }

                // The go-to-track item is refreshed only after a Playing state.
                if (PlaybackState.valueOf(stateName) == PlaybackState.Playing)
                    updateGoToTrackItem();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(type)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                // Positions for other uris are ignored.
                if (!isCurrentTrack(uri)) {
                    return;
                }
                int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                if (audioCacheService != null) {
                    // The position is also stored in the cache, so reopening the episode later
                    // shows where it was left.
                    audioCacheService.setProgress(uri, position);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(type)) {
                // Nothing to update for the now playing text.
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(type)) {
                int newIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                // A track change is followed only when the service plays this playlist, and only
                // if the new index differs from the shown one.
                if (newIndex != trackIndex && isPlayingThisPlaylist()) {
                    loadTrack(newIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(type)) {
                // Playback errors are shown only while the service is bound.
                if (Podcast24768_Episode.this.audioService != null) {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /*
     * This broadcast receiver is registered in onStart() and unregistered in onStop(). It keeps the status text and the menu items in step
     * with the audio cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getAction();

            // LOADED refreshes the menu only for the shared cache file or this feed's file.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(type)) {
                /*
                 * A cache file was loaded, so refresh the menu.
                 */
                String name = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                if (name != null && (name.equals("audio_cache.dat") || name.equals(CACHE_FILENAME))) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(type)) {
                // The download process has just started, so update the menu.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentTrackUrl())) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(type)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(type)) {
                // The download is complete, or we already had the file. We update the menu.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Each branch below acts only when the broadcast's uri is the shown track's uri.
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentTrackUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheStatus.DOWNLOADED);

                    // Store the DOWNLOADED status, with the live playback position if available.
                    int liveProgress;
                    // -1 marks "no live position" unless the service is playing or paused on the
                    // shown track. Then its position is stored with DOWNLOADED, even when it is 0.
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        liveProgress = audioService.getPosition();
                    } else {
                        liveProgress = -1;
                    }

                    // Example: paused at 42000 ms on this track stores DOWNLOADED with progress
                    // 42000; with no live position only the status becomes DOWNLOADED and the
                    // stored progress is kept.
                    if (uri != null && audioCacheService != null && playlist != null) {
                        if (liveProgress != -1) {
                            audioCacheService.setProgressWithStatus(uri, liveProgress, CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(type)) {
                // The cache entry has been deleted, so we update the menu.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentTrackUrl())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    // The Deleted text stays for 4500 ms, then is replaced; a toast confirms the
                    // deletion at once.
                    if (handler != null) {
                        /*
                         * Replace the "Deleted" status after 4.5 seconds with one matching the state of the player.
                         */
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // The player state wins over the cache status. If onStop has run
                                // by then, both services are null and only the menu is refreshed.
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        showCacheStatus(CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        showCacheStatus(CacheStatus.PAUSED);
                                    else if (audioCacheService != null)
                                        showCacheStatus(audioCacheService.getStatus(getCurrentTrackUrl()));
                                } else if (audioCacheService != null)
                                    showCacheStatus(audioCacheService.getStatus(getCurrentTrackUrl()));
                                Podcast24768_Episode.this.updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast24768_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(type)) {
                // The download was cancelled, so we update the menu.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // A cancelled download shows CANCELLED and refreshes the menu; the download bar is
                // hidden only by the FileDownloader CANCELLED broadcast.
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentTrackUrl())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(type)) {
                // There is an error, so we update the menu.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentTrackUrl())) {
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                    // A non-empty message is shown inside error_message; otherwise the generic
                    // ERROR label is shown.
                    if ((message != null) && (message.length() > 0)) {
                        String statusText;
                        statusText = context.getString(R.string.error_message, message);

                        setStatusText(statusText);
                    } else
                        showCacheStatus(CacheStatus.ERROR);
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(type)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Changes for other uris are ignored.
                if (file == null || file.length() <= 0 || !file.equals(getCurrentTrackUrl())) {
                    return;
                }

                String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

                if (statusName != null) {
                    // statusName must be a CacheStatus constant name, or valueOf throws.
                    CacheStatus status = CacheStatus.valueOf(statusName);

                    showCacheStatus(status);
                    updateMenuItems();
                } // else we just do not show anything.
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop; turns byte progress, cancellation and
     * errors of downloads for the shown track into status text, the download bar and menu updates.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(type)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri == null || uri.length() <= 0 || !uri.equals(getCurrentTrackUrl())) {
                    return;
                }
                long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                // With a known total the text shows both sizes; with a total of 0 or less only the
                // downloaded bytes are shown and the bar is left as it was.
                if (total > 0) {
                    setStatusText(TimeFormatter.formatProgress(context, progress, total,
                            context.getString(R.string.downloading_x_of_y_bytesize)));

                    // Both byte counts go through the same conversion before reaching the progress
                    // bar, so maximum and progress stay in the same units.
                    int progressUnits = TimeFormatter.toProgressUnits(progress);
                    int totalUnits = TimeFormatter.toProgressUnits(total);

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setMax(totalUnits);
                        downloadProgress.setProgress(progressUnits);
                        // The bar shows while progress is below the total and hides once they are
                        // equal.
                        downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
                    }
                } else
                    setStatusText(TimeFormatter.formatProgress(context, progress,
                            context.getString(R.string.downloading_x_bytesize)));
                // The menu is refreshed on each progress event, so cancel and download entries
                // follow the current cache status.
                Podcast24768_Episode.this.updateMenuItems();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(type)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                // Cancellation also hides the download bar, unlike the cache service's CANCELLED
                // broadcast.
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentTrackUrl())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(type)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri == null || uri.length() <= 0 || !uri.equals(getCurrentTrackUrl())) {
                    return;
                }
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                // Errors show the message if one is given, else the ERROR label, and always hide
                // the download bar.
                if ((message != null) && (message.length() > 0)) {
                    String statusText;
                    statusText = context.getString(R.string.error_message, message);
                    setStatusText(statusText);
                } else
                    showCacheStatus(CacheStatus.ERROR);
                hideDownloadProgress();
                updateMenuItems();
            }
        }
    }
}
