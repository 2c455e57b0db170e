/*
 * Shows one podcast episode and drives its playback and offline caching from a single screen. The
 * activity binds to two services: AudioService plays tracks and reports state, position and track
 * changes by local broadcast, while AudioCacheService downloads files, keeps a status and a saved
 * seek position per URI, and reports download events. showTrack fills the header, time labels and
 * menus for trackIndex. syncWithService and the three receivers then keep the seek bar, the
 * play/pause buttons, the blinking time and the status line in step with whichever service event
 * arrives. Binding and receiver registration happen in onStart and are undone in onStop, so the
 * service fields are null outside that window, and code that touches them first tests for null or
 * calls a helper that does.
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

/**
 * Display the selected track from the audio playlist.
 */
public class Podcast24914_Episode extends AndromoActivity {

    /**
     * Static, so it is shared by every instance of this screen. When false, the context menu
     * leaves out Download and Download-and-play, and onPrepareOptionsMenu hides the download,
     * cancel and delete items.
     */
    private static boolean downloadsAllowed = true;
    /**
     * One ad gate shared by all instances; shouldShowAds asks it whether ads may appear on this
     * screen.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Manager through which the three receivers are registered in onStart and removed in onStop.
     * It is obtained in onCreate, so it exists before onStart first uses it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Index of this podcast among the app's activities, resolved once in onCreate and used by
     * showTrack to name the analytics source; -1 means not yet resolved.
     */
    int podcastId = -1;
    /**
     * Position in playlist of the episode on screen, with -1 meaning no track is chosen yet. It is
     * saved under "Track" across recreation, and getCurrentUri, the menus and the service checks
     * all compare against it.
     */
    private int trackIndex = -1;
    /**
     * List the shown track comes from. It is taken from the playlist manager or a new intent, or
     * it is replaced by the audio service's own copy when the service holds the same list or one
     * this activity owns.
     */
    private Playlist playlist;

    /**
     * Go-to-current-track item, shown only when the service plays a different track of this
     * playlist; it stays null until the options menu is created.
     */
    private MenuItem gotoTrackItem;

    private boolean shareEnabled = true;

    /**
     * Mode the play button uses, overwritten from preferences in each onStart, so a changed
     * setting applies when the screen comes back. In STREAM mode an uncached remote episode is
     * streamed; otherwise a download is queued.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * IDs for the long-press menu, built in onCreateContextMenu and dispatched in
     * onContextItemSelected; they only need to differ from each other within that menu.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Options items captured in onCreateOptionsMenu and null before that. updateMenuItems toggles
     * their visibility and requests a menu refresh only when one of them actually changes.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * View references are looked up lazily with findViewById. seekBar and statusText are cleared
     * in onStop, so they are found again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private final Handler handler = new Handler();
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Set only when the theme supplies a header color other than the 0xFFFFFFFF marker; it then
     * colors the control bar and the episode header.
     */
    private int headerColor;
    /**
     * Default accent, kept whenever the toolbar theme gives no text color; applyAccentColor
     * replaces it otherwise.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * One listener object each for play and pause, shared by the buttons and by their container;
     * updateControlButtons swaps the container's listener between the two.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Bound playback service. audioBindRequested is set as soon as bindService is called and
     * audioServiceConnected only when the callback arrives, so onStart does not bind a second time
     * while a connection is pending.
     */
    private AudioService audioService;
    private boolean audioServiceConnected;
    private boolean audioBindRequested;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Bound cache service, with the same requested/bound pair of flags. While it is null the
     * status and download helpers answer NONE or false.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Receiver for file download progress, cancel and error broadcasts; it is non-null exactly
     * while registered.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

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
        return getString(R.string.Podcast24914_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared gate, with the key "none", whether ads may show here.
        return adHelper.isAllowed(this, "none");
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // After the base class loads its ads, a banner is also placed into this screen's content
        // ad layout.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Starts the shown track according to where its audio lives. Local files and assets go
     * straight to the service. A remote, non-live, downloadable item needs the cache service: a
     * cached copy plays locally, and otherwise mode chooses between streaming and queuing a
     * download. A live stream, or a remote item that cannot be downloaded, matches no branch, so
     * nothing starts. The bound service first receives this playlist and player type 2, so the
     * track index in the PLAY intent refers to this list.
     */
    private void playTrack(PlayMode mode) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    // proxy to the playback service
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // The seek bar position in milliseconds travels in the intent and is also
                    // stored as saved progress, so playback starts where the bar stands; a bar at
                    // 90000 starts 90 seconds in.
                    int seekTo = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    setCacheStatus(CacheStatus.PLAYING);
                    startAudioService(intent);
                } else if (!item.isLiveStream() && item.isDownloadable()) {
                    if (audioCacheService != null) {
                        // check for cached version
                        if (audioCacheService.hasLocalFile(item.uri)) {
                            // proxy to the playback service
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);
                            // If the service is already streaming this same track, the label stays
                            // STREAMING; otherwise the cached file plays and PLAYING is shown.
                            setCacheStatus((audioService != null) && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                            startAudioService(intent);
                        } else {
                            // stream or download?
                            if (mode == PlayMode.STREAM) {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                // This is the reverse check: if the service already plays this
                                // track from a local file, PLAYING is shown; otherwise STREAMING
                                // is shown.
                                setCacheStatus((audioService != null) && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                                startAudioService(intent);
                            } else {    // DOWNLOAD
                                // A download is queued only when the cache holds no queued,
                                // downloading, downloaded or playing entry for the URI, the URI is
                                // non-empty and external storage is available; each failure along
                                // the way shows its own toast.
                                if (isDownloadable(item.uri)) {
                                    String uri = item.uri;
                                    if ((uri != null) && (uri.length() > 0)) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            audioCacheService.setProgress(item.uri, getSeekPosition());
                                            if (!audioCacheService.startDownload(uri, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a bound cache service, a remote item can be neither checked for
                        // a cached copy nor downloaded, so the user gets an error instead.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Acts only when the service plays this playlist at the shown track, so pausing from a screen
     * that shows another episode does nothing. The cache status becomes PAUSED before the PAUSE
     * intent is sent.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }
            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * URI of the shown track, or an empty string when there is no playlist or no item at
     * trackIndex. The receivers compare incoming URIs against it.
     */
    private String getCurrentUri() {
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
     * True only when a cache service is bound and the URI's status is none of QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING; for example NONE, CANCELLED, ERROR, STREAMING or PAUSED all allow a
     * new download.
     */
    private boolean isDownloadable(String uri) {
        boolean downloadable = false;
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(uri);
            downloadable = (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
        }
        return downloadable;
    }

    /**
     * Covers both waiting and running downloads, which is when Cancel download appears in the
     * long-press menu; false with no cache service.
     */
    private boolean isQueuedOrDownloading(String uri) {
        boolean downloading = false;
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(uri);
            downloading = (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
        }
        return downloading;
    }

    /**
     * Only the running DOWNLOADING state, not QUEUED; updateMenuItems uses this for the cancel
     * item.
     */
    private boolean isDownloading(String uri) {
        boolean downloading = false;
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(uri);
            downloading = (status == CacheStatus.DOWNLOADING);
        }
        return downloading;
    }

    /**
     * Null and empty URIs never match, so a broadcast without a URI is not taken for the shown
     * track, even though getCurrentUri returns an empty string when no track is shown.
     */
    private boolean isCurrentTrack(String uri) {
        return (uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri());
    }

    /**
     * NONE stands in for every status while the cache service is unbound.
     */
    private CacheStatus getCacheItemStatus(String uri) {
        CacheStatus status = CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        }
        return status;
    }

    /**
     * Looks the bar up on first use and hides it. Callers run this when a download ends or when
     * the shown track is not downloading.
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
     * Recomputes the seek bar and buttons from the audio service. If the service holds this
     * playlist at the shown track and is prepared, the range, position and total time come from
     * the service, and the one-second updater starts while it plays. Otherwise the cache's saved
     * position is shown. Nothing happens until both the seek bar exists and the service is bound.
     * The drag listener is installed again on each call.
     */
    private void refreshPlayback() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean localPlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean localTrack = localPlaylist && (audioService.trackIndex == trackIndex);
            boolean playing = localTrack && audioService.isPrepared();
            // initialize seekbar
            if (playing) {
                // playing, so set seekbar based on playing track
                seekBar.setMax(audioService.getDuration());
                // Positions of 0 or below print as 0:00 rather than being formatted.
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the updater, which posts itself again every 1000 ms for as long as
                    // the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // not playing, so set seekbar based on cached track
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                // The service is not on this track, so the bar shows the position last saved for
                // this URI; its max was set from the item duration in showTrack.
                if ((audioCacheService != null) && (item != null)) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Only drags by the user act. The service seeks only if it plays this very track,
            // while the time label and the saved progress for the shown URI are updated either
            // way. With no bound service the whole body is skipped and only the bar moves.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean localPlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                            boolean localTrack = localPlaylist && (audioService.trackIndex == trackIndex);
                            // User dragged seekbar position
                            if (localTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentUri(), progress);
                            }
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // update control buttons
            updateControlButtons((audioService != null) && audioService.isPlaying() && localTrack);
        }
    }

    /**
     * Each tick toggles the current-time label between visible and hidden; the first tick hides it
     * because blinkOn starts false. BlinkTimer decides how often ticks run.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        private boolean blinkOn = false;

        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Progress poll. While the service is playing or paused, it copies the service position onto
     * the bar, but only for the shown track. It posts itself again after 1000 ms only while
     * playing, so a pause ends the loop after one last update.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        boolean localPlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean localTrack = localPlaylist && (audioService.trackIndex == trackIndex);
                        if (localTrack) {
                            int seekPosition = audioService.getPosition();
                            if (seekPosition > 0) {
                                seekBar.setProgress(seekPosition);
                                setCurrentTime(TimeFormatter.format(seekPosition));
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
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24914_activity_title);

        // The episode controls layout is inflated into the stub; if inflation yields no view, the
        // stub is hidden instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, on pause or on their container opens the same menu, built in
            // onCreateContextMenu.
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
        if (podcastId == -1) {
            // Resolved from this podcast's activity name and used by showTrack for analytics.
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24914");
        }

        // A recreated activity gets back the index saved in onSaveInstanceState. It is shown here
        // only if a playlist is already set; otherwise onStart shows it.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            // restore current track information
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        // Check if an explicit track is set for this view
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int showTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24914_PlaylistManager.getCurrentPlaylist();
                showTrack(showTrack);
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // 0xFFFFFFFF means no accent was given, so the accent is taken from the toolbar theme.
        applyAccentColor(0xFFFFFFFF);
    }

    /**
     * 0xFFFFFFFF counts as no header color, which leaves the stored header color and both
     * backgrounds unchanged. The accent is passed on in every case.
     */
    @Override
    protected final void applyThemeColors(int headerColor, int accentColor) {
        if (headerColor != 0xFFFFFFFF) {
            this.headerColor = headerColor;
            LinearLayout layout;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.headerColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(this.headerColor);
            }
        }
        applyAccentColor(accentColor);
    }

    /**
     * With the 0xFFFFFFFF marker, the text color of the toolbar theme is used; if that theme
     * attribute does not resolve, the previous accent stays. The chosen color tints the play and
     * pause icons with SRC_IN, which keeps each icon's shape but replaces its color, and it colors
     * the time, status, track and date labels.
     */
    private void applyAccentColor(int accentColor) {
        if (accentColor == 0xFFFFFFFF) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        ImageView playButton = null;
        playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        playButton = (ImageView) findViewById(R.id.pause);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = null;
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Makes showTrackIndex the shown track and redraws everything derived from it. trackIndex is
     * assigned first because getCurrentUri, the cache helpers, updateMenuItems and syncWithService
     * all read it later in this method. An index with no item leaves both the screen and
     * trackIndex unchanged.
     */
    private void showTrack(int showTrackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(showTrackIndex);
            if (item != null) {
                trackIndex = showTrackIndex;
                String title = item.title;
                String text = item.description;
                String date = "";
                // A parsable date becomes an abbreviated span relative to now, counted in minutes
                // or larger units. An unparsable one is shown as the raw feed string, and a null
                // or empty one hides the date line.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date fromDate = DateParser.parse(item.date);
                    Date toDate = new Date();
                    if (fromDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(fromDate.getTime(), toDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // just use the date string as parsed from the feed
                        date = item.date;
                    }
                }
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                String trackText = null;
                if ((trackIndex != -1) && (playlist != null)) {
                    // x_of_y receives the 1-based position and the playlist size; index 4 in a
                    // 12-item list passes 5 and 12.
                    trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                }
                if (trackText != null) {
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                textView = (TextView) findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0)) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description falls back to the no_description string.
                    textView.setText(text != null ? text : getString(R.string.no_description));
                }

                TextView heading = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView artist = (TextView) findViewById(R.id.artist_text);
                String artistText = "";
                if (artistText.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(artistText);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                // The status line follows the cache, and the download bar stays visible only while
                // this URI is actively downloading.
                updateStatusFor(item.uri);
                CacheStatus status = getCacheItemStatus(item.uri);
                if (status != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // item.duration is in seconds while the seek bar works in milliseconds, so a
                // 95-second episode gets max 95000. With no duration, the previous max is left as
                // it is.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Order matters: the saved position is restored first, then the menu items, then
                // the live service state, which may override the bar if the service plays this
                // track.
                restoreProgress(item.uri);
                updateGotoTrackItem();
                updateMenuItems();
                syncWithService();
                // Track screen view and event
                String sourceName = AppUtils.getActivityName(this, podcastId);
                // The analytics source is the activity name wrapped as "Podcast (name)", and the
                // episode title is the label.
                sourceName = "Podcast (" + sourceName + ")";
                Analytics.logEvent(sourceName, "Show Track", title);
            }
        }
    }

    /**
     * Brings the download, cancel and delete options in line with the cache without waiting for
     * the menu to reopen. Download needs a downloadable item with no local file and a free status.
     * Cancel needs the same, plus a running download. Delete needs a local file. With no cache
     * service or playlist, all three are hidden. The menu is invalidated only when a visibility
     * really changed, so repeated progress broadcasts do not redraw it each time.
     */
    private void updateMenuItems() {

        boolean optionsMenuRefreshRequired = false;
        if ((audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentUri();
            boolean showDelete = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean canPerformAction = (audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasLocalFile(uri));
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean enabled = canPerformAction && isDownloadable(uri);
                if (visible != enabled) {
                    downloadItem.setVisible(enabled);
                    optionsMenuRefreshRequired = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean enabled = canPerformAction && isDownloading(uri);
                if (visible != enabled) {
                    cancelDownloadItem.setVisible(enabled);
                    optionsMenuRefreshRequired = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                showDelete = audioItem != null && audioItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUri());
                if (visible != showDelete) {
                    deleteItem.setVisible(showDelete);
                    optionsMenuRefreshRequired = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    optionsMenuRefreshRequired = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    optionsMenuRefreshRequired = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    optionsMenuRefreshRequired = true;
                }
            }
        }
        if (optionsMenuRefreshRequired) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * STOPPED and READY blank the status line; every other status shows its own label.
     */
    private void setCacheStatus(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Free text for the status line, used for buffering, byte progress, error text and deletion
     * notices, which the CacheStatus labels do not cover.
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
     * Without a cache service this does nothing, so the previous text stays.
     */
    private void updateStatusFor(String uri) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(uri);
            setCacheStatus(status);
        }
    }

    /**
     * Only positive progress is applied; a missing entry resets the seek bar to the start.
     */
    private void restoreProgress(String uri) {
        // Without a bound cache service, the bar and label are left untouched.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else {
                resetSeekBar();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Both the bar and the time label go back to the start; the label is reset even when the bar
     * cannot be found.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Bar position in milliseconds, or 0 when the bar does not exist; playTrack passes it as the
     * start offset.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * The intent is first sent as a started command. If the service is not yet connected, it is
     * then bound with the same intent, and the refresh happens in onServiceConnected; if it is
     * already connected, the screen refreshes at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // already bound, so refresh the view
            refreshPlayback();
        }
    }

    /**
     * On connect, the playlists are reconciled. If the service holds the same list, this screen
     * adopts the service's copy, so both share the current index and playback state. If the lists
     * differ, the service list is replaced only when it is not preparing, playing or paused, which
     * leaves ongoing playback of another list alone. A null or empty service list is always
     * replaced. With no playlist of its own, the screen adopts the service list when the player
     * type is 2 and the list belongs to this activity.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. If that reference yields null, the
            // connection is ignored and audioServiceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService != null) {
                audioServiceConnected = true;
                refreshPlayback();
                // check if we need to update the audio service playlist
                if (playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if ((serviceList != null) && (serviceList.size() != 0)) {
                        // check if we have the same playlist or not
                        if (playlist.isSamePlaylist(serviceList)) {
                            // use the audio service playlist
                            playlist = serviceList;
                        } else {
                            // only replace the service playlist when nothing is being played from it
                            if ((serviceList.playbackState != AudioService.PlaybackState.Preparing) &&
                                    (serviceList.playbackState != AudioService.PlaybackState.Playing) &&
                                    (serviceList.playbackState != AudioService.PlaybackState.Paused)) {

                                // update the playlist in the audio service

                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    } else {
                        // no active service playlist to worry about so
                        // update the playlist in the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                    // Stop blinking time if the current service playlist is active on this screen
                    if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
                        AudioItem item = playlist.getCurrentItem();
                        if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                } else {
                    // Since no playlist is loaded for this activity, check the audio service playlist to see if it is usable
                    Playlist serviceList = audioService.getPlaylist();
                    if ((serviceList != null) && (serviceList.size() > 0) && (audioService.getPlayerType() == 2)) {
                        // Ownership matches when the stored activity class name equals this
                        // class's name, or when this class's name contains the owner name.
                        String audioActivity = Podcast24914_Episode.this.getClass().getName();
                        // see if this activity is the owner of the audio service playlist
                        if (audioActivity.equals(serviceList.activityClassName) || audioActivity.contains(serviceList.ownerName)) {
                            // found a playlist so use it to show the track
                            playlist = serviceList;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Runs when the connection to the service is lost. Clearing the field makes the null
        // checks treat the service as unbound.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * On connect, it selects the shared audio_cache.dat store and then merges this podcast's cache
     * file, the same order onStart uses when the service is already bound. The status line then
     * follows the cache for the shown track. The saved position is restored only when the audio
     * service is not on this track, because in that case the live position takes precedence. The
     * menu items are refreshed because download or delete may now apply.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Unlike the audio connection, this is marked bound even when the reference yields
            // null.
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24914_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // update the status of the current track
                        updateStatusFor(item.uri);
                        // restore progress
                        boolean localPlaylist = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean localTrack = localPlaylist && (audioService.trackIndex == trackIndex);
                        if ((audioService == null) || !localTrack) {
                            restoreProgress(item.uri);
                        }
                    }
                    // update options menu in case track is already in cache or can be downloaded
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Play uses the preference-based playMode and logs a Play event for this podcast.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24914");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Exactly one of play or pause is visible, and tapping the container runs the action of the
     * visible one: pause while playing, play otherwise.
     */
    private void updateControlButtons(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Visible when the service is bound, a track is shown, the service holds this playlist and the
     * playlist's current index is not the shown track; for example, playing index 2 while showing
     * index 5. The menu is invalidated only when the visibility changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean currentVisibility = gotoTrackItem.isVisible();
            boolean newVisibility = false;
            if ((audioService != null) && (trackIndex != -1)) {
                if (isPlaylistLoaded() && !isPlaylistAtTrack()) {
                    newVisibility = true;
                }
            }
            if (currentVisibility != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    private void startBlinking() {
        // Needs the current-time label to exist. After starting the timer it makes the label
        // visible at once, and the blink runnable then alternates it.
        if ((blinkTimer != null) && (currentTimeText != null)) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors the service state onto the screen when a track is shown, with the same per-state
     * rules as the STATE_CHANGED receiver. Playing refreshes the bar and blinks the time; Paused
     * stops blinking; Stopped rewinds the bar; Preparing blinks and shows buffering for a
     * downloadable item with no local copy. It reads the state as it is, without the receiver's
     * check that the service is on the shown track.
     */
    private void syncWithService() {
        if (audioService != null) {
            updateControlButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                refreshPlayback();
                startBlinking();
                setCacheStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                setCacheStatus(CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();
                setCacheStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isDownloadable()) {
                        if ((audioCacheService == null) || !audioCacheService.hasLocalFile(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * The cache's own status wins whenever it knows the URI; fallback applies only for NONE or
     * when unbound. A downloaded episode therefore keeps showing DOWNLOADED while it plays, and an
     * unknown one shows PLAYING.
     */
    private CacheStatus resolveCacheStatus(String uri, CacheStatus fallback) {
        CacheStatus cacheStatus = CacheStatus.NONE;
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getStatus(uri);
        }
        if (cacheStatus == CacheStatus.NONE) {
            cacheStatus = fallback;
        }
        return cacheStatus;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shown index; onCreate reads it back under the same key.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Sets up everything onStop tears down, in this order: pick the playlist and show a track,
     * read the play mode, bind the audio service, start and bind the cache service, register the
     * three receivers, then refresh playback.
     */
    @Override
    public void onStart() {
        super.onStart();
        // A playlist that is already set, for example from a new intent or from the service, is
        // kept; only a missing one is fetched from the playlist manager.
        if (playlist == null) {
            playlist = Podcast24914_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int showTrack;
            // The remembered index wins over the intent, so returning to this screen keeps the
            // episode the user last moved to.
            if (trackIndex != -1) {
                showTrack = trackIndex;

                showTrack(showTrack);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    showTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (showTrack != -1) {

                        showTrack(showTrack);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getPlayMode(this);
        // connect to audio service
        if (!audioServiceConnected && !audioBindRequested) {
            // Marked before binding, so a repeated onStart before the callback arrives does not
            // bind again.
            audioBindRequested = true;

            // Here the audio service is only bound, with START and player type 2; it is started as
            // a command later by startAudioService.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // connect to audio cache service
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            // The cache service is started before it is bound, so it keeps running after unbind.
            // BIND_IMPORTANT raises its priority while bound.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                // Already bound: the cache files are selected and merged again, as the connection
                // callback does.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24914_cache.dat");
            }
        }
        // register broadcast receiver for audio service events
        if (audioServiceReceiver == null) {
            // Local broadcasts from the audio service (state, now-playing text, position, track
            // change and error), handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // register broadcast receiver for file download events
        if (fileDownloaderReceiver == null) {
            // Byte-level download events, handled by FileDownloaderReceiver.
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
        // register broadcast receiver for cache events
        if (audioCacheServiceReceiver == null) {
            // Cache events for items that were downloaded, already cached, deleted or cancelled,
            // that failed, or that changed status.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        // Runs before the service connects as well; it returns early until the service is bound,
        // and the connection callback calls it again.
        refreshPlayback();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The save is requested before unbinding, while the cache service reference is still set.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // For each connected service, unbinding also clears both flags and the field, so the next
        // onStart binds afresh.
        if (audioServiceConnected) {
            unbindService(audioConnection);
            audioServiceConnected = false;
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
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The lazy lookups find these views again on the next access, because they test for null.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so its runnable no longer toggles the label.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new intent replaces the old one, so later getIntent calls in onStart see it. The
            // playlist is refreshed when the manager has one, and a TRACK_INDEX of -1 leaves the
            // shown track as it is.
            setIntent(intent);
            Playlist loadedPlaylist = Podcast24914_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }
            int showTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (showTrack != -1) {

                showTrack(showTrack);
            }
        }
    }

    /**
     * Adds the item only when the menu has none with that ID, so no ID appears twice.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * Builds the long-press menu from cache and playback state; only the header is set unless both
     * the cache service and a playlist exist. A downloadable track with no local copy gets
     * download, cancel, stream, pause and stop as its status allows, and any other track gets
     * play, pause and stop. Rewind is added when the bar is past 0, and Delete when a local file
     * exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentUri())) {
                if (downloadsAllowed) {
                    if (isDownloadable(getCurrentUri())) {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                boolean playable = false;
                String uri = getCurrentUri();
                if (audioCacheService != null) {
                    CacheStatus status = audioCacheService.getStatus(uri);
                    // Stream is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED,
                    // PLAYING or PAUSED; QUEUED or NONE still allow it.
                    playable = !(status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING || status == CacheStatus.PAUSED);
                }
                if (playable) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }
                // isPlayingCurrentTrack is false when the service is unbound, so the && stops
                // before audioService is used.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // With no bound service, isPlayingCurrentTrack is false, so Play is always offered
                // here and no service method is reached.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // non-cache related menu items
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItemIfAbsent(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.hasLocalFile(getCurrentUri())) {
                addMenuItemIfAbsent(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Cases that end with break (Play, Stream and Download-and-play with an item) reach the Play
     * analytics event at the end; the others return true directly, and unknown IDs go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code for each request keeps this pending play intent
                        // from being matched with an earlier one, which PendingIntent would
                        // otherwise reuse.
                        int fileDownloadAutoplayIntentId = RequestCodes.next();
                        PendingIntent playIntent = Podcast24914.buildPendingPlayIntent(this, playlist, trackIndex, audioItem.title, fileDownloadAutoplayIntentId);
                        if (audioCacheService != null) {
                            // A bound service receives the URI and the pending intent directly.
                            // When unbound, the same URI, the autoplay flag and the pending intent
                            // travel in a DOWNLOAD intent that starts the service.
                            audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, playIntent);
                        } else {
                            // background mode (service will be created to handle the requested download)
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached when there is no playlist or no item at the index; it returns without
                // the analytics event.
                return true;
            }
            case CONTEXT_MENU_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    // background mode (service will be created to handle the requested download)
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case CONTEXT_MENU_PLAY: {
                // Play honours the preference mode, while Stream below forces streaming even in
                // download mode.
                playTrack(playMode);
                break;
            }
            case CONTEXT_MENU_PAUSE: {
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }
            case CONTEXT_MENU_STOP: {
                // Stop is sent whenever the service holds this playlist, even if it is playing
                // another track of it.
                if (isPlaylistLoaded()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case CONTEXT_MENU_REWIND: {
                // Rewind seeks the service to 0 and clears the saved progress of the playlist's
                // current item. The bar resets only if the service is on the shown track.
                if (isPlaylistLoaded()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case CONTEXT_MENU_STREAM: {
                playTrack(PlayMode.STREAM);
                break;
            }
            case CONTEXT_MENU_DELETE: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    // background mode (service will be created to handle the requested delete)
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24914");
        return true;
    }

    /**
     * True when the service is bound and holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistLoaded() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's current index with the shown track without asking the service.
     */
    private boolean isPlaylistAtTrack() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    /**
     * True when the service is bound, holds this playlist and its track index equals the shown
     * one.
     */
    private boolean isPlayingCurrentTrack() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Captures the four managed items for later visibility updates. Share is pinned to the
        // action bar with its icon when enabled, and removed otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Recomputes visibility every time the menu is prepared. The conditions match updateMenuItems,
     * except that Cancel covers queued as well as running downloads, and all three
     * download-related items are hidden when downloads are not allowed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                boolean localPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrack = playlist.getCurrentIndex();
                // -1 means the playlist has no current track. A current index of 2 while index 5
                // is shown makes the item visible.
                visible = (localPlaylist && (playlistTrack != -1) && (playlistTrack != trackIndex));
            }
            gotoTrackItem.setVisible(visible);
        }
        if (downloadsAllowed && (audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean enableItems = (item != null && item.isDownloadable() && !audioCacheService.hasLocalFile(uri));
            if (downloadItem != null) {
                boolean enableItem = enableItems && isDownloadable(uri);
                downloadItem.setVisible(enableItem);
            }
            if (cancelDownloadItem != null) {
                boolean enableItem = enableItems && isQueuedOrDownloading(uri);
                cancelDownloadItem.setVisible(enableItem);
            }
            if (deleteItem != null) {
                boolean enableItem = item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUri());
                deleteItem.setVisible(enableItem);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Opens the podcast preferences; the play mode read in onStart picks up any change on
            // return.
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            case R.id.download: {
                // Same as the long-press Download: a bound service downloads directly, otherwise a
                // DOWNLOAD intent without autoplay starts the service.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    // background mode (service will be created to handle the requested download)
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case R.id.stop: {
                if (isPlaylistLoaded()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.rewind: {
                // Same rewind as the long-press menu: the service seeks to 0, the playlist's
                // current item loses its saved progress, and the bar resets only for the playing
                // track.
                if (isPlaylistLoaded()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    // background mode (service will be created to handle the requested delete)
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            case R.id.share: {
                // Builds "title (artist, album, date) uri" and drops missing parts. With artist A
                // and no album or date the text is "T (A) U"; with only a date it is "T (date) U";
                // with none of them it is "T U". Without a playlist the activity title is shared,
                // and with a playlist but no item the text is empty. The result fills the
                // listening_to string sent with ACTION_SEND.
                String shareText = "";
                String info = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;
                        boolean displayArtist = ((artist != null) && artist.length() > 0);
                        boolean displayAlbum = ((album != null) && album.length() > 0);
                        boolean displayDate = ((date != null) && date.length() > 0);
                        if (displayArtist || displayAlbum || displayDate) {
                            info = title + " (";
                            if (displayArtist) {
                                info = info + artist;
                                if (displayAlbum) {
                                    info = info + ", " + album;
                                }
                                if (displayDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        info = info + ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (displayAlbum) {
                                info = info + album;
                                if (displayDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        info = info + ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (displayDate) {
                                Date releaseDate = DateParser.parse(date);
                                if (releaseDate != null) {
                                    info = info + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = info + ")";
                        }
                        shareText = title + " " + currentItem.uri;
                    }
                    info = shareText;
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, info));
                startActivity(sendIntent);
                return true;
            }
            case R.id.goto_current_track: {
                // Moves the screen to the playlist's current track, or explains with a toast why
                // it cannot.
                String message = null;
                if (playlist != null) {
                    int playlistTrack = playlist.getCurrentIndex();
                    if (playlistTrack != -1) {

                        showTrack(playlistTrack);
                    } else {
                        message = getString(R.string.no_current_track);
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                }
                if (message != null) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Applies audio service broadcasts to the screen. STATE_CHANGED applies only for player type
     * 2, when the broadcast item is the playlist's current item and that index is the shown track;
     * any other state change rewinds the bar, shows Play and blinks the time. POSITION_CHANGED
     * moves the bar and saves progress for the shown URI. TRACK_CHANGED follows the service. ERROR
     * shows the error status while the service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");

                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                if ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // STATE must be the exact name of a PlaybackState constant, since Enum.valueOf
                    // throws otherwise.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                    updateControlButtons(newState == AudioService.PlaybackState.Playing);
                    CacheStatus cacheStatus;
                    if (newState == AudioService.PlaybackState.Playing) {
                        refreshPlayback();
                        startBlinking();
                        cacheStatus = resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING);
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        cacheStatus = CacheStatus.PAUSED;
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        cacheStatus = resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED);
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && item.isDownloadable()) {
                                if ((audioCacheService == null) || !audioCacheService.hasLocalFile(item.uri)) {
                                    setStatusMessage(Podcast24914_Episode.this.getString(R.string.buffering));
                                }
                            }
                        }
                        // Preparing returns before setCacheStatus, so the buffering text is not
                        // overwritten; a state not listed also returns without change.
                        return;
                    } else {
                        return;
                    }
                    setCacheStatus(cacheStatus);
                    if (newState == AudioService.PlaybackState.Playing) {
                        // Only a change to Playing can change whether the go-to item should show.
                        updateGotoTrackItem();
                    }
                } else {
                    // The broadcast concerns another track or player, so the screen shows Play and
                    // a rewound bar.
                    resetSeekBar();
                    updateControlButtons(false);
                    startBlinking();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentTrack(uri)) {
                    // The position, in milliseconds, is also saved as progress, so leaving and
                    // returning resumes here.
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for now playing text
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int track = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the service when it moves to another track, so the screen shows what is
                // playing, as long as the service plays this playlist.
                if (isPlaylistLoaded() && track != trackIndex) {

                    showTrack(track);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // The error status is shown only while the service is bound.
                    setCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Acts only on broadcasts whose FROM_URI is the shown URI; download events for other episodes
     * are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                        // With a known total, the status reads "x of y" and the bar tracks both
                        // values as converted by toProgressUnits, hiding itself once progress
                        // reaches the total. A total of 0 means the size is unknown, so only the
                        // bytes so far are shown and the bar is left alone.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progressUnits = TimeFormatter.toProgressUnits(progressBytes);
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
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        setCacheStatus(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        // A non-empty error text from the broadcast is shown; otherwise the
                        // generic ERROR label appears.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setCacheStatus(CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Applies cache broadcasts about the shown URI: completion and already-cached hide the
     * progress bar and record DOWNLOADED, deletion shows a timed notice, and cancel, error and
     * status changes update the status line. Each handled action that concerns the shown URI also
     * refreshes the menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast24914_cache.dat"))) {
                    // update options menu in case track is already in cache or can be downloaded
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setCacheStatus(CacheStatus.DOWNLOADED);
                        // DOWNLOADED is written back to the cache. When the service plays this
                        // track, its current position goes with it; for example, 65000 ms is
                        // stored together with DOWNLOADED.
                        if ((audioCacheService != null) && (playlist != null)) {
                            // -1 marks "no audio service on this track". In that case only the DOWNLOADED
                            // status is stored, without touching the saved progress.
                            int seekPosition = -1;
                            if (isPlayingCurrentTrack()) {
                                seekPosition = audioService.getPosition();
                            }
                            if (seekPosition != -1) {
                                audioCacheService.setProgressWithStatus(uri, seekPosition, CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(uri, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The deletion notice stays for 4500 ms. Then the status line is
                            // rebuilt, from the service as PLAYING or PAUSED when bound or
                            // otherwise from the cache's status, and the menu items follow.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setCacheStatus(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setCacheStatus(CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast24914_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        // Unlike the downloader's CANCELLED handler, this one leaves the download
                        // bar as it is.
                        setCacheStatus(CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setCacheStatus(CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the file in the FILE extra rather than FROM_URI.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if ((uri != null) && (uri.length() > 0)) {
                    // is this for the current file
                    if (uri.equals(getCurrentUri())) {
                        String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusName != null) {
                            // valueOf throws unless STATUS names a CacheStatus constant exactly.
                            CacheStatus status = CacheStatus.valueOf(statusName);
                            setCacheStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

}
