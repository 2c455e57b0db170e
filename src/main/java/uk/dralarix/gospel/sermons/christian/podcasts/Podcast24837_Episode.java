/*
 * Shows one episode of a podcast playlist with play and pause controls, a seek bar, a status line
 * and download, delete and cancel actions in a long-press context menu and the options menu.
 * Playback runs in AudioService and downloads, saved positions and per-file cache status live in
 * AudioCacheService. The activity binds to both services in onStart and drops them in onStop.
 * Because the services connect asynchronously, nearly every method checks audioService,
 * audioCacheService and playlist for null first. The shared state is playlist plus trackIndex:
 * showTrack fills the screen for one item, and the service callbacks and three local broadcast
 * receivers keep the controls, status text and menus in step.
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
 * Lifecycle order matters here. onCreate wires the buttons and context menus. onStart loads the
 * playlist, shows the track, binds both services and registers the receivers. onStop saves the
 * cache, unbinds, unregisters and forgets the cached view references, so each onStart rebuilds the
 * connections from scratch.
 */
public class Podcast24837_Episode extends AndromoActivity {

    /**
     * Static switch for the download entries: when false, onCreateContextMenu adds no download
     * items and onPrepareOptionsMenu hides the download, cancel and delete options.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared across instances and consulted only by shouldShowAds, with the key "none".
     */
    private static AndromoActivity.AdGate accessChecker = new AndromoActivity.AdGate();
    /**
     * Used only to post the delayed status refresh after a DELETED cache broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex. showTrack uses it
     * only to build the analytics label.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen; -1 means none. It is assigned only by
     * showTrack, after the item lookup succeeds, and by the saved-state restore in onCreate.
     */
    private int trackIndex = -1;
    /**
     * When true, the share action is forced into the toolbar; when false it is removed from the
     * options menu.
     */
    private boolean shareEnabled = true;
    /**
     * Written only when applyThemeColors receives a value other than -1, and applied as the
     * background of the controls and the episode header.
     */
    private int headerColor;
    /**
     * Fallback tint for the icons and text. applyColors replaces it either with the theme's text
     * colour or with an explicit colour.
     */
    private int accentColor = 0xdfffffff;
    /**
     * These four menu items are captured in onCreateOptionsMenu and stay null until the menu
     * exists, so every updater checks them for null before toggling visibility.
     */
    private MenuItem gotoCurrentMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    /**
     * The view fields from here down to pauseButton are looked up lazily with findViewById by
     * their setters. onStop clears statusText and seekBar so the next lookup finds the current
     * views.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    /**
     * Flipped by the blinker runnable each time it runs, so the current-time text alternates
     * between visible and invisible.
     */
    private boolean blinkVisible;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Replaced in onStart by PodcastPreferences.getPlayMode. playTrack uses it to decide between
     * streaming a remote item and downloading it.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceConnected is true only between a successful onServiceConnected and the next
     * disconnect or onStop. serviceBindPending is set before bindService, so that onStart and
     * startAndBindPlayback do not bind a second time while a connection is still on its way.
     */
    private boolean serviceConnected;
    private boolean serviceBindPending;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Same pairing for the cache service: Bound reflects an established connection and BindPending
     * blocks a second bindService from onStart.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindPending;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Created once per activity. updateButtons switches the buttons container between these two
     * listeners depending on whether the pause button is showing.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    /**
     * Connection to the playback service. On connect it reconciles this activity's playlist with
     * the one the service already holds, so that returning to the screen does not interrupt
     * something else that is playing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder exposes the service through serviceRef. If that yields null, the callback
            // returns without marking the connection, so serviceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            if (audioService == null) {
                return;
            }

            serviceConnected = true;

            // Refreshes the seek bar and buttons first, using whatever playlist and track this
            // activity held before the reconciliation below.
            refreshPlaybackUi();

            // Handle playlist sync on connection
            if (playlist != null) {
                // This activity has its own playlist reference
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three-way choice. If the service is empty, it takes this playlist. If it holds
                // the same list, the activity adopts the service's instance so both share one
                // current index. If it holds a different list that is not Preparing, Playing or
                // Paused, it is replaced. Otherwise the playing list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service doesn't have a playlist, set this one
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this activity stamps on every request to the
                    // service. The STATE_CHANGED receiver ignores broadcasts that carry any other
                    // type.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Service and activity have the same playlist, switch activity to use the existing playlist instead
                    playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState != PlaybackState.Preparing
                        && servicePlaylist.playbackState != PlaybackState.Playing
                        && servicePlaylist.playbackState != PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The goto-current item depends on audioService, which has only just become
                // available, so the options menu is rebuilt to let onPrepareOptionsMenu recompute
                // it.
                supportInvalidateOptionsMenu();
                // The current track is the one shown here and is paused
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == PlaybackState.Paused) {
                    // This matches the Paused handling in syncPlaybackState and in the
                    // STATE_CHANGED receiver, but applies only when the service's current item is
                    // the very item shown here.
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // Activity doesn't have a playlist reference
                // Check if service is playing a playlist that belongs to this activity
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the activity adopts the service's playlist only if
                // the service was started with player type 2 and the list names this activity.
                // That means activityClassName is equal to this class name, or ownerName is a
                // substring of it. The service's current index then becomes the shown track.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    // Check by class name
                    String className = Podcast24837_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName) ||
                            className.contains(servicePlaylist.ownerName)) {
                        // This is the same activity, use the service's playlist
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the reference is dropped. The bind flags are reset in onStop.
            serviceConnected = false;
            audioService = null;
        }
    };
    /**
     * Connection to the cache service. On connect it loads the cache files and fills the status,
     * saved position and menu items that showTrack could not fill while the service was absent.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {

                // The shared cache file is selected first and then the file for this podcast is
                // merged into it. onStart repeats the same two calls when the connection already
                // exists.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24837_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // Only restore progress from cache if audio service isn't playing this track
                        // (otherwise we'd overwrite the actual playback position with saved position)
                        boolean serviceIsPlayingThis = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex;
                        // Example: the service is playing this track at 95 s and the cache still
                        // holds 60 s from an earlier save. Skipping the restore keeps the bar at
                        // the live 95 s.
                        if (!serviceIsPlayingThis) {
                            updateProgressFromCache(item.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Each tick applies blinkVisible to the current-time text and then inverts it, so successive
     * ticks show and hide the text.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling poll that copies the service position into the seek bar once per second.
     * It reposts only while the service is playing, so pause or stop ends the chain and
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                // The bar is touched only when the service is on this playlist and on the shown
                // index. For any other track the poll keeps running while the service plays but
                // leaves the display as it is.
                boolean hasPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = hasPlaylist && audioService.trackIndex == trackIndex;
                if (isCurrentTrack) {
                    int currentPos = audioService.getPosition();
                    // A position of 0 or below shows "0:00" and an empty bar rather than
                    // formatting the raw value.
                    if (currentPos > 0) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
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

    /**
     * The cache status wins over the fallback unless it is NONE or the cache is unbound. Example:
     * with the service Playing and the cache reporting DOWNLOADING, the label shows DOWNLOADING;
     * with NONE it shows PLAYING.
     */
    private CacheStatus resolveCacheState(String uri, CacheStatus fallback) {
        CacheStatus cacheState = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
        return cacheState != CacheStatus.NONE ? cacheState : fallback;
    }

    /**
     * A value of -1 (0xffffffff) asks for the toolbar theme's text colour. If the theme attribute
     * does not resolve, the previous accent colour is kept, initially 0xdfffffff. Any other value
     * is used as given, and it then tints both buttons and the five player and episode text views,
     * skipping views that are absent.
     */
    private void applyColors(int accentColor) {
        if (accentColor == 0xffffffff) {
            int colorTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                // Use the toolbar theme's color
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorTheme));
                accentColor = this.accentColor;
            }
        }
        else {
            this.accentColor = accentColor;
        }

        // Set accent color for player buttons
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps the icon's shape and alpha and replaces its colour with the accent.
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set accent color for player text elements
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.accentColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }

        // Set accent color for episode info text elements
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.accentColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.accentColor);
        }
    }
    @Override
    protected final void applyThemeColors(int headerColor, int accentColor) {
        if (headerColor != 0xffffffff) {
            this.headerColor = headerColor;

            // Set header color for player background
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.headerColor);
            }

            // Set header color for episode header background
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.headerColor);
            }
        }

        // Apply the accent color to the player and episode info
        applyColors(accentColor);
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
        return getString(R.string.Podcast24837_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return accessChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * startService always delivers the command intent, for example PLAY with its track, player
     * type and seek extras. Binding happens only once: when not yet connected, the UI refresh
     * waits for onServiceConnected; otherwise it runs at once.
     */
    private void startAndBindPlayback(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            serviceBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshPlaybackUi();
    }

    /**
     * showPause true makes the pause button visible, hides play and makes a tap on the container
     * pause. false does the reverse. Missing views are looked up on first use and skipped if still
     * absent.
     */
    private void updateButtons(boolean showPause) {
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
            buttonsView.setOnClickListener((showPause ? pauseListener : playListener));
        }
        if (playButton != null) {
            // Show play button if not playing
            playButton.setVisibility((showPause ? View.GONE : View.VISIBLE));
        }
        if (pauseButton != null) {
            // Show pause button if playing
            pauseButton.setVisibility((showPause ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Looks the id up first, so building the menu twice never adds a duplicate entry. Items go in
     * with no group and no ordering.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResourceId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResourceId);
        }
    }

    /**
     * Returns false when the cache is unbound. Otherwise every status outside the four listed,
     * such as NONE, CANCELLED or ERROR, allows a new download, which lets a failed or cancelled
     * file be fetched again.
     */
    private boolean canDownload(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus cacheStatus = audioCacheService.getStatus(filename);
        // Only allow download if not already queued, downloading, downloaded, or playing
        return !(cacheStatus == CacheStatus.QUEUED ||
                cacheStatus == CacheStatus.DOWNLOADING ||
                cacheStatus == CacheStatus.DOWNLOADED ||
                cacheStatus == CacheStatus.PLAYING);
    }

    /**
     * Fills the whole screen for one playlist item and records it as trackIndex. If there is no
     * playlist or no item at the index, nothing changes, including trackIndex. It ends by syncing
     * cache status, saved progress, menus and playback controls, so it is the single entry point
     * whenever the shown track changes.
     */
    private void showTrack(int trackIndex) {

        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        this.trackIndex = trackIndex;

        String titleText = item.title;
        String descriptionText = item.description;
        String artistText = "";
        String sourceText = "";
        // A parseable date is shown relative to now at minute resolution with abbreviated units
        // and months. An unparseable date is shown as the raw string, and an empty date hides the
        // date view.
        if (item.date != null && item.date.length() > 0) {
            Date pubDate = DateParser.parse(item.date);
            Date now = new Date();
            if (pubDate != null) {
                String relativeDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                sourceText = relativeDate;
            } else {
                sourceText = item.date;
            }
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(titleText);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Human-facing numbering is one-based: index 3 in a 10-item playlist gives the x_of_y
            // text with 4 and 10.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackView != null) {
                trackView.setText(trackText);
                trackView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackView != null) {
                trackView.setVisibility(View.GONE);
            }
        }

        TextView sourceView = (TextView) findViewById(R.id.date_text);
        if (sourceText != null && sourceText.length() > 0) {
            if (sourceView != null) {
                sourceView.setText(sourceText);
                sourceView.setVisibility(View.VISIBLE);
            }
        } else {
            if (sourceView != null) {
                sourceView.setVisibility(View.GONE);
            }
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            // Only null gets the no_description placeholder; an empty description is set as is.
            descriptionView.setText((descriptionText == null ? getString(R.string.no_description) : descriptionText));
        }

        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
        View horizontalRuleView = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        if (artistText.length() > 0) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (horizontalRuleView != null) {
                horizontalRuleView.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(artistText);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (horizontalRuleView != null) {
                horizontalRuleView.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }

        updateCacheStatus(item.uri);

        CacheStatus downloadState = getCacheState(item.uri);

        // Hide download progress bar if not downloading
        if (downloadState != CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Item durations are in seconds while the seek bar counts milliseconds, the same unit as
        // the service positions. A 1800 s episode gets a maximum of 1,800,000. A duration of 0
        // leaves the previous maximum and total text in place.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // The saved position is shown first. If the service is playing this track,
        // syncPlaybackState below calls refreshPlaybackUi and replaces it with the live position.
        updateProgressFromCache(item.uri);

        updateGotoMenuItem();
        updateCacheMenuItems();
        syncPlaybackState();
        // The event label combines the activity name resolved from podcastId with the episode
        // title.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", titleText);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(Podcast24837_Episode.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Context menu ids: 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play
     * in the preferred mode, 16 pause, 17 stop, 18 rewind, 19 delete. Only the paths that reach a
     * break fall through to the Play analytics event: 11 once a download is requested, 14 and 15.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        String downloadUri;

        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        // A fresh request code from RequestCodes.next() goes into the
                        // PendingIntent that the cache service receives as its autoplay intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast24837.createPlayPendingIntent(this, playlist, trackIndex, currentTrack.title, requestCode);
                        if (audioCacheService != null) {
                            // When the cache is bound it is called directly. Otherwise the same
                            // request travels as a DOWNLOAD intent with FROM_URI, AUTOPLAY true
                            // and the PendingIntent, and is started against the service.
                            audioCacheService.startDownloadWithAutoplay(getCurrentTrackUri(), false, true, autoplayIntent);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            String trackUri = getCurrentTrackUri();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackUri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached when there is no playlist or no item at trackIndex. It returns without a
                // download and without logging.
                return true;

            case 12:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentTrackUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadUri = getCurrentTrackUri();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", downloadUri);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentTrackUri());
                }
                return true;

            case 14:
                // Stream always uses STREAM mode, whatever the preference, so a remote file
                // without a local copy is played from the network rather than downloaded.
                playTrack(PlayMode.STREAM);
                break;

            case 15:
                playTrack(playerType);
                break;

            case 16:
                // Pause is sent only when the service is on this playlist and this track.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17:
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:
                if (isServicePlayingPlaylist()) {
                    // Rewinds the service to 0 and stores 0 for the playlist's current item, which
                    // can differ from the shown track. The bar is reset only when the shown track
                    // is the one the service is on.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            audioCacheService.setProgress(currentTrack.uri, 0);
                        }
                    }
                    // Reset the seekbar and current time display if this is the current track
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentTrackUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    String deleteUri = getCurrentTrackUri();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", deleteUri);
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        Analytics.logEvent("Podcast Episode", "Play", "Podcast24837");
        return true;
    }

    /**
     * Chooses how to play the shown item. A local file or asset plays directly. A remote file that
     * is already cached plays from the cache. A remote file in STREAM mode plays from the network.
     * Any other mode downloads the file instead. Live streams and items that are neither local,
     * asset nor remote get no action beyond handing the playlist to the service.
     */
    private void playTrack(PlayMode playerType) {

        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Only when the service is already bound is it pointed at this playlist, with player type
        // 2 and autoplay, before the PLAY intent arrives. An unbound service learns the track only
        // from the intent extras.
        if (audioService != null) {
            // Switch the service to this activity's playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        if (item.isLocalFile() || item.isAsset()) {

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // Playback resumes where the seek bar stands, which is the saved or dragged position.
            // It is 0 when the bar is missing.
            int seekPos = this.getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);

            // Store progress in cache immediately so we can quickly resume even before progress update occurs
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekPos);
            }

            updateStatusText(CacheStatus.PLAYING);

            startAndBindPlayback(intent);

        } else if (!item.isLiveStream() && item.isRemote()) {

            // Remote items need the cache service to tell whether a local copy exists, so without
            // it the user gets a toast and nothing plays.
            if (audioCacheService == null) {
                Toast.makeText(
                        this,
                        R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG).show();
                return;
            }

            String filename = item.uri;

            if (audioCacheService.hasLocalFile(filename)) {

                // Play the cached file
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int seekPos = this.getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);

                // Store progress in cache immediately so we can quickly resume even before progress update occurs
                audioCacheService.setProgress(filename, seekPos);

                // The label is PLAYING unless the service's current item is this same URI and the
                // service reports it is streaming, in which case STREAMING is kept.
                CacheStatus newStatus = CacheStatus.PLAYING;
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                    if (audioService.isStreaming()) {
                        newStatus = CacheStatus.STREAMING;
                    }
                }

                updateStatusText(newStatus);

                startAndBindPlayback(intent);

            } else if (playerType == PlayMode.STREAM) {

                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int seekPos = this.getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);

                // Store progress in cache immediately so we can quickly resume even before progress update occurs
                audioCacheService.setProgress(item.uri, seekPos);

                // The mirror case of the cached branch: STREAMING unless the service already has
                // this URI and reports a local file.
                CacheStatus newStatus = CacheStatus.STREAMING;
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                    if (audioService.isPlayingLocalFile()) {
                        newStatus = CacheStatus.PLAYING;
                    }
                } else {
                    newStatus = CacheStatus.STREAMING;
                }

                updateStatusText(newStatus);

                startAndBindPlayback(intent);

            } else {

                // Download the file instead of streaming it
                if (!canDownload(filename)) {
                    return;
                }

                String fileUri = item.uri;
                if (fileUri == null || fileUri.length() <= 0) {
                    return;
                }

                if (StorageUtils.isExternalStorageAvailable()) {

                    // The bar position is stored for the URI before the download is queued, so the
                    // saved position survives even if no playback follows.
                    audioCacheService.setProgress(item.uri, this.getSeekPosition());

                    if (!audioCacheService.startDownload(fileUri, true)) {

                        Toast.makeText(
                                this,
                                R.string.error_unable_to_start_download,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_external_storage_not_available,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * True only for an active download. QUEUED does not count, unlike in isQueuedOrDownloading
     * below.
     */
    private boolean isDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus cacheStatus = audioCacheService.getStatus(filename);
        return cacheStatus == CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus cacheStatus = audioCacheService.getStatus(filename);
        return (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING);
    }

    /**
     * Null and empty names never match. That also keeps an empty URI from matching
     * getCurrentTrackUri's empty result when no track is shown.
     */
    private boolean isCurrentFile(String filename) {
        return (filename != null && filename.length() > 0 && filename.equals(getCurrentTrackUri()));
    }

    /**
     * NONE stands for both an unbound cache and a file the cache does not know.
     */
    private CacheStatus getCacheState(String filename) {
        CacheStatus cacheStatus = CacheStatus.NONE;

        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getStatus(filename);
        }

        return cacheStatus;
    }

    /**
     * Shows raw text, for example buffering or error messages, while updateStatusText shows a
     * status label.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the line; every other status shows its label from getLabel.
     */
    private void updateStatusText(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                // No status text for STOPPED and READY states
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Does nothing when the cache is unbound, so the previous text stays in place.
     */
    private void updateCacheStatus(String filename) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(filename);
            updateStatusText(status);
        }
    }

    /**
     * A saved position of 0 or less resets the bar and time text to the start.
     */
    private void updateProgressFromCache(String filename) {
        // An unbound cache leaves the bar and the time as they are. A missing seek bar also falls
        // through to resetProgress.
        if (audioCacheService != null) {
            int seekPos = audioCacheService.getProgress(filename);
            if (seekPos > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.format(seekPos));
            } else {
                resetProgress();
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    /**
     * Lazy lookup. The result may be null if the layout has no seek bar, so callers check it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Compares playlists only. It is true whenever the service holds this list, even if stopped or
     * on a different track.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks the playlist's own current index against the shown index, without asking the service.
     */
    private boolean isCurrentTrackSelected() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service is on this playlist and index, whatever its state. Callers that need
     * actual playback also test isPlaying or isPaused.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
    }

    private void pausePlayback() {

        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (audioService.trackIndex == trackIndex) {

                // Update the cache status
                if (audioCacheService != null) {
                    // The cache status is set to PAUSED before the PAUSE command goes out, so the
                    // stored status does not depend on the service's own broadcast.
                    audioCacheService.setStatus(getCurrentTrackUri(), CacheStatus.PAUSED);
                }

                Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Returns the seek bar's progress in milliseconds, or 0 when the bar is absent.
     */
    private int getSeekPosition() {

        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The receivers' equality
     * checks against non-empty URIs then never match.
     */
    private String getCurrentTrackUri() {
        // Get the filename for the current track
        String filename = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                filename = item.uri;
            }
        }
        return filename;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24837_activity_title);

        // Inflate player controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated layout keeps the id it declares instead of taking the stub's
            // id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View controlsView = musicControlsStub.inflate();
            if (controlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);

            // Long-pressing play, pause or the buttons container opens the menu built in
            // onCreateContextMenu.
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
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24837");
        }

        // Restore the selected track from the instance state
        if (savedInstanceState != null) {
            // "Track" is the key written in onSaveInstanceState. Bundle.getInt returns 0 when the
            // key is missing.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // No track restored: take the selected track from the intent
        if (playlist != null && trackIndex == -1) {
            Intent startIntent = getIntent();
            if (startIntent != null) {
                // A missing TRACK_INDEX gives -1, which showTrack rejects, so nothing is shown.
                int selectedTrack = startIntent.getIntExtra("TRACK_INDEX", -1);

                // Use the loaded playlist from the singleton
                playlist = Podcast24837_PlaylistManager.getCurrentPlaylist();

                showTrack(selectedTrack);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply default colors
        applyColors(0xffffffff); // -1 will use theme colors
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() &&
                    !audioCacheService.hasLocalFile(getCurrentTrackUri())) {
                if (downloadEnabled && canDownload(getCurrentTrackUri())) {
                    addMenuItem(
                            menu,
                            11,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(
                            menu,
                            12,
                            R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentTrackUri())) {
                    addMenuItem(
                            menu,
                            13,
                            R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only when the cache status is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING and PAUSED. For example, NONE, QUEUED or ERROR show it.
                boolean showPlayMenuItem = false;
                String filename = getCurrentTrackUri();
                if (audioCacheService != null) {

                    CacheStatus status = audioCacheService.getStatus(filename);
                    switch (status) {
                        case STREAMING:
                        case DOWNLOADING:
                        case DOWNLOADED:
                        case PLAYING:
                        case PAUSED:
                            break;

                        default:
                            showPlayMenuItem = true;
                            break;
                    }
                }

                if (showPlayMenuItem) {
                    addMenuItem(
                            menu,
                            14,
                            R.string.audio_context_menu_stream);
                }

                if (this.isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(
                            menu,
                            16,
                            R.string.audio_context_menu_pause);
                }

                if (this.isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(
                            menu,
                            17,
                            R.string.audio_context_menu_stop);
                }

            } else if (audioService == null) {

                // audioService is null here, so isCurrentTrackPlaying is false and the
                // short-circuit adds Play without touching the service.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(
                            menu,
                            15,
                            R.string.audio_context_menu_play);
                }
            } else {

                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(
                            menu,
                            15,
                            R.string.audio_context_menu_play);
                }

                if (this.isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(
                            menu,
                            16,
                            R.string.audio_context_menu_pause);
                }

                if (this.isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(
                            menu,
                            17,
                            R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears whenever the bar is past 0, even with no service. Choosing it then
            // does nothing because isServicePlayingPlaylist is false.
            if (this.seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(
                        menu,
                        18,
                        R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever a local copy exists, for any item type.
            if (audioCacheService.hasLocalFile(getCurrentTrackUri())) {
                addMenuItem(
                        menu,
                        19,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, optionsMenu);

        gotoCurrentMenuItem = optionsMenu.findItem(R.id.goto_current_track);
        downloadMenuItem = optionsMenu.findItem(R.id.download);
        cancelDownloadMenuItem = optionsMenu.findItem(R.id.cancel_download);
        deleteMenuItem = optionsMenu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareMenuItem = optionsMenu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set appropriate icon
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(menuInflater, optionsMenu);
    }

    @Override
    public void onDestroy() {
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {

        if (intent != null) {

            // Set the newly passed-in intent so subsequent calls to getIntent() return the latest one.
            setIntent(intent);

            // Update the playlist reference if a new one was loaded
            Playlist loadedPlaylist = Podcast24837_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null) {

                playlist = loadedPlaylist;
            }

            // Update the currently selected track
            int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);

            if (selectedTrack != -1) {

                showTrack(selectedTrack);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Without a playlist the toast says error_no_playlist. With a playlist but no
                // current index (-1) it says no_current_track.
                int errorMessageId = 0;
                int currentTrackIndex = -1;
                if (playlist != null) {
                    currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {

                        showTrack(currentTrackIndex);
                        return true;
                    }

                    errorMessageId = R.string.no_current_track;
                } else {
                    errorMessageId = R.string.error_no_playlist;
                }

                Toast.makeText(
                        this,
                        errorMessageId,
                        Toast.LENGTH_LONG).show();
            }

            return true;
            // Share text is the title plus any of artist, album and date in parentheses, then the
            // URI. Example: title "Ep 5", artist "A", no album, parseable date gives "Ep 5 (A,
            // <short date>) <uri>". A date that does not parse is left out of the parentheses.
            case R.id.share: {
                String shareText = "";
                String subject = getTitle().toString();

                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String trackTitle = trackItem.title;
                        String trackArtist = trackItem.artist;
                        String trackAlbum = trackItem.album;
                        String trackDate = trackItem.date;
                        boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                        boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                        boolean hasDate = (trackDate != null && trackDate.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = trackTitle + " (";
                            if (hasArtist) {
                                details += trackArtist;
                                if (hasAlbum) {
                                    details += ", " + trackAlbum;
                                }
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(trackDate);
                                    if (pubDate != null) {
                                        details += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details += trackAlbum;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(trackDate);
                                    if (pubDate != null) {
                                        details += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDate = DateParser.parse(trackDate);
                                if (pubDate != null) {
                                    details += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle = details + ")";
                        }
                        shareText = trackTitle + " " + trackItem.uri;
                    }
                    // With a playlist the window title is always replaced, so an index with no
                    // item shares the listening_to text around an empty string.
                    subject = shareText;
                }

                // The ACTION_SEND intent is started directly by startActivity below, without a
                // chooser.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
            }
            break;
            case R.id.rewind:

                // Same behaviour as context menu item 18.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            audioCacheService.setProgress(currentTrack.uri, 0);
                        }
                    }
                    // Reset the seekbar and current time display if this is the current track
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.stop:

                if (isServicePlayingPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.delete:

                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentTrackUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    String deleteUri = getCurrentTrackUri();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", deleteUri);
                    startService(intent);
                }

                return true;

            case R.id.download:

                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentTrackUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    String downloadUri = getCurrentTrackUri();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", downloadUri);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;

            case R.id.cancel_download:

                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentTrackUri());
                }

                return true;

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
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
        if (gotoCurrentMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSameActivity = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentMenuItem.setVisible(isSameActivity && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoCurrentMenuItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentTrackUri();
            boolean showDownloadMenuItems = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.hasLocalFile(uri)) {

                showDownloadMenuItems = true;
            }

            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(showDownloadMenuItems && canDownload(uri));
            }

            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(showDownloadMenuItems && isQueuedOrDownloading(uri));
            }

            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentTrackUri()));
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }

            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }

            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Read back under the same key by onCreate.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restore the playlist from the playlist manager if not already set
        if (playlist == null) {
            // The playlist manager is the source of the playlist. Once set, it is replaced only by
            // onNewIntent or by adopting the service's list on connection.
            playlist = Podcast24837_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int selectedTrack = trackIndex != -1 ? trackIndex : -1;
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                // Take the track index from the intent
                Intent intent = getIntent();
                if (intent != null) {
                    selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (selectedTrack != -1) {
                        showTrack(selectedTrack);
                    }
                }
            }
        }

        // Load player type preference
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service to sync state
        if (!serviceConnected && !serviceBindPending) {

            serviceBindPending = true;

            // Binding alone does not deliver this START action to the service as a command. The
            // service is only created if needed, through BIND_AUTO_CREATE.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBindPending) {
            cacheServiceBindPending = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting before binding keeps the cache service running after onStop unbinds, until
            // it is stopped. BIND_IMPORTANT raises its priority while bound.
            startService(intent);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {

            // Already connected from an earlier start, so the cache files are selected and merged
            // again here instead of in the connection callback.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24837_cache.dat");
        }

        // Each receiver is created and registered once per start. onStop unregisters it and nulls
        // the field, so the next onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            // Create and register a receiver for audio service broadcasts

            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // The subscribed actions are STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
            // POSITION_CHANGED, TRACK_CHANGED and ERROR, matched by AudioServiceReceiver below.
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            // Create and register a receiver for file downloader broadcasts

            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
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
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                // The subscribed actions are DOWNLOADED, STATUS_CHANGE, ALREADY_IN_CACHE, DELETED,
                // CANCELLED and ERROR. Only these reach AudioCacheServiceReceiver through this
                // registration.
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Also restore visual state from cache
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the cache state when closing the activity
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbind audio service
        if (this.serviceConnected) {
            // Both bind flags are cleared together, so the next onStart binds again.
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindPending = false;
            audioService = null;
        }

        // Unbind cache service
        if (this.cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBindPending = false;
            audioCacheService = null;
        }

        // Unregister audio service receiver
        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister file downloader receiver
        if (this.fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // Unregister audio cache receiver
        if (this.audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropped so that the lazy getters look these views up again after the activity returns.
        statusText = null;
        seekBar = null;
    }

    /**
     * Reads the service's current state directly and applies the same button, progress and status
     * handling as the STATE_CHANGED receiver. showTrack calls it so a newly shown track reflects
     * the playback state at once. It does nothing while the service is unbound.
     */
    private void syncPlaybackState() {

        if (audioService == null) {
            return;
        }

        updateButtons(audioService.isPlaying());

        PlaybackState playbackState = audioService.getState();
        if (playbackState == PlaybackState.Playing) {

            refreshPlaybackUi();
            startBlinking();

            // While playing, the cache status is shown when known, for example DOWNLOADED;
            // otherwise PLAYING.
            updateStatusText(resolveCacheState(getCurrentTrackUri(), CacheStatus.PLAYING));

        } else if (playbackState == PlaybackState.Paused) {

            stopBlinking();

            updateStatusText(CacheStatus.PAUSED);

        } else if (playbackState == PlaybackState.Stopped) {

            resetProgress();

            startBlinking();

            updateStatusText(resolveCacheState(getCurrentTrackUri(), CacheStatus.STOPPED));

        } else if (playbackState == PlaybackState.Preparing) {

            startBlinking();

            // Show "Buffering..." only if we're actually streaming (no local file)
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isRemote()) {
                    // Check if current file exists in cache
                    boolean isCached = audioCacheService != null && audioCacheService.hasLocalFile(currentItem.uri);
                    if (!isCached) {
                        // Streaming - show "Buffering..."
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Always looks the seek bar up again. If the service has prepared this exact track, the bar
     * and both time texts come from the service's duration and position. Otherwise the cached
     * position is shown. It also installs a fresh seek listener on each call, and the buttons show
     * pause only when the service is playing this track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {

            // Check if the service is playing this track
            boolean isSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isSameTrack = isSameList && audioService.trackIndex == trackIndex;

            // Example: the service is playing a 30 min track at 95 s. The max becomes the service
            // duration, 1,800,000 ms, the current time shows the formatted 95,000 ms, and the poll
            // starts.
            if (audioService.isPrepared() && isSameTrack) {

                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();

                String text;
                if (pos > 0) {
                    text = TimeFormatter.format(pos);

                    seekBar.setProgress(pos);
                } else {
                    text = "0:00";

                    seekBar.setProgress(0);
                }

                setCurrentTimeText(text);

                pos = audioService.getDuration();
                if (pos > 0) {
                    text = TimeFormatter.format(pos);
                } else {
                    text = "0:00";
                }
                setTotalTimeText(text);

                // Start updating progress if playing
                if (audioService.isPlaying()) {
                    // Started only while playing. progressUpdater then continues on its own as
                    // long as playback lasts.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not currently playing this track, show cached position
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int cachedPosition = audioCacheService.getProgress(item.uri);
                    if (cachedPosition > 0) {
                        seekBar.setProgress(cachedPosition);
                        setCurrentTimeText(TimeFormatter.format(cachedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // No cache or no item resets the bar but leaves the current-time text as it
                    // was.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. Programmatic setProgress calls also fire this listener
                    // and must not seek the service or overwrite the saved position.
                    if (fromUser && audioService != null) {

                        boolean isSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isSameTrack = isSameList && audioService.trackIndex == trackIndex;

                        if (isSameTrack) {

                            // The service seeks only if it is on this track. For any other track
                            // the dragged position is just saved, and playTrack later starts from
                            // it through getSeekPosition.
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));

                        // Store seek position in cache for persistence
                        if (audioCacheService != null) {
                            String filename = getCurrentTrackUri();
                            audioCacheService.setProgress(filename, progress);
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

            updateButtons(audioService.isPlaying() && isSameTrack);
        }
    }

    /**
     * Zeroes the bar and the time text. A missing bar still gets its text reset.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void startBlinking() {
        if (blinker != null && timeCurrentText != null) {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The goto-current item should show only when the service holds this playlist and the
     * playlist's current index differs from the shown track. The menu is rebuilt only when
     * visibility actually changes, and nothing happens before the menu exists.
     */
    private void updateGotoMenuItem() {

        if (gotoCurrentMenuItem != null) {

            boolean showMenuItem = false;
            boolean isVisible = gotoCurrentMenuItem.isVisible();

            if (audioService != null && trackIndex != -1) {

                if (isServicePlayingPlaylist()) {

                    if (!isCurrentTrackSelected()) {

                        showMenuItem = true;
                    }
                }
            }

            if (isVisible != showMenuItem) {

                gotoCurrentMenuItem.setVisible(showMenuItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Keeps download, cancel and delete in step with the cache. Each item is compared with its
     * current visibility and the menu is rebuilt once, only if something changed. With no cache or
     * playlist all three are hidden.
     */
    private void updateCacheMenuItems() {

        boolean invalidate = false;

        if (audioCacheService != null && playlist != null) {

            String currentUri = getCurrentTrackUri();

            boolean showDownloadMenuItems = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.hasLocalFile(currentUri)) {

                showDownloadMenuItems = true;
            }

            if (downloadMenuItem != null) {

                boolean isVisible = downloadMenuItem.isVisible();
                boolean showMenuItem = false;

                if (showDownloadMenuItems && canDownload(currentUri)) {
                    showMenuItem = true;
                }

                if (isVisible != showMenuItem) {

                    downloadMenuItem.setVisible(showMenuItem);
                    invalidate = true;
                }
            }

            if (cancelDownloadMenuItem != null) {

                boolean isVisible = cancelDownloadMenuItem.isVisible();
                boolean showMenuItem = false;

                // Here cancel is tied to an active download only, while onPrepareOptionsMenu also
                // shows it for QUEUED, so the rebuilt menu decides the final state.
                if (showDownloadMenuItems && isDownloading(currentUri)) {
                    showMenuItem = true;
                }

                if (isVisible != showMenuItem) {

                    cancelDownloadMenuItem.setVisible(showMenuItem);
                    invalidate = true;
                }
            }

            if (deleteMenuItem != null) {

                boolean isVisible = deleteMenuItem.isVisible();

                boolean showMenuItem = (item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentTrackUri()));

                if (isVisible != showMenuItem) {

                    deleteMenuItem.setVisible(showMenuItem);
                    invalidate = true;
                }
            }
        } else {

            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {

                downloadMenuItem.setVisible(false);
                invalidate = true;
            }

            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {

                cancelDownloadMenuItem.setVisible(false);
                invalidate = true;
            }

            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {

                deleteMenuItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // A tap plays in the preferred mode, which may start a download instead of playback
            // for an uncached remote item.
            playTrack(playerType);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast24837");
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            pausePlayback();
        }
    }

    /**
     * Receives broadcasts from the playback service. It updates controls only for broadcasts about
     * this activity's shown track, and otherwise resets them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                // PlaybackState.valueOf throws if STATE is absent or is not the name of a
                // constant.
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // Check if this broadcast applies to the current track
                // and comes from this activity's player type
                if (playerType == 2 &&
                        playlist != null &&
                        audioItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioItem.isSameAs(playlist.getCurrentItem())) {

                    updateButtons(PlaybackState.valueOf(state) == PlaybackState.Playing);

                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    if (playbackState == PlaybackState.Playing) {

                        refreshPlaybackUi();

                        startBlinking();

                        updateStatusText(resolveCacheState(getCurrentTrackUri(), CacheStatus.PLAYING));

                    } else if (playbackState == PlaybackState.Paused) {

                        stopBlinking();

                        updateStatusText(CacheStatus.PAUSED);

                    } else if (playbackState == PlaybackState.Stopped) {

                        resetProgress();

                        startBlinking();

                        updateStatusText(resolveCacheState(getCurrentTrackUri(), CacheStatus.STOPPED));

                    } else if (playbackState == PlaybackState.Preparing) {

                        startBlinking();

                        // Show "Buffering..." only if we're actually streaming (no local file)
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote()) {
                                // Check if current file exists in cache
                                boolean isCached = audioCacheService != null && audioCacheService.hasLocalFile(currentItem.uri);
                                if (!isCached) {
                                    // Streaming - show "Buffering..."
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Only a Playing state can change which track the service is on, so the
                    // goto-current item is rechecked then.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {

                    // A broadcast for another track or player puts this screen back to a reset bar
                    // with the play button showing.
                    resetProgress();

                    updateButtons(false);

                    startBlinking();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Handle position update
                String currentFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Only positions for the shown URI are applied, and each one is also saved, so the
                // cache tracks playback even without the polling runnable.
                if (isCurrentFile(currentFile)) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                    // Persist progress to cache
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(currentFile, seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for this broadcast
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {

                // Retrieve the track index from the intent's extra data
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                // The screen follows the service to its new track only when the service holds this
                // playlist. A service switching within another list leaves the screen alone.
                if (trackIndex != Podcast24837_Episode.this.trackIndex && Podcast24837_Episode.this.isServicePlayingPlaylist()) {

                    showTrack(trackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The ERROR label is shown only while bound to the service, whatever track the
                // error concerns.
                if (audioService != null) {
                    updateStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives FileDownloader broadcasts. Each action applies only when FROM_URI equals the shown
     * track's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUri())) {
                    // Format and display the bytes downloaded and total bytes
                    long bytesDownloaded = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // A known total shows "x of y" and drives the progress bar. A total of 0 or
                    // unknown shows only the downloaded amount and leaves the bar as it was.
                    if (totalBytes > 0) {
                        String progressText = TimeFormatter.formatProgress(
                                context,
                                bytesDownloaded,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressText);

                        // Convert the byte counts for the progress bar
                        int scaledProgress = TimeFormatter.toProgressUnits(bytesDownloaded);
                        int scaledTotal = TimeFormatter.toProgressUnits(totalBytes);

                        // Show and update download progress bar in player controls
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(scaledTotal);
                            downloadProgress.setProgress(scaledProgress);
                            // Show progress bar only if download is not complete
                            downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressText = TimeFormatter.formatProgress(context,
                                bytesDownloaded,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressText);
                    }

                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUri())) {

                    updateStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUri())) {
                    // Get the error message from the broadcast
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is shown inside the error_message
                    // text. Otherwise the generic ERROR label is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Receives AudioCache broadcasts. Apart from LOADED, each action applies only to the shown
     * track's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Check if it's one of our cache files being loaded
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // If any of our cache files are loaded, update UI
                if (filename != null && (
                        filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast24837_cache.dat"))) {

                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (fromUri.equals(getCurrentTrackUri())) {

                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (fromUri.equals(getCurrentTrackUri())) {

                        hideDownloadProgress();

                        updateCacheMenuItems();

                        // The label changes first. The stored status and position are updated
                        // afterwards, when both the cache and the playlist exist.
                        updateStatusText(CacheStatus.DOWNLOADED);

                        if (fromUri != null && audioCacheService != null && playlist != null) {

                            // -1 means there is no audio service on this track to read a position
                            // from. In that case only the DOWNLOADED status is stored, and the
                            // saved position is left as it was.
                            int seekPos = -1;
                            // Example: the download finishes while the service plays this track at
                            // 300,000 ms. That position is stored together with DOWNLOADED.
                            if (isCurrentTrackPlaying()) {
                                seekPos = audioService.getPosition();
                            }

                            if (seekPos != -1) {
                                audioCacheService.setProgressWithStatus(fromUri, seekPos, CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {

                String fromPath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {

                    if (fromPath.equals(getCurrentTrackUri())) {

                        // Show "Deleted" status message
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // After 4.5 seconds, update to appropriate status based on current state
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The replacement status is chosen in order: PLAYING if the
                                    // service plays, PAUSED if paused, otherwise the cache status.
                                    // With no service bound, the cache status is used directly.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            // Other states like READY, ERROR, etc.
                                            updateStatusText(audioCacheService.getStatus(getCurrentTrackUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentTrackUri()));
                                    }
                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }

                        // Show "Downloaded file deleted" toast
                        Toast.makeText(
                                Podcast24837_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {

                String fromPath = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {

                    if (fromPath.equals(getCurrentTrackUri())) {

                        // Shown only for the shown URI, and the menus are refreshed so download is
                        // offered again.
                        updateStatusText(CacheStatus.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Handle error broadcast
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentTrackUri())) {

                        // Get the error message if available
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        // Same message-or-label rule as the downloader ERROR branch, without
                        // touching the progress bar.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Display the error message
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            // Fallback to generic "ERROR" if no message is available
                            updateStatusText(CacheStatus.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Handle status change broadcast
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentTrackUri())) {
                        String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusStr != null) {
                            // CacheStatus.valueOf throws if STATUS is not the name of a constant.
                            // A missing STATUS is skipped by the null check above.
                            CacheStatus status = CacheStatus.valueOf(statusStr);
                            updateStatusText(status);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }


}
