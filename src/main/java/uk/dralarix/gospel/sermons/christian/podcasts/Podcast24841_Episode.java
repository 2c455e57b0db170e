/*
 * Shows one episode from a podcast playlist and controls its playback and offline download. The
 * activity binds to AudioService for playback and to AudioCacheService for download status and
 * saved positions. When a service is not bound yet, it sends command intents to that service
 * instead. Three local broadcast receivers, registered in onStart and removed in onStop, carry
 * state, position and download events back into the status text, seek bar, play/pause buttons and
 * menu visibility. loadTrack fills the episode views for trackIndex and then resyncs cache status,
 * saved progress, menus and playback state. Most handlers compare an incoming URI with
 * getCurrentUri, so only events for the shown episode change the screen.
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

public class Podcast24841_Episode extends AndromoActivity {
    /**
     * Playlist shown by this screen. When onServiceConnected finds that AudioService holds the
     * same list, this field is replaced by the service's instance, so the current index and
     * playback state are read from one shared object.
     */
    private Playlist playlist;
    /**
     * Index of the shown episode, or -1 when none is loaded. Only loadTrack changes it, and only
     * after the playlist returns an item for the new index. onSaveInstanceState stores it under
     * "Track".
     */
    private int trackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Options menu items kept from onCreateOptionsMenu so that updateMenuItems and
     * updateGotoCurrentItem can toggle their visibility later. Each stays null until the options
     * menu has been created, and every toggle checks for that.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * View references filled lazily through findViewById by their setters. onStop clears
     * statusText and seekBar, so the next use looks them up again.
     */
    private TextView statusText;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private View buttonsView;
    /**
     * Flipped on each blinker tick, so the current time text alternates between visible and
     * invisible.
     */
    private boolean timeVisible;
    /**
     * The bound/requested pairs stop onStart from binding twice. Requested is set before
     * bindService, and bound is set in the connection callback. onStop clears both, so the next
     * onStart binds once more.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;
    /**
     * Reference to the playback service. It is null until audioConnection connects and again after
     * onStop or a disconnect.
     */
    private AudioService audioService;
    private boolean cacheBindRequested;
    private boolean cacheServiceBound;
    /**
     * Reference to the cache service. Callers read download status, local-file presence and saved
     * positions through it, and fall back to intents or NONE while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * True when the bound service holds the same playlist as this screen, whatever track it is on
     * and whether or not it is playing. Stop and rewind use it as their guard.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Puts the bar back at 0 and the current time at "0:00". The bar's max and the total time text
     * are left unchanged.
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

    /**
     * Compares the playlist's current index, the track the player points at, with the shown
     * episode.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * A null or empty URI never matches. getCurrentUri returns "" when nothing is loaded, so a
     * broadcast without a file extra cannot be taken for the shown episode.
     */
    private boolean isCurrentFile(String uri) {
        return (uri != null) && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Resolves the shown item's URI, or "" when there is no playlist or the index has no item.
     * Cache calls receive this value as it is.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Counts only DOWNLOADING as active, so a QUEUED item reads false here. isQueuedOrDownloading
     * below counts both states.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus cacheStatus = audioCacheService.getStatus(uri);
        return (cacheStatus == CacheStatus.DOWNLOADING);
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus cacheStatus = audioCacheService.getStatus(uri);
        return (cacheStatus == CacheStatus.QUEUED)
                || (cacheStatus == CacheStatus.DOWNLOADING);
    }

    /**
     * False while the cache service is unbound. Otherwise true for any status other than the four
     * listed, for example NONE, CANCELLED or ERROR, so a failed or cancelled download can be
     * started again.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus cacheStatus = audioCacheService.getStatus(uri);
        return (cacheStatus != CacheStatus.QUEUED)
                && (cacheStatus != CacheStatus.DOWNLOADING)
                && (cacheStatus != CacheStatus.DOWNLOADED)
                && (cacheStatus != CacheStatus.PLAYING);
    }

    /**
     * Returns NONE while unbound, and loadTrack then hides the download bar.
     */
    private CacheStatus getDownloadStatus(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }
        return CacheStatus.NONE;
    }

    /**
     * STOPPED and READY show as empty text. Every other status shows its label from
     * CacheStatus.getLabel.
     */
    private void updateStatusText(CacheStatus cacheStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Hides the download bar without resetting its values. The next PROGRESS broadcast sets max
     * and progress again before showing it.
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
     * Does nothing while the cache service is unbound, so the status text keeps whatever it showed
     * before.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(uri);
            updateStatusText(status);
        }
    }

    /**
     * Only positive saved progress is applied. Zero resets the bar to the start.
     */
    private void updateSavedProgress(String uri) {
        // Does nothing while the cache service is unbound. Progress uses the seek bar's units.
        // loadTrack sets the max from item.duration times 1000, so a saved 90000 shows as the
        // 90-second point.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if ((progress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Prefers the cache's own status and uses the fallback only when the cache reports NONE or is
     * unbound. For example, if a file is DOWNLOADED while playing, the DOWNLOADED label wins over
     * PLAYING.
     */
    private CacheStatus resolveCacheStatus(String uri, CacheStatus fallback) {
        CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
        if (status != CacheStatus.NONE) {
            return status;
        } else {
            return fallback;
        }
    }

    /**
     * Looks the total time view up lazily, so the call is safe before the views exist or after
     * they are gone.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Returns the cached bar, looking it up when needed. Callers check the result for null and
     * then use the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Checks only that the service holds this playlist at this index, not that audio is playing.
     * Callers add isPlaying or isPaused where that matters.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.trackIndex == trackIndex);
    }

    /**
     * Acts only when the service is on the shown track. It writes PAUSED to the cache before
     * sending the PAUSE action, so anything that reads the cache status in the meantime already
     * sees the paused state.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.trackIndex == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Position used as SEEK_TO when playback starts, so play resumes where the bar stands. It is 0
     * when the bar cannot be found.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Stops the blink loop. The time text keeps whichever visibility the last tick left.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Needs currentTimeText to have been looked up already. If it has not been, the blink does not
     * start. Starting forces the text visible, so the first tick hides it.
     */
    private void startBlinking() {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds an item only when its id is missing, so no id appears twice in the menu. Group 0 and
     * order 0 keep the items in the order they were added.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * Reads the class list from the activity_000_classes string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    /**
     * Reports this screen as a home activity to the base class.
     */
    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    /**
     * Static flag shared by all instances. It gates the download items in both the context menu
     * and the options menu.
     */
    private static boolean autoPlayEnabled = true;

    /**
     * Activity index found lazily in onCreate from the podcast class name. loadTrack uses it to
     * build the analytics category.
     */
    int podcastId = -1;

    /**
     * Preferred play mode. It starts as STREAM and is read again from PodcastPreferences in each
     * onStart. The play button and context item 15 use it.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Main-thread handler that runs the delayed status refresh after a deletion.
     */
    private final Handler handler = new Handler();

    private int backgroundColor;

    /**
     * Current tint for the controls and texts. applyAccentColor replaces it.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = true;

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24841_activity_title);
    }

    /**
     * An opaque white background value acts as the marker for no custom background, so the layouts
     * keep their own colour. The accent is applied in every case.
     */
    @Override
    protected final void applyThemeColors(int backColor, int accent) {
        if (backColor != 0xFFFFFFFF) {
            this.backgroundColor = backColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.backgroundColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.backgroundColor);
            }
        }
        applyAccentColor(accent);
    }

    /**
     * Opaque white means take the text colour from the toolbar theme. If that theme attribute does
     * not resolve, accentColor keeps its previous value. The chosen colour then tints the play and
     * pause icons with SRC_IN and colours the five text views below.
     */
    private void applyAccentColor(int color) {
        if (color == 0xFFFFFFFF) {
            int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                Context themeRef = ThemeUtils.getThemedContext(this, themeAttr);
                color = ThemeUtils.getTextColor(themeRef);
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.accentColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.accentColor);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.accentColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.accentColor);
        }
    }

    /**
     * Static and shared by all instances of this screen. isAllowed receives this activity and
     * "none".
     */
    private static AdGate adHelper = new AdGate();

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Runs the base ad loading first, then places a banner into contentAdLayout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * One instance of each listener, so setPlayPauseVisibility can swap which one the buttons area
     * uses without creating new objects.
     */
    private Podcast24841_Episode.PlayClickListener playClickListener = new Podcast24841_Episode.PlayClickListener();

    private Podcast24841_Episode.PauseClickListener pauseClickListener = new Podcast24841_Episode.PauseClickListener();

    /**
     * Calls finish before the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * The item ids match those added in onCreateContextMenu. Each case acts on the URI of the
     * shown episode.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Download and play. A fresh request code from RequestCodes.next keeps this
            // PendingIntent from being matched with an earlier one that has the same intent. When
            // the cache is bound, it is called directly. Otherwise a DOWNLOAD intent with AUTOPLAY
            // true carries the same PendingIntent.
            case 11:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null) {
                        int reqCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast24841.getPlayPendingIntent(
                                this, playlist, trackIndex, playItem.title, reqCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(
                                    getCurrentUri(), false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast24841");
                    }
                }
                break;
            // Download only. The fallback intent sends AUTOPLAY false.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Cancel works only through the bound service. There is no intent fallback.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;
            // Streams whatever the play-mode preference is.
            case 14:
                startPlayback(PlayMode.STREAM);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24841");
                break;
            // Plays in the mode read from preferences in onStart.
            case 15:
                PlayMode mode = this.playerType;
                startPlayback(mode);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24841");
                break;
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            // Stop is sent only when the service holds this playlist.
            case 17:
                if (isPlaylistPlaying()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            // Rewind moves the service to 0 and clears the saved progress of the playlist's
            // current item, which may differ from the shown episode. The bar is reset only when
            // the shown episode is the one loaded in the service.
            case 18:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        AudioItem currentItem;
                        if (playlist != null) {
                            currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            // Delete goes directly to the bound cache, or through a DELETE intent otherwise. The
            // result comes back as a DELETED broadcast.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets up the content layout during super.onCreate.
        super.onCreate(savedInstanceState);

        // The receivers registered in onStart need this manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24841_activity_title);

        // The music_controls stub is inflated with episode_controls. Passing -1 (View.NO_ID) lets
        // the inflated root keep the id from its own layout. If nothing was inflated, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons get click listeners and also open the context menu on long
        // press, so every action is reachable from them.
        if (playButton == null) {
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
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Found only once per instance, while it still holds the -1 start value.
        if (this.podcastId == -1) {
            this.podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24841");
        }

        // Restores the index saved under "Track". Bundle.getInt returns 0 when the key is missing,
        // and -1 is what was saved when no episode was loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }

        // When no index was restored, uses the TRACK_INDEX extra of the launching intent together
        // with the manager's current playlist.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24841_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        // setVolumeControlStream below makes the volume keys adjust the music stream while this
        // screen is in front.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The white marker makes applyAccentColor take the toolbar theme's text colour.
        applyAccentColor(0xFFFFFFFF);
    }

    /**
     * The header title is set even while a service is unbound. In that case the menu shows only
     * the header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without the cache service or a playlist, no action items are added.
        if ((audioCacheService == null) || (playlist == null)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        // Items that are not downloadable or are already cached get playback controls. Other items
        // get download controls.
        if ((item == null) || !item.isDownloadable() || audioCacheService.hasLocalFile(getCurrentUri())) {
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Download and play, and download alone, need the auto-play flag and a status that
            // canDownload accepts.
            if (autoPlayEnabled && canDownload(getCurrentUri())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            // Cancel covers both a queued and a running download.
            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            // Stream is offered only while no stream, download or playback status is recorded for
            // the URI. For example, NONE, QUEUED or CANCELLED still allow it.
            String uri = getCurrentUri();
            if (audioCacheService != null) {
                CacheStatus cacheStatus = audioCacheService.getStatus(uri);
                if ((cacheStatus != CacheStatus.STREAMING)
                        && (cacheStatus != CacheStatus.DOWNLOADING)
                        && (cacheStatus != CacheStatus.DOWNLOADED)
                        && (cacheStatus != CacheStatus.PLAYING)
                        && (cacheStatus != CacheStatus.PAUSED)) {
                    // streaming has not been requested yet, allow it
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
            }
            // The same pause and stop rules as the playback branch apply while a remote item
            // plays.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears once the bar is past 0. It reads the seekBar field, which is null after
        // onStop until it is looked up again.
        if ((seekBar != null) && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete appears only when a local copy exists.
        if (audioCacheService.hasLocalFile(getCurrentUri())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps references to the menu items that are toggled later. When sharing is enabled, the
     * share item is forced into the action bar with its icon; otherwise it is removed. The menu is
     * finished by the base class through createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops the blink loop so the timer stops posting ticks to this activity's views.
     */
    @Override
    public void onDestroy() {
        blinker.stop();
        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls, as in onStart, see the new extras. The playlist is
     * replaced only when the manager has one. A TRACK_INDEX of -1 keeps the shown episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist current = Podcast24841_PlaylistManager.getCurrentPlaylist();
            if (current != null) {
                playlist = current;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Jumps to the playlist's current track. When there is no current index or no
            // playlist, a toast explains why.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Behaves like context item 18. Saved progress is cleared for the playlist's current
            // item, not necessarily the shown one.
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        AudioItem currentItem;
                        if (playlist != null) {
                            currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Builds the shared text as the title, then an optional part in parentheses, then the
            // URI. For example, presenter P, no album and a parseable date give "T (P, short date)
            // uri". An unparseable date is dropped but its parentheses remain. With no playlist,
            // the activity title is used without a URI, and a missing item gives an empty title.
            case R.id.share:
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null) {
                        title = shareItem.title;
                        String presenter = shareItem.artist;
                        String album = shareItem.album;
                        String date = shareItem.date;
                        boolean havePresenter = (presenter != null) && presenter.length() > 0;
                        boolean haveAlbum = (album != null) && album.length() > 0;
                        boolean haveDate = (date != null) && date.length() > 0;
                        if (havePresenter || haveAlbum || haveDate) {
                            title += " (";
                            if (havePresenter) {
                                title += presenter;
                                if (haveAlbum) {
                                    title += ", " + album;
                                }
                                if (haveDate) {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        title += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                title += album;
                                if (haveDate) {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        title += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                Date parsed = DateParser.parse(date);
                                if (parsed != null) {
                                    title += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += shareItem.uri;
                    } else {
                        title = "";
                    }
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The final text comes from the listening_to string resource, with the built title
                // as its argument.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;
            // Stop is sent only when the service holds this playlist.
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Go-to-current is shown when the service holds this playlist and its current track is set and
     * differs from the shown one. The download items need the auto-play flag, a bound cache and a
     * playlist; otherwise all three are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean canDownloadFile;
        if (gotoCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(sameList && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (autoPlayEnabled && (audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // An item can be downloaded when it is downloadable and not already stored locally.
            // Delete uses the opposite local-file condition.
            canDownloadFile = (item != null) && item.isDownloadable() && !audioCacheService.hasLocalFile(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(canDownloadFile && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownloadFile && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUri()));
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
     * Saves the shown index so onCreate can restore it after the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Runs on every start. It fills in the playlist, reloads the shown or requested track, reads
     * the play mode, binds both services once, registers the receivers and refreshes the bar. The
     * service-dependent parts run again in the connection callbacks.
     */
    @Override
    public void onStart() {
        super.onStart();

        int trackIndex;
        if (playlist == null) {
            playlist = Podcast24841_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A track already set in this instance takes priority over the intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        this.playerType = PodcastPreferences.getPlayMode(this);

        // The START action together with BIND_AUTO_CREATE creates the playback service if needed.
        // The flag pair keeps a pending bind from being repeated.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds.
        // If it is still bound, the two cache files are selected and merged again, as in the
        // connection callback.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && (audioCacheService != null)) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24841_cache.dat");
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // clears the field, so each start and stop pair registers once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Podcast24841_Episode.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new Podcast24841_Episode.FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new Podcast24841_Episode.AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Services are usually not connected yet on a first start, so audioConnection calls
        // updateSeekBar again when the bind completes.
        updateSeekBar();
    }

    /**
     * The cache is saved first, while audioCacheService still refers to the bound instance.
     * Unbinding then clears both flag pairs so onStart binds again. The view references are
     * dropped so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        statusText = null;
        seekBar = null;
    }

    /**
     * Compares each item's current visibility with the desired one and invalidates the menu only
     * when something changed. This matters because every download PROGRESS broadcast calls this
     * method.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        boolean canDownloadFile;
        if ((audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            canDownloadFile = (item != null) && item.isDownloadable() && !audioCacheService.hasLocalFile(uri);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = canDownloadFile && canDownload(uri);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel here follows isDownloading only. onPrepareOptionsMenu also counts a
                // queued download.
                boolean shouldBeVisible = canDownloadFile && isDownloading(uri);
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUri());
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }
        } else {
            if (downloadItem != null) {
                canDownloadFile = downloadItem.isVisible();
                if (canDownloadFile) {
                    downloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                canDownloadFile = cancelDownloadItem.isVisible();
                if (canDownloadFile) {
                    cancelDownloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                canDownloadFile = deleteItem.isVisible();
                if (canDownloadFile) {
                    deleteItem.setVisible(false);
                    menuChanged = true;
                }
            }
        }
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shown when the service is playing this playlist but is on a different track from the one
     * shown. The menu is invalidated only on a change.
     */
    private void updateGotoCurrentItem() {
        boolean visible;
        if (gotoCurrentTrackItem != null) {
            visible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();
            if (visible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The buttons area also switches its click listener,
     * so tapping it pauses while playing and plays otherwise.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {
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
     * Null while not registered. onStart creates them and onStop clears them.
     */
    private Podcast24841_Episode.AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * If the binder yields no service, the callback returns and audioServiceBound stays false.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            updateSeekBar();
            // Reconciles the playlists. If the service holds the same list, its instance is
            // adopted. If it holds another list that is not preparing, playing or paused, or holds
            // an empty list, this screen's list is installed with player type 2. A service busy
            // with another list is left alone.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                    } else if ((currentPlaylist.playbackState != AudioService.PlaybackState.Preparing)
                            && (currentPlaylist.playbackState != AudioService.PlaybackState.Playing)
                            && (currentPlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilding the menu lets onPrepareOptionsMenu recompute go-to-current against
                // the newly bound service.
                supportInvalidateOptionsMenu();
                // When the shown track is the current one and the service is paused on that same
                // item, the time text stops blinking.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
                    AudioService.PlaybackState playbackState = audioService.state;
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // With no playlist of its own, the activity adopts the service's list only when
                // that list belongs to this activity class. The check passes when the class name
                // matches activityClassName or contains ownerName. The service's current track is
                // then shown.
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
                    String className = getClass().getName();
                    if (className.equals(currentPlaylist.activityClassName) || className.contains(currentPlaylist.ownerName)) {
                        playlist = currentPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Only the playback reference and its bound flag are cleared here. audioBindRequested is
        // cleared in onStop.
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Plays in the preferred mode and logs the play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            startPlayback(playerType);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24841");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Selects the shared cache file and then merges this podcast's file into it. The saved
     * position is shown only when the player is not on this track, because then the live position
     * from updateSeekBar applies instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24841_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        if ((audioService == null) || !playlist.isSamePlaylist(audioService.getPlaylist()) || (audioService.trackIndex != trackIndex)) {
                            updateSavedProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Toggles the current time visibility on each tick. The tick interval is set inside
     * BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Schedules itself again every 1000 ms only while playing, so the loop ends once playback
     * pauses or stops. When onStop clears seekBar, the next run returns early and ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if ((seekBar == null) || (audioService == null)) {
                return;
            }
            // Only updates the bar when the service's track is the shown one. For any other track,
            // the bar keeps its saved position.
            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean sameTrack = samePlaylist && (audioService.trackIndex == trackIndex);
                if (sameTrack) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Looks the bar up again on every call. When the service is prepared on the shown track, the
     * bar uses the live duration and position. Otherwise it shows the cache's saved progress, or 0
     * when there is none.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = samePlaylist && (audioService.trackIndex == trackIndex);
            if (audioService.isPrepared() && sameTrack) {
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of 0 or less shows "0:00" as the total.
                setTotalTimeText((duration > 0) ? (TimeFormatter.format(duration)) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the 1-second progress loop only while audio is actually playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                int seekPosition;
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    seekPosition = audioCacheService.getProgress(item.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Replaces the listener on each call. Only user drags take effect. The service seeks
            // only when it is on this track, but the position is always saved to the cache, so the
            // next play starts from it through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && (audioService.trackIndex == trackIndex);
                        if (sameTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button shows only when this exact track is playing.
            boolean isPlaying = audioService.isPlaying() && sameTrack;
            setPlayPauseVisibility(isPlaying);
        }
    }

    /**
     * Routes playback broadcasts into the UI. A state change is applied only for player type 2
     * when the broadcast item is the playlist's current item and that item is the shown track. Any
     * other state change resets this screen to idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                if ((playerType == 2) && (playlist != null) && (item != null) && (playlist.getCurrentIndex() == trackIndex) && item.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant. valueOf throws
                    // IllegalArgumentException for any other name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                    boolean isPlaying = newState == AudioService.PlaybackState.Playing;
                    setPlayPauseVisibility(isPlaying);
                    if (isPlaying) {
                        updateSeekBar();
                        startBlinking();
                        String uri = getCurrentUri();

                        CacheStatus cacheStatus;
                        cacheStatus = resolveCacheStatus(uri, CacheStatus.PLAYING);
                        updateStatusText(cacheStatus);
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        CacheStatus cacheStatus = CacheStatus.PAUSED;
                        updateStatusText(cacheStatus);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        String uri = getCurrentUri();

                        CacheStatus cacheStatus;
                        cacheStatus = resolveCacheStatus(uri, CacheStatus.STOPPED);
                        updateStatusText(cacheStatus);
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if ((currentItem != null)
                                    && currentItem.isDownloadable()
                                    && ((audioCacheService == null) || !audioCacheService.hasLocalFile(currentItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    // Go-to-current is rechecked only when playback starts.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateGotoCurrentItem();
                    }
                    return;
                } else {
                    // Another track or player owns playback, so this screen shows play, a zeroed
                    // bar and blinking time.
                    resetProgress();
                    setPlayPauseVisibility(false);
                    startBlinking();
                    return;
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The position is stored in the cache as well as shown, so reopening this episode
                // resumes from the last reported point.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentFile(uri)) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, seekPosition);
                    }
                    return;
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // Follows the service to its new track only while it plays this playlist.
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    loadTrack(newTrackIndex);
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR"
                    .equals(action)) {
                // The error status is shown only while the playback service is bound.
                if (audioService != null) {
                    CacheStatus cacheStatus = CacheStatus.ERROR;
                    updateStatusText(cacheStatus);
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Handles download byte progress, cancellation and errors, for the shown episode only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    long currentBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows current of total and the bar shows both
                    // values converted through toProgressUnits. The bar hides once progress
                    // reaches the total. With an unknown total of 0, only the byte count is shown.
                    if (totalBytes > 0) {
                        String status = TimeFormatter.formatProgress(context, currentBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(status);
                        int progressUnits = TimeFormatter.toProgressUnits(currentBytes);
                        int totalUnits = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalUnits);
                            downloadProgress.setProgress(progressUnits);
                            downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String status = TimeFormatter.formatProgress(context, currentBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(status);
                    }
                    // Menus are rechecked on each progress step. updateMenuItems invalidates only
                    // when visibility actually changes.
                    updateMenuItems();
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    CacheStatus cacheStatus = CacheStatus.CANCELLED;
                    updateStatusText(cacheStatus);
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    // A non-empty error message is shown through the error_message format.
                    // Otherwise the generic ERROR label is used.
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        String text = context.getString(R.string.error_message, message);
                        setStatusText(text);
                    } else {
                        CacheStatus cacheStatus = CacheStatus.ERROR;
                        updateStatusText(cacheStatus);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Handles cache events: loading of either cache file, download start and finish, deletion,
     * cancellation, errors and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only loads of the shared file or this podcast's file refresh the menus.
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast24841_cache.dat"))) {
                    updateMenuItems();
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING"
                    .equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
                return;
            } else if (("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED"
                    .equals(action))
                    || ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action))) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheStatus.DOWNLOADED);
                    // The position stored with DOWNLOADED comes from the audio service when on this
                    // track. -1 marks a service not on this track, and then only the status is set.
                    if ((audioCacheService != null) && (playlist != null)) {
                        int currentPosition = -1;
                        if (isPlayingCurrentTrack()) {
                            currentPosition = audioService.getPosition();
                        }
                        if (currentPosition != -1) {
                            audioCacheService.setProgressWithStatus(uri, currentPosition, CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED"
                    .equals(action)) {
                // Shows "deleted" for 4500 ms, then restores the status. While the player is
                // bound, its playing or paused state wins; otherwise the cache status is used. The
                // menus are then refreshed so delete hides and download returns.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheStatus.PAUSED);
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
                    Toast.makeText(Podcast24841_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    CacheStatus cacheStatus = CacheStatus.CANCELLED;
                    updateStatusText(cacheStatus);
                    updateMenuItems();
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR"
                    .equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        String text = context.getString(R.string.error_message, message);
                        setStatusText(text);
                    } else {
                        CacheStatus cacheStatus = CacheStatus.ERROR;
                        updateStatusText(cacheStatus);
                    }
                    updateMenuItems();
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action)) {
                // This event carries its URI in the FILE extra, not FROM_URI. The STATUS extra
                // must be a CacheStatus constant name for valueOf.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusName != null) {
                        CacheStatus cacheStatus = CacheStatus.valueOf(statusName);
                        updateStatusText(cacheStatus);
                        updateMenuItems();
                    }
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Returns without changes when there is no playlist or the index has no item, so trackIndex
     * stays on the previous episode.
     */
    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        trackIndex = index;
        String title = item.title;
        String description = item.description;
        String artist = "";
        String date = "";
        // A parseable date becomes a relative span with minute resolution and abbreviated units
        // and month. A date that does not parse is shown as its raw text.
        if ((item.date != null) && (item.date.length() > 0)) {
            Date itemDate = DateParser.parse(item.date);
            Date today = new Date();
            if ((itemDate != null) && today != null) {
                date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }
        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if ((trackIndex != -1) && (playlist != null)) {
            // The label is 1-based. For example, index 0 in a 12-item list is formatted as 1 of 12
            // through x_of_y.
            String trackLabel = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
            if (textView != null) {
                textView.setText(trackLabel);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        textView = (TextView) findViewById(R.id.date_text);
        if ((date != null) && (date.length() > 0)) {
            if (textView != null) {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // A null description falls back to the no_description string.
            String desc = description != null ? description : getString(R.string.no_description);
            textView.setText(desc);
        }
        textView = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }
        // The download bar stays only while this episode is actively downloading.
        updateCacheStatus(item.uri);
        CacheStatus downloadStatus = getDownloadStatus(item.uri);
        if (downloadStatus != CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        // Duration is in seconds, and the bar works in milliseconds. For example, 1500 s gives a
        // max of 1500000. With no duration, the previous max and total text remain.
        if (item.duration > 0) {
            String duration = TimeFormatter.formatSeconds(item.duration);
            setTotalTimeText(duration);
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Runs after the max is set, because SeekBar clamps progress to its max and a smaller old
        // max would cut the saved position short.
        updateSavedProgress(item.uri);
        updateGotoCurrentItem();
        updateMenuItems();
        // Takes its state from the whole service, not a specific track, so the play/pause buttons
        // and blinking follow whatever the player is doing.
        syncPlaybackState();
        String aid = AppUtils.getActivityName(this, podcastId);
        Analytics.logEvent("Podcast (" + aid + ")", "Show Track", title);
    }

    /**
     * Mirrors the STATE_CHANGED handling but reads the service directly. It returns at once while
     * the service is unbound.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }
        boolean isPlaying = audioService.isPlaying();
        setPlayPauseVisibility(isPlaying);
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            String uri = getCurrentUri();
            CacheStatus cacheStatus = resolveCacheStatus(uri, CacheStatus.PLAYING);
            updateStatusText(cacheStatus);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            CacheStatus cacheStatus = CacheStatus.PAUSED;
            updateStatusText(cacheStatus);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            String uri = getCurrentUri();
            CacheStatus cacheStatus = resolveCacheStatus(uri, CacheStatus.STOPPED);
            updateStatusText(cacheStatus);
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if ((currentItem != null) && currentItem.isDownloadable() && ((audioCacheService == null) || !audioCacheService.hasLocalFile(currentItem.uri))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Picks a path. Local or asset items play at once. Live or non-downloadable items stop here.
     * Without the cache a toast appears. Cached items play the local copy. STREAM mode plays the
     * remote URI. Otherwise the item is downloaded with auto-play. Each play path sends PLAY with
     * the bar position as SEEK_TO.
     */
    private void startPlayback(PlayMode mode) {
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The service receives this playlist and auto-play before any PLAY intent, so TRACK_INDEX
        // refers to this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        if (item.isLocalFile() || item.isAsset()) {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekPosition);
            }
            updateStatusText(CacheStatus.PLAYING);
            startAndBindAudio(intent);
            return;
        }
        if (item.isLiveStream() || !item.isDownloadable()) {
            return;
        }
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioCacheService.hasLocalFile(item.uri)) {
            // already cached: play the local copy
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(item.uri, seekPosition);
            // Shows STREAMING when the service is still streaming this same URI. Otherwise it
            // shows PLAYING.
            updateStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                    ? CacheStatus.STREAMING : CacheStatus.PLAYING);
            startAndBindAudio(intent);
            return;
        }
        // Shows PLAYING if the service is already playing this URI from a local file. Otherwise it
        // shows STREAMING.
        if (mode == PlayMode.STREAM) {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(item.uri, seekPosition);
            updateStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                    ? CacheStatus.PLAYING : CacheStatus.STREAMING);
            startAndBindAudio(intent);
            return;
        }
        // A download is started only when canDownload accepts the status. If it is already queued,
        // downloading or stored, nothing happens here.
        if (canDownload(item.uri)) {
            // download first, playback starts from the cache
            String uri = item.uri;
            if ((uri != null) && (uri.length() > 0)) {
                // The bar position is saved first, so playback after the download resumes from it.
                // A false return from startDownload shows a toast. Without external storage a
                // different toast appears.
                if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setProgress(item.uri, getSeekPosition());
                    if (!audioCacheService.startDownload(uri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The service is started before binding, so it keeps running after this screen unbinds. If it
     * is already bound, the bar is refreshed at once. Otherwise audioConnection refreshes it on
     * connect.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }
}
