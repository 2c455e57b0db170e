/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel, delete and share it. onStart binds AudioService and AudioCacheService
 * and registers three local broadcast receivers. onStop saves the cache, unbinds and unregisters,
 * so between onStop and the next bind callbacks the service fields are null and every caller
 * checks for that. showTrack draws the track at trackIndex and then syncs with any bound player;
 * the receivers and the two ServiceConnection callbacks later refresh the same widgets as state
 * arrives. Commands go straight to a bound service, or fall back to Intents sent with startService
 * when it is not bound yet. Widgets are looked up lazily by id and cached in fields.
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
 * Episode Activity
 */
public class Podcast24715_Episode extends AndromoActivity {
    /**
     * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex. showTrack passes it
     * to AppUtils.getActivityName to build its analytics category.
     */
    int podcastId = -1;
    /**
     * Position of the shown episode in playlist, or -1 when nothing is shown. Only showTrack
     * assigns a real value, and only for an index the playlist returns an item for. It is saved as
     * "Track" across recreation, and every URI lookup (getCurrentUri) and every service comparison
     * goes through it.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with its icon. When
     * false, it removes the share item from the menu.
     */
    private boolean showShare = true;
    /**
     * Playlist shared with AudioService. audioConnection may swap it for the service's own
     * instance when both describe the same playlist, so code here re-reads its current index
     * rather than caching it.
     */
    private Playlist playlist;
    /**
     * The four menu item fields stay null until onCreateOptionsMenu has run, so every later
     * visibility toggle checks them for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container around the play and pause buttons. updatePlayPauseButtons moves playClickListener
     * or pauseClickListener onto it to match the button that is visible.
     */
    private View buttonsView;
    /**
     * Flipped on every blinker tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Preferred play mode. onStart reloads it from PodcastPreferences each time, so a change made
     * in the preferences screen applies on return.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created with the no-argument constructor during construction on the main thread, so it runs
     * on that thread's looper. The DELETED branch uses it to restore the status text after a
     * delay.
     */
    private final Handler handler = new Handler();
    private int headerColor;
    /**
     * Default tint. It is used until applyTint finds a theme text color or is given a header text
     * color.
     */
    private int tintColor = -536870913;
    /**
     * Single listener instances, so updatePlayPauseButtons can swap them onto buttonsView without
     * allocating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private ProgressBar downloadProgress;

    /**
     * Static switch that gates the download entries in both the context menu and the options menu.
     */
    private static boolean downloadEnabled = true;

    private LocalBroadcastManager broadcastManager;
    /**
     * The *Bound flags are set in the connection callbacks. The *BindRequested flags are set just
     * before bindService, so a second onStart before the callback does not bind twice. onStop
     * clears both pairs.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Static, so one ad gate is shared by every instance of this screen.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    @Override
    protected String getActivityType() {
        // Also used as the analytics category for play events in onContextItemSelected and
        // PlayClickListener.
        return "Podcast Episode";
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A headerColor of -1 means no header color was given: the two header backgrounds are left
     * alone, but the tint is still applied.
     */
    @Override
    protected void applyThemeColors(int headerColor, int headerTextColor) {
        if (headerColor != -1) {
            this.headerColor = headerColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(this.headerColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (null != episodeHeader) {
                episodeHeader.setBackgroundColor(this.headerColor);
            }
        }

        applyTint(headerTextColor);
    }

    @Override
    protected boolean isHomeActivity() {
        // Returns true for this screen.
        return true;
    }

    @Override
    protected boolean shouldShowAds() {
        // The decision is left to the shared AdGate, called with the key "none".
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast24715_activity_title);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void loadAds() {
        // The base class loads first, then a banner is placed into contentAdLayout. onCreate does
        // the same on its own as well.
        super.loadAds();

        // enable the ad layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        // finish() runs before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();

        switch (id) {
            // 15 plays with the preferred mode. 14 forces streaming whatever the preference is.
            case 15:
                playWithMode(playMode);
                break;
            case 14:
                playWithMode(PlayMode.STREAM);
                break;
            // 11 is download-and-play. A PendingIntent that replays this track is built so the
            // cache service can fire it once the file is stored. The bound service gets it
            // directly; otherwise a DOWNLOAD Intent carries the URI, AUTOPLAY=true and the
            // PendingIntent.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(this.trackIndex);
                    if (trackItem != null) {
                        // A request code from RequestCodes.next() is handed to
                        // createPlayPendingIntent together with the playlist, index and title.
                        int requestCode = RequestCodes.next();
                        PendingIntent pending = Podcast24715.createPlayPendingIntent(
                                this, playlist, trackIndex, trackItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, pending);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pending);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            // 12 downloads without autoplay, by the bound service or by a DOWNLOAD Intent with
            // AUTOPLAY=false.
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
                return true;
            // 13 cancels only through the bound service; there is no Intent fallback, so nothing
            // happens while it is unbound.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            // 16 pauses only when the service holds this playlist and is on this very track.
            case 16:
                if (isServiceOnThisTrack()) {
                    pausePlayback();
                }
                return true;
            // 17 sends STOP whenever the service holds this playlist, even when it is on a
            // different track from the one shown.
            case 17:
                if (isServiceOnThisPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // 18 rewinds the service to 0 and clears the saved progress of the playlist's current
            // item, which need not be the shown track. The seek bar and time label are reset only
            // when the service is on the shown track.
            case 18:
                if (isServiceOnThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isServiceOnThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // 19 deletes the local file, by the bound service or by a DELETE Intent.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24715");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set the window title
        setActivityTitle(R.string.Podcast24715_activity_title);

        // layout playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // ViewStub.inflate swaps the stub for episode_controls. The view lookups further down
            // need this to have happened first.
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated view keeps the id from its own layout, so later lookups by
            // the layout's ids work.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons and their container are registered for context menus, so a long press opens
        // the menu built in onCreateContextMenu.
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

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this,"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24715");
        }

        // check for previous state
        if (savedInstanceState != null) {
            // The saved index is read here but drawn by onStart, which sees trackIndex != -1 and
            // calls showTrack with it.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // display the current track
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // Shadows the field. showTrack sets the field only if this index names an item.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24715_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // enable the ad layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // set volume control stream to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // update UI according to theme
        applyTint(-1);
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
            if (item != null && item.isDownloadable() &&
                    !audioCacheService.hasLocalFile(getCurrentUri())) {
                // 11 and 12 appear only when downloads are enabled and isDownloadable passes, that
                // is when the status is not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                if (downloadEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItem(menu, 11,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12,
                            R.string.audio_context_menu_download);
                }

                // Unlike updateMenuItems, this cancel entry also counts a QUEUED download.
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }

                String uri = getCurrentUri();
                CacheItem.CacheStatus status;
                boolean allowStream = true;

                // Streaming is offered only when nothing is already happening with the file. For
                // example, a status of DOWNLOADING sets allowStream to false, so the menu shows
                // cancel but no stream entry. A status such as NONE or CANCELLED leaves it true.
                if (audioCacheService != null) {
                    status = audioCacheService.getStatus(uri);
                    allowStream = !(status == CacheItem.CacheStatus.STREAMING ||
                            status == CacheItem.CacheStatus.DOWNLOADING ||
                            status == CacheItem.CacheStatus.DOWNLOADED ||
                            status == CacheItem.CacheStatus.PLAYING ||
                            status == CacheItem.CacheStatus.PAUSED);
                }

                if (allowStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isServiceOnThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isServiceOnThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Both branches add play when the player is not on this track or is not playing.
                // With no service, isServiceOnThisTrack is false, so the second operand is never
                // evaluated and play is always added.
                if (audioService == null) {
                    if (!isServiceOnThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isServiceOnThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isServiceOnThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isServiceOnThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only when the seek bar is past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered only when the cache holds a local file for this track.
            if (audioCacheService.hasLocalFile(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an entry only if the id is not already there, so the overlapping branches above cannot
     * produce duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // optionally remove share action item
        if (showShare) {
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

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops the blinker before teardown, so its runnable no longer toggles the time label.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist loadedPlaylist = Podcast24715_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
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
            // Jumps to the playlist's current track. The toast says error_no_playlist when there
            // is no playlist, and no_current_track when its current index is -1.
            case R.id.goto_current_track:
                int index = -1;
                int msgCode = R.string.error_no_playlist;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    } else {
                        msgCode = R.string.no_current_track;
                    }
                }
                Toast.makeText(this, msgCode, Toast.LENGTH_LONG).show();
                return true;
            // Same rewind steps as context id 18.
            case R.id.rewind:
                if (isServiceOnThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isServiceOnThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isServiceOnThisPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.share:
                // Builds "title (author, artist, date) uri" from whichever parts are non-empty.
                // The date is parsed with DateParser and shown as an abbreviated date, and is left
                // out when it cannot be parsed. For example, title "Grace" with blank artist and
                // no date gives "Grace " followed by the URI.
                String shareBody = "";
                String shareSubject = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String author = audioItem.artist;
                        String artist = audioItem.artist;
                        String date = audioItem.date;
                        Date parsedDate;

                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasAuthor || hasArtist || hasDate) {
                            title += " (";
                            if (hasAuthor) {
                                title += author;
                                if (hasArtist) {
                                    title += ", " + artist;
                                }
                                if (hasDate) {
                                    parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        title += ", " +
                                                DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasArtist) {
                                title += artist;
                                if (hasDate) {
                                    parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        title += ", " +
                                                DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    title += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            title += ")";
                        }
                        // A space always separates the title part from the URI.
                        title += " ";
                        shareBody = title + audioItem.uri;
                    }
                    // With a playlist, the subject is replaced by the share body, which is empty
                    // if no item exists at trackIndex. It is then placed into
                    // R.string.listening_to.
                    shareSubject = shareBody;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, shareSubject));
                break;
            case R.id.preferences:
                // Opens PodcastPreferences, where the play mode read in onStart is chosen.
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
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
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(sameList && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);

            boolean downloadable = (item != null && item.isDownloadable() &&
                    !audioCacheService.hasLocalFile(uri));

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(uri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can read it back into trackIndex after recreation.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast24715_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (this.trackIndex != -1) {
                showTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // START is bound with player type 2, the same value passed in PLAY Intents and
            // compared in AudioServiceReceiver.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it; a started service runs until it is stopped.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            // If the cache service is still bound, the shared cache file is selected first and
            // then this podcast's file is merged in, in the same order as in cacheConnection.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24715_cache.dat");
        }

        // Each receiver is created only if its field is null. onStop unregisters it and sets the
        // field back to null, so each onStart registers exactly one fresh instance.
        if (this.audioReceiver == null) {
            IntentFilter intFilt = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intFilt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intFilt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intFilt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intFilt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intFilt.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intFilt);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter intFilt = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            intFilt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            intFilt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            intFilt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            intFilt.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, intFilt);
            }
        }

        if (this.cacheReceiver == null) {
            IntentFilter intFilt = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intFilt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intFilt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intFilt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intFilt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intFilt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intFilt.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intFilt);
            }
        }

        // Called last, so it sees the playlist and trackIndex set above. If the services are not
        // bound yet, it does nothing until audioConnection calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (this.audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (this.cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (this.downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (this.cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        this.statusText = null;
        this.seekBar = null;
    }

    private void applyTint(int headerTextColor) {
        // automatically determine tint color
        if (headerTextColor == -1) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                headerTextColor = color;
                tintColor = headerTextColor;
            }
        } else {
            tintColor = headerTextColor;
        }

        int tint = tintColor;

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(tint);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tint);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(tint);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tint);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tint);
        }
    }

    private void startAndBind(Intent intent) {
        // The command is always delivered by startService. If the audio service is not bound,
        // binding with the same Intent follows and onServiceConnected refreshes the seek bar. If
        // it is bound, the seek bar is refreshed now.
        startService(intent);

        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * The parameter shadows the field, so context id 14 can force STREAM. Local files and assets
     * play at once. Live streams do nothing here. A downloadable item plays its cached file if one
     * exists; otherwise it streams in STREAM mode or starts a download in any other mode. Each
     * play path first stores the seek bar position as saved progress and sends it as SEEK_TO, so
     * playback resumes where the bar shows.
     */
    private void playWithMode(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Giving the playlist to the service before PLAY makes TRACK_INDEX refer to this
                // playlist. When unbound, only the Intent carries the index.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                Intent updateIntent;
                if (item.isLocalFile() || item.isAsset()) {
                    updateIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    updateIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    updateIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    updateIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, position);
                    }
                    showCacheStatus(CacheItem.CacheStatus.PLAYING);
                    startAndBind(updateIntent);
                } else if (item.isLiveStream()) {
                    // NOP
                } else if (item.isDownloadable()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.hasLocalFile(item.uri)) {
                            updateIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            updateIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            updateIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            updateIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.uri, position);
                            // The label reads STREAMING if the service is already streaming this
                            // same file, and PLAYING otherwise.
                            CacheItem.CacheStatus messageState =
                                    (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                            audioService.isStreaming()) ?
                                            CacheItem.CacheStatus.STREAMING :
                                            CacheItem.CacheStatus.PLAYING;
                            showCacheStatus(messageState);
                            startAndBind(updateIntent);
                        } else {
                            if (playMode == PlayMode.STREAM) {
                                updateIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                updateIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                updateIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                updateIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                                audioCacheService.setProgress(item.uri, position);
                                // The reverse check: PLAYING if the service already plays this
                                // file from a local copy, and STREAMING otherwise.
                                CacheItem.CacheStatus messageState =
                                        (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                                audioService.isPlayingLocalFile()) ?
                                                CacheItem.CacheStatus.PLAYING :
                                                CacheItem.CacheStatus.STREAMING;
                                showCacheStatus(messageState);
                                startAndBind(updateIntent);
                            } else {
                                // In download mode nothing plays at once. The position is saved,
                                // then a download starts if the status allows it and external
                                // storage is available; a toast reports why it could not start.
                                if (isDownloadable(item.uri)) {
                                    String uri = item.uri;
                                    if (uri != null && uri.length() > 0) {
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
                        // Downloadable items need the cache service to choose a path, so an
                        // unbound cache service only produces a toast.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. For example, playing=true hides play, shows
        // pause and makes a tap on the container pause.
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
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isDownloadable(String fileUri) {
        // False while the cache service is unbound. Otherwise it is true for any status except
        // QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for example CANCELLED returns true, so a
        // cancelled download is offered again.
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);

        return !(status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING ||
                status == CacheItem.CacheStatus.DOWNLOADED ||
                status == CacheItem.CacheStatus.PLAYING);
    }

    private void showTrack(int index) {
        // Returns without change for an index the playlist has no item for, leaving the previous
        // trackIndex in place. Otherwise it fills the title, the position, the date and the
        // description, refreshes the cache status, duration and saved progress, updates the menus,
        // and then syncs with the player. The sync comes last so live player state overrides saved
        // progress.
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                trackIndex = index;
                String heading = item.title;
                String subheading = item.description;
                String date = "";

                // A parseable date is shown relative to now at minute resolution with abbreviated
                // units. An unparseable one is shown as the raw string.
                if (item.date != null && item.date.length() > 0) {
                    Date parsedDate = DateParser.parse(item.date);
                    Date today = new Date();
                    date = parsedDate != null ?
                            DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString() :
                            item.date;
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(heading);
                }

                textView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The index is 0-based, so the first of 12 tracks shows arguments 1 and 12.
                    String trackFraction = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackFraction);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                if (subheading == null) {
                    // A null description falls back to the no_description string.
                    subheading = getString(R.string.no_description);
                }
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setText(subheading);
                }

                textView = (TextView) findViewById(R.id.artist_heading);
                View divider = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                refreshCacheStatus(item.uri);
                // The download bar stays visible only while this track is DOWNLOADING.
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The item duration is in seconds while the seek bar counts milliseconds, so 90
                // becomes a max of 90000. A duration of 0 or less leaves the previous total in
                // place.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                restoreProgress(item.uri);

                updateGotoItem();
                updateMenuItems();
                syncWithService();

                // Logged under "Podcast (<activity name>)" with the track title as the label.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) +
                                ")",
                        "Show Track", heading);
            }
        }
    }

    private boolean isDownloading(String uri) {
        // Only an active DOWNLOADING status counts; QUEUED does not.
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        // Both a waiting and an active download count.
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

        return status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isCurrentFile(String uri) {
        // A null or empty URI never matches, so when no track is shown (getCurrentUri returns "")
        // nothing matches.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    private CacheItem.CacheStatus getCacheStatus(String uri) {
        // NONE stands for an unbound cache service.
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    private void showCacheStatus(CacheItem.CacheStatus status) {
        // STOPPED and READY clear the status line. Every other status shows its own label.
        if (statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED ||
                    status == CacheItem.CacheStatus.READY) {
                this.statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String message) {
        // Shows free text, such as buffering or error messages, in the same line that
        // showCacheStatus uses.
        if (statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void refreshCacheStatus(String uri) {
        // Does nothing while the cache service is unbound; cacheConnection calls it again once the
        // service is bound.
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            showCacheStatus(status);
        }
    }

    /**
     * A saved position of 0 or less resets the seek bar to the start.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int pos = audioCacheService.getProgress(uri);
            if (pos > 0 && getSeekBar() != null) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                resetProgress();
            }
        }
    }

    private void setTotalTime(String text) {
        // Both time setters look up their label on first use and cache it in a field.
        if (totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private SeekBar getSeekBar() {
        // onStop clears this field, so the bar is looked up again after a restart.
        if (seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    private int getSeekPosition() {
        // Returns 0 when there is no seek bar, so play starts from the beginning.
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    private boolean isServiceOnThisPlaylist() {
        // True when the service holds a playlist that Playlist.isSamePlaylist matches with this
        // one, whatever track it is on.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrack() {
        // Uses the playlist's own current index rather than the service's trackIndex.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isServiceOnThisTrack() {
        // Narrows isServiceOnThisPlaylist to the service's trackIndex matching the shown track.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    private void pausePlayback() {
        // Marks the file PAUSED in the cache before sending PAUSE, so the saved status is already
        // set before the player state changes. The command goes through startService even when the
        // service is bound.
        if (audioService != null && playlist != null) {
            boolean onThisList = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
            if (onThisList) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
                }
                Intent updateIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(updateIntent);
            }
        }
    }

    private String getCurrentUri() {
        // Returns "" when there is no playlist or item, and isCurrentFile never matches that
        // value.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void updateGotoItem() {
        // Visible when the service holds this playlist and the shown track is not the playlist's
        // current one. The menu is invalidated only when the visibility actually changes, avoiding
        // needless rebuilds.
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean showItem = audioService != null && trackIndex != -1 && isServiceOnThisPlaylist() && !isCurrentTrack();
            if (visible != showItem) {
                gotoTrackItem.setVisible(showItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Download and cancel are visible only for a downloadable track without a local file, delete
     * only for one with a local file; here cancel counts only DOWNLOADING, not QUEUED. Without the cache service or a playlist, all three are
     * hidden. The options menu is invalidated only if something changed.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);

            boolean downloadable = (item != null && item.isDownloadable() &&
                    !audioCacheService.hasLocalFile(uri));

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = downloadable && isDownloadable(uri);
                if (visible != newVisible) {
                    changed = true;
                    downloadItem.setVisible(newVisible);
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadable && isDownloading(uri);
                if (visible != newVisible) {
                    changed = true;
                    cancelDownloadItem.setVisible(newVisible);
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isDownloadable() && audioCacheService.hasLocalFile(getCurrentUri());
                if (visible != newVisible) {
                    changed = true;
                    deleteItem.setVisible(newVisible);
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                changed = true;
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                changed = true;
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                changed = true;
                deleteItem.setVisible(false);
            }
        }

        if (changed) {
            // Invalidating re-runs onPrepareOptionsMenu, which recomputes the same items, this
            // time counting QUEUED for cancel.
            supportInvalidateOptionsMenu();
        }
    }

    private void syncWithService() {
        // Brings the controls in line with a bound player. Playing refreshes the seek bar and
        // shows a cache status or PLAYING. Paused stops the blinker and shows PAUSED. Stopped
        // resets progress and shows a cache status or STOPPED. Preparing shows buffering for a
        // remote download and returns without a cache label, and any other state leaves the
        // display alone.
        if (null == audioService) {
            return;
        }

        // The buttons follow isPlaying() whatever the state branch below decides.
        updatePlayPauseButtons(audioService.isPlaying());
        AudioService.PlaybackState playbackState = audioService.getState();
        CacheItem.CacheStatus messageState = CacheItem.CacheStatus.PAUSED;
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            // cacheStatusOr prefers a real cache status, so a file already DOWNLOADED shows that
            // label instead of PLAYING.
            messageState = cacheStatusOr(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            stopBlink();
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            messageState = cacheStatusOr(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable() &&
                        (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
            return;
        } else {
            return;
        }
        showCacheStatus(messageState);
    }

    private void resetProgress() {
        // Always resets both the bar and the "0:00" label, even when no bar is found.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // Looks the bar up again on every call. When the player is prepared on this track, the bar
        // takes the player's duration and position and a 1000 ms progress poll is scheduled if it
        // is playing. Otherwise the cache's saved progress is shown, or 0. A new change listener
        // is installed each time, and the play and pause buttons are updated last.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean onThisList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean onThisTrack = onThisList && audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && onThisTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                // A duration of 0 or less shows "0:00" as the total.
                setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int savedProgress = audioCacheService.getProgress(item.uri);
                    if (savedProgress > 0) {
                        seekBar.setProgress(savedProgress);
                        setCurrentTime(TimeFormatter.format(savedProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user are handled. The player seeks only when it is on this
                    // track, but the label and the saved cache progress always follow the drag.
                    // The whole block needs a bound audio service.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean onThisList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean onThisTrack = onThisList && audioService.trackIndex == trackIndex;
                            if (onThisTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentUri(), progress);
                            }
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

            // Shows pause only when the player is playing this very track.
            boolean playing = audioService.isPlaying() && onThisTrack;
            updatePlayPauseButtons(playing);
        }
    }

    private void stopBlink() {
        // Stops the blink cycle; the label keeps whatever visibility the last tick left it in.
        if (blinker != null) {
            blinker.stop();
        }
    }

    private void startBlink() {
        // Needs the cached currentTimeText, so no blinking starts until a time setter has looked
        // the label up. The label is forced visible as the cycle starts.
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The runnable toggles the current-time label once per BlinkTimer tick, alternating with
     * blinkVisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the player is playing and stops once it pauses or stops.
     * It moves the bar only when the player is on this track; a position of 0 or less shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean onThisList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean onThisTrack = onThisList && audioService.trackIndex == trackIndex;
                if (onThisTrack) {
                    int position = audioService.getPosition();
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
     * Every branch acts only when the broadcast URI equals the shown track's URI, so events for
     * other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // These names match the shared and per-podcast cache files selected in onStart and
                // cacheConnection.
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast24715_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Records the service's current position together with the DOWNLOADED status, so a
                // later play from the local file resumes there. -1 marks "no audio service on this
                // track", in which case only the status is set.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                    if (uri != null && audioCacheService != null && playlist != null) {
                        int position = -1;
                        if (isServiceOnThisTrack()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            audioCacheService.setProgressWithStatus(uri, position,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Shows the deleted message, then 4500 ms later replaces it: with PLAYING or
                // PAUSED if the player is in that state, otherwise with the cache status, and
                // refreshes the menus.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (null == audioService) {
                                    if (null != audioCacheService) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (null != audioCacheService) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast is shown at once, alongside the status message.
                    Toast.makeText(Podcast24715_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the URI under FILE rather than FROM_URI. The STATUS string
                // is turned into an enum with valueOf, which throws IllegalArgumentException for a
                // name that is not a CacheStatus constant.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (status != null) {
                        showCacheStatus(CacheItem.CacheStatus.valueOf(status));
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to byte-level download events for the shown track: progress text and bar,
     * cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // With a known total, both byte counts go through
                    // TimeFormatter.toProgressUnits before reaching the int-based ProgressBar, and
                    // the bar hides once the scaled progress reaches the scaled total. A total of
                    // 0 means the size is unknown, so only the downloaded amount is shown.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int scaledProgress = TimeFormatter.toProgressUnits(progressBytes);
                        int scaledTotal = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(scaledTotal);
                            downloadProgress.setProgress(scaledProgress);
                            downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Applies player broadcasts to this screen. State changes count only for player type 2 and the
     * track that matches the playlist's current item; any other state change resets the controls
     * to not playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null) {
                    // Requires that the shown track is the playlist's current one and that the
                    // broadcast item matches it. Otherwise another episode is playing and this
                    // screen shows the idle controls.
                    if (item != null && playlist.getCurrentIndex() == trackIndex &&
                            item.isSameAs(playlist.getCurrentItem())) {
                        // The state arrives as an enum name; the branches below match
                        // syncWithService.
                        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                        CacheItem.CacheStatus messageState = CacheItem.CacheStatus.PAUSED;
                        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                        if (state == AudioService.PlaybackState.Playing) {
                            updateSeekBar();
                            startBlink();
                            messageState = cacheStatusOr(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                        } else if (state == AudioService.PlaybackState.Paused) {
                            stopBlink();
                        } else if (state == AudioService.PlaybackState.Stopped) {
                            resetProgress();
                            startBlink();
                            messageState = cacheStatusOr(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                        } else if (state == AudioService.PlaybackState.Preparing) {
                            startBlink();
                            if (playlist != null) {
                                AudioItem itemx = playlist.getItem(trackIndex);
                                if (itemx != null && itemx.isDownloadable() &&
                                        (audioCacheService == null || !audioCacheService.hasLocalFile(itemx.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                            return;
                        } else {
                            return;
                        }
                        showCacheStatus(messageState);
                        // Once playback starts, the go-to-track item may need hiding, because the
                        // shown track has become the current one.
                        if (state == AudioService.PlaybackState.Playing) {
                            updateGotoItem();
                        }
                    } else {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlink();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Mirrors the player's position onto the bar and stores it as saved progress, so a
                // later play resumes there.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update on this screen
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // Shadows the field. When the player moves to another track of this playlist, the
                // screen follows it.
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast24715_Episode.this.trackIndex && Podcast24715_Episode.this.isServiceOnThisPlaylist()) {
                    showTrack(trackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the preference loaded in onStart, not a forced mode.
            Podcast24715_Episode.this.playWithMode(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24715");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // pausePlayback itself checks that the player is on this track.
            Podcast24715_Episode.this.pausePlayback();
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        // The binder exposes the service through serviceRef. If get() yields null, nothing is
        // marked bound. Otherwise the seek bar is refreshed and the playlists are reconciled.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            updateSeekBar();

            if (playlist != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // An empty service takes this playlist. A different playlist is replaced only when
                // it is not preparing, playing or paused, so another episode's playback is not cut
                // off. A matching one is adopted as the shared instance.
                if (null == loadedPlaylist || loadedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(loadedPlaylist)) {
                    if (!(loadedPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                            loadedPlaylist.playbackState == AudioService.PlaybackState.Playing ||
                            loadedPlaylist.playbackState == AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    playlist = loadedPlaylist;
                }
                supportInvalidateOptionsMenu();

                // A paused player on the shown track stops the blinker, matching the Paused case
                // in syncWithService.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem itemx = playlist.getCurrentItem();
                    if (itemx != null && itemx.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // With no local playlist, the service's playlist is adopted only when it is
                // non-empty, belongs to player type 2, and names this class as its activity or
                // owner. Its current track is then shown.
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (null != loadedPlaylist &&
                        loadedPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String name = getClass().getName();
                    if (name.equals(loadedPlaylist.activityClassName) ||
                            name.contains(loadedPlaylist.ownerName)) {
                        playlist = loadedPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the field makes every later check treat the player as absent until the next
            // bind.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // cacheBound is set even when the service reference is null. The shared cache is selected
        // and this podcast's cache merged in, then the shown track's status is refreshed.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24715_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        boolean serviceOnThisTrack = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;
                        // Saved progress is restored only when the player is not on this track;
                        // otherwise updateSeekBar shows the live position instead.
                        if (!serviceOnThisTrack) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the field makes the callers fall back to Intents or NONE statuses.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    private CacheItem.CacheStatus cacheStatusOr(String uri, CacheItem.CacheStatus defaultStatus) {
        // NONE, whether from the cache or from an unbound service, is replaced by the given
        // default; for example, an unknown file while playing yields PLAYING.
        CacheItem.CacheStatus result = audioCacheService != null ?
                audioCacheService.getStatus(uri) :
                CacheItem.CacheStatus.NONE;

        if (result == CacheItem.CacheStatus.NONE) {
            result = defaultStatus;
        }

        return result;
    }
}
