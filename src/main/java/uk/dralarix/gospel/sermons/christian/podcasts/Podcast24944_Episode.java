/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download, delete and share it. In onStart the activity binds a playback service
 * (AudioService) and a download cache service (AudioCacheService), and it unbinds both in onStop.
 * Until a connection arrives, actions either fall back to sending intents to the service or do
 * nothing. currentTrack indexes the playlist, and most helpers reach the shown item's URI through
 * getCurrentFileUri, so status text, seek bar and menus all key on that URI. Three local broadcast
 * receivers feed playback state, position, download progress and cache changes back into the
 * views, and each first checks that the message concerns the shown file. Saved positions live in
 * the cache service: seeks, play requests and position broadcasts write them, and showing a track
 * reads them back.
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
import android.net.Uri;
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
 * Episode screen of the podcast.
 *
 * Displays episode metadata, playback controls, and download management.
 * Uses AudioService for playback and AudioCacheService for downloaded files.
 */
public class Podcast24944_Episode extends AndromoActivity {
    /**
     * Static, so every instance of this screen shares it. It gates the two download entries of the
     * context menu and, in onPrepareOptionsMenu, all three cache options at once; the cancel entry
     * of the context menu does not check it.
     */
    private static boolean downloadEnabled = true;
    /**
     * Set when a bind to the audio service is issued and cleared in onStop. onStart checks it
     * together with serviceBound, so a second bind is not issued while the first connection is
     * still pending.
     */
    private boolean playerBindRequested;
    /**
     * Set by audioConnection and cleared in onStop or on disconnect. Code that uses it checks it
     * for null directly or through helpers such as isPlayingCurrentTrack and
     * isServicePlayingPlaylist.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or disconnect; startAndBind uses it to choose
     * between binding and refreshing the seek bar.
     */
    private boolean serviceBound;
    /**
     * Both listener objects are created once and reused, so updatePlayPauseButtons can swap the
     * buttons container's click handler between them without allocating.
     */
    private Podcast24944_Episode.PlayClickListener playClickListener = new Podcast24944_Episode.PlayClickListener();
    private Podcast24944_Episode.PauseClickListener pauseClickListener = new Podcast24944_Episode.PauseClickListener();
    /**
     * Local broadcast manager for this app process; it registers and unregisters all three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the per-URI cache status and saved playback position for every episode. It is null
     * until cacheConnection connects and again after onStop, so most callers fall back to an
     * intent or skip the step.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from the inflated options menu. It is null until the options menu is first built, so
     * every method that changes its visibility checks it first.
     */
    private MenuItem goToCurrentTrackItem;
    /**
     * Options item for a plain download. Its visibility is recomputed by onPrepareOptionsMenu and
     * by updateCacheMenuItems.
     */
    private MenuItem downloadItem;
    /**
     * Options item that cancels a download. onPrepareOptionsMenu shows it for QUEUED or
     * DOWNLOADING, while updateCacheMenuItems checks DOWNLOADING only.
     */
    private MenuItem cancelDownloadItem;
    /**
     * Options item that deletes the local copy; it is shown only when the item is downloadable and
     * a local file exists.
     */
    private MenuItem deleteItem;
    /**
     * Found lazily by setStatusText and setStatusMessage, and cleared in onStop so it is looked up
     * again after a restart.
     */
    private TextView statusText;
    /**
     * Download progress bar, found lazily by the downloader receiver and by hideDownloadProgress.
     */
    private ProgressBar downloadProgress;
    /**
     * The value -1 means not yet looked up. onCreate resolves it once from the playlist activity's
     * class name, and showTrack uses it to build the analytics category name.
     */
    int storedId = -1;
    /**
     * Index of the shown episode in playlist; -1 means none is chosen. showTrack changes it only
     * for an index whose item exists, onSaveInstanceState saves it under "Track" and onCreate
     * restores it.
     */
    private int currentTrack = -1;
    /**
     * When false, the share item is removed from the options menu; when true, it is pinned to the
     * action bar with a share icon.
     */
    private boolean shareEnabled = true;
    /**
     * Static ad gate shared by every instance; shouldShowAds asks it whether this screen may show
     * ads.
     */
    private static AndromoActivity.AdGate adsHelper = new AndromoActivity.AdGate();
    /**
     * Playlist being shown. It comes from Podcast24944_PlaylistManager or from the audio service.
     * When the service holds a playlist that isSamePlaylist matches, the service's instance
     * replaces it, so current index and playback state are shared with the player.
     */
    private Playlist playlist;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Each receiver field is non-null only while registered. onStart creates and registers a
     * receiver when its field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Found lazily by getSeekBar and resetProgress, always looked up again by setupSeekBar, and
     * cleared in onStop.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ImageButton pauseButton;
    /**
     * Container around the play and pause buttons; its click listener is switched between play and
     * pause to match the playback state.
     */
    private View buttonsView;
    /**
     * Kept from the last applyThemeColors call that passed a background other than -1.
     */
    private int backgroundColor;
    /**
     * The default is replaced in every onStart by PodcastPreferences.getPlayMode. The play button
     * and context item 15 use it; context item 14 always streams.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Tint for the play and pause icons and the time, status, track and date labels.
     * applyThemeColor replaces it when given an explicit colour or when the toolbar theme
     * resolves; otherwise it keeps its current value.
     */
    private int statusColor = -536870913;
    /**
     * Created with the activity, so it posts onto the thread that built the activity. The DELETED
     * cache broadcast uses it to refresh the status text after a delay.
     */
    private final Handler handler = new Handler();

    /**
     * Asks the cache service for the URI's status and uses the fallback when there is no service
     * or the cache reports NONE, so a real cache state such as DOWNLOADED wins over the generic
     * state of the player.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileUri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status;
        if(this.audioCacheService != null) {
            status = this.audioCacheService.getStatus(fileUri);
        } else {
            status = CacheItem.CacheStatus.NONE;
        }

        // Example: with the cache reporting DOWNLOADED and a fallback of PLAYING, the result is
        // DOWNLOADED. With the cache reporting NONE, or no service bound, the result is PLAYING.
        return status != CacheItem.CacheStatus.NONE?status:fallback;
    }

    /**
     * Tints the playback icons and the text labels with one colour. Views missing from the
     * inflated layout are skipped one by one, so a partial layout still receives the rest.
     */
    private void applyThemeColor(int color) {
        // The value -1 asks for the toolbar theme's text colour instead of an explicit colour.
        if(color == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // A theme id of 0 means the toolbar_theme attribute did not resolve. In that case
            // statusColor keeps its previous value, and that value is still applied below.
            if(themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.statusColor = color;
            }
        } else {
            this.statusColor = color;
        }

        // play and pause are looked up as ImageView here and as ImageButton elsewhere; ImageButton
        // extends ImageView, so the cast works for both.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.statusColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.statusColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setTextColor(this.statusColor);
        }

        TextView statusView = (TextView)this.findViewById(R.id.status_text);
        if(statusView != null) {
            statusView.setTextColor(this.statusColor);
        }

        TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if(totalTimeView != null) {
            totalTimeView.setTextColor(this.statusColor);
        }

        TextView trackView = (TextView)this.findViewById(R.id.track_text);
        if(trackView != null) {
            trackView.setTextColor(this.statusColor);
        }

        TextView dateView = (TextView)this.findViewById(R.id.date_text);
        if(dateView != null) {
            dateView.setTextColor(this.statusColor);
        }

    }

    /**
     * Starts the playback service with a PLAY intent and makes sure this activity is bound to it.
     * If already bound, onServiceConnected will not run again, so the seek bar is refreshed here
     * instead.
     */
    private void startAndBind(Intent intent) {
        // startService comes first so the service keeps running as a started service after onStop
        // unbinds the activity; a service that is only bound stops when its last client unbinds.
        this.startService(intent);
        if(!this.serviceBound) {
            this.playerBindRequested = true;
            // Marks the bind as requested so onStart, which checks the same flag, does not bind a
            // second time before the connection callback.
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already bound: the seek bar and play or pause buttons are updated against the
            // service at once, because no new connection callback will come.
            this.setupSeekBar();
        }

    }

    /**
     * Adds a context menu entry only if no item with that id exists yet, so calling it twice for
     * one id while building the menu leaves a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
        if(menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }

    }

    /**
     * Called with theme colours by the base activity. A background of -1 leaves both panels
     * unchanged, but the foreground colour is passed to applyThemeColor in every case, where -1
     * means use the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(int background, int color) {
        if(background != -1) {
            this.backgroundColor = background;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.backgroundColor);
            }

            // The header panel gets the same background as the controls panel so the two read as
            // one block.
            LinearLayout headerLayout = (LinearLayout)this.findViewById(R.id.episode_header);
            if(headerLayout != null) {
                headerLayout.setBackgroundColor(this.backgroundColor);
            }
        }

        this.applyThemeColor(color);
    }

    @Override
    protected final boolean isHomeActivity() {
        // Reports this screen to the base activity as a home activity.
        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity class names comes from a string-array resource rather than from
        // code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        // This fixed type string is also the analytics category for every "Play" event logged on
        // this screen.
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Podcast24944_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads appear only when the shared gate allows them for the key "none".
        return adsHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // audio_episode_main must contain the views looked up later: a music_controls ViewStub,
        // play and pause buttons, a seekbar, and the text views.
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Runs the base ad loading, then loads the content banner into contentAdLayout; onCreate also
     * loads a banner into the same layout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu entries added in onCreateContextMenu, with ids 11 to 19. Any other
     * id goes to the base class. Every handled case returns true whether or not it could act.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent i;
        AudioItem audioItem;
        PendingIntent autoplayIntent;
        switch(item.getItemId()) {
            // Download and play. It needs a playlist and an item at currentTrack; otherwise it
            // just returns true.
            case 11:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(this.currentTrack);
                    if(audioItem != null) {
                        // A fresh request code gives each autoplay PendingIntent its own identity,
                        // so it is not confused with an earlier PendingIntent built from an equal
                        // intent.
                        int requestCode = RequestCodes.next();
                        autoplayIntent = Podcast24944.createPlayPendingIntent(this, this.playlist, this.currentTrack, audioItem.title, requestCode);
                        // When the cache service is bound, it is called directly. Otherwise the
                        // same request goes as a DOWNLOAD intent with AUTOPLAY true and the
                        // PendingIntent, and starting the service that way also creates it.
                        if(this.audioCacheService != null) {
                            this.audioCacheService.startDownloadWithAutoplay(this.getCurrentFileUri(), false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFileUri());
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(downloadIntent);
                        }

                        // The play event is logged on both paths, before the download has
                        // finished.
                        Analytics.logEvent(this.getActivityType(), "Play", "Podcast24944");
                    }
                }

                return true;
            // Plain download without autoplay, using the same direct-call-or-intent fallback as
            // the case above but with AUTOPLAY false.
            case 12:
                if(this.audioCacheService != null) {
                    this.audioCacheService.startDownload(this.getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFileUri());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }

                return true;
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:
                if(this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFileUri());
                }

                return true;
            // Streams the track whatever the play mode preference is.
            case 14:
                this.playWithMode(PlayMode.STREAM);
                Analytics.logEvent(this.getActivityType(), "Play", "Podcast24944");
                return true;
            // Plays in the mode read from preferences in onStart; this is the same path as the
            // play button.
            case 15:
                this.playWithMode(this.playMode);
                Analytics.logEvent(this.getActivityType(), "Play", "Podcast24944");
                return true;
            // Pauses only when the service is on this playlist and on the shown track, so pausing
            // cannot stop another episode.
            case 16:
                if(this.isPlayingCurrentTrack()) {
                    this.pausePlayback();
                }

                return true;
            // Sends STOP whenever the service holds this playlist, even if it is on a different
            // track than the one shown.
            case 17:
                if(this.isServicePlayingPlaylist()) {
                    i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", (Uri)null, this.getApplicationContext(), AudioService.class);
                    this.startService(i);
                }

                return true;
            // Rewind: seeks the service to 0, clears the saved position of the playlist's current
            // item and resets the visible seek bar when that item is the shown one.
            case 18:
                if(this.isServicePlayingPlaylist()) {
                    this.audioService.seekTo(0);
                    if(this.audioCacheService != null && this.playlist != null) {
                        // The saved position is cleared for the playlist's current item, which is
                        // the track the service is on; that need not be the track shown on this
                        // screen.
                        audioItem = this.playlist.getCurrentItem();
                        if(audioItem != null) {
                            this.audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    // The visible seek bar is reset only when the service's track is the shown
                    // one, so rewinding another track leaves this screen's saved position on
                    // display.
                    if(this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                return true;
            // Deletes the cached copy of the shown track, either directly or through a DELETE
            // intent when the cache service is not bound.
            case 19:
                if(this.audioCacheService != null) {
                    this.audioCacheService.deleteItem(this.getCurrentFileUri());
                } else {
                    i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFileUri());
                    this.startService(i);
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the controls, wires the click and long-press handlers and resolves the playlist
     * activity index. Playlist loading and showing a track are left mostly to onStart, which runs
     * after this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Podcast24944_activity_title);
        // The music_controls ViewStub is swapped for episode_controls. Setting the inflated id to
        // -1 lets the inflated view keep the id it has in its own layout.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(-1);
            // inflate returns the new view; a null result hides the stub rather than leaving it in
            // the layout.
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        // Each registered view opens the episode context menu on long press; a plain tap runs the
        // play or pause listener.
        if(this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            this.registerForContextMenu(this.playButton);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        // Looked up only while still -1, so the value survives if onCreate runs again on the same
        // instance.
        if(this.storedId == -1) {
            this.storedId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24944");
        }

        if(savedInstanceState != null) {
            // The restored index is shown later by onStart, which prefers a set currentTrack over
            // the TRACK_INDEX extra of the launch intent.
            this.currentTrack = savedInstanceState.getInt("Track");
            if(this.playlist != null && this.currentTrack != -1) {
                this.showTrack(this.currentTrack);
            }
        }

        if(this.playlist != null && this.currentTrack == -1) {
            Intent launchIntent = this.getIntent();
            if(launchIntent != null) {
                int trackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast24944_PlaylistManager.getCurrentPlaylist();
                this.showTrack(trackIndex);
            }
        }

        // Loads the content banner here as well as in loadAds.
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
        this.setVolumeControlStream(3);
        // With -1, the status colour comes from the toolbar theme.
        this.applyThemeColor(-1);
    }

    /**
     * Builds the long-press menu from the current cache and playback state. When the cache service
     * or the playlist is missing, the menu has only its header title.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if(menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Entries are added only when both the cache service and the playlist are available,
        // because nearly every check below asks the cache for the shown URI.
        if(this.audioCacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.currentTrack);
            // First branch: a remote, downloadable item with no local copy, where download, cancel
            // and stream choices apply.
            if(item != null && item.isDownloadable() && !this.audioCacheService.hasLocalFile(this.getCurrentFileUri())) {
                // Example: status NONE makes isDownloadable true, so both download entries appear.
                // Status QUEUED leaves them out, and isQueuedOrDownloading then adds Cancel
                // instead.
                if(downloadEnabled && this.isDownloadable(this.getCurrentFileUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if(this.isQueuedOrDownloading(this.getCurrentFileUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String fileUri = this.getCurrentFileUri();
                // Stream is offered unless the cache already shows the file streaming,
                // downloading, downloaded, playing or paused. Example: PAUSED removes Stream,
                // while NONE, QUEUED or CANCELLED keep it.
                boolean canStream = true;
                CacheItem.CacheStatus status;
                if(this.audioCacheService != null) {
                    status = this.audioCacheService.getStatus(fileUri);
                    if(status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.PAUSED) {
                        canStream = false;
                    }
                }

                if(canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause needs the service on the shown track and playing; Stop also accepts
                // paused.
                if(this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if(this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if(this.audioService != null) {
                if(!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if(this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if(this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if(!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }

            // Rewind is shown only when the seek bar has moved past the start, in any of the three
            // branches.
            if(this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever the cache reports a local file for the shown URI.
            if(this.audioCacheService.hasLocalFile(this.getCurrentFileUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the options menu and keeps references to the items whose visibility changes later.
     * The base class finishes the menu through createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        // The share item is pinned to the action bar with a share icon when sharing is enabled,
        // and removed otherwise.
        if(this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The base createOptionsMenu receives the same inflater and menu and decides the return
        // value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer before the activity is destroyed so its runnable no longer touches
        // the time label.
        this.blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handles a relaunch of this same instance. It replaces the stored intent, reloads the
     * playlist when the manager has one, and shows the requested track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            this.setIntent(intent);
            // If the manager has no current playlist, the previous one is kept rather than
            // cleared.
            Playlist loadedPlaylist = Podcast24944_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
                this.playlist = loadedPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // A missing TRACK_INDEX (-1) leaves the shown track unchanged.
            if(trackIndex != -1) {
                this.showTrack(trackIndex);
            }
        }

    }

    /**
     * Handles the options menu. Download, delete, rewind and stop mirror the context menu entries;
     * goto, share and preferences exist only here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serviceIntent;
        Intent i;
        switch(item.getItemId()) {
            // Cancel needs the bound cache service; without it the item does nothing.
            case R.id.cancel_download:
                if(this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFileUri());
                }

                return true;
            // Delete uses the same direct-call-or-DELETE-intent fallback as the context menu.
            case R.id.delete:
                if(this.audioCacheService != null) {
                    this.audioCacheService.deleteItem(this.getCurrentFileUri());
                } else {
                    serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFileUri());
                    this.startService(serviceIntent);
                }

                return true;
            // Plain download without autoplay, with the same fallback as the context menu entry.
            case R.id.download:
                if(this.audioCacheService != null) {
                    this.audioCacheService.startDownload(this.getCurrentFileUri(), false);
                } else {
                    serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", this.getCurrentFileUri());
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    this.startService(serviceIntent);
                }

                return true;
            // Jumps to the track the playlist marks as current. The toast names the missing piece:
            // no playlist, or no current index (-1).
            case R.id.goto_current_track:
                int messageRes;
                if(this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if(currentIndex != -1) {
                        this.showTrack(currentIndex);
                        return true;
                    }

                    messageRes = R.string.no_current_track;
                } else {
                    messageRes = R.string.error_no_playlist;
                }

                Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                return true;
            // Same rewind steps as context menu entry 18.
            case R.id.rewind:
                if(this.isServicePlayingPlaylist()) {
                    this.audioService.seekTo(0);
                    if(this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if(currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if(this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                return true;
            // Builds a "listening to" text and opens the system share chooser with ACTION_SEND and
            // text/plain.
            case R.id.share: {
                String shareText = "";
                // The subject starts as the screen title. It is replaced by the episode text when
                // a playlist exists, and becomes empty if the playlist has no item at
                // currentTrack.
                String subject = this.getTitle().toString();
                if(this.playlist != null) {
                    AudioItem shareItem = this.playlist.getItem(this.currentTrack);
                    if(shareItem != null) {
                        String text = shareItem.title;
                        String artist = shareItem.artist;
                        String album = shareItem.album;
                        String dateText = shareItem.date;
                        boolean hasArtist;
                        // Each part counts only when it is non-null and non-empty; the three flags
                        // decide what goes inside the parentheses.
                        if(artist != null && artist.length() > 0) {
                            hasArtist = true;
                        } else {
                            hasArtist = false;
                        }

                        boolean hasAlbum;
                        if(album != null && album.length() > 0) {
                            hasAlbum = true;
                        } else {
                            hasAlbum = false;
                        }

                        boolean hasDate;
                        if(dateText != null && dateText.length() > 0) {
                            hasDate = true;
                        } else {
                            hasDate = false;
                        }

                        // Parentheses are added only when at least one part exists. Example: title
                        // "Ep 1", artist "Ann", no album, a parsable date: the text is "Ep 1 (Ann,
                        // <short date>) <uri>". Album "Vol 2" alone gives "Ep 1 (Vol 2) <uri>".
                        if(hasArtist || hasAlbum || hasDate) {
                            text = text + " (";
                            if(hasArtist) {
                                text = text + artist;
                                if(hasAlbum) {
                                    text = text + ", " + album;
                                }

                                if(hasDate) {
                                    // A date that DateParser cannot parse is left out, along with
                                    // its comma; the other parts stay.
                                    Date date = DateParser.parse(dateText);
                                    if(date != null) {
                                        // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short
                                        // date in the device locale.
                                        text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if(hasAlbum) {
                                text = text + album;
                                if(hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if(date != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if(hasDate) {
                                Date date = DateParser.parse(dateText);
                                if(date != null) {
                                    text = text + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            text = text + ")";
                        }

                        // The episode URI follows the text after one space, so the shared message
                        // always ends with the link.
                        text = text + " ";
                        shareText = text + shareItem.uri;
                    }

                    subject = shareText;
                }

                i = new Intent("android.intent.action.SEND");
                i.setType("text/plain");
                // The subject goes into the listening_to string resource as its format argument.
                i.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, subject));
                this.startActivity(i);
                return true;
            }
            // Sends STOP when the service holds this playlist, on any track.
            case R.id.stop:
                if(this.isServicePlayingPlaylist()) {
                    i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", (Uri)null, this.getApplicationContext(), AudioService.class);
                    this.startService(i);
                }

                return true;
            // Opens the podcast preferences screen; any new play mode takes effect on the next
            // onStart.
            case R.id.preferences:
                i = new Intent(this, PodcastPreferences.class);
                this.startActivity(i);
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
     * Recomputes item visibility each time the options menu is about to be shown, then lets the
     * base class finish.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(this.goToCurrentTrackItem != null) {
            // Go-to-current needs both the playlist and the audio service; without either it is
            // hidden.
            if(this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                // Example: the service holds this playlist and its current index is 3. With track
                // 1 shown, the item is visible; with track 3 shown, or a current index of -1, it
                // is hidden.
                this.goToCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.currentTrack);
            } else {
                this.goToCurrentTrackItem.setVisible(false);
            }
        }

        // Cache items need downloads enabled, a bound cache service and a playlist; otherwise all
        // three are hidden.
        if(downloadEnabled && this.audioCacheService != null && this.playlist != null) {
            String fileUri = this.getCurrentFileUri();
            AudioItem item = this.playlist.getItem(this.currentTrack);
            boolean cacheable;
            // cacheable means a downloadable item with no local copy yet, so download and cancel
            // make sense.
            if(item != null && item.isDownloadable() && !this.audioCacheService.hasLocalFile(fileUri)) {
                cacheable = true;
            } else {
                cacheable = false;
            }

            if(this.downloadItem != null) {
                // Download also needs a status that isDownloadable accepts, so it hides while
                // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                this.downloadItem.setVisible(cacheable && this.isDownloadable(fileUri));
            }

            if(this.cancelDownloadItem != null) {
                // Cancel shows for QUEUED or DOWNLOADING.
                this.cancelDownloadItem.setVisible(cacheable && this.isQueuedOrDownloading(fileUri));
            }

            if(this.deleteItem != null) {
                // Delete is the opposite case: a downloadable item whose local file already
                // exists.
                this.deleteItem.setVisible(item != null && item.isDownloadable() && this.audioCacheService.hasLocalFile(this.getCurrentFileUri()));
            }
        } else {
            if(this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if(this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible(false);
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
     * Saves the shown index under "Track"; onCreate reads it back, and onStart then shows that
     * track.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", this.currentTrack);
    }

    /**
     * Restores the playlist and shown track, reads the play mode, binds both services, registers
     * the three receivers and syncs the seek bar. The order matters: the track must be shown
     * before the seek bar reads its saved position.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Only a missing playlist is fetched, so a playlist adopted from the service earlier is
        // kept across restarts.
        if(this.playlist == null) {
            this.playlist = Podcast24944_PlaylistManager.getCurrentPlaylist();
        }

        if(this.playlist != null) {
            int track;
            // A track restored from saved state or left from before takes priority over the launch
            // intent's TRACK_INDEX.
            if(this.currentTrack != -1) {
                track = this.currentTrack;
                this.showTrack(track);
            } else {
                Intent launchIntent = this.getIntent();
                if(launchIntent != null) {
                    track = launchIntent.getIntExtra("TRACK_INDEX", -1);
                    if(track != -1) {
                        this.showTrack(track);
                    }
                }
            }
        }

        // Read on every start so a change made on the preferences screen applies when the user
        // comes back.
        this.playMode = PodcastPreferences.getPlayMode(this);
        // The audio service is only bound here, with BIND_AUTO_CREATE; it becomes a started
        // service only when startAndBind sends a PLAY intent.
        if(!this.serviceBound && !this.playerBindRequested) {
            this.playerBindRequested = true;
            Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", (Uri)null, this.getApplicationContext(), AudioService.class);
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it stays alive after onStop unbinds.
        // BIND_IMPORTANT asks the system to give it the same importance as this foreground client.
        if(!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.selectCache("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast24944_cache.dat");
        }

        IntentFilter filter;
        // Registered with the local broadcast manager, so only broadcasts sent inside this app
        // through LocalBroadcastManager reach these receivers.
        if(this.audioReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            // The DEFAULT category is added to each filter, so a broadcast with other categories
            // does not match.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        // FileDownloader broadcasts carry byte-level progress, cancel and error for the shown
        // file; the DOWNLOADED action is registered but the receiver takes no action on it.
        if(this.downloaderReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        // Cache broadcasts report status changes, completion, deletion, cancellation and errors
        // keyed by URI.
        if(this.cacheReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if(this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

        // If the audio service is not connected yet, this only finds the seek bar; audioConnection
        // calls it again once connected.
        this.setupSeekBar();
    }

    /**
     * Saves the cache, unbinds both services, unregisters the receivers and drops view references.
     * Clearing the request flags lets the next onStart bind again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save request comes first, while audioCacheService still holds the bound instance; it
        // is set to null a few steps later.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if(this.serviceBound) {
            this.unbindService(this.audioConnection);
            // Each flag and reference is reset so onStart rebinds and helpers stop calling into
            // the service.
            this.serviceBound = false;
            this.playerBindRequested = false;
            this.audioService = null;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Cached views are dropped so the next use looks them up again.
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * Writes a status label to the status text view, looking the view up if needed.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if(this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            // STOPPED and READY show as an empty label; every other status shows its own label
            // from getLabel.
            if(status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
                this.statusText.setText(status.getLabel(this));
            } else {
                this.statusText.setText("");
            }
        }

    }

    /**
     * Starts playback of the shown track. A local or asset item plays at once; a remote item is
     * played from its cached copy, streamed in STREAM mode, or otherwise downloaded with autoplay.
     * Live streams and non-downloadable remote items return without doing anything.
     */
    private void playWithMode(PlayMode mode) {
        Intent playIntent;
        // An invalid or -1 index returns at once, so no intent is sent.
        if(this.playlist != null && this.playlist.isValidIndex(this.currentTrack)) {
            // The playlist is handed to the service before the PLAY intent, so TRACK_INDEX in that
            // intent refers to this playlist.
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setAutoPlay(true);
            }

            AudioItem item = this.playlist.getItem(this.currentTrack);
            if(item != null) {
                // Remote item: live streams and non-downloadable items stop here without a
                // message.
                if(!item.isLocalFile() && !item.isAsset()) {
                    if(item.isLiveStream() || !item.isDownloadable()) {
                        return;
                    }

                    // Remote playback needs the cache service to check for a local copy; without
                    // it the code skips the play paths below and shows the cache error toast.
                    if(this.audioCacheService != null) {
                        // A cached copy exists, so a PLAY intent is sent.
                        if(this.audioCacheService.hasLocalFile(item.uri)) {
                            playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", (Uri)null, this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.currentTrack);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            // The seek bar's position becomes both the SEEK_TO extra and the saved
                            // progress, so playback resumes where the bar shows.
                            int seekPosition = this.getSeekPosition();
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                            this.audioCacheService.setProgress(item.uri, seekPosition);
                            boolean streaming = false;
                            // The label shows STREAMING only if the service is already streaming
                            // this file; otherwise it shows PLAYING.
                            if(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                                streaming = true;
                            }

                            CacheItem.CacheStatus status;
                            if(streaming) {
                                status = CacheItem.CacheStatus.STREAMING;
                            } else {
                                status = CacheItem.CacheStatus.PLAYING;
                            }

                            this.setStatusText(status);
                            this.startAndBind(playIntent);
                        } else if(mode == PlayMode.STREAM) {
                            playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", (Uri)null, this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.currentTrack);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int seekPosition = this.getSeekPosition();
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                            this.audioCacheService.setProgress(item.uri, seekPosition);
                            CacheItem.CacheStatus status;
                            // The label shows PLAYING only if the service is already playing this
                            // file from a local copy; otherwise it shows STREAMING.
                            if(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile()) {
                                status = CacheItem.CacheStatus.PLAYING;
                            } else {
                                status = CacheItem.CacheStatus.STREAMING;
                            }

                            this.setStatusText(status);
                            this.startAndBind(playIntent);
                        } else if(this.isDownloadable(item.uri)) {
                            String fileUri = item.uri;
                            if(fileUri != null && fileUri.length() > 0) {
                                // External storage must be available, or the download is not
                                // started and a toast says so.
                                if(StorageUtils.isExternalStorageAvailable()) {
                                    this.audioCacheService.setProgress(item.uri, this.getSeekPosition());
                                    // The flag is true here, where the plain download actions pass
                                    // false. A false result from startDownload is shown as a
                                    // toast.
                                    if(!this.audioCacheService.startDownload(fileUri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        return;
                    }

                    // Reached only when the cache service is missing for a remote item.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }

                // Local file or asset: played directly. The cache service is optional and only
                // records the start position.
                Intent localPlayIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", (Uri)null, this.getApplicationContext(), AudioService.class);
                localPlayIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.currentTrack);
                localPlayIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int seekPosition = this.getSeekPosition();
                localPlayIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                if(this.audioCacheService != null) {
                    this.audioCacheService.setProgress(item.uri, seekPosition);
                }
                this.setStatusText(CacheItem.CacheStatus.PLAYING);
                this.startAndBind(localPlayIntent);
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and points the buttons container at the
     * matching listener. Views missing from the layout are skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            // Tapping the container pauses while playing and plays otherwise.
            this.buttonsView.setOnClickListener(isPlaying ?this.pauseClickListener: this.playClickListener);
        }

        if(this.playButton != null) {
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * True when the cache service is bound and the URI is not already QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING.
     */
    private boolean isDownloadable(String fileUri) {
        if(this.audioCacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus status = this.audioCacheService.getStatus(fileUri);
            // Example: NONE, CANCELLED, ERROR, PAUSED or STREAMING return true; QUEUED or
            // DOWNLOADED return false. With no cache service the result is false.
            return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
        }
    }

    /**
     * Shows the item at trackIndex: title, position in the playlist, date, description, cache
     * status, duration and saved position. Then it refreshes menus and syncs with the player. An
     * index with no item changes nothing.
     */
    private void showTrack(int trackIndex) {
        if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if(item != null) {
                // currentTrack changes only after the item is confirmed to exist, so a bad index
                // keeps the previous track shown.
                this.currentTrack = trackIndex;
                String title = item.title;
                String description = item.description;
                String dateLabel = "";
                // A parsable date becomes a short relative phrase measured from now, in minute
                // steps. An unparsable date is shown as the raw string, and an empty date hides
                // the date view.
                if(item.date != null && item.date.length() > 0) {
                    Date published = DateParser.parse(item.date);
                    Date now = new Date();
                    if(published != null) {
                        dateLabel = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateLabel = item.date;
                    }
                }

                TextView titleView = (TextView)this.findViewById(R.id.title_text);
                if(titleView != null) {
                    titleView.setText(title);
                }

                TextView trackView = (TextView)this.findViewById(R.id.track_text);
                if(this.currentTrack != -1 && this.playlist != null) {
                    // The label is 1-based: index 0 in a playlist of 5 shows as 1 of 5.
                    CharSequence trackLabel = this.getString(R.string.x_of_y, this.currentTrack + 1, this.playlist.size());
                    if(trackView != null) {
                        trackView.setText(trackLabel);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if(trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                TextView dateView = (TextView)this.findViewById(R.id.date_text);
                if(dateLabel != null && dateLabel.length() > 0) {
                    if(dateView != null) {
                        dateView.setText(dateLabel);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if(dateView != null) {
                    dateView.setVisibility(View.GONE);
                }

                TextView descriptionView = (TextView)this.findViewById(R.id.description_text);
                if(descriptionView != null) {
                    Object descriptionText = description;
                    // A null description is replaced by the no_description string; an empty string
                    // is shown as it is.
                    if(description == null) {
                        descriptionText = this.getString(R.string.no_description);
                    }

                    descriptionView.setText((CharSequence)descriptionText);
                }

                TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
                View artistLine = this.findViewById(R.id.artist_line);
                TextView artistView = (TextView)this.findViewById(R.id.artist_text);
                if("".length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistView != null) {
                        artistView.setText("");
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Shows the cache status of the new URI. Its download bar is hidden unless that
                // URI is DOWNLOADING, so progress from the previous track does not linger.
                String fileUri = item.uri;
                this.updateCacheStatus(fileUri);
                if(this.getCacheStatus(fileUri) != CacheItem.CacheStatus.DOWNLOADING) {
                    this.hideDownloadProgress();
                }

                // Without a positive duration, the total time label and the seek bar max keep
                // their previous values.
                if(item.duration > 0) {
                    this.setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if(this.getSeekBar() != null) {
                        // The seek bar max is duration × 1000, for example 1800 becomes 1800000.
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }

                // Loads the saved position for this URI from the cache; syncPlaybackState below
                // can then override the status label from the service.
                this.restoreProgress(fileUri);

                // Menus and play state are refreshed after the track fields are set, because those
                // checks compare against currentTrack.
                this.updateGoToCurrentVisibility();
                this.updateCacheMenuItems();
                this.syncPlaybackState();
                // The analytics category includes the activity name for storedId, and the event
                // label is the track title.
                String category = "Podcast (" + AppUtils.getActivityName(this, this.storedId) + ")";
                Analytics.logEvent(category, "Show Track", title);
            }
        }
    }

    /**
     * True only for DOWNLOADING, and false with no cache service; a QUEUED file does not count.
     */
    private boolean isDownloading(String fileUri) {
        if(this.audioCacheService == null) {
            return false;
        } else {
            return this.audioCacheService.getStatus(fileUri) == CacheItem.CacheStatus.DOWNLOADING;
        }
    }

    /**
     * Treats QUEUED and DOWNLOADING alike, so cancel can apply before the transfer starts.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if(this.audioCacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus status = this.audioCacheService.getStatus(fileUri);
            return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        }
    }

    /**
     * A null or empty URL never matches, so broadcasts without a file cannot match the "" that
     * getCurrentFileUri returns when no item is shown.
     */
    private boolean isCurrentFile(String url) {
        return url != null && url.length() > 0 && url.equals(this.getCurrentFileUri());
    }

    /**
     * Reports NONE when the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheStatus(String fileName) {
        return this.audioCacheService != null?this.audioCacheService.getStatus(fileName):CacheItem.CacheStatus.NONE;
    }

    /**
     * Sets free text, such as a download byte count or an error, in the same view that
     * setStatusText uses.
     */
    private void setStatusMessage(String msg) {
        if(this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            this.statusText.setText(msg);
        }

    }

    /**
     * Without a cache service the status label is left as it is.
     */
    private void updateCacheStatus(String fileName) {
        if(this.audioCacheService != null) {
            CacheItem.CacheStatus status = this.audioCacheService.getStatus(fileName);
            this.setStatusText(status);
        }

    }

    /**
     * Only positive saved positions are applied. A value of 0, or no entry, resets the seek bar
     * to the start.
     */
    private void restoreProgress(String fileName) {
        // Without a cache service the seek bar and time label are left as they are.
        if(this.audioCacheService != null) {
            int progress = this.audioCacheService.getProgress(fileName);
            if(progress > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                this.setCurrentTime(TimeFormatter.format(progress));
            } else {
                this.resetProgress();
            }
        }

    }

    /**
     * Looks the view up once and keeps it; a layout without the view makes this a no-op.
     */
    private void setTotalTime(String time) {
        if(this.timeTotalText == null) {
            this.timeTotalText = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.timeTotalText != null) {
            this.timeTotalText.setText(time);
        }

    }

    /**
     * The current-time label is the same view the blink timer toggles.
     */
    private void setCurrentTime(String time) {
        if(this.timeCurrentText == null) {
            this.timeCurrentText = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentText != null) {
            this.timeCurrentText.setText(time);
        }

    }

    /**
     * Finds the seek bar once and keeps it. Callers null-check the result and then use the field
     * directly.
     */
    private SeekBar getSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * Checks only that the service holds this playlist. It does not check whether anything is
     * playing or which track the service is on.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the shown track, without asking the service.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.currentTrack;
    }

    /**
     * True when the service holds this playlist and its trackIndex is the shown track, whether it
     * is playing, paused or stopped.
     */
    private boolean isPlayingCurrentTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.currentTrack;
    }

    /**
     * Marks the shown URI PAUSED in the cache before sending PAUSE, so the status is stored even
     * before the service reports back. Nothing happens unless the service is on this playlist and
     * on the shown track.
     */
    private void pausePlayback() {
        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.currentTrack) {
            if(this.audioCacheService != null) {
                this.audioCacheService.setStatus(this.getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }

            Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", (Uri)null, this.getApplicationContext(), AudioService.class);
            this.startService(pauseIntent);
        }

    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return this.getSeekBar() != null?this.seekBar.getProgress():0;
    }

    /**
     * Returns "" when there is no playlist or no item at currentTrack. URI comparisons elsewhere
     * treat "" as no match.
     */
    private String getCurrentFileUri() {
        if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.currentTrack);
            if(item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Looks up the download progress bar if needed and hides it.
     */
    private void hideDownloadProgress() {
        if(this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
        }

        if(this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }

    }

    /**
     * Go-to-current shows when the service holds this playlist and the playlist's current index
     * differs from the shown track. The menu is invalidated only when visibility actually changes.
     */
    private void updateGoToCurrentVisibility() {
        if(this.goToCurrentTrackItem != null) {
            boolean wasVisible = this.goToCurrentTrackItem.isVisible();
            boolean visible = false;
            if(this.audioService != null && this.currentTrack != -1 && this.isServicePlayingPlaylist() && !this.isCurrentTrack()) {
                visible = true;
            }

            if(wasVisible != visible) {
                this.goToCurrentTrackItem.setVisible(visible);
                this.supportInvalidateOptionsMenu();
            }
        }

    }

    /**
     * Brings the download, cancel and delete options in line with the cache state.
     * supportInvalidateOptionsMenu is called once at the end, and only when at least one item
     * changed.
     */
    private void updateCacheMenuItems() {
        boolean visible = false;
        boolean changed;
        if(this.audioCacheService != null && this.playlist != null) {
            String fileUri = this.getCurrentFileUri();
            AudioItem item = this.playlist.getItem(this.currentTrack);
            boolean cacheable;
            // cacheable means a downloadable item without a local copy. Later it is reused to hold
            // the delete condition.
            if(item != null && item.isDownloadable() && !this.audioCacheService.hasLocalFile(fileUri)) {
                cacheable = true;
            } else {
                cacheable = false;
            }

            changed = false;
            boolean wasVisible;
            if(this.downloadItem != null) {
                wasVisible = this.downloadItem.isVisible();
                if(cacheable && this.isDownloadable(fileUri)) {
                    visible = true;
                } else {
                    visible = false;
                }

                changed = false;
                if(wasVisible != visible) {
                    this.downloadItem.setVisible(visible);
                    changed = true;
                }
            }

            if(this.cancelDownloadItem != null) {
                wasVisible = this.cancelDownloadItem.isVisible();
                // Cancel is shown here only for DOWNLOADING, while onPrepareOptionsMenu also shows
                // it for QUEUED.
                if(cacheable && this.isDownloading(fileUri)) {
                    visible = true;
                } else {
                    visible = false;
                }

                if(wasVisible != visible) {
                    this.cancelDownloadItem.setVisible(visible);
                    changed = true;
                }
            }

            if(this.deleteItem != null) {
                // In this block visible holds delete's current state and cacheable holds its
                // wanted state.
                visible = this.deleteItem.isVisible();
                if(item != null && item.isDownloadable() && this.audioCacheService.hasLocalFile(this.getCurrentFileUri())) {
                    cacheable = true;
                } else {
                    cacheable = false;
                }

                if(visible != cacheable) {
                    this.deleteItem.setVisible(cacheable);
                    changed = true;
                }
            }
        } else {
            // No cache service or no playlist: any visible cache option is hidden and counted as a
            // change.
            changed = false;
            if(this.downloadItem != null && this.downloadItem.isVisible()) {
                changed = true;
                this.downloadItem.setVisible(false);
            }

            if(this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                changed = true;
                this.cancelDownloadItem.setVisible(false);
            }

            if(this.deleteItem != null && this.deleteItem.isVisible()) {
                changed = true;
                this.deleteItem.setVisible(false);
            }
        }

        if(changed) {
            this.supportInvalidateOptionsMenu();
        }

    }

    /**
     * Brings the buttons, seek bar, blink timer and status label in line with the service's
     * current state. It does nothing when the service is not bound.
     */
    private void syncPlaybackState() {
        if(this.audioService != null) {
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            AudioService.PlaybackState state = this.audioService.getState();
            CacheItem.CacheStatus status;
            // Playing: restarts seek bar updates, calls startBlinking, which stops the timer and
            // shows the label, and shows the cache status when it has one, else PLAYING.
            if(state == AudioService.PlaybackState.Playing) {
                this.setupSeekBar();
                this.startBlinking();
                status = this.resolveCacheStatus(this.getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
            } else if(state == AudioService.PlaybackState.Paused) {
                // Paused calls stopBlinking, which starts the blink timer, so the time label
                // flashes while paused.
                this.stopBlinking();
                status = CacheItem.CacheStatus.PAUSED;
            } else if(state == AudioService.PlaybackState.Stopped) {
                // Stopped: the bar and time go back to the start, and the label shows the cache
                // status or STOPPED.
                this.resetProgress();
                this.startBlinking();
                status = this.resolveCacheStatus(this.getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
            } else {
                // Preparing shows "buffering" only for a downloadable item with no local copy. It
                // returns without setting a status label, so the previous one stays in other
                // cases.
                if(state == AudioService.PlaybackState.Preparing) {
                    this.startBlinking();
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(this.currentTrack);
                        if(item != null && item.isDownloadable() && (this.audioCacheService == null || !this.audioCacheService.hasLocalFile(item.uri))) {
                            this.setStatusMessage(this.getString(R.string.buffering));
                        }

                        return;
                    }
                }

                // Any other state leaves the status label unchanged.
                return;
            }

            this.setStatusText(status);
        }

    }

    /**
     * Moves the seek bar to 0 and the time label to "0:00"; it finds the seek bar itself if
     * needed.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Refreshes the seek bar from the service once a second while playing. It updates the views
     * only when the service is on the shown track, and stops rescheduling itself once playback is
     * no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // When paused, the position still refreshes, but the check below does not post again,
            // so the updates end.
            if(Podcast24944_Episode.this.seekBar != null && Podcast24944_Episode.this.audioService != null && (Podcast24944_Episode.this.audioService.isPlaying() || Podcast24944_Episode.this.audioService.isPaused())) {
                boolean isCurrent = false;
                if(Podcast24944_Episode.this.playlist != null && Podcast24944_Episode.this.playlist.isSamePlaylist(Podcast24944_Episode.this.audioService.getPlaylist())) {
                    isCurrent = true;
                }

                if(isCurrent && Podcast24944_Episode.this.audioService.trackIndex == Podcast24944_Episode.this.currentTrack) {
                    isCurrent = true;
                } else {
                    isCurrent = false;
                }

                if(isCurrent) {
                    int position = Podcast24944_Episode.this.audioService.getPosition();
                    // A position of 0 or less shows as the start.
                    if(position > 0) {
                        Podcast24944_Episode.this.seekBar.setProgress(position);
                        Podcast24944_Episode.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Podcast24944_Episode.this.seekBar.setProgress(0);
                        Podcast24944_Episode.this.setCurrentTime("0:00");
                    }
                }

                if(Podcast24944_Episode.this.audioService.isPlaying()) {
                    // Posted on the seek bar, so the next run comes on the main thread one second
                    // later.
                    Podcast24944_Episode.this.seekBar.postDelayed(this, 1000L);
                }

            }
        }
    };
    /**
     * Looks the seek bar up afresh and configures it. When the service is prepared on the shown
     * track, it takes max and position from the player; otherwise it takes the saved position from
     * the cache. A new change listener is installed each time, and the buttons are updated.
     */
    private void setupSeekBar() {
        // The view is looked up again even if cached, because onStop clears the field and this
        // also runs from callbacks.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null && this.audioService != null) {
            boolean isCurrent = false;
            if(this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                isCurrent = true;
            }

            if(isCurrent && this.audioService.trackIndex == this.currentTrack) {
                isCurrent = true;
            } else {
                isCurrent = false;
            }

            String timeLabel;
            // The shown track is prepared in the service: max and position come from the player,
            // and updating starts if it is playing.
            if(this.audioService.isPrepared() && isCurrent) {
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();
                if(position > 0) {
                    this.seekBar.setProgress(position);
                    timeLabel = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    // A non-positive position shows the start.
                    timeLabel = "0:00";
                }

                this.setCurrentTime(timeLabel);
                int duration = this.audioService.getDuration();
                if(duration > 0) {
                    timeLabel = TimeFormatter.format(duration);
                } else {
                    // A non-positive duration shows "0:00" as the total.
                    timeLabel = "0:00";
                }

                this.setTotalTime(timeLabel);
                if(this.audioService.isPlaying()) {
                    // Starts the one-second updater; progressUpdater keeps rescheduling itself
                    // while playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                // Not the player's track, or not prepared: the saved cache position for the shown
                // item is shown instead, and the max is left as showTrack set it.
                AudioItem item = null;
                if(this.playlist != null) {
                    item = this.playlist.getItem(this.currentTrack);
                }

                if(this.audioCacheService != null && item != null) {
                    int savedProgress = this.audioCacheService.getProgress(item.uri);
                    if(savedProgress > 0) {
                        this.seekBar.setProgress(savedProgress);
                        timeLabel = TimeFormatter.format(savedProgress);
                    } else {
                        this.seekBar.setProgress(0);
                        timeLabel = "0:00";
                    }

                    this.setCurrentTime(timeLabel);
                } else {
                    // With no cache service or no item, only the bar is reset and the time label
                    // is left as it is.
                    this.seekBar.setProgress(0);
                }
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only drags by the user act; progress set in code, such as from the updater,
                    // is ignored here.
                    if(fromUser && Podcast24944_Episode.this.audioService != null) {
                        boolean isCurrentTrack = false;
                        if(Podcast24944_Episode.this.playlist != null && Podcast24944_Episode.this.playlist.isSamePlaylist(Podcast24944_Episode.this.audioService.getPlaylist())) {
                            isCurrentTrack = true;
                        }

                        if(isCurrentTrack && Podcast24944_Episode.this.audioService.trackIndex == Podcast24944_Episode.this.currentTrack) {
                            isCurrentTrack = true;
                        } else {
                            isCurrentTrack = false;
                        }

                        if(isCurrentTrack) {
                            // Seeks the service only when it is on the shown track; otherwise the
                            // new position is only saved and used on the next play.
                            Podcast24944_Episode.this.audioService.seekTo(progress);
                        }

                        Podcast24944_Episode.this.setCurrentTime(TimeFormatter.format(progress));
                        if(Podcast24944_Episode.this.audioCacheService != null) {
                            // The dragged position is saved for the shown URI in every case, e.g.
                            // a drag to 65000 saves 65000 and shows TimeFormatter.format(65000).
                            Podcast24944_Episode.this.audioCacheService.setProgress(Podcast24944_Episode.this.getCurrentFileUri(), progress);
                        }
                    }

                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // Shows pause only when the service is playing the shown track; in every other case
            // play is shown.
            this.updatePlayPauseButtons(this.audioService.isPlaying() && isCurrent);
        }
    }

    // Toggles the current-time label each time it runs, making it blink.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Podcast24944_Episode.this.timeCurrentText != null) {
                TextView timeView;
                int visibility;
                // The flag flips after each update, so runs alternate hidden and shown. It starts
                // false, so the first run hides the label.
                if(Podcast24944_Episode.this.blinkVisible) {
                    timeView = Podcast24944_Episode.this.timeCurrentText;
                    visibility = View.VISIBLE;
                } else {
                    timeView = Podcast24944_Episode.this.timeCurrentText;
                    visibility = View.INVISIBLE;
                }

                timeView.setVisibility(visibility);
                Podcast24944_Episode.this.blinkVisible = !Podcast24944_Episode.this.blinkVisible;
            }

        }
    });
    /**
     * Current phase of the blinking time label. It is read and flipped only by the blink runnable.
     */
    private boolean blinkVisible;

    /**
     * Starts the blink timer, so the time label begins toggling; syncPlaybackState and the state
     * receiver call this for the Paused state.
     */
    private void stopBlinking() {
        if(this.blinkTimer != null) {
            this.blinkTimer.start();
        }

    }

    /**
     * Stops the blink timer and leaves the time label visible. It does nothing until the time
     * label has been looked up.
     */
    private void startBlinking() {
        if(this.blinkTimer != null && this.timeCurrentText != null) {
            this.blinkTimer.stop();
            this.timeCurrentText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Receives the audio service binder and reconciles playlists. If both sides hold the same
     * playlist, the service's instance is adopted. If the service is empty, or idle on another
     * playlist, it gets this one. If this screen has no playlist, it adopts the service's playlist
     * when the service belongs to this activity.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference that may already be cleared. A null service returns
            // early and leaves serviceBound false, so a later onStart can bind again.
            Podcast24944_Episode.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            if(Podcast24944_Episode.this.audioService == null) {
                return;
            }

            Podcast24944_Episode.this.serviceBound = true;
            // The seek bar is set up before the playlists are reconciled, using whatever playlist
            // this screen already has.
            Podcast24944_Episode.this.setupSeekBar();
            if(Podcast24944_Episode.this.playlist != null) {
                Playlist servicePlaylist = Podcast24944_Episode.this.audioService.getPlaylist();
                // A service playlist that is missing or empty is replaced by this screen's
                // playlist.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Podcast24944_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist: this screen shares the service's instance, so current
                        // index and playback state come from the player.
                        Podcast24944_Episode.this.playlist = servicePlaylist;
                    } else if(servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        Podcast24944_Episode.this.audioService.setPlaylist(Podcast24944_Episode.this.playlist);
                        Podcast24944_Episode.this.audioService.playerType = 2;
                    }
                } else {
                    Podcast24944_Episode.this.audioService.setPlaylist(Podcast24944_Episode.this.playlist);
                    Podcast24944_Episode.this.audioService.playerType = 2;
                }

                // The menus are rebuilt because go-to-current and the stop and rewind checks
                // depend on the service's playlist.
                Podcast24944_Episode.this.supportInvalidateOptionsMenu();
                // If the service is paused on the shown track and on the same item, the time label
                // starts blinking as it does for Paused.
                if(Podcast24944_Episode.this.audioService != null && Podcast24944_Episode.this.playlist.getCurrentIndex() == Podcast24944_Episode.this.currentTrack && Podcast24944_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = Podcast24944_Episode.this.playlist.getCurrentItem();
                    if(currentItem != null && currentItem.isSameAs(Podcast24944_Episode.this.audioService.getCurrentItem())) {
                        Podcast24944_Episode.this.stopBlinking();
                    }
                }
            } else {
                // No playlist here: the service's playlist is adopted only for player type 2, and
                // only when it names this activity class or a class name containing its owner
                // name.
                Playlist servicePlaylist = Podcast24944_Episode.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() > 0 && Podcast24944_Episode.this.audioService.getPlayerType() == 2) {
                    String className = Podcast24944_Episode.this.getClass().getName();
                    if(className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName)) {
                        Podcast24944_Episode.this.playlist = servicePlaylist;
                        Podcast24944_Episode.this.showTrack(Podcast24944_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast24944_Episode.this.serviceBound = false;
            Podcast24944_Episode.this.audioService = null;
        }
    };
    /**
     * Receives the cache service binder, loads the cache files, then refreshes the status, saved
     * position and menus for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast24944_Episode.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Podcast24944_Episode episode = Podcast24944_Episode.this;
            // cacheBound is set before the null check, so onStop unbinds even when the binder's
            // reference was already cleared.
            episode.cacheBound = true;
            if(Podcast24944_Episode.this.audioCacheService != null) {
                // The shared cache file is selected first and this podcast's cache file is merged
                // into it; onStart repeats both calls when the service is already bound.
                Podcast24944_Episode.this.audioCacheService.selectCache("audio_cache.dat");
                Podcast24944_Episode.this.audioCacheService.loadAndMerge("Podcast24944_cache.dat");
                if(Podcast24944_Episode.this.playlist != null) {
                    AudioItem item = Podcast24944_Episode.this.playlist.getItem(Podcast24944_Episode.this.currentTrack);
                    if(item != null) {
                        Podcast24944_Episode.this.updateCacheStatus(item.uri);
                        // The saved position is restored only when the service is not on the shown
                        // track; otherwise setupSeekBar has already shown the player's live
                        // position.
                        boolean isPlayingTrack = false;
                        if(Podcast24944_Episode.this.audioService != null) {
                            if(Podcast24944_Episode.this.playlist.isSamePlaylist(Podcast24944_Episode.this.audioService.getPlaylist()) && Podcast24944_Episode.this.audioService.trackIndex == Podcast24944_Episode.this.currentTrack) {
                                isPlayingTrack = true;
                            }
                        }

                        if(!isPlayingTrack) {
                            Podcast24944_Episode.this.restoreProgress(item.uri);
                        }
                    }

                    // Cache menu items depend on the freshly loaded cache, so they are refreshed
                    // after the load.
                    Podcast24944_Episode.this.updateCacheMenuItems();
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast24944_Episode.this.cacheBound = false;
            Podcast24944_Episode.this.audioCacheService = null;
        }
    };

     /**
      * Handles byte-level download broadcasts for the shown file: progress updates the status text
      * and progress bar, while cancel and error update the label and hide the bar. DOWNLOADED and
      * other actions are ignored here.
      */
     public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Progress for other files is ignored, so downloads of other episodes do not
                // change this screen.
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24944_Episode.this.getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
                    // With a known total, a "downloading x of y" message and a progress bar are
                    // shown. With a total of 0 or less, only the byte count is shown.
                    if(totalBytes > 0L) {
                        Podcast24944_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both values are converted with the same TimeFormatter.toProgressUnits
                        // conversion, so progress and max stay on one scale for the bar.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if(Podcast24944_Episode.this.downloadProgress == null) {
                            Podcast24944_Episode.this.downloadProgress = (ProgressBar)Podcast24944_Episode.this.findViewById(R.id.download_progress);
                        }

                        if(Podcast24944_Episode.this.downloadProgress != null) {
                            Podcast24944_Episode.this.downloadProgress.setMax(max);
                            Podcast24944_Episode.this.downloadProgress.setProgress(progress);
                            byte visibility;
                            // The bar hides once progress reaches max, e.g. 1000 of 1000 units,
                            // and shows again while progress is below max.
                            if(progress < max) {
                                visibility = View.VISIBLE;
                            } else {
                                visibility = View.GONE;
                            }

                            Podcast24944_Episode.this.downloadProgress.setVisibility(visibility);
                        }
                    } else {
                        Podcast24944_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // The menus are refreshed on each progress message so cancel and download
                    // follow the changing status.
                    Podcast24944_Episode.this.updateCacheMenuItems();
                }
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24944_Episode.this.getCurrentFileUri())) {
                    Podcast24944_Episode.this.setStatusText(CacheItem.CacheStatus.CANCELLED);
                    Podcast24944_Episode.this.hideDownloadProgress();
                    Podcast24944_Episode.this.updateCacheMenuItems();
                }
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24944_Episode.this.getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown inside the error_message template;
                    // otherwise the generic ERROR label is used.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Podcast24944_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        Podcast24944_Episode.this.setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    Podcast24944_Episode.this.hideDownloadProgress();
                    Podcast24944_Episode.this.updateCacheMenuItems();
                }
            }

        }
    }

    /**
     * Handles cache broadcasts for the shown file. Completion and ALREADY_IN_CACHE both mark the
     * item downloaded and store its position. Deletion shows a message and refreshes later.
     * Cancel, error and status changes update the label. Each case also refreshes the cache menu
     * items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Reacts only to loads of the two cache files this screen uses.
                if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24944_cache.dat"))) {
                    Podcast24944_Episode.this.updateCacheMenuItems();
                }
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24944_Episode.this.getCurrentFileUri())) {
                    Podcast24944_Episode.this.updateCacheMenuItems();
                }
            } else if(!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) && !"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                    fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24944_Episode.this.getCurrentFileUri())) {
                        // The deleted message is shown at once and replaced 4.5 seconds later by
                        // the real state.
                        Podcast24944_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                        if(Podcast24944_Episode.this.handler != null) {
                            // After 4500 ms the label shows PLAYING or PAUSED from the player,
                            // otherwise the cache status. This covers a file deleted while the
                            // player still uses it.
                            Podcast24944_Episode.this.handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if(Podcast24944_Episode.this.audioService != null) {
                                        if(Podcast24944_Episode.this.audioService.isPlaying()) {
                                            Podcast24944_Episode.this.setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if(Podcast24944_Episode.this.audioService.isPaused()) {
                                            Podcast24944_Episode.this.setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else if(Podcast24944_Episode.this.audioCacheService != null) {
                                            Podcast24944_Episode.this.setStatusText(Podcast24944_Episode.this.audioCacheService.getStatus(Podcast24944_Episode.this.getCurrentFileUri()));
                                        }
                                    } else if(Podcast24944_Episode.this.audioCacheService != null) {
                                        Podcast24944_Episode.this.setStatusText(Podcast24944_Episode.this.audioCacheService.getStatus(Podcast24944_Episode.this.getCurrentFileUri()));
                                    }

                                    Podcast24944_Episode.this.updateCacheMenuItems();
                                }
                            }, 4500L);
                        }

                        // The toast uses the activity as its context, so it is shown by this
                        // screen.
                        Toast.makeText(Podcast24944_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                } else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                    fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24944_Episode.this.getCurrentFileUri())) {
                        Podcast24944_Episode.this.setStatusText(CacheItem.CacheStatus.CANCELLED);
                        Podcast24944_Episode.this.updateCacheMenuItems();
                    }
                } else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                    fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24944_Episode.this.getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0) {
                            Podcast24944_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            Podcast24944_Episode.this.setStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        Podcast24944_Episode.this.updateCacheMenuItems();
                    }
                } else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                    // This action names its URI in the FILE extra, not FROM_URI.
                    if(file != null && file.length() > 0 && file.equals(Podcast24944_Episode.this.getCurrentFileUri())) {
                        String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if(statusName != null) {
                            // Enum.valueOf throws IllegalArgumentException for a name that is not
                            // a CacheStatus constant.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                            Podcast24944_Episode.this.setStatusText(status);
                            Podcast24944_Episode.this.updateCacheMenuItems();
                        }
                    }
                }
            } else {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24944_Episode.this.getCurrentFileUri())) {
                    // Completion for the shown file: the download bar is hidden, the menus are
                    // refreshed and the label reads DOWNLOADED.
                    Podcast24944_Episode.this.hideDownloadProgress();
                    Podcast24944_Episode.this.updateCacheMenuItems();
                    Podcast24944_Episode.this.setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    if(fromUri != null && fromUri.length() > 0 && Podcast24944_Episode.this.audioCacheService != null && Podcast24944_Episode.this.playlist != null) {
                        int position;
                        // isPlayingCurrentTrack is called on the outer activity, which checks that
                        // the service is on the shown track.
                        if(isPlayingCurrentTrack()) {
                            position = Podcast24944_Episode.this.audioService.getPosition();
                        } else {
                            position = -1;
                        }

                        // The player's position is stored together with the DOWNLOADED status, so
                        // playing the local copy later can resume from it. A value of -1 marks
                        // that no audio service is on this track, and then only the status is stored.
                        if(position != -1) {
                            Podcast24944_Episode.this.audioCacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            Podcast24944_Episode.this.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }

        }
    }

     /**
      * Handles playback broadcasts. State changes drive the buttons, blinking, seek bar and label;
      * position changes move the bar and save progress; track changes show the new track; errors
      * set the ERROR label. NOW_PLAYING_TEXT_CHANGED is ignored.
      */
     public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                // A missing PLAYER_TYPE reads as 0, which never passes the player type 2 check
                // below.
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // Applies only when the broadcast is from player type 2, the playlist's current
                // index is the shown track, and the broadcast item is the same as the playlist's
                // current item.
                if(playerType == 2 && Podcast24944_Episode.this.playlist != null && currentItem != null && Podcast24944_Episode.this.playlist.getCurrentIndex() == Podcast24944_Episode.this.currentTrack && currentItem.isSameAs(Podcast24944_Episode.this.playlist.getCurrentItem())) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    // The buttons are switched before the state branches, so pause shows exactly
                    // when the new state is Playing.
                    Podcast24944_Episode.this.updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    CacheItem.CacheStatus status;
                    if(state == AudioService.PlaybackState.Playing) {
                        Podcast24944_Episode.this.setupSeekBar();
                        Podcast24944_Episode.this.startBlinking();
                        status = Podcast24944_Episode.this.resolveCacheStatus(Podcast24944_Episode.this.getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                    } else if(state == AudioService.PlaybackState.Paused) {
                        Podcast24944_Episode.this.stopBlinking();
                        status = CacheItem.CacheStatus.PAUSED;
                    } else if(state == AudioService.PlaybackState.Stopped) {
                        Podcast24944_Episode.this.resetProgress();
                        Podcast24944_Episode.this.startBlinking();
                        status = Podcast24944_Episode.this.resolveCacheStatus(Podcast24944_Episode.this.getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                    } else {
                        // States other than Playing, Paused, Stopped and Preparing return here
                        // without changing the label.
                        if(state != AudioService.PlaybackState.Preparing) {
                            return;
                        }

                        Podcast24944_Episode.this.startBlinking();
                        if(Podcast24944_Episode.this.playlist == null) {
                            return;
                        }

                        currentItem = Podcast24944_Episode.this.playlist.getItem(Podcast24944_Episode.this.currentTrack);
                        // Buffering is shown only for a downloadable item with no local copy, or
                        // when there is no cache service to check.
                        if(currentItem == null || !currentItem.isDownloadable() || Podcast24944_Episode.this.audioCacheService != null && Podcast24944_Episode.this.audioCacheService.hasLocalFile(currentItem.uri)) {
                            return;
                        }

                        Podcast24944_Episode.this.setStatusMessage(Podcast24944_Episode.this.getString(R.string.buffering));
                        return;
                    }

                    Podcast24944_Episode.this.setStatusText(status);
                    // After a Playing update, go-to-current is rechecked, because the service's
                    // current track may now differ from the shown one.
                    if(AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        Podcast24944_Episode.this.updateGoToCurrentVisibility();
                        return;
                    }
                } else {
                    // A state change for another track, playlist or player resets this screen to
                    // the stopped look and shows play.
                    Podcast24944_Episode.this.resetProgress();
                    Podcast24944_Episode.this.updatePlayPauseButtons(false);
                    Podcast24944_Episode.this.startBlinking();
                }
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only to the shown file. The position is saved to the
                // cache as well, so it survives leaving the screen.
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if(Podcast24944_Episode.this.isCurrentFile(file)) {
                    // A missing SEEK_POSITION reads as 0 and moves the bar back to the start.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if(Podcast24944_Episode.this.getSeekBar() != null) {
                        Podcast24944_Episode.this.seekBar.setProgress(position);
                        Podcast24944_Episode.this.setCurrentTime(TimeFormatter.format(position));
                    }

                    if(Podcast24944_Episode.this.audioCacheService != null) {
                        Podcast24944_Episode.this.audioCacheService.setProgress(file, position);
                    }
                }
            } else if(!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                    int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                    // The new track is shown only when the service holds this playlist and the
                    // index differs from the shown one.
                    if(isServicePlayingPlaylist() && trackIndex != Podcast24944_Episode.this.currentTrack) {
                        Podcast24944_Episode.this.showTrack(trackIndex);
                    }
                } else if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                    // Errors are shown only while the service is bound.
                    if(Podcast24944_Episode.this.audioService == null) {
                        return;
                    }

                    Podcast24944_Episode.this.setStatusText(CacheItem.CacheStatus.ERROR);
                    return;
                }
            }

        }
    }

    /**
     * Click handler for the pause button, and for the buttons container while playing. The private
     * constructor means only this activity creates it.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // pausePlayback acts only when the service is on the shown track.
            Podcast24944_Episode.this.pausePlayback();
        }
    }

    /**
     * Click handler for the play button, and for the buttons container while not playing.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // Uses the play mode read in onStart and logs a Play event after the request.
            Podcast24944_Episode.this.playWithMode(Podcast24944_Episode.this.playMode);
            Analytics.logEvent(Podcast24944_Episode.this.getActivityType(), "Play", "Podcast24944");
        }
    }
}
